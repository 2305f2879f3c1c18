// Stand-in of the kd.bos platform (not its code): loads whole rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The select lists are ignored: the stored rows themselves are handed back. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return SaveServiceHelper.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** In pk order; missing pks are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = SaveServiceHelper.find(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = SaveServiceHelper.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return SaveServiceHelper.find(entityName, pk);
    }

    /**
     * This stub keeps no cache: it reads the in-memory store directly, as loadSingle does, so a
     * later save is seen at once.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return SaveServiceHelper.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The matching rows keyed by their (Long) pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : SaveServiceHelper.select(entityName, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
