/*
 * Subclass of PooledDatabaseMetaData that only forwards the connection and driver metadata to its
 * parent constructor.
 */
package com.inet.pool;

import java.sql.DatabaseMetaData;

@SuppressWarnings("javadoc")
public class PoolDatabaseMetaData extends PooledDatabaseMetaData {

    public PoolDatabaseMetaData(PooledConnection2 connection, DatabaseMetaData metaData) {
        super(connection, metaData);
    }

}
