// Stand-in for the host platform (kd.bos): groups DataSet rows and computes aggregates per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps groups in first-seen order and offers only sum, count, max and avg, all computed in memory
 * at finish; the platform's GroupbyDataSet also has min.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> kinds = new ArrayList<>();
    private final List<String> inputs = new ArrayList<>();
    private final List<String> aliases = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    private GroupbyDataSet add(String kind, String field, String alias) {
        kinds.add(kind);
        inputs.add(field);
        aliases.add(alias);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet count(String alias) {
        return add("count", null, alias);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add("avg", field, alias);
    }

    public DataSet finish() {
        int[] keys = new int[groupFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = source.indexOf(groupFields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                key[i] = row[keys[i]];
            }
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(row);
        }
        String[] names = new String[keys.length + aliases.size()];
        System.arraycopy(groupFields, 0, names, 0, keys.length);
        for (int j = 0; j < aliases.size(); j++) {
            names[keys.length + j] = aliases.get(j);
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
            Object[] values = Arrays.copyOf(group.getKey().toArray(), names.length);
            for (int j = 0; j < aliases.size(); j++) {
                values[keys.length + j] = aggregate(kinds.get(j), inputs.get(j), group.getValue());
            }
            out.add(values);
        }
        return new DataSet(names, out);
    }

    private Object aggregate(String kind, String field, List<Object[]> rows) {
        if ("count".equals(kind)) {
            return (long) rows.size();
        }
        int i = source.indexOf(field);
        Object total = null;
        int n = 0;
        for (Object[] row : rows) {
            if (row[i] != null && "max".equals(kind)) {
                total = total == null || Expr.compare(row[i], total) > 0 ? row[i] : total;
            } else if (row[i] != null) {
                total = Expr.arith('+', total == null ? 0L : total, row[i]);
                n++;
            }
        }
        if (total == null || !"avg".equals(kind)) {
            return total;
        }
        return Expr.toDecimal(total).divide(BigDecimal.valueOf(n), 10, RoundingMode.HALF_UP);
    }
}
