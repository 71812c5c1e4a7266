/*
 * Builds, per class, a map from property name to its public getter and setter found by reflection.
 * The map is cached, so later lookups for the same class return the same map. Getters are non-void
 * no-argument get methods or boolean is methods, and setters are one-argument set methods. Static
 * methods and those declared by Object are skipped.
 */
package com.brasavo.framework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * javabean的get/set方法查找工具，属性名为get/set/is之后的部分，首字母小写。
 */
public class JavaBeanUtil {

	public static final Object[] EMPTY_OBJECT = new Object[0];

	/**
	 * Keyed by class; two threads missing at the same time may both build a map, and the later put
	 * replaces the earlier one.
	 */
	private static final Map<Class<?>, Map<String, GetSetMethod>> cache = new ConcurrentHashMap<Class<?>, Map<String, GetSetMethod>>();

	public static Map<String, GetSetMethod> getGetSetMethods(Class<?> cl) {
		Map<String, GetSetMethod> methods = cache.get(cl);
		if (methods != null) {
			return methods;
		}
		methods = new LinkedHashMap<String, GetSetMethod>();
		// getMethods covers only public methods, including inherited ones.
		for (Method m : cl.getMethods()) {
			// Skipping Object's methods keeps getClass from appearing as a "class" property.
			if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
				continue;
			}
			String name = m.getName();
			int params = m.getParameterTypes().length;
			if (params == 0 && m.getReturnType() != void.class && name.startsWith("get") && name.length() > 3) {
				entry(methods, name.substring(3)).getMethod = m;
			} else if (params == 0 && m.getReturnType() == boolean.class && name.startsWith("is") && name.length() > 2) {
				entry(methods, name.substring(2)).getMethod = m;
			} else if (params == 1 && name.startsWith("set") && name.length() > 3) {
				entry(methods, name.substring(3)).setMethod = m;
			}
		}
		cache.put(cl, methods);
		return methods;
	}

	private static GetSetMethod entry(Map<String, GetSetMethod> methods, String name) {
		// Only the first character is lowered: "Name" becomes "name" and "URL" becomes "uRL". An
		// entry may end up with only a getter or only a setter.
		String property = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		GetSetMethod getSetMethod = methods.get(property);
		if (getSetMethod == null) {
			getSetMethod = new GetSetMethod();
			methods.put(property, getSetMethod);
		}
		return getSetMethod;
	}

	public static class GetSetMethod {

		private Method getMethod;

		private Method setMethod;

		public Method getGetMethod() {
			return getMethod;
		}

		public Method getSetMethod() {
			return setMethod;
		}

	}

}
