/*
 * Keeps a JMS stream message body as an ordered Vector of boxed values. The write methods append
 * to it and the read methods consume it in order through a cursor. When the body is still in
 * encoded form, each accessor first calls _liftBody while _bodyLifted is false. readBody decodes
 * the bytes, directly or through a decompressed buffer, and switches the message to read mode.
 * writeBody encodes the elements again and tries compression through a scratch stream first.
 * _readState divides the two modes: readBody and reset enter read mode, and clearBody and
 * _setBodyWriteable return to write mode. While readBytes has a partly consumed array in
 * _byteValue, every other typed read refuses to run.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Vector;

/**
 * Implements the JMS <code>StreamMessage</code> interface.
 */
public class TibjmsStreamMessage 
	extends TibjmsMessage implements StreamMessage, Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = 7017371183043433845L;

    /**
     * The body values in write order. The field stays null until _check, readBody or clearBody
     * creates it, so code must call _check before touching it.
     */
    Vector _elements = null;

    /**
     * Index of the next element to read. Each completed read moves it up by one, and
     * _setBodyWriteable moves it to the end of the vector.
     */
    transient int _position = 0;
    /**
     * The array that readBytes is consuming across several calls, with _bytePos as the offset of
     * its next unread byte. A non-null value means a readBytes sequence is still in progress.
     */
    transient byte[] _byteValue = null;
    transient int _bytePos = 0;

    /**
     * Caches a true result of the property lookup in writeObject, so the lookup runs again only
     * while this is false.
     */
    private boolean _extmode = false;

    private static final String _RBP = "readBytes in progress";

    /**
     * Decodes any pending body first. A null vector and an empty vector both count as no body.
     */
    final boolean _hasBody()
        throws JMSException
    {
	if (!_bodyLifted) _liftBody();
	if (_elements == null) return false;
	return (_elements.size() > 0);
    }

    /**
     * Returns true only when the body went out compressed. False covers three cases: an empty or
     * null body (nothing is written to s), an uncompressed write, and a compression attempt that
     * s.writeCompressed declined, after which the plain encoding is written instead.
     */
    final boolean writeBody(TibjmsxStream s, boolean compressed)
        throws JMSException
    {
	if (!_bodyLifted) _liftBody();

	if (_elements == null) return false;
	if (_elements.size() == 0) return false;

	//encode into a separate buffer when compressing
	TibjmsxStream os = s;
	// Compression needs the whole encoded body at once, so the body is built in a separate stream
	// that uses the same encoding as s.
	if (compressed) 
	    {
		os = new TibjmsxStream(128);
		os.encoding = s.encoding;
	    }


	for (int i = 0; i < _elements.size(); i++) 
	    os.writeObject(_elements.elementAt(i), 0xff, true);

	if (compressed) 
	    if (s.writeCompressed(_session, os.buffer, 0, os.curpos))
		return true;
	    else
		s.write(os.buffer, 0, os.curpos);
	
	return false;
    }

    /**
     * Reads a length prefix, drops any existing elements, then decodes elements until that many
     * bytes are consumed. For example, len 12 at curpos 40 decodes while s.curpos < 52. Ending at
     * 54 means an element ran past the declared length, so a JMSException is thrown. When
     * compressed, the elements come instead from the decompressed buffer and run to its end, and a
     * null buffer leaves the body empty.
     */
    final void readBody(TibjmsxStream s, boolean compressed)
        throws EOFException, JMSException
    {
	int len = s.readInt();
	int curpos = s.curpos;

	if (_elements == null) 
	    _elements = new Vector();
	else
	    _elements.clear();

	// A zero or negative length leaves the body empty but still readable.
	if (len > 0) 
	    //decode into elements
	    if (!compressed) 
		{
		    while (s.curpos < curpos + len) 
			_elements.addElement(s.readObject());

		    if (s.curpos != (curpos + len))
			throw new JMSException("Corrupted StreamMessage body");
		} 
	    else 
		{
		    byte[] buff = s.readCompressed();
		    if (buff != null) 
			{
			    TibjmsxStream is = new TibjmsxStream(buff, 0, buff.length);
			    is.encoding = s.encoding;

			    while (is.curpos < is.buflen)
				_elements.addElement(is.readObject());

			    if (is.curpos != is.buflen)
				throw new JMSException("Corrupted MapMessage body");
			}
		}

	// After any decode, the message is readable from the first element.
	_readState = true;
	_position = 0;
    }

    /**
     * Returns to write mode with the cursor at the end, so later writes append after the existing
     * elements. Any partial readBytes state is dropped.
     */
    void _setBodyWriteable() 
        throws JMSException
    {
	_check();
	_position = _elements.size();
	_byteValue = null;
	_bytePos = 0;
	_readState = false;
    }

    TibjmsStreamMessage() 
    {
	super(2);
	_position = 0;
	_readState = false;
	_byteValue = null;
	_bytePos = 0;
    }

    TibjmsStreamMessage(TibjmsSession session)
    {
	super(session, 2);
	_position = 0;
	_readState = false;
	_byteValue = null;
	_bytePos = 0;
    }

    /**
     * Builds the message from encoded bytes at off through _read, then starts it in read mode at
     * the first element.
     */
    TibjmsStreamMessage(byte[] bdy, int off)
	throws JMSException
    {
	super(2);
	_read(bdy, off);
	_readState = true;
	_position = 0;
    }

    /**
     * Rewinds through reset and swallows any exception from it, so this method never throws.
     */
    void resetMessageAfterOnMessageException()
    {
	try
	{
	  reset();
	}
	catch (Exception e)
	{
	    // ignore any exceptions
	}

	return;
    }

    /**
     * Gives the clone its own Vector and its own copy of every byte-array element, so readBytes or
     * later writes on one message cannot change the other's bytes. Other elements are shared by
     * reference.
     */
    public Object clone()
    {
    	TibjmsStreamMessage msg = (TibjmsStreamMessage) super.clone();
	if (msg == null) return msg;
	msg._elements = (_elements != null) ? new Vector() : null;

	if (_elements != null) 
	    for (int i = 0; i < _elements.size(); i++) 
	    {
		Object value = _elements.elementAt(i);
		if (value != null && value instanceof byte[]) 
		    {
			byte[] oldArray = (byte[]) value;
			byte[] newArray = new byte[oldArray.length];
			if (oldArray.length > 0)
			    System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
			value = newArray;
		    }

		msg._elements.addElement(value);
	    } 
	return msg;
    }

    /**
     * Every read and write calls this first, so the body is decoded and _elements exists before
     * use.
     */
    private final void _check() 
        throws JMSException
    {
	if (!_bodyLifted) _liftBody();
	if (_elements == null) 
	    {
		_elements = new Vector();
	    }
    }

    /**
	* Return the number of fields in the message.
	* 
	* @return the number of fields in the message
	*/
    public int getFieldCount() 
        throws JMSException
    {
	_check();
	return _elements.size();
    }

    /**
     * All typed reads follow this order: require read mode, reject an unfinished readBytes, check
     * for end of stream, then convert. The cursor advances only after the conversion succeeds, so
     * a conversion that throws leaves the cursor on the same element for a retry with another
     * type.
     */
    public boolean readBoolean() 
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	boolean ret = asBoolean(_elements.elementAt(_position), null);
	_position++;
	return ret;
    }

    public byte readByte() 
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	byte ret = asByte(_elements.elementAt(_position), null);
	_position++;
	return ret;
    }

    public short readShort()
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	short ret = asShort(_elements.elementAt(_position), null);
	_position++;
	return ret;
    }

    public char readChar() 
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	char ret = asChar(_elements.elementAt(_position), null);
	_position++;
	return ret;
    }

    public int readInt() 
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	int ret = asInteger(_elements.elementAt(_position), null);
	_position++;
	return ret;
    }

    public long readLong()
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	long ret = asLong(_elements.elementAt(_position), null);
	_position++;
	return ret;
    }

    public float readFloat()
        throws JMSException 
	{
	    if (!_readState) 
		throw new MessageNotReadableException("Message not readable");
	    
	    if (_byteValue != null) 
		throw new MessageFormatException(_RBP);
	    
	    _check();
	    
	    if (_position >= _elements.size()) 
		throw new MessageEOFException("End of message stream");
	    
	    float ret = asFloat(_elements.elementAt(_position), null);
	    _position++;
	    return ret;
	}

    public double readDouble()
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	double ret = asDouble(_elements.elementAt(_position), null);
	_position++;
	return ret;
    }

    public String readString() 
        throws JMSException 
	{
	    if (!_readState) 
		throw new MessageNotReadableException("Message not readable");
	    
	    if (_byteValue != null) 
		throw new MessageFormatException(_RBP);
	    
	    _check();
	    
	    if (_position >= _elements.size()) 
		throw new MessageEOFException("End of message stream");
	    
	    String ret = asString(_elements.elementAt(_position), null);
	    _position++;
	    return ret;
	}

    /**
     * Unlike the other reads, this one does not reject an unfinished array, because successive
     * calls continue it. It returns the count of bytes copied, 0 for an empty array, or -1 for a
     * null element or once the array is used up.
     */
    public int readBytes(byte[] value)
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	//check if passed in null buffer
	if (value == null) 
	    throw new NullPointerException("null parameter");

	//check if we have already read the byte[] at this position; if not, convert from object
	if (_byteValue == null) 
	    {
		// The element is converted once per array, and later calls keep consuming this same copy
		// from _bytePos.
		_byteValue = asBytes(_elements.elementAt(_position), null, false);
		_bytePos = 0;
	    }

	//return -1 if underlying object was originally null (marked with null array)
	if (_byteValue == null) 
	    {
		_position++;
		return -1;
	    }

	//check if underlying object was zero-length
	if (_byteValue.length == 0) 
	    {
		_byteValue = null;
		_position++;
		return 0;
	    }

	//otherwise, copy the bytes from the position to the input byte array
	int bufLen = value.length;
	int bytesLeft = _byteValue.length - _bytePos;
	int len, ret;
    
	//if no bytes left (already read all bytes), return -1 (after resetting internal array)
	if (bytesLeft <= 0) 
	    {
		_byteValue = null;
		_position++;
		return -1;
	    }

	// Copies the smaller of the caller's buffer size and the bytes remaining. Example: with a
	// 25-byte element and a 10-byte buffer, successive calls return 10, 10, then 5.
	len = (bufLen <= bytesLeft) ? bufLen : bytesLeft;

	System.arraycopy(_byteValue, _bytePos, value, 0, len);
        _bytePos += len;
	ret = len;
    
	//if at some point an application starts with a buffer.length = 10, and then on the
	//second call to readBytes(byte[]) sends in a buffer.length = 20, it will receive -1
	//rather than 0, but that is ok...
	if (ret < bufLen) 
	    {
		_byteValue = null;
		_position++;
	    }

	return ret;
    }

    public Object readObject() 
        throws JMSException
    {
	if (!_readState) 
	    throw new MessageNotReadableException("Message not readable");

	if (_byteValue != null) 
	    throw new MessageFormatException(_RBP);

	_check();

	if (_position >= _elements.size()) 
	    throw new MessageEOFException("End of message stream");

	Object ret = _elements.elementAt(_position);
	_position++;

	//clone the byte[] to prevent corruption of the internal array
	if (ret != null) 
	    if (ret instanceof byte[])
		ret = asBytes(ret, null, true);

	return ret;
    }

    /**
     * Each write requires write mode and appends after the last element, whatever the current
     * cursor is.
     */
    public void writeBoolean(boolean value) 
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();

	if (value == true) 
	    _elements.addElement(Boolean.TRUE);
	else 
	    _elements.addElement(Boolean.FALSE);
    }

    public void writeByte(byte value) 
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();

	_elements.addElement(new Byte(value));
    }

    public void writeShort(short value) 
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();
	_elements.addElement(new Short(value));
    }

    public void writeChar(char value) 
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();
	_elements.addElement(new Character(value));
    }

    public void writeInt(int value) 
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();
	_elements.addElement(new Integer(value));
    }

    public void writeLong(long value) 
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();
	_elements.addElement(new Long(value));
    }

public void writeFloat(float value)
	throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");
	
	_check();
	_elements.addElement(new Float(value));
    }

public void writeDouble(double value)
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");
	
	_check();
	_elements.addElement(new Double(value));
    }

public void writeString(String value)
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");
	
	_check();
	_elements.addElement(value);
    }

    public void writeBytes(byte[] value)
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();
	_elements.addElement(_copyBytes(value));
    }

public void writeBytes(byte[] value, int off, int len)
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();
	if (value == null)
	    throw new NullPointerException();

	// The check off+len<0 catches int overflow of the sum. For example, off 1 and len
	// Integer.MAX_VALUE wrap to a negative number, which would otherwise pass the upper-bound
	// test.
	if (off < 0 || off > value.length || len < 0 || off+len > value.length
	    || off+len<0)
	    throw new IndexOutOfBoundsException();

	// Stores a new array holding only the requested slice, so later changes to the caller's array
	// do not reach the body.
	if (len == 0)
	_elements.addElement(new byte[0]);
	else 
	{
	    byte[] byteValue = new byte[len];
	    System.arraycopy(value, off, byteValue, 0, len);
	    _elements.addElement(byteValue);
	}
    }

    /**
     * A non-null value for which getFieldType returns 0xff is accepted only if the
     * JMS_TIBCO_MSG_EXT property exists and getExtendedType does not also return 0xff. Null and
     * other values are appended without that check.
     */
    public void writeObject(Object value)
        throws JMSException
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");

	_check();

	if (value != null && getFieldType(value) == 0xff)
	{
	    if (!_extmode)
	    {
		_extmode = propertyExists("JMS_TIBCO_MSG_EXT");
		if (!_extmode) 
		    throw new MessageFormatException("Invalid value of class " + value.getClass().getName());
	    }

	    if (getExtendedType(value) == 0xff)
	        throw new MessageFormatException("Invalid value of class " + value.getClass().getName());
	}

	if (value instanceof byte[])
	    _elements.addElement(_copyBytes((byte[]) value));
	else
	    _elements.addElement(value);
    }

    /**
     * Enters read mode at the first element and drops any partial readBytes state. Writes then
     * throw until clearBody or _setBodyWriteable runs.
     */
    public void reset()
        throws JMSException
    {
	_check();
	_readState= true;
	_position = 0;
	_byteValue = null;
	_bytePos = 0;
    }

    /**
     * Empties the vector in place, creating it if it is absent, and returns to write mode with
     * every cursor at zero.
     */
    public void clearBody()
        throws JMSException
    {
	super.clearBody();
	if (_elements == null) 
	    _elements = new Vector();
	_elements.removeAllElements();
	_readState = false;
	_position = 0;
	_byteValue = null;
	_bytePos = 0;
    }

    /**
     * Decodes the body first. A decode failure gives an error text instead of an exception.
     */
    public String toString() 
    {
	try {
	    if (!_bodyLifted) _liftBody();
	} catch (JMSException e) {
	    return "JMSException occurred while converting message into string: " + e.getMessage();
	}

		String ret = "StreamMessage={" + super.toString();

		ret += " Fields={" + _fieldsToString() + " } }";

	return ret;
    }

    /**
     * Renders each element as " {…}" through _toTypedString, in body order. An empty or missing
     * body gives "".
     */
    String _fieldsToString() 
    {
	try {
	    if (!_bodyLifted) _liftBody();
	} catch (JMSException e) {
	    return "JMSException occurred while converting message into string: " + e.getMessage();
	}

		if (_elements == null || _elements.size() == 0)
			return "";
		String ret = "";
		for (int i = 0; i < _elements.size(); i++) {
			Object value = _elements.elementAt(i);
			ret += " {" + _toTypedString(value) + "}";
		}
		return ret;
	}

    /**
     * For a non-null class this always throws, so the body has to be read through the stream
     * methods. isBodyAssignableTo matches this by always returning false.
     */
    @Override
    public <T> T getBody(Class<T> c) throws JMSException
    {
	if (c == null) throw new IllegalArgumentException("null class");

	throw new MessageFormatException("StreamMessages are not supported.");
    }

    @Override
    public boolean isBodyAssignableTo(Class c) throws JMSException
    {
	if (c == null) throw new IllegalArgumentException("null class");

	return false;
    }

}
