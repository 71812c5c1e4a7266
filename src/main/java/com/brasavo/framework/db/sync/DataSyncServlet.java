/*
 * Serves table synchronization over HTTP. doPost reads the request body, parses and verifies it as
 * a DataProtocol with the helper's sign key and crypto, checks permission, then dispatches on the
 * command to a full-table dump or a change-log replay. Both handlers stream plain-text lines
 * through println, each prefixed by a two-letter head that marks the kind of line. Dump rows and
 * log entries are read in keyset pages of 500 in ascending key order, and getSyncByLogData turns
 * each replayed log entry into a data-plus-position line.
 */
package com.brasavo.framework.db.sync;

import com.google.gson.Gson;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.transfer.DataFrame;
import com.brasavo.framework.transfer.DataProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSyncServlet extends HttpServlet {

    private static final long       serialVersionUID = 447743464253363373L;
    private static final Log        log              = LogFactory.getLog(DataSyncServlet.class);

    /**
     * Per-request source of the sign key, crypto, permission check, DAO service and sync log table
     * and sequence names, shared by every request this servlet handles.
     */
    protected DataSyncWebHelper helper;

    public DataSyncServlet(DataSyncWebHelper helper){
        this.helper = helper;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                                                                          IOException {
        // GET is handled exactly like POST, so the protocol payload is read from the request body
        // in both cases.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
                                                                                   throws ServletException,
                                                                                   IOException {
        String dataString;
        try {
            // The body is decoded as UTF-8 and read line by line, and the lines are joined without
            // separators, so line breaks in the payload are dropped before parsing.
            BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream(),
                "UTF-8"));
            StringBuffer buffer = new StringBuffer(128);
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
            } finally {
                br.close();
            }
            dataString = buffer.toString();
        } catch (Exception ex) {
            response.sendError(400, "Missing data");
            return;
        }
        if (dataString.length() == 0) {
            response.sendError(400, "Missing data");
            return;
        }

        DataProtocol protocol;
        try {
            // Parsing uses the same per-request sign key and crypto that println later uses for
            // the reply; a parse or verification failure returns 400 with the exception's message.
            protocol = DataProtocol.parse(dataString, helper.getSignKey(request),
                helper.getCrypto(request));
        } catch (Exception ex) {
            response.sendError(400, ex.getMessage());
            return;
        }
        if (!helper.hasPermission(protocol, request)) {
            response.sendError(403, "No access");
            return;
        }
        try {
        	// Only syncAllData and syncLogData are recognised; any other command gets 404.
        	if ("syncAllData".equals(protocol.getCmd())) {
				syncAllData(protocol, request, response);
				return;
			} else if ("syncLogData".equals(protocol.getCmd())) {
				syncLogData(protocol, request, response);
				return;
			} else {
				response.sendError(404, "Unsupported command");
				return;
			}
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            // A handler may already have written and flushed lines, which commits the response;
            // sendError can then no longer be used, so the error is only logged.
            if (!response.isCommitted()) {
                response.sendError(500, "Server internal error");
            }
            return;
        }
    }
    
    /**
     * Empty hook, called on each page's SearchParam in syncAllData just before the query runs, so
     * a subclass can change the full-dump query.
     */
    public void setSyncAllDataParamP( SearchParam searchParam  ) {
    }

    /**
     * Streams a whole table, then the log position the client should resume from. The output is
     * one aa line, one cc line per row, then one bb line holding a SyncTableLog. Any failure after
     * the writer opens becomes a dd line carrying the exception message, and the writer is closed
     * in every case.
     */
    protected void syncAllData(DataFrame frame, HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain;charset=UTF-8");

        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        PrintWriter w = response.getWriter();
        try {
        	if (frame.getData() == null) {
                println(request, w,"Missing data field", "dd");
                return;
            }
        	JavaBeanMap javaBeanMap = new JavaBeanMap(frame.getData());
            String tableName = (String)javaBeanMap.get("tableName");
            if (tableName == null || tableName.length() == 0) {
                println(request, w,"Missing table name", "dd");
                return;
            }
            CommonDaoService service = helper.getCommonDaoService(frame, request);
            String syncLogTableName = helper.getSyncLogTableName(frame, request);

            // Milliseconds are cleared, so the same whole-second time bounds the log lookup,
            // stamps the marker row and starts the replay query.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MILLISECOND, 0);
            Date now = calendar.getTime();

            Class<?> poClass = service.getPoClass(tableName);
            if (poClass == null) {
                log.warn("Table:" + tableName + " PO Undefined!");
                println(request, w,"Table:" + tableName + " PO Undefined!", "dd");
                return;
            }
            // Only the first primary key column is used, both for ordering and as the paging
            // cursor.
            String primaryKey = service.getPrimaryKeyNames(tableName)[0];
            Gson gson = GsonBuilder.create();
            int   fetchSize = 500;
            // Keyset cursor starting at 0: each page asks for primaryKey > idValue in ascending
            // order, and idValue moves to the last row's key.
            String idValue = "0";
            
            // The aa line goes out before any row, so a client can see it and still get a dd line
            // if a later step fails.
            println(request, w,"{\"success\":\"ok\"}", "aa");
            for (;;) {
                Pagination pagination = new Pagination();
                // Each query asks for page 1 of a fresh search with no count query; the where
                // clause, not the page number, moves through the table.
                pagination.setRecordsCount(fetchSize);
                pagination.setPageSize(fetchSize);
                pagination.setNeedQueryCount(false);
                pagination.setGotoPage(1);
                SearchParam searchParam = new SearchParam(tableName);
                searchParam.setWhereString(" AND " + primaryKey + " > " + idValue);
                searchParam.setOrder_by(primaryKey + " ASC");
                setSyncAllDataParamP(searchParam);
                List<Map<String, Object>> list = service.selectList(searchParam, pagination);
                if (list == null || list.isEmpty())
                    break;
                for (Map<String, Object> row : list) {
                	idValue = row.get(primaryKey).toString();
                	String dataString = gson.toJson(new JavaBeanMap(row).toJavaBean(poClass));
                	println(request, w,dataString, "cc");
                }
                // A short page ends the loop. With 1,200 rows the pages hold 500, 500 and 200, and
                // the third stops it. With exactly 1,000 rows a third query comes back empty, and
                // the empty check stops it.
                if (list.size() < fetchSize)
                	break;
            }
            Pagination pagination = new Pagination();
			pagination.setRecordsCount(1);
			pagination.setPageSize(1);
			pagination.setNeedQueryCount(false);
			pagination.setGotoPage(1);
			// Finds the newest log entry for this table at or before now, by highest id, as the
			// position the dump corresponds to.
			SearchParam searchParam = new SearchParam(syncLogTableName)
				.addEQ("table_name", tableName).addLTE("op_time", now)
				.setOrerbySql("id DESC");
			Map<String, Object> object = service.selectOne(searchParam, pagination);
			SyncTableLog syncLog = new SyncTableLog();
			//如果无更新记录
			if (object == null) {
				// With no such entry, a marker row stamped now, with op_type D and pk_value 0, is
				// inserted, giving the table a log position.
				CommonParam insertParam = new CommonParam(syncLogTableName);
				insertParam.addInsert("id", service.getSequece(helper.getSyncLogTableSeqName()));
				insertParam.addInsert("table_name", tableName);
				insertParam.addInsert("pk_value", 0L);
				insertParam.addInsert("op_type", "D");
				insertParam.addInsert("op_time", now);
				service.insert(insertParam);
				
				// Replays every log entry for the table from now on, including the marker just
				// inserted, as ee lines; the last one in id order becomes the returned position.
				searchParam = new SearchParam(syncLogTableName)
				.addEQ("table_name", tableName).addGTE("op_time", now)
				.setOrerbySql("id ASC");
				List<Map<String, Object>> logMapList = service.selectList(searchParam, null);
				for (Map<String, Object> logMap : logMapList) {
					String syncData = getSyncByLogData(logMap, service, gson);
                	println(request, w,syncData, "ee");
				}
				syncLog.setLatest_sync_log_id((Long)logMapList.get(logMapList.size() - 1).get("id"));
				syncLog.setLatest_sync_log_time((Date)logMapList.get(logMapList.size() - 1).get("op_time"));
				syncLog.setOp_type((String)logMapList.get(logMapList.size() - 1).get("op_type"));
				syncLog.setTable_name((String)logMapList.get(logMapList.size() - 1).get("table_name"));
			} else {
				// Otherwise the client resumes from that existing newest entry.
				syncLog.setLatest_sync_log_id((Long)object.get("id"));
				syncLog.setLatest_sync_log_time((Date)object.get("op_time"));
				syncLog.setOp_type((String)object.get("op_type"));
				syncLog.setTable_name((String)object.get("table_name"));
			}
            println(request, w,gson.toJson(syncLog), "bb");
        } catch (Throwable ex){
        	log.warn(ex.getMessage(), ex);
        	println(request, w,ex.getMessage(), "dd");
        } finally {
        	w.close();
        }
    }

	/**
	 * Builds "data,hexlog" for one log row. The data part is the current row as Gson JSON, or a
	 * DelOp JSON carrying pk_value when the log says D or the row no longer exists. The hexlog
	 * part is this entry's SyncTableLog as UTF-8 JSON written in hex. A D entry skips the row
	 * lookup.
	 */
	protected String getSyncByLogData(Map<String, Object> logMap, CommonDaoService service, 
			Gson gson) throws UnsupportedEncodingException {
    	boolean  delete = false;
    	String   tableName = logMap.get("table_name").toString();
    	String primaryKey = service.getPrimaryKeyNames(tableName)[0];
    	String dataStr = null;
    	String logStr = null;
    	if ("D".equals(logMap.get("op_type"))) {
    		delete = true;
    	} else {
    		SearchParam searchParam = new SearchParam(tableName);
            Class<?> poClass = service.getPoClass(tableName);
            if (poClass == null) {
                log.warn("Synchronization table：" + tableName + " po undefined");
                throw new RuntimeException("Synchronization table：" + tableName + " po undefined");
            }
            // The row is fetched where its first primary key equals the logged pk_value.
            searchParam.setWhereString(" AND " + primaryKey + " = " + logMap.get("pk_value").toString());
            Object data = service.selectOne(searchParam, poClass);
            // A row that no longer exists is sent as a delete, and its position reports op_type D
            // whatever the log said.
            if (data == null) {
            	delete = true;
            } else {
            	dataStr = gson.toJson(data);
            	SyncTableLog syncLog = new SyncTableLog();
            	syncLog.setLatest_sync_log_time((Date)logMap.get("op_time"));
            	syncLog.setLatest_sync_log_id((Long)logMap.get("id"));
            	syncLog.setOp_type((String)logMap.get("op_type"));
            	syncLog.setTable_name(tableName);
            	logStr = gson.toJson(syncLog);
            }
    	}
    	if (delete) {
    		DelOp delOp = new DelOp();
    		delOp.setPk_value(logMap.get("pk_value").toString());
    		dataStr = gson.toJson(delOp);
    		SyncTableLog syncLog = new SyncTableLog();
        	syncLog.setLatest_sync_log_time((Date)logMap.get("op_time"));
        	syncLog.setLatest_sync_log_id((Long)logMap.get("id"));
        	syncLog.setOp_type("D");
        	syncLog.setTable_name(tableName);
        	logStr = gson.toJson(syncLog);
    	}
    	// The hex part contains no commas, so the position is the text after the comma added here;
    	// println may then append a further comma and a signature.
    	return dataStr + "," + BytesTool.byteArrayToHexString(logStr.getBytes("UTF-8"));
	}

	/**
	 * Replays the change-log entries for one table that come after the client's
	 * latest_sync_log_id. That id must exist in the log for the table; entries with higher ids are
	 * then streamed in pages of 500 as ee lines. Failures after the writer opens become a dd line.
	 */
	protected void syncLogData(DataFrame frame, HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain;charset=UTF-8");

        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        PrintWriter w = response.getWriter();
        try {
        	if (frame.getData() == null) {
                println(request, w,"Missing data field", "dd");
                return;
            }
        	JavaBeanMap javaBeanMap = new JavaBeanMap(frame.getData());
            String tableName = (String)javaBeanMap.get("tableName");
            if (tableName == null || tableName.length() == 0) {
                println(request, w,"Missing table name", "dd");
                return;
            }
            Object latestSyncLogIdValue = javaBeanMap.get("latest_sync_log_id");
            if (latestSyncLogIdValue == null) {
                println(request, w,"Missing last synchronization log ID", "dd");
                return;
            }
            Long latestSyncLogId;
            // A non-Long id is converted through its string form; a value Long.valueOf cannot
            // parse throws and ends up as a dd line.
            if (latestSyncLogIdValue instanceof Long) {
            	latestSyncLogId = (Long)latestSyncLogIdValue;
            } else {
            	latestSyncLogId = Long.valueOf(latestSyncLogIdValue.toString());
            }
		CommonDaoService service = helper.getCommonDaoService(frame, request);
		String syncLogTableName = helper.getSyncLogTableName(frame, request);

			SearchParam searchParam = new SearchParam(syncLogTableName)
				.addEQ("table_name", tableName).addEQ("id", latestSyncLogId);
			// Replay only goes ahead from an id that exists in the log for this table.
			Map<String, Object> logRow = service.selectOne(searchParam);
			if (logRow != null) {
				Pagination pagination;
				int fetchSize = 500;
				// Cursor over log ids: each page asks for id > idValue in ascending order, and
				// idValue moves to the last id sent, so the client's own entry is not resent.
				long idValue = latestSyncLogId;
				Gson gson = GsonBuilder.create();
				List<Map<String, Object>> logList;
				for (;;) {
					pagination = new Pagination();
					pagination.setRecordsCount(fetchSize);
					pagination.setPageSize(fetchSize);
					pagination.setNeedQueryCount(false);
					pagination.setGotoPage(1);
					searchParam = new SearchParam(syncLogTableName)
							.addEQ("table_name", tableName)
							.addGT("id", idValue);
					searchParam.setOrder_by("id ASC");
					logList = service.selectList(searchParam, pagination);
					if (logList == null || logList.isEmpty())
						break;
					for (Map<String, Object> logMap : logList) {
						idValue = (Long)logMap.get("id");
						String syncData = getSyncByLogData(logMap, service, gson);
	                	println(request, w,syncData, "ee");
					}
	                // A short page ends the loop, the same way as in syncAllData.
	                if (logList.size() < fetchSize)
	                	break;
				}
			} else {
				// 同步日志中没有该记录，要求客户端重新同步整表
				println(request, w, "{\"syncTable\":\"true\"}", "ff");
			}
        } catch (Throwable ex){
        	log.warn(ex.getMessage(), ex);
        	println(request, w,ex.getMessage(), "dd");
        } finally {
        	w.close();
        }
    }

    /**
     * Writes one protocol line. With a sign key, msg becomes M,MD5(M,K), the MD5 taken over
     * message M, a comma and key K. With crypto, message and signature are then encrypted
     * together. The head stays as clear text in front, and each line is flushed so the client
     * receives it as soon as it is written.
     */
    protected void println(HttpServletRequest request, PrintWriter w, String msg, String head) throws Exception {
    	if (helper.getSignKey(request) != null) {
    		String signature = CryptoUtil.MD5Encode(msg + "," + helper.getSignKey(request));
    		msg += "," + signature;
        }
        if (helper.getCrypto(request) != null) {
        	msg = helper.getCrypto(request).encrypt(msg);
        }
    	w.println(head + msg);
    	w.flush();
    }

}
