package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EscapeFunctionsTest {

    @Test
    void translatesJdbcFunctionsWithTheirArguments() {
        assertEquals( " upper(lower( 'A,B' ))", EscapeFunctions.convert( " ucase(lcase( 'A,B' ))" ) );
        // Nested concat becomes nested + expressions, each wrapped in parentheses.
        assertEquals( " ('a'+(b+'c'))", EscapeFunctions.convert( " concat('a', concat(b, 'c'))" ) );
        assertEquals( " getdate() - db_name()", EscapeFunctions.convert( " now() - database()" ) );
        assertEquals( " convert(int,x)", EscapeFunctions.convert( " convert(x, SQL_INTEGER)" ) );
        assertEquals( " datediff(day,a,b)", EscapeFunctions.convert( " timestampdiff(SQL_TSI_DAY, a, b)" ) );
        assertEquals( " charindex('b', s)", EscapeFunctions.convert( " locate('b', s)" ) );
        // With a start of 3 the search runs in substring(s,3,...). A hit at p adds sign(p)*(3-1),
        // so p=1 gives 3 and a miss stays 0.
        assertEquals( " (charindex('b',substring(s,3,char_length(s)))+sign(charindex('b',substring(s,3,char_length(s))))*(3-1))",
                EscapeFunctions.convert( " locate('b', s, 3)" ) );
    }

    @Test
    void leavesQuotedTextUnknownFunctionsAndServerFormsAlone() {
        assertEquals( " upper('ucase(x), y')", EscapeFunctions.convert( " ucase('ucase(x), y')" ) );
        assertEquals( " myfunc(1, abs(2))", EscapeFunctions.convert( " myfunc(1, abs(2))" ) );
        // a nested escape arrives translated already: convert(type, value) stays
        assertEquals( " upper(convert(varchar,x))", EscapeFunctions.convert( " ucase(convert(varchar,x))" ) );
        // indexOf skips quoted text: in "'a=b' = x" the '=' at index 2 is passed over and index 6
        // is found. When every '=' is quoted the result is -1.
        assertEquals( 6, EscapeFunctions.indexOf( '=', 0, "'a=b' = x" ) );
        assertEquals( -1, EscapeFunctions.indexOf( '=', 0, "'='" ) );
    }
}
