/*
 * Static read-only queries through QueryServiceHelper against the condition-field table
 * (ssc_condition_field), the apply-condition table (ssc_apply_condition) and the task-bill table.
 * The field queries return only rows with status "C" and enable "1". The condition lookups return
 * the stored condition JSON that ConditionFilterHelper parses into filters. Missing input
 * short-circuits to an empty collection or to null, depending on the method, without querying.
 */
package kd.ssc.task.business.condition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConditionDataQueryHelper {

    /**
     * 查询所有的条件字段, 包含条件字段所属类型(字段类型, 基础资料类型)
     */
    public static DynamicObjectCollection queryAllConditionField() {
        // Selects the columns needed to build properties: type code, base-data type and combo
        // items JSON. Both filters are joined with and into a single QFilter.
        String selectFields = "number,name,fieldtype,basedatatype,comboitemjson_tag";

        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        return QueryServiceHelper.query("ssc_condition_field", selectFields, filter.toArray());
    }



    /**
     * Returns the same columns and filter as queryAllConditionField, with the two conditions
     * passed as a filter array. ConditionFilterHelper builds its field entity type from these
     * rows.
     */
    public static DynamicObjectCollection queryConFields() {
        String selectFields = "number,name,fieldtype,basedatatype,comboitemjson_tag";
        QFilter statusF = new QFilter("status", "=", "C");
        QFilter enableF = new QFilter("enable", "=", "1");
        return QueryServiceHelper.query("ssc_condition_field", selectFields, new QFilter[]{statusF, enableF});
    }

    /**
     * Returns a map from field number to id. A null set gives an empty map, and duplicate numbers
     * in the result would make toMap throw IllegalStateException.
     */
    public static Map<String, Long> queryFieldIdByNumber(Set<String> fieldNumbers) {
        if (fieldNumbers == null) {
            return new HashMap<>(0);
        }

        QFilter filter = new QFilter("number", "in", fieldNumbers);
        DynamicObjectCollection col = QueryServiceHelper.query("ssc_condition_field", "id,number", filter.toArray());

        return col.stream().collect(Collectors.toMap(c -> c.getString("number"), c -> c.getLong("id")));
    }

    public static DynamicObject queryConditionInfoById(Long conditionId) {
        // Ids below 1 return null without querying.
        if (conditionId < 1L) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", conditionId);
        String selectFields = "id,conditionjson,conditionjson_tag";
        return QueryServiceHelper.queryOne("ssc_apply_condition", selectFields, filter.toArray());
    }

    public static DynamicObjectCollection queryConditionInfoById(Long[] conditionIds) {
        // A null or empty array returns null rather than an empty collection, so callers must
        // check for null. This variant also selects orgssc.
        if (conditionIds == null || conditionIds.length < 1) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", conditionIds);
        String selectFields = "id,orgssc,conditionjson,conditionjson_tag";
        return QueryServiceHelper.query("ssc_apply_condition", selectFields, filter.toArray());
    }

    /**
     * 通过申请条件id查询绑定的任务单编号
     * @param applyCondId 申请条件id
     * @return 申请条件绑定的任务单编号
     */
    public static Set<String> queryBindBillNumByApplyCondId(Long applyCondId) {
        // A null or zero id returns an empty set. Bills that share a number collapse into one
        // entry of the set.
        if (applyCondId == null || applyCondId == 0L) {
            return new HashSet<>(0);
        }
        QFilter applyCondFilter = new QFilter("applycond", "=", applyCondId);
        DynamicObjectCollection taskbills = QueryServiceHelper.query("task_taskbill", "id,bindbill.number", applyCondFilter.toArray());

        return taskbills.stream().map(v -> v.getString("bindbill.number")).collect(Collectors.toSet());
    }
}
