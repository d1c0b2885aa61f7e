package com.inet.sybase;

/**
 * A server cursor. It is sent as a parameter of type -12340: writeTo writes the cursor token of the
 * current operation into the packet buffer of the connection. The reply to the declare carries the
 * id of the cursor (token 0x83), which readPacket stores in id.
 * <p>
 * Layout of the tokens; integers are little-endian, len16 counts the bytes after it, including
 * the statement text that the next slots of the request write behind the token:
 * <pre>
 * 0x86 declare (-122): 86 len16 | nameLen(1) name | stmtLen int16 | statement text (stmtLen bytes)
 * 0x84 open    (-124): 84 len16 | id int32
 * 0x82 fetch   (-126): 82 len16 | id int32 | rowNumber int32 (0-based first row) | fetchCount int32
 * 0x80 close   (-128): 80 len16 | id int32 | option(1) = 1 (deallocate)
 * 0x81 delete  (-127): 81 len16 | id int32 | tableLen(1) table
 *                      then CA and the values of the row's columns (key)
 * 0x85 update  (-123): 85 len16 | id int32 | tableLen(1) table | stmtLen int16 | statement text
 *                      ("UPDATE t SET c = @p0, ..."), then CA and the key values, then, if the
 *                      text has parameters, EC with their formats, D7 and their values
 * </pre>
 * A declare is answered with 0x83 and DONE, an open with the row format and DONE, a fetch with
 * up to fetchCount rows and DONE, the others with DONE.
 */
class ParameterWriter {

    /** the id the server gave the cursor */
    int id;

    /** the token of the next request */
    int operation;

    /** rows to fetch */
    int fetchCount;

    /** the row of a fetch */
    int rowNumber;

    /** the table of an update or delete */
    byte[] tableName;

    /** the length of the statement text of a declare or update */
    int sqlLength;

    /** the name of the cursor in a declare */
    byte[] name = new byte[0];

    /**
     * Writes the token of the operation at the current position of the packet buffer.
     * 
     * @param connection the connection that sends the request
     */
    void writeTo( SybConnection connection ) {
        // Writes behind what the buffer already holds. It leaves bufferPos after the token, where
        // the statement text or the values follow.
        byte[] buffer = connection.packetBuffer;
        int pos = connection.bufferPos;
        // Only the low 8 bits go out, so -122 is sent as 0x86.
        buffer[pos++] = (byte)operation;
        switch( operation ) {
            case -122:
                // nameLen, name, stmtLen and the text: a 4-byte name and 20 bytes of text give 27.
                pos = writeShort( buffer, pos, 1 + name.length + 2 + sqlLength );
                // One byte holds the name length.
                buffer[pos++] = (byte)name.length;
                System.arraycopy( name, 0, buffer, pos, name.length );
                pos += name.length;
                // Only the length is written here; the text itself follows from the next slots of
                // the request.
                pos = writeShort( buffer, pos, sqlLength );
                break;
            case -124:
                pos = writeShort( buffer, pos, 4 );
                pos = writeInt( buffer, pos, id );
                break;
            case -126:
                // Three int32 values: id, rowNumber and fetchCount.
                pos = writeShort( buffer, pos, 12 );
                pos = writeInt( buffer, pos, id );
                pos = writeInt( buffer, pos, rowNumber );
                pos = writeInt( buffer, pos, fetchCount );
                break;
            case -128:
                // The id and the option byte.
                pos = writeShort( buffer, pos, 5 );
                pos = writeInt( buffer, pos, id );
                buffer[pos++] = 1;
                break;
            case -127:
                pos = writeShort( buffer, pos, 4 + 1 + tableName.length );
                pos = writeInt( buffer, pos, id );
                buffer[pos++] = (byte)tableName.length;
                System.arraycopy( tableName, 0, buffer, pos, tableName.length );
                pos += tableName.length;
                break;
            default: // -123, update
                // A 5-byte table name and 30 bytes of text give 4 + 1 + 5 + 2 + 30 = 42.
                pos = writeShort( buffer, pos, 4 + 1 + tableName.length + 2 + sqlLength );
                pos = writeInt( buffer, pos, id );
                buffer[pos++] = (byte)tableName.length;
                System.arraycopy( tableName, 0, buffer, pos, tableName.length );
                pos += tableName.length;
                pos = writeShort( buffer, pos, sqlLength );
                break;
        }
        connection.bufferPos = pos;
    }

    /**
     * Low byte first.
     */
    private static int writeShort( byte[] buffer, int pos, int value ) {
        buffer[pos++] = (byte)value;
        buffer[pos++] = (byte)( value >> 8 );
        return pos;
    }

    /**
     * Low 16 bits, then high: 0x12345678 goes out as 78 56 34 12.
     */
    private static int writeInt( byte[] buffer, int pos, int value ) {
        pos = writeShort( buffer, pos, value );
        return writeShort( buffer, pos, value >> 16 );
    }
}
