/*
 * Converts dates with Calendar in the default time zone: day start or end, first of a month,
 * adding months, and formatting to a string or a yyyyMMdd integer. getFirstDateOfMonth zeroes the
 * time through getCurDateForm before it sets the day.
 */
package kd.ssc.task.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 当月1日 00:00:00.000
     */
    public static Date getCurMonthStartTime() {
        return getFirstDateOfMonth(new Date());
    }

    /**
     * 所在月1日 00:00:00.000
     */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Zeroing the time first makes the result 00:00:00.000 on the 1st.
        calendar.setTime(getCurDateForm(date, true));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Calendar clamps the day, so 31 January plus one month gives the last day of February.
     */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        // A new formatter on each call, because a shared SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @param isStart true 当天 00:00:00.000，false 当天 23:59:59.999
     */
    public static Date getCurDateForm(Date date, boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The end of the day is 23:59:59.999, not the next day's 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        calendar.set(Calendar.MINUTE, isStart ? 0 : 59);
        calendar.set(Calendar.SECOND, isStart ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return calendar.getTime();
    }

    /**
     * 日期转为 yyyyMMdd 形式的整数，如 2024-03-15 转为 20240315
     */
    public static int convertIntFormate(Date date) {
        return Integer.parseInt(format(date, "yyyyMMdd"));
    }
}
