/*
 * Wraps a driver ResultSet for a pooled connection. Almost every method first calls checkOpen on
 * the owning PooledConnection2 and then forwards the call, with its arguments unchanged, to the
 * wrapped result set. The exception is close, which skips that check. getStatement returns the
 * PoolStatement wrapper, and getMetaData wraps the driver metadata through PoolDriver.factory, so
 * code that moves between JDBC objects stays inside the pool's wrappers. PoolStatement creates
 * instances through PoolDriver.factory.createPoolResulTset and passes itself as the statement.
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
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The class is abstract and its constructor is package-private, so a concrete subclass inside
 * com.inet.pool must create each instance.
 */
@SuppressWarnings("javadoc")
public abstract class PoolResultSet implements ResultSet {

    /**
     * This is the pooled connection whose checkOpen guards the calls. getMetaData also hands it to
     * the factory, so the metadata wrapper shares the same connection.
     */
    PooledConnection2 connection;

    /**
     * getStatement returns this field as it is, without asking the driver result set for its
     * statement.
     */
    PoolStatement statement;

    /**
     * Every forwarded call goes to this driver result set. Because the field is public, code
     * outside the package can also read it and call the driver directly, which skips the checkOpen
     * step in these methods.
     */
    public ResultSet resultSet;

    /**
     * The constructor stores the three references without checking them. A null resultSet only
     * shows up as a NullPointerException on the first call that forwards to it.
     */
    PoolResultSet(PooledConnection2 connection, PoolStatement statement, ResultSet resultSet) {
        this.connection = connection;
        this.statement = statement;
        this.resultSet = resultSet;
    }

    /**
     * Cursor position lives only in the wrapped result set; the wrapper keeps no row state. If
     * checkOpen throws, the driver cursor does not move.
     */
    public boolean absolute(int row) throws SQLException {
        connection.checkOpen();
        return resultSet.absolute(row);
    }

    /**
     * This follows the same order as the other navigation methods: the open check first, then the
     * driver call.
     */
    public void afterLast() throws SQLException {
        connection.checkOpen();
        resultSet.afterLast();
    }

    public void beforeFirst() throws SQLException {
        connection.checkOpen();
        resultSet.beforeFirst();
    }

    /**
     * checkOpen runs first. If it throws, the pending row changes stay in the driver result set
     * and are not discarded.
     */
    public void cancelRowUpdates() throws SQLException {
        connection.checkOpen();
        resultSet.cancelRowUpdates();
    }

    /**
     * This clears only the driver result set's warning chain. The wrapper keeps no warnings of its
     * own.
     */
    public void clearWarnings() throws SQLException {
        connection.checkOpen();
        resultSet.clearWarnings();
    }

    /**
     * Has no open check, so a result set can still be closed after its connection has been closed.
     */
    public void close() throws SQLException {
        resultSet.close();
    }

    public void deleteRow() throws SQLException {
        connection.checkOpen();
        resultSet.deleteRow();
    }

    /**
     * The label goes to the driver unchanged, so matching and case handling follow the driver's
     * rules. The returned index is the driver's 1-based column number.
     */
    public int findColumn(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.findColumn(columnLabel);
    }

    public boolean first() throws SQLException {
        connection.checkOpen();
        return resultSet.first();
    }

    /**
     * The Array the driver returns is handed back unwrapped. Calls made on it later do not pass
     * through this wrapper's checkOpen.
     */
    public Array getArray(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getArray(columnIndex);
    }

    public Array getArray(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getArray(columnLabel);
    }

    /**
     * The stream comes straight from the driver. Reads on it after this method returns do not go
     * through checkOpen.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getAsciiStream(columnIndex);
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getAsciiStream(columnLabel);
    }

    /**
     * The value comes from the driver as is; the wrapper applies no scale or rounding of its own.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getBigDecimal(columnIndex);
    }

    /**
     * @deprecated
     */
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        // This deprecated overload forwards to the driver's matching deprecated overload, so the
        // scale, for example 2, is applied by the driver and not here.
        connection.checkOpen();
        return resultSet.getBigDecimal(columnLabel, scale);
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getBigDecimal(columnLabel);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        connection.checkOpen();
        // This is the index form of the deprecated scaled read. Like the label form, it leaves
        // rounding entirely to the driver.
        return resultSet.getBigDecimal(columnIndex, scale);
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getBinaryStream(columnLabel);
    }

    /**
     * The binary stream is returned unwrapped, so reading from it later is not guarded by
     * checkOpen.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getBinaryStream(columnIndex);
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getBlob(columnLabel);
    }

    /**
     * The Blob is the driver's own object; the wrapper neither copies nor wraps it.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getBlob(columnIndex);
    }

    /**
     * Primitive getters return whatever the driver gives for SQL NULL. To tell NULL apart from a
     * real value, call wasNull, which also forwards, right after this read.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getBoolean(columnIndex);
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getBoolean(columnLabel);
    }

    public byte getByte(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getByte(columnIndex);
    }

    public byte getByte(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getByte(columnLabel);
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getBytes(columnLabel);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getBytes(columnIndex);
    }

    /**
     * The Reader comes back from the driver unwrapped, so later reads on it bypass checkOpen.
     */
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getCharacterStream(columnLabel);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getCharacterStream(columnIndex);
    }

    public Clob getClob(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getClob(columnLabel);
    }

    public Clob getClob(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getClob(columnIndex);
    }

    /**
     * This asks the driver each time. It does not use the resultSetConcurrency value that
     * PoolStatement cached when it was constructed.
     */
    public int getConcurrency() throws SQLException {
        connection.checkOpen();
        return resultSet.getConcurrency();
    }

    public String getCursorName() throws SQLException {
        connection.checkOpen();
        return resultSet.getCursorName();
    }

    /**
     * The Calendar goes to the driver unchanged, so the time zone handling for building the Date
     * is the driver's.
     */
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        connection.checkOpen();
        return resultSet.getDate(columnLabel, cal);
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        connection.checkOpen();
        return resultSet.getDate(columnIndex, cal);
    }

    public Date getDate(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getDate(columnLabel);
    }

    public Date getDate(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getDate(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getDouble(columnIndex);
    }

    public double getDouble(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getDouble(columnLabel);
    }

    /**
     * This reports the driver's current fetch direction, including any change made through
     * setFetchDirection on this wrapper.
     */
    public int getFetchDirection() throws SQLException {
        connection.checkOpen();
        return resultSet.getFetchDirection();
    }

    /**
     * The value is read from the driver on every call; the wrapper keeps no cached fetch size.
     */
    public int getFetchSize() throws SQLException {
        connection.checkOpen();
        return resultSet.getFetchSize();
    }

    public float getFloat(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getFloat(columnLabel);
    }

    public float getFloat(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getFloat(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getInt(columnIndex);
    }

    public int getInt(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getInt(columnLabel);
    }

    public long getLong(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getLong(columnIndex);
    }

    public long getLong(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getLong(columnLabel);
    }

    /**
     * checkOpen runs before the driver metadata is fetched, and the factory wraps that metadata
     * with this result set's connection. That way, calls on the metadata are tied to the same
     * pooled connection.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        connection.checkOpen();
        ResultSetMetaData rsmd = resultSet.getMetaData();
        return PoolDriver.factory.createPoolResultSetMetaData(connection, rsmd);
    }

    /**
     * The object comes straight from the driver; its type mapping is the driver's.
     */
    public Object getObject(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getObject(columnLabel);
    }

    /**
     * The custom type map is passed through without any checks; the driver performs all lookups in
     * it.
     */
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        connection.checkOpen();
        return resultSet.getObject(columnLabel, map);
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        connection.checkOpen();
        return resultSet.getObject(columnIndex, map);
    }

    public Object getObject(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getObject(columnIndex);
    }

    public Ref getRef(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getRef(columnIndex);
    }

    public Ref getRef(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getRef(columnLabel);
    }

    /**
     * The row number is the driver's; the wrapper does not count rows itself.
     */
    public int getRow() throws SQLException {
        connection.checkOpen();
        return resultSet.getRow();
    }

    public short getShort(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getShort(columnLabel);
    }

    public short getShort(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getShort(columnIndex);
    }

    /**
     * This never calls the driver result set. It returns the PoolStatement given to the
     * constructor, so callers get the pool's wrapper with its execute bookkeeping rather than the
     * driver statement.
     */
    public Statement getStatement() throws SQLException {
        connection.checkOpen();
        return statement;
    }

    /**
     * Like every getter here, the column index is not validated by the wrapper. An out-of-range
     * index fails in the driver after checkOpen has passed.
     */
    public String getString(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getString(columnIndex);
    }

    public String getString(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getString(columnLabel);
    }

    public Time getTime(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getTime(columnLabel);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        connection.checkOpen();
        return resultSet.getTime(columnIndex, cal);
    }

    public Time getTime(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getTime(columnIndex);
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        connection.checkOpen();
        return resultSet.getTime(columnLabel, cal);
    }

    /**
     * The Calendar-based timestamp conversion is left entirely to the driver.
     */
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        connection.checkOpen();
        return resultSet.getTimestamp(columnLabel, cal);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        connection.checkOpen();
        return resultSet.getTimestamp(columnIndex, cal);
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getTimestamp(columnLabel);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getTimestamp(columnIndex);
    }

    /**
     * This reads the live type from the driver, not the resultSetType value cached in
     * PoolStatement.
     */
    public int getType() throws SQLException {
        connection.checkOpen();
        return resultSet.getType();
    }

    /**
     * @deprecated
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // This forwards to the driver's deprecated method, so any lack of support for it is
        // reported by the driver.
        connection.checkOpen();
        return resultSet.getUnicodeStream(columnIndex);
    }

    /**
     * @deprecated
     */
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        // This is the label form of the deprecated stream read, with the same pass-through
        // behaviour as the index form.
        connection.checkOpen();
        return resultSet.getUnicodeStream(columnLabel);
    }

    /**
     * The driver's warning chain is returned as is. Warnings are neither collected nor filtered
     * here.
     */
    public SQLWarning getWarnings() throws SQLException {
        connection.checkOpen();
        return resultSet.getWarnings();
    }

    /**
     * The wrapper does not enforce the JDBC order of moveToInsertRow, then the update calls, then
     * insertRow; the driver checks that sequence.
     */
    public void insertRow() throws SQLException {
        connection.checkOpen();
        resultSet.insertRow();
    }

    public boolean isAfterLast() throws SQLException {
        connection.checkOpen();
        return resultSet.isAfterLast();
    }

    public boolean isBeforeFirst() throws SQLException {
        connection.checkOpen();
        return resultSet.isBeforeFirst();
    }

    public boolean isFirst() throws SQLException {
        connection.checkOpen();
        return resultSet.isFirst();
    }

    /**
     * This answer comes from the driver. Some drivers may need to look ahead to work it out, and
     * the wrapper adds no caching.
     */
    public boolean isLast() throws SQLException {
        connection.checkOpen();
        return resultSet.isLast();
    }

    public boolean last() throws SQLException {
        connection.checkOpen();
        return resultSet.last();
    }

    public void moveToCurrentRow() throws SQLException {
        connection.checkOpen();
        resultSet.moveToCurrentRow();
    }

    /**
     * After this call, the update methods below act on the driver's insert row until
     * moveToCurrentRow is called.
     */
    public void moveToInsertRow() throws SQLException {
        connection.checkOpen();
        resultSet.moveToInsertRow();
    }

    /**
     * This is usually the most frequently called method. On every row step, checkOpen runs before
     * the driver advances.
     */
    public boolean next() throws SQLException {
        connection.checkOpen();
        return resultSet.next();
    }

    public boolean previous() throws SQLException {
        connection.checkOpen();
        return resultSet.previous();
    }

    public void refreshRow() throws SQLException {
        connection.checkOpen();
        resultSet.refreshRow();
    }

    /**
     * The row offset, for example minus 2 to move back two rows, is applied by the driver. The
     * wrapper does no bounds checking.
     */
    public boolean relative(int rows) throws SQLException {
        connection.checkOpen();
        return resultSet.relative(rows);
    }

    public boolean rowDeleted() throws SQLException {
        connection.checkOpen();
        return resultSet.rowDeleted();
    }

    public boolean rowInserted() throws SQLException {
        connection.checkOpen();
        return resultSet.rowInserted();
    }

    public boolean rowUpdated() throws SQLException {
        connection.checkOpen();
        return resultSet.rowUpdated();
    }

    /**
     * @param direction
     *            the suggested fetch direction
     */
    public void setFetchDirection(int direction) throws SQLException {
        // The direction is passed straight through. Any rejection for the result set type comes
        // from the driver.
        connection.checkOpen();
        resultSet.setFetchDirection(direction);
    }

    /**
     * This changes only the driver result set's fetch size, not the statement's.
     */
    public void setFetchSize(int rows) throws SQLException {
        connection.checkOpen();
        resultSet.setFetchSize(rows);
    }

    /**
     * The int length form forwards to the driver's int overload. The long forms further down
     * forward to the driver's long overloads separately.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        connection.checkOpen();
        resultSet.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        connection.checkOpen();
        resultSet.updateAsciiStream(columnLabel, x, length);
    }

    /**
     * Update methods only change the driver's current or insert row. Nothing is sent to the
     * database until updateRow or insertRow is called.
     */
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBigDecimal(columnIndex, x);
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBigDecimal(columnLabel, x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        connection.checkOpen();
        resultSet.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        connection.checkOpen();
        resultSet.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBoolean(columnIndex, x);
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBoolean(columnLabel, x);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        connection.checkOpen();
        resultSet.updateByte(columnLabel, x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        connection.checkOpen();
        resultSet.updateByte(columnIndex, x);
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBytes(columnLabel, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBytes(columnIndex, x);
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        connection.checkOpen();
        resultSet.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        connection.checkOpen();
        resultSet.updateCharacterStream(columnIndex, x, length);
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        connection.checkOpen();
        resultSet.updateDate(columnLabel, x);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        connection.checkOpen();
        resultSet.updateDate(columnIndex, x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        connection.checkOpen();
        resultSet.updateDouble(columnIndex, x);
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        connection.checkOpen();
        resultSet.updateDouble(columnLabel, x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        connection.checkOpen();
        resultSet.updateFloat(columnIndex, x);
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        connection.checkOpen();
        resultSet.updateFloat(columnLabel, x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        connection.checkOpen();
        resultSet.updateInt(columnIndex, x);
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        connection.checkOpen();
        resultSet.updateInt(columnLabel, x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        connection.checkOpen();
        resultSet.updateLong(columnIndex, x);
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        connection.checkOpen();
        resultSet.updateLong(columnLabel, x);
    }

    public void updateNull(String columnLabel) throws SQLException {
        connection.checkOpen();
        resultSet.updateNull(columnLabel);
    }

    public void updateNull(int columnIndex) throws SQLException {
        connection.checkOpen();
        resultSet.updateNull(columnIndex);
    }

    /**
     * scaleOrLength goes to the driver unchanged, and the driver decides whether it means decimal
     * scale or stream length for the object's type.
     */
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        connection.checkOpen();
        resultSet.updateObject(columnIndex, x, scaleOrLength);
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        connection.checkOpen();
        resultSet.updateObject(columnLabel, x);
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        connection.checkOpen();
        resultSet.updateObject(columnLabel, x, scaleOrLength);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        connection.checkOpen();
        resultSet.updateObject(columnIndex, x);
    }

    /**
     * Unlike PoolStatement's execute methods, this does not set inUse, extend the access time or
     * call handleError. An SQLException thrown here goes straight back to the caller.
     */
    public void updateRow() throws SQLException {
        connection.checkOpen();
        resultSet.updateRow();
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        connection.checkOpen();
        resultSet.updateShort(columnIndex, x);
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        connection.checkOpen();
        resultSet.updateShort(columnLabel, x);
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        connection.checkOpen();
        resultSet.updateString(columnLabel, x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        connection.checkOpen();
        resultSet.updateString(columnIndex, x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        connection.checkOpen();
        resultSet.updateTime(columnIndex, x);
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        connection.checkOpen();
        resultSet.updateTime(columnLabel, x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        connection.checkOpen();
        resultSet.updateTimestamp(columnIndex, x);
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        connection.checkOpen();
        resultSet.updateTimestamp(columnLabel, x);
    }

    /**
     * This reflects the last getter call that reached the driver. A getter that failed at
     * checkOpen never changes it.
     */
    public boolean wasNull() throws SQLException {
        connection.checkOpen();
        return resultSet.wasNull();
    }

    public URL getURL(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getURL(columnIndex);
    }

    public URL getURL(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getURL(columnLabel);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        connection.checkOpen();
        resultSet.updateArray(columnIndex, x);
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        connection.checkOpen();
        resultSet.updateArray(columnLabel, x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        connection.checkOpen();
        resultSet.updateRef(columnIndex, x);
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        connection.checkOpen();
        resultSet.updateRef(columnLabel, x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        connection.checkOpen();
        resultSet.updateClob(columnIndex, x);
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        connection.checkOpen();
        resultSet.updateClob(columnLabel, x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBlob(columnLabel, x);
    }

    /**
     * This reports the driver's holdability, not the resultSetHoldability value cached by
     * PoolStatement.
     */
    public int getHoldability() throws SQLException {
        connection.checkOpen();
        return resultSet.getHoldability();
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getNCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getNCharacterStream(columnLabel);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getNClob(columnIndex);
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getNClob(columnLabel);
    }

    public String getNString(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getNString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getNString(columnLabel);
    }

    /**
     * The target class goes to the driver, which does the conversion. The wrapper adds no type
     * mapping of its own.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        connection.checkOpen();
        return resultSet.getObject(columnIndex, type);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        connection.checkOpen();
        return resultSet.getObject(columnLabel, type);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getRowId(columnIndex);
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getRowId(columnLabel);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        connection.checkOpen();
        return resultSet.getSQLXML(columnIndex);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        connection.checkOpen();
        return resultSet.getSQLXML(columnLabel);
    }

    /**
     * checkOpen runs first, so whenever it throws, the driver's closed state is not reported at
     * all.
     */
    public boolean isClosed() throws SQLException {
        connection.checkOpen();
        return resultSet.isClosed();
    }

    /**
     * The stream is consumed by the driver, possibly only later when updateRow or insertRow runs;
     * the wrapper does not read it.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        connection.checkOpen();
        resultSet.updateAsciiStream(columnIndex, x);
    }

    /**
     * The long length goes to the driver's long overload. The int overload above is a separate
     * forward.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        connection.checkOpen();
        resultSet.updateAsciiStream(columnLabel, x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateAsciiStream(columnLabel, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBinaryStream(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBinaryStream(columnLabel, x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateBinaryStream(columnLabel, x, length);
    }

    /**
     * Here the Blob content comes from a stream the driver reads. The wrapper neither buffers nor
     * measures it.
     */
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBlob(columnIndex, x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateBlob(columnIndex, x, length);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        connection.checkOpen();
        resultSet.updateBlob(columnLabel, x);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateBlob(columnLabel, x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateCharacterStream(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateCharacterStream(columnLabel, x);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateCharacterStream(columnLabel, x, length);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateClob(columnIndex, x);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateClob(columnIndex, x, length);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateClob(columnLabel, x);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateClob(columnLabel, x, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNCharacterStream(columnLabel, x);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateNCharacterStream(columnLabel, x, length);
    }

    /**
     * The Reader passes to the driver unchanged, and any reading of it happens inside the driver.
     */
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNClob(columnIndex, x);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateNClob(columnIndex, x, length);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNClob(columnLabel, x);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        connection.checkOpen();
        resultSet.updateNClob(columnLabel, x, length);
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNClob(columnLabel, x);
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNString(columnIndex, x);
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        connection.checkOpen();
        resultSet.updateNString(columnLabel, x);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        connection.checkOpen();
        resultSet.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        connection.checkOpen();
        resultSet.updateRowId(columnLabel, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        connection.checkOpen();
        resultSet.updateSQLXML(columnIndex, x);
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        connection.checkOpen();
        resultSet.updateSQLXML(columnLabel, x);
    }

    /**
     * For example, unwrap(ResultSet.class) returns this wrapper, because it already implements
     * ResultSet. Only an interface the wrapper does not implement is looked up on the driver, so
     * to reach the raw driver result set, read the public resultSet field.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        connection.checkOpen();
        return iface.isInstance(this) ? iface.cast(this) : resultSet.unwrap(iface);
    }

    /**
     * This checks in the same order as unwrap, so it returns true for exactly the types unwrap
     * would resolve without an exception.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        connection.checkOpen();
        return iface.isInstance(this) || resultSet.isWrapperFor(iface);
    }
}
