/*
 * Subclass of PoolResultSetMetaData that only passes the connection and driver metadata to its
 * parent constructor.
 */
package com.inet.pool;

import java.sql.ResultSetMetaData;

public class PoolResultSetMetaData2 extends PoolResultSetMetaData {

    PoolResultSetMetaData2(PooledConnection2 connection, ResultSetMetaData resultSetMetaData) {
        super(connection, resultSetMetaData);
    }

}
