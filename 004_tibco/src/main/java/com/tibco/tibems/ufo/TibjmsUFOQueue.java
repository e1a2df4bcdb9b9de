package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * TIBCO UFO version of the TIBCO EMS TibjmsQueue
 * 
 *
 */
public class TibjmsUFOQueue extends TibjmsUFODestination 
							implements Queue, Cloneable
{
    private static final long serialVersionUID = -6673022074432058563L;

    /**
     * default constructor. The queue has no address; set it with
     * setAddress prior to use
     */
     public TibjmsUFOQueue()
    {
        super();
        _initializeDestination (null, null);
    }

    /**
     * constructs an EMS queue with name TibjmsQueueName
     *
     * @param TibjmsQueueName the queue name
     */
     public TibjmsUFOQueue(String TibjmsQueueName)
    {
        super();
        _initializeDestination(TibjmsQueueName, null);
    }

    /**
     * constructs an EMS queue with name TibjmsQueueName and a
     * JNDI name
     *
     * @param TibjmsQueueName the queue name
     * @param jndiName the JNDI name
     */
	public TibjmsUFOQueue(String TibjmsQueueName,
                     String jndiName)
    {
        super();
        _initializeDestination(TibjmsQueueName, jndiName);
    }

    /**
     * Wraps an existing provider queue and skips _initializeDestination.
     */
    public TibjmsUFOQueue (TibjmsQueue destination)
    {
        super(destination);
    }

    public Object clone() throws CloneNotSupportedException
    {
        TibjmsUFOQueue m = ( TibjmsUFOQueue)super.clone();
        return m;
    }

	
    /**
     * Two wrappers are equal when their provider queues are equal, or when both have none.
     * hashCode is not overridden alongside this.
     */
    @Override
    public boolean equals (Object object)
    {
        TibjmsQueue  queue    = null;
        TibjmsQueue  thisQ    = null;
        
        if (object == null) return false;
        
        if (!((object instanceof TibjmsUFOQueue)))
        {
            return false;
        }
        // Only this side's destination is read under its own lock. The other side is read through
        // getJMSDestination.
        synchronized (_lock) 
	    	{ queue = (TibjmsQueue)_destination; }
        thisQ  = 
             (TibjmsQueue)((TibjmsUFOQueue)object).getJMSDestination();
        
        if ( queue == null && thisQ == null) return true;
        if (queue == null && thisQ != null) return false;
        
        return ( queue.equals (thisQ));
    }
	
	public String getQueueName() 
		throws JMSException
	{
		 return this.getAddress();
	}

    /**
     * gets the queue name for this queue destination.
     *
     * @return a string denoting the name of this queue.
     */
    @Override
    public String getAddress()
    {
    	return super.getAddress();
    }

     /**
     * sets names for this queue destination.
     *
     * @param TibjmsQueueName the name for this queue.
     */
     @Override
     public void setAddress(String TibjmsQueueName) 
    	throws JMSException
    {
            	 super.setAddress(TibjmsQueueName);
    }
}
