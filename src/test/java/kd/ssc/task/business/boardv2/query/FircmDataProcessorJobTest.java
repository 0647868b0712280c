/*
 * Seeds task histories, break-rule records, withdrawals, quality messages, credit logs and credit
 * files, then runs FircmDataProcessor.query and checks the board records and the average-score
 * table. The current-date run should leave a month record and a day record for SSC 1001, with
 * deduction counts, per-group rule ratios and rankings. The run from three years back should
 * backfill month records from January of last year, write nothing for the current month and leave
 * the average-score table alone.
 */
package kd.ssc.task.business.boardv2.query;

import static kd.ssc.task.business.boardv2.BoardRows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskStateEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FircmDataProcessorJobTest {

    private static final String PASSED = TaskStateEnum.AUDIT_PASSED.getValue();

    @BeforeEach
    void setUp() {
        clear();
        // This marker row shows whether the average-score table is rewritten: the current-month
        // run replaces it, and it is still there after the backfill.
        row("ssc_creditboardavgscore", 2505, "company", 1499L, "avgscore", 1);
    }

    private static DynamicObject rule(long id) {
        return obj("fircm_subscorerule", id);
    }

    @Test
    void job02_currentMonthFillsMonthAndDayRecordsWithDeductionFigures() {
        Date now = new Date();
        DynamicObject tb = creditBill();
        DynamicObject otherTb = row("task_taskbill", 1054, "bindbill", obj("bos_entityobject", 1055, "number", "x_bill"));
        for (long r = 1101; r <= 1106; r++) {
            // Rules 1101 and 1102 fall in groups 1 and 2, and 1103 to 1106 in group 3; history
            // 2001 breaks all six.
            row("fircm_subscorerule", r, "group", r < 1103 ? r - 1100 : 3L);
            row("task_crebreakrulerecord", r + 1000, "histaskid", 2001L, "subscorerule", rule(r));
        }
        // Rule 1107 has no fircm_subscorerule row and so no group; the group counts below add up
        // to 9 without it.
        row("task_crebreakrulerecord", 2107, "histaskid", 2001L, "subscorerule", rule(1107));
        DynamicObject h1 = hist(2001, 1001L, tb, PASSED, now);
        DynamicObject h2 = hist(2002, 1001L, tb, TaskStateEnum.AUDIT_NOTPASSED.getValue(), now, "sourcetaskid", 9002L);
        DynamicObject h3 = hist(2003, 1001L, tb, PASSED, now, "qualitysamplelibrary", 1L);
        DynamicObject h4 = hist(2004, 1001L, tb, PASSED, now);
        // 2005 uses a task bill bound to another bill and 2006 has no SSC; of the six histories,
        // four are expected as completed.
        hist(2005, 1001L, otherTb, PASSED, now);
        hist(2006, null, tb, PASSED, now);
        // Ties rule 1106 to history 2002 through that history's sourcetaskid 9002.
        row("task_withdrawal_unpass", 2202, "taskid", 9002L, "withdrawal", obj("task_withdrawal", 2201, "subscorerule", rule(1106)));
        DynamicObject point = row("task_checkingpoint", 2301, "subscorerule", rule(1106));
        DynamicObject noRule = row("task_checkingpoint", 2302);
        // Two of these four quality messages point at a check point with rule 1106. The point
        // without a rule and the point under rule 1107 add no group count.
        row("task_qualitymessagerecord", 2311, "qualitycheck", 2003L, "point", point, "reviewmethod", "1");
        row("task_qualitymessagerecord", 2312, "qualitycheck", 2003L, "point", point, "reviewmethod", "1");
        row("task_qualitymessagerecord", 2313, "qualitycheck", 2003L, "point", noRule, "reviewmethod", "1");
        DynamicObject noGroup = row("task_checkingpoint", 2303, "subscorerule", rule(1107));
        row("task_qualitymessagerecord", 2314, "qualitycheck", 2003L, "point", noGroup, "reviewmethod", "1");
        log(2401, h1, 1201, 1401, -30, now);
        log(2402, h2, 1201, 1401, -25, now);
        log(2403, h3, 1202, 1403, -3, now);
        for (int i = 0; i <= 10; i++) {
            // Eleven raisers, 1301 to 1311, deduct 10 to 20 from company 1402, which gives 165 in
            // total.
            log(2410 + i, h4, 1301 + i, 1402, -10 - i, now);
        }
        row("task_creditfiles", 2501, "company", obj("bos_org", 1401), "creditvalue", 90, "status", "C");
        row("task_creditfiles", 2502, "company", obj("bos_org", 1401), "creditvalue", 80, "status", "C");
        // Only the two "C" files of company 1401 are expected to count: their average of 90 and 80
        // is the 85 asserted below.
        row("task_creditfiles", 2503, "company", obj("bos_org", 1401), "creditvalue", 10, "status", "D");
        row("task_creditfiles", 2504, "creditvalue", 50, "status", "C");
        row("task_creditboardconfig_", 2601, "createorg", obj("bos_org", 1001), "billtype", tb.get("bindbill"),
                "fieldnumber", "expenseitem", "fieldentitynumber", "er_expenseitem");
        row("er_dailyreimbursebill", 5001, "expenseitem", obj("er_expenseitem", 1501));

        new FircmDataProcessor().query(now);

        DynamicObject month = board(1001, "2", now);
        assertEquals(4, month.getInt("complete"));
        assertEquals(4, month.getInt("ssctaskauditcnt"));
        assertEquals(3, month.getInt("creditlosecnt"));
        // 75.0 is 3 deducted tasks out of 4 completed tasks, times 100.
        assertEquals(75.0, month.getBigDecimal("subscoreratio").doubleValue());
        JSONArray groups = JSON.parseArray(month.getString("ruleratiojson_tag"));
        double sum = 0;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject g = groups.getJSONObject(i);
            sum += g.getDoubleValue("ratio");
            text.append(g.getLong("groupId")).append(':').append(g.getIntValue("count")).append(':').append(g.getDoubleValue("ratio")).append(' ');
        }
        assertEquals(100.0, sum, 1e-9);
        // Group 3 has 7 hits: rule 1106 counts 4 (its break-rule record, the withdrawal and two
        // quality messages), and 1103 to 1105 count once each. With groups 1 and 2 at 1 each, the
        // total is 9, so 1/9 rounds to 11.11 and 7/9 to 77.78, and together they still sum to 100.
        assertEquals("1:1:11.11 2:1:11.11 3:7:77.78 ", text.toString());
        JSONArray rules = JSON.parseArray(month.getString("creditloserankjson"));
        assertEquals(5, rules.size());
        assertTrue(month.getString("creditloserankjson").startsWith("[{\"count\":4,\"ruleId\":1106},"));
        JSONArray users = JSON.parseArray(month.getString("usercreditloserankjson"));
        assertEquals(10, users.size());
        // 1201 leads with 30 + 25 = 55. Of the 13 raisers only ten are kept, and the tenth is
        // 1303, who deducted 12.
        assertTrue(month.getString("usercreditloserankjson").startsWith("[{\"companyId\":1401,\"id\":1201,\"totalSubScore\":55.0},"));
        assertEquals(1303L, users.getJSONObject(9).getLongValue("id"));
        assertEquals("[{\"id\":1402,\"totalSubScore\":165.0},{\"id\":1401,\"totalSubScore\":55.0},{\"id\":1403,\"totalSubScore\":3.0}]",
                month.getString("orgcreditloserankjson"));
        assertEquals("[{\"entityNumber\":\"er_expenseitem\",\"id\":1501,\"totalSubScore\":1.0}]",
                month.getString("billcreditloserankjson"));

        DynamicObject day = board(1001, "1", now);
        assertEquals(4, day.getInt("complete"));
        assertEquals(3, day.getInt("creditlosecnt"));
        assertEquals(75.0, day.getBigDecimal("subscoreratio").doubleValue());
        // The day record keeps the counts but carries no user ranking.
        assertNull(day.get("usercreditloserankjson"));
        // Only the month record and the day record for SSC 1001 exist; history 2006, which has no
        // SSC, adds no record.
        assertEquals(2, BusinessDataServiceHelper.load("som_task_ssc", "id", null).length);

        DynamicObjectCollection avg = QueryServiceHelper.query("ssc_creditboardavgscore", "company,avgscore", null);
        assertEquals(1, avg.size());
        assertEquals(1401L, avg.get(0).getLong("company"));
        assertEquals(0, avg.get(0).getBigDecimal("avgscore").compareTo(java.math.BigDecimal.valueOf(85)));
    }

    @Test
    void pastMonthBackfillsMonthRecordsOnlyFromJanuaryOfLastYearAtMost() {
        Date now = new Date();
        DynamicObject tb = creditBill();
        row("fircm_subscorerule", 1101, "group", 1L);
        Date jan = date(1, 0, 15);
        Date mar = date(1, 2, 15);
        hist(2001, 1001L, tb, PASSED, jan);
        hist(2002, 1001L, tb, PASSED, mar);
        DynamicObject h3 = hist(2003, 1001L, tb, PASSED, lastMonth());
        hist(2004, 1001L, tb, PASSED, now);
        log(2401, h3, 1201, 1401, -5, lastMonth());
        row("task_crebreakrulerecord", 2101, "histaskid", 2003L, "subscorerule", rule(1101));
        row("task_creditfiles", 2501, "company", obj("bos_org", 1401), "creditvalue", 90, "status", "C");

        // The start date lies three years back, before January of last year, yet records are
        // expected only from that January on and none for the current month.
        new FircmDataProcessor().query(date(3, 5, 15));

        assertEquals(1, board(1001, "2", jan).getInt("complete"));
        DynamicObject m = board(1001, "2", mar);
        assertEquals(1, m.getInt("complete"));
        assertEquals(0, m.getInt("creditlosecnt"));
        // March has a completed task but no break-rule record, so its group list is empty.
        assertEquals("[]", m.getString("ruleratiojson_tag"));
        DynamicObject last = board(1001, "2", lastMonth());
        assertEquals(1, last.getInt("creditlosecnt"));
        assertEquals(100.0, last.getBigDecimal("subscoreratio").doubleValue());
        assertEquals("[{\"count\":1,\"groupId\":1,\"ratio\":100.0,\"ruleDataList\":[{\"count\":1,\"ruleId\":1101}]}]",
                last.getString("ruleratiojson_tag"));
        assertNull(last.get("usercreditloserankjson"));
        assertNull(board(1001, "2", now));
        assertNull(board(1001, "1", now));
        // The backfill leaves setUp's average-score row in place.
        assertEquals(1499L, QueryServiceHelper.queryOne("ssc_creditboardavgscore", "company", null).getLong("company"));
    }
}
