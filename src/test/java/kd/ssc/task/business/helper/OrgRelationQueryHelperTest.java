/*
 * Tests OrgRelationQueryHelper against org relations of the helper's unit-to-SSC relation type,
 * org duties and SSC duty scopes saved without ids. The data links from-orgs 24011 to 24014 to SSC
 * 24001. Only view "12" relations count for the from-org lists, and the duty scope "04,05" narrows
 * them further. Lookups from the DB, lookups toward SSCs, duplicates and missing input are checked
 * as well.
 */
package kd.ssc.task.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgRelationQueryHelperTest {

    @BeforeEach
    void clear() {
        for (String e : new String[]{"bos_org_orgrelation", "bos_org_duty", "ssc_dutymanage"}) {
            DeleteServiceHelper.delete(e, null);
        }
    }

    static void save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * Every relation gets the helper's own unit-to-SSC type id, so the queries see these rows.
     */
    static void rel(long from, long to, String toView) {
        save("bos_org_orgrelation", "fromorg", from, "toorg", to, "toviewtype", toView,
                "typerelation", OrgRelationQueryHelper.UNIT2SSC_RELATION_TYPE_ID);
    }

    @Test
    void job15_orgRelationsOfSsc() {
        rel(24011, 24001, "12");
        rel(24012, 24001, "12");
        rel(24013, 24001, "12");
        rel(24011, 24002, "12");
        rel(24014, 24001, "10");
        save("bos_org_duty", "org", 24011L, "duty", "04");
        save("bos_org_duty", "org", 24013L, "duty", "05");
        save("ssc_dutymanage", "sscorg", 24001L, "sscdutyscope", "04,05");

        // The SSC comes first, then its view "12" from-orgs; 24014 (view "10") is left out.
        assertEquals(Arrays.asList(24001L, 24011L, 24012L, 24013L), OrgRelationQueryHelper.getFromOrgList(24001));
        // Passing false leaves the SSC itself out of the list.
        assertEquals(Arrays.asList(24011L, 24012L, 24013L), OrgRelationQueryHelper.getFromOrgList(24001, false));
        // Only 24011 (duty "04") and 24013 (duty "05") fall in scope "04,05"; 24012 has no duty
        // record.
        assertEquals(Arrays.asList(24011L, 24013L), OrgRelationQueryHelper.getFromOrgListFilterDutyScope(24001, false));
        // The DB load ignores the view type, so 24014 appears here.
        assertEquals(Arrays.asList(24011L, 24012L, 24013L, 24014L), OrgRelationQueryHelper.loadOrgRelationFromDb(24001L));
        assertEquals(Arrays.asList(24001L, 24002L), OrgRelationQueryHelper.getToSSCList(24011));
    }

    @Test
    void job15_scopeAndMissingRelationCases() {
        rel(24011, 24001, "12");
        // The relation is saved twice but is expected back once.
        rel(24011, 24001, "12");
        save("bos_org_duty", "org", 24011L, "duty", "04");
        // With no duty scope record for 24001 nothing is filtered out, and true adds the SSC in
        // front.
        assertEquals(Arrays.asList(24001L, 24011L), OrgRelationQueryHelper.getFromOrgListFilterDutyScope(24001, true));
        save("ssc_dutymanage", "sscorg", 24001L, "sscdutyscope", "04,05");
        assertEquals(Arrays.asList(24011L), OrgRelationQueryHelper.getFromOrgListFilterDutyScope(24001, false));
        assertEquals(Arrays.asList(24011L), OrgRelationQueryHelper.loadOrgRelationFromDb(24001L));
        // A null, zero or unknown SSC gives null rather than an empty list.
        assertNull(OrgRelationQueryHelper.loadOrgRelationFromDb(null));
        assertNull(OrgRelationQueryHelper.loadOrgRelationFromDb(0L));
        assertNull(OrgRelationQueryHelper.loadOrgRelationFromDb(24999L));
    }
}
