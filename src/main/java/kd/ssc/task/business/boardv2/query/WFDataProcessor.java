/*
 * Counts the workflow tasks that ended in the month starting at start for each SSC and writes the
 * count to that SSC's monthly som_task_ssc record. The query groups wf_hitaskinst by sscid, each
 * row loads or creates its record through DataHelper.getSscCurDyo, and all the records are saved
 * together at the end.
 */
package kd.ssc.task.business.boardv2.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.util.DateUtil;

/**
 * 工作流数据，<br/>
 * 当前共享服务中心每月完成的流程任务数
 *
 */
public class WFDataProcessor {

    /**
     * The record's date is start's year and month while the range runs a month from start, so the
     * two match only when start is the first instant of a month.
     */
    public void query(Date start) {
        QFilter[] filters = {new QFilter("endtime", ">=", start),
                new QFilter("endtime", "<", DateUtil.addMonth(start, 1))};
        // Built once before the loop, since every SSC writes to the same month.
        List<String> dates = Collections.singletonList(DateUtil.format(start, "yyyy-MM"));
        List<DynamicObject> objects = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("WFDataProcessor.query#wf_hitaskinst", "wf_hitaskinst", "sscid", filters, null)
                .groupBy(new String[]{"sscid"}).count("count").finish()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long sscId = row.getLong("sscid");
                // Tasks with no SSC, or SSC 0, are skipped.
                if (sscId == null || sscId == 0L) {
                    continue;
                }
                // With one date the list has exactly one element, saved or new, so get(0) is
                // always present.
                DynamicObject sscCurDyo = DataHelper.getSscCurDyo(sscId, dates, "2").get(0);
                // Replaces any earlier count for that month; an SSC with no tasks ending in the
                // month keeps its old value.
                sscCurDyo.set("wftaskcnt", row.getInteger("count"));
                objects.add(sscCurDyo);
            }
        }
        // One save after the data set is closed; an empty array when no task ended in the range.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
