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

import jakarta.jms.JMSException;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.DirStateFactory;

/**
 * StateFactory implementation that converts Tibjms administered objects to XML
 * representation that is stored in LDAP directories
 * 
 */
public class TibjmsStateFactory implements DirStateFactory
{
    /**
     * Constructor
     */
    public TibjmsStateFactory()
    {
        // nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.naming.spi.StateFactory#getStateToBind(java.lang.Object,
     * javax.naming.Name, javax.naming.Context, java.util.Hashtable)
     */
    public Object getStateToBind(Object o, Name name, Context ctx, Hashtable context) throws NamingException
    {
        // Always null, so this plain-context form never converts anything.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.naming.spi.DirStateFactory#getStateToBind(java.lang.Object,
     * javax.naming.Name, javax.naming.Context, java.util.Hashtable,
     * javax.naming.directory.Attributes)
     */
    public Result getStateToBind(Object obj, Name name, Context nameCtx, Hashtable environment, Attributes inAttrs) throws NamingException
    {
        // A null object returns null so that other state factories can be tried.
        if (obj == null)
            return null;

        Object resultObj = null;
        String xmlStr = null;

        // this is the attribute list that will be used to store the converted data
        Attributes tibAttrs = new BasicAttributes(true);

        // the objectclass must be tibemsAdministeredObject
        Attribute oc = new BasicAttribute("objectclass");
        oc.add("top");
        oc.add("tibemsAdministeredObject");
        tibAttrs.put(oc);

        if (obj instanceof TibjmsQueue)
        {
            try
            {
                // Both branches cast to TibjmsDestination, so queue and topic share one builder
                // and differ only in the element name passed.
                xmlStr = ((TibjmsDestination) obj).buildXML("queue");
            }
            catch (JMSException e)
            {
                e.printStackTrace();
            }
        }
        else if (obj instanceof TibjmsTopic)
        {
            try
            {
                xmlStr = ((TibjmsDestination) obj).buildXML("topic");
            }
            catch (JMSException e)
            {
                e.printStackTrace();
            }
        }
        else if (obj instanceof TibjmsConnectionFactory || obj instanceof TibjmsQueueConnectionFactory || obj instanceof TibjmsTopicConnectionFactory
                || obj instanceof TibjmsXAConnectionFactory || obj instanceof TibjmsXAQueueConnectionFactory || obj instanceof TibjmsXATopicConnectionFactory)
        {
            try
            {
                // Every listed factory type is cast to TibjmsxCFImpl, so each must be a subtype of
                // it, or this cast throws ClassCastException.
                xmlStr = ((TibjmsxCFImpl) obj).buildXML();
            }
            catch (IOException e)
            {
                System.err.println(e);
                e.printStackTrace();
            }
            catch (InternalError e)
            {
                e.printStackTrace();
            }
            catch (JMSException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Objects of any other type return null so that other state factories can be tried.
            return null;
        }

        if (xmlStr != null)
        {
            tibAttrs.put("tibemsXMLData", xmlStr);
            // A null object with the attribute set means only the attributes are written to the
            // directory, not a Java object.
            return new Result(null, tibAttrs);
        }

        // Reached when XML building failed; the caught exceptions are only printed, so every
        // failure ends here.
        throw new NamingException("Could not build XML representation of the object [" + obj + "]");
    }
}
