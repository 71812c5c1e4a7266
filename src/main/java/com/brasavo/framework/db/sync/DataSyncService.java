/*
 * Declares a remote table synchronization call and its supporting types. doSyncRemoteData takes a
 * server URL, connect timeout, thread count, extra parameters, the sync log table name and a list
 * of SyncTable entries, and reports progress through DataSyncHandleCallback. Each SyncTable pairs
 * a table name with its persistent-object class and a byte that chooses full-data or log-based
 * sync.
 */
package com.brasavo.framework.db.sync;

import com.brasavo.framework.dao.Table;

import java.util.List;
import java.util.Map;

public interface DataSyncService {

    /**
     * Progress hooks: one after each record, one after each finished table, and one for exceptions
     * tagged with a string key.
     */
    interface DataSyncHandleCallback {

        public void onFinishARecord(String syncTableName);

        public void onFinishATable(String syncTableName);

        public void onSynException(String key, Throwable ex);
    }

    public static class SyncTable {

        public static final byte OPTYPE_ALL_DATA = 1;

        public static final byte OPTYPE_OP_LOG   = 0;

        private String           tableName;

        private byte             op_type;

        private Class<?>         poClass;

        /**
         * Takes the table name from the class's Table annotation. It uses name first and falls
         * back to value when name is null or empty. It throws RuntimeException when the annotation
         * is absent or both are empty. The op type defaults to OPTYPE_OP_LOG.
         */
        public SyncTable(Class<?> poClass){
            Table table = poClass.getAnnotation(Table.class);
            if (table == null) {
                throw new RuntimeException(poClass + "The " + Table.class
                                           + " annotation is not used");
            }
            String name = table.name();
            if (name == null || name.length() == 0) {
                name = table.value();
            }
            if (name == null || name.length() == 0) {
                throw new RuntimeException(poClass + "Table(value) annotation undefined");
            }
            this.tableName = name;

            this.poClass = poClass;

            this.op_type = OPTYPE_OP_LOG;
        }

        public SyncTable(String tableName, Class<?> poClass){
            this(tableName, poClass, OPTYPE_OP_LOG);
        }

        /**
         * Nothing is checked here; tableName, poClass and op_type are stored exactly as given.
         */
        public SyncTable(String tableName, Class<?> poClass, byte op_type){
            super();
            this.tableName = tableName;
            this.poClass = poClass;
            this.op_type = op_type;
        }

        public String getTableName() {
            return tableName;
        }

        public byte getOp_type() {
            return op_type;
        }

        public Class<?> getPoClass() {
            return poClass;
        }

    }

    public void doSyncRemoteData(String url, int connectTimeoutMills, DataSyncHandleCallback callback,
                                 int threadCount, List<SyncTable> syncTables,
                                 Map<String, String> paramMap, String syncLogTableName) throws Exception;

}
