package com.inet.sybase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
	The result set from a query. It contains the data and information 
	about the data (it's metadata). The raw data is not Java objects but 
	a list of byte[] arrays. The actual conversion from the raw data to a 
	Java object is done on demand in the getter methods.
*/
public class SybResultSet implements java.sql.ResultSet
{

    /** Last get() was a null value **/
    boolean lastWasNull = false;

    /** Checked by next() when the cached rows are used up */
    boolean fetchDone = false;

    /** The raw data as list where the elements are the column values of a row.
        The row values starts always on a position modulus the number of columns
     * == 0. */
    Vector rows;

    /** Description of data */
    SybResultSetMetaData metaData;

    /** Current row position (index). The first Item is on index 0 */
    int rowIndex;

    /** Absolute index of the first cached row for forward only cursors. */
    int rowOffset;

    /** Current Row if the we are a real cursor (not a forward only Result Set) */
    int currentRow;

    /** Number of rows should be fetched in a batch */
    int fetchSize;

    int cursorMark;

    /** A warning rised during processing the reply of sybase. */
    SQLWarning warnings;

    /** Statement which created the result set. */
    SybStatement statement;

    /** The connection to the database */
    SybConnection connection;

    /** The name of the cursor */
    String cursorName;

    /** Columns modified since the last move, update or cancel. */
    boolean[] columnUpdated;

    /** New Values for updated columns */
    Object[] updateValues;

    /** SQL types for updated columns */
    int[] updateSqlTypes;

    /** Lengths of stream values for updated columns */
    int[] updateLengths;

    /** Interface to the cursor used for updates and inserts */
    ParameterWriter cursor;

    /** helper for handling cursors */
    Object[] sqlParts;

    /** helper for handling cursors */
    int[] sqlTypes;

    /** helper for handling cursors */
    int[] sqlLengths;

    /** helper for handling cursors */
    boolean[] sqlIsObject;

    /** Message list, cleared before each request */
    Vector pendingMessages;

    /** Set after the first fetch through the cursor */
    private boolean hasFetched = false;

    /** used to cache the result of getTableName() */
    private byte[] cachedTableName;

    /** Rows were discarded from the forward only cache */
    private boolean hadRows = false;

    /** Either a new record entered by the user or the row to update/insert into the database */
    private boolean insertRowMode;

    /** The original SQL that produced the result set */
    String sql;

    /** Result set type */
    int resultSetType;

    /** Concurrency level of the cursor */

    int concurrency;

    /** Set when a fetch returned no more rows */
    private boolean endOfData;

    /** Number of cached values before the last fetch */
    private int sizeBeforeFetch;

    SybResultSet( SybStatement statement )
    {
        rows = new Vector();
        rowIndex = -1;
        rowOffset = 0;
        currentRow = 0;
        fetchSize = 0;
        cursorMark = -1;
        this.statement = statement;
        if( statement == null )
            connection = null;
        else
            connection = statement.connection;
        // The metadata is created here with this result set. The statement is dereferenced on the
        // next lines, so a null statement only gets past the connection check.
        metaData = SybFactory.instance.createMetaData( statement, this );
        resultSetType = statement.resultSetType;
        concurrency = statement.concurrency;
    }

    /************** Data access methods ********************************************** */

    /**
        Moves the cursor forward one row from its current position. 
        A ResultSet cursor is initially positioned before the first row; 
        the first call to next makes the first row the current row; the second call makes 
        the second row the current row, and so on. <br>
        Returns true if the new current row is valid; false if there are no more rows.
    */
    public boolean next() throws SQLException
    {
        try
        {
            // Are we working through a cursor ?
            if( cursor != null )
            {
                int newRow;
                // forward only cursors continue from the absolute row number
                if( resultSetType == ResultSet.TYPE_FORWARD_ONLY )
                    newRow = currentRow;
                else
                    newRow = rowIndex + 1;
                // Move to the row
                return seekRow( newRow );
            }
            // Without a cursor every row is already in the cache. rowIndex ends one past the last
            // row when the rows run out, and both remaining branches return false.
            rowIndex++;
            if( rowIndex < rowCount() )
                return true;
            if( !fetchDone )
                return false;
            return false;
        }
        catch( Throwable exc )
        {
            throw SybDriver.toSQLException( exc );
        }
    }

    /**
	    private method doing all the hard moving work for
	    absolute(), relative(), first(), next(), previous() on cursored results sets.

		@param wantIndex where the cursor should move to. No bounds check.
		@return true when we still have a valid row pointer, or false when not.
	*/
    private boolean seekRow( int wantIndex ) throws SQLException
    {
        try
        {
            // get rid of any pending updates (due to the current row)
            if( columnUpdated != null )
            {
                insertRowMode = false;
                columnUpdated = null;
            }
            // How many rows did we already fetch ?
            int endOfArray = rowCount();
            // What do they want?
            if( wantIndex < 0 )
            {
                currentRow = 0;
                rowIndex = -1;
                return false;
            }
            // For forward only cursors the cache holds one block starting at absolute row
            // rowOffset. A wanted row inside that block maps to the cache index wantIndex -
            // rowOffset, and currentRow becomes the 1-based absolute row. For example, rowOffset
            // 20 and wantIndex 22 give rowIndex 2 and currentRow 23.
            if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && wantIndex >= rowOffset
                    && (wantIndex - rowOffset) < endOfArray )
            {
                currentRow = wantIndex + 1;
                rowIndex = wantIndex - rowOffset;
                return true;
            }
            // Did we really read past the last row ?
            if( endOfData )
            {
                if( wantIndex >= endOfArray )
                {
                    currentRow = 0;
                    rowIndex = endOfArray;
                    return false;
                }
            }
            // Did we already fetched the row ?
            if( wantIndex < endOfArray )
            {
                currentRow = wantIndex + 1;
                rowIndex = wantIndex;
                return true;
            }
            // We need to fetch the row from the server
            cursor.operation = -126;
            cursor.fetchCount = 1;
            // scrollable cursors keep every row from the first on, so they fetch the next uncached row
            cursor.rowNumber = resultSetType == ResultSet.TYPE_FORWARD_ONLY ? wantIndex : endOfArray;
            sqlParts[0] = cursor;
            sqlTypes[0] = -12340;
            // Forward only cursors keep only the latest block, so the cache is emptied before each
            // fetch. hadRows records that rows were seen, which isAfterLast needs once the cache
            // is empty.
            if( resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY )
            {
                // forward only: drop the cached rows before fetching the next block
                if( rows.size() > 0 )
                    hadRows = true;
                rows.removeAllElements();
            }
            sizeBeforeFetch = rows.size();
            // fetch the next block of data
            executeCursorOp( 1, SybConnection.TYPE_LANGUAGE );
            hasFetched = true;
            // Did we fetch any data (run out)
            if( sizeBeforeFetch == rows.size() )
                endOfData = true;
            // we have fetched the rows to reach wantIndex, now call seekRow again
            rowOffset = wantIndex;
            return seekRow( wantIndex );
        }
        catch( Throwable exc )
        {
            throw SybDriver.toSQLException( exc );
        }
    }

    public void close() throws SQLException
    {
        // An open cursor is released on the server exactly once, and cursor is cleared afterwards
        // so that repeated close calls, including the one from finalize, send nothing.
        if( cursor != null )
        {
            sqlParts[0] = cursor;
            sqlTypes[0] = -12340;
            cursor.operation = -128;
            executeCursorOp( 1, SybConnection.TYPE_LANGUAGE );
            cursor = null;
        }
    }

    protected void finalize() throws Throwable
    {
        close();
    }

    public boolean wasNull() throws SQLException
    {
        return lastWasNull;
    }

    /**
	    Gets the value of the designated column in the current row of this 
    		java.sql.ResultSet object as a String in the Java programming language.
	
    		@param columnIndex - the first column is 1, the second is 2
    		@return	the column value; if the value is SQL NULL, the value 
    			       returned is null.
    */
    public String getString( int columnIndex ) throws SQLException
    {
        Object val = getObject( columnIndex );
        if( val == null )
            return null;
        else if( val instanceof String )
            return (String)val;
        else if( val instanceof Boolean )
        {
            if( ( (Boolean)val ).booleanValue() )
                return "1";
            else
                return "0";
        }
        else if( val instanceof byte[] )
        {
            return SybStatement.bytesToString( (byte[])val );
        }
        else
            return val.toString();
    }

    /**
	    gets the designated column in the current row as a Java boolean.
	
    		@param columnIndex - the first column is 1, the second is 2
    		@return	the column value; if the value is SQL NULL, the value 
    			       returned is false.
    */
    public boolean getBoolean( int columnIndex ) throws SQLException
    {
        try
        {
            // Any non-zero number is true. A value that does not parse as a number falls back to
            // its text, where a first letter 't' in any case means true and any other non-empty
            // text means false.
            return getLong( columnIndex ) != 0;
        }
        catch( NumberFormatException exc )
        {
            Object val = getObject( columnIndex );
            if( val instanceof String && ( (String)val ).length() > 0 )
                // add correct behavior for TDS db return values 'true' and 'false'
                return ( (String)val ).toLowerCase().charAt( 0 ) == 't' ? true : false;
            else
                throw SybDriver.toSQLException( exc );
        }
    }

    /**
	    Gets the value of the designated column in the current row of this 
  		Result set object as a byte, clamped to the byte range.
	
		@param columnIndex - the first column is 1, the second is 2
		@return	the column value; if the value is SQL NULL, the value 
		       returned is 0.
    */
    public byte getByte( int columnIndex ) throws SQLException
    {
        long v = getLong( columnIndex );
        // Out-of-range values are clamped rather than wrapped. For example, 300 gives 127 and
        // -1000 gives -128. getShort and getInt clamp the same way.
        if( v > Byte.MAX_VALUE )
            return Byte.MAX_VALUE;
        if( v < Byte.MIN_VALUE )
            return Byte.MIN_VALUE;
        return (byte)v;
    }

    public short getShort( int columnIndex ) throws SQLException
    {
        long v = getLong( columnIndex );
        if( v > Short.MAX_VALUE )
            return Short.MAX_VALUE;
        if( v < Short.MIN_VALUE )
            return Short.MIN_VALUE;
        return (short)v;
    }

    public int getInt( int columnIndex ) throws SQLException
    {
        long v = getLong( columnIndex );
        if( v > Integer.MAX_VALUE )
            return Integer.MAX_VALUE;
        if( v < Integer.MIN_VALUE )
            return Integer.MIN_VALUE;
        return (int)v;
    }

    /**
	    gets the value of the designated column in the current row of 
	    this <code>ResultSet</code> object as a long in the Java programming language.
			
		@param columnIndex - the first column is 1, the second is 2
		@return	the column value; if the value is SQL NULL, the value 
		       returned is 0.
    */
    public long getLong( int columnIndex ) throws SQLException
    {
        int c = metaData.getColumnIndex( columnIndex );

        Object val = getRawValue( c );

        lastWasNull = false;
        if( val == null )
        {
            lastWasNull = true;
            return 0;
        }
        else
            if( val instanceof byte[] )
            {
                byte[] buf = (byte[])val;
                // The column type is looked up with columnIndex - 1, while decoding uses the
                // mapped index c. For the integer-like codes listed, a single byte is read as
                // unsigned 0 to 255, and longer values are read little endian.
                switch( metaData.columnTypes[columnIndex - 1] )
                {
                    case 38:
                    case 48:
                    case 50:
                    case 52:
                    case 56:
                    case 104:
                        if( buf.length == 1 )
                            return buf[0] & 0x0FF;
                        else
                            return SybConnection.readLittleEndianLong( buf, 0, buf.length );
                    // These codes are converted through getDouble, and the fraction is truncated
                    // by the long cast.
                    case 59:
                    case 62:
                    case 109:
                        return (long)getDouble( columnIndex );
                    default:
                        val = connection.decodeValue( buf, metaData.columnTypes[c], metaData.scales[c], metaData.userTypes[c] );
                        if( val == null )
                        {
                            lastWasNull = true;
                            return 0;
                        }
                        if( val instanceof java.lang.Number )
                        {
                            return(((java.lang.Number)val).longValue());
                        }
                        else
                        {
                            // Any other non-numeric decoded value must be parseable as a long
                            // after trimming, or a NumberFormatException is thrown. getBoolean
                            // relies on that exception.
                            return( Long.parseLong( val.toString().trim() ));
                        }
                }
            }
            else
            {
                if( val instanceof java.lang.Number )
                    return(((java.lang.Number)val).longValue());
                else
                    return( Long.parseLong( val.toString().trim() ));
            }
    }

    /**
	    Gets the value of the designated column in the current row of this 
    		java.sql.ResultSet object as a float in the Java programming language.
		
		@param columnIndex - the first column is 1, the second is 2
		@return	the column value; if the value is SQL NULL, the value 
		       returned is 0.
    */
    public float getFloat( int columnIndex ) throws SQLException
    {
        return (float)getDouble( columnIndex );
    }

    /**
	    Gets the value of the designated column in the current row of this 
    		ResultSet object as a double in the Java programming language.
	
    		@param columnIndex - the first column is 1, the second is 2
    		@return	the column value; if the value is SQL NULL, the value 
    		       returned is 0.
    */
    public double getDouble( int columnIndex ) throws SQLException
    {

        long bits;

        int c = metaData.getColumnIndex( columnIndex );

        Object val = getRawValue( c );

        lastWasNull = false;
        if( val == null )
        {
            lastWasNull = true;
            return 0.0;
        }
        else
            if( val instanceof byte[] )
            {
                byte[] buf = (byte[])val;
                switch( metaData.columnTypes[columnIndex - 1] )
                {
                    case 38:
                    case 48:
                    case 50:
                    case 52:
                    case 56:
                        return SybConnection.readLittleEndianLong( buf, 0, buf.length );
                    case 59:
                    case 62:
                    case 109:

                        bits = SybConnection.readLittleEndianLong( buf, 0, buf.length );
                        // Float codes hold raw IEEE bits: 4 bytes are a float, 8 bytes a double,
                        // and any other length is rejected.
                        switch( buf.length )
                        {
                            case 4:
                                return Float.intBitsToFloat( (int)bits );
                            case 8:
                                return ( toDoubleFromBits( bits ) );
                            default:
                                throw new SQLException( "[SybDriver] Unknown float data type. length:" + buf.length, "S1004" );
                        }
                    default:
                        val = connection.decodeValue( buf, metaData.columnTypes[c], metaData.scales[c], metaData.userTypes[c] );
                        if( val == null )
                        {
                            lastWasNull = true;
                            return 0.0d;
                        }
                        if( val instanceof java.lang.Number )
                        {
                            return(((java.lang.Number)val).doubleValue());
                        }
                        else
                        {
                            return (Double.valueOf( val.toString().trim() ));
                        }
                }
            }
            else
            {
                if( val instanceof java.lang.Number )
                    return( ((java.lang.Number)val).doubleValue() );
                else
                    return( Double.valueOf( val.toString().trim() ).doubleValue() );
            }
    }

    private double toDoubleFromBits( long x )
    {

        return Double.longBitsToDouble( x );
    }

    public java.math.BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException
    {
        Number v = (Number)getObject( columnIndex );
        if( v == null )
            return null;
        BigDecimal res;
        if( v instanceof BigDecimal )
            res = (BigDecimal)v;
        else
            res = new BigDecimal( v.doubleValue() );

        // When the requested scale differs, the value is rescaled with half-even rounding. For
        // example, 2.345 at scale 2 gives 2.34. Values that are not BigDecimal go through double
        // first, so they carry binary rounding.
        if( res.scale() != scale )
            return( res.setScale( scale, BigDecimal.ROUND_HALF_EVEN ) );
        else
            return res;
    }

    /**
	    gets the value of the designated column in the current row of the result set
	    as an array of bytes, e.g. Strings an others are converted to bytes.
	
    		@param columnIndex - the first column is 1, the second is 2
    		@return	the column value; if the value is SQL NULL, the value 
    		       returned is null.
    */
    public byte[] getBytes( int columnIndex ) throws SQLException
    {
        Object val = getObject( columnIndex );
        if( val == null )
            return null;
        else if( val instanceof byte[] )
            return (byte[])val;
        else
            return connection.encodeString( val.toString() );
    }

    public java.sql.Date getDate( int columnIndex ) throws SQLException
    {
        Object val = getObject( columnIndex );
        if( val == null )
            return null;
        java.util.Date dt = (java.util.Date)connection.parseDateTime( val );
        // Only the year, month and day of the parsed value are kept, so the time of day is
        // dropped. getTime likewise keeps only hours, minutes and seconds.
        return new java.sql.Date( dt.getYear(), dt.getMonth(), dt.getDate() );
    }

    public java.sql.Time getTime( int columnIndex ) throws SQLException
    {
        Object val = getObject( columnIndex );
        if( val == null )
            return null;
        java.util.Date dt = (java.util.Date)connection.parseDateTime( val );
        return new java.sql.Time( dt.getHours(), dt.getMinutes(), dt.getSeconds() );
    }

    public java.sql.Timestamp getTimestamp( int columnIndex ) throws SQLException
    {
        Object val = getObject( columnIndex );
        if( val == null )
            return null;
        val = connection.parseDateTime( val );
        if( val instanceof Timestamp )
            return (Timestamp)val;
        else
            return new Timestamp( ( (java.util.Date)val ).getTime() );
    }

    /**
	    Gets the value of the designated column in the current row of 
    		this ResultSet object as a stream of ASCII characters. The
    		value can then be read in chunks from the stream. This method is 
    		particularly suitable for retrieving large LONGVARCHAR values. 
    		Binary columns are converted to their string form first.
		
    		@param columnIndex - the first column is 1, the second is 2
    		@return a Java InputStream that delivers the database column value
    		as a stream of one byte ASCII characters; if the value is SQL 
    		NULL the value returned is null.
    */
    public java.io.InputStream getAsciiStream( int columnIndex ) throws SQLException
    {
        byte[] data = getBytes( columnIndex );
        if( data == null )
            return null;
        switch( getMetaData().getColumnType( columnIndex ) )
        {
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.BINARY:
                // Binary columns are first turned into their string form by bytesToString. All
                // other columns stream their bytes unchanged.
                return new java.io.StringBufferInputStream( SybStatement.bytesToString( data ) );

            default:
                return new java.io.ByteArrayInputStream( data );
        }
    }

    /**
	    gets the value as a stream of two byte characters, high byte first
	
    		@param columnIndex - the first column is 1, the second is 2
    */
    public java.io.InputStream getUnicodeStream( int columnIndex ) throws SQLException
    {
        String s = getString( columnIndex );
        if( s == null )
            return null;
        int len = s.length();
        byte[] ret = new byte[len * 2];
        for( int i = 0; i < len; i++ )
        {
            char c = s.charAt( i );
            // Each char becomes two bytes, high byte first. For example, 'A' (0x0041) gives 0x00
            // then 0x41.
            ret[2 * i] = (byte)( c >> 8 );
            ret[2 * i + 1] = (byte)c;
        }
        return new java.io.ByteArrayInputStream( ret );
    }

    /**
	    Gets the value of the designated column in the current row of this 
    		Result set object as a stream of bytes.

    		@param columnIndex - the first column is 1, the second is 2
    		@return	the column value; if the value is SQL NULL, the value 
    			       returned is null.
    */
    public InputStream getBinaryStream( int columnIndex ) throws SQLException
    {
        byte[] data = getBytes( columnIndex );
        if( data == null )
            return null;
        return new java.io.ByteArrayInputStream( data );
    }

    /**
	************** Data access methods with colum name **********************************************
	*/
    public String getString( String columnName ) throws SQLException
    {
        return getString( findColumn( columnName ) );
    }

    public boolean getBoolean( String columnName ) throws SQLException
    {
        return getBoolean( findColumn( columnName ) );
    }

    public byte getByte( String columnName ) throws SQLException
    {
        return getByte( findColumn( columnName ) );
    }

    public short getShort( String columnName ) throws SQLException
    {
        return getShort( findColumn( columnName ) );
    }

    public int getInt( String columnName ) throws SQLException
    {
        return getInt( findColumn( columnName ) );
    }

    public long getLong( String columnName ) throws SQLException
    {
        return getLong( findColumn( columnName ) );
    }

    public float getFloat( String columnName ) throws SQLException
    {
        return getFloat( findColumn( columnName ) );
    }

    public double getDouble( String columnName ) throws SQLException
    {
        return getDouble( findColumn( columnName ) );
    }

    public java.math.BigDecimal getBigDecimal( String columnName, int scale ) throws SQLException
    {
        return getBigDecimal( findColumn( columnName ), scale );
    }

    public byte[] getBytes( String columnName ) throws SQLException
    {
        return getBytes( findColumn( columnName ) );
    }

    public java.sql.Date getDate( String columnName ) throws SQLException
    {
        return getDate( findColumn( columnName ) );
    }

    public java.sql.Time getTime( String columnName ) throws SQLException
    {
        return getTime( findColumn( columnName ) );
    }

    public java.sql.Timestamp getTimestamp( String columnName ) throws SQLException
    {
        return getTimestamp( findColumn( columnName ) );
    }

    public java.io.InputStream getAsciiStream( String columnName ) throws SQLException
    {
        return getAsciiStream( findColumn( columnName ) );
    }

    public java.io.InputStream getUnicodeStream( String columnName ) throws SQLException
    {
        return getUnicodeStream( findColumn( columnName ) );
    }

    public java.io.InputStream getBinaryStream( String columnName ) throws SQLException
    {
        return getBinaryStream( findColumn( columnName ) );
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return warnings;
    }

    public void clearWarnings() throws SQLException
    {
        warnings = null;
    }

    public String getCursorName() throws SQLException
    {
        return cursorName;
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        return metaData;
    }

    /**
	    Internal method of getObject. Gets the value as byte[], Boolean, Number
	    or String object.
	
    		@param columnIndex - the first column is 0
    		@return	the column value as byte[], Number, Boolean or String. 
    		  if the value is SQL NULL, the value returned is null.
    */
    private Object getRawValue( int columnIndex ) throws SQLException
    {
        // check if we need a value from the update buffer
        if( columnUpdated != null )
        {
            // While updating, an updated column returns its new value. In insert mode, columns
            // that were not set read as SQL NULL instead of falling through to the cached row.
            if( columnUpdated[columnIndex] )
                return updateValues[columnIndex];
            else
                if( insertRowMode )
                    return null;
        }
        // Check if we are in insert mode
        if( insertRowMode )
            return null;

        // Return the value from the buffer.
        try
        {
            // Rows are stored flat: a row's values start at rowIndex times the column count. For
            // example, with 3 columns, column index 1 of row 2 is element 7. A position before or
            // after the cache surfaces as "No current row".
            return rows.elementAt( metaData.columnNames.length * rowIndex + columnIndex );
        }
        catch( ArrayIndexOutOfBoundsException exc )
        {
            throw new java.sql.SQLException( "[SybDriver] No current row.", "S1000" );
        }
    }

    /**
	    Gets the value of the designated column in the current row of this 
    		java.sql.ResultSet object as an Object in the Java programming language.
	
    		@param columnIndex - the first column is 1, the second is 2
    		@return	If the value is a SQL NULL, the driver  returns a  null object. 
     */
    public Object getObject( int columnIndex ) throws SQLException
    {
        int c = metaData.getColumnIndex( columnIndex );

        Object val = getRawValue( c );
        if( val != null && val instanceof byte[] )
        {
            val = connection.decodeValue( (byte[])val, metaData.columnTypes[c], metaData.scales[c], metaData.userTypes[c] );
        }
        lastWasNull = val == null;
        // ByteSequence values from updated binary columns are unwrapped to their byte array.
        if( val instanceof ByteSequence )
        {
            return ( (ByteSequence)val ).bytes;
        }
        return val;
    }

    public Object getObject( String columnName ) throws SQLException
    {
        return getObject( findColumn( columnName ) );
    }

    public int findColumn( String columnName ) throws SQLException
    {
        if( columnName == null )
            throw new java.sql.SQLException( "[SybDriver] null is not an invalid value for a column name.", "S0022" );
        // the hashes of the column names are cached in the metadata
        int[] hashes = metaData.columnNameHashes;
        // The hash array is built once from the metadata and stored there, so later lookups
        // through the same metadata reuse it.
        if( hashes == null )
        {
            hashes = new int[metaData.getColumnCount()];
            for( int pos = 0; pos < hashes.length; pos++ )
            {
                hashes[pos] = hashColumnName( metaData.columnName( pos ) );
            }
            metaData.columnNameHashes = hashes;
        }
        int hash = hashColumnName( columnName );
        for( int pos = 0; pos < hashes.length; pos++ )
        {
            // Equal hashes only preselect a column, and the case-insensitive name compare confirms
            // the match. With duplicate names, the first column wins. The result is 1-based.
            if( hash == hashes[pos] && metaData.columnName( pos ).equalsIgnoreCase( columnName ) )
                return pos + 1;
        }
        throw new java.sql.SQLException( "[SybDriver] Column '" + columnName + "' not found.", "S0022" );
    }

    /**
	    calculate a case insensitive hash for the column name
	
    		@param name name of hash
    		@return generated hash code
    */
    static int hashColumnName( String name )
    {
        int r = 0;
        int n = name.length();
        for( int i = 0; i < n; i++ )
        {
            // Names are uppercased before hashing, so names that differ only in case hash equally,
            // matching the equalsIgnoreCase check in findColumn.
            r = 31 * r + Character.toUpperCase( name.charAt( i ) );
        }
        return r;
    }

    public Reader getCharacterStream( int columnIndex ) throws SQLException
    {
        String val = getString( columnIndex );
        if( val == null )
            return null;
        else
            return new java.io.StringReader( val );
    }

    public Reader getCharacterStream( String columnName ) throws SQLException
    {
        return getCharacterStream( findColumn( columnName ) );
    }

    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
    {
        Object val = getObject( columnIndex );
        if( val == null )
            return null;
        else
            if( val instanceof BigDecimal )
                return (BigDecimal)val;
            else
                return new BigDecimal( val.toString() );
    }

    public BigDecimal getBigDecimal( String columnName ) throws SQLException
    {
        return getBigDecimal( findColumn( columnName ) );
    }

    /* Methods to get the current row status.
       */

    /**
	    Number of rows in the cache.
     */
    private int rowCount() throws SQLException
    {
        // Integer division of the flat value count by the column count gives the number of cached
        // rows.
        return rows.size() / metaData.columnNames.length;
    }

    /**
	    see documentation of JDBC2.0.api
     */
    public boolean isBeforeFirst() throws SQLException
    {
        //cursor based result sets fetch once to learn whether there are rows
        if( hasFetched || cursor == null )
        {
        }
        else
        {
            this.next();
            if( cursor != null )
                currentRow = 0;
            rowIndex = -1;
        }

        //if we don't have any rows return false
        if( rows.size() == 0 )
            return false;
        else
            return rowIndex == -1 ? true : false;
    }

    /**
	    see documentation of JDBC2.0
    */
    public boolean isAfterLast() throws SQLException
    {

        //if we don't have any rows return true only if rows were discarded
        if( rows.size() == 0 )
            if( hadRows )
                return true;
            else
                return false;

        if( cursor != null )
            return currentRow == 0 && rowIndex == rowCount();
        else
            return rowIndex >= rowCount();
    }

    public boolean isFirst() throws SQLException
    {
        return getRow() == 1 ? true : false;
    }

    /**
	    see documentation of JDBC2.0.api
    */
    public boolean isLast() throws SQLException
    {
        if( cursor != null )
            return currentRow != 0 && currentRow == rowCount();
        else
        {
            int retval = rowCount();
            return retval > 0 && getRow() == retval;
        }
    }

    /**
	    see documentation of JDBC2.0.api
    */
    public void beforeFirst() throws SQLException
    {
        checkScrollable();
        first();
        previous();
    }

    /**
	    see documentation of JDBC2.0.api
    */
    public void afterLast() throws SQLException
    {
        checkScrollable();
        last();
        next();
    }

    /**
	    see documentation of JDBC2.0.api
    */
    public boolean first() throws SQLException
    {
        checkScrollable();
        if( cursor != null )
            return seekRow( 0 );
        else
        {
            rowIndex = 0;
            return rowCount() > 0;
        }
    }

    /**
	     see documentation of JDBC2.0.api
    */
    public boolean last() throws SQLException
    {
        checkScrollable();
        if( cursor != null )
        {
            // On a cursor, last walks forward with next until no more rows arrive and then steps
            // back one. This costs one fetch per row still unread.
            while( this.next() )
            {
            }
            return this.previous();

        }
        else
        {
            int retval = rowCount();
            rowIndex = retval - 1;
            return retval > 0;
        }
    }

    public int getRow() throws SQLException
    {
        if( cursor != null )
            return currentRow;
        else
        {
            if( rowCount() > rowIndex )
                return rowIndex + 1;
            else
                return 0;
        }
    }

    public boolean absolute( int row ) throws SQLException
    {
        checkScrollable();
        if( row == 0 )
            throw new SQLException( "[SybDriver] Cursor position (0) is invalid", "S1000" );
        if( cursor != null )
        {
            if( row < 0 )
            {
                this.last();
                // A negative row counts from the end after moving to the last row. For example,
                // with 10 rows, -1 yields row 10 and -3 yields row 8.
                row = currentRow + row + 1;
            }
            return seekRow( row - 1 );
        }
        else
        {
            int endOfArray = rowCount();
            if( row > 0 )
                rowIndex = row - 1;
            else if( row < 0 )
                rowIndex = endOfArray + row;
            if( rowIndex < 0 )
            {
                rowIndex = -1;
                return false;
            }
            if( rowIndex >= endOfArray )
            {
                rowIndex = endOfArray;
                return false;
            }
            return true;
        }
    }

    public boolean relative( int rows ) throws SQLException
    {
        if( rows < 0 )
            checkScrollable();
        if( cursor != null )
        {
            // forward only cursors count from the absolute row number, as next does
            if( resultSetType == ResultSet.TYPE_FORWARD_ONLY )
                return seekRow( currentRow - 1 + rows );
            return seekRow( rowIndex + rows );
        }
        else
        {
            int endOfArray = rowCount();
            rowIndex = rowIndex + rows;
            // An index before the first or after the last row is reported as no valid row.
            if( rowIndex < 0 )
            {
                rowIndex = -1;
                return false;
            }
            if( rowIndex >= endOfArray )
            {
                rowIndex = endOfArray;
                return false;
            }
            return true;
        }
    }

    public boolean previous() throws SQLException
    {
        checkScrollable();
        if( cursor != null )
        {
            return seekRow( rowIndex - 1 );
        }
        else
        {
            rowIndex--;
            if( rowIndex < 0 )
            {
                rowIndex = -1;
                return false;
            }
            return true;
        }
    }

    public void setFetchDirection( int direction ) throws SQLException
    {
        // Only values from FETCH_FORWARD to FETCH_UNKNOWN are accepted. The direction itself is
        // not stored, and getFetchDirection always reports FETCH_UNKNOWN.
        if( direction < ResultSet.FETCH_FORWARD || ResultSet.FETCH_UNKNOWN < direction )
            throw new SQLException( "[SybDriver] Invalid fetch direction: " + direction, "S1103" );
    }

    public int getFetchDirection() throws SQLException
    {
        return ResultSet.FETCH_UNKNOWN;
    }

    public void setFetchSize( int rows ) throws SQLException
    {
        if( rows < 0 )
            throw new SQLException( "[SybDriver] Invalid fetch size: " + rows, "S1106" );

        this.fetchSize = rows;

    }

    public int getFetchSize() throws SQLException
    {
        return fetchSize;

    }

    public int getType() throws SQLException
    {
        return resultSetType;
    }

    public int getConcurrency() throws SQLException
    {
        return concurrency;
    }

    public boolean rowUpdated() throws SQLException
    {
        return false;
    }

    public boolean rowInserted() throws SQLException
    {
        return false;
    }

    public boolean rowDeleted() throws SQLException
    {
        return false;
    }

    /**
	***************** update methods *******************************************
	*/

    /**
	    Sets the column to SQL NULL.
	*/
    public void updateNull( int columnIndex ) throws SQLException
    {
        setUpdateValue( columnIndex, null, java.sql.Types.NULL );
    }

    public void updateBoolean( int columnIndex, boolean x ) throws SQLException
    {
        setUpdateValue( columnIndex, new Boolean( x ), java.sql.Types.BIT );
    }

    public void updateByte( int columnIndex, byte x ) throws SQLException
    {
        setUpdateValue( columnIndex, new Byte( x ), java.sql.Types.TINYINT );
    }

    public void updateShort( int columnIndex, short x ) throws SQLException
    {
        setUpdateValue( columnIndex, new Short( x ), java.sql.Types.SMALLINT );
    }

    public void updateInt( int columnIndex, int x ) throws SQLException
    {
        setUpdateValue( columnIndex, new Integer( x ), java.sql.Types.INTEGER );
    }

    public void updateLong( int columnIndex, long x ) throws SQLException
    {
        setUpdateValue( columnIndex, new Long( x ), java.sql.Types.BIGINT );
    }

    public void updateFloat( int columnIndex, float x ) throws SQLException
    {
        setUpdateValue( columnIndex, new Float( x ), java.sql.Types.FLOAT );
    }

    public void updateDouble( int columnIndex, double x ) throws SQLException
    {
        setUpdateValue( columnIndex, new Double( x ), java.sql.Types.DOUBLE );
    }

    public void updateBigDecimal( int columnIndex, java.math.BigDecimal x ) throws SQLException
    {
        setUpdateValue( columnIndex, x, java.sql.Types.DECIMAL );
        updateLengths[columnIndex - 1] = x == null ? 0 : x.scale();
    }

    public void updateString( int columnIndex, String x ) throws SQLException
    {
        setUpdateValue( columnIndex, x, java.sql.Types.VARCHAR );
    }

    public void updateBytes( int columnIndex, byte[] x ) throws SQLException
    {
        setUpdateValue( columnIndex, x, java.sql.Types.BINARY );
    }

    public void updateDate( int columnIndex, java.sql.Date x ) throws SQLException
    {
        setUpdateValue( columnIndex, x, java.sql.Types.DATE );
    }

    public void updateTime( int columnIndex, java.sql.Time x ) throws SQLException
    {
        setUpdateValue( columnIndex, x, java.sql.Types.TIME );
    }

    public void updateTimestamp( int columnIndex, java.sql.Timestamp x ) throws SQLException
    {
        setUpdateValue( columnIndex, x, java.sql.Types.TIMESTAMP );
    }

    public void updateAsciiStream( int columnIndex, java.io.InputStream x, int length )
            throws SQLException
    {
        // Scrollable, updatable sets read the stream right away into a VARCHAR value. Otherwise
        // the stream itself is kept together with its length and read when the row is sent.
        if( resultSetType != TYPE_FORWARD_ONLY && concurrency != CONCUR_READ_ONLY )
        {
            String val = readStreamString( x, length );
            setUpdateValue( columnIndex, val, java.sql.Types.VARCHAR );
        }
        else
        {
            setUpdateValue( columnIndex, x, java.sql.Types.LONGVARCHAR );
            updateLengths[columnIndex - 1] = length;
        }
    }

    public void updateBinaryStream( int columnIndex, java.io.InputStream x, int length )
            throws SQLException
    {
        if( resultSetType != TYPE_FORWARD_ONLY && concurrency != CONCUR_READ_ONLY )
        {
            byte[] val = readStreamBytes( x, length );
            setUpdateValue( columnIndex, val, java.sql.Types.BINARY );
        }
        else
        {
            setUpdateValue( columnIndex, x, java.sql.Types.LONGVARBINARY );
            updateLengths[columnIndex - 1] = length;
        }
    }

    public void updateCharacterStream( int columnIndex, java.io.Reader x, int length )
            throws SQLException
    {
        if( resultSetType != TYPE_FORWARD_ONLY && concurrency != CONCUR_READ_ONLY )
        {
            String val = readReaderString( x, length );
            setUpdateValue( columnIndex, val, java.sql.Types.VARCHAR );
        }
        else
        {
            setUpdateValue( columnIndex, x, -12348 );
            updateLengths[columnIndex - 1] = length;
        }
    }

    public void updateObject( int columnIndex, Object x, int scale ) throws SQLException
    {
        updateObject( columnIndex, x );
    }

    public void updateObject( int columnIndex, Object x ) throws SQLException
    {
        try
        {
            // The NULL value can always be bound.
            if( x == null )
            {
                setUpdateValue( columnIndex, null, java.sql.Types.NULL );
                return;
            }
            int c = metaData.getColumnIndex( columnIndex );
            switch( metaData.columnTypes[c] )
            {
                case 35:
                case 39:
                case 47:
                    setUpdateValue( columnIndex, String.valueOf( x ), java.sql.Types.VARCHAR );
                    return;
                case 38:
                case 48:
                case 52:
                case 56:
                    if( x instanceof Number )
                        setUpdateValue( columnIndex, x, java.sql.Types.INTEGER );
                    else
                        setUpdateValue( columnIndex, String.valueOf( x ), java.sql.Types.INTEGER );
                    return;
                case 50:
                case 104:
                    if( x instanceof Boolean )
                        setUpdateValue( columnIndex, x, java.sql.Types.BIT );
                    else
                        if( x instanceof Number )
                            setUpdateValue( columnIndex, x, java.sql.Types.INTEGER );
                        else
                            setUpdateValue( columnIndex, String.valueOf( x ), java.sql.Types.INTEGER );
                    return;
                case 58:
                case 61:
                case 111:
                    if( x instanceof java.util.Date )
                    {
                        setUpdateValue( columnIndex, x, java.sql.Types.TIMESTAMP );
                        return;
                    }
                    break;
                case 59:
                case 60:
                case 62:
                case 106:
                case 108:
                case 109:
                case 110:
                case 122:
                    // x is already non-null here because nulls return at the top, so this branch
                    // never binds a FLOAT null.
                    if( x == null )
                        setUpdateValue( columnIndex, x, java.sql.Types.FLOAT );
                    else
                        if( x instanceof BigDecimal )
                            setUpdateValue( columnIndex, x, java.sql.Types.DECIMAL );
                        else
                            if( x instanceof Float )
                                setUpdateValue( columnIndex, x, java.sql.Types.FLOAT );
                            else
                                if( x instanceof Double )
                                    setUpdateValue( columnIndex, x, java.sql.Types.DOUBLE );
                                else
                                    if( x instanceof Number )
                                        setUpdateValue( columnIndex, x, java.sql.Types.BIGINT );
                                    else
                                        setUpdateValue( columnIndex, new Double( x.toString() ),
                                                java.sql.Types.DOUBLE );
                    return;
                case 34:
                case 37:
                case 45:
                    if( x instanceof InputStream )
                    {
                        InputStream st = (InputStream)x;
                        int len = st.available();
                        if( concurrency != CONCUR_READ_ONLY )
                        {
                            byte[] val = st.readAllBytes();
                            setUpdateValue( columnIndex, val, java.sql.Types.BINARY );
                        }
                        else
                        {
                            setUpdateValue( columnIndex, x, java.sql.Types.LONGVARBINARY );
                            updateLengths[columnIndex - 1] = len;
                        }
                        return;
                    }
                    else
                        if( x instanceof byte[] || x == null )
                        {
                            setUpdateValue( columnIndex, x, java.sql.Types.BINARY );
                        }
                        else
                        {
                            setUpdateValue( columnIndex, x.toString().getBytes(),
                                    java.sql.Types.BINARY );
                        }
                    return;
            }

            // Column types not listed, and date columns given a value that is not a Date, fall
            // through to this error.
            throw new SQLException( "[SybDriver] updateObject( " + columnIndex + ", " + x.getClass()
                    + " ) not supported.", "S1009" );
        }
        catch( Throwable exc )
        {
            throw SybDriver.toSQLException( exc );
        }
    }

    public void updateNull( String columnName ) throws SQLException
    {
        updateNull( findColumn( columnName ) );
    }

    public void updateBoolean( String columnName, boolean x ) throws SQLException
    {
        updateBoolean( findColumn( columnName ), x );
    }

    public void updateByte( String columnName, byte x ) throws SQLException
    {
        updateByte( findColumn( columnName ), x );
    }

    public void updateShort( String columnName, short x ) throws SQLException
    {
        updateShort( findColumn( columnName ), x );
    }

    public void updateInt( String columnName, int x ) throws SQLException
    {
        updateInt( findColumn( columnName ), x );
    }

    public void updateLong( String columnName, long x ) throws SQLException
    {
        updateLong( findColumn( columnName ), x );
    }

    public void updateFloat( String columnName, float x ) throws SQLException
    {
        updateFloat( findColumn( columnName ), x );
    }

    public void updateDouble( String columnName, double x ) throws SQLException
    {
        updateDouble( findColumn( columnName ), x );
    }

    public void updateBigDecimal( String columnName, java.math.BigDecimal x ) throws SQLException
    {
        updateBigDecimal( findColumn( columnName ), x );
    }

    public void updateString( String columnName, String x ) throws SQLException
    {
        updateString( findColumn( columnName ), x );
    }

    public void updateBytes( String columnName, byte[] x ) throws SQLException
    {
        updateBytes( findColumn( columnName ), x );
    }

    public void updateDate( String columnName, java.sql.Date x ) throws SQLException
    {
        updateDate( findColumn( columnName ), x );
    }

    public void updateTime( String columnName, java.sql.Time x ) throws SQLException
    {
        updateTime( findColumn( columnName ), x );
    }

    public void updateTimestamp( String columnName, java.sql.Timestamp x ) throws SQLException
    {
        updateTimestamp( findColumn( columnName ), x );
    }

    public void updateAsciiStream( String columnName, java.io.InputStream x, int length )
            throws SQLException
    {
        updateAsciiStream( findColumn( columnName ), x, length );
    }

    public void updateBinaryStream( String columnName, java.io.InputStream x, int length )
            throws SQLException
    {
        updateBinaryStream( findColumn( columnName ), x, length );
    }

    public void updateCharacterStream( String columnName, java.io.Reader reader, int length )
            throws SQLException
    {
        updateCharacterStream( findColumn( columnName ), reader, length );
    }

    public void updateObject( String columnName, Object x, int scale ) throws SQLException
    {
        updateObject( findColumn( columnName ), x, scale );
    }

    public void updateObject( String columnName, Object x ) throws SQLException
    {
        updateObject( findColumn( columnName ), x );
    }

    /**
     * Inserts the contents of the insert row into the database.  Must be on
     * the insert row when this method is called.
     *
     * @exception SQLException If an error occurs.
     */
    public void insertRow() throws SQLException
    {
        try
        {
            if( cursor == null )
                throw new SQLException( "[SybDriver] ResultSet is read only.", "S1000" );
            if( !insertRowMode )
                throw new SQLException( "[SybDriver] Cursor is not on insert row.", "S1000" );
            byte[] table = getTableName( "insertRow()" );
            sqlParts[0] = "INSERT INTO ";
            sqlTypes[0] = -12346;
            sqlParts[1] = table;
            sqlTypes[1] = -12343;
            sqlParts[2] = " (";
            sqlTypes[2] = -12346;
            int pos = 3;
            boolean atLeastOneInserted = false;
            if( columnUpdated != null )
            {
                // field names;
                for( int i = 0; i < columnUpdated.length; i++ )
                {
                    if( columnUpdated[i] )
                    {
                        sqlParts[pos] = metaData.columnNames[i];
                        sqlTypes[pos++] = -12346;
                        sqlParts[pos] = ", ";
                        sqlTypes[pos++] = -12346;
                        atLeastOneInserted = true;
                    }

                }
                // If no column was flagged, the method returns without sending anything, so an
                // insert row that was never filled in is silently ignored.
                if( !atLeastOneInserted )
                {
                    return;

                }
                // pos-- steps back onto the trailing ", " after the last column name and
                // overwrites it with ") VALUES (". The same trick after the value loop replaces
                // the last ", " with ")". Both rely on at least one column having been updated,
                // which the early return above guarantees.
                pos--;
                sqlParts[pos] = ") VALUES (";
                sqlTypes[pos++] = -12346;
                // sql values
                for( int i = 0; i < columnUpdated.length; i++ )
                {
                    if( !columnUpdated[i] )
                        continue;
                    // Value of a field

                    sqlLengths[pos] = updateLengths[i];
                    sqlParts[pos] = updateValues[i];
                    sqlIsObject[pos] = false;
                    sqlTypes[pos++] = updateSqlTypes[i];
                    sqlParts[pos] = ", ";
                    sqlTypes[pos++] = -12346;
                }
                pos--;
                sqlParts[pos] = ")";
                sqlTypes[pos++] = -12346;
            }
            else
            {
                // With no update buffer at all, the column list opener at slot 2 is replaced with
                // " VALUES()". pos stays 3, so only "INSERT INTO ", the table name and this tail
                // are sent.
                sqlParts[2] = " VALUES()";
                sqlTypes[2] = -12346;
            }

            pendingMessages.clear();
            // block to synchronize access to connection
            synchronized( connection )
            {
                // The whole request goes out as one packet and its reply is read under the
                // connection lock, so no other request on the connection can interleave.
                connection.sendPacket( SybConnection.TYPE_QUERY, sqlParts, null, sqlLengths,
                        sqlTypes, sqlIsObject, pos, -1, true );

                connection.readPacket( null, null, this );
            }
        }
        catch( Throwable exc )
        {
            throw SybDriver.toSQLException( exc );
        }
    }

    /**
        currently do nothing.
    */
    public void refreshRow() throws SQLException
    {
    }

    public void cancelRowUpdates() throws SQLException
    {
        columnUpdated = null;
    }

    /**
        set cursor to the InsertRow position.
    */
    public void moveToInsertRow() throws SQLException
    {
        insertRowMode = true;
    }

    /**
        set cursor to the currentRow position.
    */
    public void moveToCurrentRow() throws SQLException
    {
        insertRowMode = false;
    }

    public Statement getStatement() throws SQLException
    {
        return statement;
    }

    public Object getObject( int columnIndex, Map map ) throws SQLException
    {
        return getObject( columnIndex );
    }

    public Ref getRef( int columnIndex ) throws SQLException
    {
        throw new SQLException( "[SybDriver] Function not supported.", "IM001" );
    }

    public Blob getBlob( int columnIndex ) throws SQLException
    {
        return getLob( columnIndex, false );
    }

    public Clob getClob( int columnIndex ) throws SQLException
    {
        return getLob( columnIndex, true );
    }

    private LobValue getLob( int columnIndex, boolean isClob ) throws SQLException
    {
        byte[] data = getBytes( columnIndex );
        if( data == null )
            return null;
        int sqlIndex = metaData.getColumnIndex( columnIndex );
        int sqlType = metaData.columnTypes[sqlIndex];
        return SybFactory.instance.createLob( data, connection, isClob, sqlType );
    }

    public Array getArray( int i ) throws SQLException
    {
        throw new SQLException( "[SybDriver] Function not supported.", "S1000" );
    }

    public Object getObject( String colName, java.util.Map map ) throws SQLException
    {
        return getObject( findColumn( colName ), map );
    }

    public Ref getRef( String colName ) throws SQLException
    {
        return getRef( findColumn( colName ) );
    }

    public Blob getBlob( String colName ) throws SQLException
    {
        return getBlob( findColumn( colName ) );
    }

    public Clob getClob( String colName ) throws SQLException
    {
        return getClob( findColumn( colName ) );
    }

    public Array getArray( String colName ) throws SQLException
    {
        return getArray( findColumn( colName ) );
    }

    public java.sql.Date getDate( int columnIndex, Calendar cal ) throws SQLException
    {
        java.sql.Date res = getDate( columnIndex );
        if( res == null )
            return null;
        res.setTime( res.getTime() + SybConnection.timezoneOffset( res, cal ) );
        return res;
    }

    public java.sql.Date getDate( String columnName, java.util.Calendar cal ) throws SQLException
    {
        return getDate( findColumn( columnName ), cal );
    }

    public java.sql.Time getTime( int columnIndex, Calendar cal ) throws SQLException
    {
        java.sql.Time res = getTime( columnIndex );
        if( res == null )
            return null;
        res.setTime( res.getTime() + SybConnection.timezoneOffset( res, cal ) );
        return res;
    }

    public java.sql.Time getTime( String columnName, java.util.Calendar cal ) throws SQLException
    {
        return getTime( findColumn( columnName ), cal );
    }

    public java.sql.Timestamp getTimestamp( int columnIndex, java.util.Calendar cal )
            throws SQLException
    {
        java.sql.Timestamp ts = this.getTimestamp( columnIndex );
        if( ts == null )
            return null;
        ts.setTime( ts.getTime() + SybConnection.timezoneOffset( ts, cal ) );
        return ts;
    }

    public java.sql.Timestamp getTimestamp( String columnName, java.util.Calendar cal )
            throws SQLException
    {
        return this.getTimestamp( this.findColumn( columnName ), cal );
    }

    // package local methods ************************************************************************

    /**
        Binds the server cursor and allocates the request buffers.
    */
    void bindCursor( ParameterWriter cursor ) throws SQLException
    {
        this.cursor = cursor;
        // Buffer size: 5 fixed slots plus 4 per column covers the longest request built here. An
        // update takes at most cursor, "UPDATE ", table and " SET ", then per column a separator,
        // the name, the marker and the value. For 10 columns that is 45 slots.
        int arrayLength = 5 + metaData.getColumnCount() * 4;
        sqlParts = new Object[arrayLength];
        sqlTypes = new int[arrayLength];
        sqlLengths = new int[arrayLength];
        sqlIsObject = new boolean[arrayLength];
        // Slot 1 is preset to the cursor with type 4. Requests that send only one part (numParts
        // 1) use slot 0 and ignore it, while insertRow overwrites slot 1 with the table name.
        this.sqlParts[1] = this.cursor;
        sqlTypes[1] = 4;
        pendingMessages = new Vector();
    }

    /**
        Executes SQL operation against cursor, depending on operation and packetType params
    */
    void executeCursorOp( int numParts, int packetType ) throws SQLException
    {
        pendingMessages.clear();
        // block to synchronize access to connection
        synchronized( connection )
        {
            // Send the packet
            connection.sendPacket( (byte)packetType, sqlParts, null, sqlLengths, sqlTypes,
                    sqlIsObject, numParts, -1, true );
            // The first part of each cursor request is written to the driver's log.
            statement.connection.driver.log(
                    String.valueOf( sqlParts[0] ) );

            // all is now send to server
            connection.readPacket( null, null, this );
        }
    }

    private byte[] getTableName( String msgName ) throws SQLException
    {
        // returned cached result
        if( cachedTableName != null )
        {
            return cachedTableName;
        }
        // table from this resultset only one: return 1st name.
        if( metaData.tableNames != null && metaData.tableNames.length > 0 )
        {
            // check for multiple different tables
            for( int i = 1; i < metaData.tableNames.length; i++ )
            {
                // Metadata listing more than one distinct table is refused. Otherwise the first
                // name is cached as bytes and reused for every later insert, update and delete.
                if( !metaData.tableNames[0].equals( metaData.tableNames[i] ) )
                    throw new SQLException( "[SybDriver] '" + msgName
                            + "' not supported for multi-table Result Set.", "IM001" );
            }
            // return first table name
            cachedTableName = ( (String)metaData.tableNames[0] ).getBytes();
            return cachedTableName;
        }
        // parse table name from original statement
        String[] tableFrom = connection.parseSelectTarget( sql );
        if( tableFrom == null )
            throw new SQLException( "[SybDriver] '" + msgName
                    + "' not supported for sql statement like " + sql, "IM001" );
        if( tableFrom.length != 1 )
            throw new SQLException( "[SybDriver] '" + msgName
                    + "' not supported for multi-table Result Set.", "IM001" );
        // ok, it is one table and we have the name
        cachedTableName = tableFrom[0].getBytes();
        return cachedTableName;
    }

    private byte[] readStreamBytes( InputStream st, int len ) throws SQLException
    {
        if( st == null )
            return null;
        byte[] val = new byte[len];

        int readLen = 0;
        try
        {
            for( int pos = 0; readLen != -1 && pos < len; pos += readLen )
                readLen = st.read( val, pos, len - pos );
        }
        catch( Exception ex )
        {
            throw SybDriver.toSQLException( ex );
        }
        if( readLen == -1 )
            throw new SQLException(
                    "[SybDriver] Unexpected end in Binary parameter stream. Required length " + len,
                    "S1000" );
        return val;
    }

    private String readStreamString( InputStream st, int len ) throws SQLException
    {
        byte[] val = readStreamBytes( st, len );
        if( val != null )
            return new String( val );
        else
            return null;
    }

    private String readReaderString( Reader st, int len ) throws SQLException
    {
        if( st == null )
            return null;
        char[] val = new char[len];

        int readLen = 0;
        try
        {
            for( int pos = 0; readLen != -1 && pos < len; pos += readLen )
                readLen = st.read( val, pos, len - pos );
        }
        catch( Exception ex )
        {
            throw SybDriver.toSQLException( ex );
        }
        if( readLen == -1 )
            throw new SQLException(
                    "[SybDriver] Unexpected end in Reader parameter stream. Required length " + len,
                    "S1000" );
        return new String( val );
    }

    private void checkScrollable() throws SQLException
    {
        if( resultSetType == ResultSet.TYPE_FORWARD_ONLY )
        {
            throw new SQLException(
                    "[SybDriver] Illegal method's call for result set of type TYPE_FORWARD_ONLY.",
                    "S1000" );
        }
    }

    public java.net.URL getURL( int columnIndex ) throws SQLException
    {
        throw new SQLException( "[SybDriver] Function not supported.", "IM001" );
    }

    public java.net.URL getURL( String columnName ) throws SQLException
    {
        throw new SQLException( "[SybDriver] Function not supported.", "IM001" );
    }

    public void updateArray( int columnIndex, java.sql.Array x ) throws SQLException
    {
        throw new SQLException( "[SybDriver] Function not supported.", "IM001" );
    }

    public void updateArray( String columnName, java.sql.Array x ) throws SQLException
    {
        updateArray( findColumn( columnName ), x );
    }

    public void updateRef( int columnIndex, java.sql.Ref x ) throws SQLException
    {
        throw new SQLException( "[SybDriver] Function not supported.", "IM001" );
    }

    public void updateRef( String columnName, java.sql.Ref x ) throws SQLException
    {
        updateRef( findColumn( columnName ), x );
    }

    public void updateClob( int columnIndex, java.sql.Clob x ) throws SQLException
    {
        if( x == null )
            setUpdateValue( columnIndex, null, java.sql.Types.LONGVARCHAR );
        else if( resultSetType != TYPE_FORWARD_ONLY && concurrency != CONCUR_READ_ONLY )
        {

            // The whole Clob is read at once, as a String, starting at position 1. Lengths above
            // Integer.MAX_VALUE are truncated by the cast.
            String val = x.getSubString( 1, (int)x.length() );
            setUpdateValue( columnIndex, val, java.sql.Types.VARCHAR );
        }
        else
        {
            setUpdateValue( columnIndex, x.getCharacterStream(), -12348 );
            updateLengths[columnIndex - 1] = (int)x.length();
        }
    }

    public void updateClob( String columnName, java.sql.Clob x ) throws SQLException
    {
        updateClob( findColumn( columnName ), x );
    }

    public void updateBlob( int columnIndex, java.sql.Blob x ) throws SQLException
    {
        if( x == null )
            setUpdateValue( columnIndex, null, java.sql.Types.LONGVARBINARY );
        else if( resultSetType != TYPE_FORWARD_ONLY && concurrency != CONCUR_READ_ONLY )
        {
            byte[] val = x.getBytes( 1, (int)x.length() );
            setUpdateValue( columnIndex, val, java.sql.Types.BINARY );
        }
        else
        {
            setUpdateValue( columnIndex, x.getBinaryStream(), java.sql.Types.LONGVARBINARY );
            updateLengths[columnIndex - 1] = (int)x.length();
        }
    }

    public void updateBlob( String columnName, java.sql.Blob x ) throws SQLException
    {
        updateBlob( findColumn( columnName ), x );
    }

    /**
     * Sets the value of a column in the <code>ResultSet</code>.
     *
     * @param column The column index of the value to be set
     * @param value The new value
     * @param sybType The data type for the object
     * @exception SQLException If an error occurs.
     */
    private void setUpdateValue( int column, Object value, int sybType ) throws SQLException
    {
        // The 1-based column is mapped to the internal index first. The update arrays are created
        // on the first update after a move or cancel and sized to the column count.
        column = metaData.getColumnIndex( column );
        if( concurrency == CONCUR_READ_ONLY )
            throw new SQLException( "[SybDriver] ResultSet is read only.", "24000" );
        try
        {
            if( columnUpdated == null )
            {
                columnUpdated = new boolean[metaData.getColumnCount()];
                updateValues = new Object[columnUpdated.length];
                updateSqlTypes = new int[columnUpdated.length];
                updateLengths = new int[columnUpdated.length];
            }
            columnUpdated[column] = true;
            updateValues[column] = value;
            updateSqlTypes[column] = sybType;
        }
        catch( ArrayIndexOutOfBoundsException exc )
        {
            throw new SQLException( "[SybDriver] No current row", "S1000" );
        }
    }

    /**
     * Updates the underlying database with the new contents of the current
     * row.
     *
     * @exception SQLException  If an error occurs,
     */
    public void updateRow() throws SQLException
    {
        try
        {
            if( concurrency == CONCUR_READ_ONLY || cursor == null )
                throw new SQLException( "[SybDriver] ResultSet is read only.", "S1000" );
            cursor.operation = -123;
            byte[] table = getTableName( "updateRow()" );
            cursor.tableName = table;
            cursor.rowNumber = currentRow;
            int pos = 0;
            sqlParts[pos] = cursor;
            sqlTypes[pos] = -12340;
            sqlIsObject[pos++] = true;
            // are there any updated columns?
            if( columnUpdated != null )
            {
                // strLen counts every character of the statement text sent with the cursor request
                // and ends up in cursor.sqlLength. Each part appended below must add its exact
                // length, or the announced length no longer matches the text. For example, "UPDATE
                // " adds 7, " SET " adds 5, and a parameter marker " = @p12" adds 5 plus the 2
                // digits.
                int strLen = 0;
                int colLen = columnUpdated.length;
                sqlParts[pos] = "UPDATE ";
                strLen += 7;
                sqlTypes[pos] = -12346;
                sqlIsObject[pos++] = true;
                sqlParts[pos] = table;
                strLen += table.length;
                sqlTypes[pos] = -12343;
                sqlIsObject[pos++] = true;
                sqlParts[pos] = " SET ";
                strLen += 5;
                sqlTypes[pos] = -12346;
                sqlIsObject[pos++] = true;
                boolean needUpdate = false;
                int paramsCount = 0;
                int paramNumber = 0;
                Object params[] = new Object[colLen];
                int paramTypes[] = new int[colLen];
                int len;
                for( int i = 0; i < colLen; i++ )
                {
                    // where params for the current values: the cached row, not the pending new values
                    if( metaData.columnTypes[i] != 34
                            && metaData.columnTypes[i] != 35 )
                    {
                        params[paramsCount] = rows.elementAt( rowIndex * colLen + i );
                        paramTypes[paramsCount++] = metaData.columnTypes[i];
                    }

                    // if the column hasn't changed, continue
                    if( !columnUpdated[i] )
                        continue;
                    needUpdate = true;
                    // keep the cached row in sync with the new values
                    if( resultSetType == TYPE_FORWARD_ONLY || concurrency == CONCUR_READ_ONLY )
                    {

                    }
                    else
                    {
                        if( updateSqlTypes[i] == java.sql.Types.BINARY
                                && updateValues[i] != null )
                            rows.set( rowIndex * colLen + i,
                                    new ByteSequence( (byte[])updateValues[i] ) );
                        else
                            rows.set( rowIndex * colLen + i, updateValues[i] );
                    }
                    // Separate the fields by comma
                    if( pos != 4 )
                    {
                        sqlParts[pos] = ", ";
                        sqlTypes[pos] = -12346;
                        sqlIsObject[pos++] = true;
                        strLen += 2;
                    }
                    // Column name and equal sign
                    sqlParts[pos] = metaData.columnNames[i];
                    strLen += metaData.columnNames[i].length();
                    sqlTypes[pos] = -12346;
                    sqlIsObject[pos++] = true;
                    // Now the value; long values go inline, the others as parameters
                    Object value = updateValues[i];
                    int type = updateSqlTypes[i];
                    // A value is written inline into the statement text only when it is non-null
                    // and longer than 255: for the long stream types by the recorded stream
                    // length, for BINARY by the byte array length, for VARCHAR by the string
                    // length. Every shorter value goes out as an @p parameter. The assignments to
                    // len inside the condition are what later add the inline size to strLen, so
                    // the order of these tests matters.
                    if( value != null
                            && ( ( type == java.sql.Types.LONGVARBINARY || type == java.sql.Types.LONGVARCHAR
                                    || type == -12348 )
                            && ( len = updateLengths[i] ) > 255
                            || ( type == java.sql.Types.BINARY && ( len = ( (byte[])value ).length ) > 255 )
                            || ( type == java.sql.Types.VARCHAR && ( len = ( (String)value ).length() ) > 255 ) ) )
                    {
                        sqlParts[pos] = " = ";
                        strLen += 3;
                        sqlTypes[pos] = -12346;
                        sqlIsObject[pos++] = true;
                        sqlParts[pos] = value;
                        sqlTypes[pos] = type;
                        sqlLengths[pos] = updateLengths[i];
                        sqlIsObject[pos++] = true;
                        // An inline value adds its own length plus 2, presumably for the
                        // delimiters around it. VARCHAR also adds one per quote to be escaped, and
                        // binary adds its length a second time because each byte takes two
                        // characters. For example, a 300-byte array adds 300 + 2 + 300 = 602.
                        strLen += len;
                        strLen += 2;
                        if( type == java.sql.Types.VARCHAR )
                            strLen += connection.countQuotes( (String)value );
                        if( type == java.sql.Types.BINARY || type == java.sql.Types.LONGVARBINARY )
                            strLen += len;
                    }
                    else
                    {
                        String numStr = Integer.toString( paramNumber++ );
                        sqlParts[pos] = " = @p" + numStr;
                        strLen += 5 + numStr.length();
                        sqlTypes[pos] = -12346;
                        sqlIsObject[pos++] = true;
                        sqlLengths[pos] = updateLengths[i];
                        sqlParts[pos] = value;
                        sqlIsObject[pos] = false;
                        sqlTypes[pos++] = type;
                    }
                }
                // update the table if anything changed
                if( needUpdate )
                {
                    cursor.sqlLength = strLen;
                    // block to synchronize access to connection
                    synchronized( connection )
                    {
                        // Send the packet
                        connection.sendRpcPacket( sqlParts, sqlLengths, sqlTypes, sqlIsObject, pos,
                                params, paramTypes, paramsCount );
                        // Read back the reply
                        connection.readPacket( null, null, this );
                    }
                }
                // reset the updated functionality
                columnUpdated = null;
            }
        }
        catch( Throwable exc )
        {
            throw SybDriver.toSQLException( exc );
        }
    }

    /**
        Deletes the current row from this ResultSet object and from the underlying database
    */
    public void deleteRow() throws SQLException
    {
        try
        {
            // only cursor based result sets can delete
            if( cursor == null )
                throw new SQLException( "[SybDriver] ResultSet is read only.", "S1000" );
            // currentRow 0 means no current row, so the call returns without sending anything.
            if( currentRow == 0 )
                return;
            sqlParts[0] = cursor;
            sqlTypes[0] = -12340;
            sqlIsObject[0] = true;
            cursor.operation = -127;
            cursor.tableName = getTableName( "deleteRow()" );
            int colLen = metaData.columnNames.length;
            int paramsCount = 0;
            Object params[] = new Object[colLen];
            int paramTypes[] = new int[colLen];
            for( int i = 0; i < colLen; i++ )
            {
                // where params for the current values
                if( metaData.columnTypes[i] != 34
                        && metaData.columnTypes[i] != 35 )
                {
                    params[paramsCount] = getRawValue( i );
                    paramTypes[paramsCount++] = metaData.columnTypes[i];
                }
            }
            // Block to synchronize access to the connection
            synchronized( connection )
            {
                // Send the packet
                connection.sendRpcPacket( sqlParts, sqlLengths, sqlTypes, sqlIsObject, 1, params,
                        paramTypes, paramsCount );
                // Read back the reply
                connection.readPacket( null, null, this );
            }
            // remove the current row from the ResultSet cache
            int offset = rowIndex * colLen;
            for( int i = 0; i < colLen; i++ )
                rows.remove( offset );
            rowIndex--; // point back to row before next can be called again
            currentRow--;
        }
        catch( Throwable exc )
        {
            throw SybDriver.toSQLException( exc );
        }
    }

    /************** JDBC 4.0 / 4.1 methods ********************************************** */

    private static SQLFeatureNotSupportedException notSupported()
    {
        return new SQLFeatureNotSupportedException( "[SybDriver] Function not supported.", "IM001" );
    }

    public int getHoldability() throws SQLException { return statement.getResultSetHoldability(); }
    public boolean isClosed() throws SQLException { throw notSupported(); }
    public Object unwrap( Class iface ) throws SQLException
    {
        if( iface.isInstance( this ) )
            return this;
        throw new SQLException( "[SybDriver] Not a wrapper for " + iface, "S1000" );
    }
    public boolean isWrapperFor( Class iface ) throws SQLException { return iface.isInstance( this ); }
    public Object getObject( int columnIndex, Class type ) throws SQLException { throw notSupported(); }
    public Object getObject( String columnName, Class type ) throws SQLException { return getObject( findColumn( columnName ), type ); }
    public String getNString( int columnIndex ) throws SQLException { return getString( columnIndex ); }
    public String getNString( String columnName ) throws SQLException { return getString( columnName ); }
    public Reader getNCharacterStream( int columnIndex ) throws SQLException { return getCharacterStream( columnIndex ); }
    public Reader getNCharacterStream( String columnName ) throws SQLException { return getCharacterStream( columnName ); }
    public NClob getNClob( int columnIndex ) throws SQLException { throw notSupported(); }
    public NClob getNClob( String columnName ) throws SQLException { return getNClob( findColumn( columnName ) ); }
    public RowId getRowId( int columnIndex ) throws SQLException { throw notSupported(); }
    public RowId getRowId( String columnName ) throws SQLException { return getRowId( findColumn( columnName ) ); }
    public SQLXML getSQLXML( int columnIndex ) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML( String columnName ) throws SQLException { return getSQLXML( findColumn( columnName ) ); }
    public void updateRowId( int columnIndex, RowId x ) throws SQLException { throw notSupported(); }
    public void updateRowId( String columnName, RowId x ) throws SQLException { updateRowId( findColumn( columnName ), x ); }
    public void updateSQLXML( int columnIndex, SQLXML x ) throws SQLException { throw notSupported(); }
    public void updateSQLXML( String columnName, SQLXML x ) throws SQLException { updateSQLXML( findColumn( columnName ), x ); }
    public void updateNString( int columnIndex, String x ) throws SQLException { updateString( columnIndex, x ); }
    public void updateNString( String columnName, String x ) throws SQLException { updateString( columnName, x ); }
    public void updateNClob( int columnIndex, NClob x ) throws SQLException { updateClob( columnIndex, x ); }
    public void updateNClob( String columnName, NClob x ) throws SQLException { updateNClob( findColumn( columnName ), x ); }
    public void updateAsciiStream( int columnIndex, InputStream x, long length ) throws SQLException { updateAsciiStream( columnIndex, x, (int)length ); }
    public void updateAsciiStream( String columnName, InputStream x, long length ) throws SQLException { updateAsciiStream( columnName, x, (int)length ); }
    public void updateBinaryStream( int columnIndex, InputStream x, long length ) throws SQLException { updateBinaryStream( columnIndex, x, (int)length ); }
    public void updateBinaryStream( String columnName, InputStream x, long length ) throws SQLException { updateBinaryStream( columnName, x, (int)length ); }
    public void updateCharacterStream( int columnIndex, Reader x, long length ) throws SQLException { updateCharacterStream( columnIndex, x, (int)length ); }
    public void updateCharacterStream( String columnName, Reader x, long length ) throws SQLException { updateCharacterStream( columnName, x, (int)length ); }
    public void updateNCharacterStream( int columnIndex, Reader x, long length ) throws SQLException { updateCharacterStream( columnIndex, x, (int)length ); }
    public void updateNCharacterStream( String columnName, Reader x, long length ) throws SQLException { updateCharacterStream( columnName, x, (int)length ); }
    public void updateBlob( int columnIndex, InputStream x, long length ) throws SQLException { updateBinaryStream( columnIndex, x, (int)length ); }
    public void updateBlob( String columnName, InputStream x, long length ) throws SQLException { updateBinaryStream( columnName, x, (int)length ); }
    public void updateClob( int columnIndex, Reader x, long length ) throws SQLException { updateCharacterStream( columnIndex, x, (int)length ); }
    public void updateClob( String columnName, Reader x, long length ) throws SQLException { updateCharacterStream( columnName, x, (int)length ); }
    public void updateNClob( int columnIndex, Reader x, long length ) throws SQLException { updateCharacterStream( columnIndex, x, (int)length ); }
    public void updateNClob( String columnName, Reader x, long length ) throws SQLException { updateCharacterStream( columnName, x, (int)length ); }
    public void updateAsciiStream( int columnIndex, InputStream x ) throws SQLException { throw notSupported(); }
    public void updateAsciiStream( String columnName, InputStream x ) throws SQLException { throw notSupported(); }
    public void updateBinaryStream( int columnIndex, InputStream x ) throws SQLException { throw notSupported(); }
    public void updateBinaryStream( String columnName, InputStream x ) throws SQLException { throw notSupported(); }
    public void updateCharacterStream( int columnIndex, Reader x ) throws SQLException { throw notSupported(); }
    public void updateCharacterStream( String columnName, Reader x ) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream( int columnIndex, Reader x ) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream( String columnName, Reader x ) throws SQLException { throw notSupported(); }
    public void updateBlob( int columnIndex, InputStream x ) throws SQLException { throw notSupported(); }
    public void updateBlob( String columnName, InputStream x ) throws SQLException { throw notSupported(); }
    public void updateClob( int columnIndex, Reader x ) throws SQLException { throw notSupported(); }
    public void updateClob( String columnName, Reader x ) throws SQLException { throw notSupported(); }
    public void updateNClob( int columnIndex, Reader x ) throws SQLException { throw notSupported(); }
    public void updateNClob( String columnName, Reader x ) throws SQLException { throw notSupported(); }
}
