/*
 * Handles one received request; any exception goes back to the caller.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 服务方法，处理一个请求
 */
public interface ServiceAction {

	void service(Receiver request) throws Exception;

}
