/*
 * Map form of a result: the code and message are ordinary entries under responseCode and
 * responseMsg, kept in insertion order next to any other values put in the map.
 */
package com.brasavo.framework.transfer;

import java.util.LinkedHashMap;

public class ResultResponseMap extends LinkedHashMap<String, Object> implements MessageResult {
	private static final long serialVersionUID = 2923183620009156383L;
	public ResultResponseMap(){}
	
	public static ResultResponseMap createResponse(String responseCode,String responseMsg){
		return new ResultResponseMap(responseCode,responseMsg);
		
	}
	
	public ResultResponseMap(String responseCode,String responseMsg){
		this();
		setResponseCode(responseCode);
		setResponseMsg(responseMsg);
	}
	
	/**
	 * Sets code "0" and message "SUCCESS", then returns this for chaining.
	 */
	public ResultResponseMap success(){
		setResponseCode(MessageResult.OPSUCCESS);
		setResponseMsg(MessageResult.RESPONSE_MSG_SUCCESS);
		return this;
	}
	public boolean isSuccess() {
		return MessageResult.OPSUCCESS.equals(getResponseCode());
	}
	
	/**
	 * The cast is unchecked, so a value of the wrong type fails with ClassCastException where the
	 * caller assigns it, not here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T getResponseValue(String key){
		if(key==null)return null;
		Object value = get(key);
		if(value==null) return null;
		return (T) value;
	
	}
	/**
	 * A non-String value stored under this key makes this cast throw.
	 */
	public String getResponseCode() {
		return (String) get(RESPONSE_CODE);
	}
	public void setResponseCode(String responseCode) {
		put(RESPONSE_CODE, responseCode);
	}
	public String getResponseMsg() {
		return (String) get(RESPONSE_MSG);
	}
	public void setResponseMsg(String responseMsg) {
		put(RESPONSE_MSG, responseMsg);
	}
	
}
