// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOAdaptor: one JDBC connection to the database of a model's connection dictionary (H2 here), with table creation, row I/O and transactions.
package com.webobjects.eoaccess;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

/**
 * Unlike WebObjects' EOAdaptor, which is abstract and reaches the database through adaptor
 * contexts and channels, this stub is a concrete class that holds one JDBC connection itself. It
 * creates tables, fetches and writes rows, hands out keys and nests transactions directly on that
 * connection.
 */
public class EOAdaptor {
	private static final Map _adaptors = new HashMap();

	protected String _name;
	protected NSDictionary _connectionDictionary;
	protected Connection _connection;
	protected EOSQLExpressionFactory _expressionFactory;
	protected int _transactionNesting;
	protected Set _knownTables = new HashSet();
	protected Set _knownColumns = new HashSet();
	protected Map _lastPrimaryKeys = new HashMap();

	/** The adaptor for the model's adaptor name and connection dictionary; one per distinct pair. */
	public static EOAdaptor adaptorWithModel(EOModel model) {
		NSDictionary connectionDictionary = model.connectionDictionary();
		if (connectionDictionary == null) {
			connectionDictionary = NSDictionary.EmptyDictionary;
		}
		String key = model.adaptorName() + "|" + connectionDictionary.objectForKey("URL") + "|" + connectionDictionary.objectForKey("username")
				+ "|" + connectionDictionary.objectForKey("password") + "|" + connectionDictionary.objectForKey("driver");
		synchronized (_adaptors) {
			EOAdaptor adaptor = (EOAdaptor)_adaptors.get(key);
			if (adaptor == null) {
				adaptor = new EOAdaptor(model.adaptorName(), connectionDictionary);
				_adaptors.put(key, adaptor);
			}
			return adaptor;
		}
	}

	/**
	 * WebObjects' EOAdaptor constructor takes only the adaptor name, and its connection dictionary
	 * is set separately. This stub takes both here and builds a plain EOSQLExpressionFactory for
	 * every adaptor.
	 */
	public EOAdaptor(String name, NSDictionary connectionDictionary) {
		_name = name;
		_connectionDictionary = connectionDictionary;
		_expressionFactory = new EOSQLExpressionFactory();
	}

	public EOSQLExpressionFactory expressionFactory() {
		return _expressionFactory;
	}

	protected synchronized Connection connection() {
		if (_connection == null) {
			String url = (String)_connectionDictionary.objectForKey("URL");
			String driver = (String)_connectionDictionary.objectForKey("driver");
			String username = (String)_connectionDictionary.objectForKey("username");
			String password = (String)_connectionDictionary.objectForKey("password");
			try {
				if (driver != null && driver.length() > 0) {
					Class.forName(driver);
				}
				_connection = DriverManager.getConnection(url, username != null ? username : "", password != null ? password : "");
				_connection.setAutoCommit(true);
			} catch (Exception e) {
				throw new NSForwardException(e, "EOAdaptor: cannot connect to " + url);
			}
		}
		return _connection;
	}

	// ---- schema

	/** Creates every missing table and column of the model's entities (entities sharing a table share it). */
	public synchronized void ensureSchema(EOModel model) {
		NSArray entities = model.entities();
		for (int i = 0; i < entities.count(); i++) {
			EOEntity entity = (EOEntity)entities.objectAtIndex(i);
			String table = entity.externalName();
			if (table == null || table.length() == 0) {
				continue;
			}
			String tableKey = table.toUpperCase();
			NSArray attributes = entity.attributes();
			NSMutableArray newColumns = new NSMutableArray();
			NSMutableArray nullableColumns = new NSMutableArray();
			for (int j = 0; j < attributes.count(); j++) {
				EOAttribute attribute = (EOAttribute)attributes.objectAtIndex(j);
				String column = attribute.columnName();
				if (column == null || column.length() == 0) {
					continue;
				}
				String columnKey = tableKey + "." + column.toUpperCase();
				if (_knownColumns.contains(columnKey)) {
					continue;
				}
				_knownColumns.add(columnKey);
				String definition = column + " " + columnTypeForAttribute(attribute);
				nullableColumns.addObject(definition);
				if (!attribute.allowsNull() && entity.parentEntity() == null) {
					definition = definition + " NOT NULL";
				}
				newColumns.addObject(definition);
			}
			if (!_knownTables.contains(tableKey)) {
				StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS " + table + " (");
				for (int j = 0; j < newColumns.count(); j++) {
					sql.append(j > 0 ? ", " : "").append(newColumns.objectAtIndex(j));
				}
				NSArray keys = entity.rootEntity().primaryKeyAttributes();
				if (keys != null && keys.count() > 0) {
					sql.append(newColumns.count() > 0 ? ", " : "").append("PRIMARY KEY (");
					for (int j = 0; j < keys.count(); j++) {
						sql.append(j > 0 ? ", " : "").append(((EOAttribute)keys.objectAtIndex(j)).columnName());
					}
					sql.append(")");
				}
				sql.append(")");
				_execute(sql.toString());
				_knownTables.add(tableKey);
			}
			// also for a table that existed already (created by another adaptor or an earlier model)
			for (int j = 0; j < nullableColumns.count(); j++) {
				_execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + nullableColumns.objectAtIndex(j));
			}
		}
	}

	/** The SQL column type of an attribute: its external type, with its width (or precision and scale) where the type takes one. */
	protected String columnTypeForAttribute(EOAttribute attribute) {
		String type = attribute.externalType();
		int width = attribute.width();
		if (type == null || type.length() == 0) {
			String className = attribute.className();
			String valueType = attribute.valueType();
			if ("com.webobjects.foundation.NSData".equals(className)) {
				type = "VARBINARY";
			} else if ("com.webobjects.foundation.NSTimestamp".equals(className)) {
				type = "TIMESTAMP";
			} else if ("java.lang.String".equals(className)) {
				type = "VARCHAR";
			} else if ("c".equals(valueType) || "java.lang.Boolean".equals(className)) {
				type = "BOOLEAN";
			} else if ("i".equals(valueType)) {
				type = "INTEGER";
			} else if ("l".equals(valueType)) {
				type = "BIGINT";
			} else if ("d".equals(valueType) || "f".equals(valueType)) {
				type = "DOUBLE PRECISION";
			} else {
				type = "NUMERIC";
			}
		}
		if (type.indexOf('(') >= 0) {
			return type;
		}
		String upper = type.toUpperCase();
		if (upper.equals("BINARY") || upper.equals("VARBINARY") || upper.equals("CHAR") || upper.equals("CHARACTER")
				|| upper.equals("VARCHAR") || upper.equals("CHARACTER VARYING") || upper.equals("BINARY VARYING")) {
			if (width > 0) {
				return type + "(" + width + ")";
			}
			// without a width H2 makes BINARY and CHAR one long
			if (upper.equals("BINARY")) {
				return "VARBINARY";
			}
			if (upper.equals("CHAR") || upper.equals("CHARACTER")) {
				return "VARCHAR";
			}
			return type;
		}
		if ((upper.equals("NUMERIC") || upper.equals("DECIMAL") || upper.equals("NUMBER")) && attribute.precision() > 0) {
			return type + "(" + attribute.precision() + ", " + attribute.scale() + ")";
		}
		return type;
	}

	protected void _execute(String sql) {
		try {
			Statement statement = connection().createStatement();
			try {
				statement.execute(sql);
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new NSForwardException(e, "EOAdaptor: " + e.getMessage() + " in: " + sql);
		}
	}

	// ---- fetching

	/** Runs a SELECT; column i maps to attributes[i]; rows keyed by attribute name with values of the attribute's class. */
	public synchronized NSArray fetchRows(String sql, NSArray attributes) {
		return (NSArray)_query(sql, null, rs -> {
			NSMutableArray rows = new NSMutableArray();
			int count = Math.min(attributes.count(), rs.getMetaData().getColumnCount());
			while (rs.next()) {
				NSMutableDictionary row = new NSMutableDictionary();
				for (int i = 0; i < count; i++) {
					EOAttribute attribute = (EOAttribute)attributes.objectAtIndex(i);
					row.setObjectForKey(_valueForAttribute(rs, i + 1, attribute), attribute.name());
				}
				rows.addObject(row);
			}
			return rows;
		});
	}

	/** Runs a SELECT; rows keyed by keys[i] (or the column labels), values as JDBC gives them (bytes as NSData, timestamps as NSTimestamp). */
	public synchronized NSArray rawRows(String sql, NSArray keys) {
		return (NSArray)_query(sql, null, rs -> {
			NSMutableArray rows = new NSMutableArray();
			ResultSetMetaData meta = rs.getMetaData();
			int count = meta.getColumnCount();
			if (keys != null && keys.count() < count) {
				count = keys.count();
			}
			while (rs.next()) {
				NSMutableDictionary row = new NSMutableDictionary();
				for (int i = 0; i < count; i++) {
					Object key = keys != null ? keys.objectAtIndex(i) : meta.getColumnLabel(i + 1);
					row.setObjectForKey(_foundationValue(rs.getObject(i + 1)), key);
				}
				rows.addObject(row);
			}
			return rows;
		});
	}

	/** What a query does with its result set. */
	private interface ResultReader {
		Object read(ResultSet rs) throws SQLException;
	}

	/** Runs a SELECT and answers what the reader makes of its result set; an SQLException is forwarded with the message given, or by default with the SQL. */
	private Object _query(String sql, String failure, ResultReader reader) {
		try {
			Statement statement = connection().createStatement();
			try {
				ResultSet rs = statement.executeQuery(sql);
				Object result = reader.read(rs);
				rs.close();
				return result;
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new NSForwardException(e, failure != null ? failure : "EOAdaptor: " + e.getMessage() + " in: " + sql);
		}
	}

	protected Object _foundationValue(Object value) {
		if (value == null) {
			return NSKeyValueCoding.NullValue;
		}
		if (value instanceof byte[]) {
			return new NSData((byte[])value);
		}
		if (value instanceof Timestamp && !(value instanceof NSTimestamp)) {
			return _timestamp((Timestamp)value);
		}
		return value;
	}

	protected NSTimestamp _timestamp(Timestamp value) {
		NSTimestamp timestamp = new NSTimestamp(value.getTime());
		timestamp.setNanos(value.getNanos());
		return timestamp;
	}

	protected Object _valueForAttribute(ResultSet rs, int column, EOAttribute attribute) throws SQLException {
		Object value = rs.getObject(column);
		if (value == null) {
			return NSKeyValueCoding.NullValue;
		}
		String className = attribute.className();
		String valueType = attribute.valueType();
		if ("com.webobjects.foundation.NSData".equals(className)) {
			return new NSData(rs.getBytes(column));
		}
		if ("com.webobjects.foundation.NSTimestamp".equals(className)) {
			return _timestamp(rs.getTimestamp(column));
		}
		if ("java.lang.String".equals(className)) {
			return rs.getString(column);
		}
		if ("java.lang.Boolean".equals(className) || "c".equals(valueType)) {
			return Boolean.valueOf(rs.getBoolean(column));
		}
		if (valueType != null && valueType.length() > 0) {
			switch (valueType.charAt(0)) {
				case 'i': return Integer.valueOf(rs.getInt(column));
				case 'l': return Long.valueOf(rs.getLong(column));
				case 'd': return Double.valueOf(rs.getDouble(column));
				case 'f': return Float.valueOf(rs.getFloat(column));
				case 's': return Short.valueOf(rs.getShort(column));
				case 'B': return rs.getBigDecimal(column);
			}
		}
		if ("java.lang.Number".equals(className) && !(value instanceof Number)) {
			return rs.getBigDecimal(column);
		}
		return _foundationValue(value);
	}

	// ---- writing

	/** INSERT of a row keyed by attribute name (absent or NullValue = NULL). */
	public synchronized void insertRow(NSDictionary row, EOEntity entity) {
		if (entity.model() != null) {
			ensureSchema(entity.model());
		}
		NSMutableArray columns = new NSMutableArray();
		NSMutableArray values = new NSMutableArray();
		NSArray attributes = entity.attributes();
		for (int i = 0; i < attributes.count(); i++) {
			EOAttribute attribute = (EOAttribute)attributes.objectAtIndex(i);
			String column = attribute.columnName();
			if (column == null || column.length() == 0) {
				continue;
			}
			Object value = row.objectForKey(attribute.name());
			int index = columns.indexOfObject(column);
			if (index >= 0) {
				// two attributes on one column: keep the one that has a value
				if (value != null && value != NSKeyValueCoding.NullValue) {
					values.replaceObjectAtIndex(value, index);
				}
				continue;
			}
			columns.addObject(column);
			values.addObject(value != null ? value : NSKeyValueCoding.NullValue);
		}
		StringBuffer sql = new StringBuffer("INSERT INTO " + entity.externalName() + " (");
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < columns.count(); i++) {
			sql.append(i > 0 ? ", " : "").append(columns.objectAtIndex(i));
			marks.append(i > 0 ? ", ?" : "?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		_executeUpdate(sql.toString(), values);
	}

	/** UPDATE of the given attribute values of the row with the given primary key; answers the number of rows changed. */
	public synchronized int updateRow(NSDictionary values, NSDictionary primaryKey, EOEntity entity) {
		if (entity.model() != null) {
			ensureSchema(entity.model());
		}
		NSMutableArray bindings = new NSMutableArray();
		StringBuffer sql = new StringBuffer("UPDATE " + entity.externalName() + " SET ");
		NSArray keys = values.allKeys();
		int set = 0;
		for (int i = 0; i < keys.count(); i++) {
			EOAttribute attribute = entity.attributeNamed((String)keys.objectAtIndex(i));
			if (attribute == null || attribute.columnName() == null) {
				continue;
			}
			sql.append(set++ > 0 ? ", " : "").append(attribute.columnName()).append(" = ?");
			bindings.addObject(values.objectForKey(keys.objectAtIndex(i)));
		}
		if (set == 0) {
			return 0;
		}
		sql.append(_whereForPrimaryKey(primaryKey, entity, bindings));
		return _executeUpdate(sql.toString(), bindings);
	}

	/** DELETE of the row with the given primary key; answers the number of rows deleted. */
	public synchronized int deleteRow(NSDictionary primaryKey, EOEntity entity) {
		if (entity.model() != null) {
			ensureSchema(entity.model());
		}
		NSMutableArray bindings = new NSMutableArray();
		String sql = "DELETE FROM " + entity.externalName() + _whereForPrimaryKey(primaryKey, entity, bindings);
		return _executeUpdate(sql, bindings);
	}

	protected String _whereForPrimaryKey(NSDictionary primaryKey, EOEntity entity, NSMutableArray bindings) {
		StringBuffer where = new StringBuffer(" WHERE ");
		NSArray keys = primaryKey.allKeys();
		if (keys.count() == 0) {
			throw new IllegalArgumentException("EOAdaptor: empty primary key for " + entity.name());
		}
		for (int i = 0; i < keys.count(); i++) {
			EOAttribute attribute = entity.attributeNamed((String)keys.objectAtIndex(i));
			if (attribute == null) {
				throw new IllegalArgumentException("EOAdaptor: no attribute " + keys.objectAtIndex(i) + " in " + entity.name());
			}
			Object value = primaryKey.objectForKey(keys.objectAtIndex(i));
			where.append(i > 0 ? " AND " : "").append(attribute.columnName());
			if (value == null || value == NSKeyValueCoding.NullValue) {
				where.append(" IS NULL");
			} else {
				where.append(" = ?");
				bindings.addObject(value);
			}
		}
		return where.toString();
	}

	protected int _executeUpdate(String sql, NSArray values) {
		try {
			PreparedStatement statement = connection().prepareStatement(sql);
			try {
				for (int i = 0; i < values.count(); i++) {
					statement.setObject(i + 1, _jdbcValue(values.objectAtIndex(i)));
				}
				return statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new NSForwardException(e, "EOAdaptor: " + e.getMessage() + " in: " + sql + " with " + values);
		}
	}

	protected Object _jdbcValue(Object value) {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return null;
		}
		if (value instanceof NSData) {
			return ((NSData)value).bytes();
		}
		if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
			return new Timestamp(((java.util.Date)value).getTime());
		}
		return value;
	}

	// ---- keys

	/** The next integer key for an entity with one integer key: the larger of the table's maximum and the last one handed out, plus 1. */
	public synchronized Object nextPrimaryKeyValue(EOEntity entity) {
		if (entity.model() != null) {
			ensureSchema(entity.model());
		}
		NSArray keys = entity.primaryKeyAttributes();
		if (keys == null || keys.count() != 1) {
			throw new IllegalArgumentException("EOAdaptor: entity " + entity.name() + " has no single primary key");
		}
		EOAttribute attribute = (EOAttribute)keys.objectAtIndex(0);
		String key = entity.externalName().toUpperCase() + "." + attribute.columnName().toUpperCase();
		long max = ((Long)_query("SELECT MAX(" + attribute.columnName() + ") FROM " + entity.externalName(),
				"EOAdaptor: cannot compute a primary key for " + entity.name(), rs -> Long.valueOf(rs.next() ? rs.getLong(1) : 0))).longValue();
		Long last = (Long)_lastPrimaryKeys.get(key);
		if (last != null && last.longValue() > max) {
			max = last.longValue();
		}
		max++;
		_lastPrimaryKeys.put(key, Long.valueOf(max));
		String valueType = attribute.valueType();
		if ("l".equals(valueType)) {
			return Long.valueOf(max);
		}
		if ("d".equals(valueType)) {
			return Double.valueOf(max);
		}
		if ("B".equals(valueType)) {
			return BigDecimal.valueOf(max);
		}
		return Integer.valueOf((int)max);
	}

	// ---- transactions

	public synchronized void beginTransaction() {
		try {
			if (_transactionNesting == 0) {
				connection().setAutoCommit(false);
			}
			_transactionNesting++;
		} catch (SQLException e) {
			throw new NSForwardException(e, "EOAdaptor: cannot begin a transaction");
		}
	}

	public synchronized void commitTransaction() {
		if (_transactionNesting == 0) {
			return;
		}
		_transactionNesting--;
		if (_transactionNesting == 0) {
			try {
				connection().commit();
				connection().setAutoCommit(true);
			} catch (SQLException e) {
				throw new NSForwardException(e, "EOAdaptor: cannot commit");
			}
		}
	}

	/** Rolls the whole transaction back, however deeply nested. */
	public synchronized void rollbackTransaction() {
		if (_transactionNesting == 0) {
			return;
		}
		_transactionNesting = 0;
		try {
			connection().rollback();
			connection().setAutoCommit(true);
		} catch (SQLException e) {
			throw new NSForwardException(e, "EOAdaptor: cannot roll back");
		}
	}
}
