/*
 * A naming context that returns wrapped versions of the JMS factories and destinations that its
 * parent context finds. Each of the four lookup methods calls the matching superclass method and
 * passes the result to convertToUFOObject. That method picks a UFO wrapper class by the object's
 * runtime type, or returns the object unchanged.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibems.ufo.TibjmsUFOConnectionFactory;
import com.tibco.tibems.ufo.TibjmsUFODestination;
import com.tibco.tibems.ufo.TibjmsUFOQueue;
import com.tibco.tibems.ufo.TibjmsUFOQueueConnectionFactory;
import com.tibco.tibems.ufo.TibjmsUFOTopic;
import com.tibco.tibems.ufo.TibjmsUFOTopicConnectionFactory;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsDestination;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopic;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Referenceable;

public class TibjmsUFOContext extends TibjmsContext
    implements Context, Referenceable
{
    /**
     * Package-private, so instances are created only from within com.tibco.tibjms.naming. The URL
     * and environment are passed unchanged to TibjmsContext.
     */
    TibjmsUFOContext(String url,Hashtable<?, ?> environment)
        throws NamingException
    {
        super(url, environment);
    }

    /**
     * The first matching instanceof branch wins, so the order of checks matters. For example, an
     * object that is both a TibjmsTopic and a TibjmsDestination becomes a TibjmsUFOTopic, not a
     * generic TibjmsUFODestination. Null and any unmatched type fall through to the final else and
     * come back as they were.
     */
    private Object convertToUFOObject(Object obj)
        throws ConfigurationException
    {
        try {
            Object ret = null;
            if (obj instanceof TibjmsTopicConnectionFactory) {
                ret = new TibjmsUFOTopicConnectionFactory(
                             (TibjmsTopicConnectionFactory)obj);
            }
            else if (obj instanceof TibjmsQueueConnectionFactory) {
                ret = new TibjmsUFOQueueConnectionFactory(
                             (TibjmsQueueConnectionFactory)obj);
            }
            else if (obj instanceof TibjmsConnectionFactory) {
                ret = new TibjmsUFOConnectionFactory(
                             (TibjmsConnectionFactory)obj);
            }
            else if (obj instanceof TibjmsTopic) {
                ret = new TibjmsUFOTopic((TibjmsTopic)obj);
            }
            else if (obj instanceof TibjmsQueue) {
                ret = new TibjmsUFOQueue((TibjmsQueue)obj);
            }
            else if (obj instanceof TibjmsDestination) {
                ret = new TibjmsUFODestination((TibjmsDestination)obj);
            }
            else
                ret = obj;
            return ret;
        }
        catch (JMSException e) {
            ConfigurationException ne = new ConfigurationException(
                "Configuration not sufficient for UFO");
            ne.setRootCause(e);
            throw ne;
        }
    }

    public Object lookup(String name) throws NamingException
    {
        return convertToUFOObject(super.lookup(name));
    }

    /**
     * This is the only synchronized lookup in the class. The String variant and both lookupLink
     * variants are not synchronized, so they can run alongside it.
     */
    public synchronized Object lookup(Name name) throws NamingException
    {
        return convertToUFOObject(super.lookup(name));
    }

    /**
     * Whatever the superclass returns is converted exactly as in lookup, so links to factories and
     * destinations also yield wrappers.
     */
    public Object lookupLink(String name) throws NamingException
    {
        return convertToUFOObject(super.lookupLink(name));
    }

    public Object lookupLink(Name name) throws NamingException
    {
        return convertToUFOObject(super.lookupLink(name));
    }
}
