/*
 * Static helpers that turn maps into beans, beans into maps, and copy properties between beans by
 * name, all using getter/setter tables from JavaBeanUtil. Map-to-bean goes through
 * JavaBeanMap.toJavaBean, so it shares that method's rules: null values skipped, no type
 * conversion.
 */
package com.brasavo.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaBeanTool {

	/**
	 * Null gives null and an empty list a new empty list; a null map inside the list yields a null
	 * element at that position.
	 */
	public static <T> List<T> toList(List<Map<String, Object>> mapList, Class<T> cl) {
		if (mapList == null) {
			return null;
		}
		if (mapList.isEmpty()) {
			return new ArrayList<T>(0);
		}
		List<T> list = new ArrayList<T>(mapList.size());
		for (Map<String, Object> map : mapList) {
			list.add(mapToJavaBean(map, cl));
		}

		return list;
	}

	public static Map<String, Object> javaBeanToMap(Object dto) {
		if (dto == null) {
			return null;
		} else if (dto instanceof Map) {
			// A Map is returned as-is, not copied.
			return (Map) dto;
		}
		Map<String, JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(dto.getClass());
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

		for (Map.Entry<String, JavaBeanUtil.GetSetMethod> e : methodsMap.entrySet()) {
			if (e.getValue().getGetMethod() == null) {
				continue;
			}
			try {
				Object value = e.getValue().getGetMethod().invoke(dto, JavaBeanUtil.EMPTY_OBJECT);
				// Null-valued properties are left out, so the result holds only non-null values.
				if (value == null) {
					continue;
				}
				resultMap.put(e.getKey(), value);
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		return resultMap;
	}

	public static <T> T mapToJavaBean(Map<String, Object> map, Class<T> cl) {
		if (map == null) {
			return null;
		}
		return new JavaBeanMap(map).toJavaBean(cl);
	}

	/**
	 * For each destination property with a setter, the source getter of the same name is read and
	 * its value, null included, passed over without conversion; properties missing on either side
	 * are skipped.
	 */
	public static <T> T copyTo(Object src, T dest) {
		if (src == dest) {
			return dest;
		}
		JavaBeanUtil.GetSetMethod destMethod, srcMethod;
		Map<String, JavaBeanUtil.GetSetMethod> srcMethods = JavaBeanUtil.getGetSetMethods(src.getClass());
		Map<String, JavaBeanUtil.GetSetMethod> destMethods = JavaBeanUtil.getGetSetMethods(dest.getClass());
		for (Map.Entry<String, JavaBeanUtil.GetSetMethod> e : destMethods.entrySet()) {
			destMethod = e.getValue();
			if (destMethod.getSetMethod() == null) {
				continue;
			}
			srcMethod = srcMethods.get(e.getKey());
			if (srcMethod == null || srcMethod.getGetMethod() == null) {
				continue;
			}
			try {
				destMethod.getSetMethod().invoke(dest, srcMethod.getGetMethod().invoke(src, JavaBeanUtil.EMPTY_OBJECT));
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}

		return dest;
	}
	
}
