/*
 * Holds the body of a JMS bytes message in one TibjmsxStream and switches it between a write mode
 * and a read mode using _readState. In write mode curpos counts the bytes written and buflen is
 * the buffer's capacity; in read mode buflen is the data length and curpos is the read position.
 * reset() and _setBodyWriteable() convert one layout into the other. writeBody and readBody move
 * the body to and from a wire stream, optionally compressed. Every public accessor calls
 * _liftBody() first when _bodyLifted is false.
 */
package com.tibco.tibjms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class TibjmsBytesMessage extends TibjmsMessage 
    implements BytesMessage, Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = -8522940922962349119L;

    /**
     * Null means the message has no body; read and write mode can both meet this after readBody or
     * the byte-array constructor.
     */
    TibjmsxStream       _stream = null;
    
    /**
     * The size is taken according to the mode (buflen when reading, curpos when writing), so a
     * body that was written but never reset still counts.
     */
    final boolean _hasBody() throws JMSException {
    	if (!_bodyLifted)
    	    _liftBody();
    	if (_stream == null)
    	    return false;
    	int size = _readState ? _stream.buflen : _stream.curpos;
    	return (size > 0);
    }

    /**
     * Returns true only when the body went out through writeCompressed; a null stream is sent as
     * the length -1, which readBody turns back into a null stream.
     */
    final boolean writeBody(TibjmsxStream stream, boolean compress)
	throws JMSException
    {
	int	size;
	
	if (!_bodyLifted)
	    _liftBody();
	if (_stream == null) {
	    stream.writeVarLong(-1L);
	    return false;
	}
	size = _readState ? _stream.buflen : _stream.curpos;
	// Empty bodies are never passed to writeCompressed, and a false result from it falls through
	// to the uncompressed write.
	if (compress && (size > 0) && stream.writeCompressed(_session,
	    _stream.buffer, 0, size))
	{
	    return true;
	}
	stream.writeBytes(_stream.buffer, 0, size);
	return false;
    }
    
    /**
     * Expects an int holding the body's byte count, then the body in the form writeBody produced;
     * the message ends in read mode at position 0.
     */
    final void readBody(TibjmsxStream stream, boolean compressed)
	throws java.io.EOFException, JMSException
    {
	long	size;
	int	buf_len;
        int         buf_len_pos;

        buf_len = stream.readInt();
        // Remembers where the counted bytes start, so the end check below can compare the bytes
        // actually consumed against the declared count.
        buf_len_pos = stream.curpos;
	if (!compressed) {
	    size = stream.readVarLong();
	    if (size == -1L) {
		_stream = null;
	    } else {
		_stream = new TibjmsxStream((int) size);
	    }
	    if (size > 0) {
		stream.readFully(_stream.buffer, 0, (int) size);
	    }
	} else {
	    byte[]	buffer;

	    buffer = stream.readCompressed();
	    if (buffer == null) {
		_stream = null;
	    } else {
		_stream = new TibjmsxStream(buffer, 0, buffer.length);
	    }
	}
	_readState = true;
	if (_stream != null)
	    _stream.curpos = 0;

	// For example, if the count is 10 and the body starts at offset 100, reading must stop at
	// exactly 110; any other end position throws.
	if (stream.curpos != (buf_len_pos + buf_len)) {
	    throw new JMSException("Corrupted BytesMessage body");
	}
    }
    
    /**
     * When coming from read mode, the write position moves to the end of the existing data and
     * buflen is restored to the capacity, so new writes append after the current body instead of
     * overwriting it.
     */
    void _setBodyWriteable() throws JMSException
    {
	if (_stream == null) {
	    _stream = new TibjmsxStream(128);
	    _stream.startWriting();
	} else if (_readState) {
	    _stream.curpos = _stream.buflen;
	    _stream.buflen = _stream.buffer.length;
	}
	_readState = false;
    }
    
    TibjmsBytesMessage()
    {
	super (1);
	_stream = new TibjmsxStream(128);
	_readState = false;
    }

    TibjmsBytesMessage(TibjmsSession session)
    {
	super (session, 1);
	_stream = new TibjmsxStream(128);
	_readState = false;
    }

    /**
     * Builds the message by passing the raw buffer and its length to _read instead of creating an
     * empty 128-byte stream.
     */
    TibjmsBytesMessage(byte[] buffer, int buflen)
	throws JMSException
    {
	super (1);
	_read(buffer, buflen);
    }

    /**
     * Any exception from reset() is swallowed, so this call never fails.
     */
    void resetMessageAfterOnMessageException()
    {
    	try {
    	    reset();
    	}
    	catch (Exception e) {
    	}
    }

    /**
     * Only valid in read mode, where buflen is the data length; a null stream reports 0.
     */
    public long getBodyLength() throws JMSException
    {
	if (!_readState)
	    throw new MessageNotReadableException("Message not readable");

	if (!_bodyLifted)
	    _liftBody();
	
	return _stream == null ? 0 : _stream.buflen;
    }

    /**
     * The copy gets its own _stream.clone() in place of the stream reference taken from this
     * message.
     */
    public Object clone()
    {
        TibjmsBytesMessage m = (TibjmsBytesMessage) super.clone();
        if (m == null) return m;
        
	if (_stream != null) {
	    m._stream = (TibjmsxStream) _stream.clone();
	}
	return m;
    }

    /**
     * Each typed read follows the same order: mode check, body lift, then the stream read; a null
     * stream or an EOFException both become MessageEOFException.
     */
    public boolean readBoolean() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readBoolean();
	    }
	} catch (java.io.EOFException e){
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public byte readByte() throws JMSException
    {
	if (!_readState) {
	    throw new MessageNotReadableException("Message not readable");
	}
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readByte();
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }

    public int readUnsignedByte() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readUnsignedByte();
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public short readShort() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
	        short ret = _stream.readShort();
		return ret;
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public int readUnsignedShort() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
	        // The mask turns the signed short into its unsigned value, for example stored bytes FF
	        // FF read as -1 and come back as 65535.
	        int ret = _stream.readShort() & 0xFFFF;
		return ret;
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public char readChar() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readChar();
	    }
	} catch (java.io.EOFException e){
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public int readInt() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readInt();
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public long readLong() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readLong();
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public float readFloat() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readFloat();
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public double readDouble() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	try {
	    if (_stream != null) {
		return _stream.readDouble();
	    }
	} catch (java.io.EOFException e) {
	}
	throw new MessageEOFException("End of message stream");
    }
    
    public String readUTF() throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	if (_stream == null)
	    throw new MessageEOFException("End of message stream");
	try {
	    return _stream.readUTF();
	} catch (java.io.EOFException e) {
	    throw new MessageEOFException("End of message stream");
	} catch (java.io.UTFDataFormatException e) {
	    throw new MessageFormatException("Invalid UTF data");
	}
    }
    
    /**
     * The null check runs before the mode check, so a null array throws NullPointerException even
     * on a message in write mode.
     */
    public int readBytes(byte[] value) throws JMSException
    {
	if (value == null)
	    throw new NullPointerException();
	
	if (!_readState)
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
	return _readBytes(value, value.length);
    }
    
    public int readBytes(byte[] value, int length) throws JMSException
    {
	if (value == null)
	    throw new NullPointerException();
	
	// A length of 0 is allowed and returns 0 without moving the position.
	if ((length < 0) || (length > value.length))
	    throw new IndexOutOfBoundsException();
	
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");
	
	if (!_bodyLifted)
	    _liftBody();
	
        return _readBytes(value, length);
    }

    /**
     * Copies min(remaining, length) bytes into value starting at index 0 and advances curpos by
     * that amount. For example, with buflen 10 and curpos 7, a request for 5 copies 3 bytes and
     * returns 3, and the next call returns -1.
     */
    private int _readBytes(byte[] value, int length)
	throws JMSException
    {
	int	new_offset;

	if (!_bodyLifted)
	    _liftBody();
	
	// This check comes before the null and end-of-data checks, so a zero-length request returns 0
	// even when no bytes remain.
	if (length == 0)
	    return 0;

	if (_stream == null)
	    return -1;
	
	new_offset = _stream.buflen - _stream.curpos;
	if (new_offset <= 0)
	    return -1;
	
	if (new_offset >= length) {
	    new_offset = length;
	}
	System.arraycopy(_stream.buffer, _stream.curpos, value, 0, new_offset);
	_stream.curpos += new_offset; 
	return new_offset;
    }

    /**
     * The typed writes rely on _stream being non-null in write mode, which the constructors,
     * clearBody and _setBodyWriteable provide.
     */
    public void writeBoolean(boolean value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeBoolean(value);
    }
    
    public void writeByte(byte value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeByte(value);
    }
    
    public void writeShort(short value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeShort(value);
    }
    
    public void writeChar(char value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeChar(value);
    }
    
    public void writeInt(int value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeInt(value);
    }
    
    public void writeLong(long value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeLong(value);
    }
    
    public void writeFloat(float value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeFloat(value);
    }
    
    public void writeDouble(double value) throws JMSException
    {
	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.writeDouble(value);
    }
    
    public void writeUTF(String value) throws JMSException
    {
	if (value == null)
	    throw new NullPointerException();

	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	try {
	    _stream.writeUTF(value);
	} catch (java.io.UTFDataFormatException e) {
	    throw new MessageFormatException("String is too long");
	}
    }
    
    public void writeBytes(byte[] value) throws JMSException
    {
	if (value == null)
	    throw new NullPointerException();

	if (_readState)
	    throw new MessageNotWriteableException("Message not writeable");
	
	_stream.write(value);
    }
    
    public void writeBytes(byte[] value, int offset, int length) 
	throws JMSException
    {
	if (value == null)
    	    throw new NullPointerException();
    
    	if (_readState)
    	    throw new MessageNotWriteableException("Message not writeable");
    
    	// The last test catches int overflow: offset 1 with length Integer.MAX_VALUE wraps offset
    	// + length to a negative number, which would otherwise pass the upper-bound test.
    	if ((!((offset >= 0) && (offset <= value.length))) ||
	    (!((length >= 0) && (offset + length <= value.length)
	    && (offset + length >= 0))))
	{
    	    throw new IndexOutOfBoundsException();
	}
	if (length > 0) {
	    _stream.write(value, offset, length);
	}
    }

    /**
     * getFieldType maps the value's class to a type code; 0xFF means the class is unknown, and
     * each case below writes the value with the method matching the type it casts to.
     */
    public void writeObject(Object value) throws JMSException
    {
	if (value == null)
    	    throw new NullPointerException();
    
    	if (_readState)
    	    throw new MessageNotWriteableException("Message not writeable");
    
	int vtype = getFieldType(value);
    	if (vtype == 0xFF) {
    	    throw new MessageFormatException("Invalid value of class " +
    	        value.getClass().getName());
    	}

    	switch (vtype) {
    	    case 1:
    	    	_stream.writeBoolean(((Boolean) value).booleanValue());
    	    	break;
        
    	    case 2:
    	    	_stream.writeByte(((Byte) value).byteValue());    
    	    	break;
        
    	    case 4:
    	    	_stream.writeShort(((Short) value).shortValue());
    	    	break;
        
    	    case 3:
    	    	_stream.writeChar(((Character) value).charValue());
    	    	break;
        
    	    case 5:
    	    	_stream.writeInt(((Integer) value).intValue());
    	    	break;
        
    	    case 6:
    	    	_stream.writeLong(((Long) value).longValue());
    	    	break;
        
    	    case 7:
    	    	_stream.writeFloat(((Float) value).floatValue());
    	    	break;
        
    	    case 8:
    	    	_stream.writeDouble(((Double) value).doubleValue());
    	    	break;
        
    	    case 9:
    	    	try {
    	    	    _stream.writeUTF((String) value);
    	    	} catch (java.io.UTFDataFormatException e) {
    	    	    throw new MessageFormatException("String is too long");
    	    	}
    	    	break;
        
    	    case 10:
    	    	_stream.write((byte[]) value);
    	    	break;

	    // Type codes that getFieldType returns but that are not listed above are rejected the same
	    // way as unknown classes.
	    default:
    		// field type known but not allowed in a bytes message
    		throw new MessageFormatException("Invalid value of class " +
    		    value.getClass().getName());
    	}
    }

    /**
     * Leaving write mode fixes buflen at the number of bytes written, so reads stop at the end of
     * the data; for example, after writing an int and a long, curpos 12 becomes buflen 12. In read
     * mode only the position is rewound.
     */
    public void reset() throws JMSException
    {
	if (!_bodyLifted)
	    _liftBody();
	
	if (!_readState && (_stream != null)) {
	    _stream.buflen = _stream.curpos;
	} 
	_readState = true;
	if (_stream != null)
	    _stream.curpos = 0;
    }
    
    /**
     * The existing buffer is kept rather than reallocated; resetting curpos to 0 and buflen to the
     * capacity makes later writes overwrite it from the start.
     */
    public void clearBody() throws JMSException
    {
	super.clearBody();
	
	if (_stream == null) {
	    _stream = new TibjmsxStream(128);
	}
	_readState = false;
	_stream.curpos = 0;
	_stream.buflen = _stream.buffer.length;
    }

    /**
     * If lifting the body fails, the error text is returned in place of the description.
     */
    public String toString()
    {
        try {
	    if (!_bodyLifted)
	        _liftBody();
	} catch (JMSException e) {
	    return "JMSException occurred while converting message into string: "+
		e.getMessage();
	}
    	String result = "BytesMessage={" + super.toString();
	int size = 0;
	// The reported size follows the same mode rule as _hasBody.
	if (_stream != null)
	    size = _readState ? _stream.buflen : _stream.curpos;
	result += " Bytes={" + size + " bytes} }";
    	return result;
    }

    /**
     * Returns a new array holding the whole body and leaves the message in read mode at position
     * 0, so any earlier read position is lost and a message in write mode has its written length
     * fixed by the first reset.
     */
    @Override
    public <T> T getBody( Class<T> c ) throws JMSException
    {
        if( (c == null) ) {
            throw (new java.lang.IllegalArgumentException("null class"));
        }
        if( !isBodyAssignableTo( c ) ) {
            throw (new javax.jms.MessageFormatException("Cannot convert body into " + c.getSimpleName() + "."));
        }

        if( _hasBody() == false ) {
            return null;
        }

        {
            this.reset(); // switch to read mode
            final byte[] ret = new byte[(int)this.getBodyLength()];
            this.readBytes( ret );
            this.reset(); // get ready to read again
            @SuppressWarnings( "unchecked" )
            final T ret2 = (T)ret;
            return ret2;
        }
    }
    /**
     * A message with no body is assignable to every class; otherwise only Object and byte[] are
     * accepted.
     */
    @Override
    public boolean isBodyAssignableTo( final Class c ) throws JMSException
    {
        if( c == null ) {
            throw (new java.lang.IllegalArgumentException("null class"));
        }
        if( _hasBody() == false ) {
                return true;
        }

        if( c == Object.class ) {
            return true;
        }

        return (c == byte[].class);
    }
}
