// Stand-in for the host platform (kd.bos): the in-memory rows of every entity, kept by entity name.
// Public only so that the save and delete helpers of the operation package reach it.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    /** The stored rows (not copies) of the entity that pass every filter. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entity, new ArrayList<>())) {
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
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = TABLES.getOrDefault(entity, new ArrayList<>());
        int size = rows.size();
        rows.removeIf(row -> matches(row, filters));
        return size - rows.size();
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
