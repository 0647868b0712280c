/*
 * Checks the workflow credit-control helpers against a small fixture: one registered process whose
 * audit nodes carry custom parameters, task rows pointing at those nodes, and one history task
 * instance. setUp empties both task tables before saving, so each test starts from the same four
 * task_wftask rows and one wf_hitaskinst row, all in process instance 30301. The first test
 * follows the path from a task id or an assignment id to the node's credit flag, then writes and
 * reads a score variable on that instance. The second pins down which inputs give false and which
 * give null.
 */
package kd.ssc.task.business.helper;

import static kd.ssc.task.business.helper.WorkFlowCreditHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.*;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.*;

class WorkFlowCreditHelperJobTest {

    @BeforeEach
    void setUp() {
        DeleteServiceHelper.delete("task_wftask", null);
        DeleteServiceHelper.delete("wf_hitaskinst", null);
        // The flag is named creditcontrol_ssc on one node and CreditControl_SSC on the other, and
        // p_30_none has no parameters; 30102 expects false rather than null, so the mixed-case
        // name must still be found.
        WorkflowServiceHelper.registerProcessElements("p_30", Arrays.asList(new WFFlowElement("p_30_start"),
                audit("p_30_audit", new WFCustomParam("other", "x"), new WFCustomParam("creditcontrol_ssc", "TRUE")),
                audit("p_30_check", new WFCustomParam("CreditControl_SSC", "yes")), audit("p_30_none")));
        // The fourth key has no underscore, and its row is expected to give null just like a node
        // without the flag.
        String[] keys = {"p_30_audit", "p_30_check", "p_30_none", "nounderscore"};
        for (int i = 0; i < keys.length; i++) {
            // Ids follow the key order: 30101 audit, 30102 check, 30103 none, 30104 nounderscore.
            save("task_wftask", "taskhistoryid", 30101L + i, keys[i]);
        }
        // This is the only history instance, so assignment id 30201 reaches the audit node and any
        // other id finds no row.
        save("wf_hitaskinst", "id", 30201L, "p_30_audit");
    }

    private static WFAuditTask audit(String id, WFCustomParam... params) {
        return new WFAuditTask(id, Arrays.asList(params));
    }

    private static void save(String entity, String key, long id, String nodeKey) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(key, id);
        row.set("taskdefinitionkey", nodeKey);
        // Every saved row shares process instance 30301, which the first test reads back before
        // writing the variable.
        row.set("processinstanceid", 30301L);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * A bare task-info object that carries only assignid, the one field the by-task-id lookup
     * receives here.
     */
    private static DynamicObject taskInfo(String assignId) {
        DynamicObject info = new DynamicObject();
        info.set("assignid", assignId);
        return info;
    }

    @Test
    void job18_creditControlOfTheNodeAndScoreVariable() {
        assertEquals(true, isOpenCreditControlByHisTask(30101L));
        assertEquals(true, isOpenCreditControlByTaskId(taskInfo("30201")));
        DynamicObject hiTask = getWfHiTaskInst(30201L);
        assertEquals(30301L, hiTask.getLong("processinstanceid"));
        // The score is stored as the string 85 and read back by instance id alone.
        updateWfVariable(hiTask.getLong("processinstanceid"), "85");
        assertEquals("85", getWfVariable(30301L));
    }

    @Test
    void otherValuesMissingNodesAndRecordsGiveFalseOrNull() {
        assertEquals(false, isOpenCreditControlByHisTask(30102L));
        assertNull(isOpenCreditControlByHisTask(30103L));
        assertNull(isOpenCreditControlByHisTask(30104L));
        assertNull(isOpenCreditControlByHisTask(39999L));
        // An empty assignment id gives null, not an exception.
        assertNull(isOpenCreditControlByTaskId(taskInfo("")));
        assertNull(isOpenCreditControlByTaskId(taskInfo("39999")));
        assertNull(getWfVariable(39999L));
    }
}
