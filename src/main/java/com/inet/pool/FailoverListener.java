package com.inet.pool;

import java.util.EventListener;

/**
 * An event listener that can be registered to receive events for a failover process.
 * The registration is done for a particular Connection with PoolManager.addFailoverListener.
 * 
 * @see PoolManager#addFailoverListener
 */
public interface FailoverListener extends EventListener {
    /**
     * This method is called for an event of a failover process.
     * 
     * @param ev the event with a type of the failover
     */
    public boolean handleFailoverEvent (FailoverEvent ev);
}
