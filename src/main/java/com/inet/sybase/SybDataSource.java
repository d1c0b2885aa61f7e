package com.inet.sybase;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * This is a DataSource implementation.
 */
public class SybDataSource extends SybDriver implements javax.sql.DataSource,
        Serializable, Cloneable, javax.naming.Referenceable {

    /**
     * Single store for every setting. Getters and setters read it directly, and connect() receives
     * this same object.
     */
    protected Properties properties;

    /**
     * Initialize with empty driver properties.
     */
    public SybDataSource() {
        properties = new Properties();
    }

    public SybDataSource( Properties props ) throws java.sql.SQLException {
        try {
            // parseUrl returns a copy of props with "url" and the host, port, user and password
            // defaults added, so later changes to props do not reach this data source.
            properties = parseUrl( "jdbc:inetsyb", props );
        } catch( Throwable t ) {
            throw toSQLException( t );
        }
    }

    protected SybDataSource( String url, Properties props ) throws java.sql.SQLException {
        try {
            properties = parseUrl( url, props );
        } catch( Throwable t ) {
            throw toSQLException( t );
        }
    }
    
    /**
     * Setters reset this to null, and equals() compares it.
     */
    String cachedUrl;

    /**
     * connect() works on a copy of the properties, so its defaults are not written back into them.
     */
    public Connection getConnection() throws java.sql.SQLException {
        return connect( "jdbc:inetsyb", properties );
    }

    /**
     * The credentials are used for this connection only; the stored ones stay for later calls.
     */
    public java.sql.Connection getConnection( String user, String passwd ) throws java.sql.SQLException {
        if( passwd == null ) {
            passwd = "";
        }
        if( user == null ) {
            user = "";
        }
        Properties props = (Properties) properties.clone();
        props.setProperty( "user", user );
        props.setProperty( "password", passwd );
        
        return connect( "jdbc:inetsyb", props );
    }

    /**
     * Getter for property serverName.
     * 
     * @return Value of property serverName.
     */
    public String getServerName() {
        return properties.getProperty( "host" );
    }

    /**
     * Setter for property serverName.
     * 
     * @param serverName New value of property serverName.
     */
    public void setServerName( String serverName ) {
        // Like the other setters, a null value throws NullPointerException from the Hashtable
        // underneath.
        properties.setProperty( "host", serverName );
        cachedUrl = null;
    }

    /**
     * Getter for database name property.
     * 
     * @return Value of property DBName.
     */
    public String getDatabaseName() {
        return properties.getProperty( "database" );
    }

    /**
     * Setter for database name property.
     * 
     * @param dbName New value of property DBName.
     */
    public void setDatabaseName( String dbName ) {
        properties.setProperty( "database", dbName );
        cachedUrl = null;
    }

    /**
     * Getter for property Description.
     * 
     * @return Value of property Description.
     */
    public String getDescription() {
        return properties.getProperty( "description" );
    }

    /**
     * Setter for property Description.
     * 
     * @param Description New value of property Description.
     */
    public void setDescription( String Description ) {
        properties.put( "description", Description );
        cachedUrl = null;
    }

    /**
     * Getter for property Appname.
     * 
     * @return Value of property Appname.
     */
    public String getAppname() {
        // The default is returned but not stored.
        return properties.getProperty( "appname", "i-net SYBELUX" );
    }

    /**
     * Setter for property Appname.
     * 
     * @param Appname New value of property Appname.
     */
    public void setAppname( String Appname ) {
        properties.put( "appname", Appname );
        cachedUrl = null;
    }

    /**
     * Getter for property PortNumber.
     * 
     * @return Value of property PortNumber.
     */
    public int getPortNumber() {
        // The stored value may be a String or, via setProperty(String, Object), a Number. A
        // non-numeric string throws NumberFormatException.
        return getIntProperty( "port", 5000 );
    }

    /**
     * Setter for property PortNumber.
     * 
     * @param PortNumber New value of property PortNumber.
     */
    public void setPortNumber( int PortNumber ) {
        properties.setProperty( "port", String.valueOf( PortNumber ) );
        cachedUrl = null;
    }

    /**
     * Getter for property Port.
     * 
     * @return Value of property Port.
     */
    public String getPort() {
        return String.valueOf( getPortNumber() );
    }

    /**
     * Setter for property Port.
     * 
     * @param Port New value of property Port.
     */
    public void setPort( String Port ) {
        // A null or non-numeric Port throws NumberFormatException before anything is stored.
        setPortNumber( Integer.parseInt( Port ) );
        cachedUrl = null;
    }

    /**
     * Getter for property Password.
     * 
     * @return Value of property Password.
     */
    public String getPassword() {
        return properties.getProperty( "password" );
    }

    /**
     * Setter for property Password.
     * 
     * @param Password New value of property Password.
     */
    public void setPassword( String Password ) {
        properties.setProperty( "password", Password );
        cachedUrl = null;
    }

    /**
     * Getter for charset property.
     * 
     * @return Value of property charset.
     */
    public String getCharset() {
        return properties.getProperty( "charset" );
    }

    /**
     * Setter for charset property.
     * 
     * @param charset New value of property charset.
     */
    public void setCharset( String charset ) {
        properties.setProperty( "charset", charset );
        cachedUrl = null;
    }

    /**
     * Getter for property User.
     * 
     * @return Value of property User.
     */
    public String getUser() {
        return properties.getProperty( "user" );
    }

    /**
     * Setter for property User.
     * 
     * @param user New value of property User.
     */
    public void setUser( String user ) {
        properties.setProperty( "user", user );
        cachedUrl = null;
    }

    /**
     * Setter for property Chained.
     * 
     * @param val New value of property chained.
     */
    public void setChained( String val ) {
        properties.setProperty( "chained", val );
        cachedUrl = null;
    }

    /**
     * Getter for property chained.
     * 
     * @return Value of property Chained.
     */
    public String getChained() {
        return properties.getProperty( "chained" );
    }

    /**
     * Setter for property logging.
     * 
     * @param val New value of property logging.
     */
    public void setLogging( String val ) {
        // This prints on every call, whatever the logging state. Only the exact value "true" turns
        // logging on in connect().
        System.out.println( "SybDataSource :logging " + val );
        properties.setProperty( "logging", val );
        cachedUrl = null;
    }

    /**
     * Getter for property logging.
     * 
     * @return Value of property Logging.
     */
    public String getLogging() {
        return properties.getProperty( "logging" );
    }

    /**
     * logging PrintWriter.
     */
    private transient PrintWriter logWriter;

    /**
     * Gets the log print writer for this driver.
     * 
     * @return java.io.PrintWriter - the log print writer for this driver, when null logging is disabled.
     */
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    /**
     * Sets the log print writer for this driver. If the writer is not null, logging is enabled. Otherwise DriverManager
     * logging is taken.
     * 
     * @param pw java.io.PrintWriter - the new log print writer for this driver
     */
    public void setLogWriter( PrintWriter pw ) {
        // The writer is transient and not stored in properties, so it is not serialized, not put
        // into the Reference, and not compared by equals().
        logWriter = pw;
    }

    /**
     * Getter for property LoginTimeout.
     * 
     * @return Value of property LoginTimeout.
     */
    public int getLoginTimeout() {
        // The value is in seconds. connect() multiplies it by 1000, e.g. 15 becomes 15000 ms. It
        // is consulted only when queryTimeout is unset.
        return getIntProperty( "loginTimeout", 0 );
    }

    /**
     * Setter for property LoginTimeout.
     * 
     * @param timeout New value of property LoginTimeout.
     */
    public void setLoginTimeout( int timeout ) {
        properties.setProperty( "loginTimeout", String.valueOf( timeout ) );
        cachedUrl = null;
    }

    /**
     * Sets default value of the impltran property.
     * 
     * @param val default value of property.
     */
    public void setImpltran( boolean val ) {
        properties.put( "impltran", String.valueOf( val ) );
        cachedUrl = null;
    }

    /**
     * Gets default value of the impltran property.
     * 
     * @return Value of property impltran.
     */
    public boolean getImpltran() {
        // Boolean.valueOf ignores case, so "TRUE" also yields true. An unset value yields false.
        return Boolean.valueOf( properties.getProperty( "impltran", "false" ) ).booleanValue();
    }

    /**
     * the public custom property reader.
     * 
     * @return the property value from this datasource.
     */
    public String getProperty( String key ) {
        return properties.getProperty( key );
    }

    /**
     * the public custom property writer. Sets the property in the properties of this datasource.
     * 
     * @param key - the key of the property
     * @param value - the value of the property
     */
    public void setProperty( String key, String value ) {
        properties.put( key, value );
    }

    /**
     * Non-String values are allowed. Properties.getProperty returns null for them, but
     * getIntProperty reads Number values.
     */
    public void setProperty( String key, Object value ) {
        properties.put( key, value );
    }

    /**
     * Sets a list of properties to this datasource. This datasource copies the properties to the internal
     * properties.
     */
    public void setProperties( Properties props ) {
        // propertyNames() also lists keys inherited from props' defaults, so those values are
        // copied in as plain entries. Existing keys that props lacks are kept.
        for( Enumeration enums = props.propertyNames(); enums.hasMoreElements(); ) {
            String name = (String) enums.nextElement();
            properties.setProperty( name, props.getProperty( name ) );
        }
        cachedUrl = null;
    }

    /**
     * Getter for all custom properties.
     * 
     * @return properties of this datasource.
     */
    public Properties getProperties() {
        // Changes to the returned copy do not reach this data source. The copy still shares the
        // defaults table.
        return (Properties) properties.clone();
    }

    /**
     * @return clone of this object
     */
    public Object clone() throws CloneNotSupportedException {
        // The clone has its own properties, so a setter on either instance affects only that one.
        SybDataSource ds = (SybDataSource) super.clone();
        ds.properties = (Properties) properties.clone();
        return ds;
    }

    /**
     * @return true if the parameter is a SybDataSource and its connection properties are equal to the properties of
     *         this datasource, else false.
     */
    public boolean equals( Object obj ) {
        // Only database, password, server, user, login timeout, port and cachedUrl are compared.
        // Other settings such as charset or appname are ignored.
        if( !( obj instanceof SybDataSource ) ) {
            return false;
        }

        SybDataSource other = (SybDataSource) obj;
        String value, otherValue;

        // compare the connection properties
        value = getDatabaseName();
        otherValue = other.getDatabaseName();
        if( value == null ) {
            if( otherValue != null ) {
                return false;
            }
        } else if( !value.equals( otherValue ) ) {
            return false;
        }

        value = getPassword();
        otherValue = other.getPassword();
        if( value == null ) {
            if( otherValue != null ) {
                return false;
            }
        } else if( !value.equals( otherValue ) ) {
            return false;
        }

        value = getServerName();
        otherValue = other.getServerName();
        if( value == null ) {
            if( otherValue != null ) {
                return false;
            }
        } else if( !value.equals( otherValue ) ) {
            return false;
        }

        value = getUser();
        otherValue = other.getUser();
        if( value == null ) {
            if( otherValue != null ) {
                return false;
            }
        } else if( !value.equals( otherValue ) ) {
            return false;
        }

        // A non-numeric stored timeout or port makes equals() throw NumberFormatException.
        if( getLoginTimeout() != other.getLoginTimeout() ) {
            return false;
        }
        if( getPortNumber() != other.getPortNumber() ) {
            return false;
        }

        value = cachedUrl;
        otherValue = other.cachedUrl;
        if( value == null ) {
            if( otherValue != null ) {
                return false;
            }
        } else if( !value.equals( otherValue ) ) {
            return false;
        }
        return true;
    }

    /**
     * @return a hash code of the settings that equals() compares.
     */
    public int hashCode() {
        return java.util.Objects.hash( getDatabaseName(), getPassword(), getServerName(), getUser(), getLoginTimeout(),
                getPortNumber(), cachedUrl );
    }

    boolean isLogging() {
        return super.isLogging() || logWriter != null;
    }

    void log( String msg ) {
        super.log( msg );
        // The field is read once, so a concurrent setLogWriter(null) between the check and the use
        // cannot cause a NullPointerException.
        PrintWriter writer = logWriter;
        if( writer != null ) {
            writer.println( msg );
            writer.flush();
        }
    }

    void logStackTrace( Throwable error ) {
        super.logStackTrace( error );
        PrintWriter writer = logWriter;
        if( writer != null ) {
            error.printStackTrace( writer );
            writer.flush();
        }
    }

    /**
     * The javax.naming.Referenceable interface specifies that an object's class can provide a Reference to itself. This
     * allows for objects that are Referenceable to be bound in a naming service. The method getReference() creates a
     * Reference that contains information to restore a DataSource object.
     * 
     * @return A Reference to this DataSource object.
     */
    public Reference getReference() throws NamingException {
        Reference ref = new Reference( getClass().getName(), DataSourceFactory.class.getName(), null );
        addReferenceAddrs( ref );
        return ref;
    }

    /**
     * This method adds all DataSource properties to a Reference.
     * 
     * @param ref a Reference object.
     */
    protected void addReferenceAddrs( Reference ref ) {
        for( Enumeration enums = properties.keys(); enums.hasMoreElements(); ) {
            String key = (String) enums.nextElement();
            // String.valueOf turns non-String values such as Numbers into text.
            ref.add( new StringRefAddr( key, String.valueOf( properties.get( key ) ) ) );
        }
        // The timeout is added after the loop. If it is already stored, the Reference carries two
        // "loginTimeout" entries. If it is unset, "0" is added.
        ref.add( new StringRefAddr( "loginTimeout", String.valueOf( getLoginTimeout() ) ) );
    }

    /**
     * Number values are truncated by intValue(), e.g. 2.9 gives 2. Other values must parse as
     * decimal integers.
     */
    protected int getIntProperty( String key, int defaultValue ) {
        Object obj = properties.get( key );
        if( obj == null ) {
            return defaultValue;
        }
        if( obj instanceof Number ) {
            return ( (Number) obj ).intValue();
        } else {
            return Integer.parseInt( String.valueOf( obj ) );
        }
    }

    public String toString() {
        // Appends the property map without the password.
        Properties shown = (Properties) properties.clone();
        shown.remove( "password" );
        return super.toString() + ';' + String.valueOf( shown );
    }

    public Object unwrap( Class iface ) throws java.sql.SQLException {
        if( iface.isInstance( this ) ) {
            return this;
        }
        throw new java.sql.SQLException( "[SybDriver] Not a wrapper for " + iface, "S1000" );
    }

    public boolean isWrapperFor( Class iface ) throws java.sql.SQLException {
        return iface.isInstance( this );
    }
}
