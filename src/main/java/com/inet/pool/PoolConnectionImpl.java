/*
 * Concrete ManagedPooledConnection that adds only constructors. The two-argument form passes a
 * null Driver, and both forms forward the connection, properties and driver unchanged to the
 * superclass.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * Default pooled connection implementation.
 */
public class PoolConnectionImpl extends ManagedPooledConnection{

    public PoolConnectionImpl( Connection connection, Properties properties){
        this( connection, properties,null);
    }

    public PoolConnectionImpl( Connection connection, Properties properties, Driver driver){
    	super( connection, properties, driver);
    }
}
