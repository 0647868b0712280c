/*
 * Holds per-service-center task statistics and turns them into two charts. toChart1005 plots the
 * four center-wide counts in sscData, with one drill-down link per bar. toChart1006 sums the
 * per-user-group counts in groupsData into one bar group per cached work group. Callers set sscId,
 * sscData and groupsData before calling either method, and the index constants name the array
 * slots both sides use.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.business.boardv2.helper.DataHelper;

public class TaskTaskData {
    private static final Log log = LogFactory.getLog(TaskTaskData.class);
    // 共享服务中心的ID
    private long sscId;

    // 任务数
    // 0-今日  1-本月  2-本年
    private int[] taskCount = new int[3];
    public final static int DAILY = 0;
    public final static int MONTHLY = 1;
    public final static int YEARLY = 2;

    // 共享服务中心的整体数据
    // 0-待上传影像     1-待分配      2-处理中    3-已超期
    private int[] sscData = new int[4];
    public final static int TO_UPLOAD_IMAGE = 0;
    public final static int TO_BE_DIS = 1;
    public final static int PROCESSING = 2;
    public final static int EXPIRE = 3;

    // 共享服务中心组的数据 0-处理中 1-已超期 2-暂挂
    // key: 组ID
    private Map<Long, int[]> groupsData = new HashMap<>();
    public final static int GROUP_PROCESSING = 0;
    public final static int GROUP_EXPIRE = 1;
    public final static int GROUP_PAUSE = 2;

    public long getSscId() {
        return sscId;
    }

    public void setSscId(long sscId) {
        this.sscId = sscId;
    }

    public int[] getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int[] taskCount) {
        this.taskCount = taskCount;
    }

    public int[] getSscData() {
        return sscData;
    }

    public void setSscData(int[] sscData) {
        this.sscData = sscData;
    }

    public Map<Long, int[]> getGroupsData() {
        return groupsData;
    }

    public void setGroupsData(Map<Long, int[]> groupsData) {
        this.groupsData = groupsData;
    }

    // 统计结果参数 与URL数组下标一致
    private final String[] URL_PARAMS = {
            "formId=task_administrate&billFormId=task_task&pooltype=3&sources=TaskBusinessManageIndexPlugin&usergroupid=-1" + getCaption() + "&sscid=",
            "formId=task_administrate&billFormId=task_task&pooltype=0&sources=TaskBusinessManageIndexPlugin&usergroupid=-1" + getCaption() + "&sscid=",
            "formId=task_administrate&billFormId=task_task&pooltype=1&sources=TaskBusinessManageIndexPlugin&usergroupid=-1" + getCaption() + "&sscid=",
            "formId=task_administrate&billFormId=task_task&pooltype=1&expire=2&sources=TaskBusinessManageIndexPlugin&usergroupid=-1" + getCaption() + "&sscid="
    };

    /**
     * Returns the localized caption as a URL-encoded "&caption=" parameter. If encoding throws,
     * the error is logged and the unencoded text is used instead.
     */
    private String getCaption() {
        String encode = ResManager.loadKDString("任务管理", "TaskTaskData_7", "ssc-task-business");
        try {
            encode = URLEncoder.encode(encode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        return "&caption=" + encode;
    }

    /**
     * SSC待办任务柱状图
     *
     * @return
     */
    public ChartData toChart1005() {
        // ChartDataURL is used so the per-bar link list can be attached; the method still returns
        // it as a plain ChartData.
        ChartDataURL chartData = new ChartDataURL();
        chartData.setTitle(ResManager.loadKDString("待办任务", "TaskTaskData_0", "ssc-task-business"));
        List<String> xAxis = new ArrayList<>(4);
        chartData.setxAxis(xAxis);
        xAxis.add(ResManager.loadKDString("待上传影像", "TaskTaskData_1", "ssc-task-business"));
        xAxis.add(ResManager.loadKDString("待分配", "TaskTaskData_2", "ssc-task-business"));
        xAxis.add(ResManager.loadKDString("处理中", "TaskTaskData_3", "ssc-task-business"));
        xAxis.add(ResManager.loadKDString("已超期", "TaskTaskData_4", "ssc-task-business"));

        MulSeriesData mulSeriesData = new MulSeriesData();
        // Adds the four values in index order, matching the four x-axis labels above.
        for (int sscDatum : sscData) {
            mulSeriesData.addData(sscDatum);
        }
        chartData.addSeries(mulSeriesData);

        // sscId is appended when the chart is built, so the links carry the id current at that
        // moment, not the id at construction.
        chartData.setUrl(Arrays.stream(URL_PARAMS)
                .map(p -> p + sscId)
                .collect(Collectors.toList()));
        return chartData;
    }

    /**
     * SSC各组实时任务处理情况
     *
     * @return
     */
    public ChartData toChart1006() {
        ChartData chartData = new ChartData();
        chartData.setTitle(ResManager.loadKDString("各组实时任务处理情况", "TaskTaskData_5", "ssc-task-business"));
        List<String> xAxis = new ArrayList<>(4);
        chartData.setxAxis(xAxis);

        List<String> seriesName = Arrays.asList(
                ResManager.loadKDString("处理中", "TaskTaskData_3", "ssc-task-business"),
                ResManager.loadKDString("已超期", "TaskTaskData_4", "ssc-task-business"),
                ResManager.loadKDString("暂挂", "TaskTaskData_6", "ssc-task-business")
        );
        // Builds three series in GROUP_PROCESSING, GROUP_EXPIRE and GROUP_PAUSE order, matching
        // both the names above and the slots of the groupsData arrays.
        for (int i = 0; i < 3; i++) {
            MulSeriesData mulSeriesData = new MulSeriesData();
            mulSeriesData.setName(seriesName.get(i));
            List<Object> dataList = new ArrayList<>();
            mulSeriesData.setData(dataList);
            chartData.addSeries(mulSeriesData);
        }
        // 从缓存里获取共享中心的人员组信息
        Map<Object, DynamicObject> workGroupMap = DataHelper.getWorkGroupFromCache(sscId);

        // The x-axis order follows the iteration order of the cached map.
        for (Map.Entry<Object, DynamicObject> entry : workGroupMap.entrySet()) {
            DynamicObject workGroupDyo = entry.getValue();
            xAxis.add(workGroupDyo.getString("name"));
            // Appends a zero to each series for the new work group, so the inner loop can add into
            // the last element.
            for (int i = 0; i < 3; i++) {
                chartData.getSeries().get(i).addData(0);
            }
            // 这里给队列赋值
            DynamicObjectCollection groups = workGroupDyo.getDynamicObjectCollection("entryentity");
            for (DynamicObject group : groups) {
                Long pkValue = group.getLong("usergroup_id");
                // 从前面的统计中取出组对应的数值
                int[] ints = groupsData.getOrDefault(pkValue, new int[]{0, 0, 0});

                // 将各人员组的任务数累加到当前工作组
                for (int i = 0; i < 3; i++) {
                    List<Object> data = chartData.getSeries().get(i).getData();
                    // The data list holds Objects, so the last value is parsed from its string
                    // form before the count is added.
                    data.set(data.size() - 1, Integer.parseInt(data.get(data.size() - 1).toString()) + ints[i]);
                }
            }
        }
        return chartData;
    }

}
