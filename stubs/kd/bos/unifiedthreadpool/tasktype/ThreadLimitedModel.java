// Stand-in of the kd.bos platform (not its code): how a task type's threads are limited.
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
    NUMBER
}
