/*
 * Finds organizations related to a service center. It can return the upstream orgs that relate to
 * the center, either through the org service or read directly from bos_org_orgrelation. Those orgs
 * can be narrowed to the ones matching the center's configured duty scope, and the reverse lookup
 * finds the centers a business org relates to. The duty-scope filter combines getFromOrgList with
 * DutyManageDataHelper.querySSCDutyScope.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgRelationQueryHelper {

    /**
     * Relation type id used by loadOrgRelationFromDb to select relation rows of one type.
     */
    public final static Long UNIT2SSC_RELATION_TYPE_ID = 1977681855570258944L;

    public final static String ENTITY_ORGRELATION = "bos_org_orgrelation";

    /**
     * Same query as the two-argument overload with includeSelf fixed to true.
     */
    public static List<Long> getFromOrgList(long sscOrgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(sscOrgId);
        param.setToViewType("12");
        param.setDirectViewType("fromorg");
        param.setIncludeSelf(true);
        return OrgUnitServiceHelper.getBizRelationOrgIds(param);
    }

    public static List<Long> getFromOrgList(long sscOrgId, boolean includeSelf) {
        //参数决定是否返回服务中心自己
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(sscOrgId);
        param.setToViewType("12");
        param.setDirectViewType("fromorg");
        param.setIncludeSelf(includeSelf);
        return OrgUnitServiceHelper.getBizRelationOrgIds(param);
    }

    /**
     * 直接取得服务中心上游组织列表
     * @param sscOrgId 服务中心ID
     * @return 服务中心上游组织列表
     */
    public static List<Long> loadOrgRelationFromDb(Long sscOrgId) {
        if (sscOrgId == null || sscOrgId == 0) {
            return null;
        }

        // Both filters must hold, so only relations of this type ending at the center are read;
        // several rows may name the same fromorg, which distinct below collapses.
        QFilter reFilter = new QFilter("typerelation", QCP.equals, UNIT2SSC_RELATION_TYPE_ID);
        QFilter filter = new QFilter("toorg", QCP.equals, sscOrgId);
        QFilter[] filters = new QFilter[] { reFilter, filter };
        DynamicObjectCollection relationCol = QueryServiceHelper.query(ENTITY_ORGRELATION, "id,fromorg", filters);
        // Returns null rather than an empty list when nothing matches, the same as for a null or 0
        // id.
        if (relationCol == null || relationCol.size() < 1) {
            return null;
        }
        return relationCol.stream().map(r -> r.getLong("fromorg")).distinct().collect(Collectors.toList());

    }

    /**
     * 根据服务中心可处理业务组织配置和上游组织信息，取服务中心可处理的上游组织列表
     * @param sscOrgId 服务中心ID
     * @param includeSelf 是否包含服务中心自己
     * @return 服务中心可处理的上游组织列表
     */
    public static List<Long> getFromOrgListFilterDutyScope(long sscOrgId, boolean includeSelf) {
        // With no duty scope configured, the unfiltered list is returned as is.
        List<Long> orgIds = getFromOrgList(sscOrgId, includeSelf);
        List<String> dutyScope = DutyManageDataHelper.querySSCDutyScope(sscOrgId);
        if(dutyScope == null) {
            return orgIds;
        }

        // unmatchedOrgIds starts as every org, and each duty type removes the orgs the org service
        // reports for it, so an org is kept if it matches any one type. Example: orgs [1,2,3],
        // scope [A,B], A matches 1, B matches 3, leaving unmatched [2] and result [1,3].
        List<Long> unmatchedOrgIds = new ArrayList<>(orgIds);
        for(String dutyType : dutyScope) {
            // Once every org has matched some duty type, the loop stops early and the full list is
            // returned.
            if(unmatchedOrgIds.size() == 0) {
                return orgIds;
            }

            unmatchedOrgIds.removeAll(OrgUnitServiceHelper.filterOrgDuty(unmatchedOrgIds, dutyType));
        }
        // Removes the orgs that matched no duty type from the list obtained from the service and
        // returns that same list.
        orgIds.removeAll(unmatchedOrgIds);

        return orgIds;
    }

    /**
     * Reverse direction: the orgs this business org points to with the same view type, excluding
     * the org itself.
     */
    public static List<Long> getToSSCList(long bizOrgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(bizOrgId);
        param.setToViewType("12");
        param.setDirectViewType("toorg");
        param.setIncludeSelf(false);
        return OrgUnitServiceHelper.getBizRelationOrgIds(param);
    }

}
