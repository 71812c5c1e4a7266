/*
 * Presents either a Map or a plain object as a Map<String, Object>, so callers can read and write
 * bean properties by name. The constructor picks the mode once. A Map source, or a new
 * LinkedHashMap when given null, gets every call forwarded to it. Any other object has its
 * getter/setter pairs looked up through JavaBeanUtil, and each property access then runs by
 * reflection. getValue and setValue are the core that get, put, remove, clear and putAll build on,
 * while toJavaBean runs the other way, filling a new bean from a Map source.
 */
package com.brasavo.framework;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提供javabean操作与Map接口兼容，将javabean当作一个Map操作
 */
@SuppressWarnings({"unchecked", "rawtypes", "UnusedReturnValue"})
public class JavaBeanMap implements Map<String, Object> {

	// The wrapped object; in Map mode reads and writes go straight into it, so changes show in the
	// caller's own map.
	private Object source;
	// Property name to getter/setter pair, set only in bean mode and null for a Map source, so
	// every bean-mode branch depends on the instanceof check before it.
	private Map<String, JavaBeanUtil.GetSetMethod> methods;

	public JavaBeanMap(Object pojo) {
		if (pojo == null) {
			pojo = new LinkedHashMap<String, Object>();
		}
		this.source = pojo;
		if (!(pojo instanceof Map)) {
			this.methods = JavaBeanUtil.getGetSetMethods(pojo.getClass());
		}
	}

	@Override
	public Object get(Object key) {
		// key.toString() means a null key throws NullPointerException in both modes.
		return this.getValue(key.toString());
	}

	@Override
	public Object put(String key, Object value) {
		// The old value is read first so it can be returned, which costs one extra getter call in
		// bean mode.
		Object old = this.get(key);
		this.setValue(key, value);
		return old;
	}

	// The cast is unchecked, so a wrong target type fails at the caller's assignment, not here.
	public <V> V getValue(String field) {
		if (this.source instanceof Map) {
			return (V) ((Map) source).get(field);
		} else {
			JavaBeanUtil.GetSetMethod getset = this.methods.get(field);
			// Unknown names and properties without a getter both read as null rather than
			// throwing.
			if (getset == null || getset.getGetMethod() == null) {
				return null;
			}
			try {
				return (V) getset.getGetMethod()
						.invoke(this.source, JavaBeanUtil.EMPTY_OBJECT);
			} catch (Exception e) {
				// Reflection failures, including exceptions thrown inside the getter, are rethrown
				// unchecked.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	public void setValue(String field, Object value) {
		if (this.source instanceof Map) {
			((Map) source).put(field, value);
		} else {
			JavaBeanUtil.GetSetMethod getset = this.methods.get(field);
			// Unknown names and properties without a setter are ignored, so put on such a key
			// returns the old value but changes nothing.
			if (getset == null || getset.getSetMethod() == null) {
				return;
			}
			try {
				Class<?> type = getset.getSetMethod().getParameterTypes()[0];
				// A primitive property can't hold null, so null sets its default value (0, false).
				if (value == null && type.isPrimitive()) {
					// A new one-element primitive array holds the type's default, which Array.get
					// returns boxed, e.g. Integer 0 for int.
					value = Array.get(Array.newInstance(type, 1), 0);
				}
				getset.getSetMethod().invoke(this.source, value);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	@Override
	public int size() {
		if (source instanceof Map) {
			return ((Map) source).size();
		} else {
			// Bean-mode size counts every property found, readable or not, so it does not depend
			// on the values.
			return methods.size();
		}
	}

	@Override
	public boolean isEmpty() {
		if (this.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean containsKey(Object key) {
		if (source instanceof Map) {
			return ((Map) source).containsKey(key);
		} else {
			// True for any known property even when its value is null.
			return methods.containsKey(key);
		}

	}

	@Override
	public boolean containsValue(Object value) {
		if (source instanceof Map) {
			return ((Map) source).containsValue(value);
		} else {
			Iterator<String> i = methods.keySet().iterator();
			// Null is matched separately so equals is never called on null; properties without a
			// getter read as null and so match a null search.
			if (value == null) {
				while (i.hasNext()) {
					String field = i.next();
					if (this.getValue(field) == null) {
						return true;
					}
				}
				return false;
			}
			while (i.hasNext()) {
				String field = i.next();
				if (value.equals(this.getValue(field))) {
					return true;
				}
			}
			return false;
		}

	}

	@Override
	public Object remove(Object key) {
		if (source instanceof Map) {
			return ((Map) source).remove(key);
		} else {
			// A bean property cannot be dropped, so remove writes null instead, which setValue
			// turns into 0 or false for primitives.
			Object old = this.get(key);
			this.setValue(key.toString(), null);
			return old;
		}
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		if (!(source instanceof Map)) {
			// Keys with no setter are skipped without error by setValue.
			for (Entry<? extends String, ? extends Object> e : m.entrySet()) {
				this.setValue(e.getKey(), e.getValue());
			}
		} else {
			((Map) source).putAll(m);
		}

	}

	@Override
	public void clear() {
		if (!(source instanceof Map)) {
			// Every property is set to null; primitives become their defaults and properties
			// without setters keep their values.
			Iterator<String> i = methods.keySet().iterator();
			while (i.hasNext()) {
				String field = i.next();
				this.setValue(field, null);
			}
		} else {
			((Map) source).clear();
		}
	}

	@Override
	public Set<String> keySet() {
		if (source instanceof Map) {
			return ((Map) source).keySet();
		} else {
			// Read-only view so callers cannot alter the property table through it.
			return Collections.unmodifiableSet(methods.keySet());
		}
	}

	@Override
	public Collection<Object> values() {
		if (source instanceof Map) {
			return ((Map) source).values();
		} else {
			// Bean-mode values are a snapshot taken now; later writes to the bean do not appear,
			// and edits to the list do not reach the bean.
			final List<Object> list = new ArrayList<>(methods.size());
			for (String key : methods.keySet()) {
				list.add(getValue(key));
			}
			return list;
		}
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		if (source instanceof Map) {
			return ((Map) source).entrySet();
		} else {
			// Built from a fresh copy, so Entry.setValue on the result does not write back to the
			// bean.
			Map<String, Object> map = new LinkedHashMap<>();
			for (String key : methods.keySet()) {
				map.put(key, getValue(key));
			}
			return map.entrySet();
		}
	}

	public Map<String, Object> toMap() {
		if (source instanceof Map) {
			// Map mode returns the source itself, so edits to the result change the wrapped map.
			return (Map<String, Object>) source;
		} else {
			Map<String, Object> map = new LinkedHashMap<>();
			for (String key : methods.keySet()) {
				map.put(key, getValue(key));
			}
			return map;
		}

	}

	public Object getSource() {
		return this.source;
	}

	// Always a new map, leaving out entries whose key or value is null.
	public Map<String, Object> toNotNullMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		if (source instanceof Map) {
			Map<String, Object> r = (Map<String, Object>) source;
			for (Entry<String, Object> e : r.entrySet()) {
				if (e.getKey() == null || e.getValue() == null) {
					continue;
				}
				map.put(e.getKey(), e.getValue());
			}
		} else {
			for (String key : methods.keySet()) {
				Object v = getValue(key);
				if (v == null) {
					continue;
				}
				map.put(key, v);
			}
		}
		return map;
	}

	// Same as toJavaBean(Class) but takes the property table from the caller, which must belong to
	// cl for the setters to apply to the new instance.
	public <T> T toJavaBean(Class<T> cl, Map<String, JavaBeanUtil.GetSetMethod> methods) {
		if (this.source instanceof Map) {

			Map map = (Map) this.source;
			T t;
			try {
				// Class.newInstance needs an accessible no-arg constructor.
				t = cl.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}

			JavaBeanUtil.GetSetMethod getset;
			// One argument array is reused for every setter call.
			Object[] args = new Object[1];
			String key;
			for (Entry e : (Set<Entry>) map.entrySet()) {
				// Null values are skipped, so the new bean keeps its constructor defaults and
				// primitive setters never receive null.
				if (e.getValue() == null) {
					continue;
				}
				key = e.getKey().toString();
				getset = methods.get(key);
				if (getset == null || getset.getSetMethod() == null) {
					continue;
				}
				args[0] = e.getValue();
				try {
					// Values are passed without conversion; a mismatched type makes invoke throw,
					// and that is rethrown.
					getset.getSetMethod().invoke(t, args);
				} catch (Exception ex) {
					throw new RuntimeException(ex.getMessage(), ex);
				}
			}
			return t;
		} else if (this.source.getClass().equals(cl)) {
			return (T) this.source;
		} else {
			throw new RuntimeException("source not Map or not " + cl + " instance! but:" + this.source.getClass());
		}
	}

	public <T> T toJavaBean(Class<T> cl) {
		if (this.source instanceof Map) {
			Map<String, JavaBeanUtil.GetSetMethod> methods = JavaBeanUtil.getGetSetMethods(cl);

			Map map = (Map) this.source;
			T t;
			try {
				t = cl.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}

			JavaBeanUtil.GetSetMethod getset;
			Object[] args = new Object[1];
			String key;
			for (Entry e : (Set<Entry>) map.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}

				key = e.getKey().toString();
				getset = methods.get(key);
				if (getset == null || getset.getSetMethod() == null) {
					continue;
				}
				args[0] = e.getValue();
				try {
					getset.getSetMethod().invoke(t, args);
				} catch (Exception ex) {
					throw new RuntimeException(ex.getMessage(), ex);
				}

			}
			return t;
		} else if (this.source.getClass().equals(cl)) {
			return (T) this.source;
		} else {
			throw new RuntimeException("source not Map or not " + cl + " instance! but:" + this.source.getClass());
		}
	}
}
