/*
 * Mutable bean recording how far table synchronization has got: the id and time of the last sync
 * log, the operation type and the table name. The id is a boxed Long, so a position that was never
 * set is null.
 */
package com.brasavo.framework.db.sync;

import java.util.Date;

/**
 * 同步日志的位置：最新的日志ID、时间、操作类型和表名。
 */
public class SyncTableLog {
	private Long latest_sync_log_id;
	private Date latest_sync_log_time;
	private String op_type;
	private String table_name;

	public Long getLatest_sync_log_id() {
		return latest_sync_log_id;
	}

	public void setLatest_sync_log_id(Long latest_sync_log_id) {
		this.latest_sync_log_id = latest_sync_log_id;
	}

	public Date getLatest_sync_log_time() {
		return latest_sync_log_time;
	}

	public void setLatest_sync_log_time(Date latest_sync_log_time) {
		this.latest_sync_log_time = latest_sync_log_time;
	}

	public String getOp_type() {
		return op_type;
	}

	public void setOp_type(String op_type) {
		this.op_type = op_type;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

}
