package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * Callable statements against the stand-in: procedures defined here in Java, and H2 function
 * aliases to the static methods below.
 */
public class CallableStatementTest {

    /**
     * One connection is shared by every test in the class. It is opened after the procedures and
     * aliases exist, and closed once all tests have run.
     */
    private static Connection con;

    @BeforeAll
    static void setUp() throws Exception {
        TdsStubServer srv = TdsTestSupport.server();
        // cst_sum @a, @b, @sum output, @note output: a row per argument, then the outputs; status 7
        srv.defineProcedure( "cst_sum", new String[] { "@a", "@b", "@sum", "@note" }, ( h2, args, results ) -> {
            // SYSTEM_RANGE(1, 2) yields exactly two rows, n = 1 and n = 2. The first test relies
            // on that count.
            java.sql.PreparedStatement ps = h2.prepareStatement( "SELECT X AS n FROM SYSTEM_RANGE(1, ?)" );
            ps.setInt( 1, 2 );
            results.add( ps.executeQuery() );
            // The sum is null if either input is null. Otherwise it is the int sum, e.g. 3 + 4 =
            // 7, which matches the status 7 by coincidence.
            args[2] = args[0] == null || args[1] == null ? null : ( (Number)args[0] ).intValue() + ( (Number)args[1] ).intValue();
            // The note is null whenever the sum is, and otherwise shows only the first argument,
            // e.g. "a=3".
            args[3] = args[2] == null ? null : "a=" + args[0];
            return 7;
        } );
        // cst_types @d output, @f output, @t output, @x output: doubles the decimal, halves the float
        srv.defineProcedure( "cst_types", new String[] { "@d", "@f", "@t", "@x" }, ( h2, args, results ) -> {
            // The casts assume a BigDecimal, a Number and a Timestamp are bound. A null input
            // throws here. The multiply keeps the scale, so 1.25 * 2 = 2.50.
            args[0] = ( (BigDecimal)args[0] ).multiply( BigDecimal.valueOf( 2 ) );
            // 5 / 2 = 2.5, and 0.2 / 2 = 0.1 as a double.
            args[1] = ( (Number)args[1] ).doubleValue() / 2;
            // Adding one day rolls the test's input over a month end, so the date part changes
            // too.
            args[2] = Timestamp.valueOf( ( (Timestamp)args[2] ).toLocalDateTime().plusDays( 1 ) );
            args[3] = new byte[] { 1, 2, 3 };
            return 0;
        } );
        try( Connection h2 = DriverManager.getConnection( srv.getH2Url() ) ) {
            // The aliases name the static methods by the class's full name. Renaming the class or
            // the methods, or making them non-public, breaks the aliases.
            h2.createStatement().execute( "CREATE ALIAS cst_twice FOR \"" + CallableStatementTest.class.getName() + ".twice\"" );
            h2.createStatement().execute( "CREATE ALIAS cst_rows FOR \"" + CallableStatementTest.class.getName() + ".rows\"" );
        }
        con = TdsTestSupport.connect();
    }

    @AfterAll
    static void tearDown() throws Exception {
        con.close();
    }

    /** H2 function alias: an integer result is the return status. */
    public static int twice( int n ) {
        // 21 gives 42.
        return 2 * n;
    }

    /** H2 function alias: a result set. */
    public static ResultSet rows( Connection c, String prefix ) throws SQLException {
        // H2 passes its own connection for the leading Connection parameter. The rows read prefix
        // + 1..3, e.g. r1, r2, r3.
        java.sql.PreparedStatement ps = c.prepareStatement( "SELECT ? || X AS label FROM SYSTEM_RANGE(1, 3)" );
        ps.setString( 1, prefix );
        return ps.executeQuery();
    }

    @Test
    void returnStatusRowsAndOutputParameters() throws Exception {
        CallableStatement cs = con.prepareCall( "{?=call cst_sum(?,?,?,?)}" );
        cs.registerOutParameter( 1, Types.INTEGER );
        cs.setInt( 2, 3 );
        cs.setInt( 3, 4 );
        cs.registerOutParameter( 4, Types.INTEGER );
        cs.registerOutParameter( 5, Types.VARCHAR );
        // True because the first result is the procedure's row set.
        assertTrue( cs.execute() );
        // the rows come before the outputs
        ResultSet rs = cs.getResultSet();
        assertTrue( rs.next() );
        assertEquals( 1, rs.getInt( 1 ) );
        assertTrue( rs.next() );
        assertFalse( rs.next() );
        // Parameter 1 is the return status (7). Parameter 4 is the sum, 3 + 4 = 7.
        assertEquals( 7, cs.getInt( 1 ) );
        assertEquals( 7, cs.getInt( 4 ) );
        assertFalse( cs.wasNull() );
        assertEquals( "a=3", cs.getString( 5 ) );
        assertEquals( Long.valueOf( 7 ), Long.valueOf( cs.getLong( 4 ) ) );

        // null outputs
        cs.setNull( 2, Types.INTEGER );
        // A null @a makes both outputs null, while the status stays 7.
        cs.execute();
        // getInt yields 0 for SQL NULL, and only wasNull tells it from a real 0.
        assertEquals( 0, cs.getInt( 4 ) );
        assertTrue( cs.wasNull() );
        assertNull( cs.getString( 5 ) );
        assertTrue( cs.wasNull() );
        assertEquals( 7, cs.getInt( 1 ) );
        assertFalse( cs.wasNull() );

        // a parameter not registered as output, or past the last one, cannot be read
        assertEquals( "S1093", assertThrows( SQLException.class, () -> cs.getInt( 2 ) ).getSQLState() );
        // Index 6 lies past the five markers.
        assertEquals( "S1093", assertThrows( SQLException.class, () -> cs.getBytes( 6 ) ).getSQLState() );
    }

    @Test
    void outputValuesOfOtherTypes() throws Exception {
        CallableStatement cs = con.prepareCall( "{call cst_types(?, ?, ?, ?)}" );
        cs.setBigDecimal( 1, new BigDecimal( "1.25" ) );
        // Scale 2 keeps the doubled value as 2.50, and BigDecimal.equals compares scale too.
        cs.registerOutParameter( 1, Types.DECIMAL, 2 );
        cs.setDouble( 2, 5 );
        cs.registerOutParameter( 2, Types.DOUBLE );
        cs.setTimestamp( 3, Timestamp.valueOf( "2020-01-31 08:00:00" ) );
        cs.registerOutParameter( 3, Types.TIMESTAMP );
        cs.setBytes( 4, new byte[] { 0 } );
        cs.registerOutParameter( 4, Types.VARBINARY );
        cs.execute();
        assertEquals( new BigDecimal( "2.50" ), cs.getBigDecimal( 1 ) );
        assertEquals( 2.5, cs.getDouble( 2 ) );
        assertEquals( Timestamp.valueOf( "2020-02-01 08:00:00" ), cs.getTimestamp( 3 ) );
        assertEquals( java.sql.Date.valueOf( "2020-02-01" ), cs.getDate( 3 ) );
        assertArrayEquals( new byte[] { 1, 2, 3 }, cs.getBytes( 4 ) );
        // a float output reads as the decimal it shows
        cs.setDouble( 2, 0.2 );
        cs.execute();
        // The expected value has scale 1. An exact expansion of the double would not equal it.
        assertEquals( new BigDecimal( "0.1" ), cs.getBigDecimal( 2 ) );
    }

    @Test
    void functionAliasesAndTextCalls() throws Exception {
        CallableStatement cs = con.prepareCall( "{?=call cst_twice(?)}" );
        cs.registerOutParameter( 1, Types.INTEGER );
        cs.setInt( 2, 21 );
        // False: the function returns only a status, no rows.
        assertFalse( cs.execute() );
        assertEquals( 42, cs.getInt( 1 ) );

        CallableStatement rows = con.prepareCall( "{call cst_rows(?)}" );
        rows.setString( 1, "r" );
        ResultSet rs = rows.executeQuery();
        assertTrue( rs.next() );
        assertEquals( "r1", rs.getString( 1 ) );

        // a call with a literal argument goes as text; its outputs come back all the same
        CallableStatement text = con.prepareCall( "{call cst_sum(10, ?, ?, ?)}" );
        // With the literal, the markers are @b, @sum and @note. 10 + -15 = -5, and the note shows
        // the literal, "a=10".
        text.setInt( 1, -15 );
        text.registerOutParameter( 2, Types.INTEGER );
        text.registerOutParameter( 3, Types.VARCHAR );
        text.execute();
        assertEquals( -5L, text.getLong( 2 ) );
        assertEquals( "a=10", text.getString( 3 ) );
    }

    @Test
    void namedParameters() throws Exception {
        // names in the call text, and the named setters and getters
        CallableStatement cs = con.prepareCall( "{call cst_sum(@b = ?, @a = ?, @sum = ?)}" );
        // Markers take the order of the call text: @b is 1, @a is 2, @sum is 3. That is why
        // getInt(3) reads @sum.
        cs.setInt( "@a", 1 );
        cs.setInt( "@b", 2 );
        cs.registerOutParameter( "@sum", Types.INTEGER );
        cs.execute();
        assertEquals( 3, cs.getInt( "@sum" ) );
        assertEquals( 3, cs.getInt( 3 ) );

        // names through setParamString
        SybCallableStatement named = (SybCallableStatement)con.prepareCall( "{call cst_sum(?, ?, ?)}" );
        // The names go to markers by position, so index 2 is @b and the later setInt(2, 20) sets
        // @b.
        named.setParamString( 1, "@note" );
        named.setParamString( 2, "@b" );
        named.setParamString( 3, "@a" );
        named.registerOutParameter( 1, Types.VARCHAR );
        named.setInt( 2, 20 );
        named.setInt( "@a", 30 );
        named.execute();
        assertEquals( "a=30", named.getString( 1 ) );
        assertEquals( "a=30", named.getString( "@note" ) );

        // names set after a lookup are found too
        SybCallableStatement late = (SybCallableStatement)con.prepareCall( "{call cst_sum(?, ?, ?)}" );
        late.setParamString( 1, "@a" );
        late.setInt( "@a", 5 );
        late.setParamString( 2, "@b" );
        late.setInt( "@b", 6 );
        late.setParamString( 3, "@sum" );
        late.registerOutParameter( "@sum", Types.INTEGER );
        late.execute();
        assertEquals( 11, late.getInt( "@sum" ) );

        // An unknown name fails rather than returning null.
        SQLException e = assertThrows( SQLException.class, () -> named.getString( "@nothing" ) );
        assertTrue( e.getMessage().contains( "not found" ), e.getMessage() );
    }
}
