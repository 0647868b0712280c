/*
 * Checks that TaskStateProcessor.processData derives a per-SSC count from this month's operation
 * "5" state changes in task_statechange and task_statechangehis. The count goes into the SSC's
 * current-month board record. An existing record keeps its other fields, and a month with no such
 * change leaves the stored count as it was.
 */
package kd.ssc.task.business.boardv2.query;

import static kd.ssc.task.business.boardv2.BoardRows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskStateProcessorJobTest {

    /**
     * One second after the current month's start, so changes dated early come before those dated
     * now.
     */
    private final Date early = new Date(monthStart().getTime() + 1000L);

    @BeforeEach
    void setUp() {
        clear();
    }

    private static void change(String entity, long id, long jobId, String operation, Date time) {
        row(entity, id, "jobid", jobId, "operation", operation, "changetime", time);
    }

    @Test
    void job03_rescanCountsPerSscSkipJobsCancelledLater() {
        Date now = new Date();
        // A current-month record already exists, and its wftaskcnt of 7 is expected to survive the
        // update.
        row("som_task_ssc", 2901, "sscid", 1001L, "timedim", "2", "date", kd.ssc.task.util.DateUtil.format(now, "yyyy-MM"),
                "wftaskcnt", 7);
        row("task_task", 2801, "sscid", 1001L);
        row("task_task", 2802, "sscid", 1001L);
        row("task_task", 2803, "sscid", 1002L);
        row("task_task", 2804);
        row("task_taskhistory", 2805, "sscid", 1001L);
        change("task_statechange", 2811, 2801, "5", early);
        change("task_statechange", 2812, 2801, "5", now);
        change("task_statechange", 2813, 2802, "5", early);
        // Job 2802 gets a "20" after its "5", while 2803 below gets its "20" first. SSC 1002 holds
        // only 2803 and still counts 1.
        change("task_statechange", 2814, 2802, "20", now);
        change("task_statechange", 2815, 2803, "20", early);
        change("task_statechange", 2816, 2803, "5", now);
        // 2804 has no SSC and must not produce a record for SSC 0.
        change("task_statechange", 2817, 2804, "5", now);
        change("task_statechange", 2818, 2801, "4", now);
        change("task_statechangehis", 2821, 2805, "5", early);
        // History job 2805 exists only in task_statechangehis, and the row for 2802 dated last
        // month lies outside the current month.
        change("task_statechangehis", 2822, 2802, "5", lastMonth());

        new TaskStateProcessor().processData();

        assertEquals(2, board(1001, "2", now).getInt("rescancnt"));
        assertEquals(7, board(1001, "2", now).getInt("wftaskcnt"));
        assertEquals(1, board(1002, "2", now).getInt("rescancnt"));
        assertNull(board(0, "2", now));
    }

    @Test
    void noRescanThisMonthLeavesStoredCount() {
        row("task_task", 2801, "sscid", 1001L);
        change("task_statechange", 2811, 2801, "5", lastMonth());
        row("som_task_ssc", 2901, "sscid", 1001L, "timedim", "2", "date", kd.ssc.task.util.DateUtil.format(new Date(), "yyyy-MM"),
                "rescancnt", 5);
        new TaskStateProcessor().processData();
        assertEquals(5, board(1001, "2", new Date()).getInt("rescancnt"));
    }
}
