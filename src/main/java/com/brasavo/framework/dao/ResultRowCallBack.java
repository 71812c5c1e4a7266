/*
 * Callback that JdbcTool.handleResultSet asks for a row type and flags, and then hands each mapped
 * row.
 */
package com.brasavo.framework.dao;

public interface ResultRowCallBack<T> {

	public void call(T row) throws Exception;

	/**
	 * 触发处理下一个行，返会false停止本次数据查询行处理
	 */
	public boolean isCallNextRow();

	/**
	 * 映射类型:resultset或其他对象类型
	 */
	public Class<T> getRowClassType();

	/** 字段名下划线转驼峰映射处理 */
	public boolean isUseCamelCaseMapping();

}
