package kd.bos.ext.fi.thread;

/**
 * What a submitter meets when a pool's queue is full.
 */
public enum ExtThreadStrategy {
	/** The submitter waits until the queue has room. */
	BLOCKED,
	/** The task is rejected with a RejectedExecutionException. */
	DEFAULT
}
