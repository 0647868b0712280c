/*
 * Ranking entry that pairs a long id with an untyped rank value and an optional display name.
 * fillNames looks up the names for a whole list in a single query.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RankModel {
    private long id;
    private Object rankValue;
    private String name;

    public RankModel(long id, Object rankValue) {
        this.id = id;
        this.rankValue = rankValue;
    }

    public RankModel(long id, Object rankValue, String name) {
        this.id = id;
        this.rankValue = rankValue;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getRankValue() {
        return rankValue;
    }

    public void setRankValue(Object rankValue) {
        this.rankValue = rankValue;
    }

    public static void fillNames(List<RankModel> rankModels, String entityName, String nameField) {
        // Returns without querying when the list is null or empty, or when either the entity name
        // or the field name is blank.
        if (rankModels == null || rankModels.isEmpty() || StringUtils.isAnyBlank(entityName, nameField)) {
            return;
        }

        QFilter qFilter = new QFilter("id", "in", rankModels.stream().map(RankModel::getId).collect(Collectors.toList()));
        // Selects only id and the requested name field, and the filter limits rows to the models'
        // ids.
        DynamicObjectCollection objects = QueryServiceHelper.query(entityName, "id," + nameField, qFilter.toArray());
        for (DynamicObject object : objects) {
            // Every model whose id equals the row's id gets the name, so duplicate ids all receive
            // it; models with no matching row keep their current name. Example: ids [5,5,9] with a
            // row only for 5 name both 5 entries and leave 9 unchanged.
            rankModels.stream().filter(r -> r.getId() == object.getLong("id"))
                .forEach(r -> r.setName(object.getString(nameField)));
        }
    }
}
