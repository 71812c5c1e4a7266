/*
 * Extends SearchParam with ordered lists of column values for inserts and updates. Entries keep
 * the order they were added in, and a column added twice is stored twice.
 */
package com.brasavo.framework.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * 增删改查参数：在查询参数之上增加插入和更新的列值。
 */
public class CommonParam extends SearchParam {

	private List<KeyValue<String, Object>> insertList = new ArrayList<KeyValue<String, Object>>();

	private List<KeyValue<String, Object>> updateList = new ArrayList<KeyValue<String, Object>>();

	public CommonParam() {
	}

	public CommonParam(String tableName) {
		super(tableName);
	}

	public void addInsert(String column, Object value) {
		insertList.add(new KeyValue<String, Object>(column, value));
	}

	public void addUpdate(String column, Object value) {
		updateList.add(new KeyValue<String, Object>(column, value));
	}

	public List<KeyValue<String, Object>> getInsertList() {
		return insertList;
	}

	public List<KeyValue<String, Object>> getUpdateList() {
		return updateList;
	}

	/**
	 * 复制一份，各列表独立
	 */
	public CommonParam deepClone() {
		// copyTo fills the inherited fields first. The new lists hold the same KeyValue and value
		// objects, so only which entries the lists contain is independent.
		CommonParam copy = new CommonParam();
		copyTo(copy);
		copy.insertList = new ArrayList<KeyValue<String, Object>>(insertList);
		copy.updateList = new ArrayList<KeyValue<String, Object>>(updateList);
		return copy;
	}

}
