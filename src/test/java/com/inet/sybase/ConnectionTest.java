package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * The connection's own jobs through the driver against the stand-in server, behind the licence check.
 */
class ConnectionTest {

    /**
     * The table is recreated before every test, so each one starts from zero rows.
     */
    @BeforeEach
    void setUp() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "DROP TABLE IF EXISTS conn_items" );
            h2.createStatement().execute( "CREATE TABLE conn_items(id INT PRIMARY KEY)" );
            h2.createStatement().execute( "CREATE SCHEMA IF NOT EXISTS conn_db" );
        }
    }

    /**
     * Counting through the given connection includes its own uncommitted rows.
     */
    private static int count( Connection con ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM conn_items" );
        rs.next();
        return rs.getInt( 1 );
    }

    /**
     * A separate H2 connection sees only committed rows. Comparing with count shows what is still
     * uncommitted.
     */
    private static int committedCount() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            return count( h2 );
        }
    }

    @Test
    void autoCommitCommitAndRollback() throws Exception {
        // Both settings of chained must give the same JDBC behaviour.
        for( String chained : new String[] { "false", "true" } ) {
            Properties props = new Properties();
            props.put( "chained", chained );
            Connection con = TdsTestSupport.connect( TdsTestSupport.server(), props );
            try {
                Statement st = con.createStatement();
                // This runs under auto-commit. It clears the rows the first pass left before the
                // second pass starts.
                st.executeUpdate( "DELETE FROM conn_items" );
                con.setAutoCommit( false );
                assertFalse( con.getAutoCommit() );
                st.executeUpdate( "INSERT INTO conn_items VALUES (1)" );
                con.rollback();
                assertEquals( 0, count( con ), chained );
                st.executeUpdate( "INSERT INTO conn_items VALUES (2)" );
                // Row 2 is not yet committed, so the other connection sees none.
                assertEquals( 0, committedCount(), chained );
                con.commit();
                assertEquals( 1, committedCount(), chained );
                // the next transaction began with the commit
                st.executeUpdate( "INSERT INTO conn_items VALUES (3)" );
                assertEquals( 1, committedCount(), chained );
                con.setAutoCommit( true );
                // Turning auto-commit back on commits the open transaction, which holds rows 2 and
                // 3.
                assertEquals( 2, committedCount(), chained );
                ResultSet rs = st.executeQuery( "SELECT @@trancount, @@tranchained" );
                rs.next();
                assertEquals( 0, rs.getInt( 1 ), chained );
                assertEquals( 0, rs.getInt( 2 ), "chained mode is left with auto-commit" );
                // commit and rollback with auto-commit on find no transaction and do nothing
                con.commit();
                con.rollback();
                assertEquals( 2, committedCount(), chained );
            } finally {
                con.close();
            }
        }
    }

    @Test
    void savepointRollsBackPartOfTheTransaction() throws Exception {
        Connection con = TdsTestSupport.connect();
        try {
            con.setAutoCommit( false );
            Statement st = con.createStatement();
            st.executeUpdate( "INSERT INTO conn_items VALUES (1)" );
            Savepoint named = con.setSavepoint( "before_two" );
            assertEquals( "before_two", named.getSavepointName() );
            st.executeUpdate( "INSERT INTO conn_items VALUES (2)" );
            Savepoint unnamed = con.setSavepoint();
            st.executeUpdate( "INSERT INTO conn_items VALUES (3)" );
            // Rolling back to the later savepoint undoes row 3 only. The earlier one then undoes
            // row 2, leaving 2 and then 1 rows.
            con.rollback( unnamed );
            assertEquals( 2, count( con ) );
            con.rollback( named );
            assertEquals( 1, count( con ) );
            con.commit();
            assertEquals( 1, committedCount() );
            // After the commit the savepoint no longer exists, so it fails with 25000.
            assertEquals( "25000", assertThrows( SQLException.class, () -> con.rollback( named ) ).getSQLState(),
                    "the savepoint ended with the transaction" );
        } finally {
            con.close();
        }
    }

    @Test
    void isolationAndCatalog() throws Exception {
        Connection con = TdsTestSupport.connect();
        try {
            assertEquals( Connection.TRANSACTION_READ_COMMITTED, con.getTransactionIsolation() );
            con.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
            assertEquals( Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation() );
            ResultSet rs = con.createStatement().executeQuery( "SELECT @@isolation" );
            rs.next();
            // SERIALIZABLE shows on the server as level 3.
            assertEquals( 3, rs.getInt( 1 ) );
            // with implicit transactions an isolation level begins a transaction, and NONE ends it
            assertFalse( con.getAutoCommit() );
            con.setTransactionIsolation( Connection.TRANSACTION_NONE );
            assertTrue( con.getAutoCommit() );
            // 3 matches none of the Connection isolation constants (0, 1, 2, 4, 8), so it is
            // refused.
            assertEquals( "S1009", assertThrows( SQLException.class, () -> con.setTransactionIsolation( 3 ) ).getSQLState() );

            con.setCatalog( "conn_db" );
            assertEquals( "conn_db", con.getCatalog() );
            rs = con.createStatement().executeQuery( "SELECT db_name()" );
            rs.next();
            assertEquals( "conn_db", rs.getString( 1 ) );
            SQLException unknown = assertThrows( SQLException.class, () -> con.setCatalog( "conn_nowhere" ) );
            // The failed switch keeps the previous catalog.
            assertEquals( 911, unknown.getErrorCode() );
            assertEquals( "conn_db", con.getCatalog() );
            con.setCatalog( "master" );
            assertEquals( "master", con.getCatalog() );
        } finally {
            con.close();
        }
    }

    @Test
    void nativeSqlTranslatesEscapes() throws Exception {
        Connection con = TdsTestSupport.connect();
        try {
            // Each escape becomes its translation preceded by a space, hence the doubled spaces.
            // Exact whitespace is asserted.
            assertEquals( "SELECT  upper(name) FROM t", con.nativeSQL( "SELECT {fn ucase(name)} FROM t" ) );
            assertEquals( "SELECT * FROM t WHERE d =  '2024-02-29' AND ts <  '2024-02-29 10:11:12'",
                    con.nativeSQL( "SELECT * FROM t WHERE d = {d '2024-02-29'} AND ts < {ts '2024-02-29 10:11:12'}" ) );
            assertEquals( "SELECT * FROM  a LEFT OUTER JOIN b ON a.id = b.id",
                    con.nativeSQL( "SELECT * FROM {oj a LEFT OUTER JOIN b ON a.id = b.id}" ) );
            // A call becomes execute, with the arguments listed without parentheses.
            assertEquals( " execute  proc ?, 'x'  ", con.nativeSQL( "{call proc(?, 'x')}" ) );
            assertEquals( "SELECT '{fn ucase(x)}'", con.nativeSQL( "SELECT '{fn ucase(x)}'" ), "quoted text stays" );
            // An unclosed brace and an unknown keyword both fail with 37000.
            assertEquals( "37000", assertThrows( SQLException.class, () -> con.nativeSQL( "SELECT {fn ucase(x)" ) ).getSQLState() );
            assertEquals( "37000", assertThrows( SQLException.class, () -> con.nativeSQL( "SELECT {xyz 1}" ) ).getSQLState() );
            // the escaped date reaches the server as a literal it understands
            ResultSet rs = con.createStatement().executeQuery( "SELECT {fn ucase('a')}, {d '2024-02-29'}" );
            rs.next();
            assertEquals( "A", rs.getString( 1 ) );
            assertEquals( java.sql.Date.valueOf( "2024-02-29" ), rs.getDate( 2 ) );
        } finally {
            con.close();
        }
        // servers before version 12 get the outer join in their own syntax
        TdsStubServer old = TdsStubServer.start( 0, 11 );
        try {
            Connection con11 = TdsTestSupport.connect( old, new Properties() );
            // The left join turns into a comma join with *= in the WHERE clause.
            assertEquals( "SELECT * FROM  a, b WHERE a.id  *=  b.id",
                    con11.nativeSQL( "SELECT * FROM {oj a LEFT OUTER JOIN b ON a.id = b.id}" ) );
            // A full outer join has no such form, so it fails with IM001.
            assertEquals( "IM001", assertThrows( SQLException.class,
                    () -> con11.nativeSQL( "SELECT * FROM {oj a FULL OUTER JOIN b ON a.id = b.id}" ) ).getSQLState() );
            con11.close();
        } finally {
            old.stop();
        }
    }

    @Test
    void warningsIsClosedAndClose() throws Exception {
        Connection con = TdsTestSupport.connect();
        con.createStatement().execute( "PRINT 'note'" );
        SQLWarning w = con.getWarnings();
        assertNotNull( w );
        // The message may carry a prefix, so only its end is checked.
        assertTrue( w.getMessage().endsWith( "note" ), w.getMessage() );
        con.clearWarnings();
        assertNull( con.getWarnings() );

        assertFalse( con.isClosed() ); // asks the server with an attention
        // After the check, the next query must still read its own reply and not leftovers from the
        // check.
        assertEquals( 0, count( con ), "the connection is in step after the check" );
        con.close();
        assertTrue( con.isClosed() );
        // A second close is allowed and does not throw.
        con.close();
        assertEquals( "08S01", assertThrows( SQLException.class, () -> con.createStatement().executeQuery( "SELECT 1" ) ).getSQLState() );

        Properties quiet = new Properties();
        // With nowarnings set, PRINT output is not kept as a warning.
        quiet.put( "nowarnings", "true" );
        Connection con2 = TdsTestSupport.connect( TdsTestSupport.server(), quiet );
        try {
            con2.createStatement().execute( "PRINT 'note'" );
            assertNull( con2.getWarnings() );
        } finally {
            con2.close();
        }
    }
}
