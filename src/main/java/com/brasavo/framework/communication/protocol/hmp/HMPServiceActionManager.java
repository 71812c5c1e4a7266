/*
 * Keeps a concurrent map from action name to ServiceAction. It is filled either from the names in
 * a class's ActionMapping or under one explicit name. Registering a name that is already present
 * replaces the earlier action.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务方法管理器，线程安全；名称来自@ActionMapping或注册时给定。
 */
public class HMPServiceActionManager implements ServiceActionManager {

	private final Map<String, ServiceAction> actions = new ConcurrentHashMap<String, ServiceAction>();

	@Override
	public ServiceAction getAction(String actionName) {
		// ConcurrentHashMap.get throws on a null key, so a null name is answered with null before
		// the lookup.
		return actionName == null ? null : actions.get(actionName);
	}

	@Override
	public void register(ServiceAction action) {
		// The annotation is read from the action's runtime class. An action without it is
		// rejected, and every listed name maps to the same instance.
		ActionMapping mapping = action.getClass().getAnnotation(ActionMapping.class);
		if (mapping == null) {
			throw new IllegalArgumentException(action.getClass() + " has no @ActionMapping!");
		}
		for (String name : mapping.value()) {
			actions.put(name, action);
		}
	}

	@Override
	public void unRegister(Class<?> clazz) {
		// Removes every name in the class's annotation, even a name that now points to a different
		// action. Classes without the annotation are ignored.
		ActionMapping mapping = clazz.getAnnotation(ActionMapping.class);
		if (mapping != null) {
			for (String name : mapping.value()) {
				unRegister(name);
			}
		}
	}

	@Override
	public void register(String actionName, ServiceAction action) {
		actions.put(actionName, action);
	}

	@Override
	public void unRegister(String actionName) {
		actions.remove(actionName);
	}

	@Override
	public Enumeration<String> getActionNames() {
		// The enumeration is weakly consistent and may reflect concurrent changes.
		return Collections.enumeration(actions.keySet());
	}

}
