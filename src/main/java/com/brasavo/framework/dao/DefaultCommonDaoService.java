/*
 * Provides generic CRUD operations over MyBatis. Each operation either works on a caller's
 * SqlSession or opens its own READ_COMMITTED session through openSqlSession; write wrappers
 * commit, and every wrapper closes the session it opened. Queries and deletes copy a SearchParam
 * into a fresh CommonParam, require a table name and hand it to the CommonDao mapper. Bean-based
 * inserts and updates turn an object into column/value entries using the table's column and
 * primary-key names, which are read from JDBC metadata and cached per table in concurrent maps.
 * The table name for a bean class comes from its Table annotation and is recorded in a third map.
 * The update-if-changed methods compare a stored row with new data so only differing columns are
 * written, and synDataByPrimeryKey combines that with an insert when no row exists.
 */
package com.brasavo.framework.dao;

import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.LogUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.TransactionIsolationLevel;

/**
 * 默认通用Dao CRUD 操作
 * 
 */
public class DefaultCommonDaoService implements CommonDaoService {
	/**
	 * Source of every session this service opens itself; see openSqlSession.
	 */
	private SqlSessionFactory sqlSessionFactory;// ibatis framework
	/**
	 * Passed as the catalog argument to the JDBC metadata lookups in getColumnNames and
	 * getPrimaryKeyNames; nothing else here reads it.
	 */
	private String databaseName;// 数据库名称
	/**
	 * 获取表字段属性:key 表名，value:表字段名
	 */
	private ConcurrentHashMap<String, String[]> tableColumnNames = new ConcurrentHashMap<String, String[]>();
	/**
	 * 表主键:key 表名，value:表主键字段名
	 */
	private ConcurrentHashMap<String, String[]> primaryKeyMap = new ConcurrentHashMap<String, String[]>();
	/**
	 * 获取表与po的联系，key 表名，value:po类
	 */
	private ConcurrentHashMap<String, Class<?>> tablePoClassMap = new ConcurrentHashMap<String, Class<?>>();

	/**
	 * Neither argument is checked here, so a null factory only fails when the first session is
	 * opened.
	 */
	public DefaultCommonDaoService(SqlSessionFactory sqlSessionFactory, String databaseName) {
		this.sqlSessionFactory = sqlSessionFactory;
		this.databaseName = databaseName;
	}

	/**
	 * Wrapper pattern used throughout: the argument is checked before any session is opened, the
	 * session overload does the work, and finally closes the session even if the query throws.
	 * Read wrappers never commit.
	 */
	@Override
	public List<Map<String, Object>> selectList(final SearchParam searchParam, final Pagination pagination) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			return selectList(sqlSession, searchParam, pagination);
		} finally {
			sqlSession.close();
		}

	}

	@Override
	public <T> List<T> selectList(final SearchParam searchParam, final Class<T> returnClass, final Pagination pagination) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			return selectList(sqlSession, searchParam, returnClass, pagination);
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Rows reach resultHandler while the session is still open; the session is closed only after
	 * the mapper call returns.
	 */
	@Override
	public void select(final SearchParam searchParam, final Pagination pagination, final ResultHandler<Map<String, Object>> resultHandler) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			select(sqlSession, searchParam, pagination, resultHandler);
		} finally {
			sqlSession.close();
		}

	}

	/**
	 * The caller owns the session, so nothing is committed or closed here. Copying into a new
	 * CommonParam lets the mapper receive a CommonParam without handing it the caller's object.
	 * checkParam then rejects a missing table name before the mapper is reached.
	 */
	@Override
	public void select(SqlSession sqlSession, final SearchParam searchParam, final Pagination pagination,
			final ResultHandler<Map<String, Object>> resultHandler) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		CommonParam commonParam = new CommonParam();
		searchParam.copyTo(commonParam);
		checkParam(commonParam);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		commonDao.selectDatas(commonParam, resultHandler, pagination);
	}

	/**
	 * Prepares the parameter the same way as the handler-based select, but the mapper returns all
	 * rows of the query as one list.
	 */
	@Override
	public List<Map<String, Object>> selectList(SqlSession sqlSession, final SearchParam searchParam, final Pagination pagination) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		CommonParam commonParam = new CommonParam();
		searchParam.copyTo(commonParam);
		checkParam(commonParam);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.selectDatas(commonParam, pagination);
	}

	/**
	 * Streams rows through the handler-based select and converts each row map into a returnClass
	 * instance as it arrives. The converted objects are collected into the list that is returned.
	 */
	@Override
	public <T> List<T> selectList(SqlSession sqlSession, final SearchParam searchParam, final Class<T> returnClass, final Pagination pagination) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		final List<T> list = new ArrayList<T>();
		// The getter/setter lookup for returnClass is done once here and reused for every row,
		// rather than once per row.
		final Map<String, JavaBeanUtil.GetSetMethod> methods = JavaBeanUtil.getGetSetMethods(returnClass);
		// setTableName writes the annotated table name into the caller's searchParam when it has
		// none, so a reused SearchParam keeps that name on later calls.
		this.select(sqlSession, setTableName(searchParam, returnClass), pagination, new ResultHandler<Map<String, Object>>() {
			@Override
			public void handleResult(ResultContext<? extends Map<String, Object>> context) {
				// A null context or null row is skipped, so the returned list can be shorter than
				// the number of rows the mapper delivered.
				if (context != null) {
					Map<String, Object> map = context.getResultObject();
					if (map != null) {
						list.add(new JavaBeanMap(map).toJavaBean(returnClass, methods));
					}
				}
			}
		});
		return list;
	}

	@Override
	public long selectCount(final SearchParam searchParam) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			return selectCount(sqlSession, searchParam);
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Uses the same CommonParam preparation and table-name check as the selects, but calls the
	 * count statement, so a count always matches the condition rules of selectList.
	 */
	@Override
	public long selectCount(SqlSession sqlSession, final SearchParam searchParam) {
		if (searchParam == null) {
			throw new NullPointerException("searchParam is null!");
		}
		CommonParam commonParam = new CommonParam();
		searchParam.copyTo(commonParam);
		checkParam(commonParam);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.selectDatasCount(commonParam);
	}

	/**
	 * No row limit is added here. With a null pagination the mapper decides how many rows the list
	 * holds, and only the first is kept; the result is null when the list is null or empty.
	 */
	@Override
	public Map<String, Object> selectOne(final SearchParam searchParam) {
		List<Map<String, Object>> list = this.selectList(searchParam, null);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	@Override
	public Map<String, Object> selectOne(SqlSession sqlSession, final SearchParam searchParam) {
		List<Map<String, Object>> list = this.selectList(sqlSession, searchParam, null);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	/**
	 * With a pagination, the first row of the requested page is returned, or null when that page
	 * is empty.
	 */
	@Override
	public Map<String, Object> selectOne(final SearchParam searchParam, final Pagination pagination) {
		List<Map<String, Object>> list = this.selectList(searchParam, pagination);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	@Override
	public Map<String, Object> selectOne(SqlSession sqlSession, final SearchParam searchParam, final Pagination pagination) {
		List<Map<String, Object>> list = this.selectList(sqlSession, searchParam, pagination);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	/**
	 * Typed variant. The table name may come from the Table annotation of returnClass when
	 * searchParam has none, and the result is null when no row matches.
	 */
	@Override
	public <T> T selectOne(final SearchParam searchParam, final Class<T> returnClass) {
		List<T> list = this.selectList(searchParam, returnClass, null);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	@Override
	public <T> T selectOne(SqlSession sqlSession, final SearchParam searchParam, final Class<T> returnClass) {
		List<T> list = this.selectList(sqlSession, searchParam, returnClass, null);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	@Override
	public <T> T selectOne(final SearchParam searchParam, final Class<T> returnClass, final Pagination pagination) {
		List<T> list = this.selectList(searchParam, returnClass, pagination);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	@Override
	public <T> T selectOne(SqlSession sqlSession, final SearchParam searchParam, final Class<T> returnClass, final Pagination pagination) {
		List<T> list = this.selectList(sqlSession, searchParam, returnClass, pagination);
		if (list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	/**
	 * Commit is reached only if the delete returns normally; on an exception the session is closed
	 * without a commit.
	 */
	@Override
	public int delete(final SearchParam whereParam) {
		if (whereParam == null) {
			throw new NullPointerException("whereParam is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = delete(sqlSession, whereParam);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * The condition copied from whereParam becomes the delete's criteria, and a table name is
	 * required by checkParam.
	 */
	@Override
	public int delete(SqlSession sqlSession, final SearchParam whereParam) {
		if (whereParam == null) {
			throw new NullPointerException("whereParam is null!");
		}
		CommonParam commonParam = new CommonParam();
		whereParam.copyTo(commonParam);
		checkParam(commonParam);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.deleteData(commonParam);
	}

	/**
	 * Opens a session, inserts through the session overload, and commits before closing.
	 */
	@Override
	public int insert(final CommonParam param) {
		SqlSession sqlSession = openSqlSession();
		try {
			int count = insert(sqlSession, param);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * The CommonParam goes to the mapper as given: no null or table-name check is made here,
	 * unlike update.
	 */
	@Override
	public int insert(SqlSession sqlSession, final CommonParam param) {
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.insertData(param);
	}

	@Override
	public int insert(final Object data, final String tableName) {
		if (data == null) {
			throw new NullPointerException("insert data is null!");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("insert tableName is null or empty!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = insert(sqlSession, data, tableName);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Only columns reported by the table metadata become insert entries. A property with no
	 * matching column is ignored, and a column whose property is null is left out of the
	 * statement. For example, with columns id, name and created and a bean holding id=5 and
	 * name=null, only id=5 is inserted.
	 */
	@Override
	public int insert(SqlSession sqlSession, final Object data, final String tableName) {
		if (data == null) {
			throw new NullPointerException("insert data is null!");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("insert tableName is null or empty!");
		}
		JavaBeanMap dataMap = new JavaBeanMap(data);
		CommonParam param = new CommonParam(tableName);
		// getColumnNames throws when no columns are found for the table, so the insert fails
		// before the mapper is called.
		String[] fieldNames = this.getColumnNames(tableName);
		for (String field : fieldNames) {
			Object v = dataMap.get(field);
			if (v != null) {
				param.addInsert(field, v);
			}
		}
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.insertData(param);
	}

	/**
	 * The table comes from the class's Table annotation; resolving it through getTableName also
	 * records the class in tablePoClassMap the first time that name is seen.
	 */
	@Override
	public int insert(Object po) {
		if (po == null) {
			throw new NullPointerException("insert po is null!");
		}
		String tableName = this.getTableName(po.getClass());
		if (tableName == null) {
			throw new RuntimeException(po.getClass() + " table name is not defined with " + Table.class + " annotation");
		}
		return this.insert(po, tableName);
	}

	@Override
	public int insert(SqlSession sqlSession, Object po) {
		if (po == null) {
			throw new NullPointerException("insert po is null!");
		}
		String tableName = this.getTableName(po.getClass());
		if (tableName == null) {
			throw new RuntimeException(po.getClass() + " table name is not defined with " + Table.class + " annotation");
		}
		return this.insert(sqlSession, po, tableName);
	}

	/**
	 * The table name is checked before the list, so an empty list with a bad table name still
	 * throws. An empty or null list returns 0 without opening a session.
	 */
	@Override
	public int insertBatch(final List<?> dataList, final String tableName) {
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("insert batch tableName is null or empty!");
		}
		if (dataList == null || dataList.isEmpty())
			return 0;
		SqlSession sqlSession = openSqlSession();
		try {
			int count = insertBatch(sqlSession, dataList, tableName);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Splits the list into chunks of at most 500 rows and issues one mapper insertBatch per chunk.
	 * For example, 1203 rows give (0,500), (500,500) and (1000,203), which is three statements.
	 * The result is the sum of the counts the mapper returns. All chunks run in the caller's
	 * session, so they are committed, or not, together.
	 */
	@Override
	public int insertBatch(SqlSession sqlSession, final List<?> dataList, final String tableName) {
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("insert batch tableName is null or empty!");
		}
		if (dataList == null || dataList.isEmpty())
			return 0;
		// The column list is read once for all chunks. Every row is then given a value for every
		// column in this order.
		String[] fieldNames = this.getColumnNames(tableName);
		final int maxBatchSize = 500;
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		List<KeyValue<Integer, Integer>> list = getPaginationList(dataList.size(), maxBatchSize);
		int counter = 0;
		for (KeyValue<Integer, Integer> e : list) {
			counter += insertBatch(commonDao, dataList, e.getKey(), e.getValue(), tableName, fieldNames);
		}
		return counter;
	}

	/**
	 * 分页插入
	 * 
	 * @param commonDao
	 *            要执行db的dao
	 * @param dataList
	 *            List<?> 要插入的list
	 * @param beginIndex
	 *            List<?>开始分页位置
	 * @param size
	 *            本次分页插入记录数
	 * @param physical_table_name
	 *            要插入的表名称
	 * @param insertFieldNames
	 *            要插入的字段集合
	 * @return int 返回插入记录数
	 */
	protected int insertBatch(CommonDao commonDao, final List<?> dataList, final int beginIndex, final int size, final String physical_table_name,
			final String[] insertFieldNames) {
		// A null or empty list gives 0 before the bounds are checked. The range must satisfy
		// beginIndex >= 0 and beginIndex+size <= dataList.size(). For example, a list of 10 rows
		// with beginIndex 8 and size 5 gives endIndex 13, which throws IllegalArgumentException.
		if (dataList == null || dataList.size() == 0)
			return 0;
		if (beginIndex < 0) {
			throw new IllegalArgumentException("beginIndex must be greater than or equal to 0，" + " table_name:" + physical_table_name + ",dataList.size(): "
					+ dataList.size() + ", size:" + size + ", beginIndex:" + beginIndex);
		}
		final int endIndex = beginIndex + size;
		if (endIndex > dataList.size()) {
			throw new IllegalArgumentException("beginIndex+size must be less than or equal to dataList.size()，" + "table_name:" + physical_table_name
					+ ",dataList.size(): " + dataList.size() + ", size:" + size + ", beginIndex:" + beginIndex);
		}
		if (size < 0)
			return 0;
		// Unlike the single-row insert, null values are kept. Each row's list has exactly
		// insertFieldNames.length entries in column order, so all rows line up with the same
		// insertNames.
		List<List<Object>> valuesList = new ArrayList<List<Object>>(size);
		for (int i = beginIndex; i < endIndex; i++) {
			Object obj = dataList.get(i);
			JavaBeanMap map = new JavaBeanMap(obj);
			List<Object> values = new ArrayList<Object>(insertFieldNames.length);
			for (String key : insertFieldNames) {
				Object v = map.get(key);
				values.add(v);
			}
			valuesList.add(values);
		}
		// The mapper receives the table, the column names and the rows of values under these three
		// keys.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("physical_table_name", physical_table_name);
		paramMap.put("insertNames", insertFieldNames);
		// 数据值集合
		paramMap.put("insertValueList", valuesList);
		return commonDao.insertBatch(paramMap);
	}

	/**
	 * Returns (offset, count) pairs that cover totalSize items in pages of pageSize. The page
	 * count is the ceiling of totalSize/pageSize. For totalSize 1203 and pageSize 500,
	 * 1203%500=203 is not 0, so there are 2+1=3 pages: (0,500), (500,500) and (1000,203). A
	 * non-positive size of either kind gives an empty list.
	 */
	@Override
	public List<KeyValue<Integer, Integer>> getPaginationList(final int totalSize, final int pageSize) {
		if (pageSize <= 0 || totalSize <= 0)
			return new ArrayList<KeyValue<Integer, Integer>>(0);
		final int page = (totalSize % pageSize) == 0 ? (totalSize / pageSize) : (totalSize / pageSize) + 1;
		List<KeyValue<Integer, Integer>> list = new ArrayList<KeyValue<Integer, Integer>>(page);
		int count = 0, offset = 0;
		for (int i = 0; i < page; i++) {
			offset = pageSize * i;
			// Only the last page can be short: at i=2 the offset is 1000, and 1000+500 exceeds
			// 1203, so the count is 1203-1000=203.
			if ((offset + pageSize) > totalSize) {
				count = totalSize - offset;
			} else {
				count = pageSize;
			}
			list.add(new KeyValue<Integer, Integer>(offset, count));
		}
		return list;
	}

	/**
	 * Reads a value from the named sequence in its own session. The session is closed without a
	 * commit.
	 */
	@Override
	public long getSequece(final String seqName) {
		if (seqName == null || seqName.length() == 0) {
			throw new NullPointerException("seqName is null or empty!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			return getSequeceBySession(sqlSession, seqName);
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * The sequence name reaches the mapper under the key "seqName", and the mapper's result is
	 * returned as a long.
	 */
	private long getSequeceBySession(final SqlSession sqlSession, final String seqName) {
		if (seqName == null || seqName.length() == 0) {
			throw new NullPointerException("seqName is null or empty!");
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("seqName", seqName);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.getSequece(paramMap);
	}

	/**
	 * A null param throws NullPointerException here, whereas the session overload reports null
	 * through checkParam as a RuntimeException.
	 */
	@Override
	public int update(final CommonParam param) {
		if (param == null) {
			throw new NullPointerException("updateParam is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = update(sqlSession, param);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Requires a table name on param; its conditions and SET entries go to updateData unchanged.
	 */
	@Override
	public int update(SqlSession sqlSession, final CommonParam param) {
		checkParam(param);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.updateData(param);
	}

	@Override
	public int updateByPrimeryKey(final Object data, final String tableName) {
		if (data == null) {
			throw new NullPointerException("update data is null!");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("update tableName is null or empty!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = updateByPrimeryKey(sqlSession, data, tableName);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Builds an update keyed on the primary key. Each key column becomes an equality condition and
	 * must be non-null on data, and each other column with a non-null value becomes a SET entry.
	 * For example, with key id and columns id, name and price, data holding id=7, name="a" and
	 * price=null gives SET name='a' WHERE id=7. A null property is skipped, so this method cannot
	 * set a column to null.
	 */
	@Override
	public int updateByPrimeryKey(SqlSession sqlSession, final Object data, final String tableName) {
		if (data == null) {
			throw new NullPointerException("update data is null!");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("update tableName is null or empty!");
		}
		JavaBeanMap dataMap = new JavaBeanMap(data);
		CommonParam updateParam = new CommonParam(tableName);
		String[] pkNames = this.getPrimaryKeyNames(tableName);
		// getPrimaryKeyNames returns a cached empty array for a table without a key, which ends
		// here in an exception.
		if (pkNames == null || pkNames.length == 0)
			throw new RuntimeException(tableName + " The primary key is not defined. The update operation cannot be performed");
		for (String s : pkNames) {
			Object v = dataMap.get(s);
			if (v == null)
				throw new RuntimeException(tableName + "," + "Primary key undefined data primary key attribute(" + s + ") value undefined! Unable to update");
			updateParam.addEQ(s, v);
		}
		String[] fieldNames = this.getColumnNames(tableName);
		boolean needUpdated = false;
		for (String field : fieldNames) {
			// Key columns are already in the condition and never enter the SET list, so their
			// stored values are not changed by this method.
			if (contains(pkNames, field))
				continue;
			Object v = dataMap.get(field);
			if (v != null) {
				updateParam.addUpdate(field, v);
				if (!needUpdated) {
					needUpdated = true;
				}
			}
		}
		// When every non-key property is null, nothing would be set, so the method throws instead
		// of calling update.
		if (!needUpdated)
			throw new RuntimeException(tableName + "Missing data to update!");
		return this.update(sqlSession, updateParam);
	}

	/**
	 * Linear, case-sensitive scan, so names passed in must be spelled exactly as the metadata
	 * reports them. A null or empty array, or a null value, gives false, which means a null field
	 * list excludes no column.
	 */
	protected static boolean contains(String[] values, String value) {
		if (values == null || values.length <= 0 || value == null)
			return false;
		for (String s : values) {
			if (s.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The table comes from the class's Table annotation, and the method throws when the class has
	 * none.
	 */
	@Override
	public int updateByPrimeryKey(Object po) {
		if (po == null) {
			throw new NullPointerException("update po is null!");
		}
		String tableName = this.getTableName(po.getClass());
		if (tableName == null) {
			throw new RuntimeException(po.getClass() + " table name is not defined with " + Table.class + " annotation");
		}
		return this.updateByPrimeryKey(po, tableName);
	}

	@Override
	public int updateByPrimeryKey(SqlSession sqlSession, Object po) {
		if (po == null) {
			throw new NullPointerException("update po is null!");
		}
		String tableName = this.getTableName(po.getClass());
		if (tableName == null) {
			throw new RuntimeException(po.getClass() + " table name is not defined with " + Table.class + " annotation");
		}
		return this.updateByPrimeryKey(sqlSession, po, tableName);
	}

	@Override
	public int updateIfChangedByPrimeryKey(final Object data, final String tableName, final String[] notCheckFields) {
		if (data == null) {
			throw new NullPointerException("update data is null!");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("update tableName is null or empty!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = updateIfChangedByPrimeryKey(sqlSession, data, tableName, notCheckFields);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Reads the stored row by primary key through the caller's session. It then passes the key
	 * names as notUpdateFields to updateIfChanged, so key columns are compared by neither step and
	 * never written.
	 */
	@Override
	public int updateIfChangedByPrimeryKey(SqlSession sqlSession, final Object data, final String tableName, final String[] notCheckFields) {
		if (data == null) {
			throw new NullPointerException("update data is null!");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("update tableName is null or empty!");
		}
		String[] pkNames = this.getPrimaryKeyNames(tableName);
		if (pkNames == null || pkNames.length == 0)
			throw new RuntimeException(tableName + " The primary key is not defined. The update operation cannot be performed");
		// This SearchParam serves first as the lookup condition and then, passed on, as the WHERE
		// part of the update.
		SearchParam searchParam = new SearchParam(tableName);
		JavaBeanMap dataMap = new JavaBeanMap(data);
		for (String s : pkNames) {
			Object v = dataMap.get(s);
			if (v == null)
				throw new RuntimeException(tableName + "Primary key undefined data primary key attribute(" + s + ") value undefined! Unable to update");
			searchParam.addEQ(s, v);
		}
		// The current row is read through sqlSession, so a row written earlier in the same
		// transaction is seen.
		Object oldObj = this.selectOne(sqlSession, searchParam);
		// -1 separates "no stored row" from 0, which updateIfChanged returns when nothing differs;
		// synDataByPrimeryKey relies on this to decide whether to insert.
		if (oldObj == null) {
			return -1;
		}
		return this.updateIfChanged(sqlSession, oldObj, data, searchParam, notCheckFields, pkNames);
	}

	@Override
	public int updateIfChangedByPrimeryKey(final Object po, final String[] notCheckFields) {
		if (po == null) {
			throw new NullPointerException("update po is null!");
		}
		String tableName = this.getTableName(po.getClass());
		if (tableName == null) {
			throw new RuntimeException(po.getClass() + " table name is not defined with " + Table.class + " annotation");
		}
		return this.updateIfChangedByPrimeryKey(po, tableName, notCheckFields);
	}

	@Override
	public int updateIfChangedByPrimeryKey(SqlSession sqlSession, Object po, final String[] notCheckFields) {
		if (po == null) {
			throw new NullPointerException("update po is null!");
		}
		String tableName = this.getTableName(po.getClass());
		if (tableName == null) {
			throw new RuntimeException(po.getClass() + " table name is not defined with " + Table.class + " annotation");
		}
		return this.updateIfChangedByPrimeryKey(sqlSession, po, tableName, notCheckFields);
	}

	/**
	 * The same argument checks as the session overload run here before a session is opened. The
	 * update is then committed only if it returns normally.
	 */
	@Override
	public int updateIfChanged(final Object oldData, final Object newData, final SearchParam whereParam, final String[] notCheckFields,
			final String[] notUpdateFields) {
		if (oldData == null) {
			throw new NullPointerException("update oldData is null!");
		}
		if (newData == null) {
			throw new NullPointerException("update newData is null!");
		}
		if (whereParam == null) {
			throw new NullPointerException("update whereparam is null!");
		}
		if (whereParam.getPhysical_table_name() == null) {
			throw new NullPointerException("update whereparam.tableName is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = updateIfChanged(sqlSession, oldData, newData, whereParam, notCheckFields, notUpdateFields);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Walks every column of the table and adds a SET entry only where the value should change. It
	 * returns the updateData count, or 0 when no compared column differed.
	 */
	@Override
	public int updateIfChanged(SqlSession sqlSession, final Object oldData, final Object newData, final SearchParam whereParam,
			final String[] notCheckFields, final String[] notUpdateFields) {
		if (oldData == null) {
			throw new NullPointerException("update oldData is null!");
		}
		if (newData == null) {
			throw new NullPointerException("update newData is null!");
		}
		if (whereParam == null) {
			throw new NullPointerException("update whereparam is null!");
		}
		if (whereParam.getPhysical_table_name() == null) {
			throw new NullPointerException("update whereparam.tableName is null!");
		}
		JavaBeanMap oldDataMap = new JavaBeanMap(oldData);
		JavaBeanMap newDataMap = new JavaBeanMap(newData);
		CommonParam updateParam = new CommonParam();
		// The where conditions and table name are copied first, then SET entries are added to the
		// same CommonParam, so the update is limited to the rows selected by whereParam.
		whereParam.copyTo(updateParam);
		String[] columnNames = this.getColumnNames(whereParam.getPhysical_table_name());
		boolean needUpdate = false;
		Calendar calendar = null;
		// 检测需要更新的字段
		for (String key : columnNames) {
			if (contains(notUpdateFields, key)) {
				// 不用检测更新的字段key跳过
				continue;
			}
			// 检测是否加入探测字段集合中，如果属于探测字段，则只检测空对象，不检测值是否变化
			if (contains(notCheckFields, key)) {
				// Columns in notCheckFields are written whenever the new value is non-null, but
				// they do not set needUpdate. If only these columns differ, the method returns 0
				// and issues no update.
				Object newValue = newDataMap.get(key);
				if (newValue != null) {
					updateParam.addUpdate(key, newValue);
				}
				continue;
			}
			Object oldValue = oldDataMap.get(key);
			Object newValue = newDataMap.get(key);
			// A column is written only when the old value is null and the new one is not. A null
			// new value is never written, so this method cannot clear a column, and when both
			// values are null nothing happens.
			if (oldValue == null || newValue == null) {
				if (oldValue == null && newValue != null) {
					updateParam.addUpdate(key, newValue);
					if (!needUpdate) {
						needUpdate = true;
					}
				}
				continue;
			}
			if (oldValue instanceof Date && newValue instanceof Date) {
				// 主要是时分秒毫秒精度上需要比较，精度到秒
				if (calendar == null)
					calendar = Calendar.getInstance();
				// Milliseconds are zeroed on one reused Calendar before the comparison. For
				// example, 10:15:30.200 and 10:15:30.950 both become 10:15:30.000 and count as
				// unchanged, while 10:15:30.950 and 10:15:31.000 differ. If only one side is a
				// Date, the equals branch below is used instead.
				calendar.setTime((Date) oldValue);
				calendar.set(Calendar.MILLISECOND, 0);
				long oldMillis = calendar.getTimeInMillis();
				calendar.setTime((Date) newValue);
				calendar.set(Calendar.MILLISECOND, 0);
				if (oldMillis != calendar.getTimeInMillis()) {
					updateParam.addUpdate(key, newValue);
					if (!needUpdate)
						needUpdate = true;
				}
			} else if (!newValue.equals(oldValue)) {
				updateParam.addUpdate(key, newValue);
				if (!needUpdate) {
					needUpdate = true;
				}
			}
		}
		if (!needUpdate)
			return 0;
		return this.update(sqlSession, updateParam);
	}

	@Override
	public int synDataByPrimeryKey(Object po) {
		if (po == null) {
			throw new NullPointerException("syn po is null!");
		}
		String tableName = this.getTableName(po.getClass());
		if (tableName == null) {
			throw new RuntimeException(po.getClass() + " table name is not defined with " + Table.class + " annotation");
		}
		return this.synDataByPrimeryKey(po, tableName);
	}

	/**
	 * Updates the row by primary key if it exists and differs, otherwise inserts it, all in one
	 * session with a single commit. On normal completion it returns 1, whether a row was updated,
	 * inserted or left unchanged. An exception skips the commit.
	 */
	@Override
	public int synDataByPrimeryKey(final Object data, final String tableName) {
		if (data == null) {
			throw new NullPointerException("syn data is null!");
		}
		if (tableName == null || tableName.length() == 0) {
			throw new NullPointerException("syn tableName is null or empty!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			// Passing null for notCheckFields means every non-key column is compared against the
			// stored row.
			int count = updateIfChangedByPrimeryKey(sqlSession, data, tableName, null);
			// Only -1, meaning no row matched the key values, leads to an insert; 0 (no
			// difference) and positive counts do not.
			if (count == -1)
				this.insert(sqlSession, data, tableName);
			sqlSession.commit();
		} finally {
			sqlSession.close();
		}
		return 1;
	}

	/**
	 * On a cache miss, opens its own session, separate from any caller's session, and lists every
	 * column of the table through DatabaseMetaData.getColumns, using databaseName as the catalog.
	 * Only a non-empty result is cached, so a table with no reported columns is queried again on
	 * each call and then throws. Two threads that miss the cache at the same time may each query
	 * the metadata and each store an array.
	 */
	@Override
	public String[] getColumnNames(final String tableName) {
		String[] names = null;
		if (tableName == null || tableName.length() == 0)
			throw new RuntimeException("tableName 不能为null或者空！");
		try {
			names = tableColumnNames.get(tableName);
			if (names == null) {
				SqlSession session = this.openSqlSession();
				try {
					Connection conn = session.getConnection();
					/**
					 * 获取metaData
					 */
					DatabaseMetaData databaseMetaData = conn.getMetaData();
					ResultSet rs = databaseMetaData.getColumns(this.databaseName, getSchema(conn), tableName, null);
					List<String> nameList = new ArrayList<String>();
					while (rs.next()) {
						String fieldName = rs.getString("COLUMN_NAME");
						if (fieldName != null && fieldName.length() > 0) {
							nameList.add(fieldName);
						}
					}
					if (nameList != null && !nameList.isEmpty()) {
						names = nameList.toArray(new String[nameList.size()]);
						tableColumnNames.put(tableName, names);
					}
					rs.close();
				} finally {
					session.close();
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
		if (names == null || names.length == 0)
			throw new RuntimeException("Unable to get [" + tableName + "]property name");
		return names;
	}

	@Override
	/**
	 * 根据表名获取主键名称数组
	 * @param tableName 表名称
	 * @return String[] 返回要查询表的主键字段名
	 * @throws RuntimeException
	 */
	public String[] getPrimaryKeyNames(String tableName) {
		String[] names = null;
		if (tableName == null || tableName.length() == 0)
			throw new RuntimeException("Tablename cannot be null or empty！");
		try {
			names = primaryKeyMap.get(tableName);
			if (names == null) {
				SqlSession session = this.openSqlSession();
				try {
					Connection conn = session.getConnection();
					/**
					 * 获取metaData
					 */
					DatabaseMetaData databaseMetaData = conn.getMetaData();
					ResultSet rs = databaseMetaData.getPrimaryKeys(this.databaseName, getSchema(conn), tableName);
					List<String> nameList = new ArrayList<String>();
					while (rs.next()) {
						String pkName = rs.getString("COLUMN_NAME");
						if (pkName != null && pkName.length() > 0) {
							nameList.add(pkName);
						}
					}
					// The array is built before the emptiness check so that an empty result is
					// cached as well.
					names = nameList.toArray(new String[nameList.size()]);
					if (nameList == null || nameList.isEmpty()) {
						LogUtil.getLog().warn("Table:" + tableName + "Primary key is undefined!");
					}
					primaryKeyMap.put(tableName, names);
					rs.close();
				} finally {
					session.close();
				}
			}
			return names;
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	@Override
	public String getTableName(Class<?> poClass) {
		Table table = poClass.getAnnotation(Table.class);
		if (table == null) {
			return null;
		}
		String name = table.name();
		if (name == null || name.length() == 0) {
			name = table.value();
		}
		if (name != null && name.length() > 0) {
			if (!tablePoClassMap.containsKey(name)) {
				tablePoClassMap.putIfAbsent(name, poClass);// 如果不存在，才添加，不做替换
			}
		}
		return name;
	}

	/**
	 * Fills in a table name only when searchParam has none, so a table name already set wins over
	 * the returnClass annotation. The caller's object is changed in place.
	 */
	private SearchParam setTableName(SearchParam searchParam, Class<?> returnClass) {
		if (searchParam != null && (searchParam.getPhysical_table_name() == null || searchParam.getPhysical_table_name().length() == 0)) {
			String tableName = this.getTableName(returnClass);
			if (tableName != null && tableName.length() > 0)
				searchParam.setTableName(tableName);
		}
		return searchParam;
	}

	/**
	 * Runs before every generated select, count, delete and update. A missing or empty table name
	 * becomes a RuntimeException before the mapper is called.
	 */
	private void checkParam(SearchParam searchParam) {
		if (searchParam == null)
			throw new RuntimeException("searchParam or commonParam can not be null!");
		if (searchParam.getPhysical_table_name() == null || searchParam.getPhysical_table_name().length() == 0)
			throw new RuntimeException("searchParam or commonParam 's physical_table_name can not be null or empty!");
	}

	/**
	 * 获取默认的模式名称
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private static String getSchema(Connection conn) throws SQLException {
		// The connection's current schema is the default; the last listed one is taken only when
		// the driver reports none.
		String current = conn.getSchema();
		if (current != null)
			return current;
		DatabaseMetaData metaData = conn.getMetaData();
		/**
		 * 获取所有模式
		 */
		ResultSet rs = metaData.getSchemas();
		String schema = null;
		while (rs.next()) {
			schema = rs.getString("TABLE_SCHEM");
		}
		rs.close();
		return schema;
	}

	/**
	 * Every session this service opens uses READ_COMMITTED and is not auto-committing, which is
	 * why the write wrappers call commit explicitly before closing.
	 */
	@Override
	public SqlSession openSqlSession() {
		return sqlSessionFactory.openSession(TransactionIsolationLevel.READ_COMMITTED);
	}

	/**
	 * The SQL text goes to the mapper unchanged; no table name or SearchParam is involved.
	 */
	@Override
	public List<Map<String, Object>> selectListBySql(final String sql, final Pagination pagination) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			return selectListBySql(sqlSession, sql, pagination);
		} finally {
			sqlSession.close();
		}

	}

	/**
	 * The statement reaches the mapper under the key "sql", and the caller's session is neither
	 * committed nor closed.
	 */
	@Override
	public List<Map<String, Object>> selectListBySql(SqlSession sqlSession, final String sql, final Pagination pagination) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("sql", sql);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.selectBySql(paramMap, pagination);
	}

	@Override
	public <T> List<T> selectListBySql(final String sql, final Class<T> returnClass, final Pagination pagination) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			return selectListBySql(sqlSession, sql, returnClass, pagination);
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Converts rows the same way as the typed selectList, with the getter/setter lookup done once,
	 * but no table name is derived from returnClass.
	 */
	@Override
	public <T> List<T> selectListBySql(SqlSession sqlSession, final String sql, final Class<T> returnClass, final Pagination pagination) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		final List<T> list = new ArrayList<T>();
		final Map<String, JavaBeanUtil.GetSetMethod> methods = JavaBeanUtil.getGetSetMethods(returnClass);
		this.selectBySql(sqlSession, sql, pagination, new ResultHandler<Map<String, Object>>() {
			@Override
			public void handleResult(ResultContext<? extends Map<String, Object>> context) {
				if (context != null) {
					Map<String, Object> map = context.getResultObject();
					if (map != null) {
						list.add(new JavaBeanMap(map).toJavaBean(returnClass, methods));
					}
				}
			}
		});
		return list;
	}

	@Override
	public void selectBySql(final String sql, final Pagination pagination, final ResultHandler<Map<String, Object>> resultHandler) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			this.selectBySql(sqlSession, sql, pagination, resultHandler);
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * Rows are pushed to resultHandler as the mapper produces them; nothing is collected here.
	 */
	@Override
	public void selectBySql(SqlSession sqlSession, final String sql, final Pagination pagination, final ResultHandler<Map<String, Object>> resultHandler) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("sql", sql);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		commonDao.selectBySql(paramMap, resultHandler, pagination);
	}

	/**
	 * Runs the update in a new session and commits only if it returns normally.
	 */
	@Override
	public int updateBySql(final String sql) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = updateBySql(sqlSession, sql);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * The SQL string is sent under the key "sql", and the count the mapper reports is returned.
	 */
	@Override
	public int updateBySql(SqlSession sqlSession, final String sql) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("sql", sql);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.updateBySql(paramMap);
	}

	/**
	 * Same session handling as updateBySql, using the mapper's delete statement.
	 */
	@Override
	public int deleteBySql(final String sql) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = deleteBySql(sqlSession, sql);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	@Override
	public int deleteBySql(SqlSession sqlSession, final String sql) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("sql", sql);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.deleteBySql(paramMap);
	}

	/**
	 * Same session handling as updateBySql, using the mapper's insert statement.
	 */
	@Override
	public int insertBySql(final String sql) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		SqlSession sqlSession = openSqlSession();
		try {
			int count = insertBySql(sqlSession, sql);
			sqlSession.commit();
			return count;
		} finally {
			sqlSession.close();
		}
	}

	@Override
	public int insertBySql(SqlSession sqlSession, final String sql) {
		if (sql == null) {
			throw new NullPointerException("sql is null!");
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("sql", sql);
		CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
		return commonDao.insertBySql(paramMap);
	}

	/**
	 * Unlike getTableName, this uses put and so replaces any class already mapped to the name. It
	 * returns true only when a non-empty name was found, and false for a class without the
	 * annotation or with both attributes empty.
	 */
	@Override
	public boolean addTableNamePoMapper(Class<?> poClass) {
		Table table = poClass.getAnnotation(Table.class);
		if (table == null) {
			return false;
		}
		String name = table.name();
		if (name == null || name.length() == 0) {
			name = table.value();
		}
		if (name != null && name.length() > 0) {
			tablePoClassMap.put(name, poClass);
			return true;
		}
		return false;
	}

	/**
	 * Gives null when no class is registered. Entries appear only after getTableName or
	 * addTableNamePoMapper has run for a class with that table name.
	 */
	@Override
	public Class<?> getPoClass(final String tableName) {
		return tablePoClassMap.get(tableName);
	}

	/**
	 * The enumeration walks the live key set of the concurrent map. Names registered while it is
	 * in use may or may not appear, and no ConcurrentModificationException is thrown.
	 */
	@Override
	public Enumeration<String> getAllTableNames() {
		return Collections.enumeration(tablePoClassMap.keySet());
	}
}
