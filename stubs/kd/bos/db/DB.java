// Stand-in for the host platform (kd.bos): raw SQL over JDBC on an embedded H2 in-memory database per route.
// The URL is jdbc:h2:mem:<route>;DB_CLOSE_DELAY=-1 unless the system property kd.db.url.<route> gives another.
// The first use of a route runs the project's schema, db/schema.sql on the class path.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import kd.bos.algo.DataSet;

public class DB {

    private static final Set<String> OPENED = new HashSet<>();

    private static synchronized Connection connect(DBRoute route) throws SQLException, IOException {
        Connection con = DriverManager.getConnection(System.getProperty("kd.db.url." + route.name,
                "jdbc:h2:mem:" + route.name + ";DB_CLOSE_DELAY=-1"));
        if (!OPENED.contains(route.name)) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/schema.sql");
                 Scanner schema = new Scanner(in, "UTF-8");
                 Statement st = con.createStatement()) {
                for (String sql : schema.useDelimiter("\\A").next().split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
            OPENED.add(route.name);
        }
        return con;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (Connection con = connect(route);
             PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] fields = new String[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("SQL failed (" + algoKey + "): " + sql, e);
        }
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        try (Connection con = connect(route);
             PreparedStatement ps = prepare(con, sql, params)) {
            ps.execute();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }
}
