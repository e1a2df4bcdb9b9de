package com.tibco.tibjms;

import java.io.EOFException;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * Xid read back from the server. The bytes hold the format id, the global id length and the
 * branch qualifier length as big-endian ints, followed by the global id and the branch
 * qualifier, as TibjmsXAResource.setXid writes them. Bytes that cannot be read that way give a
 * format id of -1.
 */
class TibjmsXid implements Xid
{
    private int _formatId = -1;
    private byte[] _gtrid = null;
    private byte[] _bqual = null;

    TibjmsXid(byte[] xid)
    {
        TibjmsxStream xidstream = new TibjmsxStream(xid);

        try {
            int fid = xidstream.readInt();
            int glen = xidstream.readInt();
            int blen = xidstream.readInt();

            // Negative lengths would make the array allocation below throw, so the Xid keeps
            // format id -1 and null ids.
            if (glen < 0 || blen < 0)
                return;

            byte[] gid = new byte[glen];
            byte[] bid = new byte[blen];
            xidstream.readFully(gid);
            xidstream.readFully(bid);

            // The fields are set only after both ids were read in full, so a short read leaves all
            // three at their defaults.
            _gtrid = gid;
            _bqual = bid;
            _formatId = fid;
        }
        catch (EOFException e) {
            // left with format id -1
        }
    }

    public int getFormatId()
    {
        return _formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return _gtrid;
    }

    public byte[] getBranchQualifier()
    {
        return _bqual;
    }

    /**
     * Two Xids are the same when their format ids, global ids and branch qualifiers are equal,
     * whatever their classes. A null Xid is only the same as null.
     */
    static boolean isSame(Xid xid1, Xid xid2)
    {
        if (xid1 == null || xid2 == null)
            return xid1 == xid2;

        // Arrays.equals compares contents and counts two nulls as equal, so two Xids that could
        // not be read are the same.
        return xid1.getFormatId() == xid2.getFormatId()
            && Arrays.equals(xid1.getGlobalTransactionId(), xid2.getGlobalTransactionId())
            && Arrays.equals(xid1.getBranchQualifier(), xid2.getBranchQualifier());
    }
}
