package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import com.inet.pool.PoolManager;

/**
 * Gets a pooled connection from com.inet.pool.PoolDriver over an in-memory H2 database, prints
 * the rows of a query and the pool's counts before and after the connection is closed, and shows
 * that the next request with the same URL gets the same physical connection.
 */
public class PoolExample {

    public static void main( String[] args ) throws Exception {
        Class.forName( "com.inet.pool.PoolDriver" );
        String url = "jdbc:inetpool:h2:mem:example";
        PoolManager manager = PoolManager.getDefault();

        Connection con = DriverManager.getConnection( url );
        Connection physical = con.unwrap( org.h2.jdbc.JdbcConnection.class );
        Statement st = con.createStatement();
        st.executeUpdate( "CREATE TABLE CITY(ID INT PRIMARY KEY, NAME VARCHAR(40))" );
        PreparedStatement insert = con.prepareStatement( "INSERT INTO CITY VALUES(?, ?)" );
        String[] names = { "Berlin", "Lisbon", "Oslo" };
        for( int i = 0; i < names.length; i++ ) {
            insert.setInt( 1, i + 1 );
            insert.setString( 2, names[i] );
            insert.executeUpdate();
        }
        System.out.println( "Connection: " + con.getClass().getName() + " over " + physical.getClass().getName() );
        ResultSet rs = st.executeQuery( "SELECT ID, NAME FROM CITY ORDER BY ID" );
        while( rs.next() ) {
            System.out.println( "  row: " + rs.getInt( 1 ) + " " + rs.getString( 2 ) );
        }
        printCounts( "before close", manager );
        con.close();
        printCounts( "after close", manager );

        Connection again = DriverManager.getConnection( url );
        System.out.println( "Next request gets the same physical connection: " + ( again.unwrap( org.h2.jdbc.JdbcConnection.class ) == physical ) );
        printCounts( "second connection open", manager );
        again.close();
    }

    private static void printCounts( String when, PoolManager manager ) {
        System.out.println( "Pool counts " + when + ": all=" + manager.getConnectionCount() + " used=" + manager.getUsedConnectionCount() + " free="
                        + manager.getFreeConnectionCount() );
    }
}
