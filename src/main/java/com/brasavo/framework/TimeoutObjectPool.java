/*
 * Keyed store whose entries are removed after a timeout and reported to a callback; DirectSendTask
 * uses it to wait for acknowledgements.
 */
package com.brasavo.framework;

import java.util.concurrent.TimeUnit;

/**
 * 超时对象池：对象在指定时间内未被取走则移除并回调。
 */
public interface TimeoutObjectPool {

	/**
	 * 加入对象，key已存在时返回false。
	 */
	boolean addObject(Object key, Object value, TimeoutCallback callback, long timeout, TimeUnit unit);

	Object getObject(Object key);

	/**
	 * 移除对象并取消其超时，返回被移除的对象。
	 */
	Object removeObject(Object key);

	interface TimeoutCallback {

		void onTimeout(Object key, Object value) throws Exception;

	}

}
