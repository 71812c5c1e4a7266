/*
 * Thread-safe store of named objects backed by a ConcurrentHashMap, where storing a null value
 * deletes the name instead.
 */
package com.brasavo.framework.communication;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 简单的属性容器，设置null值即移除该属性。
 */
public class SimpleAttributeHolder {

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		// ConcurrentHashMap rejects null values, so a null is turned into a removal rather than a
		// put.
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	public Object removeAttribute(String name) {
		return attributes.remove(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

}
