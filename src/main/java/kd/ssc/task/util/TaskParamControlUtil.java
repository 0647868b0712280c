/*
 * Reads one SSC parameter value by number from task_sscparam.
 */
package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 共享中心参数
 *
 */
public class TaskParamControlUtil {

    /**
     * @param key 参数编码
     * @return 参数值，未设置时为空串
     */
    public static String querySscParam(String key) {
        // Only the value field is fetched; queryOne returns null when no row has this number.
        DynamicObject param = QueryServiceHelper.queryOne("task_sscparam", "value", new QFilter[]{new QFilter("number", "=", key)});
        // StringUtils.defaultString turns a null value into "", so a missing row and an empty
        // value look the same to callers.
        return param == null ? "" : StringUtils.defaultString(param.getString("value"));
    }
}
