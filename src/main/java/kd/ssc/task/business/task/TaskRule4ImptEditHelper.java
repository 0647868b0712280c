/*
 * Checks one imported task-bill row, held as JSON in a BeforeImportDataEventArgs, and rewrites it
 * ready for saving. Most checks look up the records the row names by number. When a rule fails
 * they cancel the import with a localized message; otherwise they write the found ids, or id lists
 * such as orgCollection and preTaskCollection, back into the row. Lookup data either comes from
 * maps the caller passes in, or is queried for the sharing center and stored as a custom parameter
 * of the form's show parameter, so later rows reuse it instead of querying again. Some checks
 * depend on earlier ones: checkFieldEntity validates source fields only after checkTaskBill has
 * written bindbill.id, and checkPreTask needs the tasktype id and taskName that checkTaskType
 * writes. createPropertyMap turns the bound bill's metadata into a lookup of its fields by display
 * name and by key.
 */
package kd.ssc.task.business.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskFieldConfigEnum;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.util.BizBillValidateUtil;

/**
 * 任务单导入的规则校验
 */
public class TaskRule4ImptEditHelper {

    /**
     * Used by createPropertyMap and putSubPropertyIntoMap to record metadata parsing errors, which
     * they log instead of throwing.
     */
    private static final Log log = LogFactory.getLog(TaskRule4ImptEditHelper.class);

    /**
     * 校验适用组织
     * @param sscId
     * @param e
     * @param view
     * @param bindBill2TaskBillOrgsMap
     * @param bindBillMap
     */
    public static void checkOrg4Ssc(long sscId, BeforeImportDataEventArgs e, IFormView view,
                                    Map<String, Set<Long>> bindBill2TaskBillOrgsMap, Map<String, DynamicObject> bindBillMap) {
        // The allowed org id list is computed once per form view and stored under "orgList", so
        // each following imported row skips the helper call and casts the stored list back.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object orgListObj = formShowParameter.getCustomParam("orgList");
        List<Long> orgList;
        if (orgListObj == null) {
            orgList = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(sscId, true);
            formShowParameter.setCustomParam("orgList", orgList);
        } else {
            orgList = (List<Long>) orgListObj;
        }
        // The source row is changed in place; later save logic reads keys written here, such as
        // orgCollection.
        JSONObject row = (JSONObject) e.getSourceData();

        // 判断组织范围是否为空
        String orgNumbers = row.getJSONObject("sscbillorgpar").getString("number");
        // An empty organization number string cancels the row at once, since none of the
        // organization checks below can run without it.
        if (StringUtils.isEmpty(orgNumbers)) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写适用组织", "TaskRule4ImptEditHelper_0", "ssc-task-business"));
            return;
        }
        // Several organizations arrive as one comma-separated string, e.g. "A01,A02" gives
        // ["A01","A02"], and each part is looked up separately.
        String[] orgNumberArr = orgNumbers.split(",");

        // One query fetches all listed orgs at once; Collectors.toMap throws on a repeated key, so
        // the map needs org numbers to be unique in the result.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter("number", "in", orgNumberArr).toArray());
        Map<String, DynamicObject> number2Org = orgs.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));

        ArrayList<Long> collection = new ArrayList<>();

        String bindBillNum = row.getJSONObject("bindbill").getString("number");

        DynamicObject bindBillDyo = bindBillMap.get(bindBillNum);
        // bindBillId stays null when the bound bill number is not in bindBillMap; the org-usage
        // check below is then skipped, and the missing bill is reported by checkTaskBill.
        String bindBillId = null;
        if (bindBillDyo != null) {
            bindBillId = bindBillDyo.getString("id");
        }

        // Each number must resolve to an org and belong to orgList. The first failure cancels and
        // returns, so at most one org error is reported per row; ids of passing orgs are collected
        // in input order.
        for (String orgNumber : orgNumberArr) {
            DynamicObject org = number2Org.get(orgNumber);
            if (org == null) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("组织范围中编号为%s的组织不存在", "TaskRule4ImptEditHelper_32", "ssc-task-business"), orgNumber));
                return;
            }
            if (!orgList.contains(org.getLong("id"))) {
                // 组织不属于当前共享中心
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("组织范围中编号为%s的组织未委托该共享中心或委托状态异常，请检查共享职责管理委托关系", "TaskRule4ImptEditHelper_1", "ssc-task-business"), org.getString("number")));
                return;
            }
            collection.add(org.getLong("id"));
        }

        // 适用条件id
        JSONObject applyCondJson = row.getJSONObject("applycond");
        // Defaults to 0 when the row has no apply condition or it has no id, so validateOrgUsed
        // always receives a number rather than null.
        Long applyCondId = 0L;
        if (applyCondJson != null && applyCondJson.getLong("id") != null) {
            applyCondId = applyCondJson.getLong("id");
        }
        List<Long> orgIds = orgs.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        // 判断组织是否被使用
        if (StringUtils.isNotEmpty(bindBillId)) {
            // A false key in the returned entry means the check failed, and its value is then used
            // as the cancel message.
            Map.Entry<Boolean, String> validateResult = BizBillValidateUtil.validateOrgUsed(orgIds, 0L, bindBillId, applyCondId);
            // A failure here cancels the row but does not return, so orgCollection is still
            // written below.
            if (!validateResult.getKey()) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, validateResult.getValue());
                // 组织已经被使用
            }
        }
        row.put("orgCollection", collection);
    }

    /**
     * 校验任务单
     * @param sscId
     * @param e
     * @param view
     */
    public static void checkTaskBill(long sscId, BeforeImportDataEventArgs e, IFormView view,
                                     Map<String, DynamicObject> number2BindBillMap) {
        // All task bills of this sharing center are queried once and stored under "taskBillList"
        // for the duplicate checks of every later row.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        DynamicObjectCollection taskBills = (DynamicObjectCollection) formShowParameter.getCustomParam("taskBillList");
        if (taskBills == null) {
            taskBills = QueryServiceHelper.query("task_taskbill", "id,number,name,effective,bindbill.number,bindbill.name",
                    new QFilter("ssccenter", "=", sscId).toArray());
            formShowParameter.setCustomParam("taskBillList", taskBills);
        }

        JSONObject row = (JSONObject) e.getSourceData();
        // 校验关联单据
        String bindBill = row.getJSONObject("bindbill").getString("number");

        // A missing bound bill cancels and returns. Otherwise its id, as a string, replaces
        // bindbill.id, which checkFieldEntity later tests before validating source fields.
        DynamicObject bindBillObj = number2BindBillMap.get(bindBill);
        if (bindBillObj == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：来源单据不存在", "TaskRule4ImptEditHelper_2", "ssc-task-business"), bindBill));
            return;
        } else {
            // 替换id
            row.getJSONObject("bindbill").put("id", bindBillObj.getString("id"));
        }

        // The row is compared with every existing bill of the center. The name is compared only
        // when the number differs, using the name value stored under the current request language.
        // The loop never stops early, so several messages can pile up for one row.
        for (DynamicObject taskBill : taskBills) {
            if (taskBill.getString("number").equals(row.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：该编号已存在", "TaskRule4ImptEditHelper_3", "ssc-task-business"), row.getString("number")));
            } else if (taskBill.getString("name").equals(row.getJSONObject("name").getString(RequestContext.get().getLang().toString()))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：该名称已存在", "TaskRule4ImptEditHelper_4", "ssc-task-business"), row.getJSONObject("name").getString(RequestContext.get().getLang().toString())));
            }
        }
    }

    /**
     * 校验任务类型
     * @param sscId
     * @param e
     * @param view
     */
    public static void checkTaskType(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        // Task types of this center are loaded once and stored under "taskTypeMap"; the selected
        // fields include enable, qualityjudge and tasklevel, which the loop below reads.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, DynamicObject> number2TaskType = (Map<String, DynamicObject>) formShowParameter.getCustomParam("taskTypeMap");
        if (number2TaskType == null) {
            DynamicObject[] taskTypes = BusinessDataServiceHelper.load("task_tasktype", "id,number,enable,name,qualityjudge,tasklevel",
                    new QFilter("orgfield", "=", sscId).toArray());
            number2TaskType = Arrays.stream(taskTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("taskTypeMap", number2TaskType);
        }

        JSONObject row = (JSONObject) e.getSourceData();

        // 创建任务模式
        String createTaskModel = row.getString("createtaskmodel");
        // Only "1" selects the mode in which workflow creates tasks, as the messages below state;
        // any other value, including null, is handled as the sharing-center mode.
        boolean WFCreateTaskModel = "1".equals(createTaskModel);

        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        HashMap<String, JSONObject> taskNumber2Entry = new HashMap<>();
        // Becomes true once any entry has task source "0", the workflow source named in the
        // message at the pre-task check.
        boolean oneFromWorkFlow = false;
        // Every entry is checked in turn, and the first failing rule cancels and returns; the loop
        // index goes with each message.
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject taskType = taskEntry.getJSONObject("tasktype");
            if (taskType == null || StringUtils.isEmpty(taskType.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, ResManager.loadKDString("请填写任务类型", "TaskRule4ImptEditHelper_6", "ssc-task-business"));
                return;
            }
            DynamicObject taskTypeObj = number2TaskType.get(taskType.getString("number"));
            // 匹配任务类型Obj
            if (taskTypeObj == null) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务类型不存在", "TaskRule4ImptEditHelper_7", "ssc-task-business"), taskType.getString("number")));
                return;
            }
            // 检验任务类型可用性
            if (!taskTypeObj.getBoolean("enable")) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务类型已禁用", "TaskRule4ImptEditHelper_8", "ssc-task-business"), taskType.getString("number")));
                return;
            }
            // 检查任务属性
            if (1 == taskTypeObj.getInt("qualityjudge")) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务属性不能是质检任务", "TaskRule4ImptEditHelper_30", "ssc-task-business"), taskType.getString("number")));
                return;
            }

            // 替换id
            taskType.put("id", taskTypeObj.getLong("id"));
            taskType.put("taskName", taskTypeObj.getString("name"));

            // 检查重复
            if (taskNumber2Entry.containsKey(taskType.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：不允许填写重复的任务类型", "TaskRule4ImptEditHelper_9", "ssc-task-business"), taskType.getString("number")));
                return;
            }

            // 校验前置任务是否为空
            if ("0".equals(taskEntry.getString("taskoriginal")) && !StringUtils.isEmpty(taskEntry.getString("pretasks"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, ResManager.loadKDString("任务来源为工作流的单据任务分录不能存在前置任务", "TaskRule4ImptEditHelper_10", "ssc-task-business"));
                return;
            }

            // An entry is registered only after passing the checks above. Because any failure
            // returns, every entry is in the map once the loop ends.
            taskNumber2Entry.put(taskType.getString("number"), taskEntry);

            if ("0".equals(taskEntry.getString("taskoriginal"))) {
                oneFromWorkFlow = true;
            }

            // 多级任务创建模式为工作流创建任务时，需要校验下级任务的任务级次和任务来源
            if (WFCreateTaskModel) {
                String taskLevel = taskTypeObj.getString("tasklevel");
                if (StringUtils.isEmpty(taskLevel)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：多级任务创建模式为工作流创建任务时，需要填写有任务级次的任务类型", "TaskRule4ImptEditHelper_33", "ssc-task-business"), taskType.getString("number")));
                    return;
                }
                String taskOriginal = taskEntry.getString("taskoriginal");
                if (!"0".equals(taskOriginal) && !"3".equals(taskOriginal)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("多级任务创建模式为工作流创建任务时，任务来源只能是工作流或微服务", "TaskRule4ImptEditHelper_34", "ssc-task-business"), taskOriginal));
                    return;
                }
            }
        }

        // In sharing-center mode at least one entry must come from workflow; e.g. a row whose two
        // entries both have source "2" is cancelled here.
        if (!WFCreateTaskModel && !oneFromWorkFlow) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("多级任务创建模式为共享中心创建任务时，至少填写一个任务来源为工作流的单据任务", "TaskRule4ImptEditHelper_11", "ssc-task-business"));
            return;
        }
        // Runs only after every entry has passed, so its lookups see all entries together with the
        // id and taskName written above.
        checkPreTask(row, taskNumber2Entry, e);

    }


    /**
     * 校验前置任务
     * @param row
     * @param taskNumber2Entry
     * @param e
     */
    public static void checkPreTask(JSONObject row, HashMap<String, JSONObject> taskNumber2Entry, BeforeImportDataEventArgs e) {
        // Walks the same entry array as checkTaskType and resolves each entry's pre tasks against
        // taskNumber2Entry; the first problem cancels and returns.
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");

        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject taskType = taskEntry.getJSONObject("tasktype");

            // 如果分录的任务来源为多级任务，需要填写前置任务
            if ("2".equals(taskEntry.getString("taskoriginal"))) {
                row.put("isParTaskBill", true);

                JSONObject preTasks = taskEntry.getJSONObject("pretasks");

                if (preTasks == null || StringUtils.isEmpty(preTasks.getString("number"))) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, ResManager.loadKDString("当前分录的任务来源为多级任务，请填写前置任务", "TaskRule4ImptEditHelper_12", "ssc-task-business"));
                    return;
                }

                ArrayList<Long> collection = new ArrayList<>();
                StringBuilder idString = new StringBuilder();

                // Pre-task numbers name task types of other entries in the same row, not stored
                // records, e.g. "T01,T02".
                String[] preTaskNumbers = preTasks.getString("number").split(",");
                for (String number : preTaskNumbers) {
                    JSONObject preTaskEntry = taskNumber2Entry.get(number);
                    // 判断当前单据分录中是否存在前置任务
                    if (preTaskEntry == null) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：当前单据的分录中不存在此前置任务", "TaskRule4ImptEditHelper_13", "ssc-task-business"), number));
                        return;
                    }

                    // 判断前置任务是否填写了当前任务
                    if (number.equals(taskType.getString("number"))) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：前置任务不允许填写当前任务", "TaskRule4ImptEditHelper_14", "ssc-task-business"), number));
                        return;
                    }

                    // 判断前置任务之间是否存在循环依赖
                    JSONObject preTaskPreTasks = preTaskEntry.getJSONObject("pretasks");
                    if ("2".equals(taskEntry.getString("taskoriginal")) && preTaskPreTasks != null && !StringUtils.isEmpty(preTaskPreTasks.getString("number"))) {
                        String[] preTaskPreTasksNumbers = preTaskPreTasks.getString("number").split(",");
                        for (String num : preTaskPreTasksNumbers) {
                            if (num.equals(taskType.getString("number"))) {
                                e.setCancel(true);
                                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：前置任务存在循环依赖", "TaskRule4ImptEditHelper_15", "ssc-task-business"), number));
                                return;
                            }
                        }
                    }

                    // Each pre task collects the names of the entries that follow it. If entries C
                    // and D both list A, A's nexttasks becomes "nameC" and then "nameC,nameD".
                    String nextTasks = preTaskEntry.getString("nexttasks");
                    if (StringUtils.isEmpty(nextTasks)) {
                        nextTasks = taskEntry.getJSONObject("tasktype").getString("taskName");
                    } else {
                        nextTasks += "," + taskEntry.getJSONObject("tasktype").getString("taskName");
                    }
                    preTaskEntry.put("nexttasks", nextTasks);

                    // This id was written into tasktype by checkTaskType, so the pre task is
                    // referenced by its task type id.
                    Long preTaskId = preTaskEntry.getJSONObject("tasktype").getLong("id");
                    idString.append(preTaskId).append(",");
                    collection.add(preTaskId);
                }

                // importprop "id" makes the pre tasks resolve by id instead of by number. The
                // trailing comma is trimmed, e.g. ids 11 and 12 build "11,12," and become "11,12".
                preTasks.put("importprop", "id");
                preTasks.put("id", idString.deleteCharAt(idString.length() - 1).toString());
                taskEntry.put("preTaskCollection", collection);
            }
        }
    }

    /**
     * 校验数据洞察方案
     * @param e
     * @param number2DataInsightMap
     */
    public static void checkDataInsight(BeforeImportDataEventArgs e, Map<String, DynamicObject> number2DataInsightMap) {
        // Unlike the check-point check, errors here do not return. Every number is checked and
        // each failure adds its own message, and only the ids of existing, enabled schemes go into
        // insightSchemaCollection, which is written even when some failed.
        JSONObject row = (JSONObject) e.getSourceData();

        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject dataInsight = taskEntry.getJSONObject("datainsightschema");
            if (dataInsight != null && !StringUtils.isEmpty(dataInsight.getString("number"))) {
                ArrayList<Long> collection = new ArrayList<>();
                String[] dataInsightNumbers = dataInsight.getString("number").split(",");
                for (String number : dataInsightNumbers) {
                    DynamicObject dataInsightObj = number2DataInsightMap.get(number);

                    if (dataInsightObj == null) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：数据洞察方案不存在", "TaskRule4ImptEditHelper_16", "ssc-task-business"), number));
                    } else if (!dataInsightObj.getBoolean("enable")) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：数据洞察方案已禁用", "TaskRule4ImptEditHelper_17", "ssc-task-business"), number));
                    } else {
                        collection.add(dataInsightObj.getLong("id"));
                    }
                }
                childBillEntity.getJSONObject(i).put("insightSchemaCollection", collection);
            }
        }
    }

    /**
     * 校验字段映射头
     * @param e
     */
    public static void checkFieldEntity(BeforeImportDataEventArgs e) {
        // The field-mapping entry array must exist, hold no repeated configuration key, and
        // include both the organization and the applier mapping before any source field is
        // checked.
        JSONObject row = (JSONObject) e.getSourceData();
        JSONArray fieldEntity = row.getJSONArray("entryentityfield");
        if (fieldEntity == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写字段映射分录", "TaskRule4ImptEditHelper_23", "ssc-task-business"));
            return;
        }

        boolean org = false, applier = false;
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < fieldEntity.size(); i++) {
            String fieldConfiguration = fieldEntity.getJSONObject(i).getString("fieldconfiguration");

            if (TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldConfiguration)) {
                org = true;
            } else if (TaskFieldConfigEnum.APPLIER.getFieldKey().equals(fieldConfiguration)) {
                applier = true;
            }

            // The first repeated configuration key cancels and returns, e.g. two entries both
            // mapped to the organization key.
            if (set.contains(fieldConfiguration)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：字段映射分录存在重复字段", "TaskRule4ImptEditHelper_24", "ssc-task-business"), fieldConfiguration));
                return;
            }

            set.add(fieldConfiguration);
        }

        if (!org) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("缺少字段映射分录，即任务池显示字段为[组织]的分录", "TaskRule4ImptEditHelper_25", "ssc-task-business"));
            return;
        }
        if (!applier) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("缺少字段映射分录，即任务池显示字段为[申请人]的分录", "TaskRule4ImptEditHelper_26", "ssc-task-business"));
            return;
        }

        // 校验字段映射头的来源字段名和字段来源编码
        if (row.getJSONObject("bindbill").getString("id") == null) {
            return;
        }

        String bindBill = row.getJSONObject("bindbill").getString("number");
        // Keys are both display names and field keys of the bound bill, as built by
        // createPropertyMap; null means its metadata could not be parsed.
        HashMap<String, Property> proName2Property = createPropertyMap(bindBill);
        // 判断映射分录中的字段是否存在于来源单据中
        if (proName2Property == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：解析来源单据属性时报错，请校验单据页面是否正常", "TaskRule4ImptEditHelper_27", "ssc-task-business"), bindBill));
            return;
        }
        for (int i = 0; i < fieldEntity.size(); i++) {
            JSONObject entry = fieldEntity.getJSONObject(i);
            String sourceFieldName = entry.getString("sourcefieldname");
            String sourceFieldNumber = entry.getString("sourcefieldnumber");

            Property property;
            // A non-blank field number takes priority; the display name is used only when the
            // number is blank.
            if (StringUtils.isNotBlank(sourceFieldNumber)) {
                property = proName2Property.get(sourceFieldNumber);
            } else {
                property = proName2Property.get(sourceFieldName);
            }

            if (property == null) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("单据字段名称或编码[%s]不存在于源单据中", "TaskRule4ImptEditHelper_28", "ssc-task-business"),
                        StringUtils.isNotBlank(sourceFieldNumber) ? sourceFieldNumber : sourceFieldName
                        ));
                return;
            }
            // 判断字段映射头的基础数据类型字段是否符合要求
            if ("80".equals(entry.getString("fieldconfiguration")) && !property.isBaseData()) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("单据字段名称[%s]不符合任务量系数的要求", "TaskRule4ImptEditHelper_29", "ssc-task-business"), sourceFieldName));
                return;
            }

            // 用来源单据的属性补全 sourcefieldname 和 sourcefieldnumber
            entry.put("sourcefieldnumber", property.getNumber());
            entry.put("sourcefieldname", property.getName());
        }

    }

    /**
     * 校验人工检查项
     * @param sscId
     * @param e
     * @param view
     */
    public static void checkCheckPoint(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        // Check points created by this center are loaded once and stored under "checkPointMap";
        // the first missing or disabled number cancels and returns.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, DynamicObject> number2CheckPoint = (Map<String, DynamicObject>) formShowParameter.getCustomParam("checkPointMap");
        if (number2CheckPoint == null) {
            DynamicObject[] checkPoints = BusinessDataServiceHelper.load("task_checkpoint", "id,number,enable",
                    new QFilter("createorg", "=", sscId).toArray());
            number2CheckPoint = Arrays.stream(checkPoints).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("checkPointMap", number2CheckPoint);
        }

        JSONObject row = (JSONObject) e.getSourceData();

        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject checkPoint = taskEntry.getJSONObject("articheckpointconfig");
            if (checkPoint != null && !StringUtils.isEmpty(checkPoint.getString("number"))) {
                ArrayList<Long> collection = new ArrayList<>();
                StringBuilder idString = new StringBuilder();

                // Several check points come as one comma-separated string, e.g. "CP01,CP02", and
                // each must exist and be enabled.
                String[] checkPoints = checkPoint.getString("number").split(",");

                for (String number : checkPoints) {
                    DynamicObject checkPointObj = number2CheckPoint.get(number);
                    if (checkPointObj == null) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：人工检查项不存在", "TaskRule4ImptEditHelper_18", "ssc-task-business"), number));
                        return;
                    }
                    if (!checkPointObj.getBoolean("enable")) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：人工检查项已禁用", "TaskRule4ImptEditHelper_19", "ssc-task-business"), number));
                        return;
                    }
                    idString.append(checkPointObj.getLong("id")).append(",");
                    collection.add(checkPointObj.getLong("id"));
                }

                // 替换id
                checkPoint.put("importprop", "id");
                checkPoint.put("id", idString.deleteCharAt(idString.length() - 1).toString());
                childBillEntity.getJSONObject(i).put("checkPointCollection", collection);
            }
        }
    }

    /**
     * 校验所属系统
     * @param e
     * @param view
     */
    public static void checkBizSystem(BeforeImportDataEventArgs e, IFormView view) {
        // Every external system record is queried without a filter, once per view, and stored
        // under "extSystemMap".
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, DynamicObject> number2ExtSystem = (Map<String, DynamicObject>) formShowParameter.getCustomParam("extSystemMap");
        if (number2ExtSystem == null) {
            DynamicObjectCollection extSystems = QueryServiceHelper.query("bas_extenderp", "id,number,enable", null);
            number2ExtSystem = extSystems.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("extSystemMap", number2ExtSystem);
        }

        JSONObject row = (JSONObject) e.getSourceData();
        JSONObject extSystem = row.getJSONObject("externalerp");
        // The owning system is required; a missing object or empty number cancels and returns.
        if (extSystem == null || StringUtils.isEmpty(extSystem.getString("number"))) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写所属系统", "TaskRule4ImptEditHelper_20", "ssc-task-business"));
            return;
        }

        // A missing or disabled system cancels the row; only an enabled one has its id written
        // into externalerp.
        DynamicObject extSystemObj = number2ExtSystem.get(extSystem.getString("number"));
        if (extSystemObj == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：所属系统不存在", "TaskRule4ImptEditHelper_21", "ssc-task-business"), extSystem.getString("number")));
        } else if (!extSystemObj.getBoolean("enable")) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：所属系统已禁用", "TaskRule4ImptEditHelper_22", "ssc-task-business"), extSystem.getString("number")));
        } else {
            // 替换id
            extSystem.put("id", extSystemObj.getLong("id"));
        }
    }

    /**
     * Walks every entity of the bill (header and entries) and registers each kept field twice, by
     * display name and by field key, with equal Property values so callers can match either. For
     * example, key "applier" displayed as "Applicant" yields both keys pointing to number
     * "applier". Locale, primary-key, entry and flex properties are skipped, and a later field
     * with the same key overwrites an earlier one. Any exception is logged and null is returned.
     */
    public static HashMap<String, Property> createPropertyMap(String billNumber) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
            HashMap<String, Property> proName2Property = new HashMap<>();
            for (Map.Entry<String, EntityType> type : entityType.getAllEntities().entrySet()) {
                for (IDataEntityProperty prop : type.getValue().getProperties()) {
                    if (prop instanceof DynamicLocaleProperty) continue;
                    if (prop instanceof PKFieldProp) continue;
                    if (prop instanceof EntryProp) continue;
                    // 过滤掉辅助属性字段
                    if (prop instanceof FlexProp) continue;
                    // Base-data fields are flagged so checkFieldEntity can accept them for the
                    // coefficient mapping, and their own fields are added as dotted keys.
                    if (prop instanceof BasedataProp) {
                        proName2Property.put(prop.getDisplayName().toString(), new Property(prop.getName(), prop.getDisplayName().toString(),true));
                        proName2Property.put(prop.getName(), new Property(prop.getName(), prop.getDisplayName().toString(),true));
                        putSubPropertyIntoMap(proName2Property, prop);
                    } else {
                        proName2Property.put(prop.getDisplayName().toString(), new Property(prop.getName(), prop.getDisplayName().toString(),false));
                        proName2Property.put(prop.getName(), new Property(prop.getName(), prop.getDisplayName().toString(),false));
                    }
                }
            }
            return proName2Property;
        } catch (Exception e) {
            log.error("Error on parsing property of metadata " + billNumber, e);
            return null;
        }
    }

    /**
     * Adds the fields of the base-data entity behind a property, with prefixed keys. For a field
     * key "org" displayed as "Org", a sub field "number" displayed as "Number" becomes keys
     * "Org.Number" and "org.number", both with number "org.number". Sub fields are never flagged
     * as base data. Any exception, including one from the DynamicComplexProperty cast, is logged
     * and swallowed, so the map keeps the entries already added.
     */
    public static void putSubPropertyIntoMap(HashMap<String, Property> proName2Property, IDataEntityProperty property) {
        try {
            String namePrefix = property.getDisplayName().toString() + '.';
            String numberPrefix = property.getName() + '.';
            String name = ((DynamicComplexProperty) property).getComplexType().getName();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(name);
            for (Map.Entry<String, EntityType> type : entityType.getAllEntities().entrySet()) {
                for (IDataEntityProperty prop : type.getValue().getProperties()) {
                    if (prop instanceof DynamicLocaleProperty) continue;
                    if (prop instanceof PKFieldProp) continue;
                    proName2Property.put(namePrefix + prop.getDisplayName().toString(), new Property(numberPrefix + prop.getName(), prop.getDisplayName().toString(), false));
                    proName2Property.put(numberPrefix + prop.getName(), new Property(numberPrefix + prop.getName(), prop.getDisplayName().toString(), false));
                }
            }
        } catch (Exception e) {
            log.error("Error on parsing sub property of metadata", e);
        }
    }

    /**
     * One resolvable source field: number is the field key or dotted key path, name the display
     * text, and isBaseData whether it is a base-data field.
     */
    private static class Property {
        String number;
        String name;
        boolean isBaseData;

        /**
         * The name stays null with this constructor.
         */
        public Property(String number, boolean isBaseData) {
            this.number = number;
            this.isBaseData = isBaseData;
        }

        public Property(String number, String name, boolean isBaseData) {
            this.number = number;
            this.name = name;
            this.isBaseData = isBaseData;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public boolean isBaseData() {
            return isBaseData;
        }
    }

    /**
     * 检查业务单据分类
     * @param e
     * @param taskBillClassifyMap
     */
    public static void checkTaskBillClassify(BeforeImportDataEventArgs e, Map<String, DynamicObject> taskBillClassifyMap) {
        // The classification comes from the caller's map by number. It must exist and be a leaf
        // node, and only then is its id written into group.
        JSONObject row = (JSONObject) e.getSourceData();

        String classifyNum = row.getJSONObject("group").getString("number");

        DynamicObject classifyDyo = taskBillClassifyMap.get(classifyNum);

        if (classifyDyo == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("共享中心[%1$s]下不存在编码为%2$s的业务单据分类",
                            "TaskRule4ImptEditHelper_35",
                            "ssc-task-business"),
                            row.getJSONObject("ssccenter").getString("number"),
                            classifyNum));
        } else if (!classifyDyo.getBoolean("isleaf")) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("只能在叶子节点分类下新增业务单据",
                    "TaskRule4ImptEditHelper_41",
                    "ssc-task-business")));
        } else {
            row.getJSONObject("group").put("id", classifyDyo.getLong("id"));
        }
    }

    /**
     * 检查自定义任务池
     * @param e
     * @param taskPoolMap
     */
    public static void checkTaskPool(BeforeImportDataEventArgs e, Map<String, DynamicObject> bindBillMap,
                                                                Map<String, DynamicObject> taskPoolMap) {
        // A task pool is optional; when given, it must exist, and its id is written into the row
        // before the ownership check.
        JSONObject row = (JSONObject) e.getSourceData();
        JSONObject taskPoolJson = row.getJSONObject("taskpool");
        if (taskPoolJson == null) {
            return;
        }

        String taskPoolNum = taskPoolJson.getString("number");
        DynamicObject taskPoolDyo = taskPoolMap.get(taskPoolNum);

        if (taskPoolDyo == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("不存在编码为%s的自定义任务池",
                    "TaskRule4ImptEditHelper_36", "ssc-task-business"), taskPoolNum));
            return;
        } else {
            row.getJSONObject("taskpool").put("id", taskPoolDyo.getLong("id"));
        }

        String bindBillNum = row.getJSONObject("bindbill").getString("number");

        DynamicObject bindBillDyo = bindBillMap.get(bindBillNum);

        // Without a resolved bound bill the ownership check is skipped; checkTaskBill reports that
        // case.
        if (bindBillDyo == null) {
            return;
        }

        // The pool must belong to the bound bill, i.e. its bill.number must equal the bound bill
        // number.
        if (!bindBillNum.equals(taskPoolDyo.getString("bill.number"))) {
            e.setCancel(true);
            e.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("编码为%1$s的自定义任务池不属于实体[%2$s]",
                            "TaskRule4ImptEditHelper_39",
                            "ssc-task-business"),
                            taskPoolNum,
                            bindBillDyo.getString("name")));
            return;
        }
    }

    /**
     * 检查适用条件
     * @param e
     * @param applyCondMap
     */
    public static void checkApplyCond(BeforeImportDataEventArgs e, Map<String, DynamicObject> applyCondMap) {
        // An apply condition is optional; when given, it must exist, be enabled, and be used only
        // in the mode where workflow creates tasks.
        JSONObject row = (JSONObject) e.getSourceData();
        JSONObject applyCondJson = row.getJSONObject("applycond");
        if (applyCondJson == null) {
            return;
        }

        String applyCondNum = applyCondJson.getString("number");
        DynamicObject dyo = applyCondMap.get(applyCondNum);
        if (dyo == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("不存在编码为%s的适用条件",
                    "TaskRule4ImptEditHelper_37", "ssc-task-business"), applyCondNum));
            return;
        }

        // A disabled condition cancels without returning, so the mode check below still runs and
        // may add a second message.
        if ("0".equals(dyo.getString("enable"))) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("编码为%s的适用条件已被禁用",
                    "TaskRule4ImptEditHelper_38", "ssc-task-business"), applyCondNum));
        }

        String createTaskModel = row.getString("createtaskmodel");
        // The id is written only in mode "1"; any other mode cancels the row.
        if ("1".equals(createTaskModel)) {
            row.getJSONObject("applycond").put("id", dyo.getLong("id"));
        } else {
            e.setCancel(true);
            e.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("只有多级任务创建模式为工作流创建任务时才允许引入适用条件",
                    "TaskRule4ImptEditHelper_40", "ssc-task-business")));
        }

    }

    /**
     * 校验影像属性
     * @param e
     */
    public static void checkImage(BeforeImportDataEventArgs e) {
        // Rejects only the case where an image upload is required while images are not in use; the
        // other three combinations pass.
        JSONObject row = (JSONObject) e.getSourceData();
        boolean isUseImage = row.getBoolean("isuseimage");
        boolean isNeedImage = row.getBoolean("isneedimage");
        if (!isUseImage && isNeedImage) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("未启用影像时，需要影像上传只能填否",
                    "TaskRule4ImptEditHelper_42", "ssc-task-business")));
        }

    }


}
