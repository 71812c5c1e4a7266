/*
 * Listener for inserts, updates and deletes on named tables; the op constants are separate bits
 * that can be combined with OR.
 */
package com.brasavo.framework.dao;

public interface DbTableTrigger {
	
	public static final int OP_INSERT = 0x01;
	public static final int OP_UPDATE = 0x01 << 1;
	public static final int OP_DELETE = 0x01 << 2;
	
	public void onUpdate(int op, String tablename, Object po, int count) throws Exception; //po可能是POData或CommonParam
	public String[] getInterestedTableNames();
	public int getInterestedOps();
}
