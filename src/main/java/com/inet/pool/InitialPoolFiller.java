package com.inet.pool;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Fills a new pool on its own thread up to the initial pool size with free connections.
 */
class InitialPoolFiller implements Runnable {

    private final int priority;
    private final Object dataSource;
    private final ConnectionPool pool;
    private final int poolSize;
    private final PoolManager manager;

    /**
     * @param priority the priority of the filling thread, Thread.MIN_PRIORITY like the PoolCleaner
     */
    InitialPoolFiller( int priority, Object dataSource, ConnectionPool pool, int poolSize, PoolManager manager){
        this.priority = priority;
        this.dataSource = dataSource;
        this.pool = pool;
        this.poolSize = poolSize;
        this.manager = manager;
    }

    public void run(){
        Thread.currentThread().setPriority( priority);
        // Connections that requests open meanwhile count to the size. It stops when the pool was
        // closed (closeAll, dispose) or a connection can not be opened.
        while( manager.pools.contains( pool)){
            PoolEntry entry = new PoolEntry( pool, dataSource);
            synchronized( pool){
                if( pool.allEntries.size() >= poolSize){
                    return;
                }
                pool.allEntries.addElement( entry);
            }
            try{
                entry.open();
            }catch( SQLException e){
                // Once the reserved slot is given up, the pool holds fewer than poolSize
                // connections, and no further filling is tried.
                pool.allEntries.remove( entry);
                DriverManager.println( "Initial filling of the pool failed: " + e);
                return;
            }
            // The entry becomes free only after it has been opened. The notify wakes one request
            // waiting on the pool for it.
            pool.freeConnections.addElement( entry);
            synchronized( pool){
                pool.notify();
            }
        }
    }
}
