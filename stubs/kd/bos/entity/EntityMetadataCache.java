// Stand-in of the kd.bos platform (not its code): one entity type per entity name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    public static BillEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, BillEntityType::new);
    }
}
