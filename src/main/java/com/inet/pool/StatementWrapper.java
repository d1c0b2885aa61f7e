package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Encapsulates a CallableStatement like PoolPreparedStatement does a PreparedStatement: each call
 * checks that the connection is open and calls the respective method of the delegate. Parameters
 * set by index are recorded by PoolPreparedStatement for the failover; those set by name and the
 * registered out parameters are not.
 */
public abstract class StatementWrapper extends PoolPreparedStatement implements CallableStatement {

    /**
     * Every method casts delegate to CallableStatement, and this constructor's parameter type
     * ensures that the cast holds.
     */
    StatementWrapper(PooledConnection2 connection, CallableStatement delegate, String sql) {
        super(connection, delegate, sql);
    }

    /**
     * Each method calls connection.checkOpen() before it calls the delegate. Getters and out
     * parameters are not recorded for the failover.
     */
    public Array getArray(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getArray( parameterIndex);
    }

    public Array getArray(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getArray( parameterName);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBigDecimal( parameterIndex);
    }

    /**
     * @deprecated
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        // The deprecated JDBC call is passed through unchanged, with the scale applied by the
        // driver.
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBigDecimal( parameterIndex, scale);
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBigDecimal( parameterName);
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBlob( parameterIndex);
    }

    public Blob getBlob(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBlob( parameterName);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBoolean( parameterIndex);
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBoolean( parameterName);
    }

    public byte getByte(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getByte( parameterIndex);
    }

    public byte getByte(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getByte( parameterName);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBytes( parameterIndex);
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getBytes( parameterName);
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getCharacterStream( parameterIndex);
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getCharacterStream( parameterName);
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getClob( parameterIndex);
    }

    public Clob getClob(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getClob( parameterName);
    }

    public Date getDate(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getDate( parameterIndex);
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getDate( parameterIndex, cal);
    }

    public Date getDate(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getDate( parameterName);
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getDate( parameterName, cal);
    }

    public double getDouble(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getDouble( parameterIndex);
    }

    public double getDouble(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getDouble( parameterName);
    }

    public float getFloat(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getFloat( parameterIndex);
    }

    public float getFloat(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getFloat( parameterName);
    }

    public int getInt(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getInt( parameterIndex);
    }

    public int getInt(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getInt( parameterName);
    }

    public long getLong(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getLong( parameterIndex);
    }

    public long getLong(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getLong( parameterName);
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getNCharacterStream( parameterIndex);
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getNCharacterStream( parameterName);
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getNClob( parameterIndex);
    }

    public NClob getNClob(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getNClob( parameterName);
    }

    public String getNString(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getNString( parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getNString( parameterName);
    }

    public Object getObject(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getObject( parameterIndex);
    }

    /**
     * The typed getObject variants are passed to the driver as they are, with no conversion here.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getObject( parameterIndex, type);
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getObject( parameterIndex, map);
    }

    public Object getObject(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getObject( parameterName);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getObject( parameterName, type);
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getObject( parameterName, map);
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getRef( parameterIndex);
    }

    public Ref getRef(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getRef( parameterName);
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getRowId( parameterIndex);
    }

    public RowId getRowId(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getRowId( parameterName);
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getSQLXML( parameterIndex);
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getSQLXML( parameterName);
    }

    public short getShort(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getShort( parameterIndex);
    }

    public short getShort(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getShort( parameterName);
    }

    public String getString(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getString( parameterIndex);
    }

    public String getString(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getString( parameterName);
    }

    public Time getTime(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTime( parameterIndex);
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTime( parameterIndex, cal);
    }

    public Time getTime(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTime( parameterName);
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTime( parameterName, cal);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTimestamp( parameterIndex);
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTimestamp( parameterIndex, cal);
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTimestamp( parameterName);
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getTimestamp( parameterName, cal);
    }

    public URL getURL(int parameterIndex) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getURL( parameterIndex);
    }

    public URL getURL(String parameterName) throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).getURL( parameterName);
    }

    /**
     * Registered out parameters exist only on the current delegate.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).registerOutParameter( parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).registerOutParameter( parameterIndex, sqlType, scale);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).registerOutParameter( parameterIndex, sqlType, typeName);
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).registerOutParameter( parameterName, sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).registerOutParameter( parameterName, sqlType, scale);
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).registerOutParameter( parameterName, sqlType, typeName);
    }

    /**
     * Setters by name reach only the delegate, unlike the setters by index that
     * PoolPreparedStatement handles.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setAsciiStream( parameterName, x);
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setAsciiStream( parameterName, x, length);
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setAsciiStream( parameterName, x, length);
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBigDecimal( parameterName, x);
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBinaryStream( parameterName, x);
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBinaryStream( parameterName, x, length);
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBinaryStream( parameterName, x, length);
    }

    public void setBlob(String parameterName, InputStream x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBlob( parameterName, x);
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBlob( parameterName, x, length);
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBlob( parameterName, x);
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBoolean( parameterName, x);
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setByte( parameterName, x);
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setBytes( parameterName, x);
    }

    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setCharacterStream( parameterName, x);
    }

    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setCharacterStream( parameterName, x, length);
    }

    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setCharacterStream( parameterName, x, length);
    }

    public void setClob(String parameterName, Reader x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setClob( parameterName, x);
    }

    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setClob( parameterName, x, length);
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setClob( parameterName, x);
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setDate( parameterName, x);
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setDate( parameterName, x, cal);
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setDouble( parameterName, x);
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setFloat( parameterName, x);
    }

    public void setInt(String parameterName, int length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setInt( parameterName, length);
    }

    public void setLong(String parameterName, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setLong( parameterName, length);
    }

    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNCharacterStream( parameterName, x);
    }

    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNCharacterStream( parameterName, x, length);
    }

    public void setNClob(String parameterName, Reader x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNClob( parameterName, x);
    }

    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNClob( parameterName, x, length);
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNClob( parameterName, x);
    }

    public void setNString(String parameterName, String x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNString( parameterName, x);
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNull( parameterName, sqlType);
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setNull( parameterName, sqlType, typeName);
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setObject( parameterName, x);
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setObject( parameterName, x, targetSqlType);
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setObject( parameterName, x, targetSqlType, scale);
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setRowId( parameterName, x);
    }

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setSQLXML( parameterName, x);
    }

    public void setShort(String parameterName, short x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setShort( parameterName, x);
    }

    public void setString(String parameterName, String x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setString( parameterName, x);
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setTime( parameterName, x);
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setTime( parameterName, x, cal);
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setTimestamp( parameterName, x);
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setTimestamp( parameterName, x, cal);
    }

    public void setURL(String parameterName, URL x) throws SQLException {
        connection.checkOpen();
        ( (CallableStatement)delegate).setURL( parameterName, x);
    }

    /**
     * This reports on the last getter called on the delegate, which is the one that ran through
     * this wrapper.
     */
    public boolean wasNull() throws SQLException {
        connection.checkOpen();
        return ( (CallableStatement)delegate).wasNull();
    }
}
