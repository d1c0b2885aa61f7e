package com.inet.sybase;

/**
 * Holds the bytes of an updated binary column in the cached rows, so they are not decoded again
 * like the raw bytes read from the server, and are sent as they are.
 */
class ByteSequence {

    final byte[] bytes;

    /**
     * The array is kept as given, not copied, so later changes to it show here.
     */
    ByteSequence( byte[] bytes ) {
        this.bytes = bytes;
    }
}
