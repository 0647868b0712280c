// Stand-in for the host platform (kd.bos): new rows, and copies of stored rows loaded from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    /** Copies of the whole matching rows; the select list is not needed for rows kept in memory. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.find(entity, filters);
        DynamicObject[] copies = new DynamicObject[rows.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = rows.get(i).copy();
        }
        return copies;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingleFromCache(entity, "id", new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Copies of the matching rows by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, selectProperties, filters)) {
            rows.put(row.get("id"), row);
        }
        return rows;
    }
}
