package com.inet.sybase;

import java.util.Properties;

import javax.sql.XAConnection;

/**
 * This is a XADataSource implementation.
 */
public class XDataSource extends SybDataSource implements javax.sql.XADataSource {

    public XDataSource() {
        super();
        // Stored explicitly so the value is present in properties and in the Reference, not only
        // as the getter's default.
        properties.put( "impltran", "false" );// implicit transactions are disabled by default
    }

    /**
     * Not supported; connections are created over getXAConnection().
     * 
     * @return never returns normally
     */
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        // Plain connections are refused; connections come from getXAConnection().
        throw new java.sql.SQLException( "This driver not include a Transaction Mananager." );
    }

    /**
     * Not supported; connections are created over getXAConnection( user, passwd ).
     * 
     * @return never returns normally
     */
    public java.sql.Connection getConnection( String user, String passwd ) throws java.sql.SQLException {
        throw new java.sql.SQLException( "This driver not include a Transaction Mananager." );
    }

    /**
     * This method must create it's own real SybConnection instance.
     * 
     * @return XAConnection a new Connection object.
     */
    public XAConnection getXAConnection() throws java.sql.SQLException {
        if( isLogging() ) {
            log( "[SybDriver] getXAConnection()" );
        }
        // A clone, as in PDataSource: the pooled connection adds itself to its properties.
        return new SybXAConnection( this, (Properties) properties.clone() );
    }

    /**
     * This method must create it's own real SybConnection instance.
     * 
     * @return XAConnection a new Connection object with the same DBSession
     * @param user , the user of the DBSession
     * @param passwd , the password of the user
     */
    public XAConnection getXAConnection( String user, String passwd ) throws java.sql.SQLException {
        if( isLogging() ) {
            // The password is masked in the log.
            log( "[SybDriver]getXAConnection( " + user + ", **** )" );
        }
        // Null becomes "" because Hashtable.put rejects null. The credentials are used for this
        // connection only.
        if( passwd == null ) {
            passwd = "";
        }
        if( user == null ) {
            user = "";
        }
        Properties props = (Properties) properties.clone();
        props.put( "user", user );
        props.put( "password", passwd );
        return new SybXAConnection( this, props );
    }
}
