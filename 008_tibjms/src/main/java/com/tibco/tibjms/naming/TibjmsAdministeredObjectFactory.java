/*
 * Turns a JNDI Reference back into a JMS destination or connection factory, choosing the type by
 * the Reference's class name. Topics and queues need only the "address" entry. The six connection
 * factory types also take an optional client ID and a serialized property map. readProperties
 * decodes that map through a stream that accepts only java.lang and java.util classes. The
 * DirObjectFactory entry point delegates to the ObjectFactory one, so both give identical results,
 * and unknown class names or non-Reference inputs yield null.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopic;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;
import com.tibco.tibjms.TibjmsXAConnectionFactory;
import com.tibco.tibjms.TibjmsXAQueueConnectionFactory;
import com.tibco.tibjms.TibjmsXATopicConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI ObjectFactory used to create JMS administered objects
 */
public class TibjmsAdministeredObjectFactory implements ObjectFactory, DirObjectFactory
{
	/**
	 * RefAddr type keys looked up in the Reference; "address" holds the destination name for
	 * topics and queues and the server URL for connection factories.
	 */
	public static final String		SERVER_URL_NAME	= "address";
	public static final String		CLIENT_ID_NAME	= "clientID";
	public static final String		PROPERTIES_NAME	= "properties";
	
	public TibjmsAdministeredObjectFactory()
	{
	}

    //---------------------------------------------------------------
    // override ObjectFactory
    //---------------------------------------------------------------

    /**
     * creates administered object from the Reference information
     */
    public Object getObjectInstance(Object ref, Name name, Context context,
                                      Hashtable env) throws Exception
    {
        // Inputs other than a Reference are declined with null rather than an exception.
        if (!(ref instanceof Reference))
            return null;

        Reference reference = (Reference)ref;
        RefAddr addr;
        String lookupname;

        String classname = reference.getClassName();
        String serverUrl = null;
        String clientid = null;
        byte[] propbytes = null;
        @SuppressWarnings("rawtypes")
		Map props = null;

        // For a destination, a missing address entry is an error rather than a null result, since
        // the destination would have no name.
        if (classname.equals(TibjmsTopic.class.getName()))
        {
        	addr = reference.get(SERVER_URL_NAME);
        	if (addr == null)
        		throw new Exception("Invalid Topic object reference");
        	
            lookupname = (String)addr.getContent();
            return new TibjmsTopic(lookupname);
        }
        if (classname.equals(TibjmsQueue.class.getName()))
        {
        	addr = reference.get(SERVER_URL_NAME);
        	if (addr == null)
        		throw new Exception("Invalid Queue object reference");
        	
            lookupname = (String)addr.getContent();
            return new TibjmsQueue(lookupname);
        }
        
        // All six factory classes share the same three optional inputs; any absent entry stays
        // null and is passed to the constructor as null.
        if (classname.equals(TibjmsConnectionFactory.class.getName()) ||
	            classname.equals(TibjmsXAConnectionFactory.class.getName()) ||
	            classname.equals(TibjmsTopicConnectionFactory.class.getName()) ||
	            classname.equals(TibjmsXATopicConnectionFactory.class.getName()) ||
	            classname.equals(TibjmsQueueConnectionFactory.class.getName()) ||
	            classname.equals(TibjmsXAQueueConnectionFactory.class.getName()))
	    {
        	// get the initialization values
        	if ((addr = reference.get(SERVER_URL_NAME)) != null)
        	{
        		serverUrl = (String)addr.getContent();
        	}
        	
        	if ((addr = reference.get(CLIENT_ID_NAME)) != null)
        	{
        		clientid = (String)addr.getContent();
        	}
        	// The literal text "null" in the client ID entry is treated the same as an absent
        	// entry.
        	if (clientid != null && clientid.equals("null"))
        		clientid = null;
            
        	if ((addr = reference.get(PROPERTIES_NAME)) != null)
        	{
        		// The properties entry must hold a byte array; any other content type fails here
        		// with ClassCastException.
        		propbytes = (byte[])addr.getContent();
        		props = readProperties(propbytes);
        	}
        	// The subclasses are tested first; TibjmsConnectionFactory is the fallback, reached
        	// only when the class name matched it in the condition above.
        	if (classname.equals(TibjmsXAQueueConnectionFactory.class.getName()))
	        	return new TibjmsXAQueueConnectionFactory(serverUrl, clientid, props);
	        if (classname.equals(TibjmsXATopicConnectionFactory.class.getName()))
	        	return new TibjmsXATopicConnectionFactory(serverUrl, clientid, props);
	        if (classname.equals(TibjmsXAConnectionFactory.class.getName()))
	        	return new TibjmsXAConnectionFactory(serverUrl, clientid, props);
	        if (classname.equals(TibjmsTopicConnectionFactory.class.getName()))
	        	return new TibjmsTopicConnectionFactory(serverUrl, clientid, props);
	        if (classname.equals(TibjmsQueueConnectionFactory.class.getName()))
	        	return new TibjmsQueueConnectionFactory(serverUrl, clientid, props);
	    	return new TibjmsConnectionFactory(serverUrl, clientid, props);
	    }
        
        // Class names other than the eight handled ones give null.
        return null;
    }

    @SuppressWarnings("rawtypes")
    private static Map readProperties(byte[] bytes) throws Exception
    {
        // resolveClass counts leading '[' characters to find an array's element class. Example:
        // "[[Ljava.util.HashMap;" has dims 2 and 'L' at index 2, so the element is
        // "java.util.HashMap", which passes. "[I" has dims 1 and 'I', a primitive array, so it is
        // resolved directly. "java.util.Hashtable" has dims 0 and is checked as is. Any name
        // outside java.lang. and java.util. throws InvalidClassException, aborting readObject.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
            {
                String cn = desc.getName();
                int dims = 0;
                while (dims < cn.length() && cn.charAt(dims) == '[')
                    dims++;
                if (dims > 0 && dims < cn.length() && cn.charAt(dims) != 'L')
                    return super.resolveClass(desc);
                String element = (dims > 0) ? cn.substring(dims + 1, cn.length() - 1) : cn;
                if (!element.startsWith("java.lang.") && !element.startsWith("java.util."))
                    throw new InvalidClassException(cn, "class not permitted in properties");
                return super.resolveClass(desc);
            }
        };
        try
        {
            // The top-level object must be a Map; any other permitted type causes
            // ClassCastException here.
            return (Map)ois.readObject();
        }
        finally
        {
            // The stream is closed whether reading succeeds or throws.
            ois.close();
        }
    }
    
    
/**
 * DirObjectFactory variant; the attributes are ignored and the
 * ObjectFactory variant is used.
 */


    public Object getObjectInstance(Object ref, Name name, Context context,
            Hashtable environment, Attributes attrs) throws Exception {
    	
    	Object dirobj = getObjectInstance (ref, name,  context, environment);
    	return dirobj;

	}
 
}
