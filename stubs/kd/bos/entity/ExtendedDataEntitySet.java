// Stand-in of the kd.bos platform (not its code): the bills of a conversion, per entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new HashMap<>();

    /** The bills under that key, in the order added; none: an empty array. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }

    // host's part
    public ExtendedDataEntity add(String entityKey, DynamicObject dataEntity) {
        ExtendedDataEntity entity = new ExtendedDataEntity(dataEntity);
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
        return entity;
    }
}
