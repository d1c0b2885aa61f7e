package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * Blobs and Clobs of text and image columns and of procedure outputs, their streams, and LOB
 * parameters and updates.
 */
class LobTest {

    /**
     * Non-ASCII ü and ß are included, and "Text" occurs twice, at 15 and 21, so position can be
     * checked past the first hit; the length is 24 chars.
     */
    private static final String TEXT = "Grüße aus dem Text, Text";

    /**
     * The pair 3, 4 occurs at positions 3 and 6, so position can be checked past the first hit.
     */
    private static final byte[] IMAGE = { 1, 2, 3, 4, 5, 3, 4 };

    @BeforeAll
    static void tables() throws Exception {
        TdsStubServer srv = TdsTestSupport.server();
        try( Connection h2 = DriverManager.getConnection( srv.getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE lob_t(id INT PRIMARY KEY, txt CLOB, img BLOB)" );
            // Row 2 holds NULL in both LOB columns for the null checks.
            PreparedStatement ps = h2.prepareStatement( "INSERT INTO lob_t VALUES (1, ?, ?), (2, NULL, NULL)" );
            ps.setString( 1, TEXT );
            ps.setBytes( 2, IMAGE );
            ps.executeUpdate();
        }
        // lob_out @txt output, @img output
        srv.defineProcedure( "lob_out", new String[] { "@txt", "@img" }, ( h2, args, results ) -> {
            // Outputs are filled by index in the order of the names above; the test reads them as
            // parameters 1 and 2.
            args[0] = "Außen";
            args[1] = new byte[] { 9, 8, 7 };
            return 0;
        } );
    }

    private static String readAll( Reader r ) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Reads one char at a time until -1, so a reader that gives short reads is still read
        // whole.
        for( int c; ( c = r.read() ) >= 0; ) {
            sb.append( (char)c );
        }
        return sb.toString();
    }

    /** A stream that gives one byte a read and says one byte is available. */
    private static InputStream trickle( byte[] b ) {
        return new java.io.ByteArrayInputStream( b ) {
            public synchronized int read( byte[] d, int off, int len ) {
                // Gives at most one byte even when more are asked for, so a caller that expects
                // one read to fill its buffer gets a part only.
                return super.read( d, off, Math.min( len, 1 ) );
            }

            public synchronized int available() {
                // Never reports more than one byte, so the length cannot be taken from
                // available().
                return Math.min( super.available(), 1 );
            }
        };
    }

    /**
     * Reads straight from H2, not through the driver, as "txt|[bytes]"; a NULL column shows as
     * "null".
     */
    private static String h2Row( int id ) throws Exception {
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            ResultSet rs = h2.createStatement().executeQuery( "SELECT txt, img FROM lob_t WHERE id = " + id );
            assertTrue( rs.next() );
            byte[] img = rs.getBytes( 2 );
            return rs.getString( 1 ) + "|" + ( img == null ? null : java.util.Arrays.toString( img ) );
        }
    }

    @Test
    void textAndImageColumnsReadAsClobBlobAndStreams() throws Exception {
        try( Connection con = TdsTestSupport.connect() ) {
            ResultSet rs = con.createStatement().executeQuery( "SELECT id, txt, img FROM lob_t ORDER BY id" );
            assertTrue( rs.next() );
            Clob clob = rs.getClob( 2 );
            assertEquals( TEXT.length(), clob.length() );
            assertEquals( "Grüße", clob.getSubString( 1, 5 ) );
            // Start 21 leaves only 4 characters, so the 10 asked for are cut at the end.
            assertEquals( "Text", clob.getSubString( TEXT.length() - 3, 10 ) );
            assertEquals( 15, clob.position( "Text", 1 ) );
            assertEquals( 21, clob.position( "Text", 16 ) );
            assertEquals( -1, clob.position( "none", 1 ) );
            assertEquals( TEXT, readAll( clob.getCharacterStream() ) );
            assertEquals( TEXT, readAll( rs.getCharacterStream( "txt" ) ) );
            InputStream ascii = rs.getAsciiStream( 2 );
            assertEquals( 'G', ascii.read() );
            // After one byte 23 remain: one byte for each of the 24 chars, ü and ß included.
            assertEquals( TEXT.length(), 1 + ascii.available() );

            Blob blob = rs.getBlob( "img" );
            assertEquals( IMAGE.length, blob.length() );
            assertArrayEquals( new byte[] { 2, 3 }, blob.getBytes( 2, 2 ) );
            assertEquals( 3, blob.position( new byte[] { 3, 4 }, 1 ) );
            assertEquals( 6, blob.position( new byte[] { 3, 4 }, 4 ) );
            assertArrayEquals( IMAGE, blob.getBinaryStream().readAllBytes() );
            assertArrayEquals( IMAGE, rs.getBinaryStream( 3 ).readAllBytes() );
            assertArrayEquals( new byte[] { 4, 5 }, blob.getBinaryStream( 4, 2 ).readAllBytes() );
            // Positions start at 1; position 0 is refused with S1009.
            assertEquals( "S1009", assertThrows( SQLException.class, () -> blob.getBytes( 0, 1 ) ).getSQLState() );
            blob.free();
            // After free, every access fails.
            assertThrows( SQLException.class, blob::length );

            // NULL values give no LOB and no stream
            assertTrue( rs.next() );
            assertNull( rs.getClob( 2 ) );
            assertNull( rs.getBlob( 3 ) );
            assertNull( rs.getAsciiStream( 2 ) );
            assertNull( rs.getBinaryStream( 3 ) );
            // wasNull refers to the last column read, the NULL image.
            assertTrue( rs.wasNull() );
        }
    }

    @Test
    void procedureOutputsReadAsClobAndBlob() throws Exception {
        try( Connection con = TdsTestSupport.connect() ) {
            CallableStatement cs = con.prepareCall( "{call lob_out(?, ?)}" );
            // Outputs registered as VARCHAR and VARBINARY can still be read as Clob and Blob.
            cs.registerOutParameter( 1, Types.VARCHAR );
            cs.registerOutParameter( 2, Types.VARBINARY );
            cs.execute();
            Clob clob = cs.getClob( 1 );
            // The length counts chars: "Außen" is 5 even though ß is not ASCII.
            assertEquals( 5, clob.length() );
            assertEquals( "Außen", clob.getSubString( 1, 5 ) );
            assertArrayEquals( new byte[] { 9, 8, 7 }, cs.getBlob( 2 ).getBytes( 1, 3 ) );
        }
    }

    @Test
    void lobParametersAndUpdatesReachTheTable() throws Exception {
        try( Connection con = TdsTestSupport.connect() ) {
            PreparedStatement ps = con.prepareStatement( "INSERT INTO lob_t VALUES (?, ?, ?)" );
            ps.setInt( 1, 10 );
            ps.setClob( 2, new SerialClob( "neuer Text ä".toCharArray() ) );
            ps.setBlob( 3, new SerialBlob( new byte[] { 7, 7 } ) );
            assertEquals( 1, ps.executeUpdate() );
            assertEquals( "neuer Text ä|[7, 7]", h2Row( 10 ) );
            // a LOB read from the server is a parameter again
            ResultSet rs = con.createStatement().executeQuery( "SELECT txt, img FROM lob_t WHERE id = 1" );
            assertTrue( rs.next() );
            ps.setInt( 1, 11 );
            // The result set is still open while its LOBs are sent as parameters.
            ps.setClob( 2, rs.getClob( 1 ) );
            ps.setBlob( 3, rs.getBlob( 2 ) );
            ps.executeUpdate();
            assertEquals( TEXT + "|" + java.util.Arrays.toString( IMAGE ), h2Row( 11 ) );

            // The changes go to the table only on updateRow; each step is checked through H2.
            Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
            ResultSet up = st.executeQuery( "SELECT id, txt, img FROM lob_t WHERE id = 10" );
            assertTrue( up.next() );
            up.updateClob( 2, new SerialClob( "geändert".toCharArray() ) );
            up.updateBlob( 3, new SerialBlob( new byte[] { 1 } ) );
            up.updateRow();
            assertEquals( "geändert|[1]", h2Row( 10 ) );
            up.updateClob( "txt", new SerialClob( "per Name".toCharArray() ) );
            up.updateBlob( "img", new SerialBlob( new byte[] { 2 } ) );
            up.updateRow();
            assertEquals( "per Name|[2]", h2Row( 10 ) );
            // streams that give one byte or char a read, and say one is available, are read whole
            up.updateAsciiStream( 2, trickle( "ascii".getBytes() ), 5 );
            up.updateBinaryStream( 3, trickle( new byte[] { 3, 4, 5 } ), 3 );
            up.updateRow();
            assertEquals( "ascii|[3, 4, 5]", h2Row( 10 ) );
            up.updateCharacterStream( 2, new java.io.StringReader( "chars" ) {
                public int read( char[] c, int off, int len ) throws java.io.IOException {
                    return super.read( c, off, Math.min( len, 1 ) );
                }
            }, 5 );
            // No length is given here, so the stream has to be read to its end.
            up.updateObject( 3, trickle( new byte[] { 6, 7, 8 } ) );
            up.updateRow();
            assertEquals( "chars|[6, 7, 8]", h2Row( 10 ) );
            up.close();
        }
    }
}
