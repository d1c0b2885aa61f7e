package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.inet.pool.PoolManager;
import com.inet.pool.TAFConnection;

import tdsstub.TdsStubServer;

/**
 * SybDataSource, PDataSource and XDataSource: as users use them (ending in the licence refusal), and
 * PDataSource's pooling behind the check.
 */
class DataSourceTest {

    /** A PDataSource whose physical connections come from the test helper, behind the licence check. */
    static class TestPDataSource extends PDataSource {
        /**
         * Ignores url: every physical connection goes to the shared test server with the given
         * properties. SQLExceptions pass through unchanged and anything else is wrapped, so
         * callers only ever see SQLException.
         */
        public Connection connect( String url, Properties props ) throws SQLException {
            try {
                return TdsTestSupport.connect( TdsTestSupport.server(), props );
            } catch( SQLException e ) {
                throw e;
            } catch( Exception e ) {
                throw new SQLException( e );
            }
        }
    }

    /**
     * Every refusal must carry SQLState S1000 and a message containing "has expired". The message
     * is handed to assertTrue so that a mismatch shows it.
     */
    private static void assertRefused( Executable call ) {
        SQLException e = assertThrows( SQLException.class, call );
        assertEquals( "S1000", e.getSQLState() );
        assertTrue( e.getMessage().contains( "has expired" ), e.getMessage() );
    }

    @Test
    void dataSourcesLogInAndEndInTheRefusal() throws Exception {
        // Port 0 lets the server pick a free port and getPort reports it. The finally block stops
        // this server even when an assertion fails.
        TdsStubServer srv = TdsStubServer.start( 0 );
        try {
            srv.setCredentials( "dsuser", "secret" );
            SybDataSource ds = new SybDataSource();
            ds.setServerName( "localhost" );
            ds.setPortNumber( srv.getPort() );
            ds.setDatabaseName( "master" );
            ds.setUser( "dsuser" );
            ds.setPassword( "secret" );
            ds.setCharset( "utf8" );
            ds.setAppname( "DataSourceTest" );
            ds.setLoginTimeout( 5 );
            ds.setChained( "false" );
            ds.setImpltran( false );
            assertRefused( ds::getConnection );
            // the credentials reach the login: wrong ones fail there, before the expiry check
            assertEquals( "28000", assertThrows( SQLException.class, () -> ds.getConnection( "dsuser", "wrong" ) ).getSQLState() );
            assertRefused( ds::getConnection ); // the wrong credentials were not stored

            PDataSource pds = new PDataSource();
            pds.setProperties( ds.getProperties() );
            pds.setDatabaseName( "refusedPool" ); // a pool key of its own in the default PoolManager
            assertRefused( pds::getPooledConnection );
            assertRefused( pds::getConnection );
            // A refused pooled request must leave no physical connection counted in the pool.
            assertEquals( 0, PoolManager.getDefault().getConnectionCount( pds ) );

            XDataSource xds = new XDataSource();
            xds.setProperties( pds.getProperties() );
            // XDataSource reads the same properties. Wrong explicit credentials fail at login with
            // 28000 here too, before the refusal.
            assertEquals( "28000", assertThrows( SQLException.class, () -> xds.getXAConnection( "dsuser", "wrong" ) ).getSQLState() );
            assertRefused( xds::getXAConnection );
            assertThrows( SQLException.class, xds::getConnection ); // plain connections come over XA only
        } finally {
            srv.stop();
        }
    }

    @Test
    void propertiesEqualsAndReference() throws Exception {
        PDataSource a = new PDataSource();
        a.setServerName( "dbhost" );
        a.setPort( "4100" );
        a.setDatabaseName( "sales" );
        a.setUser( "u" );
        a.setPassword( "p" );
        a.setLoginTimeout( 7 );
        a.setMaxPoolSize( 3 );
        a.setUseDefaultFailoverListener( true );
        Properties props = a.getProperties();
        assertEquals( "dbhost", props.getProperty( "host" ) );
        assertEquals( "4100", props.getProperty( "port" ) );
        assertEquals( "3", props.getProperty( "maxPoolSize" ) );
        props.setProperty( "host", "other" ); // a copy: the data source keeps its own
        assertEquals( "dbhost", a.getServerName() );

        PDataSource b = new PDataSource();
        b.setProperties( a.getProperties() );
        assertEquals( 4100, b.getPortNumber() );
        assertEquals( 7, b.getLoginTimeout() );
        assertTrue( b.getUseDefaultFailoverListener() );
        // Equal properties give equal data sources with equal hash codes, whatever the instance.
        // The password must not show up in toString.
        assertEquals( a, b );
        assertEquals( a.hashCode(), b.hashCode() );
        assertFalse( a.toString().contains( "password" ), a.toString() );
        b.setUser( "v" );
        assertNotEquals( a, b );
        SybDataSource plain = new SybDataSource();
        plain.setProperties( a.getProperties() );
        assertNotEquals( a, plain ); // a plain data source never shares a PDataSource's pool

        // The reference stores each property as a string under its property name, numbers
        // included. getObjectInstance then rebuilds an object of the same class with equal
        // properties.
        Reference ref = a.getReference();
        assertEquals( PDataSource.class.getName(), ref.getClassName() );
        assertEquals( "dbhost", ref.get( "host" ).getContent() );
        assertEquals( "sales", ref.get( "database" ).getContent() );
        assertEquals( "7", ref.get( "loginTimeout" ).getContent() );
        assertEquals( "3", ref.get( "maxPoolSize" ).getContent() );
        Object restored = NamingManager.getObjectInstance( ref, null, null, null );
        assertEquals( PDataSource.class, restored.getClass() );
        assertEquals( a, restored );
        assertEquals( a.getProperties(), ( (PDataSource)restored ).getProperties() );
        XDataSource x = new XDataSource();
        x.setServerName( "xahost" );
        x.setLoginTimeout( 2 );
        restored = NamingManager.getObjectInstance( x.getReference(), null, null, null );
        assertEquals( XDataSource.class, restored.getClass() );
        assertEquals( x.getProperties(), ( (XDataSource)restored ).getProperties() );

        PDataSource c = (PDataSource)a.clone();
        c.setServerName( "otherhost" ); // the clone has its own properties
        assertEquals( "dbhost", a.getServerName() );
    }

    @Test
    void pDataSourceHandsOutPooledConnectionsThatReturnOnClose() throws Exception {
        // The table goes straight into the H2 database that the test server answers from. Its
        // unique name keeps it apart from other tests.
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE ds_pool(id INT)" );
        }
        TestPDataSource ds = new TestPDataSource();
        ds.setServerName( "dsPoolTest" ); // a pool key of its own; connect() goes to the stand-in
        // maxPoolSize 1 makes a second concurrent request wait, and loginTimeout 1 bounds that
        // wait to about one second.
        ds.setMaxPoolSize( 1 );
        ds.setLoginTimeout( 1 );
        ds.setUseDefaultFailoverListener( true );
        PoolManager pm = PoolManager.getDefault();

        Connection con = ds.getConnection();
        // useDefaultFailoverListener registers exactly one listener on the TAFConnection handed
        // out.
        assertEquals( 1, ( (TAFConnection)con ).getFailoverListener().length );
        con.setAutoCommit( false );
        con.createStatement().executeUpdate( "INSERT INTO ds_pool VALUES (1)" );
        // One physical connection exists and it is in use, so none is free.
        assertEquals( 1, pm.getConnectionCount( ds ) );
        assertEquals( 0, pm.getFreeConnectionCount( ds ) );
        // the pool is full (maxPoolSize 1): a second request waits loginTimeout and fails
        long start = System.currentTimeMillis();
        assertEquals( "S1T00", assertThrows( SQLException.class, ds::getConnection ).getSQLState() );
        // The check is 900 ms rather than 1000 to leave slack for clock resolution.
        assertTrue( System.currentTimeMillis() - start >= 900 );
        con.close(); // back to the pool, its open work rolled back
        assertEquals( 1, pm.getFreeConnectionCount( ds ) );

        // The same physical connection is reused: the count stays 1, autocommit is back to true
        // and the uncommitted insert is gone.
        Connection again = ds.getConnection();
        assertEquals( 1, pm.getConnectionCount( ds ) );
        assertTrue( again.getAutoCommit() );
        ResultSet rs = again.createStatement().executeQuery( "SELECT COUNT(*) FROM ds_pool" );
        assertTrue( rs.next() );
        assertEquals( 0, rs.getInt( 1 ) );
        again.close();
        assertEquals( 1, pm.getFreeConnectionCount( ds ) );
        // other credentials get a pool of their own; the data source keeps its stored user
        Connection bob = ds.getConnection( "bob", "pw" );
        assertEquals( "bob", bob.getMetaData().getUserName() );
        // null because this data source never had a user set.
        assertNull( ds.getUser() );
        bob.close();
        // Bob's connection returns to its own pool, so the free count for ds stays 1.
        assertEquals( 1, pm.getFreeConnectionCount( ds ) );
    }
}
