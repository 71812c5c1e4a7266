/*
 * Generic receiver of a newly created object, typed by T.
 */
package com.brasavo.framework;

/**
 * 对象创建成功的回调。
 */
public interface ObjectCreateCallback<T> {

	void createSuccess(T obj);

}
