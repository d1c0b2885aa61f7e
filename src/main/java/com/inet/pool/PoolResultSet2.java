package com.inet.pool;

import java.sql.ResultSet;

/**
 *  Internal Class for JDBC3
 */
class PoolResultSet2 extends PoolResultSet {
    
    /**
     * Adds nothing to PoolResultSet; it is the JDBC3 result set type returned by Pool3Factory.
     */
    public PoolResultSet2(PooledConnection2 con, PoolStatement st, ResultSet r) {
        super(con, st, r);
    }

}
