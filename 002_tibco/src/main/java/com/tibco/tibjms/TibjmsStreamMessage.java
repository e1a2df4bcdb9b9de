/*
 * Holds a stream message body as an ordered Vector of element objects: in write mode each writeXXX
 * call appends one element, and in read mode each readXXX call converts the element at a cursor
 * and moves past it. The mode lives in _readState; readBody, reset and the incoming-message
 * constructor switch to reading from the first element, while clearBody, _setBodyWriteable and the
 * client constructors switch to writing. writeBody serializes every element to a network stream,
 * optionally through a temporary buffer so the bytes can be compressed. Most body accessors first
 * call _liftBody when _bodyLifted is false. readBytes keeps a partly consumed byte array across
 * calls in _byteValue and _bytePos.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * <code>TibjmsStreamMessage</code> implements the JMS API StreamMessage interface.
 * The stream is backed by a collection of elements, which are read sequentially
 * by application code through <code>readXXX()</code> methods. Once the message is
 * received, or <code>reset()</code> is called, the message is in readable mode.
 */
public class TibjmsStreamMessage extends TibjmsMessage implements StreamMessage, Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = 7017371183043433845L;
    /**
     * Reference to the vector of message elements
     */
    Vector          _elements = null;

    /**
     * Current reading position
     */
    transient int _position = 0;
    
    /**
     * Reading state for a byte array element partially read by readBytes()
     */
    transient byte[]        _byteValue = null;
    /**
     * Offset in _byteValue of the next byte readBytes will copy; it is set back to 0 whenever a
     * new element is taken or the cursor state is reset.
     */
    transient int         _bytePos = 0;
    
    /**
     * Flag, which indicates that extended element types are allowed
     */
    private boolean         _extmode = false;
    
    /**
     * Specifies that content is readable
     */
    private static final int _READ = 0;
    
    /**
     * Specifies that content is writeable
     */
    private static final int _WRITE = 1;
    
    /**
     * Lifts the body if needed, then reports whether it holds at least one element; a null vector
     * counts as empty.
     */
    final boolean _hasBody() throws JMSException
    {
        // make sure content is fully avaible
        if (!_bodyLifted)
            _liftBody();
            
        if (_elements == null)
            return false;
        return (_elements.size() > 0);
    }
    
    /*
     * This method writes content ("lift" the message data from the
     * _elements array to the network read/write buffer) when the
     * message is being sent
     */
    final boolean writeBody(TibjmsxStream ios, boolean tryCompress) throws JMSException
    {
        // make sure content is fully avaible
        if (!_bodyLifted)
            _liftBody();
            
        if (_elements == null)
            return false;
            
        if (_elements.size() == 0)
            return false;
            
        // With compression the elements are first written into a temporary 128-byte stream using
        // the same encoding; without it they go straight into ios.
        TibjmsxStream bbuf = ios;
        if (tryCompress)
        {
            // try to compress body - first write it into temporary stream
            bbuf = new TibjmsxStream(128);
            bbuf.encoding = ios.encoding;
        }

        for (int i = 0; i < _elements.size(); i++)
            bbuf.writeObject(_elements.elementAt(i), 0xff, true); // elementAt is synchronized

        // Returns true only when writeCompressed accepted the data; if it declines, the buffered
        // bytes are written uncompressed and false is returned, the same value returned for an
        // uncompressed or empty body.
        if (tryCompress)
        {
            // try to compress body
            if (!ios.writeCompressed(_session, bbuf.buffer, 0, bbuf.curpos))
                ios.write(bbuf.buffer, 0, bbuf.curpos); // just write uncompressed data
            else
                return true;
        }
        return false;
    }

    final void readBody(TibjmsxStream ios, boolean tryCompress) throws EOFException, JMSException
    {
        // The leading int is used as the body's byte length, not an element count: elements are
        // read until the cursor reaches nextpos + numobj. For example, with 20 read at curpos 100,
        // objects are read until curpos reaches 120.
        int numobj = ios.readInt();
        int nextpos = ios.curpos;

        // An existing vector is reused but cleared, so elements from an earlier body never remain.
        if (_elements == null)
            _elements = new Vector();
        else
            _elements.clear();

        if (numobj > 0)
        {
            if (!tryCompress)
            {
                for (; ios.curpos < nextpos + numobj;)
                    _elements.addElement(ios.readObject());
            
                // An element that runs past the declared length leaves the cursor beyond the end
                // (e.g. 123 instead of 120), which is treated as a corrupted body.
                if (ios.curpos != nextpos + numobj)
                    throw new JMSException("Corrupted StreamMessage body");
            }
            else
            {
                byte buffer[] = ios.readCompressed();
                // When readCompressed yields null, the body stays empty but the message still
                // becomes readable.
                if (buffer != null)
                {
                    TibjmsxStream cios =  new TibjmsxStream(buffer, 0, buffer.length);
                    cios.encoding = ios.encoding;
                    for (; cios.curpos < cios.buflen;)
                        _elements.addElement(cios.readObject());

                    if (cios.curpos != cios.buflen)
                        throw new JMSException("Corrupted MapMessage body");
                }
            }
        }
        // After decoding, the message is readable from the first element.
        _readState = true;
        _position = 0;
    }    
    
    /*
     * This method makes the message writable. It also rebuilds 
     * _elements collection from the internal message buffer (if needed).
     */
    void _setBodyWriteable() throws JMSException
    {
        // _check guarantees a vector exists before its size is read.
        _check();
        // The cursor is moved past the last element; writers append with addElement, so existing
        // content is kept.
        _position = _elements.size();   // append write mode
        _byteValue = null;
        _bytePos = 0;
        _readState = false;
    }
    
    /*
     * Constructor for client side message creation
     */
    TibjmsStreamMessage()
    {
        // The client constructors start in write mode with an empty cursor state; the vector is
        // created lazily by _check.
        super(2);
        _position = 0;
        _readState = false;
        _byteValue = null;
        _bytePos = 0;    
    }

    /*
     * Constructor for client side message creation
     */
    TibjmsStreamMessage(TibjmsSession sess)
    {
        super(sess, 2);
        _position = 0;
        _readState = false;
        _byteValue = null;
        _bytePos = 0;    
    }

    /*
     * Constructor for incoming message
     */
    TibjmsStreamMessage(byte body[], int length) throws JMSException
    {
        super(2);
        // An incoming body is decoded by _read and the message starts in read mode at the first
        // element.
        _read(body, length);
        _readState = true;
        _position = 0;
    }
    
    public Object clone()
    {
        TibjmsStreamMessage msg = (TibjmsStreamMessage) super.clone();
        
        // A null result from the superclass clone is passed through unchanged.
        if (msg == null)
            return msg;
        
        if (_elements != null)
        {
            msg._elements = new Vector(_elements.size());
            for (int i = 0; i < _elements.size(); i++)
            {
                Object obj = _elements.elementAt(i);
                // Byte array elements are duplicated so the clone and the original never share
                // array contents; other elements are added to the new vector as the same
                // references.
                if (obj != null && obj instanceof byte[])
                {
                    byte nb[] = (byte[])obj;
                    byte bytes[] = new byte[nb.length];
                    
                    if (nb.length > 0)
                        System.arraycopy(nb, 0, bytes, 0, nb.length);
                    obj = bytes;
                }
                msg._elements.addElement(obj);
            }
        }
        return msg;
    }
    
    
    /**
     * Makes sure that the body is lifted and the elements vector exists.
     */
    private final void _check() throws JMSException
    {
        // Lifts the body and creates an empty vector if none exists, so callers can use size and
        // addElement without null checks.
        if (!_bodyLifted)
            _liftBody();
        if (_elements == null)
            _elements = new Vector();
    }

    public int getFieldCount() throws JMSException
    {
        _check();
        // Counts all elements, including those already read.
        return (_elements.size());
    }
    
    public boolean readBoolean() throws JMSException
    {
        boolean val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();
    
        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        // The cursor advances only after the conversion returns, so if asBoolean throws, the same
        // element can be read again with another method; the other typed readers follow the same
        // order.
        val = asBoolean(_elements.elementAt(_position), null);
        _position++;
        return val;
    }

    public byte readByte() throws JMSException
    {
        byte val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();

        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        val = asByte(_elements.elementAt(_position), null);
        _position++;
        return val;
    }

    public short readShort() throws JMSException
    {
        short val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();

        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        val = asShort(_elements.elementAt(_position), null);
        _position++;
        return val;
    }

    public char readChar() throws JMSException
    {
        char val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();

        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        val = asChar(_elements.elementAt(_position), null);
        _position++;
        return val;
    }

    public int readInt() throws JMSException
    {
        int val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();
    
        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        val = asInteger(_elements.elementAt(_position), null);
        _position++;
        return val;
    }

    public long readLong() throws JMSException
    {
        long val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();

        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        val = asLong(_elements.elementAt(_position), null);
        _position++;
        return val;
    }

    public float readFloat() throws JMSException
    {
        float val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();

        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        val = asFloat(_elements.elementAt(_position), null);
        _position++;
        return val;
    }
    
    public double readDouble() throws JMSException
    {
        double val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();
    
        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        val = asDouble(_elements.elementAt(_position), null);
        _position++;
        return val;
    }
    
    public String readString() throws JMSException
    {
        String val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();

        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        val = asString(_elements.elementAt(_position), null);
        _position++;
        return val;
    }
    
    public int readBytes(byte[] array) throws JMSException
    {
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();

        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");

        // The end-of-stream check comes first, so a null array at the end raises
        // MessageEOFException rather than NullPointerException.
        if (array == null)
            throw new NullPointerException("null parameter");

        // A new element is fetched only when no partly read array is pending; otherwise copying
        // continues from _bytePos.
        if (_byteValue == null)
        {
            _byteValue = asBytes(_elements.elementAt(_position), null, false);
            _bytePos = 0;
        }
    
        // An element that asBytes turns into null yields -1 and is skipped.
        if (_byteValue == null)
        {
            _position++;
            return -1;
        }
    
        // An empty array yields 0 and the cursor moves to the next element.
        if (_byteValue.length == 0)
        {
            _byteValue = null;
            _position++;
            return 0;
        }
    
        int sz = array.length;
        int len = _byteValue.length - _bytePos;

        // Reached when the previous call filled the caller's array exactly at the end of the
        // element, e.g. an 8-byte element read with a 4-byte array returns 4, 4, then -1 on this
        // third call.
        if (len <= 0)
        {
            _byteValue = null;
            _position++;
            return -1;
        }
    
        if (sz <= len)
            len = sz;
    
        System.arraycopy(_byteValue, _bytePos, array, 0, len);
    
        _bytePos += len;
        
        // A short copy marks the end of the element: with a 10-byte element and a 4-byte array the
        // calls return 4, 4 and 2, and only the last one advances the cursor.
        if (len < sz)
        {
            _byteValue = null;
            _position++;
        }
        return len;
    }

    public Object readObject() throws JMSException 
	{
        Object val;
    
        if (!_readState)
            throw new MessageNotReadableException("Message not readable");
        _check();
    
        if (_position >= _elements.size())
            throw new MessageEOFException("End of message stream");
        
        // Byte arrays are passed through asBytes before being returned; any other element is
        // returned as stored.
        val = _elements.elementAt(_position);
        _position++;
        if (val != null && val instanceof byte[])
            return asBytes(val, null, true);
        else
            return val;
    }    

    public void writeBoolean(boolean value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        // Each write appends one boxed element at the end, independent of _position.
        _elements.addElement(new Boolean(value));
    }

    public void writeByte(byte value) throws JMSException 
	{
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        _elements.addElement(new Byte(value));
    }

    public void writeShort(short value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        _elements.addElement(new Short(value));
    }

    public void writeChar(char value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        _elements.addElement(new Character(value));
    }

    public void writeInt(int value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        _elements.addElement(new Integer(value));
    }

    public void writeLong(long value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        _elements.addElement(new Long(value));
    }

    public void writeFloat(float value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        _elements.addElement(new Float(value));
    }
    
    public void writeDouble(double value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
    
        _check();
        _elements.addElement(new Double(value));
    }
    
    public void writeString(String value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        // A null string is stored as a null element.
        _elements.addElement(value);
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();
    
        _elements.addElement(_copyBytes(value));
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");
            
        _check();

        if (value == null)
            throw new NullPointerException();
    
        // The offset + length < 0 test catches int overflow: offset 5 with length
        // Integer.MAX_VALUE sums to a negative number and is rejected.
        if (offset < 0 || offset > value.length || 
            length < 0 || offset + length > value.length || offset + length < 0)
            throw new IndexOutOfBoundsException();

        // Only the requested range is stored, in a new array, so later changes to the caller's
        // array do not affect the message.
        if (length == 0)
            _elements.addElement(new byte[0]);
        else
        {
            byte b[] = new byte[length];
            System.arraycopy(value, offset, b, 0, length);
            _elements.addElement(b);
        }
    }
    
    public void writeObject(Object value) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message not writeable");

        _check();

        // A non-null value for which getFieldType returns 0xff is accepted only if the
        // JMS_TIBCO_MSG_EXT property exists and getExtendedType does not also return 0xff;
        // otherwise MessageFormatException is thrown. Null values skip the check.
        if (value != null && getFieldType(value) == 0xff)
        {   // extended type
            if (!_extmode)
            {
                // Once the property has been found, _extmode stays true and the property is not
                // looked up again.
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

    public void reset() throws JMSException
    {
        // Works from either mode: the body is lifted first, then reading restarts at the first
        // element with no partly read byte array.
        _check();
        _readState = true;
        _position = 0;
        _byteValue = null;
        _bytePos = 0;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
            
        // Empties the vector, creating one if absent, and returns to write mode with the cursor at
        // the start.
        if (_elements == null)
            _elements = new Vector();
            
        _elements.removeAllElements();
        
        _readState = false;
        _position = 0;
        _byteValue = null;
        _bytePos = 0;
    }
    
    public String toString()
    {
	    String result;

        // A failure to lift the body is reported in the returned string instead of being thrown.
        try
        {
            if (!_bodyLifted)
                _liftBody();
        }
        catch (JMSException e)
        {
            return "JMSException occurred while converting message into string: " + e.getMessage(); 
        }
        result  = "StreamMessage={" + super.toString();
        result += " Fields={" + _fieldsToString() + " } }";
        return result;
    }

    /**
     * Convert fields only into string. This method automatically extracts content
     * from message buffer if necessary for conversion.
     * @return string representation of message fields.
     */
    String _fieldsToString()
    {
        int i;
        
        try
        {
            if (!_bodyLifted)
                _liftBody();
        }
        catch (JMSException e)
        {
            return "JMSException occurred while converting message into string: " + e.getMessage(); 
        }
        if (_elements == null || _elements.size() == 0)
            return "";

        String result = "";
        // Each element is rendered by _toTypedString and wrapped in braces, in stream order.
        for (i = 0; i < _elements.size(); i++)
            result += " {" + _toTypedString(_elements.elementAt(i)) + "}";
        return result;
    }
};
