/*
 * Checks the quality-check pending-record helpers against the task_qcpendingrecord entity, using
 * two pending reasons saved in setUp. A pause record and a cancel record are written for a running
 * task and then moved to a history task id. records prints each matching record as operation, task
 * id, history task id, opinion, reason numbers and operator. The expected strings show that a move
 * clears taskid and sets historytaskid while keeping every other field.
 */
package kd.ssc.task.business.task;

import static kd.ssc.task.business.task.TaskQcPendingRecordHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.*;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;

class TaskQcPendingRecordHelperJobTest {

    private static final String RECORD = "task_qcpendingrecord";

    @BeforeEach
    void setUp() {
        DeleteServiceHelper.delete(RECORD, null);
        DeleteServiceHelper.delete("task_qcpendingreason", null);
        // Only 31001 and 31002 exist as reasons, so 39999 in the test refers to nothing.
        for (long id = 31001; id <= 31002; id++) {
            DynamicObject reason = BusinessDataServiceHelper.newDynamicObject("task_qcpendingreason");
            reason.set("id", id);
            reason.set("number", "R" + id);
            SaveServiceHelper.save(new DynamicObject[]{reason});
        }
    }

    /** Per record: operation, task, history task, opinion, reason numbers, operator. */
    private static String records(String field, long taskId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : BusinessDataServiceHelper.load(RECORD, "id", new QFilter(field, "=", taskId).toArray())) {
            List<String> reasons = new ArrayList<>();
            for (DynamicObject e : r.getDynamicObjectCollection("pendingreason")) {
                // Reason numbers are read through each entry's linked base-data row.
                reasons.add(e.getString("fbasedataid.number"));
            }
            rows.add(r.getString("operation") + "," + r.get("taskid") + "," + r.get("historytaskid") + ","
                    + r.get("pendingreasontext") + "," + reasons + "," + r.get("operatorid"));
        }
        return rows.toString();
    }

    @Test
    void job21_savesPendingAndCancelRecordsThenMovesThemToHistory() {
        savePendingRecord(31101L, 31201L, QcPendingRecordOperationEnum.PAUSE,
                Arrays.asList(31001L, 31002L, 39999L), "blurred");
        savePendingCancelRecord(31101L, 31201L);
        // The pause record has operation 1 and the cancel record 2. The cancel stores no opinion
        // and no reasons, and the second argument, 31201, lands in operatorid.
        assertEquals("[1,31101,null,blurred,[R31001, R31002],31201, 2,31101,null,null,[],31201]", records("taskid", 31101));
        updatePendingRecordToHistory(31101L, 31102L);
        // After the move, no record still has taskid 31101.
        assertEquals("[]", records("taskid", 31101));
        assertEquals("[1,null,31102,blurred,[R31001, R31002],31201, 2,null,31102,null,[],31201]", records("historytaskid", 31102));
    }

    @Test
    void shortFormLeavesOpinionUnsetAndOtherTasksStay() {
        savePendingRecord(31103L, 31201L, QcPendingRecordOperationEnum.PAUSE, Arrays.asList(31002L));
        // Moving a task that has no records changes nothing, so 31103 keeps its taskid and 31104
        // gets no records.
        updatePendingRecordToHistory(39999L, 31104L);
        assertEquals("[1,31103,null,null,[R31002],31201]", records("taskid", 31103));
        assertEquals("[]", records("historytaskid", 31104));
    }
}
