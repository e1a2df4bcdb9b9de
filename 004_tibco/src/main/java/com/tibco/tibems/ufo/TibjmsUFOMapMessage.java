package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsMapMessage;
import com.tibco.tibjms.TibjmsStreamMessage;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.StreamMessage;

//=========================================================================
//
//  TibjmsUFOMapMessage implements the <code>MapMessage</code> interface 
//  with Unified Failover support
//
//=========================================================================
/**
  The TibjmsUFOMapMessage class is an implementation of the
  <code>javax.jms.MapMessage</code> interface. A map message is filled and
  its values are read by accessing the data stored in it by name.
 */
public class TibjmsUFOMapMessage
    extends TibjmsUFOMessage
    implements MapMessage, Serializable, Cloneable {

    private static final long serialVersionUID = 8795585569450140040L;

    /**
      Constructor for TibjmsUFOMapMessage
      */
    TibjmsUFOMapMessage(TibjmsUFOConnection connection,
	                MapMessage          message) {
	// The wrapped message is held by the base class as _message, and every accessor here casts it
	// to MapMessage. The connection may be null, as for wrappers created in getObject.
	super(connection, message);
    }

    /**
      Clones this <code>TibjmsUFOMapMessage</code> object by invoking
      its superclass clone() method.
      */
    public Object clone() {
	// Nothing is copied here beyond what the superclass clone does.
	TibjmsUFOMapMessage msg = (TibjmsUFOMapMessage) super.clone();

	return msg;
    }

    /**
      Reads a <code>boolean</code> value with the given name. 

      @param name the name of the <code>boolean</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public boolean getBoolean(String name) throws JMSException {
	// All typed getters delegate directly, so type conversion and errors for null or missing names
	// come from the wrapped message.
	return ((MapMessage) _message).getBoolean(name);
    }
    /**
      Reads a <code>byte</code> value with the given name. 

      @param name the name of the <code>byte</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public byte getByte(String name) throws JMSException {
	return ((MapMessage) _message).getByte(name);
    }
    
    /**
      Reads a <code>short</code> value with the given name. 

      @param name the name of the <code>short</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public short getShort(String name) throws JMSException {
	return ((MapMessage) _message).getShort(name);
    }

    /**
      Reads a <code>char</code> value with the given name. 

      @param name the name of the <code>char</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public char getChar(String name) throws JMSException {
	return ((MapMessage) _message).getChar(name);
    }

    /**
      Reads a <code>int</code> value with the given name. 

      @param name the name of the <code>int</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public int getInt(String name) throws JMSException {
	return ((MapMessage) _message).getInt(name);
    }


    /**
      Reads a <code>long</code> value with the given name. 

      @param name the name of the <code>long</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public long getLong(String name) throws JMSException {
	return ((MapMessage) _message).getLong(name);
    }

    /**
      Reads a <code>float</code> value with the given name. 

      @param name the name of the <code>float</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public float getFloat(String name) throws JMSException {
	return ((MapMessage) _message).getFloat(name);
    }

    /**
      Reads a <code>double</code> value with the given name. 

      @param name the name of the <code>double</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public double getDouble(String name) throws JMSException {
	return ((MapMessage) _message).getDouble(name);
    }

    /**
      Reads a <code>String</code> value with the given name. 

      @param name the name of the <code>String</code> in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public String getString(String name) throws JMSException {
	return ((MapMessage) _message).getString(name);
    }

    /**
      Reads a <code>byte</code> array value with the given name. 

      @param name the name of the <code>byte</code> array in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public byte[] getBytes(String name) throws JMSException {
	return ((MapMessage) _message).getBytes(name);
    }

    /**
      Reads a Java object value with the given name. 

      @param name the name of the Java object in the Map
      (cannot be null)

      @exception JMSException if the provider does not support the 
      requested value type, the name is null, or name does not exist
      */
    public Object getObject(String name) throws JMSException {
	// Nested map and stream messages are wrapped so callers see UFO types. The wrappers get a null
	// connection; any other value, including null, is returned unchanged.
	Object value = ((MapMessage) _message).getObject(name);
	Object result = null;

	// The checks use the concrete TibjmsMapMessage and TibjmsStreamMessage classes, not the
	// interfaces. Other MapMessage or StreamMessage implementations come back unwrapped.
	if (value instanceof TibjmsMapMessage) {
	    result = new TibjmsUFOMapMessage(null, (MapMessage) value);
	}
	else if (value instanceof TibjmsStreamMessage) {
	    result = new TibjmsUFOStreamMessage(null, (StreamMessage) value);
	}
	else {
	    result = value;
	}

	return result;
    }

    /**
      Returns an <code>Enumeration</code> of all the Names in the 
      <code>MapMessage</code>

      @return an Enumeration of all the names in this <code>MapMessage</code>
      */
    public Enumeration getMapNames() throws JMSException {
	// The names come straight from the wrapped message.
	return ((MapMessage)_message).getMapNames();
    }

    /**
      Sets a <code>boolean</code> value with the given name into the Map

      @param name the name of the <code>boolean</code>
      (cannot be null)

      @param value the <code>boolean</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setBoolean(String name, boolean value) 
	                                    throws JMSException {
	((MapMessage) _message).setBoolean(name, value);
    }

    /**
      Sets a <code>byte</code> value with the given name into the Map

      @param name the name of the <code>byte</code>
      (cannot be null)

      @param value the <code>byte</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setByte(String name, byte value)
	                                    throws JMSException {
	((MapMessage) _message).setByte(name, value);
    }
    
    /**
      Sets a <code>short</code> value with the given name into the Map

      @param name the name of the <code>short</code>
      (cannot be null)

      @param value the <code>short</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setShort(String name, short value)
	                                    throws JMSException {
	((MapMessage) _message).setShort(name, value);
    }

    /**
      Sets a <code>char</code> value with the given name into the Map

      @param name the name of the <code>char</code>
      (cannot be null)

      @param value the <code>char</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setChar(String name, char value)
	                                    throws JMSException {
	((MapMessage) _message).setChar(name, value);
    }

    /**
      Sets an <code>int</code> value with the given name into the Map

      @param name the name of the <code>int</code>
      (cannot be null)

      @param value the <code>int</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setInt(String name, int value)
	                                    throws JMSException {
	((MapMessage) _message).setInt(name, value);
    }

    /**
      Sets a <code>long</code> value with the given name into the Map

      @param name the name of the <code>long</code>
      (cannot be null)

      @param value the <code>long</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setLong(String name, long value)
	                                    throws JMSException {
	((MapMessage) _message).setLong(name, value);
    }

    /**
      Sets a <code>float</code> value with the given name into the Map

      @param name the name of the <code>float</code>
      (cannot be null)

      @param value the <code>float</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setFloat(String name, float value)
	                                    throws JMSException {
	((MapMessage) _message).setFloat(name, value);
    }

    /**
      Sets a <code>double</code> value with the given name into the Map

      @param name the name of the <code>double</code>
      (cannot be null)

      @param value the <code>double</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setDouble(String name, double value)
	                                    throws JMSException {
	((MapMessage) _message).setDouble(name, value);
    }

    /**
      Sets a <code>String</code> value with the given name into the Map

      @param name the name of the <code>String</code>
      (cannot be null)

      @param value the <code>String</code> value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setString(String name, String value)
	                                    throws JMSException {
	((MapMessage) _message).setString(name, value);
    }

    /**
      Sets a <code>byte</code> array value with the given name into the Map

      @param name the name of the <code>byte</code>
      (cannot be null)

      @param value the <code>byte</code> array value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setBytes(String name, byte[] value)
	                                    throws JMSException {
	((MapMessage) _message).setBytes(name, value);
    }

    /**
      Sets a portion of the <code>byte</code> array value with the given
      name into the Map 

      @param name the name of the <code>byte</code>
      @param value the <code>byte</code> array value to set in the Map
      @param offset the initial offset within the byte array
      @param length the number of bytes to use

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if  the name is null or if the offset
      and the length are not in the byte array
      */
    public void setBytes(String name, byte[] value, int offset, int length)
	throws JMSException {
	((MapMessage) _message).setBytes(name, value, offset, length);
    }

    /**
      Sets an Java object with the given name into the Map

      @param name the name of the object
      (cannot be null)

      @param value the Java object value to set in the Map

      @exception JMSException if the provider fails to write the message
      @exception IllegalArgumentException if the name is null
      */
    public void setObject(String name, Object value)
	                                    throws JMSException {
	// This is the reverse of getObject: UFO wrappers are replaced by the object their
	// getJMSMessage() returns, so no UFO wrapper is stored in the map. When that inner object is a
	// TibjmsMapMessage, a later getObject returns a new wrapper, not the instance passed in here.
	Object valueToSet = null;

	if (value instanceof TibjmsUFOMapMessage) {
	    valueToSet = ((TibjmsUFOMapMessage) value).getJMSMessage();
	}
	else if (value instanceof TibjmsUFOStreamMessage) {
	    valueToSet = ((TibjmsUFOStreamMessage) value).getJMSMessage();
	}
	else {
	    // Everything that is not a UFO map or stream message, including null, goes to the wrapped
	    // message unchanged; the wrapped message decides which types it accepts.
	    valueToSet = value;
	}

	((MapMessage) _message).setObject(name, valueToSet);
    }

    /**
      Indicates whether an item exists in the Map

      @param name the name of the item in the Map
      (cannot be null)

      @return true if the item does exist

      @exception JMSException if the JMS provider fails to check existence of
      the item due to internal error
      */
    public boolean itemExists(String name) throws JMSException {
	// Existence is checked on the wrapped message.
	return ((MapMessage) _message).itemExists(name);
    }

    /**
      Clears out the message body, but not the header nor the properties.
      */
    public void clearBody() throws JMSException {
	((MapMessage) _message).clearBody();
    }

    /**
      Returns a descriptive string for this message.
     */
    public String toString() {
	// This returns the wrapped message's own text, with no UFO marker, unlike
	// TibjmsUFODestination.toString.
	return ((MapMessage) _message).toString();
    }
}
