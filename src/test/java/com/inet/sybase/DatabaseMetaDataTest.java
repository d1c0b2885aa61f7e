package com.inet.sybase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import tdsstub.TdsStubServer;

/**
 * Job 24, database metadata: what the server said in its login acknowledgement, the driver's own
 * description, the answers about what it supports, and the catalog procedures behind getTables,
 * getColumns and the other catalog methods.
 */
class DatabaseMetaDataTest {

    /**
     * getURL reports the url connection property, so it must be set here as the driver does.
     */
    private static Connection connect( TdsStubServer srv ) throws Exception {
        Properties props = new Properties();
        // the driver puts the URL into the connection properties (SybDriver.parseUrl)
        props.put( "url", "jdbc:inetsyb://localhost:" + srv.getPort() + "/master" );
        return TdsTestSupport.connect( srv, props );
    }

    @Test
    void describesServerDriverAndConnection() throws Exception {
        TdsStubServer srv = TdsTestSupport.server();
        try( Connection con = connect( srv ) ) {
            DatabaseMetaData md = con.getMetaData();
            // The shared stub announces version 15, so the product version reads 15.0.0 and major
            // 15, minor 0 are parsed from it.
            assertEquals( "Adaptive Server Enterprise", md.getDatabaseProductName() );
            assertEquals( "15.0.0", md.getDatabaseProductVersion() );
            assertEquals( 15, md.getDatabaseMajorVersion() );
            assertEquals( 0, md.getDatabaseMinorVersion() );
            assertEquals( SybConnection.PRODUCT_NAME, md.getDriverName() );
            Driver driver = new SybDriver();
            // The driver version is SybDriver's major.minor, for example 1.2 for major 1 and minor
            // 2.
            assertEquals( driver.getMajorVersion() + "." + driver.getMinorVersion(), md.getDriverVersion() );
            assertEquals( "jdbc:inetsyb://localhost:" + srv.getPort() + "/master", md.getURL() );
            assertEquals( "sa", md.getUserName() );
            assertSame( con, md.getConnection() );
            // 255 is the table name limit from server version 15 on; the version 12 server below
            // gives 30.
            assertEquals( 255, md.getMaxTableNameLength() );
        }
    }

    @Test
    void supportAnswersMatchWhatTheConnectionDoes() throws Exception {
        try( Connection con = connect( TdsTestSupport.server() ) ) {
            DatabaseMetaData md = con.getMetaData();
            // every level it claims is one setTransactionIsolation takes, and the others are refused
            for( int level : new int[] { Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
                    Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE } ) {
                assertTrue( md.supportsTransactionIsolationLevel( level ) );
                con.setTransactionIsolation( level );
                assertEquals( level, con.getTransactionIsolation() );
            }
            // 3 lies between READ_COMMITTED (2) and REPEATABLE_READ (4) and is no JDBC level.
            // Setting it is refused with S1009.
            assertFalse( md.supportsTransactionIsolationLevel( 3 ) );
            assertEquals( "S1009", assertThrows( SQLException.class, () -> con.setTransactionIsolation( 3 ) ).getSQLState() );
            // Puts the connection back to its default level before the remaining checks.
            con.setTransactionIsolation( md.getDefaultTransactionIsolation() );

            // the identifier quote works in a query (the connection sets QUOTED_IDENTIFIER ON)
            String q = md.getIdentifierQuoteString();
            ResultSet rs = con.createStatement().executeQuery( "SELECT 7 AS " + q + "Seven" + q );
            assertTrue( rs.next() );
            assertEquals( 7, rs.getInt( "Seven" ) );

            // scrollable but insensitive; updatable through a server cursor
            assertTrue( md.supportsResultSetType( ResultSet.TYPE_SCROLL_INSENSITIVE ) );
            assertFalse( md.supportsResultSetType( ResultSet.TYPE_SCROLL_SENSITIVE ) );
            assertTrue( md.supportsResultSetConcurrency( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE ) );
            assertFalse( md.supportsResultSetConcurrency( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY ) );

            // cursors across commit follow the connection's holdability
            con.setHoldability( ResultSet.CLOSE_CURSORS_AT_COMMIT );
            assertFalse( md.supportsOpenCursorsAcrossCommit() );
            con.setHoldability( ResultSet.HOLD_CURSORS_OVER_COMMIT );
            assertTrue( md.supportsOpenCursorsAcrossCommit() );
            assertTrue( md.supportsTransactions() );
            assertTrue( md.supportsBatchUpdates() );
            assertTrue( md.supportsStoredProcedures() );
        }
        // identifiers are longer from version 15 on
        TdsStubServer old = TdsStubServer.start( 0, 12 );
        try( Connection con = connect( old ) ) {
            assertEquals( "12.0.0", con.getMetaData().getDatabaseProductVersion() );
            assertEquals( 30, con.getMetaData().getMaxTableNameLength() );
        } finally {
            old.stop();
        }
    }

    @Test
    void catalogProceduresListTablesAndColumns() throws Exception {
        TdsStubServer srv = TdsTestSupport.server();
        try( Connection h2 = DriverManager.getConnection( srv.getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE dbmd_item(id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, price NUMERIC(8,2))" );
            h2.createStatement().execute( "CREATE VIEW dbmd_item_view AS SELECT id, name FROM dbmd_item" );
        }
        try( Connection con = connect( srv ) ) {
            DatabaseMetaData md = con.getMetaData();
            // A null type filter returns tables and views alike, here the table first and then its
            // view.
            ResultSet rs = md.getTables( null, null, "dbmd_item%", null );
            assertTrue( rs.next() );
            assertEquals( "dbmd_item", rs.getString( "TABLE_NAME" ) );
            assertEquals( "TABLE", rs.getString( "TABLE_TYPE" ) );
            // the server's table_qualifier and table_owner under their JDBC names
            assertEquals( "master", rs.getString( "TABLE_CAT" ) );
            // PUBLIC is H2's default schema and is reported as the owner.
            assertEquals( "PUBLIC", rs.getString( "TABLE_SCHEM" ) );
            // The result metadata still names column 2 table_owner, yet getString("TABLE_SCHEM")
            // finds it, so the JDBC name works for lookup.
            assertEquals( "table_owner", rs.getMetaData().getColumnName( 2 ) );
            assertTrue( rs.next() );
            assertEquals( "dbmd_item_view", rs.getString( 3 ) );
            assertEquals( "VIEW", rs.getString( 4 ) );
            assertFalse( rs.next() );

            // the types filter
            rs = md.getTables( null, "PUBLIC", "dbmd%", new String[] { "VIEW" } );
            assertTrue( rs.next() );
            assertEquals( "dbmd_item_view", rs.getString( "TABLE_NAME" ) );
            assertFalse( rs.next() );
            // No system table matches dbmd%, so this filter yields no rows.
            rs = md.getTables( null, null, "dbmd%", new String[] { "SYSTEM TABLE" } );
            assertFalse( rs.next() );

            rs = md.getColumns( null, null, "dbmd_item", "%" );
            String[] names = { "id", "name", "price" };
            int[] types = { Types.INTEGER, Types.VARCHAR, Types.NUMERIC };
            for( int i = 0; i < names.length; i++ ) {
                assertTrue( rs.next() );
                assertEquals( "dbmd_item", rs.getString( "TABLE_NAME" ) );
                assertEquals( names[i], rs.getString( "COLUMN_NAME" ) );
                assertEquals( types[i], rs.getInt( "DATA_TYPE" ) );
                assertEquals( i + 1, rs.getInt( "ORDINAL_POSITION" ) );
            }
            // After the loop the cursor rests on price. NUMERIC(8,2) gives column size 8, 2
            // decimal digits and radix 10, and the column is nullable.
            assertEquals( DatabaseMetaData.columnNullable, rs.getInt( "NULLABLE" ) );
            assertEquals( 8, rs.getInt( "COLUMN_SIZE" ) );
            assertEquals( 2, rs.getInt( "DECIMAL_DIGITS" ) );
            assertEquals( 10, rs.getInt( "NUM_PREC_RADIX" ) );
            assertFalse( rs.next() );
            // The pattern na% matches only name. NOT NULL and VARCHAR(20) give columnNoNulls and
            // size 20.
            rs = md.getColumns( null, null, "dbmd_item", "na%" );
            assertTrue( rs.next() );
            assertEquals( DatabaseMetaData.columnNoNulls, rs.getInt( "NULLABLE" ) );
            assertEquals( 20, rs.getInt( "COLUMN_SIZE" ) );
            assertFalse( rs.next() );
        }
    }

    @Test
    void catalogProceduresListProceduresKeysIndexesAndTypes() throws Exception {
        TdsStubServer srv = TdsTestSupport.server();
        // The procedure takes two named parameters and returns status 0. This test only lists it
        // and never calls it.
        srv.defineProcedure( "dbmk_proc", new String[] { "@who", "@count" }, ( h2, args, results ) -> 0 );
        try( Connection h2 = DriverManager.getConnection( srv.getH2Url() ) ) {
            h2.createStatement().execute( "CREATE TABLE dbmk_parent(id INT PRIMARY KEY)" );
            h2.createStatement().execute( "CREATE TABLE dbmk_child(cid INT PRIMARY KEY, parent_id INT REFERENCES dbmk_parent(id))" );
            h2.createStatement().execute( "CREATE INDEX dbmk_child_parent ON dbmk_child(parent_id)" );
            h2.createStatement().execute( "CREATE TABLE dbmk_ver(id INT PRIMARY KEY, changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
                    + " ON UPDATE CURRENT_TIMESTAMP)" );
        }
        try( Connection con = connect( srv ) ) {
            DatabaseMetaData md = con.getMetaData();
            ResultSet rs = md.getProcedures( null, null, "dbmk%" );
            assertTrue( rs.next() );
            assertEquals( "dbmk_proc", rs.getString( "PROCEDURE_NAME" ) );
            assertFalse( rs.next() );
            rs = md.getProcedureColumns( null, null, "dbmk_proc", "%" );
            for( String name : new String[] { "@who", "@count" } ) {
                assertTrue( rs.next() );
                assertEquals( name, rs.getString( "COLUMN_NAME" ) );
            }
            assertFalse( rs.next() );
            // The single foreign key must appear from both sides as the same parent.id to
            // child.parent_id pair.
            for( ResultSet keys : new ResultSet[] { md.getImportedKeys( null, null, "dbmk_child" ),
                    md.getExportedKeys( null, null, "dbmk_parent" ) } ) {
                assertTrue( keys.next() );
                assertEquals( "dbmk_parent.id dbmk_child.parent_id", keys.getString( "PKTABLE_NAME" ) + "." + keys.getString( "PKCOLUMN_NAME" )
                        + " " + keys.getString( "FKTABLE_NAME" ) + "." + keys.getString( "FKCOLUMN_NAME" ) );
                assertFalse( keys.next() );
            }
            String indexes = "";
            // Other index rows may be listed besides the explicit one, so only containment is
            // checked.
            for( rs = md.getIndexInfo( null, null, "dbmk_child", false, false ); rs.next(); ) {
                indexes += rs.getString( "INDEX_NAME" ) + "(" + rs.getString( "COLUMN_NAME" ) + ") ";
            }
            assertTrue( indexes.contains( "dbmk_child_parent(parent_id)" ), indexes );
            // unique=true leaves only the primary key's index on cid.
            rs = md.getIndexInfo( null, null, "dbmk_child", true, false );
            assertTrue( rs.next() );
            assertEquals( "cid", rs.getString( "COLUMN_NAME" ) );
            assertFalse( rs.next() );
            rs = md.getBestRowIdentifier( null, null, "dbmk_child", DatabaseMetaData.bestRowSession, false );
            assertTrue( rs.next() );
            assertEquals( "cid", rs.getString( "COLUMN_NAME" ) );
            assertEquals( Types.INTEGER, rs.getInt( "DATA_TYPE" ) );
            assertFalse( rs.next() );
            // The ON UPDATE timestamp column is reported as a version column, and it is the only
            // one in dbmk_ver.
            rs = md.getVersionColumns( null, null, "dbmk_ver" );
            assertTrue( rs.next() );
            assertEquals( "changed", rs.getString( "COLUMN_NAME" ) );
            assertFalse( rs.next() );
            boolean integer = false;
            // Scans the whole type list because the position of the INTEGER row is not fixed.
            for( rs = md.getTypeInfo(); rs.next(); ) {
                integer |= "INTEGER".equals( rs.getString( "TYPE_NAME" ) ) && rs.getInt( "DATA_TYPE" ) == Types.INTEGER;
            }
            assertTrue( integer );
        }
    }
}
