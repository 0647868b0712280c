/*
 * Reads the data the board jobs need from som_task_ssc and task_workgroup. getSscCurDyo returns
 * one record per requested period of an SSC, reusing a saved record where one exists and building
 * a new, unsaved one otherwise. Callers fill in counts and save the records themselves, as the
 * query processors do.
 */
package kd.ssc.task.business.boardv2.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.util.DateUtil;

/**
 * 看板数据读取
 *
 */
public class DataHelper {

    private static final String SSC_ENTITY = "som_task_ssc";

    /**
     * 共享中心的工作组（含人员组分录），KEY.工作组ID
     */
    public static Map<Object, DynamicObject> getWorkGroupFromCache(long sscId) {
        // loadFromCache returns the work groups keyed by id, each with only its name and
        // user-group entry rows loaded.
        return BusinessDataServiceHelper.loadFromCache("task_workgroup", "id,name,entryentity.usergroup",
                new QFilter[]{new QFilter("sscid", "=", sscId)});
    }

    /**
     * 共享中心当日（"1"）或当月（"2"）的看板记录
     */
    public static DynamicObject getSscCurDyo(long sscId, String timeDim) {
        // Any timeDim other than "1" takes the month form, e.g. "2" gives a yyyy-MM string for the
        // current month.
        String date = DateUtil.format(new Date(), "1".equals(timeDim) ? "yyyy-MM-dd" : "yyyy-MM");
        // A one-date list always yields a one-element result, so get(0) cannot fail.
        return getSscCurDyo(sscId, Collections.singletonList(date), timeDim).get(0);
    }

    /**
     * 共享中心各期间的看板记录，已保存的读出，未保存的新建，顺序同 dates
     */
    public static List<DynamicObject> getSscCurDyo(long sscId, List<String> dates, String timeDim) {
        QFilter[] filters = {new QFilter("sscid", "=", sscId), new QFilter("timedim", "=", timeDim),
                new QFilter("date", "in", dates)};
        Map<String, DynamicObject> saved = new HashMap<>(dates.size());
        // Only the key fields are loaded; if two saved records share a date, the later one put
        // into the map replaces the earlier.
        for (DynamicObject dyo : BusinessDataServiceHelper.load(SSC_ENTITY, "id,sscid,timedim,date", filters)) {
            saved.put(dyo.getString("date"), dyo);
        }
        List<DynamicObject> result = new ArrayList<>(dates.size());
        // The result follows the order of dates; a repeated date returns the same object twice.
        for (String date : dates) {
            DynamicObject dyo = saved.get(date);
            // The new object is not saved here, so the period only gets a record once the caller
            // saves it.
            if (dyo == null) {
                dyo = BusinessDataServiceHelper.newDynamicObject(SSC_ENTITY);
                dyo.set("sscid", sscId);
                dyo.set("timedim", timeDim);
                dyo.set("date", date);
            }
            result.add(dyo);
        }
        return result;
    }
}
