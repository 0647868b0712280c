/*
 * Runs the board loader twice over one seeded SSC and checks the records it saves for the current
 * month, the current day and the previous month. The first run happens while a som_board_last_year
 * parameter row with value "1" exists. Deleting that row before the second run is what lets the
 * previous-month record be written.
 */
package kd.ssc.task.business.boardv2.job;

import static kd.ssc.task.business.boardv2.BoardRows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.enums.TaskStateEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BoardDataLoaderJobTest {

    @BeforeEach
    void setUp() {
        clear();
    }

    @Test
    void job01_boardRefreshSavesCurrentMonthAndBackfillsOnlyWhileFlagBlank() {
        Date now = new Date();
        String passed = TaskStateEnum.AUDIT_PASSED.getValue();
        DynamicObject taskBill = creditBill();
        row("fircm_subscorerule", 1101, "group", 1L);
        // h1 completes this month and h2 last month. Each gets one -5 credit log and one
        // break-rule record under the group-1 rule, so each month has one completed task and one
        // deducted task.
        DynamicObject h1 = hist(2001, 1001L, taskBill, passed, now);
        DynamicObject h2 = hist(2002, 1001L, taskBill, passed, lastMonth());
        log(2401, h1, 1201, 1401, -5, now);
        log(2402, h2, 1201, 1401, -5, lastMonth());
        row("task_crebreakrulerecord", 2101, "histaskid", 2001L, "subscorerule", obj("fircm_subscorerule", 1101));
        row("task_crebreakrulerecord", 2102, "histaskid", 2002L, "subscorerule", obj("fircm_subscorerule", 1101));
        row("wf_hitaskinst", 2701, "sscid", 1001L, "endtime", now);
        row("wf_hitaskinst", 2702, "sscid", 1001L, "endtime", now);
        row("wf_hitaskinst", 2703, "sscid", 1001L, "endtime", lastMonth());
        // This row has an end time but no SSC; the null check below expects it to produce no
        // record for SSC 0.
        row("wf_hitaskinst", 2704, "endtime", now);
        row("task_task", 2801, "sscid", 1001L);
        row("task_statechange", 2811, "jobid", 2801L, "operation", "5", "changetime", monthStart());
        row("task_sscparam", 2901, "number", "som_board_last_year", "value", "1");

        new BoardDataLoader().execute(new RequestContext(), new HashMap<>());
        DynamicObject month = board(1001, "2", now);
        // Only 2701 and 2702 count: 2703 ended last month and 2704 has no SSC.
        assertEquals(2, month.getInt("wftaskcnt"));
        assertEquals(1, month.getInt("complete"));
        assertEquals(1, month.getInt("creditlosecnt"));
        assertEquals(100.0, month.getBigDecimal("subscoreratio").doubleValue());
        assertEquals(1, month.getInt("histaskcnt"));
        assertEquals(1, month.getInt("rescancnt"));
        assertEquals(1, board(1001, "1", now).getInt("complete"));
        // No previous-month record is written while the parameter row exists.
        assertNull(board(1001, "2", lastMonth()));
        assertNull(board(0, "2", now));

        DeleteServiceHelper.delete("task_sscparam", new QFilter[]{new QFilter("id", "=", 2901L)});
        new BoardDataLoader().execute(new RequestContext(), new HashMap<>());
        DynamicObject past = board(1001, "2", lastMonth());
        assertEquals(1, past.getInt("complete"));
        assertEquals(1, past.getInt("creditlosecnt"));
        // The backfilled month gets completion and credit figures but no workflow task count, and
        // the second run leaves the current month's count of 2 unchanged.
        assertNull(past.get("wftaskcnt"));
        assertEquals(2, board(1001, "2", now).getInt("wftaskcnt"));
    }
}
