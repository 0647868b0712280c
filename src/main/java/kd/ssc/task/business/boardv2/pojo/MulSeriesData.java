package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表的一个系列：名称与数据
 */
public class MulSeriesData {
    private String name;
    private List<Object> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    /**
     * Creates the list on first use, so a new series holds null data until a value is added.
     */
    public void addData(Object data) {
        this.data = this.data == null ? new ArrayList<>() : this.data;

        this.data.add(data);
    }
}
