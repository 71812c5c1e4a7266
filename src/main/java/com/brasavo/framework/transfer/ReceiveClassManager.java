/*
 * Process-wide singleton map from a command string to the class its received data is read as. The
 * concurrent map lets threads register and look up at the same time.
 */
package com.brasavo.framework.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReceiveClassManager {
	private Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();
	private static final ReceiveClassManager instance = new ReceiveClassManager();
	private ReceiveClassManager(){}
	public static ReceiveClassManager getInstance(){
		return instance;
	}
	public Class<?> getDataClass(String cmd){
		return classMap.get(cmd);
	}
	/**
	 * A later call for the same cmd replaces the earlier class. ConcurrentHashMap rejects a null
	 * cmd or class.
	 */
	public void addDataClass(String cmd,Class<?> cl){
		classMap.put(cmd, cl);
	}
	
}
