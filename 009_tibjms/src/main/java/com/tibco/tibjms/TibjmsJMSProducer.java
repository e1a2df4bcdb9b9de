/*
 * Wraps one TibjmsMessageProducer, created from the context's session with no fixed destination,
 * to provide the fluent JMS 2.0 producer API. Correlation ID, reply-to, type, a completion
 * listener and a map of message properties are kept here under one lock. Delivery mode, priority,
 * time to live, delivery delay and the ID and timestamp flags are passed straight through to the
 * wrapped producer. On each send, a message is built if needed, the stored properties and non-null
 * headers are copied onto it, and it is handed to the wrapped producer, synchronously or with the
 * listener. Checked JMS exceptions are rethrown as their runtime counterparts through builder
 * helpers on TibjmsJMSContext.
 */
package com.tibco.tibjms;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * JMSProducer
 */
public class TibjmsJMSProducer implements JMSProducer, TibjmsxConst {

    /**
     * Context whose session creates the wrapped producer and whose factory methods build the
     * messages for the typed send overloads.
     */
    private TibjmsJMSContext	_context;
    /**
     * Created with a null destination, so every send must name its destination; it also holds the
     * delivery settings that the getters and setters here read and change.
     */
    protected TibjmsMessageProducer	_producer;
    /**
     * Header values applied to each outgoing message only when non-null; a null leaves whatever
     * the message already carries.
     */
    private String		_JMSCorrelationID;
    private Destination		_JMSReplyTo;
    private String		_JMSType;
    /**
     * When non-null, sends use the asynchronous overload with this listener; when null, sends
     * block until the wrapped producer returns.
     */
    private CompletionListener	_completionListener;
    /**
     * Created lazily by the first setProperty call and stays null until then; every reader treats
     * null as an empty set of properties. clearProperties empties it but never sets it back to
     * null.
     */
    HashMap<String,Object>	_props;
    /**
     * Single monitor guarding the header fields, the property map and every call on the wrapped
     * producer made from this class.
     */
    Object		   	_lock;

	TibjmsJMSProducer (TibjmsJMSContext context)
	{
		_context = null;
		_producer = null;
		_JMSCorrelationID = null;
		_JMSReplyTo = null;
		_JMSType = null;
		_completionListener = null;
		_props = null;
		_lock = new Object();

		_context = context;
		try {
			// Passing null gives a producer without a destination, which is why each send overload
			// takes one. An IllegalStateException is caught before the general JMSException so it
			// becomes the more specific runtime exception.
			_producer = (TibjmsMessageProducer)_context._session.createProducer(null);
		} catch (javax.jms.IllegalStateException ise) {
			throw TibjmsJMSContext._buildIllegalStateRuntimeException(ise);
		} catch (JMSException jrex) {
			throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
		}
	}

    //---------------------------------------------------------------------
    // JMSProducer methods
    //---------------------------------------------------------------------

	@Override
	public JMSProducer clearProperties ()
	{
		// The map is emptied but kept allocated, so later setProperty calls reuse it.
		synchronized (_lock) {
			if (_props != null)
				_props.clear();
		}
		return this;
	}

	@Override
	public CompletionListener getAsync ()
	{
		CompletionListener	listener;

		synchronized (_lock) {
			listener = _completionListener;
		}
		return listener;
	}

	@Override
	public boolean getBooleanProperty (String name)
	{
		boolean	value;

		synchronized (_lock) {
			try {
				// A missing name, or no map at all, hands null to the converter, so what an absent
				// property yields is decided by TibjmsMessage.asBoolean. MessageFormatException is
				// caught before JMSException because it is a subclass and must map to its own
				// runtime type.
				value = TibjmsMessage.asBoolean(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public byte getByteProperty (String name)
	{
		byte	value;

		synchronized (_lock) {
			try {
				value = TibjmsMessage.asByte(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public long getDeliveryDelay()
	{
		long	value;

		synchronized (_lock) {
			try {
				// Delivery settings live only on the wrapped producer; this class keeps no copy of
				// them.
				value = _producer.getDeliveryDelay();
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public int getDeliveryMode()
	{
		int value;

		synchronized (_lock) {
			try {
				value = _producer.getDeliveryMode();
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public boolean getDisableMessageID()
	{
		boolean value;

		synchronized (_lock) {
			try {
				value = _producer.getDisableMessageID();
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public boolean getDisableMessageTimestamp()
	{
		boolean value;

		synchronized (_lock) {
			try {
				value = _producer.getDisableMessageTimestamp();
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public double getDoubleProperty (String name)
	{
		double	value;

		synchronized (_lock) {
			try {
				value = TibjmsMessage.asDouble(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public float getFloatProperty (String name)
	{
		float	value;

		synchronized (_lock) {
			try {
				value = TibjmsMessage.asFloat(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public int getIntProperty (String name)
	{
		int	value;

		synchronized (_lock) {
			try {
				value = TibjmsMessage.asInteger(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public String getJMSCorrelationID ()
	{
		String	value;

		synchronized (_lock) {
			value = _JMSCorrelationID;
		}
		return value;
	}

	@Override
	public byte[] getJMSCorrelationIDAsBytes ()
	{
		// Correlation IDs are held only as strings here, so the byte-array form always throws.
		throw new UnsupportedOperationException("CorrelationID as byte array is not supported");
	}

	@Override
	public Destination getJMSReplyTo ()
	{
		Destination	value;

		synchronized (_lock) {
			value = _JMSReplyTo;
		}
		return value;
	}

	@Override
	public String getJMSType ()
	{
		String	value;

		synchronized (_lock) {
			value = _JMSType;
		}
		return value;
	}

	@Override
	public long getLongProperty (String name)
	{
		long	value;

		synchronized (_lock) {
			try {
				value = TibjmsMessage.asLong(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public Object getObjectProperty (String name)
	{
		Object	value;

		synchronized (_lock) {
			// Returns the stored object unconverted, or null when the name is absent or no
			// property was ever set.
			value = _props == null?null:_props.get(name);
		}
		return value;
	}

	@Override
	public int getPriority ()
	{
		int	value;

		synchronized (_lock) {
			try {
				value = _producer.getPriority();
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public Set<String> getPropertyNames ()
	{
		synchronized (_lock) {
			if (_props != null)
				return _props.keySet();
			return new HashSet<String>();
		}
	}

	@Override
	public short getShortProperty (String name)
	{
		short	value;

		synchronized (_lock) {
			try {
				value = TibjmsMessage.asShort(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public String getStringProperty (String name)
	{
		String	value;

		synchronized (_lock) {
			try {
				value = TibjmsMessage.asString(_props == null?null:_props.get(name), name);
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public long getTimeToLive()
	{
		long	value;

		synchronized (_lock) {
			try {
				value = _producer.getTimeToLive();
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return value;
	}

	@Override
	public boolean propertyExists (String name)
	{
		boolean	found;

		synchronized (_lock) {
			// Uses containsKey, so a property stored with a null value still counts as existing.
			found = (_props != null)?_props.containsKey(name):false;
		}
		return found;
	}

	@Override
	public JMSProducer send (Destination destination, Message message)
	{
		synchronized (_lock) {
			// The whole send, including copying properties and headers, runs under the lock so
			// concurrent setters cannot change them halfway through.
			_send(destination, message);
		}
		return this;
	}

	@Override
	public JMSProducer send (Destination destination, String value)
	{
		TextMessage	message;

		// The message is built outside the lock; only the copying of properties and headers and
		// the send itself are serialized.
		message = _context.createTextMessage(value);

		synchronized (_lock) {
			_send(destination, message);
		}
		return this;
	}

	@Override
	public JMSProducer send (Destination destination, Map<String, Object> map)
	{
		MapMessage	message;

		message = _context.createMapMessage();
		if (map != null) {
			try {
				// Each map entry is copied with setObject; a null map sends an empty MapMessage.
				// The first value the message rejects aborts the send before anything is
				// transmitted.
				for (String key : map.keySet()) {
					message.setObject(key, map.get(key));
				}
			} catch (MessageFormatException mfe) {
				throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
			} catch (MessageNotWriteableException mnwe) {
				throw TibjmsJMSContext._buildMessageNotWriteableRuntimeException(mnwe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}

		synchronized (_lock) {
			_send(destination, message);
		}
		return this;
	}

	@Override
	public JMSProducer send (Destination destination, byte[] bytes)
	{
		BytesMessage	message;

		message = _context.createBytesMessage();
		if (bytes != null) {
			try {
				// A null array sends an empty BytesMessage rather than failing.
				message.writeBytes(bytes);
			} catch (MessageNotWriteableException mnwe) {
				throw TibjmsJMSContext._buildMessageNotWriteableRuntimeException(mnwe);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}

		synchronized (_lock) {
			_send(destination, message);
		}
		return this;
	}

	@Override
	public JMSProducer send (Destination destination, Serializable value)
	{
		ObjectMessage	message;

		message = _context.createObjectMessage(value);

		synchronized (_lock) {
			_send(destination, message);
		}
		return this;
	}

	private void _send (Destination destination, Message message)
	{
		// Every caller already holds _lock. The null check covers callers of send(Destination,
		// Message) who pass no message.
		if (message == null)
			throw new MessageFormatRuntimeException("Message is null");

		if (_props != null) {
			// getPropertyNames takes _lock again; this works because Java monitors are reentrant
			// and the current thread already holds it. The general Exception catch wraps any
			// runtime failure from setObjectProperty so callers see only JMSRuntimeException
			// types.
			for (String name: getPropertyNames()) {
				try {
					message.setObjectProperty(name, _props.get(name));
				} catch (MessageNotWriteableException mnwe) {
					throw TibjmsJMSContext._buildMessageNotWriteableRuntimeException(mnwe);
				} catch (MessageFormatException mfe) {
					throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
				} catch (JMSException jrex) {
					throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
				} catch (Exception ex) {
					throw TibjmsJMSContext._buildJMSRuntimeException(ex);
				}
			}
		}

		try {
			// Only non-null headers are written, so a producer with nothing set never overwrites
			// values the caller put on the message.
			if (_JMSCorrelationID != null)
				message.setJMSCorrelationID(_JMSCorrelationID);
			if (_JMSReplyTo != null)
				message.setJMSReplyTo(_JMSReplyTo);
			if (_JMSType != null)
				message.setJMSType(_JMSType);
		} catch (JMSException jrex) {
			throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
		}

		try {
			// The choice depends on the listener at the time of the send, so setAsync affects only
			// later sends.
			if (_completionListener == null)
				_producer.send(destination, message);
			else
				_producer.send(destination, message, _completionListener);
		} catch (MessageFormatException mfe) {
			throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
		} catch (InvalidDestinationException ide) {
			throw TibjmsJMSContext._buildInvalidDestinationRuntimeException(ide);
		} catch (JMSException jrex) {
			throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
		} catch (Exception ex) {
			throw TibjmsJMSContext._buildJMSRuntimeException(ex);
		}
	}

	@Override
	public JMSProducer setAsync (CompletionListener listener)
	{
		synchronized (_lock) {
			_completionListener = listener;
		}
		return this;
	}

	@Override
	public JMSProducer setDeliveryDelay (long value)
	{
		synchronized (_lock) {
			try {
				_producer.setDeliveryDelay(value);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return this;
	}

	@Override
	public JMSProducer setDeliveryMode (int value)
	{
		synchronized (_lock) {
			// Checked before touching the wrapped producer, so a rejected value leaves the current
			// mode unchanged; only DeliveryMode.PERSISTENT and NON_PERSISTENT pass.
			if ((value != DeliveryMode.PERSISTENT) &&
			    (value != DeliveryMode.NON_PERSISTENT))
				throw new JMSRuntimeException("Invalid delivery mode " + value);
			try {
				_producer.setDeliveryMode(value);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return this;
	}

	@Override
	public JMSProducer setDisableMessageID (boolean value)
	{
		synchronized (_lock) {
			try {
				_producer.setDisableMessageID(value);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return this;
	}

	@Override
	public JMSProducer setDisableMessageTimestamp (boolean value)
	{
		synchronized (_lock) {
			try {
				_producer.setDisableMessageTimestamp(value);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return this;
	}

	@Override
	public JMSProducer setJMSCorrelationID (String value)
	{
		synchronized (_lock) {
			_JMSCorrelationID = value;
		}
		return this;
	}

	@Override
	public JMSProducer setJMSCorrelationIDAsBytes (byte[] value)
	{
		throw new UnsupportedOperationException("CorrelationID as byte array is not supported");
	}

	@Override
	public JMSProducer setJMSReplyTo (Destination destination)
	{
		synchronized (_lock) {
			_JMSReplyTo = destination;
		}
		return this;
	}

	@Override
	public JMSProducer setJMSType (String value)
	{
		synchronized (_lock) {
			_JMSType = value;
		}
		return this;
	}

	@Override
	public JMSProducer setPriority (int value)
	{
		synchronized (_lock) {
			// Accepts 0 through 9 inclusive; for example, 10 or -1 throws before the wrapped
			// producer's priority is changed.
			if ((value < 0) ||
			    (value > 9))
				throw new JMSRuntimeException("Invalid priority " + value);
			try {
				_producer.setPriority(value);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, boolean value)
	{
		synchronized (_lock) {
			// The same null-or-empty name check guards every setProperty overload, and it runs
			// before the map is allocated, so a rejected call never creates it.
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			// Stored boxed; the typed getters later convert the stored object through the
			// TibjmsMessage converters.
			_props.put(name, value?Boolean.TRUE:Boolean.FALSE);
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, byte value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			// Stored as a Byte; a later setProperty with the same name and any type replaces it,
			// because the map keeps one value per name.
			_props.put(name, new Byte(value));
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, short value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			_props.put(name, new Short(value));
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, int value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			_props.put(name, new Integer(value));
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, long value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			_props.put(name, new Long(value));
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, float value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			_props.put(name, new Float(value));
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, double value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			_props.put(name, new Double(value));
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, String value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			if (_props == null)
				_props = new HashMap<String, Object>();

			// A null value is stored as is, so the name then exists with no value and is copied to
			// each sent message through setObjectProperty.
			_props.put(name, value);
		}
		return this;
	}

	@Override
	public JMSProducer setProperty (String name, Object value)
	{
		synchronized (_lock) {
			if ((name == null) ||
			    (name.length() == 0))
				throw new IllegalArgumentException("null or empty name");
			
			// 255 marks a value class that cannot be a message property
			if ((value != null) &&
			    (TibjmsMessage.getPropType(value) == 255))
				throw new MessageFormatRuntimeException("Invalid property value of class " + value.getClass().getName());

			if (_props == null)
				_props = new HashMap<String, Object>();

			_props.put(name, value);
		}
		return this;
	}

	@Override
	public JMSProducer setTimeToLive (long value)
	{
		synchronized (_lock) {
			try {
				// Validation of the value, if any, is left to the wrapped producer; only its
				// JMSException is converted here.
				_producer.setTimeToLive(value);
			} catch (JMSException jrex) {
				throw TibjmsJMSContext._buildJMSRuntimeException(jrex);
			}
		}
		return this;
	}

    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

	@Override
	public String toString ()
	{
		// Returns a fixed label with no destination or settings in it.
		return "JMSProducer";
	}
}
