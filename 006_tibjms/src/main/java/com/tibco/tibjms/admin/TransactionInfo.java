package com.tibco.tibjms.admin;

import com.tibco.tibjms.TibjmsMessage;

import java.io.EOFException;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Specifies the transaction information.
 *
 * <P> Note: {@link #toString} method text is subject to change
 * without notice, and should not be parsed.
 *
 *@see TibjmsAdmin
 */
public class TransactionInfo {

    private char state;
    private int formatId;
    private byte[] branchQual;
    private int branchQualLength;
    private byte[] globalTxId;
    private int globalTxIdLength;
    private byte[] bytes;

    /**
     * ACTIVE transaction state.
     */
    public static final char TRANSACTION_ACTIVE        = 'A';
    /**
     * ENDSUCCESS transaction state.
     */
    public static final char TRANSACTION_ENDSUCCESS    = 'E';
    /**
     * ROLLBACKONLY transaction state.
     */
    public static final char TRANSACTION_ROLLBACKONLY  = 'R';
    /**
     * PREPARED transaction state.
     */
    public static final char TRANSACTION_PREPARED      = 'P';
    /**
     * SUSPENDED transaction state.
     */
    public static final char TRANSACTION_SUSPENDED     = 'S';
    /**
     * Internal/error  transaction state.
     */
    public static final char TRANSACTION_UNKNOWN       = 'U';

    /**
     * A minimal reader over the raw transaction bytes that tracks its position in curpos.
     */
    private class Stream {

        private byte[] buffer;
        private int buflen = 0;
        private int curpos = 0;

        Stream(byte[] buffer) {
            this.buffer = buffer;
            buflen = buffer.length;
        }

        int read(byte b[], int off, int len) {
            if (b == null) {
                throw new NullPointerException();
            }
            else if (off < 0 || off > b.length
                    || len < 0 || off + len > b.length ||
                    off + len < 0) {
                throw new IndexOutOfBoundsException();
            }

            // Returns -1 only when the stream is already exhausted; a short read is truncated to
            // the bytes that remain.
            if (curpos >= buflen) return -1;

            if (curpos+len > buflen) {
                len = buflen - curpos;
            }

            if (len <= 0) {
                    return 0;
            }

            System.arraycopy(buffer, curpos, b, off, len);
            curpos += len;

            return len;
        }

        // reads a big-endian 4-byte integer
        int readInt() throws EOFException {
            if ((curpos+4) > buflen)
                    throw new EOFException();

            // Only the first byte keeps its sign, so the result is a signed big-endian int. For
            // example, bytes FF 00 00 01 give -16777215.
            return ((buffer[curpos++] << 24) +
                                (buffer[curpos++] << 16 & 0x00FF0000) +
                                (buffer[curpos++] <<  8 & 0x0000FF00) +
                                (buffer[curpos++]       & 0x000000FF) );
        }

    }

    /**
     * Returns transaction state
     *
     * @return transaction state.
     */
    public char getState() {
        return this.state;
    }

    /**
     * Returns format ID.
     *
     * @return format ID  value.
     */
    public int getFormatId() {
        return this.formatId;
    }

    /**
     * Returns branch qualifier for the transaction.
     *
     * @return branch qualifier.
     */
    public byte[] getBranchQualifier() {
        return this.branchQual;
    }

    /**
     * Returns global transaction id.
     *
     * @return global transaction id.
     */
    public byte[] getGlobalTransactionId() {
        return this.globalTxId;
    }

    /**
     * Package the contents of the object into a Message.
     *
     * @param msg the message to pack the object into.
     *@throws JMSException if the property cannot be set
     *@throws IllegalArgumentException if the message is null or not a TibjmsMessage
     */
    protected void pack(MapMessage msg) throws JMSException {
        if (msg == null || !(msg instanceof TibjmsMessage))
            throw new IllegalArgumentException("null or foreign message");

        ((TibjmsMessage)msg).setBytesProperty("xid0", this.bytes);
    }

    /**
     * The layout is formatId, the global id length and the branch length as 4-byte ints, then both
     * byte arrays, then the state as a 4-byte int. A negative length or a short buffer surfaces as
     * a TibjmsAdminException.
     */
    protected TransactionInfo(byte[] bytes) throws TibjmsAdminException {
        this.bytes = bytes;
        Stream stream = new Stream(bytes);
        try {
            this.formatId = stream.readInt();
            this.globalTxIdLength = stream.readInt();
            this.branchQualLength = stream.readInt();
            this.globalTxId = new byte[this.globalTxIdLength];
            // The read can return fewer bytes than asked for; the unread tail of the array then
            // stays zero.
            stream.read(globalTxId, 0, this.globalTxIdLength);
            this.branchQual = new byte[this.branchQualLength];
            stream.read(branchQual, 0, this.branchQualLength);
            this.state = (char)stream.readInt();
            return;
        } catch (Exception e) {
            throw new TibjmsAdminException("Error getting transaction info", e);
        }
    }

    /**
     * Returns the detailed information about transaction.
     *
     * @return detailed description of the class and its properties.
     */
    public String toString() {
        StringBuffer str = new StringBuffer(256);

        str.append("{state=" + this.state);
        str.append(" formatID=" + this.formatId);
        str.append(" gtrid_length=" + this.globalTxIdLength);
        str.append(" bqual_length=" + this.branchQualLength + " ");

        for (int i=0; i < this.globalTxIdLength; i++) {
            // Bytes outside printable ASCII, and '%' itself, are written as % followed by the
            // signed decimal value, so byte 200 prints as %-56.
            if (this.globalTxId[i] < ' ' || this.globalTxId[i] > 126 ||
                this.globalTxId[i] == '%')
                str.append("%" + Byte.toString(this.globalTxId[i]));
            else
                str.append((char)(this.globalTxId[i]));
        }

        for (int i=0; i < this.branchQualLength; i++) {
            if (this.branchQual[i] < ' ' || this.branchQual[i] > 126 ||
                this.branchQual[i] == '%')
                str.append("%"+Byte.toString(this.branchQual[i]));
            else
                str.append((char)(this.branchQual[i]));
        }

        str.append("}");
        return new String(str);
    }

    /**
     *  Hide the constructor.
     */
    TransactionInfo() {}

    /**
     * Converts composite data to TransactionInfo.
     * Used in client API for both the platform and open MBeans
     *
     *
     * @param data composite data
     * @return  TransactionInfo
     */

    public static TransactionInfo from(CompositeData data) {
        if (data == null) {
            throw new IllegalArgumentException("composite data cannot be null");
        }
        if (!data.getCompositeType().getTypeName().
            equals("com.tibco.tibjms.admin.TransactionInfo")) {
            throw new IllegalArgumentException("composite data not of the right type");
        }
        TransactionInfo ti = new TransactionInfo();
        // State arrives as a Byte and is widened to char; a missing branch qualifier or global id
        // fails when its length is read.
        ti.state = (char)((Byte)data.get("state")).byteValue();
        ti.branchQual = (byte[])data.get("branchQualifier");
        ti.branchQualLength = ti.branchQual.length;
        ti.formatId = (Integer)data.get("formatId");
        ti.globalTxId = (byte[])data.get("globalTransactionId");
        ti.globalTxIdLength = ti.globalTxId.length;
        return ti;
    }

}
