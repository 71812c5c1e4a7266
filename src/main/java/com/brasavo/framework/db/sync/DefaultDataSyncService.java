/*
 * Pulls table data from a remote endpoint over HTTP and applies it to the local database, one Task
 * per SyncTable. doSyncRemoteData builds tasks that share a latch and a per-table lock from
 * lockMap, then runs them on the calling thread and on up to four pool workers. Each task reads or
 * creates its table's row in the sync-log table, then asks either for a full copy (syncAllData) or
 * for incremental log entries (syncLogData), which can end in a full copy. Reply lines are
 * decrypted and signature-checked by getData, dispatched on their two-character head, and progress
 * is written back to the sync-log row. The class also serves as the default callback, which only
 * logs exceptions.
 */
package com.brasavo.framework.db.sync;

import com.google.gson.Gson;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseLineStringCallback;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.transfer.DataProtocol;

import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultDataSyncService implements DataSyncService, DataSyncService.DataSyncHandleCallback {
	static final Log log = LogFactory.getLog(DefaultDataSyncService.class);
	/**
	 * One lock object per table name, kept across calls so that overlapping syncs of the same
	 * table run one at a time; entries are only added, never removed.
	 */
	private ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<String, Object>();
	private CommonDaoService commonDaoService;
	private DataSyncHelper helper;
	/**
	 * Static, so it is shared by all instances and tasks and gives each outgoing frame a distinct
	 * msgId within this JVM.
	 */
	private static AtomicLong seq = new AtomicLong(0);

	public DefaultDataSyncService(CommonDaoService commonDaoService, DataSyncHelper helper) {
		this.commonDaoService = commonDaoService;
		this.helper = helper;
	}

	/**
	 * Syncs one table and carries everything it needs, so it can run on the calling thread or on
	 * any pool thread.
	 */
	static final class Task implements Runnable {
		private CountDownLatch countDownLatch;
		SyncTable table;
		private String url;
		DataSyncService.DataSyncHandleCallback callback;
		private int connectTimeoutMills;
		private Object lock;
		String syncLogTableName;
		CommonDaoService commonDaoService;
		private Map<String, String> paramMap;
		private DataSyncHelper helper;

		public Task(String url, int connectTimeoutMills, CountDownLatch countDownLatch, SyncTable table, DataSyncService.DataSyncHandleCallback callback, Object lock,
				String syncLogTableName, CommonDaoService commonDaoService, Map<String, String> paramMap,DataSyncHelper helper) {
			this.countDownLatch = countDownLatch;
			this.table = table;
			this.url = url;
			this.callback = callback;
			this.connectTimeoutMills = connectTimeoutMills;
			this.lock = lock;
			this.syncLogTableName = syncLogTableName;
			this.commonDaoService = commonDaoService;
			this.paramMap = paramMap;
			this.helper=helper;
		}

		/**
		 * Requests a whole table and handles the reply line by line. A BEGIN line empties the
		 * local table, each DATA line inserts one record, a SYNC line applies one log entry
		 * through syncData, and END stores the log position the copy reached. An ERROR line or a
		 * line that fails getData makes the callback return false.
		 */
		private void syncAllData() throws Exception {
			DataProtocol frame = new DataProtocol();
			frame.setCmd("syncAllData");
			frame.setMsgId("dataSyncClient_" + seq.incrementAndGet());
			frame.setTimeMills(String.valueOf(System.currentTimeMillis()));
			frame.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String, String> data = new LinkedHashMap<String, String>();
			// Caller parameters go in first, so the tableName put below replaces any tableName
			// they contain.
			if (paramMap != null && !paramMap.isEmpty())
				data.putAll(paramMap);
			data.put("tableName", table.getTableName());
			frame.setData(data);
			// Uses the helper's sign key and crypto, the same pair that getData uses to decrypt
			// and verify each reply line.
			String sendJsonString=frame.toSendString(helper.getSignKey(),helper.getCrypto());
			HttpUtil.doRequest(url, null, null, null, sendJsonString,  new HttpResponseLineStringCallback<String>() {
				private String BEGIN = "aa";
				private String END = "bb";
				private String DATA = "cc";
				private String ERROR = "dd";
				private String SYNC = "ee";
				private Gson gson = GsonBuilder.create();

				@Override
				public String onComplete() {
					return "finish";
				}

				@Override
				public void onException(Throwable ex) {
				}

				@Override
				public boolean callback(String line) {
					// A null line counts as handled.
					if (line == null)
						return true;
					line = line.trim();
					// Blank lines are skipped. Any other line needs at least two characters, or
					// substring throws.
					if (line.length() > 0) {
						// the first two characters tell the kind of line
						String head = line.substring(0, 2);
						// The head is cut off before getData, so decryption and the signature
						// check apply only to the payload.
						line = line.substring(2);
						line = getData(line);
						if (line == null)
							return false;
						// BEGIN deletes every local row of the table before the DATA lines refill
						// it.
						if (BEGIN.equals(head))
							commonDaoService.delete(new SearchParam(table.getTableName()));
						else if (END.equals(head)) {
							// END carries a SyncTableLog. Its id and time become the table's
							// checkpoint, which a later syncLogData sends as latest_sync_log_id.
							SyncTableLog syncLog = gson.fromJson(line, SyncTableLog.class);
							CommonParam param = new CommonParam(syncLogTableName);
							param.addUpdate("latest_sync_log_id", syncLog.getLatest_sync_log_id());
							param.addUpdate("latest_sync_log_time", syncLog.getLatest_sync_log_time());
							param.addEQ("table_name", table.getTableName());
							commonDaoService.update(param);
						} else if (DATA.equals(head)) {
							// Each DATA payload is one record as JSON for the table's PO class,
							// inserted as it is.
							Object record = gson.fromJson(line, table.getPoClass());
							commonDaoService.insert(record, table.getTableName());
							if (callback != null)
								callback.onFinishARecord(table.getTableName());
						} else if (SYNC.equals(head)) {
							syncData(line,gson);
						} else if (ERROR.equals(head)) {
							log.warn("Synchronization table：" + table.getTableName() + " Remote exception! Reason:" + line);
							if (callback != null)
								callback.onSynException(table.getTableName(), new Exception("Remote exception!"));
							return false;
						}
					}
					return true;
				}

				@Override
				public boolean onHeaders(HttpResponse response) {
					return true;
				}
			}, connectTimeoutMills, -1);
		}

		/**
		 * Requests the log entries after the stored latest_sync_log_id and applies each SYNC line
		 * through syncData. A SYNCALL line makes onComplete return "syncAllData", so a full copy
		 * follows once this reply has been read.
		 */
		private void syncLogData(Map<String, Object> dataMap) throws Exception {
			DataProtocol frame = new DataProtocol();
			frame.setCmd("syncLogData");
			frame.setMsgId("dataSyncClient_" + seq.incrementAndGet());
			frame.setTimeMills(String.valueOf(System.currentTimeMillis()));
			frame.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String, String> data = new LinkedHashMap<String, String>();
			if (paramMap != null && !paramMap.isEmpty())
				data.putAll(paramMap);
			data.put("tableName", table.getTableName());
			// dataMap comes from run, either the selected sync-log row or the new one with id 0.
			// toString accepts whatever numeric type the DAO returns.
			data.put("latest_sync_log_id", dataMap.get("latest_sync_log_id").toString());
			frame.setData(data);
			String sendJsonString=frame.toSendString(helper.getSignKey(),helper.getCrypto());
			String result = HttpUtil.doRequest(url, null, null, null, sendJsonString,  new HttpResponseLineStringCallback<String>() {
				private String SYNC = "ee";
				private String ERROR = "dd";
				private String SYNCALL = "ff";
				private Gson gson = GsonBuilder.create();
				// Stays "finish" unless a SYNCALL line arrives. onComplete returns it, and the
				// result is checked after the request.
				private String returnValue = "finish";

				@Override
				public String onComplete() {
					return returnValue;
				}

				@Override
				public void onException(Throwable ex) {
				}

				@Override
				public boolean callback(String line) {
					if (line == null)
						return true;
					line = line.trim();
					if (line.length() > 0) {
						String head = line.substring(0, 2);
						line = line.substring(2);
						line = getData(line);
						if (line == null)
							return false;
						if (SYNCALL.equals(head)) {
							returnValue = "syncAllData";
						} else if (SYNC.equals(head)) {
							syncData(line,gson);
						} else if (ERROR.equals(head)) {
							log.warn("Remote exception! Reason:" + line);
							if (callback != null)
								callback.onSynException(table.getTableName(), new Exception("Remote exception!"));
							return false;
						}
					}
					return true;
				}

				@Override
				public boolean onHeaders(HttpResponse response) {
					return true;
				}
			}, connectTimeoutMills, -1);
			// The full copy runs only after the log reply has been read, and still under the table
			// lock that run holds.
			if ("syncAllData".equals(result)) {
				syncAllData();
			}
		}

		// a line holds the record JSON, a comma and the hex-encoded sync log entry
		final void syncData(String line,Gson gson) {
			// lastIndexOf keeps any commas inside the record JSON with the record. For example,
			// {"a":1,"b":2},<hex> splits only at the final comma. A line with no comma makes
			// substring throw.
			int separatorIndex = line.lastIndexOf(',');
			String dataStr = line.substring(0, separatorIndex);
			// new String decodes the hex bytes with the platform default charset.
			String logJson = new String(BytesTool.hexStringToByteArray(line.substring(separatorIndex + 1)));
			SyncTableLog syncLog = gson.fromJson(logJson, SyncTableLog.class);
			// Op type "D" deletes the row whose first primary-key column equals the pk_value in
			// the record part. Any other op type passes the decoded record to synDataByPrimeryKey.
			if ("D".equals(syncLog.getOp_type())) {
				// Only the first key column is used, so a composite key is matched on its first
				// column alone.
				String pkName = commonDaoService.getPrimaryKeyNames(table.getTableName())[0];
				DelOp delOp = gson.fromJson(dataStr, DelOp.class);
				String idValue = delOp.getPk_value();
				SearchParam whereParam = new SearchParam(table.getTableName());
				whereParam.addEQ(pkName, idValue);
				commonDaoService.delete(whereParam);
			} else {
				Object record = gson.fromJson(dataStr, table.getPoClass());
				commonDaoService.synDataByPrimeryKey(record, table.getTableName());
			}
			// The checkpoint advances after each applied entry, so the stored position always
			// reflects the last entry applied.
			CommonParam param = new CommonParam(syncLogTableName);
			param.addUpdate("latest_sync_log_id", syncLog.getLatest_sync_log_id());
			param.addUpdate("latest_sync_log_time", syncLog.getLatest_sync_log_time());
			param.addEQ("table_name", table.getTableName());
			commonDaoService.update(param);
			if (callback != null)
				callback.onFinishARecord(table.getTableName());
		}

		/**
		 * Returns the payload after optional decryption and signature check, or null once the
		 * failure has been reported to the callback. With a sign key, the plain text is
		 * "data,sign", where sign is the MD5 of "data,<signKey>" compared case-insensitively. For
		 * example, "abc,<hex>" is accepted only if MD5Encode("abc,"+key) matches <hex> ignoring
		 * case.
		 */
		final String getData(String line) {
			if (helper.getCrypto() != null) {
				try {
					line = helper.getCrypto().decrypt(line);
				} catch (Exception ex) {
					log.warn(table.getTableName() + ",Decryption failed! Data:" + line);
					if (callback != null)
						callback.onSynException(table.getTableName(), ex);
					return null;
				}
			}
			if (helper.getSignKey() != null) {
				// lastIndexOf lets the data part itself contain commas.
				int separatorIndex = line.lastIndexOf(',');
				if (separatorIndex == -1) {
					log.warn(table.getTableName() + ",Missing data signature ! data:" + line);
					if (callback != null)
						callback.onSynException(table.getTableName(), new Exception("Missing data signature!"));
					return null;
				}
				String data = line.substring(0, separatorIndex);
				String sign = line.substring(separatorIndex + 1);

				String expectedSign = CryptoUtil.MD5Encode(data + "," + helper.getSignKey());
				if (!expectedSign.toLowerCase().equals(sign.toLowerCase())) {
					log.warn(table.getTableName() + ",Data signature verification failed! data:" + line);
					if (callback != null)
						callback.onSynException(table.getTableName(), new Exception("Data signature verification failed!"));
					return null;
				} else {
					return data;
				}
			}

			// With no sign key, the decrypted or raw line is returned without any check.
			return line;
		}

		@Override
		public void run() {
			try {
				// The table's lock is held across the checkpoint lookup and the whole HTTP
				// exchange, so two runs never interleave writes to one table and its checkpoint
				// row.
				synchronized (lock) {
					Map<String, Object> dataMap = commonDaoService.selectOne(new SearchParam(syncLogTableName).addEQ("table_name", table.getTableName()));
					// On a table's first sync, this creates its checkpoint row with id 0 and a
					// fixed early timestamp, so syncLogData sends id 0.
					if (dataMap == null) {
						dataMap = new LinkedHashMap<String, Object>();
						dataMap.put("table_name", table.getTableName());
						dataMap.put("latest_sync_log_id", 0L);
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, 2010);
						calendar.set(Calendar.MONTH, 0);
						calendar.set(Calendar.DATE, 1);
						dataMap.put("latest_sync_log_time", new Timestamp(calendar.getTimeInMillis()));
						commonDaoService.insert(dataMap, syncLogTableName);
					}
					// Tables marked OPTYPE_ALL_DATA are always copied whole. Other tables go
					// through the log request.
					if (table.getOp_type() == SyncTable.OPTYPE_ALL_DATA) {
						syncAllData();
					} else {
						syncLogData(dataMap);
					}
				}
			} catch (Throwable ex) {
				try {
					// When the callback is this service, its onSynException already logs, so
					// logging here is skipped to avoid logging the same error twice.
					if (callback == null || !(callback instanceof DefaultDataSyncService)) {
						if (ex instanceof SocketTimeoutException)
							log.warn("Synchronize table" + table.getTableName() + "Exception! Connection to server timed out!");
						else
							log.warn("Synchronization table exception! table name:" + table.getTableName(), ex);
					}
					if (callback != null)
						callback.onSynException(table.getTableName(), ex);
				} catch (Throwable _ex) {
					try {
						log.warn("", _ex);
					} catch (Exception ignore) {
					}
				}
			} finally {
				// The latch counts down in every outcome, and onFinishATable still runs if
				// countDown throws, so doSyncRemoteData's await is never left waiting on this
				// table.
				try {
					try {
						if (countDownLatch != null)
							countDownLatch.countDown();
					} finally {
						if (callback != null)
							callback.onFinishATable(table.getTableName());
					}
				} catch (Throwable _ex) {
					try {
						log.warn("", _ex);
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	/**
	 * Syncs each table once and blocks until all are done or an hour passes. threadCount is
	 * clamped to 1..5 and to the number of tables. For example, asking for 8 threads with 3 tables
	 * gives 3: the caller plus two pool workers drain one shared queue. With one thread, every
	 * task runs inline in list order.
	 */
	@Override
	public void doSyncRemoteData(String url, int connectTimeoutMills, DataSyncHandleCallback handleCallback, int threadCount, List<SyncTable> syncTables, Map<String, String> paramMap,
			String syncLogTableName) throws Exception {
		if (syncTables == null || syncTables.isEmpty())
			return;
		// One count per table. Each Task counts down in its finally block.
		final CountDownLatch countDownLatch = new CountDownLatch(syncTables.size());
		if (threadCount <= 0)
			threadCount = 1;
		if (threadCount > 5)
			threadCount = 5;
		if (syncTables.size() < threadCount)
			threadCount = syncTables.size();
		// Without a caller callback, this instance receives the events, and it only logs
		// exceptions.
		DataSyncHandleCallback callback;
		if (handleCallback == null)
			callback = this;
		else
			callback = handleCallback;
		final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<Task>();
		for (final SyncTable table : syncTables) {
			// get followed by putIfAbsent means that when two calls race to create a table's lock,
			// both use whichever object was stored first.
			Object lock = lockMap.get(table.getTableName());
			if (lock == null) {
				lock = new Object();
				Object old = lockMap.putIfAbsent(table.getTableName(), lock);
				if (old != null)
					lock = old;
			}
			Task task = new Task(url, connectTimeoutMills, countDownLatch, table, callback, lock, syncLogTableName, commonDaoService, paramMap,helper);
			// With a single thread, tasks run here directly, so the queue stays empty and the pool
			// is never used.
			if (threadCount == 1)
				task.run();
			else
				queue.offer(task);
		}
		if (queue.peek() != null) {
			// Starts threadCount-1 workers, because the calling thread also drains the queue
			// below.
			for (int i = 1; i < threadCount; i++) {
				helper.getWorkThreadPool().submit(new Runnable() {
					public void run() {
						Task t;
						while ((t = queue.poll()) != null)
							t.run();
					}
				});
			}

			Task t;
			while ((t = queue.poll()) != null)
				t.run();
		}

		// Inline tasks have already counted down by this point, so the wait matters only for pool
		// workers. A timeout just logs and returns, and those workers may still be running.
		if (!countDownLatch.await(1, TimeUnit.HOURS)) {
			log.warn("Data synchronization cannot be completed for more than 1 hour。。。。。");
		}
	}

	@Override
	public void onFinishARecord(String tableName) {
	}

	@Override
	public void onFinishATable(String tableName) {
	}

	/**
	 * Default handling only logs. Record and table finish events are ignored.
	 */
	@Override
	public void onSynException(String tableName, Throwable exception) {
		if (exception instanceof SocketTimeoutException)
			log.warn("Synchronize table" + tableName + "Exception! Connection to server timed out!");
		else
			log.warn("Exception in synchronization table! Table name:" + tableName, exception);
	}

}
