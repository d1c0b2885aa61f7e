package com.inet.pool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
* Pooled Connection Class for JDK1.4 and higher
*/
public abstract class PooledConnection2 implements java.sql.Connection, TAFConnection{

    private boolean closed;

    boolean closedByPool;

    /**
    * Catalog to be activated for this Connection on reactivation
    * if null nothing happens
    */
    private String catalog;

    /**
    * Transaction isolation Level to be activated for this Connection on reactivation
    * if -1 nothing happens
    */
    private int savedIsolation = -1;

    /**
    * boolean indicating if an "connection is failed" error occurred
    * if an error occurred, the connection will not be reused (only released)
    */
    private boolean broken;

    /** connection is inUse when connected */
    boolean inUse;

    /**
    * last Access Time to this Connection. To check if the
    * connection is alive
    */
    long lastAccessTime = System.currentTimeMillis();

    /** indicates if some Failover mechanism is enabled */
    boolean failoverEnabled;

    /**
    * List of all Statemens connected to this Connection.
    * The Set contains the dummy Statement (directly created from connection.createStatement())
    * and all deriving StatementProxies and ResultSetProxies.
    */
    Map statements=Collections.synchronizedMap(new WeakHashMap()); //<Statement>

    /** reference to the databaseconnection */
    public Connection connection;

    /** connection pool managing this pooled connection */
    ManagedPooledConnection pool;

    /** connection url */
    String url;

    /**
    * Registered FailoverListener on this Connection.
    */
    private FailoverListener[] failoverListeners=null;

    /**
    * Property indicating whether this connection is participating
    * in a distribtued transaction or not. (used for connection pooling
    * out of an XAConnection)
    */
    public boolean distributed=false;

    /**
    * check if this Connection was not closed. Throws an SQLException if the connection is closed
    * @exception SQLException if the connection is already closed
    */
    void checkOpen() throws SQLException {
        // All three checks use SQLState 08S01. The third one means the physical connection was
        // taken away from this wrapper, for example by close() or by a newer handle from the same
        // pooled connection.
        if (closed) throw new SQLException("Connection has already been closed.","08S01");
        if (closedByPool) throw new SQLException("Connection was closed from pool manager.","08S01");
        if (connection == null) throw new SQLException("Connection is closed because a new connection was requested from the same javax.sql.PooledConnection.","08S01");
        // Each successful check refreshes the access time that the pool uses to judge whether the
        // connection is still alive.
        lastAccessTime = System.currentTimeMillis();
    }

    /**
    * extend the last Access Time to this Connection. To check if the connection is alive.
    * but before this there is the assertion check of the open connection and the pool connection
    * @param seconds time in seconds to extend the Access Time.
    * if <=0, the access timeout is not changed. The default timeout is checked against now.
    * @exception SQLException if the connection is already closed
    */
    void extendAccessTime( int seconds) throws SQLException {
        checkOpen();
        // Pushes the access time that many seconds into the future, e.g. 30 adds 30000 ms. Values of 0
        // or less leave it unchanged.
        if (seconds>0) lastAccessTime = lastAccessTime +  (seconds*1000);
    }

    /**
    * this method is called in methods of the resultSet and statementProxy, when
    * the driver cought an exception. It checks the SQLState of the Exception and
    * initiate the failover if this SQLState indicates a "connection error"
    * @return
    *      true if the failure procees was successfull and the original API call
    *      can be redone
    *      or if no failover is enabled RETURN FALSE and set broken to TRUE on a connection error
    */
    boolean handleError(SQLException e){
        boolean retry = false;
        String sqlstate = e.getSQLState();
        // With failover on, only 08S01 triggers a reconnect, and a failed reconnect does not mark
        // the connection broken. Without failover, 08S01 and S1T00 mark it broken, so close()
        // reports an error to the pool instead of returning the connection.
        if (failoverEnabled){
            // connection error: the connection is lost
            if ("08S01".equals(sqlstate)){
                retry = reconnect();
            }
        }else{
            if ("S1T00".equals( sqlstate ) || "08S01".equals( sqlstate )) {
                broken = true;
            }
        }
        return retry;
    }

    /** marks this connection so that it is released instead of returned to the pool */
    void markBroken(){
        broken = true;
    }

    /**
    * creates a new Instance of a PooledConnection instance
    */
    public PooledConnection2(Connection con, ManagedPooledConnection pool, String url) throws SQLException {

        this.connection = con;
        this.pool = pool;
        this.url=url;

        // Without a url the pool's own properties are read. With a url, only parameters parsed
        // from its query part are used.
        java.util.Properties p = (url==null)?pool.properties:new java.util.Properties();
        if (url!=null){
            parseUrlParams(url,p);
        }

        Object listener=null;
        String use=p.getProperty("useDefaultFailoverListener");
        String retry=p.getProperty("waitTimeToNextAttempt");
        String limit=p.getProperty("totalTimeOfAttempts");
        String fol=p.getProperty("failoverListener");
        // An explicit listener class takes precedence. Once it is registered the constructor
        // returns, so the default listener settings are ignored.
        if (fol!=null){
            try{
                listener =Class.forName(fol).newInstance();
            }catch(Exception e){
                throw PoolException.wrap(e);
            }
            addFailoverListener((FailoverListener) listener);
            return;
        }

        // The default listener uses a 500 ms delay and a 30 timeout unless waitTimeToNextAttempt
        // or totalTimeOfAttempts override them. A non-numeric value throws NumberFormatException.
        if ((use!=null)&&("true".equals(use))){
            int delay=500;
            int timeout=30;
            if (retry!=null) delay=Integer.parseInt(retry);
            if (limit!=null) timeout=Integer.parseInt(limit);
            listener=new FailoverDelayListener(timeout,delay);
            addFailoverListener((FailoverListener) listener);
        }
    }

    protected Properties parseUrlParams(String url,Properties p){
        // Parses key=value pairs after the first '?', separated by '&'. For example "x?a=1&b=2"
        // gives a=1 and b=2. A pair without '=' is swallowed into the value of the preceding key.
        int qi = url.indexOf('?');
        if (qi > 0) {
            int oi = qi+1;
            String key, value;
            int ii = url.indexOf('=',oi);
            while (ii > 0) {
                int ei = url.indexOf('&',ii);
                if (ei < 0) ei = url.length();
                key = url.substring( oi, ii);
                value = url.substring( ii+1, ei);
                p.put( key, value);
                oi = ei + 1;
                ii = url.indexOf('=',oi);
            }
        }
        return(p);
    }

    /**
    * Adds a new FailoverListener to this Connection.
    * If several Listeners are registered, then Proxy call the Listener in the same
    * order a they were added
    * @param fol new FailoverListener
    */
    public synchronized void addFailoverListener(FailoverListener fol){

        if (failoverListeners==null){
            failoverListeners= new FailoverListener[]{fol};
        }else{
            FailoverListener[] temp = new FailoverListener[failoverListeners.length+1];
            System.arraycopy(failoverListeners,0,temp, 0, failoverListeners.length);
            temp[temp.length-1] = fol;
            failoverListeners = temp;
        }
        failoverEnabled=true;


    }

    public synchronized void removeFailoverListener(FailoverListener fol){
        if (failoverListeners==null) return;
        for (int i=0;i<failoverListeners.length;i++){
            // Removes every occurrence of fol, matched by identity. Each removal shortens the
            // array, and failover is disabled once the array is empty.
            if (failoverListeners[i] == fol){
                FailoverListener[] temp = new FailoverListener[failoverListeners.length-1];
                if (i>0) System.arraycopy(failoverListeners,0, temp,0, i);
                if (i<temp.length)
                    System.arraycopy(failoverListeners,i+1,temp,i,failoverListeners.length-i-1);
                failoverListeners = temp;
                i--;
            }
        }
        if (failoverListeners.length==0) failoverEnabled=false;
    }

    public FailoverListener[] getFailoverListener(){
        return failoverListeners;
    }

    public void removeAllFailoverListener(){
        failoverListeners=null;
        failoverEnabled=false;
    }

    private boolean fireFailoverEvent(int state, Exception e){
        boolean info=false;
        // With no listeners there is nothing to ask, and the answer counts as "do not retry".
        if ((failoverListeners==null)||(failoverListeners.length==0)){
            return false;
        }
        FailoverEvent f;
        if (e==null){
            f = new FailoverEvent(this,state);
        }else{
            f=new FailoverEvent(this,e);
        }
        //is a clone to allow adding or deleting failoverlisteners while
        //the listeners are called
        FailoverListener[] fl=failoverListeners.clone();
        FailoverListener listener;
        for (int i=0;i<fl.length;i++){
            listener=fl[i];
            // Every listener is called even after one returns true. The result is true if any
            // listener returned true.
            if (listener.handleFailoverEvent(f)) info =true;
        }
        return info;
    }

    private boolean reconnect(){
        // Reads failoverListeners.length without a null check. Callers reach this only when
        // failoverEnabled is true, which addFailoverListener sets together with a non-null array.
        DriverManager.println("[Pool Driver][Connection Failover] Broken Connection was detected. Send FailoverEvent.FO_BEGIN to all ("+failoverListeners.length+") FailoverListener of this Connection");
        boolean ok=fireFailoverEvent(FailoverEvent.FO_BEGIN,null);
        // Keeps retrying while at least one listener returned true for FO_BEGIN or for
        // the latest FO_ERROR. When every listener returns false, failover stops and the
        // caller gets false.
        while (ok){
            try{
                DriverManager.println("[Pool Driver][Connection Failover] At least one FailoverListener decided to start reconnection");
                DriverManager.println("[Pool Driver][Connection Failover] try to reconnect");
                // Failover reconnects through the pool's driver using the pool's stored "url"
                // property, not the url passed to this wrapper. The new physical connection is
                // also written back to the pool so later handouts use it.
                connection = pool.driver.connect( pool.properties.getProperty("url"), pool.properties);
                DriverManager.println("[Pool Driver][Connection Failover] reconnect succeeded");
                pool.physicalConnection = connection;

                PoolStatement ps;
                // Every tracked statement wrapper gets a new delegate on the new connection. The
                // map is weak-keyed, so wrappers that are no longer reachable are skipped.
                Iterator statements_i = statements.keySet().iterator();
                while (statements_i.hasNext()){
                    ps=(PoolStatement) statements_i.next();
                    // recreate the CallableStatement
                    if (ps instanceof StatementWrapper){
                        CallableStatement cs;
                        String name = ((StatementWrapper)ps).sql;
                        DriverManager.println("[Pool Driver][Connection Failover] try to restore CallableStatement:"+name);
                        // Rebinds the stored parameter values by position (1-based) so a retried
                        // call sees the same bindings as before the connection was lost.
                        cs = connection.prepareCall(name,ps.resultSetType,ps.resultSetConcurrency,ps.resultSetHoldability);
                        ps.delegate=cs;
                        Vector v = ((StatementWrapper)ps).parameterValues;
                        for (int i=0;i<v.size();i++){
                            cs.setObject(i+1,v.get(i)) ;
                        }
                        DriverManager.println("[Pool Driver][Connection Failover] restore Callable Statement succeeded");
                    }else if (ps instanceof PoolPreparedStatement){
                        PreparedStatement pst;
                        String name = ((PoolPreparedStatement)ps).sql;
                        DriverManager.println("[Pool Driver][Connection Failover] try to restore PreparedStatement:"+name);
                        pst = connection.prepareStatement(name,ps.resultSetType,ps.resultSetConcurrency,ps.resultSetHoldability);
                        ps.delegate=pst;
                        Vector v = ((PoolPreparedStatement)ps).parameterValues;
                        for (int i=0;i<v.size();i++){
                            pst.setObject(i+1,v.get(i));
                        }
                        DriverManager.println("[Pool Driver][Connection Failover] restore PreparedStatement succeeded");
                    }else{
                        DriverManager.println("[Pool Driver][Connection Failover] try to restore Statement");
                        ps.delegate = connection.createStatement(ps.resultSetType,ps.resultSetConcurrency,ps.resultSetHoldability);
                        DriverManager.println("[Pool Driver][Connection Failover] restore Statement succeeded");
                    }
                }
                DriverManager.println("[Pool Driver][Connection Failover] finished restoring the Connection and Statements.");
                DriverManager.println("[Pool Driver][Connection Failover] send FailoverEvent.FO_END to all FailoverListener.");

                //return true so the original call may be repeated
                fireFailoverEvent(FailoverEvent.FO_END,null);
                return true;

            }catch (Exception e){
                DriverManager.println("[Pool Driver][Connection Failover]"+"reconnect failed. Send FailoverEvent.FO_ERROR to all FailoverListener. Exception: "+e.getMessage() );
                // a connection that could not be restored is closed, so no try leaves one open
                try{ connection.close(); }catch( SQLException ce){}
                ok = fireFailoverEvent(FailoverEvent.FO_ERROR,e);

            }
        }

        // not able to recreate the Connection
        DriverManager.println("[Pool Driver][Connection Failover] reconnection aborted");
        return false;
    }


    /* implementation of Connection interface */

    public void clearWarnings() throws SQLException{
        checkOpen();
        connection.clearWarnings();
    }

    public synchronized void close() throws SQLException{
        // Repeated close calls are no-ops. This also covers finalize() running after an explicit
        // close.
        if (closed || connection==null) return;
        closed = true;
        // A broken connection, or one still flagged inUse, is handed back as an error event rather
        // than a normal close, so the pool discards it. Only the inUse case also throws to the
        // caller.
        if((broken)||(inUse)) {
            connection = null;
            pool.fireConnectionErrorOccurred( new SQLException());
            pool=null;
            if (inUse){
                throw new SQLException("[Pool Driver]Connection is active currently and can not return to the pool.");
            }
            return;
        }
        try{
            DriverManager.println("[Pool Driver]ProxyConnection.close");
            //if this connection is not part of a distributed
            //transaction, so rollback and restore autocommit
            if(distributed==false)
            {
                // Outside a distributed transaction, uncommitted work is rolled back and
                // autocommit turned back on before reuse. Inside one, the transaction is left
                // alone.
                if(!connection.getAutoCommit())
                {
                    connection.rollback();
                    connection.setAutoCommit(true);
                }
            }
            // Restores the isolation level saved before the first setTransactionIsolation call, so
            // the next user gets the original level. This comes after the rollback, since a driver
            // may commit open work when the level changes.
            if (savedIsolation!=-1) {
                connection.setTransactionIsolation(savedIsolation);
            }
            // catalog holds the catalog from before the first setCatalog call. It is null when
            // setCatalog was never called, and then nothing is restored.
            if (catalog!=null) {
                connection.setCatalog(catalog);
            }
            connection.clearWarnings();
        }catch( Throwable t){
            // a connection that could not be reset is discarded by the pool, not reused
            broken = true;
            throw PoolException.wrap( t);
        }finally{
            Connection conns = connection;
            connection=null;
            if (broken) pool.fireConnectionErrorOccurred( new SQLException());
            else pool.fireConnectionClosed(conns);
            pool=null;
        }
    }

    public void commit() throws SQLException{
        checkOpen();
        checkDistributed();
        connection.commit();
    }

    public Statement createStatement() throws SQLException{
        checkOpen();
        Statement stmt = connection.createStatement();
        return PoolDriver.factory.createPoolStatement( this,stmt);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException{
        checkOpen();
        Statement stmt = connection.createStatement(  resultSetType, resultSetConcurrency);
        return PoolDriver.factory.createPoolStatement( this, stmt);
    }

    public boolean getAutoCommit() throws SQLException{
        checkOpen();
        return connection.getAutoCommit();
    }

    public String getCatalog() throws SQLException{
        checkOpen();
        return connection.getCatalog();
    }

    public DatabaseMetaData getMetaData() throws SQLException{
        checkOpen();
        return PoolDriver.factory.createPoolDatabaseMetaData(this,connection.getMetaData());
    }

    public int getTransactionIsolation() throws SQLException{
        checkOpen();
        return connection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException{
        checkOpen();
        return connection.getWarnings();
    }

    public synchronized boolean isClosed() throws SQLException {
        if ( closed || connection==null) return true;
        boolean f = connection.isClosed();
        // If the physical connection reports itself closed, the wrapper is closed too and reported
        // to the pool as broken; its state can not be reset on a closed connection.
        if (f) {
            markBroken();
            close();
        }
        return f;
    }

    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return connection.isReadOnly();
    }

    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        return connection.nativeSQL(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException{
        checkOpen();
        CallableStatement stmt = connection.prepareCall(sql);
        return PoolDriver.factory.createPCallableStatement(this,stmt,sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException{
        checkOpen();
        CallableStatement stmt = connection.prepareCall(sql,resultSetType,resultSetConcurrency);
        return PoolDriver.factory.createPCallableStatement(this,stmt,sql);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException{
        checkOpen();
        PreparedStatement stmt = connection.prepareStatement(sql);
        return PoolDriver.factory.createPoolPreparedStatement(this,stmt,sql);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException{
        checkOpen();
        PreparedStatement stmt = connection.prepareStatement(sql,resultSetType,resultSetConcurrency);
        return PoolDriver.factory.createPoolPreparedStatement(this,stmt,sql);
    }

    public void rollback() throws SQLException{
        checkOpen();
        checkDistributed();
        connection.rollback();
    }

    public void setAutoCommit(boolean b) throws SQLException{
        checkOpen();
        //If distributed is set to true, that means that
        //this connection is part of a distributed transaction,
        //which will always have autocommit set to false so donot
        //consider it an error incase someone tries to set it true.
        //If it is set to false no harm done, setAutoCommit can be
        //called.
        if(b==true)
        {
            checkDistributed();
        }
        connection.setAutoCommit(b);
    }

    public void setCatalog(String cat) throws SQLException{
        checkOpen();
        // Only the first change records the original catalog. Later changes must not overwrite it,
        // because close() restores this value.
        if (catalog==null) catalog = connection.getCatalog();
        connection.setCatalog(cat);
    }

    public void setReadOnly(boolean b) throws SQLException{
        checkOpen();
        connection.setReadOnly(b);
    }

    public void setTransactionIsolation(int level) throws SQLException{
        checkOpen();
        // Same rule as setCatalog: only the isolation level from before the first change is kept
        // for restoring on close.
        if (savedIsolation==-1) savedIsolation = connection.getTransactionIsolation();
        connection.setTransactionIsolation(level);
    }

    public Map getTypeMap() throws SQLException {
        checkOpen();
        return connection.getTypeMap();
    }

    public void setTypeMap(Map map) throws SQLException {
        checkOpen();
        connection.setTypeMap(map);
    }

    protected void finalize() throws Throwable {
        close();
    }

    private void checkDistributed() throws SQLException{
        if(distributed==true)
        {
            throw new SQLException("[Pool Driver]This connection is participating in a distributed transaction.","S1000");
        }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
        checkOpen();
        Statement stmt = connection.createStatement(resultSetType,resultSetConcurrency,resultSetHoldability);
        return PoolDriver.factory.createPoolStatement( this, stmt);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
        checkOpen();
        PreparedStatement stmt = connection.prepareStatement(sql,resultSetType,resultSetConcurrency,resultSetHoldability);
        return PoolDriver.factory.createPoolPreparedStatement(this,stmt,sql);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException{
        checkOpen();
        PreparedStatement stmt = connection.prepareStatement(sql,autoGeneratedKeys);
        return PoolDriver.factory.createPoolPreparedStatement(this,stmt,sql);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException{
        checkOpen();
        PreparedStatement stmt = connection.prepareStatement(sql,columnIndexes);
        return PoolDriver.factory.createPoolPreparedStatement(this,stmt,sql);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException{
        checkOpen();
        PreparedStatement stmt = connection.prepareStatement(sql,columnNames);
        return PoolDriver.factory.createPoolPreparedStatement(this,stmt,sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
        checkOpen();
        CallableStatement stmt = connection.prepareCall(sql,resultSetType,resultSetConcurrency,resultSetHoldability);
        return PoolDriver.factory.createPCallableStatement(this,stmt,sql);
    }

    public int getHoldability() throws SQLException{
        checkOpen();
        return connection.getHoldability();
    }

    public void setHoldability(int holdability) throws SQLException{
        checkOpen();
        connection.setHoldability(holdability);
    }

    public Savepoint setSavepoint() throws SQLException{
        checkOpen();
        checkDistributed();
        return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException{
        checkOpen();
        checkDistributed();
        return connection.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException{
        checkOpen();
        checkDistributed();
        connection.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException{
        checkOpen();
        checkDistributed();
        connection.releaseSavepoint(savepoint);
    }

    public Clob createClob() throws SQLException{
        checkOpen();
        return connection.createClob();
    }

    public Blob createBlob() throws SQLException{
        checkOpen();
        return connection.createBlob();
    }

    public NClob createNClob() throws SQLException{
        checkOpen();
        return connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException{
        checkOpen();
        return connection.createSQLXML();
    }

    public synchronized boolean isValid(int timeout) throws SQLException{
        // Like isClosed, a closed wrapper answers false.
        if ( closed || connection==null) return false;
        return connection.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException{
        checkOpenClientInfo();
        connection.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException{
        checkOpenClientInfo();
        connection.setClientInfo(properties);
    }

    /** setClientInfo can only throw SQLClientInfoException, so checkOpen's exception is converted. */
    private void checkOpenClientInfo() throws SQLClientInfoException{
        try{
            checkOpen();
        }catch( SQLException e){
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), null, e);
        }
    }

    public String getClientInfo(String name) throws SQLException{
        checkOpen();
        return connection.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException{
        checkOpen();
        return connection.getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException{
        checkOpen();
        return connection.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException{
        checkOpen();
        return connection.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException{
        checkOpen();
        connection.setSchema(schema);
    }

    public String getSchema() throws SQLException{
        checkOpen();
        return connection.getSchema();
    }

    public void abort(Executor executor) throws SQLException{
        checkOpen();
        // An aborted connection can not be reused, so close() reports it to the pool as an error.
        markBroken();
        connection.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException{
        checkOpen();
        connection.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException{
        checkOpen();
        return connection.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException{
        checkOpen();
        return iface.isInstance(this) ? iface.cast(this) : connection.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException{
        checkOpen();
        return iface.isInstance(this) || connection.isWrapperFor(iface);
    }
}
