package com.inet.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.naming.InitialContext;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 to 9: PoolManager over H2 in-memory databases, each test with its own manager and database.
 */
class PoolManagerTest {

    /** A data source that brings its own pool settings, read by PoolManager through its getters. */
    static class SettingsDataSource extends PoolDataSource {
        /**
         * The getters below override the manager's own values for this data source's pool.
         */
        SettingsDataSource( String db ) throws SQLException { super( url( db ), new Properties() ); }
        public int getInitialPoolSize() { return 2; }
        public int getMaxPoolSize() { return 2; }
        public int getLoginTimeout() { return 1; }
        public int getMinPoolSize() { return 1; }
        public int getMaxIdleTime() { return 1; }
    }

    /** The database stays when its last connection closes, so session ids stay unique within a test. */
    private static String url( String db ) {
        return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    }

    private static JdbcDataSource h2( String db ) {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL( url( db ) );
        return ds;
    }

    /** H2's data source seen as only one of its kinds (it is a DataSource, ConnectionPoolDataSource and XADataSource). */
    private static <T> T only( Class<T> kind, JdbcDataSource h2 ) {
        // The proxy offers only the one interface, so the manager sees only that kind. Equality is
        // by identity so the proxy stays equal to itself; forwarding equals would compare h2 with
        // the proxy instead.
        return kind.cast( Proxy.newProxyInstance( kind.getClassLoader(), new Class[] { kind },
                        ( p, m, a ) -> m.getName().equals( "equals" ) ? (Object)(p == a[0]) : m.invoke( h2, a ) ) );
    }

    private static int session( Connection con ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( "SELECT SESSION_ID()" );
        rs.next();
        return rs.getInt( 1 );
    }

    private static void await( BooleanSupplier condition ) throws InterruptedException {
        // Waits at most 50 × 100 ms = 5 s.
        for( int i = 0; i < 50 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 100 );
        }
        assertTrue( condition.getAsBoolean() );
    }

    private static Set<Thread> cleaners() {
        Set<Thread> set = new HashSet<>();
        for( Thread t : Thread.getAllStackTraces().keySet() ) {
            // Every thread named "PoolManager" counts as a cleaner thread.
            if( t.getName().equals( "PoolManager" ) ) set.add( t );
        }
        return set;
    }

    @Test
    void connectionsFromEachKindOfDataSource() throws Exception {
        PoolManager manager = new PoolManager();
        JdbcDataSource h2 = h2( "pm2" );
        Connection con = manager.getConnection( (ConnectionPoolDataSource)h2 );
        // The session id identifies the physical connection, so an equal id means reuse.
        int id = session( con );
        con.close();

        // the same data source through JNDI: same pool, the connection is reused
        new InitialContext().rebind( "pm2", h2 );
        con = manager.getConnection( "pm2" );
        assertEquals( id, session( con ) );

        // a plain DataSource is not pooled
        Connection plain = manager.getConnection( only( DataSource.class, h2 ) );
        assertNotEquals( id, session( plain ) );
        plain.close();
        // Only the pooled connection is counted; the plain one is not.
        assertEquals( 1, manager.getConnectionCount() );
        con.close();

        // equal data sources share one pool
        Connection first = manager.getConnection( new PoolDataSource( url( "pm2b" ), new Properties() ) );
        id = session( first );
        first.close();
        Connection second = manager.getConnection( new PoolDataSource( url( "pm2b" ), new Properties() ) );
        assertEquals( id, session( second ) );
        // Two pools with one connection each.
        assertEquals( 2, manager.getConnectionCount() );

        // an XADataSource is pooled through its XAConnection
        XADataSource xa = only( XADataSource.class, h2( "pm2c" ) );
        Connection xaCon = manager.getConnection( xa );
        id = session( xaCon );
        xaCon.close();
        assertEquals( id, session( manager.getConnection( xa ) ) );
        assertEquals( 3, manager.getConnectionCount() );
        manager.dispose();
    }

    @Test
    void requestAtLimitWaitsForReleasedConnectionOrTimesOut() throws Exception {
        PoolManager manager = new PoolManager();
        manager.setMaxConnectionCount( 1 );
        manager.setLoginTimeout( 1 );
        ConnectionPoolDataSource ds = h2( "pm3" );
        Connection first = manager.getConnection( ds );
        int id = session( first );
        // Frees the only allowed connection after 300 ms, so the next request waits for it.
        new Thread( () -> {
            try {
                Thread.sleep( 300 );
                first.close();
            } catch( Exception e ) {
                throw new RuntimeException( e );
            }
        } ).start();
        Connection second = manager.getConnection( ds );
        assertEquals( id, session( second ) );

        long start = System.currentTimeMillis();
        SQLException timeout = assertThrows( SQLException.class, () -> manager.getConnection( ds ) );
        assertEquals( "S1T00", timeout.getSQLState() );
        // The request waited out the full 1 s login timeout.
        assertTrue( System.currentTimeMillis() - start >= 900 );
        // The timed-out request opened no extra connection.
        assertEquals( 1, manager.getConnectionCount() );
        manager.dispose();
    }

    @Test
    void dataSourceSettingsFillLimitAndShrinkThePool() throws Exception {
        // the manager's own values (no limit, 10 s login timeout, no filling, 600 s idle) give way
        PoolManager manager = new PoolManager();
        SettingsDataSource ds = new SettingsDataSource( "pm4" );
        Connection a = manager.getConnection( ds );
        // initialPoolSize 2 fills a second, free connection in the background.
        await( () -> manager.getFreeConnectionCount( ds ) == 1 && manager.getConnectionCount( ds ) == 2 );
        Connection b = manager.getConnection( ds );
        assertEquals( 2, manager.getConnectionCount( ds ) );

        long start = System.currentTimeMillis();
        SQLException timeout = assertThrows( SQLException.class, () -> manager.getConnection( ds ) );
        assertEquals( "S1T00", timeout.getSQLState() );
        // The data source's 1 s login timeout applies, not the manager's 10 s.
        assertTrue( System.currentTimeMillis() - start < 5000 );

        // idle for longer than maxIdleTime: closed down to minPoolSize
        a.close();
        b.close();
        // Both connections idle past 1 s; the pool shrinks to minPoolSize 1 and the pause below
        // shows it stays there.
        await( () -> manager.getConnectionCount( ds ) < 2 );
        Thread.sleep( 300 );
        assertEquals( 1, manager.getConnectionCount( ds ) );
        assertEquals( 1, manager.getFreeConnectionCount( ds ) );
        manager.dispose();
    }

    @Test
    void idleConnectionsAreClosedBeyondRecentUse() throws Exception {
        PoolManager manager = new PoolManager();
        manager.setMaxIdleTime( 1 );
        // The first request fills the pool to three connections.
        manager.setInitialPoolSize( 3 );
        ConnectionPoolDataSource ds = h2( "pm6" );
        manager.getConnection( ds ).close();
        await( () -> manager.getFreeConnectionCount() == 3 );
        // one connection at a time in steady use: one is kept, the other two are closed
        for( int i = 0; i < 50 && manager.getConnectionCount() > 1; i++ ) {
            manager.getConnection( ds ).close();
            Thread.sleep( 100 );
        }
        Thread.sleep( 300 );
        assertEquals( 1, manager.getConnectionCount() );
        // no longer used: closed too
        await( () -> manager.getConnectionCount() == 0 );
        manager.dispose();
    }

    @Test
    void inactiveConnectionIsClosedByPoolManager() throws Exception {
        PoolManager manager = new PoolManager();
        manager.setMaxIdleTime( 0 );
        // A handed-out connection unused for 1 s is closed. Here getAutoCommit every 100 ms keeps
        // busy alive.
        manager.setInactiveTimeout( 1 );
        PoolDataSource ds = new PoolDataSource( url( "pm7" ), new Properties() );
        Connection idle = manager.getConnection( ds ), busy = manager.getConnection( ds );
        for( int i = 0; i < 50 && manager.getConnectionCount() == 2; i++ ) {
            busy.getAutoCommit();
            Thread.sleep( 100 );
        }
        assertEquals( 1, manager.getConnectionCount() );
        SQLException closed = assertThrows( SQLException.class, idle::createStatement );
        assertEquals( "08S01", closed.getSQLState() );
        assertTrue( closed.getMessage().contains( "pool manager" ) );
        busy.createStatement().execute( "SELECT 1" );
        manager.dispose();
    }

    @Test
    void countsInTotalAndPerDataSource() throws Exception {
        PoolManager manager = new PoolManager();
        manager.setInitialPoolSize( 2 );
        JdbcDataSource h2 = h2( "pm8" );
        Connection a = manager.getConnection( (ConnectionPoolDataSource)h2 );
        await( () -> manager.getFreeConnectionCount( h2 ) == 1 );
        // Set to 0 so the XA pool holds only b and the counts below are exact.
        manager.setInitialPoolSize( 0 );
        XADataSource xa = only( XADataSource.class, h2( "pm8x" ) );
        Connection b = manager.getConnection( xa );

        // The h2 pool has a and the filled connection; the XA pool has b.
        assertEquals( 3, manager.getConnectionCount() );
        assertEquals( 1, manager.getFreeConnectionCount() );
        assertEquals( 2, manager.getUsedConnectionCount() );
        assertEquals( 2, manager.getConnectionCount( h2 ) );
        assertEquals( 1, manager.getUsedConnectionCount( h2 ) );
        assertEquals( 1, manager.getConnectionCount( xa ) );
        assertEquals( 1, manager.getUsedConnectionCount( xa ) );
        b.close();
        assertEquals( 1, manager.getFreeConnectionCount( xa ) );
        assertEquals( 0, manager.getUsedConnectionCount( xa ) );
        assertEquals( 1, manager.getUsedConnectionCount() );
        a.close();
        manager.dispose();
    }

    @Test
    void closeConnectionCloseAllAndDispose() throws Exception {
        Set<Thread> before = cleaners();
        PoolManager manager = new PoolManager();
        Set<Thread> cleaner = cleaners();
        cleaner.removeAll( before );
        // Each manager starts exactly one cleaner thread.
        assertEquals( 1, cleaner.size() );
        manager.setMaxIdleTime( 1 );
        PoolDataSource ds = new PoolDataSource( url( "pm9" ), new Properties() );

        // closeConnection discards the physical connection
        Connection con = manager.getConnection( ds );
        int id = session( con );
        manager.closeConnection( con );
        assertEquals( 0, manager.getConnectionCount() );
        con = manager.getConnection( ds );
        assertNotEquals( id, session( con ) );

        // closeAll closes used and free connections; the manager goes on
        Connection free = manager.getConnection( ds );
        free.close();
        manager.closeAll();
        assertEquals( 0, manager.getConnectionCount() );
        assertEquals( 0, manager.getFreeConnectionCount() );
        assertThrows( SQLException.class, con::createStatement );
        manager.getConnection( ds ).close();
        assertEquals( 1, manager.getConnectionCount() );

        manager.dispose();
        assertEquals( 0, manager.getConnectionCount() );
        // A disposed manager refuses new requests.
        assertThrows( SQLException.class, () -> manager.getConnection( ds ) );
        Thread thread = cleaner.iterator().next();
        // The cleaner thread ends within 2 s of dispose.
        thread.join( 2000 );
        assertFalse( thread.isAlive() );
    }
}
