package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * ManagedPooledConnection implements the PooledConnection JDBC interface.
 *  - open and close of a connection
 *  - notification of ConnectionEventListeners
 *
 */
public abstract class ManagedPooledConnection implements PooledConnection {
    
    protected Connection  physicalConnection;
    public Driver      driver;
    private Vector     eventListeners;
    public final Properties  properties;
    private boolean         reusable;
    /**
     * Only the latest wrapper handed out by getConnection is tracked.
     */
    private PooledConnection2 currentConnection;
    
    
    ManagedPooledConnection( Connection c, Properties pr, Driver dr ) {
        physicalConnection = c;
        properties = pr;
        // The caller's Properties is modified. It also goes to driver.connect when the connection
        // is reopened.
        properties.put ("PooledConnection", this);
        driver     = dr;
    }
    
    /**
     * Returns a new pool connection for the physical connection.
     * A closed physical connection is reopened with the driver.
     *
     * @exception SQLException
     */
    public Connection getConnection() throws SQLException {
        if( physicalConnection == null) {
            throw new SQLException ("PooledConnection has already been closed.", "08S01");
        }
        if (physicalConnection.isClosed ()) {
            if (driver == null) {
                throw new SQLException ("Connection was closed from Server or Network.", "08S01");
            } else {
                // Reopens with the "url" property and replaces the physical connection in place.
                physicalConnection = driver.connect (properties.getProperty ("url"), properties);
            }
        }
        // The previous wrapper is detached if it still uses this physical connection, so only the
        // newest wrapper uses it.
        if (currentConnection != null && currentConnection.connection == physicalConnection) currentConnection.connection = null;

        currentConnection = PoolDriver.factory.createPConnection (physicalConnection, this, properties.getProperty ("poolurl") );

        currentConnection.distributed = this.reusable;
        return currentConnection;
    }
    
    public void close() throws SQLException {
        DriverManager.println( "PooledConnection.close" );
        if (currentConnection != null) {
            // The wrapper is marked as closed by the pool before being detached.
            currentConnection.closedByPool = true;
            currentConnection.connection = null;
        }
        if( physicalConnection != null) {
            physicalConnection.close();
            // Null marks this object closed: a second close does nothing, and getConnection then
            // throws with SQLState 08S01.
            physicalConnection = null;
        }
    }
    
    /**
     * Returns the last access time of the current connection or Long.MIN_VALUE if there is none.
     */
    long getLastUsedTime() {
        if (currentConnection != null) return currentConnection.lastAccessTime;
        // With no connection handed out yet, this compares as older than any real access time.
        return Long.MIN_VALUE;
    }
    
    public void addConnectionEventListener(ConnectionEventListener listener) {
        if( eventListeners == null) eventListeners = new Vector();
        // Adding the same listener twice has no effect.
        if( eventListeners.indexOf(listener) < 0) eventListeners.add(listener);
    }
    
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        if( eventListeners == null) return;
        eventListeners.removeElement(listener);
    }
    
    public void fireConnectionClosed(Connection con) throws SQLException {
        if( eventListeners == null) return;
        ConnectionEvent ev = new ConnectionEvent( this );
        // Iterates over a copy, so listeners may add or remove listeners during dispatch.
        Vector listeners = (Vector)eventListeners.clone ();
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            ((ConnectionEventListener)listeners.elementAt (i)).connectionClosed( ev );
        }
    }
    
    public void fireConnectionErrorOccurred(SQLException exception) {
        if( eventListeners == null) return;
        ConnectionEvent ev = new ConnectionEvent( this, exception );
        Vector listeners = (Vector)eventListeners.clone ();
        int len = listeners.size();
        // Logged only when listeners were registered earlier and all were removed; with none ever
        // registered the method returns above.
        if (len == 0) DriverManager.println ("connectionErrorOccurred without ConnectionEventListener :" + ev);
        for (int i = 0; i < len; i++) {
            ((ConnectionEventListener)listeners.elementAt (i)).connectionErrorOccurred( ev );
        }
    }
    
    public void setReusable (boolean value) {
        reusable = value;
        if (currentConnection != null) currentConnection.distributed = value;
    }
    
    public boolean isReusable () {
        return reusable;
    }
    

    /**
     * Statement events are not supported: this pooled connection never sends them, so a
     * StatementEventListener is not kept.
     */
    public void addStatementEventListener(StatementEventListener listener) {
    }
    
    public void removeStatementEventListener(StatementEventListener listener) {
    }
    
}
