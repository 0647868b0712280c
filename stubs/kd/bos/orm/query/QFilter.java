// Stand-in for the host platform (kd.bos): a filter (property, operator, value) with and-chains, tested on rows in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** The filters joined by "and". */
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** "a >= ? and b < ?": the conditions joined by "and", each "?" taking the next parameter. */
    public static QFilter of(String expression, Object... params) {
        QFilter filter = null;
        int next = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            String[] words = part.trim().split("\\s+");
            String cp = String.join(" ", Arrays.copyOfRange(words, 1, words.length - 1));
            if (filter == null) {
                filter = new QFilter(words[0], cp, params[next++]);
            } else {
                filter.and(words[0], cp, params[next++]);
            }
        }
        return filter;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the row passes this filter and its chain (used by the stand-in's store). A path walks
     * references; a path into an entry passes when any entry row passes.
     */
    public boolean test(DynamicObject row) {
        if (!matches(row, property)) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        Object head = dot > 0 ? row.get(path.substring(0, dot)) : null;
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) head) {
                if (matches(entryRow, path.substring(dot + 1))) {
                    return true;
                }
            }
            return false;
        }
        Object actual = row.get(path);
        if ("is not null".equals(cp)) {
            return actual != null;
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            return contains(actual) == "in".equals(cp);
        }
        Integer c = compare(actual, value);
        switch (cp) {
            case "=":
                return c != null && c == 0;
            case "!=":
            case "<>":
                return c == null || c != 0;
            case ">":
                return c != null && c > 0;
            case ">=":
                return c != null && c >= 0;
            case "<":
                return c != null && c < 0;
            case "<=":
                return c != null && c <= 0;
            default:
                throw new IllegalArgumentException("Unknown operator: " + cp);
        }
    }

    private boolean contains(Object actual) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        for (Object item : items) {
            Integer c = compare(actual, item);
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when one side is null (both null are equal). A reference counts as its id, a Character as
     * text; numbers compare by value whatever their class; an unset value compared with a number
     * counts as 0, as the host's number fields default to 0.
     */
    private static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b instanceof Number) {
            a = 0;
        }
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }
}
