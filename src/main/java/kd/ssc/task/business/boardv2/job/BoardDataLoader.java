/*
 * Scheduled task that refreshes the board's source data. On each run it first reloads
 * current-month workflow and invoice data and reprocesses task history and task state. It then
 * backfills invoice data from the start of the previous year, unless the som_board_last_year
 * parameter already has a value.
 */
package kd.ssc.task.business.boardv2.job;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.ssc.task.business.boardv2.query.FircmDataProcessor;
import kd.ssc.task.business.boardv2.query.TaskHistoryDataProcessor;
import kd.ssc.task.business.boardv2.query.TaskStateProcessor;
import kd.ssc.task.business.boardv2.query.WFDataProcessor;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.TaskParamControlUtil;

public class BoardDataLoader extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        currentMonthOnly(requestContext, params);

        lastYearToLastMonth(requestContext, params);
    }

    private void lastYearToLastMonth(RequestContext requestContext, Map<String, Object> params) {
        // 判断最近一年的历史数据是否已经同步，已经同步了就不再重复执行
        String flag = TaskParamControlUtil.querySscParam("som_board_last_year");
        // Any non-blank value skips the backfill entirely, whatever that value is.
        if (!StringUtils.isBlank(flag)) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Setting day-of-year to 1 moves the date to January 1 of the current year, so MONTH reads
        // back as January on the next line. That call then steps the year back by one, giving
        // January 1 of the previous year at 00:00:00; a run in year Y yields January 1 of Y-1.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        // The six-field Calendar.set leaves milliseconds untouched, so they are zeroed here to get
        // an exact midnight boundary.
        calendar.set(Calendar.MILLISECOND, 0);

        Date lastYear = calendar.getTime();

        // 发票数据
        FircmDataProcessor fircmDataProcessor = new FircmDataProcessor();
        fircmDataProcessor.query(lastYear);
    }

    private void currentMonthOnly(RequestContext requestContext, Map<String, Object> params) {
        // 获取任务、工单、发票历史数据
        WFDataProcessor wfDataProcessor = new WFDataProcessor();
        // The workflow and invoice queries share this current-month start date, while the task
        // history and task state processors take no date.
        Date start = DateUtil.getCurMonthStartTime();
        wfDataProcessor.query(start);

        FircmDataProcessor fircmDataProcessor = new FircmDataProcessor();
        fircmDataProcessor.query(start);

        TaskHistoryDataProcessor taskHistoryDataProcessor = new TaskHistoryDataProcessor();
        taskHistoryDataProcessor.processData();

        TaskStateProcessor taskStateProcessor = new TaskStateProcessor();
        taskStateProcessor.processData();
    }
}
