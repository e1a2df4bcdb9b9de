package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopic;

import javax.jms.JMSException;
import javax.jms.Topic;

/** 
 * This class implements the javax.jms.Topic.
 */
public class TibjmsUFOTopic extends TibjmsUFODestination
    implements Topic, Cloneable
{

    private static final long serialVersionUID = 8963701607780989422L;

    /*---------------------------------------------------------------------
    |
    | Constructors
    |
    |--------------------------------------------------------------------*/
    /**
     * Constructs a new instance of TibjmsUFOTopic
     */
    public TibjmsUFOTopic() {
	// No address and no JNDI name. Both can be supplied later, for example with setAddress().
	_initializeDestination(null, null);
    }

    /**
     * Constructs a new instance of TibjmsUFOTopic with given address
     *
     * @param address address
     */
    public TibjmsUFOTopic(String address) {
	_initializeDestination(address, null);
    }

    public TibjmsUFOTopic(String address, String jndiName) {
	_initializeDestination(address, jndiName);
    }

    public TibjmsUFOTopic(TibjmsTopic topic) {
	// Wraps an existing underlying topic instead of an address.
	super(topic);
    }


    /*---------------------------------------------------------------------
    |
    | Public methods
    |
    |--------------------------------------------------------------------*/
    /*
     * over-ride TibjmsUFODestination
     */
    public Object clone() throws CloneNotSupportedException {
	TibjmsUFOTopic topic = (TibjmsUFOTopic)super.clone();
	return topic;
    }

    /*
     * compares the underlying destination with the given object
     */
    public boolean equals(Object obj) {
        // Equality is decided entirely by the wrapped destination, so two wrappers around equal
        // topics are equal.
        TibjmsTopic destination = null;

	synchronized (_lock) {
            destination = (TibjmsTopic)_destination;
        }

        if (obj instanceof TibjmsUFOTopic) {
            TibjmsUFOTopic other = (TibjmsUFOTopic)obj;
            synchronized (other._lock) {
                obj = other._destination;
            }
        }

        // With no underlying destination, this topic equals only null or a wrapper with none.
        if ((destination == null) && (obj == null)) {
            return true;
        }

        if ((destination == null) && (obj != null)) {
            return false;
        }

	return destination.equals(obj);
    }

    
    /*
     * implementation of javax.jms.Topic
     */
    public String getTopicName() throws JMSException {
	// over-ride to simply get address
	return getAddress();
    }

    public String toString() {
	return super.toString();
    }

    /*---------------------------------------------------------------------
    |
    | Public methods
    |
    |--------------------------------------------------------------------*/
    /*
     * over-ride TibjmsUFODestination
     */
    public String getAddress() {
	return super.getAddress();
    }

    public void setAddress(String address) throws JMSException {
	super.setAddress(address);
    }

}
