package com.inet.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

import org.h2.jdbc.JdbcConnection;
import org.junit.jupiter.api.Test;

/**
 * Job 12: ManagedPooledConnection (PoolConnectionImpl) as a PooledConnection for a driver over H2.
 */
class ManagedPooledConnectionTest {

    private static final String URL = "jdbc:h2:mem:managed;DB_CLOSE_DELAY=-1";

    private static PoolConnectionImpl open( Driver driver ) throws SQLException {
        Properties props = new Properties();
        props.setProperty( "url", URL );
        // The url property lets the driver reopen the physical connection, which is opened here
        // directly.
        return new PoolConnectionImpl( DriverManager.getConnection( URL ), props, driver );
    }

    private static int count( Connection con ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM T" );
        rs.next();
        return rs.getInt( 1 );
    }

    @Test
    void eventsAndReopenThroughTheDriver() throws Exception {
        PoolConnectionImpl pc = open( DriverManager.getDriver( URL ) );
        List<ConnectionEvent> closed = new Vector<>(), errors = new Vector<>();
        ConnectionEventListener listener = new ConnectionEventListener() {
            public void connectionClosed( ConnectionEvent ev ) {
                closed.add( ev );
            }

            public void connectionErrorOccurred( ConnectionEvent ev ) {
                errors.add( ev );
            }
        };
        pc.addConnectionEventListener( listener );
        // The same listener added twice is kept once, so each event is counted once.
        pc.addConnectionEventListener( listener ); // kept once

        Connection con = pc.getConnection();
        con.createStatement().execute( "CREATE TABLE T(ID INT)" );
        con.setAutoCommit( false );
        con.createStatement().execute( "INSERT INTO T VALUES(1)" );
        con.close();
        // Closing the handle gives one connectionClosed and rolls back the open insert, so the
        // next handle counts 0 rows.
        assertEquals( 1, closed.size() );
        assertSame( pc, closed.get( 0 ).getSource() );
        assertTrue( errors.isEmpty() );

        // the physical connection is closed under the pooled connection: the next handle reopens it through the driver
        Connection next = pc.getConnection();
        assertEquals( 0, count( next ) );
        JdbcConnection physical = next.unwrap( JdbcConnection.class );
        physical.close();
        // Closing the physical connection under the handle also counts as one
        // connectionErrorOccurred.
        assertTrue( next.isClosed() ); // the handle answers closed and is reported as broken
        assertEquals( 1, errors.size() );
        Connection reopened = pc.getConnection();
        assertNotSame( physical, reopened.unwrap( JdbcConnection.class ) );
        assertEquals( 0, count( reopened ) );
        // a newer handle takes the physical connection from the older one
        Connection newer = pc.getConnection();
        // Once a newer handle is taken, the older one fails with 08S01.
        SQLException taken = assertThrows( SQLException.class, reopened::createStatement );
        assertEquals( "08S01", taken.getSQLState() );

        // a cancelled statement leaves the connection broken: closing it reports an error
        newer.createStatement().cancel();
        newer.close();
        assertEquals( 1, closed.size() );
        // After a cancel, close reports an error event, not a closed event.
        assertEquals( 2, errors.size() );

        pc.removeConnectionEventListener( listener );
        pc.close();
        // After pc.close no handle can be had, and the failure uses state 08S01.
        assertEquals( "08S01", assertThrows( SQLException.class, pc::getConnection ).getSQLState() );
    }

    @Test
    void reusableConnectionKeepsItsTransaction() throws Exception {
        // No driver, so a closed physical connection cannot be reopened.
        PoolConnectionImpl pc = open( null );
        Connection con = pc.getConnection();
        con.createStatement().execute( "CREATE TABLE IF NOT EXISTS R(ID INT)" );
        con.setAutoCommit( false );
        pc.setReusable( true );
        con.createStatement().execute( "INSERT INTO R VALUES(1)" );
        // While reusable, commit is refused with state S1000.
        assertEquals( "S1000", assertThrows( SQLException.class, con::commit ).getSQLState() );
        con.close();
        // close left the transaction open on the physical connection
        Connection again = pc.getConnection();
        assertFalse( again.getAutoCommit() );
        pc.setReusable( false );
        again.rollback();
        again.close();

        // without a driver a closed physical connection can not be reopened
        again = pc.getConnection();
        again.unwrap( JdbcConnection.class ).close();
        assertEquals( "08S01", assertThrows( SQLException.class, pc::getConnection ).getSQLState() );
    }
}
