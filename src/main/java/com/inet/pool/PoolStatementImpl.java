package com.inet.pool;

import java.sql.Statement;

/**
 * The JDBC3 statement type returned by Pool3Factory; adds nothing to PoolStatement.
 */
class PoolStatementImpl extends PoolStatement {

    /**
     * This only passes its arguments to the super constructor.
     */
    PoolStatementImpl(PooledConnection2 connection, Statement delegate) {
        super(connection, delegate);
    }
}
