package kd.ssc.enums;

/**
 * 任务状态，值为任务上 state 字段的编码
 */
public enum TaskStateEnum {
    // 待分配
    TO_BE_DIS("1"),
    // 分配异常
    DIS_EXCEPTION("2"),
    // 待处理
    TO_BE_AUDIT("3"),
    // 暂挂
    PAUSE("4"),
    // 影像重传
    REUPLOAD_IMAGE("5"),
    // 审核通过
    AUDIT_PASSED("6"),
    // 审核不通过
    AUDIT_NOTPASSED("7");

    private final String value;

    TaskStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
