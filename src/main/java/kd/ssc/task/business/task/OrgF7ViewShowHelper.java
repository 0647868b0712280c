/*
 * Sets up organisation F7 pickers to open the ssc_orgtreelistf7 form tagged with ServiceAppId
 * "ssc" and the shared service centre id. It restricts the listed organisations to those
 * OrgRelationQueryHelper relates to that centre. There are three entry points: building a fresh
 * ListShowParameter, handling a before-filter-container event, and handling a before-F7-select
 * event. All three apply the same id-in filter from buildDataFilter.
 */
package kd.ssc.task.business.task;

import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;

public class OrgF7ViewShowHelper {

    public static ListShowParameter buildOrgShowFormParameter(boolean isMultiSelect, List<QFilter> dataFilters) {
        // Passes a null centre id, so neither the sscId parameter nor the relation filter is
        // applied.
        return buildOrgShowFormParameter(isMultiSelect, dataFilters, null, false);
    }

    public static ListShowParameter buildOrgShowFormParameter(boolean isMultiSelect, List<QFilter> extDataFilters, Long sscId) {
        return buildOrgShowFormParameter(isMultiSelect, extDataFilters, sscId, true);
    }

    /**
     * The relation filter needs both a non-null sscId and isNeedRelationFilter. The caller's extra
     * filters are appended after it either way.
     */
    public static ListShowParameter buildOrgShowFormParameter(boolean isMultiSelect, List<QFilter> extDataFilters, Long sscId, boolean isNeedRelationFilter) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", true);
        //替换为SSC自定义表单
        lsp.setFormId("ssc_orgtreelistf7");
        lsp.setMultiSelect(isMultiSelect);
        //设置应用标识
        lsp.setCustomParam("ServiceAppId", "ssc");
        // This list belongs to the parameter and is changed in place. Added filters therefore take
        // effect on the shown list.
        List<QFilter> filters = lsp.getListFilterParameter().getQFilters();
        if (sscId != null) {
            lsp.setCustomParam("sscId", sscId.toString());
            if (isNeedRelationFilter) {
                QFilter relationFilter = buildDataFilter(sscId);
                if (relationFilter != null) {
                    //设置关联的公司
                    filters.add(relationFilter);
                }
            }
        }

        if (!ObjectUtils.isEmpty(extDataFilters)) {
            filters.addAll(extDataFilters);
        }
        return lsp;
    }

    public static void beforeFilterContainerF7(BeforeFilterF7SelectEvent args, Long sscId) {
        args.setFormId("ssc_orgtreelistf7");
        // sscId must be non-null here, since toString is called on it directly.
        args.addCustomParam("sscId", sscId.toString());
        //设置应用标识
        args.addCustomParam("ServiceAppId", "ssc");
        QFilter filter = buildDataFilter(sscId);
        if (filter != null) {
            args.addCustomQFilter(filter);
        }
    }


    public static void beforeF7Select(BeforeF7SelectEvent e, Long sscId) {
        ListShowParameter lsp = (ListShowParameter)e.getFormShowParameter();
        //替换为SSC自定义表单
        lsp.setFormId("ssc_orgtreelistf7");
        //设置应用标识和SSCid
        lsp.setCustomParam("ServiceAppId", "ssc");
        lsp.setCustomParam("sscId", sscId.toString());
        QFilter filter = buildDataFilter(sscId);
        if (filter != null) {
            //设置关联的公司
            lsp.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * Returns an id-in filter over the related organisations. It returns null when there are none,
     * and callers then add no restriction.
     */
    private static QFilter buildDataFilter(Long sscId) {
        //获取与共享中心关联的组织
        List<Long> relationOfUnit2SSC = OrgRelationQueryHelper.getFromOrgList(sscId);
        if (!ObjectUtils.isEmpty(relationOfUnit2SSC)) {
            return new QFilter("id", "in", relationOfUnit2SSC);
        }
        return null;
    }

    private static QFilter buildDataFilterByDutyScope(Long sscId) {
        //按职责范围获取与共享中心关联的组织
        List<Long> relationOfUnit2SSC = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(sscId,true);
        if (!ObjectUtils.isEmpty(relationOfUnit2SSC)) {
            return new QFilter("id", "in", relationOfUnit2SSC);
        }
        return null;
    }

}
