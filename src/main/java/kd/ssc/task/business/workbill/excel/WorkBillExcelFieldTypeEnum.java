/*
 * Lists the work-bill field types, each pairing a Chinese display label with an English type
 * number, and resolves a label back to its item. getFieldTypeItem scans values() in declaration
 * order and compares only labels. It throws KDBizException with a localized message when no label
 * matches.
 */
package kd.ssc.task.business.workbill.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum WorkBillExcelFieldTypeEnum {
        // 枚举item
        TEXT("单行文本", "Text"),
        INTEGER("整数", "Integer"),
        DECIMAL("小数", "Decimal"),
        TEXTAREA("多行文本", "TextArea"),
        LARGETEXT("大文本(blob)", "LargeText"),
        DATE("日期", "Date"),
        DATETIME("日期+时间", "DateTime"),
        BASEDATA("基础资料", "Basedata"),
        CHECKBOX("布尔", "CheckBox"),
        ASSISTANT("辅助资料", "Assistant"),
        COMBO("下拉列表", "Combo"),
        ORG("组织", "Org"),
        CUSTOMER("客户", "Customer"),
        SUPPLIER("供应商", "Supplier"),
        MATERIEL("物料", "Materiel"),
        CURRENCY("币别", "Currency"),
        USER("用户", "User"),
        AMOUNT("金额", "Amount");

    /**
     * Chinese label, and the only value getFieldTypeItem matches against.
     */
    private String name;
    /**
     * English type code, which getFieldTypeItem never consults.
     */
    private String number;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    WorkBillExcelFieldTypeEnum(final String name, final String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * 通过中文名，获取对应的枚举
     * @param name 枚举名，中文名
     * @return 枚举
     */
    public static WorkBillExcelFieldTypeEnum getFieldTypeItem(final String name) {
        // Returns the one item whose label equals the input, as every item has its own label.
        for (final WorkBillExcelFieldTypeEnum itemEnum : WorkBillExcelFieldTypeEnum.values()) {
            if (StringUtils.equals(itemEnum.getName(), name)) {
                return itemEnum;
            }
        }
        // Any unmatched input reaches this line; for example "Text" equals TEXT's number but not
        // its label "单行文本", so it fails. The %s is filled with the name of
        // WorkBillExcelFieldEnum's FIELD_TYPE item.
        throw new KDBizException(String.format(ResManager.loadKDString("%s非法输入，请选择指定类型。", "WorkBillImportFieldHelper_8", "ssc-task-business"),
                WorkBillExcelFieldEnum.FIELD_TYPE.getName()));
    }
}
