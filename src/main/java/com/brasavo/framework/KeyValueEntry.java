/*
 * Holds one key and value; the inherited setValue throws UnsupportedOperationException, and
 * equality follows Map.Entry.
 */
package com.brasavo.framework;

import java.util.AbstractMap;

/**
 * 不可变的键值对。
 */
public class KeyValueEntry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

	private static final long serialVersionUID = 1L;

	public KeyValueEntry(K key, V value) {
		super(key, value);
	}

}
