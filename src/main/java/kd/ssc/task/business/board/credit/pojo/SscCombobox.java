/*
 * One SSC option of the board's drop-down: value is the id as a string, title the shown name.
 */
package kd.ssc.task.business.board.credit.pojo;

/**
 * 共享中心下拉框选项
 */
public class SscCombobox {
    private String value;
    private String title;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
