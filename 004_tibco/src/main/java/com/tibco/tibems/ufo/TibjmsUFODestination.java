package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTopic;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

//=========================================================================
//
//  TibjmsUFODestination is the base class for the Unified
//  Failover destinations.
//
//=========================================================================
/**
  TibjmsUFODestination is the base class for classes that encapsulate
  JMS topic or queue destinations within a Unified Failover connection.
  */
public class TibjmsUFODestination
    implements Destination, Serializable, Cloneable {

    private static final long serialVersionUID = 1273203283483008721L;

    /**
      Destination associated with this destination
      */
    protected Destination _destination = null;
    protected Object _lock = new Object[0];	// synchronization lock

    /**
      Returns the underlying destination, or throws if it has been deleted.
      */
    protected Destination _getDestination() 
	throws JMSException { 
	synchronized (_lock) {
	    // A null destination is reported as deleted rather than returned to the caller.
	    if (_destination == null) {
		throw new JMSException("Destination deleted");
	    }

	    return _destination;
	}
    }

    /**
      Initialize destination before connecting to server
      */
    protected void _initializeDestination(String address,
	                                  String jndiName) { 
	// The kind is chosen by the runtime type: anything that does not implement Queue gets a
	// TibjmsTopic.
	if (this instanceof Queue) {
	    _destination = new TibjmsQueue(address, jndiName);
	}
	else {
	    _destination = new TibjmsTopic(address, jndiName);
	}
    }

    /**
      Reset destination on recovery
      */
    protected void resetDestination(Destination newDest) 
	throws JMSException {
	// Null is rejected before locking, so this method never sets _destination to null.
	if (newDest == null) {
	    throw new JMSException("null parameter");
	}

	synchronized (_lock) {
	    _destination = newDest;
	}
    }

    public TibjmsUFODestination() { }

    public TibjmsUFODestination(Destination destination)
    {
	_destination = destination;
    }

    /**
      Clones a Unified Failover destination object
     */
    public Object clone()
	throws CloneNotSupportedException {
	// Object.clone is shallow, so the clone shares the same _destination and _lock objects as the
	// original.
	TibjmsUFODestination destination = (TibjmsUFODestination) super.clone();
	
	return destination;
    }

    /**
      Sets the address of the underlying low-level destination.
     */
    public void setAddress(String address)
	throws JMSException {
	// With no underlying destination the call does nothing; getAddress returns null in the same
	// case.
	if (_destination != null) {
	    if (this instanceof Queue) {
		((TibjmsQueue)_destination).setAddress(address);
	    }
	    else {
		((TibjmsTopic)_destination).setAddress(address);
	    }
	}
    }

    /**
      Gets the address of the underlying low-level destination.
     */
    public String getAddress() {
	if (_destination != null) {
	    if (this instanceof Queue) {
		return ((TibjmsQueue)_destination).getAddress();
	    }
	    else {
		return ((TibjmsTopic)_destination).getAddress();
	    }
	}
	
	return null;
    }

    /**
      Returns a string representation of the UFO Destination object.
     */
    public String toString() {
	return "UFODestination[" + "destination=" + _destination + "]";
    }

    /**
      Returns the underlying destination.
      */
    public Destination getJMSDestination() {
	return _destination;
    }
}
