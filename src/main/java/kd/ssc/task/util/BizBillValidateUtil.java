package kd.ssc.task.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务单校验工具
 */
public class BizBillValidateUtil {

    /**
     * 校验组织是否已被同一来源单据、同一适用条件的其他任务单使用
     *
     * @param orgIds      组织id
     * @param taskBillId  当前任务单id，新增时为0
     * @param bindBillId  来源单据id
     * @param applyCondId 适用条件id，无适用条件时为0
     * @return key 为 true 表示未被使用；为 false 时 value 是提示信息
     */
    public static Map.Entry<Boolean, String> validateOrgUsed(Collection<Long> orgIds, Long taskBillId, String bindBillId, Long applyCondId) {
        QFilter filter = new QFilter("bindbill", "=", bindBillId)
                .and("applycond", "=", applyCondId)
                .and("id", "!=", taskBillId);
        // One row per org entry of each task bill.
        for (DynamicObject taskBill : QueryServiceHelper.query("task_taskbill",
                "name,sscbillorgpar.fbasedataid org,sscbillorgpar.fbasedataid.name orgname", filter.toArray())) {
            if (orgIds.contains(taskBill.getLong("org"))) {
                return new AbstractMap.SimpleEntry<>(Boolean.FALSE, String.format(ResManager.loadKDString("组织“%1$s”已被任务单“%2$s”使用。",
                        "BizBillValidateUtil_0", "ssc-task-business"), taskBill.getString("orgname"), taskBill.getString("name")));
            }
        }
        return new AbstractMap.SimpleEntry<>(Boolean.TRUE, "");
    }
}
