/*
 * Per-request hooks the servlet relies on: the sign key and crypto for parsing and replies
 * (println skips signing or encryption when these return null), the permission check, the DAO
 * service, the sync log table, and the sequence that numbers new log rows.
 */
package com.brasavo.framework.db.sync;

import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.transfer.DataFrame;
import com.brasavo.framework.transfer.TransferCrypto;

import javax.servlet.http.HttpServletRequest;

public interface DataSyncWebHelper {

    String getSignKey(HttpServletRequest request);

    TransferCrypto getCrypto(HttpServletRequest request);

    boolean hasPermission(DataFrame protocol, HttpServletRequest request);

    String getSyncLogTableName(DataFrame frame, HttpServletRequest request);

    CommonDaoService getCommonDaoService(DataFrame frame, HttpServletRequest request);

    String getSyncLogTableSeqName();

}
