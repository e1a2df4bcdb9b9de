/*
 * Round-trips the TibjmsBorland connection factories and destinations through getReference and
 * NamingManager.getObjectInstance. It also feeds TibjmsBorlandObjectFactory references it must
 * refuse or pass over. Factories are compared on _url, _clientID and _properties, while
 * destinations are compared with equals.
 */
package com.tibco.tibjms.appserver;

import static org.junit.Assert.*;

import com.tibco.tibjms.TibjmsxCFImpl;
import com.tibco.tibjms.appserver.borland.*;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import javax.naming.BinaryRefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

import org.junit.Test;

/** Borland factories and destinations come back equal from their References. */
public class BorlandObjectFactoryTest
{
    /**
     * Every hand-built Reference names this factory class, so NamingManager would route it here.
     */
    private static final String FACTORY = TibjmsBorlandObjectFactory.class.getName();

    @Test
    public void referencesComeBackEqual() throws Exception
    {
        TibjmsBorlandQueueConnectionFactory qcf = new TibjmsBorlandQueueConnectionFactory();
        qcf.setServerUrl("tcp://localhost:7300");
        qcf.setClientID("client-1");
        qcf.setUserName("admin");
        // The SSL settings mean qcf carries more than a url and client ID through the round trip.
        qcf.setSSLTrace(Boolean.TRUE);
        qcf.setSSLTrustedCertificate("certs/ca.pem");
        TibjmsBorlandXATopicConnectionFactory xtcf = new TibjmsBorlandXATopicConnectionFactory();
        xtcf.setServerUrl("tcp://localhost:7300");
        // The array mixes setter-built and constructor-built factories of queue, topic and XA
        // kinds. One has a null client ID and null properties, and one has an empty map.
        TibjmsxCFImpl[] factories = {qcf, xtcf,
            new TibjmsBorlandTopicConnectionFactory("tcp://localhost:7300", null, null),
            new TibjmsBorlandXAQueueConnectionFactory("tcp://localhost:7300", "c", new HashMap())};
        for (TibjmsxCFImpl f : factories) {
            // NamingManager builds the object through the factory the Reference names; name,
            // context and environment are all null.
            Object back = NamingManager.getObjectInstance(((Referenceable) f).getReference(), null, null, null);
            assertEquals(f.getClass(), back.getClass());
            TibjmsxCFImpl b = (TibjmsxCFImpl) back;
            assertEquals(f._url, b._url);
            assertEquals(f._clientID, b._clientID);
            assertEquals(f._properties, b._properties);
        }
        Object[] dests = {new TibjmsBorlandQueue("orders"), new TibjmsBorlandTopic("prices")};
        for (Object d : dests) {
            Object back = NamingManager.getObjectInstance(((Referenceable) d).getReference(), null, null, null);
            assertEquals(d.getClass(), back.getClass());
            assertEquals(d, back);
        }
    }

    @Test
    public void badReferencesAreRefused() throws Exception
    {
        TibjmsBorlandObjectFactory of = new TibjmsBorlandObjectFactory();
        // a properties map holding a class outside the allowed set
        Reference ref = new Reference(TibjmsBorlandQueueConnectionFactory.class.getName(), FACTORY, null);
        // A java.net.URI value is outside the classes the factory accepts in a serialized
        // properties map, so reading this Reference must throw InvalidClassException.
        HashMap props = new HashMap();
        props.put("k", new java.net.URI("tcp://x"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectOutputStream(bos).writeObject(props);
        ref.add(new BinaryRefAddr("properties", bos.toByteArray()));
        try {
            of.getObjectInstance(ref, null, null, null);
            fail("unexpected class accepted");
        } catch (InvalidClassException expected) {
        }
        // a destination without its address
        try {
            // A topic Reference with no address entry is refused. Any exception type is accepted,
            // but its message must match exactly.
            of.getObjectInstance(new Reference(TibjmsBorlandTopic.class.getName(), FACTORY, null), null, null, null);
            fail("topic without address accepted");
        } catch (Exception expected) {
            assertEquals("Invalid Topic object reference", expected.getMessage());
        }
        // a class it does not build is left to other factories
        assertNull(of.getObjectInstance(new Reference("java.lang.String", FACTORY, null), null, null, null));
    }
}
