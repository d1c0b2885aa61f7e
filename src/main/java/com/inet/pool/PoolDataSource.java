package com.inet.pool;

import java.io.PrintWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Provide a PooledDataSource based on a Driver. Supports only getPooledConnection. 
 * Some more methods are mandatory to make this class working with the 
 * PoolManager.
 */
class PoolDataSource implements ConnectionPoolDataSource{
    
    private String url;
    private Properties properties;
    
    protected PoolDataSource( String url, Properties properties) throws SQLException{
        this.url = url;
        this.properties = properties;
        //store url in properties so that it is part of the comparison
        this.properties.put( "url", url);
    }

    // JDBC 2.0 API
    /** See javax.sql.ConnectionPoolDataSource */
    public PooledConnection getPooledConnection() throws SQLException{
        // The properties are copied for each connection, so the pooled connection's properties are
        // not shared with this data source.
        Properties myProperties = (Properties)properties.clone();
        Driver driver = DriverManager.getDriver( url);
        return PoolDriver.factory.createPooledConn( driver.connect( url, myProperties), 
        myProperties, driver);
    }

    // JDBC 2.0 API
    /** See javax.sql.ConnectionPoolDataSource */
    public PooledConnection getPooledConnection( String user, String password) throws SQLException{
        // Null user or password are stored as empty strings, because Properties rejects null
        // values.
        if( password==null){
            password = "";
        }
        if( user==null){
            user = "";
        }
        // The credentials are written into the shared properties. This changes later results from
        // equals and toString.
        properties.setProperty( "user", user);
        properties.setProperty( "password", password);
        return getPooledConnection();
    }

    // JDBC 2.0 API
    /** See javax.sql.ConnectionPoolDataSource */
    public PrintWriter getLogWriter(){
        return null;
    }

    // JDBC 2.0 API
    /** See javax.sql.ConnectionPoolDataSource */
    public void setLogWriter( PrintWriter out){
    }

    /** See javax.sql.ConnectionPoolDataSource */
    public int getLoginTimeout(){
        return 0;
    }

    /** See javax.sql.ConnectionPoolDataSource */
    public void setLoginTimeout( int seconds){
    }
    
    /** Key must reflect all connection properties. */
    public boolean equals( Object obj){
        // Two instances are equal only when both the url and the full property set, which includes
        // user and password, are equal.
        if(!(obj instanceof PoolDataSource)){
            return false;
        }
        PoolDataSource other = (PoolDataSource)obj;
        if( url==null){
            if( other.url!=null){
                return false;
            }
        }else if( !url.equals( other.url)){
            return false;
        }
        // String.valueOf never returns null, so the props==null branch cannot be taken. The order
        // in which entries are printed also affects the result.
        String props = String.valueOf( properties);
        String otherProps = String.valueOf( other.properties);
        if( props==null){
            if( otherProps!=null){
                return false;
            }
        }else if( !props.equals( otherProps)){
            return false;
        }
        return true;
    }
    
    public String toString() {
    	// The output includes every property, the password among them.
    	return super.toString()+';'+properties;
    }

    /** See javax.sql.CommonDataSource */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException{
        throw new SQLFeatureNotSupportedException( "getParentLogger");
    }
}
