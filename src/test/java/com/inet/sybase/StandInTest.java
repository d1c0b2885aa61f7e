package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * Smoke test of the stand-in TDS server: login as users do, and a query behind the licence check.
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
}
