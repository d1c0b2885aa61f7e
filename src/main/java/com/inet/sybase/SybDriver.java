package com.inet.sybase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Registered driver. It is also a Runnable: the instance registered at class load resolves the
 * local host name once, and separate instances with host set open a socket in the background.
 */
public class SybDriver implements java.sql.Driver, Runnable {
    /**
     * Static constructor to initialize the driver.
     */
    static {
        // Failures are printed, not thrown, so class loading succeeds even if registration fails.
        try {
            SybDriver driver = new SybDriver();
            if( driver.isLogging() ) {
                driver.log( "i-net SYBELUX 1.015\nTest License with 2 Connections." );
                driver.log( "Java: " + System.getProperty( "java.version" ) + ' ' + System.getProperty( "java.vendor" ) );
                driver.log( "OS:   " + System.getProperty( "os.name" ) + ' ' + System.getProperty( "os.version" ) );
            }
            DriverManager.registerDriver( driver );
            // This instance has no host, so run() takes the host-name branch.
            new Thread( driver ).start();
        } catch( Throwable t ) {
            t.printStackTrace();
        }
    }
    /**
     * The initialization stack trace, used to detect whether the driver runs in an applet.
     */
    private static Throwable initStack = new Throwable();

    /**
     * Try to make a connection to a database.
     * 
     * @param url String specifying the database
     * @param props Properties of the database
     * @return Connection the Connection object
     * @exception SQLException
     */
    public Connection connect( String url, Properties props ) throws java.sql.SQLException {
        try {
            // Returning null for a foreign URL lets DriverManager try other drivers.
            if( !acceptsURL( url ) ) {
                return null;
            }

            try {
                // Probes for a method that exists only from JDBC 2 on. Older runtimes raise
                // NoSuchMethodError.
                DriverManager.getLogWriter();
            } catch( NoSuchMethodError e ) {
                // This is not a 1.2 JVM
                throw new java.sql.SQLException( "[SybDriver] i-net SYBELUX requires a JVM 1.2 or higher.", "S1000" );
            }

            props = parseUrl( url, props );
            int queryTimeout = 0;
            int loginTimeout = 0;
            // Timeouts are given in seconds and converted to ms. queryTimeout wins, and
            // loginTimeout is then not read. Example: loginTimeout "10" gives 10000 ms, used both
            // as the connect wait and as the socket read timeout.
            String timeout = props.getProperty( "queryTimeout" );
            if( timeout != null ) {
                queryTimeout = Integer.parseInt( timeout ) * 1000;
            } else {
                timeout = props.getProperty( "loginTimeout" );
                loginTimeout = ( timeout != null )
                        ? Integer.parseInt( timeout )
                        : DriverManager.getLoginTimeout();
                loginTimeout *= 1000;
                queryTimeout = loginTimeout; // just take over the loginTimeout
            }
            // Logging can only be switched on here. "false" does not turn it off.
            if( "true".equals( props.getProperty( "logging" ) ) ) {
                logging = true;
            }
            return connectWithTimeout( props, queryTimeout );
        } catch( Throwable t ) {
            throw toSQLException( t );
        }
    }

    /**
     * Do connect with a timeout.
     */
    Connection connectWithTimeout( Properties props, int loginTimeout ) throws Throwable {
        String host = props.getProperty( "host" );
        // either a Socket or, for a path, a RandomAccessFile
        Object rcvSocket;
        // A host starting with '/' or '\' is a file path, opened read/write instead of a TCP
        // socket. No port or timeout applies.
        if( host.charAt( 0 ) == '/' || host.charAt( 0 ) == '\\' ) {
            rcvSocket = new java.io.RandomAccessFile( new java.io.File( host ), "rw" );
        } else {
            int port = Integer.parseInt( props.getProperty( "port" ) );
            if( loginTimeout > 0 ) {
                // A separate instance with host set, so its run() opens the socket rather than
                // doing the host-name lookup.
                SybDriver c = new SybDriver();
                c.host = host;
                c.port = port;
                Thread t = new Thread( c );
                t.start();
                // Waits at most loginTimeout ms.
                t.join( loginTimeout );
                if( c.connectError != null ) {
                    throw toSQLException( c.connectError );
                }
                rcvSocket = c.socket;
                // No socket and no error means the connect thread has not finished within the
                // timeout.
                if( rcvSocket == null ) {
                    // socket is null because the timeout occured
                    t.stop();
                    throw new java.sql.SQLException( "[SybDriver] A timeout occured while trying to login. "
                            + "Use DriverManager.setLoginTimeout() to increase the timeout or check your server. "
                            + "The timeout is currently set to " + loginTimeout + " ms.", "S1T00" );
                }
            } else {
                rcvSocket = openSocket( host, port );
            }
            ( (Socket) rcvSocket ).setSoTimeout( loginTimeout );
            ( (Socket) rcvSocket ).setTcpNoDelay( true );
        }
        return SybFactory.instance.createConnection( rcvSocket, props, this );
    }

    /**
     * Checks if the connection string is a syb style.
     * 
     * The form of a Sybase URL is: jdbc:inetsyb://host:port/database_name
     * 
     * @param url connection string
     * @exception SQLException
     * @return true if the connection string is a syb style
     */
    public boolean acceptsURL( String url ) throws java.sql.SQLException {
        // Prefix match only. A null url throws NullPointerException.
        return url.startsWith( "jdbc:inetsyb" );
    }

    /**
     * This help method parse a connection string and extract all properties. Supported syntax:
     * "syb:[//]host[:port][/database]?param=value&param2=value2&..."
     * 
     * @param url connection string which should contains the properties.
     * @return the merged properties from the properties parameter with the properties from the url. The url properties
     *         overrides the properties parameter.
     */
    protected Properties parseUrl( String url, Properties fileprops ) throws Throwable {
        // A copy, so the caller's object is not changed.
        fileprops = fileprops == null ? new Properties() : (Properties) fileprops.clone();
        fileprops.put( "url", url );
        Properties tmparam = fileprops;
        // Only a '?' after position 0 counts. Query pairs separated by '&' are loaded as lines of
        // a properties file, so '=', ':', whitespace and backslash follow Properties.load rules.
        // The result uses fileprops as defaults, so query values override them.
        int idx = url.indexOf( '?' );
        if( idx > 0 ) {
            String q = url.substring( idx + 1 ).replace( '&', '\n' );
            StringBufferInputStream sbi = new StringBufferInputStream( q );
            tmparam = new Properties( fileprops );
            tmparam.load( sbi );

            url = url.substring( 0, idx );
        }
        StringTokenizer tk = new StringTokenizer( url, ":" );
        try {
            tk.nextToken(); // skip the jdbc
            tk.nextToken(); // skip the driver name
        } catch( java.util.NoSuchElementException dummy ) {
            // ignore, allows to handle URLs such as "syb://" even there the skip of the two elements will failed
        }
        String host = null;
        String port = null;
        if( tk.hasMoreTokens() ) {
            host = tk.nextToken().trim();
            if( tk.hasMoreTokens() ) {
                port = tk.nextToken().trim();
            }
            // host given as //host, unless it names a pipe
            if( host.charAt( 0 ) == '/' && host.charAt( 1 ) == '/' && host.toLowerCase().indexOf( "pipe" ) == -1 ) {
                host = host.substring( 2 );
                int slashIdx = port == null ? -1 : port.indexOf( '/' );
                if( slashIdx >= 0 ) {
                    tmparam.put( "database", port.substring( slashIdx + 1 ) );
                    port = port.substring( 0, slashIdx );
                }
                slashIdx = host.indexOf( '/' );
                if( slashIdx >= 0 ) {
                    // When both the port part and the host part contain '/', the database from the
                    // host part is written last and wins.
                    tmparam.put( "database", host.substring( slashIdx + 1 ) );
                    host = host.substring( 0, slashIdx );
                }
            }
        }

        // A host or port in the URL overrides the one in props or the query, as the database does.
        if( host != null || tmparam.getProperty( "host" ) == null ) {
            tmparam.put( "host", host == null ? "localhost" : host );
        }
        if( port != null || tmparam.getProperty( "port" ) == null ) {
            tmparam.put( "port", port == null ? "5000" : port );
        }
        if( tmparam.getProperty( "user" ) == null ) {
            tmparam.put( "user", "" );
        }
        if( tmparam.getProperty( "password" ) == null ) {
            tmparam.put( "password", "" );
        }

        return tmparam;
    }

    /**
     * Gets the property descriptor array. The required properties are: user password
     * 
     * @param url connection string or null
     * @param props properties
     * @exception SQLException
     * @return the driver info
     */
    public java.sql.DriverPropertyInfo[] getPropertyInfo( String url, Properties props )
            throws java.sql.SQLException {
        try {
            // The size must match the seven entries filled below.
            DriverPropertyInfo[] info = new DriverPropertyInfo[ 7 ];
            props = parseUrl( url == null ? "jdbc:inetsyb" : url, props );

            info[ 0 ] = new DriverPropertyInfo( "user", null );
            info[ 0 ].required = true;

            info[ 1 ] = new DriverPropertyInfo( "password", null );
            info[ 1 ].required = true;

            info[ 2 ] = new DriverPropertyInfo( "host", null );
            info[ 2 ].required = false;

            info[ 3 ] = new DriverPropertyInfo( "port", null );
            info[ 3 ].required = false;

            info[ 4 ] = new DriverPropertyInfo( "database", null );
            info[ 4 ].required = false;

            info[ 5 ] = new DriverPropertyInfo( "language", null );
            info[ 5 ].required = false;

            info[ 6 ] = new DriverPropertyInfo( "charset", null );
            info[ 6 ].required = false;

            for( int j = 0; j < info.length; j++ ) {
                // Values come from the merged properties. database, language and charset are null
                // when absent.
                info[ j ].value = props.getProperty( info[ j ].name );
            }
            return info;
        } catch( Throwable t ) {
            throw toSQLException( t );
        }
    }

    /**
     * Gets the increasing but not data compatible major version number.
     * 
     * @return the major number
     */
    public int getMajorVersion() {
        return 1;
    }

    /**
     * Gets the minor version number for compatible changes.
     * 
     * @return the minor number
     */
    public int getMinorVersion() {
        return 15;
    }

    /**
     * @return true if the driver is JDBC complaint
     */
    public boolean jdbcCompliant() {
        return true;
    }

    /**
     * Creates a SQLException from a Throwable.
     */
    static java.sql.SQLException toSQLException( Throwable t ) {
        // Errors are rethrown unwrapped. Other throwables are traced to the DriverManager writer,
        // if set, and then wrapped.
        if( t instanceof java.sql.SQLException ) {
            return (java.sql.SQLException) t;
        } else if( t instanceof Error ) {
            throw (Error) t;
        }
        PrintWriter w = DriverManager.getLogWriter();
        if( w != null ) {
            t.printStackTrace( w );
        }
        return new SQLException( t );
    }

    /**
     * Helps to combine several exceptions.
     */
    static java.sql.SQLException chainException( java.sql.SQLException head, java.sql.SQLException next ) {
        if( head == null ) {
            return next;
        }
        if( next == null ) {
            return head;
        }
        // setNextException appends to the end of head's existing chain.
        head.setNextException( next );
        return head;
    }

    /*********************************************************************************************************************
     * Log - Methods *
     *********************************************************************************************************************/

    /**
     * Whether logging to System.out is enabled.
     */
    private boolean logging;

    /**
     * @return true if the loging is enabled.
     */
    boolean isLogging() {
        return DriverManager.getLogWriter() != null || logging;
    }

    /**
     * Writes a log message
     * 
     * @param msg a single log line
     */
    void log( String msg ) {
        // The DriverManager writer takes precedence. System.out is used only when none is set and
        // logging is on.
        PrintWriter w = DriverManager.getLogWriter();
        if( w != null ) {
            // Locking keeps lines from several connections from interleaving.
            synchronized( w ) {
                w.println( msg );
                w.flush();
            }
        } else if( logging ) {
            System.out.println( msg );
        }
    }

    /**
     * Writes a stack trace to the log.
     * 
     * @param error the stack to write
     */
    void logStackTrace( Throwable error ) {
        PrintWriter w = DriverManager.getLogWriter();
        if( w != null ) {
            error.printStackTrace( w );
            w.flush();
        } else if( logging ) {
            error.printStackTrace( System.out );// best effort
        }
    }

    /**
     * Initialization Thread which is used to start a socket connections.
     */

    public void run() {
        // Connect-thread instances have host set. The registered instance has none and only
        // resolves the local host name.
        if( host != null ) {
            try {
                // The Socket constructor creates a stream socket and connects it to the specified port number at the
                // specified IP address.
                socket = openSocket( host, port );
            } catch( Throwable t ) {
                connectError = t;
            }
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream( bos );
            SybDriver.initStack.printStackTrace( ps );
            // The lookup is skipped when the load-time stack trace mentions "applet".
            if( bos.toString().indexOf( "applet" ) < 0 ) {
                SybConnection.hostName = java.net.InetAddress.getLocalHost().getHostName();
            }
        } catch( Throwable t ) {
            t.printStackTrace();
        }
    }
    
    /**
     * The socket opened by a connection thread.
     */
    Socket socket;

    /**
     * DBMS host name (only for a connection thread).
     */
    private String host;

    /**
     * DBMS port (only for a connection thread).
     */
    private int port;

    /**
     * The connection error (only for a connection thread).
     */
    Throwable connectError;

    /**
     * opens a socket together with retry in case of BindException: java.net.BindException: Address already in use: connect
     * 
     * @param alternativeHost the host to connect to
     * @param alternativePort the port to connect to
     * @return the connected socket
     * @throws IOException
     */
    private Socket openSocket( String alternativeHost, int alternativePort ) throws IOException {
        Socket rcvSocket = null;
        int attempt = 0;
        do {
            try {
                rcvSocket = new Socket( alternativeHost, alternativePort );
            } catch( java.net.BindException e ) {
                // Only BindException is retried, with no delay. The sixth failure (attempt 5) is
                // rethrown. Other IOExceptions propagate at once.
                if( attempt++ > 4 ) {
                    throw e;
                }
            }
        } while( rcvSocket == null );
        return rcvSocket;
    }

    /**
     * JDBC 4.1: the driver logs through the DriverManager log writer, not through java.util.logging.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException( "[SybDriver] Function not supported.", "IM001" );
    }
}
