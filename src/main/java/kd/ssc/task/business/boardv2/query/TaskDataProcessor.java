/*
 * Builds a live snapshot of task counts for one shared-service center by reading its task_task
 * rows in a single DataSet pass. Each row with a non-blank pool type and state goes through two
 * steps. processTime buckets the row by creation date against today. processData counts it by pool
 * type and, for in-process tasks, per user group. Both steps write into arrays held by the
 * TaskTaskData that is returned.
 */
package kd.ssc.task.business.boardv2.query;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.helper.TimingLogger;
import kd.ssc.task.business.boardv2.pojo.TaskTaskData;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务数量数据获取
 *
 */
public class TaskDataProcessor {

	private static final String TASK = "task_task";
	private static final Log log = LogFactory.getLog(TaskDataProcessor.class);


	/**
	 * 实时查询数据
	 *
	 * @return
	 */
	public TaskTaskData realTimeQuery(long sscId) {

		// Only tasks with no quality sample library and belonging to this center are read.
		QFilter[] qFilters = new QFilter[] {new QFilter("qualitysamplelibrary", "=", 0L),new QFilter("sscid", "=", sscId)};

		TaskTaskData taskTaskData = new TaskTaskData();
		taskTaskData.setSscId(sscId);
		// Today's day, month and year are taken once before the loop, so every row is compared
		// with the same date. Calendar.MONTH is zero-based on both sides, so the comparison is
		// consistent.
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int dayOfM = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		TimingLogger timingLogger = new TimingLogger();
		// Try-with-resources closes the DataSet even if counting throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("realTimeQuery#" + TASK, TASK, "usergroup,pooltype,state,expirestate,createtime", qFilters, null)) {

			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long userGroup = row.getLong("usergroup");
				String poolType = row.getString("pooltype");
				String state = row.getString("state");
				String expire = row.getString("expirestate");
				Date createTime = row.getDate("createtime");
				// Rows with a blank pool type or state are skipped entirely, so they appear in
				// neither the time counts nor the pool counts.
				if (StringUtils.isAnyBlank(poolType, state)) {
					continue;
				}
				//当前任务总数量
				processTime(taskTaskData, dayOfM, month, year, createTime);
				processData(taskTaskData, poolType, state, userGroup, expire);
			}

		}
		timingLogger.info("kd.ssc.task.business.boardv2.query.TaskDataProcessor.realTimeQuery",log);
		return taskTaskData;
	}

	/**
	 * 累加任务总数量
	 *
	 * @param taskTaskData
	 * @param dayOfM
	 * @param month
	 * @param year
	 * @param createTime
	 */
	private void processTime(TaskTaskData taskTaskData, int dayOfM, int month, int year, Date createTime) {
		// taskCount[0], [1] and [2] go up when the task was created today, this month and this
		// year. A task with no createtime is not counted in taskCount.
		if (createTime == null) {
			return;
		}
		int[] taskCount = taskTaskData.getTaskCount();
		Calendar cal = Calendar.getInstance();
		cal.setTime(createTime);
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int m = cal.get(Calendar.MONTH);
		int y = cal.get(Calendar.YEAR);
		// The full day, month and year are compared because the day of the month alone would match
		// across months. Example: today is day 5 of month 3. A task from day 5 of month 3 this
		// year adds to all three counts. One from day 4 adds to monthly and yearly only. One from
		// last year adds to none.
		if (dayOfM == d && month == m && year == y) {
			taskCount[TaskTaskData.DAILY] = taskCount[TaskTaskData.DAILY] + 1;
		}
		if (month == m && year == y) {
			taskCount[TaskTaskData.MONTHLY] = taskCount[TaskTaskData.MONTHLY] + 1;
		}
		if (year == y) {
			taskCount[TaskTaskData.YEARLY] = taskCount[TaskTaskData.YEARLY] + 1;
		}
	}

	/**
	 * 数量处理
	 * @param taskTaskData
	 * @param poolType
	 * @param state
	 * @param userGroup
	 * @param expire
	 */

	private void processData(TaskTaskData taskTaskData, String poolType, String state, Long userGroup, String expire) {
		int[] sscData = taskTaskData.getSscData();
		// The pool types are exclusive branches. A task in any other pool type adds nothing to
		// sscData or groupsData.
		if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType)) {
			sscData[TaskTaskData.TO_UPLOAD_IMAGE] = sscData[TaskTaskData.TO_UPLOAD_IMAGE] + 1;
		} else if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
			sscData[TaskTaskData.TO_BE_DIS] = sscData[TaskTaskData.TO_BE_DIS] + 1;
		} else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && userGroup != null) {
			Map<Long, int[]> groupsData = taskTaskData.getGroupsData();
			//{ 领取总量, 超时任务量, 暂停任务量 }
			int[] groupData = groupsData.computeIfAbsent(userGroup, k -> new int[3]);
			groupData[TaskTaskData.GROUP_PROCESSING] = groupData[TaskTaskData.GROUP_PROCESSING] + 1;
			sscData[TaskTaskData.PROCESSING] = sscData[TaskTaskData.PROCESSING] + 1;
			// An expire state of "2" counts the task as overdue, both for its group and for the
			// center.
			if ("2".equals(expire)) {
				groupData[TaskTaskData.GROUP_EXPIRE] = groupData[TaskTaskData.GROUP_EXPIRE] + 1;
				sscData[TaskTaskData.EXPIRE] = sscData[TaskTaskData.EXPIRE] + 1;
			}
			// Paused tasks are counted only per group; sscData has no pause total here.
			if (TaskStateEnum.PAUSE.getValue().equals(state)) {
				groupData[TaskTaskData.GROUP_PAUSE] = groupData[TaskTaskData.GROUP_PAUSE] + 1;
			}
		}
	}
}
