/*
 * Tests how DutyManageDataHelper reads the SSC type and duty scope from ssc_dutymanage records
 * keyed by their SSC org. It covers single and batch lookups, the default for unknown orgs, and
 * null or empty inputs.
 */
package kd.ssc.task.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DutyManageDataHelperTest {

    @BeforeEach
    void clear() {
        DeleteServiceHelper.delete("ssc_dutymanage", null);
    }

    /**
     * The SSC org is set as a bos_org object carrying only its id; type and scope are stored as
     * given.
     */
    static void duty(long id, long ssc, String type, String scope) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", ssc);
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("ssc_dutymanage");
        d.set("id", id);
        d.set("sscorg", org);
        d.set("sscbusinesstype", type);
        d.set("sscdutyscope", scope);
        SaveServiceHelper.save(new DynamicObject[]{d});
    }

    @Test
    void job14_sscTypeAndDutyScope() {
        // Scope "04,,05" contains an empty segment that is expected to drop out of the returned
        // list.
        duty(23001, 23101, "2", "04,,05");
        duty(23002, 23102, "3", null);

        assertEquals("2", DutyManageDataHelper.getSSCType(23101));
        // An SSC with no duty record gets type "1".
        assertEquals("1", DutyManageDataHelper.getSSCType(23999));
        // The unknown 23999 is left out of the batch map rather than given "1".
        assertEquals("{23101=2, 23102=3}", new TreeMap<>(
                DutyManageDataHelper.getSSCTypeByBatch(Arrays.asList(23101L, 23102L, 23999L))).toString());
        assertEquals(Arrays.asList("04", "05"), DutyManageDataHelper.querySSCDutyScope(23101));
    }

    @Test
    void job14_emptyInputsGiveDefaults() {
        duty(23003, 23103, "2", "");
        assertEquals(0, DutyManageDataHelper.getSSCTypeByBatch(null).size());
        assertEquals(0, DutyManageDataHelper.getSSCTypeByBatch(Collections.<Long>emptyList()).size());
        // A zero id, an unknown SSC and an empty scope string all give null rather than an empty
        // list.
        assertNull(DutyManageDataHelper.querySSCDutyScope(0));
        assertNull(DutyManageDataHelper.querySSCDutyScope(23999));
        assertNull(DutyManageDataHelper.querySSCDutyScope(23103));
    }
}
