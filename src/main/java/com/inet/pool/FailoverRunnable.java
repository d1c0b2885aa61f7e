package com.inet.pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * FailoverRunnable is a Runnable, that should executed by using
 * PoolManager.executeFailover(ConnectionPoolDataSource ds, FailoverRunnable run).
 */
public interface FailoverRunnable {
    /**
     * @param c the new failover Connection
     * @exception SQLException an error occurred during the execution of the failover.
     */
    public void run (Connection c) throws SQLException;
}
