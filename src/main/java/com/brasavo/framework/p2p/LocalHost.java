/*
 * Abstract source of the local host's keys, ciphers, sign key and app identity, plus a concrete
 * MD5 signature scheme over string parameter maps: getSign builds the digest, setSign stores it in
 * the map, and checkSign recomputes it and compares.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.CryptoUtil;

import java.security.Key;
import java.util.Map;
import java.util.TreeMap;

/**
 * 本地主机信息
 *
 */

public abstract class LocalHost {	

	public abstract Key getTransferKey(); 
	
	public abstract Key getRsaPrivateKey(); 
	public abstract Key getRsaPublicKey();
	
	public abstract CommonCrypto getRsaPrivateCrypto(); 
	public abstract CommonCrypto getTransferCrypto(); 
	
	public abstract String getSignKey(); 
	
	public abstract String getAppId();
	public abstract String getAppName();
	/**
	 * Fails on an empty map, an empty key or a missing signature value; the comparison is
	 * case-sensitive against getSign's upper-cased digest.
	 */
	public boolean checkSign(Map<String,String> paramMap,String signKey,String signName){
		if(paramMap==null || paramMap.isEmpty()){
			return false;
		}
		if(signKey==null || signKey.length()==0){
			return false;
		}
		if(signName==null || signName.length()==0){
			signName="sign";
		}
		
		String sign=paramMap.get(signName);
		
		if(sign==null || sign.length()==0){
			return false;
		}
		String computedSign=this.getSign(paramMap, signKey, signName);
		return sign.equals(computedSign);
	}
	public String getSign(Map<String,String> paramMap,String signKey,String signName){
		
		if(signName==null || signName.length()==0){
			signName="sign";
		}
		
		// TreeMap sorts the keys, so the signed string does not depend on the input map's order;
		// e.g. {b=2, a=1, sign=X} with key K gives a=1&b=2&sign=K before hashing, with the
		// existing sign entry skipped.
		TreeMap<String,String> treeMap=new TreeMap<String,String>();
		if(paramMap!=null){
			treeMap.putAll(paramMap);
		}
		
		char pairSeparator='&';
		char keyValueSeparator='=';
		
		StringBuilder sbr=new StringBuilder(128);
		for(Map.Entry<String,String> entry:treeMap.entrySet()){
			if(entry.getKey()==null || entry.getValue() == null ||  signName.equals(entry.getKey())){
				continue;
			}
			sbr.append(entry.getKey()).append(keyValueSeparator).append(entry.getValue()).append(pairSeparator);
		}
		sbr.append(signName).append(keyValueSeparator).append(signKey);			
		return CryptoUtil.MD5Encode(sbr.toString()).toUpperCase();		
	}
	
	public void setSign(Map<String,String> paramMap,String signKey,String signName){
		if(signName==null || signName.length()==0){
			signName="sign";
		}
		String sign=this.getSign(paramMap, signKey, signName);
		// paramMap must be non-null and writable; any old signature under signName is replaced.
		paramMap.put(signName, sign);
	}
	
	
	
}
