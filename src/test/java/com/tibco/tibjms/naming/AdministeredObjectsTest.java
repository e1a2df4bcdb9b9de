/*
 * Checks that Tibjms connection factories and destinations survive each form the naming package
 * gives them. These forms are a Reference resolved by NamingManager, directory attributes written
 * by TibjmsStateFactory and read by TibjmsAdministeredDirObjectFactory, and objects looked up from
 * a server through TibjmsInitialContextFactory. objects() supplies six factory kinds plus one
 * queue and one topic, and the local assertSame compares them. The last two tests cover how
 * TibjmsObjectFactory maps name and attribute objects to factories and destinations, and the
 * inputs each factory refuses or passes over.
 */
package com.tibco.tibjms.naming;

import static org.junit.Assert.*;

import com.tibco.tibjms.*;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.NamingManager;

import org.junit.Test;

import stubserver.StubServer;

/** Administered objects through their Reference, directory attributes and XML form. */
public class AdministeredObjectsTest
{
    /**
     * The map mixes Integer, Boolean, String and Vector values, so a round trip must keep each
     * value's type. Each call builds a new, equal map.
     */
    private static HashMap props()
    {
        HashMap p = new HashMap();
        p.put("com.tibco.tibjms.factory.metric", Integer.valueOf(2));
        p.put("com.tibco.tibjms.reconnect.attemptcount", Integer.valueOf(5));
        p.put("com.tibco.tibjms.multicast.enabled", Boolean.FALSE);
        p.put("com.tibco.tibjms.ssl.vendor", "j2se");
        p.put("com.tibco.tibjms.ssl.trace", Boolean.TRUE);
        p.put("com.tibco.tibjms.ssl.expected_hostname", "server");
        p.put("com.tibco.tibjms.ssl.identity", "certs/client.p12");
        p.put("com.tibco.tibjms.ssl.identity_encoding", "1");
        p.put("com.tibco.tibjms.ssl.private_key", "certs/client.key");
        p.put("com.tibco.tibjms.ssl.private_key_encoding", "1");
        p.put("com.tibco.tibjms.ssl.password", "secret");
        Vector trusted = new Vector();
        trusted.add(Integer.valueOf(1));
        trusted.add("certs/ca.pem");
        p.put("com.tibco.tibjms.ssl.trusted_certs", trusted);
        return p;
    }

    /**
     * Each call builds new objects, alternating a client ID with null and the full properties with
     * an empty map.
     */
    private static Object[] objects()
    {
        String url = "tcp://localhost:7300";
        return new Object[] {
            new TibjmsConnectionFactory(url, "c1", props()),
            new TibjmsQueueConnectionFactory(url, null, props()),
            new TibjmsTopicConnectionFactory(url, "c3", new HashMap()),
            new TibjmsXAConnectionFactory(url, null, props()),
            new TibjmsXAQueueConnectionFactory(url, "c5", new HashMap()),
            new TibjmsXATopicConnectionFactory(url, null, props()),
            new TibjmsQueue("orders"), new TibjmsTopic("prices")};
    }

    /**
     * This private method hides the statically imported JUnit assertSame, so each call in this
     * class compares by value rather than identity. Factories are compared on _url, _clientID and
     * _properties, and destinations with equals.
     */
    private static void assertSame(Object expected, Object actual)
    {
        assertNotNull(actual);
        assertEquals(expected.getClass(), actual.getClass());
        if (expected instanceof TibjmsxCFImpl) {
            TibjmsxCFImpl e = (TibjmsxCFImpl) expected, a = (TibjmsxCFImpl) actual;
            assertEquals(e._url, a._url);
            assertEquals(e._clientID, a._clientID);
            assertEquals(e._properties, a._properties);
        } else
            assertEquals(expected, actual);
    }

    @Test
    public void referencesComeBackEqual() throws Exception
    {
        for (Object o : objects())
            assertSame(o, NamingManager.getObjectInstance(((Referenceable) o).getReference(), null, null, null));
    }

    /** The state factory's directory attributes hold the XML form, which the SAX handler reads back. */
    @Test
    public void directoryAttributesComeBackEqual() throws Exception
    {
        TibjmsStateFactory state = new TibjmsStateFactory();
        TibjmsAdministeredDirObjectFactory dir = new TibjmsAdministeredDirObjectFactory();
        for (Object o : objects()) {
            // Only the attributes of the state factory's result are used; the object to bind is
            // rebuilt from them alone.
            Attributes attrs = state.getStateToBind(o, null, null, null, new BasicAttributes()).getAttributes();
            // A cn attribute is added, as a directory entry would carry, before the attributes are
            // read back with null object and name.
            attrs.put("cn", "entry");
            assertSame(o, dir.getObjectInstance(null, null, null, null, attrs));
        }
    }

    /** Looked-up objects' References name the server entry; resolving one looks it up again. */
    @Test
    public void lookedUpObjectsReferencesResolveThroughTheServer() throws Exception
    {
        // Each call starts its own server, and finally stops it even when a lookup fails.
        StubServer server = StubServer.start(0);
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, TibjmsInitialContextFactory.class.getName());
            env.put(Context.PROVIDER_URL, "tibjmsnaming://localhost:" + server.getPort());
            // The same environment is later passed to getObjectInstance, so resolving a Reference
            // can reach the server again.
            env.put(Context.URL_PKG_PREFIXES, "com.tibco.tibjms.naming");
            InitialContext ctx = new InitialContext(env);
            String[] names = {"ConnectionFactory", "QueueConnectionFactory", "TopicConnectionFactory",
                "XAConnectionFactory", "queue/testQueue", "topic/sample"};
            for (String n : names) {
                Object o = ctx.lookup(n);
                // Objects looked up from the server are TibjmsFederated classes, not the plain
                // ones built in objects().
                assertTrue(n, o.getClass().getSimpleName().startsWith("TibjmsFederated"));
                assertSame(o, NamingManager.getObjectInstance(((Referenceable) o).getReference(), null, null, env));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void objectFactoryBuildsTheLookedUpKind() throws Exception
    {
        // Name and attribute objects are passed directly as the object to build from.
        TibjmsObjectFactory of = new TibjmsObjectFactory();
        Hashtable env = new Hashtable();
        env.put(Context.PROVIDER_URL, "tibjmsnaming://localhost:7300");
        Class[] kinds = {TibjmsConnectionFactory.class, TibjmsQueueConnectionFactory.class,
            TibjmsTopicConnectionFactory.class, TibjmsXAConnectionFactory.class,
            TibjmsXAQueueConnectionFactory.class, TibjmsXATopicConnectionFactory.class};
        for (Class k : kinds) {
            Object f = of.getObjectInstance(new TibjmsConnectionFactoryAttributes(k, "cf", "tcp://localhost:7300", "id", props()),
                null, null, env);
            // The built factory is a direct subclass of the requested kind and carries the given
            // url and properties.
            assertEquals(k, f.getClass().getSuperclass());
            assertEquals("tcp://localhost:7300", ((TibjmsxCFImpl) f)._url);
            assertEquals(props(), ((TibjmsxCFImpl) f)._properties);
        }
        assertEquals(new TibjmsQueue("q"), of.getObjectInstance(new TibjmsQueueName("q", "queue/q"), null, null, env));
        // A topic name with a null second argument still builds a TibjmsFederatedTopic.
        assertTrue(of.getObjectInstance(new TibjmsTopicName("t", null), null, null, env) instanceof TibjmsFederatedTopic);
        // An object that is not a name or attribute object gives null.
        assertNull(of.getObjectInstance("not administered", null, null, env));
        // the caller may give no environment at all
        assertEquals(new TibjmsQueue("q"), of.getObjectInstance(new TibjmsQueueName("q", "queue/q"), null, null, null));
    }

    @Test
    public void malformedStateIsRefused() throws Exception
    {
        // a serialized properties map may hold only java.lang/java.util/java.math/com.tibco.tibjms classes
        Reference ref = new Reference(TibjmsQueueConnectionFactory.class.getName(),
            new StringRefAddr("address", "tcp://localhost:7300"), TibjmsAdministeredObjectFactory.class.getName(), null);
        HashMap p = new HashMap();
        p.put("k", new java.net.URI("tcp://x"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectOutputStream(bos).writeObject(p);
        ref.add(new BinaryRefAddr("properties", bos.toByteArray()));
        try {
            new TibjmsAdministeredObjectFactory().getObjectInstance(ref, null, null, null);
            fail("unexpected class accepted");
        } catch (InvalidClassException expected) {
        }
        // a queue reference needs its name
        try {
            // A queue Reference with only a class name and no address entries fails with this
            // exact message.
            new TibjmsAdministeredObjectFactory().getObjectInstance(
                new Reference(TibjmsQueue.class.getName()), null, null, null);
            fail("queue without address accepted");
        } catch (Exception expected) {
            assertEquals("Invalid Queue object reference", expected.getMessage());
        }
        // only administered objects have an XML form; other objects are left to other factories
        assertNull(new TibjmsStateFactory().getStateToBind("text", null, null, null, new BasicAttributes()));
        // an entry without the XML attribute gives nothing
        BasicAttributes attrs = new BasicAttributes("cn", "entry");
        assertNull(new TibjmsAdministeredDirObjectFactory().getObjectInstance(null, null, null, null, attrs));
    }
}
