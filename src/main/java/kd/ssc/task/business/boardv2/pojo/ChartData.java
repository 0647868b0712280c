/*
 * Chart payload made of a title, x-axis labels and series. newEmpty builds a placeholder chart
 * whose series each hold one default value per x-axis label.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @description: 图表结构基础数据,有一个自定义新增构造方法用于通过传入的参数来简化构建基础数据
 */
public class ChartData {
    private String title;
    private List<String> xAxis = new ArrayList<>(2);
    private List<MulSeriesData> series = new ArrayList<>(2);

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getxAxis() {
        return xAxis;
    }

    public void setxAxis(List<String> xAxis) {
        this.xAxis = xAxis;
    }

    public void addxAxis(String xAxis) {
        // Recreates the list if setxAxis was given null, so adding never needs a prior set call;
        // addSeries below does the same.
        this.xAxis = this.xAxis == null ? new ArrayList<>() : this.xAxis;

        this.xAxis.add(xAxis);
    }

    public List<MulSeriesData> getSeries() {
        return series;
    }

    public void setSeries(List<MulSeriesData> series) {
        this.series = series;
    }

    public void addSeries(MulSeriesData series) {
        this.series = this.series == null ? new ArrayList<>() : this.series;

        this.series.add(series);
    }


    /**
     * A blank title becomes an empty string and a null or empty xList becomes a new empty list; a
     * non-empty xList is stored by reference, not copied. Example: xList [a,b,c], seriesName
     * [s1,s2] and default 0 give two named series, each [0,0,0]. With no series names the same
     * labels give one unnamed series [0,0,0].
     */
    public static ChartData newEmpty(String title, List<String> xList, List<String> seriesName,
        Object defaultSeriesValue) {
        ChartData chartData = new ChartData();
        if (StringUtils.isBlank(title)) {
            chartData.setTitle("");
        } else {
            chartData.setTitle(title);
        }
        if (xList == null || xList.isEmpty()) {
            chartData.setxAxis(new ArrayList<>());
        } else {
            chartData.setxAxis(xList);
        }
        // Read after the x-axis is set, so each series gets exactly one value per label.
        int dataSize = chartData.getxAxis().size();
        if (seriesName == null || seriesName.isEmpty()) {
            MulSeriesData mulSeriesData = new MulSeriesData();
            for (int i = 0; i < dataSize; i++) {
                mulSeriesData.addData(defaultSeriesValue);
            }
            // With no labels the loop adds nothing, so the unnamed series is given an explicit
            // empty data list.
            if (dataSize == 0) {
                mulSeriesData.setData(new ArrayList<>());
            }
            chartData.addSeries(mulSeriesData);
        } else {
            // Replaces the default series list with one sized to the names, so only the named
            // series remain.
            chartData.setSeries(new ArrayList<>(seriesName.size()));
            for (String s : seriesName) {
                MulSeriesData mulSeriesData = new MulSeriesData();
                mulSeriesData.setName(s);
                for (int i = 0; i < dataSize; i++) {
                    mulSeriesData.addData(defaultSeriesValue);
                }
                chartData.addSeries(mulSeriesData);
            }
        }

        return chartData;
    }
}
