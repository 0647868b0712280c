/*
 * Turns multi-language JSON text, an object keyed by language, into one display string, or copies
 * its entries into an OrmLocaleValue. It also builds a task subject description from a
 * task_tasksubject record. The string overloads all funnel into the language-code version, taking
 * the language from the current request or from a user's language setting. The subject builder
 * joins each rule entry's pretext, bill-field caption and posttext with hyphens, then trims and
 * caps the result.
 */
package kd.ssc.task.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;

public class TaskMultiLangHelper {
    public static String getStringByMultiLangJsonOrDefault(String multiLangJson) {
        return getStringByMultiLangJsonOrDefault(multiLangJson, RequestContext.get().getLang().name());
    }

    public static String getStringByMultiLangJsonOrDefault(String multiLangJson, Long userId) {
        return getStringByMultiLangJsonOrDefault(multiLangJson, InteServiceHelper.getUserLang(userId).getNumber());
    }


    /**
     * Fallback order is the requested language, then the "GLang" entry, then the first non-empty
     * value in the object's iteration order. Empty input is returned unchanged, and text that
     * fails to parse as JSON comes back as-is. For example, {"en_US":"","zh_CN":"任务"} with lang
     * en_US gives an empty result, finds no GLang and returns "任务". A GLang key that is present
     * but empty still wins, so the result becomes "".
     */
    public static String getStringByMultiLangJsonOrDefault(String multiLangJson, String lang) {
        String result = multiLangJson;

        //如果为空则直接返回
        if (StringUtils.isNotEmpty(multiLangJson)) {
            JSONObject jsonObject;

            try {
                jsonObject = JSON.parseObject(multiLangJson);
            } catch (JSONException e) {
                return multiLangJson;
            }
            if (jsonObject != null && !jsonObject.isEmpty()) {
                result = jsonObject.getString(lang);
                //如果没有取到当前语言，则优先去GLang，其次选择第一个值
                if (StringUtils.isEmpty(result)) {
                    if (jsonObject.containsKey("GLang")) {
                        result = jsonObject.getString("GLang");
                    }
                    else {
                        result = jsonObject.values().stream().filter(obj -> obj != null && StringUtils.isNotEmpty(obj.toString())).findFirst().map(Object::toString).orElse(result);
                    }
                }
            }
        }
        // The result can be null when the resolved key maps to null or no value is non-empty.
        // Callers therefore get "" instead of null.
        return result == null ? "" : result;
    }

    /**
     * 根据多语言设置LocaleValue
     */
    public static OrmLocaleValue setLocaleValueByMultiLangJson(String multiLangJson, OrmLocaleValue value) {
        //如果为空则直接返回
        if (StringUtils.isNotEmpty(multiLangJson)&&null!=value) {
            // Each JSON key is written as a language item. Parse failures fall back to storing the
            // raw text under the current request language.
            JSONObject jsonObject;
            try {
                jsonObject = JSON.parseObject(multiLangJson);
            } catch (JSONException e) {
                value.setItem(RequestContext.get().getLang().name(), multiLangJson);
                return value;
            }
            if (jsonObject != null && !jsonObject.isEmpty()) {
                jsonObject.forEach((k, v)-> {
                    // Null JSON values are stored as null items, not as the string "null".
                    value.setItem(k, v==null?null:v.toString());
                });
            }
        }
        return value;
    }

    /**
     * Fills the current request language's item with the value's own string form only when that
     * item is empty. Existing entries are left untouched, and a null value passes through.
     */
    public static OrmLocaleValue setLocaleValueDefault(OrmLocaleValue value) {
        String lang = RequestContext.get().getLang().name();
        if (null!=value&&StringUtils.isEmpty(value.get(lang))) {
            value.setItem(lang, value.toString());
        }
        return value;
    }

    /**
     * Returns null for a null or zero id, an empty entity number, or a subject record that cannot
     * be loaded. Otherwise it returns the assembled text, which may be empty.
     */
    public static String getTaskSubjectRemarkByMulLang(Long taskSubjectId, String entityNumber) {

        if (taskSubjectId == null || taskSubjectId == 0 || StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        //单据字段等信息
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(mainEntityType, false);

        // Maps each filter field's full name to its caption as resolved by LocaleString. This lets
        // each rule's billfield look up a readable label.
        Map<String, String> fieldCaptionMap = new HashMap<>(filterFields.size());

        for (FilterField filterField : filterFields) {
            String fullFieldName = filterField.getFullFieldName();
            LocaleString caption = new LocaleString();
            caption.setLocaleValue(filterField.getFullFieldCaption());
            fieldCaptionMap.put(fullFieldName, caption.getLocaleValue());
        }


        DynamicObject taskSubjectDyo = BusinessDataServiceHelper.loadSingleFromCache(taskSubjectId, "task_tasksubject");
        if (null == taskSubjectDyo) {
            return null;
        }
        //规则列表
        DynamicObjectCollection rules = taskSubjectDyo.getDynamicObjectCollection("entryentity");
        StringBuilder subjectBuilder = new StringBuilder();
        // The hyphen is added before every rule but the first, even if that rule adds nothing. For
        // example, rules (pretext "A", caption "Amount") and (no texts, unknown field) give
        // "AAmount-".
        for (int i = 0; i < rules.size(); i++) {
            DynamicObject ruleDyo = rules.get(i);
            if (i != 0) {
                subjectBuilder.append('-');
            }

            String pretext = ruleDyo.getString("pretext");
            String postText = ruleDyo.getString("posttext");
            if (StringUtils.isNotEmpty(pretext)) {
                subjectBuilder.append(pretext);
            }
            //获取描述字段
            String fieldNumber = ruleDyo.getString("billfield");
            String fieldName = fieldCaptionMap.get(fieldNumber);
            if (StringUtils.isNotEmpty(fieldName)) {
                subjectBuilder.append(fieldName);
            }
            if (StringUtils.isNotEmpty(postText)) {
                subjectBuilder.append(postText);
            }
        }
        String taskSubjectStr = subjectBuilder.toString();
        // Only one trailing hyphen is removed, so "AAmount-" becomes "AAmount". Two empty trailing
        // rules would leave "X-".
        if (taskSubjectStr.endsWith("-")) {
            taskSubjectStr = taskSubjectStr.substring(0, taskSubjectStr.length() - 1);
        }
        // Caps the subject at 255 characters by plain truncation.
        return taskSubjectStr.length() > 255 ? taskSubjectStr.substring(0, 255) : taskSubjectStr;
    }
}
