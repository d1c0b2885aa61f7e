package com.inet.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.h2.jdbc.JdbcConnection;
import org.junit.jupiter.api.Test;

/**
 * Job 1: PoolDriver hands out pooled connections over H2 and takes them back.
 */
class PoolDriverTest {

    private static final String URL = "jdbc:inetpool:h2:mem:pooldriver";

    @Test
    void pooledConnectionIsWrappedResetOnCloseAndReused() throws Exception {
        Class.forName( "com.inet.pool.PoolDriver" );
        PoolManager manager = PoolManager.getDefault();
        // The default manager is shared across tests, so counts are checked relative to these.
        int count = manager.getConnectionCount(), free = manager.getFreeConnectionCount();

        Connection con = DriverManager.getConnection( URL );
        assertTrue( con instanceof PooledConnection2 );
        JdbcConnection physical = con.unwrap( JdbcConnection.class );
        // The new physical connection is counted as used, not free.
        assertEquals( count + 1, manager.getConnectionCount() );
        assertEquals( free, manager.getFreeConnectionCount() );
        String catalog = con.getCatalog();

        Statement st = con.createStatement();
        assertTrue( st instanceof PoolStatement && st.isWrapperFor( org.h2.jdbc.JdbcStatement.class ) );
        st.executeUpdate( "CREATE TABLE T(ID INT)" );
        ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM T" );
        assertTrue( rs instanceof PoolResultSet && rs.isWrapperFor( org.h2.jdbc.JdbcResultSet.class ) );
        assertSame( st, rs.getStatement() );
        ResultSet physicalRs = rs.unwrap( org.h2.jdbc.JdbcResultSet.class );
        // Even a statement holding cursors over commit is closed by con.close().
        Statement held = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
        assertSame( con, held.getConnection() );
        assertTrue( rs.getMetaData() instanceof PoolResultSetMetaData );
        assertTrue( rs.next() );
        assertEquals( 0, rs.getInt( 1 ) );
        assertTrue( con.getMetaData() instanceof PooledDatabaseMetaData );
        assertSame( con, con.getMetaData().getConnection() );

        CallableStatement cs = con.prepareCall( "{? = call ABS(?)}" );
        assertTrue( cs instanceof StatementWrapper && cs.isWrapperFor( org.h2.jdbc.JdbcCallableStatement.class ) );
        cs.registerOutParameter( 1, Types.INTEGER );
        cs.setInt( 2, -5 );
        cs.execute();
        assertEquals( 5, cs.getInt( 1 ) );

        // open work, other isolation level and catalog: all undone by close
        con.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
        con.setCatalog( "OTHER" );
        con.setAutoCommit( false );
        PreparedStatement ps = con.prepareStatement( "INSERT INTO T VALUES(?)" );
        assertTrue( ps instanceof PoolPreparedStatement && ps.isWrapperFor( org.h2.jdbc.JdbcPreparedStatement.class ) );
        ps.setInt( 1, 7 );
        assertEquals( 1, ps.executeUpdate() );
        con.close();
        assertTrue( con.isClosed() );
        assertThrows( java.sql.SQLException.class, () -> st.executeQuery( "SELECT 1" ) );
        assertThrows( java.sql.SQLException.class, () -> held.executeQuery( "SELECT 1" ) );
        rs.close();
        // Closing the wrapper after the connection closed still closes the physical result set.
        assertTrue( physicalRs.isClosed() );
        assertEquals( count + 1, manager.getConnectionCount() );
        assertEquals( free + 1, manager.getFreeConnectionCount() );

        Connection again = DriverManager.getConnection( URL );
        // The same physical connection comes back from the free list.
        assertSame( physical, again.unwrap( JdbcConnection.class ) );
        assertEquals( count + 1, manager.getConnectionCount() );
        assertEquals( free, manager.getFreeConnectionCount() );
        // Isolation is back to READ_COMMITTED, not the SERIALIZABLE set before the close.
        assertEquals( Connection.TRANSACTION_READ_COMMITTED, again.getTransactionIsolation() );
        assertEquals( catalog, again.getCatalog() );
        assertTrue( again.getAutoCommit() );
        ResultSet rows = again.createStatement().executeQuery( "SELECT COUNT(*) FROM T" );
        rows.next();
        // The insert from before the close was rolled back.
        assertEquals( 0, rows.getInt( 1 ) );
        again.close();

        // the pool key is a copy of the caller's properties: changing them later gives another user's connection
        java.util.Properties p = new java.util.Properties();
        p.setProperty( "user", "SA" );
        // A "props" suffix names another database and so another pool.
        Connection sa = DriverManager.getConnection( URL + "props", p );
        PreparedStatement create = sa.prepareStatement( "CREATE USER B PASSWORD ?" );
        create.setString( 1, "b" );
        create.execute();
        sa.close();
        p.setProperty( "user", "B" );
        p.setProperty( "password", "b" );
        Connection b = DriverManager.getConnection( URL + "props", p );
        assertEquals( "B", b.getMetaData().getUserName() );
        b.close();
    }

    @Test
    void cancelledOrFailedConnectionIsDiscardedNotReturned() throws Exception {
        Class.forName( "com.inet.pool.PoolDriver" );
        PoolManager manager = PoolManager.getDefault();
        Connection con = DriverManager.getConnection( URL + "cancel" );
        // Counts are taken after con is in use, so a discard shows up as count - 1.
        int count = manager.getConnectionCount(), free = manager.getFreeConnectionCount();
        JdbcConnection physical = con.unwrap( JdbcConnection.class );
        con.createStatement().cancel();
        con.close();
        assertTrue( physical.isClosed() );
        // The cancelled connection is closed, not returned to the free list.
        assertEquals( count - 1, manager.getConnectionCount() );
        assertEquals( free, manager.getFreeConnectionCount() );
        Connection next = DriverManager.getConnection( URL + "cancel" );
        assertNotSame( physical, next.unwrap( JdbcConnection.class ) );
        // a lost link: the reset on close fails, and the connection is discarded too
        next.unwrap( JdbcConnection.class ).close();
        // Close throws on the failed reset, yet the connection is still removed from the pool.
        assertThrows( java.sql.SQLException.class, next::close );
        assertEquals( count - 1, manager.getConnectionCount() );
        assertEquals( free, manager.getFreeConnectionCount() );
    }
}
