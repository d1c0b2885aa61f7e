package com.inet.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import javax.sql.ConnectionPoolDataSource;

import com.mysql.cj.jdbc.MysqlConnectionPoolDataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * Job 10: failover of PoolDriver connections over MariaDB when the server drops the link
 * (MySQL Connector/J reports it with SQLState 08S01); job 11: PoolManager.executeFailover.
 */
class FailoverTest {

    /**
     * Plain connections use "jdbc:" + this and pooled ones "jdbc:inetpool:" + this. It already has
     * a query part, so extra settings are appended with "&".
     */
    private static final String MYSQL = "mysql://127.0.0.1:3306/pooltest?user=pool&password=pool";

    /** The listener named by the URL setting failoverListener; it records every event and gives up on an error. */
    public static class Recorder implements FailoverListener {
        /**
         * Static because the test never holds the listener object, only names its class in the
         * URL. Cleared at the start of the test that reads it.
         */
        static final List<FailoverEvent> events = new Vector<>();

        public boolean handleFailoverEvent( FailoverEvent ev ) {
            events.add( ev );
            // Answers false only on FO_ERROR, which gives up. Every other event answers true so
            // the failover goes on.
            return ev.getEventType() != FailoverEvent.FO_ERROR;
        }
    }

    private static long connectionId( Connection con ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( "SELECT CONNECTION_ID()" );
        rs.next();
        return rs.getLong( 1 );
    }

    /** Drops the server side of con from another plain connection. */
    private static void kill( Connection con ) throws SQLException {
        // The id must be read before the kill, while con still reaches the server.
        long id = connectionId( con );
        // The kill runs over a separate non-pooled connection, so it is not itself subject to
        // failover.
        try( Connection admin = DriverManager.getConnection( "jdbc:" + MYSQL ) ) {
            PreparedStatement ps = admin.prepareStatement( "KILL ?" );
            ps.setLong( 1, id );
            ps.execute();
        }
    }

    private static int serverConnections() throws SQLException {
        try( Connection admin = DriverManager.getConnection( "jdbc:" + MYSQL ) ) {
            // The count includes the admin connection opened here.
            return first( admin.createStatement().executeQuery( "SELECT COUNT(*) FROM information_schema.PROCESSLIST" ) );
        }
    }

    private static int first( ResultSet rs ) throws SQLException {
        assertTrue( rs.next() );
        return rs.getInt( 1 );
    }

    @Test
    void lostLinkIsReconnectedAndStatementsRestored() throws Exception {
        Class.forName( "com.inet.pool.PoolDriver" );
        Recorder.events.clear();
        // pedantic: Connector/J refuses a statement holdability that is not a JDBC one
        Connection con = DriverManager.getConnection( "jdbc:inetpool:" + MYSQL + "&pedantic=true&failoverListener=" + Recorder.class.getName() );
        List<Integer> types = new Vector<>();
        // List.add on a Vector answers true, so this listener goes on except on FO_ERROR.
        PoolManager.addFailoverListener( ev -> types.add( ev.getEventType() ) && ev.getEventType() != FailoverEvent.FO_ERROR, con );
        PreparedStatement ps = con.prepareStatement( "SELECT ? + ?" );
        ps.setInt( 1, 40 );
        // A string parameter, so the restored statement must replay mixed types: 40 + "2" gives
        // 42.
        ps.setString( 2, "2" );
        assertEquals( 42, first( ps.executeQuery() ) );
        // Scrollable, so rows.last() after the failover shows the result set type was restored
        // with the statement.
        Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
        st.execute( "CREATE OR REPLACE PROCEDURE FO_ADD(a INT) SELECT a + 1" );
        CallableStatement cs = con.prepareCall( "{call FO_ADD(?)}" );
        cs.setInt( 1, 41 );
        long before = connectionId( con );

        kill( con );
        // The call that meets the lost link still fails with 08S01, even though the failover has
        // already run during it.
        SQLException lost = assertThrows( SQLException.class, () -> st.executeQuery( "SELECT 1" ) );
        assertEquals( "08S01", lost.getSQLState() );
        assertEquals( List.of( FailoverEvent.FO_BEGIN, FailoverEvent.FO_END ), types );
        assertEquals( 2, Recorder.events.size() );
        assertSame( con, Recorder.events.get( 1 ).getSource() );
        // A new server connection id shows that a reconnect took place.
        assertNotEquals( before, connectionId( con ) );
        ResultSet rows = st.executeQuery( "SELECT 1 UNION SELECT 2" );
        assertTrue( rows.last() );
        assertEquals( 2, rows.getInt( 1 ) );
        assertEquals( 42, first( ps.executeQuery() ) );
        assertEquals( 42, first( cs.executeQuery() ) );

        // a prepared statement repeats its call after the failover
        kill( con );
        assertEquals( 42, first( ps.executeQuery() ) );
        // The second failover added another FO_BEGIN and FO_END: 2 + 2 = 4.
        assertEquals( 4, types.size() );
        con.close();
    }

    @Test
    void defaultListenerRetriesUntilTotalTimeOfAttempts() throws Exception {
        Class.forName( "com.inet.pool.PoolDriver" );
        Connection con = DriverManager.getConnection( "jdbc:inetpool:" + MYSQL
                + "&useServerPrepStmts=true&emulateUnsupportedPstmts=false&useDefaultFailoverListener=true&waitTimeToNextAttempt=100&totalTimeOfAttempts=1" );
        assertTrue( PoolManager.getDefault().getFailoverListener( con )[0] instanceof FailoverDelayListener );
        List<FailoverEvent> events = new Vector<>();
        // This listener always answers false, so only the FailoverDelayListener keeps the attempts
        // going.
        PoolManager.addFailoverListener( ev -> !events.add( ev ), con );
        // a statement on a temporary table can not be restored on a new connection
        con.createStatement().execute( "CREATE TEMPORARY TABLE FO_TMP(ID INT)" );
        // Each attempt reconnects but cannot restore this statement, so every event after FO_BEGIN
        // is FO_ERROR.
        PreparedStatement unrestorable = con.prepareStatement( "SELECT COUNT(*) FROM FO_TMP" );

        kill( con );
        // Baseline taken after the kill but before the failover runs.
        int open = serverConnections();
        long start = System.currentTimeMillis();
        SQLException lost = assertThrows( SQLException.class, () -> con.createStatement().execute( "SELECT 1" ) );
        long time = System.currentTimeMillis() - start;
        assertEquals( "08S01", lost.getSQLState() );
        assertTrue( time >= 1000 && time < 3000, "time " + time );
        assertEquals( FailoverEvent.FO_BEGIN, events.get( 0 ).getEventType() );
        assertTrue( events.size() > 3 && events.size() < 20, events.toString() );
        for( FailoverEvent ev : events.subList( 1, events.size() ) ) {
            assertEquals( FailoverEvent.FO_ERROR, ev.getEventType() );
            assertNotNull( ev.getException() );
        }
        assertTrue( serverConnections() <= open ); // the failed tries left no connection open
        assertNotNull( unrestorable );
        con.close();
    }

    @Test
    void failoverStopsWhenEveryListenerAnswersFalse() throws Exception {
        Class.forName( "com.inet.pool.PoolDriver" );
        Connection con = DriverManager.getConnection( "jdbc:inetpool:" + MYSQL );
        List<FailoverEvent> events = new Vector<>();
        // The only listener answers false, so failover stops right after FO_BEGIN.
        PoolManager.addFailoverListener( ev -> !events.add( ev ), con );
        PreparedStatement ps = con.prepareStatement( "SELECT ?" );
        ps.setInt( 1, 1 );
        kill( con );
        assertEquals( "08S01", assertThrows( SQLException.class, ps::executeQuery ).getSQLState() );
        assertEquals( 1, events.size() );
        assertEquals( FailoverEvent.FO_BEGIN, events.get( 0 ).getEventType() );
        // The connection stays broken; a second call fails as well.
        assertThrows( SQLException.class, ps::executeQuery );
        con.close();
    }

    /** Job 11: executeFailover runs in a transaction and tries again on a new connection when the link was lost. */
    @Test
    void executeFailoverRetriesOnLostConnection() throws Exception {
        MysqlConnectionPoolDataSource ds = new MysqlConnectionPoolDataSource();
        ds.setURL( "jdbc:" + MYSQL );
        PoolManager manager = PoolManager.getDefault();
        // The cast selects the ConnectionPoolDataSource overload.
        try( Connection c = manager.getConnection( (ConnectionPoolDataSource)ds ) ) {
            c.createStatement().execute( "CREATE OR REPLACE TABLE FO_RUN(ID INT)" );
        }
        // An array, so the lambda can count the runs.
        int[] runs = { 0 };
        manager.executeFailover( ds, c -> {
            assertFalse( c.getAutoCommit() );
            PreparedStatement ps = c.prepareStatement( "INSERT INTO FO_RUN VALUES(?)" );
            ps.setInt( 1, ++runs[0] );
            ps.executeUpdate();
            if( runs[0] == 1 ) {
                // The second executeUpdate then fails on a lost link. The first run's row goes
                // with it, and the work runs again on a new connection.
                kill( c ); // the link is lost in the middle of the work
            }
            ps.executeUpdate();
        } );
        assertEquals( 2, runs[0] );
        try( Connection c = manager.getConnection( (ConnectionPoolDataSource)ds ) ) {
            ResultSet rs = c.createStatement().executeQuery( "SELECT COUNT(*), MIN(ID) FROM FO_RUN" );
            rs.next();
            assertEquals( 2, rs.getInt( 1 ) );
            // Only the second run's two rows, both with ID 2, remain.
            assertEquals( 2, rs.getInt( 2 ) );
        }
    }

    @Test
    void executeFailoverRollsBackAndStopsAfterFailoverCount() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL( "jdbc:h2:mem:executefailover2;DB_CLOSE_DELAY=-1" );
        PoolManager manager = PoolManager.getDefault();
        int[] runs = { 0 };
        SQLException fault = new SQLException( "fault" );
        // a failure on an open connection: the work is rolled back and the error thrown unchanged, no second try
        assertSame( fault, assertThrows( SQLException.class, () -> manager.executeFailover( ds, c -> {
            runs[0]++;
            // The table outlives the rollback, since the count query below finds it, but the
            // inserted row does not.
            c.createStatement().execute( "CREATE TABLE T(ID INT)" );
            c.createStatement().execute( "INSERT INTO T VALUES(1)" );
            throw fault;
        } ) ) );
        assertEquals( 1, runs[0] );
        try( Connection c = manager.getConnection( (ConnectionPoolDataSource)ds ) ) {
            assertEquals( 0, first( c.createStatement().executeQuery( "SELECT COUNT(*) FROM T" ) ) );
        }
        // Work that throws something other than an SQLException comes out as an SQLException with
        // state S1000.
        assertEquals( "S1000", assertThrows( SQLException.class, () -> manager.executeFailover( ds, c -> {
            throw new IllegalStateException( "no SQLException" );
        } ) ).getSQLState() );

        // Closing c makes the next call fail as a lost connection would, so the work is retried.
        // It runs exactly twice with a failover count of 2.
        manager.setFailoverCount( 2 );
        try {
            runs[0] = 0;
            assertThrows( SQLException.class, () -> manager.executeFailover( ds, c -> {
                runs[0]++;
                c.close();
                c.createStatement();
            } ) );
            assertEquals( 2, runs[0] );
        } finally {
            // The default manager is shared with other tests, so 5 is set back.
            manager.setFailoverCount( 5 );
        }
    }
}
