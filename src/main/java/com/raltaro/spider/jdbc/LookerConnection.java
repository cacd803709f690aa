/*
 * Presents a JDBC Connection whose only working parts are close, isClosed and getMetaData.
 * getMetaData builds a dynamic proxy that answers getConnection with this connection, and answers
 * getSchemas, getTables and getColumns with fresh row-less result sets whose column labels come
 * from the DriverConst enum names. Every other metadata call throws
 * SQLFeatureNotSupportedException through unsupported(). So does every other Connection method,
 * except the two setClientInfo overloads. No call order is required, and metadata still answers
 * after close.
 */
package com.raltaro.spider.jdbc;

import com.raltaro.spider.jdbc.DriverConst.DB_COLUMN;
import com.raltaro.spider.jdbc.DriverConst.DB_OBJECT_NAME;
import com.raltaro.spider.jdbc.DriverConst.DB_TABLE;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * The connection LookerDriver hands to a JDBC host. Its metadata describes a catalog with no
 * schemas, tables or columns: the Looker content travels through the sync, not through JDBC.
 * Everything else is unsupported.
 */
public class LookerConnection implements Connection {

	/**
	 * Starts false and only close sets it. Only isClosed reads it, so every other method behaves
	 * the same before and after close.
	 */
	private boolean closed;

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// Each call builds a new proxy. The handler dispatches on the method name alone, so both
		// getSchemas overloads get the same empty answer, and any catalog, pattern or type
		// arguments are ignored.
		return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getConnection":
						// Inside the lambda, this is the enclosing LookerConnection, not the
						// proxy. So getMetaData().getConnection() returns the connection it came
						// from.
						return this;
					case "getSchemas":
						// The labels are the ones JDBC names for a schema listing, so a host can
						// look them up by name. With no rows, next() is false on the first call
						// and the host sees an empty catalog.
						return emptyResultSet(DB_OBJECT_NAME.TABLE_SCHEM.name(), DB_OBJECT_NAME.TABLE_CATALOG.name());
					case "getTables":
						// Five table-listing columns; a host asking for any table type still gets
						// no rows.
						return emptyResultSet(DB_OBJECT_NAME.TABLE_CAT.name(), DB_OBJECT_NAME.TABLE_SCHEM.name(),
								DB_TABLE.TABLE_NAME.name(), DB_TABLE.TABLE_TYPE.name(), DB_TABLE.REMARKS.name());
					case "getColumns":
						// Ten column-listing labels, again with no rows behind them.
						return emptyResultSet(DB_OBJECT_NAME.TABLE_CAT.name(), DB_OBJECT_NAME.TABLE_SCHEM.name(),
								DB_TABLE.TABLE_NAME.name(), DB_COLUMN.COLUMN_NAME.name(), DB_COLUMN.DATA_TYPE.name(),
								DB_COLUMN.TYPE_NAME.name(), DB_COLUMN.ORDINAL_POSITION.name(),
								DB_COLUMN.COLUMN_DEF.name(), DB_COLUMN.REMARKS.name(), DB_COLUMN.IS_NULLABLE.name());
					default:
						// Any other name lands here, including equals, hashCode and toString,
						// which a proxy also routes to its handler. Those methods declare no
						// SQLException, so the proxy wraps the thrown exception in an
						// UndeclaredThrowableException.
						throw unsupported();
					}
				});
	}

	/**
	 * Builds a result set with the given column labels and no rows. setColumnCount must come
	 * first, because RowSetMetaDataImpl checks each later index against it. Indices count from 1,
	 * so three labels fill columns 1 to 3.
	 */
	private static ResultSet emptyResultSet(String... labels) throws SQLException {
		RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
		metaData.setColumnCount(labels.length);
		for (int i = 0; i < labels.length; i++) {
			metaData.setColumnName(i + 1, labels[i]);
			// Name and label hold the same text, so a lookup through either getColumnName or
			// getColumnLabel finds the column.
			metaData.setColumnLabel(i + 1, labels[i]);
		}
		// A new factory and row set on each call, so no two callers share a cursor.
		CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
		rowSet.setMetaData(metaData);
		return rowSet;
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw unsupported(). The
	 * compiler then sees a throw, which lets the one-line overrides with return types compile and
	 * ends the switch default.
	 */
	private static SQLFeatureNotSupportedException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by the Looker connection");
	}

	@Override
	public void close() throws SQLException {
		// Closing again just sets the flag again; nothing else is released.
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * A host probing unwrap or isWrapperFor gets this exception, not false or a wrapped object.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }
	@Override
	public Statement createStatement() throws SQLException { throw unsupported(); }
	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported(); }
	@Override
	public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
	@Override
	public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException { throw unsupported(); }
	@Override
	public boolean getAutoCommit() throws SQLException { throw unsupported(); }
	@Override
	public void commit() throws SQLException { throw unsupported(); }
	@Override
	public void rollback() throws SQLException { throw unsupported(); }
	@Override
	public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
	@Override
	public boolean isReadOnly() throws SQLException { throw unsupported(); }
	@Override
	public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
	@Override
	public String getCatalog() throws SQLException { throw unsupported(); }
	@Override
	public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
	@Override
	public int getTransactionIsolation() throws SQLException { throw unsupported(); }
	@Override
	public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	@Override
	public void clearWarnings() throws SQLException { throw unsupported(); }
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	@Override
	public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
	@Override
	public int getHoldability() throws SQLException { throw unsupported(); }
	@Override
	public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
	@Override
	public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
	@Override
	public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	@Override
	public Clob createClob() throws SQLException { throw unsupported(); }
	@Override
	public Blob createBlob() throws SQLException { throw unsupported(); }
	@Override
	public NClob createNClob() throws SQLException { throw unsupported(); }
	@Override
	public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
	/**
	 * Even this liveness check throws instead of answering true or false.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException { throw unsupported(); }
	/**
	 * Connection declares only SQLClientInfoException for both setClientInfo overloads, so
	 * unsupported(), a SQLFeatureNotSupportedException, cannot be thrown here.
	 */
	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	@Override
	public String getClientInfo(String name) throws SQLException { throw unsupported(); }
	@Override
	public Properties getClientInfo() throws SQLException { throw unsupported(); }
	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
	@Override
	public void setSchema(String schema) throws SQLException { throw unsupported(); }
	@Override
	public String getSchema() throws SQLException { throw unsupported(); }
	@Override
	public void abort(Executor executor) throws SQLException { throw unsupported(); }
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
	@Override
	public int getNetworkTimeout() throws SQLException { throw unsupported(); }
}
