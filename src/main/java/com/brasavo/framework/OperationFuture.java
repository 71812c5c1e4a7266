/*
 * Read side of an asynchronous result: a result, a failure cause or cancellation, observed by
 * polling or through a listener with a timeout.
 */
package com.brasavo.framework;

import java.util.concurrent.TimeUnit;

/**
 * 异步操作的未来结果。
 */
public interface OperationFuture<R> {

	/**
	 * 操作完成时回调listener，超时未完成则回调waitCompleteTimeout，二者只回调一个。
	 */
	void addCompleteListener(CompleteListener listener, long timeout, TimeUnit unit);

	boolean isCancelled();

	Throwable getException();

	R getResult();

	interface CompleteListener {

		void operationComplete(OperationFuture<?> future);

		void waitCompleteTimeout();

	}

}
