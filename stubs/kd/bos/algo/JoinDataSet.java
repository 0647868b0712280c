// Stand-in for the host platform (kd.bos): joins two DataSets on one pair of fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    /**
     * Each call replaces the key pair, so only the last on() counts, while the platform's join
     * combines every on() pair into one key.
     */
    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        int l = left.indexOf(leftField);
        int r = right.indexOf(rightField);
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] a : left.rows) {
            boolean matched = false;
            for (Object[] b : right.rows) {
                if (a[l] != null && b[r] != null && Expr.compare(a[l], b[r]) == 0) {
                    out.add(combine(a, b));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(combine(a, null));
            }
        }
        return new DataSet(names, out);
    }

    private Object[] combine(Object[] a, Object[] b) {
        Object[] values = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            values[i] = a[left.indexOf(leftFields[i])];
        }
        for (int i = 0; i < rightFields.length; i++) {
            values[leftFields.length + i] = b == null ? null : b[right.indexOf(rightFields[i])];
        }
        return values;
    }
}
