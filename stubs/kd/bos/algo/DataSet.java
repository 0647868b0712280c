// Stand-in for the host platform (kd.bos): rows in memory with grouping, sorting, joins and expressions.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    final String[] fields;
    final List<Object[]> rows;
    private final Map<String, Integer> index = new HashMap<>();
    private int cursor;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
        for (int i = 0; i < fields.length; i++) {
            index.put(fields[i].toLowerCase(), i);
        }
    }

    int indexOf(String field) {
        Integer i = index.get(field.trim().toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("DataSet has no field " + field);
        }
        return i;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(this, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        // Closing only moves the cursor past the last row, which ends iteration; the rows stay
        // held, and orderBy, filter, select, groupBy and join still read all of them, whereas
        // closing a platform DataSet releases it.
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows));
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields == null ? new String[0] : groupFields);
    }

    public DataSet orderBy(String[] orders) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            int i = indexOf(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> Expr.compare(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(cmp);
        return new DataSet(fields, sorted);
    }

    public DataSet top(int n) {
        return new DataSet(fields, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public DataSet select(String[] exprs) {
        String[] names = new String[exprs.length];
        Expr[] compiled = new Expr[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            compiled[i] = Expr.parse(exprs[i], this);
            names[i] = compiled[i].alias;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = compiled[i].eval(row);
            }
            out.add(values);
        }
        return new DataSet(names, out);
    }

    public DataSet filter(String expr) {
        Expr condition = Expr.parse(expr, this);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (Boolean.TRUE.equals(condition.eval(row))) {
                out.add(row);
            }
        }
        return new DataSet(fields, out);
    }
}
