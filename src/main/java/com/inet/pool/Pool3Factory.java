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
 * Fallback PoolFactory, creates JDBC3 Objects
 */
class Pool3Factory implements PoolFactory {
    
    /**
     * Fallback used by PoolDriver when Pool4Factory cannot be loaded. Each method wraps the given
     * JDBC object in its JDBC3 pool class and passes the PooledConnection2 it belongs to.
     */
    public ManagedPooledConnection createPooledConn(Connection con, Properties pr, Driver dr) {
        return new PoolConnectionImpl(con, pr, dr);
    }
    
    public PooledConnection2 createPConnection(Connection con, ManagedPooledConnection pooledConnection, String poolurl) throws SQLException {
        return new PoolConnection(con, pooledConnection, poolurl);
    }
    
    public StatementWrapper createPCallableStatement(PooledConnection2 pcon, CallableStatement parent, String sql) {
        return new PoolCallableStatement(pcon, parent, sql);
    }
    
    public PoolPreparedStatement createPoolPreparedStatement(PooledConnection2 pcon, PreparedStatement ps, String sql) {
        return new PoolPreparedStatementImpl(pcon, ps, sql);
    }
    
    public PoolStatement createPoolStatement(PooledConnection2 pcon, Statement parent) {
        return new PoolStatementImpl(pcon, parent);
    }
    
    /**
     * The name must match PoolFactory exactly, including its letter case, or this class no longer
     * implements it.
     */
    public PoolResultSet createPoolResulTset(PooledConnection2 pcon, PoolStatement statement, ResultSet rs) {
        return new PoolResultSet2(pcon, statement, rs);
    }
    
    public PoolResultSetMetaData createPoolResultSetMetaData(PooledConnection2 pcon, ResultSetMetaData metaData) {
        return new PoolResultSetMetaData2(pcon, metaData);
    }
    
    public PooledDatabaseMetaData createPoolDatabaseMetaData(PooledConnection2 pcon, DatabaseMetaData dmd) {
        return new PoolDatabaseMetaData(pcon, dmd);
    }
}
