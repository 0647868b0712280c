/*
 * Deletes a knowledge question record. It loads the record from som_knowledge_info and refuses the
 * delete when the record is flagged as a subject. When the robot-use flag is set, it resolves the
 * AI-side area, subject and question ids, then deletes the question on the AI side before deleting
 * the row from t_tk_scs_detail by SQL. Each lookup helper throws a KDException with a localized
 * failure message when its record or id is missing, so a robot-use record is never removed locally
 * unless all three AI ids resolve. A KDException raised during the two deletions is logged and
 * replaced by a generic failure.
 */
package kd.ssc.task.business.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.ssc.mircoservice.result.BaseErrorCode;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;

public class KnowledgeServiceHandler {

    private static Log logger = LogFactory.getLog(KnowledgeServiceHandler.class);

    /**
     * 根据ID删除知识记录（已同步机器人转网页的智能客服的知识问答先删除AI系统的知识问答，再删除网页的知识问答)
     *
     * @param knowledgeId ID
     */
    public static void deleteById(Long knowledgeId) {
        //查询知识问答
        DynamicObject knowledge = queryKnowledgeById(knowledgeId);
        //知识类目不允许被删除
        canNotBeSubjectValidation(knowledge);
        // The three AI ids stay 0 for a record without robot use, and in that case they are never
        // sent to the AI side.
        Long aiAreaId = 0L;
        Long aiSubjectId = 0L;
        Long aiQuestionId = 0L;

        Boolean isRebortUse = knowledge.getBoolean("rebortuse");
        // All three AI ids are resolved, and any missing one throws, before anything is deleted,
        // so a failed lookup leaves both the AI data and the local row untouched.
        if (isRebortUse) {
            //获取知识领域AIid
            aiAreaId = getAIAreaId(knowledge);
            // 获取知识类目AIid
            aiSubjectId = getAISubjectId(knowledge.getLong("group"));
            //查询知识问答AIid
            aiQuestionId = getAIQuestionId(knowledge);
        }
        // The AI batch delete takes a list, so the single question id is wrapped in a one-element
        // list; for a non-robot record it holds 0 but is not used.
        List<Long> questionIdList = new ArrayList<>();
        questionIdList.add(aiQuestionId);
        // The AI deletion runs first, so if it throws, the local row stays in place. Only
        // KDException is caught here, and the caller sees the generic message while the original
        // stack trace goes only to the log.
        try {
            //删除ai端知识
            if (isRebortUse) {
                AIMetaDataSynchrnizedUtil.deleteQuestionForBatching(aiAreaId, aiSubjectId, questionIdList);
            }
            //删除网页上知识
            deleteKnowledgeBySql(knowledgeId);
        } catch (KDException e) {
            logError("deleteById occur exception, knowledgeId:" + knowledgeId + ",exception:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("知识问答删除失败，请联系管理员。", "KnowledgeServiceHandler_1", "ssc-task-business"));
            throw new KDException(code);
        }
    }

    /**
     * 查询AI的知识领域id，如果为空报错
     *
     * @param knowledge 知识问答
     * @return 知识领域id
     */
    private static Long getAIAreaId(DynamicObject knowledge) {
        // The dotted path reads the aiareaid of the linked area, which queryKnowledgeById selected
        // for this purpose; null and 0 both count as missing.
        Long aiAreaId = knowledge.getLong("area.aiareaid");
        if (isNullOrZero(aiAreaId)) {
            ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("知识领域id(AI)不存在，请联系管理员。", "KnowledgeServiceHandler_2", "ssc-task-business"));
            throw new KDException(code);
        }
        return aiAreaId;
    }

    /**
     * 查询AI的知识问答id，如果为空报错
     *
     * @param knowledge 知识问答
     * @return 知识问答id
     */
    private static Long getAIQuestionId(DynamicObject knowledge) {
        // Null and 0 are both treated as "no AI question", which stops the whole deletion with an
        // error.
        Long aiQuestionId = knowledge.getLong("aiquestionid");
        if (isNullOrZero(aiQuestionId)) {
            ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("知识问答id(AI)不存在，请联系管理员。", "KnowledgeServiceHandler_4", "ssc-task-business"));
            throw new KDException(code);
        }
        return aiQuestionId;
    }


    /**
     * 知识类目不允许被删除
     *
     * @param knowledge 知识问答
     */
    private static void canNotBeSubjectValidation(DynamicObject knowledge) {
        // A record flagged as a subject is rejected before any AI lookups or deletes happen.
        Boolean isSubject = knowledge.getBoolean("subject");
        if (isSubject) {
            ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("不能删除知识类目。", "KnowledgeServiceHandler_5", "ssc-task-business"));
            throw new KDException(code);
        }
    }

    /**
     * 查询知识问答记录
     *
     * @param knowledgeId 知识问答id
     * @return 知识问答
     */
    private static DynamicObject queryKnowledgeById(Long knowledgeId) {
        // Lists the fields the callers read from the returned object; the subject's aisubjectid is
        // not taken from here but queried again from the group record.
        final String queryFields = "area.aiareaid, rebortuse, group, subject, aisubjectid, aiquestionid";
        QFilter qFilter = new QFilter("id", "=", knowledgeId);
        DynamicObject knowledge = QueryServiceHelper.queryOne("som_knowledge_info", queryFields, new QFilter[]{qFilter});
        if (knowledge == null) {
            ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("知识问答不存在或者被删除，请联系管理员。", "KnowledgeServiceHandler_0", "ssc-task-business"));
            throw new KDException(code);
        }
        return knowledge;
    }

    /**
     * 查询知识类目的AIsubjectId,如果不为空则返回，如果为空抛出异常
     *
     * @param subjectId 知识类目id
     * @return 知识类目的AIid
     */
    private static Long getAISubjectId(Long subjectId) {
        // The question's group id is used to load the subject record from the same entity; a
        // missing subject row and a zero aisubjectid both lead to the exception below.
        DynamicObject subject = QueryServiceHelper.queryOne("som_knowledge_info", "aisubjectid", new QFilter[]{new QFilter("id", "=", subjectId)});
        if (subject != null && subject.getLong("aisubjectid") != 0) {
            return subject.getLong("aisubjectid");
        }
        ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("知识类目id(AI)不存在，请联系管理员。", "KnowledgeServiceHandler_3", "ssc-task-business"));
        throw new KDException(code);
    }



    /**
     * 删除知识问答
     *
     * @param knowledgeId 知识问答id
     */
    private static void deleteKnowledgeBySql(Long knowledgeId) {
        // A null or 0 id returns without touching the database.
        if (knowledgeId == null || knowledgeId == 0) {
            return;
        }
        String sql = "DELETE FROM t_tk_scs_detail" + " WHERE fid = ?";
        Object[] params = new Object[]{knowledgeId};
        // Runs on the ssc route with a bound parameter, deleting only the row whose fid equals the
        // knowledge id.
        DB.execute(DBRoute.of("ssc"), sql, params);
    }

    /**
     * Public helper for the null-or-zero check, e.g. null gives true, 0 gives true, 5 gives false.
     */
    public static boolean isNullOrZero(Long longValue) {
        return (longValue == null || longValue == 0);
    }


    /**
     * The message is already built by the caller, stack trace included, before this level check
     * runs.
     */
    private static void logError(String errorLog) {
        if (logger.isErrorEnabled()) {
            logger.error(errorLog);
        }
    }
}
