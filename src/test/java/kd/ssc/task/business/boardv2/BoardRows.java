/*
 * Builds and saves test rows through the platform's data services, so each board test starts from
 * known data. clear runs before each test over a fixed entity list. obj builds an unsaved object
 * from alternating field-name and value arguments, and row and save persist it. hist and log set
 * task-history and credit-log defaults on top of obj, board reads back what a processor saved, and
 * the date helpers give dates relative to the current month.
 */
package kd.ssc.task.business.boardv2;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.util.DateUtil;

/** Rows for the board tests, put in as the host would. */
public final class BoardRows {

    /**
     * Only these entities are wiped by clear; rows of any other entity survive from one test to
     * the next.
     */
    private static final String[] ENTITIES = {"som_task_ssc", "task_sscparam", "fircm_creditarg", "task_taskbill",
            "fircm_subscorerule", "task_taskhistory", "task_creditmodifylog", "task_crebreakrulerecord",
            "task_withdrawal_unpass", "task_qualitymessagerecord", "task_checkingpoint", "task_creditfiles",
            "ssc_creditboardavgscore", "task_creditboardconfig_", "er_dailyreimbursebill", "er_tripreimbursebill",
            "wf_hitaskinst", "task_task", "task_statechange", "task_statechangehis", "task_workgroup", "bos_user"};

    public static void clear() {
        for (String entity : ENTITIES) {
            DeleteServiceHelper.delete(entity, null);
        }
    }

    /**
     * kv alternates field name and value: an odd length throws ArrayIndexOutOfBoundsException and
     * a non-String name throws ClassCastException. Nothing is saved, so tests can pass the result
     * as a reference that carries only an id.
     */
    public static DynamicObject obj(String entity, long id, Object... kv) {
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
        dyo.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            dyo.set((String) kv[i], kv[i + 1]);
        }
        return dyo;
    }

    public static DynamicObject row(String entity, long id, Object... kv) {
        return save(obj(entity, id, kv));
    }

    public static DynamicObject save(DynamicObject dyo) {
        SaveServiceHelper.save(new DynamicObject[]{dyo});
        return dyo;
    }

    /** The configured bill (er_dailyreimbursebill) and its task bill. */
    public static DynamicObject creditBill() {
        // The entity object is never saved itself; the credit argument and the task bill both
        // point at this one reference, and callers reach it again through the returned task bill's
        // "bindbill".
        DynamicObject bill = obj("bos_entityobject", 1051, "number", "er_dailyreimbursebill");
        row("fircm_creditarg", 1052, "bizbill", bill);
        return row("task_taskbill", 1053, "bindbill", bill);
    }

    public static DynamicObject hist(long id, Long sscId, DynamicObject taskBill, String state, Date done, Object... kv) {
        // billid is derived from the id, so history 2001 gets "3001". qualitysamplelibrary
        // defaults to 0, and the extra pairs are set afterwards, so they override these defaults.
        DynamicObject h = obj("task_taskhistory", id, "sscid", sscId, "billtype", taskBill, "billid", String.valueOf(id + 3000),
                "state", state, "completetime", done, "qualitysamplelibrary", 0L);
        for (int i = 0; i < kv.length; i += 2) {
            h.set((String) kv[i], kv[i + 1]);
        }
        return save(h);
    }

    public static void log(long id, DynamicObject hist, long raiser, long company, int score, Date date) {
        // The log is tied to the history through both its billid and its id, and the score is
        // stored as given, so tests pass deductions such as -5.
        row("task_creditmodifylog", id, "billid", hist.getString("billid"), "taskid", hist.getLong("id"), "raiser", raiser,
                "company", company, "changedscore", new BigDecimal(score), "modifydate", date, "modifysource", "2",
                "modifytype", "4");
    }

    /** The saved board record of an SSC for the period holding date (timeDim "1" day, "2" month), or null. */
    public static DynamicObject board(long sscId, String timeDim, Date date) {
        String period = DateUtil.format(date, "1".equals(timeDim) ? "yyyy-MM-dd" : "yyyy-MM");
        DynamicObject[] rows = BusinessDataServiceHelper.load("som_task_ssc", "id", new QFilter[]{
                new QFilter("sscid", "=", sscId), new QFilter("timedim", "=", timeDim), new QFilter("date", "=", period)});
        // Two records for one SSC and period fail the test at once, so a second save of the same
        // period is caught instead of hidden by reading the first row.
        if (rows.length > 1) {
            throw new AssertionError("two records for " + sscId + " " + period);
        }
        return rows.length == 0 ? null : rows[0];
    }

    public static Date monthStart() {
        return DateHelper.getCurMonthRange()[0];
    }

    public static Date lastMonth() {
        // One day (86400000 ms) before the current-month start from DateHelper; tests use it as a
        // date in the previous month.
        return new Date(monthStart().getTime() - 86400000L);
    }

    public static Date date(int yearsBack, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // month is the 0-based Calendar month, so date(1, 2, 15) is 15 March of last year at
        // 12:00:00.
        cal.set(cal.get(Calendar.YEAR) - yearsBack, month, day, 12, 0, 0);
        return cal.getTime();
    }
}
