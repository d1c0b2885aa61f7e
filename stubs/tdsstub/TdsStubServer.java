// Stand-in for the TDS 5.0 database server, for this project's tests only (see the class comment).
package tdsstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static tdsstub.Tds.*;

/**
 * A small stand-in for the TDS 5.0 database server, for this project's tests only. It speaks the
 * subset of TDS 5.0 that the client in com.inet.sybase uses (see ../shared/TDS-WIRE.md) and hands
 * the SQL to an in-memory H2 database, which does the real work. What H2 lacks is done here plainly:
 * login, connection commands (transactions, chained mode, isolation, savepoints, use), procedure
 * calls with a return status and output parameters, server cursors, the transaction-branch
 * procedures of XA, and the catalog procedures of the database metadata.
 * <p>
 * It listens on 127.0.0.1. Command line: {@code java tdsstub.TdsStubServer <port> [majorVersion]}.
 * From tests: {@code TdsStubServer s = TdsStubServer.start(0);} then {@code s.getPort()},
 * {@code s.getH2Url()}, {@code s.defineProcedure(...)} and {@code s.stop()}.
 */
public class TdsStubServer {

    /** A procedure the tests define in Java, running on the session's H2 connection. */
    public interface Procedure {
        /**
         * @param h2 the H2 connection of the calling session
         * @param args the parameter values in declared order; the procedure sets the output ones
         * @param results the result sets to send, in order
         * @return the return status
         */
        int call( Connection h2, Object[] args, List<ResultSet> results ) throws SQLException;
    }

    private static final AtomicInteger SERVERS = new AtomicInteger();

    private final ServerSocket serverSocket;

    final String h2Url;

    private final Connection keeper;

    final int majorVersion;

    final List<Session> sessions = new ArrayList<Session>();

    final Map<String, Object[]> procedures = new ConcurrentHashMap<String, Object[]>();

    /** XA transaction branches by name (the part before ':') */
    final Map<String, Branch> branches = new HashMap<String, Branch>();

    private volatile boolean stopped;

    String user;

    String password;

    public static void main( String[] args ) throws Exception {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 5000;
        int major = args.length > 1 ? Integer.parseInt( args[1] ) : 15;
        TdsStubServer server = start( port, major );
        System.out.println( "TDS stand-in listening on 127.0.0.1:" + server.getPort() + " (H2 " + server.getH2Url() + ")" );
        new java.util.concurrent.CountDownLatch( 1 ).await(); // runs until the process is ended
    }

    /** Starts a server reporting major version 15; port 0 takes any free port. */
    public static TdsStubServer start( int port ) throws IOException, SQLException {
        return start( port, 15 );
    }

    /** Starts a server that reports the given major version in its login acknowledgement. */
    public static TdsStubServer start( int port, int majorVersion ) throws IOException, SQLException {
        TdsStubServer server = new TdsStubServer( port, majorVersion );
        Thread t = new Thread( server::acceptLoop, "tds-stub-accept-" + server.getPort() );
        t.setDaemon( true );
        t.start();
        return server;
    }

    private TdsStubServer( int port, int majorVersion ) throws IOException, SQLException {
        this.majorVersion = majorVersion;
        h2Url = "jdbc:h2:mem:tds" + SERVERS.incrementAndGet()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        keeper = DriverManager.getConnection( h2Url );
        // Only clients on the loopback address can reach this stub, unlike the server, which
        // listens on the addresses it is configured with.
        serverSocket = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The URL of the H2 database behind this server, for setting up data directly. */
    public String getH2Url() {
        return h2Url;
    }

    /** Only this user and password may log in; without a call any login is accepted. */
    public void setCredentials( String user, String password ) {
        this.user = user;
        this.password = password;
    }

    /**
     * Defines a procedure that "exec" text and RPC requests call.
     * 
     * @param paramNames the declared parameter names with '@', in order
     */
    public void defineProcedure( String name, String[] paramNames, Procedure procedure ) {
        procedures.put( name.toLowerCase( Locale.ROOT ), new Object[] { paramNames, procedure } );
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch( IOException e ) {
            // already closed
        }
        synchronized( sessions ) {
            for( Session s : sessions ) {
                s.close();
            }
        }
        synchronized( branches ) {
            for( Branch b : branches.values() ) {
                closeQuietly( b.conn );
            }
            branches.clear();
        }
        try {
            keeper.createStatement().execute( "SHUTDOWN" );
        } catch( SQLException e ) {
            // already down
        }
    }

    private void acceptLoop() {
        while( !stopped ) {
            try {
                Socket socket = serverSocket.accept();
                Session s = new Session( this, socket );
                synchronized( sessions ) {
                    sessions.add( s );
                }
                Thread reader = new Thread( s::readLoop, "tds-stub-reader" );
                reader.setDaemon( true );
                reader.start();
            } catch( IOException e ) {
                if( !stopped ) {
                    e.printStackTrace();
                }
            }
        }
    }

    static void closeQuietly( AutoCloseable c ) {
        try {
            if( c != null ) {
                c.close();
            }
        } catch( Exception e ) {
            // nothing to do
        }
    }

    // ---------------------------------------------------------------- XA branches

    /** A transaction branch: its own H2 connection and transaction, and its state. */
    static final class Branch {
        String name;

        Connection conn;

        int state = 1;

        boolean modified;

        Session attached;
    }

    static String branchKey( Object name ) {
        String s = String.valueOf( name );
        int colon = s.indexOf( ':' );
        return colon >= 0 ? s.substring( 0, colon ) : s;
    }

    /** A server cursor: its query and the rows it read from H2. */
    static final class Cursor {
        int id;

        String name;

        String sql;

        List<Col> cols;

        /** the rows, each with H2's row id first if withRowId; null when closed */
        List<Object[]> rows;

        boolean withRowId;

        /** the current row, 1 based; 0 before the first */
        int position;
    }

}
