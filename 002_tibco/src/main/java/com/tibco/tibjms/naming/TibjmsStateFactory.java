package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsDestination;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopic;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;
import com.tibco.tibjms.TibjmsXAConnectionFactory;
import com.tibco.tibjms.TibjmsXAQueueConnectionFactory;
import com.tibco.tibjms.TibjmsXATopicConnectionFactory;
import com.tibco.tibjms.TibjmsxCFImpl;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.DirStateFactory;

/**
 * State Factory implementation which can serialize objects into the directory.
 */
public class TibjmsStateFactory implements DirStateFactory {

    /**
     * Return the state to bind.
     *
     * @param obj			Bound object
     * @param name			Bound object's name
     * @param nameCtx			Naming context
     * @param environment		Environment variables
     * @param attributes		Attributes of the object
     *
     * @return The result of the state factory
     *
     * @throws NamingException is thrown in case of a JNDI error
     */
    public Result getStateToBind(Object obj, Name name, Context nameCtx,
	    Hashtable environment, Attributes attributes)
    throws NamingException {
	// A null object gives a null result, so no state is produced.
	if (obj == null)
	    return null;

	String xml = null;

	// true makes attribute IDs case-insensitive.
	Attributes oAttrs = new BasicAttributes(true);
	// The object classes mark the entry as an administered object, and its content goes into
	// tibemsXMLData.
	Attribute oc = new BasicAttribute("objectclass");
	oc.add("top");
	oc.add("tibemsAdministeredObject");
	oAttrs.put(oc);
	
	// Each destination is serialized with its own type tag; a buildXML failure is printed and
	// leaves xml null.
	if (obj instanceof TibjmsQueue) {
	    try {
		xml = ((TibjmsDestination)obj).buildXML( "queue");
	    } catch (JMSException e) {
		e.printStackTrace();
	    }
	} else if (obj instanceof TibjmsTopic) {
	    try {
		xml = ((TibjmsDestination)obj).buildXML( "topic");
	    } catch (JMSException e) {
		e.printStackTrace();
	    }
	} else if (obj instanceof TibjmsConnectionFactory ||
		obj instanceof TibjmsQueueConnectionFactory ||
		obj instanceof TibjmsTopicConnectionFactory ||
		obj instanceof TibjmsXAConnectionFactory ||
		obj instanceof TibjmsXAQueueConnectionFactory ||
		obj instanceof TibjmsXATopicConnectionFactory) {
	    try {
		// Every listed factory class is cast to TibjmsxCFImpl; any error is printed and leaves xml
		// null.
		xml = ((TibjmsxCFImpl) obj).buildXML();
	    } catch (IOException e1) {
		System.err.println(e1);
		e1.printStackTrace();
	    } catch (InternalError e1) {
		e1.printStackTrace();
	    } catch (JMSException e1) {
		e1.printStackTrace();
	    }
	} else {
	    return null;
	}

	// Failed builds end here as a NamingException.
	if (xml == null) {
	    throw new NamingException("Could not build XML representation of the object [" + obj + "]");
	}

	oAttrs.put("tibemsXMLData", xml);

	// The object part is null, so only the attributes are stored.
	Result r = new Result(null, oAttrs);

	return r;
    }

    /**
     * Without directory attributes this factory produces no state, and null is returned.
     */
    public Object getStateToBind(Object obj, Name name, Context nameCtx, Hashtable environment)
	throws NamingException {
	return null;
    }

}
