/*
 * One slice of the inner ring, with a number, a display name and a BigDecimal value; its child
 * list holds the outer-ring slices drawn around it.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.math.BigDecimal;
import java.util.List;

/**
 * 嵌套饼图内环数据，child 为外环数据
 */
public class NestedPiesData {
    private String number;
    private String name;
    private BigDecimal value;
    /**
     * Null until set; nothing checks that the children's values add up to this slice's value.
     */
    private List<NestedPiesChildData> child;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public List<NestedPiesChildData> getChild() {
        return child;
    }

    public void setChild(List<NestedPiesChildData> child) {
        this.child = child;
    }
}
