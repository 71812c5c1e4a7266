/*
 * Collects the pieces of a query: table name, conditions, extra where text, order-by, selected
 * fields and group-by. Each condition is a KeyValue whose key is the column and the operator
 * joined by one space. The add methods return this so calls can be chained.
 */
package com.brasavo.framework.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询参数：表名、条件（键为“列名 运算符”）、附加的where语句、排序、查询字段和分组。
 */
public class SearchParam {

	private String physical_table_name;

	private List<KeyValue<String, Object>> conditions = new ArrayList<KeyValue<String, Object>>();

	private String whereString;

	private String order_by;

	private String[] queryFields;

	private String goupbySql;

	public SearchParam() {
	}

	public SearchParam(String tableName) {
		this.physical_table_name = tableName;
	}

	public String getPhysical_table_name() {
		return physical_table_name;
	}

	public void setTableName(String tableName) {
		this.physical_table_name = tableName;
	}

	/**
	 * Example: addGTE("age", 18) stores the key "age >=" with the value 18. The column name is
	 * stored as given.
	 */
	private SearchParam add(String column, String op, Object value) {
		conditions.add(new KeyValue<String, Object>(column + " " + op, value));
		return this;
	}

	public SearchParam addEQ(String column, Object value) {
		return add(column, "=", value);
	}

	public SearchParam addGT(String column, Object value) {
		return add(column, ">", value);
	}

	public SearchParam addGTE(String column, Object value) {
		return add(column, ">=", value);
	}

	public SearchParam addLTE(String column, Object value) {
		return add(column, "<=", value);
	}

	public List<KeyValue<String, Object>> getConditions() {
		return conditions;
	}

	public String getWhereString() {
		return whereString;
	}

	/**
	 * 附加在条件之后的SQL，以“ AND ”开头
	 */
	public void setWhereString(String whereString) {
		this.whereString = whereString;
	}

	public String getOrder_by() {
		return order_by;
	}

	public void setOrder_by(String order_by) {
		this.order_by = order_by;
	}

	/**
	 * Sets the same field as setOrder_by but returns this so calls can be chained.
	 */
	public SearchParam setOrerbySql(String orderBy) {
		this.order_by = orderBy;
		return this;
	}

	public String[] getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(String[] queryFields) {
		this.queryFields = queryFields;
	}

	public String getGoupbySql() {
		return goupbySql;
	}

	public void setGoupbySql(String goupbySql) {
		this.goupbySql = goupbySql;
	}

	/**
	 * 复制到target，条件列表为新的列表
	 */
	public void copyTo(SearchParam target) {
		target.physical_table_name = physical_table_name;
		target.conditions = new ArrayList<KeyValue<String, Object>>(conditions);
		target.whereString = whereString;
		target.order_by = order_by;
		// The array itself is shared, so changing its elements affects both objects.
		target.queryFields = queryFields;
		target.goupbySql = goupbySql;
	}

}
