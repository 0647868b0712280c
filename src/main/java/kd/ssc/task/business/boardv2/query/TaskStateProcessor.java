/*
 * Counts, per shared-service center, the tasks rescanned in the current month and saves the
 * totals. processData runs countRescan first on current state changes and tasks, then on the
 * history entities. Both runs add into the shared sscRescan map, and saving happens only
 * afterwards. The map is never cleared, so a second processData call on the same instance would
 * add the counts again. countRescan selects task ids from month records of operations "5" and "20"
 * and passes them in batches to setRescanCount, which groups the tasks by center and adds the
 * counts.
 */
package kd.ssc.task.business.boardv2.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.business.boardv2.helper.TimingLogger;

/**
 * 任务状态变更历史，<br/>
 * 当前共享服务中心每月累计重扫数
 *
 */
public class TaskStateProcessor {

	private static final Log logger = LogFactory.getLog(TaskStateProcessor.class);

	private static final int DB_BATCH = 5000;

	/**
	 * Holds the current month as [start, end), fixed at construction and used with >= and < below.
	 */
	private final Date[] curMonthRange;
	/**
	 * Maps each center id to its rescan total, accumulated across both entity pairs.
	 */
	private final Map<Long, Integer> sscRescan = new HashMap<>(1024);

	public TaskStateProcessor() {
		curMonthRange = DateHelper.getCurMonthRange();
	}

	public void processData() {
		TimingLogger timeLog = new TimingLogger();
		countRescan("task_statechange", "task_task");

		timeLog.info("TaskStateProcessor.processData#task_statechange",logger);

		countRescan("task_statechangehis", "task_taskhistory");
		timeLog.info("TaskStateProcessor.processData#task_statechangehis",logger);
		if (!sscRescan.isEmpty()) {
			saveDynamicObject();
		}
	}

	private void countRescan(String stateChangeEntity, String taskEntity) {
		QFilter[] timeFilter = new QFilter[] { new QFilter("changetime", ">=", curMonthRange[0]),
				new QFilter("changetime", "<", curMonthRange[1]),
				new QFilter("operation", "in", new String[] { "5", "20" }) };
		String algoKey = "TaskStateProcessor.processTask#" + stateChangeEntity;
		Set<Long> taskIds = new HashSet<>(1024);
		// Grouping by operation and jobid with the max changetime leaves one row per task per
		// operation. Ordering by jobid, then changetime descending, puts each task's latest
		// operation first.
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(algoKey, stateChangeEntity,
						"jobid,operation,changetime", timeFilter, null)
				.groupBy(new String[] { "operation", "jobid" }).max("changetime").finish()
				.orderBy(new String[] { "jobid", "changetime desc" })) {
			// Remembers the last job whose row was operation "20". Example: job 9 has "5" at 10:00
			// and "20" at 11:00. The "20" row comes first and sets this to 9, so the later "5" row
			// is skipped. If "5" were at 12:00, the "5" row would come first and be counted.
			long cancelRescanId = 0;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long jobId = row.getLong("jobid");
				String operation = row.getString("operation");
				Date changeTime = row.getDate("changetime");
				if (jobId == null || jobId == 0L || StringUtils.isBlank(operation) || changeTime == null) {
					continue;
				}
				// The set means each task counts at most once per entity pair.
				if ("5".equals(operation) && cancelRescanId != jobId) {
					taskIds.add(jobId);
				} else if ("20".equals(operation)) {
					cancelRescanId = jobId;
				}
				// Flushing at DB_BATCH ids keeps each "in" filter bounded. The leftover ids are
				// flushed after the loop.
				if (taskIds.size() == DB_BATCH) {
					setRescanCount(taskIds, taskEntity);
					taskIds.clear();
				}
			}
		}
		if (!taskIds.isEmpty()) {
			setRescanCount(taskIds, taskEntity);
		}
	}

	private void setRescanCount(Set<Long> taskIds, String taskEntity) {
		String algoKey = "TaskStateProcessor.processTask#" + taskEntity;
		QFilter idsFilter = new QFilter("id", "in", taskIds);
		// Counts the batch's tasks per sscid. Ids not found in taskEntity add nothing.
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(algoKey, taskEntity, "sscid",
						idsFilter.toArray(), null)
				.groupBy(new String[] { "sscid" }).count("count").finish()) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long sscId = row.getLong("sscid");
				Integer count = row.getInteger("count");
				if (sscId == null || sscId == 0L || count == null) {
					continue;
				}
				// Adds to any existing total, since several batches and both entity pairs can hit
				// the same center.
				sscRescan.compute(sscId, (k, v) -> {
					v = (v == null ? 0 : v);
					return v + count;
				});
			}
		}
	}

	private void saveDynamicObject() {
		List<DynamicObject> objects = new ArrayList<>(DB_BATCH);
		for (Map.Entry<Long, Integer> entry : sscRescan.entrySet()) {
			Long sscId = entry.getKey();
			Integer value = entry.getValue();
			// Takes the record DataHelper.getSscCurDyo returns for this center with "2". The
			// rescan count is set to the total, replacing the old value rather than adding to it.
			DynamicObject sscCurDyo = DataHelper.getSscCurDyo(sscId, "2");
			sscCurDyo.set("rescancnt", value);
			objects.add(sscCurDyo);
			// Records are saved in chunks of DB_BATCH, and the remainder is saved after the loop.
			if (objects.size() == DB_BATCH) {
				SaveServiceHelper.save(objects.toArray(new DynamicObject[] { }));
				objects.clear();
			}
		}
		if (!objects.isEmpty()) {
			SaveServiceHelper.save(objects.toArray(new DynamicObject[] { }));
			objects.clear();
		}
	}

}
