package kd.ssc.enums;

/**
 * 任务池类型，值为任务上 pooltype 字段的编码，与任务管理链接的 pooltype 参数一致
 */
public enum TaskPoolTypeEnum {
    // 待分配
    TO_BE_DIS("0"),
    // 处理中
    PROCESSING("1"),
    // 待上传影像
    TO_UPLOAD_IMAGE("3");

    private final String value;

    TaskPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
