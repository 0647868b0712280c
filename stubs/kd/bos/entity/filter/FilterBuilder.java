// Stand-in for the host platform (kd.bos): resolves a filter condition's field names against an entity type.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean option) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Fields the type has are kept in the filter object; a field name the type lacks is left out.
     * The boolean options change nothing in the stand-in.
     */
    public void buildFilter(boolean option) {
        Map<String, FilterField> fields = new HashMap<>();
        for (FilterField field : EntityTypeUtil.getFilterFields(entityType, false)) {
            fields.put(field.getFullFieldName(), field);
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            FilterField field = fields.get(row.getFieldName());
            if (field != null) {
                filterObject.getAllFilterFields().put(row.getFieldName(), field);
            }
        }
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
