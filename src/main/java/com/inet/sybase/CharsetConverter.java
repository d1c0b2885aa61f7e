package com.inet.sybase;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * Converts text to and from the character set of the server, given by its server name.
 */
class CharsetConverter {

    /** server character set names that Java knows under another name */
    private static final Hashtable NAMES = new Hashtable();

    static {
        // The entries are pairs of server name and Java name. The loop below steps by two, so the
        // array must hold an even count.
        String[] names = { "iso_1", "ISO-8859-1", "ascii_8", "ISO-8859-1", "ascii_7", "US-ASCII", "utf8", "UTF-8",
                "iso15", "ISO-8859-15", "iso88592", "ISO-8859-2", "iso88595", "ISO-8859-5", "iso88596", "ISO-8859-6",
                "iso88597", "ISO-8859-7", "iso88598", "ISO-8859-8", "iso88599", "ISO-8859-9", "mac", "x-MacRoman",
                "mac_cyr", "x-MacCyrillic", "mac_ee", "x-MacCentralEurope", "macgrk2", "x-MacGreek",
                "macturk", "x-MacTurkish", "koi8", "KOI8-R", "tis620", "TIS-620", "sjis", "Shift_JIS",
                "eucjis", "EUC-JP", "eucgb", "GB2312", "eucksc", "EUC-KR", "big5", "Big5", "cp874", "x-IBM874",
                "cp932", "windows-31j", "cp936", "GBK", "cp949", "x-windows-949", "cp950", "x-windows-950" };
        for( int i = 0; i < names.length; i += 2 ) {
            NAMES.put( names[i], names[i + 1] );
        }
    }

    private final Charset charset;

    /**
     * @param name the server's name of the character set
     * @throws IllegalArgumentException if Java has no such character set
     */
    CharsetConverter( String name ) {
        // Keys are lowercase and the lookup lowercases, so server names match in any case. A name
        // that is not in the table goes to Charset.forName as given. A null name fails with a
        // NullPointerException.
        String javaName = (String)NAMES.get( name.toLowerCase() );
        charset = Charset.forName( javaName != null ? javaName : name );
    }

    byte[] encode( String str ) {
        // String.getBytes(Charset) replaces characters the set can not map instead of throwing.
        return str.getBytes( charset );
    }

    byte[] encodeChars( char[] chars ) {
        return new String( chars ).getBytes( charset );
    }

    String decode( byte[] bytes, int offset, int count ) {
        // Malformed bytes are replaced, not reported.
        return new String( bytes, offset, count, charset );
    }

    /**
     * The number of bytes the given number of characters take, or -1 if that depends on the
     * characters (a character set with more than one byte for some characters).
     */
    int getByteLength( int chars ) {
        // ISO-8859-1 has at most 1 byte per char, so 10 chars give 10 bytes. UTF-8 has up to 3, so
        // the result is -1.
        return charset.newEncoder().maxBytesPerChar() == 1 ? chars : -1;
    }
}
