/*
 * Supplies the signing key, transfer crypto and worker thread pool that a data synchronization run
 * needs.
 */
package com.brasavo.framework.db.sync;

import com.brasavo.framework.transfer.TransferCrypto;

import java.util.concurrent.ExecutorService;

public interface DataSyncHelper {

    String getSignKey();

    TransferCrypto getCrypto();

    ExecutorService getWorkThreadPool();
}
