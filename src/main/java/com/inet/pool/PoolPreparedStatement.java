/*
 * Wraps a driver PreparedStatement for a pooled connection. Every setter first calls
 * connection.checkOpen, then forwards to the delegate, and then records the value in
 * parameterValues by parameter position. The three execute methods pass the query timeout to
 * connection.extendAccessTime and set connection.inUse for the duration of the call. On
 * SQLException they let connection.handleError decide whether to retry once on the same delegate.
 * executeQuery and getMetaData return their results wrapped through PoolDriver.factory. The
 * connection, the delegate and queryTimeout come from PoolStatement.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

/**
 * The PoolPreparedStatement class encapsulates the PreparedStatement. Some 
 * methods are used to manage the connection state, the other methods calls the 
 * respective method of the encapsulated PreparedStatement. 
 *
 */
public abstract class PoolPreparedStatement extends PoolStatement implements PreparedStatement{

	/**
	 * Position i holds the value last set for parameter i+1. Positions never set are null, and so
	 * are positions set by setNull, so the two cannot be told apart. Streams, readers and arrays
	 * are kept as references, not copies of their contents.
	 */
	Vector parameterValues = new Vector(2);

    /**
     * The SQL text this statement was prepared with. Only this class keeps it, because the
     * PoolStatement constructor receives no SQL.
     */
    String sql;
    
    /**
     * Grows the vector on demand. Example: on an empty vector, parameter 3 becomes index 2,
     * setSize(3) pads with nulls, and the result is [null, null, value]. An index below 1 makes
     * set throw ArrayIndexOutOfBoundsException.
     */
    private void recordParameter( Object value, int index) {
        index--; //first parameter is 1
        if( parameterValues.size() <= index){
            parameterValues.setSize(index+1);
        }
        parameterValues.set( index, value);
    }

    /**
     * Creates the PoolPreparedStatement.
     * @param connection the connection
     * @param delegate the created java.sql.PreparedStatement
     * @param sql the prepared sql string
     */
    public PoolPreparedStatement(PooledConnection2 connection, PreparedStatement delegate, String sql) {
        // The connection and delegate are handed to PoolStatement, which supplies the connection,
        // delegate and queryTimeout fields used below.
        super(connection, delegate);
        this.sql = sql;
    }

    /** See java.sql.PreparedStatement */
    public void addBatch() throws SQLException {
        // addBatch leaves parameterValues untouched, so after batching the record still shows the
        // last values set.
        connection.checkOpen();
        ( (PreparedStatement)delegate).addBatch();
    }

    /** See java.sql.PreparedStatement */
    public void clearParameters() throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).clearParameters();
        // The record is cleared only after the delegate succeeds, so a failing clearParameters
        // keeps the old values.
        parameterValues.clear();
    }

    /** See java.sql.PreparedStatement */
    public boolean execute() throws SQLException {
        // extendAccessTime runs before inUse is set, and runs only once even when the call is
        // retried.
        connection.extendAccessTime( queryTimeout );
        boolean result = false;
        connection.inUse = true;
        try{ 
            result = ( (PreparedStatement)delegate).execute();
        }catch( SQLException e){
            // If handleError returns true, the same delegate is executed exactly once more, and an
            // exception from that retry propagates as is. Otherwise the original exception is
            // rethrown.
            if( connection.handleError( e)){
                result = ( (PreparedStatement)delegate).execute();
            }else{
                throw e;
            }
        }finally{
            // The finally block resets inUse after success, after the retry, and when the
            // exception is rethrown.
            connection.inUse = false;
        }
        return result;
    }

    /** See java.sql.PreparedStatement */
    public ResultSet executeQuery() throws SQLException {
        connection.extendAccessTime( queryTimeout );
        ResultSet result;
        try{
            // inUse is set inside the try, so the finally block also covers a failure at this
            // point.
            connection.inUse = true; 
            result = ((PreparedStatement)delegate).executeQuery();
            // Both the first attempt and the retry wrap the driver result set through the factory,
            // passing this statement as its owner.
            return PoolDriver.factory.createPoolResulTset( connection, this, result);
        }catch( SQLException e){
            if( connection.handleError( e)){
                result = ( (PreparedStatement)delegate).executeQuery();
                return PoolDriver.factory.createPoolResulTset( connection, this, result);
            }else{
                throw e;
            }
        }finally{
            connection.inUse = false;
        }
    }

    /** See java.sql.PreparedStatement */
    public int executeUpdate() throws SQLException {
        connection.extendAccessTime( queryTimeout );
        connection.inUse = true;
        try{
            return ( (PreparedStatement)delegate).executeUpdate();
        }catch( SQLException e){
            if( connection.handleError( e)){
                // The retry returns the delegate's update count directly, just as the first
                // attempt does.
                return ( (PreparedStatement)delegate).executeUpdate();
            }else{
                throw e;
            }
        }finally{
            connection.inUse = false;
        }
    }

    /** See java.sql.PreparedStatement */
    public ResultSetMetaData getMetaData() throws SQLException {
        connection.checkOpen();
        ResultSetMetaData result = ( (PreparedStatement)delegate).getMetaData();
        // The metadata is wrapped so that its later calls also check that the pooled connection is
        // open.
        return PoolDriver.factory.createPoolResultSetMetaData( connection,  result);
    }

    /** See java.sql.PreparedStatement */
    public void setArray(int parameterIndex, Array array) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setArray( parameterIndex, array);
        // Recording comes after the delegate call, so a value the driver rejects leaves
        // parameterValues unchanged.
        recordParameter( array, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setAsciiStream(int parameterIndex, InputStream inputstream, int length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setAsciiStream( parameterIndex, inputstream, length);
        // Only the stream reference is recorded. The length is dropped.
        recordParameter( inputstream, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setBigDecimal(int parameterIndex, BigDecimal bigdecimal) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBigDecimal( parameterIndex, bigdecimal);
        recordParameter( bigdecimal, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setBinaryStream(int parameterIndex, InputStream inputstream, int length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBinaryStream( parameterIndex, inputstream, length);
        recordParameter( inputstream, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setBlob(int parameterIndex, Blob blob) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBlob( parameterIndex, blob);
        recordParameter( blob, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBoolean( parameterIndex, x);
        // Primitive values are boxed before recording, because the Vector stores only objects.
        recordParameter( new Boolean( x), parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setByte(int parameterIndex, byte x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setByte( parameterIndex, x);
        recordParameter( new Byte( x), parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setBytes(int parameterIndex, byte x[]) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBytes( parameterIndex, x);
        // The caller's array is stored by reference, so later changes to that array show up in the
        // record.
        recordParameter( x, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setCharacterStream( parameterIndex, reader, length);
        recordParameter( reader, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setClob(int parameterIndex, Clob clob) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setClob( parameterIndex, clob);
        recordParameter( clob, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setDate(int parameterIndex, Date date, Calendar calendar) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setDate( parameterIndex, date, calendar);
        // The Calendar is not recorded, only the Date itself.
        recordParameter( date, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setDate(int parameterIndex, Date date) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setDate( parameterIndex, date);
        recordParameter( date, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setDouble(int parameterIndex, double x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setDouble( parameterIndex, x);
        //No primitive types accepted
        recordParameter( new Double( x), parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setFloat(int parameterIndex, float x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setFloat( parameterIndex, x);
        recordParameter( new Float( x), parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setInt(int parameterIndex, int x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setInt( parameterIndex, x);
        // Same boxing as the other primitive setters. Example: setInt(2, 7) stores an Integer of 7
        // at index 1.
        recordParameter( new Integer( x), parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setLong(int parameterIndex, long x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setLong( parameterIndex, x);
        recordParameter( new Long( x), parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNull( parameterIndex, sqlType, typeName);
        // sqlType and typeName are dropped. The position records null, as it would if it had never
        // been set.
        recordParameter( null, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNull( parameterIndex, sqlType);
        recordParameter( null, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setObject( parameterIndex, x, targetSqlType);
        // The target SQL type is not recorded, only the object passed in.
        recordParameter( x, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setObject( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setObject( parameterIndex, x, targetSqlType, scale);
        // Neither the target type nor the scale is recorded.
        recordParameter( x, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setRef(int parameterIndex, Ref ref) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setRef( parameterIndex, ref);
        recordParameter( ref, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setShort(int parameterIndex, short x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setShort( parameterIndex, x);
        // The short is boxed as a Short, so the record keeps its Java type rather than a widened
        // int.
        recordParameter( new Short( x), parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setString(int parameterIndex, String x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setString( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setTime(int parameterIndex, Time time) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setTime( parameterIndex, time);
        recordParameter( time, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setTime(int parameterIndex, Time time, Calendar calendar) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setTime( parameterIndex, time, calendar);
        recordParameter( time, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setTimestamp(int parameterIndex, Timestamp timestamp, Calendar calendar) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setTimestamp( parameterIndex, timestamp, calendar);
        // As with setDate, the Calendar is dropped and only the Timestamp is recorded.
        recordParameter( timestamp, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
    public void setTimestamp(int parameterIndex, Timestamp timestamp) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setTimestamp( parameterIndex, timestamp);
        recordParameter( timestamp, parameterIndex);
    }

    /** See java.sql.PreparedStatement */
	public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)
			throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setUnicodeStream( parameterIndex, x, length);
        recordParameter( x, parameterIndex);
	}

    /** See java.sql.PreparedStatement */
    public void setURL(int parameterIndex, URL url) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setURL( parameterIndex, url);
        recordParameter( url, parameterIndex);
    }
    
    /** See java.sql.PreparedStatement */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        connection.checkOpen();
        // Unlike getMetaData, the parameter metadata is returned unwrapped from the delegate.
        return ( (PreparedStatement)delegate).getParameterMetaData();
    }

    /**
     * The overloads below follow the same check, forward and record pattern. Only the value
     * reaches parameterValues; lengths are never recorded.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setAsciiStream( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setAsciiStream( parameterIndex, x, length);
        recordParameter( x, parameterIndex);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBinaryStream( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBinaryStream( parameterIndex, x, length);
        // The length is passed to the driver as a long and is not recorded.
        recordParameter( x, parameterIndex);
    }

    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBlob( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setBlob( parameterIndex, x, length);
        // The stream given for a Blob is recorded as the stream itself, not as a Blob.
        recordParameter( x, parameterIndex);
    }

    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setCharacterStream( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setCharacterStream( parameterIndex, x, length);
        recordParameter( x, parameterIndex);
    }

    public void setClob(int parameterIndex, Reader x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setClob( parameterIndex, x);
        // The reader given for a Clob is recorded as the reader, so the record does not show the
        // target type.
        recordParameter( x, parameterIndex);
    }

    public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setClob( parameterIndex, x, length);
        recordParameter( x, parameterIndex);
    }

    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNCharacterStream( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNCharacterStream( parameterIndex, x, length);
        // Same reader-reference recording as setCharacterStream, with the length dropped.
        recordParameter( x, parameterIndex);
    }

    public void setNClob(int parameterIndex, Reader x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNClob( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNClob( parameterIndex, x, length);
        recordParameter( x, parameterIndex);
    }

    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNClob( parameterIndex, x);
        // The NClob object is recorded, unlike the reader overloads just above.
        recordParameter( x, parameterIndex);
    }

    public void setNString(int parameterIndex, String x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setNString( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setRowId( parameterIndex, x);
        recordParameter( x, parameterIndex);
    }

    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement)delegate).setSQLXML( parameterIndex, x);
        // The SQLXML object is stored by reference, so its later state is what the record shows.
        recordParameter( x, parameterIndex);
    }
}
