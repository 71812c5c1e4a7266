/*
 * Holds per-thread connect and read timeouts in milliseconds for the next HttpRemoteServiceProxy
 * call on this thread. The getters return 0 when nothing is set, which the proxy treats as "use
 * the defaults", and the proxy calls clear after each remote call.
 */
package com.brasavo.framework.transfer.connection;

public class TimeoutSetter {

	private static final class Timeout {
		private int connectTimeoutMills;
		private int readTimeoutMills;
	}
	
	private static final ThreadLocal<Timeout> timeoutSetter = new ThreadLocal<Timeout>();
	
	public static void clear() {
		timeoutSetter.remove();
	}
	
	public static int getConnectTimeoutMills() {
		Timeout timeout = timeoutSetter.get();
		if (timeout == null) {
			return 0;
		}
		return timeout.connectTimeoutMills;
	}
	
	public static int getReadTimeoutMills() {
		Timeout timeout = timeoutSetter.get();
		if (timeout == null) {
			return 0;
		}
		return timeout.readTimeoutMills;
	}
	
	/**
	 * Reuses this thread's existing holder when present, so only one Timeout object exists per
	 * thread.
	 */
	public static void setTimeout(int connectTimeoutMills,int readTimeoutMills) {
		Timeout timeout = timeoutSetter.get();
		if (timeout == null) {
			timeout = new Timeout();
			timeout.connectTimeoutMills = connectTimeoutMills;
			timeout.readTimeoutMills = readTimeoutMills;
			timeoutSetter.set(timeout);
		} else {
			timeout.connectTimeoutMills = connectTimeoutMills;
			timeout.readTimeoutMills = readTimeoutMills;
		}
	}
	
}
