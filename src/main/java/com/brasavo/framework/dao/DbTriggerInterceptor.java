/*
 * Runs registered table triggers after MyBatis writes. As an Executor.update plugin, it classifies
 * the bound SQL as insert, update or delete by its first word, then takes the table name from the
 * following tokens. It asks DbTableTriggerManager for matching triggers before executing. Once the
 * statement reports more than zero affected rows, it copies the parameter and submits one task to
 * the framework work thread pool, which calls each trigger with the op, table name, copy and
 * count.
 */
package com.brasavo.framework.dao;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.LogUtil;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

@Intercepts(value = { @Signature(type = Executor.class, method = "update", args = {
		MappedStatement.class, Object.class }) })
public class DbTriggerInterceptor implements Interceptor {
	
    private static final String OP_INSERT = "insert";
    private static final String OP_UPDATE = "update";
    private static final String OP_DELETE = "delete";
    private static final String SQL_INTO = "INTO";
    private static final String SQL_FROM = "FROM";
    private static final char SQL_LEFT_PARENTHESIS = '(';
    private static final char SQL_SEMICOLON = ';';
    
    // Looked up from the first CommonParam-named class seen, then reused for every later call.
    private Method commonParamDeepCloneMethod = null;
    

	@Override
	public Object intercept(final Invocation invocation) throws Throwable {
		Object[] args = invocation.getArgs();
		List<DbTableTrigger> triggerList = null;
		Integer triggerOp = null;
		String tableName = null;
		Object parameterObject = null;
		if (args != null && args.length == 2
				&& invocation.getTarget() instanceof Executor) {
			MappedStatement mappedStatement = (MappedStatement) invocation
					.getArgs()[0];
			Object parameter = invocation.getArgs()[1];
			BoundSql boundSql = mappedStatement.getBoundSql(parameter);
			String originalSql = boundSql.getSql();
			parameterObject = boundSql.getParameterObject();
			
			if (boundSql != null && boundSql.getSql() != null
					&& boundSql.getSql().length() > 0) {
				// Splitting only on whitespace means a statement starting with anything else, such
				// as a comment, matches no op and fires no triggers.
				StringTokenizer tokenizer = new StringTokenizer(originalSql,
						" \n\r\t");
				String op = null;
				if(tokenizer.hasMoreTokens()) {
					op = tokenizer.nextToken();
				}
				if(OP_INSERT.equalsIgnoreCase(op)) {
					triggerOp = DbTableTrigger.OP_INSERT;
				}else if(OP_UPDATE.equalsIgnoreCase(op)) {
					triggerOp = DbTableTrigger.OP_UPDATE;
				}else if(OP_DELETE.equalsIgnoreCase(op)) {
					triggerOp = DbTableTrigger.OP_DELETE;
				}
				if(triggerOp != null) {
					// The name is passed on exactly as written in the SQL, so its case and any
					// schema prefix must agree with the registered name after shard-suffix
					// folding.
					tableName = getModifyOPTableName(tokenizer, op);
					if(tableName != null && tableName.length() > 0) {
						triggerList = DbTableTriggerManager.getInstance().getDbTableTrigger(tableName, triggerOp);
					}
				}
			}
		}
		
		
		// Triggers are resolved before executing, but the copy below is made afterwards, so it
		// reflects the parameter as the statement left it.
		final Object result = invocation.proceed();
		
		// Only an Integer result above zero fires triggers; a write that touched no rows fires
		// none.
		if(triggerList != null && !triggerList.isEmpty() && tableName != null && tableName.length() > 0 && triggerOp != null && result instanceof Integer) {
			final int count = (Integer)result;
			if(count > 0) {
				final List<DbTableTrigger> triggerList0 = triggerList;
				Object copyObj = null;
				// The copy is needed because the task runs later on another thread, while the
				// caller may keep changing its parameter. A failed copy is only logged: the
				// triggers still run and receive null or a partly filled copy.
				try {
					if(parameterObject != null) {
						// The parameter is matched by simple class name rather than instanceof, so
						// any class ending in ".CommonParam" takes the deepClone path. A plain value
						// such as an id can't change, so the triggers get it as it is.
						if(parameterObject instanceof Number || parameterObject instanceof String
								|| parameterObject instanceof Boolean || parameterObject instanceof Character) {
							copyObj = parameterObject;
						}else if(!parameterObject.getClass().getName().endsWith(".CommonParam")) {
							// Other objects are copied property by property through JavaBeanMap,
							// either into a new LinkedHashMap for maps or into a new instance of
							// the same class, which needs an accessible no-argument constructor.
							Map<String, Object> sourceMap = new JavaBeanMap(parameterObject);
							if(parameterObject instanceof Map) {
								copyObj = new LinkedHashMap<String, Object>();
							}else {
								copyObj = parameterObject.getClass().newInstance(); 
							}
							JavaBeanMap copyBeanMap = new JavaBeanMap(copyObj);
							for(Map.Entry<String, Object> e : sourceMap.entrySet()) {
								copyBeanMap.put(e.getKey(), e.getValue());
							}
						}else {
							if(commonParamDeepCloneMethod == null) {
								commonParamDeepCloneMethod = parameterObject.getClass().getMethod("deepClone");
							}
							copyObj = commonParamDeepCloneMethod.invoke(parameterObject);
						}
					}
				}catch(Exception ex) {
					LogUtil.getLog().warn("", ex);
				}
				
				
				final Object copyObj0 = copyObj;
				final int triggerOp0 = triggerOp;
				final String tableName0 = tableName;
				
				// Triggers run asynchronously on the work thread pool with a copy of the parameter
				if(FrameworkContextUtil.getFrameworkContext() != null) {
					if(FrameworkContextUtil.getFrameworkContext() != null) {
						FrameworkContextUtil.getFrameworkContext().getWorkThreadPool().submit(new Runnable() {
							@Override
							public void run() {
									// Triggers run one after another in list order; a failing
									// trigger is logged and the rest still run.
									for(DbTableTrigger t : triggerList0) {
										try {
											t.onUpdate(triggerOp0, tableName0, copyObj0, count);
										}catch(Throwable ex) {
											LogUtil.getLog().warn("", ex);
										}
									}
								
							}
						});
					}
				}
				
				
			}
		}
		
		return result;
	}
	
	// Plugin.wrap proxies only targets matching the @Intercepts signature, that is Executor
	// instances; all others come back unwrapped.
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}
	
	public void setProperties(Properties properties) {

	}
	
    // Continues from the token after the op word. For example, insert into t_a(x, y) yields t_a,
    // update t_b set ... yields t_b, and delete from t_c; yields t_c. INTO must follow insert and
    // FROM must follow delete, so insert t_a values ... returns null.
    private static String getModifyOPTableName(StringTokenizer tokenizer, String op) {
    	if(tokenizer == null || op == null) {
    		return null;
    	}
    	if(OP_INSERT.equalsIgnoreCase(op)) {
    		if(tokenizer.hasMoreTokens()) {
    			String token = tokenizer.nextToken();
    			if(token != null && SQL_INTO.equalsIgnoreCase(token.trim())) {
    				if(tokenizer.hasMoreTokens()) {
    					token = tokenizer.nextToken();
    					if(token != null) {
    						token = token.trim();
    						if(token.length() > 0) {
    							int index = token.indexOf(SQL_LEFT_PARENTHESIS);
    							String tableName = null;
    							if(index >= 0) {
    								tableName = token.substring(0, index).trim();
    							}else {
    								tableName = token;
    							}
    							if(tableName.length() > 0) {
    								return tableName;
    							}
    						}
    					}
    				}
    			}
    		}
    	}else if(OP_UPDATE.equalsIgnoreCase(op)) {
    		if(tokenizer.hasMoreTokens()) {
    			String token = tokenizer.nextToken();
    			if(token != null) {
    				token = token.trim();
    				if(token.length() > 0) {
    					return token;
    				}
    			}
    		}
    	}else if(OP_DELETE.equalsIgnoreCase(op)) {
    		if(tokenizer.hasMoreTokens()) {
    			String token = tokenizer.nextToken();
    			if(token != null && SQL_FROM.equalsIgnoreCase(token.trim())) {
    				if(tokenizer.hasMoreTokens()) {
    					token = tokenizer.nextToken();
    					if(token != null) {
    						token = token.trim();
    						if(token.length() > 0) {
    							int index = token.indexOf(SQL_SEMICOLON);
    							String tableName = null;
    							if(index >= 0) {
    								tableName = token.substring(0, index).trim();
    							}else {
    								tableName = token;
    							}
    							if(tableName.length() > 0) {
    								return tableName;
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	return null;
    }
    



}
