/*
 * Per-thread wait limit in milliseconds for asynchronous results, read and removed by
 * ServiceIOResponse when it handles a future.
 */
package com.brasavo.framework.transfer.connection;

public class WaitResultTimeout {

	private static final ThreadLocal<Long> timeoutSetter = new ThreadLocal<Long>();
	
	public static void clear() {
		timeoutSetter.remove();
	}
	
	public static void set(long waitTimeoutMills) {
		timeoutSetter.set(waitTimeoutMills);
	}
	
	public static Long get() {
		return timeoutSetter.get();
	}
	
	/**
	 * Returns the default without touching the thread-local when unset, and removes the value when
	 * set so it serves one read only.
	 */
	public static long getAndRemove(long defaultValue) {
		Long value = get();
		if (value == null) {
			return defaultValue;
		}
		clear();
		return value.longValue();
	}
	
}
