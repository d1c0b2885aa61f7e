package com.inet.pool;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * PoolManager manages all connection pools to the
 * underlying DataSources.
 * This class provides methods for query information of the pool.
 * 
 * A failover for the connection pool is also provided by this class.
 */
public class PoolManager {
    
    /**
     * Default manager; dispose does nothing for it.
     */
    private final static PoolManager instance = new PoolManager ();
    /**
     * Static, so setting these on any PoolManager changes them for all instances.
     */
    static int failoverCount = 5;
    static int failoverTimeout = 60;
    /**
     * dataSources and pools are parallel: dataSources[i] is the key of pools[i]. Add and remove
     * them together under this manager's lock.
     */
    private Vector dataSources = new Vector ();
    
    Vector pools = new Vector ();
    int maxIdleTime = 600;
    /**
     * In milliseconds: 600000 is 600 s.
     */
    long inactiveTimeoutMs = 600000;
    /**
     * 0 means no limit.
     */
    private int maxPoolSize = 0;
    private long loginTimeoutMs = 10000;
    private int initialPoolSize = 0;
    private static final Class[]  emptyClassArray     = new Class[ 0 ];
    private static final Object[] emptyObjectArray    = new Object[ 0 ];
    /**
     * Parameter types for the reflective getProperty(String) lookup in readIntProperty.
     */
    private static final Class[]  stringParamTypes    = new Class[ ] { String.class };
    private static final String[] initialPoolSizeProps= new String[]{ "initialPoolSize" };
    private static final String[] maxPoolSizeProps    = new String[]{ "maxPoolSize" };
    private static final String[] loginTimeoutProps   = new String[]{ "loginTimeout" };
    /**
     * Null marks a disposed manager; acquireConnection then refuses every request.
     */
    PoolCleaner lifecycle = new PoolCleaner (this);
    
    /**
     * Returns a connection from the pool of the DataSource, that is
     * bound to name.
     * <br>
     * This is a convenience method to
     * getConnection (new InitialContext ().lookup (name)).
     * 
     * @param name the JNDI name of the DataSource
     * @return the connection from the connection pool
     * @exception java.sql.SQLException
     * @see PoolManager#getConnection
     */
    public java.sql.Connection getConnection (String name) throws java.sql.SQLException {
        try {
            javax.naming.Context ctx = new InitialContext ();
            Object inst = ctx.lookup (name);
            return acquireConnection (inst);
        } catch (Exception ne) {
            throw PoolException.wrap (ne);
        }
    }
    
    /**
     * Returns a from this connection pool manager managed Connection.
     * 
     * @param ds the data source from that a connection is requested
     * @return the connection from the connection pool
     * @exception java.sql.SQLException
     */
    public java.sql.Connection getConnection (XADataSource ds) throws java.sql.SQLException {
        return acquireConnection (ds);
    }
    
    /**
     * Returns a from this connection pool manager managed Connection.
     * 
     * @param ds the data source from that a connection is requested
     * @return the connection from the connection pool
     * @exception java.sql.SQLException
     */
    public java.sql.Connection getConnection (ConnectionPoolDataSource ds) throws java.sql.SQLException {
        return acquireConnection (ds);
    }
    
    /**
     * Returns a from this connection pool manager managed Connection.
     * 
     * @param ds the data source from that a connection is requested
     * @return the connection from the connection pool
     * @exception java.sql.SQLException
     */
    public java.sql.Connection getConnection (DataSource ds) throws java.sql.SQLException {
        return acquireConnection (ds);
    }
    
    /*
     * Returns a connection to the managed connection pool from the connection manager.
     */
    Connection acquireConnection (Object ds) throws java.sql.SQLException {
        PoolEntry entry;
        Connection con;
        boolean newPool = false;
        ConnectionPool pool = null;
        if (lifecycle == null) {
            throw new SQLException ("PoolManager was dispose.");
        }
        // A plain DataSource is not pooled. The call only locks on the data source object itself.
        if (! (ds instanceof ConnectionPoolDataSource || ds instanceof XADataSource)) {
            synchronized (ds) {
                return ((DataSource)ds).getConnection ();
            }
        }
        synchronized (this) {
            // indexOf compares with equals, so equal data source objects share one pool.
            int ix = dataSources.indexOf (ds);
            if (ix >= 0) pool = (ConnectionPool)pools.elementAt (ix);
            // create the pool of this data source, if there is none
            if (pool == null) {
                pool = new ConnectionPool (ds);
                dataSources.addElement (ds);
                pools.addElement (pool);
                newPool = true;
            }
        }
        // Runs outside the manager lock, and only for the call that created the pool.
        if (newPool) startInitialFilling (ds, pool);
        // Skipped while other threads wait on this pool, so a released connection goes to a waiter
        // rather than a newcomer.
        if (pool.waitingCount <= 0) {
            //if there is no other local thread waiting
            // get the first connection in the pool
            if ((con = takeFreeConnection (pool)) != null) return con;
        }
        
        // create a new entry for the pool
        entry = new PoolEntry (pool, ds);
        
        // check the limit of the pool
        int max  = readIntProperty (ds, "getMaxPoolSize", maxPoolSizeProps, maxPoolSize);
        // check the login timeout of the pool
        long timeout = readIntProperty (ds, "getLoginTimeout", loginTimeoutProps, 0)*1000L;
        // loginTimeout is in seconds; 30 becomes 30000 ms. An unset or 0 value falls back to
        // loginTimeoutMs. If that is also 0, the wait below has no bound.
        if (timeout <= 0) timeout = loginTimeoutMs;
        
        synchronized (pool) {
            if (max != 0 && max <= pool.allEntries.size ()) {
                long start = System.currentTimeMillis ();
                // wait until a connection is released
                for (long now = 0; now < timeout || timeout == 0; now = System.currentTimeMillis () - start) {
                    if (max == 0 || max > pool.allEntries.size ()) break;
                    try {
                        pool.waitingCount++;
                        // Waits only for the remaining time. With timeout 10000 and 4000 ms gone,
                        // it waits 6000 ms.
                        pool.wait (timeout <= 0 ? 0 : timeout - now);
                    } catch (InterruptedException intr) {
                        throw PoolException.wrap (intr);
                    } finally{pool.waitingCount--;}
                    
                    if ((con = takeFreeConnection (pool)) != null) return con;
                }
                // The pool is still full after the wait, so this fails with SQLState S1T00.
                if (max <= pool.allEntries.size ()) throw new SQLException ("[Pool Manager]" +
                        "A timeout occured while trying to login. Use PoolManager.setLoginTimeout() or DataSource.setLoginTimeout() to increase the timeout " +
                        "or check your server. The timeout is currently set to " + (timeout / 1000) + " s.", "S1T00");
            }
            // The entry is counted before it opens, so concurrent callers see the slot as taken.
            // It is removed again if opening fails.
            pool.allEntries.addElement (entry);
            // limit the count of connections that are opened at the same time
            while (pool.creating > 50) {
                if ((con = takeFreeConnection (pool)) != null) {
                    pool.allEntries.remove (entry);
                    return con;
                }
                // An interrupt is ignored here; wait releases the pool lock during each 1 ms poll.
                try{pool.wait (1);} catch (InterruptedException intr){}
            }
            pool.creating++;
        }
        try {
            // Opened outside the pool lock, so a slow login does not block other callers of this
            // pool.
            entry.open ();    // open the connection
            DriverManager.println ("Count of connections in pool: " + pool.allEntries.size ());
            return entry.pooledConnection.getConnection ();
        } catch (SQLException sqlex) {
            pool.allEntries.remove (entry);
            throw sqlex;
        } finally {
            // Runs on success and on failure, so creating always returns to its earlier value.
            synchronized (pool) {
                pool.creating--;
            }
        }
    }
    
    /*
     * Returns a free connection from the connection pool. This checks
     * also the validation of the connection.
     */
    private Connection takeFreeConnection (ConnectionPool pool) throws SQLException {
        // Takes entries from the head of freeConnections until one yields an open connection.
        // Returns null once the free list is empty.
        PoolEntry entry;
        while (true) {
            try {
                // remove(0) on an empty Vector throws, which serves as the end-of-list signal.
                entry = (PoolEntry)pool.freeConnections.remove (0);
            } catch (ArrayIndexOutOfBoundsException e) {
                break;
            }
            entry.lastUsed = System.currentTimeMillis ();
            if (entry.pooledConnection == null) {
                pool.allEntries.remove (entry);
                continue;
            }
            try {
                Connection con = entry.pooledConnection.getConnection ();
                if (con.isClosed ()) {
                    DriverManager.println ("A corrupt connection is removed from pool.");
                    // A failing discard is ignored; the entry leaves the pool either way.
                    try{entry.discard ();}catch (Throwable ex){}
                    pool.allEntries.remove (entry);
                    con = null;
                    continue;
                }
                pool.onConnectionTaken ();
                return con;
            } catch (Exception e1) {
                // Any other failure discards the entry, and the loop goes on to the next free one.
                entry.discard ();
                pool.allEntries.remove (entry);
            }
        }
        return null;
    }
    
    /**
     * Closes all connections from all connection pools.
     */
    public void closeAll () {
        ConnectionPool pool;
        PoolEntry entry;
        while (true){
            // Each pool is unlinked under the manager lock, removing index 0 from both parallel
            // vectors. Connections are discarded outside the lock, so slow closes do not block
            // other callers.
            synchronized (this) {
                if (pools.size () == 0) break;
                pool = (ConnectionPool)pools.remove (0);
                dataSources.remove (0);
            }
            
            while (true) {
                entry = null;
                synchronized (this) {
                    if (pool.allEntries.size () == 0) break;
                    entry = (PoolEntry)pool.allEntries.remove (0);
                    pool.freeConnections.remove (entry);
                }
                entry.discard ();
            }
            // Leaves both lists of the dropped pool empty.
            pool.allEntries.removeAllElements ();
            pool.freeConnections.removeAllElements ();
        }
    }
    
    /**
     * Disposes this PoolManager and closes all its connections.
     * The default PoolManager is never disposed.
     */
    public void dispose () {
        if (this == instance) return;
        // Cleared before closing, so new requests fail while connections are being discarded.
        lifecycle = null;
        closeAll ();
    }
    
    /**
     * Closes a DataBase Connection, that is fetched by that PoolManager.
     * For a pool connection a connection error is reported to its pooled
     * connection before it is closed.
     * 
     * @param con opened Connection from that PoolManager
     * @exception java.sql.SQLException
     * @see Connection#close
     */
    public void closeConnection (Connection con) throws java.sql.SQLException {
        // Listeners receive connectionErrorOccurred, with a null exception, before the connection
        // is closed.
        if (con instanceof PooledConnection2) ((PooledConnection2)con).pool.fireConnectionErrorOccurred (null);
        con.close ();
    }
    
    /**
     * Returns the number of all connections, no matter if are used or free.
     * @return the number of all connections, no matter if are used or free
     */
    public int getConnectionCount () {
        int count = 0;
        // Works on a snapshot and reads the sizes without a lock, so totals may be briefly
        // inconsistent under concurrent use.
        Object v[] = pools.toArray ();
        for (int i = 0; i < v.length; i++) {
            count += ((ConnectionPool)v[i]).allEntries.size ();
        }
        return count;
    }
    
    /**
     * Returns the number of connections for a DataSource, no matter if are used or free.
     * @return the number of all connections, no matter if are used or free
     */
    public int getConnectionCount (Object dataSource) {
        int count = 0;
        // Only ConnectionPoolDataSource and XADataSource keys have a pool; any other object yields 0.
        if (dataSource instanceof ConnectionPoolDataSource || dataSource instanceof XADataSource) {
            ConnectionPool pool = null;
            synchronized (this) {
                int ix = dataSources.indexOf (dataSource);
                if (ix >= 0) pool = (ConnectionPool)pools.elementAt (ix);
            }
            if (pool == null) return 0;
            count += pool.allEntries.size ();
        }
        return count;
    }
    
    /**
     * Returns the number of all free connections.
     * @return the number of all free connections
     */
    public int getFreeConnectionCount () {
        int count = 0;
        Object v[] = pools.toArray ();
        for (int i = 0; i < v.length; i++) {
            count += ((ConnectionPool)v[i]).freeConnections.size ();
        }
        return count;
    }
    
    /**
     * Returns the number of all free connections for a DataSource.
     * @return the number of all free connections
     */
    public int getFreeConnectionCount (Object dataSource) {
        int count = 0;
        if (dataSource instanceof ConnectionPoolDataSource || dataSource instanceof XADataSource) {
            ConnectionPool pool = null;
            synchronized (this) {
                int ix = dataSources.indexOf (dataSource);
                if (ix >= 0) pool = (ConnectionPool)pools.elementAt (ix);
            }
            if (pool == null) return 0;
            count += pool.freeConnections.size ();
        }
        return count;
    }
    
    /**
     * Returns the number of all used connections.
     * @return the number of all used connections
     */
    public int getUsedConnectionCount () {
        int count = 0;
        ConnectionPool pool = null;
        Object v[] = pools.toArray ();
        for (int i = 0; i < v.length; i++) {
            pool = (ConnectionPool)v[i];
            // Used means all entries minus free ones: 8 entries with 3 free gives 5.
            count += pool.allEntries.size ()-pool.freeConnections.size ();
        }
        return count;
    }
    
    /**
     * Returns the number of all used connections for a DataSource.
     * @return the number of all used connections
     */
    public int getUsedConnectionCount (Object dataSource) {
        if (dataSource instanceof ConnectionPoolDataSource || dataSource instanceof XADataSource) {
            ConnectionPool pool = null;
            synchronized (this) {
                int ix = dataSources.indexOf (dataSource);
                if (ix >= 0) pool = (ConnectionPool)pools.elementAt (ix);
            }
            if (pool == null) return 0;
            return pool.allEntries.size ()-pool.freeConnections.size ();
        }
        return 0;
    }
    
    /**
     * Sets the pool timeout in seconds.
     * Same as setMaxIdleTime.
     *
     * @param seconds the pool timeout in seconds
     * @see #getPoolTimeout
     * @see #setMaxIdleTime
     */
    public synchronized void setPoolTimeout (int seconds) {
        setMaxIdleTime (seconds);
    }
    
    /**
     * Returns the pool timeout in seconds.
     * Same as getMaxIdleTime.
     * @return the pool timeout in seconds
     * @see #setPoolTimeout
     * @see #getMaxIdleTime
     */
    public int getPoolTimeout () {
        return maxIdleTime;
    }
    
    /**
     * Sets the maximum idle time of a connection in seconds, before it is
     * removed from pool.
     * @param seconds the maximum idle time of a connection
     * @see #getMaxIdleTime
     */
    public void setMaxIdleTime (int seconds) {
        // 0 is accepted.
        if (seconds < 0) throw new IllegalArgumentException ("[Pool Manager]Negative timeout value");
        maxIdleTime = seconds;
    }
    
    /**
     * Returns the maximum idle time of a connection in seconds.
     * @return the maximum idle time of a connection
     * @see #setMaxIdleTime
     */
    public int getMaxIdleTime () {
        return maxIdleTime;
    }
    
    /**
     * Sets the inactive timeout in seconds.
     *
     * @param seconds the inactive timeout in seconds
     * @see #getInactiveTimeout
     */
    public synchronized void setInactiveTimeout (int seconds) {
        if (seconds < 0) throw new IllegalArgumentException ("[Pool Manager]Negative timeout value");
        // The long cast avoids int overflow: 600 becomes 600000 ms.
        inactiveTimeoutMs = (long)seconds*1000;
    }
    
    /**
     * Returns the inactive timeout in seconds.
     * @return the inactive timeout in seconds
     * @see #setInactiveTimeout
     */
    public int getInactiveTimeout () {
        // Truncates to whole seconds.
        return (int)(inactiveTimeoutMs/1000);
    }
    
    /**
     * Sets the limit of all connection to the DataSource.
     * Same as setMaxPoolSize.
     *
     * @param max the limits the count of connections
     * @see #setMaxPoolSize
     */
    public void setMaxConnectionCount (int max) {
        setMaxPoolSize (max);
    }
    
    /**
     * Returns the limit of all connection to the DataSource.
     * Same as getMaxPoolSize.
     * @return the limit of all connection to the DataSource
     * @see #getMaxPoolSize
     */
    public int getMaxConnectionCount () {
        return maxPoolSize;
    }
    
    /**
     * Sets the limit of all connection to the DataSource.
     * The default limit of connections is 0, that means no limit.
     *
     * @param max the limits the count of connections
     */
    public void setMaxPoolSize (int max) {
        if (max < 0) throw new IllegalArgumentException ("[Pool Manager]Negative maximum connection count value");
        maxPoolSize = max;
    }
    
    /**
     * Returns the limit of all connection to the DataSource.
     * @return the limit of all connection to the DataSource
     */
    public int getMaxPoolSize () {
        return maxPoolSize;
    }
    
    /**
     * Sets the login timeout of a DataSource.
     * Up to the login timeout time it is tried to aquire a connection
     * from the pool or to create a new opened Connection.
     * The default timeout of 10s can be raised or lowered by using this methode.
     * @param seconds timeout to open a new connection
     * @see javax.sql.DataSource#getLoginTimeout
     * @see javax.sql.DataSource#setLoginTimeout
     * @see java.sql.DriverManager#getLoginTimeout
     * @see java.sql.DriverManager#setLoginTimeout
     */
    public void setLoginTimeout (int seconds) {
        if (seconds < 0) throw new IllegalArgumentException ("[Pool Manager]Negative login timeout value");
        // 0 is accepted. A caller blocked at the pool limit then waits without bound unless the
        // data source sets its own timeout.
        loginTimeoutMs = (long)seconds*1000;
    }
    
    /**
     * Returns the login timeout of a DataSource.
     * @return the login timeout of a DataSource
     * @see #setLoginTimeout
     */
    public int getLoginTimeout () {
        return (int)(loginTimeoutMs/1000);
    }
    
    /**
     * Returns the default PoolManager.
     * @return the default PoolManager
     */
    public static PoolManager getDefault () {
        return instance;
    }
    
    /**
     * Sets the initialize pool size.
     * If this size is greater than zero, a thread is begun, that opens
     * initialPoolSize connections to the underlying DataSource.
     * @param value the pool size
     * @see #getInitialPoolSize
     */
    public void setInitialPoolSize (int value) {
        // Not validated; a value of 0 or less starts no filler. The value is read only when a pool
        // is first created, so changes affect only later pools.
        initialPoolSize = value;
    }
    
    /**
     * Returns the initialize pool size.
     * @return the initialize pool size
     * @see #setInitialPoolSize
     */
    public int getInitialPoolSize () {
        return initialPoolSize;
    }
    
    /**
     * Starts a thread that fills the pool, if an initial pool size is set.
     * @param ds the DataSource
     * @param pool the new pool of the DataSource
     */
    private void startInitialFilling (Object ds, ConnectionPool pool) {
        int poolSize  = readIntProperty (ds, "getInitialPoolSize", initialPoolSizeProps, initialPoolSize);
        if (poolSize > 0) {
            new Thread (new InitialPoolFiller (Thread.MIN_PRIORITY, ds, pool, poolSize, this)).start ();
        }
    }
    
    /**
     * Reads the property from set propertie or method of the DataSource ds.
     *
     * @param ds the DataSource
     * @param methodName the name of the method to read
     * @param property the arguments for getProperty, the name of the property
     * @param dflt the default value
     * @return the value of the property or default value
     */
    int readIntProperty (Object ds, String methodName, Object[] property, int dflt) {
        // The lookup order is getProperty(name), then the getter method, then dflt. The getter is
        // tried only if getProperty is missing, throws, or returns a non-number. A null from
        // getProperty keeps dflt and skips the getter.
        int value = dflt;
        Object temp;
        try {
            temp = ds.getClass ().getMethod ("getProperty", stringParamTypes).invoke (ds, property);
            if (temp != null) value = Integer.parseInt(temp.toString());
        } catch (Throwable t) {
            try {
                Method method = ds.getClass ().getMethod (methodName, emptyClassArray);
                value = ((Number)method.invoke (ds, emptyObjectArray)).intValue ();
            } catch (Throwable t1) {
            }
        }
        return value;
    }
    
    /**
     * Execution of a failover to a DB Cluster.<br>
     * This method fetches a connection from ds and calls runnable.run(Connection c)
     * in a transaction. If the run fails and the connection was closed, it is tried
     * again with a new connection, up to the failover count.
     *
     * @param ds  the ConnectionPoolDataSource from which a new connection is requested
     * @param runnable executed by this method with the new connection
     * @exception SQLException if the runnable fails
     */
    public void executeFailover (ConnectionPoolDataSource ds, FailoverRunnable runnable) throws SQLException {
        Connection c;
        Throwable err = null;
        // Another try happens only when run failed and the connection is closed; otherwise the
        // loop ends after one try. With failoverCount 0 or less nothing runs and the method
        // returns normally.
        for (int i = 0; i < failoverCount; i++) {
            c = getConnectionWithRetry (ds);
            try {
                c.setAutoCommit (false);
                runnable.run (c);
                // As JDBC defines, switching back to auto-commit commits the work done by run.
                c.setAutoCommit  (true);
                err = null;
            } catch (Throwable t) {
                err = t;
                try {
                    if (!c.isClosed ()) {
                        c.rollback ();
                        c.setAutoCommit  (true);
                    } else continue;
                } catch (Exception e) {}
            } finally {
                try {c.close ();} catch (Exception e) {}
            }
            break;
        }
        if (err != null) {
            // SQLException and Error are rethrown unchanged. Any other Throwable is logged and
            // replaced by a new SQLException with SQLState S1000, without its cause.
            if (err instanceof SQLException) throw (SQLException)err;
            if (err instanceof Error) throw (Error)err;
            PrintWriter out = DriverManager.getLogWriter ();
            if (out != null) err.printStackTrace (out);
            throw new SQLException (err.getMessage (), "S1000");
        }
    }
    
    /**
     * Set the count of tries to execute a failover during the session failover.
     * Type: integer<br>
     * Default: 5
     *
     * @param count the count of tries to execute a failover during the session failover
     */
    public void setFailoverCount (int count) {
        failoverCount = count;
    }
    
    /**
     * Returns the count of failover tries.
     * @return the count of failover tries
     */
    public int getFailoverCount () {
        return failoverCount;
    }

    
    /**
     * This property sets the timeout of each failover tries in seconds.
     * Within this time it is retried to get a connection for the failover.
     * Type: integer<br>
     * Default: 60
     *
     * @param timeout the timeout of each failover tries in seconds
     */
    public void setFailoverTimeout (int timeout) {
        failoverTimeout = timeout;
    }
    
    /**
     * Returns the timeout of the failover process in seconds.
     * @return the timeout of the failover process in seconds
     */
    public int getFailoverTimeout () {
        return failoverTimeout;
    }
    
    /**
     * Adds an Event Listener for a failover process.
     */
    public static void addFailoverListener (FailoverListener li, Connection con) throws SQLException {
        // Only connections implementing TAFConnection are accepted; any other connection raises
        // PoolException.
        TAFConnection p;
        try {
            p = (TAFConnection)con;
        } catch (ClassCastException e) {
            throw new PoolException ("The Connection is not a Connection received from inet PoolDriver.("+con+')', e);
        }
        p.addFailoverListener (li);
    }
    
    /**
     * Removes an Event Listener of a failover process.
     */
    public static void removeFailoverListener (FailoverListener li, Connection con) throws SQLException {
        TAFConnection p;
        try {
            p = (TAFConnection)con;
        } catch (ClassCastException e) {
            throw new PoolException ("The Connection is not a Connection received from inet PoolDriver.("+con+')', e);
        }
        p.removeFailoverListener (li);
    }
    
    /**
     * Returns all registered FailoverListener.
     */
    public FailoverListener[] getFailoverListener (Connection con) throws SQLException {
        TAFConnection p;
        try {
            p = (TAFConnection)con;
        } catch (ClassCastException e) {
            throw new PoolException ("The Connection is not a Connection received from inet PoolDriver.("+con+')', e);
        }
        return p.getFailoverListener ();
    }
    
    /**
     * Removes all registered FailoverListener.
     */
    public void removeAllFailoverListener (Connection con) throws SQLException {
        TAFConnection p;
        try {
            p = (TAFConnection)con;
        } catch (ClassCastException e) {
            throw new PoolException ("The Connection is not a Connection received from inet PoolDriver.("+con+')', e);
        }
        p.removeAllFailoverListener ();
    }
    
    /*
     * Retries to get a connection every second until the failover timeout is reached.
     */
    private Connection getConnectionWithRetry (ConnectionPoolDataSource ds) throws SQLException {
        // The timeout is in seconds: 60 gives an end 60000 ms from now.
        long end = System.currentTimeMillis ()+failoverTimeout*1000;
        SQLException err;
        // At least one try is made even when failoverTimeout is 0 or less. After each failure it
        // sleeps 1 s, and once time runs out it rethrows the last error.
        do {
            try {
                return getConnection(ds);
            } catch (SQLException ex) {
                err = ex;
                try {Thread.sleep (1000L);} catch (Exception e) {}
            }
        } while(end > System.currentTimeMillis ());
        throw err;
    }
}
