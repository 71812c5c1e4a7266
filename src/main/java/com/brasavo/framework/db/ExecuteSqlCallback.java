/*
 * Hooks that JdbcSqlExecutor calls around each script statement: logging, filtering, rewriting
 * before execution, and deciding whether a failure stops the run.
 */
package com.brasavo.framework.db;

public interface ExecuteSqlCallback {

	public void logMessage(String message);

	public void logExeSql(int version, String sql);

	public boolean isNeedExeSql(String sql, String serverOrClient, int version);

	public String beforeExeSql(String sql);

	public boolean continueExeWhenException(String sql, String serverOrClient,
			int version, Throwable throwable);
}
