package com.inet.sybase;

import com.inet.pool.PoolConnectionImpl;

import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Handles distributed transactions support for Sybase
 */

public class SybXAConnection extends PoolConnectionImpl implements XAConnection, XAResource {
    // COMMON CONSTANTS //

    private final XDataSource dataSource;

    private int transactionTimeout;

    private static final String COMMIT_SQL    = "{?=call $commitSybDtmXact(?,?,?)}";

    private static final String ROLLBACK_SQL  = "{?=call $rollbackSybDtmXact(?,?,?)}";

    private static final String FORGET_SQL    = "{?=call $forgetSybDtmXact(?,?,?)}";

    private static final String PREPARE_SQL   = "{?=call $prepareSybDtmXact(?,?,?)}";

    private static final String BEGIN_SQL     = "{?=call $beginSybDtmXact(?,?,?,?)}";

    private static final String END_SQL       = "{?=call $endSybDtmXact(?,?,?)}";

    private static final String ATTACH_SQL    = "{?=call $attachSybDtmXact(?,?,?)}";

    private static final String DETACH_SQL    = "{?=call $detachSybDtmXact(?,?,?)}";

    private static final String SP_TRANSACTIONS_SQL = "{?=call sp_transactions(?)}";

    private static final String XID_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@#";

    // METHODS //

    /**
     * Create a new XAConnection.
     *
     * @param dataSource the data source that creates the physical connection
     * @param connectProperties the connection properties
     */

    SybXAConnection( XDataSource dataSource, Properties connectProperties ) throws java.sql.SQLException {
        super( dataSource.connect( "jdbc:inetsyb", connectProperties ), connectProperties );
        this.dataSource = dataSource;

        SybDbMetaData md = (SybDbMetaData) physicalConnection.getMetaData();
        // Servers below major version 12 are rejected, and the physical connection opened by the
        // super constructor is closed before the exception.
        if( md.majorVersion < 12 ) {
            close();
            throw new java.sql.SQLException( "[SybDriver] XA not supported for ASE version smaller than " +
                    "12.", "S1000" );
        }
    }

    /**
     * @see javax.sql.XAConnection#getXAResource()
     */

    public XAResource getXAResource() {
        // This object serves as its own XAResource, so every XA call shares this one physical
        // connection.
        return this;
    }

    /**
     * @see javax.sql.XAConnection#close()
     */

    public void close() throws java.sql.SQLException {
        DriverManager.println( "XAConnection.close()" );
        super.close();
    }

    /**
     * @see javax.transaction.xa.XAResource#forget(Xid)
     */

    public void forget( Xid xid ) throws XAException {
        callXact( FORGET_SQL, xid, 102 );
    }

    /**
     * @see javax.transaction.xa.XAResource#getTransactionTimeout()
     */

    public int getTransactionTimeout() throws XAException {
        return transactionTimeout;
    }

    /**
     * @see javax.transaction.xa.XAResource#commit(Xid, boolean)
     */

    public void commit( Xid xid, boolean onePhase ) throws XAException {

        /**
         * For a one-phase commit the branch is attached and ended first,
         * so the session is disconnected from the transaction branch.
         */
        if( onePhase ) {
            // Attach and end run on this connection before the one-phase commit, which is sent
            // with flag 32; a two-phase commit sends 0.
            callXact( ATTACH_SQL, xid, 2 );
            callXact( END_SQL, xid, 2 );
        }

        callXactFlags( COMMIT_SQL, xid, 100, onePhase ? 32 : 0, false );
    }

    /**
     * Parses the localTransactionName. Its syntax is
     * <pre>
     *  <formatId> '_' <gtrid> '_' <bqual> ':' connection
     * </pre>
     * where
     * <ul>
     * <li><formatId>: hex formatId, e.g.: 1f</li>
     * <li><gtrid>: base64 encoded globalTransactionId</li>
     * <li><bqual>: base64 encoded branchQualifier</li>
     * </ul>
     * <p>White spaces are not allowed.</p>
     *
     * @param localTransactionName
     * @return parsed xid
     */

    private TypeConverter parseXid( String localTransactionName ) throws XAException {
        TypeConverter xid = null;

        try {
            // A missing separator makes substring throw, and every exception becomes XAER_RMERR,
            // so a single malformed name returned by the server fails the whole recover call.
            int firstUnderscore = localTransactionName.indexOf( "_" );
            int secondUnderscore = localTransactionName.indexOf( "_", firstUnderscore + 1 );
            int colon = localTransactionName.indexOf( ":", secondUnderscore );
            xid = new TypeConverter(
                    Integer.parseInt( localTransactionName.substring( 0, firstUnderscore ), 16 ),
                    decodeBytes( localTransactionName.substring( firstUnderscore + 1, secondUnderscore ) ),
                    decodeBytes( localTransactionName.substring( secondUnderscore + 1, colon ) )
                    );
        } catch( Exception e ) {
            throw new XAException( XAException.XAER_RMERR );
        }

        return xid;
    }

    /**
     * Converts the <code>xid</code> to a String. Its syntax is
     *
     * <pre>
     *  <formatId> '_' <gtrid> '_' <bqual> ':' connection
     * </pre>
     *
     * where
     *
     * <ul>
     * <li><formatId>: hex formatId, e.g.: 1f</li>
     * <li><gtrid>: base64 encoded globalTransactionId</li>
     * <li><bqual>: base64 encoded branchQualifier</li>
     * </ul>
     *
     * @return String representation of <code>xid</code>
     */

    private String toXidString( Xid xid ) throws XAException {
        byte gtrid[] = xid.getGlobalTransactionId();
        byte bqual[] = xid.getBranchQualifier();
        // Ids longer than 64 bytes are refused with XAER_NOTA before any statement is sent.
        if( gtrid.length > 64 || bqual.length > 64 ) {
            throw new XAException( XAException.XAER_NOTA );
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append( Integer.toHexString( xid.getFormatId() ) );
        buffer.append( '_' );
        buffer.append( encodeBytes( gtrid ) );
        buffer.append( '_' );
        buffer.append( encodeBytes( bqual ) );
        buffer.append( ':' );
        // The connection's own string form ends the name, so the name is tied to this connection;
        // parseXid stops at the colon and never reads this part.
        buffer.append( this );
        return buffer.toString();
    }

    /**
     * @see javax.transaction.xa.XAResource#end(Xid, int)
     */

    public void end( Xid xid, int flags ) throws XAException {
        int operation = 2;

        // The TM suspends the association between a transaction branch xid and a session
        if( ( flags & XAResource.TMSUSPEND ) != 0 ) {         // check if we need to suspend the tx branch
            operation = 3;
        } else if( ( flags & XAResource.TMFAIL ) != 0 ) {      // check if we need to fail the tx branch
            operation = 101;
        }

        callXact( DETACH_SQL, xid, operation );
    }

    /**
     * @see javax.transaction.xa.XAResource#isSameRM(XAResource)
     */

    public boolean isSameRM( XAResource xares ) throws XAException {
        // Only the same object counts as the same resource manager, unless equals is overridden
        // elsewhere.
        return xares.equals( this );
    }

    /**
     * Decodes a String, which was encoded with encodeBytes.
     *
     * @param str string to decode
     * @return decoded bytes
     */

    private byte[] decodeBytes( String str ) {
        char src[] = str.toCharArray();
        byte dest[] = new byte[src.length * 3 / 4];
        int i = 0;
        int j = 0;
        // Decodes four characters into three bytes, the inverse of encodeBytes; an unknown
        // character gives index -1 and corrupts the bytes instead of failing.
        for( ; i < src.length - 3; i += 4 ) {
            dest[j++] = (byte)( ( XID_ALPHABET.indexOf( src[i] ) << 2 ) | ( ( XID_ALPHABET.indexOf( src[i + 1] ) & 0x30 ) >> 4
            ) );
            dest[j++] = (byte)( ( ( ( XID_ALPHABET.indexOf( src[i + 1] ) & 0xf ) << 4 ) ) | ( ( XID_ALPHABET.indexOf( src[i + 2]
            ) & 0x3e ) >> 2 ) );
            dest[j++] = (byte)( ( ( ( XID_ALPHABET.indexOf( src[i + 2] ) & 3 ) << 6 ) ) | ( XID_ALPHABET.indexOf( src[i + 3] )
            & 0x3f ) );
        }
        // Tails of 2 or 3 characters give 1 or 2 bytes; e.g. a 2-byte array encodes to 3
        // characters, and 3 * 3 / 4 = 2 restores its length.
        switch( src.length - i ) {
            case 2:
                dest[j] = (byte)( ( ( ( XID_ALPHABET.indexOf( src[i] ) & 0x3f ) << 2 ) ) | ( ( XID_ALPHABET.indexOf( src[i + 1]
                ) & 0x30 ) >> 4 ) );
                break;
            case 3:
                dest[j++] = (byte)( ( ( XID_ALPHABET.indexOf( src[i] ) & 0x3f ) << 2 ) | ( ( XID_ALPHABET.indexOf( src[i +
                1] ) & 0x30 ) >> 4 ) );
                dest[j] = (byte)( ( ( ( XID_ALPHABET.indexOf( src[i + 1] ) & 0xf ) << 4 ) ) | ( ( XID_ALPHABET.indexOf( src[i +
                2] ) & 0x3e ) >> 2 ) );
                break;
        }
        return dest;
    }

    /**
     * Encodes bytes with the alphabet used for Sybase transaction names.
     *
     * @param d bytes to encode
     * @return encoded String
     */

    private String encodeBytes( byte d[] ) {
        // The output length is ceil(n*4/3) with no padding: 1 byte gives 2 characters, 2 bytes
        // give 3, 3 bytes give 4, 64 bytes give 86.
        char[] c = new char[d.length * 4 / 3 + ( d.length % 3 != 0 ? 1 : 0 )];
        int i = 0;
        int j = 0;
        // Each full group of three bytes yields four 6-bit indexes into the 64-character alphabet;
        // the & 0x3f masks drop the sign bits of negative bytes.
        for( ; i < d.length - 2; i += 3 ) {
            c[j++] = XID_ALPHABET.charAt( ( d[i] >> 2 ) & 0x3f );
            c[j++] = XID_ALPHABET.charAt( ( ( d[i] << 4 ) | ( ( d[i + 1] >> 4 ) & 0xf ) ) & 0x3f );
            c[j++] = XID_ALPHABET.charAt( ( ( d[i + 1] << 2 ) | ( ( d[i + 2] >> 6 ) & 3 ) ) & 0x3f );
            c[j++] = XID_ALPHABET.charAt( d[i + 2] & 0x3f );
        }
        switch( d.length - i ) {
            case 1:
                c[j++] = XID_ALPHABET.charAt( ( d[i] >> 2 ) & 0x3f );
                c[j] = XID_ALPHABET.charAt( ( d[i] << 4 ) & 0x3f );
                break;
            case 2:
                c[j++] = XID_ALPHABET.charAt( ( d[i] >> 2 ) & 0x3f );
                c[j++] = XID_ALPHABET.charAt( ( ( d[i] << 4 ) | ( ( d[i + 1] >> 4 ) & 0xf ) ) & 0x3f );
                c[j] = XID_ALPHABET.charAt( ( d[i + 1] << 2 ) & 0x3f );
                break;
        }
        return new String( c );
    }

    /**
     * @see javax.transaction.xa.XAResource#prepare(Xid)
     */

    public int prepare( Xid xid ) throws XAException {

        /*
         * The branch is attached and detached again first,
         * so the session is disconnected from the transaction branch.
         */
        callXactFlags( ATTACH_SQL, xid, 1, 2, false );
        // The branch is detached with status 2 before prepare, so the session no longer holds it
        // when prepare runs.
        callXactFlags( DETACH_SQL, xid, 2, 4, false );

        int resultCode = callXact( PREPARE_SQL, xid, 7 );

        // The -256 returned by the prepare call is the one negative code that callXactFlags passes
        // through instead of throwing, and it reports the branch as read-only.
        return resultCode != -256 ? XA_OK : XA_RDONLY;
    }

    /**
     * @see javax.transaction.xa.XAResource#recover(int)
     */

    public Xid[] recover( int flags ) throws XAException {
        Vector xids = new Vector();
        checkOpen();
        try( CallableStatement stmt = physicalConnection.prepareCall( SP_TRANSACTIONS_SQL ) ) {
            stmt.registerOutParameter( 1, Types.INTEGER );
            stmt.setString( 2, "xa_recover" );
            // Each row's xactname is parsed back into an Xid; the flags argument is not used, so
            // every call returns the full list.
            ResultSet rs = stmt.executeQuery();
            while( rs.next() ) {
                xids.add( parseXid( rs.getString( "xactname" ) ) );
            }
        } catch( java.sql.SQLException e ) {
            throw toXAException( e );
        }

        Xid[] xidList = new Xid[xids.size()];
        xids.copyInto( xidList );
        return xidList;
    }

    /**
     * @see javax.transaction.xa.XAResource#rollback(Xid)
     */

    public void rollback( Xid xid ) throws XAException {
        callXact( ROLLBACK_SQL, xid, 101 );
    }

    /**
     * After close() the physical connection is gone: the resource manager is unavailable.
     */
    private void checkOpen() throws XAException {
        if( physicalConnection == null ) {
            throw new XAException( XAException.XAER_RMFAIL );
        }
    }

    /**
     * An SQL failure is XAER_RMFAIL when the physical connection is gone, else XAER_RMERR; the
     * SQLException is the cause.
     */
    private XAException toXAException( java.sql.SQLException e ) {
        XAException xae = new XAException( e.getMessage() );
        xae.errorCode = XAException.XAER_RMFAIL;
        try {
            if( !physicalConnection.isClosed() ) {
                xae.errorCode = XAException.XAER_RMERR;
            }
        } catch( java.sql.SQLException ignored ) {
            // a connection that cannot be checked counts as gone
        }
        xae.initCause( e );
        return xae;
    }

    private int callXact( String sql, Xid xid, int type ) throws XAException {
        return callXactFlags( sql, xid, type, 0, false );
    }

    private int callXactFlags( String sql, Xid xid, int type, int flags, boolean sendMode ) throws XAException {
        int res = 0;

        checkOpen();
        // The statement goes to the physical connection directly, so the application's handle
        // stays attached, and because setParamString exists only on SybCallableStatement.
        try( SybCallableStatement stmt = (SybCallableStatement) physicalConnection.prepareCall( sql ) ) {
            stmt.registerOutParameter( 1, Types.INTEGER );
            // The name, status and flags are bound by parameter name, so their order matches the
            // named parameters and not the stored procedure's declared order.
            stmt.setString( 2, toXidString( xid ) );
            stmt.setParamString( 2, "@name" );

            stmt.setInt( 3, type );
            stmt.setParamString( 3, "@status" );


            stmt.setInt( 4, flags );
            stmt.setParamString( 4, "@flags" );

            if( sendMode ) {
                // The @mode parameter is only sent when a branch is begun.
                stmt.setInt( 5, 196608 );
                stmt.setParamString( 5, "@mode" );
            }

            stmt.execute();
            res = stmt.getInt( 1 );
        } catch( java.sql.SQLException e ) {
            // The data source logs the SQL error before it is wrapped; the XAException keeps it as
            // cause.
            dataSource.logStackTrace( e );
            throw toXAException( e );
        }

        // Negative return codes become XAExceptions carrying the matching XA error code; -256
        // passes through unchanged and any other unlisted negative code is XAER_RMERR.
        if( res < 0 ) {
            String msg = null;
            int xaExCode = 0;
            switch( res ) {
                case -5:
                    msg = "  XAER_INVAL";
                    xaExCode = XAException.XAER_INVAL;
                    break;
                case -6:
                case -128:
                    msg = "  XAER_PROTO";
                    xaExCode = XAException.XAER_PROTO;
                    break;
                case -1:
                    msg = "  XAER_RMERR";
                    xaExCode = XAException.XAER_RMERR;
                    break;
                case -4:
                    msg = "  XAER_RMFAIL";
                    xaExCode = XAException.XAER_RMFAIL;
                    break;
                case -3:
                    msg = "  XAER_DUPID";
                    xaExCode = XAException.XAER_DUPID;
                    break;
                case -2:
                    msg = "  XAER_NOTA";
                    xaExCode = XAException.XAER_NOTA;
                    break;
                case -256:
                    // do nothing
                    break;
                default:
                    msg = "[SybDriver] Unknown return code: " + res;
                    xaExCode = XAException.XAER_RMERR;
            }
            if( msg != null ) {
                XAException xae = new XAException( msg );
                xae.errorCode = xaExCode;
                throw xae;
            }
        }
        return res;
    }

    /**
     * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
     */

    public boolean setTransactionTimeout( int seconds ) throws XAException {
        transactionTimeout = seconds;
        // The timeout is only stored and is never sent to the server, so this always returns
        // false.
        return false;
    }

    /**
     * @see javax.transaction.xa.XAResource#start(Xid, int)
     */

    public void start( Xid xid, int flags ) throws XAException {
        // A plain start opens a new branch; TMRESUME or TMJOIN reattach to an existing branch
        // instead.
        if( ( flags & ( XAResource.TMRESUME | XAResource.TMJOIN ) ) == 0 ) {
            try {
                // Auto-commit is turned off before the branch begins; any failure here is ignored
                // so begin is still attempted.
                physicalConnection.setAutoCommit( false );
            } catch( Throwable t ) {
            }

            callXactFlags( BEGIN_SQL, xid, 1, 16, true );
        } else {
            // The state returned by attach is checked against the flags: resume requires a
            // suspended branch (3), and join is refused on a suspended (3) or failed (101) branch.
            int state = callXact( ATTACH_SQL, xid, 1 );
            if( ( ( flags & XAResource.TMRESUME ) != 0 && state != 3 ) || (
            ( flags & XAResource.TMJOIN ) != 0 && state == 3 ) || ( flags & XAResource.TMJOIN ) != 0 && state == 101 ) {
                // Before the protocol error is thrown, the branch is detached with the state it
                // was found in, so the session does not stay attached.
                callXact( DETACH_SQL, xid, state );
                throw new XAException( XAException.XAER_PROTO );
            }
        }
    }

}
