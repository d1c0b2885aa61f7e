package com.inet.sybase;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

/**
 * This class implements the <code>RowSet</code> interface on top of a
 * connected <code>ResultSet</code>. The <code>RowSet</code> interface
 * includes methods for the following:
 * <ul>
 * <li>defining connection properties
 * <li>passing query command parameters
 * <li>setting various data type field values
 * <li>setting up various event handlers
 * <li>controlling <code>RowSet</code> characteristics
 * </ul>
 *
 * Note that there are two pieces of information important for a JDBCRowSet
 * object. They are:<br>
 * the SQL query used to generate the row set contents, and<br>
 * the database connection details.<br>
 * The former is set with the <code>setCommand(String aCommand)</code> method and the latter
 * is set with different methods depending on the type of connection mechanism.
 * In the case of JDBC URL connection mechanisms, the 
 * setUrl(String aUrl), setUsername(String aUsername), and 
 * setPassword(String aPassword) methods can be used. In the case of JNDI data
 * source connections, the setDataSourceName(String aDataSourceName) method can
 * be used.
 * @see RowSet
 */
public class JDBCRowSet implements RowSet
{

    /**
     *  This constant value is used in conjunction with fireRowSetEvent().
     *  It indicates that the cursor has been moved..
     */
    private final static int CURSOR_MOVED_EVENT  = 1;

    /**
     *  This constant value is used in conjunction with fireRowSetEvent().
     *  It indicated that a row has been update/deleted/inserted
     */
    private final static int ROW_CHANGED_EVENT   = 2;

    /**
     *  This constant value is used in conjunction with fireRowSetEvent().
     *  It indicated that the RowSet has been populated with a new
     *  ResultSet.
     */
    private final static int ROWSET_CHANGED_EVENT= 3;

    // The parameters to be passed into the database query, indexed by
    // parameter position minus one. Values that need extra information
    // (length, type, calendar) are stored as an Object[].
    private Vector parameters = new Vector();

    /**
     * -1 means no isolation level was set. getConnection then leaves the connection's own level
     * alone.
     */
    int    transactionIsolation  = -1;

    private String              url;
    private String              dataSourceName;
    private transient String    password;
    private String              username;
    private String              command;

    private Map                 typeMap;

    /**
     * Defaults to a scrollable, read-only cursor, so that first, last, previous and absolute work
     * after execute.
     */
    private int                 resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    private int                 concurrency = ResultSet.CONCUR_READ_ONLY;
    /**
     * The read-only property is separate from concurrency. It is only passed to
     * Connection.setReadOnly.
     */
    private boolean             readOnly = false;
    /**
     * For queryTimeout, maxRows and maxFieldSize, -1 means unset. The getters report 0 in that
     * case.
     */
    private int                 queryTimeout = -1;
    private int                 maxRows = -1;
    private int                 maxFieldSize = -1;
    private boolean             escapeProcessing = true;

    private ResultSet   resultSet;
    private Statement   statement;
    private Connection  connection;

    private Vector      listeners;

    /**
     * These markers are the third element of stream entries. setParameters switches on their int
     * values 0, 1 and 2.
     */
    static final Integer UNICODE_STREAM_PARAM = new Integer(0);
    static final Integer BINARY_STREAM_PARAM = new Integer(1);
    static final Integer ASCII_STREAM_PARAM = new Integer(2);

    /**
     * Checks to make sure a ResultSet has been set.
     * @exception SQLException Thrown if there is no result set
     */
    private void checkResultSet() throws SQLException {
        // Every cursor, getter and updater goes through this check, so use before execute or after
        // close fails with an SQLException instead of a NullPointerException.
        if(resultSet == null) {
            throw new SQLException("[JdbcRowSet]No ResultSet avaiable.");
        }
    }
    /**
     * Checks to make sure a statement has been created by execute().
     * @exception SQLException Thrown if there is no statement
     */
    private void checkStatement() throws SQLException {
        // The statement exists only between a successful execute and close or setCommand.
        if(statement == null) {
            throw new SQLException("[JdbcRowSet]You need to call execute() before.");
        }
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean absolute (int row) throws SQLException {
        checkResultSet();
        boolean result = resultSet.absolute(row);
        fireRowSetEvent(CURSOR_MOVED_EVENT);
        return result;
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void afterLast () throws SQLException {
        checkResultSet();
        resultSet.afterLast();
        // Cursor-moving calls notify listeners after the move, even when the move lands outside
        // the rows.
        fireRowSetEvent(CURSOR_MOVED_EVENT);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void beforeFirst () throws SQLException {
        checkResultSet();
        resultSet.beforeFirst();
        fireRowSetEvent(CURSOR_MOVED_EVENT);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void cancelRowUpdates () throws SQLException {
        checkResultSet();
        resultSet.cancelRowUpdates();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void clearWarnings () throws SQLException {
        checkResultSet();
        resultSet.clearWarnings();
    }

    /**
     * Closes the result set, the statement and the connection.
     */
    public void close () throws SQLException {
        // Each close sits in its own try so that a failure, or a null field before any execute,
        // does not stop the later resources from closing. Any exception is dropped.
        try {
            resultSet.close();
        }
        catch(Exception e) {
        }

        // Clearing the fields makes later cursor and getter calls fail in checkResultSet or
        // checkStatement. It also makes the next execute open a fresh connection.
        resultSet = null;
        try {
            statement.close();
        }
        catch(Exception e) {
        }
        statement = null;

        try {
            connection.close();
        }
        catch(Exception e) {
        }

        connection = null;
        // Listeners receive a row-set-changed event even when nothing was open.
        fireRowSetEvent(ROWSET_CHANGED_EVENT);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void deleteRow () throws SQLException {
        checkResultSet();
        resultSet.deleteRow();
        // Row changes notify listeners only after the underlying call succeeds. An exception skips
        // the event.
        fireRowSetEvent(ROW_CHANGED_EVENT);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int findColumn (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.findColumn (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean first () throws SQLException {
        checkResultSet();
        // The result is captured first, so listeners are notified before the caller sees whether a
        // row was reached.
        boolean result = resultSet.first();
        fireRowSetEvent(CURSOR_MOVED_EVENT);
        return result;
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Array getArray (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getArray (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Array getArray (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getArray (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public InputStream getAsciiStream (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getAsciiStream (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public InputStream getAsciiStream (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getAsciiStream (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public BigDecimal getBigDecimal (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public BigDecimal getBigDecimal (String columnName, int scale) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal (columnName, scale);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public BigDecimal getBigDecimal (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public BigDecimal getBigDecimal (int columnIndex, int scale) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal (columnIndex, scale);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public InputStream getBinaryStream (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBinaryStream (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public InputStream getBinaryStream (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getBinaryStream (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Blob getBlob (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBlob (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Blob getBlob (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getBlob (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean getBoolean (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getBoolean (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean getBoolean (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBoolean (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public byte getByte (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getByte (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public byte getByte (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getByte (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public byte[] getBytes (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBytes (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public byte[] getBytes (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getBytes (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Reader getCharacterStream (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getCharacterStream (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Reader getCharacterStream (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getCharacterStream (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Clob getClob (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getClob (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Clob getClob (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getClob (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int getConcurrency () throws SQLException {
        checkResultSet();
        return resultSet.getConcurrency();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public String getCursorName () throws SQLException {
        checkResultSet();
        return resultSet.getCursorName();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Date getDate (String columnName, Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getDate (columnName, calendar);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Date getDate (int columnIndex, Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getDate (columnIndex, calendar);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Date getDate (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getDate (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Date getDate (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getDate (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public double getDouble (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getDouble (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public double getDouble (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getDouble (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int getFetchDirection () throws SQLException {
        checkResultSet();
        return resultSet.getFetchDirection();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int getFetchSize () throws SQLException {
        checkResultSet();
        return resultSet.getFetchSize();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public float getFloat (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getFloat (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public float getFloat (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getFloat (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int getInt (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getInt (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int getInt (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getInt (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public long getLong (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getLong (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public long getLong (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getLong (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public ResultSetMetaData getMetaData () throws SQLException {
        checkResultSet();
        return resultSet.getMetaData();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Object getObject (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getObject (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Object getObject (String columnName, Map map) throws SQLException {
        checkResultSet();
        return resultSet.getObject (columnName, map);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Object getObject (int columnIndex, Map map) throws SQLException {
        checkResultSet();
        return resultSet.getObject (columnIndex, map);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Object getObject (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getObject (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Ref getRef (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getRef (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Ref getRef (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getRef (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int getRow () throws SQLException {
        checkResultSet();
        return resultSet.getRow();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public short getShort (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getShort (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public short getShort (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getShort (columnIndex);
    }

    /**
     * Returns the statement created by execute().
     */
    public Statement getStatement () throws SQLException {
        checkStatement();
        return statement;
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public String getString (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getString (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public String getString (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getString (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Time getTime (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getTime (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Time getTime (int columnIndex, Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTime (columnIndex, calendar);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Time getTime (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getTime (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Time getTime (String columnName, Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTime (columnName, calendar);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Timestamp getTimestamp (String columnName, Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp (columnName, calendar);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Timestamp getTimestamp (int columnIndex, Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp (columnIndex, calendar);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Timestamp getTimestamp (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public Timestamp getTimestamp (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public int getType () throws SQLException {
        checkResultSet();
        return resultSet.getType();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public InputStream getUnicodeStream (int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getUnicodeStream (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public InputStream getUnicodeStream (String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getUnicodeStream (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public SQLWarning getWarnings () throws SQLException {
        checkResultSet();
        return resultSet.getWarnings();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void insertRow () throws SQLException {
        checkResultSet();
        resultSet.insertRow();
        fireRowSetEvent(ROW_CHANGED_EVENT);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean isAfterLast () throws SQLException {
        checkResultSet();
        return resultSet.isAfterLast();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean isBeforeFirst () throws SQLException {
        checkResultSet();
        return resultSet.isBeforeFirst();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean isFirst () throws SQLException {
        checkResultSet();
        return resultSet.isFirst();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean isLast () throws SQLException {
        checkResultSet();
        return resultSet.isLast();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean last () throws SQLException {
        checkResultSet();
        boolean result = resultSet.last();
        fireRowSetEvent(CURSOR_MOVED_EVENT);
        return result;
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void moveToCurrentRow () throws SQLException {
        checkResultSet();
        resultSet.moveToCurrentRow();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void moveToInsertRow () throws SQLException {
        checkResultSet();
        resultSet.moveToInsertRow();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean next () throws SQLException {
        checkResultSet();
        boolean result = resultSet.next();
        // The event fires on every call, including the one that returns false at the end of the
        // rows.
        fireRowSetEvent(CURSOR_MOVED_EVENT);
        return result;
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean previous () throws SQLException {
        checkResultSet();
        boolean result = resultSet.previous();
        fireRowSetEvent(CURSOR_MOVED_EVENT);
        return result;
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void refreshRow () throws SQLException {
        checkResultSet();
        resultSet.refreshRow();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean relative (int rows) throws SQLException {
        checkResultSet();
        boolean result = resultSet.relative (rows);
        fireRowSetEvent(CURSOR_MOVED_EVENT);
        return result;
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean rowDeleted () throws SQLException {
        checkResultSet();
        return resultSet.rowDeleted();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean rowInserted () throws SQLException {
        checkResultSet();
        return resultSet.rowInserted();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean rowUpdated () throws SQLException {
        checkResultSet();
        return resultSet.rowUpdated();
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void setFetchDirection (int direction) throws SQLException {
        checkResultSet();
        resultSet.setFetchDirection (direction);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void setFetchSize (int rows) throws SQLException {
        checkResultSet();
        resultSet.setFetchSize (rows);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateAsciiStream (int columnIndex, InputStream x, int length) throws SQLException {
        checkResultSet();
        resultSet.updateAsciiStream(columnIndex, x, length);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateAsciiStream (String columnName, InputStream x, int length) throws SQLException {
        checkResultSet();
        resultSet.updateAsciiStream (columnName, x, length);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBigDecimal (int columnIndex, BigDecimal x) throws SQLException {
        checkResultSet();
        resultSet.updateBigDecimal (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBigDecimal (String columnName, BigDecimal x) throws SQLException {
        checkResultSet();
        resultSet.updateBigDecimal (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBinaryStream (String columnName, InputStream x, int length) throws SQLException {
        checkResultSet();
        resultSet.updateBinaryStream (columnName, x, length);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBinaryStream (int columnIndex, InputStream x, int length) throws SQLException {
        checkResultSet();
        resultSet.updateBinaryStream (columnIndex, x, length);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBoolean (int columnIndex, boolean x) throws SQLException {
        checkResultSet();
        resultSet.updateBoolean (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBoolean (String columnName, boolean x) throws SQLException {
        checkResultSet();
        resultSet.updateBoolean (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateByte (String columnName, byte x) throws SQLException {
        checkResultSet();
        resultSet.updateByte (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateByte (int columnIndex, byte x) throws SQLException {
        checkResultSet();
        resultSet.updateByte (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBytes (String columnName, byte[] x) throws SQLException {
        checkResultSet();
        resultSet.updateBytes (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateBytes (int columnIndex, byte[] x) throws SQLException {
        checkResultSet();
        resultSet.updateBytes (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateCharacterStream (String columnName, Reader reader, int length) throws SQLException {
        checkResultSet();
        resultSet.updateCharacterStream (columnName, reader, length);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateCharacterStream (int columnIndex, Reader reader, int length) throws SQLException {
        checkResultSet();
        resultSet.updateCharacterStream (columnIndex, reader, length);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateDate (String columnName, Date x) throws SQLException {
        checkResultSet();
        resultSet.updateDate (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateDate (int columnIndex, Date x) throws SQLException {
        checkResultSet();
        resultSet.updateDate (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateDouble (int columnIndex, double x) throws SQLException {
        checkResultSet();
        resultSet.updateDouble (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateDouble (String columnName, double x) throws SQLException {
        checkResultSet();
        resultSet.updateDouble (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateFloat (int columnIndex, float x) throws SQLException {
        checkResultSet();
        resultSet.updateFloat (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateFloat (String columnName, float x) throws SQLException {
        checkResultSet();
        resultSet.updateFloat (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateInt (int columnIndex, int x) throws SQLException {
        checkResultSet();
        resultSet.updateInt (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateInt (String columnName, int x) throws SQLException {
        checkResultSet();
        resultSet.updateInt (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateLong (int columnIndex, long x) throws SQLException {
        checkResultSet();
        resultSet.updateLong (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateLong (String columnName, long x) throws SQLException {
        checkResultSet();
        resultSet.updateLong (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateNull (String columnName) throws SQLException {
        checkResultSet();
        resultSet.updateNull (columnName);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateNull (int columnIndex) throws SQLException {
        checkResultSet();
        resultSet.updateNull (columnIndex);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateObject (int columnIndex, Object x, int scale) throws SQLException {
        checkResultSet();
        resultSet.updateObject (columnIndex, x, scale);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateObject (String columnName, Object x) throws SQLException {
        checkResultSet();
        resultSet.updateObject (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateObject (String columnName, Object x, int scale) throws SQLException {
        checkResultSet();
        resultSet.updateObject (columnName, x, scale);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateObject (int columnIndex, Object x) throws SQLException {
        checkResultSet();
        resultSet.updateObject (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateRow () throws SQLException {
        checkResultSet();
        resultSet.updateRow();
        fireRowSetEvent(ROW_CHANGED_EVENT);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateShort (int columnIndex, short x) throws SQLException {
        checkResultSet();
        resultSet.updateShort (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateShort (String columnName, short x) throws SQLException {
        checkResultSet();
        resultSet.updateShort (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateString (String columnName, String x) throws SQLException {
        checkResultSet();
        resultSet.updateString (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateString (int columnIndex, String x) throws SQLException {
        checkResultSet();
        resultSet.updateString (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateTime (int columnIndex, Time x) throws SQLException {
        checkResultSet();
        resultSet.updateTime (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateTime (String columnName, Time x) throws SQLException {
        checkResultSet();
        resultSet.updateTime (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateTimestamp (int columnIndex, Timestamp x) throws SQLException {
        checkResultSet();
        resultSet.updateTimestamp (columnIndex, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public void updateTimestamp (String columnName, Timestamp x) throws SQLException {
        checkResultSet();
        resultSet.updateTimestamp (columnName, x);
    }

    /**
     * Calls the ResultSet method of the same name.
     */
    public boolean wasNull () throws SQLException {
        checkResultSet();
        return resultSet.wasNull();
    }
    /**
     * Populates the underlying ResultSet object.
     * The JDBCRowSet member variable <code>command</code> is used
     * as the query string and any parameters are handled.
     *
     * @exception SQLException Thrown if execution of <code>getCommand()</code> fails
     */
    public void execute() throws SQLException
    {
        Statement   s;

        // The return value is not used, because getConnection stores the connection in the field
        // that the following lines read.
        getConnection();

        // If there are parameters for the statement then
        // make sure we have a PreparedStatement object
        if(parameters.size() > 0) {
            // The choice between a PreparedStatement and a plain Statement rests only on whether
            // any parameter slot has been set. A command with placeholders but no parameters goes
            // through createStatement.
            s = connection.prepareStatement(command, resultSetType, concurrency);
        }
        else {
            s = connection.createStatement (resultSetType, concurrency);
        }

        // Set the max rows, query timeout and max field size.
        if(maxRows >= 0) {
            s.setMaxRows(maxRows);
        }
        if(queryTimeout >= 0) {
            s.setQueryTimeout(queryTimeout);
        }
        if(maxFieldSize >= 0) {
            s.setMaxFieldSize(maxFieldSize);
        }

        // Enable/Disable escape processing...
        s.setEscapeProcessing(escapeProcessing);

        // Generate the resultSet
        try {
            if(parameters.size() > 0) {
                // Parameters are bound just before executeQuery, so values set since the last execute
                // are the ones that are sent.
                setParameters((PreparedStatement)s);
                resultSet = ((PreparedStatement)s).executeQuery();
            }
            else {
                resultSet = s.executeQuery(command);
            }
        }
        catch(SQLException e) {
            s.close();
            throw e;
        }

        // The statement field is assigned only after the query returns. If executeQuery throws,
        // the new statement is closed and the previous statement and result set fields are left
        // unchanged. Otherwise the previous statement is closed now, with its result set.
        if(statement != null) {
            statement.close();
        }
        this.statement = s;
        // Set the fetch size
        setFetchSize(1);
        // Listeners are told about the new result only after both fields are set, so they can read
        // from this RowSet at once.
        fireRowSetEvent(ROWSET_CHANGED_EVENT);
    }

    /**
     * Uses the passed in connection object and calls {@link #execute()}.
     * @see #execute()
     * @exception SQLException Thrown if execute() fails
     * @see #getConnection
     */
    public void execute (Connection conn) throws SQLException {
        // A connection supplied here skips the property setup in getConnection, because
        // getConnection returns a non-null connection unchanged. Isolation, type map and read-only
        // are not applied to it by this path.
        this.connection = conn;
        execute();
    }

    /**
     * Returns the command string used to create this RowSet object.
     * @return a SQL command used to populate this RowSet object's rows.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Returns the logical name that identifies this RowSet object's
     * data source.  The way in which the name is interpreted is
     * a function of the application.
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Returns an indication of whether or not this RowSet object will do escape
     * processing.  The default is true;
     */
    public boolean getEscapeProcessing() throws SQLException {
        return escapeProcessing;
    }

    /**
     * Returns the number of bytes a BLOB may have.  If this RowSet object's underlying
     * database does not support restricting the number of bytes in a BLOB,
     * this method returns 0.
     */
    public int getMaxFieldSize() throws SQLException {
        // After execute, the statement's value is reported. Before that, the stored setting is
        // reported, and an unset value of -1 is reported as 0.
        if(statement != null) {
            return statement.getMaxFieldSize();
        }
        // No statement so we should have a member...
        if(maxFieldSize >= 0) {
            return maxFieldSize;
        }

        return 0;
    }

    /**
     * Returns the maximum number of rows that this RowSet object may contain.  If this
     * RowSet object's underlying database does not support restricting the number of rows in
     * a ResultSet object, this method returns 0.
     */
    public int getMaxRows() throws SQLException {
        // Same rule as getMaxFieldSize. The statement's limit wins, and an unset -1 becomes 0.
        if(statement != null) {
            return statement.getMaxRows();
        }
        // No statement so we should have a member...
        if(maxRows >= 0) {
            return maxRows;
        }

        return 0;
    }

    /**
     * Returns the password used for this RowSet object's database connection.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the maximum number of seconds that the JDBC technology-enabled driver will
     * wait for a Statement object's execute methods to complete.  If this RowSet object's
     * underlying database does not support restricting the time allowed
     * for statements to execute,this method returns 0.
     */
    public int getQueryTimeout() throws SQLException {
        // Same rule again. An unset -1 is reported as 0.
        if(statement != null) {
            return statement.getQueryTimeout();
        }
        // No statement so we should have a member...
        if(queryTimeout >= 0) {
            return queryTimeout;
        }

        return 0;
    }

    /**
     * Returns the type map associated with this RowSet object's connection.
     * @exception SQLException Thrown if the type map can't be read from the connection.
     */
    public Map getTypeMap() throws SQLException {
        // With a connection, its type map is returned rather than the stored one, because
        // setTypeMap and getConnection keep the two in step.
        if(connection != null) {
            return connection.getTypeMap();
        }	
        return typeMap;
    }

    /**
     * Returns <code>true</code> if this RowSet object is read-only,
     * <code>false</code> if it is updatable.
     */
    public boolean isReadOnly() {
        return readOnly;
    }
    /**
     * Registers the supplied listener with this RowSet object.
     */
    public void addRowSetListener (RowSetListener listener) {
        if(listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    /**
     * Removes the supplied listener from the list of components that
     * are to be notified when this RowSet object changes.
     */
    public void removeRowSetListener (RowSetListener listener) {
        if(listeners != null) {
            listeners.remove (listener);
        }
    }

    /**
     * Clears all the parameters for this RowSet object.
     * @exception SQLException Thrown if this fails.
     */
    public void clearParameters() throws SQLException {
        // The statement is checked with instanceof, because execute creates a plain Statement when
        // there are no parameters.
        if(statement instanceof PreparedStatement) {
            ((PreparedStatement)statement).clearParameters();
        }
        // Clearing the Vector brings its size back to 0, so the next execute uses createStatement
        // unless parameters are set again.
        parameters.removeAllElements();
    }

    /**
     * Sets as a parameter the Array object contained in the specified
     * parameterIndex to the given java.sql.Array object.
     */
    public void setArray (int parameterIndex, Array x) throws SQLException {
        // Parameter indexes are one-based. The Vector grows to the index and pads with nulls. For
        // example, setting index 3 on an empty list gives size 3 with slots 0 and 1 null. An index
        // of 0 or less throws ArrayIndexOutOfBoundsException from setElementAt.
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        // Setting the same index again replaces the earlier value, whatever setter stored it.
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given <code>InputStream</code> object, which will have
     * the specified number of bytes.
     */
    public void setUnicodeStream (int parameterIndex, InputStream x, int length) throws SQLException {
        // Stream setters store {stream, length, kind}. The kind marker tells setParameters which
        // PreparedStatement stream setter to call.
        Object[] param = new Object[3];
        param[0] = x;
        param[1] = new Integer(length);
        param[2] = UNICODE_STREAM_PARAM;
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given <code>InputStream</code> object, which will have
     * the specified number of bytes.
     */
    public void setBinaryStream (int parameterIndex, InputStream x, int length) throws SQLException {
        Object[] param = new Object[3];
        param[0] = x;
        param[1] = new Integer(length);
        param[2] = BINARY_STREAM_PARAM;
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given <code>InputStream</code> object, which will have
     * the specified number of bytes.
     */
    public void setAsciiStream (int parameterIndex, InputStream x, int length) throws SQLException {
        Object[] param = new Object[3];
        param[0] = x;
        param[1] = new Integer(length);
        param[2] = ASCII_STREAM_PARAM;
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given java.sql.BigDecimal value.
     */
    public void setBigDecimal (int parameterIndex, BigDecimal x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets as a parameter the Blob object contained in the specified
     * parameterIndex to the given java.sql.Blob object.
     */
    public void setBlob (int parameterIndex, Blob x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java boolean value.
     */
    public void setBoolean (int parameterIndex, boolean x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        // Primitives are boxed so they fit in the Vector. setParameters sends them through
        // setObject.
        parameters.setElementAt(new Boolean(x), parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java byte value.
     */
    public void setByte (int parameterIndex, byte x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(new Byte(x), parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java array of bytes.
     */
    public void setBytes (int parameterIndex, byte x[]) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given <code>Reader</code>
     * object, which is the given number of characters long.
     */
    public void setCharacterStream (int parameterIndex, Reader reader, int length) throws SQLException {
        // Character streams store {reader, length} without a marker. They are recognised in
        // setParameters by the Reader type.
        Object[] param = new Object[2];
        param[0] = reader;
        param[1] = new Integer(length);
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets as a parameter the Clob object contained in the specified
     * parameterIndex to the given java.sql.Clob object.
     */
    public void setClob (int parameterIndex, Clob x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the command that is used to create this RowSet object to the
     * given SQL statement.
     */
    public void setCommand (String sql) throws SQLException {
        // A new command invalidates the old statement and all bound parameters. Old parameter
        // values must not be sent with different SQL.
        this.command = sql;
        if(statement != null) {
            // If this close throws, the statement field and the parameters are kept, but the
            // command has already been replaced.
            statement.close();
        }
        statement = null;
        // The current result set is not closed here and stays readable until the next execute or
        // close.
        parameters.removeAllElements();
    }

    /**
     * Sets the concurrency for this RowSet object to the
     * specified concurrency.
     */
    public void setConcurrency(int concurrency) throws SQLException {
        // Takes effect only at the next execute. getConcurrency reports the open result set, not
        // this field.
        this.concurrency = concurrency;
    }

    /**
     * Sets the data source name property for this RowSet object to the
     * given String.  This property is a logical name that can be used
     * by a disconnected RowSet object to do a lookup using the Java
     * Naming and Directory interface (JNDI) API.  The way in which
     * data source names are bound to data sources is vendor specific.
     */
    public void setDataSourceName(String name) throws SQLException {
        // Setting a data source name drops the URL, so getConnection uses JNDI.
        this.dataSourceName = name;
        this.url = null;
    }

    /**
     * Sets the designated parameter to the given java.sql.Date value
     * using the default java.util.Calendar object.  The driver converts
     * this
     * to an SQL DATE value when it sends it to the database.
     */
    public void setDate (int parameterIndex, Date x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given java.sql.Date value,
     * using the given Calendar object.  The driver uses
     * the Calendar object to construct an SQL DATE value,
     * which the driver then sends to the database.  With
     * a Calendar object, the driver can calculate the date
     * taking into account a custom timezone and locale.
     */
    public void setDate (int parameterIndex, Date x, Calendar cal) throws SQLException {
        // The Calendar goes in the second slot. setParameters picks the Date, Time or Timestamp
        // setter from the value's class.
        Object[] param = new Object[2];
        param[0] = x;
        param[1] = cal;
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java double value.
     */
    public void setDouble (int parameterIndex, double x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(new Double(x), parameterIndex - 1);
    }

    /**
     * Sets escape processing for this RowSet object on or off.
     * @see #getEscapeProcessing
     * @param enable true if escape processing is to be enabled; false otherwise
     */
    public void setEscapeProcessing (boolean enable) throws SQLException {
        // Applied at the next execute through setEscapeProcessing on the new statement.
        escapeProcessing = enable;
    }

    /**
     * Sets the designated parameter to the given Java float value.
     */
    public void setFloat (int parameterIndex, float x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(new Float(x), parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java int value.
     */
    public void setInt (int parameterIndex, int x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(new Integer(x), parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java long value.
     */
    public void setLong (int parameterIndex, long x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(new Long(x), parameterIndex - 1);
    }

    /**
     * Sets the maximum number of bytes that can be returned for
     * character and binary column values in this RowSet object
     * to the given number.
     */
    public void setMaxFieldSize (int max) throws SQLException {
        // Applied at the next execute if it is 0 or more.
        maxFieldSize = max;
    }

    /**
     * Sets the maximum number of rows that this RowSet object can contain to
     * the given number.
     */
    public void setMaxRows (int max) throws SQLException {
        // Applied at the next execute if it is 0 or more.
        maxRows = max;
    }

    /**
     * Sets the designated parameter to SQL NULL.<P>
     * Note: You must specify the parameter's SQL type.
     */
    public void setNull (int parameterIndex, int sqlType, String typeName) throws SQLException {
        // The entry is {null, sqlType, typeName}. A null first slot is what routes it to setNull
        // in setParameters.
        Object[] param = new Object[3];
        param[0] = null;
        param[1] = new Integer(sqlType);
        param[2] = typeName;
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to SQL NULL.
     */
    public void setNull (int parameterIndex, int sqlType) throws SQLException {
        // The entry is {null, sqlType}, the two-element form of SQL NULL.
        Object[] param = new Object[2];
        param[0] = null;
        param[1] = new Integer(sqlType);
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }
	
    /**
     * Sets the value for the designated parameter using the given Object value
     * and target SQL type, without a scale.
     */
    public void setObject (int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // The entry is {value, targetSqlType, null, null}. Four elements set it apart from the
        // entries of the other setters, and the null third element means no scale.
        Object[] param = new Object[4];
        param[0] = x;
        param[1] = new Integer(targetSqlType);
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the value for the designated parameter using the given Object value.
     */
    public void setObject (int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        // The entry is {value, targetSqlType, scale, null}, four elements as in the form without a
        // scale.
        Object[] param = new Object[4];
        param[0] = x;
        param[1] = new Integer(targetSqlType);
        param[2] = new Integer(scale);
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Object value.
     */
    public void setObject (int parameterIndex, Object x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the password property for this RowSet object to the given String.
     * This property is determined when a RowSet object is connected to a data source.
     */
    public void setPassword(String p) throws SQLException {
        password = p;
    }


    /**
     * Sets the maximum number of seconds that the JDBC technology--enabled driver will
     * wait while attempting to execute a Statement object.
     * If the limit is exceeded, an SQLException is thrown.
     */
    public void setQueryTimeout (int seconds) throws SQLException {
        // Applied at the next execute if it is 0 or more.
        queryTimeout = seconds;
    }

    /**
     * Sets whether this RowSet is read-only or updatable.
     */
    public void setReadOnly(boolean r) throws SQLException {
        // Stored for connections opened later and pushed to the current one.
        readOnly = r;
        if(connection != null) {
            connection.setReadOnly(r);
        }
    }

    /**
     * Sets as a parameter the Ref object contained in the specified
     * parameterIndex to the given java.sql.Ref object.
     */
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java short value.
     */
    public void setShort (int parameterIndex, short x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(new Short(x), parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given Java String value.
     */
    public void setString (int parameterIndex, String x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given java.sql.Time value.
     */
    public void setTime (int parameterIndex, Time x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given java.sql.Time value, using the
     * given Calendar object.  The driver uses
     * the Calendar object to construct an SQL TIME value, which the driver
     * 
     * sends to the database.  With a Calendar object, the driver
     * can calculate the time taking into account a custom timezone and locale.
     */
    public void setTime (int parameterIndex, Time x, Calendar cal) throws SQLException {
        Object[] param = new Object[2];
        param[0] = x;
        param[1] = cal;
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given java.sql.Timestamp value, using the
     * given Calendar object.  The driver uses
     * the Calendar object to construct an SQL TIMESTAMP value, which the driver
     * 
     * sends to the database.  With a Calendar object, the driver
     * can calculate the timestamp taking into account a custom timezone and locale.
     */
    public void setTimestamp (int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        Object[] param = new Object[2];
        param[0] = x;
        param[1] = cal;
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(param, parameterIndex - 1);
    }

    /**
     * Sets the designated parameter to the given java.sql.Timestamp value.
     * The driver converts this to an SQL TIMESTAMP value when it sends it to the
     * database.
     */
    public void setTimestamp (int parameterIndex, Timestamp x) throws SQLException {
        if(parameterIndex > parameters.size()) {
            parameters.setSize(parameterIndex);
        }
        parameters.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Returns the transaction isolation level for this RowSet object's connection. 
     */
    public int getTransactionIsolation(){
        // -1 means never set. READ_COMMITTED is reported in that case, although getConnection does
        // not apply it to the connection.
        if(transactionIsolation == -1) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        return transactionIsolation;
    }

    /**
     * Sets the transaction isolation level for this RowSet object's connection
     * to the one given.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        // The value is stored for future connections and also applied at once to an open one.
        transactionIsolation = level;
        if(connection != null) {
            connection.setTransactionIsolation(level);
        }
    }

    /**
     * Sets the type for this RowSet object to the specified type.
     */
    public void setType(int type) throws SQLException {
        // Takes effect only at the next execute, because the type is passed when the statement is
        // created.
        resultSetType = type;
    }

    /**
     * Installs the given java.util.Map object as the default type map for
     * this RowSet object.
     */
    public void setTypeMap (Map map) throws SQLException {
        // Stored for connections opened later and pushed to the current one.
        typeMap = map;
        if(connection != null) {
            connection.setTypeMap(map);
        }
    }


    /**
     * Returns the URL (or at least part of it) used to make the database connection.
     * @exception SQLException Thrown if lower level calls fail
     */
    public String getUrl() throws SQLException {
        // Without a connection, the configured URL is returned, which is null when a data source
        // name is used. With a connection, the driver's own URL from the metadata is returned.
        if(connection == null) {
            return url;
        }

        return connection.getMetaData().getURL();
    }

    /**
     * Sets the URL property for this RowSet object.  This property is specific to
     * JDBC URL-based applications and is used to establish a database connection.
     */
    public void setUrl (String url) throws SQLException {
        // Setting a URL drops any data source name, so getConnection uses DriverManager.
        this.url = url;
        dataSourceName = null;
    }
	
    /**
     * Gets the username used for this RowSet object's database connection.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the username property for this RowSet object to the given String.
     * This property is determined when a RowSet object is connected to a data source.
     */
    public void setUsername(String u) throws SQLException {
        username = u;
    }

    /**
     * Returns an array that contains the list of parameter values.
     */
    public Object[] getParams () throws SQLException {
        // The array is a snapshot of the Vector, so later setters do not change it. Wrapped
        // parameters appear as Object[] elements.
        return parameters.toArray();
    }

    /**
     * Returns the connection for this JDBCRowSet object. This method is used internally
     * but can be used by developers when debugging. Note that any resultsets, 
     * statements, etc derived from the returned connection should not be used
     */
    public Connection getConnection() throws SQLException {
        // An existing connection is returned as is. Settings made later reach it through the
        // setters that write to the connection directly.
        if(connection != null) {
            return connection;
        }

        // The data source name is checked before the URL. setUrl and setDataSourceName each clear
        // the other, so normally at most one of them is set.
        if(dataSourceName != null) {
            try
            {
                // The lookup uses the default JNDI environment, so which naming provider answers
                // depends on the runtime configuration.
                InitialContext ic = new InitialContext();
                DataSource source = (DataSource) ic.lookup(dataSourceName);
                // When no username is set, the data source's no-argument getConnection is used,
                // and any password is ignored.
                if(username == null) {
                    connection = source.getConnection();
                }
                else {
                    connection = source.getConnection(username, password);
                }
            }
            catch(NamingException e) {
                // The naming failure is rethrown as an SQLException with SQLState S1000, so
                // callers only handle SQL errors. The original exception is reduced to its
                // message.
                throw new SQLException("[JdbcRowSet]Unable to connect to JNDI - " + e.getMessage(),
                                       "S1000");
            }
        }
        else if(url != null) {
            // The username and password may be null here. Their handling is left to DriverManager
            // and the driver.
            connection = DriverManager.getConnection (url, username, password);
        }

        // When neither a data source name nor a URL is set, no connection is made, and null is
        // returned.
        if(connection != null) {
            // check for transaction isolation
            if(transactionIsolation != -1) {
                connection.setTransactionIsolation(transactionIsolation);
            }
            if(typeMap != null) {
                connection.setTypeMap(typeMap);
            }
            // Read-only is always pushed to a newly opened connection, including the default
            // false.
            connection.setReadOnly(readOnly);
        }

        return connection;
    }

    /**
     * Generates a set of parameters for <code>resultSet</code> through the setXXX() methods
     * on the <code>PreparedStatement</code> class. <code>PreparedStatement</code> is created
     * in <code>execute()</code> and then passed into this routine.
     * @see #execute
     * @exception SQLException Thrown if any method call fails
     */
    private void setParameters(PreparedStatement ps) throws SQLException {
        // The loop index is zero-based and JDBC positions are one-based. Vector slot i is
        // therefore bound as parameter i + 1.
        Object[]       params = getParams();
        int            size;
        Object         value;
        Object         second;
        Object         third;
        Object         paramArray[];

        for(int i = 0; i < params.length; i++) {
            Object parameter = params[i];
            // Each parameter entry is either a plain value or an Object[] packing a value with
            // extra data. Only an Object[] takes the unpacking path below. A plain value,
            // including a null left in a gap by Vector.setSize, is passed to setObject at position
            // i + 1.
            if(!(parameter instanceof Object[])) { // this is a standard param
                ps.setObject(i + 1, parameter);
            }
            else {
                paramArray = (Object[])parameter;
                size = paramArray.length;
                value = paramArray[0];
                second = paramArray[1];

                // A two-element entry comes from setNull without a type name, a
                // Date/Time/Timestamp setter with a Calendar, or setCharacterStream. The type of
                // the first element decides which of these it is.
                if(size == 2) {
                    // A null first element always means SQL NULL, and the second element holds the
                    // java.sql.Types code.
                    if(value == null) {
                        ps.setNull(i + 1, ((Number)second).intValue());
                    }
                    else if(value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof java.sql.Timestamp) {
                        // we have a date param and this includes a calendar
                        if(second instanceof Calendar) {
                            // Time and Timestamp are tested before the Date fallback. The Date
                            // cast in the else branch is reached only for java.sql.Date values.
                            if(value instanceof java.sql.Time) {
                                ps.setTime(i + 1, (java.sql.Time)value, (Calendar)second);
                            }
                            else if(value instanceof java.sql.Timestamp) {
                                ps.setTimestamp(i + 1, (java.sql.Timestamp)value, (Calendar)second);
                            }
                            else {
                                ps.setDate(i + 1, (java.sql.Date)value, (Calendar)second);
                            }
                        }
                        else {
                            // A temporal value whose second element is not a Calendar has no
                            // matching setter here, so execution stops before the query runs.
                            throw new SQLException("Unable to deduce param type", "S1000");
                        }
                    }
                    else if(value instanceof Reader) {
                        // Any Reader in a two-element entry is sent as a character stream, and the
                        // second element is read as its length in characters.
                        ps.setCharacterStream(i + 1, (Reader)value, ((Number)second).intValue());
                    }
                }
                else if(size == 3) {
                    third = paramArray[2];
                    // A null first element is the setNull variant with a type name. Here the third
                    // element must be a String, or the cast fails.
                    if(value == null) {
                        ps.setNull(i + 1, ((Number)second).intValue(), (String)third);
                    }
                    // Check for InputStream Types
                    else if(value instanceof InputStream) {
                        int length = ((Number)second).intValue();
                        // the third entry is one of the *_STREAM_PARAM values
                        switch(((Number)third).intValue()) {
                            case 0:
                                ps.setUnicodeStream(i + 1, (InputStream)value, length);
                                break;
                            case 1:
                                ps.setBinaryStream(i + 1, (InputStream)value, length);
                                break;
                            case 2:
                                ps.setAsciiStream(i + 1, (InputStream)value, length);
                            	break;
                            default:
                            	throw new SQLException("Unable to deduce parameter type", "S1000");
                        }
                    }
                }
                else if(size == 4) {
                    // This is setObject with a target SQL type, and with a scale unless the third
                    // element is null. For example, the entry {value, Types.DECIMAL, 2, null}
                    // becomes setObject(n, value, Types.DECIMAL, 2).
                    if(paramArray[2] == null) {
                        ps.setObject(i + 1, value, ((Number)second).intValue());
                    }
                    else {
                        ps.setObject(i + 1, value, ((Number)second).intValue(), ((Number)paramArray[2]).intValue());
                    }
                }
            }
        }
    }

    /**
     * Fires one of the {@link RowSetEvent} methods to all registered listeners
     * @param event one of the <code>xxx_EVENT</code> values
     *
     *@see #CURSOR_MOVED_EVENT
     *@see #ROW_CHANGED_EVENT
     *@see #ROWSET_CHANGED_EVENT
     */
    private void fireRowSetEvent (int event) {
        // No event object is created when nobody listens.
        if(listeners != null && listeners.size() > 0) {
            RowSetEvent evt = new RowSetEvent(this);
            // Dispatch runs over a copy, so a listener that adds or removes listeners during the
            // callback does not disturb the loop.
            Vector listenerClone = (Vector)listeners.clone();
            int iSize = listenerClone.size();
            RowSetListener listener;
            for(int i = 0; i < iSize; i++) {
                listener = (RowSetListener)listenerClone.elementAt(i);
                // A failing listener does not stop the others or the cursor operation. Its
                // exception goes to the DriverManager log writer, or is dropped when none is set.
                try
                {
                    // Values other than the three event constants are ignored.
                    switch (event) {
                        case CURSOR_MOVED_EVENT:
                            listener.cursorMoved(evt);
                            break;
                        case ROW_CHANGED_EVENT:
                            listener.rowChanged(evt);
                            break;
                        case ROWSET_CHANGED_EVENT:
                            listener.rowSetChanged(evt);
                            break;
                    }
                }
                catch(Exception e) {
                    PrintWriter pw = DriverManager.getLogWriter();
                    if(pw != null) {
                        e.printStackTrace(pw);
                    }
                }
            }

        }
    }

    public URL getURL(int columnIndex) throws SQLException {
        checkResultSet();
        return resultSet.getURL(columnIndex);
    }
    public URL getURL(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getURL(columnName);
    }
    public void updateArray(int columnNumber, Array arr) throws SQLException {
        checkResultSet();
        resultSet.updateArray(columnNumber, arr);
    }
    public void updateArray(String columnName, Array arr) throws SQLException {
        checkResultSet();
        resultSet.updateArray(columnName, arr);
    }
    public void updateBlob(int columnNumber, Blob blob) throws SQLException {
        checkResultSet();
        resultSet.updateBlob(columnNumber, blob);
    }
    public void updateBlob(String columnName, Blob blob) throws SQLException {
        checkResultSet();
        resultSet.updateBlob(columnName, blob);
    }
    public void updateClob(int columnNumber, Clob clob) throws SQLException {
        checkResultSet();
        resultSet.updateClob(columnNumber, clob);
    }
    public void updateClob(String columnName, Clob clob) throws SQLException {
        checkResultSet();
        resultSet.updateClob(columnName, clob);
    }
    public void updateRef(int columnNumber, Ref ref) throws SQLException {
        checkResultSet();
        resultSet.updateRef(columnNumber, ref);
    }
    public void updateRef(String columnName, Ref ref) throws SQLException {
        checkResultSet();
        resultSet.updateRef(columnName, ref);
    }

    // JDBC 4.0 / 4.1 methods: the ResultSet ones call the ResultSet method of the same name.

    private static SQLFeatureNotSupportedException notSupported() {
        return new SQLFeatureNotSupportedException("[JdbcRowSet]Function not supported.");
    }
    public boolean isClosed() throws SQLException {
        // answered from the row set's own state: close and a missing execute leave no result set
        return resultSet == null;
    }
    public Object unwrap(Class iface) throws SQLException {
        if(iface.isInstance(this)) {
            return this;
        }
        checkResultSet();
        return resultSet.unwrap(iface);
    }
    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this) || (resultSet != null && resultSet.isWrapperFor(iface));
    }
    public String getNString(int columnIndex) throws SQLException { checkResultSet(); return resultSet.getNString(columnIndex); }
    public String getNString(String columnName) throws SQLException { checkResultSet(); return resultSet.getNString(columnName); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { checkResultSet(); return resultSet.getNCharacterStream(columnIndex); }
    public Reader getNCharacterStream(String columnName) throws SQLException { checkResultSet(); return resultSet.getNCharacterStream(columnName); }
    public NClob getNClob(int columnIndex) throws SQLException { checkResultSet(); return resultSet.getNClob(columnIndex); }
    public NClob getNClob(String columnName) throws SQLException { checkResultSet(); return resultSet.getNClob(columnName); }
    public RowId getRowId(int columnIndex) throws SQLException { checkResultSet(); return resultSet.getRowId(columnIndex); }
    public RowId getRowId(String columnName) throws SQLException { checkResultSet(); return resultSet.getRowId(columnName); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { checkResultSet(); return resultSet.getSQLXML(columnIndex); }
    public SQLXML getSQLXML(String columnName) throws SQLException { checkResultSet(); return resultSet.getSQLXML(columnName); }
    public Object getObject(int columnIndex, Class type) throws SQLException { checkResultSet(); return resultSet.getObject(columnIndex, type); }
    public Object getObject(String columnName, Class type) throws SQLException { checkResultSet(); return resultSet.getObject(columnName, type); }
    public int getHoldability() throws SQLException { checkResultSet(); return resultSet.getHoldability(); }
    public void updateNString(int columnIndex, String x) throws SQLException { checkResultSet(); resultSet.updateNString(columnIndex, x); }
    public void updateNString(String columnName, String x) throws SQLException { checkResultSet(); resultSet.updateNString(columnName, x); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { checkResultSet(); resultSet.updateNClob(columnIndex, x); }
    public void updateNClob(String columnName, NClob x) throws SQLException { checkResultSet(); resultSet.updateNClob(columnName, x); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { checkResultSet(); resultSet.updateRowId(columnIndex, x); }
    public void updateRowId(String columnName, RowId x) throws SQLException { checkResultSet(); resultSet.updateRowId(columnName, x); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { checkResultSet(); resultSet.updateSQLXML(columnIndex, x); }
    public void updateSQLXML(String columnName, SQLXML x) throws SQLException { checkResultSet(); resultSet.updateSQLXML(columnName, x); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { checkResultSet(); resultSet.updateAsciiStream(columnIndex, x, length); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { checkResultSet(); resultSet.updateAsciiStream(columnIndex, x); }
    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException { checkResultSet(); resultSet.updateAsciiStream(columnName, x, length); }
    public void updateAsciiStream(String columnName, InputStream x) throws SQLException { checkResultSet(); resultSet.updateAsciiStream(columnName, x); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { checkResultSet(); resultSet.updateBinaryStream(columnIndex, x, length); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { checkResultSet(); resultSet.updateBinaryStream(columnIndex, x); }
    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException { checkResultSet(); resultSet.updateBinaryStream(columnName, x, length); }
    public void updateBinaryStream(String columnName, InputStream x) throws SQLException { checkResultSet(); resultSet.updateBinaryStream(columnName, x); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateCharacterStream(columnIndex, x, length); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { checkResultSet(); resultSet.updateCharacterStream(columnIndex, x); }
    public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateCharacterStream(columnName, x, length); }
    public void updateCharacterStream(String columnName, Reader x) throws SQLException { checkResultSet(); resultSet.updateCharacterStream(columnName, x); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateNCharacterStream(columnIndex, x, length); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { checkResultSet(); resultSet.updateNCharacterStream(columnIndex, x); }
    public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateNCharacterStream(columnName, x, length); }
    public void updateNCharacterStream(String columnName, Reader x) throws SQLException { checkResultSet(); resultSet.updateNCharacterStream(columnName, x); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { checkResultSet(); resultSet.updateBlob(columnIndex, x, length); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { checkResultSet(); resultSet.updateBlob(columnIndex, x); }
    public void updateBlob(String columnName, InputStream x, long length) throws SQLException { checkResultSet(); resultSet.updateBlob(columnName, x, length); }
    public void updateBlob(String columnName, InputStream x) throws SQLException { checkResultSet(); resultSet.updateBlob(columnName, x); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateClob(columnIndex, x, length); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { checkResultSet(); resultSet.updateClob(columnIndex, x); }
    public void updateClob(String columnName, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateClob(columnName, x, length); }
    public void updateClob(String columnName, Reader x) throws SQLException { checkResultSet(); resultSet.updateClob(columnName, x); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateNClob(columnIndex, x, length); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { checkResultSet(); resultSet.updateNClob(columnIndex, x); }
    public void updateNClob(String columnName, Reader x, long length) throws SQLException { checkResultSet(); resultSet.updateNClob(columnName, x, length); }
    public void updateNClob(String columnName, Reader x) throws SQLException { checkResultSet(); resultSet.updateNClob(columnName, x); }
    public void setURL(int parameterIndex, URL x) throws SQLException { setObject(parameterIndex, x); }
    public void setNString(int parameterIndex, String x) throws SQLException { setString(parameterIndex, x); }
    public void setNClob(int parameterIndex, NClob x) throws SQLException { setClob(parameterIndex, x); }
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { setCharacterStream(parameterIndex, x, (int)length); }
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { setBinaryStream(parameterIndex, x, (int)length); }
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException { setCharacterStream(parameterIndex, x, (int)length); }
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { setCharacterStream(parameterIndex, x, (int)length); }
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw notSupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw notSupported(); }
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { throw notSupported(); }
    public void setBlob(int parameterIndex, InputStream x) throws SQLException { throw notSupported(); }
    public void setClob(int parameterIndex, Reader x) throws SQLException { throw notSupported(); }
    public void setNClob(int parameterIndex, Reader x) throws SQLException { throw notSupported(); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw notSupported(); }
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw notSupported(); }
    // Parameters of a RowSet are positional, so the named setters are not supported.
    public void setNull(String parameterName, int sqlType) throws SQLException { throw notSupported(); }
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw notSupported(); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { throw notSupported(); }
    public void setByte(String parameterName, byte x) throws SQLException { throw notSupported(); }
    public void setShort(String parameterName, short x) throws SQLException { throw notSupported(); }
    public void setInt(String parameterName, int x) throws SQLException { throw notSupported(); }
    public void setLong(String parameterName, long x) throws SQLException { throw notSupported(); }
    public void setFloat(String parameterName, float x) throws SQLException { throw notSupported(); }
    public void setDouble(String parameterName, double x) throws SQLException { throw notSupported(); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw notSupported(); }
    public void setString(String parameterName, String x) throws SQLException { throw notSupported(); }
    public void setNString(String parameterName, String x) throws SQLException { throw notSupported(); }
    public void setBytes(String parameterName, byte[] x) throws SQLException { throw notSupported(); }
    public void setDate(String parameterName, Date x) throws SQLException { throw notSupported(); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw notSupported(); }
    public void setTime(String parameterName, Time x) throws SQLException { throw notSupported(); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw notSupported(); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw notSupported(); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw notSupported(); }
    public void setObject(String parameterName, Object x) throws SQLException { throw notSupported(); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw notSupported(); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw notSupported(); }
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw notSupported(); }
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw notSupported(); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void setCharacterStream(String parameterName, Reader x) throws SQLException { throw notSupported(); }
    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException { throw notSupported(); }
    public void setBlob(String parameterName, Blob x) throws SQLException { throw notSupported(); }
    public void setBlob(String parameterName, InputStream x) throws SQLException { throw notSupported(); }
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void setClob(String parameterName, Clob x) throws SQLException { throw notSupported(); }
    public void setClob(String parameterName, Reader x) throws SQLException { throw notSupported(); }
    public void setClob(String parameterName, Reader x, long length) throws SQLException { throw notSupported(); }
    public void setNClob(String parameterName, NClob x) throws SQLException { throw notSupported(); }
    public void setNClob(String parameterName, Reader x) throws SQLException { throw notSupported(); }
    public void setNClob(String parameterName, Reader x, long length) throws SQLException { throw notSupported(); }
    public void setRowId(String parameterName, RowId x) throws SQLException { throw notSupported(); }
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException { throw notSupported(); }
}
