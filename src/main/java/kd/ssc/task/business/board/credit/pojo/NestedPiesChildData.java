/*
 * One slice of the outer ring, a name with a BigDecimal value, held in its parent's child list.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.math.BigDecimal;

/**
 * 嵌套饼图外环数据
 */
public class NestedPiesChildData {
    private String name;
    private BigDecimal value;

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
}
