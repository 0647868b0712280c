/*
 * Exercises KnowledgeServiceHandler.deleteById against knowledge records saved through the service
 * helpers and against t_tk_scs_detail, which is read by direct SQL on the "ssc" route. setUp
 * empties both stores and saves categories 30001 (subject AI id 801) and 30009 (subject AI id 0),
 * which later questions use as their groups. Each test then saves questions with chosen AI ids and
 * checks one of two outcomes: a delete that removes the AI question and the detail row, or a
 * refusal whose message is compared while the detail row count stays the same.
 */
package kd.ssc.task.business.handler;

import static kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.*;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.*;

class KnowledgeServiceHandlerJobTest {

    private static final String E = "som_knowledge_info";

    @BeforeEach
    void setUp() {
        // Both stores are emptied first so that rows() counts only what the current test saves.
        DeleteServiceHelper.delete(E, null);
        DB.execute(DBRoute.of("ssc"), "delete from t_tk_scs_detail");
        save(30001, true, 0, 0, 801, 0);
        save(30009, true, 0, 0, 0, 0);
    }

    /** A knowledge row, put in once (the stand-in writes its t_tk_scs_detail row); areaAi < 0 makes it not robot-used. */
    private static void save(long id, boolean subject, long areaAi, long group, long subjectAi, long questionAi) {
        DynamicObject area = new DynamicObject();
        area.set("aiareaid", areaAi);
        DynamicObject k = BusinessDataServiceHelper.newDynamicObject(E);
        k.set("id", id);
        k.set("subject", subject);
        // Only non-category records with an area AI id of zero or more are robot-used; save(30007,
        // false, -1, ...) gives false.
        k.set("rebortuse", !subject && areaAi >= 0);
        k.set("area", area);
        // The group is loaded by id from the same entity, so a question's category has to be saved
        // before the question, as setUp does for 30001.
        k.set("group", BusinessDataServiceHelper.loadSingleFromCache(group, E));
        k.set("aisubjectid", subjectAi);
        k.set("aiquestionid", questionAi);
        SaveServiceHelper.save(new DynamicObject[]{k});
    }

    private static long rows(long id) {
        // Counts the detail rows for one fid; try-with-resources closes the DataSet even if the
        // assertion fails.
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("ssc"), "select count(*) c from t_tk_scs_detail where fid = ?", id)) {
            return ds.next().getLong("c");
        }
    }

    /** Message of the refused delete; the detail rows stay as they were. */
    private static String refused(long id) {
        // Comparing the count before and after the thrown exception shows that a refused delete
        // leaves the detail rows untouched.
        long before = rows(id);
        String msg = assertThrows(KDException.class, () -> KnowledgeServiceHandler.deleteById(id)).getMessage();
        assertEquals(before, rows(id));
        return msg;
    }

    @Test
    void job10_deletesAiQuestionThenDetailRow() {
        // Area 701, group 30001 (subject 801) and question 901 form the same triple that
        // addQuestion registers, so the delete finds that AI question.
        save(30002, false, 701, 30001, 0, 901);
        addQuestion(701L, 801L, 901L);
        KnowledgeServiceHandler.deleteById(30002L);
        assertFalse(hasQuestion(701L, 801L, 901L));
        assertEquals(0, rows(30002));
        assertEquals(1, rows(30001));
        // Once its record is gone, deleting the same id again is refused with the missing-record
        // message.
        assertEquals("知识问答不存在或者被删除，请联系管理员。", refused(30002));
    }

    @Test
    void categoriesMissingRecordsAndMissingAiIdsAreRefused() {
        assertEquals("不能删除知识类目。", refused(30001));
        assertEquals("知识问答不存在或者被删除，请联系管理员。", refused(39999));
        // Refusal order traced: 30003 has area AI 0; 30004's group 30009 has subject AI 0; 30005
        // has question AI 0; 30006 uses area 702, for which no AI question exists.
        save(30003, false, 0, 30001, 0, 903);
        assertEquals("知识领域id(AI)不存在，请联系管理员。", refused(30003));
        save(30004, false, 701, 30009, 0, 904);
        assertEquals("知识类目id(AI)不存在，请联系管理员。", refused(30004));
        save(30005, false, 701, 30001, 0, 0);
        assertEquals("知识问答id(AI)不存在，请联系管理员。", refused(30005));
        save(30006, false, 702, 30001, 0, 906);
        assertEquals("知识问答删除失败，请联系管理员。", refused(30006));
        addQuestion(701L, 801L, 907L);
        // Area -1 makes 30007 not robot-used, so only its record and detail row go and AI question
        // 907 stays.
        save(30007, false, -1, 0, 0, 907);
        KnowledgeServiceHandler.deleteById(30007L);
        assertEquals(0, rows(30007));
        assertTrue(hasQuestion(701L, 801L, 907L));
    }
}
