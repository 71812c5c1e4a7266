/*
 * Tests bean-to-map conversion and the JSON text of SQL date types. The first test reads a bean
 * into a map and writes through a live map view that changes the bean itself. It then copies back
 * from the map and from bean to bean. The second test round-trips java.sql Date, Time and
 * Timestamp through the framework's GsonBuilder and checks their text forms.
 */
package com.brasavo.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.Test;

import com.google.gson.Gson;

public class BeanAndJsonTest {

	/**
	 * Has getters and setters only for name, count and active. The three date fields are set
	 * directly, which works because the class is nested in the test.
	 */
	public static class Po {
		private String table_name;
		private int count;
		private boolean active;
		private java.sql.Date day;
		private Time time;
		private Timestamp stamp;

		public String getTable_name() {
			return table_name;
		}

		public void setTable_name(String table_name) {
			this.table_name = table_name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}

	@Test
	public void beanIsViewedAndCopiedAsMap() {
		Po po = new Po();
		po.setTable_name("t_car");
		po.setCount(3);
		po.setActive(true);
		Map<String, Object> map = JavaBeanTool.javaBeanToMap(po);
		assertEquals("t_car", map.get("table_name"));
		assertEquals(3, map.get("count"));
		assertEquals(true, map.get("active"));

		JavaBeanMap view = new JavaBeanMap(po);
		// Writing through the view changes the bean, so the copy made below sees 7, not 3.
		view.put("count", 7);
		assertEquals(7, po.getCount());

		Po back = JavaBeanTool.mapToJavaBean(map, Po.class);
		assertEquals("t_car", back.getTable_name());
		Po copy = JavaBeanTool.copyTo(po, new Po());
		assertEquals(7, copy.getCount());
		assertTrue(copy.isActive());
	}

	@Test
	public void sqlDatesUseTheirTextFormats() {
		Gson gson = GsonBuilder.create();
		Po po = new Po();
		po.day = java.sql.Date.valueOf("2026-12-12");
		po.time = Time.valueOf("12:30:05");
		po.stamp = Timestamp.valueOf("2026-12-12 12:30:05");
		String json = gson.toJson(po);
		assertTrue(json, json.contains("\"day\":\"2026-12-12\"") && json.contains("\"time\":\"12:30:05\"")
				&& json.contains("\"stamp\":\"2026-12-12 12:30:05\""));
		Po back = gson.fromJson(json, Po.class);
		assertEquals(po.day, back.day);
		assertEquals(po.time, back.time);
		assertEquals(po.stamp, back.stamp);
	}

}
