/*
 * Pool-facing connection wrapper. Its constructor hands the physical connection, its
 * ManagedPooledConnection and the statement cache key to PooledConnection2.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pool wrapper for a physical connection.
 */
public class PoolConnection extends PooledConnection2{

    public PoolConnection(Connection delegate, ManagedPooledConnection connectionFactory, String statementCacheKey) throws SQLException{
    	super( delegate, connectionFactory, statementCacheKey);
    }
}
