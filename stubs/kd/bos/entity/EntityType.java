// Stand-in for the host platform (kd.bos): an entity or entry type with its properties in order.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final List<IDataEntityProperty> properties = new ArrayList<>();

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }
}
