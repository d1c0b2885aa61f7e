package com.inet.sybase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Restores a SybDataSource, PDataSource or XDataSource from the Reference that its getReference()
 * gives, so a naming service can store the data source.
 */
public class DataSourceFactory implements ObjectFactory {

    /**
     * @return the data source with the Reference's properties, or null if obj is no Reference to
     *         one of the data sources
     */
    public Object getObjectInstance( Object obj, Name name, Context nameCtx, Hashtable environment ) throws Exception {
        // Returning null lets the naming service try other factories.
        if( !( obj instanceof Reference ) ) {
            return null;
        }
        Reference ref = (Reference) obj;
        String className = ref.getClassName();
        SybDataSource ds;
        // Class names are compared exactly, so a subclass of these data sources gives null.
        if( className.equals( PDataSource.class.getName() ) ) {
            ds = new PDataSource();
        } else if( className.equals( XDataSource.class.getName() ) ) {
            ds = new XDataSource();
        } else if( className.equals( SybDataSource.class.getName() ) ) {
            ds = new SybDataSource();
        } else {
            return null;
        }
        Properties props = new Properties();
        for( Enumeration addrs = ref.getAll(); addrs.hasMoreElements(); ) {
            RefAddr addr = (RefAddr) addrs.nextElement();
            // Null content becomes the string "null". For addresses of the same type, the later
            // one overwrites the earlier.
            props.setProperty( addr.getType(), String.valueOf( addr.getContent() ) );
        }
        ds.setProperties( props );
        return ds;
    }
}
