// Stand-in of the kd.bos platform (not its code): the in-memory store of rows per entity name.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();

    /** Host's part: stores the rows under their type name and id; the same id again replaces the row. */
    public static synchronized void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            STORE.computeIfAbsent(row.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(row.getPkValue(), row);
        }
    }

    /** Host's part: empties the store, the BOTP links and the dispatch registrations. */
    public static synchronized void clear() {
        STORE.clear();
        BFTrackerServiceHelper.clear();
        DispatchServiceHelper.clear();
    }

    /** The stored rows of the entity matching all filters (none: all rows), in saving order. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : STORE.getOrDefault(entity, Collections.emptyMap()).values()) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i].matches(row);
            }
            if (match) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The stored row of that pk, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Object key = pk instanceof Integer ? Long.valueOf((Integer) pk) : pk;
        return STORE.getOrDefault(entity, Collections.emptyMap()).get(key);
    }
}
