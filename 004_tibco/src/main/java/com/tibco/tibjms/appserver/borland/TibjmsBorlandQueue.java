package com.tibco.tibjms.appserver.borland;

import com.tibco.tibjms.TibjmsQueue;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Implementation of javax.jms.Queue for TIBCO Enterprise Message Service
 * with additional functionality required for storing the reference in 
 * a JNDI or LDAP directory.
 *
 *
 * @see javax.jms.Destination
 */

public class TibjmsBorlandQueue extends TibjmsQueue
    implements Referenceable, Serializable {

    /**
     * creates an empty queue
     */

    public TibjmsBorlandQueue()
    {
	super();
    }

    /**
     * creates a queue and sets its name
     *
     * @param address  queue name
     */

    public TibjmsBorlandQueue(String address)
    {
	super(address);
    }

    /**
     * Method used to return a Reference to the object
     * Application Server JNDI providers use this reference 
     * when storing the object in a directory
     */

    static Class objectFactoryClass;

    /**
     * The reference holds only the queue name under "address"; the factory class name is resolved
     * lazily and cached.
     */
    public Reference getReference() throws NamingException
    {
        return new Reference(getClass().getName(),
                             new StringRefAddr("address", getAddress()),
                             (objectFactoryClass == null?(objectFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandObjectFactory")):objectFactoryClass).getName(), 
                             null);
    }


    /**
     * Sets the Address.
     * For this implementation, address is the queue name in the 
     * form  "queueName" 
     */
    public void setAddress(String address)
        throws JMSException
    {
        // Check that it's not already set
        if(_address != null) {
            // The address can be set only once, either here or through the constructor; a second
            // call fails even with the same value.
            throw (JMSException)new JMSException("Address already set");
        }

        _address = address;
    }
    

    /*
     * Loads a class by name, reporting a missing class as NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        // Same class loading rule as the object factory: a missing class becomes
        // NoClassDefFoundError carrying the cause.
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }


}
