package com.brasavo.framework.dao;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.junit.Test;

import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;

public class JdbcTest {

	/** The caller's script filter: runs the blocks of one tag and counts what ran. */
	static class TagFilter implements ExecuteSqlCallback {
		final String tag;
		final List<String> ran = new ArrayList<String>();

		TagFilter(String tag) {
			this.tag = tag;
		}

		public void logMessage(String message) {
		}

		public void logExeSql(int version, String sql) {
			ran.add(version + ":" + sql);
		}

		public boolean isNeedExeSql(String sql, String serverOrClient, int version) {
			return tag.equals(serverOrClient);
		}

		public String beforeExeSql(String sql) {
			return null;
		}

		public boolean continueExeWhenException(String sql, String serverOrClient, int version, Throwable throwable) {
			return false;
		}
	}

	public static class Gate {
		private Long id;
		private String name;
		private Timestamp openTime;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Timestamp getOpenTime() {
			return openTime;
		}

		public void setOpenTime(Timestamp openTime) {
			this.openTime = openTime;
		}
	}

	private static <T> List<T> rows(Connection conn, final Class<T> type, boolean camelCase) throws Exception {
		final List<T> rows = new ArrayList<T>();
		LoopResultRowCallback<T> callback = new LoopResultRowCallback<T>(type) {
			public void call(T row) {
				rows.add(row);
			}
		};
		callback.setUseCamelCaseMapping(camelCase);
		PreparedStatement ps = conn.prepareStatement("SELECT id, name, open_time FROM t_gate WHERE id >= ? ORDER BY id");
		JdbcTool.setParameters(ps, 1L);
		ResultSet rs = ps.executeQuery();
		JdbcTool.handleResultSet(rs, callback);
		JdbcTool.closeResultSet(rs);
		JdbcTool.closeStatement(ps);
		return rows;
	}

	@Test
	public void versionedScriptsAndRowMapping() throws Exception {
		DefaultCommonDaoService dao = H2Dao.create("scripts");
		SqlSession session = dao.openSqlSession();
		try {
			Connection conn = session.getConnection();
			TagFilter server = new TagFilter("server");
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(server, conn,
					Collections.singleton(getClass().getResource("/com/brasavo/framework/db/schema.sql")), "app", "UTF-8");
			// the untagged block 4 isn't the server's; the last statement lacks its ';'
			assertEquals(5, server.ran.size());
			assertEquals("1:CREATE TABLE t_gate (id BIGINT PRIMARY KEY, name VARCHAR(32));", server.ran.get(0));
			assertEquals("5:UPDATE t_gate SET name = 'east' WHERE id = 1", server.ran.get(4));
			assertEquals(5, ((Number) dao.selectOne(new SearchParam("app_dbsql_version")).get("current_version")).intValue());

			TagFilter again = new TagFilter("server");
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(again, conn,
					Collections.singleton(getClass().getResource("/com/brasavo/framework/db/schema.sql")), "app", "UTF-8");
			assertEquals(0, again.ran.size());

			List<Gate> camel = rows(conn, Gate.class, true);
			assertEquals(1, camel.size());
			assertEquals("east", camel.get(0).getName());
			assertEquals(Timestamp.valueOf("2026-12-12 08:00:00"), camel.get(0).getOpenTime());
			assertEquals(null, rows(conn, Gate.class, false).get(0).getOpenTime());
			@SuppressWarnings("rawtypes")
			List<Map> maps = rows(conn, Map.class, false);
			assertEquals("east", maps.get(0).get("name"));
			assertEquals(1L, maps.get(0).get("id"));
		} finally {
			session.close();
		}
	}

}
