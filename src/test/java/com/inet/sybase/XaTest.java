package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * XDataSource / SybXAConnection behind the licence check: the XAResource calls run the stand-in's
 * transaction-branch procedures, each branch being its own H2 transaction.
 */
class XaTest {

    /** An XDataSource whose physical connections come from the test helper. */
    static class TestXDataSource extends XDataSource {
        final TdsStubServer srv;

        TestXDataSource( TdsStubServer srv ) {
            this.srv = srv;
        }

        public Connection connect( String url, Properties props ) throws SQLException {
            try {
                return TdsTestSupport.connect( srv, props );
            } catch( SQLException e ) {
                throw e;
            } catch( Exception e ) {
                throw new SQLException( e );
            }
        }
    }

    private static Xid xid( int gtrid ) {
        // ids of 5 and 4 bytes with negative bytes: the name encodes groups of three and both tails
        return new TypeConverter( 0x1f, new byte[] { 1, (byte)gtrid, -3, -128, 127 }, new byte[] { -1, 0, 42, 9 } );
    }

    private static int count( String where ) throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            ResultSet rs = h2.createStatement().executeQuery( "SELECT COUNT(*) FROM xa_t WHERE " + where );
            rs.next();
            return rs.getInt( 1 );
        }
    }

    private static void insert( Connection con, int id ) throws SQLException {
        con.createStatement().executeUpdate( "INSERT INTO xa_t VALUES (" + id + ")" );
    }

    private static XAException assertXaError( int code, org.junit.jupiter.api.function.Executable call ) {
        XAException e = assertThrows( XAException.class, call );
        assertEquals( code, e.errorCode );
        return e;
    }

    @Test
    void branchesCommitAndRollBackThroughTheBranchProcedures() throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE xa_t(id INT)" );
        }
        XDataSource ds = new TestXDataSource( TdsTestSupport.server() );
        XAConnection xac = ds.getXAConnection();
        XAResource xar = xac.getXAResource();
        Connection con = xac.getConnection();

        // two-phase: prepared work stays invisible until commit, and recover lists the branch
        xar.start( xid( 1 ), XAResource.TMNOFLAGS );
        insert( con, 1 );
        xar.end( xid( 1 ), XAResource.TMSUCCESS );
        assertEquals( XAResource.XA_OK, xar.prepare( xid( 1 ) ) );
        assertEquals( 0, count( "id = 1" ) );
        Xid[] recovered = xar.recover( XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN );
        assertEquals( 1, recovered.length );
        assertEquals( 0x1f, recovered[0].getFormatId() );
        assertArrayEquals( xid( 1 ).getGlobalTransactionId(), recovered[0].getGlobalTransactionId() );
        assertArrayEquals( xid( 1 ).getBranchQualifier(), recovered[0].getBranchQualifier() );
        // a recovering transaction manager commits it over another XA connection
        XAConnection other = ds.getXAConnection();
        other.getXAResource().commit( recovered[0], false );
        assertEquals( 1, count( "id = 1" ) );
        assertEquals( 0, xar.recover( XAResource.TMSTARTRSCAN ).length );
        other.close();

        // one-phase commit, with a suspend and resume in between
        xar.start( xid( 2 ), XAResource.TMNOFLAGS );
        insert( con, 2 );
        xar.end( xid( 2 ), XAResource.TMSUSPEND );
        xar.start( xid( 2 ), XAResource.TMRESUME );
        insert( con, 22 );
        xar.end( xid( 2 ), XAResource.TMSUCCESS );
        xar.commit( xid( 2 ), true );
        assertEquals( 2, count( "id IN (2, 22)" ) );

        // rollback; a prepared branch that is forgotten is not committed either
        xar.start( xid( 3 ), XAResource.TMNOFLAGS );
        insert( con, 3 );
        xar.end( xid( 3 ), XAResource.TMSUCCESS );
        xar.rollback( xid( 3 ) );
        xar.start( xid( 4 ), XAResource.TMNOFLAGS );
        insert( con, 4 );
        xar.end( xid( 4 ), XAResource.TMSUCCESS );
        xar.prepare( xid( 4 ) );
        xar.forget( xid( 4 ) );
        assertEquals( 0, count( "id IN (3, 4)" ) );
        assertEquals( 0, xar.recover( XAResource.TMSTARTRSCAN ).length );

        // a branch that changed nothing is read-only at prepare and then done
        xar.start( xid( 5 ), XAResource.TMNOFLAGS );
        con.createStatement().executeQuery( "SELECT COUNT(*) FROM xa_t" ).close();
        xar.end( xid( 5 ), XAResource.TMSUCCESS );
        assertEquals( XAResource.XA_RDONLY, xar.prepare( xid( 5 ) ) );
        assertXaError( XAException.XAER_NOTA, () -> xar.commit( xid( 5 ), false ) );

        // the application's handle stayed usable throughout
        ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM xa_t" );
        assertTrue( rs.next() );
        assertEquals( 3, rs.getInt( 1 ) );
        con.close();
        xac.close();
    }

    @Test
    void protocolErrorsClosedConnectionAndOldServers() throws Exception {
        XDataSource ds = new TestXDataSource( TdsTestSupport.server() );
        XAConnection xac = ds.getXAConnection();
        XAResource xar = xac.getXAResource();
        assertNull( ds.getReference().get( "PooledConnection" ) ); // the data source keeps only its settings
        Xid xid = new TypeConverter( 7, new byte[] { 7 }, new byte[] { 8, 9 } );
        xar.start( xid, XAResource.TMNOFLAGS );
        assertXaError( XAException.XAER_DUPID, () -> xar.start( xid, XAResource.TMNOFLAGS ) );
        assertXaError( XAException.XAER_PROTO, () -> xar.start( xid, XAResource.TMRESUME ) ); // not suspended
        xar.end( xid, XAResource.TMSUCCESS );
        assertXaError( XAException.XAER_PROTO, () -> xar.commit( xid, false ) ); // not prepared
        xar.rollback( xid );
        assertXaError( XAException.XAER_NOTA, () -> xar.rollback( xid ) );
        assertXaError( XAException.XAER_NOTA, () -> xar.start( new TypeConverter( 7, new byte[65], new byte[1] ), XAResource.TMNOFLAGS ) );

        xac.close();
        assertXaError( XAException.XAER_RMFAIL, () -> xar.start( xid, XAResource.TMNOFLAGS ) );
        assertXaError( XAException.XAER_RMFAIL, () -> xar.recover( XAResource.TMSTARTRSCAN ) );

        // the physical connection is lost: the SQL failure is XAER_RMFAIL with the SQLException as cause
        TdsStubServer lost = TdsStubServer.start( 0 );
        XAResource lostXar = new TestXDataSource( lost ).getXAConnection().getXAResource();
        lost.stop();
        assertInstanceOf( SQLException.class, assertXaError( XAException.XAER_RMFAIL, () -> lostXar.commit( xid, false ) ).getCause() );
        assertInstanceOf( SQLException.class, assertXaError( XAException.XAER_RMFAIL, () -> lostXar.recover( XAResource.TMSTARTRSCAN ) ).getCause() );

        TdsStubServer old = TdsStubServer.start( 0, 11 );
        try {
            SQLException e = assertThrows( SQLException.class, () -> new TestXDataSource( old ).getXAConnection() );
            assertEquals( "S1000", e.getSQLState() );
        } finally {
            old.stop();
        }
    }
}
