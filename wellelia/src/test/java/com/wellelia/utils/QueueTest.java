/*
 * Tests for Queue: that front insertion, front removal and pop keep the expected order and return
 * null once empty, and that adding a message wakes a thread waiting on the queue's monitor.
 */
package com.wellelia.utils;

import com.wellelia.obcs.messages.OBCSMessage;
import com.wellelia.obcs.messages.OBCSResourceStatusMessage;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

public class QueueTest {

	@Test
	public void keepsItsOrder() {
		Queue queue = new Queue();
		OBCSMessage first = new OBCSResourceStatusMessage();
		OBCSMessage second = new OBCSResourceStatusMessage();
		OBCSMessage urgent = new OBCSResourceStatusMessage();
		queue.addMessageAtLast(first);
		queue.addMessageAtLast(second);
		// Urgent goes ahead of first and second, so the order becomes urgent, first, second.
		queue.addMessageAtFirst(urgent);

		assertEquals(3, queue.size());
		assertSame(urgent, queue.getFirstMessage());
		queue.removeFirstMessage();
		assertSame(first, queue.pop());
		assertSame(second, queue.pop());
		assertNull(queue.pop());
		assertNull(queue.getFirstMessage());
	}

	@Test
	public void addWakesAThreadWaitingOnTheQueue() throws Exception {
		final Queue queue = new Queue();
		final CountDownLatch waiting = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			synchronized (queue) {
				// Counted down while the monitor is held; the wait below then releases it.
				waiting.countDown();
				try {
					queue.wait(20000);
				} catch (InterruptedException e) {
				}
			}
		});
		waiter.start();
		waiting.await();
		queue.addMessageAtLast(new OBCSResourceStatusMessage());
		// The wait only times out after twenty seconds, so ending within five shows the add woke
		// the waiter.
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}
}
