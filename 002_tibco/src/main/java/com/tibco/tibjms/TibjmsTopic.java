/*
 * A JMS topic destination whose identity is its address string. equals compares addresses,
 * getTopicName returns the address, and getReference builds a JNDI Reference that carries the
 * address under the key "address" along with the name of a factory class loaded on demand.
 */
package com.tibco.tibjms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * <code>TibjmsTopic</code> implements javax.jms.Topic JMS interface.
 */
public class TibjmsTopic extends TibjmsDestination implements Topic, Serializable, Cloneable, Referenceable
{
    public TibjmsTopic()
    {
        super();
    }

    public TibjmsTopic(String address)
    {
        super(address);
    }

    public TibjmsTopic(String address, String name)
    {
        super(address, name);
    }

    public Object clone() throws CloneNotSupportedException
    {
        return (TibjmsTopic)super.clone();
    }
    
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        
        if (!(obj instanceof TibjmsTopic))
            return false;
        
        String address = getAddress();
        String addrins = ((TibjmsTopic)obj).getAddress();
        
        // Two topics with null addresses are equal; a null and a non-null address are not.
        if (address == null && addrins == null)
            return true;
        
        if (address != null && addrins != null)
            return address.equals(addrins);
        else
            return false;
    }


    public String getTopicName() throws JMSException
    {
        return getAddress();
    }
    
    public String toString()
    {
        String	str = "Topic[";
        str += super.toString();
        str += "]";
        return str;
    }

    /**
     * Caches the factory class after its first load by getReference.
     */
    static Class adminObjectFactoryClass ;

    public Reference getReference() throws NamingException 
    {
        // The reference uses the runtime class name, so a subclass records its own name; the
        // factory location is null.
        return new Reference(getClass().getName(),
                             new StringRefAddr("address", getAddress()),
                             (adminObjectFactoryClass==null ? 
                              (adminObjectFactoryClass= 
                               loadClass("com.tibco.tibjms.naming.TibjmsAdministeredObjectFactory")):
                              adminObjectFactoryClass).getName(),
                              null);
    }

    static Class loadClass( String name) 
    { 
        try 
        { 
            return Class.forName(name);  
        } 
        catch( ClassNotFoundException e ) 
        { 
            // A missing factory class becomes an unchecked NoClassDefFoundError, so getReference
            // declares only NamingException.
            throw new NoClassDefFoundError( e.getMessage() ); 
        } 
    } 

}
