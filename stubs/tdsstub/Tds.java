// Stand-in for the TDS 5.0 database server, for this project's tests only: see TdsStubServer.
package tdsstub;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The TDS 5.0 encoding of the stand-in server (TdsStubServer): token building, column formats and
 * values, request parameters, and the SQL text helpers.
 */
final class Tds {

    static final LocalDate BASE_DATE = LocalDate.of( 1900, 1, 1 );

    private Tds() {
    }

    // ---------------------------------------------------------------- token building

    /** A growing byte buffer with little-endian writers. */
    static final class Buf extends ByteArrayOutputStream {
        Buf b( int v ) {
            write( v );
            return this;
        }

        Buf s16( int v ) {
            write( v );
            write( v >> 8 );
            return this;
        }

        Buf i32( int v ) {
            s16( v );
            s16( v >> 16 );
            return this;
        }

        Buf bytes( byte[] v ) {
            write( v, 0, v.length );
            return this;
        }

        Buf str1( byte[] v ) {
            b( v.length );
            return bytes( v );
        }
    }

    /** The tokens of one reply; the DONE before any further token gets the "more" bit. */
    static final class Reply {
        final List<byte[]> tokens = new ArrayList<byte[]>();

        byte[] lastDone;

        boolean error;

        void add( byte[] token ) {
            if( lastDone != null ) {
                lastDone[1] |= 1;
                lastDone = null;
            }
            tokens.add( token );
        }

        /** A token with a 16 bit length before its body. */
        void add16( int token, Buf body ) {
            add( new Buf().b( token ).s16( body.size() ).bytes( body.toByteArray() ).toByteArray() );
        }

        void done( int status, int count ) {
            // The transaction state field is always 0 in this stub, whereas the server uses it to
            // report whether a transaction is in progress or has failed.
            byte[] d = new Buf().b( 0xFD ).s16( status ).s16( 0 ).i32( count ).toByteArray();
            add( d );
            lastDone = d;
            if( ( status & 2 ) != 0 ) {
                error = true;
            }
        }
    }

    // ---------------------------------------------------------------- column formats and values

    /** A column or parameter format: TDS type, user type, length, precision and scale. */
    static final class Col {
        String name = "";

        int type, userType, maxLen, precision, scale, status;

        String table = "";

        Col( int type, int userType, int maxLen ) {
            this.type = type;
            this.userType = userType;
            this.maxLen = maxLen;
        }

        /** status usertype type typeinfo, as the client's readColumnInfo reads it */
        void writeInfo( Buf out ) {
            out.b( status ).i32( userType ).b( type );
            switch( type ) {
                case 34:
                case 35:
                    out.i32( maxLen );
                    byte[] t = table.getBytes( StandardCharsets.ISO_8859_1 );
                    out.s16( t.length ).bytes( t );
                    break;
                case 37:
                case 38:
                case 39:
                case 45:
                case 47:
                case 104:
                case 109:
                case 110:
                case 111:
                    out.b( maxLen );
                    break;
                case 106:
                case 108:
                    out.b( maxLen ).b( precision ).b( scale );
                    break;
                case 175:
                case 225:
                    out.i32( maxLen );
                    break;
                default:
                    break;
            }
        }
    }

    static int decimalLength( int precision ) {
        return BigInteger.TEN.pow( Math.max( precision, 1 ) ).toByteArray().length + 1;
    }

    /** The TDS format of an H2 result column. */
    static Col columnFor( ResultSetMetaData md, int i ) throws SQLException {
        int nullable = md.isNullable( i );
        boolean notNull = nullable == ResultSetMetaData.columnNoNulls;
        int p = md.getPrecision( i );
        int s = md.getScale( i );
        Col c;
        switch( md.getColumnType( i ) ) {
            case Types.BOOLEAN:
            case Types.BIT:
                c = notNull ? new Col( 50, 16, 1 ) : new Col( 104, 16, 1 );
                break;
            case Types.TINYINT:
                c = notNull ? new Col( 48, 5, 1 ) : new Col( 38, 13, 1 );
                break;
            case Types.SMALLINT:
                c = notNull ? new Col( 52, 6, 2 ) : new Col( 38, 13, 2 );
                break;
            case Types.INTEGER:
                c = notNull ? new Col( 56, 7, 4 ) : new Col( 38, 13, 4 );
                break;
            case Types.BIGINT:
                c = new Col( 38, 43, 8 );
                break;
            case Types.REAL:
                c = notNull ? new Col( 59, 23, 4 ) : new Col( 109, 14, 4 );
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                c = notNull ? new Col( 62, 8, 8 ) : new Col( 109, 14, 8 );
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if( p == 19 && s == 4 ) { // money
                    c = notNull ? new Col( 60, 11, 8 ) : new Col( 110, 17, 8 );
                } else if( p == 10 && s == 4 ) { // smallmoney
                    c = notNull ? new Col( 122, 21, 4 ) : new Col( 110, 17, 4 );
                } else {
                    int prec = Math.min( Math.max( p, 1 ), 38 );
                    c = new Col( md.getColumnType( i ) == Types.DECIMAL ? 106 : 108, 10, decimalLength( prec ) );
                    c.precision = prec;
                    c.scale = Math.min( Math.max( s, 0 ), prec );
                }
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                if( md.getColumnType( i ) == Types.TIMESTAMP && s == 0 ) { // smalldatetime
                    c = notNull ? new Col( 58, 22, 4 ) : new Col( 111, 15, 4 );
                } else {
                    c = notNull ? new Col( 61, 12, 8 ) : new Col( 111, 15, 8 );
                }
                break;
            case Types.CHAR:
            case Types.NCHAR:
                c = p <= 255 ? new Col( notNull ? 47 : 39, 1, Math.max( p, 1 ) ) : new Col( 175, 1, p );
                break;
            case Types.CLOB:
            case Types.NCLOB:
                c = new Col( 35, 19, Integer.MAX_VALUE );
                break;
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                if( p <= 255 ) {
                    c = new Col( 39, 2, Math.max( p, 1 ) );
                } else if( p >= 1000000000 ) { // text and varchar without a length
                    c = new Col( 35, 19, Integer.MAX_VALUE );
                } else {
                    c = new Col( 175, 2, p );
                }
                break;
            case Types.BINARY:
                c = p <= 255 ? new Col( notNull ? 45 : 37, 3, Math.max( p, 1 ) ) : new Col( 225, 3, p );
                break;
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                c = p <= 255 ? new Col( 37, 4, Math.max( p, 1 ) ) : p >= 1000000000 ? new Col( 34, 20, Integer.MAX_VALUE )
                        : new Col( 225, 4, p );
                break;
            case Types.BLOB:
                c = new Col( 34, 20, Integer.MAX_VALUE );
                break;
            default:
                c = new Col( 39, 2, 255 );
                break;
        }
        c.name = md.getColumnLabel( i );
        c.table = md.getTableName( i );
        c.status = ( notNull ? 0 : 0x20 ) | ( md.isAutoIncrement( i ) ? 0x40 : 0 );
        return c;
    }

    /** Reads the value of column i in the form writeValue takes. */
    static Object readValue( ResultSet rs, int i, Col c ) throws SQLException {
        switch( c.type ) {
            case 34:
            case 37:
            case 45:
            case 225:
                return rs.getBytes( i );
            case 35:
            case 39:
            case 47:
            case 175:
                return rs.getString( i );
            default:
                return rs.getObject( i );
        }
    }

    static LocalDateTime toLocalDateTime( Object v ) {
        if( v instanceof Timestamp ) {
            return ( (Timestamp)v ).toLocalDateTime();
        }
        if( v instanceof java.sql.Date ) {
            return ( (java.sql.Date)v ).toLocalDate().atStartOfDay();
        }
        if( v instanceof java.sql.Time ) {
            return BASE_DATE.atTime( ( (java.sql.Time)v ).toLocalTime() );
        }
        if( v instanceof OffsetDateTime ) {
            return ( (OffsetDateTime)v ).toLocalDateTime();
        }
        if( v instanceof LocalDateTime ) {
            return (LocalDateTime)v;
        }
        if( v instanceof LocalDate ) {
            return ( (LocalDate)v ).atStartOfDay();
        }
        if( v instanceof java.util.Date ) {
            return new Timestamp( ( (java.util.Date)v ).getTime() ).toLocalDateTime();
        }
        return Timestamp.valueOf( v.toString() ).toLocalDateTime();
    }

    static BigDecimal toDecimal( Object v ) {
        if( v instanceof BigDecimal ) {
            return (BigDecimal)v;
        }
        if( v instanceof Boolean ) {
            return ( (Boolean)v ) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal( v.toString().trim() );
    }

    static byte[] toBytes( Object v, Charset cs ) throws SQLException {
        if( v instanceof byte[] ) {
            return (byte[])v;
        }
        if( v instanceof Blob ) {
            return ( (Blob)v ).getBytes( 1, (int)( (Blob)v ).length() );
        }
        if( v instanceof Clob ) {
            return ( (Clob)v ).getSubString( 1, (int)( (Clob)v ).length() ).getBytes( cs );
        }
        return v.toString().getBytes( cs );
    }

    /** Writes one value in the row format of the column; null as the type's NULL. */
    static void writeValue( Buf out, Col c, Object v, Charset cs, int textSize ) throws SQLException {
        if( v == null ) {
            switch( c.type ) {
                case 175:
                case 225:
                    out.i32( 0 );
                    return;
                default:
                    out.b( 0 ); // length 0 (text and image: no text pointer)
                    return;
            }
        }
        switch( c.type ) {
            case 34:
            case 35: {
                byte[] b = toBytes( v, cs );
                if( b.length > textSize ) {
                    b = java.util.Arrays.copyOf( b, textSize );
                }
                if( b.length == 0 ) {
                    b = c.type == 35 ? new byte[] { ' ' } : new byte[1];
                }
                // The text pointer and timestamp are all zero bytes in this stub, unlike the
                // server, whose text pointer refers to the stored value.
                out.b( 16 ).bytes( new byte[16] ).bytes( new byte[8] ).i32( b.length ).bytes( b );
                return;
            }
            case 37:
            case 39:
            case 45:
            case 47: {
                byte[] b = toBytes( v, cs );
                if( b.length > 255 ) {
                    b = java.util.Arrays.copyOf( b, 255 );
                }
                if( b.length == 0 ) { // an empty value is a single blank or zero byte
                    b = c.type == 39 || c.type == 47 ? new byte[] { ' ' } : new byte[1];
                }
                out.str1( b );
                return;
            }
            case 175:
            case 225: {
                byte[] b = toBytes( v, cs );
                if( b.length == 0 ) {
                    b = c.type == 175 ? new byte[] { ' ' } : new byte[1];
                }
                out.i32( b.length ).bytes( b );
                return;
            }
            case 38:
            case 48:
            case 52:
            case 56: {
                long n = v instanceof Boolean ? ( ( (Boolean)v ) ? 1 : 0 ) : toDecimal( v ).longValue();
                int len = c.type == 38 ? c.maxLen : c.type == 48 ? 1 : c.type == 52 ? 2 : 4;
                if( c.type == 38 ) {
                    out.b( len );
                }
                for( int k = 0; k < len; k++ ) {
                    out.b( (int)( n >> ( 8 * k ) ) );
                }
                return;
            }
            case 50:
            case 104: {
                boolean b = v instanceof Boolean ? (Boolean)v : toDecimal( v ).signum() != 0;
                if( c.type == 104 ) {
                    out.b( 1 );
                }
                out.b( b ? 1 : 0 );
                return;
            }
            case 59:
            case 62:
            case 109: {
                double d = v instanceof Number ? ( (Number)v ).doubleValue() : Double.parseDouble( v.toString() );
                int len = c.type == 59 ? 4 : c.type == 62 ? 8 : c.maxLen;
                if( c.type == 109 ) {
                    out.b( len );
                }
                if( len == 4 ) {
                    out.i32( Float.floatToIntBits( (float)d ) );
                } else {
                    long bits = Double.doubleToLongBits( d );
                    out.i32( (int)bits ).i32( (int)( bits >> 32 ) );
                }
                return;
            }
            case 60:
            case 122:
            case 110: {
                long m = toDecimal( v ).setScale( 4, RoundingMode.HALF_UP ).unscaledValue().longValue();
                int len = c.type == 60 ? 8 : c.type == 122 ? 4 : c.maxLen;
                if( c.type == 110 ) {
                    out.b( len );
                }
                if( len == 4 ) {
                    out.i32( (int)m );
                } else {
                    out.i32( (int)( m >> 32 ) ).i32( (int)m );
                }
                return;
            }
            case 106:
            case 108: {
                BigDecimal d = toDecimal( v ).setScale( c.scale, RoundingMode.HALF_UP );
                byte[] mag = d.unscaledValue().abs().toByteArray();
                out.b( mag.length + 1 ).b( d.signum() < 0 ? 1 : 0 ).bytes( mag );
                return;
            }
            case 58:
            case 61:
            case 111: {
                LocalDateTime t = toLocalDateTime( v );
                int days = (int)ChronoUnit.DAYS.between( BASE_DATE, t.toLocalDate() );
                int len = c.type == 58 ? 4 : c.type == 61 ? 8 : c.maxLen;
                if( c.type == 111 ) {
                    out.b( len );
                }
                if( len == 4 ) {
                    out.s16( days ).s16( t.getHour() * 60 + t.getMinute() );
                } else {
                    int fraction = Math.min( ( t.getNano() / 1000000 * 3 + 5 ) / 10, 299 );
                    out.i32( days ).i32( t.toLocalTime().toSecondOfDay() * 300 + fraction );
                }
                return;
            }
            default:
                throw new SQLException( "type " + c.type + " not written" );
        }
    }

    /** The ROWFMT token (0xEE) for the columns. */
    static void rowFormat( Reply r, List<Col> cols ) {
        Buf body = new Buf().s16( cols.size() );
        for( Col c : cols ) {
            body.str1( c.name.getBytes( StandardCharsets.ISO_8859_1 ) );
            c.writeInfo( body );
            body.b( 0 ); // locale
        }
        r.add16( 0xEE, body );
    }

    // ---------------------------------------------------------------- request parameters

    /** A parameter of a request: name, output flag, format and value. */
    static final class Param {
        String name;

        boolean output;

        Col format;

        Object value;
    }

    /** Reads the parameter formats (0xEC) at pos, then 0xD7 and the values. Returns the end. */
    static int readParams( byte[] m, int pos, List<Param> params, Charset cs ) throws SQLException {
        int len = u16( m, pos + 1 );
        int end = pos + 3 + len;
        int count = u16( m, pos + 3 );
        int p = pos + 5;
        for( int k = 0; k < count; k++ ) {
            Param prm = new Param();
            int nameLen = m[p++] & 0xFF;
            prm.name = new String( m, p, nameLen, cs );
            p += nameLen;
            int status = m[p++] & 0xFF;
            prm.output = ( status & 1 ) != 0;
            int userType = i32( m, p );
            p += 4;
            int type = m[p++] & 0xFF;
            Col c = new Col( type, userType, 0 );
            switch( type ) {
                case 37:
                case 38:
                case 39:
                case 45:
                case 47:
                case 104:
                case 109:
                case 110:
                case 111:
                    c.maxLen = m[p++] & 0xFF;
                    break;
                case 106:
                case 108:
                    c.maxLen = m[p++] & 0xFF;
                    c.precision = m[p++] & 0xFF;
                    c.scale = m[p++] & 0xFF;
                    break;
                case 175:
                case 225:
                case 34:
                case 35:
                    c.maxLen = i32( m, p );
                    p += 4;
                    break;
                case 48:
                case 50:
                    c.maxLen = 1;
                    break;
                case 52:
                    c.maxLen = 2;
                    break;
                case 56:
                case 58:
                case 59:
                case 122:
                    c.maxLen = 4;
                    break;
                case 60:
                case 61:
                case 62:
                    c.maxLen = 8;
                    break;
                default:
                    throw new SQLException( "Unsupported parameter type " + type, "HY004" );
            }
            p++; // locale
            prm.format = c;
            params.add( prm );
        }
        p = end;
        if( count > 0 || ( p < m.length && ( m[p] & 0xFF ) == 0xD7 ) ) {
            if( ( m[p++] & 0xFF ) != 0xD7 ) {
                throw new SQLException( "expected token 0xD7", "08S01" );
            }
            int[] at = { p };
            for( Param prm : params ) {
                prm.value = readParamValue( m, at, prm.format, cs );
            }
            p = at[0];
        }
        return p;
    }

    static Object readParamValue( byte[] m, int[] at, Col c, Charset cs ) {
        int p = at[0];
        int len;
        switch( c.type ) {
            case 175:
            case 225:
                len = i32( m, p );
                p += 4;
                break;
            case 48:
            case 50:
            case 52:
            case 56:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 122:
                len = c.maxLen;
                break;
            default:
                len = m[p++] & 0xFF;
                break;
        }
        at[0] = p + len;
        if( len == 0 ) {
            return null;
        }
        switch( c.type ) {
            case 39:
            case 47:
            case 175:
            case 35:
                return new String( m, p, len, cs );
            case 37:
            case 45:
            case 225:
            case 34:
                return java.util.Arrays.copyOfRange( m, p, p + len );
            case 38:
            case 48:
            case 52:
            case 56: {
                long v = 0;
                for( int k = len - 1; k >= 0; k-- ) {
                    v = ( v << 8 ) | ( m[p + k] & 0xFF );
                }
                if( len < 8 && c.type != 48 && !( c.type == 38 && len == 1 ) ) {
                    v = ( v << ( 64 - 8 * len ) ) >> ( 64 - 8 * len ); // sign
                }
                return len == 8 ? (Object)Long.valueOf( v ) : (Object)Integer.valueOf( (int)v );
            }
            case 50:
            case 104:
                return m[p] != 0;
            case 59:
            case 62:
            case 109:
                if( len == 4 ) {
                    return Float.intBitsToFloat( i32( m, p ) );
                }
                return Double.longBitsToDouble( ( i32( m, p ) & 0xFFFFFFFFL ) | ( (long)i32( m, p + 4 ) << 32 ) );
            case 106:
            case 108: {
                BigInteger mag = new BigInteger( 1, java.util.Arrays.copyOfRange( m, p + 1, p + len ) );
                return new BigDecimal( m[p] != 0 ? mag.negate() : mag, c.scale );
            }
            case 60:
            case 110:
            case 122:
                if( len == 4 ) {
                    return BigDecimal.valueOf( i32( m, p ), 4 );
                }
                return BigDecimal.valueOf( ( (long)i32( m, p ) << 32 ) | ( i32( m, p + 4 ) & 0xFFFFFFFFL ), 4 );
            case 58:
            case 61:
            case 111: {
                LocalDateTime t;
                if( len == 4 ) {
                    t = BASE_DATE.plusDays( u16( m, p ) ).atStartOfDay().plusMinutes( u16( m, p + 2 ) );
                } else {
                    int ticks = i32( m, p + 4 );
                    t = BASE_DATE.plusDays( i32( m, p ) ).atStartOfDay().plusSeconds( ticks / 300 )
                            .plusNanos( ( ticks % 300 ) * 10 / 3 * 1000000L );
                }
                return Timestamp.valueOf( t );
            }
            default:
                return null;
        }
    }

    /** Writes output parameters (0xEC then 0xD7 and the values) in the formats the client gave. */
    static void writeParams( Reply r, List<Param> outs, Charset cs ) throws SQLException {
        Buf fmt = new Buf().s16( outs.size() );
        Buf values = new Buf().b( 0xD7 );
        for( Param prm : outs ) {
            Col c = prm.format;
            if( c.type == 104 || c.type == 50 ) {
                c = new Col( 104, 16, 1 );
            } else if( c.type == 48 || c.type == 52 || c.type == 56 ) {
                c = new Col( 38, 13, c.maxLen );
            } else if( c.type == 59 || c.type == 62 ) {
                c = new Col( 109, 14, c.maxLen );
            } else if( c.type == 58 || c.type == 61 ) {
                c = new Col( 111, 15, c.maxLen );
            } else if( c.type == 60 || c.type == 122 ) {
                c = new Col( 110, 17, c.maxLen );
            } else if( c.type == 39 || c.type == 37 ) {
                c = new Col( c.type, c.userType, 255 );
            } else if( c.type == 106 || c.type == 108 ) {
                Col d = new Col( c.type, c.userType, decimalLength( 38 ) );
                d.precision = 38;
                d.scale = prm.value instanceof BigDecimal ? Math.max( ( (BigDecimal)prm.value ).scale(), c.scale ) : c.scale;
                c = d;
            }
            c.status = 0x20;
            fmt.str1( prm.name.getBytes( cs ) );
            c.writeInfo( fmt );
            fmt.b( 0 );
            writeValue( values, c, prm.value, cs, Integer.MAX_VALUE );
        }
        r.add16( 0xEC, fmt );
        r.add( values.toByteArray() );
    }

    static int u16( byte[] m, int p ) {
        return ( m[p] & 0xFF ) | ( ( m[p + 1] & 0xFF ) << 8 );
    }

    static int i32( byte[] m, int p ) {
        return u16( m, p ) | ( u16( m, p + 2 ) << 16 );
    }

    // ---------------------------------------------------------------- text helpers

    static final String TRAN = "(?:TRAN|TRANSACTION|WORK)";

    static final Pattern IF_TRANCOUNT = Pattern.compile( "IF\\s+@@TRANCOUNT\\s*>\\s*0\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern TRAN_CMD = Pattern.compile( "(?:COMMIT|ROLLBACK)(?:\\s+" + TRAN + ")?\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern BEGIN_TRAN = Pattern.compile( "BEGIN\\s+" + TRAN + "(?:\\s+(?!(?:BEGIN|COMMIT|ROLLBACK|SAVE|SET|IF|USE)\\b)\\w+)?\\s*",
            Pattern.CASE_INSENSITIVE );

    static final Pattern COMMIT_TRAN = Pattern.compile( "COMMIT(?:\\s+" + TRAN + ")?(?:\\s+(?!(?:BEGIN|COMMIT|ROLLBACK|SAVE|SET|IF|USE)\\b)\\w+)?\\s*",
            Pattern.CASE_INSENSITIVE );

    static final Pattern ROLLBACK_TRAN = Pattern.compile( "ROLLBACK(?:\\s+" + TRAN + ")?(?:\\s+(\\w+))?\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern SAVE_TRAN = Pattern.compile( "SAVE\\s+" + TRAN + "\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern SET_OPTION = Pattern.compile(
        "SET\\s+(CHAINED|TRANSACTION\\s+ISOLATION\\s+LEVEL|QUOTED_IDENTIFIER|TEXTSIZE|ROWCOUNT|NOCOUNT|CLOSE\\s+ON\\s+ENDTRAN)\\s+"
                + "(READ\\s+UNCOMMITTED|READ\\s+COMMITTED|REPEATABLE\\s+READ|SERIALIZABLE|ON|OFF|\\d+)\\s*",
        Pattern.CASE_INSENSITIVE );

    static final Pattern USE = Pattern.compile( "USE\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern PRINT = Pattern.compile( "PRINT\\s+('(?:[^']|'')*'|\\S+)\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern RAISERROR = Pattern.compile( "RAISERROR\\s+(\\d+)\\s*,?\\s*('(?:[^']|'')*')\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern EXEC = Pattern.compile( "EXEC(?:UTE)?\\s+(?:@\\w+\\s*=\\s*)?", Pattern.CASE_INSENSITIVE );

    static final Pattern PROC_NAME = Pattern.compile( "([\\w$#.]+)\\s*", Pattern.CASE_INSENSITIVE );

    static final Pattern NAMED_ARG = Pattern.compile( "(@\\w+)\\s*=(?!=)", Pattern.CASE_INSENSITIVE );

    static final Pattern OUTPUT = Pattern.compile( "\\s+OUT(?:PUT)?\\s*$", Pattern.CASE_INSENSITIVE );

    static final Pattern DML = Pattern.compile( "\\s*(INSERT|UPDATE|DELETE|MERGE)\\b", Pattern.CASE_INSENSITIVE );

    static final Pattern GLOBALS = Pattern.compile(
        "(@@\\w+|db_name\\s*\\(\\s*\\)|user_name\\s*\\(\\s*\\)|suser_name\\s*\\(\\s*\\))", Pattern.CASE_INSENSITIVE );

    static boolean isKeyword( String word ) {
        return word.matches( "(?i)BEGIN|COMMIT|ROLLBACK|SAVE|SET|IF|USE|SELECT|INSERT|UPDATE|DELETE" );
    }

    static String quote( String s ) {
        return "'" + s.replace( "'", "''" ) + "'";
    }

    static Param find( List<Param> params, String name ) {
        for( Param prm : params ) {
            if( prm.name.equalsIgnoreCase( name ) ) {
                return prm;
            }
        }
        return null;
    }

    /** Splits at sep outside quotes, brackets and parentheses. */
    static List<String> splitTopLevel( String s, char sep ) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for( int k = 0; k < s.length(); k++ ) {
            char c = s.charAt( k );
            if( c == '\'' || c == '"' || c == '[' ) {
                int e = s.indexOf( c == '[' ? ']' : c, k + 1 );
                k = e < 0 ? s.length() - 1 : e;
            } else if( c == '-' && k + 1 < s.length() && s.charAt( k + 1 ) == '-' ) {
                int e = s.indexOf( '\n', k );
                k = e < 0 ? s.length() - 1 : e;
            } else if( c == '(' ) {
                depth++;
            } else if( c == ')' ) {
                depth--;
            } else if( c == sep && depth == 0 ) {
                parts.add( s.substring( start, k ) );
                start = k + 1;
            }
        }
        parts.add( s.substring( start ) );
        return parts;
    }

    static List<String> splitStatements( String text ) {
        List<String> parts = new ArrayList<String>();
        for( String s : splitTopLevel( text, ';' ) ) {
            if( s.trim().length() > 0 ) {
                parts.add( s );
            }
        }
        return parts;
    }

    /** The server's error number for an H2 error, where the client maps that number. */
    static int sybaseNumber( SQLException e ) {
        switch( e.getErrorCode() ) {
            case 42101:
            case 42102:
            case 42103:
            case 42104:
                return 208;
            case 42122:
                return 207;
            case 23505:
                return 2601;
            case 23502:
                return 515;
            case 23503:
            case 23506:
                return 547;
            case 22012:
                return 3607;
            case 22001:
                return 8152;
            case 42000:
            case 42001:
                return 102;
            default:
                // H2 error codes with no mapping above go out as the server error number
                // unchanged, or as 99999 when not positive. They are H2's numbers, not ones the
                // server would send.
                return e.getErrorCode() > 0 ? e.getErrorCode() : 99999;
        }
    }
}
