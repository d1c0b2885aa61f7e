package com.inet.pool;

import java.util.EventObject;

/**
 * The FailoverEvent thrown to FailoverListener.
 * 
 * @see FailoverListener
 */
public class FailoverEvent extends EventObject {
    
    private int eventType;
    /**
     * Stays null for events built with the (Object, int) constructor, even when that type is
     * FO_ERROR.
     */
    private Exception exception = null;
    /**
     * Indicates the start of a failover process.
     * @see #getEventType
     */
    public final static int FO_BEGIN = 1;
    /**
     * Indicates the successful end of a failover.
     * @see #getEventType
     */
    public final static int FO_END = 2;
    /**
     * Indicates an error during a failover process.
     * @see #getEventType
     * @see #getException
     */
    public final static int FO_ERROR = 3;
    
    /**
     * Creates a FailoverEvent for the connection con with the given event type.
     * 
     * @param con the failover connection
     * @param eventType the event type
     */
    public FailoverEvent (Object con, int eventType) {
        super (con);
        this.eventType = eventType;
    }
    
    /**
     * Creates a FO_ERROR event for the connection con with the exception that caused it.
     * 
     * @param con the failover connection
     * @param e the exception of the failover
     */
    public FailoverEvent (Object con, Exception e) {
        // The connection becomes the event source, available through getSource; the type is always
        // FO_ERROR here, whatever e is.
        super (con);
        exception = e;
        eventType = FO_ERROR;
    }
    
    /**
     * Returns the failover type of the event.
     * @see #FO_BEGIN
     * @see #FO_END
     * @see #FO_ERROR
     * @return the failover type of the event
     */
    public int getEventType () {
        return eventType;
    }
    
    /**
     * Returns the Exception caused in a FO_ERROR event.
     * @see #FO_ERROR
     * @return a Exception caused in a FO_ERROR event.
     */
    public Exception getException () {
        return exception;
    }
}
