// Stand-in for the host platform (kd.bos): the in-memory rows of every entity, kept by entity name.
// Public only so that the save and delete helpers of the operation package reach it.
// An entity linked to a table of the "ssc" route (LINKED) is written into it and found only while its row is there.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = 100000L;
    private static final DBRoute SSC = DBRoute.of("ssc");
    /** Entity -> the SQL table the module's own SQL reads and writes its rows in. */
    private static final Map<String, String> LINKED = new HashMap<>();

    static {
        LINKED.put("task_task", "t_tk_task");
        LINKED.put("som_knowledge_info", "t_tk_scs_detail");
    }

    private Store() {
    }

    /** The stored rows (not copies) of the entity that pass every filter; a linked entity's rows gone from its table are dropped. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> rows = TABLES.getOrDefault(entity, new ArrayList<>());
        String table = LINKED.get(entity);
        if (table != null) {
            Set<Long> ids = new HashSet<>();
            for (Row row : sql("select fid from " + table)) {
                ids.add(row.getLong("fid"));
            }
            rows.removeIf(row -> !ids.contains(row.getLong("id")));
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (matches(row, filters)) {
                found.add(row);
            }
        }
        return found;
    }

    static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Gives the row (and its entry rows) new ids where they have none, and stores a copy under its type's name. */
    public static synchronized void save(DynamicObject row) {
        giveIds(row);
        long id = row.getLong("id");
        List<DynamicObject> rows = TABLES.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new ArrayList<>());
        rows.removeIf(stored -> stored.getLong("id") == id);
        rows.add(row.copy());
        String table = LINKED.get(row.getDynamicObjectType().getName());
        if (table != null) {
            write(table, row);
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = find(entity, filters);
        String table = LINKED.get(entity);
        for (DynamicObject row : table == null ? Collections.<DynamicObject>emptyList() : gone) {
            DB.execute(SSC, "delete from " + table + " where fid = ?", row.getLong("id"));
        }
        TABLES.getOrDefault(entity, new ArrayList<>()).removeAll(gone);
        return gone.size();
    }

    private static DataSet sql(String sql, Object... params) {
        return DB.queryDataSet("Store", SSC, sql, params);
    }

    /** Inserts or updates the row's table row by fid: the id, and each other column f + field name the row holds, a reference by its id. */
    private static void write(String table, DynamicObject row) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add("fid");
        values.add(row.getLong("id"));
        for (Row column : sql("select lower(column_name) c from information_schema.columns where table_name = ?", table.toUpperCase())) {
            String field = column.getString("c").substring(1);
            if (!"id".equals(field) && row.getValues().containsKey(field)) {
                Object value = row.get(field);
                columns.add(column.getString("c"));
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
        }
        DB.execute(SSC, "merge into " + table + " (" + String.join(",", columns) + ") key (fid) values ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }

    private static void giveIds(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            row.set("id", ++lastId);
        } else if (id > lastId) {
            lastId = id;
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    giveIds(entryRow);
                }
            }
        }
    }
}
