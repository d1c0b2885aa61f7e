/*
 * Wraps a driver ResultSetMetaData for a pooled connection. Every method first calls
 * connection.checkOpen and then forwards to the wrapped object with the column index unchanged.
 * unwrap and isWrapperFor answer for the wrapper's own types first, then for the wrapped object's.
 */
package com.inet.pool;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The PoolResultSetMetaData class encapsulats a ResultSetMetaData. 
 * All methods calls are forwarded to the enclosed object.
 * Only @see java.sql.ResultSetMetaData is supported.
 *
 */
public abstract class PoolResultSetMetaData implements ResultSetMetaData{

    /**
     * The pooled connection whose checkOpen guards each call.
     */
    PooledConnection2 connection;
    /**
     * The driver's metadata, which receives every forwarded call.
     */
    ResultSetMetaData metaData;

    /**
     * The class is abstract, so instances come from a subclass. PoolPreparedStatement.getMetaData
     * obtains one through PoolDriver.factory.
     */
    public PoolResultSetMetaData( PooledConnection2 connection, ResultSetMetaData metaData){
        this.connection = connection;
        this.metaData = metaData;
    }

    /** See java.sql.ResultSetMetaData */
    public String getCatalogName( int column) throws SQLException{
        // checkOpen runs before the delegate is touched, so a closed pooled connection fails here,
        // not in the driver.
        connection.checkOpen();
        return metaData.getCatalogName( column);
    }

    public String getColumnClassName(int column) throws SQLException {
        connection.checkOpen();
        // The class name comes straight from the driver and is returned unchanged.
        return metaData.getColumnClassName( column);
    }

    public int getColumnCount() throws SQLException{
        connection.checkOpen();
        // No column index is involved; the count is forwarded as is.
        return metaData.getColumnCount();
    }

    public int getColumnDisplaySize( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getColumnDisplaySize( column);
    }

    public String getColumnLabel( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getColumnLabel( column);
    }

    public String getColumnName( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getColumnName( column);
    }

    public int getColumnType( int column) throws SQLException{
        connection.checkOpen();
        // The returned type code is the driver's value, passed through without mapping.
        return metaData.getColumnType( column);
    }

    public String getColumnTypeName( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getColumnTypeName( column);
    }

    public int getPrecision( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getPrecision( column);
    }

    public int getScale( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getScale( column);
    }

    public String getSchemaName( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getSchemaName( column);
    }

    public String getTableName( int column) throws SQLException{
        connection.checkOpen();
        return metaData.getTableName( column);
    }

    public boolean isAutoIncrement( int column) throws SQLException{
        connection.checkOpen();
        return metaData.isAutoIncrement( column);
    }

    public boolean isCaseSensitive( int column) throws SQLException{
        connection.checkOpen();
        return metaData.isCaseSensitive( column);
    }

    public boolean isCurrency( int column) throws SQLException{
        connection.checkOpen();
        return metaData.isCurrency( column);
    }

    public boolean isDefinitelyWritable( int column) throws SQLException{
        connection.checkOpen();
        return metaData.isDefinitelyWritable( column);
    }

    public int isNullable( int column) throws SQLException{
        connection.checkOpen();
        // The nullability constant is returned exactly as the driver reports it.
        return metaData.isNullable( column);
    }

    public boolean isReadOnly( int column) throws SQLException{
        connection.checkOpen();
        return metaData.isReadOnly( column);
    }

    public boolean isSearchable(int column) throws SQLException{
        connection.checkOpen();
        return metaData.isSearchable( column);
    }

    public boolean isSigned( int column) throws SQLException{
        connection.checkOpen();
        return metaData.isSigned( column);
    }

    public boolean isWritable( int column) throws SQLException{
        connection.checkOpen();
        return metaData.isWritable( column);
    }

    public <T> T unwrap( Class<T> iface) throws SQLException{
        connection.checkOpen();
        // The wrapper itself implements ResultSetMetaData, so unwrap(ResultSetMetaData.class)
        // returns the wrapper. Only interfaces the wrapper does not implement are asked of the
        // driver's object, which may throw for types it does not support.
        return iface.isInstance( this) ? iface.cast( this) : metaData.unwrap( iface);
    }

    public boolean isWrapperFor( Class<?> iface) throws SQLException{
        connection.checkOpen();
        // This is true when the wrapper itself is an instance of iface. Otherwise the answer is
        // whatever the driver's object reports.
        return iface.isInstance( this) || metaData.isWrapperFor( iface);
    }
}
