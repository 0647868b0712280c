// Stand-in for the host platform (kd.bos): queries over the in-memory store, filtered by QFilters and projected by a select list.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String[][] items = parse(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (Object[] values : select(entity, items, filters)) {
            DynamicObject row = new DynamicObject(result.getDynamicObjectType());
            for (int i = 0; i < items.length; i++) {
                row.set(items[i][0], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey argument is ignored in this stub, unlike the host platform, which uses it to
     * name the DataSet it returns.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBys, -1);
    }

    /** orderBys: "f", "f asc", "f desc", comma-separated, naming keys of the select list; top <= 0 means all rows. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        String[][] items = parse(selectFields);
        String[] fields = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            fields[i] = items[i][0];
        }
        return new DataSet(fields, sortAndTop(items, select(entity, items, filters), orderBys, top));
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBys, int top) {
        String[][] items = {{"id", "id"}};
        List<Object> ids = new ArrayList<>();
        for (Object[] values : sortAndTop(items, select(entity, items, filters), orderBys, top)) {
            ids.add(values[0]);
        }
        return ids;
    }

    /** Each item is {key, path}: "path", "path alias" or "path as alias"; the key is the alias, else the path as written. */
    private static String[][] parse(String selectFields) {
        String[] parts = selectFields.split(",");
        String[][] items = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] words = parts[i].trim().split("\\s+");
            items[i] = new String[]{words[words.length - 1], words[0]};
        }
        return items;
    }

    /**
     * The projected values of the rows that pass every filter. When the select list reaches into an entry,
     * each entry row makes one row (a header without entry rows makes one with nulls there), and the
     * filters see that entry row under the entry's name.
     */
    private static List<Object[]> select(String entity, String[][] items, QFilter[] filters) {
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject head : Store.find(entity, null)) {
            List<DynamicObject> rows = new ArrayList<>();
            String entry = entryOf(head, items);
            if (entry == null) {
                rows.add(head);
            } else {
                DynamicObjectCollection entryRows = (DynamicObjectCollection) head.get(entry);
                for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                    DynamicObject row = new DynamicObject(head.getDynamicObjectType());
                    row.getValues().putAll(head.getValues());
                    row.set(entry, entryRow);
                    rows.add(row);
                }
            }
            for (DynamicObject row : rows) {
                if (Store.matches(row, filters)) {
                    Object[] values = new Object[items.length];
                    for (int i = 0; i < items.length; i++) {
                        Object value = row.get(items[i][1]);
                        values[i] = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
                    }
                    result.add(values);
                }
            }
        }
        return result;
    }

    private static String entryOf(DynamicObject head, String[][] items) {
        for (String[] item : items) {
            int dot = item[1].indexOf('.');
            if (dot > 0 && head.get(item[1].substring(0, dot)) instanceof DynamicObjectCollection) {
                return item[1].substring(0, dot);
            }
        }
        return null;
    }

    private static List<Object[]> sortAndTop(String[][] items, List<Object[]> rows, String orderBys, int top) {
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            String[] orders = orderBys.split(",");
            for (int o = orders.length - 1; o >= 0; o--) {
                String[] words = orders[o].trim().split("\\s+");
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                for (int i = 0; i < items.length; i++) {
                    if (items[i][0].equalsIgnoreCase(words[0])) {
                        int column = i;
                        rows.sort((a, b) -> desc ? compare(b[column], a[column]) : compare(a[column], b[column]));
                    }
                }
            }
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** Nulls first; numbers by value whatever their class, dates by time. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a instanceof Comparable && a.getClass().isInstance(b) ? ((Comparable<Object>) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }
}
