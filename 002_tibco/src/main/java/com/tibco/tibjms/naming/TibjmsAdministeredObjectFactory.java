/*
 * Rebuilds topic, queue and connection factory objects from JNDI Reference entries.
 * getObjectInstance picks a branch by the reference's class name, reads the "address", "clientID"
 * and "properties" entries, and hands them to the matching constructor. The "properties" entry is
 * a serialized byte array that readProperties turns back into a Map, while limiting which classes
 * the stream may load. The directory-aware overload only delegates to the plain one.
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

public class TibjmsAdministeredObjectFactory implements ObjectFactory, DirObjectFactory 
{

    /**
     * Keys of the RefAddr entries read from a Reference; "address" holds the string given to the
     * topic or queue constructor, and the server URL for factories.
     */
    public static final String SERVER_URL_NAME = "address"; 
    public static final String CLIENT_ID_NAME = "clientID"; 
    public static final String PROPERTIES_NAME = "properties"; 

    public Object getObjectInstance(Object ref,
                                    Name name,
                                    Context nameCtx,
                                    Hashtable environment) throws Exception {

        // Returning null for anything that is not a Reference tells JNDI this factory cannot build
        // the object.
        if (! (ref instanceof Reference))
	    return null;

        Reference ref_obj = (Reference) ref;
        String class_name = ref_obj.getClassName();
        if (class_name.equals(TibjmsTopic.class.getName()))
        {
	    RefAddr addr = ref_obj.get(SERVER_URL_NAME);
	    // Topics and queues need an address, so a reference without one fails the lookup instead
	    // of returning null.
	    if (addr == null)
	        throw new Exception("Invalid Topic object reference");
            
	    return new TibjmsTopic((String) addr.getContent());
            
        }
        else
        if (class_name.equals(TibjmsQueue.class.getName()))
        {
	    RefAddr addr = ref_obj.get(SERVER_URL_NAME);
	    if (addr == null)
	        throw new Exception("Invalid Queue object reference");
            
	    return new TibjmsQueue((String) addr.getContent());
            
        }
        else
        if (class_name.equals(TibjmsConnectionFactory.class.getName())
           || class_name.equals(TibjmsXAConnectionFactory.class.getName())
           || class_name.equals(TibjmsTopicConnectionFactory.class.getName())
           || class_name.equals(TibjmsXATopicConnectionFactory.class.getName())
           || class_name.equals(TibjmsQueueConnectionFactory.class.getName())
           || class_name.equals(TibjmsXAQueueConnectionFactory.class.getName())
           )
        {
	    // For the six factory types every entry is optional; a missing one is passed to the
	    // constructor as null.
	    RefAddr addr = null;
	    String url = null;
	    String userName = null;
            Map ssl_props = null;

	    addr = ref_obj.get(SERVER_URL_NAME);
	    if (addr != null)
	        url = (String) addr.getContent();

	    addr = ref_obj.get(CLIENT_ID_NAME);
	    if (addr != null)
	        userName = (String) addr.getContent();
	    // The literal text "null" also means no client ID; for example, clientID "null" gives
	    // userName null.
	    if ((userName != null) && userName.equals("null"))
	        userName = null;

	    addr = ref_obj.get(PROPERTIES_NAME);
	    if (addr != null)
            {
	        // The content must be a byte[]; any other type raises ClassCastException.
	        byte[] bytes = (byte[]) addr.getContent();
                ssl_props = readProperties(bytes);
            }

	    if (class_name.equals(TibjmsXAQueueConnectionFactory.class.getName()))
	    {
	        return new TibjmsXAQueueConnectionFactory(
                      url, userName, ssl_props);
            }
	    else
	    if (class_name.equals(TibjmsXATopicConnectionFactory.class.getName()))
	    {
	        return new TibjmsXATopicConnectionFactory(
                      url, userName, ssl_props);
            }
	    else
	    if (class_name.equals(TibjmsXAConnectionFactory.class.getName()))
	    {
	        return new TibjmsXAConnectionFactory(
                      url, userName, ssl_props);
            }
	    else
	    if (class_name.equals(TibjmsTopicConnectionFactory.class.getName()))
	    {
	        return new TibjmsTopicConnectionFactory(
                      url, userName, ssl_props);
            }
	    else
	    if (class_name.equals(TibjmsQueueConnectionFactory.class.getName()))
	    {
	        return new TibjmsQueueConnectionFactory(
                      url, userName, ssl_props);
            }
	    else
	    {
	        // Only TibjmsConnectionFactory reaches here, because the outer test admits just six
	        // exact names and the other five are matched above.
	        return new TibjmsConnectionFactory(
                      url, userName, ssl_props);
            }
        }
        else
            return null;
       
    }
    
    /**
     * Attributes are not used; the result depends only on the Reference.
     */
    public Object getObjectInstance(Object ref,
                                    Name name,
                                    Context nameCtx,
                                    Hashtable environment,
                                    Attributes attributes) throws Exception {

     /* No need to check for attribute!
      * Class name is already checked in getObjectInstance(Object, Name, 
      *  Context, Hashtable) 
      */  

        return getObjectInstance(ref, name, nameCtx, environment);
        
    }

    /**
     * Reads one serialized object from the bytes and casts it to Map; a non-Map object raises
     * ClassCastException, and the stream is closed in every case.
     */
    private static Map readProperties(byte[] bytes)
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))
        {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                String cname = desc.getName();
                int i = 0;
                // Counts the leading '[' characters of an array descriptor so that the element
                // type can be checked.
                while (i < cname.length() && cname.charAt(i) == '[')
                    i++;
                // After the brackets, a letter other than 'L' means primitive elements: "[I" gives
                // i=1 and 'I', so it is accepted with no name check.
                boolean primitiveArray = (i > 0 && i < cname.length() && cname.charAt(i) != 'L');
                if (i > 0 && !primitiveArray)
                    cname = cname.substring(i + 1);
                // Object classes, plain or as array elements, must start with "java.", "javax." or
                // "com.tibco."; "com.example.X" is rejected with InvalidClassException.
                if (!primitiveArray
                    && !cname.startsWith("java.")
                    && !cname.startsWith("javax.")
                    && !cname.startsWith("com.tibco."))
                    throw new InvalidClassException(desc.getName(), "Unexpected class in properties");
                return super.resolveClass(desc);
            }

            protected Class resolveProxyClass(String[] interfaces)
                throws IOException, ClassNotFoundException
            {
                // Dynamic proxy classes are always rejected, whatever their interfaces.
                throw new InvalidClassException("Unexpected proxy class in properties");
            }
        };
        try
        {
            return (Map) ois.readObject();
        }
        finally
        {
            ois.close();
        }
    }

}
