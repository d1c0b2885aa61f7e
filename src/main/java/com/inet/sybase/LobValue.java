package com.inet.sybase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;

/**
 * A Blob and Clob over the bytes of a value read from the server. Text is decoded and encoded
 * like the connection does it (its charset converter).
 */
class LobValue implements Blob, Clob {

    /**
     * Replaced by a new array on every change, and set to null by free.
     */
    private byte[] data;

    private final SybConnection connection;

    private final boolean isClob;

    /**
     * @param data the bytes of the value
     * @param connection the connection whose charset converts the text
     * @param isClob true if lengths and positions count characters, false if they count bytes
     * @param type the SQL type of the value
     */
    LobValue( byte[] data, SybConnection connection, boolean isClob, int type ) {
        this.data = data;
        this.connection = connection;
        this.isClob = isClob;
    }

    /**
     * Every access goes through here, so use after free throws S1000.
     */
    private byte[] data() throws java.sql.SQLException {
        if( data == null ) {
            throw new java.sql.SQLException( "[SybDriver] The LOB was freed.", "S1000" );
        }
        return data;
    }

    /**
     * Decodes the whole value on each call. Clob lengths and positions count characters of this
     * text, which may differ from the byte count.
     */
    private String text() throws java.sql.SQLException {
        return connection.decodeString( data(), 0, data.length );
    }

    /**
     * Checks a 1-based position; it may point at most one past the end.
     */
    private static int index( long pos, int length ) throws java.sql.SQLException {
        // One past the end is allowed so that a write can append: for 10 bytes, positions 1 to 11
        // pass.
        if( pos < 1 || pos > length + 1 ) {
            throw new java.sql.SQLException( "[SybDriver] Invalid position: " + pos, "S1009" );
        }
        return (int)pos - 1;
    }

    public long length() throws java.sql.SQLException {
        return isClob ? text().length() : data().length;
    }

    public byte[] getBytes( long pos, int length ) throws java.sql.SQLException {
        int start = index( pos, data().length );
        // Clipped to the bytes left: 10 bytes, pos 8, length 5 gives 3 bytes. A negative length
        // gives none.
        byte[] result = new byte[Math.max( 0, Math.min( length, data.length - start ) )];
        System.arraycopy( data, start, result, 0, result.length );
        return result;
    }

    public String getSubString( long pos, int length ) throws java.sql.SQLException {
        String text = text();
        int start = index( pos, text.length() );
        return text.substring( start, start + Math.max( 0, Math.min( length, text.length() - start ) ) );
    }

    public InputStream getBinaryStream() throws java.sql.SQLException {
        // The stream reads the current array. Writes build a new array, so an open stream keeps
        // the old content.
        return new ByteArrayInputStream( data() );
    }

    public InputStream getBinaryStream( long pos, long length ) throws java.sql.SQLException {
        return new ByteArrayInputStream( getBytes( pos, (int)length ) );
    }

    /**
     * The bytes as stored, without charset conversion.
     */
    public InputStream getAsciiStream() throws java.sql.SQLException {
        return new ByteArrayInputStream( data() );
    }

    public Reader getCharacterStream() throws java.sql.SQLException {
        return new StringReader( text() );
    }

    public Reader getCharacterStream( long pos, long length ) throws java.sql.SQLException {
        return new StringReader( getSubString( pos, (int)length ) );
    }

    public long position( byte[] pattern, long start ) throws java.sql.SQLException {
        int from = index( start, data().length );
        // Returns the 1-based position. An empty pattern matches at start itself.
        search: for( int i = from; i <= data.length - pattern.length; i++ ) {
            for( int j = 0; j < pattern.length; j++ ) {
                if( data[i + j] != pattern[j] ) {
                    continue search;
                }
            }
            return i + 1;
        }
        return -1;
    }

    public long position( Blob pattern, long start ) throws java.sql.SQLException {
        return position( pattern.getBytes( 1, (int)pattern.length() ), start );
    }

    public long position( String searchstr, long start ) throws java.sql.SQLException {
        String text = text();
        int found = text.indexOf( searchstr, index( start, text.length() ) );
        return found < 0 ? -1 : found + 1;
    }

    public long position( Clob searchstr, long start ) throws java.sql.SQLException {
        return position( searchstr.getSubString( 1, (int)searchstr.length() ), start );
    }

    public int setBytes( long pos, byte[] bytes ) throws java.sql.SQLException {
        return setBytes( pos, bytes, 0, bytes.length );
    }

    public int setBytes( long pos, byte[] bytes, int offset, int len ) throws java.sql.SQLException {
        int start = index( pos, data().length );
        // Grows when the write runs past the end and never shrinks: 10 bytes, pos 9, 4 bytes gives
        // 12.
        byte[] result = new byte[Math.max( data.length, start + len )];
        System.arraycopy( data, 0, result, 0, data.length );
        System.arraycopy( bytes, offset, result, start, len );
        data = result;
        return len;
    }

    public int setString( long pos, String str ) throws java.sql.SQLException {
        String text = text();
        int start = index( pos, text.length() );
        int end = start + str.length();
        // Overwrites str.length() characters and keeps the rest: "abcdef", pos 3, "XY" gives
        // "abXYef". The whole text is encoded again.
        data = connection.encodeString( text.substring( 0, start ) + str + ( end < text.length() ? text.substring( end ) : "" ) );
        return str.length();
    }

    public int setString( long pos, String str, int offset, int len ) throws java.sql.SQLException {
        return setString( pos, str.substring( offset, offset + len ) );
    }

    public OutputStream setBinaryStream( long pos ) throws java.sql.SQLException {
        // The position is checked now, so a bad one fails here rather than at the first write.
        index( pos, data().length );
        return new LobOutputStream( pos, false );
    }

    public OutputStream setAsciiStream( long pos ) throws java.sql.SQLException {
        index( pos, text().length() );
        return new LobOutputStream( pos, true );
    }

    public Writer setCharacterStream( final long pos ) throws java.sql.SQLException {
        index( pos, text().length() );
        return new Writer() {

            // Advances by the characters written, so consecutive writes follow each other.
            private long next = pos;

            public void write( char[] cbuf, int off, int len ) throws IOException {
                try {
                    next += setString( next, new String( cbuf, off, len ) );
                } catch( java.sql.SQLException e ) {
                    // Writer allows only IOException, so the SQLException travels as its cause.
                    throw new IOException( e );
                }
            }

            public void flush() {
                // every write goes into the value at once
            }

            public void close() {
                // nothing to release
            }
        };
    }

    public void truncate( long len ) throws java.sql.SQLException {
        // len counts characters for a Clob and bytes for a Blob, as length() does.
        if( len < 0 || len > length() ) {
            throw new java.sql.SQLException( "[SybDriver] Invalid length: " + len, "S1009" );
        }
        if( isClob ) {
            // Cut in characters, then encoded again with the connection's charset.
            data = connection.encodeString( text().substring( 0, (int)len ) );
        } else {
            byte[] result = new byte[(int)len];
            System.arraycopy( data, 0, result, 0, result.length );
            data = result;
        }
    }

    public void free() {
        // After this, every method that reads or writes the value throws.
        data = null;
    }

    /**
     * Writes bytes into the value from a position on: as bytes, or for an ascii stream each byte
     * as one character.
     */
    private class LobOutputStream extends OutputStream {

        private long next;

        private final boolean ascii;

        LobOutputStream( long pos, boolean ascii ) {
            this.next = pos;
            this.ascii = ascii;
        }

        public void write( int b ) throws IOException {
            write( new byte[] { (byte)b }, 0, 1 );
        }

        public void write( byte[] b, int off, int len ) throws IOException {
            try {
                // The high byte 0 turns each byte into the character of the same code, 0 to 255,
                // before the text is encoded.
                next += ascii ? setString( next, new String( b, 0, off, len ) ) : setBytes( next, b, off, len );
            } catch( java.sql.SQLException e ) {
                throw new IOException( e );
            }
        }
    }
}
