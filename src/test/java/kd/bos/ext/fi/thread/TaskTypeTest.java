/*
 * Checks the TaskType constants: the platform task type each one builds, and how
 * ExtThreadPools.execute runs them. One type is expected to run two tasks in parallel. Another is
 * expected to block a submit once it is full, and a third to reject it.
 */
package kd.bos.ext.fi.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

class TaskTypeTest {

	/**
	 * The bounded wait makes a broken pool fail the test instead of hanging it; the timeout result
	 * is ignored and an interrupt is re-flagged.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	void runsOnItsPool() throws Exception {
		kd.bos.unifiedthreadpool.tasktype.TaskType t = TaskType.GL_ACCOUNT_CURRENT_END_INIT.build();
		assertEquals("fi.gl.endInitCurrent", t.getName());
		assertEquals(Priority.HIGH, t.getPriority());
		assertEquals(ThreadLimitedModel.NUMBER, t.getThreadLimitedModel());
		assertEquals(2, t.getMaxThreadNum());
		assertEquals(50, t.getTaskQueueMaxSize());
		// Each task counts down and then waits for the other, so the latch reaches zero only if
		// both run at once on two threads.
		CountDownLatch both = new CountDownLatch(2);
		String[] names = new String[2];
		for (int i = 0; i < 2; i++) {
			int n = i;
			ExtThreadPools.execute(TaskType.GL_ACCOUNT_CURRENT_END_INIT, () -> {
				names[n] = Thread.currentThread().getName();
				both.countDown();
				await(both);
			});
		}
		assertTrue(both.await(10, TimeUnit.SECONDS));
		// Worker names are expected to start with the type name and a dash.
		assertTrue(names[0].startsWith("fi.gl.endInitCurrent-"));
		assertNotEquals(names[0], names[1]);
	}

	@Test
	void blockedWaitsForRoom() throws Exception {
		TaskType type = TaskType.FIBD_ACCOUNT_ASYNC_REPAIR_ALL_TASK;
		CountDownLatch gate = new CountDownLatch(1);
		// 501 is the 500 queued tasks plus the one from the submitter thread.
		CountDownLatch done = new CountDownLatch(501);
		// Holds a worker until the gate opens; done staying at 501 means none of the queued tasks
		// may run meanwhile.
		ExtThreadPools.execute(type, () -> await(gate));
		for (int i = 0; i < 500; i++) {
			ExtThreadPools.execute(type, done::countDown);
		}
		Thread submitter = new Thread(() -> ExtThreadPools.execute(type, done::countDown));
		submitter.start();
		// Polls up to 1000 × 5 ms for the submitter to park; a submit to this full type is
		// expected to wait, not throw.
		for (int i = 0; i < 1000 && submitter.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(5);
		}
		assertEquals(Thread.State.WAITING, submitter.getState());
		assertEquals(501, done.getCount());
		// Opening the gate drains the queue, so the waiting submit gets in and all 501 count down.
		gate.countDown();
		submitter.join(10000);
		assertFalse(submitter.isAlive());
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	void defaultRejectsWhenFull() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// 10150 tasks are accepted while blocked; the next submit is expected to fail with
		// RejectedExecutionException.
		CountDownLatch done = new CountDownLatch(10150);
		for (int i = 0; i < 10150; i++) {
			ExtThreadPools.execute(TaskType.ER_LOG_TASK, () -> {
				await(gate);
				done.countDown();
			});
		}
		assertThrows(RejectedExecutionException.class, () -> ExtThreadPools.execute(TaskType.ER_LOG_TASK, () -> {
		}));
		gate.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
