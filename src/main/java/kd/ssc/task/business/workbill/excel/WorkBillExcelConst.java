/*
 * Zero-based column positions of a field row in the work-bill Excel sheet, and length limits for
 * panels, field codes and names.
 */
package kd.ssc.task.business.workbill.excel;

public class WorkBillExcelConst {

    // 字段基本信息中的列索引
    public static final int FIELD_NUM_INDEX = 0;
    /**
     * The indexes run from 0 to 7 with no gaps, so a row that holds all eight columns needs at
     * least eight cells.
     */
    public static final int FIELD_NAME_INDEX = 1;
    public static final int FIELD_TYPE_INDEX = 2;
    public static final int FIELD_VISIBLE_INDEX = 3;
    public static final int FIELD_MUST_INDEX = 4;
    public static final int PANEL_TYPE_INDEX = 5;
    public static final int PANEL_NUM_INDEX = 6;
    public static final int PANEL_NAME_INDEX = 7;

    // 分页签最大长度
    public static final int ENTRY_PANEL_MAX_LENGTH = 20;
    public static final int GENERAL_PANEL_MAX_LENGTH = 25;

    // 字段编码最大长度
    public static final int FIELD_NUM_MAX_LENGTH = 22;

    // 字段名称、分页签名称最大长度
    public static final int NAME_MAX_LENGTH = 50;

}
