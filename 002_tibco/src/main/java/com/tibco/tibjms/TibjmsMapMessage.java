package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * Map message implementation.<br>
 * Fields are kept in a map of names to values. Values of the standard
 * types (String, Boolean, Byte, Short, Character, Integer, Long, Float,
 * Double and byte arrays) are always accepted; other values are accepted
 * only in extended message mode.
 */
public class TibjmsMapMessage extends TibjmsMessage implements MapMessage, Serializable, Cloneable, TibjmsxConst

{
	private static final long serialVersionUID = 5718548447690166261L;
	HashMap _fields = null;
	private boolean _extmode = false;

	/**
	 * Fields exist only after the body is lifted, so lift first. A null map and an empty map both
	 * count as no body.
	 */
	final boolean
		_hasBody() throws JMSException
	{
		if (!_bodyLifted)
			_liftBody();
		if (_fields == null)
			return false;
		return _fields.size() > 0;
	}

	/**
	 * Returns true only when the fields went out compressed. It returns false with nothing written
	 * when there are no fields, and also after any uncompressed write.
	 */
	final boolean
		writeBody(TibjmsxStream msg, boolean compressedMessage)
		throws JMSException
	{
		if (!_bodyLifted)
			_liftBody();
		if (_fields == null)
			return false;
		if (_fields.size() == 0)
		{
			return false;
		}
		Iterator i = _fields.entrySet().iterator();

		// Fields are written straight into msg unless compression is requested. In that case they
		// go to a scratch stream first.
		TibjmsxStream realMsg = msg;

		if (compressedMessage)
		{
			realMsg = new TibjmsxStream(256);
			// The scratch stream must use the same string encoding as msg so the bytes match an
			// uncompressed write.
			realMsg.encoding = msg.encoding;
		}

		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			// Each field is written as its name followed by its value. readBody reads them back in
			// that same order.
			realMsg.writeString((String) e.getKey(), false);
			realMsg.writeObject(e.getValue(), 255,true);
		}
		if (compressedMessage)
		{
			// If compression is not used, the scratch bytes are copied into msg uncompressed and
			// false is returned.
			if (msg.writeCompressed(_session,realMsg.buffer,0,realMsg.curpos))
				return true;
			else
				msg.write(realMsg.buffer, 0, realMsg.curpos);
		}
		return false;
	}

	final void
		readBody(TibjmsxStream msg, boolean compressedMessage)
		throws EOFException,JMSException
	{
		// plsize is the body length in bytes. current marks where the body starts, so the loop
		// stops at current + plsize.
		int plsize = msg.readInt();
		int current = msg.curpos;

		// Reuse the existing map but empty it, so fields from an earlier body never survive a new
		// read.
		if (_fields == null)
			_fields = new HashMap();
		else
            _fields.clear();
		if (plsize>0)
        {
			if (!compressedMessage)
			{
				while (msg.curpos< (current + plsize))
				{
					String key = msg.readString(false);
					Object value = msg.readObject();
					_fields.put(key,value);
				}
				// A last field that runs past the end leaves curpos beyond the limit. For example,
				// with plsize 20 and fields taking 22 bytes, reading stops at 22 and this check
				// throws.
				if (msg.curpos != current + plsize)
					throw new JMSException("Corrupted MapMessage body");
			}
			else
			{
				byte[] decompressedMsg = msg.readCompressed();
				// When readCompressed yields null, the map is left empty and no error is raised.
				if (decompressedMsg != null)
				{
					TibjmsxStream realMsg = new TibjmsxStream(decompressedMsg,0,decompressedMsg.length);
					realMsg.encoding = msg.encoding;

					while (realMsg.curpos < realMsg.buflen)
					{
						String key = realMsg.readString(false);
						Object value = realMsg.readObject();
						_fields.put(key,value);
					}
					if (realMsg.curpos != realMsg.buflen)
						throw new JMSException("Corrupted MapMessage body");
				}
			}
        }
		// After any read, even an empty one, the body is read-only. Setters throw until clearBody
		// resets this.
		_readState = true;
	}

	TibjmsMapMessage()
	{
		// A new message starts with a writable body.
		super(5);
		_readState = false;
	}

	TibjmsMapMessage(
		TibjmsSession session)
	{
		super(session, 5);
		_readState = false;
	}

	TibjmsMapMessage(
		byte[] msg,
		int lenSize)
		throws JMSException
	{
		super(5);
		_read(msg,lenSize);
	}


    /**
     * Clones MapMessage object
     */
    public Object
        clone()
    {
        // super.clone may return null, so the copy is only filled in when it is not.
        TibjmsMapMessage mm = (TibjmsMapMessage) super.clone();
        if (mm != null)
        {
        	// The type code is set to the same value the constructors pass to super.
        	mm._type = 5;
        	if (_fields != null)
        	{
        		// The clone gets its own map, so adding or removing fields on either message does
        		// not affect the other.
        		mm._fields = new HashMap();
        		for (Object objKey : _fields.keySet())
        		{
        			
        			// deep copy of map entry - get entry
        			Object objTib = _fields.get(objKey);
        			
        			Object objCloneTib = objTib;  //deep copy doesn't apply if object is not byte[]
        			
        			// Only byte arrays are copied element by element. All other values are shared
        			// by reference between original and clone.
        			if (objTib != null && objTib instanceof byte[])
        			{
        				byte[] tmpMsgBytes = (byte []) objTib;
        				byte[] tmpMsgCloneBytes = new byte[tmpMsgBytes.length];
        				
        				// A zero-length array needs no copy. The new empty array is still stored.
        				if (tmpMsgBytes.length > 0)
        				{
        					System.arraycopy(tmpMsgBytes, 0, 
                         		   tmpMsgCloneBytes, 0, 
                         		   tmpMsgBytes.length);
        				}
        				
        				objCloneTib = tmpMsgCloneBytes;
        	
        			}
        			
        			mm._fields.put(objKey, objCloneTib);
        		}
        	}
        }
        return mm;
    }

	/**
	 * Every accessor calls this first. It lifts the body and guarantees a non-null map, so callers
	 * can use _fields directly.
	 */
	private final void
		_check()
		throws JMSException
	{
		if (!_bodyLifted)
			_liftBody();
		if (_fields == null)
			_fields = new HashMap();
	}

	// MapMessage methods
    /**
     * Reads a Boolean value from the Map message stream.

     * @param name the name of the Boolean
     *
     * @return the Boolean value with the given name.
     *
     * @throws JMSException
     */
    public boolean
        getBoolean(
		String name)
		throws JMSException
    {
		_check();
		// Getters pass the raw stored value, or null for a missing name, together with the name to
		// the conversion helper.
		return asBoolean(_fields.get(name), name);
    }

    /**
     * Reads a byte value from the Map message stream.
     *
     * @param name the name of the byte.
     *
     * @return the byte value with the given name.
     *
     * @throws JMSException
     */
    public byte
        getByte(
		String name)
		throws JMSException
    {
		_check();
		return asByte(_fields.get(name), name);
    }

    /**
     * Reads a short value from the Map message stream.
     *
     * @param name the name of the short.
     *
     * @return the short value with the given name.
     *
     * @throws JMSException
     */
    public short
        getShort(
		String name)
		throws JMSException
    {
		_check();
		return asShort(_fields.get(name), name);
    }

    /**
     * Read a Character value from the Map message.
     *
     * @param name the name of the Character.
     *
     * @return the Character value with the given name.
     *
     * @throws JMSException
     */
    public char
        getChar(
		String name)
		throws JMSException
    {
		_check();
		return asChar(_fields.get(name), name);
    }

    /**
     * Reads a int value from the Map message stream.
     *
     * @param name the name of the int.
     *
     * @return the int value with the given name.
     *
     * @throws JMSException
     */
    public int
        getInt(
		String name)
		throws JMSException
    {
		_check();
		return asInteger(_fields.get(name), name);
    }

    /**
     * Reads a long value from the Map message stream.
     *
     * @param name the name of the long.
     *
     * @return the long value with the given name.
     *
     * @throws JMSException
     */
    public long
        getLong(
		String name)
		throws JMSException
    {
		_check();
		return asLong(_fields.get(name), name);
    }

    /**
     * Reads a float value from the Map message stream.
     *
     * @param name the name of the float.
     *
     * @return the float value with the given name.
     *
     * @throws JMSException
     */
    public float
        getFloat(
		String name)
		throws JMSException
    {
		_check();
		return asFloat(_fields.get(name), name);
    }

    /**
     * Reads a double value from the Map message stream.
     *
     * @param name the name of the double.
     *
     * @return the double value with the given name.
     *
     * @throws JMSException
     */
    public double
        getDouble(
		String name)
		throws JMSException
    {
		_check();
		return asDouble(_fields.get(name), name);
    }

    /**
     * Reads a String value from the Map message stream.
     *
     * @param name the name of the String.
     *
     * @return the String value with the given name.
     *
     * @throws JMSException
     */
    public String
        getString(
		String name)
		throws JMSException
    {
		_check();
		return asString(_fields.get(name), name);
    }

    /**
     * Read a byte array value from the Map message.
     *
     * @param name the name of the byte array.
     *
     * @return a copy of the byte array stored in the field.
     *
     * @throws JMSException
     */
    public byte[]
        getBytes(
		String name)
		throws JMSException
    {
		_check();
		// The same helper and flag are used by getObject for byte array values.
		return asBytes(_fields.get(name), name, true);
    }

    /**
     * Reads a object value associated with a name from the Map message stream.
     * <br>
     * Byte array values are returned as copies; other values are
     * returned as stored.
     *
     * @param name the name of the Java object
     *
     * @return the Java object stored in the field, or null if there is none
     *
     * @throws JMSException
     */
    public Object
		getObject(
		String name)
		throws JMSException
    {
		_check();
		if (_fields == null)
			return null;
		Object value = _fields.get(name);
		if (value != null && value instanceof byte[])
			return asBytes(value, null, true);
		else
			return value;
    }

    /**
     * Gets the number of the fields in the Map message
     *
     * @return the number of fields
     *
     * @throws JMSException
     */
    public int
        getFieldCount()
		throws JMSException
    {
		_check();
		return _fields.size();
    }

    /**
     * Returns an enumeration of all the names in the Map message.
     * Note that the fields ordering is undefined, because a HashMap
     * is used. It is therefore recommended for the client to sort
     * the enumeration returned if particular order is important.
     *
     * @return an enumeration of all the names in this Map message.
     *
     * @throws JMSException
     */
    public Enumeration
        getMapNames()
		throws JMSException
    {
		_check();
		// The enumeration is backed by the live key set. Adding a new name while enumerating can
		// make the next step throw ConcurrentModificationException.
		return Collections.enumeration(_fields.keySet());
    }

    /**
     * Sets a boolean value with the given name, into the Map message.
     *
     * @param name the name of the boolean.
     * @param value the boolean value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
        setBoolean(
		String name,
		boolean value)
		throws JMSException
    {
        // The writeability check comes before the name check, so a read-only message reports
        // MessageNotWriteableException even for an empty name. Setting an existing name replaces
        // its value whatever its type.
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Boolean(value));
    }

    /**
     * Sets a byte value with the given name, into the Map message.
     *
     * @param name the name of the byte.
     * @param value the byte value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
        setByte(
		String name,
		byte value)
		throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Byte(value));
    }

    /**
     * Sets a short value with the given name, into the Map Message.
     *
     * @param name the name of the short.
     * @param value the short value to set in the Map Message.
     *
     * @throws JMSException
     */
    public void
        setShort(
		String name,
		short value)
		throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Short(value));
    }

    /**
     * Sets a Unicode character value with the given name, into the Map message.
     *
     * @param name the name of the Unicode character.
     * @param value the Unicode character value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
        setChar(
		String name,
		char value)
		throws JMSException
    {
		if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Character(value));
    }

    /**
     * Sets a int value with the given name, into the Map message.
     *
     * @param name the name of the int.
     * @param value the int value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
		setInt(
		String name,
		int value)
		throws JMSException
	{
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Integer(value));
	}

    /**
     * Sets a long value with the given name, into the Map message.
     *
     * @param name the name of the long.
     * @param value the long value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
		setLong(
		String name,
		long value)
		throws JMSException
	{
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Long(value));
	}

    /**
     * Sets a float value with the given name, into the Map message.
     *
     * @param name the name of the float.
     * @param value the float value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
		setFloat(
		String name,
		float value)
		throws JMSException
	{
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Float(value));
	}

    /**
     * Sets a double value with the given name, into the Map message.
     *
     * @param name the name of the double.
     * @param value the double value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
		setDouble(
		String name,
		double value)
		throws JMSException
	{
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, new Double(value));
	}

    /**
     * Sets a String value with the given name, into the Map message.
     *
     * @param name the name of the String.
     * @param value the String value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
		setString(
		String name,
		String value)
		throws JMSException
	{
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		// A null value is stored as a real entry. itemExists then returns true while getObject
		// returns null.
		_fields.put(name, value);
	}

    /**
     * Sets a byte array value with the given name, into the Map message.
     *
     * @param name the name of the byte array.
     * @param value the byte array value to set in the Map message. The
	 * array is copied so the value of name will not be altered.
     *
     * @throws JMSException
     */
    public void
        setBytes(
		String name,
		byte value[])
		throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		_fields.put(name, _copyBytes(value));
	}

    /**
     * Sets a portion of the byte array value with the given name, into the Map message.
     *
     * @param name the name of the byte array.
     * @param value the byte array value to set in the Map message.
     * @param offset the initial offset within the byte array.
     * @param length the number of bytes to use.
     *
     * @throws JMSException
     */
    public void
        setBytes(
		String name,
        byte[] value,
        int offset,
        int length)
        throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length()==0)
			throw new IllegalArgumentException("null or empty name");
		// The body is lifted before the argument checks, so it happens even when this call throws.
		_check();
		if (value == null)
			throw new NullPointerException();
		// The last test catches int overflow. For example, offset 1 and length Integer.MAX_VALUE
		// wrap to a negative sum. With a 10-byte array, offset 4 and length 6 pass and copy bytes
		// 4 to 9, while length 7 fails.
		if (offset < 0 || offset > value.length ||
			length < 0 || (offset+length) > value.length || (offset+length) < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		if (length == 0)
			_fields.put(name, new byte[0]);
		else
		{
			byte[] valval = new byte[length];
			System.arraycopy(value,offset,valval,0,length);
			_fields.put(name, valval);
		}
    }

    /**
     * Sets an object value with the given name, into the Map message.
     * <br>
     * Null values and values of the standard types are accepted.
     * Values of other classes are accepted only when extended message
     * mode is in effect (the JMS_TIBCO_MSG_EXT property exists) and
     * the class is a supported extended type; otherwise a
     * MessageFormatException is thrown. Byte arrays are copied.
     *
     * @param name the name of the Java object.
     * @param value the Java object value to set in the Map message.
     *
     * @throws JMSException
     */
    public void
		setObject (
		String name,
		Object value)
		throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException("Message body not writeable");
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("null or empty name");
		_check();
		// Null values skip type checking entirely. A value the field-type lookup reports as 255 is
		// accepted only in extended mode.
		if (value != null && getFieldType(value)==255)
		{
			// The property is looked up only until it is found once. After that _extmode stays
			// true for this object, and clearBody does not reset it.
			if (!_extmode)
			{
				_extmode = propertyExists("JMS_TIBCO_MSG_EXT");
				if (!_extmode)
					throw new MessageFormatException("Invalid value of class " + value.getClass().getName());
			}
			// Even in extended mode, the class must also be a known extended type.
			if (getExtendedType(value)==255)
				throw new MessageFormatException("Invalid value of class " + value.getClass().getName());
		}
		if (value instanceof byte[])
			_fields.put(name, _copyBytes((byte[])value));
		else
			_fields.put(name, value);

    }

    /**
     * Indicates whether a name-value field exists in the Map message.
     *
     * @param name the name of the field to be checked.
     *
     * @return true if the field does exist.
     *
     * @throws JMSException
     */
    public boolean
        itemExists(
        String name)
        throws JMSException
	{
		_check();
		return _fields.containsKey(name);
	}

	public void
		clearBody()
		throws JMSException
	{
		// Reset the base message first, then make sure the map exists before emptying it and
		// making the body writable again.
		super.clearBody();
		_check();
		_fields.clear();
		_readState = false;
	}

	String
		_fieldsToString()
	{
		// Returns an empty string without lifting the body. toString lifts it beforehand so the
		// fields are visible.
		if (_fields == null)
			return "";
		String f = "";
		try
		{
			Enumeration en = getMapNames();
			while (en.hasMoreElements())
			{
				String name = (String)en.nextElement();
				f += " " + name + "={" + _toTypedString(_fields.get(name)) + "}";
			}
		}
		catch (JMSException e){}
		return f;
	}


	/**
	 * Convert message to String (for debugging purposes only).
	 */
	public String
		toString()
	{
		try{
			// If the lift fails, the error text is returned instead of the message contents.
			if (!_bodyLifted) _liftBody();
		} catch (JMSException e)
		{
			return "JMSException occurred while converting message into string: "+
					e.getMessage();
		}
		String s = "MapMessage={"+super.toString();
		s += " Fields={"+_fieldsToString()+" } }";
		return s;
	}

	public <T> T getBody(Class<T> c) throws JMSException
	{
		if (c == null) throw new IllegalArgumentException("null class");

		if (!isBodyAssignableTo(c))
			throw new MessageFormatException("Cannot convert body into " + c.getSimpleName() + ".");

		if (!_hasBody()) return null;
		return (T) new HashMap(_fields);
	}

	public boolean isBodyAssignableTo(Class c) throws JMSException
	{
		if (c == null) throw new IllegalArgumentException("null class");

		if (!_hasBody()) return true;
		return c.isAssignableFrom(HashMap.class);
	}

}
