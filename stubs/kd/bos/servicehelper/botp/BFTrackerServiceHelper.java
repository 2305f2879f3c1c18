// Stand-in of the kd.bos platform (not its code): the links between upstream and downstream bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BFTrackerServiceHelper {
    /** Each link: source entity, source id, target entity, target id. */
    private static final List<Object[]> LINKS = new ArrayList<>();

    /** Host's part: records that the target bill was made from the source bill. */
    public static synchronized void recordLink(String sourceEntity, Long sourceId, String targetEntity,
            Long targetId) {
        LINKS.add(new Object[] { sourceEntity, sourceId, targetEntity, targetId });
    }

    public static synchronized void clear() {
        LINKS.clear();
    }

    /** Every bill upstream of the given ones, followed back through all links: entity name -> ids. */
    public static synchronized Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] ids) {
        Set<List<Object>> given = new HashSet<>();
        Deque<List<Object>> todo = new ArrayDeque<>();
        for (Long id : ids) {
            given.add(Arrays.asList(entityName, id));
        }
        todo.addAll(given);
        Set<List<Object>> seen = new HashSet<>(given);
        Map<String, HashSet<Long>> result = new HashMap<>();
        while (!todo.isEmpty()) {
            List<Object> bill = todo.poll();
            for (Object[] link : LINKS) {
                List<Object> source = Arrays.asList(link[0], link[1]);
                if (link[2].equals(bill.get(0)) && link[3].equals(bill.get(1)) && seen.add(source)) {
                    result.computeIfAbsent((String) link[0], k -> new HashSet<>()).add((Long) link[1]);
                    todo.add(source);
                }
            }
        }
        return result;
    }
}
