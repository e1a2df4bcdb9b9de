package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopic;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * A topic that may exist before any provider topic is attached. Its name comes from the stored
 * address.
 */
public class TibjmsUFOTopic extends TibjmsUFODestination implements 
		Topic, Cloneable {

	/**
	 * Construct a new UFO topic
	 */
	public TibjmsUFOTopic() {
		_initializeDestination(null, null);
	}

	/**
	 * Construct a new UFO topic and specify the physical destination of the
	 * topic
	 * 
	 * @param address
	 *            the topic's address (name)
	 */
	public TibjmsUFOTopic(String address) {

		_initializeDestination(address, null);
	}

	/**
	 * Construct a new UFO topic and specify both the physical destination of the
	 * topic and the JNDI name of this UFO destination
	 * 
	 * @param address
	 *            the topic's address (name)
	 * @param jndiName the JNDI name of the destination
	 */
	public TibjmsUFOTopic(String address, String jndiName) {
		_initializeDestination(address, jndiName);
	}

	/**
	 * Wraps an existing provider topic instead of starting from an address.
	 */
	public TibjmsUFOTopic(TibjmsTopic topic) {
		super(topic);
	}

	/**
	 * Duplicate the current destination
	 * 
	 * @return a copy of the current destination
	 * @exception CloneNotSupportedException
	 *                if the destination cannot be cloned
	 */
	public Object clone() throws CloneNotSupportedException {
		TibjmsUFOTopic topic = (TibjmsUFOTopic) super.clone();
		return topic;
	}

	/**
	 * Compares the underlying topic with the given object.
	 * 
	 * @param obj
	 *            the object with which the comparison is being done
	 * @return returns true if they are equal, false otherwise
	 */
	public boolean equals(Object obj) {
		// The wrapped topic is read under the lock, but the comparison runs outside it. A missing
		// topic equals only null or a wrapper with none.
		TibjmsTopic destination = null;
		synchronized (_lock) {
			destination = (TibjmsTopic) _destination;
		}
		if (obj == this) {
			return true;
		}
		if (obj instanceof TibjmsUFOTopic) {
			TibjmsUFOTopic other = (TibjmsUFOTopic) obj;
			synchronized (other._lock) {
				obj = other._destination;
			}
		}
		if (destination == null && obj == null) {
			return true;
		} else if (destination == null && obj != null) {
			return false;
		} else {
			// A UFO topic is compared by its wrapped topic, so the result is whatever the wrapped
			// topic's equals gives for it.
			return destination.equals(obj);
		}
	}

	/* ======================== topic ======================= */
	public String getTopicName() throws JMSException {
		// The topic name is the address. Before setAddress, it is whatever the constructor
		// supplied, possibly null.
		return getAddress();
	}

	public String getAddress() {
		return super.getAddress();
	}

	public void setAddress(String address) throws JMSException {
		super.setAddress(address);
	}

	/**
	 * Explicit class serial UID.
	 */
	private static final long serialVersionUID = 8963701607780989422L;
}
