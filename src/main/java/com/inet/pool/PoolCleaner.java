/*
 * Sweeps the manager's pools on a low-priority daemon thread that the constructor starts. Each
 * pass discards surplus free connections after the idle limit, and discards entries outside the
 * free list once they pass the inactivity timeout. Passes repeat until the manager's lifecycle
 * becomes null. Between passes the thread sleeps a tenth of the shortest positive timeout seen.
 */
package com.inet.pool;

import java.sql.DriverManager;

/**
 * A daemon thread that sweeps the pools and closes idle or inactive connections.
 */
class PoolCleaner implements Runnable{

    private PoolManager manager;
    private static final String[] MAX_IDLE_TIME_NAMES = new String[]{"maxIdleTime"};
    private static final String[] MIN_POOL_SIZE_NAMES = new String[]{"minPoolSize"};

    PoolCleaner(PoolManager manager){
        this.manager = manager;
        // Starting the thread in the constructor means that creating a PoolCleaner is enough to
        // begin sweeping. Failures to set the priority or daemon status are ignored, and the
        // thread still starts.
        Thread t = new Thread( this, "PoolManager");
        try{
            t.setPriority( Thread.MIN_PRIORITY);
        }catch( Exception e){
        }
        try{
            t.setDaemon(true);
        }catch( Exception e){
        };
        t.start();
    }
    
    public void run() {
        try{
            Thread.sleep( 1000);
        }catch( Throwable t){
        }
        Thread.yield();
        // The loop runs until the manager's lifecycle is set to null (dispose).
        while( manager.lifecycle!=null){
            // maxIdleTime is in seconds. sleepTime starts from it and is lowered to the smallest
            // positive per-pool or inactivity timeout.
            long sleepTime = manager.maxIdleTime*1000L;
            long now = System.currentTimeMillis();
            for( int i=0; i<manager.pools.size(); i++){
                ConnectionPool pool = (ConnectionPool)manager.pools.elementAt( i);
                // Each pool's data source may override maxIdleTime. A value of 300 gives a
                // closeTime of 300000 ms.
                long closeTime = manager.readIntProperty( pool.dataSource, "getMaxIdleTime", MAX_IDLE_TIME_NAMES, manager.maxIdleTime)*1000L;
                if( closeTime>0){
                    if( sleepTime<=0 || sleepTime>closeTime){
                        sleepTime = closeTime;
                    }
                    int closeIdx = pool.getCloseIndex( closeTime, now);
                    int minSize = manager.readIntProperty( pool.dataSource, "getMinPoolSize", MIN_POOL_SIZE_NAMES, 0);
                    // Example: with 5 entries, closeIdx 2 and minPoolSize 3, closeIdx becomes 3.
                    // So count is 2, and the first two free entries are discarded.
                    closeIdx = Math.max( closeIdx, minSize);
                    int count = pool.allEntries.size() - closeIdx;
                    for( int j=0; j<count; j++){
                        try{
                            // If the free list runs out before count removals, the exception is
                            // swallowed and that removal is skipped. A count of zero or less runs
                            // no removals.
                            PoolEntry entry = (PoolEntry)pool.freeConnections.remove( 0);
                            entry.discard();
                        }catch( ArrayIndexOutOfBoundsException e){
                        }
                    }
                }
                if( manager.inactiveTimeoutMs>0){
                    if( sleepTime<=0 || sleepTime>manager.inactiveTimeoutMs){
                        sleepTime = manager.inactiveTimeoutMs;
                    }
                    // discard removes the entry from entries, so the same index is read again.
                    for( int j=0; j<pool.allEntries.size(); j++){
                        PoolEntry entry = (PoolEntry)pool.allEntries.elementAt( j);
                        // Free entries are skipped here. They are handled only by the idle sweep
                        // above.
                        if( ( entry.getLastActivity()+manager.inactiveTimeoutMs)<now && !pool.freeConnections.contains( entry)){
                            DriverManager.println( "PoolManager Inactive timeout occured");
                            entry.discard();
                            j--;
                        }
                    }
                }
            }
            // With no positive timeout, passes repeat every 60000 ms, which is 600000/10.
            if( sleepTime<=0){
                sleepTime = 600000;
            }
            try{
                //check ten times per shortest timeout
                Thread.sleep( sleepTime/10);
            }catch( Exception e){
            }
        }
    }
}
