/*
 * Works out the current day and month as half-open ranges: start at 00:00 and end at the next
 * period's start, in the JVM's default time zone.
 */
package kd.ssc.task.business.boardv2.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 统计期间，[开始, 下一期开始)
 *
 */
public class DateHelper {

    public static Date[] getCurMonthRange() {
        Calendar cal = today();
        // The time is already zeroed, so this gives the first of the month at 00:00.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date start = cal.getTime();
        // Calendar rolls over the year, so December's range ends on 1 January of the next year.
        cal.add(Calendar.MONTH, 1);
        return new Date[]{start, cal.getTime()};
    }

    public static Date[] getCurDayRange() {
        Calendar cal = today();
        Date start = cal.getTime();
        // Rolls over month ends, e.g. the 31st's range ends on the 1st of the next month.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return new Date[]{start, cal.getTime()};
    }

    private static Calendar today() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
