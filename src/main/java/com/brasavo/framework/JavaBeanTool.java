package com.brasavo.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaBeanTool {

	public static <T> List<T> toList(List<Map<String, Object>> mapList, Class<T> cl) {
		if (mapList == null) {
			return null;
		}
		if (mapList.isEmpty()) {
			return new ArrayList<T>(0);
		}
		List<T> re = new ArrayList<T>(mapList.size());
		for (Map<String, Object> t : mapList) {
			re.add(mapToJavaBean(t, cl));
		}

		return re;
	}

	public static Map<String, Object> javaBeanToMap(Object dto) {
		if (dto == null) {
			return null;
		} else if (dto instanceof Map) {
			return (Map) dto;
		}
		Object[] eny = new Object[0];
		Map<String, JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(dto.getClass());
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

		for (Map.Entry<String, JavaBeanUtil.GetSetMethod> e : methodsMap.entrySet()) {
			if (e.getValue().getGetMethod() == null) {
				continue;
			}
			try {
				Object value = e.getValue().getGetMethod().invoke(dto, eny);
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

	public static <T> T copyTo(Object src, T dest) {
		if (src == dest) {
			return dest;
		}
		JavaBeanUtil.GetSetMethod x, y;
		Map<String, JavaBeanUtil.GetSetMethod> methodsMap1 = JavaBeanUtil.getGetSetMethods(src.getClass());
		Map<String, JavaBeanUtil.GetSetMethod> methodsMap2 = JavaBeanUtil.getGetSetMethods(dest.getClass());
		for (Map.Entry<String, JavaBeanUtil.GetSetMethod> xx : methodsMap2.entrySet()) {
			x = xx.getValue();
			if (x.getSetMethod() == null) {
				continue;
			}
			y = methodsMap1.get(xx.getKey());
			if (y == null || y.getGetMethod() == null) {
				continue;
			}
			try {
				x.getSetMethod().invoke(dest, y.getGetMethod().invoke(src, JavaBeanUtil.EMPTY_OBJECT));
			} catch (Exception e1) {
				throw new RuntimeException(e1.getMessage(), e1);
			}
		}

		return dest;
	}
	
}
