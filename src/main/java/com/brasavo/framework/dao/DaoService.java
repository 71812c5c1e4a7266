/*
 * Supplies MyBatis SqlSessionFactory instances for the default database or for a database chosen
 * by id.
 */
package com.brasavo.framework.dao;

import org.apache.ibatis.session.SqlSessionFactory;

public interface DaoService {

	public SqlSessionFactory getSqlSessionFactory();
	
	public SqlSessionFactory getSqlSessionFactory(String dbid);
	
	public void setDefualtDbid(String dbid);
	
	public Integer getIdSequenceHead();
	
	public String getDefaultDbid();
	
}
