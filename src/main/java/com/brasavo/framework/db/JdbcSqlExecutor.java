/*
 * Brings a database up to date from versioned SQL scripts. For each script URL it reads the last
 * applied version from a tracking table keyed by file name, creating the table and a row at 0 when
 * needed. DatabseStructSqlParser then feeds it every statement of each newer block. doParse runs
 * each statement through the ExecuteSqlCallback hooks and executes it, and each finished block is
 * recorded in the tracking row. Any failure surfaces as a RuntimeException.
 */
package com.brasavo.framework.db;

import com.brasavo.framework.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

public class JdbcSqlExecutor {
	/**
	 * 1 校验数据库结存版本 2 当脚本版本大于数据库当前版本,执行更新脚本处理
	 * 
	 * @param callback
	 * @param conn
	 *            数据连接对象[该对象在函数执行完后,不执行关闭和事务完毕,也不修改当前自动提交模式状态] 这个方法会设置true模式,在事务完毕后再重新设置模式
	 */
	public static void checkAndUpdateDatabaseStruct(
			final ExecuteSqlCallback callback, final Connection conn,
			Collection<URL> sqlUrl, String prefix, String fileCharset) {

		try {
			// Auto-commit is forced on so that each statement and each version update commits by
			// itself, and the finally block restores false if that was the mode on entry. A block
			// that fails midway therefore keeps its earlier statements applied.
			boolean isAutoCommit = conn.getAutoCommit();
			if (!isAutoCommit) {
				conn.setAutoCommit(true);
			}
			try {
				callback.logMessage("Checking database version...");
				String tableName = "dbsql_version";
				// With prefix app the table becomes app_dbsql_version, while a null or empty
				// prefix keeps dbsql_version.
				if (prefix != null && prefix.length() > 0) {
					tableName = prefix + "_" + tableName;
				}
				final String versionTableName = tableName;
				for (URL url : sqlUrl) {
					final String sqlPath = url.toString();
					// The key is the text after the last slash, so scripts with the same file name
					// in different folders share one version row.
					final String sqlFileName = sqlPath.substring(sqlPath
							.lastIndexOf('/') + 1);
					int currentVersion = getCurrentVersion(conn, sqlFileName,
							tableName);
					callback.logMessage("Current database script " + sqlFileName
							+ " version: 1.1." + currentVersion);
					Reader sqlReader = getDBStructSQLReader(url, fileCharset);
					try {
						// The stored version is the skip point, so only blocks numbered above it
						// are executed.
						DatabseStructSqlParser.parse(sqlReader,
								currentVersion,
								new DatabseStructSqlParser.Callback() {
									public void parse(String sql, int version,
											String serverOrClient)
											throws Exception {
										doParse(conn, callback, sql, version,
												serverOrClient);
									}

									// The version is written only after all of a block's
									// statements have run. If a statement in block 4 aborts the
									// run, the row stays at 3, and a rerun retries block 4.
									public void updateVersion(int oldVersion,
											int newVersion) {
										try {
											updateDbstruct_version(conn,
													newVersion, sqlFileName,
													versionTableName);
											try {
												callback.logMessage("Execute success："
														+ newVersion);
											} catch (Exception _e) {
											}
										} catch (SQLException e) {
											LogUtil.getLog().warn(
													e.getMessage(), e);
											// Rethrown unchecked because this callback method
											// declares no exception. It escapes the parser and
											// ends processing of the remaining scripts.
											throw new RuntimeException(
													e.getMessage(), e);
										}
									}

								});
					} finally {
						try {
							sqlReader.close();
						} catch (Exception _e) {
						}
					}
				}
			} finally {
				if (!isAutoCommit) {
					conn.setAutoCommit(false);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Skips statements the callback filters out and lets it substitute non-empty replacement text.
	 * On SQLException it asks the callback whether to carry on, and the callback sees the replaced
	 * text. Other exceptions propagate.
	 */
	private static void doParse(Connection conn, ExecuteSqlCallback callback,
			String sql, int version, String serverOrClient) throws Exception {
		if (!callback.isNeedExeSql(sql, serverOrClient, version)) {
			return;
		}
		String exeSql = callback.beforeExeSql(sql);
		if (exeSql != null && exeSql.length() > 0) {
			sql = exeSql;
		}
		callback.logExeSql(version, sql);
		try {
			doExecute(conn, sql);
		} catch (SQLException ex) {
			if (!callback.continueExeWhenException(sql, serverOrClient, version,
					ex)) {
				throw ex;
			}
		}
	}

	private static boolean doExecute(Connection conn, String sql)
			throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			return stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	private static Reader getDBStructSQLReader(URL sqlUrl, String charset)
			throws Exception {
		InputStream in = sqlUrl.openStream();
		return new InputStreamReader(in, charset);
	}

	/**
	 * Any failure in the first lookup, such as a missing table, leads to creating the table and a
	 * row at 0. A new script therefore starts at 0 and runs every block above it.
	 */
	private static int getCurrentVersion(Connection conn, String sqlFileName,
			String tableName) throws SQLException {
		Integer version;
		{
			try {
				version = selectVersion(conn, sqlFileName, tableName);
				if (version == null) {
					insertDbstruct_version(conn, 0, sqlFileName, tableName);
					version = selectVersion(conn, sqlFileName, tableName);
				}
			} catch (Throwable e) {
				createDbstruct_version(conn, tableName);
				insertDbstruct_version(conn, 0, sqlFileName, tableName);
				version = selectVersion(conn, sqlFileName, tableName);
			}
		}
		if (version == null) {
			throw new SQLException(
					"Unable to get database data structure version!");
		} else {
			return version.intValue();
		}
	}

	private static boolean createDbstruct_version(Connection conn,
			String tableName) throws SQLException {
		String sql = "CREATE TABLE IF NOT EXISTS " + " " + tableName
				+ " ( sql_file_name varchar(64) NOT NULL ,"
				+ "current_version integer NOT NULL , PRIMARY KEY(sql_file_name) ); ";
		Statement stmt = conn.createStatement();
		try {
			return stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Returns null when the file has no row or the column is NULL. Closing the statement also
	 * closes the result set if reading fails.
	 */
	private static Integer selectVersion(Connection conn, String sqlFileName,
			String tableName) throws SQLException {
		String sql = "SELECT sql_file_name, current_version FROM " + tableName
				+ " WHERE sql_file_name=?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet res;
		Integer version = null;
		try {
			stmt.setString(1, sqlFileName);
			res = stmt.executeQuery();
			if (res.next()) {
				int v = res.getInt(2);
				if (res.wasNull()) {
					version = null;
				} else {
					version = new Integer(v);
				}
			}
			res.close();
		} finally {
			stmt.close();
		}
		return version;
	}

	private static int insertDbstruct_version(Connection conn,
			long currentVersion, String sqlFileName, String tableName)
			throws SQLException {
		String sql = "INSERT INTO " + tableName
				+ " (sql_file_name, current_version) VALUES (?,?)";
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			stmt.setString(1, sqlFileName);
			stmt.setLong(2, currentVersion);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	private static int updateDbstruct_version(Connection conn,
			long currentVersion, String sqlFileName, String tableName)
			throws SQLException {
		String sql = "UPDATE " + tableName + " SET current_version=?"
				+ " WHERE sql_file_name= ?";
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			stmt.setLong(1, currentVersion);
			stmt.setString(2, sqlFileName);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}
}
