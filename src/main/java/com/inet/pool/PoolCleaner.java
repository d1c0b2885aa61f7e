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
        // The thread is made a low-priority daemon, so it never keeps the JVM alive.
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
        // The loop runs until the manager's driver is set to null.
        while( manager.driver!=null){
            // Times are in milliseconds. A setting of 300 seconds gives 300000 ms, and the thread
            // then sleeps 30000 ms.
            long sleepTime = manager.defaultMaxIdleTime*1000L;
            long now = System.currentTimeMillis();
            for( int i=0; i<manager.pools.size(); i++){
                ConnectionPool pool = (ConnectionPool)manager.pools.elementAt( i);
                long closeTime = manager.getSetting( pool.dataSource, "getMaxIdleTime", MAX_IDLE_TIME_NAMES, manager.defaultMaxIdleTime)*1000L;
                if( closeTime>0){
                    if( sleepTime>closeTime){
                        sleepTime = closeTime;
                    }
                    int closeIdx = pool.getCloseIndex( closeTime, now);
                    int minSize = manager.getSetting( pool.dataSource, "getMinPoolSize", MIN_POOL_SIZE_NAMES, 0);
                    // The close index is never lower than minPoolSize, so idle closing never
                    // shrinks the pool below that size.
                    closeIdx = Math.max( closeIdx, minSize);
                    int count = pool.entries.size() - closeIdx;
                    for( int j=0; j<count; j++){
                        try{
                            // Free entries are removed from the front. The exception ends a pass
                            // early when fewer free entries exist than count; it is swallowed.
                            PoolEntry entry = (PoolEntry)pool.freeEntries.remove( 0);
                            entry.discard();
                        }catch( ArrayIndexOutOfBoundsException e){
                        }
                    }
                }
                if( manager.inactiveTimeout>0){
                    if( sleepTime>manager.inactiveTimeout){
                        sleepTime = manager.inactiveTimeout;
                    }
                    // discard removes the entry from entries, so the element that follows it is
                    // skipped in this pass.
                    for( int j=0; j<pool.entries.size(); j++){
                        PoolEntry entry = (PoolEntry)pool.entries.elementAt( j);
                        // Only entries that are checked out and have had no activity for
                        // inactiveTimeout milliseconds are discarded.
                        if( ( entry.getLastActivity()+manager.inactiveTimeout)<now && !pool.freeEntries.contains( entry)){
                            DriverManager.println( "PoolManager Inactive timeout occured");
                            entry.discard();
                        }
                    }
                }
            }
            // When neither timeout is active, the sleep falls back to 600000 ms, giving a check
            // every 60 s.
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
