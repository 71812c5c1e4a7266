/*
 * Bean form of a result, with code and message held as fields; it counts as a success only when
 * the code is exactly "0".
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.JavaBeanUtil;

import java.util.Map;

public class ResultResponse implements MessageResult{
	private String responseCode;
	private String responseMsg;
	public ResultResponse(){
		
	}
	public ResultResponse(String responseCode,String responseMsg){
		this.responseCode = responseCode;
		this.responseMsg = responseMsg;
	}
	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}
	public boolean isSuccess() {
		return MessageResult.OPSUCCESS.equals(responseCode);
	}
	
	/**
	 * Reads a property by calling its getter from the map JavaBeanUtil builds for the runtime
	 * class, so subclass properties are found too. An unknown key, or one with no getter, yields
	 * null, and a failing getter is rethrown as a RuntimeException.
	 */
	public <T> T getResponseValue(String key){
		Map<String, JavaBeanUtil.GetSetMethod> methodMap = JavaBeanUtil.getGetSetMethods(getClass());
		if(methodMap==null)return null;
		JavaBeanUtil.GetSetMethod getSetMethod = methodMap.get(key);
		if(getSetMethod==null)return null;
		if(getSetMethod.getGetMethod()==null)return null;
		try {
			return (T) getSetMethod.getGetMethod().invoke(this, JavaBeanUtil.EMPTY_OBJECT);
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(),ex);
		}
	}
	
}
