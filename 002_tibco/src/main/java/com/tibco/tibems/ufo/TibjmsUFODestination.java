/*
 * Wraps a JMS destination so the underlying queue or topic can be replaced through
 * resetDestination while callers keep the same object. Whether the runtime subclass implements
 * Queue decides whether TibjmsQueue or TibjmsTopic is used when initializing, reading or setting
 * the address, and in toString. _getDestination reads under the lock and throws when no
 * destination is set.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTopic;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public class TibjmsUFODestination implements Destination, Serializable, Cloneable {

    private static final long serialVersionUID = 1273203283483008721L;
    
	protected Destination _destination = null;
	/**
	 * An empty array is used as the monitor; unlike a plain Object it is serializable, so
	 * serializing the wrapper does not fail on this field.
	 */
	protected Object _lock = new Object[0];

	protected Destination _getDestination() throws JMSException {
		synchronized (_lock) {
			if (_destination == null)
				throw new JMSException("Destination deleted");

			return _destination;
		}
	}

	protected void _initializeDestination(String address, String jndiName) {
		if (this instanceof Queue)
			_destination = new TibjmsQueue(address, jndiName);
		else
			_destination = new TibjmsTopic(address, jndiName);
	}

	protected void resetDestination(Destination newDest) throws JMSException {

		if (newDest == null)
			throw new JMSException("null parameter");

		synchronized (_lock) {
			_destination = newDest;
		}
	}

	public TibjmsUFODestination() {

	}

	public TibjmsUFODestination(Destination destination) {
		_destination = destination;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is shallow, so the clone shares the same underlying destination and lock.
		TibjmsUFODestination destination = (TibjmsUFODestination) super.clone();
		return destination;
	}

	/**
	 * Does nothing when no destination is set; otherwise the cast needs a TibjmsQueue for queue
	 * wrappers and a TibjmsTopic for the rest.
	 */
	public void setAddress(String address) throws JMSException {
		if (_destination != null) {
			if (this instanceof Queue)
				((TibjmsQueue) _destination).setAddress(address);
			else
				((TibjmsTopic) _destination).setAddress(address);
		}
	}

	public String getAddress() {
		if (_destination != null) {
			if (this instanceof Queue)
				return ((TibjmsQueue) _destination).getAddress();
			else
				return ((TibjmsTopic) _destination).getAddress();
		}
		return null;
	}

	@Override
	public String toString() {
		// Returns the underlying destination's text, or null when none is set.
		if (_destination != null) {
			if (this instanceof Queue) {
				return ((TibjmsQueue) _destination).toString();
			} else if (this instanceof Topic) {
				return ((TibjmsTopic) _destination).toString();
			}

			return _destination.toString();
		}

		return null;
	}

	public Destination getJMSDestination() {
		return _destination;
	}
}
