// Stand-in for the host platform (kd.bos): a data row kept as a map of property values.
// A reference property holds the referenced DynamicObject; an entry property holds a DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The property names this row holds a value for. */
    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * A key stored as written ("org.id" in a query result) is read as it is; else "a.b.c" walks the
     * references, "x_id" is the id of reference x, and "x.id" of a reference stored as its id is that id.
     * Past a reference stored as its id, the path goes on from the referenced row when this row's type is registered.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head == null || "id".equals(rest)) {
                return head;
            }
            DynamicObject ref = referenced(name.substring(0, dot), head);
            return ref == null ? null : ref.get(rest);
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        return null;
    }

    /** The stored row that reference property prop of this row's registered type holds by id, else null. */
    private DynamicObject referenced(String prop, Object id) {
        MainEntityType registered = type == null ? null : EntityMetadataCache.getDataEntityType(type.getName());
        for (IDataEntityProperty p : registered == null ? Collections.<IDataEntityProperty>emptyList() : registered.getProperties()) {
            if (p instanceof BasedataProp && p.getName().equals(prop)) {
                return BusinessDataServiceHelper.loadSingleFromCache(id, ((BasedataProp) p).getBaseEntityId());
            }
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).get("id"));
        }
        return value.toString();
    }

    public long getLong(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0 : number.intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        Number number = toNumber(value);
        return number == null ? null : new BigDecimal(number.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** An entry never set is created empty, typed by the entry's name, and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, entry);
        return entry;
    }

    /** A deep copy: entry rows are copied, referenced rows are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType(), copy);
                for (DynamicObject row : source) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.values.put(e.getKey(), value);
        }
        return copy;
    }

    static Number toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
