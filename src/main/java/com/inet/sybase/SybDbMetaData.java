package com.inet.sybase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The metadata of a connection. The server describes itself in the login acknowledgement
 * (SybConnection fills the version fields from it); the catalog methods run the server's catalog
 * procedures through this driver's own statements.
 */
public class SybDbMetaData implements DatabaseMetaData {

    /** Product name of the server. */
    String productName;

    /**
     * Filled by SybConnection from the login acknowledgement, as are minorVersion and
     * patchVersion.
     */
    int majorVersion;

    int minorVersion;

    int patchVersion;

    /** major * 1000 + minor * 100, e.g. 12500 for 12.5 */
    int versionNumber;

    private SybDriver driver;

    private SybConnection connection;

    SybDbMetaData( SybDriver driver, SybConnection connection ) {
        this.driver = driver;
        this.connection = connection;
    }

    /**
     * Runs a catalog procedure.
     * 
     * @param call the call escape with a ? per parameter
     * @param params the parameter values in the order of the procedure
     * @return the result of the procedure
     */
    private ResultSet callProcedure( String call, String[] params ) throws SQLException {
        // The parameters follow the procedure's order, not the JDBC method's: the name comes
        // first, then the owner, then the qualifier (catalog).
        CallableStatement statement = connection.prepareCall( call );
        for( int i = 0; i < params.length; i++ ) {
            // Every value, null included, goes to setString. Parameter indexes are 1-based.
            statement.setString( i + 1, params[i] );
        }
        return statement.executeQuery();
    }

    /** The ODBC names the catalog procedures give their columns, and the JDBC names for them. */
    private static final String[] ODBC_NAMES = { "table_qualifier", "table_owner", "precision", "length", "scale", "radix" };

    /**
     * Entry k here labels the column named by entry k of ODBC_NAMES, so both arrays must keep the
     * same order and length.
     */
    private static final String[] JDBC_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
            "NUM_PREC_RADIX" };

    /**
     * Labels the columns of a catalog procedure's result with the names JDBC gives them, so that
     * getString("TABLE_SCHEM") finds the server's table_owner; getColumnName keeps the server's name.
     */
    private static ResultSet jdbcNames( ResultSet result ) throws SQLException {
        // Only result sets of this driver come here; their metadata carries the name and label
        // arrays.
        SybResultSetMetaData md = (SybResultSetMetaData)result.getMetaData();
        // Columns with no entry in ODBC_NAMES keep a null label.
        String[] labels = new String[md.columnNames.length];
        for( int i = 0; i < labels.length; i++ ) {
            for( int k = 0; k < ODBC_NAMES.length; k++ ) {
                // Matched ignoring case, so TABLE_OWNER gets its label as well.
                if( ODBC_NAMES[k].equalsIgnoreCase( md.columnNames[i] ) ) {
                    labels[i] = JDBC_NAMES[k];
                }
            }
        }
        md.columnLabels = labels;
        md.nameIndex = null;
        md.columnNameHashes = null;
        return result;
    }

    private static SQLException notSupported() {
        // SQLState IM001, with the JDBC exception type for an unsupported feature.
        return new java.sql.SQLFeatureNotSupportedException( "[SybDriver] Function not supported.", "IM001" );
    }

    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    public String getURL() throws SQLException {
        // Properties.getProperty gives null when the property was not set; the same holds for
        // getUserName.
        return connection.connectionProperties.getProperty( "url" );
    }

    public String getUserName() throws SQLException {
        return connection.connectionProperties.getProperty( "user" );
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    /**
     * Nulls sort as the lowest values: first in ascending order, last in descending order. That is
     * why only this answer is true.
     */
    public boolean nullsAreSortedLow() throws SQLException {
        return true;
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    public String getDatabaseProductName() throws SQLException {
        return productName;
    }

    /**
     * Three parts, e.g. 12.5.1, while getDatabaseMajorVersion and getDatabaseMinorVersion give
     * only the first two.
     */
    public String getDatabaseProductVersion() throws SQLException {
        return majorVersion + "." + minorVersion + "." + patchVersion;
    }

    public String getDriverName() throws SQLException {
        return SybConnection.PRODUCT_NAME;
    }

    /**
     * Major and minor only, without a patch part.
     */
    public String getDriverVersion() throws SQLException {
        return driver.getMajorVersion() + "." + driver.getMinorVersion();
    }

    public int getDriverMajorVersion() {
        return driver.getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return driver.getMinorVersion();
    }

    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return true;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    public String getIdentifierQuoteString() throws SQLException {
        // the connection sets QUOTED_IDENTIFIER ON
        return "\"";
    }

    /**
     * Comma-separated without spaces, as the JDBC list format expects.
     */
    public String getSQLKeywords() throws SQLException {
        return "ARITH_OVERFLOW,BREAK,BROWSE,BULK,CHAR_CONVERT,CHECKPOINT,CLUSTERED,COMPUTE,CONFIRM,CONTROLROW,DATABASE,DBCC,"
                + "DISK,DUMMY,DUMP,ENDTRAN,ERRLVL,ERRORDATA,ERROREXIT,EXIT,FILLFACTOR,HOLDLOCK,IDENTITY_INSERT,IF,INDEX,KILL,"
                + "LINENO,LOAD,MAX_ROWS_PER_PAGE,MIRROR,MIRROREXIT,NOHOLDLOCK,NONCLUSTERED,NUMERIC_TRUNCATION,OFF,OFFSETS,ONCE,"
                + "ONLINE,OVER,PARTITION,PERM,PERMANENT,PLAN,PRINT,PROC,PROCESSEXIT,RAISERROR,READTEXT,RECONFIGURE,REPLACE,"
                + "RESERVED_PGS,RETURN,ROLE,ROWCNT,ROWCOUNT,RULE,SAVE,SETUSER,SHARED,SHUTDOWN,STATISTICS,STRIPE,SYB_IDENTITY,"
                + "SYB_RESTREE,SYB_TERMINATE,TEXTSIZE,TRAN,TRIGGER,TRUNCATE,TSEQUAL,UNPARTITION,USE,USER_OPTION,WAITFOR,WHILE,"
                + "WRITETEXT";
    }

    /**
     * Each {fn} name listed here either has an entry in EscapeFunctions or passes through it
     * unchanged. Names without an entry must exist on the server under the JDBC name, so keep this
     * list in step with that table.
     */
    public String getNumericFunctions() throws SQLException {
        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,"
                + "TRUNCATE";
    }

    /**
     * Same rule: ASCII, SOUNDEX, RTRIM and others without an entry pass through as written.
     */
    public String getStringFunctions() throws SQLException {
        return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
    }

    /**
     * All three are renamed by EscapeFunctions: db_name(), isnull and user_name().
     */
    public String getSystemFunctions() throws SQLException {
        return "DATABASE,IFNULL,USER";
    }

    /**
     * TIMESTAMPADD and TIMESTAMPDIFF take their interval as an SQL_TSI_ keyword, which
     * EscapeFunctions maps to the server's datepart name.
     */
    public String getTimeDateFunctions() throws SQLException {
        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,"
                + "TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
    }

    /**
     * The character that escapes % and _ in the name patterns of the catalog methods.
     */
    public String getSearchStringEscape() throws SQLException {
        return "\\";
    }

    /**
     * The same characters EscapeFunctions.convert accepts inside a name, apart from '_' and '.'.
     */
    public String getExtraNameCharacters() throws SQLException {
        return "@#$";
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        // a null string added to a string gives the string
        return false;
    }

    /**
     * {fn convert(value, SQL_type)} becomes convert(type, value) for every type in the keyword
     * table of EscapeFunctions.
     */
    public boolean supportsConvert() throws SQLException {
        return true;
    }

    /**
     * True for every pair of types, without looking at them.
     */
    public boolean supportsConvert( int fromType, int toType ) throws SQLException {
        return true;
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        // the {oj} escape refuses full outer joins
        return false;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return true;
    }

    public String getSchemaTerm() throws SQLException {
        return "owner";
    }

    public String getProcedureTerm() throws SQLException {
        return "stored procedure";
    }

    public String getCatalogTerm() throws SQLException {
        return "database";
    }

    public boolean isCatalogAtStart() throws SQLException {
        return true;
    }

    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return true;
    }

    /**
     * Updates and deletes of rows go through the cursor of an updatable result set, not through
     * WHERE CURRENT OF; the same holds for positioned updates.
     */
    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        // escapeSql marks statements with "for update"
        return true;
    }

    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    public boolean supportsUnion() throws SQLException {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        // the connection holds cursors over commit (SET CLOSE ON ENDTRAN OFF) unless told otherwise
        return connection.getHoldability() == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * False whatever the holdability, unlike the commit case.
     */
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }

    // limits: 0 is no limit or unknown

    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    /**
     * Column, cursor, owner, procedure, database and user names all share the limit of
     * getMaxTableNameLength.
     */
    public int getMaxColumnNameLength() throws SQLException {
        return getMaxTableNameLength();
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return getMaxTableNameLength();
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return getMaxTableNameLength();
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return getMaxTableNameLength();
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return getMaxTableNameLength();
    }

    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return 0;
    }

    /**
     * versionNumber 12500 (12.5) gives 30; 15000 (15.0) and above give 255.
     */
    public int getMaxTableNameLength() throws SQLException {
        // identifiers have up to 30 characters, from version 15 on up to 255
        return versionNumber >= 15000 ? 255 : 30;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException {
        return getMaxTableNameLength();
    }

    /**
     * READ_COMMITTED until setTransactionIsolation changes it.
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean supportsTransactions() throws SQLException {
        return true;
    }

    public boolean supportsTransactionIsolationLevel( int level ) throws SQLException {
        // the levels setTransactionIsolation takes
        switch( level ) {
            case Connection.TRANSACTION_NONE:
            case Connection.TRANSACTION_READ_UNCOMMITTED:
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
            case Connection.TRANSACTION_SERIALIZABLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Transactions hold data manipulation only. dataDefinitionCausesTransactionCommit and
     * dataDefinitionIgnoredInTransactions both answer false.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return true;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    /**
     * Name, owner, qualifier: the reverse of the JDBC arguments.
     */
    public ResultSet getProcedures( String catalog, String schemaPattern, String procedureNamePattern ) throws SQLException {
        return callProcedure( "{call sp_stored_procedures(?,?,?)}", new String[] { procedureNamePattern, schemaPattern, catalog } );
    }

    public ResultSet getProcedureColumns( String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern )
            throws SQLException {
        return callProcedure( "{call sp_sproc_columns(?,?,?,?)}",
                new String[] { procedureNamePattern, schemaPattern, catalog, columnNamePattern } );
    }

    public ResultSet getTables( String catalog, String schemaPattern, String tableNamePattern, String[] types ) throws SQLException {
        // sp_tables takes the types as a list like 'TABLE','VIEW'
        String typeList = null;
        // A null types array stays a null parameter. {"TABLE", "VIEW"} becomes 'TABLE','VIEW'.
        if( types != null ) {
            StringBuffer list = new StringBuffer();
            for( int i = 0; i < types.length; i++ ) {
                if( i > 0 ) {
                    list.append( ',' );
                }
                list.append( '\'' ).append( types[i] ).append( '\'' );
            }
            typeList = list.toString();
        }
        // Only getTables and getColumns relabel their columns; the other catalog results keep the
        // server's names.
        return jdbcNames( callProcedure( "{call sp_tables(?,?,?,?)}",
                new String[] { tableNamePattern, schemaPattern, catalog, typeList } ) );
    }

    public ResultSet getSchemas() throws SQLException {
        // sp_tables lists the owners for owner '%' with empty name and qualifier
        return callProcedure( "{call sp_tables(?,?,?,?)}", new String[] { "", "%", "", null } );
    }

    /**
     * The empty array leaves the call without any parameter.
     */
    public ResultSet getCatalogs() throws SQLException {
        return callProcedure( "{call sp_databases}", new String[0] );
    }

    public ResultSet getTableTypes() throws SQLException {
        // sp_tables lists the table types for type '%' with empty name, owner and qualifier
        return callProcedure( "{call sp_tables(?,?,?,?)}", new String[] { "", "", "", "%" } );
    }

    public ResultSet getColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern )
            throws SQLException {
        return jdbcNames( callProcedure( "{call sp_columns(?,?,?,?)}",
                new String[] { tableNamePattern, schemaPattern, catalog, columnNamePattern } ) );
    }

    public ResultSet getColumnPrivileges( String catalog, String schema, String table, String columnNamePattern ) throws SQLException {
        return callProcedure( "{call sp_column_privileges(?,?,?,?)}", new String[] { table, schema, catalog, columnNamePattern } );
    }

    public ResultSet getTablePrivileges( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException {
        return callProcedure( "{call sp_table_privileges(?,?,?)}", new String[] { tableNamePattern, schemaPattern, catalog } );
    }

    public ResultSet getBestRowIdentifier( String catalog, String schema, String table, int scope, boolean nullable )
            throws SQLException {
        // column type R: the columns that identify a row
        return callProcedure( "{call sp_special_columns(?,?,?,?)}", new String[] { table, schema, catalog, "R" } );
    }

    public ResultSet getVersionColumns( String catalog, String schema, String table ) throws SQLException {
        // column type V: the columns the server updates with the row
        return callProcedure( "{call sp_special_columns(?,?,?,?)}", new String[] { table, schema, catalog, "V" } );
    }

    public ResultSet getPrimaryKeys( String catalog, String schema, String table ) throws SQLException {
        return callProcedure( "{call sp_pkeys(?,?,?)}", new String[] { table, schema, catalog } );
    }

    /**
     * Imported keys fill only the foreign side and exported keys only the primary side; the other
     * side stays null.
     */
    public ResultSet getImportedKeys( String catalog, String schema, String table ) throws SQLException {
        return getCrossReference( null, null, null, catalog, schema, table );
    }

    public ResultSet getExportedKeys( String catalog, String schema, String table ) throws SQLException {
        return getCrossReference( catalog, schema, table, null, null, null );
    }

    /**
     * The primary table's name, owner and qualifier come first, then the foreign table's.
     */
    public ResultSet getCrossReference( String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog,
            String foreignSchema, String foreignTable ) throws SQLException {
        return callProcedure( "{call sp_fkeys(?,?,?,?,?,?)}",
                new String[] { primaryTable, primarySchema, primaryCatalog, foreignTable, foreignSchema, foreignCatalog } );
    }

    public ResultSet getTypeInfo() throws SQLException {
        return callProcedure( "{call sp_datatype_info}", new String[0] );
    }

    public ResultSet getIndexInfo( String catalog, String schema, String table, boolean unique, boolean approximate )
            throws SQLException {
        // all indexes ('%'), only the unique ones with 'Y'
        return callProcedure( "{call sp_statistics(?,?,?,?,?)}", new String[] { table, schema, catalog, "%", unique ? "Y" : "N" } );
    }

    public boolean supportsResultSetType( int type ) throws SQLException {
        // the rows are cached, so a scrollable result set does not see changes
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency( int type, int concurrency ) throws SQLException {
        // updates go through a server cursor
        return supportsResultSetType( type )
                && ( concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE );
    }

    /**
     * All visibility and detection answers are false: the rows are cached when read, so later
     * changes do not show in the result set.
     */
    public boolean ownUpdatesAreVisible( int type ) throws SQLException {
        return false;
    }

    public boolean ownDeletesAreVisible( int type ) throws SQLException {
        return false;
    }

    public boolean ownInsertsAreVisible( int type ) throws SQLException {
        return false;
    }

    public boolean othersUpdatesAreVisible( int type ) throws SQLException {
        return false;
    }

    public boolean othersDeletesAreVisible( int type ) throws SQLException {
        return false;
    }

    public boolean othersInsertsAreVisible( int type ) throws SQLException {
        return false;
    }

    public boolean updatesAreDetected( int type ) throws SQLException {
        return false;
    }

    public boolean deletesAreDetected( int type ) throws SQLException {
        return false;
    }

    public boolean insertsAreDetected( int type ) throws SQLException {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    public ResultSet getUDTs( String catalog, String schemaPattern, String typeNamePattern, int[] types ) throws SQLException {
        throw notSupported();
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public boolean supportsSavepoints() throws SQLException {
        return true;
    }

    public boolean supportsNamedParameters() throws SQLException {
        return true;
    }

    /**
     * Only one result of a statement is open at a time.
     */
    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    /**
     * generatedKeyAlwaysReturned follows this answer, so both stay in step.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return false;
    }

    public ResultSet getSuperTypes( String catalog, String schemaPattern, String typeNamePattern ) throws SQLException {
        throw notSupported();
    }

    public ResultSet getSuperTables( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException {
        throw notSupported();
    }

    public ResultSet getAttributes( String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern )
            throws SQLException {
        throw notSupported();
    }

    public boolean supportsResultSetHoldability( int holdability ) throws SQLException {
        // the values setHoldability takes
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException {
        return connection.getHoldability();
    }

    public int getDatabaseMajorVersion() throws SQLException {
        return majorVersion;
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return minorVersion;
    }

    /**
     * Reports JDBC 3.0. Most JDBC 4 methods below throw SQLFeatureNotSupportedException.
     */
    public int getJDBCMajorVersion() throws SQLException {
        return 3;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    public int getSQLStateType() throws SQLException {
        return sqlStateXOpen;
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        // a Blob or Clob holds a copy of the value
        return true;
    }

    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    // JDBC 4.0 / 4.1 methods

    public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException { throw notSupported(); }
    /**
     * Unlike getSchemas(), this form with a catalog and a pattern is not supported.
     */
    public ResultSet getSchemas( String catalog, String schemaPattern ) throws SQLException { throw notSupported(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw notSupported(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw notSupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw notSupported(); }
    public ResultSet getFunctions( String catalog, String schemaPattern, String functionNamePattern ) throws SQLException { throw notSupported(); }
    public ResultSet getFunctionColumns( String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern ) throws SQLException { throw notSupported(); }
    public ResultSet getPseudoColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern ) throws SQLException { throw notSupported(); }

    /**
     * Follows supportsGetGeneratedKeys, so it answers false.
     */
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return supportsGetGeneratedKeys();
    }

    public Object unwrap( Class iface ) throws SQLException {
        // Only this object itself is returned, for the interfaces it implements; it wraps nothing
        // else.
        if( iface.isInstance( this ) ) {
            return this;
        }
        throw new SQLException( "[SybDriver] Not a wrapper for " + iface, "S1000" );
    }

    /**
     * Matches unwrap: true exactly when unwrap returns this.
     */
    public boolean isWrapperFor( Class iface ) throws SQLException {
        return iface.isInstance( this );
    }
}
