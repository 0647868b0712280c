// Stand-in for the host platform (kd.bos): an entry field; it holds the entry's type and takes its name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {

    private final EntityType itemType;

    public EntryProp(EntityType itemType) {
        this.itemType = itemType;
        setName(itemType.getName());
    }

    public EntityType getItemType() {
        return itemType;
    }
}
