package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * Prepared statements against the stand-in: each parameter type the driver writes, read back
 * through the driver and directly in the stand-in's H2.
 */
class PreparedStatementTest {

    /**
     * The 14 columns in order; the parameter and column indexes below follow it.
     */
    private static final String COLUMNS = "id, s, b, ti, si, i, l, d, r, f, bo, dt, tm, ts";

    /**
     * Both connections are shared by all tests, so each test keeps to its own ids: 1 to 6, 10 and
     * 11, 20 to 23.
     */
    private static Connection con;

    private static Connection h2;

    @BeforeAll
    static void setUp() throws Exception {
        h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() );
        // A width of 600 leaves room for the 304 char text and the 400 bytes, both longer than
        // 255.
        h2.createStatement().execute( "CREATE TABLE pst_values(id INT PRIMARY KEY, s VARCHAR(600), b VARBINARY(600), ti TINYINT,"
                + " si SMALLINT, i INT, l BIGINT, d DECIMAL(12,3), r REAL, f DOUBLE, bo BIT, dt DATE, tm TIME, ts TIMESTAMP(3))" );
        con = TdsTestSupport.connect();
    }

    @AfterAll
    static void tearDown() throws Exception {
        con.close();
        h2.close();
    }

    private static ResultSet h2Row( int id ) throws SQLException {
        ResultSet rs = h2.createStatement().executeQuery( "SELECT " + COLUMNS + " FROM pst_values WHERE id = " + id );
        assertTrue( rs.next(), "row " + id );
        return rs;
    }

    @Test
    void parametersOfEachTypeRoundTrip() throws Exception {
        PreparedStatement ps = con.prepareStatement( "INSERT INTO pst_values(" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)" );
        Timestamp ts = Timestamp.valueOf( "2021-03-04 05:06:07.123" );
        ps.setInt( 1, 1 );
        // The embedded quote must arrive as part of the value.
        ps.setString( 2, "it's short" );
        // 0xFF is -1 as a byte and must come back unchanged.
        ps.setBytes( 3, new byte[] { 1, 2, (byte)0xFF } );
        ps.setByte( 4, (byte)7 );
        ps.setShort( 5, (short)-300 );
        ps.setInt( 6, 123456789 );
        ps.setLong( 7, -9876543210L );
        ps.setBigDecimal( 8, new BigDecimal( "-12.345" ) );
        ps.setFloat( 9, 1.5f );
        ps.setDouble( 10, 2.25 );
        ps.setBoolean( 11, true );
        // A leap day.
        ps.setDate( 12, Date.valueOf( "2020-02-29" ) );
        ps.setTime( 13, Time.valueOf( "13:14:15" ) );
        ps.setTimestamp( 14, ts );
        assertEquals( 1, ps.executeUpdate() );

        // nulls through setNull and setObject(null)
        ps.setInt( 1, 2 );
        ps.setNull( 2, Types.VARCHAR );
        ps.setObject( 3, null );
        ps.setNull( 4, Types.TINYINT );
        ps.setObject( 5, null );
        ps.setNull( 6, Types.INTEGER );
        ps.setNull( 7, Types.BIGINT );
        ps.setNull( 8, Types.DECIMAL );
        ps.setNull( 9, Types.REAL );
        ps.setObject( 10, null );
        ps.setNull( 11, Types.BIT );
        ps.setNull( 12, Types.DATE );
        ps.setNull( 13, Types.TIME );
        ps.setObject( 14, null );
        assertEquals( 1, ps.executeUpdate() );

        // long values, and the streams
        char[] chars = new char[300];
        Arrays.fill( chars, 'x' );
        // 300 'x' plus "'end" gives 304 chars, past 255, with a quote near the end.
        String longText = new String( chars ) + "'end";
        byte[] longBytes = new byte[400];
        for( int k = 0; k < longBytes.length; k++ ) {
            // The cast wraps, so the 400 bytes run 0 to 127, -128 to -1, then from 0 again.
            longBytes[k] = (byte)k;
        }
        // All 14 parameters are set again after clearing, because an unset parameter is refused.
        ps.clearParameters();
        ps.setInt( 1, 3 );
        ps.setString( 2, longText );
        ps.setBytes( 3, longBytes );
        for( int k = 4; k <= 14; k++ ) {
            // One INTEGER-typed null is used for columns of every type here.
            ps.setNull( k, Types.INTEGER );
        }
        assertEquals( 1, ps.executeUpdate() );

        PreparedStatement streams = con.prepareStatement( "INSERT INTO pst_values(id, s, b) VALUES (?, ?, ?)" );
        streams.setInt( 1, 4 );
        streams.setAsciiStream( 2, new ByteArrayInputStream( "ascii".getBytes( StandardCharsets.US_ASCII ) ), 5 );
        streams.setBinaryStream( 3, new ByteArrayInputStream( new byte[] { 9, 8, 7 } ), 3 );
        streams.executeUpdate();
        streams.setInt( 1, 5 );
        streams.setCharacterStream( 2, new StringReader( "reader" ), 6 );
        streams.setBinaryStream( 3, new ByteArrayInputStream( longBytes ), longBytes.length );
        streams.executeUpdate();
        streams.setInt( 1, 6 );
        // The length counts bytes: "uni" is 3 chars, which is 6 bytes in UTF-16BE.
        streams.setUnicodeStream( 2, new ByteArrayInputStream( "uni".getBytes( StandardCharsets.UTF_16BE ) ), 6 );
        streams.setNull( 3, Types.VARBINARY );
        streams.executeUpdate();

        // read back through the driver
        PreparedStatement q = con.prepareStatement( "SELECT " + COLUMNS + " FROM pst_values WHERE id = ?" );
        q.setInt( 1, 1 );
        ResultSet rs = q.executeQuery();
        assertTrue( rs.next() );
        assertEquals( "it's short", rs.getString( 2 ) );
        assertArrayEquals( new byte[] { 1, 2, (byte)0xFF }, rs.getBytes( 3 ) );
        assertEquals( 7, rs.getByte( 4 ) );
        assertEquals( -300, rs.getShort( 5 ) );
        assertEquals( 123456789, rs.getInt( 6 ) );
        assertEquals( -9876543210L, rs.getLong( 7 ) );
        assertEquals( new BigDecimal( "-12.345" ), rs.getBigDecimal( 8 ) );
        assertEquals( 1.5f, rs.getFloat( 9 ) );
        assertEquals( 2.25, rs.getDouble( 10 ) );
        assertTrue( rs.getBoolean( 11 ) );
        assertEquals( Date.valueOf( "2020-02-29" ), rs.getDate( 12 ) );
        assertEquals( Time.valueOf( "13:14:15" ), rs.getTime( 13 ) );
        assertEquals( ts, rs.getTimestamp( 14 ) );
        // id is the key, so there is only one row.
        assertFalse( rs.next() );

        rs = h2Row( 2 );
        for( int k = 2; k <= 14; k++ ) {
            // bit is a fixed type without NULL: a null bit parameter is 0
            assertEquals( k == 11 ? Boolean.FALSE : null, rs.getObject( k ), "column " + k );
        }
        rs = h2Row( 3 );
        assertEquals( longText, rs.getString( 2 ) );
        assertArrayEquals( longBytes, rs.getBytes( 3 ) );
        assertEquals( "ascii", h2Row( 4 ).getString( 2 ) );
        assertArrayEquals( new byte[] { 9, 8, 7 }, h2Row( 4 ).getBytes( 3 ) );
        assertEquals( "reader", h2Row( 5 ).getString( 2 ) );
        assertArrayEquals( longBytes, h2Row( 5 ).getBytes( 3 ) );
        assertEquals( "uni", h2Row( 6 ).getString( 2 ) );
    }

    @Test
    void olderServerTakesLongValuesAsParameters() throws Exception {
        // below version 12.5 the values over 255 go as long char and long binary parameters
        TdsStubServer srv = TdsStubServer.start( 0, 12 );
        try( Connection old = TdsTestSupport.connect( srv, new Properties() );
                Connection direct = DriverManager.getConnection( srv.getH2Url() ) ) {
            direct.createStatement().execute( "CREATE TABLE pst_long(s VARCHAR(600), b VARBINARY(600), c VARCHAR(600))" );
            // 400 chars and 300 bytes, both over 255.
            char[] chars = new char[400];
            Arrays.fill( chars, 'y' );
            byte[] bytes = new byte[300];
            Arrays.fill( bytes, (byte)0xAB );
            PreparedStatement ps = old.prepareStatement( "INSERT INTO pst_long(s, b, c) VALUES (?, ?, ?)" );
            ps.setString( 1, new String( chars ) );
            ps.setBytes( 2, bytes );
            // The stream value is as long as the string, so it also goes above 255.
            ps.setCharacterStream( 3, new StringReader( new String( chars ) ), chars.length );
            assertEquals( 1, ps.executeUpdate() );
            ResultSet rs = direct.createStatement().executeQuery( "SELECT s, b, c FROM pst_long" );
            assertTrue( rs.next() );
            assertEquals( new String( chars ), rs.getString( 1 ) );
            assertArrayEquals( bytes, rs.getBytes( 2 ) );
            assertEquals( new String( chars ), rs.getString( 3 ) );
        } finally {
            srv.stop();
        }
    }

    @Test
    void calendarsSetObjectConversionsAndReuse() throws Exception {
        PreparedStatement ps = con.prepareStatement( "INSERT INTO pst_values(id, d, i, dt, tm, ts) VALUES (?, ?, ?, ?, ?, ?)" );
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT+02:00" ) );
        Timestamp ts = Timestamp.valueOf( "2021-06-07 10:20:30.5" );
        // The string "10" is converted to the INTEGER id 10.
        ps.setObject( 1, "10", Types.INTEGER );
        // Scale 2 gives 3.14, which the DECIMAL(12,3) column stores as 3.140.
        ps.setObject( 2, "3.14159", Types.DECIMAL, 2 );
        // TRUE given as INTEGER is stored as 1.
        ps.setObject( 3, Boolean.TRUE, Types.INTEGER );
        ps.setDate( 4, Date.valueOf( "2021-06-07" ), cal );
        ps.setTime( 5, Time.valueOf( "10:20:30" ), cal );
        ps.setTimestamp( 6, ts, cal );
        // An insert gives no result set, so execute returns false and the count comes from
        // getUpdateCount.
        assertFalse( ps.execute() );
        assertEquals( 1, ps.getUpdateCount() );

        ResultSet rs = h2Row( 10 );
        assertEquals( new BigDecimal( "3.140" ), rs.getBigDecimal( 8 ) );
        assertEquals( 1, rs.getInt( 6 ) );
        // the values as the calendar's zone sees them
        ZoneId zone = ZoneId.of( "GMT+02:00" );
        // With the JVM in UTC, 10:20:30.5 is stored as 12:20:30.5, the wall time in GMT+02:00.
        assertEquals( ts.toInstant().atZone( zone ).toLocalDateTime(), rs.getTimestamp( 14 ).toLocalDateTime() );
        assertEquals( Instant.ofEpochMilli( Time.valueOf( "10:20:30" ).getTime() ).atZone( zone ).toLocalTime(), rs.getTime( 13 ).toLocalTime() );

        // new values after clearParameters; a parameter left unset is refused
        ps.clearParameters();
        ps.setInt( 1, 11 );
        // Parameters 2 to 6 were cleared; the message names the first one missing.
        SQLException unset = assertThrows( SQLException.class, ps::executeUpdate );
        assertEquals( "[SybDriver] Parameter 2 not set.", unset.getMessage() );
        // 1E+2 is 100, which the column's scale of 3 makes 100.000.
        ps.setBigDecimal( 2, new BigDecimal( "1E+2" ) );
        ps.setInt( 3, 5 );
        ps.setObject( 4, "2022-01-02", Types.DATE );
        // TIME keeps only the time part of the string.
        ps.setObject( 5, "2022-01-02 03:04:05", Types.TIME );
        ps.setObject( 6, "2022-01-02 03:04:05.25", Types.TIMESTAMP );
        assertEquals( 1, ps.executeUpdate() );
        rs = h2Row( 11 );
        assertEquals( new BigDecimal( "100.000" ), rs.getBigDecimal( 8 ) );
        assertEquals( Date.valueOf( "2022-01-02" ), rs.getDate( 12 ) );
        assertEquals( Time.valueOf( "03:04:05" ), rs.getTime( 13 ) );
        assertEquals( Timestamp.valueOf( "2022-01-02 03:04:05.25" ), rs.getTimestamp( 14 ) );
    }

    @Test
    void batchesRunEachParameterSet() throws Exception {
        PreparedStatement ps = con.prepareStatement( "INSERT INTO pst_values(id, s) VALUES (?, ?)" );
        for( int k = 20; k < 23; k++ ) {
            ps.setInt( 1, k );
            ps.setString( 2, "batch" + k );
            ps.addBatch();
        }
        assertArrayEquals( new int[] { 1, 1, 1 }, ps.executeBatch() );
        assertEquals( "batch21", h2Row( 21 ).getString( 2 ) );

        // a failing entry stops the batch and reports the counts before it
        ps.setInt( 1, 23 );
        ps.setString( 2, "ok" );
        ps.addBatch();
        // Id 20 is already in the table, so this entry fails; parameter 2 still holds "ok" from
        // the entry before.
        ps.setInt( 1, 20 );
        ps.addBatch();
        BatchUpdateException e = assertThrows( BatchUpdateException.class, ps::executeBatch );
        // Only the count of id 23 is reported, the entry ahead of the failure.
        assertArrayEquals( new int[] { 1 }, e.getUpdateCounts() );

        Statement st = con.createStatement();
        PreparedStatement upd = con.prepareStatement( "UPDATE pst_values SET s = ? WHERE id >= ? AND id < 30" );
        upd.setString( 1, "u" );
        upd.setInt( 2, 20 );
        // Rows 20, 21, 22 and 23 match; the row added ahead of the failed entry stays in the
        // table.
        assertEquals( 4, upd.executeUpdate() );
        ResultSet rs = st.executeQuery( "SELECT count(*) FROM pst_values WHERE id >= 20 AND id < 30 AND s = 'u'" );
        assertTrue( rs.next() );
        assertEquals( 4, rs.getInt( 1 ) );
    }
}
