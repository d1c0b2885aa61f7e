package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Result set values of each TDS type read through the driver from the stand-in server, their
 * conversions, findColumn and the result-set metadata.
 */
class ResultSetTest {

    /**
     * The 18 columns in order; the column indexes below follow it.
     */
    private static final String COLS = "id, i, si, ti, bi, vc, ch, nu, fl, re, mo, bt, dt, sdt, bn, vb, tx, im";

    /**
     * 6 + 19990 + 3 = 19999 chars, with ü and ß, which fit the iso_1 charset used below.
     */
    private static final String TEXT = "Grüße " + "x".repeat( 19990 ) + "end";

    /**
     * An odd length of 30001 bytes.
     */
    private static final byte[] IMAGE = new byte[30001];

    private static Connection con;

    @BeforeAll
    static void setUp() throws Exception {
        for( int k = 0; k < IMAGE.length; k++ ) {
            // The cast wraps, so negative bytes occur too.
            IMAGE[k] = (byte)( k * 7 );
        }
        try( Connection h2 = DriverManager.getConnection( TdsTestSupport.server().getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE rst_all(id INT NOT NULL PRIMARY KEY, i INT, si SMALLINT, ti TINYINT, bi BIGINT, "
                    + "vc VARCHAR(20), ch CHAR(5), nu NUMERIC(12,3), fl DOUBLE PRECISION, re REAL, mo NUMERIC(19,4), bt BOOLEAN, "
                    + "dt TIMESTAMP(3), sdt TIMESTAMP(0), bn BINARY(4), vb VARBINARY(10), tx CLOB, im BLOB)" );
            // Edge values: the smallest int and smallint, 127 for tinyint, and -(2^53 + 1), a long
            // that no double can hold, so it must not pass through a double.
            PreparedStatement ps = h2.prepareStatement( "INSERT INTO rst_all(" + COLS + ") VALUES (1, -2147483648, -32768, 127, "
                    + "-9007199254740993, 'hällo', 'ab', -123456789.012, -1.5E300, 3.25, -1234567.8912, TRUE, "
                    + "TIMESTAMP '1899-12-31 23:59:59.5', TIMESTAMP '2079-06-06 23:59:00', X'00ff10ab', X'0102', ?, ?)" );
            ps.setString( 1, TEXT );
            ps.setBytes( 2, IMAGE );
            ps.execute();
            // Only the key is set, so every other column of row 2 is NULL.
            h2.createStatement().execute( "INSERT INTO rst_all(id) VALUES (2)" );
            // Every column is NOT NULL, so the fixed length types are used, as the second test
            // checks.
            h2.createStatement().execute( "CREATE TABLE rst_fixed(ti TINYINT NOT NULL, si SMALLINT NOT NULL, re REAL NOT NULL, "
                    + "fl DOUBLE PRECISION NOT NULL, mo NUMERIC(19,4) NOT NULL, smo NUMERIC(10,4) NOT NULL, bt BOOLEAN NOT NULL, "
                    + "dt TIMESTAMP(3) NOT NULL, sdt TIMESTAMP(0) NOT NULL, ch CHAR(3) NOT NULL, bn BINARY(2) NOT NULL)" );
            h2.createStatement().execute( "INSERT INTO rst_fixed VALUES (7, 300, -0.5, 2.5, 12345678901.2345, -214748.3648, "
                    + "FALSE, TIMESTAMP '2024-02-29 13:45:30.25', TIMESTAMP '1900-01-01 00:01:00', 'z', X'8001')" );
        }
        Properties p = new Properties();
        // TEXT holds ü and ß, which ISO-8859-1 encodes; the byte check of tx below depends on this
        // charset.
        p.put( "charset", "iso_1" );
        con = TdsTestSupport.connect( TdsTestSupport.server(), p );
    }

    @AfterAll
    static void tearDown() throws Exception {
        con.close();
    }

    private ResultSet query( String sql ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( sql );
        assertTrue( rs.next() );
        return rs;
    }

    @Test
    void valuesOfEachTypeDecodeByIndexAndByName() throws Exception {
        ResultSet rs = query( "SELECT " + COLS + " FROM rst_all ORDER BY id" );
        assertEquals( Integer.MIN_VALUE, rs.getInt( 2 ) );
        assertEquals( Integer.MIN_VALUE, rs.getInt( "i" ) );
        assertEquals( -32768, rs.getShort( 3 ) );
        assertEquals( -32768, rs.getShort( "SI" ) );
        assertEquals( 127, rs.getInt( 4 ) );
        assertEquals( 127, rs.getInt( "ti" ) );
        assertEquals( -9007199254740993L, rs.getLong( 5 ) );
        assertEquals( -9007199254740993L, rs.getLong( "bi" ) );
        assertEquals( "hällo", rs.getString( 6 ) );
        assertEquals( "hällo", rs.getString( "vc" ) );
        // CHAR(5) pads "ab" with three spaces.
        assertEquals( "ab   ", rs.getString( 7 ) );
        assertEquals( "ab   ", rs.getString( "ch" ) );
        assertEquals( new BigDecimal( "-123456789.012" ), rs.getBigDecimal( 8 ) );
        assertEquals( new BigDecimal( "-123456789.012" ), rs.getBigDecimal( "nu" ) );
        assertEquals( -1.5E300, rs.getDouble( 9 ) );
        assertEquals( -1.5E300, rs.getDouble( "fl" ) );
        assertEquals( 3.25f, rs.getFloat( 10 ) );
        assertEquals( 3.25f, rs.getFloat( "re" ) );
        assertEquals( -1234567.8912, rs.getDouble( 11 ) );
        assertEquals( new BigDecimal( "-1234567.8912" ), rs.getBigDecimal( "mo" ) );
        assertTrue( rs.getBoolean( 12 ) );
        assertTrue( rs.getBoolean( "bt" ) );
        assertEquals( Timestamp.valueOf( "1899-12-31 23:59:59.5" ), rs.getTimestamp( 13 ) ); // before the 1900 base date
        assertEquals( Timestamp.valueOf( "1899-12-31 23:59:59.5" ), rs.getTimestamp( "dt" ) );
        assertEquals( Timestamp.valueOf( "2079-06-06 23:59:00" ), rs.getTimestamp( 14 ) ); // the last smalldatetime day
        assertEquals( Timestamp.valueOf( "2079-06-06 23:59:00" ), rs.getTimestamp( "sdt" ) );
        assertArrayEquals( new byte[] { 0, -1, 16, -85 }, rs.getBytes( 15 ) );
        assertArrayEquals( new byte[] { 0, -1, 16, -85 }, rs.getBytes( "bn" ) );
        assertArrayEquals( new byte[] { 1, 2 }, rs.getBytes( 16 ) );
        // getString of a binary value gives two hex digits per byte.
        assertEquals( "0102", rs.getString( "vb" ) );
        // text and image values span many 512 byte packets and outgrow the client's 8 KB buffer
        assertEquals( TEXT, rs.getString( 17 ) );
        assertEquals( TEXT, rs.getString( "tx" ) );
        assertArrayEquals( TEXT.getBytes( StandardCharsets.ISO_8859_1 ), rs.getBytes( "tx" ) ); // in the connection's charset
        assertArrayEquals( IMAGE, rs.getBytes( 18 ) );
        assertArrayEquals( IMAGE, rs.getBytes( "im" ) );
        assertFalse( rs.wasNull() );

        // the second row holds NULL in every column but the key
        assertTrue( rs.next() );
        assertEquals( 0, rs.getInt( "i" ) );
        // wasNull after each get tells a NULL apart from a real 0 or false.
        assertTrue( rs.wasNull() );
        assertEquals( 2, rs.getInt( "id" ) );
        assertFalse( rs.wasNull() );
        assertEquals( 0, rs.getLong( "bi" ) );
        assertTrue( rs.wasNull() );
        assertEquals( 0.0, rs.getDouble( "mo" ) );
        assertTrue( rs.wasNull() );
        assertFalse( rs.getBoolean( "bt" ) );
        assertTrue( rs.wasNull() );
        for( int c = 2; c <= 18; c++ ) {
            assertNull( rs.getObject( c ), "column " + c );
            assertTrue( rs.wasNull() );
        }
        assertNull( rs.getString( "vc" ) );
        assertNull( rs.getBigDecimal( "nu" ) );
        assertNull( rs.getTimestamp( "dt" ) );
        assertNull( rs.getDate( "sdt" ) );
        assertNull( rs.getBytes( "im" ) );
        assertNull( rs.getString( "tx" ) );
        assertFalse( rs.next() );
        // Past the last row there is no current row, so reading it gives S1000.
        SQLException noRow = assertThrows( SQLException.class, () -> rs.getInt( 1 ) );
        assertEquals( "S1000", noRow.getSQLState() );
    }

    @Test
    void notNullColumnsUseTheFixedLengthTypes() throws Exception {
        ResultSet rs = query( "SELECT * FROM rst_fixed" );
        ResultSetMetaData md = rs.getMetaData();
        String[] names = { "tinyint", "smallint", "real", "float", "money", "smallmoney", "bit", "datetime", "smalldatetime", "char",
                "binary" };
        for( int c = 1; c <= names.length; c++ ) {
            assertEquals( names[c - 1], md.getColumnTypeName( c ) );
            assertEquals( ResultSetMetaData.columnNoNulls, md.isNullable( c ) );
            // The class of each value matches the class the metadata names.
            assertEquals( md.getColumnClassName( c ), rs.getObject( c ).getClass().getName() );
        }
        assertEquals( 7, rs.getByte( 1 ) );
        assertEquals( 300, rs.getShort( 2 ) );
        assertEquals( -0.5f, rs.getFloat( 3 ) );
        assertEquals( 2.5, rs.getDouble( 4 ) );
        // The getBigDecimal form with a scale argument.
        assertEquals( new BigDecimal( "12345678901.2345" ), rs.getBigDecimal( 5, 4 ) );
        assertEquals( new BigDecimal( "-214748.3648" ), rs.getBigDecimal( 6, 4 ) ); // the smallest smallmoney
        assertFalse( rs.getBoolean( 7 ) );
        assertEquals( Timestamp.valueOf( "2024-02-29 13:45:30.25" ), rs.getTimestamp( 8 ) );
        assertEquals( Timestamp.valueOf( "1900-01-01 00:01:00" ), rs.getTimestamp( 9 ) );
        assertEquals( "z  ", rs.getString( 10 ) );
        assertArrayEquals( new byte[] { -128, 1 }, rs.getBytes( 11 ) );
    }

    @Test
    void conversionsBetweenTypes() throws Exception {
        ResultSet rs = query( "SELECT i, nu, fl, mo, bt, dt, sdt, vc, ' 42 ' AS s, '2024-02-29 13:45:30' AS ts, '12.50' AS d, 'True' AS t "
                + "FROM rst_all WHERE id = 1" );
        assertEquals( "-2147483648", rs.getString( 1 ) );
        assertEquals( "-123456789.012", rs.getString( 2 ) );
        assertEquals( "1", rs.getString( "bt" ) );
        // -123456789.012 is cut to -123456789.
        assertEquals( -123456789, rs.getInt( 2 ) );
        assertEquals( -2147483648.0, rs.getDouble( 1 ) );
        assertEquals( new BigDecimal( "-2147483648" ), rs.getBigDecimal( 1 ) );
        assertEquals( new BigDecimal( "-123456789.01" ), rs.getBigDecimal( 2, 2 ) ); // half even
        assertEquals( new BigDecimal( "-1.5E+300" ), rs.getBigDecimal( 3 ) );
        // -1234567.8912 rounded to one digit is -1234567.9.
        assertEquals( new BigDecimal( "-1234567.9" ), rs.getBigDecimal( 4, 1 ) );
        assertEquals( 1, rs.getInt( "bt" ) );
        // numbers from strings, getInt clamps to the int range
        assertEquals( 42, rs.getInt( "s" ) );
        assertEquals( new BigDecimal( "12.50" ), rs.getBigDecimal( "d" ) );
        assertEquals( 12.5, rs.getDouble( "d" ) );
        // Integer.MIN_VALUE does not fit a short or a byte, so it becomes the minimum of each.
        assertEquals( Short.MIN_VALUE, rs.getShort( 1 ) );
        assertEquals( Byte.MIN_VALUE, rs.getByte( 1 ) );
        assertTrue( rs.getBoolean( "t" ) ); // text: true when it starts with a t
        // "hällo" does not start with t.
        assertFalse( rs.getBoolean( "vc" ) );
        // dates and times, from a datetime and from a string
        assertEquals( java.sql.Date.valueOf( "1899-12-31" ), rs.getDate( "dt" ) );
        // Only the time of day is kept, without the .5 second, on 1970-01-01.
        assertEquals( java.sql.Time.valueOf( "23:59:59" ), rs.getTime( "dt" ) );
        assertEquals( java.sql.Date.valueOf( "2079-06-06" ), rs.getDate( 7 ) );
        assertEquals( Timestamp.valueOf( "2024-02-29 13:45:30" ), rs.getTimestamp( "ts" ) );
        assertEquals( java.sql.Date.valueOf( "2024-02-29" ), rs.getDate( "ts" ) );
        assertEquals( java.sql.Time.valueOf( "13:45:30" ), rs.getTime( "ts" ) );
        // "hällo" is not a date, so the read gives 22008.
        SQLException notDate = assertThrows( SQLException.class, () -> rs.getTimestamp( "vc" ) );
        assertEquals( "22008", notDate.getSQLState() );
        // with a Calendar the value is read as the wall clock time of the calendar's zone
        ZoneOffset zone = ZoneOffset.ofHours( -8 );
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( zone ) );
        // 23:59:59.5 at UTC-8 is 1900-01-01 07:59:59.5 UTC.
        assertEquals( LocalDateTime.parse( "1899-12-31T23:59:59.5" ).toInstant( zone ).toEpochMilli(), rs.getTimestamp( 6, cal ).getTime() );
        assertEquals( LocalDateTime.parse( "2024-02-29T13:45:30" ).toInstant( zone ).toEpochMilli(), rs.getTimestamp( "ts", cal ).getTime() );
        assertEquals( LocalDate.parse( "2079-06-06" ).atStartOfDay().toInstant( zone ).toEpochMilli(), rs.getDate( "sdt", cal ).getTime() );
        // A Time lies on 1970-01-01, so the wall time is placed on that day.
        assertEquals( LocalTime.parse( "23:59:59" ).atDate( LocalDate.of( 1970, 1, 1 ) ).toInstant( zone ).toEpochMilli(),
                rs.getTime( 6, cal ).getTime() );
    }

    @Test
    void findColumnIsCaseInsensitiveAndPrefersTheLabel() throws Exception {
        ResultSet rs = query( "SELECT id, vc AS Label, vc, id AS ID2 FROM rst_all WHERE id = 1" );
        // The lookup ignores case.
        assertEquals( 1, rs.findColumn( "ID" ) );
        assertEquals( 2, rs.findColumn( "label" ) );
        // "Vc" matches the label of column 3, not the name vc of column 2, whose label is Label.
        assertEquals( 3, rs.findColumn( "Vc" ) );
        assertEquals( 4, rs.findColumn( "id2" ) );
        assertEquals( "hällo", rs.getString( "LABEL" ) );
        assertEquals( "S0022", assertThrows( SQLException.class, () -> rs.findColumn( "nope" ) ).getSQLState() );
        assertEquals( "S0022", assertThrows( SQLException.class, () -> rs.getInt( "nope" ) ).getSQLState() );
        // Indexes run from 1 to 4 here, so 5 and 0 both give S1002.
        assertEquals( "S1002", assertThrows( SQLException.class, () -> rs.getInt( 5 ) ).getSQLState() );
        assertEquals( "S1002", assertThrows( SQLException.class, () -> rs.getString( 0 ) ).getSQLState() );
    }

    @Test
    void metaDataDescribesEachColumn() throws Exception {
        ResultSet rs = query( "SELECT " + COLS + ", vc AS alias FROM rst_all ORDER BY id" );
        ResultSetMetaData md = rs.getMetaData();
        // The 18 columns and the alias.
        assertEquals( 19, md.getColumnCount() );
        String[] names = COLS.split( ", " );
        String[] typeNames = { "int", "int", "smallint", "tinyint", "bigint", "varchar", "char", "numeric", "float", "real", "money",
                "bit", "datetime", "smalldatetime", "binary", "varbinary", "text", "image", "varchar" };
        int[] types = { Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.BIGINT, Types.VARCHAR, Types.CHAR,
                Types.NUMERIC, Types.DOUBLE, Types.REAL, Types.DECIMAL, Types.BIT, Types.TIMESTAMP, Types.TIMESTAMP, Types.BINARY,
                Types.VARBINARY, Types.LONGVARCHAR, Types.LONGVARBINARY, Types.VARCHAR };
        // Display widths: 23 chars for a datetime with milliseconds, 16 for a smalldatetime to the
        // minute; text and image have no bound, so they use Integer.MAX_VALUE.
        int[] precisions = { 10, 10, 5, 3, 19, 20, 5, 12, 15, 7, 19, 1, 23, 16, 4, 10, Integer.MAX_VALUE, Integer.MAX_VALUE, 20 };
        for( int c = 1; c <= 19; c++ ) {
            String name = c < 19 ? names[c - 1] : "alias";
            // Names are compared in lower case, because the case may differ.
            assertEquals( name, md.getColumnName( c ).toLowerCase() );
            assertEquals( name, md.getColumnLabel( c ).toLowerCase() );
            assertEquals( typeNames[c - 1], md.getColumnTypeName( c ) );
            assertEquals( types[c - 1], md.getColumnType( c ), name );
            assertEquals( precisions[c - 1], md.getPrecision( c ), name );
            // Only id is NOT NULL.
            assertEquals( c == 1 ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable, md.isNullable( c ), name );
            // Row 1 has a value in every column, so getObject is never null here.
            assertEquals( md.getColumnClassName( c ), rs.getObject( c ).getClass().getName(), name );
        }
        assertEquals( 3, md.getScale( 8 ) );
        assertEquals( 4, md.getScale( 11 ) );
        assertEquals( 0, md.getScale( 2 ) );
        assertTrue( md.isCurrency( 11 ) );
        // tinyint is unsigned.
        assertFalse( md.isSigned( 4 ) );
        assertTrue( md.isSigned( 8 ) );
        assertTrue( md.isCaseSensitive( 6 ) );
        // A text column cannot be searched.
        assertFalse( md.isSearchable( 17 ) );
        assertTrue( md.isReadOnly( 1 ) );
        // 20 is past the 19 columns.
        assertEquals( "S1002", assertThrows( SQLException.class, () -> md.getColumnName( 20 ) ).getSQLState() );
    }
}
