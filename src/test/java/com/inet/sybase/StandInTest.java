package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * Smoke test of the stand-in TDS server: login as users do, and a query behind the licence check;
 * the driver's URL, properties and login timeout.
 */
class StandInTest {

    @Test
    void connectingAsUsersDoLogsInAndEndsInTheExpiryRefusal() throws Exception {
        TdsStubServer srv = TdsStubServer.start( 0 );
        try {
            srv.setCredentials( "sa", "secret" );
            Class.forName( "com.inet.sybase.SybDriver" );
            String url = "jdbc:inetsyb://localhost:" + srv.getPort() + "/master";
            SQLException refused = assertThrows( SQLException.class, () -> DriverManager.getConnection( url, "sa", "secret" ) );
            assertEquals( "S1000", refused.getSQLState() );
            assertTrue( refused.getMessage().contains( "has expired" ), refused.getMessage() );
            // a wrong password fails in the login itself, before the expiry check
            SQLException login = assertThrows( SQLException.class, () -> DriverManager.getConnection( url, "sa", "wrong" ) );
            assertEquals( "28000", login.getSQLState() );
            // the first URL's host and port are not kept in the caller's properties
            Properties p = new Properties();
            p.put( "user", "sa" );
            p.put( "password", "secret" );
            assertThrows( SQLException.class, () -> DriverManager.getConnection( "jdbc:inetsyb://localhost:1/master", p ) );
            assertEquals( "S1000", assertThrows( SQLException.class, () -> DriverManager.getConnection( url, p ) ).getSQLState() );
        } finally {
            srv.stop();
        }
    }

    @Test
    void queryThroughTheTestHelperReturnsH2Rows() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE smoke(id INT PRIMARY KEY, name VARCHAR(20))" );
            h2.createStatement().execute( "INSERT INTO smoke VALUES (1, 'one'), (2, 'two')" );
        }
        Connection con = TdsTestSupport.connect( TdsTestSupport.server(), new Properties() );
        try {
            assertEquals( "master", con.getCatalog() );
            ResultSet rs = con.createStatement().executeQuery( "SELECT id, name FROM smoke ORDER BY id" );
            assertTrue( rs.next() );
            assertEquals( 1, rs.getInt( 1 ) );
            assertEquals( "one", rs.getString( "name" ) );
            assertTrue( rs.next() );
            assertEquals( "two", rs.getString( 2 ) );
            assertFalse( rs.next() );
        } finally {
            con.close();
        }
    }

    private static String value( DriverPropertyInfo[] info, String name ) {
        for( DriverPropertyInfo p : info ) {
            if( p.name.equals( name ) ) {
                return p.value;
            }
        }
        throw new AssertionError( name );
    }

    @Test
    void urlParsingAndPropertyInfo() throws Exception {
        SybDriver driver = new SybDriver();
        assertTrue( driver.acceptsURL( "jdbc:inetsyb://dbhost:4100/sales" ) );
        assertFalse( driver.acceptsURL( "jdbc:h2:mem:x" ) );
        assertNull( driver.connect( "jdbc:h2:mem:x", new Properties() ), "a foreign URL is left to other drivers" );

        Properties props = new Properties();
        props.put( "user", "sa" );
        props.put( "database", "other" );
        props.put( "port", "1" );
        DriverPropertyInfo[] info = driver.getPropertyInfo( "jdbc:inetsyb://dbhost:4100/sales?charset=utf8&language=us_english", props );
        assertEquals( 7, info.length );
        assertEquals( "sa", value( info, "user" ) );
        assertEquals( "", value( info, "password" ) );
        assertEquals( "dbhost", value( info, "host" ) );
        assertEquals( "4100", value( info, "port" ) );
        assertEquals( "sales", value( info, "database" ), "the URL's database wins over the properties" );
        assertEquals( 3, props.size(), "the caller's properties are not changed" );
        assertEquals( "utf8", value( info, "charset" ) );
        assertEquals( "us_english", value( info, "language" ) );
        assertTrue( info[0].required && info[1].required && !info[2].required );

        // defaults, and host and port of the URL win over the query's
        info = driver.getPropertyInfo( "jdbc:inetsyb:", null );
        assertEquals( "localhost", value( info, "host" ) );
        assertEquals( "5000", value( info, "port" ) );
        assertNull( value( info, "database" ) );
        info = driver.getPropertyInfo( "jdbc:inetsyb://dbhost:4100?port=4200&user=guest", new Properties() );
        assertEquals( "dbhost", value( info, "host" ) );
        assertEquals( "4100", value( info, "port" ) );
        assertEquals( "guest", value( info, "user" ) );
    }

    @Test
    void loginTimeoutAgainstAServerThatNeverAnswers() throws Exception {
        List<Socket> accepted = new Vector<Socket>();
        try( ServerSocket silent = new ServerSocket( 0 ) ) {
            Thread acceptor = new Thread( () -> {
                try {
                    while( true ) {
                        accepted.add( silent.accept() );
                    }
                } catch( Exception e ) {
                    // the server socket was closed
                }
            } );
            acceptor.start();
            Class.forName( "com.inet.sybase.SybDriver" );
            String url = "jdbc:inetsyb://localhost:" + silent.getLocalPort() + "/master?loginTimeout=1";
            long start = System.currentTimeMillis();
            SQLException e = assertThrows( SQLException.class, () -> DriverManager.getConnection( url, "sa", "" ) );
            long took = System.currentTimeMillis() - start;
            assertEquals( "S1T00", e.getSQLState(), e.getMessage() );
            assertTrue( took >= 1000 && took < 15000, "took " + took + " ms" );
        } finally {
            for( Socket s : accepted ) {
                s.close();
            }
        }
    }
}
