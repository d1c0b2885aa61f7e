package com.inet.sybase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.sql.DriverManager;
import java.util.Properties;

import tdsstub.TdsStubServer;

/**
 * Opens connections to the stand-in TDS server behind the licence check: it creates the connection
 * with the package-private SybConnection() constructor and performs the constructor's other steps
 * itself, reaching private members by reflection. Main code is not changed for this.
 */
final class TdsTestSupport {

    private static TdsStubServer server;

    private TdsTestSupport() {
    }

    /** The stand-in server shared by the tests, started on first use on a free port. */
    static synchronized TdsStubServer server() throws Exception {
        if( server == null ) {
            server = TdsStubServer.start( 0 );
        }
        return server;
    }

    /** A connection to the shared server, database master. */
    static SybConnection connect() throws Exception {
        return connect( server(), new Properties() );
    }

    /**
     * A connection to the given server; props may hold the driver's connection properties (user,
     * password, database, charset, chained, impltran, useCursorsAlways, nowarnings, queryTimeout).
     */
    static SybConnection connect( TdsStubServer srv, Properties props ) throws Exception {
        Properties p = new Properties();
        p.put( "user", "sa" );
        p.put( "password", "" );
        p.put( "database", "master" );
        p.put( "host", "localhost" );
        p.put( "port", String.valueOf( srv.getPort() ) );
        p.putAll( props );
        Socket socket = new Socket( "127.0.0.1", srv.getPort() );
        socket.setTcpNoDelay( true );
        SybDriver driver = new SybDriver();

        SybConnection con = new SybConnection();
        set( con, "socket", socket );
        set( con, "inputStream", socket.getInputStream() );
        set( con, "socketOutput", socket.getOutputStream() );
        String timeout = p.getProperty( "queryTimeout" );
        if( timeout != null ) {
            con.timeoutMillis = Integer.parseInt( timeout ) * 1000;
        } else {
            timeout = p.getProperty( "loginTimeout" );
            con.timeoutMillis = ( timeout != null ? Integer.parseInt( timeout ) : DriverManager.getLoginTimeout() ) * 5000;
        }
        con.outputStream = socket.getOutputStream();
        con.driver = driver;
        con.metaData = SybFactory.instance.createMetaData( driver, con );
        con.connectionProperties = p;
        set( con, "suppressWarnings", "true".equals( p.getProperty( "nowarnings" ) ) );
        con.useCursors = "true".equals( p.getProperty( "useCursorsAlways" ) );
        con.implicitTransactions = !"false".equals( p.getProperty( "impltran" ) );
        con.charWidth = 1;

        Method login = SybConnection.class.getDeclaredMethod( "buildLoginPacket" );
        login.setAccessible( true );
        con.sendRawPacket( SybConnection.TYPE_LOGIN, (byte[])login.invoke( con ) );
        try {
            con.charsetConverter = new CharsetConverter( con.charset );
        } catch( Throwable th ) {
            // work without character conversion, as the constructor does
        }
        set( con, "loggingIn", true );
        con.readPacket( null, null, null );
        set( con, "loggingIn", false );

        con.sendQuery( SybConnection.TYPE_QUERY, "SET QUOTED_IDENTIFIER ON SET TEXTSIZE 2147483647" );
        try {
            con.readPacket( null, null, null );
        } catch( java.sql.SQLException e ) {
            // ignored, as the constructor does
        }
        if( p.getProperty( "database" ) != null ) {
            con.setCatalog( p.getProperty( "database" ) );
        }
        set( con, "chainedMode", p.getProperty( "chained", "false" ).equals( "true" ) );
        SybStatement ping = SybFactory.instance.createStatement( con );
        ping.setQueryTimeout( 5 );
        set( con, "pingStatement", ping );
        return con;
    }

    private static void set( Object target, String name, Object value ) throws Exception {
        Field f = SybConnection.class.getDeclaredField( name );
        f.setAccessible( true );
        f.set( target, value );
    }
}
