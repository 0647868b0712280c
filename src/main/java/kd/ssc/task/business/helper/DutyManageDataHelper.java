/*
 * Reads service-center settings from ssc_dutymanage, keyed by sscorg. It returns the business type
 * for one center or for many at once. It also returns the duty scope, which is stored as a
 * comma-separated multi-select value and split into a list by getMulComboValueList.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class DutyManageDataHelper {

    /**
     * 根据SSCID 查询服务中心业务类型
     * @param sscOrgId  服务中心ID
     * @return 服务中心业务类型，未配置时返回"1"
     */
    public static String getSSCType(long sscOrgId) {
        QFilter idFilter = new QFilter("sscorg", QCP.equals, sscOrgId);
        DynamicObject dyn = QueryServiceHelper.queryOne("ssc_dutymanage", "sscbusinesstype", idFilter.toArray());
        // When no row exists the default "1" is returned; a row whose sscbusinesstype is empty is
        // returned as stored.
        return dyn == null ? "1" : dyn.getString("sscbusinesstype");
    }

    /**
     * 根据SSCID list 批量查询服务中心业务类型
     * @param sscIdList  服务中心ID LIST
     * @return 服务中心ID与业务类型的映射
     */
    public static Map<Long, String> getSSCTypeByBatch(List<Long> sscIdList) {
        // Centers without a row are simply absent from the map; if two rows share an sscorg, the
        // one iterated last wins.
        Map<Long, String> sscTypeMap = new HashMap<>(8);
        if (CollectionUtils.isNotEmpty(sscIdList)) {

            QFilter idFilter = new QFilter("sscorg", QCP.in, sscIdList);
            DynamicObjectCollection sscDutyDoList = QueryServiceHelper.query("ssc_dutymanage", "sscorg, sscbusinesstype", idFilter.toArray());
            for (DynamicObject sscDuty : sscDutyDoList) {
                Long sscOrgId = sscDuty.getLong("sscorg");
                String sscType = sscDuty.getString("sscbusinesstype");
                sscTypeMap.put(sscOrgId, sscType);
            }
        }

        return sscTypeMap;
    }

    /**
     * 查询服务中心可处理的业务职能范围，未配置时返回null
     */
    public static List<String> querySSCDutyScope(long sscId) {
        // Ids below 1 return null before any query, the same result as a center with no
        // configuration.
        if(sscId < 1) {
            return null;
        }

        QFilter filter = new QFilter("sscorg", QCP.equals, sscId);

        DynamicObject dyn = QueryServiceHelper.queryOne("ssc_dutymanage", "sscdutyscope", filter.toArray());
        if(dyn == null) {
            return null;
        }

        return getMulComboValueList(dyn.getString("sscdutyscope"));
    }

    /**
     * 将逗号分隔的多选值拆分为列表，忽略空项
     */
    public static List<String> getMulComboValueList(String valueStr) {
        if(StringUtils.isEmpty(valueStr)) {
            return null;
        }

        // Empty items are dropped, e.g. ",A,,B" gives ["A","B"]; a string of only commas yields an
        // empty list, not null, while an empty string yields null.
        String[] valueArr = valueStr.split(",");
        List<String> valueList = new ArrayList<>(valueArr.length);
        for(String v : valueArr) {
            if(!StringUtils.isEmpty(v)) {
                valueList.add(v);
            }
        }

        return valueList;
    }
}
