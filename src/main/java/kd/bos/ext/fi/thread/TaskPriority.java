package kd.bos.ext.fi.thread;

/**
 * Task priority levels, as accepted by Priority.getByLevel.
 */
public enum TaskPriority {
	first(1),
	second(2),
	third(3),
	fifth(5);

	private final int priority;

	private TaskPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
