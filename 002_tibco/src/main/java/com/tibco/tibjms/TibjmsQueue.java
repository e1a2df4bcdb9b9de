package com.tibco.tibjms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A class implementing javax.jms.Queue and javax.jms.Destination interfaces.
 * In Java Message Service, Queue and Topic are sub-classes of Destination.
 */
public class TibjmsQueue extends TibjmsDestination
	implements Queue, Serializable, Cloneable, Referenceable
{

 	/**
	 * Constructs a TibjmsQueue
	 */
	
	public TibjmsQueue()
	{
	}
	
	/**
	 * Constructs a TibjmsQueue
     * @param name the queue name
	 */
	
	public TibjmsQueue(String name)
	{
	    super(name);
	}

	/**
	 * Constructs a TibjmsQueue
	 */
	public TibjmsQueue(String schema, String name)
	{
	    super(schema, name);
	}
	
	/**
	 * Clones this TibjmsQueue object.
     *
     * @exception CloneNotSupportedException
	 */
    public Object clone() throws CloneNotSupportedException
    {
        return (TibjmsQueue)super.clone();
    }

	/**
	 * Compares this TibjmsQueue against another.
     * @param obj an object to compare this one to
     *
     * @return true if both TibjmsQueue's have the same address
	 */
	public boolean equals(Object obj)
	{
        // Equality is by address only, and two queues with null addresses are equal.
        if (obj == null) return false;
        if (!(obj instanceof TibjmsQueue)) return false;

        String qlc = getAddress();
        String rlc = ((TibjmsQueue)obj).getAddress();
        if ((qlc == null) && (rlc == null))
        {
            return true;
        }
        else if ((qlc != null) && (rlc != null))
        {
            return qlc.equals(rlc);
        }
        else
        {
            return false;
        }
	}
	
	public String getQueueName() throws JMSException
	{
		// The queue name is the address.
		return getAddress();
	}

    public String toString()
    {
        return "Queue["+super.toString()+"]";
    }

    // Referenceable

    /**
     * Retrieves the Reference of this object.
     *
     * @return the non-null Reference of this object.
     * @exception NamingException If a naming exception was encountered
     *     while getting the reference.
     */
    public Reference getReference() throws NamingException 
    {
		// The reference holds the address under "address". The factory class is looked up on first
		// use and cached in a static field. If it is missing, the lookup throws
		// NoClassDefFoundError.
		return new Reference(
			this.getClass().getName(),
			new StringRefAddr("address", getAddress()),
            ((adminObjectFactoryClass == null) ?
                (adminObjectFactoryClass = classForName("com.tibco.tibjms.naming.TibjmsAdministeredObjectFactory"))
                : adminObjectFactoryClass).getName(),
			null);
    }

    static Class adminObjectFactoryClass;
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
