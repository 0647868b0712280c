/*
 * Adds a list of link strings, one per x-axis index, to the ChartData it extends. Nothing checks
 * the two lengths.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.List;

/**
 * 每个柱子带一个跳转链接的图表数据，url 与 x 轴下标一致
 */
public class ChartDataURL extends ChartData {
    private List<String> url;

    public List<String> getUrl() {
        return url;
    }

    public void setUrl(List<String> url) {
        this.url = url;
    }
}
