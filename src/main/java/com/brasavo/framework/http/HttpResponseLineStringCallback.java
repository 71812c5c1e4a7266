/*
 * Callbacks driven by HttpUtil.doRequest: headers first, then each line, then onComplete for the
 * result, or onException on an I/O failure.
 */
package com.brasavo.framework.http;

/**
 * 按行处理HTTP应答的回调。
 */
public abstract class HttpResponseLineStringCallback<T> {

	/**
	 * 收到应答头，返回false则不读取内容。
	 */
	public abstract boolean onHeaders(HttpResponse response);

	/**
	 * 每读到一行回调一次（结束时为null），返回false则停止读取。
	 */
	public abstract boolean callback(String line);

	public abstract T onComplete();

	public abstract void onException(Throwable ex);

}
