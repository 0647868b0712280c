/*
 * Decides whether a workflow approval node has credit control switched on, and reads or writes the
 * credit sub-score process variable. The node's task definition key comes either from task_wftask
 * by history task id or from wf_hitaskinst by assign id. The process definition key is derived
 * from it, and the node's creditcontrol_ssc custom parameter is read. The Boolean results are
 * three-valued: null means the key, node or parameter could not be found.
 */
package kd.ssc.task.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

/**
 * 工作流信用评分相关的帮助类。
 */
public class WorkFlowCreditHelper {
    private final static Log log = LogFactory.getLog(WorkFlowCreditHelper.class);

    /**
     * 信用评分子项变量名称
     */
    private static final String CREDIT_SUBSCORE_INFO = "creditSubScoreInfo";

    // 打开信用管控按钮
    private static final String CREDIT_CONTROL = "creditcontrol_ssc";

    /**
     * 信用管控:根据历史任务id判断该工作流模板，该审批节点是否开启信用管控
     *
     * @param historyTaskId 历史任务id
     * @return 是否开启信用管控
     */
    public static Boolean isOpenCreditControlByHisTask(long historyTaskId) {
        // 查询该历史任务节点key，是否开启信用管控
        String taskDefinitionKey = getTaskDefinitionKey(historyTaskId);
        if (StringUtils.isEmpty(taskDefinitionKey)) {
            return null;
        }
        return isOpenCreditControl(taskDefinitionKey);
    }

    /**
     * 信用管控:根据工作流模板，任务节点key，判断该任务节点是否开启信用管控
     *
     * @param taskDefinitionKey 任务节点key：流程节点key全路径
     * @return 是否开启信用管控
     */
    private static Boolean isOpenCreditControl(String taskDefinitionKey) {
        if (StringUtils.isEmpty(taskDefinitionKey)) {
            return null;
        }
        // The process definition key is everything before the last underscore, for example
        // "proc_a_node1" gives "proc_a". No underscore, or one only at index 0, yields null.
        int i = taskDefinitionKey.lastIndexOf("_");
        if (i < 1) {
            return null;
        }
        String processDefinitionKey = taskDefinitionKey.substring(0, i);

        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(processDefinitionKey, null);
        for (WFFlowElement element : elements) {
            // Elements are matched against the full task key ignoring case. The cast then requires
            // the matched element to be a WFAuditTask, otherwise a ClassCastException is thrown.
            if (!StringUtils.equalsIgnoreCase(element.getId(), taskDefinitionKey)) {
                continue;
            }
            List<WFCustomParam> customParams = ((WFAuditTask) element).getCustomParams();
            for (WFCustomParam customParam : customParams) {
                if (StringUtils.equalsIgnoreCase(customParam.getNumber(), CREDIT_CONTROL)) {
                    // Any value other than "true" (ignoring case) gives false. A node without this
                    // parameter falls through to null.
                    return StringUtils.equalsIgnoreCase(customParam.getValue(), "true");
                }

            }
        }

        return null;
    }

    /**
     * 信用管控:根据工作流任务动态数据，判断该任务是否开启信用管控
     *
     * @param taskInfo 工作流任务动态数据
     * @return 是否开启信用管控
     */
    public static Boolean isOpenCreditControlByTaskId(DynamicObject taskInfo) {
        // assignid is stored as text and parsed as a long, so a non-numeric value throws
        // NumberFormatException.
        String assignId = taskInfo.getString("assignid");
        if (StringUtils.isEmpty(assignId)) {
            return null;
        }
        DynamicObject wfTask = getWfHiTaskInst(Long.parseLong(assignId));
        if (wfTask == null) {
            return null;
        }
        String taskDefinitionKey = wfTask.getString("taskdefinitionkey");

        return isOpenCreditControl(taskDefinitionKey);
    }

    /**
     * 根据历史任务id，获取工作流历史任务
     *
     * @param assignId 历史任务assignid
     * @return wf_hitaskinst任务
     */
    public static DynamicObject getWfHiTaskInst(long assignId) {
        // Returns the single history task row with that id, or null when none exists.
        return QueryServiceHelper.queryOne("wf_hitaskinst", "name,processdefinitionid, processinstanceid, taskdefinitionkey", new QFilter[]{new QFilter("id", "=", assignId)});
    }

    /**
     * 信用管控:根据历史任务id，获取任务节点key
     *
     * @param historyTaskId 历史任务id
     * @return 任务节点key
     */
    private static String getTaskDefinitionKey(long historyTaskId) {
        // A missing row yields "" rather than null. The caller treats both as undetermined.
        DynamicObject sscWfTask = QueryServiceHelper.queryOne("task_wftask", "taskdefinitionkey", new QFilter[]{new QFilter("taskhistoryid", "=", historyTaskId)});
        if (sscWfTask == null) {
            return "";
        }
        return sscWfTask.getString("taskdefinitionkey");
    }

    /**
     * 更新流程变量值
     *
     * @param procInstId  流程实例id
     * @param creditScore 信用管控评分
     */
    public static void updateWfVariable(Long procInstId, String creditScore) {
        // Stores the score under the creditSubScoreInfo variable. getWfVariable reads it back.
        WorkflowServiceHelper.setProcessInstanceVariable(procInstId, CREDIT_SUBSCORE_INFO, creditScore);
    }

    /**
     * 根据流程实例id，返回信用管控评分
     *
     * @param procInstId 流程实例id
     */
    public static String getWfVariable(Long procInstId) {
        Map<String, Object> variablesByProcInstId = WorkflowServiceHelper.getVariablesByProcInstId(procInstId, new String[]{CREDIT_SUBSCORE_INFO});
        if (variablesByProcInstId == null || variablesByProcInstId.isEmpty()) {
            return null;
        }
        // The stored value is cast to String, so a non-string variable would throw
        // ClassCastException.
        return (String) variablesByProcInstId.get(CREDIT_SUBSCORE_INFO);
    }

}
