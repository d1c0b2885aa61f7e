package com.inet.sybase;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id parsed back from the name the server keeps for it.
 */
class TypeConverter implements Xid {

    private final int formatId;

    private final byte[] gtrid;

    private final byte[] bqual;

    /**
     * The arrays are stored as passed, not copied, so the caller and this id share the same bytes.
     */
    TypeConverter( int formatId, byte[] gtrid, byte[] bqual ) {
        this.formatId = formatId;
        this.gtrid = gtrid;
        this.bqual = bqual;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return gtrid;
    }

    public byte[] getBranchQualifier() {
        return bqual;
    }
}
