package com.inet.pool;

/**
 * Mark the Connection as a Transparent Application Failover(TAF) Connection.
 * Transparent Application Failover(TAF) is the possibility to set an Failover Listener on a
 * database Connection.
 */
public interface TAFConnection {
    
    /**
     * Removes an Event Listener of a failover process.
     */
    public void removeFailoverListener (FailoverListener li);
    
    /**
     * Add an Event Listener for a failover process.
     */
    public void addFailoverListener (FailoverListener li);
    
    /**
     * Returns all registered FailoverListener.
     */
    public FailoverListener[] getFailoverListener ();
    
    
    /**
     * Removes all registered FailoverListener.
     */
    public void removeAllFailoverListener ();
    
}
