/*
 * Checks how the org-selection helpers build list show parameters for a shared service centre's
 * organization picker. setUp stores two org relations into centre 30010, one with view type 12 and
 * one with view type 10. The tests render each resulting parameter as one string: form id,
 * multi-select flag, the two custom params and the filters. The caller's own filter is printed by
 * identity, and every other filter by which of orgs 30010 to 30013 it lets through, so the
 * expected strings fix which relation view type counts.
 */
package kd.ssc.task.business.task;

import static kd.ssc.task.business.task.OrgF7ViewShowHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.*;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.*;

class OrgF7ViewShowHelperJobTest {

    /**
     * shown compares filters by reference, so this filter prints as ext and is never run through
     * passing.
     */
    private static final QFilter EXT = new QFilter("enable", "=", true);

    @BeforeEach
    void setUp() {
        DeleteServiceHelper.delete("bos_org_orgrelation", null);
        relation(30011L, "12");
        relation(30012L, "10");
    }

    private static void relation(long from, String toView) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org_orgrelation");
        row.set("fromorg", from);
        row.set("toorg", 30010L);
        row.set("toviewtype", toView);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The org ids of 30010..30013 that pass the filter. */
    private static String passing(QFilter filter) {
        // Each candidate org carries only its id, so a filter can match here only on id.
        return LongStream.rangeClosed(30010, 30013).filter(id -> {
            DynamicObject org = new DynamicObject();
            org.set("id", id);
            return filter.test(org);
        }).boxed().collect(Collectors.toList()).toString();
    }

    private static String shown(ListShowParameter lsp) {
        return lsp.getFormId() + " " + lsp.isMultiSelect() + " " + lsp.getCustomParam("ServiceAppId") + " " + lsp.getCustomParam("sscId") + " "
                + lsp.getListFilterParameter().getQFilters().stream().map(f -> f == EXT ? "ext" : passing(f)).collect(Collectors.toList());
    }

    @Test
    void job19_orgListOfSscWithRelatedOrgFilter() {
        ListShowParameter lsp = buildOrgShowFormParameter(true, Arrays.asList(EXT), 30010L);
        // The relation filter comes before the caller's filters. It keeps the centre itself and
        // 30011 (view type 12) but not 30012 (view type 10) or the unrelated 30013.
        assertEquals("ssc_orgtreelistf7 true ssc 30010 [[30010, 30011], ext]", shown(lsp));
    }

    @Test
    void otherFormsAndLookupEvents() {
        // Without a centre id, sscId stays null and only the caller's filter is present.
        assertEquals("ssc_orgtreelistf7 false ssc null [ext]", shown(buildOrgShowFormParameter(false, Arrays.asList(EXT))));
        // With a centre id, null extra filters and false as the last argument, the list ends up
        // with no filters at all.
        assertEquals("ssc_orgtreelistf7 false ssc 30010 []", shown(buildOrgShowFormParameter(false, null, 30010L, false)));
        ListShowParameter lsp = new ListShowParameter();
        beforeF7Select(new BeforeF7SelectEvent(lsp), 39999L);
        // For a centre with no relations, the one added filter passes none of the four orgs, and
        // the picker is single-select.
        assertEquals("ssc_orgtreelistf7 false ssc 39999 [[]]", shown(lsp));
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent();
        beforeFilterContainerF7(e, 30010L);
        // The container event gets the same form id, its params as a map, and the relation filter
        // as its first custom filter.
        assertEquals("ssc_orgtreelistf7 {sscId=30010, ServiceAppId=ssc} [30010, 30011]",
                e.getFormId() + " " + e.getCustomParams() + " " + passing(e.getCustomQFilters().get(0)));
    }
}
