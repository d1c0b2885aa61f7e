/*
 * Wraps a driver Statement for a pooled connection. On construction it registers itself in the
 * connection's statements map and caches the delegate's type, concurrency and holdability. Each
 * execute method first extends the connection's access time by the stored query timeout. It then
 * sets inUse for the duration of the driver call, passes any SQLException to handleError before
 * rethrowing it, and wraps query results through PoolDriver.factory. Most other methods run
 * checkOpen and then forward; cancel also marks the connection broken.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

@SuppressWarnings("javadoc")
public abstract class PoolStatement implements Statement {

    PooledConnection2 connection;

    Statement delegate;

    /**
     * These three caches are filled once in the constructor and stay 0 if the driver throws there.
     * The getter methods ask the delegate instead of reading them.
     */
    int resultSetType;

    int resultSetConcurrency;

    int resultSetHoldability;

    /**
     * This starts at 0 and changes only through setQueryTimeout on this wrapper. A timeout already
     * set on the delegate before wrapping is not picked up.
     */
    int queryTimeout;

    PoolStatement(PooledConnection2 connection, Statement delegate) {
        this.connection = connection;
        this.delegate = delegate;
        // The wrapper is added to the connection's map as a key with a null value, before the
        // delegate is queried, so it is registered even if those queries throw.
        connection.statements.put(this, null);
        // An SQLException here is swallowed, so construction never fails, and any field not yet
        // read keeps 0.
        try {
            resultSetType = delegate.getResultSetType();
            resultSetConcurrency = delegate.getResultSetConcurrency();
            resultSetHoldability = delegate.getResultSetHoldability();
        } catch (SQLException e) {
        }
    }

    public void addBatch(String sql) throws SQLException {
        connection.checkOpen();
        delegate.addBatch(sql);
    }

    public void cancel() throws SQLException {
        connection.checkOpen();
        delegate.cancel();
        // markBroken runs only after the driver cancel returns normally. If cancel throws, the
        // connection is not marked.
        connection.markBroken();
    }

    public void clearBatch() throws SQLException {
        connection.checkOpen();
        delegate.clearBatch();
    }

    public void clearWarnings() throws SQLException {
        connection.checkOpen();
        delegate.clearWarnings();
    }

    public void close() throws SQLException {
        // There is no checkOpen here, so a statement can still be closed after its connection has
        // been closed.
        delegate.close();
    }

    public boolean execute(String sql) throws SQLException {
        // This runs before the try and without checkOpen. If it throws, inUse is never set and
        // handleError is not called.
        connection.extendAccessTime(queryTimeout);
        try {
            // inUse stays true only while the driver executes. The finally block sets it back to
            // false on both success and failure.
            connection.inUse = true;
            return delegate.execute(sql);
        } catch (SQLException e) {
            // handleError sees the exception before the caller, and the same exception object is
            // then rethrown unchanged.
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public int[] executeBatch() throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.executeBatch();
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            ResultSet rs = delegate.executeQuery(sql);
            // The driver result set is wrapped with this statement, so getStatement on the result
            // returns this wrapper.
            return PoolDriver.factory.createPoolResulTset(connection, this, rs);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.executeUpdate(sql);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public Connection getConnection() throws SQLException {
        // This returns the pooled connection wrapper without checkOpen, so it works even after the
        // connection is closed.
        return connection;
    }

    public int getFetchDirection() throws SQLException {
        connection.checkOpen();
        return delegate.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        connection.checkOpen();
        return delegate.getFetchSize();
    }

    public int getMaxFieldSize() throws SQLException {
        connection.checkOpen();
        return delegate.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        connection.checkOpen();
        return delegate.getMaxRows();
    }

    public boolean getMoreResults() throws SQLException {
        connection.checkOpen();
        return delegate.getMoreResults();
    }

    public int getQueryTimeout() throws SQLException {
        connection.checkOpen();
        return delegate.getQueryTimeout();
    }

    public ResultSet getResultSet() throws SQLException {
        connection.checkOpen();
        ResultSet resultSet = delegate.getResultSet();
        // A null result means the current result is an update count or there are no more results.
        // Only a real result set is wrapped.
        if (resultSet == null) {
            return null;
        }
        return PoolDriver.factory.createPoolResulTset(connection, this, resultSet);
    }

    public int getResultSetConcurrency() throws SQLException {
        connection.checkOpen();
        return delegate.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException {
        connection.checkOpen();
        return delegate.getResultSetType();
    }

    public int getUpdateCount() throws SQLException {
        connection.checkOpen();
        return delegate.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        connection.checkOpen();
        return delegate.getWarnings();
    }

    public void setCursorName(String name) throws SQLException {
        connection.checkOpen();
        delegate.setCursorName(name);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        connection.checkOpen();
        delegate.setEscapeProcessing(enable);
    }

    public void setFetchDirection(int direction) throws SQLException {
        connection.checkOpen();
        delegate.setFetchDirection(direction);
    }

    public void setFetchSize(int rows) throws SQLException {
        connection.checkOpen();
        delegate.setFetchSize(rows);
    }

    public void setMaxFieldSize(int max) throws SQLException {
        connection.checkOpen();
        delegate.setMaxFieldSize(max);
    }

    public void setMaxRows(int max) throws SQLException {
        connection.checkOpen();
        delegate.setMaxRows(max);
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        connection.checkOpen();
        delegate.setQueryTimeout(seconds);
        // This is stored only after the driver accepts the value. If setQueryTimeout throws, the
        // previous timeout is still used for extendAccessTime.
        queryTimeout = seconds;
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.execute(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.execute(sql, columnIndexes);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.execute(sql, columnNames);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.executeUpdate(sql, columnIndexes);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        connection.extendAccessTime(queryTimeout);
        try {
            connection.inUse = true;
            return delegate.executeUpdate(sql, columnNames);
        } catch (SQLException e) {
            connection.handleError(e);
            throw e;
        } finally {
            connection.inUse = false;
        }
    }

    public boolean getMoreResults(int current) throws SQLException {
        connection.checkOpen();
        return delegate.getMoreResults(current);
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        connection.checkOpen();
        // Unlike executeQuery and getResultSet, this returns the driver's result set unwrapped.
        return delegate.getGeneratedKeys();
    }

    public int getResultSetHoldability() throws SQLException {
        connection.checkOpen();
        return delegate.getResultSetHoldability();
    }

    public void closeOnCompletion() throws SQLException {
        connection.checkOpen();
        delegate.closeOnCompletion();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        connection.checkOpen();
        return delegate.isCloseOnCompletion();
    }

    public boolean isClosed() throws SQLException {
        connection.checkOpen();
        return delegate.isClosed();
    }

    public boolean isPoolable() throws SQLException {
        connection.checkOpen();
        return delegate.isPoolable();
    }

    public void setPoolable(boolean poolable) throws SQLException {
        connection.checkOpen();
        delegate.setPoolable(poolable);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        connection.checkOpen();
        // unwrap(Statement.class) returns this wrapper itself, and only other interfaces are
        // looked up on the driver statement.
        return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        connection.checkOpen();
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }
}
