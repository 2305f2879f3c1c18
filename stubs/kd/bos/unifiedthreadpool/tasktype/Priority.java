// Stand-in of the kd.bos platform (not its code): task priority, level 1 (highest) to 5.
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    HIGHEST(1), HIGH(2), NORMAL(3), LOW(4), LOWEST(5);

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public static Priority getByLevel(int level) {
        for (Priority p : values()) {
            if (p.level == level) {
                return p;
            }
        }
        throw new IllegalArgumentException("no priority of level " + level);
    }
}
