/*
 * Lists the eight header texts of the field sheet's columns in declaration order; getName returns
 * the text.
 */
package kd.ssc.task.business.workbill.excel;

/**
 * 字段基本信息的列，顺序与 WorkBillExcelConst 中的列索引一致
 */
public enum WorkBillExcelFieldEnum {
        FIELD_NUM("字段编码"),
        FIELD_NAME("字段名称"),
        FIELD_TYPE("字段类型"),
        FIELD_VISIBLE("是否可见"),
        FIELD_MUST("是否必录"),
        PANEL_TYPE("分页签类型"),
        PANEL_NUM("分页签编码"),
        PANEL_NAME("分页签名称");

    /**
     * Not final, but only the constructor assigns it.
     */
    private String name;

    public String getName() {
        return name;
    }

    WorkBillExcelFieldEnum(final String name) {
        this.name = name;
    }
}
