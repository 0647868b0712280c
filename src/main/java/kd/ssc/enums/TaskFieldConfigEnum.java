/*
 * Holds two field-configuration codes as constants, and getFieldKey returns the raw string.
 */
package kd.ssc.enums;

/**
 * 任务单字段映射分录中任务池显示字段（fieldconfiguration）的编码
 */
public enum TaskFieldConfigEnum {
    // 组织
    ORG("10"),
    // 申请人
    APPLIER("20");

    private final String fieldKey;

    TaskFieldConfigEnum(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
