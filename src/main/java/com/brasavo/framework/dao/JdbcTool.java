/*
 * Bridges plain JDBC and MyBatis type handling. setParameters binds arguments through a shared
 * TypeHandlerRegistry, and handleResultSet turns each ResultSet row into a Map, a bean or the
 * ResultSet itself and hands it to a ResultRowCallBack. The static factories and registry serve
 * every call, and the setters swap them globally. getResultTypeHandler chooses result handlers
 * from the property type, then from column metadata gathered by readFromMetaData. The close
 * helpers ignore null and rethrow SQLException as PersistenceException.
 */
package com.brasavo.framework.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.Null;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.ObjectTypeHandler;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;

/**
 * jdbc api辅助类
 * 
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class JdbcTool {
	private static ObjectFactory objectFactory = new DefaultObjectFactory();
	private static ObjectWrapperFactory objectWrapperFactory = new DefaultObjectWrapperFactory();
	private static TypeHandlerRegistry typeHandlerRegistry = new TypeHandlerRegistry();
	private static ReflectorFactory reflectorFactory = new DefaultReflectorFactory();

	// Each setter replaces a static used by all later calls from any caller, so a change is global
	// rather than per query.
	public static void setObjectFactory(ObjectFactory newObjectFactory) {
		objectFactory = newObjectFactory;
	}

	public static void setObjectWrapperFactory(
			ObjectWrapperFactory newObjectWrapperFactory) {
		objectWrapperFactory = newObjectWrapperFactory;
	}

	public static void setTypeHandlerRegistry(
			TypeHandlerRegistry newTypeHandlerRegistry) {
		typeHandlerRegistry = newTypeHandlerRegistry;
	}

	public static void setReflectorFactory(ReflectorFactory newReflectorFactory) {
		reflectorFactory = newReflectorFactory;
	}

	// Binds args in order to parameters 1..n. A typed null must be passed as a Null constant,
	// because a bare null has no class to find a handler by and raises SQLException. For example,
	// args ("a", Null.INTEGER) sets parameter 1 through the String handler and parameter 2 to SQL
	// NULL with JdbcType INTEGER.
	public static void setParameters(PreparedStatement ps, Object... args)
			throws SQLException {
		int n = args.length;
		for (int i = 0; i < n; i++) {
			if (args[i] == null) {
				throw new SQLException(
						"JdbcTool requires an instance of Null to represent typed null values for JDBC compatibility");
			} else {
				if (args[i] instanceof Null) {
					((Null) args[i]).getTypeHandler().setParameter(ps, i + 1,
							null, ((Null) args[i]).getJdbcType());
				} else {
					// The lookup uses the argument's runtime class, and the handler is given a
					// null JdbcType.
					TypeHandler typeHandler = typeHandlerRegistry
							.getTypeHandler(args[i].getClass());
					if (typeHandler == null) {
						throw new SQLException(
								"JdbcTool could not find a TypeHandler instance for "
										+ args[i].getClass());
					} else {
						typeHandler.setParameter(ps, i + 1, args[i], null);
					}
				}
			}
		}
	}

	// Returns at once, without touching rs, if the callback wants no rows. Otherwise each row is
	// mapped according to getRowClassType, which is re-read after every row so the callback may
	// change it mid-stream. Rows are offered until rs is exhausted or isCallNextRow turns false,
	// and rs is not closed here.
	public static void handleResultSet(ResultSet rs,
			ResultRowCallBack rowCallback) throws Exception {
		if (rowCallback.isCallNextRow()) {
			ResultSetMetaData metaData = null;
			int columnCount = 0;
			ArrayList<String> columns = null;
			ArrayList<JdbcType> jdbcTypes = null;
			ArrayList<String> classNames = null;
			Class rowClass = rowCallback.getRowClassType();
			// Metadata is needed only for mapping, since a ResultSet row type passes rs itself.
			if (!ResultSet.class.equals(rowClass)) {
				metaData = rs.getMetaData();
				columnCount = metaData.getColumnCount();
				columns = new ArrayList<String>(columnCount);
				classNames = new ArrayList<String>(columnCount);
				jdbcTypes = new ArrayList<JdbcType>(columnCount);
				readFromMetaData(metaData, columns, classNames, jdbcTypes);
			}

			while (rs.next()) {
				Object row;
				if (!ResultSet.class.equals(rowClass)) {
					// Loads the metadata late, for the case where the row type started as
					// ResultSet and the callback switched it after a row.
					if (metaData == null) {
						metaData = rs.getMetaData();
						columnCount = metaData.getColumnCount();
						columns = new ArrayList<String>(columnCount);
						classNames = new ArrayList<String>(columnCount);
						jdbcTypes = new ArrayList<JdbcType>(columnCount);
						readFromMetaData(metaData, columns, classNames,
								jdbcTypes);
					}

					row = objectFactory.create(rowClass);
					if (row instanceof Map) {
						Map map = (Map) row;

						for (int i = 0; i < columnCount; ++i) {
							String property = columns.get(i);
							// A null property type makes the handler come from the column's Java
							// class and JDBC type alone.
							TypeHandler typeHandler = getResultTypeHandler(
									null, i, classNames, jdbcTypes);
							Object value = typeHandler.getResult(rs, property);

							// A map that rejects null keys or values throws NullPointerException,
							// and that column is then left out of the row rather than failing the
							// query.
							try {
								map.put(property, value);
							} catch (NullPointerException e) {
							}
						}
					} else {
						MetaObject metaObject = MetaObject.forObject(row,
								objectFactory, objectWrapperFactory,
								reflectorFactory);

						for (int i = 0; i < columnCount; ++i) {
							String columnName = columns.get(i);
							// Maps the column label to a writable property; with the camel-case
							// flag set, underscores are ignored, so user_name can match userName.
							// A null result skips the column.
							String propertyName = metaObject
									.findProperty(
											columnName,
											rowCallback.isUseCamelCaseMapping());
							if (propertyName != null) {
								Class<?> propertyType = metaObject
										.getSetterType(propertyName);
								// Columns whose setter type has no registered handler are skipped.
								if (typeHandlerRegistry
										.hasTypeHandler(propertyType)) {
									TypeHandler<?> typeHandler = getResultTypeHandler(
											propertyType, i, classNames,
											jdbcTypes);
									Object value = typeHandler.getResult(rs,
											columnName);
									// Null values are not written, so the property keeps whatever
									// value the object factory gave it.
									if (value != null) {
										metaObject.setValue(propertyName, value);
									}
								}
							}
						}
					}
				} else {
					row = rs;
				}

				if (row != null) {
					rowCallback.call(row);
				}
				if (!rowCallback.isCallNextRow()) {
					break;
				}
				rowClass = rowCallback.getRowClassType();
			}

		}
	}

	// Fills the three lists in parallel, so that index i in each describes JDBC column i+1.
	// JdbcType.forCode yields null for a code MyBatis does not know.
	private static void readFromMetaData(ResultSetMetaData metaData,
			List<String> columns, List<String> classNames,
			List<JdbcType> jdbcTypes) throws SQLException {
		int columnCount = metaData.getColumnCount();
		for (int i = 1; i <= columnCount; ++i) {
			columns.add(metaData.getColumnLabel(i));
			jdbcTypes.add(JdbcType.forCode(metaData.getColumnType(i)));
			classNames.add(metaData.getColumnClassName(i));
		}
	}

	// Returns null when the column class cannot be loaded, so the caller falls back to the JDBC
	// type.
	private static Class<?> resolveClass(String className) {
		try {
			return Resources.classForName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	// Tries handlers in this order: the property type's own handler, then the column's Java class
	// with its JdbcType, then either one alone, and finally ObjectTypeHandler, so the result is
	// never null. For example, a Map row with a VARCHAR column of class java.lang.String gets the
	// String/VARCHAR handler.
	private static TypeHandler<?> getResultTypeHandler(Class<?> propertyType,
			int columnNameIndex, List<String> classNames,
			List<JdbcType> jdbcTypes) {
		// Map rows have no property type, and the registry does not take a null type.
		Object typeHandler = propertyType == null ? null : typeHandlerRegistry.getTypeHandler(propertyType);
		if (typeHandler == null || typeHandler instanceof UnknownTypeHandler) {
			JdbcType jdbcType = jdbcTypes.get(columnNameIndex);
			Class<?> javaType = resolveClass(classNames.get(columnNameIndex));
			if (javaType != null && jdbcType != null) {
				typeHandler = typeHandlerRegistry.getTypeHandler(javaType,
						jdbcType);
			} else if (javaType != null) {
				typeHandler = typeHandlerRegistry.getTypeHandler(javaType);
			} else if (jdbcType != null) {
				typeHandler = typeHandlerRegistry.getTypeHandler(jdbcType);
			}
		}
		if (typeHandler == null || typeHandler instanceof UnknownTypeHandler) {
			typeHandler = new ObjectTypeHandler();
		}
		return (TypeHandler<?>) typeHandler;
	}

	public static void closeResultSet(ResultSet rs) throws PersistenceException {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException("close ResultSet error!", e);
		}
	}

	public static void closeStatement(Statement st) throws PersistenceException {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException("close Statement error!", e);
		}
	}

	public static void closeConnection(Connection conn)
			throws PersistenceException {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException("close Connection error!", e);
		}
	}

}
