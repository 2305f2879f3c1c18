// Stand-in of the kd.bos platform (not its code): a filter of ANDed conditions, matched in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        conditions.add(new Object[] { property, compare.trim().toLowerCase(Locale.ROOT), value });
    }

    private QFilter(List<Object[]> conditions) {
        this.conditions.addAll(conditions);
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    /** Adds the other filter's conditions to this one and returns this. */
    public QFilter and(QFilter other) {
        conditions.addAll(other.conditions);
        return this;
    }

    public QFilter copy() {
        return new QFilter(conditions);
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** As a database would: the path goes through references (by pk) and entries (any row). */
    public boolean matches(DynamicObject row) {
        for (Object[] c : conditions) {
            List<Object> found = new ArrayList<>();
            collect(row, ((String) c[0]).split("\\."), 0, found);
            boolean any = false;
            for (Object v : found) {
                if (test(v, (String) c[1], c[2])) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static void collect(Object node, String[] path, int i, List<Object> out) {
        if (node instanceof Collection) {
            for (Object row : (Collection<?>) node) {
                collect(row, path, i, out);
            }
        } else if (i == path.length) {
            out.add(node instanceof DynamicObject ? ((DynamicObject) node).getPkValue() : node);
        } else if (node instanceof DynamicObject) {
            collect(((DynamicObject) node).get(path[i]), path, i + 1, out);
        } else {
            out.add(null);
        }
    }

    private static boolean test(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "<>":
                return (v != null || value instanceof Boolean) && !eq(v, value);
            case "in":
                if (value instanceof Collection) {
                    value = ((Collection<?>) value).toArray();
                }
                for (int i = 0; i < Array.getLength(value); i++) {
                    if (v != null && eq(v, Array.get(value, i))) {
                        return true;
                    }
                }
                return false;
            case ">":
                return v != null && value != null && compare(v, value) > 0;
            case "<":
                return v != null && value != null && compare(v, value) < 0;
            case ">=":
                return v != null && value != null && compare(v, value) >= 0;
            case "<=":
                return v != null && value != null && compare(v, value) <= 0;
            default:
                // Any other operator, such as like or not in, throws here, unlike the platform's
                // QFilter, which accepts them.
                throw new UnsupportedOperationException("compare " + cp);
        }
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return a != null && b != null && compare(a, b) == 0;
    }

    /** Orders values as a database would: nulls first, numbers by value, dates by time, else text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal n = v instanceof Number ? number(v) : null;
        return n != null ? n.signum() != 0 : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
