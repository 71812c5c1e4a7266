/*
 * Paging settings: page size, target page, total record count and a flag asking for the count to
 * be queried.
 */
package com.brasavo.framework.dao;

/**
 * 分页参数，页码从1开始
 */
public class Pagination {

	private int pageSize;

	/**
	 * Defaults to the first page, while pageSize defaults to 0.
	 */
	private int gotoPage = 1;

	private long recordsCount;

	private boolean needQueryCount;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getGotoPage() {
		return gotoPage;
	}

	public void setGotoPage(int gotoPage) {
		this.gotoPage = gotoPage;
	}

	public void setRecordsCount(long recordsCount) {
		this.recordsCount = recordsCount;
	}

	public void setNeedQueryCount(boolean needQueryCount) {
		this.needQueryCount = needQueryCount;
	}

}
