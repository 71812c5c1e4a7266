package com.brasavo.framework.db;

public interface ExecuteSqlCallback {

	public void logMessage(String message);

	public void logExeSql(int version, String sql);

	public boolean isNeedExeSql(String sql, String severOrClient, int version);

	public String beforeExeSql(String sql);

	public boolean continueExeWhenException(String sql, String severOrClient,
			int version, Throwable throwable);
}
