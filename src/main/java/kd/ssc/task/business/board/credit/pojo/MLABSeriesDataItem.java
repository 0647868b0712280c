/*
 * One named series of a mixed line and bar chart, with integer points meant to line up with the
 * chart's x-axis labels.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.util.List;

/**
 * 折柱混合图的一个系列
 */
public class MLABSeriesDataItem {
    private String name;
    private List<Integer> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getData() {
        return data;
    }

    public void setData(List<Integer> data) {
        this.data = data;
    }
}
