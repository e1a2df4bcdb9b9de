/*
 * Represents a JMS queue destination whose identity is the address string held by the superclass.
 * getQueueName returns that address, and getReference exposes it for naming lookups as a single
 * address entry, so the administered-object factory can rebuild the queue from it.
 */
package com.tibco.tibjms;

import com.tibco.tibjms.naming.TibjmsAdministeredObjectFactory;

import javax.jms.JMSException;
import javax.jms.Queue;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A Queue Destination
 *
 *
 */
public class TibjmsQueue extends TibjmsDestination implements Queue, Serializable, Cloneable, Referenceable 
{
    private static final long serialVersionUID = 1L;

    public TibjmsQueue()
    {
    }

    public TibjmsQueue(String queuename)
    {
        super(queuename);
    }

    public TibjmsQueue(String queuename, String tid)
    {
        super(queuename, tid);
    }

    // ##########################################################################################
    // ### Object  ##############################################################################
    // ########################################################################################## 	
    public Object clone() 
        throws CloneNotSupportedException 
    {
        return (TibjmsQueue) super.clone();
    }

    /**
     * Requires the other object to be a queue, so a destination of another kind with the same
     * address is never equal to it; the rest of the comparison is left to the superclass.
     */
    public boolean equals( Object object )
    {
        if (!(object instanceof TibjmsQueue))
            return false;
        else
            return super.equals(object);
    }

    // ##########################################################################################
    // ### Queue  ###############################################################################
    // ########################################################################################## 	
    public String getQueueName()
        throws JMSException
    {
        /* return the name of the queue */

        return getAddress();
    }


    /**
     * Wraps the superclass text, giving output of the form Queue[...].
     */
    public String toString()
    {
        return "Queue[" + super.toString() + "]";
    }

    // ##########################################################################################
    // ### Referenceable  #######################################################################
    // ########################################################################################## 	
    public Reference getReference() throws NamingException
    {
        // The reference carries only the address under the key address; no other state of the
        // destination is stored in it.
        return new Reference( getClass().getName(),
                              new StringRefAddr( "address", getAddress() ),
                              TibjmsAdministeredObjectFactory.class.getName(),
                              null);
    }
    /**
     * Both address accessors delegate unchanged to the superclass.
     */
    public String getAddress()
    {
        return super.getAddress();
    }
    public void setAddress(String address)
        throws JMSException
    {
        super.setAddress(address);
    }
}
