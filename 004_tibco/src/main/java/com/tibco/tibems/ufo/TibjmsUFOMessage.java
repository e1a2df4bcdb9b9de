/*
 * Wraps a JMS message so that callers of this layer deal only with wrapper messages and
 * destinations. convertJMSMessage picks a wrapper subclass from the message's body interface.
 * Header, property and body methods forward to the wrapped message. Destinations are rewrapped as
 * TibjmsUFOQueue or TibjmsUFOTopic on the way out and unwrapped on the way in. acknowledge goes
 * through the connection's wait, report and retry cycle, so it can outlast a reconnect.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsMessage;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTopic;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class TibjmsUFOMessage implements Message, Serializable, Cloneable 
{
	private static final long serialVersionUID = -5418095275917254395L;
	
	/**
	 * The wrapped message that the Message methods forward to; clone gives the copy its own clone
	 * of it instead of sharing it.
	 */
	protected Message _message = null;
	/**
	 * Transient, so a deserialized copy has a null connection, and acknowledge on that copy
	 * returns without doing anything.
	 */
	protected transient TibjmsUFOConnection _connection = null;
	
	/**
	 * Stores both references without checks; convertJMSMessage calls it only with a non-null
	 * message.
	 */
	TibjmsUFOMessage(TibjmsUFOConnection connection, Message message)
	{
		_connection = connection;
		_message = message;
	}
	
	//converts 'message' into a TibjmsUFOMessage
	static TibjmsUFOMessage convertJMSMessage(TibjmsUFOConnection connection, Message message)
	{
		// A null input gives a null result, which lets receiveNoWait and timed receive pass an
		// empty result straight through.
		TibjmsUFOMessage ufoMsg = null;
		
		if (message != null)
		{
			// A message that is already a wrapper is returned as is, so wrappers never nest.
			if (!(message instanceof TibjmsUFOMessage))
			{
				// The checks run in a fixed order and the first matching body interface picks the
				// subclass. A message matching none gets this base wrapper, which exposes only
				// headers and properties.
				if (message instanceof BytesMessage)
				{
					ufoMsg = new TibjmsUFOBytesMessage(connection, (BytesMessage)message);
				}
				else if (message instanceof MapMessage)
				{
					ufoMsg = new TibjmsUFOMapMessage(connection, (MapMessage)message);
				}
				else if (message instanceof StreamMessage)
				{
					ufoMsg = new TibjmsUFOStreamMessage(connection, (StreamMessage)message);
				}
				else if (message instanceof TextMessage)
				{
					ufoMsg = new TibjmsUFOTextMessage(connection, (TextMessage)message);
				}
				else if (message instanceof ObjectMessage)
				{
					ufoMsg = new TibjmsUFOObjectMessage(connection, (ObjectMessage)message);
				}
				else
				{
					ufoMsg = new TibjmsUFOMessage(connection, message);
				}
			}
			else
			{
				ufoMsg = (TibjmsUFOMessage)message;
			}
		}
		
		return ufoMsg;
	}
	
	Message getJMSMessage() 
	{ 
		return _message; 
	}

	/**
	 * super.clone copies fields shallowly, which would leave both objects sharing _message. The
	 * wrapped message is therefore cloned too, so edits to the copy stay off the original. The
	 * cast requires the wrapped message to be a TibjmsMessage, otherwise ClassCastException is
	 * thrown.
	 */
	@Override
	public Object clone() {
		TibjmsUFOMessage msg;
		try {
			msg = (TibjmsUFOMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
		msg._message = (TibjmsMessage) ((TibjmsMessage) _message).clone();		
		return msg;
	}

	public String getJMSMessageID() throws JMSException {
		return _message.getJMSMessageID();
	}

	public void setJMSMessageID(String id) throws JMSException {
		_message.setJMSMessageID(id);
	}

	public long getJMSTimestamp() throws JMSException {
		return _message.getJMSTimestamp();
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		_message.setJMSTimestamp(timestamp);
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		return _message.getJMSCorrelationIDAsBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		_message.setJMSCorrelationIDAsBytes(correlationID);
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		_message.setJMSCorrelationID(correlationID);
	}

	public String getJMSCorrelationID() throws JMSException {
		return _message.getJMSCorrelationID();
	}

	/**
	 * Builds a new wrapper on every call, so two calls return different objects. Any non-null
	 * destination that is not a TibjmsQueue is cast to TibjmsTopic.
	 */
	public Destination getJMSReplyTo() throws JMSException {
		Destination dest = _message.getJMSReplyTo();
		
		if (dest == null)
			return null;
		if (dest instanceof TibjmsQueue)
			return new TibjmsUFOQueue((TibjmsQueue)dest);
		else
			return new TibjmsUFOTopic((TibjmsTopic)dest);
	}

	/**
	 * Expects a wrapper destination and stores the underlying one. A null argument throws
	 * NullPointerException because the cast value is dereferenced.
	 */
	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		Destination dest = ((TibjmsUFODestination)replyTo).getJMSDestination();
		_message.setJMSReplyTo(dest);
	}

	/**
	 * Same wrapping rule as getJMSReplyTo: null stays null, a queue becomes TibjmsUFOQueue and
	 * anything else becomes TibjmsUFOTopic.
	 */
	public Destination getJMSDestination() throws JMSException {
		Destination dest = _message.getJMSDestination();
		
		if (dest == null)
			return null;
		if (dest instanceof TibjmsQueue)
			return new TibjmsUFOQueue((TibjmsQueue)dest);
		else
			return new TibjmsUFOTopic((TibjmsTopic)dest);
	}

	/**
	 * Same unwrapping rule as setJMSReplyTo; the argument must be a TibjmsUFODestination.
	 */
	public void setJMSDestination(Destination destination) throws JMSException {
		Destination dest = ((TibjmsUFODestination)destination).getJMSDestination();
		_message.setJMSDestination(dest);
	}

	public int getJMSDeliveryMode() throws JMSException {
		return _message.getJMSDeliveryMode();
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		_message.setJMSDeliveryMode(deliveryMode);
	}

	public boolean getJMSRedelivered() throws JMSException {
		return _message.getJMSRedelivered();
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		_message.setJMSRedelivered(redelivered);
	}

	public String getJMSType() throws JMSException {
		return _message.getJMSType();
	}

	public void setJMSType(String type) throws JMSException {
		_message.setJMSType(type);
	}

	public long getJMSExpiration() throws JMSException {
		return _message.getJMSExpiration();
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		_message.setJMSExpiration(expiration);
	}

	public int getJMSPriority() throws JMSException {
		return _message.getJMSPriority();
	}

	public void setJMSPriority(int priority) throws JMSException {
		_message.setJMSPriority(priority);
	}

	public void clearProperties() throws JMSException {
		_message.clearProperties();
	}

	public boolean propertyExists(String name) throws JMSException {
		return _message.propertyExists(name);
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		return _message.getBooleanProperty(name);
	}

	public byte getByteProperty(String name) throws JMSException {
		return _message.getByteProperty(name);
	}

	public short getShortProperty(String name) throws JMSException {
		return _message.getShortProperty(name);
	}

	public int getIntProperty(String name) throws JMSException {
		return _message.getIntProperty(name);
	}

	public long getLongProperty(String name) throws JMSException {
		return _message.getLongProperty(name);
	}

	public float getFloatProperty(String name) throws JMSException {
		return _message.getFloatProperty(name);
	}

	public double getDoubleProperty(String name) throws JMSException {
		return _message.getDoubleProperty(name);
	}

	public String getStringProperty(String name) throws JMSException {
		return _message.getStringProperty(name);
	}

	public Object getObjectProperty(String name) throws JMSException {
		return _message.getObjectProperty(name);
	}

	public Enumeration getPropertyNames() throws JMSException {
		return _message.getPropertyNames();
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		_message.setBooleanProperty(name, value);
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		_message.setByteProperty(name, value);
	}

	public void setShortProperty(String name, short value) throws JMSException {
		_message.setShortProperty(name, value);
	}

	public void setIntProperty(String name, int value) throws JMSException {
		_message.setIntProperty(name, value);
	}

	public void setLongProperty(String name, long value) throws JMSException {
		_message.setLongProperty(name, value);
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		_message.setFloatProperty(name, value);
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		_message.setDoubleProperty(name, value);
	}

	public void setStringProperty(String name, String value) throws JMSException {
		_message.setStringProperty(name, value);
	}

	public void setObjectProperty(String name, Object value) throws JMSException {
		_message.setObjectProperty(name, value);
	}

	/**
	 * Retries until the acknowledge succeeds. Each pass pairs waitForValidConnection with
	 * finishUsingConnection in the finally block. A JMSException is handed to onJMSException and
	 * followed by a recovery sleep instead of being thrown, so the loop ends only on success or on
	 * an exception from those helpers.
	 */
	public void acknowledge() throws JMSException, javax.jms.IllegalStateException {
		// A wrapper built without a connection, or deserialized, cannot acknowledge and returns
		// silently.
		if (_connection == null) {
			return;
		}
		
		while (true) {
			_connection.waitForValidConnection(true);
			try {
				_message.acknowledge();
				return;
			} catch (JMSException ex) {
				_connection.onJMSException(ex);
			} finally {
				_connection.finishUsingConnection();
			}
			TibjmsUFOxUtil.sleepOnRecovery();
		}
	}

	public void clearBody() throws JMSException {
		_message.clearBody();
	}

	public long getJMSDeliveryTime() throws JMSException {
		return _message.getJMSDeliveryTime();
	}

	public void setJMSDeliveryTime(long deliveryTime) throws JMSException {
		_message.setJMSDeliveryTime(deliveryTime);
	}

	public <T> T getBody(Class<T> c) throws JMSException {
		return _message.getBody(c);
	}

	public boolean isBodyAssignableTo(Class c) throws JMSException {
		return _message.isBodyAssignableTo(c);
	}
	
    /**
     * Shows the wrapped message's text, so wrapped and unwrapped messages print the same.
     */
    public String toString()
    {
        return _message.toString();
    }
}
