/*
 * Presents a destination as a JMS Topic. The name, and the options when given, pass to
 * TibjmsDestination, which holds the address that getTopicName returns. equals first requires the
 * other object to be a TibjmsTopic and then defers to the base comparison. For JNDI, getReference
 * stores the class name and the address, and names TibjmsAdministeredObjectFactory as the factory
 * that rebuilds the topic.
 */
package com.tibco.tibjms;

import com.tibco.tibjms.naming.TibjmsAdministeredObjectFactory;

import javax.jms.JMSException;
import javax.jms.Topic;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * The TibjmsTopic is a TibjmsDestination which appears
 * as a Topic to JMS.
 *
 */
public class TibjmsTopic extends TibjmsDestination 
    implements Topic, Serializable, Cloneable, Referenceable
{
    private static final long serialVersionUID = 1L;

    public TibjmsTopic() 
    {
    }

    public TibjmsTopic(String topicName) 
    {
    	super(topicName);
    }

    public TibjmsTopic(String topicName, String topicOptions)
    {
	    super(topicName, topicOptions);
    }

    public Object clone()
        throws java.lang.CloneNotSupportedException 
    {
    	return (TibjmsTopic) super.clone();
    }

    public boolean equals(Object o) 
    {
	    // Any object that is not a TibjmsTopic is unequal, even when the base comparison alone
	    // would match.
	    if (!(o instanceof TibjmsTopic)) {
	        return false;
	    }
    	return super.equals(o);
    }

    /** Return the name of this topic. */
    public String getTopicName() 
        throws JMSException
    {
	return getAddress();
    }

    public String toString() 
    {
	    return "Topic[" + super.toString() + "]";
    }

    public Reference getReference()
        throws NamingException
    {
	// The reference holds a single "address" entry taken from getAddress.
	return new Reference(getClass().getName(), new StringRefAddr("address", getAddress()),
			     TibjmsAdministeredObjectFactory.class.getName(), null);
    }

    public String getAddress() 
    {
    	return super.getAddress();
    }

    public void setAddress(String address) throws JMSException
    {
    	super.setAddress(address);
    }
}
