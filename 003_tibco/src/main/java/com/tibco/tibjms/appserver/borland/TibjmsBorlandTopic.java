package com.tibco.tibjms.appserver.borland;

import com.tibco.tibjms.TibjmsTopic;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * TIBCO Enterprise Message Service Borland class implements the
 * javax.naming.Referenceable interface
 */
public class TibjmsBorlandTopic extends TibjmsTopic implements Referenceable, Serializable {

    /** 
     * Default constructor
     */
    public TibjmsBorlandTopic() {
    }

    /** 
     * constructor
     *
     * @param name the name of the topic
     */
    public TibjmsBorlandTopic(String name) {
        super(name);
    }

    /** 
     * returns the ref address
     */
    public Reference 
    getReference() 
    throws NamingException 
    {
        // The reference carries only the address, so the factory class named here rebuilds the
        // topic from that one value.
        return new Reference(getClass().getName(),new StringRefAddr("address", getAddress()),TibjmsBorlandObjectFactory.class.getName(),null);
    }

	/**
	 * set the address of the topic
	 *
	 * @param name the address of the topic
	 */

    public void
    setAddress(String name)
    throws JMSException 
    {
        // The address can be set only once; a second call throws even if the value is the same.
        if (_address != null) throw new JMSException("Address already set");
        _address = name;
    }
}
