/*
 * Maps keys to values, each with a timeout task scheduled on a shared ScheduledThreadPoolExecutor.
 * An entry leaves the map once: either removeObject takes it and cancels its task, or the task
 * removes it and runs its timeout callback.
 */
package com.brasavo.framework.impl;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于哈希表和定时线程池的超时对象池，线程在构造时启动（非守护线程）。
 */
public class HashTimeoutObjectPool implements TimeoutObjectPool {

	private final ConcurrentHashMap<Object, Entry> map = new ConcurrentHashMap<Object, Entry>();

	private final ScheduledThreadPoolExecutor timer;

	public HashTimeoutObjectPool(int threads) {
		// Numbers the threads timeout-pool-1, timeout-pool-2 and so on.
		final AtomicInteger count = new AtomicInteger();
		// Uses at least one thread, even when the count given is 0 or negative.
		timer = new ScheduledThreadPoolExecutor(Math.max(1, threads), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "timeout-pool-" + count.incrementAndGet());
			}
		});
		// Cancelled tasks leave the queue at once instead of staying until their delay ends.
		timer.setRemoveOnCancelPolicy(true);
		timer.prestartAllCoreThreads();
	}

	@Override
	public boolean addObject(final Object key, Object value, TimeoutCallback callback, long timeout, TimeUnit unit) {
		final Entry entry = new Entry(value, callback);
		// putIfAbsent keeps the first entry for a key, so a duplicate key is refused with false
		// and nothing is scheduled.
		if (map.putIfAbsent(key, entry) != null) {
			return false;
		}
		// The future is set after the entry is already visible. A removeObject in between finds
		// future null and skips cancel, and the task later finds its entry gone and does nothing.
		entry.future = timer.schedule(new Runnable() {
			@Override
			public void run() {
				// 只超时同一个对象，remove和超时互斥
				if (map.remove(key, entry) && entry.callback != null) {
					try {
						// Exceptions from the callback are logged here rather than left inside the
						// task's future.
						entry.callback.onTimeout(key, entry.value);
					} catch (Throwable ex) {
						LogUtil.getLog().error("Timeout callback failed!", ex);
					}
				}
			}
		}, timeout, unit);
		return true;
	}

	@Override
	public Object getObject(Object key) {
		Entry entry = map.get(key);
		return entry == null ? null : entry.value;
	}

	@Override
	public Object removeObject(Object key) {
		Entry entry = map.remove(key);
		if (entry == null) {
			return null;
		}
		ScheduledFuture<?> future = entry.future;
		if (future != null) {
			// cancel(false) does not interrupt a task that is already running, and that task's
			// conditional remove then fails.
			future.cancel(false);
		}
		return entry.value;
	}

	private static class Entry {

		final Object value;

		final TimeoutCallback callback;

		/**
		 * volatile because addObject writes it after the entry is published, and removeObject may
		 * read it on another thread.
		 */
		volatile ScheduledFuture<?> future;

		Entry(Object value, TimeoutCallback callback) {
			this.value = value;
			this.callback = callback;
		}

	}

}
