/*
 * Tests the hash-based timeout pool, the operation future built on it, and JobTask. A pool entry
 * expires once: it is removed before its callback runs, and the callback may add it again.
 * Removing an entry cancels its expiry. Futures tell listeners about completion, or about a wait
 * timeout that is registered in the pool. The JobTask test installs a proxy context that supplies
 * the work pool, and clears it afterwards.
 */
package com.brasavo.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.brasavo.framework.impl.DefaultOperationFuture;
import com.brasavo.framework.impl.HashTimeoutObjectPool;

public class TimeoutPoolAndJobTest {

	private final TimeoutObjectPool pool = new HashTimeoutObjectPool(2);

	@Test
	public void expiryRemovesThenCallsOnceAndMayReAdd() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		final CountDownLatch twice = new CountDownLatch(2);
		assertTrue(pool.addObject("k", "v", new TimeoutObjectPool.TimeoutCallback() {
			@Override
			public void onTimeout(Object key, Object value) throws Exception {
				// By the time the callback runs, the key is already gone from the pool.
				assertNull(pool.getObject(key));
				// Only the first expiry re-adds the entry, so exactly two callbacks are expected.
				if (calls.incrementAndGet() == 1) {
					pool.addObject(key, value, this, 20, TimeUnit.MILLISECONDS);
				}
				twice.countDown();
				// The thrown exception must not stop the second expiry from firing.
				throw new Exception("a failing callback does not stop the pool");
			}
		}, 20, TimeUnit.MILLISECONDS));
		// While k is present, a second add with the same key is refused and returns false.
		assertFalse("duplicate key", pool.addObject("k", "w", null, 1, TimeUnit.SECONDS));
		assertTrue(twice.await(2, TimeUnit.SECONDS));
		// The extra wait would catch a third, unwanted callback.
		Thread.sleep(100);
		assertEquals(2, calls.get());
	}

	@Test
	public void removeBeforeExpiryCancelsAndStaleTimerSparesNewEntry() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		TimeoutObjectPool.TimeoutCallback cb = new TimeoutObjectPool.TimeoutCallback() {
			@Override
			public void onTimeout(Object key, Object value) {
				calls.incrementAndGet();
			}
		};
		pool.addObject("k", "old", cb, 100, TimeUnit.MILLISECONDS);
		assertEquals("old", pool.removeObject("k"));
		// The removed entry's 100 ms timer must neither fire for nor remove this new entry under
		// the same key.
		pool.addObject("k", "new", cb, 2, TimeUnit.SECONDS);
		Thread.sleep(250);
		assertEquals(0, calls.get());
		assertEquals("new", pool.getObject("k"));
		// Removing an absent key returns null.
		assertNull(pool.removeObject("missing"));
	}

	@Test
	public void futureListenersCompleteOrTimeOut() throws Exception {
		final CountDownLatch timedOut = new CountDownLatch(1);
		final AtomicInteger completed = new AtomicInteger();
		OperationFuture.CompleteListener listener = new OperationFuture.CompleteListener() {
			@Override
			public void operationComplete(OperationFuture<?> future) {
				completed.incrementAndGet();
			}

			@Override
			public void waitCompleteTimeout() {
				timedOut.countDown();
			}
		};
		DefaultOperationFuture<String> never = new DefaultOperationFuture<String>(pool);
		// No result is ever set, so after 30 ms the listener's waitCompleteTimeout runs.
		never.addCompleteListener(listener, 30, TimeUnit.MILLISECONDS);
		assertTrue(timedOut.await(2, TimeUnit.SECONDS));
		try {
			never.get(30, TimeUnit.MILLISECONDS);
			fail();
		} catch (TimeoutException expected) {
		}
		// A result that arrives after the listener has timed out does not call operationComplete.
		never.setResult("late");
		assertEquals(0, completed.get());

		DefaultOperationFuture<String> f = new DefaultOperationFuture<String>(pool);
		f.addCompleteListener(listener, 1, TimeUnit.SECONDS);
		assertTrue(f.setResult("ok"));
		// The first result wins, and a later exception is refused.
		assertFalse(f.setException(new Exception()));
		// A listener added after completion is called straight away, which brings the count to 2.
		f.addCompleteListener(listener, 1, TimeUnit.SECONDS);
		assertEquals(2, completed.get());
		assertEquals("ok", f.get(1, TimeUnit.SECONDS));
	}

	@Test
	public void jobTaskSkipsARunWhileOneIsRunning() throws Exception {
		ExecutorService work = Executors.newFixedThreadPool(2);
		// Installs the proxy context so that JobTask's work pool is this one. The finally block
		// clears it for other tests.
		FrameworkContextUtil.setFrameworkContext(TestContexts.frameworkContext(work));
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger runs = new AtomicInteger();
		JobTask job = new JobTask() {
			@Override
			protected void doRun() throws Exception {
				runs.incrementAndGet();
				release.await();
			}
		};
		try {
			job.run();
			// The first run is still blocked on release, so this second run is skipped rather than
			// queued.
			job.run();
			release.countDown();
			work.shutdown();
			assertTrue(work.awaitTermination(2, TimeUnit.SECONDS));
			// Only one doRun happened, and the running flag was cleared once it ended.
			assertEquals(1, runs.get());
			assertFalse(job.isRunning());
		} finally {
			FrameworkContextUtil.setFrameworkContext(null);
		}
	}

}
