package com.inet.sybase;

import com.inet.pool.PoolDriver;
import com.inet.pool.PoolManager;

import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

/**
 * Pooled data source. getConnection() hands out connections from the default PoolManager, keyed on
 * this object. getPooledConnection() opens the physical connection through the SybDataSource
 * parent.
 */
public class PDataSource extends SybDataSource implements ConnectionPoolDataSource {

    public PDataSource() {
        super();
    }

    protected PDataSource( String url, Properties props ) throws java.sql.SQLException {
        super( url, props );
    }

    public java.sql.Connection getConnection() throws java.sql.SQLException {
        return PoolManager.getDefault().getConnection( (javax.sql.ConnectionPoolDataSource) this );
    }

    public java.sql.Connection getConnection( String user, String passwd ) throws java.sql.SQLException {
        // The pool is asked with a copy that holds the credentials: equal copies share a pool, and
        // other users get their own. This data source keeps its stored credentials.
        return PoolManager.getDefault().getConnection( (javax.sql.ConnectionPoolDataSource) withCredentials( user, passwd ) );
    }

    /**
     * A copy of this data source that holds the given credentials.
     */
    private PDataSource withCredentials( String user, String passwd ) throws java.sql.SQLException {
        // Null credentials become empty strings because Properties.setProperty throws
        // NullPointerException on a null value.
        if( passwd == null ) {
            passwd = "";
        }
        if( user == null ) {
            user = "";
        }
        PDataSource ds;
        try {
            ds = (PDataSource) clone();
        } catch( CloneNotSupportedException e ) {
            throw toSQLException( e );
        }
        ds.properties.setProperty( "user", user );
        ds.properties.setProperty( "password", passwd );
        return ds;
    }

    public javax.sql.PooledConnection getPooledConnection() throws java.sql.SQLException {
        // super.getConnection() opens a physical connection without going through the pool. The
        // properties are copied, with the URL that a closed physical connection is reopened with,
        // so later setter calls on this data source do not change the pooled connection's copy.
        Properties props = (Properties) properties.clone();
        props.put( "url", "jdbc:inetsyb" );
        return PoolDriver.factory.createPooledConn( super.getConnection(), props, this );
    }

    public javax.sql.PooledConnection getPooledConnection( String user, String passwd ) throws java.sql.SQLException {
        return withCredentials( user, passwd ).getPooledConnection();
    }

    /**
     * @return true if the parameter is a pooled datasource and the properties are equal to the parameter properties,
     *         else false.
     */
    public boolean equals( Object obj ) {
        // A plain SybDataSource with the same settings is never equal to a PDataSource.
        if( !( obj instanceof PDataSource ) ) {
            return false;
        }
        return super.equals( obj );
    }

    /**
     * Pool settings are stored as decimal strings. The getters parse them through getIntProperty
     * and return 0 when unset.
     */
    public void setMaxStatements( int max ) {
        properties.put( "maxStatements", String.valueOf( max ) );
    }

    public int getMaxStatements() {
        return getIntProperty( "maxStatements", 0 );
    }

    public void setInitialPoolSize( int size ) {
        properties.put( "initialPoolSize", String.valueOf( size ) );
    }

    public int getInitialPoolSize() {
        return getIntProperty( "initialPoolSize", 0 );
    }

    public void setMinPoolSize( int min ) {
        properties.put( "minPoolSize", String.valueOf( min ) );
    }

    public int getMinPoolSize() {
        return getIntProperty( "minPoolSize", 0 );
    }

    public void setMaxPoolSize( int max ) {
        properties.put( "maxPoolSize", String.valueOf( max ) );
    }

    public int getMaxPoolSize() {
        return getIntProperty( "maxPoolSize", 0 );
    }

    public void setMaxIdleTime( int max ) {
        properties.put( "maxIdleTime", String.valueOf( max ) );
    }

    public int getMaxIdleTime() {
        return getIntProperty( "maxIdleTime", 0 );
    }

    public void setPropertyCycle( int cycle ) {
        properties.put( "propertyCycle", String.valueOf( cycle ) );
    }

    public int getPropertyCycle() {
        return getIntProperty( "propertyCycle", 0 );
    }


    /**
     * The getter treats anything other than exactly "true", including an unset value, as false.
     */
    public void setUseDefaultFailoverListener(boolean useDefaultFailoverListener)
    {  properties.setProperty( "useDefaultFailoverListener", String.valueOf(useDefaultFailoverListener));
    }

    public void setWaitTimeToNextAttempt(int waitTimeToNextAttempt)
    {  properties.setProperty( "waitTimeToNextAttempt", String.valueOf(waitTimeToNextAttempt));
    }

    public void setTotalTimeOfAttempts(int totalTimeOfAttempts)
    {  properties.setProperty( "totalTimeOfAttempts", String.valueOf(totalTimeOfAttempts));
    }

    /**
     * A null listener makes setProperty throw NullPointerException.
     */
    public void setFailoverListener(String failoverListener)
     {  properties.setProperty( "failoverListener", failoverListener);
    }

    public boolean getUseDefaultFailoverListener()
    {  return "true".equals(properties.getProperty( "useDefaultFailoverListener"));
    }

    /**
     * Unset values default to 500 and 30.
     */
    public int getWaitTimeToNextAttempt()
    {  return getIntProperty( "waitTimeToNextAttempt", 500);
     }

    public int getTotalTimeOfAttempts()
    {  return getIntProperty( "totalTimeOfAttempts", 30);
    }

    public String getFailoverListener()
    {  return properties.getProperty( "failoverListener");
    }
}
