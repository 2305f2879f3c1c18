// Stand-in of the kd.bos platform (not its code): a conversion rule (field maps, group-by policy).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class ConvertRuleElement {
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private final GroupByPolicy groupByPolicy = new GroupByPolicy();

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }

    public static class FieldMapPolicy {
        private final List<FieldMapItem> fieldMaps = new ArrayList<>();

        /** Mutable: the host adds the rule's items here. */
        public List<FieldMapItem> getFieldMaps() {
            return fieldMaps;
        }
    }

    public static class GroupByPolicy {
        private GroupByMode groupByMode2 = new GroupByMode(0);
        private String groupByField2;

        public GroupByMode getGroupByMode2() {
            return groupByMode2;
        }

        public String getGroupByField2() {
            return groupByField2;
        }

        // host's part
        public void setGroupByMode2(int value) {
            this.groupByMode2 = new GroupByMode(value);
        }

        public void setGroupByField2(String groupByField2) {
            this.groupByField2 = groupByField2;
        }
    }

    public static class GroupByMode {
        private final int value;

        public GroupByMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
