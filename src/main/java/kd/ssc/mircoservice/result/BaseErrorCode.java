/*
 * Has one error code, "500", which getCode returns.
 */
package kd.ssc.mircoservice.result;

/**
 * 微服务调用结果的错误码
 */
public enum BaseErrorCode {
    FAILURE("500");

    private final String code;

    BaseErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
