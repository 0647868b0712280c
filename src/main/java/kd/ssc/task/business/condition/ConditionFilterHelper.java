/*
 * Turns stored condition JSON into FilterBuilder objects and extracts the condition fields they
 * reference. buildConFieldEntityType builds an in-memory MainEntityType that has one property per
 * enabled condition field, created through ConFieldTypeEnum, so that a deserialized
 * FilterCondition can be resolved against those fields. Each getFilterBuilder variant deserializes
 * the JSON, wraps it in a FilterBuilder and calls buildFilter(false) before returning it. When the
 * condition row or its JSON is missing, the methods return null.
 */
package kd.ssc.task.business.condition;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.util.StringUtils;

public class ConditionFilterHelper {

    /**
     * Keeps only the part of each filter-field key before the first dot and removes duplicates.
     * For example, the keys "org.name" and "org.number" both become "org".
     */
    public static Set<String> getFieldsOfCondition(Long conditionId) {
        FilterBuilder filterBuilder = getFilterBuilderByConditionId(conditionId);
        if (filterBuilder == null) {
            return null;
        }
        return filterBuilder.getFilterObject().getAllFilterFields()
                .keySet().stream()
                .map(f -> f.split("\\.")[0])
                .collect(Collectors.toSet());
    }

    /**
     * Builds the field entity type once and reuses it for every condition, instead of querying the
     * fields once per condition. The keys are returned as reported, without the dot trimming done
     * by the single-id variant.
     */
    public static Map<Long, Set<String>> getFieldsOfConditions(Long[] conditionIds) {
        DynamicObjectCollection conditionCol = ConditionDataQueryHelper.queryConditionInfoById(conditionIds);
        if (conditionCol == null) {
            return null;
        }
        // The map is sized for all requested ids. Ids that are not found, or that have empty
        // condition JSON, are left out of the map.
        Map<Long, Set<String>> result = new HashMap<>(conditionIds.length);

        MainEntityType mainEntityType = buildConFieldEntityType();
        for (DynamicObject condition : conditionCol) {
            String conditionJson = condition.getString("conditionjson_tag");
            FilterBuilder filterBuilder = getFilterBuilder(mainEntityType, conditionJson);
            if (filterBuilder != null) {
                result.put(condition.getLong("id"), filterBuilder.getFilterObject().getAllFilterFields().keySet());
            }
        }
        return result;
    }

    public static Set<String> getFieldsOfCondition(String conditionJson) {
        FilterBuilder filterBuilder = getFilterBuilder(conditionJson);
        if (filterBuilder == null) {
            return null;
        }
        // Returns the filter-field keys unchanged, so sub-paths such as "org.name" are kept.
        return filterBuilder.getFilterObject().getAllFilterFields().keySet();
    }

    public static FilterBuilder getFilterBuilderByConditionId(Long conditionId) {
        DynamicObject condition = ConditionDataQueryHelper.queryConditionInfoById(conditionId);
        if (condition == null) {
            return null;
        }
        return getFilterBuilder(condition.getString("conditionjson_tag"));
    }

    /**
     * Each call rebuilds the field entity type, which runs the condition-field query again.
     */
    public static FilterBuilder getFilterBuilder(String conditionJson) {
        if (StringUtils.isEmpty(conditionJson)) {
            return null;
        }
        MainEntityType mainEntityType = buildConFieldEntityType();
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition, false);
        // The filter is built here, so callers receive a builder whose filter object is ready to
        // read.
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    public static FilterBuilder getFilterBuilder(MainEntityType mainEntityType, String conditionJson) {
        if (mainEntityType == null || StringUtils.isEmpty(conditionJson)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition, false);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    public static MainEntityType buildConFieldEntityType() {
        MainEntityType mainEntityType = new MainEntityType();
        // Marks the type as not backed by a database table. It exists only so that filter fields
        // can be resolved.
        mainEntityType.setDbIgnore(true);
        mainEntityType.setName("condition_field_data");

        for (DynamicObject conField : ConditionDataQueryHelper.queryConFields()) {
            String fieldType = conField.getString("fieldtype");
            ConFieldTypeEnum typeEnum = ConFieldTypeEnum.getTypeEnum(fieldType);
            // Fields whose type code is not known to ConFieldTypeEnum are skipped, so a condition
            // that refers to them has no matching property.
            if (typeEnum == null) {
                continue;
            }
            String propNumber = conField.getString("number");
            String propName = conField.getString("name");
            String extraInfo = null;
            // Only BASE_DATA and COMBO receive extra data: basedatatype supplies the referenced
            // entity number and comboitemjson_tag supplies the items JSON. The other types get
            // null, which their builders ignore.
            switch (typeEnum) {
                case BASE_DATA:
                    extraInfo = conField.getString("basedatatype");
                    break;
                case COMBO:
                    extraInfo = conField.getString("comboitemjson_tag");
                    break;
                default:
            }
            DynamicProperty dynamicProperty = typeEnum.buildProp(propNumber, propName, extraInfo);
            // The property is named by the field number, so condition JSON refers to fields by
            // their number.
            mainEntityType.addProperty(dynamicProperty);
        }
        return mainEntityType;
    }
}
