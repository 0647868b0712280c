/*
 * Drives the import checks of TaskRule4ImptEditHelper over one JSON row describing a task bill and
 * its child entries. The fixture covers orgs, bill types, task types, checkpoints, external
 * systems, insight schemas, groups, pools and apply conditions. setUp saves some of these through
 * the ORM, keeps the rest only as in-memory rows in maps passed straight to the checks, and
 * registers entity metadata for imp_bill so field mappings can be resolved. importRow runs all
 * checks on one event. The good row must pass and have ids written into it, while bad edits paths
 * of the good row and expects the event cancelled with messages keyed by index.
 */
package kd.ssc.task.business.task;

import static kd.ssc.task.business.task.TaskRule4ImptEditHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.*;

import org.junit.jupiter.api.*;

import com.alibaba.fastjson.*;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.dynamicobject.*;
import kd.bos.entity.*;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.*;
import kd.bos.form.*;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.*;

class TaskRule4ImptEditHelperJobTest {

    /**
     * The centre id serves as ssccenter, createorg and relation target throughout.
     */
    private static final long SSC = 32000L;
    /**
     * JSONPath prefixes for the first child entry, the second child entry and the field-mapping
     * entry.
     */
    private static final String E0 = "childbillentryentity[0].", E1 = "childbillentryentity[1].", F = "entryentityfield";
    /**
     * A row that passes every check: org A01, which is related to the centre; bill imp_bill;
     * enabled references; two child entries, where TT2 takes source 2 with pre-task TT1; and five
     * field mappings whose names or numbers exist in imp_bill's registered metadata.
     */
    private static final String GOOD = "{name:{zh_CN:'New'},sscbillorgpar:{number:'A01'},bindbill:{number:'imp_bill'},"
            + "ssccenter:{number:'S1'},group:{number:'G1'},externalerp:{number:'ES1'},taskpool:{number:'P1'},isuseimage:true,isneedimage:true,"
            + "createtaskmodel:'0',childbillentryentity:[{tasktype:{number:'TT1'},taskoriginal:'0',datainsightschema:{number:'DI1'},"
            + "articheckpointconfig:{number:'CP1,CP2'}},{tasktype:{number:'TT2'},taskoriginal:'2',pretasks:{number:'TT1'}}],"
            + "entryentityfield:[{fieldconfiguration:'10',sourcefieldnumber:'org'},{fieldconfiguration:'20',sourcefieldname:'Applicant'},"
            + "{fieldconfiguration:'80',sourcefieldname:'Org'},{fieldconfiguration:'30',sourcefieldnumber:'org.number'},"
            + "{fieldconfiguration:'40',sourcefieldname:'Amount'}]}";
    /**
     * Rows that map builds without an entity are never saved; the checks see them only through
     * these maps.
     */
    private Map<String, DynamicObject> bills, insights, groups, pools, conds;

    @BeforeEach
    void setUp() {
        RequestContext.set(new RequestContext());
        Stream.of("bos_org_orgrelation", "ssc_dutymanage", "bos_org", "task_taskbill", "task_tasktype", "task_checkpoint", "bas_extenderp")
                .forEach(entity -> DeleteServiceHelper.delete(entity, null));
        // A01 (32001) and A03 (32003) are related to the centre with view type 12. A02 is not,
        // which gives the not-entrusted message.
        save("bos_org_orgrelation", "fromorg", 32001L, "toorg", SSC, "toviewtype", "12");
        save("bos_org_orgrelation", "fromorg", 32003L, "toorg", SSC, "toviewtype", "12");
        // A03 is related but is also used by the saved bill TB-OLD below, so choosing it gives the
        // already-used message naming Org3 and Old.
        DynamicObject a03 = map("bos_org", 32001L, "A01", "A02", "A03").get("A03");
        a03.set("name", "Org3");
        bills = map(null, 32101L, "imp_bill", "zz_bill");
        bills.get("imp_bill").set("name", "Expense");
        // An existing bill numbered TB-OLD and named Old, for the duplicate-number and
        // duplicate-name cases.
        DynamicObject old = save("task_taskbill", "id", 32201L, "number", "TB-OLD", "name", "Old", "ssccenter", SSC, "bindbill", bills.get("imp_bill"));
        old.getDynamicObjectCollection("sscbillorgpar").addNew().set("fbasedataid", a03);
        // Saved a second time because the org entry is added after the first save.
        SaveServiceHelper.save(new DynamicObject[]{old});
        String[] types = {"TT1", "TT2", "TT3", "TT4", "TT-A", "TT-B"};
        for (int i = 0; i < types.length; i++) {
            // Ids run from 32301, so TT1 is 32301 and TT2 is named N1. TT3 (i 2) is disabled, TT4
            // (i 3) is a quality task, and only TT1 has a task level.
            save("task_tasktype", "id", 32301L + i, "number", types[i], "name", "N" + i, "enable", i != 2, "qualityjudge", i == 3 ? 1 : 0,
                    "orgfield", SSC, "tasklevel", i == 0 ? "1" : null);
        }
        // As the last number in this call, CP3 is disabled; likewise ES2, DI2, G0, P2 and AC2 are
        // disabled in the calls below.
        map("task_checkpoint", 32501L, "CP1", "CP2", "CP3");
        map("bas_extenderp", 32601L, "ES1", "ES2");
        insights = map(null, 32401L, "DI1", "DI2");
        groups = map(null, 32701L, "G1", "G0");
        // isleaf copies the enable value, so G0 is both disabled and not a leaf, which gives the
        // leaf-only message.
        groups.forEach((k, v) -> v.set("isleaf", v.get("enable")));
        pools = map(null, 32801L, "P1", "P2");
        // P1 belongs to imp_bill and P2 to zz_bill, so choosing P2 for an imp_bill row is refused
        // with the bill name Expense.
        pools.get("P1").set("bill", bills.get("imp_bill"));
        pools.get("P2").set("bill", bills.get("zz_bill"));
        conds = map(null, 32901L, "AC1", "AC2");

        BasedataProp org = prop(new BasedataProp(), "org", "Org");
        // The org property's complex type is imp_org, whose number property is how org.number
        // resolves to the caption Number.
        org.setComplexType(new DynamicObjectType("imp_org"));
        EntityMetadataCache.register(type("imp_org", prop(new TextProp(), "number", "Number")));
        // imp_bill exposes org, applier (Applicant) and an entry with amount (Amount). zz_bill
        // gets no metadata, and the case expecting a parse error for zz_bill rests on that.
        EntityMetadataCache.register(type("imp_bill", org, prop(new TextProp(), "applier", "Applicant"),
                new EntryProp(type("entry", prop(new TextProp(), "amount", "Amount")))));
    }

    @AfterEach
    void tearDown() {
        RequestContext.set(null);
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        // With a null entity the row is built but not saved.
        if (entity != null) {
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return row;
    }

    /** Rows by number, all enabled but the last; saved when entity is given. */
    private static Map<String, DynamicObject> map(String entity, long firstId, String... numbers) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (int i = 0; i < numbers.length; i++) {
            // Every number but the last gets enable "1", and every row gets createorg SSC.
            map.put(numbers[i], save(entity, "id", firstId + i, "number", numbers[i], "enable", i < numbers.length - 1 ? "1" : "0", "createorg", SSC));
        }
        return map;
    }

    private static <T extends DynamicProperty> T prop(T prop, String name, String caption) {
        prop.setName(name);
        prop.setDisplayName(new LocaleString(caption));
        return prop;
    }

    private static MainEntityType type(String name, DynamicProperty... props) {
        MainEntityType type = new MainEntityType();
        type.setName(name);
        Stream.of(props).forEach(type::addProperty);
        return type;
    }

    /** The checks in the host import's order. */
    private BeforeImportDataEventArgs importRow(JSONObject row) {
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(row);
        FormShowParameter cache = new FormShowParameter();
        // Every check that is given v sees the same FormShowParameter.
        IFormView v = () -> cache;
        checkOrg4Ssc(SSC, e, v, null, bills);
        checkTaskBill(SSC, e, v, bills);
        checkTaskType(SSC, e, v);
        checkDataInsight(e, insights);
        checkFieldEntity(e);
        checkCheckPoint(SSC, e, v);
        checkBizSystem(e, v);
        checkTaskBillClassify(e, groups);
        checkTaskPool(e, bills, pools);
        checkApplyCond(e, conds);
        checkImage(e);
        return e;
    }

    /** The good row changed at path, value pairs is cancelled; messages start as expected. */
    private void bad(String expect, Object... pathValues) {
        JSONObject row = JSON.parseObject(GOOD);
        for (int i = 0; i < pathValues.length; i += 2) {
            // Each path, value pair replaces one value, so a single call can change several
            // fields, as the zz_bill case does by also clearing taskpool.
            JSONPath.set(row, "$." + pathValues[i], pathValues[i + 1]);
        }
        BeforeImportDataEventArgs e = importRow(row);
        String got = e.getCancelMessages().toString();
        // Only a prefix of the messages is compared, so long messages are fixed by their start.
        assertTrue(e.isCancel() && got.startsWith(expect), got);
    }

    @Test
    void job22_goodRowPassesWithIdsWrittenBack() {
        JSONObject row = JSON.parseObject(GOOD);
        BeforeImportDataEventArgs e = importRow(row);
        assertEquals("false{}", e.isCancel() + "" + e.getCancelMessages());
        // orgCollection holds A01's id. The first entry's nexttasks gets TT2's name N1, and the
        // second entry's pretasks gets TT1's id. Checkpoints CP1,CP2 become 32501,32502. Each
        // field mapping gets both its number and its caption, with org.number captioned Number
        // from imp_org.
        assertEquals("[[32001], 32101, 32301, N1, 32301, [32301], true, [32401], 32501,32502, 32601, 32701, 32801, "
                + "[\"org\",\"applier\",\"org\",\"org.number\",\"amount\"], [\"Org\",\"Applicant\",\"Org\",\"Number\",\"Amount\"]]",
                Stream.of("orgCollection", "bindbill.id", E0 + "tasktype.id", E0 + "nexttasks",
                        E1 + "pretasks.id", E1 + "preTaskCollection", "isParTaskBill",
                        E0 + "insightSchemaCollection", E0 + "articheckpointconfig.id",
                        "externalerp.id", "group.id", "taskpool.id", F + ".sourcefieldnumber", F + ".sourcefieldname")
                        .map(p -> JSONPath.eval(row, "$." + p)).collect(Collectors.toList()).toString());
    }

    @Test
    void badOrgBillAndTaskTypeRowsAreCancelled() {
        // Cancel messages are keyed by an index: 0 for the bill's own fields, otherwise the index
        // of the entry at fault. An empty org number is reported as missing, not as unknown.
        bad("{0=[请填写适用组织]}", "sscbillorgpar.number", "");
        // A01 is valid, so only A09, which exists in no org row, is named.
        bad("{0=[组织范围中编号为A09的组织不存在]}", "sscbillorgpar.number", "A01,A09");
        bad("{0=[组织范围中编号为A02的组织未委托", "sscbillorgpar.number", "A02");
        bad("{0=[组织“Org3”已被任务单“Old”使用。]}", "sscbillorgpar.number", "A03");
        bad("{0=[xx：来源单据不存在]}", "bindbill.number", "xx");
        bad("{0=[TB-OLD：该编号已存在]}", "number", "TB-OLD");
        bad("{0=[Old：该名称已存在]}", "name.zh_CN", "Old");
        // TT3 is disabled, TT4 is a quality task, and TT1 repeats the first entry's type.
        bad("{1=[TT3：任务类型已禁用]}", E1 + "tasktype.number", "TT3");
        bad("{1=[TT4：任务属性不能是质检任务]}", E1 + "tasktype.number", "TT4");
        bad("{1=[TT1：不允许填写重复的任务类型]}", E1 + "tasktype.number", "TT1");
        bad("{0=[任务来源为工作流的单据任务分录不能存在前置任务]}", E0 + "pretasks", "TT2");
        bad("{0=[多级任务创建模式为共享中心创建任务时，至少", E0 + "taskoriginal", "1");
        // Switching createtaskmodel to 1 makes the check fail on TT2's entry instead.
        bad("{1=[TT2：多级任务创建模式为工作流创建任务时，需要", "createtaskmodel", "1");
        bad("{1=[当前分录的任务来源为多级任务，请填写前置任务]}", E1 + "pretasks.number", "");
        // TT5 is not a task type of any entry in this row.
        bad("{1=[TT5：当前单据的分录中不存在此前置任务]}", E1 + "pretasks.number", "TT5");
        bad("{1=[TT2：前置任务不允许填写当前任务]}", E1 + "pretasks.number", "TT1,TT2");
        // TT-A and TT-B name each other as pre-tasks, and the cycle is reported on the first
        // entry, naming TT-B.
        bad("{0=[TT-B：前置任务存在循环依赖]}", "childbillentryentity", JSON.parseArray("[{tasktype:{number:'TT-A'},taskoriginal:'2',"
                + "pretasks:{number:'TT-B'}},{tasktype:{number:'TT-B'},taskoriginal:'2',pretasks:{number:'TT-A'}},{tasktype:{number:'TT1'},taskoriginal:'0'}]"));
    }

    @Test
    void badMappingAndReferenceRowsAreCancelled() {
        // Both insight faults go into one message list, the disabled DI2 before the unknown DI9.
        bad("{0=[DI2：数据洞察方案已禁用, DI9：数据洞察方案不存在]}", E0 + "datainsightschema.number", "DI2,DI9");
        // A null mapping entry list is reported as missing.
        bad("{0=[请填写字段映射分录]}", F, null);
        // Changing the first mapping's configuration from 10 to 11 leaves no mapping for the
        // task-pool org display field.
        bad("{0=[缺少字段映射分录，即任务池显示字段为[组织]", F + "[0].fieldconfiguration", "11");
        bad("{1=[单据字段名称或编码[Nope]不存在于源单据中]}", F + "[1].sourcefieldname", "Nope");
        // Configuration 80 needs a field that fits the workload coefficient. Applicant does not,
        // while Org in the good row does.
        bad("{2=[单据字段名称[Applicant]不符合任务量系数的要求]}", F + "[2].sourcefieldname", "Applicant");
        // zz_bill has no registered metadata, so parsing its fields fails.
        bad("{0=[zz_bill：解析来源单据属性时报错", "bindbill.number", "zz_bill", "taskpool", null);
        // CP1 is accepted, and only the disabled CP3 is reported.
        bad("{0=[CP3：人工检查项已禁用]}", E0 + "articheckpointconfig.number", "CP1,CP3");
        // G9 exists under no group of centre S1, while G0 (next case) exists but is not a leaf.
        bad("{0=[共享中心[S1]下不存在编码为G9的业务单据分类]}", "group.number", "G9");
        bad("{0=[只能在叶子节点分类下新增业务单据]}", "group.number", "G0");
        bad("{0=[编码为P2的自定义任务池不属于实体[Expense]]}", "taskpool.number", "P2");
        // AC2 is disabled, and an apply condition is only allowed in workflow create mode, so both
        // messages appear.
        bad("{0=[编码为AC2的适用条件已被禁用, 只有多级任务创建模式为工作流", "applycond", JSON.parseObject("{number:'AC2'}"));
        // With images off, isneedimage true is refused.
        bad("{0=[未启用影像时，需要影像上传只能填否]}", "isuseimage", false);
        JSONObject wfRow = JSON.parseObject("{createtaskmodel:'1',applycond:{number:'AC1'}}");
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(wfRow);
        // Run alone on a workflow-mode row, the apply-condition check accepts the enabled AC1 and
        // writes its id, 32901, back.
        checkApplyCond(e, conds);
        assertEquals("false32901", e.isCancel() + "" + JSONPath.eval(wfRow, "$.applycond.id"));
    }
}
