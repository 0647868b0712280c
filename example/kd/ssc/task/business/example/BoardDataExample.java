/*
 * Seeds a small set of board source data for two SSCs, then runs BoardDataLoader twice and prints
 * the board tables after each run. Every record goes through row(), which saves it at once, so a
 * later record can hold a saved row's object or read its id with getLong("id"). The bills, task
 * histories, credit logs, rule records, state changes and workflow instances must all exist before
 * ctx is installed and the loader runs. The second run differs from the first only in the
 * som_board_last_year value.
 */
package kd.ssc.task.business.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.business.boardv2.job.BoardDataLoader;

/**
 * The host's part: a little data for two SSCs (1 and 2), the request context, then the board job as the
 * scheduler runs it, first with som_board_last_year set (no backfill), then with it blank.
 */
public class BoardDataExample {

    public static void main(String[] args) {
        Date now = new Date();
        // getCurMonthRange zeroes the time and sets day 1, so monthStart is 00:00 on the first of
        // the current month.
        Date monthStart = DateHelper.getCurMonthRange()[0];
        // Going back 86400000 ms (one day) from 1 March 00:00 lands on the last day of February,
        // so h5 and its log fall before the current month's range.
        Date lastMonth = new Date(monthStart.getTime() - 86400000L);
        String passed = TaskStateEnum.AUDIT_PASSED.getValue();

        // credit arguments: the bill counted by the core-finance board, and its task bill
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bill.set("number", "er_dailyreimbursebill");
        row("fircm_creditarg", "bizbill", bill);
        DynamicObject taskBill = row("task_taskbill", "bindbill", bill);
        // Two rules in different groups, so the rule hits split across group 1 and group 2.
        DynamicObject rule1 = row("fircm_subscorerule", "group", 1L);
        DynamicObject rule2 = row("fircm_subscorerule", "group", 2L);

        // completed tasks: SSC 1 has one passed and one not passed task deducted and one clean task,
        // SSC 2 one deducted task this month and one last month
        DynamicObject h1 = history(1L, taskBill, "5001", passed, now);
        DynamicObject h2 = history(1L, taskBill, "5002", TaskStateEnum.AUDIT_NOTPASSED.getValue(), now);
        // row() has already saved h2, so it is saved again to persist sourcetaskid; 9002 matches
        // the taskid of the task_withdrawal_unpass row below.
        h2.set("sourcetaskid", 9002L);
        SaveServiceHelper.save(new DynamicObject[]{h2});
        history(1L, taskBill, "5003", passed, now);
        DynamicObject h4 = history(2L, taskBill, "5004", passed, now);
        DynamicObject h5 = history(2L, taskBill, "5005", passed, lastMonth);

        // credit deductions: modify logs and the rules each task broke
        creditLog(h1, 11L, 201L, -5, now);
        creditLog(h2, 12L, 201L, -2, now);
        creditLog(h4, 13L, 202L, -3, now);
        creditLog(h5, 13L, 202L, -1, lastMonth);
        // Rule records link h1, h4 and h5 to a rule; h2 has none here and reaches rule2 through
        // the withdrawal row keyed by its sourcetaskid.
        row("task_crebreakrulerecord", "histaskid", h1.getLong("id"), "subscorerule", rule1);
        row("task_crebreakrulerecord", "histaskid", h4.getLong("id"), "subscorerule", rule1);
        row("task_crebreakrulerecord", "histaskid", h5.getLong("id"), "subscorerule", rule2);
        DynamicObject withdrawal = BusinessDataServiceHelper.newDynamicObject("task_withdrawal");
        withdrawal.set("subscorerule", rule2);
        row("task_withdrawal_unpass", "taskid", 9002L, "withdrawal", withdrawal);
        // Company 201 gets two credit files, 90 and 80, both with status "C".
        row("task_creditfiles", "company", 201L, "creditvalue", new BigDecimal(90), "status", "C");
        row("task_creditfiles", "company", 201L, "creditvalue", new BigDecimal(80), "status", "C");

        // rescans: task 1 counted, task 2's rescan cancelled later, SSC 2's task rescanned before completion
        DynamicObject t1 = row("task_task", "sscid", 1L);
        DynamicObject t2 = row("task_task", "sscid", 1L);
        // t1 and t2 each get an operation "5" entry at monthStart; t2 also gets a later "20" entry
        // at now.
        row("task_statechange", "jobid", t1.getLong("id"), "operation", "5", "changetime", monthStart);
        row("task_statechange", "jobid", t2.getLong("id"), "operation", "5", "changetime", monthStart);
        row("task_statechange", "jobid", t2.getLong("id"), "operation", "20", "changetime", now);
        // This entry goes to the history table and is keyed by h4's id, not by a task_task id.
        row("task_statechangehis", "jobid", h4.getLong("id"), "operation", "5", "changetime", monthStart);

        // workflow tasks done this month
        row("wf_hitaskinst", "sscid", 1L, "endtime", now);
        row("wf_hitaskinst", "sscid", 1L, "endtime", now);
        row("wf_hitaskinst", "sscid", 2L, "endtime", now);

        // Installs a context for user "1" as the current request context before either loader run.
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1");
        RequestContext.set(ctx);

        // querySscParam looks task_sscparam up by number, so this row decides what the loader
        // reads for som_board_last_year.
        DynamicObject flag = row("task_sscparam", "number", "som_board_last_year", "value", "1");
        new BoardDataLoader().execute(ctx, new HashMap<>());
        print("som_board_last_year = 1 (backfill skipped)");

        // The blank value is saved before the second run; querySscParam returns "" both for this
        // and for a null value.
        flag.set("value", "");
        SaveServiceHelper.save(new DynamicObject[]{flag});
        // A new loader instance with an empty parameter map, the same as the first run.
        new BoardDataLoader().execute(ctx, new HashMap<>());
        print("som_board_last_year blank (last year backfilled)");
    }

    /**
     * Saves a history row with qualitysamplelibrary 0; billid is a string and later feeds the
     * credit log's billid.
     */
    private static DynamicObject history(long sscId, DynamicObject taskBill, String billId, String state, Date completeTime) {
        return row("task_taskhistory", "sscid", sscId, "billtype", taskBill, "billid", billId, "state", state,
                "completetime", completeTime, "qualitysamplelibrary", 0L);
    }

    /**
     * modifysource "2" maps to CreditModifySourceEnum.AUDIT; the score is stored as a BigDecimal,
     * negative for a deduction.
     */
    private static void creditLog(DynamicObject history, long raiser, long company, int score, Date date) {
        row("task_creditmodifylog", "billid", history.getString("billid"), "taskid", history.getLong("id"),
                "raiser", raiser, "company", company, "changedscore", new BigDecimal(score),
                "modifydate", date, "modifysource", "2", "modifytype", "2");
    }

    /**
     * values must alternate a String field name and its value; an odd count fails on values[i +
     * 1], and a non-String name fails the cast.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            dyo.set((String) values[i], values[i + 1]);
        }
        // Saved one record at a time, so callers can read the id or save the object again after
        // changing it.
        SaveServiceHelper.save(new DynamicObject[]{dyo});
        return dyo;
    }

    /**
     * Loads every som_task_ssc record with only its id field and no filter, then lists company and
     * avgscore from ssc_creditboardavgscore.
     */
    private static void print(String title) {
        System.out.println("== " + title);
        for (DynamicObject dyo : BusinessDataServiceHelper.load("som_task_ssc", "id", null)) {
            System.out.println(dyo);
        }
        System.out.println("ssc_creditboardavgscore: " + QueryServiceHelper.query("ssc_creditboardavgscore", "company,avgscore", null));
    }
}
