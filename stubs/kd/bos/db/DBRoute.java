// Stand-in for the host platform (kd.bos): names the database a DB call goes to.
package kd.bos.db;

public class DBRoute {

    final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
