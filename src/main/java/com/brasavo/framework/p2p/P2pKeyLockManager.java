/*
 * Maps each key to one shared monitor object with a use count, all guarded by the manager's own
 * monitor.
 */
package com.brasavo.framework.p2p;

import java.util.HashMap;

/**
 * 根据任意给定的key返回一个lock对象；可配合synchronized关键字使用该lock对象达到细粒度的加锁和互斥效果；
 * 相同的key返回同一个lock对象，引用计数归零后移除。
 *
 */
class P2pKeyLockManager {

	private static class StringKeyLock{
		private Object lockKey;
		/**
		 * Number of getLock calls not yet released; it changes only inside the synchronized
		 * methods.
		 */
		private volatile int counter = 0;
		private StringKeyLock(Object lockKey)
		{
			this.lockKey = lockKey;
		}
	}
	
	private HashMap<Object,P2pKeyLockManager.StringKeyLock> lockMap = new HashMap<Object,P2pKeyLockManager.StringKeyLock>();
	
	public synchronized Object getLock(Object lockKey)
	{
		P2pKeyLockManager.StringKeyLock keyLock = lockMap.get(lockKey);
		if(keyLock == null)
		{
			keyLock = new P2pKeyLockManager.StringKeyLock(lockKey);
			lockMap.put(lockKey, keyLock);
		}
		// Counts every call, including ones for an existing key, so each getLock needs exactly one
		// matching releaseLock.
		keyLock.counter++;
		return keyLock;
	}
	
	public synchronized void releaseLock(Object lock)
	{
		// The argument must be an object returned by getLock; any other type throws
		// ClassCastException.
		P2pKeyLockManager.StringKeyLock keyLock = (P2pKeyLockManager.StringKeyLock)lock;
		keyLock.counter--;
		// For example, two getLock("a") calls give a count of 2; the first release leaves 1, the
		// second removes the entry, and the next getLock("a") creates a new object.
		if(keyLock.counter <= 0)
			lockMap.remove(keyLock.lockKey);
	}
}
