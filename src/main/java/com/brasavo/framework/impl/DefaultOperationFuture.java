/*
 * One-shot result holder in which the first setResult or setException wins. That first call
 * releases callers blocked in get through a latch and then notifies listeners. A listener added
 * before completion is parked in the TimeoutObjectPool under a fresh key; with
 * HashTimeoutObjectPool it then gets either operationComplete or waitCompleteTimeout, depending on
 * which side removes its entry first. A listener added after completion is notified at once on the
 * caller's thread.
 */
package com.brasavo.framework.impl;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 默认的操作未来对象，监听器的等待超时由超时对象池完成。
 */
public class DefaultOperationFuture<R> implements OperationFutureHandler<R> {

	private final TimeoutObjectPool pool;

	private final CountDownLatch done = new CountDownLatch(1);

	/**
	 * Pool keys of listeners still waiting. This list and completed are guarded by the lock on
	 * this object.
	 */
	private final List<Object> listenerKeys = new ArrayList<Object>();

	/**
	 * Read and written only inside synchronized blocks.
	 */
	private boolean completed;

	/**
	 * volatile because getResult and getException read it without the lock.
	 */
	private volatile R result;

	private volatile Throwable exception;

	public DefaultOperationFuture(TimeoutObjectPool pool) {
		this.pool = pool;
	}

	@Override
	public void addCompleteListener(final CompleteListener listener, long timeout, TimeUnit unit) {
		// A new Object as the key cannot collide with any other entry in the shared pool.
		Object key = new Object();
		synchronized (this) {
			if (!completed) {
				if (pool.addObject(key, listener, new TimeoutObjectPool.TimeoutCallback() {
					@Override
					public void onTimeout(Object key, Object value) throws Exception {
						listener.waitCompleteTimeout();
					}
				}, timeout, unit)) {
					listenerKeys.add(key);
				} else {
					// If the pool refuses the entry, the listener is told at once that it timed
					// out rather than being left unregistered.
					listener.waitCompleteTimeout();
				}
				return;
			}
		}
		// Runs outside the lock, on the caller's thread.
		listener.operationComplete(this);
	}

	@Override
	public boolean setResult(R result) {
		return complete(result, null);
	}

	@Override
	public boolean setException(Throwable exception) {
		return complete(null, exception);
	}

	private boolean complete(R result, Throwable exception) {
		List<Object> keys;
		synchronized (this) {
			if (completed) {
				return false;
			}
			this.result = result;
			this.exception = exception;
			completed = true;
			// Keys are copied under the lock, and listeners are called after the lock is released.
			// countDown comes before notification, so callers of get are released even if a
			// listener throws.
			keys = new ArrayList<Object>(listenerKeys);
			listenerKeys.clear();
		}
		done.countDown();
		for (Object key : keys) {
			// A null here means the timeout already took this listener, so it is not also told of
			// completion.
			CompleteListener listener = (CompleteListener) pool.removeObject(key);
			if (listener != null) {
				listener.operationComplete(this);
			}
		}
		return true;
	}

	public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// A set exception is wrapped in ExecutionException. A null result with no exception is
		// returned as null.
		if (!done.await(timeout, unit)) {
			throw new TimeoutException();
		}
		if (exception != null) {
			throw new ExecutionException(exception);
		}
		return result;
	}

	@Override
	public boolean isCancelled() {
		// Cancellation is not supported.
		return false;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public R getResult() {
		return result;
	}

}
