/*
 * Writes quality-check pending records (task_qcpendingrecord) for tasks. savePendingRecord loads
 * the chosen pending reasons, attaches them and an optional opinion text to a new record, and
 * saves it with the operator, time and operation. The deprecated overload does the same with no
 * text, and savePendingCancelRecord saves a record with no reasons and the pause-cancel operation.
 * updatePendingRecordToHistory moves a task's existing records from taskid to historytaskid under
 * a new task id.
 */
package kd.ssc.task.business.task;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;

/**
 * 质检暂挂记录服务
 *
 */
public class TaskQcPendingRecordHelper {

    @Deprecated
    public static void savePendingRecord(Long taskId, Long operatorId, QcPendingRecordOperationEnum operation, List<Long> pendingIdList){
        savePendingRecord(taskId, operatorId, operation, pendingIdList, null);
    }

    /**
     * 保存暂挂记录
     * @param taskId 当前任务id
     * @param operatorId 当前操作人id
     * @param operation 当前操作
     * @param pendingIdList 暂挂原因id列表
     */
    public static void savePendingRecord(Long taskId, Long operatorId, QcPendingRecordOperationEnum operation, List<Long> pendingIdList, String pendingopinion){
        QFilter reasonIdFilter = new QFilter("id","in",pendingIdList);
        // Reasons are loaded by id, so ids with no matching reason are skipped without an error.
        DynamicObject[] pendingReasonDo = BusinessDataServiceHelper.load("task_qcpendingreason", "id,number,name", new QFilter[]{reasonIdFilter});

        DynamicObject pendingRecordDo = BusinessDataServiceHelper.newDynamicObject("task_qcpendingrecord");
        DynamicObjectCollection pendingReasonCos = pendingRecordDo.getDynamicObjectCollection("pendingreason");
        // Each reason is wrapped in a new entry of the record's pendingreason collection, with the
        // loaded reason set as fbasedataid.
        for (DynamicObject bd : pendingReasonDo) {
            DynamicObject newItem = new DynamicObject(pendingReasonCos.getDynamicObjectType());
            newItem.set("fbasedataid", bd);
            pendingReasonCos.add(newItem);
        }
        // A null opinion leaves pendingreasontext unset rather than writing null.
        if(pendingopinion!=null){
            pendingRecordDo.set("pendingreasontext", pendingopinion);
        }
        pendingRecordDo.set("taskid",taskId);
        pendingRecordDo.set("operatorid",operatorId);
        pendingRecordDo.set("createtime",new Date());
        pendingRecordDo.set("operation",operation.getValue());
        SaveServiceHelper.save(new DynamicObject[]{pendingRecordDo});
    }

    public static void savePendingCancelRecord(Long taskId, Long operatorId){
        DynamicObject pendingRecordDo = BusinessDataServiceHelper.newDynamicObject("task_qcpendingrecord");
        pendingRecordDo.set("taskid",taskId);
        pendingRecordDo.set("operatorid",operatorId);
        pendingRecordDo.set("createtime",new Date());
        pendingRecordDo.set("operation",QcPendingRecordOperationEnum.PAUSE_CANCEL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{pendingRecordDo});
    }
    /**
     * 更新暂挂记录
     * @param taskId 当前任务id
     * @param newTaskId 新任务id
     */
    public static void updatePendingRecordToHistory(Long taskId, Long newTaskId){
        QFilter idFilter = new QFilter("taskid", "=", taskId);
        DynamicObject[] pendingRecordDos = BusinessDataServiceHelper.load(
                "task_qcpendingrecord",
                "id,number,name,taskid,historytaskid",
                new QFilter[]{idFilter}
        );
        if(pendingRecordDos!=null && pendingRecordDos.length>0){
            for (DynamicObject pendingRecordDo : pendingRecordDos) {
                // Clearing taskid means these records no longer match the old task id, so they are
                // found only through historytaskid.
                pendingRecordDo.set("taskid",null);
                pendingRecordDo.set("historytaskid",newTaskId);
            }
            SaveServiceHelper.save(pendingRecordDos);
        }
    }

}
