/*
 * Write side: each setter returns a boolean reporting whether it took effect.
 */
package com.brasavo.framework;

/**
 * 可设置结果的操作未来对象，第一次设置生效。
 */
public interface OperationFutureHandler<R> extends OperationFuture<R> {

	boolean setResult(R result);

	boolean setException(Throwable exception);

}
