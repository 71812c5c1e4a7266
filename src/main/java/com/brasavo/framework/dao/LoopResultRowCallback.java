/*
 * A base ResultRowCallBack that keeps the row type given at construction and two flags: camel-case
 * mapping, off by default, and callNextRow, on by default. A subclass's call can clear callNextRow
 * to stop handleResultSet after the current row.
 */
package com.brasavo.framework.dao;

public abstract class LoopResultRowCallback<T> implements ResultRowCallBack<T> {
	private boolean useCamelCaseMapping;
	private Class<T> resultRowType;
	private boolean callNextRow = true;

	public LoopResultRowCallback(Class<T> rowType) {
		this.resultRowType = rowType;
	}

	public Class<T> getRowClassType() {
		return resultRowType;
	}

	public boolean isCallNextRow() {
		return callNextRow;
	}

	public void setCallNextRow(boolean callNextRow) {
		this.callNextRow = callNextRow;
	}

	public void setUseCamelCaseMapping(boolean useCamelCaseMapping) {
		this.useCamelCaseMapping = useCamelCaseMapping;
	}

	public boolean isUseCamelCaseMapping() {
		return useCamelCaseMapping;
	}

}
