// Stand-in of the kd.bos platform (not its code): queries plain rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, "");
    }

    /**
     * New rows of a type without primary key, each holding the selected fields under their selected
     * names; a reference gives its pk.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entityName, false);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : sorted(SaveServiceHelper.select(entityName, filters), orderBy)) {
            DynamicObject out = new DynamicObject(type);
            for (String field : selectFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    out.set(field.trim(), value(row, field.trim()));
                }
            }
            result.add(out);
        }
        return result;
    }

    /** The pks (Long) of the first top matching rows. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : sorted(SaveServiceHelper.select(entityName, filters), orderBy)) {
            if (pks.size() == top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return pks;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !SaveServiceHelper.select(entityName, filters).isEmpty();
    }

    private static Object value(DynamicObject row, String path) {
        Object v = row.get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** orderBy: "f1 asc, f2 desc", "f1" or empty; nulls first when ascending. */
    private static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(value(a, parts[0]), value(b, parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        rows.sort(order);
        return rows;
    }
}
