// Stand-in of the kd.bos platform (not its code): settings of a unified thread pool task kind.
package kd.bos.unifiedthreadpool.tasktype;

public class TaskType {
    private final String name;
    private final Priority priority;
    private final ThreadLimitedModel threadLimitedModel;
    private final int maxThreadNum;
    private final int taskQueueMaxSize;

    public TaskType(String name, Priority priority, ThreadLimitedModel threadLimitedModel, int maxThreadNum,
            int taskQueueMaxSize) {
        this.name = name;
        this.priority = priority;
        this.threadLimitedModel = threadLimitedModel;
        this.maxThreadNum = maxThreadNum;
        this.taskQueueMaxSize = taskQueueMaxSize;
    }

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    public ThreadLimitedModel getThreadLimitedModel() {
        return threadLimitedModel;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    public int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }
}
