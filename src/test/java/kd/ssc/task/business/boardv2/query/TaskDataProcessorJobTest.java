/*
 * Seeds tasks and work groups and checks TaskDataProcessor.realTimeQuery for one SSC: per-pool
 * counts with list links in chart 1005, and per-work-group series in chart 1006. A task reaches a
 * work group through its user group and the work group's entry rows. Work groups of another SSC
 * are left off the chart.
 */
package kd.ssc.task.business.boardv2.query;

import static kd.ssc.task.business.boardv2.BoardRows.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.business.boardv2.pojo.ChartData;
import kd.ssc.task.business.boardv2.pojo.ChartDataURL;
import kd.ssc.task.business.boardv2.pojo.MulSeriesData;
import kd.ssc.task.business.boardv2.pojo.TaskTaskData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskDataProcessorJobTest {

    @BeforeEach
    void setUp() {
        clear();
    }

    private static void task(long id, String pool, String state, Long group, Object... kv) {
        // Every task defaults to SSC 1001, sample library 0 and creation now; the extra pairs are
        // set afterwards, so they replace these defaults.
        DynamicObject t = obj("task_task", id, "sscid", 1001L, "qualitysamplelibrary", 0L, "pooltype", pool, "state", state,
                "usergroup", group == null ? null : obj("task_usergroup", group), "createtime", new Date());
        for (int i = 0; i < kv.length; i += 2) {
            t.set((String) kv[i], kv[i + 1]);
        }
        save(t);
    }

    private static void workGroup(long id, long sscId, String name, long... userGroups) {
        DynamicObject wg = obj("task_workgroup", id, "sscid", sscId, "name", name);
        for (long g : userGroups) {
            wg.getDynamicObjectCollection("entryentity").addNew().set("usergroup", obj("task_usergroup", g));
        }
        save(wg);
    }

    @Test
    void job04_realTimeBoardCountsPerPoolAndWorkGroup() {
        // Edge rows: 2802 has no creation time, 2806 no user group and 2807 no state; 2808 has a
        // sample library, 2809 belongs to another SSC and 2810 is a year old.
        task(2801, "3", "1", null);
        task(2802, "0", "1", null, "createtime", null);
        task(2803, "1", "4", 1601L, "expirestate", "2");
        task(2804, "1", "3", 1601L);
        task(2805, "1", "3", 1602L);
        task(2806, "1", "3", null);
        task(2807, "1", "", 1601L);
        task(2808, "1", "3", 1601L, "qualitysamplelibrary", 2001L);
        task(2809, "1", "3", 1601L, "sscid", 1002L);
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        task(2810, "1", "3", null, "createtime", yearAgo.getTime());
        // Group A holds user groups 1601 and 1602. B holds only 1603, which no task uses, and C
        // belongs to SSC 1002.
        workGroup(2901, 1001, "A", 1601, 1602);
        workGroup(2902, 1001, "B", 1603);
        workGroup(2903, 1002, "C", 1601);

        TaskTaskData data = new TaskDataProcessor().realTimeQuery(1001);
        assertArrayEquals(new int[]{5, 5, 5}, data.getTaskCount());
        ChartData c5 = data.toChart1005();
        // Four values in link order: the first is pool "3" (only task 2801), and the last is pool
        // "1" with expire state "2" (only task 2803).
        assertEquals(Arrays.asList(1, 1, 3, 1), c5.getSeries().get(0).getData());
        List<String> urls = ((ChartDataURL) c5).getUrl();
        assertEquals(4, urls.size());
        assertTrue(urls.get(0).contains("pooltype=3&"));
        assertTrue(urls.get(3).contains("pooltype=1&expire=2&"));
        for (String url : urls) {
            assertTrue(url.endsWith("&sscid=1001"), url);
        }

        ChartData c6 = data.toChart1006();
        // C is left out because its work group belongs to SSC 1002, and B appears with zeros
        // because no task uses its user group.
        assertEquals(Arrays.asList("A", "B"), c6.getxAxis());
        List<MulSeriesData> series = c6.getSeries();
        assertEquals(Arrays.asList(3, 0), series.get(TaskTaskData.GROUP_PROCESSING).getData());
        assertEquals(Arrays.asList(1, 0), series.get(TaskTaskData.GROUP_EXPIRE).getData());
        assertEquals(Arrays.asList(1, 0), series.get(TaskTaskData.GROUP_PAUSE).getData());
    }

    @Test
    void sscWithoutTasksOrWorkGroupsGivesZerosAndEmptySeries() {
        // SSC 1003 has no tasks and no work groups. The test expects four zero totals, an all-zero
        // chart 1005, and a chart 1006 with an empty axis that still has its three series, each
        // empty.
        TaskTaskData data = new TaskDataProcessor().realTimeQuery(1003);
        assertArrayEquals(new int[4], data.getSscData());
        assertTrue(data.toChart1005().getSeries().get(0).getData().stream().allMatch(v -> v.equals(0)));
        ChartData c6 = data.toChart1006();
        assertTrue(c6.getxAxis().isEmpty());
        assertEquals(3, c6.getSeries().size());
        assertTrue(c6.getSeries().get(2).getData().isEmpty());
    }
}
