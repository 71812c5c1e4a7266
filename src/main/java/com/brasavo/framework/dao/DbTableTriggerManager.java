/*
 * Keeps one process-wide registry of DbTableTrigger listeners, indexed by table name and then by a
 * single operation bit. register files a trigger under each table it names and each op bit it
 * sets, and removeDbTableTrigger takes it out the same way. getDbTableTrigger serves lookups after
 * folding sharded table names to their base name with getTableName. The concurrent maps and lists
 * let these calls run from different threads without extra locking.
 */
package com.brasavo.framework.dao;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbTableTriggerManager {
	private static DbTableTriggerManager instance = new DbTableTriggerManager();
	/**
	 * Keyed by table name as registered, then by op bit (OP_INSERT, OP_UPDATE or OP_DELETE), then
	 * holding the triggers in registration order.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>>> triggerMapper = 
		new ConcurrentHashMap<String, ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>>>();
	private static final char UNDERLINE = '_';
	
	private DbTableTriggerManager(){}
	
	public static DbTableTriggerManager getInstance() {
		return instance;
	}
	
	public void register(DbTableTrigger trigger) {
		String[] tableNames = trigger.getInterestedTableNames();
		for(String s : tableNames) {
			
			// Get-or-create with putIfAbsent: if another thread installed a map first, its map is
			// used, so no registration is lost.
			ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>> map = triggerMapper.get(s);
			if(map == null) {
				ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>> newMap = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>>();
				ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>> old =  triggerMapper.putIfAbsent(s, newMap);
				if(old != null) {
					map = old;
				}else {
					map = newMap;
				}

			}
			
			// Each of the three bits is checked separately, so one trigger can sit in up to three
			// lists per table; other bits are ignored.
			int ops = trigger.getInterestedOps();
			if((ops & DbTableTrigger.OP_INSERT) != 0) {
				CopyOnWriteArrayList<DbTableTrigger> list = map.get(DbTableTrigger.OP_INSERT);
				if(list == null) {
					CopyOnWriteArrayList<DbTableTrigger> newList = new CopyOnWriteArrayList<DbTableTrigger>();
					CopyOnWriteArrayList<DbTableTrigger> old = map.putIfAbsent(DbTableTrigger.OP_INSERT, newList);
					if(old != null) {
						list = old;
					}else {
						list = newList;
					}
				}
				// addIfAbsent keeps a trigger registered twice from being notified twice.
				list.addIfAbsent(trigger);
			}
			
			if((ops & DbTableTrigger.OP_UPDATE) != 0) {
				CopyOnWriteArrayList<DbTableTrigger> list = map.get(DbTableTrigger.OP_UPDATE);
				if(list == null) {
					CopyOnWriteArrayList<DbTableTrigger> newList = new CopyOnWriteArrayList<DbTableTrigger>();
					CopyOnWriteArrayList<DbTableTrigger> old = map.putIfAbsent(DbTableTrigger.OP_UPDATE, newList);
					if(old != null) {
						list = old;
					}else {
						list = newList;
					}
				}
				list.addIfAbsent(trigger);
			}
			
			if((ops & DbTableTrigger.OP_DELETE) != 0) {
				CopyOnWriteArrayList<DbTableTrigger> list = map.get(DbTableTrigger.OP_DELETE);
				if(list == null) {
					CopyOnWriteArrayList<DbTableTrigger> newList = new CopyOnWriteArrayList<DbTableTrigger>();
					CopyOnWriteArrayList<DbTableTrigger> old = map.putIfAbsent(DbTableTrigger.OP_DELETE, newList);
					if(old != null) {
						list = old;
					}else {
						list = newList;
					}
				}
				list.addIfAbsent(trigger);
			}
			
			
			
		}
		
		
	}
	
	/**
	 * Removal reads the trigger's tables and ops again, so it only undoes a registration if they
	 * still report the same values; emptied maps and lists stay in place.
	 */
	public void removeDbTableTrigger(DbTableTrigger trigger) {
		String[] tableNames = trigger.getInterestedTableNames();
		for(String s : tableNames) {
			
			ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>> map = triggerMapper.get(s);
			if(map != null) {

				
				int ops = trigger.getInterestedOps();
				if((ops & DbTableTrigger.OP_INSERT) != 0) {
					CopyOnWriteArrayList<DbTableTrigger> list = map.get(DbTableTrigger.OP_INSERT);
					if(list != null) {
						list.remove(trigger);
					}
				}
				if((ops & DbTableTrigger.OP_UPDATE) != 0) {
					CopyOnWriteArrayList<DbTableTrigger> list = map.get(DbTableTrigger.OP_UPDATE);
					if(list != null) {
						list.remove(trigger);
					}
				}
				if((ops & DbTableTrigger.OP_DELETE) != 0) {
					CopyOnWriteArrayList<DbTableTrigger> list = map.get(DbTableTrigger.OP_DELETE);
					if(list != null) {
						list.remove(trigger);
					}
				}
				
				
			}
			
			
			
		}
	}
	
	/**
	 * op must be a single bit, because lists are keyed per bit; a mask such as OP_INSERT|OP_UPDATE
	 * finds nothing. When nothing matches the result is null, otherwise a read-only view of the
	 * live list. Lookup folds the name, but register stores names as given, so shard tables match
	 * only triggers registered under the base name.
	 */
	public List<DbTableTrigger> getDbTableTrigger(String tableName, int op){
		ConcurrentHashMap<Integer, CopyOnWriteArrayList<DbTableTrigger>> map = triggerMapper.get(getTableName(tableName));
		if(map != null) {
			CopyOnWriteArrayList<DbTableTrigger> list = map.get(op);
			if(list != null && !list.isEmpty()) {
				return Collections.unmodifiableList(list);
			}
		}
		return null;
	}
	
	/**
	 * Traces: t_ has an empty suffix, which counts as numeric, so it returns t. t_log_12345678 is
	 * unchanged because log is not numeric. t_log_12345678_87654321 returns t_log. A leading-only
	 * underscore is never cut.
	 */
	public String getTableName(String tableName) {
		// Strips a numeric shard suffix (e.g. t_order_201701 -> t_order);
		// an 8-digit suffix is only stripped together with a preceding 8-digit one
		int index = tableName.lastIndexOf(UNDERLINE);
		if(index > 0) {
			String last = tableName.substring(index + 1, tableName.length());
			if(isNumeric(last)) {
				if(last.length() != 8 ) {
					return tableName.substring(0, index);
				}else {
					String prefix = tableName.substring(0, index);
					index = prefix.lastIndexOf(UNDERLINE);
					if(index > 0) {
						last = prefix.substring(index + 1, prefix.length());
						if(isNumeric(last)) {
							if(last.length() == 8 ) {
								return tableName.substring(0, index);
							}
						}
					}
				}
			}
		}
		
		return tableName;
		
	}
	
    /**
     * An empty string counts as numeric, and Character.isDigit also accepts non-ASCII Unicode
     * digits.
     */
    private static boolean isNumeric(String str){ 
    	   for (int i = 0; i < str.length(); i++){ 
    	      if (!Character.isDigit(str.charAt(i))){ 
    	        return false; 
    	      } 
    	   } 
    	   return true; 
    }

	
	
}
