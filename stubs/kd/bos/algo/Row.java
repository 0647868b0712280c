// Stand-in for the host platform (kd.bos): one row of a DataSet; getters by name (any case) convert numbers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final DataSet owner;
    final Object[] values;

    Row(DataSet owner, Object[] values) {
        this.owner = owner;
        this.values = values;
    }

    public Object get(String field) {
        return values[owner.indexOf(field)];
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public String getString(String field) {
        return getString(owner.indexOf(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        return Expr.toDecimal(get(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
