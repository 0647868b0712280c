/*
 * A mixed line and bar chart: shared x-axis labels plus any number of series. Nothing checks that
 * each series has as many points as there are labels.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.util.List;

/**
 * 折柱混合图
 */
public class MixedLineAndBar {
    private List<String> xAxisData;
    private List<MLABSeriesDataItem> seriesData;

    public List<String> getxAxisData() {
        return xAxisData;
    }

    public void setxAxisData(List<String> xAxisData) {
        this.xAxisData = xAxisData;
    }

    public List<MLABSeriesDataItem> getSeriesData() {
        return seriesData;
    }

    public void setSeriesData(List<MLABSeriesDataItem> seriesData) {
        this.seriesData = seriesData;
    }
}
