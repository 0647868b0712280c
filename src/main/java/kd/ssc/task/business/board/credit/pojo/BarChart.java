/*
 * Holds a bar chart as a list of category labels and a list of integer values; nothing checks that
 * the two are the same length.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.util.List;

/**
 * 柱状图
 */
public class BarChart {
    private List<String> xAxisData;
    private List<Integer> data;

    /**
     * Under JavaBeans naming the lowercase x after "get" keeps the property name xAxisData;
     * getXAxisData would give XAxisData.
     */
    public List<String> getxAxisData() {
        return xAxisData;
    }

    public void setxAxisData(List<String> xAxisData) {
        this.xAxisData = xAxisData;
    }

    public List<Integer> getData() {
        return data;
    }

    public void setData(List<Integer> data) {
        this.data = data;
    }
}
