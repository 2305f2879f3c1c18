package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on one pool per TaskType, made on first use from TaskType.build(): that many threads,
 * a queue of that size, threads named "name-n". A full queue blocks the submitter (BLOCKED) or
 * rejects the task (DEFAULT).
 */
public class ExtThreadPools {

	private static final Map<TaskType, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

	private ExtThreadPools() {
	}

	public static void execute(TaskType taskType, Runnable task) {
		POOLS.computeIfAbsent(taskType, ExtThreadPools::create).execute(task);
	}

	private static ThreadPoolExecutor create(TaskType taskType) {
		kd.bos.unifiedthreadpool.tasktype.TaskType type = taskType.build();
		String name = type.getName();
		AtomicInteger threadSeq = new AtomicInteger();
		RejectedExecutionHandler handler = taskType.getExtStrategy() == ExtThreadStrategy.BLOCKED
				? ExtThreadPools::putIntoQueue : new ThreadPoolExecutor.AbortPolicy();
		// Daemon threads: idle pools do not keep the JVM alive.
		return new ThreadPoolExecutor(type.getMaxThreadNum(), type.getMaxThreadNum(), 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(type.getTaskQueueMaxSize()), runnable -> {
					Thread thread = new Thread(runnable, name + "-" + threadSeq.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}, handler);
	}

	private static void putIntoQueue(Runnable task, ThreadPoolExecutor executor) {
		try {
			executor.getQueue().put(task);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException("Interrupted while waiting for room in the queue", e);
		}
	}
}
