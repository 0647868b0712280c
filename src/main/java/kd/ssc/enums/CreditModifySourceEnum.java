/*
 * Pairs each credit-change source code with a display name. getSource scans values() in
 * declaration order and calls equals on the stored code, so a null argument just fails every
 * comparison.
 */
package kd.ssc.enums;

/**
 * 信用分变更来源，2、3、4 为扣分来源
 */
public enum CreditModifySourceEnum {
    MANUAL("1", "手工调整"),
    AUDIT("2", "审核扣分"),
    QUALITY("3", "质检扣分"),
    WITHDRAWAL("4", "撤回申请扣分");

    /**
     * The code as stored in modifysource; BoardDataExample writes "2".
     */
    private final String source;
    private final String name;

    CreditModifySourceEnum(String source, String name) {
        this.source = source;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static CreditModifySourceEnum getSource(String source) {
        for (CreditModifySourceEnum item : values()) {
            if (item.source.equals(source)) {
                return item;
            }
        }
        return null;
    }
}
