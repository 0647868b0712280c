// Stand-in for the host platform (kd.bos): lists the fields of an entity type for filtering.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    /**
     * Every field of the type: entry fields as "entry.field", and after a reference field the fields of its
     * reference type as "field.sub"; captions joined the same way. The stand-in has no virtual fields,
     * so onlyPhysical changes nothing.
     */
    public static List<FilterField> getFilterFields(MainEntityType type, boolean onlyPhysical) {
        List<FilterField> fields = new ArrayList<>();
        addFields(fields, type, "", "");
        return fields;
    }

    private static void addFields(List<FilterField> fields, EntityType type, String namePrefix, String captionPrefix) {
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = namePrefix + prop.getName();
            String caption = captionPrefix + prop.getDisplayName();
            if (prop instanceof EntryProp) {
                addFields(fields, ((EntryProp) prop).getItemType(), name + ".", caption + ".");
                continue;
            }
            fields.add(new FilterField(name, caption));
            if (prop instanceof DynamicComplexProperty && ((DynamicComplexProperty) prop).getComplexType() instanceof EntityType) {
                for (IDataEntityProperty sub : ((EntityType) ((DynamicComplexProperty) prop).getComplexType()).getProperties()) {
                    fields.add(new FilterField(name + "." + sub.getName(), caption + "." + sub.getDisplayName()));
                }
            }
        }
    }
}
