/*
 * Trims the sync-log table to the newest rows for each table name. doRun counts log rows grouped
 * by table_name. For each group above its keep count, it deletes the rows whose id is below the
 * smallest id among that group's newest keepCount rows. Keep counts come from keepMap for each
 * table, or fall back to defaultKeepLogCount.
 */
package com.brasavo.framework.db.sync;

import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeleteSyncLogJob extends JobTask {
	private int defaultKeepLogCount;
	private String syncLogTableName;
	private CommonDaoService commonDaoService;
	/**
	 * Per-table keep counts, held in a concurrent map so setKeepLogCount can run while doRun reads
	 * it.
	 */
	private ConcurrentHashMap<String, Integer> keepMap = new ConcurrentHashMap<String, Integer>();

	public DeleteSyncLogJob(String syncLogTableName, CommonDaoService commonDaoService) {
		this(1000, syncLogTableName, commonDaoService);

	}

	public DeleteSyncLogJob(int defaultKeepLogCount, String syncLogTableName, CommonDaoService commonDaoService) {
		// A non-positive default falls back to 1000.
		if (defaultKeepLogCount <= 0)
			defaultKeepLogCount = 1000;
		this.defaultKeepLogCount = defaultKeepLogCount;
		this.syncLogTableName = syncLogTableName;
		this.commonDaoService = commonDaoService;
	}

	public void setKeepLogCount(String tableName, int count) {
		// A non-positive count stores the job's default instead.
		if (count <= 0)
			count = defaultKeepLogCount;
		this.keepMap.put(tableName, count);
	}

	public int getKeepLogCount(String tableName) {
		Integer keepCount = keepMap.get(tableName);
		if (keepCount == null)
			return defaultKeepLogCount;
		return keepCount;
	}

	@Override
	protected void doRun() throws Exception {
		SearchParam searchParam = new SearchParam(syncLogTableName);
		// The alias log_count names the column that is read back below.
		searchParam.setQueryFields(new String[]{"table_name","COUNT(id) as log_count"});
		searchParam.setGoupbySql("table_name");
		List<Map<String, Object>> list = commonDaoService.selectList(searchParam,null);
		if (list == null || list.isEmpty())
			return;
		for(Map<String, Object> row:list){
			String tableName=(String)row.get("table_name");
			Object countValue=row.get("log_count");
			// The Java type of the COUNT column depends on the driver, so Long and Integer are
			// taken directly and anything else is parsed from toString.
			long count=0;
			if(countValue instanceof Long)
				count = (Long)countValue;
			else if(countValue instanceof Integer)
				count = ((Integer)countValue).longValue();
			else
				count=	Long.parseLong(countValue.toString());
			long keepCount=getKeepLogCount(tableName);
			// Newest means highest id. For example, with 1200 rows and keepCount 1000, the
			// subquery picks the 1000 highest ids, MIN gives the lowest of them, and the 200 rows
			// below it are deleted.
			if (count > keepCount) {
				// keep only the newest keepCount log rows of this table
				String sql = "DELETE FROM " + syncLogTableName + " WHERE table_name = '" + tableName + "' AND id < (" + 
				"SELECT MIN(a.id) FROM (" + 
				"SELECT id FROM "+syncLogTableName+" WHERE table_name = '" + tableName + "' ORDER BY id DESC LIMIT " + keepCount + " OFFSET 0" + 
				") a) ";
				commonDaoService.deleteBySql(sql);
			}
		}
	}
}
