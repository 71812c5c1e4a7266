/*
 * One message class used for requests and responses in both directions. toSendString turns it into
 * signed and possibly encrypted JSON, and parse rebuilds it and checks it. Both sides sign the
 * same way: they sort the non-null header values and the payload string, join them with commas,
 * append the sign key and take the MD5 hash. The payload always travels as a JSON string inside
 * the outer JSON, and parse decodes it into the class registered for the command.
 */
package com.brasavo.framework.transfer;

import com.google.gson.Gson;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataProtocol implements DataRequest,ServiceResponse,DataResponse,ServiceRequest{
	private String cmd;
	private String msgId;
	private String timeMills;
	private Object data;
	private String nonce;
	private String sign;
	/**
	 * Holds the raw received text, which DefaultDataConnection.parseReceiveData stores; requests
	 * built by createDataRequest never set it.
	 */
	private String recvMsg;
	private Map<String, Object> contextMap = null;
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getTimeMills() {
		return timeMills;
	}
	public void setTimeMills(String timeMills) {
		this.timeMills = timeMills;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getNonce() {
		return nonce;
	}
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getData() {
		return (T)data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
	
	/**
	 * When signKey is non-null this overwrites this.sign as a side effect, so the object keeps the
	 * last signature computed.
	 */
	public String toSendString(Gson gson,String signKey,TransferCrypto crypto){
		String dataValue = null;
		// A String payload is taken as already-encoded JSON and is not quoted again; any other
		// object is converted with gson.
		if(data!=null){
			if(data instanceof String){
				dataValue = (String) data;
			}else{
				dataValue = gson.toJson(data);
			}
		}
		// Null header fields are left out of the signature, not signed as empty, so the receiver
		// needs the same nulls to get the same hash.
		if(signKey!=null){
			List<String> list=new ArrayList<String>(5);
			int len=0;
			if(cmd!=null){
				list.add(cmd);
				len+=cmd.length();
			}
			if(msgId!=null){
				list.add(msgId);
				len+=msgId.length();
			}
			if(timeMills!=null){
				list.add(timeMills);
				len+=timeMills.length();
			}
			if(nonce!=null){
				list.add(nonce);
				len+=nonce.length();
			}
			if(dataValue!=null){
				list.add(dataValue);	
				len+=dataValue.length();
			}
			
			// The sort is by value, not by field name: cmd "ping", msgId "7" and timeMills "1700"
			// become "1700,7,ping," and then the key before hashing.
			Collections.sort(list); //升序排序 
			char separator=',';
			StringBuilder sbr=new StringBuilder(len+64);
			for(String s:list){
				sbr.append(s);
				sbr.append(separator);
			}
			sbr.append(signKey);
			this.sign=CryptoUtil.MD5Encode(sbr.toString());	
		}
		// The payload is swapped for its string form only while gson serializes, so the data field
		// goes out as a JSON string; finally puts back the caller's object even if serialization
		// throws.
		Object originalData = this.data;
		this.data = dataValue;
		String result = null;
		try{
			result = gson.toJson(this);
		}finally{
			this.data = originalData;
		}
		// Encryption wraps the whole JSON, signature included, so a receiver has to decrypt before
		// it can verify.
		if(crypto!=null){
			result = crypto.encrypt(result);
		}
		return result;
	}
	
	
	public String toSendString(String signKey,TransferCrypto crypto){
		
		return toSendString(GsonBuilder.create(),signKey,crypto);
	}
	
	
	public static DataProtocol parse(Gson gson,String jsonString,String signKey,TransferCrypto crypto) throws Exception{
		return parse(gson, jsonString, signKey, crypto, true);
	}
	/**
	 * Steps run in a fixed order: decrypt, parse the JSON, require cmd and msgId, check the
	 * payload type, check the signature, then decode the payload. The first failure throws an
	 * Exception whose message includes the decrypted input; a decryption failure drops its cause.
	 */
	public static DataProtocol parse(Gson gson,String jsonString,String signKey,TransferCrypto crypto,boolean parseData) throws Exception{
		if(crypto!=null){
			try{
				jsonString = crypto.decrypt(jsonString);
			}catch(Exception ex){
				throw new Exception("Data decryption failed!");
			}
		}
		DataProtocol p=null;
		try{
			p=gson.fromJson(jsonString, DataProtocol.class);
		}catch(Exception ex){
			throw new Exception("Is not a valid JSON! Data:"+jsonString);
		}
		// Gson returns null for empty input instead of throwing, so this second check is needed.
		if(p==null){
			throw new Exception("Is not a valid JSON! Data:"+jsonString);
		}
		String dataValue = null;
		if(p.cmd==null){
			throw new Exception("Missing parameter CMD! Data:"+jsonString);
		}	
		if(p.msgId==null){	
			throw new Exception("Missing parameter msgid! Data:"+jsonString);
		}
		// Anything other than a JSON string in the data field is rejected, because toSendString
		// always writes the payload as a string.
		if(p.data!=null && !(p.data instanceof String)){
			throw new Exception("Data field must be string! Data:"+jsonString);
		}
		// Without a sign key, signatures are neither required nor checked, even when the message
		// carries one.
		if(signKey!=null){
			if(p.sign==null){
				throw new Exception("Missing parameter sign! Data:"+jsonString);
			}
			List<String> list=new ArrayList<String>(5);
			int len=0;
			if(p.cmd!=null){
				list.add(p.cmd);
				len+=p.cmd.length();
			}	
			
			if(p.msgId!=null) {
				list.add(p.msgId);
				len+=p.msgId.length();
			}
			
			if(p.timeMills!=null) {
				list.add(p.timeMills);
				len+=p.timeMills.length();
			}
			if(p.nonce!=null) {
				list.add(p.nonce);
				len+=p.nonce.length();
			}
			if(p.data!=null){
				dataValue = (String) p.data;
				if(dataValue!=null){
					list.add(dataValue);
					len+=dataValue.length();
				}
			}
			
			Collections.sort(list);  
			char separator=',';
			StringBuilder sbr=new StringBuilder(len+64);
			for(String s:list){
				sbr.append(s);
				sbr.append(separator);
			}
			sbr.append(signKey);
			String sign=CryptoUtil.MD5Encode(sbr.toString());
			// The comparison ignores letter case, so a digest that differs only in case still
			// matches.
			if(!sign.toLowerCase().equals(p.sign.toLowerCase())){
				
				throw new Exception("Signature verification failed:"+jsonString);
			}	
		}
		// When parseData is false the payload stays as the raw JSON string. Otherwise it becomes
		// the class ReceiveClassManager has for the command, or a LinkedHashMap when none is
		// registered.
		if(p.data!=null && parseData){
			dataValue = (String) p.data;
			Class<?> cl = ReceiveClassManager.getInstance().getDataClass(p.cmd);
			if(cl==null)cl=LinkedHashMap.class;
			Object parsed = null;
			try{
				parsed=gson.fromJson(dataValue, cl);
			}catch(Exception ex){
				throw new Exception("Data field string is not a valid JSON format! Data:"+jsonString);
			}
			p.setData(parsed);
		}
		return(p);
	}
	
	public static DataProtocol parse(String jsonString,String signKey,TransferCrypto crypto) throws Exception{
		
		return parse(GsonBuilder.create(),jsonString, signKey, crypto);
	}
	public static DataProtocol parse(String jsonString,String signKey,TransferCrypto crypto,boolean parseData) throws Exception{
		
		return parse(GsonBuilder.create(),jsonString, signKey, crypto,parseData);
	}
	
	public String getRecvMsg() {
		return recvMsg;
	}
	public void setRecvMsg(String recvMsg) {
		this.recvMsg = recvMsg;
	}
	/**
	 * Creates the map lazily with double-checked locking on this object; later calls get the same
	 * map.
	 */
	@Override
	public Map<String, Object> getContext() {
		if(contextMap == null){
			synchronized (this) {
				if(contextMap == null){
					contextMap = new HashMap<String, Object>();
				}
			}
		}
		return contextMap;
	}
	
	
}
