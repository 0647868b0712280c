// Stand-in for the host platform (kd.bos): the permission service, answering from permission and user rows of the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows read: "perm_userorg" (user, appid, entitynum, permitem, org, allorg: true grants every org) and
 * "bos_user" (id, superuser).
 */
public class PermissionServiceHelper {

    /** The orgs in which the user holds the permission item on the app's entity; the view type is not checked. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNum, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("appid", "=", appId)
                .and("entitynum", "=", entityNum).and("permitem", "=", permItem);
        boolean allOrg = false;
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org,allorg", filter.toArray())) {
            allOrg |= row.getBoolean("allorg");
            long orgId = row.getLong("org");
            if (orgId != 0 && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(allOrg, orgIds);
    }

    public static boolean isSuperUser(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "superuser", new QFilter("id", "=", userId).toArray());
        return user != null && user.getBoolean("superuser");
    }
}
