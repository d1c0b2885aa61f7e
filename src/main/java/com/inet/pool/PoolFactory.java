package com.inet.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * 
 * Factory Object to create the real JDBC Objects, like Connection, etc.
 * 
 */
public interface PoolFactory {
    
    /**
     * Builds the pool wrapper objects. PoolDriver.factory holds the implementation in use, chosen
     * once when PoolDriver is loaded, and every wrapper is handed the PooledConnection2 it belongs
     * to.
     */
    public ManagedPooledConnection createPooledConn(Connection con, Properties pr, Driver dr);
    
    public PooledConnection2 createPConnection(Connection con, ManagedPooledConnection pooledConnection, String poolurl) throws SQLException;
    
    public StatementWrapper createPCallableStatement(PooledConnection2 pcon, CallableStatement parent, String sql);
    
    public PoolPreparedStatement createPoolPreparedStatement(PooledConnection2 pcon, PreparedStatement ps, String sql);
    
    public PoolStatement createPoolStatement(PooledConnection2 pcon, Statement parent);
    
    /**
     * The spelling of this name is part of the contract; implementations must match it exactly.
     */
    public PoolResultSet createPoolResulTset(PooledConnection2 pcon, PoolStatement statement, ResultSet rs);
    
    public PoolResultSetMetaData createPoolResultSetMetaData(PooledConnection2 pcon, ResultSetMetaData metaData);
    
    public PooledDatabaseMetaData createPoolDatabaseMetaData(PooledConnection2 pcon, DatabaseMetaData dmd);

}
