/*
 * Wraps a CallableStatement for a pooled connection. The constructor passes the connection, the
 * delegate and the SQL text unchanged to StatementWrapper.
 */
package com.inet.pool;

import java.sql.CallableStatement;

/**
 * The PoolCallableStatement class.
 *
 */
class PoolCallableStatement extends StatementWrapper{

	PoolCallableStatement( PooledConnection2 connection, CallableStatement delegate, String sql){
        super( connection, delegate, sql);
	}
}
