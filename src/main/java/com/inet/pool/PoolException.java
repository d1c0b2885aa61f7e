package com.inet.pool;

import java.sql.SQLException;

/**
 * SQLException of the pool that carries the exception it was caused by.
 */
public class PoolException extends SQLException {

    public PoolException( String reason, Throwable cause){
        super( reason, cause);
    }

    /**
     * Returns t itself if it is an SQLException, else a PoolException caused by t.
     */
    static SQLException wrap( Throwable t){
        // An SQLException is passed on unwrapped, so it never gets wrapped twice.
        if( t instanceof SQLException){
            return (SQLException)t;
        }
        // The message is t.toString(), which holds the cause's class name and message.
        return new PoolException( t.toString(), t);
    }
}
