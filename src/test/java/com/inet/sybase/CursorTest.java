package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scrollable result sets, with and without a server cursor, and updatable result sets through
 * server cursors.
 */
class CursorTest {

    /**
     * Created once per class and only read by the tests: five rows, ids 1 to 5, names a to e.
     */
    @BeforeAll
    static void tables() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE cur_scroll(id INT PRIMARY KEY, name VARCHAR(20))" );
            h2.createStatement().execute( "INSERT INTO cur_scroll VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')" );
        }
    }

    /**
     * Joins the first column of every row, each followed by ';', e.g. "2;3;10;".
     */
    private static String h2String( String sql ) throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            ResultSet rs = h2.createStatement().executeQuery( sql );
            StringBuilder sb = new StringBuilder();
            while( rs.next() ) {
                sb.append( rs.getString( 1 ) ).append( ';' );
            }
            return sb.toString();
        }
    }

    /** Walks the five rows of cur_scroll in every direction. */
    private static void navigate( ResultSet rs ) throws SQLException {
        assertTrue( rs.isBeforeFirst() );
        assertTrue( rs.absolute( 3 ) );
        assertEquals( "c", rs.getString( 2 ) );
        assertEquals( 3, rs.getRow() );
        // From row 3, moving -2 lands on row 1.
        assertTrue( rs.relative( -2 ) );
        assertEquals( 1, rs.getInt( 1 ) );
        assertTrue( rs.isFirst() );
        assertTrue( rs.relative( 2 ) );
        assertEquals( 3, rs.getInt( 1 ) );
        assertTrue( rs.last() );
        assertEquals( 5, rs.getRow() );
        assertTrue( rs.isLast() );
        assertTrue( rs.previous() );
        assertEquals( "d", rs.getString( "name" ) );
        // -2 counts from the end: row 4 of 5.
        assertTrue( rs.absolute( -2 ) );
        assertEquals( 4, rs.getInt( 1 ) );
        assertTrue( rs.first() );
        assertEquals( "a", rs.getString( 2 ) );
        // Moving back from the first row leaves the set before the first row and returns false.
        assertFalse( rs.previous() );
        assertTrue( rs.isBeforeFirst() );
        rs.afterLast();
        assertTrue( rs.isAfterLast() );
        assertFalse( rs.isLast() );
        // Before the first row and after the last, getRow is 0.
        assertEquals( 0, rs.getRow() );
        assertTrue( rs.previous() );
        assertEquals( 5, rs.getInt( 1 ) );
        rs.beforeFirst();
        assertTrue( rs.isBeforeFirst() );
        assertTrue( rs.next() );
        assertEquals( 1, rs.getInt( 1 ) );
        // Row 6 of 5 does not exist. The move fails and leaves the set after the last row.
        assertFalse( rs.absolute( 6 ) );
        assertTrue( rs.isAfterLast() );
        // Row 0 is refused here rather than meaning before the first row.
        assertThrows( SQLException.class, () -> rs.absolute( 0 ) );
    }

    @Test
    void scrollInsensitiveReadOnlyResultSetMovesFreely() throws Exception {
        try( Connection con = TdsTestSupport.connect() ) {
            Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
            navigate( st.executeQuery( "SELECT id, name FROM cur_scroll ORDER BY id" ) );
            ResultSet empty = st.executeQuery( "SELECT id FROM cur_scroll WHERE id < 0" );
            assertFalse( empty.last() );
            assertFalse( empty.first() );
            // With no rows, neither before-first nor after-last holds.
            assertFalse( empty.isBeforeFirst() );
            assertFalse( empty.isAfterLast() );
            // a forward only result set refuses to move back
            ResultSet fwd = con.createStatement().executeQuery( "SELECT id FROM cur_scroll ORDER BY id" );
            assertTrue( fwd.next() );
            assertEquals( "S1000", assertThrows( SQLException.class, fwd::previous ).getSQLState() );
            assertThrows( SQLException.class, () -> fwd.updateInt( 1, 9 ) );
            assertEquals( "S1000", assertThrows( SQLException.class, fwd::deleteRow ).getSQLState() );
        }
    }

    @Test
    void useCursorsAlwaysFetchesRowsThroughANamedServerCursor() throws Exception {
        Properties props = new Properties();
        props.put( "useCursorsAlways", "true" );
        try( Connection con = TdsTestSupport.connect( TdsTestSupport.server(), props ) ) {
            Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
            st.setCursorName( "scroller" );
            ResultSet rs = st.executeQuery( "SELECT id, name FROM cur_scroll ORDER BY id" );
            // The cursor field is set, which shows a server cursor was used even for a read-only
            // query.
            assertNotNull( ( (SybResultSet)rs ).cursor );
            assertEquals( "scroller", rs.getCursorName() );
            navigate( rs );
            // a read-only cursor refuses updates
            assertTrue( rs.first() );
            assertThrows( SQLException.class, () -> rs.updateString( 2, "x" ) );
            assertThrows( SQLException.class, rs::updateRow );
            rs.close();
            // forward only through the cursor: every row once
            ResultSet fwd = con.createStatement().executeQuery( "SELECT name FROM cur_scroll ORDER BY id" );
            StringBuilder sb = new StringBuilder();
            while( fwd.next() ) {
                sb.append( fwd.getString( 1 ) );
            }
            assertEquals( "abcde", sb.toString() );
            assertFalse( fwd.next() );
            fwd.close();
            // relative moves on from the row reached
            ResultSet rel = con.createStatement().executeQuery( "SELECT name FROM cur_scroll ORDER BY id" );
            // Two next calls reach row 2, and relative(2) then reaches row 4, "d".
            assertTrue( rel.next() && rel.next() && rel.relative( 2 ) );
            assertEquals( "d", rel.getString( 1 ) );
            rel.close();
        }
    }

    @Test
    void updatableResultSetUpdatesDeletesAndInsertsThroughTheCursor() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE cur_upd(id INT PRIMARY KEY, name VARCHAR(20), amount INT)" );
            h2.createStatement().execute( "INSERT INTO cur_upd VALUES (1, 'one', 10), (2, 'two', 20), (3, 'three', 30)" );
        }
        try( Connection con = TdsTestSupport.connect() ) {
            Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
            ResultSet rs = st.executeQuery( "SELECT id, name, amount FROM cur_upd ORDER BY id" );
            assertEquals( ResultSet.CONCUR_UPDATABLE, rs.getConcurrency() );
            assertTrue( rs.absolute( 2 ) );
            rs.updateString( 2, "TWO" );
            rs.updateInt( "amount", 22 );
            // The pending change is visible before updateRow sends it.
            assertEquals( "TWO", rs.getString( 2 ) );
            rs.updateRow();
            assertEquals( "TWO", rs.getString( 2 ) );
            // h2String reads through another connection. The change is already committed there,
            // since auto-commit is on.
            assertEquals( "1:one:10;2:TWO:22;3:three:30;", h2String( "SELECT id || ':' || name || ':' || amount FROM cur_upd ORDER BY id" ) );

            // a cancelled change is not sent
            assertTrue( rs.first() );
            rs.updateString( 2, "gone" );
            rs.cancelRowUpdates();
            // After the cancel, updateRow has no change to send, and the row keeps "one".
            rs.updateRow();
            assertEquals( "one", rs.getString( 2 ) );

            // the row updated before is found again and deleted
            assertTrue( rs.next() );
            // Row 2 must be found by its updated values, not the values first fetched.
            assertEquals( "TWO", rs.getString( 2 ) );
            rs.deleteRow();
            // After the delete, next moves on to id 3.
            assertTrue( rs.next() );
            assertEquals( 3, rs.getInt( 1 ) );
            rs.updateInt( 3, 33 );
            rs.updateRow();

            rs.moveToInsertRow();
            rs.updateInt( 1, 4 );
            rs.updateString( 2, "four" );
            rs.updateInt( 3, 40 );
            rs.insertRow();
            // This returns to the row that was current before the insert row, id 3.
            rs.moveToCurrentRow();
            assertEquals( "1:one:10;3:three:33;4:four:40;", h2String( "SELECT id || ':' || name || ':' || amount FROM cur_upd ORDER BY id" ) );

            // insertRow off the insert row is refused
            assertEquals( "S1000", assertThrows( SQLException.class, rs::insertRow ).getSQLState() );
            rs.close();
            // Closing the result set drops its cursor.
            assertNull( ( (SybResultSet)rs ).cursor );
            // the connection still works after the cursor is closed
            ResultSet again = con.createStatement().executeQuery( "SELECT COUNT(*) FROM cur_upd" );
            assertTrue( again.next() );
            // Rows 1, 3 and 4 remain.
            assertEquals( 3, again.getInt( 1 ) );

            // forward only and updatable: each row fetched once and changed in place
            ResultSet fwd = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE )
                    .executeQuery( "SELECT id, amount FROM cur_upd ORDER BY id" );
            while( fwd.next() ) {
                // Each amount rises by one: 10, 33 and 40 become 11, 34 and 41.
                fwd.updateInt( 2, fwd.getInt( 2 ) + 1 );
                fwd.updateRow();
            }
            fwd.close();
            assertEquals( "11;34;41;", h2String( "SELECT amount FROM cur_upd ORDER BY id" ) );
        }
    }

    @Test
    void cursorUpdatesAndDeletesFindTheirRowByItsOldValuesOfEachType() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            // The table has no primary key. Rows 1 and 2 differ only in id and flag, so the flag
            // must take part in finding the row.
            h2.createStatement().execute( "CREATE TABLE cur_types(id INT NOT NULL, flag BIT, f DOUBLE, d DECIMAL(10,2), "
                    + "t TIMESTAMP(3), r REAL NOT NULL, big BIGINT, vb VARBINARY(10), m DECIMAL(19,4) NOT NULL, sm DECIMAL(10,4), sd TIMESTAMP(0) NOT NULL)" );
            // sd is TIMESTAMP(0), so its seconds are zero. Row 3 below holds NULL in every
            // nullable column.
            String same = ", 1.5, 1.25, '2020-01-02 03:04:05', 1, 1, X'01', 1.5, 1.5, '2020-01-02 03:04:00')";
            h2.createStatement().execute( "INSERT INTO cur_types VALUES (1, TRUE" + same + ", (2, FALSE" + same
                    + ", (3, NULL, NULL, NULL, NULL, 1, NULL, NULL, 1, NULL, '2020-01-02 03:04:00')" );
        }
        try( Connection con = TdsTestSupport.connect() ) {
            Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
            ResultSet rs = st.executeQuery( "SELECT id, flag, f, d, t, r, big, vb, m, sm, sd FROM cur_types" );
            // the server's cursor stands on the last row fetched, the update names the first by its key
            assertTrue( rs.last() );
            // After last(), the positions differ: the first row must be named by its values, not
            // by the server cursor's place.
            assertTrue( rs.first() );
            rs.updateInt( 1, 10 );
            rs.updateRow();
            assertEquals( "2;3;10;", h2String( "SELECT id FROM cur_types ORDER BY id" ) );
            // a second change of the same row sends the values of the first as key
            rs.updateBoolean( 2, false );
            rs.updateDouble( 3, 2.5 );
            rs.updateBigDecimal( 4, new java.math.BigDecimal( "2.50" ) );
            rs.updateTimestamp( 5, java.sql.Timestamp.valueOf( "2021-01-01 00:00:00" ) );
            rs.updateFloat( 6, 2f );
            rs.updateLong( 7, 2 );
            rs.updateBytes( 8, new byte[] { 2 } );
            rs.updateBigDecimal( 9, new java.math.BigDecimal( "2.5" ) );
            rs.updateDouble( 10, 2.25 );
            rs.updateTimestamp( 11, java.sql.Timestamp.valueOf( "2021-01-01 10:20:00" ) );
            rs.updateRow();
            // This row is found by the values of the previous update, not the fetched ones.
            rs.updateInt( 1, 11 );
            rs.updateRow();
            assertTrue( rs.absolute( 3 ) );
            // Row 3 must match on its NULL columns too.
            rs.updateInt( 1, 30 );
            rs.updateRow();
            assertEquals( "2;11;30;", h2String( "SELECT id FROM cur_types ORDER BY id" ) );
            // REAL shows as 2.0, and the DECIMAL(19,4) and DECIMAL(10,4) columns as 2.5000 and
            // 2.2500.
            assertEquals( "11:FALSE:2.5:2.50:2.0:2:2.5000:2.2500;", h2String( "SELECT id || ':' || flag || ':' || f || ':' || d || ':' || r || ':' || big || ':' || m || ':' || sm "
                    + "FROM cur_types WHERE id = 11" ) );
            assertTrue( rs.first() );
            // The first row of the result set is the one now holding id 11, leaving ids 2 and 30.
            rs.deleteRow();
            assertEquals( "2;30;", h2String( "SELECT id FROM cur_types ORDER BY id" ) );
            // a double with no exact decimal form is rounded when it goes out as the key of the next change
            rs = st.executeQuery( "SELECT id, d FROM cur_types WHERE id = 30" );
            assertTrue( rs.next() );
            // The double 0.1 has no exact decimal form. Stored in DECIMAL(10,2), it reads back as
            // 0.10.
            rs.updateDouble( 2, 0.1 );
            rs.updateRow();
            rs.updateInt( 1, 3 );
            rs.updateRow();
            assertEquals( "3:0.10;", h2String( "SELECT id || ':' || d FROM cur_types WHERE id = 3" ) );
            rs.close();
        }
    }
}
