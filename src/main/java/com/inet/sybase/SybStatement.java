package com.inet.sybase;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * The Sybase Statement object. The connection sends the request and, while it reads the reply,
 * hands each result to addResult in the order of arrival; execute, getResultSet, getUpdateCount
 * and getMoreResults walk that list.
 */
public class SybStatement implements Statement {

    SybConnection connection;

    /** set by escapeSql for a select ... for update */
    boolean forUpdate;

    /** set by escapeSql for a call escape with a return value {?=call ...} */
    boolean hasReturnParam;

    /** set by escapeSql for a call escape */
    boolean isCall;

    /** query timeout in milliseconds, 0 waits without limit */
    int queryTimeoutMillis;

    /** count of the output values read from the current reply */
    int outParamIndex;

    SQLWarning warnings;

    int resultSetType;

    int concurrency;

    /** name of the cursor of the next query, a cursor is used if set */
    String cursorName;

    /** the results of the last execution: SybResultSet or Integer update count */
    private Vector results = new Vector();

    /** index of the current result in results */
    private int resultIndex;

    private int maxRows;

    private int maxFieldSize;

    private int fetchSize;

    private boolean escapeProcessing = true;

    /** SQL strings or parameter sets of the batch */
    Vector batch = new Vector();

    private boolean closed;

    /** true while the reply is read, cancel sends an attention only then */
    private volatile boolean executing;

    SybStatement( SybConnection connection ) {
        this( connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
    }

    SybStatement( SybConnection connection, int resultSetType, int resultSetConcurrency ) {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.concurrency = resultSetConcurrency;
        // Copied at creation; later changes to the connection timeout do not reach this statement.
        queryTimeoutMillis = connection.timeoutMillis;
    }

    /**
     * Hex digits of binary data, as getString gives it.
     */
    static String bytesToString( byte[] bytes ) {
        // Two characters per byte, so 2 bytes give 4 characters.
        char[] chars = new char[bytes.length * 2];
        for( int i = 0; i < bytes.length; i++ ) {
            // The mask after the shift drops the sign extension: (byte)0xFF >> 4 is -1, and & 0xf
            // makes it 15.
            chars[2 * i] = (char)SybConnection.HEX_DIGITS[( bytes[i] >> 4 ) & 0xf];
            chars[2 * i + 1] = (char)SybConnection.HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String( chars );
    }

    /**
     * Called by readPacket for each result in the order of arrival.
     * 
     * @param result a SybResultSet (type 3) or an Integer update count (type 0)
     * @param type the kind of the result
     */
    void addResult( Object result, int type ) {
        // The type is not kept; the position in the list alone orders the results for
        // getMoreResults.
        results.addElement( result );
    }

    /**
     * Called by readPacket with the value of an output parameter. A plain statement has no
     * parameters to receive it, so it only counts the value.
     */
    void addOutParam( byte[] data, int type, int scale ) {
        // Reset to 0 by startExecution.
        outParamIndex++;
    }

    /**
     * Called by readPacket with the return status of a procedure (4 bytes little-endian, TDS type
     * 56). A plain statement has no return parameter, so the status is not kept.
     */
    void setReturnStatus( byte[] status ) {
    }

    void checkClosed() throws SQLException {
        if( closed ) {
            throw new SQLException( "[SybDriver] The statement is closed.", "S1000" );
        }
    }

    /**
     * Prepares a new execution: closes the results of the last one and clears the warnings.
     */
    void startExecution() throws SQLException {
        checkClosed();
        // Re-executing closes every result set of the previous execution, including any the caller
        // still holds.
        clearResults();
        warnings = null;
        outParamIndex = 0;
    }

    private void clearResults() throws SQLException {
        for( int i = 0; i < results.size(); i++ ) {
            if( results.elementAt( i ) instanceof SybResultSet ) {
                ( (SybResultSet)results.elementAt( i ) ).close();
            }
        }
        results.removeAllElements();
        resultIndex = 0;
    }

    /**
     * Executes the SQL as plain text or, where a cursor is wanted, through a server cursor.
     */
    void executeSql( String sql ) throws SQLException {
        startExecution();
        // Reset before escapeSql so the flags of the previous SQL never reach useCursor; with
        // escape processing off they all stay false.
        isCall = false;
        forUpdate = false;
        hasReturnParam = false;
        if( escapeProcessing ) {
            sql = connection.escapeSql( sql, this, true );
        }
        connection.driver.log( sql );
        // Must follow escapeSql, because useCursor reads the flags it sets.
        if( useCursor( sql ) ) {
            openCursor( connection.encodeString( sql ), sql );
            return;
        }
        // Sending and reading under the connection lock keeps another statement on the same
        // connection from interleaving its request with this reply.
        synchronized( connection ) {
            connection.sendQuery( SybConnection.TYPE_QUERY, sql );
            readResults( null );
        }
    }

    /**
     * A query is read through a server cursor if the connection always uses cursors, the result
     * set is updatable, a cursor name is set or the query selects for update.
     */
    boolean useCursor( String sql ) {
        // A call never uses a cursor, and neither does SQL without a select target.
        return ( connection.useCursors || concurrency == ResultSet.CONCUR_UPDATABLE || cursorName != null || forUpdate ) && !isCall
                && connection.parseSelectTarget( sql ) != null;
    }

    /**
     * Declares and opens a server cursor for the query and binds the result set to it; the rows
     * are fetched by the result set.
     * 
     * @param sqlBytes the query text as sent
     * @param sql the query, the result set parses its table from it
     */
    void openCursor( byte[] sqlBytes, String sql ) throws SQLException {
        ParameterWriter cursor = new ParameterWriter();
        if( cursorName != null ) {
            cursor.name = connection.encodeString( cursorName );
        }
        cursor.sqlLength = sqlBytes.length;
        Object[] parts = { cursor, sqlBytes };
        int[] types = { -12340, -12343 };
        int[] lengths = new int[2];
        boolean[] flags = new boolean[2];
        synchronized( connection ) {
            // the reply to the declare gives the id of the cursor
            cursor.operation = -122;
            connection.sendPacket( SybConnection.TYPE_LANGUAGE, parts, null, lengths, types, flags, 2, -1, true );
            readResults( cursor );
            // the reply to the open describes the columns
            cursor.operation = -124;
            connection.sendPacket( SybConnection.TYPE_LANGUAGE, parts, null, lengths, types, flags, 1, -1, true );
            readResults( cursor );
        }
        // Only the first result set is bound to the cursor; if the reply held none, nothing is
        // bound and no error is raised.
        for( int i = 0; i < results.size(); i++ ) {
            if( results.elementAt( i ) instanceof SybResultSet ) {
                SybResultSet rs = (SybResultSet)results.elementAt( i );
                rs.bindCursor( cursor );
                rs.sql = sql;
                rs.cursorName = cursorName;
                return;
            }
        }
    }

    /**
     * Reads the reply of the request. maxRows cuts the rows of the result sets read.
     */
    void readResults( ParameterWriter cursor ) throws SQLException {
        // Cancel reads this flag from another thread, so it is volatile and true only while
        // readPacket runs.
        executing = true;
        try {
            connection.readPacket( this, cursor, null );
        } finally {
            executing = false;
            // Inside finally, so the rows already read are cut even when readPacket throws.
            if( maxRows > 0 ) {
                for( int i = 0; i < results.size(); i++ ) {
                    if( results.elementAt( i ) instanceof SybResultSet ) {
                        SybResultSet rs = (SybResultSet)results.elementAt( i );
                        // rows holds one entry per column value, so maxRows 10 over 3 columns
                        // keeps 30 entries.
                        int max = maxRows * rs.metaData.columnNames.length;
                        // Result sets over a cursor fetch their own rows and are left alone.
                        if( rs.cursor == null && rs.rows.size() > max ) {
                            rs.rows.setSize( max );
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves to the first result set of the results.
     */
    ResultSet firstResultSet() throws SQLException {
        // Update counts before the first result set are skipped and resultIndex stays on the
        // result set found.
        while( resultIndex < results.size() && !( results.elementAt( resultIndex ) instanceof SybResultSet ) ) {
            resultIndex++;
        }
        if( resultIndex == results.size() ) {
            throw new SQLException( "[SybDriver] The statement did not return a result set.", "S1000" );
        }
        return (ResultSet)results.elementAt( resultIndex );
    }

    /**
     * Moves to the first update count of the results.
     * 
     * @param none the value if there is no update count
     */
    int firstUpdateCount( int none ) {
        // Searches from the current result; resultIndex stays unchanged when there is no update
        // count.
        for( int i = resultIndex; i < results.size(); i++ ) {
            if( results.elementAt( i ) instanceof Integer ) {
                resultIndex = i;
                return ( (Integer)results.elementAt( i ) ).intValue();
            }
        }
        return none;
    }

    public ResultSet executeQuery( String sql ) throws SQLException {
        executeSql( sql );
        return firstResultSet();
    }

    public int executeUpdate( String sql ) throws SQLException {
        executeSql( sql );
        // A reply without an update count, such as a plain select, gives 0.
        return firstUpdateCount( 0 );
    }

    public boolean execute( String sql ) throws SQLException {
        executeSql( sql );
        // True only if the first result is a result set; an update count first gives false even if
        // a result set follows.
        return getResultSet() != null;
    }

    public void close() throws SQLException {
        // A second close does nothing.
        if( !closed ) {
            clearResults();
            closed = true;
        }
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public void setMaxFieldSize( int max ) throws SQLException {
        if( max < 0 ) {
            throw new SQLException( "[SybDriver] Invalid max field size: " + max, "S1009" );
        }
        maxFieldSize = max;
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public void setMaxRows( int max ) throws SQLException {
        if( max < 0 ) {
            throw new SQLException( "[SybDriver] Invalid max rows: " + max, "S1009" );
        }
        maxRows = max;
    }

    public void setEscapeProcessing( boolean enable ) throws SQLException {
        escapeProcessing = enable;
    }

    public int getQueryTimeout() throws SQLException {
        // Integer division: 1500 ms reads back as 1 second.
        return queryTimeoutMillis / 1000;
    }

    public void setQueryTimeout( int seconds ) throws SQLException {
        if( seconds < 0 ) {
            throw new SQLException( "[SybDriver] Invalid query timeout: " + seconds, "S1009" );
        }
        queryTimeoutMillis = seconds * 1000;
    }

    /**
     * Sends an attention to the server if the statement is executing; the server ends the reply.
     */
    public void cancel() throws SQLException {
        // Without a running execution the call does nothing.
        if( executing ) {
            try {
                connection.outputStream.write( SybConnection.ATTENTION_PACKET );
                connection.outputStream.flush();
            } catch( IOException e ) {
                throw SybDriver.toSQLException( e );
            }
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    public void setCursorName( String name ) throws SQLException {
        cursorName = name;
    }

    public ResultSet getResultSet() throws SQLException {
        if( resultIndex < results.size() && results.elementAt( resultIndex ) instanceof SybResultSet ) {
            return (ResultSet)results.elementAt( resultIndex );
        }
        return null;
    }

    public int getUpdateCount() throws SQLException {
        if( resultIndex < results.size() && results.elementAt( resultIndex ) instanceof Integer ) {
            return ( (Integer)results.elementAt( resultIndex ) ).intValue();
        }
        return -1;
    }

    public boolean getMoreResults() throws SQLException {
        return getMoreResults( CLOSE_CURRENT_RESULT );
    }

    public boolean getMoreResults( int current ) throws SQLException {
        if( resultIndex < results.size() ) {
            if( current != KEEP_CURRENT_RESULT ) {
                // CLOSE_ALL_RESULTS closes every result set from the first to the current one,
                // CLOSE_CURRENT_RESULT only the current one.
                for( int i = current == CLOSE_ALL_RESULTS ? 0 : resultIndex; i <= resultIndex; i++ ) {
                    if( results.elementAt( i ) instanceof SybResultSet ) {
                        ( (SybResultSet)results.elementAt( i ) ).close();
                    }
                }
            }
            // The index stops at the end of the list, where getResultSet gives null and
            // getUpdateCount gives -1, so the usual JDBC loop ends.
            resultIndex++;
        }
        return getResultSet() != null;
    }

    public void setFetchDirection( int direction ) throws SQLException {
        // the direction is not stored, like in the result set
        if( direction < ResultSet.FETCH_FORWARD || ResultSet.FETCH_UNKNOWN < direction ) {
            throw new SQLException( "[SybDriver] Invalid fetch direction: " + direction, "S1103" );
        }
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_UNKNOWN;
    }

    public void setFetchSize( int rows ) throws SQLException {
        if( rows < 0 ) {
            throw new SQLException( "[SybDriver] Invalid fetch size: " + rows, "S1106" );
        }
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException {
        return concurrency;
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    public void addBatch( String sql ) throws SQLException {
        checkClosed();
        batch.addElement( sql );
    }

    public void clearBatch() throws SQLException {
        batch.removeAllElements();
    }

    /**
     * Executes one entry of the batch.
     */
    void executeBatchEntry( Object entry ) throws SQLException {
        // Only string entries are handled here; addBatch(String) adds only those.
        executeSql( (String)entry );
    }

    /**
     * Executes the entries of the batch one after the other. The batch is empty afterwards.
     */
    public int[] executeBatch() throws SQLException {
        checkClosed();
        Vector entries = batch;
        // The batch is replaced before running, so it is empty afterwards even when an entry
        // fails.
        batch = new Vector();
        int[] counts = new int[entries.size()];
        for( int i = 0; i < counts.length; i++ ) {
            try {
                executeBatchEntry( entries.elementAt( i ) );
            } catch( SQLException e ) {
                // Holds the counts of the entries that succeeded: a failure at the third entry
                // gives 2 counts.
                int[] done = new int[i];
                System.arraycopy( counts, 0, done, 0, i );
                BatchUpdateException batchError = new BatchUpdateException( e.getMessage(), e.getSQLState(), e.getErrorCode(), done );
                batchError.setNextException( e );
                throw batchError;
            }
            // An entry without an update count reports SUCCESS_NO_INFO.
            counts[i] = firstUpdateCount( SUCCESS_NO_INFO );
        }
        return counts;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLException( "[SybDriver] Function not supported.", "IM001" );
    }

    /**
     * The key argument is ignored; getGeneratedKeys always throws.
     */
    public int executeUpdate( String sql, int autoGeneratedKeys ) throws SQLException {
        return executeUpdate( sql );
    }

    /**
     * The column indexes are ignored.
     */
    public int executeUpdate( String sql, int[] columnIndexes ) throws SQLException {
        return executeUpdate( sql );
    }

    /**
     * The column names are ignored.
     */
    public int executeUpdate( String sql, String[] columnNames ) throws SQLException {
        return executeUpdate( sql );
    }

    public boolean execute( String sql, int autoGeneratedKeys ) throws SQLException {
        return execute( sql );
    }

    public boolean execute( String sql, int[] columnIndexes ) throws SQLException {
        return execute( sql );
    }

    public boolean execute( String sql, String[] columnNames ) throws SQLException {
        return execute( sql );
    }

    public int getResultSetHoldability() throws SQLException {
        return connection.getHoldability();
    }

    // JDBC 4.0 / 4.1 methods

    private static SQLFeatureNotSupportedException notSupported() {
        return new SQLFeatureNotSupportedException( "[SybDriver] Function not supported.", "IM001" );
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public void setPoolable( boolean poolable ) throws SQLException {
        throw notSupported();
    }

    public boolean isPoolable() throws SQLException {
        throw notSupported();
    }

    public void closeOnCompletion() throws SQLException {
        throw notSupported();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        throw notSupported();
    }

    public <T> T unwrap( Class<T> iface ) throws SQLException {
        if( iface.isInstance( this ) ) {
            return iface.cast( this );
        }
        throw new SQLException( "[SybDriver] Not a wrapper for " + iface, "S1000" );
    }

    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        return iface.isInstance( this );
    }
}
