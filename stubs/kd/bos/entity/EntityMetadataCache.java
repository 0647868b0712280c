// Stand-in for the host platform (kd.bos): the registry of entity types by name, filled by the host part.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** Puts a type in under its name, replacing one of the same name. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** The registered type, or null for an unknown name. */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.get(name);
    }

    public static EntityType getSubDataEntityType(String name, Collection<String> propNames) {
        return getDataEntityType(name).getSubEntityType(propNames);
    }
}
