package com.inet.pool;

import java.sql.PreparedStatement;

/**
 * The JDBC3 prepared statement type returned by Pool3Factory; adds nothing to PoolPreparedStatement.
 */
class PoolPreparedStatementImpl extends PoolPreparedStatement {

    /**
     * This only passes its arguments to the super constructor.
     */
    PoolPreparedStatementImpl(PooledConnection2 connection, PreparedStatement delegate, String sql) {
        super(connection, delegate, sql);
    }
}
