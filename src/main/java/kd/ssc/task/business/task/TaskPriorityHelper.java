/*
 * Changes the priority of shared-service work tasks found for a batch of bills and returns one
 * result map per task or missing bill. updateTaskPriority gathers the requested bill ids and
 * types. getTaskPriorityInfoByBillIdList loads the non-quality tasks of those bills and resolves
 * each task's bound bill to a form number. checkBillTaskAndModifyPriority checks every task
 * against the known form numbers, its state and the priorities that getTaskSelectAblePriority
 * finds configured for its bill and task type. Passing tasks are collected and handed once, after
 * all checks, to modifyPriorityAndRecordStateChange, which saves the new level and a state-change
 * record for each.
 */
package kd.ssc.task.business.task;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;

/**
 * 提供修改工作任务优先级的接口
 */

public class TaskPriorityHelper {


    /**
     * 按照单据id和单据类型更新指定任务优先级
     *
     * @param billInfoList 单据id和单据类型数组
     * @param taskPriority 目标优先级
     * @return 更新结果
     */
    public static List<Map<String, Object>> updateTaskPriority(List<Map<String, Object>> billInfoList, Integer taskPriority) {
        // 单据id和单据类型的对应Map,用来显示出不存在任务的单据
        Map<String, String> billIdTypeMap = new HashMap<>(10);
        // Ids are compared as strings everywhere below, so the request's billId is turned into a
        // string here too; when the same billId appears twice, the later billType wins.
        for (Map<String, Object> map : billInfoList) {
            billIdTypeMap.put(String.valueOf(map.get("billId")), (String) map.get("billType"));
        }
        // 查询每一条工作任务的id、单据类型和工作任务类型
        Map<Long, Map<String, Object>> taskInfoList = TaskPriorityHelper.getTaskPriorityInfoByBillIdList(billInfoList.stream().map(m -> String.valueOf(m.get("billId"))).collect(Collectors.toList()));
        // 单据是否都已经操作完成
        Set<String> billIdSet = new HashSet<>();
        // This set is handed on and changed by checkBillTaskAndModifyPriority, which removes every
        // id that has a task so that only the bills without one remain.
        billInfoList.forEach(map -> {
            billIdSet.add(String.valueOf(map.get("billId")));
        });
        // The result has one map per found task, plus one map per requested bill that has no task.
        return checkBillTaskAndModifyPriority(taskInfoList, taskPriority, billIdTypeMap, billIdSet);
    }


    /**
     * 根据单据id获取所有满足条件的工作任务的信息
     *
     * @param billIdList 单据id列表
     * @return taskId和数据的映射
     */
    private static Map<Long, Map<String, Object>> getTaskPriorityInfoByBillIdList(List<String> billIdList) {
        //存放查询结果
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(billIdList.size());
        //存放单据类型id
        List<String> billTypeIds = new ArrayList<>(10);
        //工作任务查询语句
        String billinfo = "select a.fid,a.fbillid,a.ftasktypeid,a.fbillnumber,a.fbilltypeid,c.fbindbill,a.fsubject,a.ftasklevelid,b.fpriority,a.fqualitysamplelibraryid,a.fstate from t_tk_task a left join t_tk_tasklevel b " + "on a.ftasklevelid = b.fid left join t_tk_taskmainbill c on a.fbilltypeid = c.fid where a.fbillid in (%s) and a.fqualitysamplelibraryid = 0 ";
        // 以参数占位符替换id
        String param = String.join(",", Collections.nCopies(billIdList.size(), "?"));
        // The IN list gets one "?" per id, so the string ids are bound as parameters rather than
        // written into the SQL text.
        try (DataSet ds = DB.queryDataSet("kd.ssc.TaskPriorityHelper.queryTask",
                DBRoute.of("ssc"), String.format(billinfo, param), billIdList.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Results are keyed by task id, so a bill with several qualifying tasks produces
                // several entries.
                Long taskId = row.getLong("fid");
                Map<String, Object> taskDetail = new HashMap<>(8);
                String bindBillId = row.getString("fbindbill");
                taskDetail.put("taskTypeId", row.getLong("ftasktypeid"));
                taskDetail.put("billTypeId", row.getLong("fbilltypeid"));
                // For now billType holds the bound bill id from the main-bill table; the loop
                // after the query replaces it with that form's number.
                taskDetail.put("billType", bindBillId);
                taskDetail.put("billId", row.getString("fbillid"));
                taskDetail.put("subject", row.getString("fsubject"));
                taskDetail.put("taskLevelId", row.getLong("ftasklevelid"));
                taskDetail.put("level", row.getInteger("fpriority"));
                // The query keeps only rows whose fqualitysamplelibraryid is 0, so this flag is
                // false for every row read here.
                taskDetail.put("isQualityTask", row.getLong("fqualitysamplelibraryid") != 0);
                taskDetail.put("state", row.getString("fstate"));
                taskDetail.put("billNo", row.getString("fbillnumber"));
                resultMap.put(taskId, taskDetail);
                billTypeIds.add(bindBillId);
            }
        }
        // The form metadata lookup is skipped when no task was found, and the map is returned
        // empty.
        if (billTypeIds.size() > 0) {
            DynamicObjectCollection collect = QueryServiceHelper.query("bos_formmeta",
                    "id,number",
                    new QFilter[]{new QFilter("id", "in", billTypeIds)});
            Map<String, String> billTypeInfo = new HashMap<>(collect.size());
            collect.forEach(dynamicObject -> {
                billTypeInfo.put(dynamicObject.getString("id"), dynamicObject.getString("number"));
            });
            for (Map.Entry<Long, Map<String, Object>> entry : resultMap.entrySet()) {
                Map<String, Object> taskInfo = entry.getValue();
                String billTypeId = (String) taskInfo.get("billType");
                // A bound bill id with no matching form metadata becomes null here, so that task
                // later fails the bill-type comparison with the "bill type error" message.
                taskInfo.put("billType", billTypeInfo.get(billTypeId));
            }
        }
        return resultMap;
    }

    /**
     * 验证单据的工作任务是否是共享任务，并且修改任务的优先级
     *
     * @param taskInfoMap       上级方法查询的任务信息Map
     * @param targetPriority    目标优先级
     * @param billIdTypeMap     单据id与单据类型的对应Map
     * @param billIdSet         单据id的set,后续比较这次接口请求的单据是否全部操作完
     * @return 操作的结果
     */
    private static List<Map<String, Object>> checkBillTaskAndModifyPriority(Map<Long, Map<String, Object>> taskInfoMap, Integer targetPriority, Map<String, String> billIdTypeMap, Set<String> billIdSet) {
        //是否是合法的单据类型
        Set<String> trueBillTypeSet = checkbillType(new HashSet<>(billIdTypeMap.values()));
        // 当前接口调用执行的结果
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        //参数的单据找不到对应的任务
        if (taskInfoMap.size() == 0) {
            // When no task exists at all, each requested bill gets a failure. The message is "no
            // shared task" if its type is a known form number, otherwise "bill type does not
            // exist".
            for (Map.Entry<String, String> entry : billIdTypeMap.entrySet()) {
                Map<String, Object> taskDetail = new HashMap<>(8);
                taskDetail.put("billNo", "");
                taskDetail.put("taskId", 0);
                taskDetail.put("billType", entry.getValue());
                taskDetail.put("billId", entry.getKey());
                taskDetail.put("success", Boolean.FALSE);
                if (trueBillTypeSet.contains(entry.getValue())) {
                    taskDetail.put("msg", ResManager.loadKDString("当前单据未找到共享任务。", "TaskPriorityHelper_4", "ssc-task-business"));
                } else {
                    taskDetail.put("msg", ResManager.loadKDString("单据类型不存在。", "TaskPriorityHelper_5", "ssc-task-business"));
                }
                resultList.add(taskDetail);
            }
            return resultList;
        }
        //所有应该修改优先级的任务
        Map<Long, Map<String, Object>> taskTargetLevelMap = new HashMap<>(taskInfoMap.size());
        //所有任务可以分配的优先级
        Map<Long, Map<Integer, Map<String, Object>>> taskSelectAblePriority = getTaskSelectAblePriority(taskInfoMap.keySet());
        //根据查询结果，一条一条比对，并且修改优先级。
        for (Map.Entry<Long, Map<String, Object>> entry : taskInfoMap.entrySet()) {
            Long taskId = entry.getKey();
            Map<String, Object> taskInfo = entry.getValue();
            String billId = (String) taskInfo.get("billId");
            Map<String, Object> taskDetail = new HashMap<>(8);
            taskDetail.put("billId", billId);
            // The type is taken from the request, not from the task, so that the caller's type can
            // be checked both for existence and against the task's own resolved type.
            String billType = billIdTypeMap.get(billId);
            taskDetail.put("billType", billType);
            //如果当前billId被查询到了，于是删除。set中剩下的单据即为没有工作任务单据
            billIdSet.remove(billId);
            // The detail is added before any check, so each task appears exactly once whether it
            // passes or fails; the checks below only fill in its fields.
            resultList.add(taskDetail);
            if (!trueBillTypeSet.contains(billType)) {
                taskDetail.put("billNo", "");
                taskDetail.put("taskId", 0);
                taskDetail.put("success", Boolean.FALSE);
                taskDetail.put("msg", ResManager.loadKDString("单据类型不存在。", "TaskPriorityHelper_5", "ssc-task-business"));
                continue;
            }
            // The request's type must equal the form number resolved for the task; otherwise the
            // bill number and task id are blanked and the type is reported as wrong.
            if (billType.equals(taskInfo.get("billType"))) {
                taskDetail.put("billNo", taskInfo.get("billNo"));
                taskDetail.put("taskId", taskId);
                String state = (String) taskInfo.get("state");
                // Only the four states listed in the failure message below may have their priority
                // changed; any other state falls to the final else.
                if (state.equals(TaskStateEnum.TO_BE_DIS.getValue())
                        || state.equals(TaskStateEnum.DIS_EXCEPTION.getValue())
                        || state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                        || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                    // The inner map is keyed by the numeric fpriority value, so the target
                    // priority is looked up as a number, not as a level id.
                    Map<Integer, Map<String, Object>> targetPriorityData = taskSelectAblePriority.get(taskId);
                    //null代表当前任务没有这个优先级
                    if (targetPriorityData != null && targetPriorityData.get(targetPriority) != null) {
                        //非空代表可以修改优先级为目标优先级,同时获取时效
                        BigDecimal taskDuration = (BigDecimal) targetPriorityData.get(targetPriority).get("timeliness");
                        // A level entry can exist without a timeliness value, for example when the
                        // outer joins in getTaskSelectAblePriority find no entry; such a target is
                        // rejected.
                        if (taskDuration == null) {
                            taskDetail.put("success", Boolean.FALSE);
                            taskDetail.put("msg", ResManager.loadKDString("当前任务的目标优先级未配置时效。", "TaskPriorityHelper_3", "ssc-task-business"));
                            continue;
                        }
                        Integer level = (Integer) taskInfo.get("level");
                        // A smaller number means a higher priority, and only raising is allowed.
                        // With current level 3, target 1 passes this check; with current level 1,
                        // target 3 fails here.
                        if (level < targetPriority) {
                            taskDetail.put("success", Boolean.FALSE);
                            taskDetail.put("msg", ResManager.loadKDString("任务优先级高于目标优先级，不允许修改为低优先级。", "TaskPriorityHelper_2", "ssc-task-business"));
                            continue;
                        }
                        if(level.equals(targetPriority)){
                            taskDetail.put("success", Boolean.FALSE);
                            taskDetail.put("msg", ResManager.loadKDString("任务已是目标优先级。", "TaskPriorityHelper_7", "ssc-task-business"));
                            continue;
                        }
                        // Success is reported now, but nothing is written until
                        // modifyPriorityAndRecordStateChange runs after the loop.
                        taskDetail.put("success", Boolean.TRUE);
                        Map<String, Object> data = new HashMap<>();
                        // targetLevel is the priority's id (fpriorityid) and becomes the task's
                        // tasklevelid, whereas targetPriority is the numeric priority.
                        data.put("targetLevel", targetPriorityData.get(targetPriority).get("level"));
                        data.put("timeLiness", targetPriorityData.get(targetPriority).get("timeliness"));
                        data.put("billTypeId", taskInfo.get("billTypeId"));
                        data.put("taskTypeId", taskInfo.get("taskTypeId"));
                        taskTargetLevelMap.put(taskId, data);
                    } else {
                        taskDetail.put("success", Boolean.FALSE);
                        taskDetail.put("msg", ResManager.loadKDString("当前任务未配置该优先级","TaskPriorityHelper_1", "ssc-task-business"));
                        continue;
                    }
                } else {
                    taskDetail.put("success", Boolean.FALSE);
                    taskDetail.put("msg", ResManager.loadKDString("只有“待分配”、“分配异常”、“待处理”或“影像重传”状态的任务才可以修改优先级。", "TaskPriorityHelper_0", "ssc-task-business"));
                    continue;
                }
            } else {
                taskDetail.put("billNo", "");
                taskDetail.put("taskId", 0);
                taskDetail.put("success", Boolean.FALSE);
                taskDetail.put("msg", ResManager.loadKDString("单据类型错误", "TaskPriorityHelper_6", "ssc-task-business"));
                continue;
            }
        }
        // Ids still in the set had no task in the query result. Their billType is left blank
        // because the request type was never checked for them.
        if (billIdSet.size() > 0) {
            for (String billId : billIdSet) {
                Map<String, Object> map = new HashMap<>();
                map.put("billId", String.valueOf(billId));
                map.put("billType", "");
                map.put("taskId", 0);
                map.put("billNo", "");
                map.put("success", Boolean.FALSE);
                map.put("msg", ResManager.loadKDString("当前单据未找到共享任务。", "TaskPriorityHelper_4", "ssc-task-business"));
                resultList.add(map);
            }
        }
        // All qualifying tasks are saved in one call after every result has been built, so the
        // result list does not depend on the save.
        modifyPriorityAndRecordStateChange(taskTargetLevelMap);
        return resultList;
    }

    /**
     * 修改工作任务的优先级，并且在状态变更记录中添加一条记录。
     *
     * @param taskInfo 任务id和对应的优先级
     */
    private static void modifyPriorityAndRecordStateChange(Map<Long, Map<String, Object>> taskInfo) {
        // An empty map means no task passed the checks, so nothing is loaded or saved.
        if (taskInfo.size() == 0) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", taskInfo.keySet());
        DynamicObject[] taskDos = BusinessDataServiceHelper.load(
                "task_task",
                "id,tasktypeid.id,tasklevelid",
                idFilter.toArray()
        );
        List<DynamicObject> stateChangeInfoList = new ArrayList<>(10);
        if (taskDos != null && taskDos.length > 0) {
            for (DynamicObject task : taskDos) {
                Long taskId = task.getLong("id");
                // Every loaded task has an entry, because the filter uses exactly the map's key
                // set.
                task.set("tasklevelid", taskInfo.get(taskId).get("targetLevel"));
                DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
                // The operator is the user of the current request.
                stateChangeInfo.set("operatorid", Long.valueOf(RequestContext.get().getUserId()));
                stateChangeInfo.set("operation", "22");
                stateChangeInfo.set("changetime", new Timestamp(System.currentTimeMillis()));
                // jobid links the state-change record to the task whose level was changed.
                stateChangeInfo.set("jobid", taskId);
                stateChangeInfo.set("innermsg", ResManager.loadKDString("API调用修改", "TaskPriorityHelper_8", "ssc-task-business"));
                stateChangeInfo.set("tasktype", taskInfo.get(taskId).get("taskTypeId"));
                stateChangeInfo.set("billtype", taskInfo.get(taskId).get("billTypeId"));
                stateChangeInfoList.add(stateChangeInfo);
            }
            // The tasks are saved first and the state-change records second, in two separate save
            // calls.
            SaveServiceHelper.save(taskDos);
            SaveServiceHelper.save(stateChangeInfoList.toArray(new DynamicObject[0]));

        }
    }

    /**
     * 验证单据类型是否合法
     *
     * @param billTypeSet 单据类型
     * @return 合法的单据类型
     */
    private static Set<String> checkbillType(Set<String> billTypeSet) {
        // The result holds only those given numbers that exist as form metadata; callers use it to
        // tell unknown bill types apart.
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bos_formmeta",
                "number",
                new QFilter[]{new QFilter("number", "in", billTypeSet)}
        );
        return collection.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 查询出所有任务可以选择的工作优先级
     * 重复数据放到合适的容器再进行处理
     *
     * @param taskIdList 任务id集合
     * @return 任务可以选择的优先级
     */
    private static Map<Long, Map<Integer, Map<String, Object>>> getTaskSelectAblePriority(Set<Long> taskIdList) {
        //存放当前查询的结果
        Map<Long, Map<Integer, Map<String, Object>>> result = new HashMap<>(taskIdList.size());
        //每个工作任务可以选择的工作优先级查询语
        String taskLevelSql = "select a.fid,c.fpriorityid,c.ftimeliness,d.fpriority from " +
                "(select fid,fbilltypeid,ftasktypeid from t_tk_task where fid in (%s)) a " +
                "left join t_tk_taskrulebill b on a.fbilltypeid = b.fid and a.ftasktypeid = b.ftasktype " +
                "left join t_tk_levelentry c on b.fchildpkid = c.fid " +
                "left join t_tk_tasklevel d on c.fpriorityid = d.fid";
        // The task ids are Long values, so they are joined into the IN list as literals instead of
        // bound parameters.
        String param = StringUtils.join(taskIdList.toArray(), ",");
        try (DataSet ds = DB.queryDataSet(
                "kd.ssc.TaskPriorityHelper.queryLevelPriority",
                DBRoute.of("ssc"),
                String.format(taskLevelSql, param))
        ) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The joins produce one row for each level entry configured for a task's bill type
                // and task type, so a task can appear several times.
                Long taskId = row.getLong("fid");
                // The task's priority map is created on its first row and reused on later rows.
                Map<Integer, Map<String, Object>> priorityDetail = result.get(taskId);
                if (priorityDetail == null) {
                    priorityDetail = new HashMap<>();
                }
                Map<String, Object> levelInfo = new HashMap<>();
                levelInfo.put("level", row.getLong("fpriorityid"));
                levelInfo.put("timeliness", row.getBigDecimal("ftimeliness"));
                // The key is the numeric priority. When two entries share a number, the later row
                // overwrites the earlier one; a task with no matching rule yields a null key with
                // null values.
                priorityDetail.put(row.getInteger("fpriority"), levelInfo);
                result.put(taskId, priorityDetail);
            }
        }
        return result;
    }
}
