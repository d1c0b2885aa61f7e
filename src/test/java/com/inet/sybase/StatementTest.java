package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Statements through the driver against the stand-in server, behind the licence check.
 */
class StatementTest {

    /** a query H2 needs minutes for, but stops at once when cancelled */
    private static final String SLOW = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 3000) a, SYSTEM_RANGE(1, 3000) b, SYSTEM_RANGE(1, 3000) c";

    private Connection con;

    @BeforeEach
    void setUp() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "DROP TABLE IF EXISTS stmt_items" );
            h2.createStatement().execute( "CREATE TABLE stmt_items(id INT PRIMARY KEY, name VARCHAR(20))" );
            h2.createStatement().execute( "INSERT INTO stmt_items VALUES (1, 'one'), (2, 'two'), (3, 'three')" );
        }
        con = TdsTestSupport.connect();
    }

    @AfterEach
    void tearDown() throws Exception {
        con.close();
    }

    @Test
    void executeQueryAndUpdateCounts() throws Exception {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( "SELECT id, name FROM stmt_items WHERE id > 1 ORDER BY id" );
        assertTrue( rs.next() );
        assertEquals( "two", rs.getString( "name" ) );
        assertTrue( rs.next() );
        assertEquals( 3, rs.getInt( 1 ) );
        assertFalse( rs.next() );

        assertEquals( 2, st.executeUpdate( "UPDATE stmt_items SET name = 'x' WHERE id >= 2" ) );
        assertEquals( 1, st.executeUpdate( "INSERT INTO stmt_items VALUES (4, 'four')" ) );
        assertEquals( 0, st.executeUpdate( "DELETE FROM stmt_items WHERE id = 99" ) );
        // messages of each length move the update's done token across a packet boundary
        for( int n = 1; n <= 504; n++ ) {
            assertEquals( 1, st.executeUpdate( "PRINT '" + "x".repeat( n ) + "' UPDATE stmt_items SET name = 'y' WHERE id = 1" ) );
        }
        // an update through executeQuery has no result set to give
        SQLException none = assertThrows( SQLException.class, () -> st.executeQuery( "DELETE FROM stmt_items WHERE id = 4" ) );
        assertEquals( "S1000", none.getSQLState() );
    }

    @Test
    void severalResultsAreWalkedInOrder() throws Exception {
        Statement st = con.createStatement();
        assertFalse( st.execute( "INSERT INTO stmt_items VALUES (5, 'five'); SELECT name FROM stmt_items WHERE id = 5; "
                + "UPDATE stmt_items SET name = 'y' WHERE id < 3" ) );
        assertEquals( 1, st.getUpdateCount() );
        assertNull( st.getResultSet() );
        assertTrue( st.getMoreResults() );
        assertEquals( -1, st.getUpdateCount() );
        ResultSet rs = st.getResultSet();
        assertTrue( rs.next() );
        assertEquals( "five", rs.getString( 1 ) );
        assertFalse( st.getMoreResults() );
        assertEquals( 2, st.getUpdateCount() );
        assertFalse( st.getMoreResults() );
        assertEquals( -1, st.getUpdateCount() );
        assertNull( st.getResultSet() );
    }

    @Test
    void batchGivesOneCountPerEntryAndStopsAtAnError() throws Exception {
        Statement st = con.createStatement();
        st.addBatch( "INSERT INTO stmt_items VALUES (6, 'six')" );
        st.addBatch( "UPDATE stmt_items SET name = 'z' WHERE id > 2" );
        st.addBatch( "CREATE INDEX stmt_items_name ON stmt_items(name)" );
        assertArrayEquals( new int[] { 1, 2, Statement.SUCCESS_NO_INFO }, st.executeBatch() );
        assertEquals( 0, st.executeBatch().length, "the batch is empty after execution" );

        st.addBatch( "DELETE FROM stmt_items WHERE id = 6" );
        st.addBatch( "INSERT INTO stmt_items VALUES (1, 'again')" );
        st.addBatch( "DELETE FROM stmt_items WHERE id = 1" );
        BatchUpdateException e = assertThrows( BatchUpdateException.class, st::executeBatch );
        assertArrayEquals( new int[] { 1 }, e.getUpdateCounts() );
        assertEquals( 2601, e.getErrorCode() );
        assertEquals( e.getSQLState(), e.getNextException().getSQLState() );
        ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM stmt_items WHERE id = 1" );
        assertTrue( rs.next() );
        assertEquals( 1, rs.getInt( 1 ), "the entry after the error did not run" );
    }

    @Test
    void maxRowsCutsTheRows() throws Exception {
        Statement st = con.createStatement();
        st.setMaxRows( 2 );
        ResultSet rs = st.executeQuery( "SELECT id FROM stmt_items ORDER BY id" );
        assertTrue( rs.next() );
        assertTrue( rs.next() );
        assertEquals( 2, rs.getInt( 1 ) );
        assertFalse( rs.next() );
        assertEquals( "S1009", assertThrows( SQLException.class, () -> st.setMaxRows( -1 ) ).getSQLState() );
    }

    @Test
    void queryTimeoutSendsAttentionAndKeepsTheRepliesInStep() throws Exception {
        Statement st = con.createStatement();
        st.setQueryTimeout( 1 );
        long start = System.currentTimeMillis();
        SQLException e = assertThrows( SQLException.class, () -> st.executeQuery( SLOW ) );
        assertEquals( "S1T00", e.getSQLState() );
        assertTrue( System.currentTimeMillis() - start < 10000 );
        ResultSet rs = st.executeQuery( "SELECT name FROM stmt_items WHERE id = 2" );
        assertTrue( rs.next() );
        assertEquals( "two", rs.getString( 1 ) );
        assertFalse( rs.next() );
    }

    @Test
    void cancelEndsTheRunningStatement() throws Exception {
        Statement st = con.createStatement();
        Thread canceller = new Thread( () -> {
            try {
                Thread.sleep( 700 );
                st.cancel();
            } catch( Exception e ) {
                // the assertions below fail then
            }
        } );
        long start = System.currentTimeMillis();
        canceller.start();
        SQLException e = assertThrows( SQLException.class, () -> st.executeQuery( SLOW ) );
        canceller.join();
        assertTrue( System.currentTimeMillis() - start < 10000 );
        assertEquals( "S1008", e.getSQLState(), e.getMessage() );
        ResultSet rs = st.executeQuery( "SELECT name FROM stmt_items WHERE id = 3" );
        assertTrue( rs.next() );
        assertEquals( "three", rs.getString( 1 ) );
        st.cancel(); // not executing: nothing is sent
        assertEquals( 1, st.executeUpdate( "DELETE FROM stmt_items WHERE id = 3" ) );
    }

    @Test
    void warningsAndErrors() throws Exception {
        Statement st = con.createStatement();
        st.execute( "PRINT 'hello'" );
        SQLWarning w = st.getWarnings();
        assertNotNull( w );
        assertTrue( w.getMessage().endsWith( "hello" ), w.getMessage() );
        assertEquals( "01000", w.getSQLState() );
        st.clearWarnings();
        assertNull( st.getWarnings() );
        st.executeQuery( "SELECT 1" );
        assertNull( st.getWarnings(), "a new execution clears the warnings" );

        // server errors carry the server's number and state; the reply after them is in step
        SQLException missing = assertThrows( SQLException.class, () -> st.executeQuery( "SELECT * FROM stmt_nowhere" ) );
        assertEquals( 208, missing.getErrorCode() );
        assertEquals( "42S02", missing.getSQLState() );
        SQLException raised = assertThrows( SQLException.class, () -> st.execute( "RAISERROR 20001 'custom failure'" ) );
        assertEquals( 20001, raised.getErrorCode() );
        assertTrue( raised.getMessage().endsWith( "custom failure" ), raised.getMessage() );
        // errors the driver raises itself
        assertEquals( "37000", assertThrows( SQLException.class, () -> st.execute( "SELECT {fn now()" ) ).getSQLState() );
        assertEquals( "S1009", assertThrows( SQLException.class, () -> st.setQueryTimeout( -1 ) ).getSQLState() );
        st.close();
        assertEquals( "S1000", assertThrows( SQLException.class, () -> st.executeQuery( "SELECT 1" ) ).getSQLState() );
    }
}
