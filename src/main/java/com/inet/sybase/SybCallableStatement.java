/*
 * Implements JDBC CallableStatement on top of SybStatement2, where parameter index n maps to slot
 * 2n-1 of the shared per-slot arrays. registerOutParameter records the type, length and output
 * flag for that slot. The getters read the slot's raw byte buffer from rawOutputs together with
 * its TDS type and scale: integer and floating types are decoded directly from little-endian
 * bytes, and other types go through connection.decodeValue and are then converted. A slot must be
 * registered before it can be read, and every getter updates lastWasNull, which wasNull reports.
 * Named setters and getters resolve a name to its index through findParamIndex, whose lazily built
 * hash cache setParamString clears.
 */
package com.inet.sybase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class SybCallableStatement extends SybStatement2 implements CallableStatement {
	/**
	 * Each output array is sized like paramValues, so a slot position computed as index*2-1
	 * addresses the matching entry in every per-slot array.
	 */
	SybCallableStatement(SybConnection connection, String sql) throws java.sql.SQLException {
		super(connection,sql);
		rawOutputs=new Object[paramValues.length];
		outputScales=new int[paramValues.length];
		outputTdsTypes=new int[paramValues.length];
	}
	
	SybCallableStatement(SybConnection connection, String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
		super(connection, sql,resultSetType,resultSetConcurrency);
		rawOutputs=new Object[paramValues.length];
		outputScales=new int[paramValues.length];
		outputTdsTypes=new int[paramValues.length];
	}
	
	public void registerOutParameter(int index, int sqlType)  throws java.sql.SQLException{
		// Without an explicit scale, 4 is stored as the length.
		setOutParameter(index,4,sqlType);
	}

	/**
	 * The scale is passed on as the slot length, and setOutParameter stores it only when no input
	 * value is bound; for example, registerOutParameter(2, DECIMAL, 3) on an unbound slot 3
	 * records length 3.
	 */
	public void registerOutParameter(int index, int sqlType, int scale)  throws java.sql.SQLException{
		setOutParameter(index,scale,sqlType);
	}

	/**
	 * typeName is not used, so this behaves like the two-argument form.
	 */
	public void registerOutParameter(int index, int sqlType, String typeName)   throws java.sql.SQLException{
		setOutParameter(index,4,sqlType);
	}
	
	/**
	 * Records that the slot is an output, keeps an existing length when a value is already
	 * bound, and fills in the SQL type only when the slot has none yet.
	 */
	private void setOutParameter(int index, int length, int sqlType) throws java.sql.SQLException{
		int pos=index*2-1;//outputs sit at the odd indices of the array
		// For example, index 1 maps to slot 1 and index 3 to slot 5; with six slots, index 4 gives
		// slot 7 and is rejected, and so is index 0, which gives slot -1.
		if (pos>=paramValues.length || pos<0) {
			throw new java.sql.SQLException("[SybDriver] Parameter index out of range:" + index,"S1093");
		}
		// When the statement has a return status, slot 1 holds it, and its type is forced to
		// -12342 regardless of the requested sqlType.
		if (pos==1 && hasReturnStatus) sqlType=-12342;
		// A bound input value keeps its earlier length; only unbound slots take the new one.
		if (paramValues[pos]==null) paramLengths[pos]=length;
		// Only an unset slot (-12345 or NULL) takes the requested type, and a type set earlier
		// wins; for example, a slot already typed INTEGER stays INTEGER when VARCHAR is
		// registered. The only exception is that TIMESTAMP may be replaced by DATE or TIME.
		switch(sqlTypes[pos]) {
		case -12345: 
		case Types.NULL: sqlTypes[pos]=sqlType; break;
		case Types.TIMESTAMP: // TIMESTAMP may be narrowed to DATE or TIME
			if (sqlType==Types.DATE || sqlType ==Types.TIME ) {
				sqlTypes[pos]=sqlType;
				break;
			}
			break;
		}
		// Marks the slot as registered; checkOutputIndex and getBytes reject reads from any slot
		// without this flag.
		outputSet[pos]=true;
	}

	/**
	 * Reports the null flag left by the most recent getter on this statement, whichever parameter
	 * that getter read.
	 */
	public boolean wasNull() throws SQLException{
		return lastWasNull;
	}


	/**
	 * A decoded Timestamp is returned directly; any other value goes through
	 * connection.parseDateTime, must come back as a java.util.Date, and has its milliseconds
	 * copied.
	 */
	public Timestamp getTimestamp(int index) throws SQLException {
		Object raw= getRawValue(index);
		if (raw==null) return null;
		if (raw instanceof Timestamp) return (Timestamp) raw;
		raw = connection.parseDateTime(raw);
		
		return new java.sql.Timestamp(((Date)raw).getTime());
	}

	public Time getTime(int index) throws SQLException {
		Object raw= getRawValue(index);
		if (raw==null) return null;
		raw = connection.parseDateTime(raw);
		// The deprecated constructor keeps only hours, minutes and seconds, so the date part
		// becomes January 1, 1970 and milliseconds are dropped.
		return new java.sql.Time(((Date)raw).getHours(),((Date)raw).getMinutes(),((Date)raw).getSeconds());
	}

	public String getString(int index) throws SQLException {
		Object raw= getRawValue(index);
		if (raw==null) return null;
		if (raw instanceof String) return (String)raw;
		// Booleans map to "1" or "0" rather than "true" or "false".
		if (raw instanceof Boolean) return (Boolean)raw?"1":"0";
		if (raw instanceof byte[]) return SybStatement.bytesToString((byte[]) raw);
		return raw.toString();			
	}

	public short getShort(int index) throws java.sql.SQLException {
		// The narrowing cast keeps the low 16 bits, so 70000 becomes 4464 with no overflow error.
		return (short)getLong(index);
	}
	
	/**
	 * Unlike setOutParameter, this also rejects slots never registered as outputs, with SQLState
	 * S1093. It returns the slot position for direct use in the per-slot arrays.
	 */
	private int checkOutputIndex(int index) throws SQLException {
		int pos=index*2-1;
		if (pos<1 || pos>=paramValues.length || !outputSet[pos]) throw new SQLException("[SybDriver] Output parameter index out of range: "+index,"S1093");
		return pos;
	}
	
	private Object getRawValue(int index) throws SQLException {
		int pos=checkOutputIndex(index);
		// Decoding always uses the stored TDS type and scale of the slot's raw buffer, and the
		// null flag follows whatever the decoder returns.
		Object ret=connection.decodeValue((byte[])rawOutputs[pos], outputTdsTypes[pos], outputScales[pos],0);
		this.lastWasNull=ret==null;
		return ret;
	}

	public Object getObject(int index)  throws java.sql.SQLException{
		// The switch uses the SQL type stored by registration or an input setter, not the TDS
		// type. Types not listed, such as INTEGER or VARCHAR, return the object decoded by
		// getRawValue as it is.
		switch(sqlTypes[checkOutputIndex(index)]){
		case Types.BIGINT:
			long l=getLong(index);
			// getLong returns 0 for SQL NULL, so lastWasNull decides between null and a boxed
			// value; REAL and DOUBLE below follow the same rule.
			return lastWasNull?null:new Long(l);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return getBigDecimal(index);
		case Types.REAL:
			float f=getFloat(index);
			return lastWasNull?null:new Float(f);
		case Types.FLOAT:
		case Types.DOUBLE:
			double d=getDouble(index);
			return lastWasNull?null:new Double(d);
		case Types.DATE:
			return getDate(index);
		case Types.TIME:
			return getTime(index);
		}
		return getRawValue(index);
		
	}

	public long getLong(int index) throws SQLException {
		byte[] data = getBytes(index);
		// An empty buffer counts as NULL too, overriding the flag getBytes has just set.
		lastWasNull=data==null || data.length==0;
		if (lastWasNull) return 0;

		// The switch reads the value held in outputTdsTypes for this slot; each case group picks a
		// decoding path.
		switch (outputTdsTypes[checkOutputIndex(index)]) {
		case 38:
		case 48:
		case 50:
		case 52:
		case 56:
		case 104: // integer and bit types
			// A one-byte value is read unsigned, so 0xFF gives 255. Wider values are
			// little-endian, so bytes 2C 01 give 300.
			if (data.length==1) return data[0]&0xFF;
			return SybConnection.readLittleEndianLong(data,0,data.length);
		case 59:
		case 62:
		case 109: // floating point types
			// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
			return (long) getDouble(index);
		default: {
				java.lang.Object ret = getRawValue(index);
				if (ret instanceof Number) return ((Number)ret).longValue();
				// Non-numeric text raises NumberFormatException here, and getBoolean relies on
				// that to fall back to parsing the text.
				return Long.parseLong(ret.toString());

			}
		}
	}

	public int getInt(int index)  throws SQLException{
		// The cast keeps the low 32 bits, so values beyond int range wrap rather than fail.
		return (int)getLong(index);
	}

	public float getFloat(int index)  throws java.sql.SQLException{
		// Narrowed from double, so precision beyond float is lost.
		return (float) getDouble(index);
	}

    public double getDouble(int index) throws SQLException {
		byte[] data= getBytes(index);
		// The NULL rule matches getLong: a missing or empty buffer yields 0 and sets lastWasNull.
		lastWasNull=data==null || data.length==0;
		if (lastWasNull) return 0;
		long bits;
		
		switch (outputTdsTypes[checkOutputIndex(index)]) {
		case 38:
		case 48:
		case 50:
		case 52:
		case 56:
		case 104: // integer and bit types
			// Integer types are converted from their little-endian value to double.
			return SybConnection.readLittleEndianLong(data,0,data.length);
		
		case 59:
		case 62:
		case 109: // floating point types, width given by the data length
			bits=SybConnection.readLittleEndianLong(data, 0, data.length);
			// The length decides the format. Eight bytes are double bits; four bytes are float
			// bits, so 00 00 80 3F gives 1.0. Any other length fails with S1000.
			switch (data.length) {
			case 8: return Double.longBitsToDouble(bits);
			case 4: return Float.intBitsToFloat((int)bits);
			}
			throw new SQLException("[SybDriver] Unknown float data type. length:"+data.length,"S1000");
		}
			
		// Other TDS types are decoded by getRawValue; a Number is widened, and anything else is
		// parsed from its text.
		java.lang.Object ret = getRawValue(index);
		if (ret instanceof Number) {
			return ((Number)ret).doubleValue();
		}
		return Double.valueOf(ret.toString()).doubleValue();
	}

	public java.sql.Date getDate(int index)  throws java.sql.SQLException{
		Object raw= getRawValue(index);
		if (raw==null) return null;
		raw = connection.parseDateTime(raw);
		// getYear and getMonth return year minus 1900 and a zero-based month, the same form the
		// deprecated java.sql.Date constructor expects, so they pass through unchanged. The time
		// of day is dropped.
		return new java.sql.Date(((Date)raw).getYear(),((Date)raw).getMonth(),((Date)raw).getDate());
	}

	public byte[] getBytes(int index) throws java.sql.SQLException {
		// The same range and registration check as in checkOutputIndex.
		if (index*2-1<1 || index*2-1>=rawOutputs.length || !outputSet[index*2-1]) throw new SQLException("[SybDriver] Output parameter index out of range: "+index,"S1093");
		Object data=rawOutputs[index*2-1];
		this.lastWasNull=data==null;
	    // Returns the stored buffer as it is, without the per-slot TDS type and scale that
	    // getRawValue applies.
	    return (byte[])data;
	}

	public byte getByte(int index) throws SQLException {
		return (byte)getLong(index);
	}

	public boolean getBoolean(int index) throws java.sql.SQLException {
		try {
			// Any nonzero number is true. A NumberFormatException from getLong's text path
			// triggers the text fallback below.
			return getLong(index)!=0;
		} catch (java.lang.NumberFormatException e) {
			java.lang.Object ret = getRawValue(index);
			// Non-empty text is true only when it starts with t or T, so "True" gives true while
			// "yes" gives false. Empty text or a non-string value falls through to the rethrow.
			if (ret instanceof String && ((String)ret).length()>0) return((String)ret).toLowerCase().charAt(0)=='t';
			throw SybDriver.toSQLException(e);
		}
	}

	public Ref getRef(int i) throws SQLException{
		throw new SQLException("[SybDriver] Function not supported","IM001");
	}
	public Blob getBlob(int i) throws java.sql.SQLException {
		return getLob( i,false);
	}

	public Clob getClob(int i) throws java.sql.SQLException {
		return getLob(i,true);
	}

	/**
	 * The LOB is built from the raw buffer with the slot's registered SQL type; a NULL output
	 * gives null rather than an empty LOB.
	 */
	private LobValue getLob(int i,boolean isClob) throws SQLException {
		byte[] data = getBytes(i);
		if (data==null) return null;
		int type=sqlTypes[i*2-1];
		return SybFactory.instance.createLob(data, connection, isClob, type); 
	}

	public Array getArray(int i)  throws java.sql.SQLException{
		throw new SQLException("[SybDriver] Function not supported.","IM001");
	}

	public BigDecimal getBigDecimal(int index,int numDecimals)  throws SQLException{
		BigDecimal bd=getBigDecimal(index);
		// Rounding happens only when the scale differs. With HALF_EVEN, 2.345 at two decimals
		// becomes 2.34 and 2.355 becomes 2.36.
		if (bd==null || bd.scale()==numDecimals) return bd;
		return bd.setScale(numDecimals,BigDecimal.ROUND_HALF_EVEN);
	}

	public BigDecimal getBigDecimal(int index) throws java.sql.SQLException {
		Number n=(Number)getRawValue(index);
		if (n==null) return null;
		if (n instanceof BigDecimal) return (BigDecimal) n;
		// Going through toString keeps the printed decimal form, so a Double 0.1 becomes 0.1
		// rather than its binary expansion.
		return new BigDecimal(n.toString());
		
	}
	
	public Object getObject(int index, Map map) throws SQLException {
		// The type map is ignored.
		return getObject(index);
	}

	

	public java.sql.Date getDate(int i, java.util.Calendar cal) throws java.sql.SQLException {
		java.sql.Date ret=getDate(i);
		if (ret==null) return null;
		// Shifts the milliseconds by the offset SybConnection.timezoneOffset computes for this
		// value and calendar, on the object getDate has just created.
		ret.setTime(ret.getTime()+SybConnection.timezoneOffset(ret, cal));
		return ret;
	}

	public Time getTime(int i, java.util.Calendar cal) throws java.sql.SQLException {
		Time ret=getTime(i);
		if (ret==null) return null;
		ret.setTime(ret.getTime()+SybConnection.timezoneOffset(ret, cal));
		return ret;
	}

	public Timestamp getTimestamp(int i, java.util.Calendar cal) throws java.sql.SQLException {
		Timestamp ret=getTimestamp(i);
		if (ret==null) return null;
		// The shift matches the one in getDate. When the decoded value was already a Timestamp,
		// that decoded instance is the one adjusted.
		ret.setTime(ret.getTime()+SybConnection.timezoneOffset(ret, cal));
		return ret;
	}
	
	
	public void setParamString(int index, String value) throws SQLException {
		// The same odd-slot mapping applies to parameter names; the name is stored already
		// encoded, as the procedure call sends it, and as the named setters and getters find it.
		int pos=index*2-1;
		if (pos>=paramValues.length || pos<0) {
			throw new java.sql.SQLException("[SybDriver] Parameter index out of range: " + index,"S1093");
		}
		rpcNames[pos]=connection.encodeString(value);
		paramNames[pos]=value;
		// Clearing the cache makes the next findParamIndex rebuild the hashes, so the new name can
		// be found.
		paramNameHashes=null;
	}

	public URL getURL(int index) throws java.sql.SQLException {
		throw new java.sql.SQLException("[SybDriver] Function not supported.", "IM001");
	}

	public void setNull(int parameterIndex, int sqlType, String typeName)  throws java.sql.SQLException{
		// typeName is ignored.
		setNull(parameterIndex, sqlType);
	}
	
	/**
	 * Each named setter and getter below resolves the name through findParamIndex and then
	 * delegates to its indexed form, so an unknown name fails before any value is touched.
	 */
	public void setAsciiStream(String name, InputStream inStream, int numberOfBytes)  throws java.sql.SQLException{
		setAsciiStream(findParamIndex(name),inStream,numberOfBytes);
	}

	public void setBigDecimal(String name, BigDecimal bd)  throws java.sql.SQLException{
		setBigDecimal(findParamIndex(name), bd);
	}
	
	public void setBinaryStream(String name, InputStream inStream, int numberOfBytes)  throws java.sql.SQLException{
		setBinaryStream(findParamIndex(name), inStream, numberOfBytes);
	}

	public void setBoolean(String name, boolean boo)  throws java.sql.SQLException{
		setBoolean(findParamIndex(name), boo);
	}

	public void setByte(String name, byte b)  throws java.sql.SQLException{
		setByte(findParamIndex(name), b);
	}

	public void setBytes(String name, byte[] bytes)  throws java.sql.SQLException{
		setBytes(findParamIndex(name), bytes);
	}

	public void setCharacterStream(String name, Reader reader,int numberOfBytes)  throws java.sql.SQLException{
		setCharacterStream(findParamIndex(name), reader,numberOfBytes);
	}

	public void setDate(String name,java.sql.Date date)  throws java.sql.SQLException{
		setDate(findParamIndex(name), date);
	}

	public void setDate(String name, java.sql.Date d, Calendar cal)  throws java.sql.SQLException{
		setDate(findParamIndex(name), d, cal);
	}

	public void setDouble(String name, double d)  throws java.sql.SQLException{
		setDouble(findParamIndex(name), d);
	}

	public void setFloat(String name, float f)  throws java.sql.SQLException{
		setFloat(findParamIndex(name), f);
	}

	public void setInt(String name, int n)  throws java.sql.SQLException{
		setInt(findParamIndex(name), n);
	}

	public void setLong(String name, long l)  throws java.sql.SQLException{
		setLong(findParamIndex(name), l);
	}

	public void setNull(String name, int sqlType)  throws java.sql.SQLException{
		setNull(findParamIndex(name), sqlType);
	}

	public void setNull(String name, int sqlType, String typeName)  throws java.sql.SQLException{
		setNull(findParamIndex(name), sqlType);
	}

	public void setObject(String name, Object value)  throws java.sql.SQLException{
		setObject(findParamIndex(name), value);
	}
	
	public void setObject(String name, Object o, int sqlType)  throws java.sql.SQLException{
		setObject(findParamIndex(name), o, sqlType);
	}

	public void setObject(String name, Object o, int sqlType, int scale)  throws java.sql.SQLException{
		setObject(findParamIndex(name), o, sqlType,scale);
	}

	public void setShort(String name, short n)  throws java.sql.SQLException{
		setShort(findParamIndex(name), n);
	}

	public void setString(String name, String str)  throws java.sql.SQLException{
		setString(findParamIndex(name), str);
	}

	public void setTime(String name, Time time)  throws java.sql.SQLException{
		setTime(findParamIndex(name), time);
	}

	public void setTime(String name, Time time, Calendar cal)  throws java.sql.SQLException{
		setTime(findParamIndex(name), time, cal);
	}
	
	public void setTimestamp(String name, Timestamp ts)  throws java.sql.SQLException{
		setTimestamp(findParamIndex(name), ts);
	}

	public void setTimestamp(String name, Timestamp ts, Calendar cal)  throws java.sql.SQLException{
		setTimestamp(findParamIndex(name), ts, cal);
	}

	public void setURL(String name, URL url)  throws java.sql.SQLException{
		setURL(findParamIndex(name), url);
	}

	public Array getArray(String name)  throws java.sql.SQLException{
		return getArray(findParamIndex(name));
	}

	public BigDecimal getBigDecimal(String name) throws java.sql.SQLException{
		return getBigDecimal(findParamIndex(name));
	}

	public Blob getBlob(String name)  throws java.sql.SQLException{
		return getBlob(findParamIndex(name));
	}

	public boolean getBoolean(String name)  throws java.sql.SQLException{
		return getBoolean(findParamIndex(name));
	}

	public byte getByte(String name)  throws java.sql.SQLException{
		return getByte(findParamIndex(name));
	}

	public byte[] getBytes(String name)  throws java.sql.SQLException{
		return getBytes(findParamIndex(name));
	}

	public Clob getClob(String name)  throws java.sql.SQLException{
		return getClob(findParamIndex(name));
	}
	public java.sql.Date getDate(String name)  throws java.sql.SQLException{
		return getDate(findParamIndex(name));
	}

	public java.sql.Date getDate(String name, Calendar cal)  throws java.sql.SQLException{
		return getDate(findParamIndex(name), cal);
	}

	public double getDouble(String name)  throws java.sql.SQLException{
		return getDouble(findParamIndex(name));
	}

	public float getFloat(String name)  throws java.sql.SQLException{
		return getFloat(findParamIndex(name));
	}
	
	public int getInt(String name)  throws java.sql.SQLException{
		return getInt(findParamIndex(name));
	}

	public long getLong(String name)  throws java.sql.SQLException{
		return getLong(findParamIndex(name));
	}

	public Object getObject(String name)  throws java.sql.SQLException{
		return getObject(findParamIndex(name));
	}

	public Object getObject(String name, Map map)   throws java.sql.SQLException{
		return getObject(findParamIndex(name), map);
	}

	public Ref getRef(String name) throws java.sql.SQLException {
		return getRef(findParamIndex(name));
	}

	public short getShort(String name)  throws java.sql.SQLException{
		return getShort(findParamIndex(name));
	}

	public String getString(String name)  throws java.sql.SQLException{
		return getString(findParamIndex(name));
	}

	public Time getTime(String name)  throws java.sql.SQLException{
		return getTime(findParamIndex(name));
	}

	public Time getTime(String name, Calendar cal)   throws java.sql.SQLException{
		return getTime(findParamIndex(name), cal);
	}

	public Timestamp getTimestamp(String name)  throws java.sql.SQLException{
		return getTimestamp(findParamIndex(name));
	}

	public Timestamp getTimestamp(String name, Calendar cal)  throws java.sql.SQLException{
		return getTimestamp(findParamIndex(name), cal);
	}

	public URL getURL(String name) throws java.sql.SQLException {
		return getURL(findParamIndex(name));
	}

	public void registerOutParameter(String name, int sqlType) throws java.sql.SQLException {
		registerOutParameter(findParamIndex(name), sqlType);
	}

	public void registerOutParameter(String name, int sqlType, int scale) throws java.sql.SQLException {
		registerOutParameter(findParamIndex(name), sqlType,scale);
	}

	public void registerOutParameter(String name, int sqlType, String typeName) throws java.sql.SQLException {
		registerOutParameter(findParamIndex(name), sqlType,typeName);
	}
	/**
	 * Cached lowercase name hashes, one per slot, built lazily and cleared by setParamString.
	 */
	private int[] paramNameHashes;
	/**
	 * Names are matched case-insensitively. Hashes are built on the first lookup after a name is
	 * set, and only for slots that have an encoded name in rpcNames; other slots keep hash 0.
	 */
	private int findParamIndex(String name) throws java.sql.SQLException {
		// toLowerCase uses the default locale, both for this key and for the cached names.
		String lowerName=name.toLowerCase();
		int hash=lowerName.hashCode();
		if (paramNameHashes==null) {
			paramNameHashes=new int[rpcNames.length];
			for (int i=0;i<paramNames.length;i++) {
				if (rpcNames[i]!=null) paramNameHashes[i]=paramNames[i].toLowerCase().hashCode();
			}
		}
		// Hashes filter the candidates and equalsIgnoreCase confirms them. With duplicate names
		// the lowest slot wins, and slot 5 maps back to index (5+1)/2 = 3.
		for (int i=0;i<paramNames.length;i++) {
			if (hash==paramNameHashes[i]) {
				if (lowerName.equalsIgnoreCase(paramNames[i])) return (i+1)/2;
			}
		}
		// No SQLState is set, and the message shows the lowercased name.
		throw new java.sql.SQLException("[SybDriver] Parameter '"+lowerName+"' not found.");
	}
	
	/**
	 * Shared by all getters; each one overwrites it, and wasNull reports it.
	 */
	boolean lastWasNull=false;

	// JDBC 4.0 / 4.1 methods
	private static SQLFeatureNotSupportedException notSupported() {
		// Each call builds a new exception carrying SQLState IM001.
		return new SQLFeatureNotSupportedException("[SybDriver] Function not supported.","IM001");
	}
	public String getNString(int index) throws SQLException { return getString(index); }
	public String getNString(String name) throws SQLException { return getString(findParamIndex(name)); }
	public Reader getCharacterStream(int index) throws SQLException {
		// The whole string is read first, so a NULL output yields null rather than an empty
		// reader.
		String str=getString(index);
		return str==null?null:new java.io.StringReader(str);
	}
	public Reader getCharacterStream(String name) throws SQLException { return getCharacterStream(findParamIndex(name)); }
	/**
	 * The national-character variants share the plain string path with no separate conversion.
	 */
	public Reader getNCharacterStream(int index) throws SQLException { return getCharacterStream(index); }
	public Reader getNCharacterStream(String name) throws SQLException { return getCharacterStream(findParamIndex(name)); }
	public NClob getNClob(int index) throws SQLException { throw notSupported(); }
	public NClob getNClob(String name) throws SQLException { return getNClob(findParamIndex(name)); }
	public RowId getRowId(int index) throws SQLException { throw notSupported(); }
	public RowId getRowId(String name) throws SQLException { return getRowId(findParamIndex(name)); }
	public SQLXML getSQLXML(int index) throws SQLException { throw notSupported(); }
	public SQLXML getSQLXML(String name) throws SQLException { return getSQLXML(findParamIndex(name)); }
	/**
	 * Typed getObject is not supported, so its named form also fails once the name is resolved.
	 */
	public Object getObject(int index, Class type) throws SQLException { throw notSupported(); }
	public Object getObject(String name, Class type) throws SQLException { return getObject(findParamIndex(name), type); }
	/**
	 * The named JDBC 4 setters delegate to the indexed setters inherited from the superclass.
	 */
	public void setRowId(String name, RowId x) throws SQLException { setRowId(findParamIndex(name), x); }
	public void setSQLXML(String name, SQLXML x) throws SQLException { setSQLXML(findParamIndex(name), x); }
	public void setNString(String name, String x) throws SQLException { setNString(findParamIndex(name), x); }
	public void setBlob(String name, Blob x) throws SQLException { setBlob(findParamIndex(name), x); }
	public void setClob(String name, Clob x) throws SQLException { setClob(findParamIndex(name), x); }
	public void setNClob(String name, NClob x) throws SQLException { setNClob(findParamIndex(name), x); }
	public void setAsciiStream(String name, InputStream x, long length) throws SQLException { setAsciiStream(findParamIndex(name), x, length); }
	public void setBinaryStream(String name, InputStream x, long length) throws SQLException { setBinaryStream(findParamIndex(name), x, length); }
	public void setCharacterStream(String name, Reader x, long length) throws SQLException { setCharacterStream(findParamIndex(name), x, length); }
	public void setNCharacterStream(String name, Reader x, long length) throws SQLException { setNCharacterStream(findParamIndex(name), x, length); }
	public void setBlob(String name, InputStream x, long length) throws SQLException { setBlob(findParamIndex(name), x, length); }
	public void setClob(String name, Reader x, long length) throws SQLException { setClob(findParamIndex(name), x, length); }
	public void setNClob(String name, Reader x, long length) throws SQLException { setNClob(findParamIndex(name), x, length); }
	public void setAsciiStream(String name, InputStream x) throws SQLException { setAsciiStream(findParamIndex(name), x); }
	public void setBinaryStream(String name, InputStream x) throws SQLException { setBinaryStream(findParamIndex(name), x); }
	public void setCharacterStream(String name, Reader x) throws SQLException { setCharacterStream(findParamIndex(name), x); }
	public void setNCharacterStream(String name, Reader x) throws SQLException { setNCharacterStream(findParamIndex(name), x); }
	public void setBlob(String name, InputStream x) throws SQLException { setBlob(findParamIndex(name), x); }
	public void setClob(String name, Reader x) throws SQLException { setClob(findParamIndex(name), x); }
	public void setNClob(String name, Reader x) throws SQLException { setNClob(findParamIndex(name), x); }
}
