/*
 * Forwards DatabaseMetaData queries to the driver's own metadata object and ties each call to the
 * pooled connection that owns it. Every method except the two fixed driver-version numbers first
 * calls connection.checkOpen() and only then reaches delegate, so no driver work happens once that
 * check throws. Most methods that return a ResultSet pass the driver's result to
 * PoolDriver.factory.createPoolResulTset together with the pooled connection, and the caller
 * receives whatever the factory returns. getConnection, getURL, getDriverVersion and the two
 * driver-version numbers answer from the pool side rather than straight from the driver.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The class is abstract, so instances come only from subclasses. The package-private constructor
 * keeps creation inside com.inet.pool.
 */
abstract public class PooledDatabaseMetaData implements DatabaseMetaData{
    /**
     * The pooled connection this metadata belongs to. It is used for the open check, returned by
     * getConnection, read for url in getURL, and handed to the factory with each wrapped result
     * set.
     */
    PooledConnection2 connection;
    /**
     * The driver's metadata object. Every answer not fixed in this class comes from it, and unwrap
     * and isWrapperFor fall back to it.
     */
    DatabaseMetaData delegate;
    
    /**
     * Neither argument is checked for null here. A null delegate surfaces as a
     * NullPointerException at the first forwarded call, after checkOpen has passed.
     */
    PooledDatabaseMetaData(PooledConnection2 connection, DatabaseMetaData delegate){
        this.connection=connection;
        this.delegate=delegate;
    }

    
    /**
     * Boolean capability queries like this one return the driver's answer unchanged; the only
     * thing the wrapper adds is the preceding checkOpen.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        // checkOpen runs before the driver is touched. If it throws, the caller gets that
        // SQLException and the delegate is never asked.
        connection.checkOpen();
        return delegate.allProceduresAreCallable();
    }
    /**
     * Get the all Tables are selectable
     */
    public boolean allTablesAreSelectable() throws SQLException {
        connection.checkOpen();
        // The result is not cached, so each call reaches the driver again and repeats the open
        // check.
        return delegate.allTablesAreSelectable();
    }
    /**
     * Are data definition commits independently
     *
     * @return a boolean
     */
    public boolean dataDefinitionCausesTransactionCommit()throws SQLException {
        // The check comes first in the same way here, so a closed pooled connection can never get
        // a transaction-related answer from the driver.
        connection.checkOpen();
        return delegate.dataDefinitionCausesTransactionCommit();
    }
    /**
     * Are data definition ignored in transaction
     *
     * @return a boolean
     */
    public boolean dataDefinitionIgnoredInTransactions()throws SQLException {
        connection.checkOpen();
        // The driver's value is returned as is; no pool-level transaction setting changes it.
        return delegate.dataDefinitionIgnoredInTransactions();
    }
    /**
     * Are delete detected
     */
    public boolean deletesAreDetected(int type)throws SQLException {
        // type goes to the driver unchecked, and whether it names a valid ResultSet type is up to
        // the driver. The same holds for every method in this class that takes an int type.
        connection.checkOpen();
        return delegate.deletesAreDetected(type);
    }
    /**
     * Are max row size includes blobs
     *
     * @return a boolean
     */
    public boolean doesMaxRowSizeIncludeBlobs()throws SQLException {
        // Returned straight from the driver; the wrapper adds nothing to row-size reporting.
        connection.checkOpen();
        return delegate.doesMaxRowSizeIncludeBlobs();
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)throws SQLException {
        connection.checkOpen();
        // Java evaluates the delegate call as an argument before the factory runs. A driver
        // failure therefore throws before createPoolResulTset is called, and nothing is handed to
        // the pool.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getBestRowIdentifier(catalog, schema, table, scope, nullable));
    }
    
    /**
     * Returns the catalog Separator
     *
     * @return a String
     */
    public String getCatalogSeparator()throws SQLException {
        connection.checkOpen();
        // String answers are returned by reference exactly as the driver produced them, null
        // included.
        return delegate.getCatalogSeparator();
    }
    
    /**
     * Returns the Catalog Term
     *
     * @return a String
     */
    public String getCatalogTerm()throws SQLException {
        connection.checkOpen();
        // No default term is substituted; whatever the driver reports, null included, reaches the
        // caller.
        return delegate.getCatalogTerm();
    }
    /**
     * Return all Catalogs
     *
     * @return Catalogs as ResultSet
     */
    public ResultSet getCatalogs()throws SQLException {
        connection.checkOpen();
        // Every factory call in this class passes null as the second argument; only the pooled
        // connection and the driver's result set vary between calls.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getCatalogs());
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)throws SQLException {
        connection.checkOpen();
        // The four arguments pass to the driver in the order received. Pattern syntax in
        // columnNamePattern is matched by the driver, not here.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getColumnPrivileges(catalog, schema, table, columnNamePattern));
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)throws SQLException {
        connection.checkOpen();
        // This is the common pattern for the ResultSet queries: forward the filters unchanged,
        // then send the driver's result through the factory with this metadata's pooled
        // connection.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    public Connection getConnection() throws SQLException {
        // Returns the pooled connection, not delegate's own connection. Code that goes from
        // metadata back to its connection therefore stays on the pool's object rather than the
        // driver's.
        connection.checkOpen();
        return connection;
    }

    /**
     * Get Cross References
     */
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)throws SQLException {
        connection.checkOpen();
        // The six arguments keep their parent-then-foreign order. Swapping the two groups would
        // ask the driver about the reverse relationship.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
    }
    /**
     * Get DatabaseProductName
     *
     * @return the database product name as String
     */
    public String getDatabaseProductName()throws SQLException {
        connection.checkOpen();
        // The product name comes from the driver. Only the driver version below is combined with
        // this class's own numbers.
        return delegate.getDatabaseProductName();
    }
    /**
     * Get database product version
     *
     * @return the database version as String
     */
    public String getDatabaseProductVersion()throws SQLException {
        connection.checkOpen();
        // Unlike getDriverVersion, the database version comes straight from the driver with no
        // pool prefix.
        return delegate.getDatabaseProductVersion();
    }
    
    /**
     * Get the default transaction isolation mode
     */
    public int getDefaultTransactionIsolation()throws SQLException {
        connection.checkOpen();
        // The isolation constant is passed through without mapping, so it matches what the driver
        // uses elsewhere.
        return delegate.getDefaultTransactionIsolation();
    }
    /**
     * Return driver product major version
     *
     * @return the major version
     */
    public int getDriverMajorVersion() {
        // Fixed at 1, and no checkOpen runs, so this answers even after the pooled connection is
        // closed. getDriverVersion uses it as the number before the dot.
        return 1;
    }

    /**
     * Return driver product minor version
     *
     * @return the minor version
     */
    public int getDriverMinorVersion() {
        // Fixed at 26, again without checkOpen. getDriverVersion puts this value after the dot.
        return 26;
    }
    /**
     * Return driver Name
     *
     * @return the Name as String
     */
    public String getDriverName() throws SQLException {
        connection.checkOpen();
        // The reported name is the driver's, while getDriverMajorVersion and getDriverMinorVersion
        // report this class's fixed numbers.
        return delegate.getDriverName();
    }
    /**
     * Return driver product version
     *
     * @return current version as String
     */
    public String getDriverVersion() throws SQLException {
        connection.checkOpen();
        // Builds major.minor(driverVersion). With a driver version of 9.1 the result is 1.26(9.1),
        // and a null driver version is appended by StringBuffer as "null", giving 1.26(null). The
        // two numbers are read through this, so a subclass that overrides either of them changes
        // this string too.
        return new StringBuffer().append( getDriverMajorVersion()).
            append( "." ).append( getDriverMinorVersion() ).append( '(' ).
            append( delegate.getDriverVersion() ).append( ')' ).toString();
    }

    /**
     * Get Exported keys
     */
    public ResultSet getExportedKeys(String catalog, String schema, String table)throws SQLException {
        connection.checkOpen();
        // Exported-key rows come from the driver and reach the caller through the factory like the
        // other key queries.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getExportedKeys(catalog, schema, table));
    }
    /**
     * Get extra characters for names
     *
     * @return a String with all extra chars
     */
    public String getExtraNameCharacters()throws SQLException {
        connection.checkOpen();
        // The characters are returned as one string from the driver; nothing here splits or
        // validates them.
        return delegate.getExtraNameCharacters();
    }
    /**
     * Get IdentifierQuoteString
     *
     * @return The currently expected IdentifierQuoteString
     */
    public String getIdentifierQuoteString()throws SQLException {
        connection.checkOpen();
        // The quote string is not fixed by the pool. Callers building SQL get the driver's value
        // on every call.
        return delegate.getIdentifierQuoteString();
    }
    /**
     * Get imported keys
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table)throws SQLException {
        connection.checkOpen();
        // Same flow as getExportedKeys: the driver runs the query, then its result set goes
        // through the factory together with the pooled connection.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getImportedKeys(catalog, schema, table));
    }

    /**
     * Get Index Information
     */
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)throws SQLException {
        connection.checkOpen();
        // unique and approximate reach the driver exactly as given. The wrapper affects only what
        // happens to the returned rows.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getIndexInfo( catalog, schema, table, unique, approximate));
    }
    /**
     * get maximum length for binary literal
     *
     * @return the maximum binary literal length in bytes
     */
    public int getMaxBinaryLiteralLength()throws SQLException {
        connection.checkOpen();
        // Numeric limits are returned unchanged, with no default or clamping applied here,
        // whatever value the driver reports, zero included.
        return delegate.getMaxBinaryLiteralLength();
    }
    /**
     * Get maximum length of a Catalog NAme
     *
     * @return the length in bytes
     */
    public int getMaxCatalogNameLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxCatalogNameLength();
    }

    /**
     * Get maximum length for character literal
     *
     * @return the maximum Character literal length in bytes
     */
    public int getMaxCharLiteralLength()throws SQLException {
        connection.checkOpen();
        // The same no-adjustment rule as the other limit getters; the count is the driver's.
        return delegate.getMaxCharLiteralLength();
    }
    /**
     * Get maximum length of a Column name
     *
     * @return the length in bytes
     */
    public int getMaxColumnNameLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxColumnNameLength();
    }
    /**
     * Get number of maximum count of columns in Group By
     *
     * @return the number
     */
    public int getMaxColumnsInGroupBy()throws SQLException {
        connection.checkOpen();
        // The column-count limits come from the driver one call at a time. Nothing is combined or
        // cached between them.
        return delegate.getMaxColumnsInGroupBy();
    }
    /**
     * Get number of maximum count of columns in a Index
     *
     * @return the number
     */
    public int getMaxColumnsInIndex()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxColumnsInIndex();
    }
    /**
     * Get number of maximum count of columns in Order By
     *
     * @return the number
     */
    public int getMaxColumnsInOrderBy()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxColumnsInOrderBy();
    }

    /**
     * Get number of maximum count of columns be selected
     *
     * @return the number
     */
    public int getMaxColumnsInSelect()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxColumnsInSelect();
    }
    /**
     * Get number of maximum count of columns in a Table
     *
     * @return the number
     */
    public int getMaxColumnsInTable()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxColumnsInTable();
    }
    /**
     * Get maximum concurrently opened CONNECTIONS
     *
     * @return the maximum number of connections
     */
    public int getMaxConnections()throws SQLException {
        connection.checkOpen();
        // This is the driver's connection limit, not a pool size. No pool setting is consulted or
        // mixed in.
        return delegate.getMaxConnections();
    }

    /**
     * Get maximum length of a Cursor NAme
     *
     * @return the length in bytes
     */
    public int getMaxCursorNameLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxCursorNameLength();
    }

    /**
     * get maximum length for Index
     *
     * @return the maximum Index length in bytes
     */
    public int getMaxIndexLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxIndexLength();
    }

    /**
     * Get maximum length of a procedure name
     */
    public int getMaxProcedureNameLength()throws SQLException {
        connection.checkOpen();
        // Forwarded after the open check like the other limit getters, with the value returned
        // exactly as the driver gives it.
        return delegate.getMaxProcedureNameLength();
    }

    /**
     * get maximum length for row
     *
     * @return the maximum row length in bytes
     */
    public int getMaxRowSize()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxRowSize();
    }
    /**
     * Get maximum length of a schema name
     *
     * @return the length in bytes
     */
    public int getMaxSchemaNameLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxSchemaNameLength();
    }

    /**
     * Get maximum length for Statement
     *
     * @return the maximum Statement length in bytes
     */
    public int getMaxStatementLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxStatementLength();
    }
    /**
     * Get maximum count of Statements
     *
     * @return the count of Statements
     */
    public int getMaxStatements()throws SQLException {
        connection.checkOpen();
        // The statement count is the driver's figure, not the number of statements the pool has
        // open.
        return delegate.getMaxStatements();
    }
    /**
     * Get maximum length of a Table name
     *
     * @return the length in bytes
     */
    public int getMaxTableNameLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxTableNameLength();
    }
    /**
     * Get maximum count of tables in select Statement
     *
     * @return the count of Tables
     */
    public int getMaxTablesInSelect()throws SQLException {
        connection.checkOpen();
        // Same no-adjustment rule as the other limit getters.
        return delegate.getMaxTablesInSelect();
    }
    /**
     * Get maximum length of a user name
     *
     * @return the length in bytes
     */
    public int getMaxUserNameLength()throws SQLException {
        connection.checkOpen();
        return delegate.getMaxUserNameLength();
    }
    /**
     * Returns supported numeric functions
     */
    public String getNumericFunctions()throws SQLException {
        connection.checkOpen();
        // The function list is returned as the driver formats it; no parsing or filtering happens
        // here.
        return delegate.getNumericFunctions();
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table)throws SQLException {
        connection.checkOpen();
        // Primary-key rows go through the factory like the other catalog queries, so the caller
        // never holds the driver's result set object from this call.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getPrimaryKeys(catalog, schema, table));
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)throws SQLException {
        connection.checkOpen();
        // The three patterns and the catalog go to the driver unchanged, in the same order as
        // received.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
    }

    /**
     * Returns Procedure Term
     */
    public String getProcedureTerm()throws SQLException {
        connection.checkOpen();
        return delegate.getProcedureTerm();
    }
    
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        connection.checkOpen();
        // A null pattern argument is forwarded as null; how it is read is decided by the driver.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getProcedures(catalog, schemaPattern, procedureNamePattern));
    }
    public String getSQLKeywords() throws SQLException{
        connection.checkOpen();
        // The keyword list is taken as the driver formats it, with nothing merged in by the pool.
        return delegate.getSQLKeywords();
    }
    public String getSchemaTerm() throws SQLException{
        connection.checkOpen();
        return delegate.getSchemaTerm();
    }
    public ResultSet getSchemas() throws SQLException{
        connection.checkOpen();
        // This no-argument form and getSchemas(catalog, schemaPattern) both send their results
        // through the factory in the same way.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getSchemas());
    }
    public String getSearchStringEscape() throws SQLException{
        connection.checkOpen();
        // Callers escaping wildcards in pattern arguments should use this driver value, since
        // every pattern here goes to that same driver.
        return delegate.getSearchStringEscape();
    }

    /**
     * Returns supported string functions
     */
    public String getStringFunctions() throws SQLException{
        connection.checkOpen();
        // Returned as the driver formats it, with nothing merged in by the pool.
        return delegate.getStringFunctions();
    }

    /**
     * Returns supported system functions
     */
    public String getSystemFunctions() throws SQLException{
        connection.checkOpen();
        return delegate.getSystemFunctions();
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)throws SQLException {
        connection.checkOpen();
        // Forwards, then wraps the result through the factory, following the same order as the
        // other ResultSet queries.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
    }
    public ResultSet getTableTypes()throws SQLException {
        connection.checkOpen();
        // Table-type names come from the driver, so the values a caller may pass in getTables'
        // types filter come from the same source.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getTableTypes());
    }
    /**
     * Get Table infformation
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)throws SQLException {
        connection.checkOpen();
        // types goes to the driver as the same array reference, null included; how a null or empty
        // filter is read is left to the driver.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getTables(catalog, schemaPattern, tableNamePattern, types));
    }
    /**
     * Return supported time date functions
     */
    public String getTimeDateFunctions() throws SQLException{
        connection.checkOpen();
        return delegate.getTimeDateFunctions();
    }

    /**
     * returns the info about the supported types
     */
    public ResultSet getTypeInfo() throws SQLException {
        connection.checkOpen();
        // Type rows go through the factory like the other ResultSet queries.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getTypeInfo());
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        connection.checkOpen();
        // The int[] types filter is passed on as the same reference, so any null or empty-array
        // handling is the driver's.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getUDTs(catalog, schemaPattern, typeNamePattern, types));
    }
    /**
     * Return current connection Url, the pool's own url if one is set
     *
     * @return a String
     */
    public String getURL()throws SQLException {
        connection.checkOpen();
        // A non-null url on the pooled connection takes precedence over the driver's URL. For
        // example, a pool configured with its own url reports that value even though the driver
        // was reached with another one.
        if( connection.url != null ){
            return connection.url;
        }
        // Reached only when the pooled connection's url is null.
        return delegate.getURL();
    }
    /**
     * Returns the User NAme defined in connect
     *
     * @return a String
     */
    public String getUserName() throws SQLException {
        connection.checkOpen();
        // The user name is the driver's and nothing the pool stores, unlike getURL, which may
        // answer from the pooled connection.
        return delegate.getUserName();
    }
    
    public ResultSet getVersionColumns(String catalog, String schema, String table)throws SQLException {
        connection.checkOpen();
        // Version-column rows go through the factory like the other catalog queries.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getVersionColumns(catalog, schema, table));
    }
    public boolean insertsAreDetected(int type)throws SQLException {
        connection.checkOpen();
        return delegate.insertsAreDetected(type);
    }
    public boolean isCatalogAtStart()throws SQLException {
        connection.checkOpen();
        return delegate.isCatalogAtStart();
    }
    public boolean isReadOnly() throws SQLException {
        connection.checkOpen();
        // Reports the driver's read-only state; this wrapper does not consult any flag on the
        // pooled connection.
        return delegate.isReadOnly();
    }
    public boolean nullPlusNonNullIsNull()throws SQLException {
        connection.checkOpen();
        return delegate.nullPlusNonNullIsNull();
    }
    public boolean nullsAreSortedAtEnd()throws SQLException {
        connection.checkOpen();
        return delegate.nullsAreSortedAtEnd();
    }
    public boolean nullsAreSortedAtStart()throws SQLException {
        connection.checkOpen();
        return delegate.nullsAreSortedAtStart();
    }
    
    public boolean nullsAreSortedHigh()throws SQLException {
        connection.checkOpen();
        return delegate.nullsAreSortedHigh();
    }
    public boolean nullsAreSortedLow()throws SQLException {
        connection.checkOpen();
        return delegate.nullsAreSortedLow();
    }
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        connection.checkOpen();
        // As with the other visibility queries, type goes to the driver unchecked and the answer
        // returns unchanged.
        return delegate.othersDeletesAreVisible(type);
    }
    public boolean othersInsertsAreVisible(int type)throws SQLException {
        connection.checkOpen();
        return delegate.othersInsertsAreVisible(type);
    }
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        connection.checkOpen();
        return delegate.othersUpdatesAreVisible(type);
    }
    public boolean ownDeletesAreVisible(int type)throws SQLException {
        connection.checkOpen();
        return delegate.ownDeletesAreVisible(type);
    }
    public boolean ownInsertsAreVisible(int type)throws SQLException {
        connection.checkOpen();
        return delegate.ownInsertsAreVisible(type);
    }
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        connection.checkOpen();
        return delegate.ownUpdatesAreVisible(type);
    }
    public boolean storesLowerCaseIdentifiers()throws SQLException {
        connection.checkOpen();
        // The identifier-case answers come from the driver, so code that normalizes names should
        // use them instead of assuming a case.
        return delegate.storesLowerCaseIdentifiers();
    }
    public boolean storesLowerCaseQuotedIdentifiers()throws SQLException {
        connection.checkOpen();
        return delegate.storesLowerCaseQuotedIdentifiers();
    }
    public boolean storesMixedCaseIdentifiers()throws SQLException {
        connection.checkOpen();
        return delegate.storesMixedCaseIdentifiers();
    }
    public boolean storesMixedCaseQuotedIdentifiers()throws SQLException {
        connection.checkOpen();
        return delegate.storesMixedCaseQuotedIdentifiers();
    }
    public boolean storesUpperCaseIdentifiers()throws SQLException {
        connection.checkOpen();
        return delegate.storesUpperCaseIdentifiers();
    }
    public boolean storesUpperCaseQuotedIdentifiers()throws SQLException {
        connection.checkOpen();
        return delegate.storesUpperCaseQuotedIdentifiers();
    }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        connection.checkOpen();
        // SQL-level support answers are the driver's own; the wrapper neither narrows nor widens
        // them.
        return delegate.supportsANSI92EntryLevelSQL();
    }
    public boolean supportsANSI92FullSQL() throws SQLException {
        connection.checkOpen();
        return delegate.supportsANSI92FullSQL();
    }
    public boolean supportsANSI92IntermediateSQL()throws SQLException {
        connection.checkOpen();
        return delegate.supportsANSI92IntermediateSQL();
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException{
        connection.checkOpen();
        return delegate.supportsAlterTableWithAddColumn();
    }
    public boolean supportsAlterTableWithDropColumn() throws SQLException{
        connection.checkOpen();
        return delegate.supportsAlterTableWithDropColumn();
    }

    /**
     * Is this driver supporting the batch update feature
     */
    public boolean supportsBatchUpdates()throws SQLException {
        connection.checkOpen();
        // Batch support is the driver's answer; the pool does not change it.
        return delegate.supportsBatchUpdates();
    }

    /**
     * Supported Catalogs in data manipulation statements
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        connection.checkOpen();
        return delegate.supportsCatalogsInDataManipulation();
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException{
        connection.checkOpen();
        return delegate.supportsCatalogsInIndexDefinitions();
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException{
        connection.checkOpen();
        return delegate.supportsCatalogsInPrivilegeDefinitions();
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException{
        connection.checkOpen();
        return delegate.supportsCatalogsInProcedureCalls();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException{
        connection.checkOpen();
        return delegate.supportsCatalogsInTableDefinitions();
    }

    public boolean supportsColumnAliasing()throws SQLException {
        connection.checkOpen();
        return delegate.supportsColumnAliasing();
    }
   
    public boolean supportsConvert()throws SQLException {
        connection.checkOpen();
        return delegate.supportsConvert();
    }
   
    public boolean supportsConvert(int fromType, int toType)throws SQLException {
        connection.checkOpen();
        // Both type codes reach the driver in the same order, fromType then toType. Swapping them
        // would ask about the reverse conversion.
        return delegate.supportsConvert(fromType,toType);
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        connection.checkOpen();
        return delegate.supportsCoreSQLGrammar();
    }
 
    public boolean supportsCorrelatedSubqueries()throws SQLException {
        connection.checkOpen();
        return delegate.supportsCorrelatedSubqueries();
    }

    /**
     * Get are data definition and data manipulation supported
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException{
        connection.checkOpen();
        // The driver's value is returned with no combination with pool state.
        return delegate.supportsDataDefinitionAndDataManipulationTransactions();

    }

    /**
     * if only DataManipulation transaction are supported resp ignored
     */
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException{
        connection.checkOpen();
        return delegate.supportsDataManipulationTransactionsOnly();
    }
    public boolean supportsDifferentTableCorrelationNames()throws SQLException {
        connection.checkOpen();
        return delegate.supportsDifferentTableCorrelationNames();
    }

    public boolean supportsExpressionsInOrderBy()throws SQLException {
        connection.checkOpen();
        return delegate.supportsExpressionsInOrderBy();
    }

    /**
     * if supportsExtendedSQLGrammar
     */
    public boolean supportsExtendedSQLGrammar()throws SQLException {
        connection.checkOpen();
        return delegate.supportsExtendedSQLGrammar();
    }

    public boolean supportsFullOuterJoins()throws SQLException {
        connection.checkOpen();
        return delegate.supportsFullOuterJoins();
    }

    public boolean supportsGroupBy()throws SQLException {
        connection.checkOpen();
        return delegate.supportsGroupBy();
    }
    public boolean supportsGroupByBeyondSelect()throws SQLException {
        connection.checkOpen();
        return delegate.supportsGroupByBeyondSelect();
    }
    public boolean supportsGroupByUnrelated() throws SQLException{
        connection.checkOpen();
        return delegate.supportsGroupByUnrelated();
    }

    public boolean supportsIntegrityEnhancementFacility()throws SQLException {
        connection.checkOpen();
        return delegate.supportsIntegrityEnhancementFacility();
    }

    public boolean supportsLikeEscapeClause()throws SQLException {
        connection.checkOpen();
        return delegate.supportsLikeEscapeClause();
    }

    public boolean supportsLimitedOuterJoins()throws SQLException {
        connection.checkOpen();
        return delegate.supportsLimitedOuterJoins();
    }

    public boolean supportsMinimumSQLGrammar()throws SQLException {
        connection.checkOpen();
        return delegate.supportsMinimumSQLGrammar();
    }
    public boolean supportsMixedCaseIdentifiers()throws SQLException {
        connection.checkOpen();
        return delegate.supportsMixedCaseIdentifiers();
    }
   
    public boolean supportsMixedCaseQuotedIdentifiers()throws SQLException {
        connection.checkOpen();
        return delegate.supportsMixedCaseQuotedIdentifiers();
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        connection.checkOpen();
        return delegate.supportsMultipleResultSets();
    }
   
    public boolean supportsMultipleTransactions()throws SQLException {
        connection.checkOpen();
        // Returned as the driver reports it; the pool does not override it.
        return delegate.supportsMultipleTransactions();
    }

    /**
     * if NOT NULL Columns supported
     */
    public boolean supportsNonNullableColumns()throws SQLException {
        connection.checkOpen();
        return delegate.supportsNonNullableColumns();
    }

    public boolean supportsOpenCursorsAcrossCommit()throws SQLException {
        connection.checkOpen();
        return delegate.supportsOpenCursorsAcrossCommit();
    }

    public boolean supportsOpenCursorsAcrossRollback()throws SQLException {
        connection.checkOpen();
        return delegate.supportsOpenCursorsAcrossRollback();
    }

    public boolean supportsOpenStatementsAcrossCommit()throws SQLException {
        connection.checkOpen();
        return delegate.supportsOpenStatementsAcrossCommit();
    }

    public boolean supportsOpenStatementsAcrossRollback()throws SQLException {
        connection.checkOpen();
        return delegate.supportsOpenStatementsAcrossRollback();
    }

    public boolean supportsOrderByUnrelated()throws SQLException {
        connection.checkOpen();
        return delegate.supportsOrderByUnrelated();
    }

    public boolean supportsOuterJoins()throws SQLException {
        connection.checkOpen();
        return delegate.supportsOuterJoins();
    }

    public boolean supportsPositionedDelete()throws SQLException {
        connection.checkOpen();
        return delegate.supportsPositionedDelete();
    }
    public boolean supportsPositionedUpdate()throws SQLException {
        connection.checkOpen();
        return delegate.supportsPositionedUpdate();
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency)throws SQLException {
        connection.checkOpen();
        // type and concurrency are forwarded as a pair with no validation, so an unsupported
        // combination is reported only by the driver's false or its exception.
        return delegate.supportsResultSetConcurrency(type,concurrency);
    }
    public boolean supportsResultSetType(int type)throws SQLException {
        connection.checkOpen();
        return delegate.supportsResultSetType(type);
    }
    public boolean supportsSchemasInDataManipulation()throws SQLException {
        connection.checkOpen();
        return delegate.supportsSchemasInDataManipulation();
    }
    public boolean supportsSchemasInIndexDefinitions()throws SQLException {
        connection.checkOpen();
        return delegate.supportsSchemasInIndexDefinitions();
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        connection.checkOpen();
        return delegate.supportsSchemasInPrivilegeDefinitions();
    }

    /**
     * if schemas in procedure call supported
     */
    public boolean supportsSchemasInProcedureCalls()throws SQLException {
        connection.checkOpen();
        return delegate.supportsSchemasInProcedureCalls();
    }
    public boolean supportsSchemasInTableDefinitions()throws SQLException {
        connection.checkOpen();
        return delegate.supportsSchemasInTableDefinitions();
    }

    public boolean supportsSelectForUpdate() throws SQLException{
        connection.checkOpen();
        return delegate.supportsSelectForUpdate();
    }
    public boolean supportsStoredProcedures() throws SQLException{
        connection.checkOpen();
        return delegate.supportsStoredProcedures();
    }
    public boolean supportsSubqueriesInComparisons() throws SQLException{
        connection.checkOpen();
        return delegate.supportsSubqueriesInComparisons();
    }
    public boolean supportsSubqueriesInExists()throws SQLException {
        connection.checkOpen();
        return delegate.supportsSubqueriesInExists();
    }   
    public boolean supportsSubqueriesInIns()throws SQLException {
        connection.checkOpen();
        return delegate.supportsSubqueriesInIns();
    }
    public boolean supportsSubqueriesInQuantifieds()throws SQLException {
        connection.checkOpen();
        return delegate.supportsSubqueriesInQuantifieds();
    }
    public boolean supportsTableCorrelationNames()throws SQLException {
        connection.checkOpen();
        return delegate.supportsTableCorrelationNames();
    }

    public boolean supportsTransactionIsolationLevel(int level)throws SQLException {
        connection.checkOpen();
        // The level constant is forwarded unchecked, so any value outside the known isolation
        // levels is for the driver to handle.
        return delegate.supportsTransactionIsolationLevel(level);
    }
    public boolean supportsTransactions()throws SQLException {
        connection.checkOpen();
        return delegate.supportsTransactions();
    }
    public boolean supportsUnion()throws SQLException {
        connection.checkOpen();
        return delegate.supportsUnion();
    }
    public boolean supportsUnionAll()throws SQLException {
        connection.checkOpen();
        return delegate.supportsUnionAll();
    }
    public boolean updatesAreDetected(int type)throws SQLException {
        connection.checkOpen();
        return delegate.updatesAreDetected(type);
    }
    public boolean usesLocalFilePerTable()throws SQLException {
        connection.checkOpen();
        return delegate.usesLocalFilePerTable();
    }
    public boolean usesLocalFiles()throws SQLException {
        connection.checkOpen();
        return delegate.usesLocalFiles();
    }


    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)throws SQLException {
        connection.checkOpen();
        // Returns the driver's ResultSet itself, with no call to the factory, so the caller holds
        // the driver's object directly.
        return delegate.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }


    public int getDatabaseMajorVersion()throws SQLException {
        connection.checkOpen();
        return delegate.getDatabaseMajorVersion();
    }


    public int getDatabaseMinorVersion()throws SQLException {
        connection.checkOpen();
        return delegate.getDatabaseMinorVersion();
    }


    public int getJDBCMajorVersion()throws SQLException {
        connection.checkOpen();
        return delegate.getJDBCMajorVersion();
    }


    public int getJDBCMinorVersion()throws SQLException {
        connection.checkOpen();
        return delegate.getJDBCMinorVersion();
    }


    public int getSQLStateType() throws SQLException {
        connection.checkOpen();
        return delegate.getSQLStateType();
    }


    /**
     * Get super tables
     */
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        connection.checkOpen();
        // Like getAttributes, this returns the driver's ResultSet directly rather than passing it
        // through createPoolResulTset.
        return delegate.getSuperTables(catalog, schemaPattern, tableNamePattern);
    }


    /**
     * Get super types
     */
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        connection.checkOpen();
        // The driver's ResultSet is returned directly here as well, with no factory call.
        return delegate.getSuperTypes(catalog, schemaPattern, typeNamePattern);
    }


    /**
     * get the default holdability of cursors
     */
    public int getResultSetHoldability()throws SQLException {
        connection.checkOpen();
        // The holdability constant comes from the driver with no translation.
        return delegate.getResultSetHoldability();

    }

    public boolean supportsResultSetHoldability(int holdability)throws SQLException { 
        connection.checkOpen();
        // holdability is forwarded unchecked, so the driver decides how to treat values outside
        // the defined constants.
        return delegate.supportsResultSetHoldability(holdability); 
    }

    public  boolean supportsGetGeneratedKeys()throws SQLException { 
        connection.checkOpen();
        return delegate.supportsGetGeneratedKeys(); 
    }

    public  boolean supportsMultipleOpenResults()throws SQLException { 
        connection.checkOpen();
        return delegate.supportsMultipleOpenResults(); 
    }

    public  boolean supportsSavepoints()throws SQLException { 
        connection.checkOpen();
        return delegate.supportsSavepoints(); 
    }

    public  boolean supportsNamedParameters()throws SQLException { 
        connection.checkOpen();
        return delegate.supportsNamedParameters(); 
    }

    public  boolean locatorsUpdateCopy()throws SQLException { 
        connection.checkOpen();
        return delegate.locatorsUpdateCopy(); 
    }

    public  boolean supportsStatementPooling()throws SQLException { 
        connection.checkOpen();
        return delegate.supportsStatementPooling(); 
    }


    public RowIdLifetime getRowIdLifetime() throws SQLException {
        connection.checkOpen();
        // The enum value is the driver's, returned by reference after the open check.
        return delegate.getRowIdLifetime();
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        connection.checkOpen();
        // This overload sends its result through the factory just like the no-argument getSchemas.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getSchemas(catalog, schemaPattern));
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        connection.checkOpen();
        return delegate.supportsStoredFunctionsUsingCallSyntax();
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        connection.checkOpen();
        return delegate.autoCommitFailureClosesAllResultSets();
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        connection.checkOpen();
        // Client-info rows go through the factory with the pooled connection, like the other
        // ResultSet queries.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getClientInfoProperties());
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        connection.checkOpen();
        // The three filters go to the driver unchanged, and the rows it returns then pass through
        // the factory.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getFunctions(catalog, schemaPattern, functionNamePattern));
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        connection.checkOpen();
        // Same forwarding order as getProcedureColumns: the catalog first, then the three
        // patterns.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern));
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        connection.checkOpen();
        // The pseudo-column query follows the usual path: open check, driver query, then the
        // factory.
        return PoolDriver.factory.createPoolResulTset(connection, null, delegate.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        connection.checkOpen();
        // Returned from the driver with no override.
        return delegate.generatedKeyAlwaysReturned();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        connection.checkOpen();
        // This object is checked first, so asking for DatabaseMetaData or PooledDatabaseMetaData
        // yields this wrapper. Any other interface goes to delegate.unwrap, and its result or
        // exception reaches the caller unchanged.
        return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        connection.checkOpen();
        // Tests in the same order as unwrap, this object first and then the driver. The driver is
        // asked only when this wrapper does not match.
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }
}
