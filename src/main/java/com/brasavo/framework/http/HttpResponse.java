/*
 * Immutable holder of the status code handed to a line callback.
 */
package com.brasavo.framework.http;

/**
 * HTTP应答的状态。
 */
public class HttpResponse {

	private final int statusCode;

	public HttpResponse(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
