/*
 * Implements a JDBC Connection that speaks a TDS-style packet protocol to the database server,
 * over either a Socket or a RandomAccessFile. The constructor sends the record from
 * buildLoginPacket and parses the reply with readPacket, then checks the license limits and runs
 * session setup SQL. After that, every command goes out through sendQuery, sendRawPacket,
 * sendPacket or sendRpcPacket, and its reply must be consumed by readPacket, which fills result
 * sets, output parameters, update counts, warnings and errors. All of these share one packetBuffer
 * with the cursors bufferPos, bufferLimit and blockEnd, plus paramPosition and scratchBytes for
 * values written in chunks. For that reason the synchronized entry points keep each send together
 * with the read of its reply.
 */
package com.inet.sybase;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The Sybase Connection object
 */
public final class SybConnection implements Connection {

    /**
     * Sent as the application name in the login record. CONNECTION_COUNT_QUERY counts server
     * processes whose program name is this same text, so the two must stay equal for the
     * connection limit to count this driver's sessions.
     */
    static final String PRODUCT_NAME = "Example DB Driver";
    static final int DEFAULT_FLAG = 1;
    /**
     * Equal in value to TYPE_LANGUAGE (0x0F).
     */
    static final int DEFAULT_PACKET_TYPE = 15;
    static final String EMPTY_STRING = "";

    private static final int ONE_FLAG = 1;

    /**
     * Logged after every successful login.
     */
    static final String LICENSE_MESSAGE = "Test License with 2 Connections.";
    /**
     * Because this constant is non-null, the constructor enforces the connection limit, and
     * buildLoginPacket always sends PRODUCT_NAME instead of the appname property.
     */
    private static final String CONNECTION_COUNT_QUERY = "select count(*) from master.dbo.sysprocesses where program_name = 'Example DB Driver'";
    /**
     * Built with the deprecated java.sql.Date(year - 1900, month, day) constructor. Once the
     * current time is past it, the constructor refuses every connection that was not marked
     * internal.
     */
    private static final java.util.Date EXPIRY_DATE = new Date( 110, 4, 1 );
    private static final String EXPIRED_MESSAGE = "[SybDriver] This is an unlicensed test version of the 'Example DB Driver' and has expired. You can purchase the driver at http://shop.example/order.";

    /**
     * Created in the constructor. readPacket fills it from the login acknowledgement with the
     * product name and the version numbers, which escape translation, capability checks and
     * sendPacket read later.
     */
    SybDbMetaData metaData;

    /**
     * Null when the connection runs over a RandomAccessFile. readPacket sets its read timeout
     * before each reply, and close uses it to decide whether to close the socket or the file.
     */
    private Socket socket;

    /**
     * Reply timeout in milliseconds for reads that have no statement. A value of 0 means no
     * deadline in ensureBytes and no socket read timeout.
     */
    int timeoutMillis;

    /**
     * The raw socket stream, or a file stream buffered in 64 KB. ensureBytes reads packets from
     * it, and drainInput skips unread data in it.
     */
    private InputStream inputStream;

    /**
     * Null after close. sendPacket and sendRpcPacket test it to report a closed connection with
     * SQLState 08S01.
     */
    OutputStream outputStream;

    /**
     * The stream obtained in the constructor; outputStream starts out as this same object.
     */
    private OutputStream socketOutput;

    /**
     * Used instead of socket when the constructor receives a RandomAccessFile; its file descriptor
     * backs both streams.
     */
    private RandomAccessFile fileHandle;

    /**
     * Receives log lines for each transaction and session command sent, and for the login details.
     */
    SybDriver driver;

    /**
     * Set by the first close, so later calls do nothing and isClosed answers true without probing
     * the server.
     */
    private boolean closed = false;

    /**
     * Only stored and returned; nothing is sent to the server.
     */
    private boolean readOnly = false;

    /**
     * Changed only when readPacket sees a database environment change from the server, not by
     * setCatalog directly.
     */
    private String catalog = null;

    /**
     * Stored by setTransactionIsolation before its command is sent, and returned unchanged by
     * getTransactionIsolation.
     */
    private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;

    /**
     * When true, setTransactionIsolation switches autocommit on for TRANSACTION_NONE and off for
     * every other level. The impltran property set to false clears it.
     */
    boolean implicitTransactions = true;

    private boolean autoCommit = true;

    /**
     * Read from the chained property. When true, setAutoCommit also switches the server's chained
     * mode with SET CHAINED.
     */
    private boolean chainedMode;

    /**
     * Replaced by readPacket at the end of each reply that carried warnings. It is only read
     * through getWarnings.
     */
    SQLWarning warnings = null;

    /**
     * Static and shared by all connections. Sent in the login record, cut to 30 characters.
     */
    static String hostName = EMPTY_STRING;

    /**
     * Set from the charset property while the login record is built. A character-set environment
     * change replaces it, but only while no converter exists yet.
     */
    String charset = null;

    /**
     * Null when no charset was given or when creating the converter failed. Every encode and
     * decode helper then falls back to one byte per character.
     */
    CharsetConverter charsetConverter;

    /**
     * Default language for the login record; the language property overrides it, and a language
     * environment change from the server replaces it.
     */
    private String language = EMPTY_STRING;

    /**
     * Stays 0 until the server announces a packet size in an environment change. Sends treat 0 as
     * 512.
     */
    private int packetSize = 0;

    /**
     * Holds the user, password, database, language and charset that buildLoginPacket reads. The
     * constructor may add a program entry.
     */
    Properties connectionProperties;

    /**
     * Set by the nowarnings property. readPacket then drops warnings instead of chaining them, and
     * getWarnings returns null.
     */
    private boolean suppressWarnings = false;

    /**
     * Raw value of environment change type 7. readColumnInfo skips this many bytes in the format
     * of type 35 columns.
     */
    byte[] routingData = new byte[0];

    /**
     * Only set here, from the useCursorsAlways property.
     */
    boolean useCursors;

    /**
     * Bytes per character in names and messages from the server. decodeString and the
     * name-skipping code in readPacket multiply lengths by it.
     */
    int charWidth;

    /**
     * Errors collected while a reply is parsed, including the timeout error from ensureBytes.
     * readPacket throws them only after the whole reply has been read.
     */
    private java.sql.SQLException pendingError;

    private static final String CLIENT_LIBRARY = "JDBC";

    /**
     * Packet size requested in the login record, as text. Until the server announces a size, sends
     * also use 512.
     */
    private static final String PACKET_SIZE_STRING = "512";

    /**
     * First header byte of each packet sent: the login record, plain SQL text, attention, and
     * language requests that carry a parameter stream. Replies are expected to carry TYPE_REPLY,
     * and ensureBytes logs any other type.
     */
    static final byte TYPE_LOGIN = 0x02;

    static final byte TYPE_REPLY = 0x04;

    static final byte TYPE_QUERY = 0x01;

    static final byte TYPE_ATTENTION = 0x06;

    static final byte TYPE_LANGUAGE = 0x0F;

    /**
     * A complete packet that is written unchanged by sendAttention, isClosed and the unknown-token
     * path of readPacket. The server acknowledges it with a done token whose status has bit 0x20.
     */
    static final byte[] ATTENTION_PACKET = new byte[] { 0x06, 0x01, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Upper-case hex digits that writeLiteralValue uses to write binary values as 0x literals, two
     * digits per byte.
     */
    static final int[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F',
    };

    /**
     * True only while the constructor reads the login reply. During that time readPacket turns a
     * SocketException into a Login failed error.
     */
    private boolean loggingIn;

    /**
     * Set by sendAttention and cleared at the start of the next send. It prevents a second
     * attention, and it makes drainInput wait for the server to fall silent.
     */
    private boolean attentionSent;

    /**
     * Set when an OutOfMemoryError closed the connection, so later sends name that cause in their
     * error.
     */
    private boolean outOfMemory;

    /**
     * Set from the product name in the login acknowledgement. It makes setCatalog do nothing, adds
     * an option to the session setup SQL, and replaces the count query with connectionCounter.
     */
    boolean anywhereServer;

    /**
     * Static count of connections, raised by the constructor for anywhereServer connections and
     * lowered by every close, never below zero.
     */
    private static int connectionCounter;

    /**
     * Static and built once by buildLoginPacket with setLoginFlag. The feature bits readPacket
     * later tests are among the bits set here.
     */
    private static byte[] loginFlags;

    /**
     * Copied from the server's capability token. isFeatureSupported reads it, and any bit outside
     * it counts as unsupported.
     */
    private byte[] featureMask;

    /**
     * This flag and the next three come from featureMask bits 0x1C, 0x1D, 0x37 and 0x39; from
     * version 12500 on, both large flags are forced off. They choose the length formats in
     * writeParamHeader, writeCharLength and writeByteLength, and whether sendPacket falls back to
     * plain SQL.
     */
    private boolean supportsLongVarchar;

    private boolean supportsLargeParams;

    private boolean supportsLongBinary;

    private boolean supportsLargeBinary;

    /**
     * True for versions below 12500 that support both long character and long binary data. With it
     * set, sendPacket never downgrades a language request to plain SQL because of long values.
     */
    private boolean useTextLobs;

    /**
     * escapeSql matches this sequence one character at a time to set the statement's forUpdate
     * flag.
     */
    private static final char[] FOR_UPDATE_CHARS = { 'f', 'o', 'r', ' ', 'u', 'p', 'd', 'a', 't', 'e' };

    /**
     * This keyword array and the three after it are searched with indexOfKeyword when an outer
     * join escape is rewritten for servers below major version 12.
     */
    private static final char[] ON_CHARS = { 'o', 'n' };

    private static final char[] LEFT_CHARS = { 'l', 'e', 'f', 't' };

    private static final char[] RIGHT_CHARS = { 'r', 'i', 'g', 'h', 't' };

    private static final char[] FULL_CHARS = { 'f', 'u', 'l', 'l' };

    private static final char[] JOIN_CHARS = { 'j', 'o', 'i', 'n' };

    /**
     * Index of the last translated character in the string that parseEscape returns. escapeSql and
     * the enclosing parseEscape read it right after the call, before any other parseEscape call
     * overwrites it.
     */
    private int escapeEnd;

    /**
     * Time of the last successful probe in isClosed. Calls within 1000 ms of it skip the probe.
     */
    private long lastActivityTime;

    /**
     * Created at the end of the constructor with a 5 second query timeout. isClosed reads its
     * probe reply with it, and readPacket does not report a cancel for it.
     */
    private SybStatement pingStatement;

    /**
     * Null until setTypeMap; getTypeMap hands out copies of it.
     */
    private Hashtable typeMap;

    /**
     * Per-connection cache of encoded bytes, indexed by character value and filled lazily by
     * encodeChar. The cached arrays are shared with callers and must not be modified.
     */
    private byte[][] charCache;

    // days before the first of each month in a non-leap year
    private static final short[] DAYS_BEFORE_MONTH = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

    /**
     * Progress within the value being written, in characters or bytes already written. Writers
     * return false when the buffer is full and resume from here on the next call; the senders
     * reset it to 0 before each parameter.
     */
    private int paramPosition;

    /**
     * Encoded form of the current value. It is kept between chunked calls, so each value is
     * encoded only on the call where paramPosition is 0.
     */
    private byte[] scratchBytes;

    /**
     * This field and the next two are static caches of encoded SQL words. They are encoded with
     * the converter of whichever connection first needs them, and then reused by all connections.
     */
    private static byte[] NULL_BYTES = null;

    private static byte[] EXECUTE_BYTES = null;

    private static byte[] CONVERT_BIT_BYTES = null;

    /**
     * Reused one-element argument array for sendQuery and sendRawPacket.
     */
    private Object[] singleArgs = new Object[1];

    /**
     * This array and the next three are fixed one-element arguments for single-value sends: a zero
     * length, type -12346 for SQL text, type -12343 for raw bytes, and a false flag.
     */
    private static final int[] ZERO_LENGTHS = new int[1];

    private static final int[] NO_VALUE_TYPE = { -12346 };

    private static final int[] BYTES_VALUE_TYPE = { -12343 };

    private static final boolean[] NO_FLAGS = new boolean[1];

    /**
     * Set from the status byte of the last header read. Once it is true, ensureBytes cannot fetch
     * more data, and readPacket ends when the buffer is used up.
     */
    private boolean lastPacket;

    /**
     * Read or write cursor in packetBuffer. When sending, bytes 0 to 7 hold the packet header and
     * data starts at 8. When reading, it can run past bufferLimit after a token is skipped, and
     * ensureBytes then skips that many bytes of the next packet.
     */
    int bufferPos;

    /**
     * End of the token being parsed. It is a field so that ensureBytes can shift it when it moves
     * unread data to the start of the buffer.
     */
    private int blockEnd;

    /**
     * Shared send and receive buffer. sendPacket grows it to at least two packet sizes,
     * ensureBytes replaces it when a token needs more room, and serializeParams doubles it.
     */
    byte[] packetBuffer = new byte[8192];

    /**
     * Number of valid received bytes in packetBuffer.
     */
    private int bufferLimit;

    /**
     * Absolute time in milliseconds at which ensureBytes sends an attention and records a timeout
     * error. A value of 0 disables the check.
     */
    private long timeoutDeadline;

    /**
     * Timeout of the reply being read. drainInput derives its waiting time from it.
     */
    private int currentTimeout;

    /**
     * This field and the next five receive the output of readColumnInfo. Callers copy them into
     * per-column arrays right after each call, before the next call overwrites them.
     */
    private int columnUserType;

    private int columnStatus;

    private int columnType;

    private int columnLength;

    private int columnScale;

    private int columnPrecision;

    /**
     * Receives each 8-byte packet header before the payload is read into packetBuffer.
     */
    byte[] headerBuffer = new byte[8];

    /**
     * This keyword array and the next two are used by parseSelectTarget to find the alias, the
     * select and the from keywords.
     */
    private char[] AS_CHARS = new char[] { 'a', 's' };

    private char[] SELECT_CHARS = new char[] { 's', 'e', 'l', 'e', 'c', 't' };

    private char[] FROM_CHARS = new char[] { 'f', 'r', 'o', 'm' };

    /**
     * Value assumed at connect time. setHoldability changes it only after the server has accepted
     * the SET command.
     */
    int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    SybConnection() {}

    /**
     * Logs in over the given stream and prepares the session, and the order of steps matters. The
     * login reply must be read before anything else is sent, because it sets the version,
     * capabilities, character set and packet size that later sends rely on. Any failure closes the
     * socket or file and rethrows the original Throwable.
     */
    SybConnection( Object connection, Properties props, SybDriver drv ) throws Throwable {
        try {
            // A Socket supplies its own streams. Anything else must be a RandomAccessFile, whose
            // descriptor backs both file streams, with reads buffered in 64 KB.
            if( connection instanceof Socket ) {
                socket = (Socket)connection;
                inputStream = socket.getInputStream();
                socketOutput = socket.getOutputStream();
            } else {
                fileHandle = (RandomAccessFile)connection;
                socketOutput = new FileOutputStream( fileHandle.getFD() );
                inputStream = new FileInputStream( fileHandle.getFD() );
                inputStream = new BufferedInputStream( inputStream, 64 * 1024 );
            }

            // queryTimeout is in seconds, so 30 gives 30000 ms. Without it, five times the login
            // timeout is used, so a login timeout of 10 seconds gives 50000 ms. A DriverManager
            // value of 0 leaves replies without a deadline.
            String timeoutProp = props.getProperty( "queryTimeout" );
            if( timeoutProp != null ) {
                timeoutMillis = Integer.parseInt( timeoutProp ) * 1000;
            } else {
                timeoutProp = props.getProperty( "loginTimeout" );
                int seconds = timeoutProp != null ? Integer.parseInt( timeoutProp ) : DriverManager.getLoginTimeout();
                timeoutMillis = seconds * 5000;
            }

            outputStream = socketOutput;
            driver = drv;
            metaData = SybFactory.instance.createMetaData( drv, this );
            connectionProperties = props;

            // These properties only change local behavior: hiding warnings, always using cursors,
            // and no autocommit switching in setTransactionIsolation.
            if( "true".equals( props.getProperty( "nowarnings" ) ) ) {
                suppressWarnings = true;
            }
            if( "true".equals( props.getProperty( "useCursorsAlways" ) ) ) {
                useCursors = true;
            }
            if( "false".equals( props.getProperty( "impltran" ) ) ) {
                implicitTransactions = false;
            }
            // The login reply is decoded at one byte per character, because decodeString reads
            // charWidth.
            charWidth = 1;
            // buildLoginPacket also stores the charset property, so the converter can only be
            // created after it has run. If the converter cannot be created, every conversion stays
            // on the one-byte fallback.
            sendRawPacket( TYPE_LOGIN, buildLoginPacket() );
            try {
                charsetConverter = new CharsetConverter( charset );
            } catch( Throwable th ) {
                // work without character conversion
            }

            // While loggingIn is set, a SocketException from readPacket becomes a Login failed
            // error. The reply fills metaData, anywhereServer, the capability flags, the packet
            // size and the catalog.
            loggingIn = true;
            readPacket( null, null, null );
            loggingIn = false;

            drv.log( LICENSE_MESSAGE );
            drv.log( "Driver: " + metaData.getDriverName() + ' ' + metaData.getDriverVersion() );

            // When the current call stack contains a class from a certain package prefix, the
            // connection is marked internal and the program property is overwritten. Internal
            // connections skip both the expiry check and the connection-count check.
            boolean internal = false;

            if( EXPIRY_DATE != null || CONNECTION_COUNT_QUERY != null ) {
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter( writer );
                new Throwable().printStackTrace( printWriter );
                printWriter.close();
                if( writer.toString().indexOf( "com.inet.report." ) >= 0 ) {
                    connectionProperties.put( "program", "Example Reports" );
                    internal = true;
                }
            }

            if( EXPIRY_DATE != null && new java.util.Date().after( EXPIRY_DATE ) && !internal ) {
                throw new java.sql.SQLException( EXPIRED_MESSAGE, "S1000" );
            }

            // Counts connections. anywhereServer connections use the static counter; otherwise a
            // query counts server processes running under the product name. A count of 3 or more
            // closes this connection and throws S1000.
            if( CONNECTION_COUNT_QUERY != null && !internal ) {
                long count;
                if( anywhereServer ) {
                    count = ++connectionCounter;
                } else {
                    ResultSet rs = SybFactory.instance.createStatement( this ).executeQuery( CONNECTION_COUNT_QUERY );
                    rs.next();
                    count = rs.getLong( 1 );
                }
                drv.log( "Number of connections: " + count );
                if( count > 2 ) {
                    close();
                    throw new java.sql.SQLException( "[SybDriver] Too many connections: " + count, "S1000" );
                }
            }

            // Session setup: quoted identifiers are switched on and the text size is set to
            // Integer.MAX_VALUE. anywhereServer connections also set an option for nullable
            // columns.
            String initSql = "SET QUOTED_IDENTIFIER ON SET TEXTSIZE 2147483647";

            if( anywhereServer ) {
                initSql = initSql + " SET OPTION ALLOW_NULLS_BY_DEFAULT = 'ON'";
            }
            sendQuery( TYPE_QUERY, initSql );
            // Errors in the reply to the setup commands are swallowed, so a rejected setup
            // statement does not fail the login.
            try {
                readPacket( null, null, null );
            } catch( java.sql.SQLException e ) {
            }

            // setCatalog sends use with the database name; the catalog field changes only when the
            // reply reports the change.
            String database = props.getProperty( "database" );

            if( database != null ) {
                setCatalog( database );
            }
            chainedMode = props.getProperty( "chained", "false" ).equals( "true" );

            // isClosed reads the reply to its attention probe with this statement, using a 5
            // second query timeout.
            pingStatement = SybFactory.instance.createStatement( this );
            pingStatement.setQueryTimeout( 5 );

        } catch( Throwable th ) {
            // Only one of socket and fileHandle is set. Closing the null one throws, and that
            // exception is ignored.
            try {
                socket.close();
            } catch( Throwable e ) {
            }
            try {
                fileHandle.close();
            } catch( Throwable e ) {
            }
            throw th;
        }
    }

    /**
     * Sets bit number bit, counting from the last byte of loginFlags: the byte index is length -
     * bit / 8 - 1, and the mask is 1 << bit % 8. For example, bit 0x1C (28) in the 9-byte array
     * sets mask 0x10 in byte 5.
     */
    private void setLoginFlag( int bit ) {
        loginFlags[loginFlags.length - bit / 8 - 1] |= 1 << ( bit % 8 );
    }

    /**
     * Reads featureMask with the same bit numbering as setLoginFlag. A null mask, or a bit beyond
     * its length, throws inside the try and yields false; for example, bit 0x37 (55) in a 3-byte
     * mask gives index -4.
     */
    boolean isFeatureSupported( int bit ) {
        try {
            return ( featureMask[featureMask.length - bit / 8 - 1] & 1 << ( bit % 8 ) ) != 0;
        } catch( Exception e ) {
            return false;
        }
    }

    /**
     * Builds the fixed-layout login record. Text fields sit at fixed offsets, each cut to 30
     * characters and followed by a length byte. They are copied with the deprecated
     * String.getBytes(int, int, byte[], int), which keeps only the low byte of each character. The
     * user and password properties must be present; a missing one throws a NullPointerException at
     * its length() call.
     */
    private byte[] buildLoginPacket() {
        // The flag array is static, so it is built once and shared by all connections.
        if( loginFlags == null ) {
            loginFlags = new byte[9];
            setLoginFlag( 0x06 );
            setLoginFlag( 0x09 );
            setLoginFlag( 0x1C );
            setLoginFlag( 0x1D );
            setLoginFlag( 0x26 );
            setLoginFlag( 0x37 );
            setLoginFlag( 0x39 );
            setLoginFlag( 0x3B );
        }

        // With 9 flag bytes the record is 577 + 9 + 5 = 591 bytes long. The 23-byte capability
        // token written from offset 568 fills it exactly.
        byte[] buff = new byte[577 + loginFlags.length + 5];
        String hostname = hostName;

        // Host name at offset 0 with its length at 30. A 40-character name, for example, is sent
        // as its first 30 characters.
        if( hostname.length() > 30 ) {
            hostname = hostname.substring( 0, 30 );
        }
        hostname.getBytes( 0, hostname.length(), buff, 0 );
        buff[30] = (byte)hostname.length();

        // User name at offset 31 with its length at 61.
        String user = connectionProperties.getProperty( "user" );

        if( user.length() > 30 ) {
            user = user.substring( 0, 30 );
        }
        user.getBytes( 0, user.length(), buff, 31 );
        buff[61] = (byte)user.length();

        // Password at offset 62 with its length at 92.
        String password = connectionProperties.getProperty( "password" );

        if( password.length() > 30 ) {
            password = password.substring( 0, 30 );
        }
        password.getBytes( 0, password.length(), buff, 62 );
        buff[92] = (byte)password.length();

        // The same password bytes are written a second time, at offset 204 with their length at
        // 234.
        password.getBytes( 0, password.length(), buff, 204 );
        buff[234] = (byte)password.length();

        // Fixed bytes of the record, sent unchanged to every server.
        buff[118] = (byte)0xA0;
        buff[119] = (byte)0x24;
        buff[120] = (byte)0x6A;
        buff[122] = (byte)0xAA;
        buff[123] = (byte)0x08;
        buff[124] = (byte)0x03;
        buff[125] = (byte)0x01;
        buff[126] = (byte)0x06;
        buff[127] = (byte)0x0A;
        buff[128] = (byte)0x09;
        buff[129] = (byte)0x01;
        buff[130] = (byte)0x01;

        // CONNECTION_COUNT_QUERY is non-null, so PRODUCT_NAME is always sent here and the appname
        // property is ignored. The count query depends on this name.
        String appName = CONNECTION_COUNT_QUERY == null ? connectionProperties.getProperty( "appname", PRODUCT_NAME )
                : PRODUCT_NAME;

        if( appName.length() > 30 ) {
            appName = appName.substring( 0, 30 );
        }
        appName.getBytes( 0, appName.length(), buff, 140 );
        buff[170] = (byte)appName.length();

        // The database property, or an empty string when it is missing, at offset 171 with its
        // length at 201.
        String server = connectionProperties.getProperty( "database", EMPTY_STRING );

        if( server.length() > 30 ) {
            server = server.substring( 0, 30 );
        }
        server.getBytes( 0, server.length(), buff, 171 );
        buff[201] = (byte)server.length();

        buff[457] = (byte)2;
        buff[458] = (byte)5;
        buff[459] = (byte)0;

        // Client library name at offset 462 with its length at 472, after more fixed bytes.
        byte[] tmp = CLIENT_LIBRARY.getBytes();
        System.arraycopy( tmp, 0, buff, 462, tmp.length );
        buff[472] = (byte)tmp.length;

        buff[473] = (byte)6;

        buff[478] = (byte)0x0d;
        buff[479] = (byte)0x11;

        // The language property overrides the field's current value, and the result is stored back
        // in the field. It is written at offset 480 with its length at 510.
        language = connectionProperties.getProperty( "language", language );

        if( language.length() > 30 ) {
            language = language.substring( 0, 30 );
        }
        language.getBytes( 0, language.length(), buff, 480 );
        buff[510] = (byte)language.length();
        buff[511] = (byte)0x01;

        // Stores the charset property in the field so the constructor can build its converter. A
        // null charset sends length 0 and leaves offset 525 empty.
        charset = connectionProperties.getProperty( "charset" );

        if( charset == null ) {
            buff[555] = 0;
        } else {
            if( charset.length() > 30 ) {
                charset = charset.substring( 0, 30 );
            }
            charset.getBytes( 0, charset.length(), buff, 525 );
            buff[555] = (byte)charset.length();
        }

        // Requested packet size as text at offset 557, with its length at 563.
        tmp = PACKET_SIZE_STRING.getBytes();
        System.arraycopy( tmp, 0, buff, 557, tmp.length );
        buff[563] = (byte)tmp.length;

        // capability token
        int len = 568;
        buff[len++] = (byte)0xE2;
        buff[len++] = (byte)0x14;
        buff[len++] = (byte)0x00;
        buff[len++] = (byte)0x01;
        buff[len++] = (byte)0x08;
        buff[len++] = (byte)0x03;
        buff[len++] = (byte)0xEF;
        buff[len++] = (byte)0x65;
        buff[len++] = (byte)0x41;
        buff[len++] = (byte)0xFF;
        buff[len++] = (byte)0xFF;
        buff[len++] = (byte)0xFF;
        buff[len++] = (byte)0xD6;
        buff[len++] = (byte)0x02;
        buff[len++] = (byte)0x08;
        buff[len++] = (byte)0x00;
        buff[len++] = (byte)0x00;
        buff[len++] = (byte)0x00;
        buff[len++] = (byte)0x06;
        buff[len++] = (byte)0x48;
        buff[len++] = (byte)0x00;
        buff[len++] = (byte)0x00;
        buff[len++] = (byte)0x08;

        return buff;
    }

    public Statement createStatement() throws java.sql.SQLException {
        return SybFactory.instance.createStatement( this );
    }

    public synchronized PreparedStatement prepareStatement( String sql ) throws java.sql.SQLException {
        return SybFactory.instance.createPreparedStatement( this, sql );
    }

    public synchronized CallableStatement prepareCall( String sql ) throws java.sql.SQLException {
        return SybFactory.instance.createCallableStatement( this, sql );
    }

    /**
     * Appends the procedure part of a call escape (call up to paramStart) to sql. When that part
     * ends in a double quote and contains ';' followed only by digits, the closing quote moves in
     * front of the ';', so the number stays outside the quoted name. For example, with call
     * "p;12"(?) and paramStart 6, it appends "p";12.
     */
    private void appendCallArguments( StringBuffer sql, String call, int paramStart ) {
        int semicolon = call.indexOf( ';' );
        // Any other form is copied unchanged: no ';', paramStart below 5, the ';' too close to
        // paramStart, or no closing quote just before paramStart.
        if( ( semicolon < 0 ) || paramStart < 5 || semicolon > paramStart - 2 || call.charAt( paramStart - 1 ) != '"' ) {
            sql.append( call.substring( 0, paramStart ) );
            return;
        }
        int i;
        for( i = semicolon + 1; i < paramStart - 1; i++ ) {
            char c = call.charAt( i );
            if( ( c < '0' ) || ( c > '9' ) ) {
                break;
            }
        }
        // The loop stopped at paramStart - 1 only if every character after the ';' was a digit;
        // otherwise the part is copied as it is.
        if( i == paramStart - 1 ) {
            sql.append( call.substring( 0, semicolon ) ).append( '"' );
            sql.append( call.substring( semicolon, paramStart - 1 ) );
        } else {
            sql.append( call.substring( 0, paramStart ) );
        }
    }

    /**
     * Runs the escape translation with a throwaway statement, which only receives the flags that
     * escapeSql sets.
     */
    public String nativeSQL( String sql ) throws java.sql.SQLException {
        return escapeSql( sql, SybFactory.instance.createStatement( this ), false );
    }

    /**
     * Translates JDBC escape clauses and the marker character outside quoted text, and detects for
     * update. kludge receives forUpdate and hasReturnParam, and through translateEscapeBody also
     * isCall. The original String object comes back when nothing was rewritten.
     */
    String escapeSql( String sql, SybStatement kludge, boolean anywere ) throws java.sql.SQLException {
        int i;
        char quote;
        char nextChar;

        kludge.forUpdate = false;
        kludge.hasReturnParam = false;
        // Fast path: without '{', without the marker character and without the anywere flag,
        // nothing is scanned, so forUpdate stays false even when the text contains for update.
        if( ( sql.indexOf( '{' ) < 0 ) && ( sql.indexOf( '\u9264' ) < 0 ) && !anywere ) {
            return sql;
        }
        String currentString = sql;
        StringBuffer retval = new StringBuffer( sql.length() );
        quote = 0;
        int keyDu = 0;
        boolean changed = false;

        // Scans currentString, which changes each time an escape is replaced. After a replacement
        // i jumps to escapeEnd, so scanning resumes right after the translated text in the new
        // string.
        for( i = 0; i < currentString.length(); i++ ) {
            nextChar = currentString.charAt( i );
            switch( nextChar ) {
                // A single or double quote opens a quoted section that only the same character
                // closes; braces and keywords inside it are copied unchanged. A doubled quote
                // closes and reopens the section, so 'it''s' stays quoted throughout.
                case '\'':
                case '"':
                    if( quote == 0 ) {
                        quote = nextChar;
                    } else {
                        if( quote == nextChar ) {
                            quote = 0;
                        }
                    }
                    retval.append( nextChar );
                    break;
                case '{':
                    if( quote == 0 ) {
                        changed = true;
                        // parseEscape returns the whole string with this escape, and any escapes
                        // nested in it, translated; escapeEnd then marks the last translated
                        // character. The first translated character is replaced by a space. The
                        // translations built in this class begin either with their own space or
                        // with the whitespace that followed the keyword.
                        currentString = parseEscape( currentString, i, kludge );
                        if( currentString == null ) {
                            throw new java.sql.SQLException( "[SybDriver] Syntax error in escape clause. Missing '}': " + sql, "37000" );
                        }
                        retval.append( ' ' ).append( currentString.substring( i + 1, escapeEnd + 1 ) );
                        i = escapeEnd;
                        continue;
                    }
                    retval.append( nextChar );
                    break;
                case '\u9264':
                    // marks a literal '_' or '%' that is wrapped in brackets
                    if( quote == 0 && currentString.length() > i + 1
                            && ( currentString.charAt( i + 1 ) == '_' || currentString.charAt( i + 1 ) == '%' ) ) {
                        // Outside quotes, the marker before '_' or '%' is dropped and the next
                        // character is wrapped in brackets, so the marker followed by % becomes
                        // [%]. In any other place the marker is copied.
                        retval.append( '[' );
                        retval.append( currentString.charAt( ++i ) );
                        retval.append( ']' );
                        changed = true;
                        break;
                    }
                    retval.append( nextChar );
                    break;
                default:
                    retval.append( nextChar );
                    // Matches for update case-insensitively outside quotes, with exactly one
                    // space: FOR UPDATE sets forUpdate, but for  update with two spaces does not.
                    // A mismatch restarts the match without retesting the current character.
                    if( quote == 0 && Character.toLowerCase( nextChar ) == FOR_UPDATE_CHARS[keyDu] ) {
                        keyDu++;
                        if( keyDu == FOR_UPDATE_CHARS.length ) {
                            kludge.forUpdate = true;
                            keyDu = 0;
                        }
                    } else {
                        keyDu = 0;
                    }
                    break;
            }
        }
        // When nothing was rewritten, the original string is returned even if forUpdate was set.
        if( changed ) {
            return retval.toString();
        }
        return sql;
    }

    /**
     * Finds the '}' that closes the escape opened at start, skipping quoted text. It returns sql
     * made of the prefix, the translation from translateEscapeBody and the rest after the brace.
     * Nested escapes are translated first by recursion, which rewrites sql and leaves i at the end
     * of the nested translation. Returns null when no closing brace exists, which escapeSql
     * reports as a syntax error.
     */
    private String parseEscape( String sql, int start, SybStatement kludge ) throws java.sql.SQLException {
        int i;
        char nextChar;
        char quote;

        quote = 0;
        i = start + 1;
        while( i < sql.length() ) {
            nextChar = sql.charAt( i );
            switch( nextChar ) {
                case '\'':
                case '"':
                    if( quote == 0 ) {
                        quote = nextChar;
                    } else {
                        if( quote == nextChar ) {
                            quote = 0;
                        }
                    }
                    break;
                case '{':
                    if( quote == 0 ) {
                        sql = parseEscape( sql, i, kludge );
                        i = escapeEnd;
                    }
                    break;
                case '}':
                    if( quote == 0 ) {
                        // escapeEnd is taken before the rest is appended, so it is the prefix
                        // length plus the translation length minus 1. For example, a prefix of 2
                        // characters and a 5-character translation give escapeEnd 6.
                        String result = sql.substring( 0, start ) + translateEscapeBody( sql, start + 1, i, kludge );
                        escapeEnd = result.length() - 1;
                        if( i + 1 < sql.length() ) {
                            result = result + sql.substring( i + 1 );
                        }
                        return result;
                    }
                    break;
                default:
                    break;
            }
            i++;
        }
        return null;
    }

    /**
     * Translates the body between bodyStart and the closing brace at position. Characters before
     * the first letter are collected in escape; for {?= call ...} that is ?= and a space. The
     * letters that follow, lower-cased, form the keyword, and everything after them up to position
     * is escapeBody.
     */
    private String translateEscapeBody( String sql, int bodyStart, int position, SybStatement kludge )
            throws java.sql.SQLException {
        int i;

        int escapeStart = bodyStart;
        i = escapeStart;
        StringBuffer escape = new StringBuffer();
        do {
            if( !( ( sql.charAt( i ) >= 'a' && sql.charAt( i ) <= 'z' ) || ( sql.charAt( i ) >= 'A' && sql.charAt( i ) <= 'Z' ) ) ) {
                escape.append( sql.charAt( i++ ) );

            } else {
                StringBuffer keybuffer = new StringBuffer();
                while( ( ( sql.charAt( i ) >= 'a' && sql.charAt( i ) <= 'z' ) || ( sql.charAt( i ) >= 'A' && sql.charAt( i ) <= 'Z' ) ) ) {
                    keybuffer.append( Character.toLowerCase( sql.charAt( i++ ) ) );
                    // A keyword that runs into the closing brace, such as {fn}, has no body and is
                    // rejected.
                    if( i >= position ) {
                        throw new java.sql.SQLException( "[SybDriver] Unsupported escape clause: "
                                + sql.substring( escapeStart - 1, position + 1 ), "37000" );
                    }
                }
                String keyword = new String( keybuffer );
                String escapeBody = sql.substring( i, position );
                StringBuffer result;
                // Date, time and timestamp escapes become just their literal together with its
                // leading space, so {d 'text'} yields ' 'text''.
                if( keyword.equals( "d" ) || keyword.equals( "t" ) || keyword.equals( "ts" ) ) {

                    // no translation needed, pass literals through
                    return escapeBody;
                } else if( keyword.equals( "call" ) ) {
                    // A call becomes execute, then one '?' for each '?' before the keyword, then
                    // the procedure name and the arguments without parentheses. For example, {?=
                    // call proc(?, ?)} gives ' execute ? proc ?, ?  ' and sets hasReturnParam.
                    kludge.isCall = true;
                    result = new StringBuffer();
                    result.append( ' ' );
                    result.append( "execute " );

                    for( i = 0; i < escape.length(); i++ ) {
                        if( escape.charAt( i ) == '?' ) {
                            kludge.hasReturnParam = true;
                            result.append( '?' );
                        }
                    }
                    // Text after the last ')' is appended behind the arguments. Without ')',
                    // everything after '(' is taken; without '(', the whole body goes through
                    // appendCallArguments.
                    int paramStart = escapeBody.indexOf( '(' );
                    if( paramStart >= 0 ) {
                        appendCallArguments( result, escapeBody, paramStart );

                        result.append( ' ' );
                        int paramEnd = escapeBody.lastIndexOf( ')' );

                        if( paramEnd >= 0 ) {
                            result.append( escapeBody.substring( paramStart + 1, paramEnd ) );
                            result.append( ' ' );
                            result.append( escapeBody.substring( paramEnd + 1 ) );
                        } else {
                            result.append( escapeBody.substring( paramStart + 1 ) );
                        }

                    } else {
                        appendCallArguments( result, escapeBody, escapeBody.length() );
                    }

                    result.append( ' ' );
                    return result.toString();

                } else if( keyword.equals( "escape" ) ) {

                    // no translation possible, pass through
                    result = new StringBuffer();
                    // The escape keyword and its body are passed through unchanged.
                    result.append( " escape " );

                    result.append( escapeBody );
                    return result.toString();

                } else if( keyword.equals( "fn" ) ) {
                    // Scalar function bodies are converted by EscapeFunctions.convert.
                    return EscapeFunctions.convert( escapeBody );
                } else if( keyword.equals( "oj" ) ) {
                    // servers from version 12 on support ANSI outer joins
                    if( metaData.majorVersion >= 12 ) {
                        return escapeBody;
                    }

                    // For servers below major version 12, the ANSI outer join is rewritten as a
                    // comma join with a *= or =* condition.
                    result = new StringBuffer();
                    char[] tmp = escapeBody.toCharArray();
                    int index;
                    // The join type comes from the first LEFT or RIGHT word anywhere in the body.
                    // FULL is rejected as unsupported, and a body with none of these words is a
                    // syntax error.
                    int joinType;
                    // search the join type to keep the order of the columns
                    if( ( index = indexOfKeyword( tmp, 0, LEFT_CHARS, false ) ) != -1 ) {
                        joinType = 1;
                    } else if( ( index = indexOfKeyword( tmp, 0, RIGHT_CHARS, false ) ) != -1 ) {
                        joinType = 2;
                    } else if( indexOfKeyword( tmp, 0, FULL_CHARS, false ) != -1 ) {
                        throw new java.sql.SQLException( "[SybDriver] The full outer joins are not supported by Sybase Server.",
                                "IM001" );
                    } else {
                        throw new java.sql.SQLException( "[SybDriver] Syntax error in escape clause: " + escapeBody, "37000" );
                    }
                    // indexOfKeyword returns the index one past the whitespace after the keyword,
                    // so subtracting LEFT_CHARS.length and 2 ends leftPart before the whitespace
                    // in front of the keyword. Trace for ' t1 left outer join t2 on t1.a = t2.a':
                    // LEFT gives 9 and leftPart ' t1', JOIN gives 20, ON gives 26.
                    String leftPart = escapeBody.substring( 0, index - LEFT_CHARS.length - 2 );
                    int joinIndex = indexOfKeyword( tmp, index, JOIN_CHARS, false );
                    if( joinIndex != -1 && joinIndex < tmp.length ) {
                        int onIndex = indexOfKeyword( tmp, joinIndex, ON_CHARS, false );
                        if( onIndex != -1 && onIndex < tmp.length ) {
                            // rightPart runs from after JOIN to the whitespace in front of ON,
                            // onIndex - 4; in the trace that is substring(20, 22), t2.
                            String rightPart = escapeBody.substring( joinIndex, onIndex - 4 );
                            int eq = EscapeFunctions.indexOf( '=', onIndex, escapeBody );
                            if( eq != -1 && eq < tmp.length - 1 ) {
                                String onPart = null;
                                switch( joinType ) {
                                    case 1:
                                        onPart = " *= ";
                                        break;
                                    case 2:
                                        onPart = " =* ";
                                        break;
                                    default:
                                        break;
                                }
                                // For the trace, with the '=' reported at 31, the result is ' t1,
                                // t2 WHERE t1.a  *=  t2.a'. Text after the '=' is kept as it
                                // stands.
                                result.append( leftPart + ", " + rightPart + " WHERE " + escapeBody.substring( onIndex, eq ) + onPart
                                        + escapeBody.substring( eq + 1, tmp.length ) );
                                return result.toString();
                            }
                            throw new java.sql.SQLException( "[SybDriver] Syntax error in escape clause: " + escapeBody, "37000" );
                        }
                        throw new java.sql.SQLException( "[SybDriver] Syntax error in escape clause: " + escapeBody, "37000" );
                    }
                    throw new java.sql.SQLException( "[SybDriver] Syntax error in escape clause: " + escapeBody, "37000" );
                }
                // Any other keyword, such as {limit 5}, is rejected, and its text appears in the
                // message.
                throw new java.sql.SQLException( "[SybDriver] Unknown escape sequence '{" + keyword + escapeBody + "}'", "37000" );
            }
        } while( i < position );
        // Every parsed keyword returns or throws, so the loop only repeats over leading non-letter
        // characters. A body without letters, such as {}, ends here with the unsupported error.
        throw new java.sql.SQLException( "[SybDriver] Unsupported escape clause: " + sql.substring( escapeStart - 1, position + 1 ),
                "37000" );
    }

    public synchronized void setAutoCommit( boolean newValue ) throws java.sql.SQLException {
        try {
            if( autoCommit == newValue ) {
                return;
            }
            autoCommit = newValue;
            String command;

            if( chainedMode ) {
                if( newValue == true ) {
                    command = "IF @@TRANCOUNT>0 COMMIT TRAN SET CHAINED OFF";

                } else {
                    command = "SET CHAINED ON BEGIN TRAN";
                }
            } else {
                if( newValue == true ) {
                    command = "IF @@TRANCOUNT>0 COMMIT TRAN";

                } else {
                    command = "BEGIN TRAN";
                }
            }
            // The reply must be read before any other send. Server errors in it are thrown by
            // readPacket and converted by toSQLException.
            sendQuery( TYPE_QUERY, command );
            driver.log( command );
            readPacket( null, null, null );
        } catch( Throwable e ) {
            throw SybDriver.toSQLException( e );
        }
    }

    public boolean getAutoCommit() throws java.sql.SQLException {
        return autoCommit;
    }

    /**
     * In manual mode a new transaction begins right after the commit, so the connection stays
     * inside a transaction as setAutoCommit(false) left it. In autocommit mode only an open
     * transaction is committed.
     */
    public synchronized void commit() throws java.sql.SQLException {
        String command;

        if( autoCommit ) {
            command = "IF @@TRANCOUNT>0 COMMIT TRAN";

        } else {
            command = "IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN";
        }
        try {
            sendQuery( TYPE_QUERY, command );
            driver.log( command );
            readPacket( null, null, null );
        } catch( Throwable e ) {
            throw SybDriver.toSQLException( e );
        }
    }

    /**
     * Mirrors commit: in manual mode a new transaction begins right after the rollback, and in
     * autocommit mode only an open transaction is rolled back.
     */
    public synchronized void rollback() throws java.sql.SQLException {
        String command;

        if( autoCommit == false ) {
            command = "IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN";

        } else {
            command = "IF @@TRANCOUNT>0 ROLLBACK TRAN";
        }
        try {
            sendQuery( TYPE_QUERY, command );
            driver.log( command );
            readPacket( null, null, null );
        } catch( Throwable e ) {
            throw SybDriver.toSQLException( e );
        }
    }

    /**
     * Only the first call closes anything. It lowers the static connection counter if it is above
     * zero, closes both streams, and then closes the socket or the file. The finally block nulls
     * these fields even when a close fails, so later sends report 08S01.
     */
    public synchronized void close() throws java.sql.SQLException {
        if( !closed ) {
            closed = true;
            if( connectionCounter > 0 ) {
                connectionCounter--;
            }
            driver.log( "Connection.close" );
            try {
                inputStream.close();
                outputStream.close();
                if( socket != null ) {
                    socket.close();
                } else {
                    fileHandle.close();
                }
            } catch( Throwable e ) {
                throw SybDriver.toSQLException( e );
            } finally {
                inputStream = null;
                outputStream = null;
                socket = null;
                fileHandle = null;
            }
        }
    }

    /**
     * Probes the server at most once per second; within 1000 ms of the last successful probe it
     * answers false at once. With no unread input it sends an attention packet and reads the reply
     * with pingStatement. An IOException, or an error with SQLState 08S01, closes the connection
     * and answers true; other SQL errors and pending unread input answer false.
     */
    public synchronized boolean isClosed() throws java.sql.SQLException {
        if( closed ) {
            return true;
        }
        try {
            long time = System.currentTimeMillis();

            if( lastActivityTime + 1000 > time ) {
                return false;
            }
            try {
                if( inputStream.available() <= 0 ) {
                    outputStream.write( ATTENTION_PACKET );
                    outputStream.flush();
                    readPacket( pingStatement, null, null );
                    lastActivityTime = time;
                }
            } catch( IOException e ) {
                close();
                return true;

            } catch( java.sql.SQLException th ) {
                if( "08S01".equals( th.getSQLState() ) ) {
                    close();
                    return true;
                }
            }
        } catch( Throwable e ) {
            throw SybDriver.toSQLException( e );
        }
        return false;
    }

    public DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return metaData;
    }

    public void setReadOnly( boolean readOnly ) throws java.sql.SQLException {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws java.sql.SQLException {
        return readOnly;
    }

    /**
     * Sends use with the given name and reads the reply. The catalog field is updated only if the
     * reply contains a database environment change. Does nothing on anywhereServer connections.
     */
    public void setCatalog( String name ) throws java.sql.SQLException {
        if( anywhereServer ) {
            return;
        }
        try {
            String sqlCommand = "use " + name;

            // Locks the connection around the send and read pair, since this method itself is not
            // synchronized.
            synchronized( this ) {
                sendQuery( TYPE_QUERY, sqlCommand );
                driver.log( sqlCommand );
                readPacket( null, null, null );
            }
        } catch( Throwable e ) {
            throw SybDriver.toSQLException( e );
        }
    }

    public String getCatalog() throws java.sql.SQLException {
        return catalog;
    }

    /**
     * This method sets the transaction isolation mode for the current
     * connection. The JDBC driver supports the following isolation modes:
     * <ul>
     * <li>NONE
     * <li>READ_COMMITTED
     * <li>READ_UNCOMMITTED
     * <li>REPEATABLE_READ
     * <li>SERIALIZABLE
     * </ul>
     * 
     * @param level The transaction isolation level.
     * @see Connection#setTransactionIsolation
     */
    public void setTransactionIsolation( int level ) throws java.sql.SQLException {
        // Validates first: an unknown level throws S1009 before any state changes.
        // TRANSACTION_NONE sends nothing and, with implicitTransactions, switches autocommit on.
        // Every other level sends its SET command and, with implicitTransactions, switches
        // autocommit off, which opens a transaction.
        String command;

        switch( level ) {
            case Connection.TRANSACTION_NONE:
                isolationLevel = level;
                if( implicitTransactions ) {
                    setAutoCommit( true );
                }
                return;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                command = "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED";
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                command = "SET TRANSACTION ISOLATION LEVEL READ COMMITTED";
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                command = "SET TRANSACTION ISOLATION LEVEL REPEATABLE READ";
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                command = "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE";
                break;
            default:
                throw new java.sql.SQLException( "[SybDriver] Incorrect argument " + level
                        + " passed to method setTransactionIsolation().", "S1009" );
        }
        // The level is stored before the command is sent.
        isolationLevel = level;
        synchronized( this ) {
            sendQuery( TYPE_QUERY, command );
            driver.log( command );
            readPacket( null, null, null );
            // setAutoCommit is synchronized on this same object, so calling it while the lock is
            // held is allowed.
            if( implicitTransactions ) {
                setAutoCommit( false );
            }
        }
    }

    /**
     * This method returns the transaction isolation mode set by calling the
     * setTransactionIsolation() method.
     * 
     * @return the current isolation mode.
     */
    public int getTransactionIsolation() throws java.sql.SQLException {
        return isolationLevel;
    }

    public SQLWarning getWarnings() throws java.sql.SQLException {
        if( suppressWarnings ) {
            return null;
        } else {
            return warnings;
        }
    }

    public void clearWarnings() throws java.sql.SQLException {
        warnings = null;
    }

    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws java.sql.SQLException {
        return SybFactory.instance.createStatement( this, resultSetType, resultSetConcurrency );
    }

    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws java.sql.SQLException {
        return SybFactory.instance.createPreparedStatement( this, sql, resultSetType, resultSetConcurrency );
    }

    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws java.sql.SQLException {
        return SybFactory.instance.createCallableStatement( this, sql, resultSetType, resultSetConcurrency );
    }

    /**
     * Returns a copy, or a new empty map when none was set, so callers cannot change the stored
     * map.
     */
    public Map getTypeMap() throws java.sql.SQLException {
        return ( typeMap == null ) ? new Hashtable() : (Map)typeMap.clone();
    }

    /**
     * Copies the given map into a Hashtable, which rejects null keys and values.
     */
    public void setTypeMap( Map map ) throws java.sql.SQLException {
        typeMap = new Hashtable( map );
    }

    /**
     * Uses the converter when it exists and succeeds. Otherwise each character becomes its low
     * byte, so U+00E9 gives 0xE9 and U+20AC gives 0xAC.
     */
    byte[] encodeString( String str ) {
        byte[] result = null;

        try {
            if( charsetConverter != null ) {
                result = charsetConverter.encode( str );
            }
        } catch( Throwable th ) {
            // fall back to the default conversion
        }
        if( result == null ) {
            result = new byte[str.length()];
            str.getBytes( 0, result.length, result, 0 );
        }
        return result;
    }

    /**
     * Same fallback as encodeString, for one character, with the result cached by character value.
     * The cache is allocated on first use and keeps the array from whichever conversion ran first.
     */
    private byte[] encodeChar( char c ) {
        if( charCache == null ) {
            charCache = new byte[65535][];
        }
        byte[] result = charCache[c];

        if( result != null ) {
            return result;
        }

        try {
            if( charsetConverter != null ) {
                result = charCache[c] = charsetConverter.encodeChars( new char[] { c } );
            }
        } catch( Throwable th ) {
            // fall back to the default conversion
        }
        if( result == null ) {
            result = charCache[c] = new byte[1];
            result[0] = (byte)c;
        }
        return result;
    }

    /**
     * Write a parameter name/type/attribute into the packet
     * 
     * @param name the parameter name
     * @param type the parameter type
     * @param length the character length or byte length
     * @param isOutput output flag
     * @param white if false a parameter of type NULL is described as CHAR
     * @exception java.sql.SQLException
     */
    private void writeParamHeader( byte[] name, int type, int length, boolean isOutput, boolean white ) throws java.sql.SQLException {
        // The name is cut to 30 bytes and written behind its length byte. A null name is a single
        // zero byte.
        if( name != null ) {
            int nameLength = name.length;

            if( nameLength > 30 ) {
                nameLength = 30;
            }
            packetBuffer[bufferPos++] = (byte)nameLength;
            System.arraycopy( name, 0, packetBuffer, bufferPos, nameLength );
            bufferPos += nameLength;
        } else {
            packetBuffer[bufferPos++] = (byte)0x00;
        }
        // Status byte 0x21 for output parameters and 0 otherwise, followed by four zero bytes.
        packetBuffer[bufferPos++] = isOutput ? (byte)0x21 : 0x00;
        packetBuffer[bufferPos++] = 0x00;
        packetBuffer[bufferPos++] = 0x00;
        packetBuffer[bufferPos++] = 0x00;
        packetBuffer[bufferPos++] = 0x00;
        // With white false, a NULL parameter is described as CHAR, which then takes the short
        // character format below.
        if( !white && type == Types.NULL ) {
            type = Types.CHAR;
        }

        // Each type group writes its type byte and format bytes. Character and binary types choose
        // by length: under 256 the short form, otherwise the large-parameter form, otherwise the
        // long form, otherwise an error.
        switch( type ) {
            case -12348:
            case -12347:
            case -12344:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                if( length < 256 ) {
                    packetBuffer[bufferPos++] = (byte)0x27;
                    packetBuffer[bufferPos++] = (byte)0xff;
                } else if( supportsLargeParams ) {
                    packetBuffer[bufferPos++] = (byte)0x24;
                    packetBuffer[bufferPos++] = (byte)0x03;
                    packetBuffer[bufferPos++] = (byte)0x00;
                    packetBuffer[bufferPos++] = (byte)0x00;
                } else {
                    if( !supportsLongVarchar ) {
                        throw new java.sql.SQLException( "[SybDriver] Parameter longer than 256 characters not supported by server." );
                    }
                    packetBuffer[bufferPos++] = (byte)0xAF;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                }
                packetBuffer[bufferPos++] = (byte)0x00;
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                packetBuffer[bufferPos++] = (byte)0x32;
                packetBuffer[bufferPos++] = (byte)0;
                break;
            case Types.TINYINT:
            case Types.NULL:
            case Types.INTEGER:
            case Types.SMALLINT:
                packetBuffer[bufferPos++] = (byte)0x26;
                packetBuffer[bufferPos++] = (byte)0x04;
                packetBuffer[bufferPos++] = (byte)0x00;
                break;
            case Types.BIGINT:
                packetBuffer[bufferPos++] = (byte)0x6c;
                packetBuffer[bufferPos++] = (byte)0x21;
                packetBuffer[bufferPos++] = (byte)0x20;
                packetBuffer[bufferPos++] = (byte)0;
                packetBuffer[bufferPos++] = (byte)0;
                break;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                if( length < 256 ) {
                    packetBuffer[bufferPos++] = (byte)0x25;
                    packetBuffer[bufferPos++] = (byte)0xff;
                } else if( supportsLargeBinary ) {
                    packetBuffer[bufferPos++] = (byte)0x24;
                    packetBuffer[bufferPos++] = (byte)0x04;
                    packetBuffer[bufferPos++] = (byte)0x00;
                    packetBuffer[bufferPos++] = (byte)0x00;
                } else {
                    if( !supportsLongBinary ) {
                        throw new java.sql.SQLException( "[SybDriver] Parameter longer than 256 bytes not supported by server." );
                    }
                    packetBuffer[bufferPos++] = (byte)0xE1;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                    packetBuffer[bufferPos++] = (byte)0xFF;
                }
                packetBuffer[bufferPos++] = (byte)0x00;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Decimals cap their fourth format byte at 38. BIGINT writes the same bytes with 0
                // in that position.
                if( length > 38 ) {
                    length = 38;
                }
                packetBuffer[bufferPos++] = (byte)0x6c;
                packetBuffer[bufferPos++] = (byte)0x21;
                packetBuffer[bufferPos++] = (byte)0x20;
                packetBuffer[bufferPos++] = (byte)length;
                packetBuffer[bufferPos++] = (byte)0;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                packetBuffer[bufferPos++] = (byte)0x6d;
                packetBuffer[bufferPos++] = (byte)0x08;
                packetBuffer[bufferPos++] = (byte)0x00;
                break;
            case Types.REAL:
                packetBuffer[bufferPos++] = (byte)0x6d;
                packetBuffer[bufferPos++] = (byte)0x04;
                packetBuffer[bufferPos++] = (byte)0x00;
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                packetBuffer[bufferPos++] = (byte)0x6f;
                packetBuffer[bufferPos++] = (byte)0x08;
                packetBuffer[bufferPos++] = (byte)0x00;
                break;
            // Types outside these groups, such as Types.ARRAY, are rejected.
            default:
                throw new java.sql.SQLException( "[SybDriver] Unknown Parameter type:" + type );
        }
    }

    /**
     * Writes one parameter value in binary form at bufferPos. Returns true when the value is
     * complete, and false when it stopped because the buffer is nearly full. The sender then
     * flushes a packet and calls again with the same arguments, while paramPosition and
     * scratchBytes carry the progress. The value layout matches the format that writeParamHeader
     * declared for the same type.
     */
    boolean writeParamValue( Object value, int paramDescLength, int type, boolean isOutputParams ) throws Exception {
        switch( type ) {
            case -12352:
            case -12350: {
                // procedure name of a RPC
                scratchBytes = encodeString( (String)value );
                int length = ( (String)value ).length();
                // Name token: 0xE6, a two-byte length of the name length plus 3, the name length,
                // the name, an option byte of 0 for -12350 or 2 for -12352, and a zero byte. For
                // example, proc gives E6 07 00 04 p r o c 00 00.
                packetBuffer[bufferPos++] = (byte)0xE6;
                int tokenLength = length + 3;
                packetBuffer[bufferPos++] = (byte)tokenLength;
                packetBuffer[bufferPos++] = (byte)( tokenLength >> 8 );
                packetBuffer[bufferPos++] = (byte)length;
                System.arraycopy( scratchBytes, 0, packetBuffer, bufferPos, scratchBytes.length );
                bufferPos += scratchBytes.length;
                packetBuffer[bufferPos++] = (byte)( -12350 - type );
                packetBuffer[bufferPos++] = (byte)0;
                return true;
            }
            // -12346 and -12342 write nothing here, -12343 copies its raw bytes unchanged, and
            // -12340 lets the ParameterWriter write itself into this connection.
            case -12346:
                return true;
            case -12343:
                scratchBytes = (byte[])value;
                System.arraycopy( scratchBytes, 0, packetBuffer, bufferPos, scratchBytes.length );
                bufferPos += scratchBytes.length;
                return true;
            case -12342:
                return true;
            case -12340:
                ( (ParameterWriter)value ).writeTo( this );
                return true;
            default:
                // A null value is a single zero length byte, whatever the remaining type.
                if( value == null ) {
                    packetBuffer[bufferPos++] = 0;
                    return true;
                }
                switch( type ) {
                    case -12348:
                        // -12348 values are Readers. The length (characters divided by charWidth)
                        // goes out on the first call, then one character per read, encoded through
                        // encodeChar. The loop stops 4 bytes before the buffer end, the size of
                        // the zero terminator written below.
                        if( paramPosition == 0 ) {
                            writeCharLength( paramDescLength / charWidth );
                        }
                        while( paramPosition < paramDescLength && bufferPos < ( packetBuffer.length - 4 ) ) {
                            int read = ( (Reader)value ).read();
                            // A reader that ends before the declared length fails the send with
                            // S1000.
                            if( read == -1 ) {
                                throw new java.sql.SQLException( "[SybDriver] Unexpected end in parameter/value reader at position "
                                        + paramPosition + " required length " + paramDescLength, "S1000" );
                            }
                            scratchBytes = encodeChar( (char)read );
                            for( int i = 0; i < scratchBytes.length; i++ ) {
                                packetBuffer[bufferPos++] = scratchBytes[i];
                            }
                            paramPosition++;
                        }
                        if( paramPosition == paramDescLength ) {
                            // This case only happens when writeCharLength chose the
                            // large-parameter form, because without it and without long varchar
                            // support writeCharLength throws.
                            if( paramDescLength > 255 && !supportsLongVarchar ) {
                                // last chunk has zero length
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                            }
                            return true;
                        }
                        return false;
                    case -12347:
                        // -12347 values are streams of two-byte characters with the high byte
                        // first. The length is half the byte count, and only each low byte is
                        // written; for example, 10 stream bytes give length 5 and 5 data bytes.
                        if( paramPosition == 0 ) {
                            writeCharLength( paramDescLength / 2 );
                        }
                        while( paramPosition < paramDescLength && bufferPos < ( packetBuffer.length - 4 ) ) {
                            ( (InputStream)value ).read();
                            int low = ( (InputStream)value ).read();
                            if( low == -1 ) {
                                throw new java.sql.SQLException( "[SybDriver] Unexpected end in unicode parameter/value stream at position "
                                        + paramPosition + " required length " + paramDescLength, "S1000" );
                            }
                            paramPosition += 2;
                            packetBuffer[bufferPos++] = (byte)low;
                        }
                        if( paramPosition == paramDescLength ) {
                            if( paramDescLength > 255 && !supportsLongVarchar ) {
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                            }
                            return true;
                        }
                        return false;
                    case -12344:
                    case Types.CHAR:
                    case Types.VARCHAR: {
                        // Strings are encoded once, when paramPosition is 0, and copied in chunks
                        // as large as the buffer allows. -12344 values are already encoded bytes.
                        if( paramPosition == 0 ) {
                            scratchBytes = ( type != -12344 ) ? encodeString( (String)value ) : (byte[])value;
                            writeCharLength( scratchBytes.length );
                        }
                        int length = Math.min( scratchBytes.length - paramPosition, packetBuffer.length - bufferPos );
                        if( length > 0 ) {
                            System.arraycopy( scratchBytes, paramPosition, packetBuffer, bufferPos, length );
                            paramPosition += length;
                            bufferPos += length;
                        }
                        if( paramPosition == scratchBytes.length ) {
                            if( length > 255 && !supportsLongVarchar ) {
                                // last chunk has zero length
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                            }
                            return true;
                        }
                        return false;
                    }
                    case Types.BIT:
                    case Types.BOOLEAN:
                        // BIT has no length byte; its header declared a fixed one-byte type.
                        packetBuffer[bufferPos++] = ( (Boolean)value ).booleanValue() ? (byte)1 : (byte)0;
                        return true;
                    case Types.TINYINT:
                    case Types.INTEGER:
                    case Types.SMALLINT: {
                        // All three integer sizes go out as length 4 followed by four
                        // little-endian bytes; for example, 258 gives 04 02 01 00 00.
                        packetBuffer[bufferPos++] = (byte)4;
                        int intValue = ( (Number)value ).intValue();
                        for( int i = 0; i < 4; i++ ) {
                            packetBuffer[bufferPos++] = (byte)intValue;
                            intValue >>>= 8;
                        }
                        return true;
                    }
                    case Types.BIGINT: {
                        // BIGINT uses the decimal layout with scale 0: length 9, a sign byte, then
                        // 8 magnitude bytes in big-endian order. For example, -5 gives 09 01 00 00
                        // 00 00 00 00 00 05. Zero is written with sign byte 1.
                        long longValue = ( (Number)value ).longValue();
                        int sign;
                        if( longValue > 0 ) {
                            sign = 0;
                        } else {
                            sign = 1;
                            longValue = -longValue;
                        }
                        packetBuffer[bufferPos++] = (byte)9;
                        packetBuffer[bufferPos++] = (byte)sign;
                        for( int i = 7; i >= 0; i-- ) {
                            packetBuffer[bufferPos++] = (byte)( longValue >> 8 * i );
                        }
                        return true;
                    }
                    case Types.LONGVARBINARY:
                        // Binary streams: the length goes out on the first call, then one byte per
                        // read until the declared length. This loop may fill the buffer to its
                        // end.
                        if( paramPosition == 0 ) {
                            writeByteLength( paramDescLength );
                        }
                        while( paramPosition < paramDescLength && ( bufferPos < packetBuffer.length ) ) {
                            int read = ( (InputStream)value ).read();
                            if( read == -1 ) {
                                throw new java.sql.SQLException( "[SybDriver] Unexpected end in binary parameter/value stream at position "
                                        + paramPosition + " required length " + paramDescLength );
                            }
                            packetBuffer[bufferPos++] = (byte)read;
                            paramPosition++;
                        }
                        if( paramPosition == paramDescLength ) {
                            if( paramDescLength > 255 && !supportsLongBinary ) {
                                // last chunk has zero length
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                            }
                            return true;
                        }
                        return false;
                    case Types.VARBINARY:
                    case Types.BINARY: {
                        if( paramPosition == 0 ) {
                            // Byte arrays are copied in chunks like strings, with the length taken
                            // from the array.
                            scratchBytes = (byte[])value;
                            writeByteLength( scratchBytes.length );
                        }
                        int length = Math.min( scratchBytes.length - paramPosition, packetBuffer.length - bufferPos );
                        if( length > 0 ) {
                            System.arraycopy( scratchBytes, paramPosition, packetBuffer, bufferPos, length );
                            paramPosition += length;
                            bufferPos += length;
                        }
                        if( paramPosition == scratchBytes.length ) {
                            if( length > 255 && !supportsLongBinary ) {
                                // last chunk has zero length
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                            }
                            return true;
                        }
                        return false;
                    }
                    case Types.LONGVARCHAR:
                        // ASCII streams: each byte read is one character, and reading stops 4
                        // bytes before the buffer end.
                        if( paramPosition == 0 ) {
                            writeCharLength( paramDescLength );
                        }
                        while( paramPosition < paramDescLength && bufferPos < ( packetBuffer.length - 4 ) ) {
                            int read = ( (InputStream)value ).read();
                            if( read == -1 ) {
                                throw new java.sql.SQLException( "[SybDriver]Unexpected end in ASCII parameter/value stream at position "
                                        + paramPosition + " required length " + paramDescLength, "S1000" );
                            }
                            packetBuffer[bufferPos++] = (byte)read;
                            paramPosition++;
                        }
                        if( paramPosition == paramDescLength ) {
                            if( paramDescLength > 255 && !supportsLongVarchar ) {
                                // last chunk has zero length
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                                packetBuffer[bufferPos++] = (byte)0;
                            }
                            return true;
                        }
                        return false;
                    case Types.NULL:
                        packetBuffer[bufferPos++] = (byte)4;
                        packetBuffer[bufferPos++] = (byte)0x00;
                        return true;
                    case Types.NUMERIC:
                    case Types.DECIMAL: {
                        // Numbers other than BigDecimal go through double, so 0.1 becomes its
                        // exact binary expansion, rounded half up to paramDescLength digits when
                        // its scale is larger.
                        if( ( value instanceof BigDecimal ) == false ) {
                            BigDecimal aux = new BigDecimal( ( (Number)value ).doubleValue() );

                            if( aux.scale() > paramDescLength ) {
                                aux = aux.setScale( paramDescLength, BigDecimal.ROUND_HALF_UP );
                            }
                            value = aux;
                        }

                        // The unscaled magnitude is written big-endian behind a length byte
                        // (magnitude bytes + 1) and a sign byte of 1 for negatives. For example,
                        // -12.5 gives 02 01 7D, and 2.00 gives 03 00 00 C8 because toByteArray
                        // keeps a leading zero for 200.
                        int sign = ( ( (BigDecimal)value ).signum() < 0 ) ? 1 : 0;
                        if( ( (BigDecimal)value ).scale() > 38 ) {
                            value = ( (BigDecimal)value ).setScale( 38, BigDecimal.ROUND_HALF_UP );
                        }
                        byte[] tmp = ( (BigDecimal)value ).unscaledValue().abs().toByteArray();

                        packetBuffer[bufferPos++] = (byte)( tmp.length + 1 );
                        packetBuffer[bufferPos++] = (byte)sign;

                        for( int i = 0; i < tmp.length; i++ ) {
                            packetBuffer[bufferPos++] = tmp[i];
                        }
                        return true;
                    }
                    case Types.FLOAT:
                    case Types.DOUBLE: {
                        // IEEE 754 bits, least significant byte first, behind length 8; REAL below
                        // does the same with 4 bytes.
                        packetBuffer[bufferPos++] = (byte)8;
                        long tmpLong = Double.doubleToLongBits( ( (Number)value ).doubleValue() );
                        for( int i = 0; i < 8; i++ ) {
                            packetBuffer[bufferPos++] = (byte)tmpLong;
                            tmpLong >>>= 8;
                        }
                        return true;
                    }
                    case Types.REAL: {
                        packetBuffer[bufferPos++] = (byte)4;
                        int bits = Float.floatToIntBits( ( (Number)value ).floatValue() );
                        for( int i = 0; i < 4; i++ ) {
                            packetBuffer[bufferPos++] = (byte)bits;
                            bits >>>= 8;
                        }
                        return true;
                    }
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP: {
                        if( value == null ) {
                            packetBuffer[bufferPos++] = 0;
                            return true;
                        }
                        packetBuffer[bufferPos++] = 8;
                        // Eight bytes: four little-endian bytes of the day number from
                        // computeDayNumber, then four of the time of day. A Date or Timestamp sent
                        // as TIME gets day 25567, which is what computeDayNumber gives for (1970,
                        // 0, 1). A Time value or a plain java.util.Date gets day 0.
                        int days = 0;
                        // time of day in 1/300 seconds
                        int milli = 0;

                        if( ( value instanceof Date ) || ( value instanceof Timestamp ) ) {
                            if( type != Types.TIME ) {
                                days = computeDayNumber( ( (java.util.Date)value ).getYear() + 1900,
                                    ( (java.util.Date)value ).getMonth(), ( (java.util.Date)value ).getDate() );
                            } else {
                                days = 25567;
                            }
                        }
                        if( ( ( value instanceof Time ) || ( value instanceof Timestamp ) ) && type != Types.DATE ) {
                            // Time of day from Time or Timestamp values unless the type is DATE;
                            // for example, 13:30:15 gives 13 * 1080000 + 30 * 18000 + 15 * 300 =
                            // 14584500.
                            milli = ( (java.util.Date)value ).getHours() * ( 300 * 60 * 60 )
                                + ( (java.util.Date)value ).getMinutes() * ( 300 * 60 ) + ( (java.util.Date)value ).getSeconds() * 300;
                            if( ( value instanceof Timestamp ) && type == Types.TIMESTAMP ) {
                                // Nanoseconds become milliseconds, times 3, rounded to the nearest
                                // 1/300 s and capped at 299. So 500 ms gives 150, and 999 ms gives
                                // 300, which is capped to 299.
                                int fraction = ( ( ( (Timestamp)value ).getNanos() / 1000000 * 3 ) + 5 ) / 10;
                                if( fraction >= 300 ) {
                                    fraction = 300 - 1;
                                }
                                milli += fraction;
                            }
                        }

                        for( int i = 0; i < 4; i++ ) {
                            packetBuffer[bufferPos++] = (byte)days;
                            days >>>= 8;
                        }

                        for( int i = 0; i < 4; i++ ) {
                            packetBuffer[bufferPos++] = (byte)milli;
                            milli >>>= 8;
                        }

                        return true;
                    }
                    default:
                        throw new java.sql.SQLException( "[SybDriver] Unknown output datatype:" + type, "S10004" );
                }
        }
    }

    /**
     * Computes the number of days since Jan 1 1900.
     * 
     * @param year the year
     * @param month the month, 0 based
     * @param day the day of the month
     * @return the number of days since Jan 1 1900
     */
    private int computeDayNumber( int year, int month, int day ) {
        // Day within the year: the day plus the days before the month, plus one from March on in
        // leap years.
        int days = day + DAYS_BEFORE_MONTH[month];

        // add the leap day after February of a leap year
        if( month >= 2 ) {
            if( ( ( year % 400 ) == 0 ) || ( ( ( year % 4 ) == 0 ) && ( ( year % 100 ) != 0 ) ) ) {
                days++;
            }
        }

        // Adds the days from 1753 to the start of the year: 365 per year plus leap days (every
        // fourth year, minus centuries, plus every fourth century). Then 53691 is subtracted to
        // count from 1900. For (1900, 0, 1): 1 + 53655 + 36 - 1 + 0 = 53691, minus 53691 gives 0.
        year -= 1753;
        days += ( 365 * year + ( year >> 2 ) - ( ( year + 52 ) / 100 ) + ( ( ( year + 52 ) / 100 + 1 ) >> 2 ) );

        days -= 53691;

        return days;
    }

    /**
     * Writes a character length. Up to 255 it is one byte. With large-parameter support it is
     * three zero bytes, then the length little-endian with bit 31 set. With long varchar support
     * it is four little-endian bytes. Otherwise it is an error. For example, 300 becomes 00 00 00
     * 2C 01 00 80 in the large form and 2C 01 00 00 in the long form.
     */
    private void writeCharLength( int length ) throws java.sql.SQLException {
        if( length <= 255 ) {
            packetBuffer[bufferPos++] = (byte)length;
        } else if( supportsLargeParams ) {
            packetBuffer[bufferPos++] = (byte)0;
            packetBuffer[bufferPos++] = (byte)0;
            packetBuffer[bufferPos++] = (byte)0;
            length |= 0x80000000;
            packetBuffer[bufferPos++] = (byte)length;
            packetBuffer[bufferPos++] = (byte)( length >>> 8 );
            packetBuffer[bufferPos++] = (byte)( length >>> 16 );
            packetBuffer[bufferPos++] = (byte)( length >>> 24 );
        } else if( supportsLongVarchar ) {
            packetBuffer[bufferPos++] = (byte)length;
            packetBuffer[bufferPos++] = (byte)( length >>> 8 );
            packetBuffer[bufferPos++] = (byte)( length >>> 16 );
            packetBuffer[bufferPos++] = (byte)( length >>> 24 );
        } else {
            throw new java.sql.SQLException( "[SybDriver] Parameter longer than 256 characters not supported." );
        }
    }

    /**
     * Same three layouts as writeCharLength for binary lengths, chosen by the large-binary and
     * long-binary flags instead.
     */
    private void writeByteLength( int length ) throws java.sql.SQLException {
        if( length <= 255 ) {
            packetBuffer[bufferPos++] = (byte)length;
        } else if( supportsLargeBinary ) {
            packetBuffer[bufferPos++] = (byte)0;
            packetBuffer[bufferPos++] = (byte)0;
            packetBuffer[bufferPos++] = (byte)0;
            length |= 0x80000000;
            packetBuffer[bufferPos++] = (byte)length;
            packetBuffer[bufferPos++] = (byte)( length >>> 8 );
            packetBuffer[bufferPos++] = (byte)( length >>> 16 );
            packetBuffer[bufferPos++] = (byte)( length >>> 24 );
        } else if( supportsLongBinary ) {
            packetBuffer[bufferPos++] = (byte)length;
            packetBuffer[bufferPos++] = (byte)( length >>> 8 );
            packetBuffer[bufferPos++] = (byte)( length >>> 16 );
            packetBuffer[bufferPos++] = (byte)( length >>> 24 );
        } else {
            throw new java.sql.SQLException( "[SybDriver] Parameter longer than 256 bytes not supported." );
        }
    }

    /**
     * Pads one-digit month and day fields with a leading zero, and shortens long values. Text
     * without a hyphen is only trimmed. The day field ends at the first space after the second
     * hyphen, else at a single quote, else at a double quote, else at the end. For example, a
     * month field of 1 becomes 01.
     */
    static String normalizeDateString( String s ) {
        String input = s.trim();
        int hyphenIndex1 = input.indexOf( '-' );
        if( hyphenIndex1 < 0 ) {
            return input;
        }
        StringBuffer output = new StringBuffer( input.length() );
        output.append( input.substring( 0, hyphenIndex1++ ) );

        int hyphenIndex2 = input.indexOf( '-', hyphenIndex1 );
        if( hyphenIndex2 < 0 ) {
            output.append( input.substring( hyphenIndex1 ) );

        } else {
            if( hyphenIndex2 - hyphenIndex1 == 1 ) {
                output.append( '0' );
            }
            output.append( input.substring( hyphenIndex1, hyphenIndex2++ ) );
            int spaceIndex = input.indexOf( ' ', hyphenIndex2 );
            if( spaceIndex < 0 ) {
                spaceIndex = input.indexOf( '\'', hyphenIndex2 );
            }
            if( spaceIndex < 0 ) {
                spaceIndex = input.indexOf( '"', hyphenIndex2 );
            }
            if( spaceIndex < 0 ) {
                spaceIndex = input.length();
            }
            if( spaceIndex - hyphenIndex2 == 1 ) {
                output.append( '0' );
            }
            output.append( input.substring( hyphenIndex2 ) );
        }

        // Quoted text over 23 characters keeps 22 and gets its quote back; unquoted text over 21
        // characters keeps 21. For the form yyyy-mm-dd hh:mm:ss.fff that leaves one fractional
        // digit.
        char quote = output.charAt( 0 );
        if( ( quote == '\'' ) || ( quote == '"' ) ) {
            if( output.length() > 23 ) {
                output.setLength( 22 );
                output.append( quote );
            }
        } else {
            if( output.length() > 21 ) {
                output.setLength( 21 );
            }
        }
        return output.toString();
    }

    /**
     * Writes a value as SQL text, for plain query packets and for the text part of language
     * requests. It follows the same chunking contract as writeParamValue: false means call again
     * after a flush. Null, or type NULL, becomes the word null.
     */
    boolean writeLiteralValue( Object value, int paramDescLength, int type ) throws Exception {
        if( value == null || type == Types.NULL ) {
            if( NULL_BYTES == null ) {
                NULL_BYTES = encodeString( "null" );
            }
            System.arraycopy( NULL_BYTES, 0, packetBuffer, bufferPos, NULL_BYTES.length );
            bufferPos += NULL_BYTES.length;
            return true;
        }
        switch( type ) {
            case -12352:
            case -12350: {
                // procedure name of a RPC
                if( paramPosition == 0 ) {
                    if( EXECUTE_BYTES == null ) {
                        EXECUTE_BYTES = encodeString( "execute " );
                    }
                    System.arraycopy( EXECUTE_BYTES, 0, packetBuffer, bufferPos, EXECUTE_BYTES.length );
                    bufferPos += EXECUTE_BYTES.length;
                }
                scratchBytes = encodeString( (String)value );
                int length = Math.min( scratchBytes.length - paramPosition, packetBuffer.length - bufferPos - 2 );

                System.arraycopy( scratchBytes, paramPosition, packetBuffer, bufferPos, length );
                paramPosition += length;
                bufferPos += length;
                if( paramPosition == scratchBytes.length ) {
                    packetBuffer[bufferPos++] = encodeChar( ' ' )[0];
                    return true;
                }
                return false;
            }
            case -12348:
                // Reader text goes inside single quotes with each quote doubled, so it's becomes
                // 'it''s'. The closing quote is written once the declared length has been read.
                if( paramPosition == 0 ) {
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                }
                while( paramPosition < paramDescLength && bufferPos < ( packetBuffer.length - 4 ) ) {
                    char c = (char)( (Reader)value ).read();
                    scratchBytes = encodeChar( c );
                    for( int i = 0; i < scratchBytes.length; i++ ) {
                        packetBuffer[bufferPos++] = scratchBytes[i];
                    }
                    if( c == '\'' ) {
                        packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    }
                    paramPosition++;
                }
                if( paramPosition == paramDescLength ) {
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    return true;
                }
                return false;
            case -12347:
                // Two-byte character streams: a high byte and a low byte form each character,
                // which is encoded, quote-doubled and quoted like reader text.
                if( paramPosition == 0 ) {
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                }
                while( paramPosition < paramDescLength && bufferPos < ( packetBuffer.length - 4 ) ) {
                    int high = ( (InputStream)value ).read();
                    int low = ( (InputStream)value ).read();
                    if( low == -1 ) {
                        throw new java.sql.SQLException( "[SybDriver] Unexpected end in unicode parameter stream at position "
                                + paramPosition + " required length " + paramDescLength, "S1000" );
                    }
                    paramPosition += 2;
                    int c = high << 8 | low;
                    scratchBytes = encodeChar( (char)c );
                    for( int i = 0; i < scratchBytes.length; i++ ) {
                        packetBuffer[bufferPos++] = scratchBytes[i];
                    }
                    if( c == '\'' ) {
                        packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    }
                }
                if( paramPosition == paramDescLength ) {
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    return true;
                }
                return false;
            case -12346:
            case -12343: {
                // raw SQL text or raw bytes
                if( type == -12343 ) {
                    scratchBytes = (byte[])value;
                } else {
                    scratchBytes = encodeString( (String)value );
                }
                // Copied unchanged in chunks up to the buffer end. SQL fragments and the login
                // record are written this way.
                int length = Math.min( scratchBytes.length - paramPosition, packetBuffer.length - bufferPos );
                System.arraycopy( scratchBytes, paramPosition, packetBuffer, bufferPos, length );
                paramPosition += length;
                bufferPos += length;
                return paramPosition == scratchBytes.length;
            }
            case -12344:
            case Types.CHAR:
            case Types.VARCHAR: {
                // Strings are encoded once and quoted. Quotes are doubled by comparing the encoded
                // bytes with the quote character.
                if( paramPosition == 0 ) {
                    scratchBytes = ( type == -12344 ) ? (byte[])value : encodeString( (String)value );
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                }
                int l = scratchBytes.length;
                while( paramPosition < l && ( bufferPos < ( packetBuffer.length - 4 ) ) ) {
                    byte b = scratchBytes[paramPosition];
                    if( b == '\'' ) {
                        packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    }
                    packetBuffer[bufferPos++] = b;
                    paramPosition++;
                }
                if( paramPosition == l ) {
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    return true;
                }
                return false;
            }
            case -12340:
                ( (ParameterWriter)value ).writeTo( this );
                return true;
            case Types.BIT:
            case Types.BOOLEAN:
                // use convert function for bit
                if( CONVERT_BIT_BYTES == null ) {
                    CONVERT_BIT_BYTES = encodeString( "convert(bit," );
                }
                System.arraycopy( CONVERT_BIT_BYTES, 0, packetBuffer, bufferPos, CONVERT_BIT_BYTES.length );
                bufferPos += CONVERT_BIT_BYTES.length;

                // The result is convert(bit,1) or convert(bit,0).
                packetBuffer[bufferPos++] = ( (Boolean)value ).booleanValue() ? (byte)'1' : (byte)'0';
                packetBuffer[bufferPos++] = encodeChar( ')' )[0];
                return true;
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE: {
                // Numbers use String.valueOf. When the text does not fit, nothing is written and
                // false asks the caller to retry after a flush.
                scratchBytes = encodeString( String.valueOf( value ) );
                int length = scratchBytes.length;
                if( scratchBytes.length > packetBuffer.length - bufferPos ) {
                    return false;
                }
                System.arraycopy( scratchBytes, 0, packetBuffer, bufferPos, length );
                bufferPos += length;
                return true;
            }
            case Types.LONGVARBINARY:
                // Binary data becomes a 0x literal with two upper-case hex digits per byte, high
                // nibble first; for example, byte 0xA7 gives A7.
                if( paramPosition == 0 ) {
                    packetBuffer[bufferPos++] = encodeChar( '0' )[0];
                    packetBuffer[bufferPos++] = encodeChar( 'x' )[0];
                }
                while( paramPosition < paramDescLength && bufferPos < ( packetBuffer.length - 4 ) ) {
                    int read = ( (InputStream)value ).read();
                    if( read == -1 ) {
                        throw new java.sql.SQLException( "[SybDriver] Unexpected end in Binary parameter stream at position "
                                + paramPosition + " required length " + paramDescLength, "S1000" );
                    }
                    byte low = (byte)HEX_DIGITS[read & 0xf];
                    packetBuffer[bufferPos++] = (byte)HEX_DIGITS[read >>> 4 & 0xf];
                    packetBuffer[bufferPos++] = low;
                    paramPosition++;
                }
                return paramPosition == paramDescLength;
            case Types.VARBINARY:
            case Types.BINARY: {
                if( paramPosition == 0 ) {
                    packetBuffer[bufferPos++] = encodeChar( '0' )[0];
                    packetBuffer[bufferPos++] = encodeChar( 'x' )[0];
                }
                int l = ( (byte[])value ).length;
                while( paramPosition < l && bufferPos < ( packetBuffer.length - 4 ) ) {
                    byte b = ( (byte[])value )[paramPosition];
                    byte low = (byte)HEX_DIGITS[b & 0xf];
                    // The cast to byte before masking keeps the high nibble right for negative
                    // bytes: -89 (0xA7) gives 0xA.
                    packetBuffer[bufferPos++] = (byte)HEX_DIGITS[( (byte)( b >>> 4 ) ) & 0xf];
                    packetBuffer[bufferPos++] = low;
                    paramPosition++;
                }
                return paramPosition == l;
            }
            case Types.LONGVARCHAR:
                // ASCII stream bytes inside quotes, with each quote doubled, up to the declared
                // length.
                if( paramPosition == 0 ) {
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                }
                while( paramPosition < paramDescLength && bufferPos < ( packetBuffer.length - 4 ) ) {
                    int read = ( (InputStream)value ).read();
                    if( read == -1 ) {
                        throw new java.sql.SQLException( "[SybDriver] Unexpected end in ASCII parameter stream at position "
                                + paramPosition + " required length " + paramDescLength, "S1000" );
                    }
                    packetBuffer[bufferPos++] = (byte)read;
                    if( read == '\'' ) {
                        packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    }
                    paramPosition++;
                }
                if( paramPosition == paramDescLength ) {
                    packetBuffer[bufferPos++] = encodeChar( '\'' )[0];
                    return true;
                }
                return false;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP: {
                // Date and time values use their toString form after normalizeDateString, inside
                // single quotes written as raw bytes.
                packetBuffer[bufferPos++] = '\'';
                scratchBytes = encodeString( normalizeDateString( value.toString() ) );
                int length = scratchBytes.length;
                System.arraycopy( scratchBytes, 0, packetBuffer, bufferPos, length );
                bufferPos += length;
                packetBuffer[bufferPos++] = '\'';
                return true;
            }
            default:
                throw new java.sql.SQLException( "[SybDriver] Unknown output datatype:" + type, "S1004" );
        }
    }

    /**
     * Writes a packet to the server. Large content is split into multiple
     * network packets, each with its own status and length bytes.
     * 
     * @param packetType the type of the packet
     * @param params the parameter values
     * @param paramName the parameter names
     * @param lengthArg the parameter lengths
     * @param typeArg the parameter types
     * @param inputFlag the output flags of the parameters
     * @param numParams the count of parameters
     * @param languageLength the length written to the language token
     * @param noParams passed to the parameter headers
     * @exception java.sql.SQLException
     */
    void sendPacket( byte packetType, Object[] params, byte[][] paramName, int[] lengthArg, int[] typeArg, boolean[] inputFlag,
            int numParams, int languageLength, boolean noParams ) throws java.sql.SQLException {

        // A null stream means close has run. The 08S01 message names an OutOfMemoryError when that
        // was the cause.
        if( outputStream == null ) {
            if( outOfMemory ) {
                throw new java.sql.SQLException( "[SybDriver]The connection was closed after OutOfMemoryError", "08S01" );
            } else {
                throw new java.sql.SQLException( "[SybDriver]The connection is closed", "08S01" );
            }
        }

        // An attention left over from an earlier failure is cleared first. drainInput then only
        // skips what is already arriving, since it waits longer only while the flag is set.
        if( attentionSent ) {
            attentionSent = false;
            drainInput();
        }
        // Uses the packet size announced by the server, or 512. The buffer holds at least two
        // packets, so a value may run past mtu before the full packet is flushed. Header bytes 4
        // to 7 stay zero, and data starts at 8.
        int mtu = packetSize == 0 ? 512 : packetSize;

        if( this.packetBuffer.length < 2 * mtu ) {
            this.packetBuffer = new byte[2 * mtu];
        } else {
            packetBuffer[7] = packetBuffer[6] = packetBuffer[5] = packetBuffer[4] = 0;
        }
        bufferPos = 8;
        try {
            // A language request with a text length and no procedure name may be downgraded to a
            // plain query, which writes every value inline as a literal, when a value is too long
            // for the parameter formats. The check is skipped when useTextLobs is set.
            if( packetType == TYPE_LANGUAGE && typeArg[0] != -12350 && typeArg[0] != -12352 && languageLength > 0 ) {
                if( !useTextLobs ) {
                    // long values can not be sent as parameters, fall back to a plain query
                    search: for( int param = 0; param < numParams; param++ ) {
                        switch( typeArg[param] ) {
                            case -12348:
                            case -12347:
                            case Types.CHAR:
                            case Types.VARCHAR:
                                // Character values over 255 characters always downgrade.
                                if( params[param] != null && lengthArg[param] > 255 ) {
                                    packetType = TYPE_QUERY;
                                    break search;
                                }
                                break;
                            case Types.LONGVARBINARY:
                            case Types.VARBINARY:
                            case Types.BINARY:
                            case Types.LONGVARCHAR:
                                if( !supportsLargeBinary && params[param] != null ) {
                                    int length = lengthArg[param];
                                    // Binary and ASCII stream values downgrade when they exceed
                                    // 255 bytes, and also exceed 16384 bytes or lack long binary
                                    // support, and also lack long binary support or run on version
                                    // 12500 or later. For example, with long binary support at
                                    // version 12500, 300 bytes stay parameters and 20000 bytes
                                    // downgrade.
                                    if( length > 255 && ( length > 16384 || !supportsLongBinary )
                                            && ( !supportsLongBinary || metaData.versionNumber >= 12500 ) ) {
                                        packetType = TYPE_QUERY;
                                        break search;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                if( packetType == TYPE_LANGUAGE ) {
                    // Language token: 0x21, the text length plus one as four little-endian bytes,
                    // then the status byte 0x01.
                    packetBuffer[bufferPos++] = 0x21;

                    languageLength++;
                    packetBuffer[bufferPos++] = (byte)languageLength;
                    packetBuffer[bufferPos++] = (byte)( languageLength >> 8 );
                    packetBuffer[bufferPos++] = (byte)( languageLength >> 16 );
                    packetBuffer[bufferPos++] = (byte)( languageLength >> 24 );
                    packetBuffer[bufferPos++] = 0x01;
                }
            }

            // Up to three passes. A language request writes its SQL text in pass 0 (fragments
            // inline, each parameter by its name), the parameter format token in pass 1 and the
            // values in pass 2. A procedure call writes its name token in pass 0 and stops at pass
            // 1 for -12350. Other packets stop after pass 0 with every value written as a literal.
            passes: for( int pass = 0; pass < 3; pass++ ) {
                for( int param = 0; param < numParams; param++ ) {
                    paramPosition = 0;
                    boolean finished = false;

                    // -12345 marks a parameter that was never set. The message uses its name, or
                    // (index + 1) / 2 when the name is missing or starts with @; for example,
                    // index 3 gives 2.
                    if( typeArg[param] == -12345 ) {
                        throw new java.sql.SQLException( "[SybDriver] Parameter "
                                + ( ( paramName[param] == null || paramName[param][0] == encodeChar( '@' )[0] ) ? String
                                        .valueOf( ( param + 1 ) / 2 ) : new String( paramName[param] ) ) + " not set.", "S1000" );
                    }
                    while( !finished ) {
                        if( pass == 1 ) {
                            if( typeArg[0] == -12350 ) {
                                break passes;
                            }
                            // Pass 1 writes the whole format token at once: 0xEC, a reserved
                            // length, then headers for parameters 1 onwards that carry values.
                            // Reusing param leaves it at numParams, so the outer loop ends after
                            // this single iteration.
                            packetBuffer[bufferPos++] = (byte)0xEC;

                            int lengthPosition = bufferPos;

                            bufferPos += 4; // reserve

                            int count = 0;
                            for( param = 1; param < numParams; param++ ) {
                                if( typeArg[param] != -12346 && typeArg[param] != -12342 && typeArg[param] != -12343 ) {
                                    writeParamHeader( paramName[param], typeArg[param], lengthArg[param], inputFlag[param], noParams );
                                    count++;
                                }
                            }
                            // The format length counts from after its own two bytes, that is the
                            // count field and the headers. Then 0xD7 starts the values that pass 2
                            // writes.
                            int formatLength = bufferPos - lengthPosition - 2;

                            packetBuffer[lengthPosition++] = (byte)formatLength;
                            packetBuffer[lengthPosition++] = (byte)( formatLength >> 8 );
                            packetBuffer[lengthPosition++] = (byte)count;
                            packetBuffer[lengthPosition++] = (byte)( count >> 8 );
                            packetBuffer[bufferPos++] = (byte)0xd7;
                            finished = true;
                        } else if( typeArg[0] != -12350 && typeArg[0] != -12352 ) {
                            if( packetType == TYPE_LANGUAGE ) {
                                if( typeArg[param] != -12346 && typeArg[param] != -12343 && typeArg[param] != -12340 ) {
                                    // A Reader whose byte length the converter cannot predict is
                                    // read fully into a String and retyped as VARCHAR. This
                                    // changes the caller's params and typeArg arrays in place.
                                    if( typeArg[param] == -12348 && charsetConverter != null
                                            && charsetConverter.getByteLength( lengthArg[param] ) == -1 ) {
                                        char[] tmp = new char[lengthArg[param]];
                                        ( (Reader)params[param] ).read( tmp );
                                        params[param] = new String( tmp );
                                        typeArg[param] = Types.VARCHAR;
                                    }
                                    // Pass 0 writes the parameter's name into the text and pass 2
                                    // writes its value. Raw fragments and ParameterWriter values
                                    // go into the text in pass 0 and are skipped in pass 2.
                                    finished = ( pass == 0 ) ? writeLiteralValue( paramName[param], 0, -12343 ) : writeParamValue(
                                        params[param], lengthArg[param], typeArg[param], inputFlag[param] );
                                } else {
                                    finished = pass == 0 ? writeLiteralValue( params[param], lengthArg[param], typeArg[param] )
                                            : true;
                                }
                            } else {
                                finished = writeLiteralValue( params[param], lengthArg[param], typeArg[param] );
                            }
                        } else if( ( pass == 0 && param == 0 ) || ( pass == 2 && param != 0 ) ) {
                            // Procedure calls: the name token in pass 0 and all other values in
                            // pass 2.
                            finished = writeParamValue( params[param], lengthArg[param], typeArg[param], inputFlag[param] );
                        } else {
                            finished = true;
                        }

                        // Flushes a full packet with status 0, meaning more packets follow, and
                        // length mtu in big-endian order. The overflow moves behind a fresh
                        // header: with mtu 512 and bufferPos 700, 512 bytes are sent, 188 bytes
                        // are copied to offset 8, and bufferPos becomes 196.
                        if( bufferPos > mtu ) {
                            // send packet
                            packetBuffer[0] = packetType;
                            packetBuffer[1] = 0;
                            packetBuffer[2] = (byte)( mtu >> 8 );
                            packetBuffer[3] = (byte)mtu;
                            outputStream.write( packetBuffer, 0, mtu );
                            outputStream.flush();
                            // move the remaining data behind the header
                            System.arraycopy( packetBuffer, mtu, packetBuffer, 8, bufferPos - mtu );

                            bufferPos -= ( mtu - 8 );
                        }
                    }
                }
                // Only language packets with a real text length go on to passes 1 and 2.
                if( packetType != TYPE_LANGUAGE || languageLength == -1 ) {
                    break;
                }
            }

            // Sends what remains: full packets while over mtu, then the last one with status 1 and
            // its actual length.
            while( bufferPos > 8 ) {
                if( bufferPos > mtu ) {
                    packetBuffer[0] = packetType;
                    packetBuffer[1] = 0;
                    packetBuffer[2] = (byte)( mtu >> 8 );
                    packetBuffer[3] = (byte)mtu;
                    outputStream.write( packetBuffer, 0, mtu );
                    // move the remaining data behind the header
                    System.arraycopy( packetBuffer, mtu, packetBuffer, 8, bufferPos - mtu );
                    bufferPos -= ( mtu - 8 );
                    continue;
                }
                packetBuffer[0] = packetType;
                packetBuffer[1] = 1; // last packet
                packetBuffer[2] = (byte)( bufferPos >> 8 );
                packetBuffer[3] = (byte)bufferPos;
                outputStream.write( packetBuffer, 0, bufferPos );
                bufferPos = 8;
            }
            outputStream.flush();
        } catch( Throwable e ) {
            // An OutOfMemoryError closes the connection. Any other failure sends an attention,
            // unless one is already outstanding, and drains the input before the error is
            // rethrown.
            if( e instanceof OutOfMemoryError ) {
                outOfMemory = true;
                close();
            } else if( !attentionSent ) {
                sendAttention();
                drainInput();
            }
            throw SybDriver.toSQLException( e );
        }
    }

    // first pass writes the input values, second pass the output parameters
    void sendRpcPacket( Object[] params, int[] lengthArg, int[] typeArg, boolean[] inputFlag, int numParams, Object[] retValues,
            int[] retTypes, int nReturns ) throws java.sql.SQLException {
        // Pass 0 writes each value whose inputFlag is true as a literal. After the last parameter
        // it writes a 0xCA token with nReturns typed values and, when there is more than one
        // parameter, a format token for the others. Pass 1 then writes those values in binary
        // form. Every packet has type TYPE_LANGUAGE and is flushed like in sendPacket.
        if( outputStream == null ) {
            if( outOfMemory ) {
                throw new java.sql.SQLException( "[SybDriver] The connection was closed after OutOfMemoryError", "08S01" );
            } else {
                throw new java.sql.SQLException( "[SybDriver] The connection is closed", "08S01" );
            }
        }

        if( attentionSent ) {
            attentionSent = false;
            drainInput();
        }
        final int mtu = packetSize == 0 ? 512 : packetSize;

        if( this.packetBuffer.length < 2 * mtu ) {
            this.packetBuffer = new byte[2 * mtu];
        } else {
            packetBuffer[7] = packetBuffer[6] = packetBuffer[5] = packetBuffer[4] = 0;
        }
        bufferPos = 8;
        int param = 0;
        int pass = 0;
        try {
            for( param = 0; param < numParams; param++ ) {
                paramPosition = 0;
                boolean finished = false;
                while( !finished ) {
                    // A parameter that belongs to the other pass leaves the while loop unfinished
                    // and is written in its own pass.
                    if( pass == 0 && inputFlag[param] == true ) {
                        finished = writeLiteralValue( params[param], lengthArg[param], typeArg[param] );

                    } else {
                        if( pass == 0 || inputFlag[param] == true ) {
                            // the parameter belongs to the other pass
                            break;
                        }
                        finished = writeParamValue( params[param], lengthArg[param], typeArg[param], inputFlag[param] );
                    }

                    if( bufferPos > mtu ) {
                        // send packet
                        packetBuffer[0] = TYPE_LANGUAGE;
                        packetBuffer[1] = 0;
                        packetBuffer[2] = (byte)( mtu >> 8 );
                        packetBuffer[3] = (byte)mtu;
                        outputStream.write( packetBuffer, 0, mtu );
                        outputStream.flush();
                        // move the remaining data behind the header
                        System.arraycopy( packetBuffer, mtu, packetBuffer, 8, bufferPos - mtu );

                        bufferPos -= ( mtu - 8 );
                    }
                }
                // Runs once, after the last parameter of pass 0.
                if( param == numParams - 1 && pass == 0 ) {
                    packetBuffer[bufferPos++] = (byte)0xCA;
                    for( int j = 0; j < nReturns; j++ ) {
                        writeTypedValue( retValues[j], retTypes[j] );
                        if( bufferPos > mtu ) {
                            // send packet
                            packetBuffer[0] = TYPE_LANGUAGE;
                            packetBuffer[1] = 0;
                            packetBuffer[2] = (byte)( mtu >> 8 );
                            packetBuffer[3] = (byte)mtu;
                            outputStream.write( packetBuffer, 0, mtu );
                            outputStream.flush();
                            // move the remaining data behind the header
                            System.arraycopy( packetBuffer, mtu, packetBuffer, 8, bufferPos - mtu );

                            bufferPos -= ( mtu - 8 );
                        }
                    }

                    // Format headers have no names and white set, so NULL keeps its own type.
                    // Setting param to 0 and pass to 1 restarts the loop, and the loop's increment
                    // makes pass 1 begin at parameter 1.
                    if( pass == 0 && numParams != 1 ) {
                        packetBuffer[bufferPos++] = (byte)0xEC;
                        // write param list
                        int lengthPosition = bufferPos;
                        bufferPos += 4; // reserve
                        int count = 0;
                        for( int i = 0; i < numParams; i++ ) {
                            if( inputFlag[i] == false ) {
                                writeParamHeader( null, typeArg[i], lengthArg[i], inputFlag[i], true );
                                count++;
                            }
                        }
                        int formatLength = bufferPos - lengthPosition - 2;

                        packetBuffer[lengthPosition++] = (byte)formatLength;
                        packetBuffer[lengthPosition++] = (byte)( formatLength >> 8 );
                        packetBuffer[lengthPosition++] = (byte)count;
                        packetBuffer[lengthPosition++] = (byte)( count >> 8 );
                        packetBuffer[bufferPos++] = (byte)0xd7;
                        param = 0;
                        pass = 1;
                    }
                }
            }

            while( bufferPos > 8 ) {
                if( bufferPos > mtu ) {
                    packetBuffer[0] = TYPE_LANGUAGE;
                    packetBuffer[1] = 0;
                    packetBuffer[2] = (byte)( mtu >> 8 );
                    packetBuffer[3] = (byte)mtu;
                    outputStream.write( packetBuffer, 0, mtu );
                    System.arraycopy( packetBuffer, mtu, packetBuffer, 8, bufferPos - mtu );
                    bufferPos -= ( mtu - 8 );
                    continue;
                }
                packetBuffer[0] = TYPE_LANGUAGE;
                packetBuffer[1] = 1; // last packet
                packetBuffer[2] = (byte)( bufferPos >> 8 );
                packetBuffer[3] = (byte)bufferPos;
                outputStream.write( packetBuffer, 0, bufferPos );
                bufferPos = 8;
            }
            outputStream.flush();
        } catch( Throwable e ) {
            if( e instanceof OutOfMemoryError ) {
                outOfMemory = true;
                close();
            } else if( !attentionSent ) {
                sendAttention();
                drainInput();
            }
            throw SybDriver.toSQLException( e );
        }
    }

    /**
     * Writes a value for a TDS data type.
     */
    private void writeTypedValue( Object value, int type ) throws Exception {
        // Null writes a zero length byte. A byte[] is copied as it is, behind a one-byte length
        // for the variable-length type codes listed first.
        if( value == null ) {
            packetBuffer[bufferPos++] = 0;
            return;
        }
        if( value instanceof byte[] ) {
            switch( type ) {
                case 37:
                case 38:
                case 39:
                case 45:
                case 47:
                case 104:
                case 106:
                case 108:
                case 109:
                case 110:
                case 111:
                    packetBuffer[bufferPos++] = (byte)( (byte[])value ).length; // 1 byte length
                    break;
                default:
                    break;
            }
            System.arraycopy( value, 0, packetBuffer, bufferPos, ( (byte[])value ).length );
            bufferPos += ( (byte[])value ).length;
            return;
        }
        int i = 0;
        switch( type ) {
            case 37:
            // 37 and 45: the bytes of a ByteSequence, or the encoded toString, behind a length
            // byte.
            case 45: {
                byte[] converted;
                if( value instanceof ByteSequence ) {
                    converted = ( (ByteSequence)value ).bytes;
                } else {
                    converted = encodeString( value.toString() );
                }
                packetBuffer[bufferPos++] = (byte)converted.length;
                System.arraycopy( converted, 0, packetBuffer, bufferPos, converted.length );
                bufferPos += converted.length;
                break;
            }
            case 38:
                // 38: length 4 and a little-endian int; a value that is not a Number writes 0.
                packetBuffer[bufferPos++] = (byte)4;
                if( value instanceof Number ) {
                    i = ( (Number)value ).intValue();
                }
                packetBuffer[bufferPos++] = (byte)i;
                packetBuffer[bufferPos++] = (byte)( i >> 8 );
                packetBuffer[bufferPos++] = (byte)( i >> 16 );
                packetBuffer[bufferPos++] = (byte)( i >> 24 );
                break;
            case 39:
            case 47: {
                String str;
                if( value instanceof String ) {
                    str = (String)value;
                } else {
                    str = value.toString();
                }
                byte[] converted = encodeString( str );
                packetBuffer[bufferPos++] = (byte)converted.length;
                System.arraycopy( converted, 0, packetBuffer, bufferPos, converted.length );
                bufferPos += converted.length;
                break;
            }
            case 48:
                // 48: one byte from a Number, or 0.
                if( value instanceof Number ) {
                    packetBuffer[bufferPos++] = ( (Number)value ).byteValue();
                } else {
                    packetBuffer[bufferPos++] = 0;
                }
                break;
            case 104:
                packetBuffer[bufferPos++] = 1; // bitn: the length, then the value as bit
            case 50:
                // 104 falls through to here after its length byte. True, or a Number equal to 1,
                // gives 1; anything else gives 0.
                if( value instanceof Boolean ) {
                    packetBuffer[bufferPos++] = ( (Boolean)value ).booleanValue() ? (byte)1 : (byte)0;
                } else if( value instanceof Number ) {
                    packetBuffer[bufferPos++] = ( (Number)value ).intValue() == 1 ? (byte)1 : (byte)0;
                } else {
                    packetBuffer[bufferPos++] = (byte)0;
                }
                break;
            case 52:
                // 52: two little-endian bytes of the short value.
                if( value instanceof Number ) {
                    i = ( (Number)value ).shortValue();
                }
                packetBuffer[bufferPos++] = (byte)i;
                packetBuffer[bufferPos++] = (byte)( i >> 8 );
                break;
            case 56:
                if( value instanceof Number ) {
                    i = ( (Number)value ).intValue();
                }
                packetBuffer[bufferPos++] = (byte)i;
                packetBuffer[bufferPos++] = (byte)( i >> 8 );
                packetBuffer[bufferPos++] = (byte)( i >> 16 );
                packetBuffer[bufferPos++] = (byte)( i >> 24 );
                break;
            case 58: {
                // smalldatetime: days and minutes, 2 bytes each
                java.util.Date date = (java.util.Date)value;
                // Day number from computeDayNumber and minutes since midnight; for example, 13:30
                // gives 810.
                i = computeDayNumber( date.getYear() + 1900, date.getMonth(), date.getDate() );
                int minutes = date.getHours() * 60 + date.getMinutes();
                packetBuffer[bufferPos++] = (byte)i;
                packetBuffer[bufferPos++] = (byte)( i >> 8 );
                packetBuffer[bufferPos++] = (byte)minutes;
                packetBuffer[bufferPos++] = (byte)( minutes >> 8 );
                break;
            }
            case 60:
            case 110:
            case 122: {
                // money in 1/10000, the high 4 bytes first
                long money = new BigDecimal( value.toString() ).movePointRight( 4 ).longValue();
                if( type == 110 ) {
                    packetBuffer[bufferPos++] = 8;
                }
                for( int k = type == 122 ? 1 : 0; k < 2; k++ ) {
                    i = (int)( k == 0 ? money >> 32 : money );
                    packetBuffer[bufferPos++] = (byte)i;
                    packetBuffer[bufferPos++] = (byte)( i >> 8 );
                    packetBuffer[bufferPos++] = (byte)( i >> 16 );
                    packetBuffer[bufferPos++] = (byte)( i >> 24 );
                }
                break;
            }
            case 59:
            case 61:
            case 62:
            case 106:
            case 108:
            case 109:
            case 111: {
                // as a parameter value: a length byte, which the fixed length types drop, then the value
                int start = bufferPos;
                // Mapping: 59 as REAL, 61 and 111 as TIMESTAMP, 106 and 108 as DECIMAL with a
                // scale limit of 38, and 62 and 109 as DOUBLE. For 59, 61 and 62 the bytes after
                // the length byte are shifted left by one.
                writeParamValue( value, 38, type == 59 ? Types.REAL : type == 61 || type == 111 ? Types.TIMESTAMP
                        : type == 106 || type == 108 ? Types.DECIMAL : Types.DOUBLE, false );
                if( type == 59 || type == 61 || type == 62 ) {
                    System.arraycopy( packetBuffer, start + 1, packetBuffer, start, --bufferPos - start );
                }
                break;
            }
            // Other type codes write nothing at all for a non-null value.
            default:
                break;
        }
    }

    /**
     * Writes all parameters as SQL literals into packetBuffer from offset 0, without a packet
     * header, and returns a copy of those bytes. An unset parameter throws with its number (param
     * + 1) / 2.
     */
    synchronized byte[] serializeParams( Object[] params, int[] lengthArg, int[] typeArg, boolean[] inputFlag )
            throws java.sql.SQLException {
        bufferPos = 0;

        try {
            for( int param = 0; param < params.length; param++ ) {
                if( typeArg[param] == -12345 ) {
                    throw new java.sql.SQLException( "[SybDriver] Empty Parameter:" + ( ( param + 1 ) / 2 ), "S1000" );
                }
                paramPosition = 0;
                boolean finished = false;
                while( !finished ) {
                    finished = writeLiteralValue( params[param], lengthArg[param], typeArg[param] );
                    // The buffer doubles whenever fewer than 256 bytes remain, so a writer that
                    // stopped at the buffer end continues in the larger buffer on its next call.
                    if( bufferPos > ( packetBuffer.length - 256 ) ) {
                        // double packet buffer
                        byte[] tmp_arr = new byte[packetBuffer.length * 2];
                        System.arraycopy( packetBuffer, 0, tmp_arr, 0, bufferPos );
                        packetBuffer = tmp_arr;
                    }
                }
            }
            byte[] result = new byte[bufferPos];
            System.arraycopy( packetBuffer, 0, result, 0, bufferPos );
            return result;
        } catch( Throwable e ) {
            throw SybDriver.toSQLException( e );
        }
    }

    /**
     * Sends SQL text as one raw fragment of type -12346, which sendPacket writes unchanged. The
     * caller must read the reply with readPacket before the next send.
     */
    void sendQuery( byte packetType, String query ) throws java.sql.SQLException {
        singleArgs[0] = query;
        sendPacket( packetType, singleArgs, null, ZERO_LENGTHS, NO_VALUE_TYPE, NO_FLAGS, 1, 0, true );
    }

    /**
     * Sends prebuilt bytes, such as the login record, unchanged as type -12343.
     */
    void sendRawPacket( byte packetType, byte[] buffer ) throws java.sql.SQLException {
        singleArgs[0] = buffer;
        sendPacket( packetType, singleArgs, null, ZERO_LENGTHS, BYTES_VALUE_TYPE, NO_FLAGS, 1, 0, true );
    }

    /**
     * This method reads the response of the server.
     * 
     * @param statement current statement or null
     * @param paramDesc receives the id of a dynamic statement or null
     * @param currentResult the result set to fill or null
     * @exception java.sql.SQLException
     */
    void readPacket( SybStatement statement, ParameterWriter paramDesc, SybResultSet currentResult )
            throws java.sql.SQLException {
        // Reads one complete reply. Errors in it are collected and thrown only after every token
        // is consumed, so the next request starts on an empty stream. Warnings go to the
        // connection, the statement and the result set.
        this.pendingError = null;
        java.sql.SQLException sqlError = null;
        SybResultSet query = currentResult;
        Vector computeResults = null;

        bufferLimit = 0;
        lastPacket = false;
        try {
            if( statement != null ) {
                currentTimeout = statement.queryTimeoutMillis;
            } else {
                currentTimeout = timeoutMillis;
            }
            if( currentTimeout != 0 ) {
                timeoutDeadline = System.currentTimeMillis() + currentTimeout;
            } else {
                timeoutDeadline = 0;
            }
            if( socket != null && socket.getSoTimeout() != currentTimeout ) {
                socket.setSoTimeout( currentTimeout );
            }
            bufferPos = 0;
            while( bufferPos < bufferLimit || !lastPacket ) {
                try {
                    ensureBytes( 1 ); // we need 1 byte to know the token
                } catch( java.sql.SQLException th ) {
                    driver.log( "[SybDriver] Empty last package." );
                    if( this.lastPacket && th.getMessage().startsWith( "[SybDriver] Error" ) ) {
                        break;
                    }
                    throw th;
                }

                byte token = packetBuffer[bufferPos++];
                switch( token ) {
                    case (byte)0x83: {
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        ensureBytes( toSkip );
                        blockEnd = bufferPos + toSkip;
                        if( paramDesc != null ) {
                            paramDesc.id = readLittleEndianInt( packetBuffer, bufferPos );
                        }
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xA0: {
                        // column names
                        if( query != null ) {
                            query.fetchDone = true;
                        }
                        if( currentResult == null ) {
                            query = SybFactory.instance.createResultSet( statement );
                        } else {
                            query = currentResult;
                        }
                        if( statement != null ) {
                            statement.addResult( query, 3 );
                        }
                        Vector fieldNames = new Vector();
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        ensureBytes( toSkip );
                        blockEnd = bufferPos + toSkip;
                        while( bufferPos < blockEnd ) {
                            byte nameLength = packetBuffer[bufferPos++];
                            String aux = new String( packetBuffer, 0, bufferPos, nameLength );
                            bufferPos += nameLength;
                            fieldNames.addElement( aux );
                        }
                        String[] temp = new String[fieldNames.size()];
                        fieldNames.copyInto( temp );
                        query.metaData.columnNames = temp;
                        query.metaData.nameIndex = null;
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xA1: {
                        // column formats
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );
                        int fieldCount = query.metaData.columnNames.length;
                        int[] types = new int[fieldCount];
                        int[] userTypes = new int[fieldCount];
                        int[] statuses = new int[fieldCount];
                        int[] lengths = new int[fieldCount];
                        int[] scales = new int[fieldCount];
                        int[] precisions = new int[fieldCount];
                        for( int col = 0; bufferPos < blockEnd && col < fieldCount; col++ ) {
                            readColumnInfo( false );
                            userTypes[col] = columnUserType;
                            statuses[col] = columnStatus;
                            types[col] = columnType;
                            lengths[col] = columnLength;
                            scales[col] = columnScale;
                            precisions[col] = columnPrecision;
                        }
                        query.metaData.columnTypes = types;
                        query.metaData.userTypes = userTypes;
                        query.metaData.statuses = statuses;
                        query.metaData.columnLengths = lengths;
                        query.metaData.scales = scales;
                        query.metaData.precisions = precisions;
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xA4: {
                        // table names
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        if( query != null ) {
                            Vector returnVector = new Vector();
                            ensureBytes( toSkip );
                            while( bufferPos < blockEnd ) {
                                int nameLength;
                                if( charWidth == 2 ) {
                                    nameLength = readLittleEndianShort( packetBuffer, bufferPos );
                                    bufferPos += 2;
                                } else {
                                    nameLength = packetBuffer[bufferPos++] & 0xff;
                                }
                                if( nameLength != 0 ) {
                                    returnVector.addElement( decodeString( packetBuffer, bufferPos, nameLength ) );
                                }
                                bufferPos += nameLength * charWidth;
                            }
                            query.metaData.tableNames = returnVector.toArray();
                        }
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xA5: {
                        // column infos
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        if( query != null ) {
                            ensureBytes( toSkip );
                            int[] tableIndexes = query.metaData.tableIndexes = new int[query.metaData.columnNames.length];
                            while( bufferPos < blockEnd ) {
                                tableIndexes[packetBuffer[bufferPos++] - 1] = packetBuffer[bufferPos++] - 1;
                                // a column name follows if the status has bit 0x20
                                if( ( packetBuffer[bufferPos++] & 0x20 ) != 0 ) {
                                    byte col_name_len = packetBuffer[bufferPos++];
                                    bufferPos += col_name_len * charWidth;
                                }
                            }
                        }
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xA7:
                    case (byte)0xA9:
                    case (byte)0xAE: {
                        // skipped tokens
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xA8: {
                        // format of a compute result
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );
                        short computeId = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        byte count = packetBuffer[bufferPos++];
                        String[] names = new String[count];
                        int[] types = new int[count];
                        int[] userTypes = new int[count];
                        int[] statuses = new int[count];
                        int[] lengths = new int[count];
                        int[] scales = new int[count];
                        int[] precisions = new int[count];
                        for( int col = 0; col < count; col++ ) {
                            switch( packetBuffer[bufferPos++] ) {
                                case 75:
                                    names[col] = "count";
                                    break;
                                case 77:
                                    names[col] = "sum";
                                    break;
                                case 79:
                                    names[col] = "avg";
                                    break;
                                case 81:
                                    names[col] = "min";
                                    break;
                                case 82:
                                    names[col] = "max";
                                    break;
                                default:
                                    break;
                            }
                            bufferPos++;
                            readColumnInfo( false );
                            userTypes[col] = columnUserType;
                            statuses[col] = columnStatus;
                            types[col] = columnType;
                            lengths[col] = columnLength;
                            scales[col] = columnScale;
                            precisions[col] = columnPrecision;
                        }
                        SybResultSet computeResult = SybFactory.instance.createResultSet( statement );
                        if( statement != null ) {
                            statement.addResult( computeResult, 3 );
                        }
                        if( computeResults == null ) {
                            computeResults = new Vector();
                        }
                        if( computeResults.size() < computeId ) {
                            computeResults.setSize( computeId );
                        }
                        computeResults.setElementAt( computeResult, computeId - 1 );
                        computeResult.metaData.columnNames = names;
                        computeResult.metaData.columnTypes = types;
                        computeResult.metaData.userTypes = userTypes;
                        computeResult.metaData.statuses = statuses;
                        computeResult.metaData.columnLengths = lengths;
                        computeResult.metaData.scales = scales;
                        computeResult.metaData.precisions = precisions;
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xAA:
                    case (byte)0xAB: {
                        // error or info message
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );
                        int errorNumber = readLittleEndianInt( this.packetBuffer, bufferPos );
                        bufferPos += 6;
                        short msgLength = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        String msgText = decodeString( packetBuffer, bufferPos, msgLength );
                        bufferPos += msgLength * charWidth;
                        int serverLength = packetBuffer[bufferPos++] & 0xFF;

                        String msg = new StringBuffer().append( '[' ).append( decodeString( packetBuffer, bufferPos, serverLength ) ).append(
                            ']' ).append( msgText ).toString();

                        bufferPos = blockEnd;
                        String sqlState;

                        switch( errorNumber ) {
                            case 105:
                                sqlState = "37000";
                                break;
                            case 109:
                            case 110:
                                sqlState = "21S01";
                                break;
                            case 168:
                            case 220:
                            case 232:
                            case 234:
                            case 236:
                            case 237:
                            case 238:
                            case 244:
                            case 246:
                            case 248:
                            case 519:
                            case 520:
                            case 521:
                            case 522:
                            case 523:
                            case 524:
                            case 535:
                            case 8115:
                            case 10015:
                                sqlState = "22003";
                                break;
                            case 206:
                            case 235:
                            case 245:
                            case 247:
                            case 249:
                            case 256:
                            case 257:
                            case 305:
                            case 409:
                            case 518:
                            case 529:
                                sqlState = "22005";
                                break;
                            case 207:
                                sqlState = "S0022";
                                break;
                            case 208:
                                sqlState = "S0002";
                                break;
                            case 210:
                            case 211:
                            case 241:
                            case 242:
                            case 295:
                            case 296:
                            case 517:
                                sqlState = "22008";
                                break;
                            case 213:
                            case 229:
                            case 230:
                            case 260:
                                sqlState = "42000";
                                break;
                            case 233:
                            case 272:
                            case 273:
                            case 515:
                            case 530:
                            case 547:
                            case 1505:
                            case 1508:
                            case 2601:
                            case 2615:
                            case 2626:
                            case 2627:
                            case 3604:
                            case 3605:
                                sqlState = "23000";
                                break;
                            case 266:
                            case 277:
                            case 611:
                            case 628:
                            case 3902:
                            case 3903:
                            case 3906:
                            case 3908:
                            case 6401:
                                sqlState = "25000";
                                break;
                            case 310:
                                sqlState = "22025";
                                break;
                            case 506:
                            case 1010:
                                sqlState = "22019";
                                break;
                            case 512:
                                sqlState = "21000";
                                break;
                            case 550:
                                sqlState = "44000";
                                break;
                            case 1205:
                            case 1211:
                            case 2625:
                            case 3309:
                            case 7112:
                                sqlState = "40001";
                                break;
                            case 8134:
                                sqlState = "22012";
                                break;
                            case 8152:
                                sqlState = "22001";
                                break;
                            case 18456:
                                sqlState = "28000";
                                break;
                            default:
                                sqlState = "01000";
                                break;
                        }
                        if( token == (byte)0xAA ) {
                            this.pendingError = SybDriver.chainException( this.pendingError, new java.sql.SQLException( msg, sqlState, errorNumber ) );
                            continue;
                        }
                        if( !suppressWarnings ) {
                            sqlError = SybDriver.chainException( sqlError, new SQLWarning( msg, sqlState, errorNumber ) );
                        }
                        continue;
                    }
                    case (byte)0xAC: {
                        // return value of an output parameter
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );

                        byte len_name = packetBuffer[bufferPos++];

                        if( len_name == 0 || packetBuffer[bufferPos] == '@' ) {
                            bufferPos += len_name * charWidth;

                            if( statement != null ) {
                                readColumnInfo( false );
                                statement.addOutParam( readColumnData( columnType, columnScale, statement.outParamIndex ), columnType,
                                    columnScale );
                            }
                        }
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xAD: {
                        // login acknowledge
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );

                        bufferPos += 5;
                        int nameLength = packetBuffer[bufferPos++] & 0xFF;
                        metaData.productName = decodeString( packetBuffer, bufferPos, nameLength );
                        anywhereServer = metaData.productName != null && metaData.productName.equals( "Adaptive Server Anywhere" );
                        if( metaData.productName.indexOf( 0 ) > 0 ) {
                            metaData.productName = metaData.productName.substring( 0, metaData.productName.indexOf( 0 ) );
                        }
                        bufferPos += nameLength * charWidth;
                        metaData.majorVersion = packetBuffer[bufferPos];
                        metaData.minorVersion = packetBuffer[bufferPos + 1];
                        metaData.patchVersion = packetBuffer[bufferPos + 2] & 0xff;
                        metaData.versionNumber = metaData.majorVersion * 1000 + metaData.minorVersion * 100;
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xD1: {
                        // standard row
                        Vector rows = query.rows;
                        for( int col = 0; col < query.metaData.columnNames.length; col++ ) {
                            rows.addElement( readColumnData( query.metaData.columnTypes[col], query.metaData.scales[col], col ) );
                        }
                        continue;
                    }
                    case (byte)0xD3: {
                        // row of a compute result
                        ensureBytes( 2 );
                        short computeId = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        SybResultSet computeResult = (SybResultSet)computeResults.elementAt( computeId - 1 );
                        Vector rows = computeResult.rows;
                        for( int col = 0; col < computeResult.metaData.columnNames.length; col++ ) {
                            rows.addElement( readColumnData( computeResult.metaData.columnTypes[col], computeResult.metaData.scales[col], col ) );
                        }
                        continue;
                    }
                    case (byte)0xE2: {
                        // capabilities
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        blockEnd = bufferPos + 2 + toSkip;
                        bufferPos += 2;
                        ensureBytes( toSkip );
                        capabilities: for( int i = 0; i < 2; i++ ) {
                            switch( packetBuffer[bufferPos++] ) {
                                case 0x01:
                                    featureMask = new byte[packetBuffer[bufferPos++]];
                                    System.arraycopy( packetBuffer, bufferPos, featureMask, 0, featureMask.length );
                                    bufferPos += featureMask.length;
                                    break;
                                case 0x02: {
                                    byte maskLength = packetBuffer[bufferPos++];
                                    bufferPos += maskLength;
                                    break;
                                }
                                default:
                                    bufferPos = blockEnd;
                                    break capabilities;
                            }
                        }
                        supportsLongVarchar = isFeatureSupported( 0x1C );
                        supportsLongBinary = isFeatureSupported( 0x1D );
                        supportsLargeParams = isFeatureSupported( 0x37 );
                        supportsLargeBinary = isFeatureSupported( 0x39 );
                        if( metaData.versionNumber >= 12500 ) {
                            supportsLargeParams = false;
                            supportsLargeBinary = false;
                        }
                        useTextLobs = ( metaData.versionNumber < 12500 ) & supportsLongVarchar & supportsLongBinary;
                        continue;
                    }
                    case (byte)0xE3: {
                        // environment change
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );
                        byte envType = packetBuffer[bufferPos++];
                        int valueLength = packetBuffer[bufferPos++] & 0xFF;
                        if( envType != 0x07 ) {
                            String newEnv = decodeString( packetBuffer, bufferPos, valueLength );
                            bufferPos += valueLength * charWidth;
                            int oldLength = packetBuffer[bufferPos++] & 0xFF;
                            String oldEnv = decodeString( packetBuffer, bufferPos, oldLength );
                            bufferPos += oldLength * charWidth;

                            switch( envType ) {
                                case 0x01: // database name
                                    catalog = newEnv;
                                    break;
                                case 0x02: // language change
                                    language = newEnv;
                                    break;
                                case 0x03: // character set change
                                    if( charsetConverter == null ) {
                                        charset = newEnv;
                                        charsetConverter = new CharsetConverter( charset );
                                    }
                                    break;
                                case 0x04: // network packet size
                                    packetSize = Integer.parseInt( newEnv );
                                    break;
                                case 0x05:
                                case 0x06:
                                    break;
                                default:
                                    driver.log( "Unknown enviroment change. " + envType + "  " + oldEnv + "-->" + newEnv );
                                    break;
                            }
                        } else {
                            routingData = new byte[valueLength];
                            System.arraycopy( packetBuffer, bufferPos, routingData, 0, valueLength );
                        }
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xE5: {
                        // extended error
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( this.packetBuffer, bufferPos );
                        bufferPos += 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );
                        int errorNumber = readLittleEndianInt( packetBuffer, bufferPos );
                        bufferPos += 5;
                        byte errLevel = packetBuffer[bufferPos++];
                        byte stateLength = packetBuffer[bufferPos++];
                        String sqlState = decodeString( packetBuffer, bufferPos, stateLength );
                        bufferPos += stateLength + 3;
                        short targetLen = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        String severeString = decodeString( packetBuffer, bufferPos, targetLen );
                        bufferPos += targetLen;
                        byte procLen = packetBuffer[bufferPos++];
                        String procname = decodeString( packetBuffer, bufferPos, procLen );
                        bufferPos += procLen;
                        String msg = procname != null && procname.length() != 0 ? "[" + procname + "] " + severeString
                                : "[SybaseServer] " + severeString;

                        if( errorNumber != 5702 && errorNumber != 7415 && ( errLevel <= 10 || errorNumber == 0 || errorNumber == 2409 ) ) {
                            if( !suppressWarnings ) {
                                sqlError = SybDriver.chainException( sqlError, new SQLWarning( msg, sqlState, errorNumber ) );
                            }
                        } else {
                            this.pendingError = SybDriver.chainException( this.pendingError, new java.sql.SQLException( msg, sqlState, errorNumber ) );
                        }
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xEC:
                    case (byte)0x20: {
                        // parameter formats, followed by the parameter values
                        ensureBytes( token == 0x20 ? 4 : 2 );
                        int toSkip = token == 0x20 ? readLittleEndianInt( this.packetBuffer, bufferPos ) : readLittleEndianShort(
                            this.packetBuffer, bufferPos );
                        bufferPos += token == 0x20 ? 4 : 2;
                        blockEnd = bufferPos + toSkip;
                        ensureBytes( toSkip );

                        short numCols = readLittleEndianShort( this.packetBuffer, bufferPos );
                        int[] columnTypeList = new int[numCols];
                        int[] columnScaleList = new int[numCols];
                        bufferPos += 2;
                        for( int col = 0; col < numCols; col++ ) {
                            byte txt_namelen = packetBuffer[bufferPos++];
                            bufferPos += txt_namelen;
                            readColumnInfo( token == 0x20 );
                            columnTypeList[col] = columnType;
                            columnScaleList[col] = columnScale;
                            bufferPos++; // status
                        }
                        bufferPos = blockEnd;
                        ensureBytes( 1 );
                        if( ( packetBuffer[bufferPos++] & 0xFF ) != 0xd7 ) {
                            throw new java.sql.SQLException( "[SybDriver] Error in the TDS datastream: expected token 0xD7.",
                                    "S1000" );
                        }
                        for( int col = 0; col < numCols; col++ ) {
                            statement.addOutParam( readColumnData( columnTypeList[col], columnScaleList[col], statement.outParamIndex ),
                                columnTypeList[col], columnScaleList[col] );
                        }
                        continue;
                    }
                    case (byte)0xEE: {
                        // row format
                        if( query != null ) {
                            query.fetchDone = true;
                        }
                        if( currentResult == null ) {
                            query = SybFactory.instance.createResultSet( statement );
                        } else {
                            query = currentResult;
                        }
                        if( statement != null ) {
                            statement.addResult( query, 3 );
                        }
                        ensureBytes( 2 );
                        short toSkip = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        ensureBytes( toSkip );
                        blockEnd = bufferPos + toSkip;
                        short numCols = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        String[] names = new String[numCols];
                        int[] types = new int[numCols];
                        int[] userTypes = new int[numCols];
                        int[] statuses = new int[numCols];
                        int[] lengths = new int[numCols];
                        int[] scales = new int[numCols];
                        int[] precisions = new int[numCols];
                        for( int col = 0; col < numCols; col++ ) {
                            byte nameLength = packetBuffer[bufferPos++];
                            names[col] = new String( packetBuffer, 0, bufferPos, nameLength );
                            bufferPos += nameLength;
                            readColumnInfo( false );
                            userTypes[col] = columnUserType;
                            statuses[col] = columnStatus;
                            types[col] = columnType;
                            lengths[col] = columnLength;
                            scales[col] = columnScale;
                            precisions[col] = columnPrecision;
                            bufferPos++;
                        }
                        query.metaData.columnNames = names;
                        query.metaData.nameIndex = null;
                        query.metaData.columnTypes = types;
                        query.metaData.userTypes = userTypes;
                        query.metaData.statuses = statuses;
                        query.metaData.columnLengths = lengths;
                        query.metaData.scales = scales;
                        query.metaData.precisions = precisions;
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0xFD:
                    case (byte)0xFE:
                    case (byte)0xFF: {
                        // done tokens
                        ensureBytes( 8 );
                        short status = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 4;
                        if( ( status & 0x20 ) != 0 && statement != null && statement != pingStatement ) {
                            // the server acknowledges the attention of cancel(): the request ended without its results
                            this.pendingError = SybDriver.chainException( this.pendingError, new java.sql.SQLException( "[SybDriver] The statement was cancelled.", "S1008" ) );
                        }
                        if( query != null ) {
                            query.fetchDone = true;
                            query = null;
                        } else if( ( status & 0x10 ) == 0x10 && statement != null ) {
                            // the token contains the update count
                            int count = readLittleEndianInt( this.packetBuffer, bufferPos );
                            statement.addResult( new Integer( count ), 0 );
                        }
                        bufferPos += 4;
                        continue;
                    }
                    case (byte)0x61: {
                        // extended row format
                        if( query != null ) {
                            query.fetchDone = true;
                        }
                        if( currentResult == null ) {
                            query = SybFactory.instance.createResultSet( statement );
                        } else {
                            query = currentResult;
                        }
                        if( statement != null ) {
                            statement.addResult( query, 3 );
                        }
                        ensureBytes( 4 );
                        int toSkip = readLittleEndianInt( packetBuffer, bufferPos );
                        bufferPos += 4;
                        ensureBytes( toSkip );
                        blockEnd = bufferPos + toSkip;
                        short numCols = readLittleEndianShort( packetBuffer, bufferPos );
                        bufferPos += 2;
                        String[] names = new String[numCols];
                        String[] labels = new String[numCols];
                        String[] catalogs = new String[numCols];
                        String[] schemas = new String[numCols];
                        String[] tables = new String[numCols];
                        int[] types = new int[numCols];
                        int[] userTypes = new int[numCols];
                        int[] statuses = new int[numCols];
                        int[] lengths = new int[numCols];
                        int[] scales = new int[numCols];
                        int[] precisions = new int[numCols];
                        for( int col = 0; col < numCols; col++ ) {
                            byte labelLength = packetBuffer[bufferPos++];
                            labels[col] = labelLength == 0 ? null : new String( packetBuffer, 0, bufferPos, labelLength );
                            bufferPos += labelLength;
                            byte catalogLength = packetBuffer[bufferPos++];
                            catalogs[col] = new String( packetBuffer, 0, bufferPos, catalogLength );
                            bufferPos += catalogLength;
                            byte schemaLength = packetBuffer[bufferPos++];
                            schemas[col] = new String( packetBuffer, 0, bufferPos, schemaLength );
                            bufferPos += schemaLength;
                            byte tableLength = packetBuffer[bufferPos++];
                            tables[col] = new String( packetBuffer, 0, bufferPos, tableLength );
                            bufferPos += tableLength;
                            byte nameLength = packetBuffer[bufferPos++];
                            names[col] = new String( packetBuffer, 0, bufferPos, nameLength );
                            bufferPos += nameLength;
                            readColumnInfo( true );
                            userTypes[col] = columnUserType;
                            statuses[col] = columnStatus;
                            types[col] = columnType;
                            lengths[col] = columnLength;
                            scales[col] = columnScale;
                            precisions[col] = columnPrecision;
                            bufferPos++;
                        }
                        query.metaData.catalogNames = catalogs;
                        query.metaData.schemaNames = schemas;
                        query.metaData.columnLabels = labels;
                        query.metaData.tableNames = tables;
                        query.metaData.columnNames = names;
                        query.metaData.nameIndex = null;
                        query.metaData.columnTypes = types;
                        query.metaData.userTypes = userTypes;
                        query.metaData.statuses = statuses;
                        query.metaData.columnLengths = lengths;
                        query.metaData.scales = scales;
                        query.metaData.precisions = precisions;
                        bufferPos = blockEnd;
                        continue;
                    }
                    case (byte)0x79:
                        // return status of a procedure
                        statement.setReturnStatus( readColumnData( 56, 0, 0 ) );
                        continue;
                    case (byte)0x7C:
                        bufferPos += 8;
                        continue;
                    default: {
                        outputStream.write( ATTENTION_PACKET );
                        outputStream.flush();
                        String message = "[SybDriver] Error in the TDS datastream: unknown block: " + token + " ("
                                + Integer.toHexString( token ) + ")\n\r";
                        int dumpLength = ( bufferLimit - bufferPos ) >= 100 ? 100 : bufferLimit - bufferPos;

                        for( int i = 0; i <= bufferPos; i++ ) {
                            String temp = "00" + Integer.toHexString( packetBuffer[i] );
                            message = message + " " + temp.substring( temp.length() - 2 );
                        }
                        message += "\n\n";

                        for( int i = 0; i < dumpLength; i++ ) {
                            String temp = "00" + Integer.toHexString( packetBuffer[bufferPos++] );
                            message = message + " " + temp.substring( temp.length() - 2 );
                        }
                        drainInput();
                        throw new java.sql.SQLException( message );
                    }
                }
            }
            if( query != null ) {
                query.fetchDone = true;
            }
            if( sqlError != null ) {
                // move the warnings to the connection, statement and result set
                this.warnings = (SQLWarning)sqlError;
                if( statement != null ) {
                    statement.warnings = (SQLWarning)sqlError;
                }
                if( query != null ) {
                    query.warnings = (SQLWarning)sqlError;
                }
            }
        } catch( Throwable th ) {

            if( loggingIn && th instanceof SocketException ) {
                throw new java.sql.SQLException( "[SybDriver] Login failed. " + th, "S1000" );
            }

            if( th instanceof OutOfMemoryError ) {
                outOfMemory = true;
                close();
            } else if( !attentionSent ) {
                sendAttention();
                drainInput();
            }
            throw SybDriver.chainException( this.pendingError, SybDriver.toSQLException( th ) );
        }
        if( this.pendingError != null ) {
            throw this.pendingError;
        }
    }

    String decodeString( byte[] bytes, int position, int count ) {
        if( charWidth == 2 ) {
            StringBuffer input = new StringBuffer( count );
            int limit = position + 2 * count;
            while( position < limit ) {
                input.append( (char)( bytes[position++] & 0xFF | ( bytes[position++] << 8 ) ) );
            }
            return input.toString();
        }
        try {
            if( charsetConverter != null ) {
                return charsetConverter.decode( bytes, position, count );
            }
        } catch( Throwable th ) {
            // fall back to the default conversion
        }
        return new String( bytes, 0, position, count );
    }

    /**
     * Reads a signed 16 bit value in little endian order.
     */
    static private short readLittleEndianShort( byte[] buffer, int offset ) {
        return (short)( ( buffer[offset] & 0xff ) + ( buffer[offset + 1] << 8 ) );
    }

    /**
     * Reads a 32 bit value in little endian order.
     */
    static private int readLittleEndianInt( byte[] buffer, int offset ) {
        return ( buffer[offset] & 0xff ) + ( ( buffer[offset + 1] & 0xff ) << 8 ) + ( ( buffer[offset + 2] & 0xff ) << 16 )
                + ( buffer[offset + 3] << 24 );
    }

    /**
     * Reads a signed value of the given size in little endian order.
     */
    static long readLittleEndianLong( byte[] buffer, int offset, int size ) {
        long value;

        if( size == 0 ) {
            return 0;
        }
        value = buffer[offset + size - 1];
        for( int i = size - 2; i >= 0; i-- ) {
            value = value * 256 + ( buffer[offset + i] & 0xff );
        }
        return value;
    }

    /**
     * Reads an unsigned value of the given size in little endian order.
     */
    static private long readUnsignedLittleEndianLong( byte[] buffer, int offset, int size ) {
        long value = 0L;

        for( int i = size - 1; i >= 0; i-- ) {
            value = ( value << 8 ) + ( buffer[offset + i] & 0xff );
        }
        return value;
    }

    /**
     * Reads an unsigned 16 bit value in big endian order.
     */
    static private int readBigEndianShort( byte[] buffer, int offset ) {
        return ( ( buffer[offset] & 0xff ) << 8 ) + ( ( buffer[offset + 1] & 0xff ) );
    }

    /**
     * Reads the raw data of a column.
     * 
     * @param token the TDS data type
     * @param destinationSize not used
     * @param columnIndex the column index for error messages
     * @return the column data or null
     * @exception Throwable Cannot read input
     */
    private byte[] readColumnData( int token, int destinationSize, int columnIndex ) throws Throwable {
        int sourceLength;

        ensureBytes( 1 );

        switch( token ) {
            case 34:
            case 35:
                // text and image, a zero text pointer length means null
                if( packetBuffer[bufferPos] != 0 ) {
                    ensureBytes( 29 );
                    bufferPos += 25;
                    sourceLength = readLittleEndianInt( packetBuffer, bufferPos );
                    if( sourceLength < 0 ) {
                        driver.log( "[SybDriver] Negative text/image size :" + sourceLength );
                        sourceLength = 0;
                    }
                    bufferPos += 4;
                    break;
                }
                bufferPos++;
                return null;
            case 37:
            case 39:
            case 45:
            case 47:
                sourceLength = packetBuffer[bufferPos++] & 0xFF;
                break;
            case 38:
            case 104:
            case 111:
                sourceLength = packetBuffer[bufferPos++];
                break;
            case 48:
            case 50:
                sourceLength = 1;
                break;
            case 52:
                sourceLength = 2;
                break;
            case 56:
            case 58:
            case 59:
                sourceLength = 4;
                break;
            case 60:
            case 61:
            case 62:
                sourceLength = 8;
                break;
            case 106:
            case 108:
            case 109:
            case 110:
                sourceLength = packetBuffer[bufferPos++];
                break;
            case 122:
                sourceLength = 4;
                break;
            case 175:
            case 225:
                ensureBytes( 4 );
                sourceLength = readLittleEndianInt( packetBuffer, bufferPos );
                bufferPos += 4;
                break;
            default:
                throw new java.sql.SQLException( "[SybDriver] Unknown data type:" + token + " column:" + ( columnIndex + 1 ), "S1004" );
        }

        if( sourceLength < 0 ) {
            return null;
        }
        if( sourceLength == 0x00 ) {
            return null;
        }

        byte[] result = new byte[sourceLength];

        ensureBytes( sourceLength );

        System.arraycopy( packetBuffer, bufferPos, result, 0, sourceLength );
        bufferPos += sourceLength;
        return result;
    }

    Object decodeValue( byte[] arr, int type, int scale, int subtype ) throws java.sql.SQLException {
        if( arr == null ) {
            return null;
        }
        int arrLen = arr.length;

        switch( type ) {
            case 34:
            case 37:
            case 45:
                return arr;
            case 35:
            case 39:
            case 47:
            case 175:
                try {
                    if( charsetConverter != null ) {
                        return charsetConverter.decode( arr, 0, arr.length );
                    }
                } catch( Throwable th ) {
                    // fall back to the default conversion
                }
                return new String( arr, 0 );
            case 38:
            case 48:
            case 52:
            case 56:
                switch( arrLen ) {
                    case 0:
                        return null;
                    case 1:
                        return new Integer( arr[0] & 0xFF );
                    case 2:
                    case 4:
                        return new Integer( (int)readLittleEndianLong( arr, 0, arrLen ) );
                    default:
                        return new Long( readLittleEndianLong( arr, 0, arrLen ) );
                }
            case 50:
            case 104:
                if( arrLen > 0 ) {
                    return new Boolean( arr[0] != 0 );
                }
                return null;
            case 58:
            case 61:
            case 111:
                switch( arrLen ) {
                    case 0:
                        return null;
                    case 4: {
                        int days = ( readLittleEndianShort( arr, 0 ) & 0xffff ) + 1;
                        int minutes = readLittleEndianShort( arr, 2 ) & 0xffff;
                        return new Timestamp( 0, 0, days, 0, minutes, 0, 0 );
                    }
                    case 8: {
                        int days = readLittleEndianInt( arr, 0 ) + 1;
                        // time of day in 1/300 seconds
                        int time = readLittleEndianInt( arr, 4 );
                        int minutes = time / ( 300 * 60 );
                        int rest = time % ( 300 * 60 );
                        int seconds = (int)( rest / 300f );
                        int nanos = ( rest - seconds * 300 ) * 10 / 3 * 1000000;
                        return new Timestamp( 0, 0, days, 0, minutes, seconds, nanos );
                    }
                    default:
                        throw new java.sql.SQLException( "[SybDriver] Unknown datetime data type. length:" + arrLen );
                }
            case 59:
            case 62:
            case 109: {
                long bits = readLittleEndianLong( arr, 0, arrLen );
                switch( arrLen ) {
                    case 0:
                        return null;
                    case 4:
                        return new Float( Float.intBitsToFloat( (int)bits ) );
                    case 8:
                        return new Double( Double.longBitsToDouble( bits ) );
                    default:
                        throw new java.sql.SQLException( "[SybDriver] Unknown float data type. length:" + arrLen, "S1004" );
                }
            }
            case 60:
            case 110:
            case 122: {
                long money;
                switch( arrLen ) {
                    case 0:
                        return null;
                    case 4:
                        money = readLittleEndianLong( arr, 0, arrLen );
                        break;
                    case 8:
                        long moneyHigh = readLittleEndianLong( arr, 0, 4 );
                        long moneyLow = readUnsignedLittleEndianLong( arr, 4, 4 );
                        money = ( moneyHigh << 32 ) + moneyLow;
                        break;
                    default:
                        throw new java.sql.SQLException( "[SybDriver] Unknown currency data type. length:" + arrLen, "S1004" );
                }
                return new Double( money / 10000.0 );
            }
            case 106:
            case 108: {
                if( arrLen == 0 ) {
                    return null;
                }
                byte[] rawValue = new byte[arrLen - 1];
                System.arraycopy( arr, 1, rawValue, 0, rawValue.length );
                int sign = arr[0] == 0 ? 1 : -1;
                return new BigDecimal( new BigInteger( sign, rawValue ), scale );
            }
            case 225: {
                if( subtype != 34 && subtype != 35 ) {
                    return arr;
                }
                StringBuffer buff = new StringBuffer( arr.length / 2 );
                for( int i = 0; i < arr.length; ) {
                    buff.append( (char)( ( arr[i++] & 0xff ) | ( arr[i++] << 8 ) ) );
                }
                return buff.toString();
            }
            default:
                throw new java.sql.SQLException( "[SybDriver] Unknown data type:" + type, "S1004" );
        }
    }

    private void readColumnInfo( boolean wideFormat ) throws Exception {
        if( wideFormat ) {
            columnStatus = readLittleEndianInt( packetBuffer, bufferPos );
            bufferPos += 4;
        } else {
            columnStatus = packetBuffer[bufferPos++];
        }
        columnUserType = readLittleEndianShort( packetBuffer, bufferPos );
        bufferPos += 4;

        columnType = packetBuffer[bufferPos++] & 0xff;
        columnScale = 0;
        switch( columnType ) {
            case 34:
            case 35: {
                columnLength = readLittleEndianInt( packetBuffer, bufferPos );
                if( columnType != 34 ) {
                    bufferPos += routingData.length;
                }
                bufferPos += 4;
                short elementCount = readLittleEndianShort( packetBuffer, bufferPos );
                bufferPos += 2;
                bufferPos += elementCount * charWidth;
                break;
            }
            case 110:
                columnScale = 4;
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
                columnLength = packetBuffer[bufferPos++] & 0xff;
                break;
            case 48:
            case 50:
                columnLength = 1;
                break;
            case 52:
                columnLength = 2;
                break;
            case 122:
                columnScale = 4;
            case 56:
            case 58:
            case 59:
                columnLength = 4;
                break;
            case 60:
                columnScale = 4;
            case 62:
                columnLength = 8;
                break;
            case 61:
                columnLength = 8;
                columnScale = 3;
                break;
            case 106:
            case 108:
                columnLength = packetBuffer[bufferPos++] & 0xff;
                columnPrecision = packetBuffer[bufferPos++] & 0xff;
                columnScale = packetBuffer[bufferPos++] & 0xff;
                break;
            case 111:
                columnLength = packetBuffer[bufferPos++] & 0xff;
                if( columnLength == 8 ) {
                    columnScale = 3;
                }
                break;
            case 175:
            case 225:
                columnLength = readLittleEndianInt( packetBuffer, bufferPos );
                bufferPos += 4;
                break;
            default:
                throw new java.sql.SQLException( "[SybDriver] Unknown data type: " + columnType, "S1004" );
        }
    }

    private void ensureBytes( int n ) throws Exception {
        int l = bufferLimit - bufferPos;
        if( l <= 0 ) {
            bufferLimit = 0;
        }
        while( bufferLimit - bufferPos < n ) {
            if( lastPacket ) { // we don't have another packet and not enough data
                throw new java.sql.SQLException( "[SybDriver] Error in the TDS datastream: data(" + n + ") greater than block("
                        + ( bufferLimit - bufferPos ) + '/' + bufferLimit + ')', "S1000" );
            }
            if( timeoutDeadline != 0 && timeoutDeadline < System.currentTimeMillis() && !attentionSent ) {
                sendAttention();
                this.pendingError = SybDriver.chainException( this.pendingError, new java.sql.SQLException( "[SybDriver] Query Timeout expired.",
                        "S1T00" ) );
            }
            byte[] newBuffer;
            try {
                // first read header
                int len = 8;
                int offset = 0;
                do {
                    int read = inputStream.read( headerBuffer, offset, len );
                    if( read < 0 ) {
                        throw new java.sql.SQLException(
                                "[SybDriver] Connection was closed from the SQL Server site or network at header (" + offset + ")",
                                "S1000" );
                    }
                    offset += read;
                    len -= read;
                } while( len > 0 );
                if( headerBuffer[0] != TYPE_REPLY ) {
                    driver.log( "Packet Type: " + headerBuffer[0] );
                }
                lastPacket = headerBuffer[1] == 1;

                // the packet length includes the 8 bytes of the header
                int toRead = readBigEndianShort( headerBuffer, 2 ) - 8;

                len = bufferLimit - bufferPos;
                offset = toRead + len;
                if( offset < n && toRead > 0 ) {
                    offset += ( ( n - len ) / toRead ) * toRead;
                }
                if( offset > packetBuffer.length ) {
                    newBuffer = new byte[offset];
                    l = bufferLimit - bufferPos;
                } else {
                    newBuffer = packetBuffer;
                }
                if( l > 0 ) {
                    System.arraycopy( packetBuffer, bufferPos, newBuffer, 0, bufferLimit - bufferPos );
                    blockEnd -= bufferPos;
                    bufferPos = 0;
                    bufferLimit = l;
                } else {
                    blockEnd -= bufferPos + l;
                    bufferPos = -l;
                }
                l = 0;

                offset = bufferLimit;
                bufferLimit += toRead;
                int read = 0;
                while( read != toRead && toRead > 0 ) {
                    if( read < 0 ) {
                        throw new java.sql.SQLException(
                                "[SybDriver] Connection was closed from the SQL Server site or network (" + read + ")",
                                "S1000" );
                    }
                    offset += read;
                    toRead -= read;
                    read = inputStream.read( newBuffer, offset, toRead );
                }
            } catch( InterruptedIOException e ) {
                sendAttention();
                driver.logStackTrace( e );
                drainInput();
                throw new java.sql.SQLException( "[SybDriver]" + e.getMessage(), "S1T00" );
            }
            packetBuffer = newBuffer;
        }
    }

    public void finalize() {
        try {
            close();
        } catch( Throwable th ) {
        }
    }

    /**
     * Quick parse of a select statement to detect the selected table.
     * 
     * @param sql SQL statement to parse
     * @return an array with the table name if one table is selected, an array
     *         with two null elements if several tables are selected, or null
     *         if the statement could not be parsed as select.
     */
    String[] parseSelectTarget( String sql ) {

        // Test for SELECT
        String[] nullTarget = new String[] { null, null };
        char[] chars = sql.toCharArray();
        int chPos = 0;
        int max = chars.length;
        chPos = indexOfKeyword( chars, chPos, SELECT_CHARS, true );
        if( chPos == -1 ) {
            return null;
        }

        chPos = indexOfKeyword( chars, chPos, FROM_CHARS, false );
        if( chPos == -1 ) {
            return null;
        }

        // Got FROM, get the table
        try {
            int start = chPos = skipWhitespace( chars, chPos );
            if( chars[chPos] == '"' ) {
                // Delimited identifier
                start = chPos + 1;
                while( chars[++chPos] != '"' ) {
                }
            } else {
                // loop until whitespace or ","
                while( ( ++chPos < max ) ) {
                    if( ( isWhitespace( chars[chPos] ) ) || ( chars[chPos] == ',' ) ) {
                        break;
                    }
                    if( chars[chPos] == '.' ) {
                        chPos++;

                        // Got <identifier>.<identifier>, wind to end of identifier
                        if( chars[chPos] == '"' ) {
                            // Delimited identifier
                            start = chPos + 1;
                            while( chars[++chPos] != '"' ) {
                            }
                            break;
                        }
                        while( ( ++chPos < max ) && ( ( chars[chPos] != ',' ) && ( !isWhitespace( chars[chPos] ) ) ) ) {
                        }
                        break;
                    }
                }
            }
            String[] result = new String[] { new String( chars, start, chPos - start ) };

            // Test for AS keyword
            chPos = skipWhitespace( chars, chPos );
            if( chPos == -1 ) {
                return result;
            }
            if( chars[chPos] == ',' ) {
                return nullTarget;
            }

            int sPos = indexOfKeyword( chars, chPos, AS_CHARS, true );
            if( sPos != -1 ) {
                chPos = skipWhitespace( chars, sPos );
                if( chPos == -1 ) {
                    return result;
                }
            }

            // Wind to next whitespace
            while( ++chPos < max ) {
                if( isWhitespace( chars[chPos] ) ) {
                    break;
                }
            }

            // Test for ","
            chPos = skipWhitespace( chars, chPos );
            if( chPos == -1 ) {
                return result;
            }
            if( chars[chPos] == ',' ) {
                return nullTarget;
            }
            return result;
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Finds a keyword within the char array of an SQL statement. Keyword
     * boundaries are defined as a space, tab, linefeed or formfeed. The keyword
     * matches in lower case or upper case.
     * 
     * @param chars the SQL Statement as a char arry.
     * @param chPos the index to start looking at withing chars.
     * @param keyword the keyword to search for as a char array.
     * @param ignoreCase true if the keyword must be the next word, false to
     *            search the following words too.
     * @return An int index into the char array indicating the position after
     *         the keyword, or -1 if the keyword was not found.
     */
    private int indexOfKeyword( char[] chars, int chPos, char[] keyword, boolean ignoreCase ) {
        int mark = 0;
        int keyLen = keyword.length;
        int max = chars.length;
        while( chPos < max ) {
            // Skip whitespace
            if( ( chPos = skipWhitespace( chars, chPos ) ) == -1 ) {
                return -1;
            }
            // Check literal/delimiter
            if( ( chars[chPos] == '\'' ) || ( chars[chPos] == '"' ) ) {
                char c = chars[chPos];
                while( ( ++chPos < max ) && ( chars[chPos] != c ) ) {
                }
                ++chPos;
            } else {
                // Test for next occurance of keyword
                while( ( mark < keyLen ) && ( chPos < max )
                        && ( ( chars[chPos] == keyword[mark] ) || ( chars[chPos] == Character.toUpperCase( keyword[mark] ) ) ) ) {
                    chPos++;
                    mark++;
                }
                // Found keyword ?
                if( ( mark == keyLen ) && ( ( chPos == max ) || ( isWhitespace( chars[chPos] ) ) ) ) {
                    return chPos + 1;
                }
                if( ignoreCase ) {
                    return -1;
                }
                // Reset search, skip word
                mark = 0;
                while( !isWhitespace( chars[chPos] ) ) {
                    if( ++chPos >= max ) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks if a character is whitespace.
     * 
     * @param c the character to process.
     * @return true if the character is whitespace.
     */
    private boolean isWhitespace( char c ) {
        return ( ( c == ' ' ) || ( c == '\t' ) || ( c == '\n' ) || ( c == '\f' ) || ( c == '\r' ) );
    }

    /**
     * Advances the char array index over whitespace.
     * 
     * @param chars the SQL Statament as a char array.
     * @param chPos the char array index to advance.
     * @return the index of the next non whitespace character or -1.
     */
    private int skipWhitespace( char[] chars, int chPos ) {
        if( chPos >= chars.length ) {
            return -1;
        }
        while( isWhitespace( chars[chPos] ) ) {
            if( ++chPos >= chars.length ) {
                return -1;
            }
        }
        return chPos;
    }

    int countQuotes( String sql ) {
        int quoteCount = 0;
        if( sql != null ) {
            for( int i = 0, len = sql.length(); i < len; i++ ) {
                if( sql.charAt( i ) == '\'' ) {
                    quoteCount++;
                }
            }
        }
        return quoteCount;
    }

    /**
     * Get the difference between the default time zone and the time zone of
     * the calendar.
     * 
     * @param date the date for which the offset is calculated
     * @param calendar the calendar with the target time zone
     */
    static int timezoneOffset( java.util.Date date, Calendar calendar ) {
        long offset;

        calendar.setTime( date );
        offset = -calendar.get( Calendar.ZONE_OFFSET ) - calendar.get( Calendar.DST_OFFSET );

        calendar = Calendar.getInstance();
        calendar.setTime( date );
        offset += ( ( calendar.get( Calendar.ZONE_OFFSET ) + calendar.get( Calendar.DST_OFFSET ) ) );
        return (int)offset;
    }

    Object parseDateTime( Object value ) throws java.sql.SQLException {
        if( value instanceof java.util.Date ) {
            return value;
        }
        String str;

        try {
            str = ( (String)value );
        } catch( ClassCastException e ) {
            throw new java.sql.SQLException( "[SybDriver] Conversion into date/time value failed.>" + value + "<", "22008" );
        }
        str = str.trim();

        try {
            return Timestamp.valueOf( str );
        } catch( Exception e ) {
            try {
                return Date.valueOf( str );
            } catch( Exception t2 ) {
                try {
                    return Time.valueOf( str );
                } catch( Exception t3 ) {
                    throw new java.sql.SQLException( "[SybDriver] Conversion into date/time value failed. >" + value + "<", "22008" );
                }
            }
        }
    }

    /*
     * Read all data and ignore it
     */
    private void drainInput() {
        int attentionLoopCounter = 0;

        if( attentionSent ) {
            attentionLoopCounter = currentTimeout / 10;
        }
        if( attentionLoopCounter > 500 ) {
            attentionLoopCounter = 500;
        }
        int l;

        try {
            inputStream.skip( inputStream.available() );
            do {
                Thread.sleep( 10 );
                l = inputStream.available();
                inputStream.skip( l );
                if( l > 0 ) {
                    attentionLoopCounter = 0;
                } else {
                    attentionLoopCounter--;
                }
            } while( l > 0 || attentionLoopCounter > 0 );
        } catch( Throwable th ) {
            // ignore
        }
    }

    /**
     * Send the Attention Packet
     */
    private void sendAttention() {
        try {
            if( !attentionSent ) {
                outputStream.write( ATTENTION_PACKET );
                outputStream.flush();

                attentionSent = true;
            }
        } catch( Throwable th ) {
            // ignore
        }
    }

    public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws java.sql.SQLException {
        return SybFactory.instance.createStatement( this, resultSetType, resultSetConcurrency );
    }

    /**
     * Create PreparedStatement
     */
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability )
            throws java.sql.SQLException {
        return SybFactory.instance.createPreparedStatement( this, sql, resultSetType, resultSetConcurrency );
    }

    public PreparedStatement prepareStatement( String sql, int generatedKey ) throws java.sql.SQLException {
        return SybFactory.instance.createPreparedStatement( this, sql, generatedKey );
    }

    public PreparedStatement prepareStatement( String sql, int[] computeColumns ) throws java.sql.SQLException {
        return SybFactory.instance.createPreparedStatement( this, sql, computeColumns != null ? Statement.RETURN_GENERATED_KEYS
                : Statement.NO_GENERATED_KEYS );
    }

    public PreparedStatement prepareStatement( String sql, String[] computeColumns ) throws java.sql.SQLException {
        return SybFactory.instance.createPreparedStatement( this, sql, computeColumns != null ? Statement.RETURN_GENERATED_KEYS
                : Statement.NO_GENERATED_KEYS );
    }

    /**
     * Create a CallableStatement
     */
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability )
            throws java.sql.SQLException {
        return SybFactory.instance.createCallableStatement( this, sql, resultSetType, resultSetConcurrency );
    }

    public int getHoldability() throws java.sql.SQLException {
        return holdability;
    }

    public synchronized void setHoldability( int newHoldabilty ) throws java.sql.SQLException {
        String command;

        if( holdability == newHoldabilty ) {
            return;
        }
        switch( newHoldabilty ) {
            case ResultSet.HOLD_CURSORS_OVER_COMMIT:
                command = "SET CLOSE ON ENDTRAN OFF";
                break;

            case ResultSet.CLOSE_CURSORS_AT_COMMIT:
                command = "SET CLOSE ON ENDTRAN ON";
                break;

            default:
                throw new java.sql.SQLException( "[SybDriver] Invalid holdability value: " + newHoldabilty );
        }
        sendQuery( TYPE_QUERY, command );
        driver.log( command );
        readPacket( null, null, null );
        holdability = newHoldabilty;
    }

    public Savepoint setSavepoint() throws java.sql.SQLException {
        return setSavepoint( null );
    }

    public synchronized Savepoint setSavepoint( String name ) throws java.sql.SQLException {
        Savepoint save = SybFactory.instance.createSavepoint( name );
        String command = "SAVE TRAN " + save.getSavepointName();
        sendQuery( TYPE_QUERY, command );
        driver.log( command );
        readPacket( null, null, null );
        return save;
    }

    public synchronized void rollback( Savepoint save ) throws java.sql.SQLException {
        String command = "ROLLBACK TRAN " + save.getSavepointName();
        sendQuery( TYPE_QUERY, command );
        driver.log( command );
        readPacket( null, null, null );
    }

    public void releaseSavepoint( Savepoint savepoint ) throws java.sql.SQLException {
        // nothing to do
    }

    // JDBC 4.0 / 4.1 methods

    private static java.sql.SQLFeatureNotSupportedException notSupported() {
        return new java.sql.SQLFeatureNotSupportedException( "[SybDriver] Function not supported.", "IM001" );
    }

    public boolean isValid( int timeout ) throws java.sql.SQLException {
        return !isClosed();
    }

    public void abort( java.util.concurrent.Executor executor ) throws java.sql.SQLException {
        close();
    }

    public Object unwrap( Class iface ) throws java.sql.SQLException {
        if( iface.isInstance( this ) ) {
            return this;
        }
        throw new java.sql.SQLException( "[SybDriver] Not a wrapper for " + iface, "S1000" );
    }

    public boolean isWrapperFor( Class iface ) throws java.sql.SQLException {
        return iface.isInstance( this );
    }

    public java.sql.Clob createClob() throws java.sql.SQLException { throw notSupported(); }
    public java.sql.Blob createBlob() throws java.sql.SQLException { throw notSupported(); }
    public java.sql.NClob createNClob() throws java.sql.SQLException { throw notSupported(); }
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException { throw notSupported(); }
    public java.sql.Array createArrayOf( String typeName, Object[] elements ) throws java.sql.SQLException { throw notSupported(); }
    public java.sql.Struct createStruct( String typeName, Object[] attributes ) throws java.sql.SQLException { throw notSupported(); }
    public String getClientInfo( String name ) throws java.sql.SQLException { throw notSupported(); }
    public Properties getClientInfo() throws java.sql.SQLException { throw notSupported(); }
    public void setClientInfo( String name, String value ) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException( "[SybDriver] Function not supported.", null ); }
    public void setClientInfo( Properties properties ) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException( "[SybDriver] Function not supported.", null ); }
    public void setSchema( String schema ) throws java.sql.SQLException { throw notSupported(); }
    public String getSchema() throws java.sql.SQLException { throw notSupported(); }
    public void setNetworkTimeout( java.util.concurrent.Executor executor, int milliseconds ) throws java.sql.SQLException { throw notSupported(); }
    public int getNetworkTimeout() throws java.sql.SQLException { throw notSupported(); }
}
