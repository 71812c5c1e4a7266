package com.brasavo.framework.dao;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Creates an in-memory H2 database in MySQL mode with the given schema, and a DefaultCommonDaoService
 * over a MyBatis configuration with CommonDao and the trigger interceptor.
 */
public class H2Dao {

	public static DefaultCommonDaoService create(String name, String... schema) throws Exception {
		return create(name, true, schema);
	}

	/** A database whose changes reach the table triggers only when asked. */
	public static DefaultCommonDaoService create(String name, boolean triggers, String... schema) throws Exception {
		PooledDataSource dataSource = new PooledDataSource("org.h2.Driver",
				"jdbc:h2:mem:" + name + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
		Configuration cfg = new Configuration(new Environment(name, new JdbcTransactionFactory(), dataSource));
		cfg.addMapper(CommonDao.class);
		if (triggers) {
			cfg.addInterceptor(new DbTriggerInterceptor());
		}
		DefaultCommonDaoService service = new DefaultCommonDaoService(new SqlSessionFactoryBuilder().build(cfg), null);
		SqlSession session = service.openSqlSession();
		try {
			Connection conn = session.getConnection();
			Statement st = conn.createStatement();
			for (String sql : schema) {
				st.execute(sql);
			}
			st.close();
			conn.commit();
		} finally {
			session.close();
		}
		return service;
	}

}
