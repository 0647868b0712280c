// Stand-in for the AI knowledge service: keeps its questions in memory by area and subject.
package kd.ssc.smartcs.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class AIMetaDataSynchrnizedUtil {

    private static final Map<Long, Map<Long, Set<Long>>> QUESTIONS = new HashMap<>();

    /** The host part puts a question of an area and subject in. */
    public static synchronized void addQuestion(Long areaId, Long subjectId, Long questionId) {
        QUESTIONS.computeIfAbsent(areaId, k -> new HashMap<>()).computeIfAbsent(subjectId, k -> new HashSet<>()).add(questionId);
    }

    public static synchronized boolean hasQuestion(Long areaId, Long subjectId, Long questionId) {
        Set<Long> questions = QUESTIONS.getOrDefault(areaId, new HashMap<>()).get(subjectId);
        return questions != null && questions.contains(questionId);
    }

    /** Removes the questions; nothing is removed when the area, the subject or any question is unknown. */
    public static synchronized void deleteQuestionForBatching(Long areaId, Long subjectId, List<Long> questionIds) {
        Map<Long, Set<Long>> subjects = QUESTIONS.get(areaId);
        if (subjects == null) {
            throw new KDException(new ErrorCode("ai.area", "Unknown knowledge area: " + areaId));
        }
        Set<Long> questions = subjects.get(subjectId);
        if (questions == null) {
            throw new KDException(new ErrorCode("ai.subject", "Unknown knowledge subject: " + subjectId));
        }
        for (Long questionId : questionIds) {
            if (!questions.contains(questionId)) {
                throw new KDException(new ErrorCode("ai.question", "Unknown knowledge question: " + questionId));
            }
        }
        questions.removeAll(questionIds);
    }
}
