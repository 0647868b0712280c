// Stand-in for the host platform (kd.bos): the org service, answering from relation, duty and structure rows of the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows read: "bos_org_orgrelation" (fromorg, toorg, fromviewtype, toviewtype; an admin org assigned to a
 * business unit is a relation from view type "01"), "bos_org_duty" (org, duty) and "bos_org_structure"
 * (view = a "bos_org_viewschema" row or its id, org, parent).
 */
public class OrgUnitServiceHelper {

    private static final String RELATION = "bos_org_orgrelation";
    private static final String ADMIN_VIEW = "01";

    /** Orgs related to the given org(s) in the asked direction and view types, the given ones first if includeSelf. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        List<Long> orgIds = param.getOrgIds() != null ? param.getOrgIds() : Collections.singletonList(param.getOrgId());
        boolean wantFrom = "fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(wantFrom ? "toorg" : "fromorg", "in", orgIds);
        if (param.getFromViewType() != null) {
            filter = filter.and("fromviewtype", "=", param.getFromViewType());
        }
        if (param.getToViewType() != null) {
            filter = filter.and("toviewtype", "=", param.getToViewType());
        }
        Set<Long> result = new LinkedHashSet<>();
        if (param.isIncludeSelf()) {
            result.addAll(orgIds);
        }
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "fromorg,toorg", filter.toArray())) {
            result.add(row.getLong(wantFrom ? "fromorg" : "toorg"));
        }
        return new ArrayList<>(result);
    }

    /** The given orgs that hold the duty, in the given order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        QFilter filter = new QFilter("org", "in", orgIds).and("duty", "=", duty);
        Set<Long> withDuty = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_duty", "org", filter.toArray())) {
            withDuty.add(row.getLong("org"));
        }
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (withDuty.contains(orgId) && !result.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * isBizUnit true: the admin orgs assigned to the given business units; false: the business units
     * assigned to the given admin orgs.
     */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isBizUnit) {
        Set<Long> result = new LinkedHashSet<>();
        for (Set<Long> related : getAdminOrgRelationMap(orgIds, isBizUnit).values()) {
            result.addAll(related);
        }
        return new ArrayList<>(result);
    }

    /** Each given org with the orgs assigned to it (see getAdminOrgRelation). */
    public static Map<Long, Set<Long>> getAdminOrgRelationMap(List<Long> orgIds, boolean isBizUnit) {
        String given = isBizUnit ? "toorg" : "fromorg";
        String other = isBizUnit ? "fromorg" : "toorg";
        QFilter filter = new QFilter(given, "in", orgIds).and("fromviewtype", "=", ADMIN_VIEW);
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "fromorg,toorg", filter.toArray())) {
            result.computeIfAbsent(row.getLong(given), k -> new LinkedHashSet<>()).add(row.getLong(other));
        }
        return result;
    }

    /** All orgs below the given ones in the view, the given ones too if includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        for (List<Long> subs : getAllSubordinateOrgMap(viewNumber, orgIds, includeSelf).values()) {
            result.addAll(subs);
        }
        return new ArrayList<>(result);
    }

    /** Each given org with all orgs below it in the view (itself first if includeSelf). */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : structureRows(viewNumber)) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            Set<Long> subs = new LinkedHashSet<>();
            if (includeSelf) {
                subs.add(orgId);
            }
            List<Long> queue = new ArrayList<>(children.getOrDefault(orgId, Collections.emptyList()));
            for (int i = 0; i < queue.size(); i++) {
                Long sub = queue.get(i);
                if (!sub.equals(orgId) && subs.add(sub)) {
                    queue.addAll(children.getOrDefault(sub, Collections.emptyList()));
                }
            }
            result.put(orgId, new ArrayList<>(subs));
        }
        return result;
    }

    /** Each given org that has a parent in the view, with that parent. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, Collection<Long> orgIds) {
        Map<Long, Long> result = new LinkedHashMap<>();
        for (DynamicObject row : structureRows(viewNumber)) {
            long parent = row.getLong("parent");
            if (parent != 0 && orgIds.contains(row.getLong("org"))) {
                result.put(row.getLong("org"), parent);
            }
        }
        return result;
    }

    private static List<DynamicObject> structureRows(String viewNumber) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter("number", "=", viewNumber).toArray());
        if (view == null) {
            return Collections.emptyList();
        }
        return QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter("view", "=", view.getLong("id")).toArray());
    }
}
