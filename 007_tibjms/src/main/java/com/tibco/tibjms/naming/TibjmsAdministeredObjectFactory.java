/*
 * Rebuilds Tibjms topics, queues and connection factories from JNDI References. getObjectInstance
 * compares the Reference's class name with eight Tibjms class names, each resolved once through
 * loadClass and cached in a static field. A topic or queue is built from the name in its address
 * slot. The six factory types get address, clientID and a serialized properties map, which
 * readProperties decodes while limiting class resolution to a few packages. The Attributes-taking
 * callback only delegates, and a non-Reference or an unmatched class name yields null.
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

public class TibjmsAdministeredObjectFactory
    implements ObjectFactory, DirObjectFactory
{
   /**
    * Reference address types looked up by getObjectInstance; for topics and queues the address
    * slot carries the destination name rather than a server URL.
    */
   public final static String SERVER_URL_NAME = "address";
   public final static String CLIENT_ID_NAME = "clientID";
   public final static String PROPERTIES_NAME = "properties";

   /**
    * Class objects cached lazily: each stays null until a name comparison first needs it, then
    * loadClass fills it and later calls reuse it.
    */
   static Class topicClass = null;
   static Class queueClass = null;
   static Class connectionFactoryClass = null;
   static Class xaConnectionFactoryClass = null;

   static Class topicConnectionFactoryClass = null;
   static Class xaTopicConnectionFactoryClass = null;
   static Class queueConnectionFactoryClass = null;
   static Class xaQueueConnectionFactoryClass = null;


   /*
    * simple ObjectFactory callback
    */
    public Object getObjectInstance(Object nameObject, Name name,
                                    Context context, Hashtable environment)
                        throws Exception
    {
       // Anything other than a Reference is declined with null, the ObjectFactory convention for
       // an object this factory cannot build.
       if (!(nameObject instanceof Reference)) return null;
       
       Reference ref = (Reference)nameObject;
       String className = ref.getClassName();

       // admin TibjmsTopic?
       if (className.equals((topicClass != null) ? topicClass.getName() :
                            (topicClass = loadClass("com.tibco.tibjms.TibjmsTopic"))
                           .getName()))
       {
          // Each ternary above uses the cached class if set, otherwise loads and caches it, then
          // compares getName(). The Reference class name must therefore match exactly, for example
          // com.tibco.tibjms.TibjmsTopic, and a subclass name matches none of the branches.
          RefAddr topicName = ref.get(SERVER_URL_NAME);
          // A destination without an address cannot be rebuilt, so this throws instead of
          // returning null.
          if (topicName == null) throw new Exception("Invalid Topic object reference");
          // The address content must be a String here; any other content type fails the cast.
          Object topic = new TibjmsTopic((String)topicName.getContent());
          return topic;                            
       }
       // admin TibjmsQueue?
       else if (className.equals((queueClass != null) ? queueClass.getName() :
                            (queueClass = loadClass("com.tibco.tibjms.TibjmsQueue"))
                            .getName()))
       {
          // Same rule as the topic branch: the address slot holds the queue name and is required.
          RefAddr queueName = ref.get(SERVER_URL_NAME);
          if (queueName == null) throw new Exception("Invalid Queue object reference");
          Object queue = new TibjmsQueue((String)queueName.getContent());
          return queue;                            
       }
       // admin ConnectionFactory (topic/queue or xa)?
       else if (className.equals((connectionFactoryClass != null) ? 
                                 connectionFactoryClass.getName() :
                            (connectionFactoryClass = 
                             loadClass("com.tibco.tibjms.TibjmsConnectionFactory"))
                             .getName())
                || className.equals((xaConnectionFactoryClass != null) ?
                                 xaConnectionFactoryClass.getName() :
                            (xaConnectionFactoryClass =
                             loadClass("com.tibco.tibjms.TibjmsXAConnectionFactory"))
                             .getName())
                || className.equals((topicConnectionFactoryClass != null) ? 
                                 topicConnectionFactoryClass.getName() :
                            (topicConnectionFactoryClass = 
                             loadClass("com.tibco.tibjms.TibjmsTopicConnectionFactory"))
                             .getName())
                || className.equals((xaTopicConnectionFactoryClass != null) ? 
                                 xaTopicConnectionFactoryClass.getName() :
                            (xaTopicConnectionFactoryClass = 
                             loadClass("com.tibco.tibjms.TibjmsXATopicConnectionFactory"))
                             .getName())
                || className.equals((queueConnectionFactoryClass != null) ? 
                                 queueConnectionFactoryClass.getName() :
                            (queueConnectionFactoryClass = 
                             loadClass("com.tibco.tibjms.TibjmsQueueConnectionFactory"))
                             .getName())
                || className.equals((xaQueueConnectionFactoryClass != null) ? 
                                 xaQueueConnectionFactoryClass.getName() :
                            (xaQueueConnectionFactoryClass = 
                             loadClass("com.tibco.tibjms.TibjmsXAQueueConnectionFactory"))
                             .getName()))
       {
          // Reached for any of the six factory class names. Each absent address leaves its value
          // null, and those nulls are passed to the constructor unchanged.
          String serverUrl = null, clientID=null;
          Object factory = null;
          Map properties = null;

          // decode parameters
          RefAddr ra;

          if ((ra = ref.get(SERVER_URL_NAME)) != null)
             serverUrl = (String)ra.getContent();
          if ((ra = ref.get(CLIENT_ID_NAME)) != null)
             clientID = (String)ra.getContent();
          // clientID could be null but can't be string "null"
          if (clientID != null && clientID.equals("null")) clientID = null;

          // The properties content must be a byte array holding a Java-serialized Map; a missing
          // entry leaves properties null.
          if ((ra = ref.get(PROPERTIES_NAME)) != null) {
             byte[] bytes = (byte[])ra.getContent();
             properties = readProperties(bytes);
          }

          // reconstruct specific factory
          if (className.equals((xaQueueConnectionFactoryClass != null) ? 
                               xaQueueConnectionFactoryClass.getName() :
                               (xaQueueConnectionFactoryClass = 
                                loadClass("com.tibco.tibjms.TibjmsXAQueueConnectionFactory")) .getName()))
             factory = new TibjmsXAQueueConnectionFactory(serverUrl, clientID, properties);
          else if (className.equals((xaTopicConnectionFactoryClass != null) ? 
                                    xaTopicConnectionFactoryClass.getName() :
                                    (xaTopicConnectionFactoryClass = 
                                     loadClass("com.tibco.tibjms.TibjmsXATopicConnectionFactory")) .getName()))
             factory = new TibjmsXATopicConnectionFactory(serverUrl, clientID, properties);
          else if (className.equals((xaConnectionFactoryClass != null) ? 
                                    xaConnectionFactoryClass.getName() :
                                    (xaConnectionFactoryClass = 
                                     loadClass("com.tibco.tibjms.TibjmsXAConnectionFactory")) .getName()))
             factory = new TibjmsXAConnectionFactory(serverUrl, clientID, properties);
          else if (className.equals((topicConnectionFactoryClass != null) ? 
                                    topicConnectionFactoryClass.getName() :
                                    (topicConnectionFactoryClass = 
                                     loadClass("com.tibco.tibjms.TibjmsTopicConnectionFactory")) .getName()))
             factory = new TibjmsTopicConnectionFactory(serverUrl, clientID, properties);
          else if (className.equals((queueConnectionFactoryClass != null) ? 
                                    queueConnectionFactoryClass.getName() :
                                    (queueConnectionFactoryClass = 
                                     loadClass("com.tibco.tibjms.TibjmsQueueConnectionFactory")) .getName()))
             factory = new TibjmsQueueConnectionFactory(serverUrl, clientID, properties);
          else
             factory = new TibjmsConnectionFactory(serverUrl, clientID, properties);

          // The checks above try the XA queue, XA topic, XA, topic and queue names in that order.
          // The final else is therefore reached only for TibjmsConnectionFactory itself, because
          // the outer condition admitted just the six names.
          return factory;
       }
       else return null;
    }

    public Object getObjectInstance(Object nameObject, Name name,
                                    Context context, Hashtable environment,
                                    Attributes attributes)
                        throws Exception {
       // Attributes are ignored, so directory lookups resolve through the same Reference path.
       return getObjectInstance(nameObject, name, context, environment);
    }

    // reads the serialized properties map, accepting only property value types
    private static Map readProperties(byte[] bytes)
        throws IOException, ClassNotFoundException
    {
       // resolveClass is overridden so that every class named in the stream, including nested map
       // keys and values, is checked before it is loaded.
       ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
          protected Class resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException {
             String n = desc.getName();
             // Counts the leading '[' characters so that array descriptors are checked by their
             // element type.
             int i = 0;
             while (i < n.length() && n.charAt(i) == '[') i++;
             String base = n.substring(i);
             if (i > 0 && base.length() == 1)
                return super.resolveClass(desc);
             // Object arrays such as [Ljava.lang.String; are reduced to java.lang.String before
             // the package check.
             if (i > 0 && base.startsWith("L") && base.endsWith(";"))
                base = base.substring(1, base.length() - 1);
             int dot = base.lastIndexOf('.');
             // A name with no dot is in the default package and gets an empty package, which the
             // check below rejects.
             String pkg = (dot < 0) ? "" : base.substring(0, dot);
             // The package must match exactly, so subpackages such as java.util.concurrent are
             // rejected. Tracing java.util.HashMap gives pkg java.util, which passes.
             if (!pkg.equals("java.lang") && !pkg.equals("java.util")
                 && !pkg.equals("java.math") && !pkg.equals("com.tibco.tibjms"))
                throw new InvalidClassException(n, "Unsupported class in properties");
             return super.resolveClass(desc);
          }
          protected Class resolveProxyClass(String[] interfaces)
              throws IOException, ClassNotFoundException {
             // Dynamic proxy classes are refused outright, whatever interfaces they list.
             throw new InvalidClassException("Unsupported proxy class in properties");
          }
       };
       try {
          // A stream whose top object is not a Map fails the cast with ClassCastException; the
          // finally closes the stream on every path.
          return (Map)in.readObject();
       }
       finally {
          in.close();
       }
    }

    // loads a class by name
    static Class loadClass(String className) {
       try {
          Class cls = Class.forName(className);
          return cls;
       }
       catch (ClassNotFoundException e) {
          // The checked exception becomes an unchecked NoClassDefFoundError, which lets loadClass
          // sit inside the assignment expressions above without a throws clause.
          throw new NoClassDefFoundError(e.getMessage());
       }
    }
}
