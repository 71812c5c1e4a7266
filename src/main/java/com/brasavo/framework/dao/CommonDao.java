/*
 * Declares map-based data access: queries, counts and writes described by a CommonParam, plus
 * raw-SQL counterparts that take a parameter map. Each query comes both as a returned list and as
 * a stream to a MyBatis ResultHandler, with a Pagination argument.
 */
package com.brasavo.framework.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;

public interface CommonDao {
	
	public List<Map<String, Object>> selectDatas(CommonParam param, Pagination page);
	
	/**
	 * Rows go to the handler rather than being returned.
	 */
	public void selectDatas(CommonParam param,
			ResultHandler<Map<String, Object>> handler, Pagination page);

	public long selectDatasCount(CommonParam param);

	public int deleteData(CommonParam param);

	public int insertData(CommonParam param);

	public int updateData(CommonParam param);
	
	public long getSequece(Map<String, Object> param);
	
	public int insertBatch(Map<String, Object> param);
	
	

	public List<Map<String, Object>> selectBySql(Map<String, Object> param,Pagination page);
	
	public void selectBySql(Map<String, Object> param,
			ResultHandler<Map<String, Object>> handler,Pagination page);

	public long selectCountBySql(Map<String, Object> param);

	public int insertBySql(Map<String, Object> param);

	public int deleteBySql(Map<String, Object> param);

	public int updateBySql(Map<String, Object> param);
	
}
