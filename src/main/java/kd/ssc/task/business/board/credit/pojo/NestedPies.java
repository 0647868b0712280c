/*
 * A nested pie chart, given only as its inner ring; the outer ring hangs off each inner item's
 * child list.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.util.List;

/**
 * 嵌套饼图
 */
public class NestedPies {
    private List<NestedPiesData> inner;

    public List<NestedPiesData> getInner() {
        return inner;
    }

    public void setInner(List<NestedPiesData> inner) {
        this.inner = inner;
    }
}
