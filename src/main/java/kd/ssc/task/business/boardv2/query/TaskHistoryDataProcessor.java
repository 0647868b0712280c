/*
 * Counts the task_taskhistory rows completed in the current month for each SSC and writes the
 * count into that SSC's monthly som_task_ssc record. The query groups by sscid, each row loads or
 * creates its record through DataHelper.getSscCurDyo, and all the records are saved together at
 * the end.
 */
package kd.ssc.task.business.boardv2.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;

/**
 * 历史任务，<br/>
 * 当前共享服务中心每月累计完成任务数
 *
 */
public class TaskHistoryDataProcessor {

    /**
     * Fixed when the object is created; getSscCurDyo works out the month again from the current
     * time, so the two could differ only if a run crosses a month boundary.
     */
    private final Date[] curMonthRange = DateHelper.getCurMonthRange();

    public void processData() {
        // Half-open: completetime from the first of the month up to, but not including, the first
        // of the next month.
        QFilter[] filters = {new QFilter("completetime", ">=", curMonthRange[0]),
                new QFilter("completetime", "<", curMonthRange[1])};
        List<DynamicObject> objects = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("TaskHistoryDataProcessor.processData#task_taskhistory", "task_taskhistory", "sscid", filters, null)
                .groupBy(new String[]{"sscid"}).count("count").finish()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long sscId = row.getLong("sscid");
                // Histories with no SSC, or SSC 0, are left out of every board record.
                if (sscId == null || sscId == 0L) {
                    continue;
                }
                DynamicObject sscCurDyo = DataHelper.getSscCurDyo(sscId, "2");
                // Replaces any count written by an earlier run; an SSC with no completions this
                // month is not touched, so its old count stays.
                sscCurDyo.set("histaskcnt", row.getInteger("count"));
                objects.add(sscCurDyo);
            }
        }
        // Everything is saved in one call after the data set is closed; with no rows, an empty
        // array is passed.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
