/*
 * Tracks one physical connection of a ConnectionPool. open obtains the connection from the data
 * source and registers the entry as its listener. A logical close puts the entry back on the
 * pool's free list. An error or discard closes the connection and removes the entry from
 * allEntries. Both paths notify threads waiting on the pool's monitor.
 */
package com.inet.pool;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

/**
 * An Entry of the pool
 */
class PoolEntry implements ConnectionEventListener{
    
    /**
     * Null until open, and null again after discard. Later events from the old connection then
     * fail the source check.
     */
    PooledConnection pooledConnection;
    long lastUsed;
    private final ConnectionPool pool;
    Object dataSource;
    
    PoolEntry( ConnectionPool pool, Object dataSource){
        lastUsed = System.currentTimeMillis();
        this.pool = pool;
        this.dataSource = dataSource;
    }
    
    /**
     * Opens the connection
     * @throws SQLException
     */
    void open() throws SQLException{
        if( dataSource instanceof ConnectionPoolDataSource){
            pooledConnection = ((ConnectionPoolDataSource)dataSource).getPooledConnection();
        }else{
            // Any data source that is not a ConnectionPoolDataSource is cast to XADataSource, so
            // any other type fails with ClassCastException.
            pooledConnection = ((XADataSource)dataSource).getXAConnection();
        }
        pooledConnection.addConnectionEventListener( this);
    }

    /* (non-Javadoc)
     * @see javax.sql.ConnectionEventListener#connectionClosed(javax.sql.ConnectionEvent)
     */
    public void connectionClosed( ConnectionEvent event) {
        if( pooledConnection==event.getSource()){
            lastUsed = System.currentTimeMillis();
            pool.freeConnections.add( this);
            synchronized (pool) {
                pool.notify();
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.sql.ConnectionEventListener#connectionErrorOccurred(javax.sql.ConnectionEvent)
     */
    public void connectionErrorOccurred( ConnectionEvent event) {
        if( pooledConnection==event.getSource()){
            discard();
        }
    }

    void discard(){
        try{
            pooledConnection.close();
        }catch( Throwable t){
        }
        pooledConnection = null;
        pool.allEntries.remove( this);
        dataSource = null;
        synchronized (pool) {
            pool.notify();
        }
    }

    long getLastActivity(){
        // The field is read once, so a concurrent discard that nulls it cannot affect the check
        // and cast. The method returns the later of lastUsed and the connection's own last-use
        // time.
        PooledConnection pc = pooledConnection;
        if( pc instanceof ManagedPooledConnection){
            long activity = ((ManagedPooledConnection)pc).getLastUsedTime();
            if( activity > lastUsed){
                return activity;
            }
        }
        return lastUsed;
    }
}
