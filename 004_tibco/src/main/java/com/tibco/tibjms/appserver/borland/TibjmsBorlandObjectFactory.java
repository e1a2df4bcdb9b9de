/*
 * Rebuilds queue, topic and connection-factory objects from the JNDI References that those classes
 * produce. getObjectInstance compares the Reference's class name against class objects that are
 * looked up on first use and cached in static fields. Topics and queues need an "address" entry.
 * The four connection-factory kinds take optional address and clientID strings and a serialized
 * properties map, and their deserialization is limited to the class names in PROPERTY_CLASSES.
 * Input that is not a Reference, or any class name it does not handle, yields null.
 */
package com.tibco.tibjms.appserver.borland;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/*
 * Factory used to create TibjmsBorland JNDI objects from references
 * during object retrieval from a JNDI provider.
 */

public class TibjmsBorlandObjectFactory implements ObjectFactory
{
    /**
     * Each field is filled on its first comparison by loadClass and reused afterwards; none is
     * ever reset.
     */
    static Class topicClass;
    static Class queueClass;
    static Class queueConnectionFactoryClass; 
    static Class topicConnectionFactoryClass; 
    static Class xaQueueConnectionFactoryClass;
    static Class xaTopicConnectionFactoryClass;

    /*
     * Classes that may appear in a stored connection factory properties map.
     */
    private static final Set PROPERTY_CLASSES = new HashSet(Arrays.asList(new String[] {
        "java.lang.Object", "java.lang.String", "java.lang.Boolean",
        "java.lang.Character", "java.lang.Number", "java.lang.Byte",
        "java.lang.Short", "java.lang.Integer", "java.lang.Long",
        "java.lang.Float", "java.lang.Double",
        "java.util.HashMap", "java.util.LinkedHashMap", "java.util.Hashtable",
        "java.util.Properties", "java.util.TreeMap", "java.util.Vector",
        "java.util.ArrayList", "java.util.LinkedList", "java.util.HashSet",
        "java.util.LinkedHashSet"
    }));

    /**
     * Element classes of arrays are checked too. Every leading "[" is stripped, so "[I" becomes
     * "I", and a one-character remainder (a primitive element code) passes. "[Ljava.lang.String;"
     * becomes "java.lang.String" and is then looked up in the set.
     */
    private static boolean isPropertyClass(String name)
    {
        String n = name;
        while(n.startsWith("[")) n = n.substring(1);
        if(n.length() == 1) return true;
        if(n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
        return PROPERTY_CLASSES.contains(n);
    }

    public TibjmsBorlandObjectFactory()
    {
    }

    public Object getObjectInstance(
        Object     obj, 
        Name       name, 
        Context    nameCtx, 
        Hashtable  environment) throws Exception
    {
        // Check for invalid arguments
        if(!(obj instanceof Reference)) {
            // A null result tells the JNDI framework that this factory cannot build the object.
            return null;
        }

	String address = null;
	String clientID = null;
	Map   properties = null;

        Reference ref = (Reference) obj;
        String className = ref.getClassName();

        RefAddr refAddr = null;

        // A topic needs an "address" entry; without one the lookup fails with a plain Exception.
        // The entry's content is cast to String.
        if(className.equals((topicClass == null?(topicClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandTopic")):topicClass).getName())) {
            refAddr = ref.get("address");
            if(refAddr == null) throw new Exception("Invalid Topic object reference");
            address = ((String)refAddr.getContent());
            return new TibjmsBorlandTopic(address);
        }
        if(className.equals((queueClass == null?(queueClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandQueue")):queueClass).getName())) {
            refAddr = ref.get("address");
            if(refAddr == null) throw new Exception("Invalid Queue object reference");
            address = ((String)refAddr.getContent());
            return new TibjmsBorlandQueue(address);
        }
        // Any class name other than the four factory kinds returns null here, before any entry is
        // read.
        if(!(className.equals((queueConnectionFactoryClass == null?(queueConnectionFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandQueueConnectionFactory")):queueConnectionFactoryClass).getName())) &&
           !(className.equals((topicConnectionFactoryClass == null?(topicConnectionFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandTopicConnectionFactory")):topicConnectionFactoryClass).getName())) &&
           !(className.equals((xaQueueConnectionFactoryClass == null?(xaQueueConnectionFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandXAQueueConnectionFactory")):xaQueueConnectionFactoryClass).getName())) &&
           !(className.equals((xaTopicConnectionFactoryClass == null?(xaTopicConnectionFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandXATopicConnectionFactory")):xaTopicConnectionFactoryClass).getName()))) {
            return null;
        }

        // address and clientID are optional; when absent they stay null and are passed to the
        // constructors as null.
        if((refAddr = ref.get("address")) != null) {
            address = ((String)refAddr.getContent());
        }

        if((refAddr = ref.get("clientID")) != null) {
            clientID = ((String)refAddr.getContent());
        }

        if((refAddr = ref.get("properties")) != null) {
            byte[] bytes = (byte[])refAddr.getContent();
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            // Every class descriptor in the stream goes through resolveClass, so a class outside
            // the allowed names aborts the read with InvalidClassException. That exception
            // propagates out of getObjectInstance.
            ObjectInputStream ois = new ObjectInputStream(bis) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    String n = desc.getName();
                    if(!isPropertyClass(n)) {
                        throw new InvalidClassException(n, "Unexpected class in properties");
                    }
                    return super.resolveClass(desc);
                }
            };
            // The result must be a Map. An allowed value that is not a map, such as a String,
            // fails here with ClassCastException.
            properties = (Map)ois.readObject();
        }


        if(className.equals((queueConnectionFactoryClass == null?(queueConnectionFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandQueueConnectionFactory")):queueConnectionFactoryClass).getName())) {
            return new TibjmsBorlandQueueConnectionFactory(address, clientID, properties);
        }
        if(className.equals((topicConnectionFactoryClass == null?(topicConnectionFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandTopicConnectionFactory")):topicConnectionFactoryClass).getName())) {
            return new TibjmsBorlandTopicConnectionFactory(address, clientID, properties);
        }
        if(className.equals((xaQueueConnectionFactoryClass == null?(xaQueueConnectionFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandXAQueueConnectionFactory")):xaQueueConnectionFactoryClass).getName())) {
            return new TibjmsBorlandXAQueueConnectionFactory(address, clientID, properties);
        }
        
        // After the check above, the only class name left is the XA topic connection factory.
        return new TibjmsBorlandXATopicConnectionFactory(address, clientID, properties);
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps it as the
     * cause. This lets loadClass be called inside the lazy-caching expressions without a throws
     * clause.
     */
    static Class loadClass(String className)
    {
	try {
            return Class.forName(className);
	} catch(java.lang.ClassNotFoundException cnf) {
	    throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnf);
	}
    }

}
