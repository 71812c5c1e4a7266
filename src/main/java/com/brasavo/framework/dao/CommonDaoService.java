/*
 * Declares a higher-level data service over MyBatis. It offers generic selects, counts, inserts,
 * updates and deletes keyed by a SearchParam, a CommonParam, or a plain object with an optional
 * table name. Raw-SQL variants take the statement text, and lookups map between PO classes and
 * table names. Most operations come in pairs, one of which also takes a SqlSession so the caller
 * can pass a session it holds. Query results come back as column maps, as instances of a requested
 * class, or streamed to a ResultHandler.
 */
package com.brasavo.framework.dao;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;

public interface CommonDaoService {
	public List<Map<String, Object>> selectList(SearchParam searchParam, Pagination page);
	/**
	 * Variant taking a caller-held SqlSession, for example one from openSqlSession.
	 */
	public List<Map<String, Object>> selectList(SqlSession sqlSession, SearchParam searchParam, Pagination page);
	
	/**
	 * Typed overload: rows come back as instances of clazz instead of column maps.
	 */
	public <T> List<T> selectList(SearchParam searchParam, Class<T> clazz, Pagination page);
	public <T> List<T> selectList(SqlSession sqlSession, SearchParam searchParam, Class<T> clazz, Pagination page);
	
	/**
	 * Returns nothing; rows are handed to the handler instead of being collected.
	 */
	public void select(SearchParam searchParam, Pagination page, ResultHandler<Map<String, Object>> handler);
	public void select(SqlSession sqlSession, SearchParam searchParam, Pagination page, ResultHandler<Map<String, Object>> handler);
	
	public long selectCount(SearchParam searchParam);
	public long selectCount(SqlSession sqlSession, SearchParam searchParam);
	
	
	/**
	 * Single-row lookups: the Map overloads return one column map, and the Class overloads return
	 * one clazz instance.
	 */
	public Map<String, Object> selectOne(SearchParam searchParam);
	
	public Map<String, Object> selectOne(SqlSession sqlSession, SearchParam searchParam);
	
	public Map<String, Object> selectOne(SearchParam searchParam, Pagination page);
	
	public Map<String, Object> selectOne(SqlSession sqlSession, SearchParam searchParam, Pagination page);
	
	public <T> T selectOne(SearchParam searchParam, Class<T> clazz);
	
	public <T> T selectOne(SqlSession sqlSession, SearchParam searchParam, Class<T> clazz);
	
	public <T> T selectOne(SearchParam searchParam, Class<T> clazz, Pagination page);
	
	public <T> T selectOne(SqlSession sqlSession, SearchParam searchParam, Class<T> clazz, Pagination page);
	
	
	public int delete(SearchParam searchParam);
	
	public int delete(SqlSession sqlSession, SearchParam searchParam);
	
	/**
	 * Insert overloads accept a PO with or without an explicit table name, or a prepared
	 * CommonParam.
	 */
	public int insert(Object o, String tableName);
	
	public int insert(SqlSession sqlSession, Object o, String tableName);

	public int insert(CommonParam commonParam);

	public int insert(SqlSession sqlSession, CommonParam commonParam);

	public int insert(Object o);

	public int insert(SqlSession sqlSession, Object o);
	
	/**
	 * Inserts a list of entities into one named table in a single call.
	 */
	public int insertBatch(List<?> entities, String tableName);

	public int insertBatch(SqlSession sqlSession, List<?> entities,
			String tableName);
	
	public int update(CommonParam commonParam);
	
	public int update(SqlSession sqlSession, CommonParam commonParam);
	
	public int updateByPrimeryKey(Object o, String tableName);
	
	public int updateByPrimeryKey(SqlSession sqlSession, Object o, String tableName);
	
	public int updateByPrimeryKey(Object o);
	
	public int updateByPrimeryKey(SqlSession sqlSession, Object o);
	
	public int updateIfChangedByPrimeryKey(Object o,String tableName,String[] nochangecolumnName);
	public int updateIfChangedByPrimeryKey(SqlSession sqlSession, Object o,String tableName,String[] nochangecolumnName);
	public int updateIfChangedByPrimeryKey(Object o,String[] nochangecolumnName);
	public int updateIfChangedByPrimeryKey(SqlSession sqlSession, Object o,String[] nochangecolumnName);
	
	/**
	 * Receives the original and new object side by side, with separate arrays for columns that are
	 * required and columns that are ignored.
	 */
	public int updateIfChanged(Object originPo, Object newPo, SearchParam searchParam,String[] requiredupdatecolumns,String[] ignorecolumns);
	
	public int updateIfChanged(SqlSession sqlSession, Object originPo, Object newPo, SearchParam searchParam,String[] requiredupdatecolumns,String[] ignorecolumns);
	
	public int synDataByPrimeryKey(Object o);
	public int synDataByPrimeryKey(Object o, String tableName);
	
	public long getSequece(String sequeceName);
	
	/**
	 * Table metadata: column names, primary-key names, and the table name mapped to a PO class.
	 */
	public String[] getColumnNames(String tableName);
	public String[] getPrimaryKeyNames(String tableName);
	public String getTableName(Class<?> poClass);
	
	public SqlSession openSqlSession();
	public List<KeyValue<Integer, Integer>> getPaginationList(int size, int total);
	
	/**
	 * Raw-SQL variants take the complete statement text instead of a parameter object.
	 */
	public List<Map<String, Object>> selectListBySql(String sql, Pagination page);
	public List<Map<String, Object>> selectListBySql(SqlSession sqlSession,String sql, Pagination page);
	
	public <T> List<T> selectListBySql(String sql,Class<T> clazz, Pagination page);
	public <T> List<T> selectListBySql(SqlSession sqlSession,String sql,Class<T> clazz, Pagination page);
	
	public void selectBySql(String sql, Pagination page, ResultHandler<Map<String, Object>> handler);
	
	public void selectBySql(SqlSession sqlSession,String sql, Pagination page, ResultHandler<Map<String, Object>> handler);
	
	public int updateBySql(String sql);
	
	public int updateBySql(SqlSession sqlSession, String sql);
	
	public int deleteBySql(String sql);
	
	public int deleteBySql(SqlSession sqlSession, String sql);
	
	public int insertBySql(String sql);
	
	public int insertBySql(SqlSession sqlSession, String sql);
	
	public boolean addTableNamePoMapper(Class<?> poClass);
	
	public Class<?> getPoClass(String tableName);
	
	public Enumeration<String> getAllTableNames();//枚举CommonDaoService正在使用的所有定义过的数据库表名, 有点类似类似于JDBC的DatabaseMetaData.getTables
}
