package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * Job 23: JDBCRowSet over H2 through a URL and through a JNDI data source name, over this driver's
 * own connection, and with an inetsyb URL ending in the licence refusal.
 */
class JDBCRowSetTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the tables survive between connections.
     */
    private static final String H2 = "jdbc:h2:mem:jdbcrowset;DB_CLOSE_DELAY=-1";

    /** The events a row set sends, in order. */
    static class Events implements RowSetListener {
        final List<String> seen = new ArrayList<String>();
        public void rowSetChanged( RowSetEvent e ) { seen.add( "set" ); }
        public void rowChanged( RowSetEvent e ) { seen.add( "row" ); }
        public void cursorMoved( RowSetEvent e ) { seen.add( "cursor" ); }
    }

    private static void table( Connection con, String name ) throws SQLException {
        Statement st = con.createStatement();
        // Row 2 has a NULL born date, and the dates of rows 1 and 3 drive the filters below.
        st.execute( "CREATE TABLE " + name + "(id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(8,2), born DATE)" );
        st.execute( "INSERT INTO " + name + " VALUES (1, 'one', 1.50, '2024-01-01'), (2, 'two', 2.50, NULL), (3, 'three', 3.50, '2024-03-03')" );
    }

    @Test
    void queryNavigateAndUpdateThroughAUrl() throws Exception {
        try( Connection h2 = DriverManager.getConnection( H2, "sa", "" ) ) {
            table( h2, "rowset_url" );
            JDBCRowSet rowSet = new JDBCRowSet();
            Events events = new Events();
            rowSet.addRowSetListener( events );
            rowSet.setUrl( H2 );
            rowSet.setUsername( "sa" );
            rowSet.setPassword( "" );
            rowSet.setConcurrency( ResultSet.CONCUR_UPDATABLE );
            rowSet.setCommand( "SELECT id, name, price FROM rowset_url WHERE id >= ? AND name <> ? ORDER BY id" );
            // id >= 2 and name <> 'none' select rows 2 and 3, so last() lands on row number 2.
            rowSet.setInt( 1, 2 );
            rowSet.setString( 2, "none" );
            rowSet.execute();
            assertFalse( rowSet.isClosed() );

            assertTrue( rowSet.next() );
            assertEquals( 2, rowSet.getInt( "id" ) );
            assertEquals( "two", rowSet.getString( 2 ) );
            assertEquals( new BigDecimal( "2.50" ), rowSet.getBigDecimal( "price" ) );
            assertTrue( rowSet.last() );
            assertEquals( 2, rowSet.getRow() );
            assertTrue( rowSet.previous() );
            assertTrue( rowSet.isFirst() );
            assertTrue( rowSet.relative( 1 ) );
            // absolute(5) goes past both rows and returns false.
            assertFalse( rowSet.absolute( 5 ) );
            assertTrue( rowSet.first() );

            rowSet.updateString( "name", "deux" );
            rowSet.updateRow();
            ResultSet check = h2.createStatement().executeQuery( "SELECT name FROM rowset_url WHERE id = 2" );
            assertTrue( check.next() );
            assertEquals( "deux", check.getString( 1 ) );
            // One set event comes from execute and one cursor event from each of the six moves
            // (next, last, previous, relative, absolute, first). The row event comes from
            // updateRow.
            assertEquals( List.of( "set", "cursor", "cursor", "cursor", "cursor", "cursor", "cursor", "row" ), events.seen );

            rowSet.close();
            assertTrue( rowSet.isClosed() );
            assertEquals( "set", events.seen.get( events.seen.size() - 1 ) );
            assertEquals( "[JdbcRowSet]No ResultSet avaiable.", assertThrows( SQLException.class, rowSet::next ).getMessage() );
        }
    }

    @Test
    void queryThroughAJndiDataSourceName() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL( H2 );
        ds.setUser( "sa" );
        // rebind replaces any earlier binding, so the name can be bound again in the same JVM.
        new InitialContext().rebind( "jdbc/rowsetTest", ds );
        try( Connection h2 = DriverManager.getConnection( H2, "sa", "" ) ) {
            table( h2, "rowset_jndi" );
        }
        JDBCRowSet rowSet = new JDBCRowSet();
        rowSet.setDataSourceName( "jdbc/rowsetTest" );
        rowSet.setCommand( "SELECT name FROM rowset_jndi WHERE id = ?" );
        rowSet.setInt( 1, 3 );
        rowSet.execute();
        assertTrue( rowSet.next() );
        assertEquals( "three", rowSet.getString( "name" ) );
        assertFalse( rowSet.next() );
        rowSet.close();

        // a name that is not bound
        rowSet.setDataSourceName( "jdbc/unbound" );
        // The unbound name fails at execute with S1000, not at setDataSourceName.
        SQLException e = assertThrows( SQLException.class, rowSet::execute );
        assertEquals( "S1000", e.getSQLState() );
        assertTrue( e.getMessage().startsWith( "[JdbcRowSet]Unable to connect to JNDI" ), e.getMessage() );
    }

    @Test
    void inetsybUrlEndsInTheLicenceRefusal() throws Exception {
        // Loading SybDriver lets DriverManager resolve the inetsyb URL.
        Class.forName( "com.inet.sybase.SybDriver" );
        JDBCRowSet rowSet = new JDBCRowSet();
        rowSet.setUrl( "jdbc:inetsyb://localhost:" + TdsTestSupport.server().getPort() + "/master" );
        rowSet.setUsername( "sa" );
        rowSet.setPassword( "" );
        rowSet.setCommand( "SELECT 1" );
        SQLException refused = assertThrows( SQLException.class, rowSet::execute );
        assertEquals( "S1000", refused.getSQLState() );
        assertTrue( refused.getMessage().contains( "has expired" ), refused.getMessage() );
    }

    @Test
    void wrappedParametersOverThisDriversConnection() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            table( h2, "rowset_syb" );
        }
        Connection con = TdsTestSupport.connect();
        JDBCRowSet rowSet = new JDBCRowSet();
        Events events = new Events();
        rowSet.addRowSetListener( new RowSetListener() {
            // a failing listener does not keep the others from their events
            public void rowSetChanged( RowSetEvent e ) { throw new IllegalStateException(); }
            public void rowChanged( RowSetEvent e ) { }
            public void cursorMoved( RowSetEvent e ) { }
        } );
        rowSet.addRowSetListener( events );
        rowSet.setCommand( "SELECT id, born FROM rowset_syb WHERE (born = ? OR name = ?) AND price > ? ORDER BY id" );
        Calendar cal = Calendar.getInstance();
        rowSet.setDate( 1, java.sql.Date.valueOf( "2024-03-03" ), cal );
        rowSet.setNull( 2, Types.VARCHAR );
        // "1.5" is bound as DECIMAL scale 2. A NULL name matches nothing, row 1 fails the date and
        // row 2's NULL date fails too, so only row 3 remains.
        rowSet.setObject( 3, "1.5", Types.DECIMAL, 2 );
        rowSet.execute( con );
        assertEquals( List.of( "set" ), events.seen );
        assertTrue( rowSet.next() );
        assertEquals( 3, rowSet.getInt( 1 ) );
        assertFalse( rowSet.isClosed() );
        assertFalse( rowSet.next() );

        // typed setObject binds as the statement's setObject; timeout and field size reach the statement
        rowSet.setCommand( "SELECT id FROM rowset_syb WHERE born = ? OR name = ? OR price = ? ORDER BY id" );
        rowSet.setObject( 1, java.sql.Date.valueOf( "2024-01-01" ), Types.DATE );
        rowSet.setObject( 2, new java.io.StringReader( "three" ), Types.VARCHAR );
        // A null DECIMAL matches nothing, so only born (row 1) and name 'three' (row 3) select
        // rows.
        rowSet.setObject( 3, null, Types.DECIMAL, 2 );
        rowSet.setQueryTimeout( 7 );
        rowSet.setMaxFieldSize( 100 );
        rowSet.execute( con );
        assertEquals( 7, rowSet.getQueryTimeout() );
        assertEquals( 100, rowSet.getMaxFieldSize() );
        assertTrue( rowSet.next() );
        assertEquals( 1, rowSet.getInt( 1 ) );
        assertTrue( rowSet.next() );
        assertEquals( 3, rowSet.getInt( 1 ) );
        assertFalse( rowSet.next() );

        // a new command drops the old parameters: without them the plain statement runs
        rowSet.setCommand( "SELECT count(*) FROM rowset_syb WHERE born IS NULL" );
        assertEquals( 0, rowSet.getParams().length );
        rowSet.execute( con );
        assertTrue( rowSet.next() );
        // Only row 2 has a NULL born date, so the count is 1.
        assertEquals( 1, rowSet.getInt( 1 ) );
        // executing again closes the statement of the run before
        Statement before = rowSet.getStatement();
        rowSet.execute( con );
        assertTrue( before.isClosed() );
        assertTrue( rowSet.next() );
        assertEquals( 1, rowSet.getInt( 1 ) );
        rowSet.close();
        assertTrue( rowSet.isClosed() );
        // Closing the row set also closes the connection that was passed to execute.
        assertTrue( con.isClosed() );
    }
}
