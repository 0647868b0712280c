/*
 * Gives the two pending-record operations their stored codes "1" and "2", which getValue returns.
 */
package kd.ssc.enums.quality;

/**
 * 质检暂挂记录的操作
 */
public enum QcPendingRecordOperationEnum {
    // 暂挂
    PAUSE("1"),
    // 取消暂挂
    PAUSE_CANCEL("2");

    private final String value;

    QcPendingRecordOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
