package com.inet.pool;

import java.util.Vector;

/**
 * The pool of one data source. The object is also the lock that waiting requests wait on.
 */
class ConnectionPool {

    /**
     * The data source (the key of this pool in PoolManager) the connections are opened from.
     */
    Object dataSource;
    /**
     * All PoolEntry objects of this pool, in use and free.
     */
    Vector allEntries = new Vector();
    /**
     * The free PoolEntry objects: returned ones are added at the end and taken from the front.
     */
    Vector freeConnections = new Vector();
    /**
     * Number of threads waiting for a free connection.
     */
    int waitingCount;
    /**
     * Number of connections being opened at the moment.
     */
    int creating;
    /**
     * counters[i] holds the latest time at which i+1 connections (its count) were in use at once.
     */
    private PoolCounter[] counters = new PoolCounter[0];

    ConnectionPool( Object dataSource){
        this.dataSource = dataSource;
    }

    /**
     * Called for each connection handed out from the free list; stamps the number of connections
     * now in use.
     */
    synchronized void onConnectionTaken(){
        // An entry counts as in use while it is in allEntries and not in freeConnections, so an
        // entry that InitialPoolFiller is still opening is counted here as well.
        stamp( allEntries.size() - freeConnections.size(), System.currentTimeMillis());
    }

    /**
     * Returns how many connections were needed at once within the last closeTimeMs milliseconds;
     * free connections beyond this number are idle. Connections opened since the last call and
     * connections in use now count as needed now.
     */
    synchronized int getCloseIndex( long closeTimeMs, long now){
        // Levels from counters.length up to allEntries.size() belong to connections opened since
        // the last call, and stamping them now keeps them for closeTimeMs. For example, with 3
        // counters and 5 entries, levels 4 and 5 get the time now.
        for( int i = counters.length; i < allEntries.size(); i++){
            stamp( i + 1, now);
        }
        stamp( allEntries.size() - freeConnections.size(), now);
        int idx = counters.length;
        // The loop drops top levels whose last time is older than the window and stops at the
        // first recent one, so lower levels stay even when their own time is older. The test is
        // <=, so with closeTimeMs 0 every level is dropped and 0 is returned, even the one just
        // stamped.
        while( idx > 0 && counters[idx - 1].timestamp + closeTimeMs <= now){
            idx--;
        }
        // the levels above are closed now; a connection opened for them later counts as new
        PoolCounter[] temp = new PoolCounter[idx];
        System.arraycopy( counters, 0, temp, 0, idx);
        counters = temp;
        // counters[i].count is always i + 1, so this equals idx.
        return idx == 0 ? 0 : counters[idx - 1].count;
    }

    /**
     * A count of 0 or less (nothing in use) is ignored. When the array grows, only the level
     * `used` gets the time now; the levels added below it do not.
     */
    private void stamp( int used, long now){
        if( used <= 0){
            return;
        }
        if( counters.length < used){
            PoolCounter[] temp = new PoolCounter[used];
            System.arraycopy( counters, 0, temp, 0, counters.length);
            for( int i = counters.length; i < used; i++){
                temp[i] = new PoolCounter();
                temp[i].count = i + 1;
            }
            counters = temp;
        }
        counters[used - 1].timestamp = now;
    }
}
