/*
 * Contract for turning a query into its row-count form and its paged form.
 */
package com.brasavo.framework.dao;

public interface PaginationSqlCreator {
	/** 获取分页后统计总记录数sql */
	public String getCountSql(String sql);

	/** 获取分页查询sql */
	public String getPaginationSql(String sql, Pagination pagination);
}
