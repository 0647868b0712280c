/*
 * Exercises TaskPriorityHelper.updateTaskPriority on a small ssc database: task levels, a
 * bill-type-to-form mapping, rule rows tying bill type and task type to a rule, and per-rule level
 * entries. setUp sets a request context whose user id later appears as the operator of the
 * state-change record. It also clears both the ORM entities and the raw t_tk_ tables, so each test
 * starts from the same rows. Tasks are saved through the ORM with bill type 30501, and update
 * turns bill id, type pairs into the helper's input maps and prints its result rows sorted by bill
 * id. The first test covers a successful change and its audit record; the second covers one
 * rejection per rule.
 */
package kd.ssc.task.business.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.*;

import org.junit.jupiter.api.*;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.*;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.*;

class TaskPriorityHelperJobTest {

    @BeforeEach
    void setUp() {
        RequestContext ctx = new RequestContext();
        // The operatorid recorded in task_statechange comes from this user.
        ctx.setUserId("30999");
        RequestContext.set(ctx);
        Stream.of("bos_formmeta", "task_task", "task_statechange").forEach(e -> DeleteServiceHelper.delete(e, null));
        Stream.of("task", "tasklevel", "taskmainbill", "taskrulebill", "levelentry").forEach(t -> sql("delete from t_tk_" + t));
        // Level ids map to priorities 1, 2 and 3, so update(1) targets level 30401 and update(2)
        // targets 30402.
        sql("insert into t_tk_tasklevel values (30401, 1), (30402, 2), (30403, 3)");
        // Bill type 30501 resolves to form meta 30601, number er_bill. er_other (30602) exists but
        // is not mapped, which is the case B6 hits.
        sql("insert into t_tk_taskmainbill values (30501, '30601')");
        // Task type 30701 has rule 30801 and 30703 has rule 30802, while 30702 has no rule at all
        // (B7).
        sql("insert into t_tk_taskrulebill values (30501, 30701, 30801), (30501, 30703, 30802)");
        // Rule 30801 configures levels 30401 and 30402. Rule 30802 configures 30402 with a null
        // third value, which is what B9 is rejected on.
        sql("insert into t_tk_levelentry values (30801, 30401, 24), (30801, 30402, 36), (30802, 30402, null)");
        save("bos_formmeta", 30601L, "number", "er_bill");
        save("bos_formmeta", 30602L, "number", "er_other");
    }

    @AfterEach
    void tearDown() {
        RequestContext.set(null);
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("ssc"), sql, params);
    }

    private static void save(String entity, long id, Object... kv) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        // kv holds name, value pairs; an odd length fails on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** A task put in once, through the ORM; the stand-in writes it into t_tk_task. */
    private static void task(long id, String billId, long taskType, long level, int quality, String state) {
        save("task_task", id, "billid", billId, "tasktypeid", taskType, "billnumber", billId, "billtypeid", 30501L,
                "subject", "s", "tasklevelid", level, "qualitysamplelibraryid", quality, "state", state);
    }

    /** Result rows by bill id, of the bills given as id, type pairs. */
    private static String update(int priority, String... bills) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (int i = 0; i < bills.length; i += 2) {
            Map<String, Object> info = new HashMap<>();
            info.put("billId", bills[i]);
            info.put("billType", bills[i + 1]);
            infos.add(info);
        }
        // A TreeMap sorts rows by bill id, so the expected string does not depend on the helper's
        // result order. A repeated bill id would keep only its last row.
        Map<Object, String> byBill = new TreeMap<>();
        for (Map<String, Object> r : TaskPriorityHelper.updateTaskPriority(infos, priority)) {
            // Each row prints as billId/billType/taskId/success/msg, and a missing key prints as
            // null.
            byBill.put(r.get("billId"), Stream.of("billId", "billType", "taskId", "success", "msg")
                    .map(k -> String.valueOf(r.get(k))).collect(Collectors.joining("/")));
        }
        return String.join("; ", byBill.values());
    }

    @Test
    void job20_raisesPriorityAndRecordsStateChange() {
        task(30901, "B1", 30701, 30403, 0, "1");
        // Level 30403 (priority 3) raised to priority 1 succeeds with a null msg.
        assertEquals("B1/er_bill/30901/true/null", update(1, "B1", "er_bill"));
        assertEquals(30401L, BusinessDataServiceHelper.loadSingleFromCache(30901L, "task_task").getLong("tasklevelid"));
        // Exactly one state-change row is written: operation 22, the operator from the context,
        // the task's type and bill type, and the message for a change made through the API.
        assertEquals("[task_statechange{operatorid=30999, operation=22, jobid=30901, innermsg=API调用修改, tasktype=30701, billtype=30501}]",
                QueryServiceHelper.query("task_statechange", "operatorid,operation,jobid,innermsg,tasktype,billtype", null).toString());
        // An identical second call is rejected as already at the target, and the next assertion
        // shows it adds no state change.
        assertEquals("B1/er_bill/30901/false/任务已是目标优先级。", update(1, "B1", "er_bill"));
        assertEquals(1, QueryServiceHelper.query("task_statechange", "id", null).size());
    }

    @Test
    void rejectedBillsGetTheirMessagesAndNoChange() {
        task(30902, "B2", 30701, 30401, 0, "3");
        task(30903, "B3", 30701, 30403, 0, "6");
        task(30904, "B4", 30701, 30403, 1, "1");
        task(30905, "B5", 30701, 30403, 0, "2");
        task(30906, "B6", 30701, 30403, 0, "5");
        task(30907, "B7", 30702, 30403, 0, "1");
        task(30908, "B8", 30701, 30402, 0, "1");
        task(30909, "B9", 30703, 30403, 0, "1");
        // Each bill fails on one rule. B2 would lower priority 1 to 2, B3 has state 6, and B4
        // differs from a valid task only by its nonzero quality sample library and is reported as
        // having no task. B5's type zz is unknown, B6's er_other is not the type mapped from
        // 30501, B7's task type has no rule, B8 is already at 30402, and B9's level entry has no
        // time value.
        assertEquals("B2/er_bill/30902/false/任务优先级高于目标优先级，不允许修改为低优先级。; "
                + "B3/er_bill/30903/false/只有“待分配”、“分配异常”、“待处理”或“影像重传”状态的任务才可以修改优先级。; "
                + "B4//0/false/当前单据未找到共享任务。; B5/zz/0/false/单据类型不存在。; B6/er_other/0/false/单据类型错误; "
                + "B7/er_bill/30907/false/当前任务未配置该优先级; B8/er_bill/30908/false/任务已是目标优先级。; "
                + "B9/er_bill/30909/false/当前任务的目标优先级未配置时效。",
                update(2, "B2", "er_bill", "B3", "er_bill", "B4", "er_bill", "B5", "zz", "B6", "er_other", "B7", "er_bill", "B8", "er_bill", "B9", "er_bill"));
        // None of the rejections writes a state change.
        assertEquals(0, QueryServiceHelper.query("task_statechange", "id", null).size());
        // BX has no task at all, yet it is reported for its unknown type.
        assertEquals("B4/er_bill/0/false/当前单据未找到共享任务。; BX/zz/0/false/单据类型不存在。", update(2, "B4", "er_bill", "BX", "zz"));
    }
}
