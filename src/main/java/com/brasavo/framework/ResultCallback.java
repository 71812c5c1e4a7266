/*
 * Callback that receives either a result of type R or a timeout notice.
 */
package com.brasavo.framework;

public interface ResultCallback<R> {

	void onResult(R result);

	void onTimeout();

}
