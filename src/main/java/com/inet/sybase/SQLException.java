package com.inet.sybase;

/**
 * SQLException is identical to the standard java.sql.SQLException, but it can be passed a cause Exception.
 * SQLException is used only internally.
 */
public class SQLException extends java.sql.SQLException {

    /**
     * The cause of this exception.
     */
    private Throwable cause;

    /**
     * Initialize the SQLException with a cause.
     * 
     * @param cause the cause of this exception
     */
    SQLException( Throwable cause ) {
        // The cause's message is used only if it has at least 20 characters. Otherwise toString()
        // adds the class name, e.g. "reset" becomes "java.net.SocketException: reset".
        // IOExceptions get SQLState 08S01, but interrupted I/O such as socket timeouts leaves the
        // state null.
        super( cause.getMessage() != null && cause.getMessage().length() >= 20 ? cause.getMessage() : cause.toString(),
                cause instanceof java.io.IOException && !(cause instanceof java.io.InterruptedIOException)
                        ? "08S01" : null );
        this.cause = cause;
    }

    public void printStackTrace( java.io.PrintWriter s ) {
        if( cause == null ) {
            super.printStackTrace( s );
        } else {
            // The stream is locked so other threads cannot interleave their output between the two
            // traces.
            synchronized( s ) {
                s.println( this );
                cause.printStackTrace( s );
            }
        }
    }
    
    public void printStackTrace( java.io.PrintStream s ) {
        if( cause == null ) {
            super.printStackTrace( s );
        } else {
            synchronized( s ) {
                s.println( this );
                cause.printStackTrace( s );
            }
        }
    }

    public void printStackTrace() {
        printStackTrace( System.err );
    }
}
