package com.tibco.tibjms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import java.io.EOFException;
import java.io.Serializable;
import java.io.UTFDataFormatException;

/**  
 * <i>BytesMessage</i> is used to send a message containing a stream 
 * of uninterpreted bytes.
 *
 */

public class TibjmsBytesMessage extends TibjmsMessage
    implements BytesMessage, Serializable, Cloneable, TibjmsxConst {

    private static final long serialVersionUID = -8522940922962349119L;

    //for the purpose of read and write, this maintains the
    //current position on the buffer array.
    TibjmsxStream _stream = null;

    @Override
    final boolean _hasBody() throws JMSException {
        // The body length depends on the mode: curpos while writing, buflen once reset or
        // received, since reading moves curpos.
        int len = 0;
        if (!_bodyLifted)
            _liftBody();
        if (_stream == null)
            return false;
        if (!_readState) {
            len = _stream.curpos;
        } else {
            // when it's in readable state, we reset the message position
            // to 0 automatically, and the _stream.buflen has the length
            len = _stream.buflen;
        }
        return (len > 0);
    }

    @Override
    final boolean writeBody(TibjmsxStream stream, boolean useCompress)
        throws JMSException {
        if (!_bodyLifted)
            _liftBody();

        // A null stream is written as length -1 so readBody can restore the null state instead of
        // an empty body.
        if (_stream == null) {
            // NULL message
            stream.writeVarLong(-1);
            return false;
        }

        // In write mode curpos is the number of bytes written; in read mode buflen holds the body
        // length, because curpos may sit anywhere while reading.
        int len = 0;
        if (!_readState) {
            len = _stream.curpos;
        } else {
            // when it's in readable state, we reset the message position
            // to 0 automatically, and the _stream.buflen has the length
            len = _stream.buflen;
        }

        // Compression is only tried for a non-empty body; the return value tells the caller
        // whether compression was applied, and a false result from writeCompressed falls through
        // to a plain write.
        if (useCompress) {
            if (len > 0 &&
                stream.writeCompressed(_session, _stream.buffer, 0, len))
                return true;
        }

        // write without using compression
        stream.writeBytes(_stream.buffer, 0, len);
        return false;
    }

    @Override
    final void readBody(TibjmsxStream stream, boolean useCompress)
        throws EOFException, JMSException {
        // read the body of this message
        int size = stream.readInt();
        // The declared body size is read before the body so the end position can be checked
        // against it after decoding, whichever path is taken.
        int curpos = stream.curpos;

        if (!useCompress) {
            // A length of -1 marks a null body, matching what writeBody emits when there is no
            // stream; zero gives an empty stream and no bytes are read.
            long len = stream.readVarLong();
            if (len == -1) {
                _stream = null;
            } else {
                _stream = new TibjmsxStream((int)len);
            }

            if (len > 0) {
                stream.readFully(_stream.buffer, 0, (int) len);
            }
        } else {
            byte[] array = stream.readCompressed();
            if (array == null)
                _stream = null;
            else
                _stream = new TibjmsxStream(array, 0, array.length);
        }

        // A received message is always read-only; curpos goes back to 0 so reads start at the
        // first body byte while buflen keeps the body length.
        _readState = true;
        // reset position to 0
        if (_stream != null)
            _stream.curpos = 0;

        // Both the compressed and uncompressed paths must consume exactly the declared size; any
        // other position means the body and its size prefix disagree, so the message is rejected.
        if (stream.curpos != curpos + size)
            throw new JMSException("Corrupted BytesMessage body");
    }

    @Override
    void _setBodyWriteable() throws JMSException {
        // A null stream is replaced with a 128-byte buffer so writes have room from the start.
        if (_stream == null) {
            // in order to write anything at the beginning, we
            // need to up the array size above 0
            _stream = new TibjmsxStream(128);
            _stream.startWriting();
        } else if (_readState) {
            // set the writing position to the end of the buffer
            _stream.curpos = _stream.buflen;
            // set the length to the length of the buffer, so
            // when writing, we know how much we already wrote
            _stream.buflen = _stream.buffer.length;
        }
        // Callers may only write after this point; every write method rejects the call while
        // _readState is true.
        _readState = false;
    }

    /**
     * A new message starts in write mode with an empty 128-byte buffer; curpos 0 means no body
     * bytes yet.
     */
    TibjmsBytesMessage() {
        super(1);
        _stream = new TibjmsxStream(128);
        _readState = false;
    }

    // for message being created from session
    TibjmsBytesMessage(TibjmsSession sess) {
        super(sess, 1);
        _stream = new TibjmsxStream(128);
        _readState = false;
    }

    /**
     * This constructor builds the message from raw received bytes; _read is left to set the body
     * and read state.
     */
    TibjmsBytesMessage(byte[] rawmsg, int msgsize)
            throws JMSException {
        super(1);
        _read(rawmsg, msgsize);
    }

    /**
     * Any failure of reset is swallowed so the caller's exception handling is not replaced by a
     * second exception.
     */
    void resetMessageAfterOnMessageException() {
        // returns the message to a consistent state
        // without the user calling reset()
        try {
            reset();
        }
        catch (Exception e) {}
    }

    /**
     * <b>(JMS)</b>
     * Retrieves the number of bytes of the message body when the
     * message is in read-only mode.  
     *
     * @return the number of bytes in the message
     *
     * @exception javax.jms.JMSException if the JMS provider fails to provide the
     * number of bytes on the message due to some internal error.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     * mode.
     *  */  
    public long getBodyLength() throws JMSException {
        // JMS allows the body length to be read only in read mode, because in write mode buflen is
        // buffer capacity rather than data length.
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        // A null body counts as zero bytes.
        return (_stream == null ? 0 : _stream.buflen);
    }

    /**
     * <b>(TibjmsDiff)</b>
     * Overrides <b>clone()</b>
     * @returns a deep copy of the current message.
     */
    @Override
    public Object clone() {
        TibjmsBytesMessage newMsg;
        newMsg = (TibjmsBytesMessage) super.clone();

        // A null result from super.clone is passed on unchanged instead of being dereferenced.
        if (newMsg == null)
            return newMsg;
        
        // The stream is cloned so the copy and the original do not share read or write positions.
        if (_stream != null)
            newMsg._stream = (TibjmsxStream) _stream.clone();
        
        return newMsg;
    }

    /**
     * <b>(JMS)</b>
     * Reads a <i>boolean</i> from the bytes message stream.
     *  
     * @return the <i>boolean</i> value read.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     * mode.
     * 
     * @see javax.jms.BytesMessage#writeBoolean
     */  
    public boolean readBoolean() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        // Both a null stream and running past the end of the data are reported as
        // MessageEOFException.
        try {
            if (_stream != null) {
                return _stream.readBoolean();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads a signed 8-bit value from a message stream.
     *  
     * @return the next byte from the message stream as a
     *  signed 8-bit <i>byte</i>.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeByte
     */  
    public byte readByte() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readByte();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads an unsigned 8-bit value from a message stream.
     *  
     * @return the next byte from the stream, interpreted as an
     *  unsigned 8-bit <i>byte</i>.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeByte
     */  
    public int readUnsignedByte() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readUnsignedByte();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }


    /**
     * <b>(JMS)</b>
     * Reads a signed 16-bit quantity from a message stream.
     *  
     * @return the next two bytes from the stream, interpreted as a
     *  signed 16-bit value.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeShort
     */  
    public short readShort() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readShort();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads an unsigned 16-bit quantity from a message stream.
     *  
     * @return the next two bytes from the stream, interpreted as
     *  an unsigned 16-bit <i>short</i> value.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeShort
     */  
    public int readUnsignedShort() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                // The masked signed short gives an unsigned value, for example a short of -1
                // becomes 65535.
                return _stream.readShort() & 0xFFFF;
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads a <i>Unicode character</i> value from a message stream.
     *  
     * @return a Unicode character from the message stream.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeChar
     */  
    public char readChar() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readChar();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads a signed 32-bit integer from a message stream.
     *  
     * @return the next four bytes from the stream, interpreted as an
     *  <i>int</i>.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeInt
     */  
    public int readInt() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readInt();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads a signed 64-bit integer from a message stream.
     *  
     * @return the next eight bytes from the stream, interpreted as
     *  a <i>long</i>.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeLong
     */  
    public long readLong() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readLong();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads a <i>float</i> from a message stream.
     *  
     * @return a <i>float</i> value from the bytes message stream.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeFloat
     */  
    public float readFloat() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readFloat();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads a <i>double</i> from a message stream.
     *  
     * @return a <i>double</i> value from the bytes message stream.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the
     *             message due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of bytes stream
     *             has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in
     *             write-only mode.
     * 
     * @see javax.jms.BytesMessage#writeDouble
     */  
    public double readDouble() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        try {
            if (_stream != null) {
                return _stream.readDouble();
            }
        }
        catch (EOFException e) {
        }

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads in a string that has been encoded using a modified UTF-8 format
     * from the message stream.
     * <P>For more information on the UTF-8 format, see "File System Safe 
     * UCS Transformation Format (FSS_UFT)", X/Open Preliminary 
     * Specification, X/Open Company Ltd., Document Number: P316. 
     * This information also appears in ISO/IEC 10646, Annex P.
     *
     * @return a Unicode String from the bytes message stream.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageEOFException if unexpected end of
     *  bytes stream has been reached.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * @exception javax.jms.MessageFormatException if this type conversion is invalid.
     * 
     * @see javax.jms.BytesMessage#writeUTF
     */  
    public String readUTF() throws JMSException {
        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        // A null body gives MessageEOFException; malformed encoded data gives
        // MessageFormatException instead.
        if (_stream != null) {
            try {
                String str = _stream.readUTF();
                return str;
            }
            catch (EOFException e) {
            }
            catch (UTFDataFormatException e) {
                throw new MessageFormatException("Invalid UTF data");
            }
        } // ends if _stream

        throw new MessageEOFException("End of message stream");
    }

    /**
     * <b>(JMS)</b>
     * Reads a byte array from the message stream. 
     * <P>If the length of array <i>value</i> is less than the number of 
     * bytes remaining to be read from the stream, the array should 
     * be filled. A subsequent call reads the next increment, etc.
     *
     * <P>If the number of bytes remaining in the stream is less than 
     * the length of array <i>value</i>, the bytes should 
     * be read into the array. The return value of the total number of bytes
     * read will be less than the length of the array, indicating that there
     * are no more bytes left to be read from the stream. The next read of the 
     * stream returns -1.
     *
     * @return the total number of bytes read into the buffer, or -1 if 
     * there is no more data because the end of the stream has been reached
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#writeBytes
     */  
    @Override
    public int readBytes(byte[] value) throws JMSException {
        // The null check comes before the mode check, so a null array fails with
        // NullPointerException even in write mode.
        if (value == null) {
            throw new NullPointerException();
        }

        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        return _readBytes(value, value.length);
    }
    
    /**
     * <b>(JMS)</b>
     * Reads a portion of the bytes message stream.
     *
     * <P>If the length of array <i>value</i> is less than the number of
     * bytes remaining to be read from the stream, the
     * array should be filled. A subsequent call reads
     * the next increment, etc.
     *
     * <P>If the number of bytes remaining in the stream is less than the
     * length of the array <i>value</i>, the bytes should
     * be read into the array. The return value of the total number of bytes
     * read will be less than the length of the array, indicating that there
     * are no more bytes left to be read from the stream. The next read of the
     * stream returns -1.
     *
     * <P>The length argument specifies the total number of bytes to read.
     *
     * <P>A subsequent call to the method reads the next increment, etc.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to read the message
     * due to some internal error.
     * @exception javax.jms.MessageNotReadableException if the message is in write-only
     *   mode.
     * @exception IndexOutOfBoundsException if length is negative or bigger
     * than the length of the byte array.
     * @exception NullPointerException if <i>value</i> is null
     *
     * @see javax.jms.BytesMessage#writeBytes
     * @see #readBytes
     *
     */
    public int readBytes(byte[] value, int length) throws JMSException {
        if (value == null) {
            throw new NullPointerException();
        }
        // A length of 0 up to value.length is allowed; anything else is rejected before the mode
        // check.
        if (length < 0 || length > value.length) {
            throw new IndexOutOfBoundsException();
        }

        if (!_readState) {
            throw new MessageNotReadableException("Message not readable");
        }

        if (!_bodyLifted)
            _liftBody();

        return _readBytes(value, length);
    }

    // this private method assumes value is valid, and boundaries are
    // all checked.
    private int _readBytes(byte[] value, int length) throws JMSException {
        if (!_bodyLifted)
            _liftBody();

        // A zero-length request returns 0 even at end of data, so -1 only ever means the data is
        // exhausted.
        if (length == 0)
            return 0;
        
        if (_stream == null)
            return -1;// no more bytes to be read after the end of stream
        
        // Bytes remaining are buflen minus curpos; for example with buflen 10 and curpos 7, a
        // 5-byte request copies 3 bytes and the next call returns -1.
        int len = _stream.buflen - _stream.curpos;
        if (len <= 0)
            return -1;// no more bytes to be read after the end of stream
        
        // The copy is capped at the requested length so a short array is filled and the rest is
        // left for the next call.
        if (len >= length)
            len = length;

        // 
        // now do the read for len bytes
        //
        System.arraycopy(_stream.buffer, _stream.curpos, value, 0, len);
        _stream.curpos += len;

        return len;
    }

    /**
     * <b>(JMS)</b>
     * Writes a <i>boolean</i> to the bytes message stream as a 1-byte
     * value. The value <i>true</i> is written as the value
     * <i>(byte)1</i>; the value <i>false</i> is written as
     * the value <i>(byte)0</i>.
     *
     * @param value The <i>boolean</i> value to be written.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     *
     * @see javax.jms.BytesMessage#readBoolean
     */  
    public void writeBoolean(boolean value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        // _stream is never null in write mode, because _setBodyWriteable, clearBody and the
        // constructors always create it before writing is allowed.
        _stream.writeBoolean(value);
    }

    /**
     * <b>(JMS)</b>
     * Writes a <i>byte</i> to the bytes message stream.
     *  
     * @param value The <i>byte</i> value to be written.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readByte
     */  
    public void writeByte(byte value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.writeByte(value);
    }

    /**
     * <b>(JMS)</b>
     * Writes a <i>short</i> to the bytes message stream as two bytes,
     * high byte first.
     *
     * @param value The <i>short</i> value to be written.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readShort
     */  
    public void writeShort(short value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.writeShort(value);
    }

    /**
     * <b>(JMS)</b>
     * Writes a <i>char</i> to the bytes message stream as a 2-byte value,
     * high byte first.
     *
     * @param value The <i>char</i> value to be written.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readChar
     */  
    public void writeChar(char value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.writeChar(value);
    }

    /**
     * <b>(JMS)</b>
     * Writes an <i>int</i> to the bytes message stream as four bytes,
     * high byte first.
     *
     * @param value The <i>int</i> value to be written.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readInt
     */  
    public void writeInt(int value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.writeInt(value);
    }

    /**
     * <b>(JMS)</b>
     * Writes a <i>long</i> to the bytes message stream as eight bytes,
     * high byte first.
     *
     * @param value The <i>long</i> value to be written.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readLong 
     */  
    public void writeLong(long value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.writeLong(value);
    }

    /**
     * <b>(JMS)</b>
     * Converts the <i>float</i> argument to an <i>int</i> using the
     * <i>floatToIntBits</i> method in class <i>Float</i>,
     * and then writes that <i>int</i> value to the bytes message stream as a
     * 4-byte quantity, high byte first.
     *
     * @param value The <i>float</i> value to be written.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readFloat
     */  
    public void writeFloat(float value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.writeFloat(value);
    }

    /**
     * <b>(JMS)</b>
     * Converts the <i>double</i> argument to a <i>long</i> using the
     * <i>doubleToLongBits</i> method in class <i>Double</i>,
     * and then writes that <i>long</i> value to the bytes message stream as an
     * 8-byte quantity, high byte first.
     *
     * @param value The <i>double</i> value to be written.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readDouble
     */  
    public void writeDouble(double value) throws JMSException {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.writeDouble(value);
    }

    /**
     * <b>(JMS)</b>
     * Writes a string to the bytes message stream using UTF-8 encoding
     * in a machine-independent manner.
     * <P>For more information on the UTF-8 format, see "File System Safe 
     * UCS Transformation Format (FSS_UFT)", X/Open Preliminary 
     * Specification, X/Open Company Ltd., Document Number: P316. 
     * This information also appears in ISO/IEC 10646, Annex P.
     *  
     * @param value The <i>String</i> value to be written.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * @exception javax.jms.MessageFormatException if this type conversion is invalid.
     * 
     * @see javax.jms.BytesMessage#readUTF
     */  
    public void writeUTF(String value) throws JMSException {
        if (value == null) {
            throw new NullPointerException();
        }

        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        try {
            _stream.writeUTF(value);
        }
        catch (UTFDataFormatException e) {
            throw new MessageFormatException("String is too long");
        }
    }

    /**
     * <b>(JMS)</b>
     * Writes a byte array to the bytes message stream.
     *  
     * @param value The byte array to be written.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * 
     * @see javax.jms.BytesMessage#readBytes(byte[])
     */  
    @Override
    public void writeBytes(byte[] value) throws JMSException {
        if (value == null) {
            throw new NullPointerException();
        }

        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        _stream.write(value);
    }

    /**
     * <b>(JMS)</b>
     * Writes a portion of a byte array to the bytes message stream.
     *
     * @param value The byte array value to be written.
     * @param offset The initial offset within the byte array.
     * @param length The number of bytes to use.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * @exception IndexOutOfBoundsException if <i>offset</i> is outside of the array;
     *   if <i>length</i> is negative;  or <i>offset+length</i> is outside of
     *   the array.
     * @exception NullPointerException if <i>value</i> is null
     * 
     * @see javax.jms.BytesMessage#readBytes(byte[],int)
     */  
    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        if (value == null) {
            throw new NullPointerException();
        }

        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        // The check on offset plus length being negative catches int overflow, for example offset
        // 10 with length Integer.MAX_VALUE wraps below zero.
        if (offset < 0 || offset > value.length ||
            length < 0 ||
            offset + length > value.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        }

        // A zero-length write is valid but does nothing.
        if (length > 0)
            _stream.write(value, offset, length);
    }

    /**
     * <b>(JMS)</b>
     * Writes an object to the bytes message stream.
     *
     * <P>This method works only for the objectified primitive
     * object types (<i>Integer</i>, <i>Double</i>, <i>Long</i> ...),
     * <i>String</i> objects, and byte arrays.
     *  
     * @param value The object in the Java programming language ("Java object") to be written.
     * It must not be null.
     *
     * @exception javax.jms.JMSException if the JMS provider fails to write the message
     * due to some internal error.
     * @exception javax.jms.MessageNotWriteableException if the message is in read-only
     *   mode.
     * @exception javax.jms.MessageFormatException if the object is of an invalid type.
     * @exception NullPointerException if the parameter <i>value</i> is null.
     */  
    public void writeObject(Object value) throws JMSException {
        if (value == null) {
            throw new NullPointerException();
        }

        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }

        // field type codes as returned by getFieldType(); 255 is invalid
        int type = getFieldType(value);
        if (type == 255) {
            throw new MessageFormatException("Invalid value of class "
                                             + value.getClass().getName());
        }

        switch (type) {
        case 1:
            _stream.writeBoolean((Boolean) value);
            break;
        case 2:
            _stream.writeByte((Byte) value);
            break;
        case 3:
            _stream.writeChar((Character) value);
            break;
        case 4:
            _stream.writeShort((Short) value);
            break;
        case 5:
            _stream.writeInt((Integer) value);
            break;
        case 6:
            _stream.writeLong((Long) value);
            break;
        case 7:
            _stream.writeFloat((Float) value);
            break;
        case 8:
            _stream.writeDouble((Double) value);
            break;
        case 9:
            try {
                _stream.writeUTF((String) value);
            }
            catch (UTFDataFormatException e) {
                throw new MessageFormatException("String is too long");
            }
            break;
        case 10:
            _stream.write((byte[]) value);
            break;
        default:
            throw new MessageFormatException("Invalid value of class "
                                             + value.getClass().getName());
        }
    }

    /**
     * <b>(JMS)</b>
     * Puts the message body in read-only mode and repositions the stream
     * to the beginning.
     * 
     * @exception javax.jms.JMSException if the JMS provider fails to put the message
     * in read-only mode.
     * 
     */  
    @Override
    public void reset() throws JMSException {
        if (!_bodyLifted)
            _liftBody();

        // Only in write mode does curpos hold the data length, so buflen is set from it here;
        // calling reset again in read mode keeps the existing buflen.
        if (!_readState && _stream != null)
            _stream.buflen = _stream.curpos;

        // curpos goes back to 0 so reading restarts at the beginning, and repeated reset calls are
        // harmless.
        _readState = true;
        // reset position to 0
        if (_stream != null)
            _stream.curpos = 0;
    }

    /**
     * Clears the message body
     */
    @Override
    public void clearBody() 
        throws JMSException
    {
        super.clearBody();
        // clearBody always leaves a non-null stream in write mode, so later writes never meet a
        // null stream.
        if (_stream == null) {
            _stream = new TibjmsxStream(128);
        }
        _readState = false;
        _stream.curpos = 0;
        // buflen is set to the buffer capacity because in write mode it bounds the space left
        // rather than the data length.
        _stream.buflen = _stream.buffer.length;
    }

    @Override
    public String toString() 
    {
        try
        {
            if (!_bodyLifted)
                _liftBody();
        }
        catch (JMSException e)
        {
            return "JMSException occurred while "
                + "converting message into string: " + e.getMessage();
        }

        String baseStr = super.toString();
        String str = "BytesMessage={" + baseStr;

        // The reported size follows the same rule as _hasBody: buflen in read mode, curpos in
        // write mode.
        int len = 0;
        if (_stream != null) {
            if (_readState)  len = _stream.buflen;
            else  len = _stream.curpos;
        }

        str += (" Bytes={" + len + " bytes} }");
        return str;
    }

    /**
     * <b>(JMS)</b>
     * Returns the message body as a {@code byte[]},
     * and returns null if the message body is empty.
     *
     * @param c the type of message body expected by the client
     * @return byte[] the message body, or null if none
     * @exception IllegalArgumentException if class value is null 
     * @exception MessageFormatException if conversion is not possible.
     *
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> c)
	throws JMSException
    {
	if (c == null)
	    throw new IllegalArgumentException("null class");

	if (!isBodyAssignableTo(c))
	    throw new MessageFormatException(
		"Cannot convert body into " + c.getSimpleName() + ".");

	// An empty or null body is returned as null without changing the read position.
	if (!_hasBody())
	    return null;

	// Reset is done first so the whole body is read from position 0, and again afterwards so the
	// caller's later reads start at the beginning; this also leaves the message read-only.
	reset();
	byte[] body = new byte[(int) getBodyLength()];
	readBytes(body);
	reset();
	return (T) body;
    }

    /**
     * <b>(JMS)</b>
     * Returns the querying of whether the body of this message is assignable
     * as an instance of the specified class. Returns true if the message has
     * no body; otherwise true only for byte[] or Object, since a bytes
     * message maps to byte[].
     * 
     * @param c class querying the message body for
     * @return boolean indicating if the body is assignable to the specified type
     * @exception IllegalArgumentException if class value is null
     * @exception JMSException if there was an internal error
     */
    @Override
    public boolean isBodyAssignableTo(Class c)
        throws JMSException
    {
	if (c == null) {
	    throw new IllegalArgumentException("null class");
	}
	// A message with no body is assignable to any class, as getBody then returns null.
	if (!_hasBody()) {
	    return true;
	}
	return (c == byte[].class || c == Object.class);
    }
}
