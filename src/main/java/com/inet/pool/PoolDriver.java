package com.inet.pool;

import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * PoolDriver
 */
public class PoolDriver implements Driver {
    
    static public PoolFactory factory = null;
    static {
        // Loaded by name so Pool4Factory is optional at runtime; any Throwable, such as a missing
        // class or a linkage error, selects Pool3Factory.
        try {
            factory = (PoolFactory)Class.forName ("com.inet.pool.Pool4Factory").newInstance();
        } catch (Throwable e) {
            factory = new Pool3Factory();
        }
    }
    
    private final static String URL_PREFIX = "jdbc:inetpool:";
    
    static {
        // register the driver
        String drivers[] = new String[]{"com.inet.pool.PoolDriver", "com.inet.ora.OraDriver", "com.inet.tds.TdsDriver", "com.inet.sybase.SybDriver", "com.inet.csv.CsvDriver",
                "com.inet.news.NewsDriver", "com.inet.drda.DRDADriver"};
        // The duplicate check runs only when DriverManager logging is on; it prints every
        // classpath location of PoolDriver.class.
        PrintStream ps = DriverManager.getLogStream ();
        if (ps != null ) {
            try {
                ClassLoader cl = PoolDriver.class.getClassLoader();
                if (cl != null) {
                    Enumeration<URL> res = cl.getResources("com/inet/pool/PoolDriver.class");
                    if (res.hasMoreElements()) {
                        Object url = res.nextElement();
                        if (res.hasMoreElements()) {
                            ps.println("The class PoolDriver is registered more than one time in classpath. Please check your classpath for older versions of the PoolDriver package and remove them.");
                            ps.println(url.toString());
                            do {
                                ps.println(res.nextElement().toString());
                            } while (res.hasMoreElements());
                        }
                    }
                }
            } catch (Throwable err) {
                err.printStackTrace( ps );
            }
        }
        // Loading each class runs its static initializer, which may register it. Only index 0,
        // this class, is registered here, and classes that fail to load are skipped silently.
        for (int i = 0; i < drivers.length; i++) {
            try {
                Class driver = Class.forName (drivers[i]);
                if (i == 0) DriverManager.registerDriver ((Driver)driver.newInstance ());
            } catch (Throwable e) {
            }
        }
    }
    
    public boolean acceptsURL (String url) throws SQLException {
        return url.startsWith (URL_PREFIX);
    }
    
    public Connection connect (String url, Properties prop) throws SQLException {
        if (!acceptsURL (url)) return null;
        // A copy, so the caller's Properties stay unchanged and later changes cannot alter the pool key.
        prop = (Properties)prop.clone ();
        prop.setProperty ("poolurl", url);
        PoolDataSource df = new PoolDataSource (toUnderlyingUrl (url), prop);
        return PoolManager.getDefault().getConnection (df);
    }
    
    public int getMajorVersion () {
        return 1;
    }
    
    public int getMinorVersion () {
        return 26;
    }
    
    public DriverPropertyInfo[] getPropertyInfo (String url, Properties prop) throws SQLException {
        url = toUnderlyingUrl (url);
        return DriverManager.getDriver (url).getPropertyInfo (url, prop);
    }
    
    public boolean jdbcCompliant () {
        return true;
    }
    
    private String toUnderlyingUrl (String url) {
        // The url must start with URL_PREFIX. For example, "jdbc:inetpool:foo:bar" becomes
        // "jdbc:foo:bar", and "jdbc:inetpool:jdbc:x" becomes "jdbc:x".
        url = url.substring (URL_PREFIX.length ());
        if (!url.startsWith ("jdbc:")) url = "jdbc:" + url;
        return url;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException ("getParentLogger");
    }
}
