// Stand-in for the TDS 5.0 database server, for this project's tests only: see TdsStubServer.
package tdsstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;

import static tdsstub.Tds.*;
import static tdsstub.TdsStubServer.*;


/**
 * One client connection of the stand-in server (TdsStubServer): it reads the client's packets,
 * answers attention at once, and runs the requests in order on its own H2 connection, or on the H2
 * connection of the XA transaction branch it is attached to.
 */
final class Session {
    final TdsStubServer server;

    final Socket socket;

    final InputStream in;

    final OutputStream out;

    final BlockingQueue<byte[][]> queue = new LinkedBlockingQueue<byte[][]>();

    final Object lock = new Object();

    Connection own;

    Branch branch;

    String login = "";

    String database = "master";

    Charset cs = StandardCharsets.ISO_8859_1;

    int trancount;

    boolean chained;

    boolean noCount;

    int textSize = Integer.MAX_VALUE;

    /** the packet size of the login, 512 by default */
    int packetSize = 512;

    int rowCount;

    int lastRowCount;

    int lastError;

    int isolation = 1;

    boolean busy;

    boolean attention;

    volatile Statement running;

    final Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();

    final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();

    int nextCursorId = 1;

    Session( TdsStubServer server, Socket socket ) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    Connection conn() {
        return branch != null ? branch.conn : own;
    }

    void close() {
        closeQuietly( socket );
    }

    /** Reads messages; answers attention at once, queues the rest for the worker. */
    void readLoop() {
        Thread worker = new Thread( this::workLoop, "tds-stub-worker" );
        worker.setDaemon( true );
        worker.start();
        try {
            DataInputStream din = new DataInputStream( in );
            byte[] header = new byte[8];
            while( true ) {
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                int type;
                while( true ) {
                    din.readFully( header );
                    type = header[0];
                    int len = ( ( header[2] & 0xFF ) << 8 ) | ( header[3] & 0xFF );
                    byte[] payload = new byte[Math.max( len - 8, 0 )];
                    din.readFully( payload );
                    msg.write( payload );
                    if( header[1] == 1 || type == 6 ) {
                        break;
                    }
                }
                if( type == 6 ) {
                    synchronized( lock ) {
                        if( busy ) {
                            attention = true;
                            Statement st = running;
                            if( st != null ) {
                                try {
                                    st.cancel();
                                } catch( SQLException e ) {
                                    // finished already
                                }
                            }
                        } else {
                            writeAttentionAck();
                        }
                    }
                    continue;
                }
                synchronized( lock ) {
                    busy = true; // from its arrival on, so an attention sent after it cancels this request
                }
                queue.put( new byte[][] { { (byte)type }, msg.toByteArray() } );
            }
        } catch( Exception e ) {
            // the client went away
        } finally {
            queue.add( new byte[][] { { 0 } } );
        }
    }

    void writeAttentionAck() {
        try {
            out.write( new byte[] { 4, 1, 0, 17, 0, 0, 0, 0, (byte)0xFD, 0x20, 0, 0, 0, 0, 0, 0, 0 } );
            out.flush();
        } catch( IOException e ) {
            // the client went away
        }
    }

    void workLoop() {
        try {
            while( true ) {
                byte[][] msg = queue.take();
                if( msg[0][0] == 0 ) {
                    break;
                }
                boolean cancelled;
                synchronized( lock ) {
                    cancelled = attention; // the attention came while the request waited: it is not run
                }
                Reply r = new Reply();
                try {
                    if( !cancelled ) {
                        handle( msg[0][0], msg[1], r );
                    }
                } catch( SQLException e ) {
                    error( r, e );
                } catch( RuntimeException e ) {
                    error( r, new SQLException( String.valueOf( e ), "HY000", 99999 ) );
                }
                synchronized( lock ) {
                    busy = false;
                    if( attention ) {
                        attention = false;
                        writeAttentionAck();
                    } else {
                        send( r );
                    }
                }
            }
        } catch( InterruptedException | IOException e ) {
            // ends the session
        } finally {
            cursors.clear();
            synchronized( server.branches ) {
                if( branch != null ) {
                    branch.attached = null;
                }
            }
            closeQuietly( own );
            closeQuietly( socket );
            synchronized( server.sessions ) {
                server.sessions.remove( this );
            }
        }
    }

    /**
     * Sends the tokens in reply packets of type 4 and the packet size of the login; a token may be
     * split across packets.
     */
    void send( Reply r ) throws IOException {
        if( r.tokens.isEmpty() ) {
            r.done( 0, 0 );
        }
        int max = packetSize - 8;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Buf packet = new Buf();
        for( byte[] t : r.tokens ) {
            for( int off = 0; off < t.length; ) {
                int n = Math.min( t.length - off, max - packet.size() );
                packet.write( t, off, n );
                off += n;
                if( packet.size() == max ) {
                    packet( all, packet, false );
                    packet = new Buf();
                }
            }
        }
        packet( all, packet, true );
        out.write( all.toByteArray() );
        out.flush();
    }

    static void packet( ByteArrayOutputStream all, Buf data, boolean last ) {
        if( data.size() == 0 && !last ) {
            return;
        }
        int len = data.size() + 8;
        all.write( new byte[] { 4, (byte)( last ? 1 : 0 ), (byte)( len >> 8 ), (byte)len, 0, 0, 0, 0 }, 0, 8 );
        all.write( data.toByteArray(), 0, data.size() );
    }

    /** Adds an EED error token and a DONE with the error bit. */
    void error( Reply r, SQLException e ) {
        lastError = sybaseNumber( e );
        eed( r, lastError, 16, e.getSQLState() != null ? e.getSQLState() : "HY000", String.valueOf( e.getMessage() ) );
        r.done( 2, 0 );
    }

    void eed( Reply r, int number, int severity, String sqlState, String msg ) {
        byte[] m = msg.getBytes( cs );
        if( m.length > 30000 ) {
            m = java.util.Arrays.copyOf( m, 30000 );
        }
        Buf b = new Buf().i32( number ).b( 1 ).b( severity );
        b.str1( sqlState.getBytes( StandardCharsets.ISO_8859_1 ) ).b( 0 ).s16( 0 );
        b.s16( m.length ).bytes( m );
        b.str1( new byte[0] ).str1( new byte[0] ).s16( 1 ); // server, procedure, line
        r.add16( 0xE5, b );
    }

    void handle( int type, byte[] m, Reply r ) throws SQLException {
        switch( type ) {
            case 2:
                login( m, r );
                return;
            case 1:
                batch( new String( m, cs ), null, r );
                return;
            case 15:
                tokens( m, r );
                return;
            default:
                throw new SQLException( "Unsupported packet type " + type, "08S01" );
        }
    }

    // ------------------------------------------------------------ login

    String field( byte[] m, int off, int lenAt ) {
        int len = Math.min( m[lenAt] & 0xFF, lenAt - off );
        return new String( m, off, len, StandardCharsets.ISO_8859_1 );
    }

    void login( byte[] m, Reply r ) throws SQLException {
        login = field( m, 31, 61 );
        String pw = field( m, 62, 92 );
        String db = field( m, 171, 201 );
        String charset = m.length > 555 ? field( m, 525, 555 ) : "";
        String size = m.length > 563 ? field( m, 557, 563 ) : "";
        packetSize = size.matches( "\\d+" ) ? Math.max( 512, Math.min( Integer.parseInt( size ), 65535 ) ) : 512;
        cs = charsetFor( charset );
        boolean ok = server.user == null || ( server.user.equals( login ) && server.password.equals( pw ) );
        byte[] name = "Adaptive Server Enterprise".getBytes( StandardCharsets.ISO_8859_1 );
        Buf ack = new Buf().b( ok ? 5 : 6 ).b( 5 ).b( 0 ).b( 0 ).b( 0 ).str1( name );
        ack.b( server.majorVersion ).b( 0 ).b( 0 ).b( 0 );
        r.add16( 0xAD, ack );
        if( !ok ) {
            eed( r, 4002, 14, "28000", "Login failed." );
            r.done( 2, 0 );
            return;
        }
        own = DriverManager.getConnection( server.h2Url );
        // capabilities: the client's request mask without large parameters (55, 57)
        byte[] mask = new byte[8];
        if( m.length >= 568 + 23 && ( m[568] & 0xFF ) == 0xE2 ) {
            System.arraycopy( m, 568 + 5, mask, 0, 8 );
        }
        mask[1] &= ~0x80;
        mask[0] &= ~0x02;
        Buf cap = new Buf().b( 1 ).b( 8 ).bytes( mask ).b( 2 ).b( 8 ).bytes( new byte[8] );
        r.add16( 0xE2, cap );
        if( db.length() > 0 ) {
            try {
                use( db, r );
            } catch( SQLException e ) {
                // the default database stays
            }
        } else {
            envChange( r, 1, database, "" );
        }
        r.done( 0, 0 );
    }

    Charset charsetFor( String name ) {
        if( name.isEmpty() || name.equalsIgnoreCase( "iso_1" ) ) {
            return StandardCharsets.ISO_8859_1;
        }
        if( name.equalsIgnoreCase( "utf8" ) ) {
            return StandardCharsets.UTF_8;
        }
        try {
            return Charset.forName( name );
        } catch( RuntimeException e ) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    void envChange( Reply r, int type, String value, String old ) {
        Buf b = new Buf().b( type ).str1( value.getBytes( cs ) ).str1( old.getBytes( cs ) );
        r.add16( 0xE3, b );
    }

    /** use db: the database "master" is H2's schema PUBLIC, any other an H2 schema of that name. */
    void use( String db, Reply r ) throws SQLException {
        String schema = db.equalsIgnoreCase( "master" ) ? "PUBLIC" : null;
        if( schema == null ) {
            try( PreparedStatement ps = own.prepareStatement(
                "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE UPPER(SCHEMA_NAME) = UPPER(?)" ) ) {
                ps.setString( 1, db );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ) {
                    schema = rs.getString( 1 );
                }
            }
        }
        if( schema == null ) {
            throw new SQLException( "Attempt to locate entry in sysdatabases for database '" + db + "' by name failed - no entry found under that name.",
                    "08004", 911 );
        }
        try( Statement st = conn().createStatement() ) {
            st.execute( "SET SCHEMA \"" + schema + "\"" );
            st.execute( "SET SCHEMA_SEARCH_PATH \"" + schema + "\", \"PUBLIC\"" );
        }
        String old = database;
        database = db;
        envChange( r, 1, db, old );
    }

    // ------------------------------------------------------------ token stream requests

    void tokens( byte[] m, Reply r ) throws SQLException {
        int p = 0;
        int token = m[p] & 0xFF;
        switch( token ) {
            case 0x21: { // language with parameters
                int len = i32( m, 1 );
                String text = new String( m, 6, len - 1, cs );
                p = 5 + len;
                List<Param> params = new ArrayList<Param>();
                if( p < m.length && ( m[p] & 0xFF ) == 0xEC ) {
                    readParams( m, p, params, cs );
                }
                batch( text, params, r );
                return;
            }
            case 0xE6: { // RPC
                int len = u16( m, 1 );
                int nameLen = m[3] & 0xFF;
                String name = new String( m, 4, nameLen, cs );
                p = 3 + len;
                List<Param> params = new ArrayList<Param>();
                if( p < m.length && ( m[p] & 0xFF ) == 0xEC ) {
                    readParams( m, p, params, cs );
                }
                call( name, params, r );
                return;
            }
            default:
                cursorRequest( m, r );
                return;
        }
    }

    // ------------------------------------------------------------ batches of SQL text

    /** Runs a batch: statements separated by ';', each led by any connection commands. */
    void batch( String text, List<Param> params, Reply r ) throws SQLException {
        for( String stmt : splitStatements( text ) ) {
            if( !statement( stmt.trim(), params, r ) || r.error ) {
                break;
            }
        }
        if( r.tokens.isEmpty() || r.lastDone == null ) {
            r.done( 0, 0 );
        }
    }

    /** Runs one statement; returns false after an error. */
    boolean statement( String s, List<Param> params, Reply r ) {
        try {
            while( s.length() > 0 ) {
                int used = command( s, r );
                if( used < 0 ) {
                    break;
                }
                s = s.substring( used ).trim();
            }
            if( s.length() > 0 ) {
                Matcher exec = EXEC.matcher( s );
                if( exec.lookingAt() ) {
                    execText( s.substring( exec.end() ), params, r );
                } else {
                    sql( s, params, r );
                }
            }
            return true;
        } catch( SQLException e ) {
            error( r, e );
            return false;
        }
    }

    /** Runs a leading connection command of s and returns its length, or -1 if s starts otherwise. */
    int command( String s, Reply r ) throws SQLException {
        Matcher m;
        if( ( m = IF_TRANCOUNT.matcher( s ) ).lookingAt() ) {
            String rest = s.substring( m.end() );
            if( trancount > 0 ) {
                int used = command( rest, r );
                return used < 0 ? -1 : m.end() + used;
            }
            Matcher skip = TRAN_CMD.matcher( rest );
            return skip.lookingAt() ? m.end() + skip.end() : -1;
        }
        if( ( m = BEGIN_TRAN.matcher( s ) ).lookingAt() ) {
            if( trancount++ == 0 ) {
                own.setAutoCommit( false );
            }
            r.done( 0, 0 );
            return m.end();
        }
        if( ( m = COMMIT_TRAN.matcher( s ) ).lookingAt() ) {
            if( trancount == 0 ) {
                if( !chained ) {
                    throw new SQLException( "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.", "25000", 3902 );
                }
            } else if( --trancount == 0 ) {
                endTransaction( true );
            }
            r.done( 0, 0 );
            return m.end();
        }
        if( ( m = ROLLBACK_TRAN.matcher( s ) ).lookingAt() ) {
            String name = m.group( 1 );
            if( name != null && !isKeyword( name ) ) {
                Savepoint sp = savepoints.get( name.toLowerCase( Locale.ROOT ) );
                if( sp == null ) {
                    throw new SQLException( "No savepoint or transaction named '" + name + "'.", "25000", 6401 );
                }
                own.rollback( sp );
                r.done( 0, 0 );
                return m.end();
            }
            if( trancount == 0 && !chained ) {
                throw new SQLException( "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.", "25000", 3903 );
            }
            trancount = 0;
            endTransaction( false );
            r.done( 0, 0 );
            return name != null ? m.start( 1 ) : m.end();
        }
        if( ( m = SAVE_TRAN.matcher( s ) ).lookingAt() ) {
            if( trancount == 0 ) {
                throw new SQLException( "SAVE TRANSACTION can only be used inside a transaction.", "25000", 628 );
            }
            savepoints.put( m.group( 1 ).toLowerCase( Locale.ROOT ), own.setSavepoint( m.group( 1 ) ) );
            r.done( 0, 0 );
            return m.end();
        }
        if( ( m = SET_OPTION.matcher( s ) ).lookingAt() ) {
            String option = m.group( 1 ).toLowerCase( Locale.ROOT ).replaceAll( "\\s+", " " );
            String value = m.group( 2 ).toLowerCase( Locale.ROOT ).replaceAll( "\\s+", " " );
            setOption( option, value );
            r.done( 0, 0 );
            return m.end();
        }
        if( ( m = USE.matcher( s ) ).lookingAt() ) {
            use( m.group( 1 ), r );
            r.done( 0, 0 );
            return m.end();
        }
        if( ( m = PRINT.matcher( s ) ).lookingAt() ) {
            eed( r, 0, 0, "01000", evaluate( m.group( 1 ) ).toString() );
            r.done( 0, 0 );
            return m.end();
        }
        if( ( m = RAISERROR.matcher( s ) ).lookingAt() ) {
            throw new SQLException( evaluate( m.group( 2 ) ).toString(), "HY000", Integer.parseInt( m.group( 1 ) ) );
        }
        return -1;
    }

    void setOption( String option, String value ) throws SQLException {
        boolean on = value.equals( "on" );
        switch( option ) {
            case "chained":
                if( trancount > 0 && on != chained ) {
                    throw new SQLException( "SET CHAINED command not allowed within multi-statement transaction.", "25000", 226 );
                }
                chained = on;
                break;
            case "transaction isolation level":
                int level = value.startsWith( "read u" ) || value.equals( "0" ) ? Connection.TRANSACTION_READ_UNCOMMITTED
                        : value.startsWith( "read c" ) || value.equals( "1" ) ? Connection.TRANSACTION_READ_COMMITTED
                                : value.startsWith( "rep" ) || value.equals( "2" ) ? Connection.TRANSACTION_REPEATABLE_READ
                                        : Connection.TRANSACTION_SERIALIZABLE;
                own.setTransactionIsolation( level );
                isolation = level == 1 ? 0 : level == 2 ? 1 : level == 4 ? 2 : 3;
                break;
            case "textsize":
                textSize = Integer.parseInt( value ) == 0 ? 32768 : Integer.parseInt( value );
                break;
            case "rowcount":
                rowCount = Integer.parseInt( value );
                break;
            case "nocount":
                noCount = on;
                break;
            default: // quoted_identifier, close on endtran: H2 behaves as with ON
                break;
        }
    }

    void endTransaction( boolean commit ) throws SQLException {
        if( commit ) {
            own.commit();
        } else {
            own.rollback();
        }
        savepoints.clear();
        own.setAutoCommit( true );
    }

    /** In chained mode a statement begins a transaction. */
    void chainedBegin() throws SQLException {
        if( chained && trancount == 0 && branch == null ) {
            own.setAutoCommit( false );
            trancount = 1;
        }
    }

    Object evaluate( String expr ) throws SQLException {
        try( Statement st = conn().createStatement(); ResultSet rs = st.executeQuery( "SELECT " + translate( expr ) ) ) {
            rs.next();
            return rs.getObject( 1 );
        }
    }

    /** Replaces the server's global variables and functions H2 lacks. */
    String translate( String sql ) {
        StringBuilder out = new StringBuilder( sql.length() );
        int n = sql.length();
        for( int k = 0; k < n; k++ ) {
            char c = sql.charAt( k );
            if( c == '\'' || c == '"' ) {
                int e = sql.indexOf( c, k + 1 );
                while( e >= 0 && e + 1 < n && sql.charAt( e + 1 ) == c ) {
                    e = sql.indexOf( c, e + 2 );
                }
                e = e < 0 ? n - 1 : e;
                out.append( sql, k, e + 1 );
                k = e;
                continue;
            }
            Matcher m = GLOBALS.matcher( sql ).region( k, n );
            if( ( c == '@' || Character.isLetter( c ) ) && ( k == 0 || !Character.isLetterOrDigit( sql.charAt( k - 1 ) ) )
                    && m.lookingAt() ) {
                out.append( global( m.group( 1 ).toLowerCase( Locale.ROOT ).replaceAll( "\\s", "" ) ) );
                k = m.end() - 1;
                continue;
            }
            out.append( c );
        }
        return out.toString();
    }

    String global( String name ) {
        switch( name ) {
            case "@@trancount":
                return String.valueOf( trancount );
            case "@@rowcount":
                return String.valueOf( lastRowCount );
            case "@@error":
                return String.valueOf( lastError );
            case "@@isolation":
                return String.valueOf( isolation );
            case "@@textsize":
                return String.valueOf( textSize );
            case "@@tranchained":
                return chained ? "1" : "0";
            case "@@spid":
                return String.valueOf( socket.getPort() );
            case "@@servername":
                return "'TDSSTUB'";
            case "@@version":
                return "'Adaptive Server Enterprise/" + server.majorVersion + ".0 (TDS stand-in over H2)'";
            case "@@identity":
                return "SCOPE_IDENTITY()";
            case "db_name()":
                return quote( database );
            default: // user_name(), suser_name()
                return quote( login );
        }
    }

    /** Runs one SQL statement in H2 and answers its result. */
    void sql( String sql, List<Param> params, Reply r ) throws SQLException {
        chainedBegin();
        List<Object> values = new ArrayList<Object>();
        String h2 = translate( params == null || params.isEmpty() ? sql : bind( sql, params, values ) );
        Statement st = values.isEmpty() ? conn().createStatement() : conn().prepareStatement( h2 );
        try {
            for( int k = 0; k < values.size(); k++ ) {
                ( (PreparedStatement)st ).setObject( k + 1, values.get( k ) );
            }
            if( rowCount > 0 ) {
                st.setMaxRows( rowCount );
            }
            running = st;
            boolean isResult = st instanceof PreparedStatement ? ( (PreparedStatement)st ).execute() : st.execute( h2 );
            warnings( st.getWarnings(), r );
            if( isResult ) {
                lastRowCount = results( st.getResultSet(), r );
            } else {
                int count = st.getUpdateCount();
                lastRowCount = Math.max( count, 0 );
                boolean dml = DML.matcher( sql ).lookingAt();
                if( branch != null && !sql.regionMatches( true, 0, "select", 0, 6 ) ) {
                    branch.modified = true;
                }
                r.done( dml && !noCount ? 0x10 : 0, dml ? count : 0 );
            }
            lastError = 0;
        } finally {
            running = null;
            closeQuietly( st );
        }
    }

    void warnings( SQLWarning w, Reply r ) {
        for( ; w != null; w = w.getNextWarning() ) {
            eed( r, Math.max( w.getErrorCode(), 1 ), 10, w.getSQLState() != null ? w.getSQLState() : "01000", w.getMessage() );
        }
    }

    /** ROWFMT, rows and DONE for a result set; returns the row count. */
    int results( ResultSet rs, Reply r ) throws SQLException {
        List<Col> cols = sendColumns( rs, r );
        int rows = 0;
        while( rs.next() ) {
            r.add( row( rs, cols ) );
            rows++;
        }
        rs.close();
        r.done( noCount ? 0 : 0x10, rows );
        return rows;
    }

    /** The column formats of a result set, sent as its ROWFMT. */
    List<Col> sendColumns( ResultSet rs, Reply r ) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Col> cols = new ArrayList<Col>();
        for( int i = 1; i <= md.getColumnCount(); i++ ) {
            cols.add( columnFor( md, i ) );
        }
        rowFormat( r, cols );
        return cols;
    }

    byte[] row( ResultSet rs, List<Col> cols ) throws SQLException {
        Buf row = new Buf().b( 0xD1 );
        for( int i = 0; i < cols.size(); i++ ) {
            writeValue( row, cols.get( i ), readValue( rs, i + 1, cols.get( i ) ), cs, textSize );
        }
        return row.toByteArray();
    }

    /** Replaces parameter names (or '?') outside quotes with '?' and collects their values in order. */
    String bind( String sql, List<Param> params, List<Object> values ) {
        StringBuilder out = new StringBuilder();
        int positional = 0;
        int n = sql.length();
        for( int k = 0; k < n; k++ ) {
            char c = sql.charAt( k );
            if( c == '\'' || c == '"' ) {
                int e = sql.indexOf( c, k + 1 );
                e = e < 0 ? n - 1 : e;
                out.append( sql, k, e + 1 );
                k = e;
            } else if( c == '@' && ( k + 1 < n && sql.charAt( k + 1 ) != '@' ) && ( k == 0 || sql.charAt( k - 1 ) != '@' ) ) {
                int e = k + 1;
                while( e < n && ( Character.isLetterOrDigit( sql.charAt( e ) ) || sql.charAt( e ) == '_' ) ) {
                    e++;
                }
                Param prm = find( params, sql.substring( k, e ) );
                if( prm == null && positional < params.size() && params.get( positional ).name.isEmpty() ) {
                    prm = params.get( positional++ ); // unnamed parameters stand in their order
                }
                if( prm != null ) {
                    out.append( '?' );
                    values.add( prm.value );
                    k = e - 1;
                } else {
                    out.append( c );
                }
            } else if( c == '?' && positional < params.size() ) {
                out.append( '?' );
                values.add( params.get( positional++ ).value );
            } else {
                out.append( c );
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------ server.procedures

    /** "exec[ute] [@status =] name args" as text. */
    void execText( String s, List<Param> params, Reply r ) throws SQLException {
        Matcher m = PROC_NAME.matcher( s );
        if( !m.lookingAt() ) {
            throw new SQLException( "Incorrect syntax near 'execute'.", "42000", 102 );
        }
        String name = m.group( 1 );
        List<Param> args = new ArrayList<Param>();
        for( String a : splitTopLevel( s.substring( m.end() ), ',' ) ) {
            a = a.trim();
            if( a.isEmpty() ) {
                continue;
            }
            Param arg = new Param();
            Matcher named = NAMED_ARG.matcher( a );
            if( named.lookingAt() ) {
                arg.name = named.group( 1 );
                a = a.substring( named.end() ).trim();
            }
            Matcher out = OUTPUT.matcher( a );
            if( out.find() ) {
                arg.output = true;
                a = a.substring( 0, out.start() ).trim();
            }
            Param bound = params != null && a.startsWith( "@" ) ? find( params, a ) : null;
            if( bound != null ) {
                arg.value = bound.value;
                arg.format = bound.format;
                arg.output |= bound.output;
            } else {
                arg.value = evaluate( a );
                arg.format = new Col( 39, 2, 255 );
            }
            if( arg.name == null ) {
                arg.name = "";
            }
            args.add( arg );
        }
        call( name, args, r );
    }

    /** Runs a procedure: built-in, defined by the tests, or an H2 function alias (CALL). */
    void call( String name, List<Param> args, Reply r ) throws SQLException {
        chainedBegin();
        String key = name.toLowerCase( Locale.ROOT );
        int dot = key.lastIndexOf( '.' );
        if( dot >= 0 ) {
            key = key.substring( dot + 1 );
        }
        int status;
        Object[] defined = server.procedures.get( key );
        if( key.endsWith( "sybdtmxact" ) ) {
            status = xact( key, args, r );
        } else if( key.equals( "sp_transactions" ) ) {
            status = transactions( r );
        } else if( key.startsWith( "sp_" ) && catalog( key, args, r ) ) {
            status = 0;
        } else if( defined != null ) {
            String[] names = (String[])defined[0];
            Object[] values = order( names, args );
            List<ResultSet> results = new ArrayList<ResultSet>();
            status = ( (Procedure)defined[1] ).call( conn(), values, results );
            for( ResultSet rs : results ) {
                results( rs, r );
            }
            for( int k = 0; k < names.length; k++ ) {
                Param prm = argFor( names, k, args );
                if( prm != null ) {
                    prm.value = values[k];
                }
            }
        } else {
            StringBuilder q = new StringBuilder( "CALL " ).append( name ).append( '(' );
            for( int k = 0; k < args.size(); k++ ) {
                q.append( k == 0 ? "?" : ", ?" );
            }
            status = 0;
            try( PreparedStatement ps = conn().prepareStatement( q.append( ')' ).toString() ) ) {
                for( int k = 0; k < args.size(); k++ ) {
                    ps.setObject( k + 1, args.get( k ).value );
                }
                running = ps;
                if( ps.execute() ) {
                    ResultSet rs = ps.getResultSet();
                    ResultSetMetaData md = rs.getMetaData();
                    int t = md.getColumnType( 1 );
                    if( md.getColumnCount() == 1 && ( t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT ) ) {
                        status = rs.next() ? rs.getInt( 1 ) : 0;
                    } else {
                        results( rs, r );
                    }
                }
            } finally {
                running = null;
            }
        }
        r.add( new Buf().b( 0x79 ).i32( status ).toByteArray() );
        List<Param> outs = new ArrayList<Param>();
        for( Param prm : args ) {
            if( prm.output ) {
                outs.add( prm );
            }
        }
        if( !outs.isEmpty() ) {
            writeParams( r, outs, cs );
        }
        r.done( 0, 0 );
    }

    /** The arguments in the declared order; named arguments go to their declared place. */
    Object[] order( String[] names, List<Param> args ) {
        Object[] values = new Object[names.length];
        for( int k = 0; k < names.length; k++ ) {
            Param prm = argFor( names, k, args );
            values[k] = prm != null ? prm.value : null;
        }
        return values;
    }

    Param argFor( String[] names, int k, List<Param> args ) {
        boolean named = false;
        for( Param prm : args ) {
            if( prm.name != null && prm.name.length() > 1 && prm.name.startsWith( "@" ) ) {
                named = true;
                if( prm.name.equalsIgnoreCase( names[k] ) ) {
                    return prm;
                }
            }
        }
        return !named && k < args.size() ? args.get( k ) : null;
    }

    // ------------------------------------------------------------ XA branch server.procedures

    int xact( String key, List<Param> args, Reply r ) throws SQLException {
        String[] names = { "@name", "@status", "@flags", "@mode" };
        Object[] v = order( names, args );
        String bkey = branchKey( v[0] );
        int status = v[1] == null ? 0 : ( (Number)v[1] ).intValue();
        int flags = v[2] == null ? 0 : ( (Number)v[2] ).intValue();
        synchronized( server.branches ) {
            Branch b = server.branches.get( bkey );
            if( key.equals( "$beginsybdtmxact" ) ) {
                if( b != null ) {
                    return -3; // XAER_DUPID
                }
                b = new Branch();
                b.name = String.valueOf( v[0] );
                b.conn = DriverManager.getConnection( server.h2Url );
                b.conn.setAutoCommit( false );
                server.branches.put( bkey, b );
                attach( b );
                return 0;
            }
            if( b == null ) {
                return -2; // XAER_NOTA
            }
            switch( key ) {
                case "$attachsybdtmxact": {
                    int state = b.state;
                    if( b.attached != null && b.attached != this ) {
                        return -6; // XAER_PROTO
                    }
                    if( status == 1 ) {
                        b.state = 1;
                    }
                    attach( b );
                    return state;
                }
                case "$detachsybdtmxact":
                case "$endsybdtmxact":
                    b.state = status;
                    detach( b );
                    return 0;
                case "$preparesybdtmxact":
                    detach( b );
                    if( !b.modified ) { // read-only: the branch is done
                        b.conn.rollback();
                        closeQuietly( b.conn );
                        server.branches.remove( bkey );
                        return -256;
                    }
                    b.state = 7;
                    return 0;
                case "$commitsybdtmxact":
                    if( ( flags & 32 ) == 0 && b.state != 7 ) {
                        return -6; // XAER_PROTO: two-phase commit of an unprepared branch
                    }
                    detach( b );
                    b.conn.commit();
                    closeQuietly( b.conn );
                    server.branches.remove( bkey );
                    return 0;
                case "$rollbacksybdtmxact":
                case "$forgetsybdtmxact":
                    detach( b );
                    b.conn.rollback();
                    closeQuietly( b.conn );
                    server.branches.remove( bkey );
                    return 0;
                default:
                    throw new SQLException( "Stored procedure '" + key + "' not found.", "42000", 2812 );
            }
        }
    }

    void attach( Branch b ) {
        if( branch != null && branch != b ) {
            branch.attached = null;
        }
        b.attached = this;
        branch = b;
    }

    void detach( Branch b ) {
        if( b.attached != null ) {
            b.attached.branch = null;
            b.attached = null;
        }
    }

    /** sp_transactions 'xa_recover': the prepared server.branches. */
    int transactions( Reply r ) throws SQLException {
        List<Col> cols = new ArrayList<Col>();
        for( String n : new String[] { "xactkey", "type", "state", "xactname" } ) {
            Col c = new Col( 39, 2, 255 );
            c.name = n;
            cols.add( c );
        }
        rowFormat( r, cols );
        int rows = 0;
        synchronized( server.branches ) {
            for( Map.Entry<String, Branch> e : server.branches.entrySet() ) {
                if( e.getValue().state == 7 ) {
                    Buf row = new Buf().b( 0xD1 );
                    for( Object v : new Object[] { e.getKey(), "External", "Prepared", e.getValue().name } ) {
                        writeValue( row, cols.get( 0 ), v, cs, textSize );
                    }
                    r.add( row.toByteArray() );
                    rows++;
                }
            }
        }
        r.done( 0x10, rows );
        return 0;
    }

    // ------------------------------------------------------------ catalog server.procedures

    /** Answers a catalog procedure from H2's INFORMATION_SCHEMA or metadata and the defined procedures; false if it is not one. */
    boolean catalog( String key, List<Param> args, Reply r ) throws SQLException {
        String sql;
        String[] names;
        switch( key ) {
            case "sp_tables":
                names = new String[] { "@table_name", "@table_owner", "@table_qualifier", "@table_type" };
                sql = "SELECT CAST(? AS VARCHAR(128)) AS table_qualifier, TABLE_SCHEMA AS table_owner, TABLE_NAME AS table_name,"
                        + " CASE WHEN TABLE_TYPE = 'BASE TABLE' THEN CASE WHEN TABLE_SCHEMA = 'INFORMATION_SCHEMA' THEN 'SYSTEM TABLE' ELSE 'TABLE' END ELSE TABLE_TYPE END AS table_type,"
                        + " CAST(REMARKS AS VARCHAR(254)) AS remarks FROM INFORMATION_SCHEMA.TABLES"
                        + " WHERE TABLE_NAME LIKE ? AND TABLE_SCHEMA LIKE ? ORDER BY 4, 2, 3";
                break;
            case "sp_columns":
                names = new String[] { "@table_name", "@table_owner", "@table_qualifier", "@column_name" };
                sql = "SELECT CAST(? AS VARCHAR(128)) AS table_qualifier, TABLE_SCHEMA AS table_owner, TABLE_NAME AS table_name,"
                        + " COLUMN_NAME AS column_name, CAST(0 AS SMALLINT) AS data_type, DATA_TYPE AS type_name,"
                        + " CAST(COALESCE(NUMERIC_PRECISION, DATETIME_PRECISION, LEAST(CHARACTER_MAXIMUM_LENGTH, 2147483647)) AS INT) AS \"precision\","
                        + " CAST(LEAST(COALESCE(CHARACTER_OCTET_LENGTH, NUMERIC_PRECISION, 8), 2147483647) AS INT) AS length,"
                        + " CAST(NUMERIC_SCALE AS SMALLINT) AS scale, CAST(NUMERIC_PRECISION_RADIX AS SMALLINT) AS radix,"
                        + " CAST(CASE WHEN IS_NULLABLE = 'YES' THEN 1 ELSE 0 END AS SMALLINT) AS nullable,"
                        + " CAST(REMARKS AS VARCHAR(254)) AS remarks, CAST(COLUMN_DEFAULT AS VARCHAR(255)) AS column_def,"
                        + " CAST(ORDINAL_POSITION AS INT) AS ordinal_position, CAST(IS_NULLABLE AS VARCHAR(3)) AS is_nullable"
                        + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME LIKE ? AND TABLE_SCHEMA LIKE ? AND COLUMN_NAME LIKE ?"
                        + " ORDER BY 2, 3, ORDINAL_POSITION";
                break;
            case "sp_pkeys":
                names = new String[] { "@table_name", "@table_owner", "@table_qualifier" };
                sql = "SELECT CAST(? AS VARCHAR(128)) AS table_qualifier, c.TABLE_SCHEMA AS table_owner, c.TABLE_NAME AS table_name,"
                        + " k.COLUMN_NAME AS column_name, CAST(k.ORDINAL_POSITION AS SMALLINT) AS key_seq, c.CONSTRAINT_NAME AS pk_name"
                        + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                        + " ON k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME"
                        + " WHERE c.CONSTRAINT_TYPE = 'PRIMARY KEY' AND c.TABLE_NAME LIKE ? AND c.TABLE_SCHEMA LIKE ? ORDER BY 2, 3, 5";
                break;
            case "sp_stored_procedures": // ?1 the database, ?2 on the arguments, then the defined procedures
                names = new String[] { "@sp_name", "@sp_owner", "@sp_qualifier" };
                sql = "SELECT CAST(?1 AS VARCHAR(128)) AS procedure_qualifier, s AS procedure_owner, n AS procedure_name,"
                        + " -1 AS num_input_params, -1 AS num_output_params, -1 AS num_result_sets, CAST(x AS VARCHAR(254)) AS remarks,"
                        + " CAST(2 AS SMALLINT) AS procedure_type FROM (SELECT ROUTINE_SCHEMA s, ROUTINE_NAME n, REMARKS x"
                        + " FROM INFORMATION_SCHEMA.ROUTINES UNION ALL SELECT CURRENT_SCHEMA, C1, NULL FROM UNNEST(CAST(?5 AS VARCHAR ARRAY),"
                        + " CAST(?6 AS VARCHAR ARRAY)) WHERE C2 IS NULL) WHERE n LIKE ?2 AND s LIKE ?3 ORDER BY 2, 3";
                break;
            case "sp_sproc_columns":
                names = new String[] { "@procedure_name", "@procedure_owner", "@procedure_qualifier", "@column_name" };
                sql = "SELECT CAST(?1 AS VARCHAR(128)) AS procedure_qualifier, s AS procedure_owner, n AS procedure_name, c AS column_name,"
                        + " CAST(CASE m WHEN 'IN' THEN 1 WHEN 'INOUT' THEN 2 WHEN 'OUT' THEN 4 ELSE 0 END AS SMALLINT) AS column_type,"
                        + " CAST(0 AS SMALLINT) AS data_type, t AS type_name, CAST(p AS INT) AS \"precision\", CAST(p AS INT) AS length,"
                        + " CAST(sc AS SMALLINT) AS scale, CAST(x AS SMALLINT) AS radix, CAST(1 AS SMALLINT) AS nullable,"
                        + " CAST(NULL AS VARCHAR(254)) AS remarks FROM (SELECT r.ROUTINE_SCHEMA s, r.ROUTINE_NAME n, a.PARAMETER_NAME c,"
                        + " a.PARAMETER_MODE m, a.DATA_TYPE t, COALESCE(a.NUMERIC_PRECISION, a.CHARACTER_MAXIMUM_LENGTH) p, a.NUMERIC_SCALE sc,"
                        + " a.NUMERIC_PRECISION_RADIX x, a.ORDINAL_POSITION o FROM INFORMATION_SCHEMA.PARAMETERS a JOIN INFORMATION_SCHEMA.ROUTINES r"
                        + " ON r.SPECIFIC_SCHEMA = a.SPECIFIC_SCHEMA AND r.SPECIFIC_NAME = a.SPECIFIC_NAME UNION ALL SELECT CURRENT_SCHEMA, C1, C2,"
                        + " NULL, NULL, NULL, NULL, NULL, NORD FROM UNNEST(CAST(?6 AS VARCHAR ARRAY), CAST(?7 AS VARCHAR ARRAY)) WITH ORDINALITY)"
                        + " WHERE n LIKE ?2 AND s LIKE ?3 AND c LIKE ?5 ORDER BY 2, 3, o";
                break;
            case "sp_table_privileges":
            case "sp_column_privileges":
                boolean col = key.startsWith( "sp_column" );
                names = new String[] { "@table_name", "@table_owner", "@table_qualifier", "@column_name" };
                sql = "SELECT CAST(?1 AS VARCHAR(128)) AS table_qualifier, TABLE_SCHEMA AS table_owner, TABLE_NAME AS table_name,"
                        + ( col ? " COLUMN_NAME AS column_name," : "" ) + " GRANTOR AS grantor, GRANTEE AS grantee, PRIVILEGE_TYPE AS privilege,"
                        + " IS_GRANTABLE AS is_grantable FROM INFORMATION_SCHEMA." + ( col ? "COLUMN" : "TABLE" ) + "_PRIVILEGES"
                        + " WHERE TABLE_NAME LIKE ?2 AND TABLE_SCHEMA LIKE ?3" + ( col ? " AND COLUMN_NAME LIKE ?5" : "" ) + " ORDER BY 2, 3, 4";
                break;
            case "sp_special_columns": // the primary key's columns for col_type 'R', those H2 sets on each update for 'V'
                names = new String[] { "@table_name", "@table_owner", "@qualifier", "@col_type" };
                sql = "SELECT CAST(2 AS SMALLINT) AS scope, k.COLUMN_NAME AS column_name, CAST(0 AS SMALLINT) AS data_type,"
                        + " c.DATA_TYPE AS type_name, CAST(COALESCE(c.NUMERIC_PRECISION, c.CHARACTER_MAXIMUM_LENGTH) AS INT) AS \"precision\","
                        + " CAST(COALESCE(c.CHARACTER_OCTET_LENGTH, c.NUMERIC_PRECISION) AS INT) AS length, CAST(c.NUMERIC_SCALE AS SMALLINT) AS scale,"
                        + " CAST(1 AS SMALLINT) AS pseudo_column FROM (SELECT k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION, 'R' ct"
                        + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS t JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                        + " ON k.CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = t.CONSTRAINT_NAME WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY'"
                        + " UNION ALL SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, 'V' FROM INFORMATION_SCHEMA.COLUMNS"
                        + " WHERE COLUMN_ON_UPDATE IS NOT NULL) k JOIN INFORMATION_SCHEMA.COLUMNS c"
                        + " ON c.TABLE_SCHEMA = k.TABLE_SCHEMA AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME"
                        + " WHERE k.TABLE_NAME LIKE ?2 AND k.TABLE_SCHEMA LIKE ?3 AND k.ct = ?5 ORDER BY k.ORDINAL_POSITION";
                break;
            case "sp_fkeys":
                names = new String[] { "@pktable_name", "@pktable_owner", "@pktable_qualifier", "@fktable_name", "@fktable_owner",
                        "@fktable_qualifier" };
                sql = "SELECT CAST(?1 AS VARCHAR(128)) AS pktable_qualifier, p.TABLE_SCHEMA AS pktable_owner, p.TABLE_NAME AS pktable_name,"
                        + " p.COLUMN_NAME AS pkcolumn_name, CAST(?1 AS VARCHAR(128)) AS fktable_qualifier, f.TABLE_SCHEMA AS fktable_owner,"
                        + " f.TABLE_NAME AS fktable_name, f.COLUMN_NAME AS fkcolumn_name, CAST(f.ORDINAL_POSITION AS SMALLINT) AS key_seq,"
                        + " CAST(1 AS SMALLINT) AS update_rule, CAST(1 AS SMALLINT) AS delete_rule, f.CONSTRAINT_NAME AS fk_name,"
                        + " p.CONSTRAINT_NAME AS pk_name FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS c JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE f"
                        + " ON f.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND f.CONSTRAINT_NAME = c.CONSTRAINT_NAME"
                        + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_SCHEMA = c.UNIQUE_CONSTRAINT_SCHEMA"
                        + " AND p.CONSTRAINT_NAME = c.UNIQUE_CONSTRAINT_NAME AND p.ORDINAL_POSITION = f.POSITION_IN_UNIQUE_CONSTRAINT"
                        + " WHERE p.TABLE_NAME LIKE ?2 AND p.TABLE_SCHEMA LIKE ?3 AND f.TABLE_NAME LIKE ?5 AND f.TABLE_SCHEMA LIKE ?6"
                        + " ORDER BY 6, 7, 9";
                break;
            case "sp_statistics": // the rows of each index, the unique ones only for is_unique 'Y'
                names = new String[] { "@table_name", "@table_owner", "@table_qualifier", "@index_name", "@is_unique" };
                sql = "SELECT CAST(?1 AS VARCHAR(128)) AS table_qualifier, TABLE_SCHEMA AS table_owner, TABLE_NAME AS table_name,"
                        + " CAST(CASE WHEN IS_UNIQUE THEN 0 ELSE 1 END AS SMALLINT) AS non_unique, TABLE_NAME AS index_qualifier,"
                        + " INDEX_NAME AS index_name, CAST(3 AS SMALLINT) AS \"type\", CAST(ORDINAL_POSITION AS SMALLINT) AS seq_in_index,"
                        + " COLUMN_NAME AS column_name, CAST(LEFT(ORDERING_SPECIFICATION, 1) AS CHAR(1)) AS collation,"
                        + " CAST(NULL AS INT) AS cardinality, CAST(NULL AS INT) AS pages FROM INFORMATION_SCHEMA.INDEX_COLUMNS"
                        + " WHERE TABLE_NAME LIKE ?2 AND TABLE_SCHEMA LIKE ?3 AND INDEX_NAME LIKE ?5 AND ( IS_UNIQUE OR ?6 <> 'Y' )"
                        + " ORDER BY 4, 6, 8";
                break;
            case "sp_datatype_info": // H2's types
                results( conn().getMetaData().getTypeInfo(), r );
                return true;
            case "sp_databases":
                names = new String[0];
                sql = "SELECT CASE WHEN SCHEMA_NAME = 'PUBLIC' THEN 'master' ELSE SCHEMA_NAME END AS database_name,"
                        + " CAST(NULL AS INT) AS database_size, CAST(NULL AS VARCHAR(254)) AS remarks FROM INFORMATION_SCHEMA.SCHEMATA"
                        + " WHERE SCHEMA_NAME <> 'INFORMATION_SCHEMA' ORDER BY 1";
                try( Statement st = conn().createStatement() ) {
                    results( st.executeQuery( sql ), r );
                }
                return true;
            default:
                return false;
        }
        Object[] v = order( names, args );
        // an empty string arrives as NULL (a value of length 0)
        boolean noTable = v.length > 2 && ( v[0] == null || "".equals( v[0] ) ) && ( v[2] == null || "".equals( v[2] ) );
        if( key.equals( "sp_tables" ) && noTable && ( "%".equals( v[1] ) && v[3] == null || "%".equals( v[3] ) ) ) {
            // the owners for owner '%', the table types for type '%'
            sql = "%".equals( v[1] ) ? "SELECT DISTINCT CAST(NULL AS VARCHAR(128)) AS table_qualifier, TABLE_SCHEMA AS table_owner,"
                    + " CAST(NULL AS VARCHAR(128)) AS table_name, CAST(NULL AS VARCHAR(32)) AS table_type,"
                    + " CAST(NULL AS VARCHAR(254)) AS remarks FROM INFORMATION_SCHEMA.TABLES ORDER BY 2"
                    : "SELECT DISTINCT CAST(NULL AS VARCHAR(128)) AS table_qualifier, CAST(NULL AS VARCHAR(128)) AS table_owner,"
                            + " CAST(NULL AS VARCHAR(128)) AS table_name, CASE WHEN TABLE_TYPE = 'BASE TABLE' THEN CASE WHEN"
                            + " TABLE_SCHEMA = 'INFORMATION_SCHEMA' THEN 'SYSTEM TABLE' ELSE 'TABLE' END ELSE TABLE_TYPE END AS table_type,"
                            + " CAST(NULL AS VARCHAR(254)) AS remarks FROM INFORMATION_SCHEMA.TABLES ORDER BY 4";
            try( Statement st = conn().createStatement() ) {
                results( st.executeQuery( sql ), r );
            }
            return true;
        }
        List<Object> values = new ArrayList<Object>();
        values.add( database );
        values.add( v[0] == null ? "%" : v[0] );
        values.add( v[1] == null ? "%" : v[1] );
        if( key.equals( "sp_columns" ) ) {
            values.add( v[3] == null ? "%" : v[3] );
        } else if( key.equals( "sp_tables" ) && v[3] != null ) { // table types as a list of quoted names
            sql = "SELECT * FROM (" + sql.replace( " ORDER BY 4, 2, 3", "" ) + ") WHERE ? LIKE '%''' || table_type || '''%' ORDER BY 4, 2, 3";
            values.add( v[3] );
        } else if( sql.contains( "?2" ) ) { // the other arguments, then each defined procedure and each of its parameters
            List<String> procs = new ArrayList<String>(), params = new ArrayList<String>();
            for( int k = 2; k < v.length; k++ ) {
                values.add( v[k] == null ? "%" : v[k] );
            }
            for( Map.Entry<String, Object[]> e : server.procedures.entrySet() ) {
                procs.add( e.getKey() );
                params.add( null );
                for( String p : (String[])e.getValue()[0] ) {
                    procs.add( e.getKey() );
                    params.add( p );
                }
            }
            values.add( procs.toArray() );
            values.add( params.toArray() );
        }
        try( PreparedStatement ps = conn().prepareStatement( sql ) ) {
            // ?n parameters: set those up to the highest the SQL names
            for( int k = 0; k < ps.getParameterMetaData().getParameterCount(); k++ ) {
                ps.setObject( k + 1, values.get( k ) );
            }
            ResultSet rs = ps.executeQuery();
            if( sql.contains( " AS data_type," ) ) {
                columnsWithTypes( rs, r );
            } else {
                results( rs, r );
            }
        }
        return true;
    }

    /** Catalog rows, with data_type the JDBC type of the H2 type name in the column after it. */
    void columnsWithTypes( ResultSet rs, Reply r ) throws SQLException {
        List<Col> cols = sendColumns( rs, r );
        int rows = 0;
        while( rs.next() ) {
            Buf row = new Buf().b( 0xD1 );
            for( int i = 0; i < cols.size(); i++ ) {
                Object v = readValue( rs, i + 1, cols.get( i ) );
                if( cols.get( i ).name.equals( "data_type" ) && rs.getString( i + 2 ) != null ) {
                    v = jdbcType( rs.getString( i + 2 ) );
                }
                writeValue( row, cols.get( i ), v, cs, textSize );
            }
            r.add( row.toByteArray() );
            rows++;
        }
        r.done( 0x10, rows );
    }

    int jdbcType( String h2Type ) {
        for( java.sql.JDBCType t : java.sql.JDBCType.values() ) {
            if( t.getName().replace( '_', ' ' ).equalsIgnoreCase( h2Type ) ) {
                return t.getVendorTypeNumber();
            }
        }
        switch( h2Type.toUpperCase( Locale.ROOT ) ) {
            case "CHARACTER VARYING":
                return Types.VARCHAR;
            case "CHARACTER":
                return Types.CHAR;
            case "BINARY VARYING":
                return Types.VARBINARY;
            case "DOUBLE PRECISION":
                return Types.DOUBLE;
            case "CHARACTER LARGE OBJECT":
                return Types.CLOB;
            case "BINARY LARGE OBJECT":
                return Types.BLOB;
            default:
                return Types.OTHER;
        }
    }

    // ------------------------------------------------------------ server cursors

    /**
     * Runs the cursor tokens of a request, in the layout of the client's ParameterWriter: 0x86
     * declare (name, statement), 0x84 open, 0x82 fetch (0-based first row, row count), 0x80 close,
     * 0x81 delete (table, then the row's key 0xCA), 0x85 update (table, statement, key, parameters).
     */
    void cursorRequest( byte[] m, Reply r ) throws SQLException {
        int p = 0;
        while( p < m.length && !r.error ) {
            int token = m[p] & 0xFF;
            int body = p + 3;
            int end = body + u16( m, p + 1 );
            if( token == 0x86 ) { // declare
                Cursor c = new Cursor();
                int nameLen = m[body] & 0xFF;
                c.name = new String( m, body + 1, nameLen, cs );
                int q = body + 1 + nameLen;
                c.sql = new String( m, q + 2, u16( m, q ), cs );
                c.id = nextCursorId++;
                cursors.put( c.id, c );
                r.add16( 0x83, new Buf().i32( c.id ).b( 3 ).s16( 0 ) );
                r.done( 0, 0 );
                p = end;
                continue;
            }
            Cursor c = cursors.get( i32( m, body ) );
            if( c == null ) {
                throw new SQLException( "Cursor " + i32( m, body ) + " does not exist.", "34000", 559 );
            }
            switch( token ) {
                case 0x84: { // open
                    p = end;
                    List<Param> params = new ArrayList<Param>();
                    if( p < m.length && ( m[p] & 0xFF ) == 0xEC ) {
                        p = readParams( m, p, params, cs );
                    }
                    openCursor( c, params, r );
                    break;
                }
                case 0x82: // fetch
                    fetch( c, i32( m, body + 4 ), i32( m, body + 8 ), r );
                    p = end;
                    break;
                case 0x80: // close and deallocate
                    cursors.remove( c.id );
                    r.done( 0, 0 );
                    p = end;
                    break;
                case 0x81: // delete
                case 0x85: { // update
                    int q = body + 4;
                    int tableLen = m[q] & 0xFF;
                    String table = new String( m, q + 1, tableLen, cs );
                    q += 1 + tableLen;
                    String stmt = null;
                    if( token == 0x85 ) {
                        int stmtLen = u16( m, q );
                        stmt = new String( m, q + 2, stmtLen, cs );
                        q += 2 + stmtLen;
                    }
                    p = Math.max( end, q );
                    byte[][] key = null;
                    if( p < m.length && ( m[p] & 0xFF ) == 0xCA ) {
                        int[] at = { p + 1 };
                        key = readKey( m, at, c );
                        p = key != null ? at[0] : findParams( m, p + 1 );
                    }
                    List<Param> params = new ArrayList<Param>();
                    if( p < m.length && ( m[p] & 0xFF ) == 0xEC ) {
                        p = readParams( m, p, params, cs );
                    }
                    changeRow( c, table, stmt, key, params, r );
                    break;
                }
                default:
                    throw new SQLException( "Unsupported token 0x" + Integer.toHexString( token ), "08S01" );
            }
        }
        if( r.lastDone == null ) {
            r.done( 0, 0 );
        }
    }

    /** Runs the cursor's query and keeps its rows, with H2's row id where the query has one table. */
    void openCursor( Cursor c, List<Param> params, Reply r ) throws SQLException {
        chainedBegin();
        List<Object> values = new ArrayList<Object>();
        String sql = translate( params.isEmpty() ? c.sql : bind( c.sql, params, values ) );
        String withId = withRowId( sql, "" );
        PreparedStatement ps;
        try {
            ps = conn().prepareStatement( withId != null ? withId : sql );
            c.withRowId = withId != null;
        } catch( SQLException e ) { // not a single table: read only
            ps = conn().prepareStatement( sql );
            c.withRowId = false;
        }
        try {
            for( int k = 0; k < values.size(); k++ ) {
                ps.setObject( k + 1, values.get( k ) );
            }
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount() - ( c.withRowId ? 1 : 0 );
            c.cols = new ArrayList<Col>();
            for( int i = 1; i <= n; i++ ) {
                c.cols.add( columnFor( md, i ) );
            }
            c.rows = new ArrayList<Object[]>();
            while( rs.next() ) {
                c.rows.add( readRow( rs, c ) );
            }
        } finally {
            closeQuietly( ps );
        }
        c.position = 0;
        rowFormat( r, c.cols );
        r.done( 0, 0 );
    }

    /** A row of the cursor's query: H2's row id (the last column) first, if the cursor has one. */
    Object[] readRow( ResultSet rs, Cursor c ) throws SQLException {
        int first = c.withRowId ? 1 : 0;
        Object[] row = new Object[c.cols.size() + first];
        for( int i = 0; i < c.cols.size(); i++ ) {
            row[i + first] = readValue( rs, i + 1, c.cols.get( i ) );
        }
        if( c.withRowId ) {
            row[0] = rs.getObject( c.cols.size() + 1 );
        }
        return row;
    }

    /** The query with H2's row id as its last column, or null for a query without a top-level FROM. */
    static String withRowId( String sql, String alias ) {
        int depth = 0;
        for( int k = 0; k < sql.length(); k++ ) {
            char ch = sql.charAt( k );
            if( ch == '\'' || ch == '"' || ch == '[' ) {
                int e = sql.indexOf( ch == '[' ? ']' : ch, k + 1 );
                k = e < 0 ? sql.length() - 1 : e;
            } else if( ch == '(' ) {
                depth++;
            } else if( ch == ')' ) {
                depth--;
            } else if( depth == 0 && sql.regionMatches( true, k, "from", 0, 4 ) && k > 0
                    && !Character.isLetterOrDigit( sql.charAt( k - 1 ) ) && k + 4 < sql.length()
                    && !Character.isLetterOrDigit( sql.charAt( k + 4 ) ) ) {
                return sql.substring( 0, k ).trim() + ", _ROWID_" + alias + " " + sql.substring( k );
            }
        }
        return null;
    }

    /** Sends up to count rows from the 0-based row first on; the cursor stands on the first of them. */
    void fetch( Cursor c, int first, int count, Reply r ) throws SQLException {
        if( c.rows == null ) {
            throw new SQLException( "The cursor '" + c.name + "' is not open.", "24000", 557 );
        }
        int n = c.rows.size();
        c.position = Math.max( 0, Math.min( first + 1, n + 1 ) );
        int sent = 0;
        for( int k = c.position; k >= 1 && k <= n && sent < Math.max( count, 1 ); k++, sent++ ) {
            Buf row = new Buf().b( 0xD1 );
            Object[] values = c.rows.get( k - 1 );
            int from = c.withRowId ? 1 : 0;
            for( int i = 0; i < c.cols.size(); i++ ) {
                writeValue( row, c.cols.get( i ), values[i + from], cs, textSize );
            }
            r.add( row.toByteArray() );
        }
        r.done( 0x10, sent );
    }

    /** Reads the key of a row (0xCA) in the cursor's column formats; null if it cannot be read. */
    byte[][] readKey( byte[] m, int[] at, Cursor c ) {
        List<byte[]> key = new ArrayList<byte[]>();
        int p = at[0];
        for( Col col : c.cols ) {
            int len;
            int start = p;
            switch( col.type ) {
                case 34:
                case 35:
                    continue;
                case 48:
                case 50:
                    len = 1;
                    break;
                case 52:
                    len = 2;
                    break;
                case 56:
                case 58:
                case 59:
                case 122:
                    len = 4;
                    break;
                case 60:
                case 61:
                case 62:
                    len = 8;
                    break;
                case 175:
                case 225:
                    return null;
                default:
                    if( p >= m.length ) {
                        return null;
                    }
                    len = 1 + ( m[p] & 0xFF );
                    break;
            }
            p += len;
            if( p > m.length ) {
                return null;
            }
            key.add( java.util.Arrays.copyOfRange( m, start, p ) );
        }
        at[0] = p;
        return key.toArray( new byte[0][] );
    }

    /** The position of the parameter formats after a key that could not be read. */
    static int findParams( byte[] m, int p ) {
        for( ; p < m.length - 4; p++ ) {
            if( ( m[p] & 0xFF ) == 0xEC && p + 3 + u16( m, p + 1 ) < m.length && ( m[p + 3 + u16( m, p + 1 )] & 0xFF ) == 0xD7 ) {
                return p;
            }
        }
        return m.length;
    }

    /** Updates or deletes the row the key names, else the cursor's current row. */
    void changeRow( Cursor c, String table, String stmt, byte[][] key, List<Param> params, Reply r ) throws SQLException {
        if( !c.withRowId ) {
            throw new SQLException( "The cursor '" + c.name + "' is read only.", "42000", 583 );
        }
        int row = c.position;
        if( key != null && ( row < 1 || row > c.rows.size() || !matches( c, c.rows.get( row - 1 ), key ) ) ) {
            for( int k = 1; k <= c.rows.size(); k++ ) {
                if( matches( c, c.rows.get( k - 1 ), key ) ) {
                    row = k;
                    break;
                }
            }
        }
        if( row < 1 || row > c.rows.size() ) {
            throw new SQLException( "The cursor '" + c.name + "' is not positioned on a row.", "24000", 585 );
        }
        Object rowId = c.rows.get( row - 1 )[0];
        chainedBegin();
        List<Object> values = new ArrayList<Object>();
        String sql = stmt != null ? translate( bind( stmt, params, values ) ) + " WHERE _ROWID_ = ?" : "DELETE FROM " + table
                + " WHERE _ROWID_ = ?";
        values.add( rowId );
        int count;
        try( PreparedStatement ps = conn().prepareStatement( sql ) ) {
            for( int k = 0; k < values.size(); k++ ) {
                ps.setObject( k + 1, values.get( k ) );
            }
            count = ps.executeUpdate();
        }
        if( branch != null ) {
            branch.modified = true;
        }
        if( stmt == null ) {
            c.rows.remove( row - 1 );
            if( c.position >= row ) {
                c.position--;
            }
        } else { // read the row again
            try( PreparedStatement ps = conn().prepareStatement( "SELECT * FROM (" + withRowId( c.sql, " AS stub_rowid" )
                    + ") WHERE stub_rowid = ?" ) ) {
                ps.setObject( 1, rowId );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ) {
                    c.rows.set( row - 1, readRow( rs, c ) );
                }
            } catch( SQLException e ) {
                // a query with parameters keeps the old values
            }
        }
        r.done( 0x10, count );
    }

    /** Whether the row's values equal the key's values, each read and written again in the column's format. */
    boolean matches( Cursor c, Object[] row, byte[][] key ) {
        try {
            int k = 0;
            for( int i = 0; i < c.cols.size(); i++ ) {
                Col col = c.cols.get( i );
                if( col.type == 34 || col.type == 35 ) {
                    continue;
                }
                Buf b = new Buf();
                writeValue( b, col, row[i + 1], cs, textSize );
                Buf given = new Buf();
                writeValue( given, col, readParamValue( key[k++], new int[1], col, cs ), cs, textSize );
                if( !java.util.Arrays.equals( b.toByteArray(), given.toByteArray() ) ) {
                    return false;
                }
            }
            return true;
        } catch( SQLException e ) {
            return false;
        }
    }
}
