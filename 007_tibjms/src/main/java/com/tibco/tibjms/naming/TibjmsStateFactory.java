/*
 * Turns queue, topic and connection factory objects into directory state for binding. The state is
 * a set of attributes: an objectclass of top and tibemsAdministeredObject, plus the object's XML
 * form under tibemsXMLData. The object itself is left out of the result, so only the attributes
 * are stored. Types this class does not recognise get null.
 */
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

public class TibjmsStateFactory implements DirStateFactory {
    
    public TibjmsStateFactory(){
    }
    
    public DirStateFactory.Result getStateToBind(java.lang.Object obj,
						 Name name,
						 Context ctx,
						 Hashtable env,
						 Attributes attrs) 
	throws NamingException 
    {
	if (null == obj) 
	    return null;
	
	DirStateFactory.Result result = null;
	String                 xml    = null;
	
	// The true argument makes attribute ids case-insensitive, so later lookups of objectclass or
	// tibemsXMLData match in any case.
	Attributes iattrs = new BasicAttributes(true);
	Attribute  oc     = new BasicAttribute("objectclass");
	
	oc.add("top");
	oc.add("tibemsAdministeredObject");
	iattrs.put(oc);
	
	if (obj instanceof TibjmsQueue) {
	    try {
		// The tag passed to buildXML marks the destination kind, "queue" here and "topic" in the
		// next branch.
		xml = ((TibjmsDestination) obj).buildXML("queue");
	    } catch (JMSException e) {
		e.printStackTrace();
	    }
	} 
	else if (obj instanceof TibjmsTopic) {
	    try {
		xml = ((TibjmsDestination) obj).buildXML("topic");
	    } catch (JMSException e) {
		e.printStackTrace();
	    }
	} 
	else if (obj instanceof TibjmsConnectionFactory || 
		 obj instanceof TibjmsQueueConnectionFactory || 
		 obj instanceof TibjmsTopicConnectionFactory ||
		 obj instanceof TibjmsXAConnectionFactory ||
		 obj instanceof TibjmsXAQueueConnectionFactory || 
		 obj instanceof TibjmsXATopicConnectionFactory
		 ) 
	{
	    // A failure of any of the three caught kinds is only printed and leaves xml null, which
	    // the check below turns into a NamingException.
	    try {
		xml = ((TibjmsxCFImpl) obj).buildXML();
	    } catch(IOException e){
		System.err.println(e);
		e.printStackTrace();
	    } catch (InternalError e2) {
		e2.printStackTrace();
	    } catch (JMSException e3) {
		e3.printStackTrace();
	    }
	}
	else {
	    return null;
	}
	
	if (xml != null) {
	    iattrs.put("tibemsXMLData", xml);
	    // The null object slot means only the attributes are stored.
	    result = new DirStateFactory.Result(null, iattrs);
	} 
	else {
	    throw new NamingException("Could not build XML representation of the object [" + obj + "]");
	}
	return result;
    }

    public java.lang.Object getStateToBind(java.lang.Object obj,
					   Name name, 
					   Context ctx,
					   Hashtable env) 
                       throws NamingException {
	// Returning null means this factory supplies no state when no attributes are given.
	return null;
    }
}
