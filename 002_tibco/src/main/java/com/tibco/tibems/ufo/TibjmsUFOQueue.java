/*
 * A queue form of TibjmsUFODestination. The string constructors initialise it from an address and
 * an optional JNDI name, and the TibjmsQueue constructor wraps an existing queue. Queue name,
 * address and string form all come from the superclass, and equality compares the wrapped
 * TibjmsQueue objects.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;

import javax.jms.JMSException;
import javax.jms.Queue;

public class TibjmsUFOQueue extends TibjmsUFODestination implements Queue, Cloneable
{
    private static final long serialVersionUID = -6673022074432058563L;

    public TibjmsUFOQueue()
    {
        _initializeDestination(null, null);
    }

    public TibjmsUFOQueue(String address)
    {
        _initializeDestination(address, null);
    }

    public TibjmsUFOQueue(String address, String jndiName)
    {
        _initializeDestination(address, jndiName);
    }

    public TibjmsUFOQueue(TibjmsQueue queue)
    {
        super(queue);
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        TibjmsUFOQueue queue = (TibjmsUFOQueue) super.clone();
        return queue;
    }

    /**
     * Two queues are equal when both wrap no destination or when their wrapped TibjmsQueue objects
     * are equal. This side's inherited _destination is read under the inherited _lock, and the
     * other side's through getJMSDestination.
     */
    public boolean equals(Object obj)
    {
        TibjmsQueue destination     = null;
        TibjmsQueue comparedDest    = null;

        if (obj == null)
        {
            return false;
        }

        if (!(obj instanceof TibjmsUFOQueue))
        {
            return false;
        }

        synchronized (_lock)
        {
            destination = (TibjmsQueue) _destination;
        }

        comparedDest = (TibjmsQueue) ((TibjmsUFOQueue) obj).getJMSDestination();

        if ((destination == null) && (comparedDest == null))
        {
            return true;
        }
        else if ((destination == null) && (comparedDest != null))
        {
            return false;
        }

        return destination.equals(comparedDest);
    }

    /**
     * The queue name is the address, so it follows any setAddress call.
     */
    public String getQueueName()
        throws JMSException
    {
        return getAddress();
    }

    public String toString()
    {
        return super.toString();
    }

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
