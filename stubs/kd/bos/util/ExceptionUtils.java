// Stand-in for the host platform (kd.bos): exception text, handed on to commons-lang3.
package kd.bos.util;

public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable e) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);
    }
}
