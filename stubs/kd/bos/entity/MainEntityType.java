// Stand-in for the host platform (kd.bos): the type of a main entity; its entries are its EntryProps.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private boolean dbIgnore;

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** This type and its entries (entries of entries too), keyed by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collectEntities(((EntryProp) prop).getItemType(), all);
            }
        }
    }

    /** A type of the same name holding only the named properties, in this type's order. */
    public EntityType getSubEntityType(Collection<String> propNames) {
        EntityType sub = new EntityType();
        sub.setName(getName());
        for (IDataEntityProperty prop : getProperties()) {
            if (propNames.contains(prop.getName())) {
                sub.addProperty(prop);
            }
        }
        return sub;
    }
}
