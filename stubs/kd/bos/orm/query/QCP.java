// Stand-in for the host platform (kd.bos): the comparison operators a QFilter takes.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
