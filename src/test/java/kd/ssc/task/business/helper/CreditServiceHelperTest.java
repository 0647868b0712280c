/*
 * Tests CreditServiceHelper's credit board query and its lookups of organizations, credit
 * arguments and bill applicants. The data comes from records saved through the service helpers.
 * Before each test every entity in ENTITIES is emptied and the RequestContext is replaced with one
 * for user 20901; the old context is put back afterwards. obj, save, head and entry build records
 * from alternating key/value arguments. board() passes an SSC id and two date strings as the
 * parameter map, and json() turns results into text so whole structures are compared in one
 * assertion. One test also registers entity metadata and runs FircmDataProcessor before it queries
 * the board again.
 */
package kd.ssc.task.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.board.credit.pojo.CreditBoardDataResult;
import kd.ssc.task.business.boardv2.query.FircmDataProcessor;
import kd.ssc.task.business.board.credit.pojo.NestedPiesData;

class CreditServiceHelperTest {

    /**
     * Every entity a test writes to or the helper reads from, cleared before each test so ids can
     * be reused across tests.
     */
    private static final String[] ENTITIES = {"ssc_creditboarddata", "ssc_creditboardavgscore", "bos_org", "perm_userorg",
            "bos_user", "bos_objecttype", "bos_org_orgrelation", "bos_org_duty", "bos_org_structure", "bos_org_viewschema",
            "bos_adminorg", "fircm_creditarg", "er_bill", "task_creditfiles"};
    private RequestContext savedCtx;

    @BeforeEach
    void clear() {
        for (String e : ENTITIES) {
            DeleteServiceHelper.delete(e, null);
        }
        // The caller's context is kept in savedCtx and restored in restore(), so the fake user
        // 20901 does not leak into later tests.
        savedCtx = RequestContext.get();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("20901");
        RequestContext.set(ctx);
    }

    @AfterEach
    void restore() {
        RequestContext.set(savedCtx);
    }

    /**
     * kv must alternate a String key with its value; an odd length would fail on kv[i + 1].
     */
    static DynamicObject obj(String entity, long id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject save(String entity, long id, Object... kv) {
        DynamicObject o = obj(entity, id, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Builds a board header without saving it, so entries can still be added before one batch
     * save.
     */
    static DynamicObject head(long id, long ssc, int date, int done) {
        return obj("ssc_creditboarddata", id, "sscid", ssc, "bizdate", date, "taskcompletednum", done);
    }

    /**
     * Appends one deduction line to the header's "entry" collection; score becomes a BigDecimal
     * subscore.
     */
    static void entry(DynamicObject h, long task, DynamicObject company, DynamicObject user, int score, String type,
                      String bill, String subtype) {
        DynamicObject e = h.getDynamicObjectCollection("entry").addNew();
        Object[] kv = {"taskid", task, "company", company, "user", user, "subscore", new BigDecimal(score),
                "subscoretype", type, "bizbill", bill, "biztypename", subtype};
        for (int i = 0; i < kv.length; i += 2) {
            e.set((String) kv[i], kv[i + 1]);
        }
    }

    static CreditBoardDataResult board(String ssc, String start, String end) {
        Map<String, Object> p = new HashMap<>();
        p.put("sscid", ssc);
        p.put("starttime", start);
        p.put("endtime", end);
        return CreditServiceHelper.queryCreditBoardData(p);
    }

    /**
     * DisableCircularReferenceDetect writes repeated objects out in full rather than as
     * references, so the expected strings stay literal.
     */
    static String json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Test
    void job11_creditBoardFillsEveryPartForUsersFirstSsc() {
        save("bos_org", 20001, "name", "SSC A", "fisscc", "1");
        save("perm_userorg", 20801, "user", 20901L, "appid", "som", "entitynum", "ssc_creditboard",
                "permitem", "47150e89000000ac", "org", 20001L);
        DynamicObject c1 = save("bos_org", 20101, "name", "C1");
        DynamicObject c2 = save("bos_org", 20102, "name", "C2");
        DynamicObject u1 = obj("bos_user", 20911, "number", "U1", "name", "Ann");
        DynamicObject u2 = obj("bos_user", 20912, "number", "U2", "name", "Bob");
        // Only h1 (30 tasks) and 20202 (10) fall in March 2024 for SSC 20001; h3 is dated 2023 and
        // h4 belongs to SSC 20002.
        DynamicObject h1 = head(20201, 20001, 20240310, 30);
        entry(h1, 20501, c1, u1, 10, "2", "b1", "t1");
        entry(h1, 20501, c1, u1, 5, "3", "b1", "t2");
        entry(h1, 20502, c2, u2, 25, "2", "b2", "t1");
        DynamicObject h3 = head(20203, 20001, 20230315, 4);
        entry(h3, 20503, c1, u1, 1, "2", "b1", "t1");
        DynamicObject h4 = head(20204, 20002, 20240310, 100);
        entry(h4, 20504, c1, u1, 50, "2", "b1", "t1");
        SaveServiceHelper.save(new DynamicObject[]{h1, head(20202, 20001, 20240320, 10), h3, h4});
        save("bos_objecttype", 20301, "number", "b1", "name", "Bill One");
        save("bos_org_orgrelation", 20401, "fromorg", c1, "toorg", 20001L, "toviewtype", "12");
        save("bos_org_orgrelation", 20402, "fromorg", c2, "toorg", 20001L, "toviewtype", "12");
        save("ssc_creditboardavgscore", 20601, "company", c1, "avgscore", new BigDecimal("80.4"));
        save("ssc_creditboardavgscore", 20602, "company", c2, "avgscore", new BigDecimal("59.5"));
        save("ssc_creditboardavgscore", 20603, "company", obj("bos_org", 20103, "name", "C3"), "avgscore", BigDecimal.TEN);

        // SSC id "0" is expected to resolve to the user's permitted SSC, here 20001.
        CreditBoardDataResult r = board("0", "2024-03-01", "2024-03-31");

        assertEquals("[{\"title\":\"SSC A\",\"value\":\"20001\"}]", json(r.getSscid()));
        // 40 = 30 + 10 completed tasks; 2 distinct tasks with deductions (20501, 20502); 3 entry
        // lines; 2 of 40 is 5 percent.
        assertEquals(Arrays.asList(40, 2, 3, 5), Arrays.asList(r.getCompletedTaskNum(), r.getCreditSubScoreTaskNum(),
                r.getCreditSubScoreDetail(), r.getPercentOfScoreTaskNum()));
        // Per-company sums: C2 has 25 and C1 has 10 + 5 = 15, listed from the largest down.
        assertEquals("{\"data\":[25,15],\"xAxisData\":[\"C2\",\"C1\"]}", json(r.getSubScoreOrg()));
        // Twelve monthly points end at the end month, so the 2023-03 header h3 falls outside the
        // window and only the last point holds data.
        assertEquals("2023-04", r.getSubScoreTendency().getxAxisData().get(0));
        assertEquals("2024-03", r.getSubScoreTendency().getxAxisData().get(11));
        assertEquals("[[0,0,0,0,0,0,0,0,0,0,0,5],[0,0,0,0,0,0,0,0,0,0,0,25],[0,0,0,0,0,0,0,0,0,0,0,5]]",
                json(r.getSubScoreTendency().getSeriesData().stream().map(s -> s.getData()).toArray()));
        assertEquals(0, new BigDecimal(40).compareTo(r.getTotalSubScore()));
        // Shares of the 40 total by deduction type: type "2" is 35 (87.5, shown as 88) and type
        // "3" is 5 (12.5, shown as 13).
        assertEquals("[{\"name\":\"审核扣分\",\"value\":88},{\"name\":\"质检扣分\",\"value\":13}]",
                json(r.getCreditSubCauseAnalyze().getInner()));
        assertEquals("[{\"company\":\"C2\",\"name\":\"Bob\",\"number\":\"U2\",\"rank\":1,\"totalSubScore\":25},"
                + "{\"company\":\"C1\",\"name\":\"Ann\",\"number\":\"U1\",\"rank\":2,\"totalSubScore\":15}]",
                json(r.getEmpoyeeScoreWarn()));
        // Averages 59.5 and 80.4 come out as 60 and 80, ranked from the lowest. C3 is absent, and
        // it has no org relation to 20001.
        assertEquals("[{\"avgScore\":60,\"company\":\"C2\",\"rank\":1},{\"avgScore\":80,\"company\":\"C1\",\"rank\":2}]",
                json(r.getCompanyScoreWarn()));
        // Bill shares of 40: b2 is 25 (62.5) and b1 is 15 (37.5), split into t1 at 10 (25) and t2
        // at 5 (12.5). b2 has no bos_objecttype record and carries no name.
        assertEquals("[{\"child\":[{\"name\":\"t1\",\"value\":62.5}],\"number\":\"b2\",\"value\":62.5},"
                + "{\"child\":[{\"name\":\"t1\",\"value\":25},{\"name\":\"t2\",\"value\":12.5}],\"name\":\"Bill One\","
                + "\"number\":\"b1\",\"value\":37.5}]", json(r.getSubScoreBillType().getInner()));

        // The board job saves each average with the company as its id; the registered type leads it to bos_org.
        MainEntityType avg = new MainEntityType();
        avg.setName("ssc_creditboardavgscore");
        BasedataProp company = new BasedataProp();
        company.setName("company");
        company.setBaseEntityId("bos_org");
        avg.addProperty(company);
        EntityMetadataCache.register(avg);
        save("task_creditfiles", 20701, "company", c2, "creditvalue", 70, "status", "C");
        new FircmDataProcessor().query(new Date());
        // After the job runs, only C2 is listed, at the credit file's value 70; C1 and its earlier
        // 80.4 average no longer appear.
        assertEquals("[{\"avgScore\":70,\"company\":\"C2\",\"rank\":1}]",
                json(board("0", "2024-03-01", "2024-03-31").getCompanyScoreWarn()));
    }

    @Test
    void job11_billPiesCapSubtypesAndTurnEleventhBillIntoOther() {
        DynamicObject h = head(20211, 20001, 20240305, 50);
        // Eleven bills k101 to k111 with scores 1 to 11, plus four one-point entries on k111, give
        // a total of 70.
        for (int i = 11; i >= 1; i--) {
            entry(h, 20600 + i, null, null, i, "4", "k" + (100 + i), "s" + i);
        }
        entry(h, 20700, null, null, 1, "4", "k111", "其它");
        entry(h, 20701, null, null, 1, "4", "k111", "其它");
        entry(h, 20702, null, null, 1, "4", "k111", "s4");
        entry(h, 20703, null, null, 1, "9", "k111", "s5");
        SaveServiceHelper.save(new DynamicObject[]{h});

        // An explicit SSC id is passed here, and no permission record exists in this test.
        CreditBoardDataResult r = board("20001", "2024-03-01", "2024-03-31");

        List<NestedPiesData> inner = r.getSubScoreBillType().getInner();
        assertEquals(11, inner.size());
        // k111 holds 15 of the 70 points: s11 is 11 (15.71), s4 is 1 (1.43), and the other 3
        // points, from two "其它" entries and the type "9" s5 entry, give 4.29.
        assertEquals("[{\"name\":\"s11\",\"value\":15.71},{\"name\":\"s4\",\"value\":1.43},"
                + "{\"name\":\"其它\",\"value\":4.29}]", json(inner.get(0).getChild()));
        // The eleventh bill becomes "其它" with value 100 minus the ten kept shares: 100 − 98.58 =
        // 1.42, where 1/70 on its own would round to 1.43.
        assertEquals("{\"child\":[{\"name\":\"其它\",\"value\":1.42}],\"name\":\"其它\",\"number\":\"k101\",\"value\":1.42}",
                json(inner.get(10)));
        // Type "4" holds 69 of 70 points (98.57, shown as 99); the type "9" point shows up as an
        // empty object.
        assertEquals("[{\"name\":\"撤回申请扣分\",\"value\":99},{}]", json(r.getCreditSubCauseAnalyze().getInner()));
    }

    @Test
    void job11_badDateNoPermissionAndAllOrgPermission() {
        // A slash-separated start date leaves the result unfilled.
        CreditBoardDataResult bad = board("0", "2024/03/01", "2024-03-31");
        assertNull(bad.getSscid());
        assertNull(bad.getSubScoreOrg());

        CreditBoardDataResult none = board("0", "2024-03-01", "2024-03-31");
        assertEquals("[]", json(none.getSscid()));
        assertNull(none.getSubScoreTendency());

        save("bos_org", 20002, "name", "SSC B", "fisscc", "1");
        save("bos_org", 20003, "name", "Plain", "fisscc", "0");
        // With allorg, only orgs whose fisscc is "1" are offered, so SSC B appears and Plain does
        // not.
        save("perm_userorg", 20802, "user", 20901L, "appid", "som", "entitynum", "ssc_creditboard",
                "permitem", "47150e89000000ac", "allorg", true);
        CreditBoardDataResult all = board("0", "2024-03-01", "2024-03-31");
        assertEquals("[{\"title\":\"SSC B\",\"value\":\"20002\"}]", json(all.getSscid()));
        assertEquals(0, all.getCompletedTaskNum());
        assertEquals("[]", json(all.getCompanyScoreWarn()));
        assertEquals("[]", json(all.getSubScoreBillType().getInner()));
    }

    /**
     * Saves an org relation with id 0 and the given view types on both ends.
     */
    static void rel(long from, long to, String fromView, String toView) {
        save("bos_org_orgrelation", 0, "fromorg", from, "toorg", to, "fromviewtype", fromView, "toviewtype", toView);
    }

    /**
     * Saves the admin-org pattern. A nonzero parent also adds a structure row under view 21901
     * with its long number, and a non-null duty adds a duty row.
     */
    static void org(long id, String number, long pattern, long parent, String longNumber, String duty) {
        save("bos_adminorg", id, "orgpattern", pattern);
        if (parent != 0) {
            save("bos_org_structure", 0, "view", 21901L, "org", obj("bos_org", id, "number", number, "enable", true),
                    "parent", parent, "isfreeze", false, "longnumber", longNumber);
        }
        if (duty != null) {
            save("bos_org_duty", 0, "org", id, "duty", duty);
        }
    }

    @Test
    void job12_collectAllShowOrgPrunesAccountingSubordinates() {
        save("bos_org_viewschema", 21901, "number", "01");
        // Relations traced: 21011 and 21012 point at 21001; 21021 and 21022 point at those two;
        // 21034 points at 21044, which has duty "10".
        rel(21011, 21001, "10", "12");
        rel(21012, 21001, "10", "12");
        rel(21021, 21011, "01", "10");
        rel(21022, 21012, "01", "10");
        rel(21034, 21044, "01", "15");
        save("bos_org_duty", 0, "org", 21044L, "duty", "10");
        org(21011, "a1", 1, 0, null, "01");
        org(21021, "d1", 2, 0, null, null);
        org(21022, "d2", 3, 0, null, null);
        org(21031, "e1", 6, 21011, "a1!e1", null);
        org(21032, "e2", 1, 21011, "a1!e2", "10");
        org(21033, "e3", 7, 21032, "a1!e2!e3", null);
        org(21034, "e4", 8, 21011, "a1!e4", null);

        Set<Long> show = new HashSet<>();
        CreditServiceHelper.collectAllShowOrg(21001L, show);
        // Only 21011, its related 21021 and its structure child 21031 are expected. 21032 (duty
        // "10"), its child 21033, 21034, 21012 and 21022 are left out.
        assertEquals(new HashSet<>(Arrays.asList(21011L, 21021L, 21031L)), show);

        // The collector adds to the set it is given, and an unknown org id leaves the set's
        // contents unchanged.
        Set<Long> kept = new HashSet<>(Arrays.asList(1L));
        CreditServiceHelper.collectAllShowOrg(29999L, kept);
        assertEquals(new HashSet<>(Arrays.asList(1L)), kept);
    }

    static void arg(long id, String status, String enable, String bill) {
        save("fircm_creditarg", id, "status", status, "enable", enable,
                "bizbill", obj("bos_entityobject", id + 100, "number", bill), "appobj", "applier");
    }

    @Test
    void job13_creditArgsAndApplicantsOfBills() {
        // Only 22001 is both status "C" and enable "1"; 22002 has status "D" and 22003 has enable
        // "0".
        arg(22001, "C", "1", "er_bill");
        arg(22002, "D", "1", "x_deleted");
        arg(22003, "C", "0", "x_off");
        save("er_bill", 22201, "applier", obj("bos_user", 22901, "name", "Ann"));
        save("er_bill", 22202);

        assertEquals("[er_bill]", CreditServiceHelper.queryEnableFircmCreditArg().toString());
        assertEquals("{er_bill=applier}", CreditServiceHelper.queryAllEnableCreditAppObj().toString());
        Set<String> ids = new TreeSet<>(Arrays.asList("22201", "22202", "abc", "22999"));
        // "22202" has no applier and maps to -1, while the unparsable "abc" and the unsaved
        // "22999" get no entry.
        assertEquals("{22201=22901, 22202=-1}",
                new TreeMap<>(CreditServiceHelper.batchQueryAppObjIds("er_bill", ids, "applier")).toString());

        DeleteServiceHelper.delete("fircm_creditarg", null);
        assertEquals(0, CreditServiceHelper.queryEnableFircmCreditArg().size());
        assertEquals(0, CreditServiceHelper.queryAllEnableCreditAppObj().size());
    }
}
