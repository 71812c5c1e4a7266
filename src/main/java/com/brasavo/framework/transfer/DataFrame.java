/*
 * Header fields of a protocol message (command, message id, timestamp, nonce and signature), all
 * strings, plus a payload of any type.
 */
package com.brasavo.framework.transfer;

public interface DataFrame {
	String getCmd();
	String getMsgId();
	String getTimeMills();
	String getNonce();
	String getSign();
	<T> T getData();
	
	void setCmd(String cmd);
	void setMsgId(String msgid);
	void setTimeMills(String timeMills);
	void setData(Object data);
	void setNonce(String nonce);
	void setSign(String sign);
	
}
