/*
 * A process-wide registry that maps each command to the ServiceAction handling it; the concurrent
 * map lets actions be added while connections look them up.
 */
package com.brasavo.framework.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceActionManager {
	private Map<String, ServiceAction> actionMap = new ConcurrentHashMap<String, ServiceAction>();
	private static final ServiceActionManager instance = new ServiceActionManager();
	private ServiceActionManager(){}
	public static ServiceActionManager getInstance(){
		return instance;
	}
	public ServiceAction getServiceAction(String cmd){
		return actionMap.get(cmd);
	}
	/**
	 * A second registration for the same command replaces the first; a null cmd or action throws.
	 */
	public void addAction(String cmd,ServiceAction action){
		actionMap.put(cmd, action);
	}
	
}
