/*
 * Hosts a jnp NamingServer as the local JNDI in this VM and tests JBossAdapter in two ways. In the
 * first, JMSProviderLoader binds the adapter at java:/TibjmsJMSProvider, and the adapter's own
 * initial context must resolve the three factory names against the server. In the second, the
 * adapter is used directly and its provider URL must follow setProperties. The system properties
 * set in host make each plain new InitialContext() here reach that naming server, and down clears
 * them again. A last test drives TibjmsService start and stop through the platform MBean server.
 */
package com.tibco.tibjms.appserver;

import static org.junit.Assert.*;

import com.tibco.tibjms.appserver.jboss.JBossAdapter;
import com.tibco.tibjms.appserver.jboss.TibjmsService;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.jboss.jms.jndi.JMSProviderAdapter;
import org.jboss.jms.jndi.JMSProviderLoader;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.StubServer;

/** The JBoss adapter in JBoss's own provider loader, and the service MBean. */
public class JBossAdapterTest
{
    /**
     * One server, started once for the whole class, is what the adapter's contexts look factories
     * up on.
     */
    private static StubServer server;

    @BeforeClass
    public static void host() throws Exception
    {
        server = StubServer.start(0);
        // The application server's JNDI, in this VM: what JMSProviderLoader binds the adapter into.
        NamingContext.setLocal(new NamingServer());
        // These properties make any InitialContext built without an environment use the jnp
        // factory and URL packages.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
    }

    @AfterClass
    public static void down()
    {
        // The properties are cleared so later test classes in the same VM do not inherit the jnp
        // naming setup.
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        System.clearProperty(Context.URL_PKG_PREFIXES);
        server.stop();
    }

    @Test
    public void loaderBindsAdapterWhoseContextFindsTheFactories() throws Exception
    {
        JMSProviderLoader loader = new JMSProviderLoader();
        loader.setProviderName("TibjmsJMSProvider");
        loader.setProviderAdapterClass(JBossAdapter.class.getName());
        Properties props = new Properties();
        // The adapter's context will use the tibjmsnaming scheme on the class's server port.
        props.setProperty(Context.PROVIDER_URL, "tibjmsnaming://localhost:" + server.getPort());
        loader.setProperties(props);
        loader.setFactoryRef("ConnectionFactory");
        loader.setQueueFactoryRef("QueueConnectionFactory");
        loader.setTopicFactoryRef("TopicConnectionFactory");
        loader.create();
        // The lookup below succeeds only once create and start have run, and it fails again after
        // stop.
        loader.start();
        try {
            // The adapter is bound under java:/ followed by the provider name set on the loader.
            JMSProviderAdapter adapter = (JMSProviderAdapter) new InitialContext().lookup("java:/TibjmsJMSProvider");
            Context ctx = adapter.getInitialContext();
            // The factory names come back from the adapter as set on the loader and resolve in the
            // adapter's own context, not in the jnp one.
            assertTrue(ctx.lookup(adapter.getQueueFactoryRef()) instanceof QueueConnectionFactory);
            assertTrue(ctx.lookup(adapter.getTopicFactoryRef()) instanceof TopicConnectionFactory);
            // The general factory must also open a real connection to the server.
            Connection c = ((ConnectionFactory) ctx.lookup(adapter.getFactoryRef())).createConnection();
            c.close();
        } finally {
            // Stopping in finally unbinds the adapter even when an assertion fails, as the check
            // that follows requires.
            loader.stop();
        }
        try {
            new InitialContext().lookup("java:/TibjmsJMSProvider");
            fail("adapter still bound after stop");
        } catch (NameNotFoundException expected) {
        }
    }

    /** The provider URL comes from the adapter's properties; without one the local default is used. */
    @Test
    public void providerUrlIsReadFromProperties() throws Exception
    {
        JBossAdapter adapter = new JBossAdapter();
        assertEquals("tibjmsnaming://localhost:7222",
            adapter.getInitialContext().getEnvironment().get(Context.PROVIDER_URL));

        Properties props = new Properties();
        props.setProperty(Context.PROVIDER_URL, "tibjmsnaming://localhost:" + server.getPort());
        // A later getInitialContext reflects properties set after construction.
        adapter.setProperties(props);
        assertEquals("tibjmsnaming://localhost:" + server.getPort(),
            adapter.getInitialContext().getEnvironment().get(Context.PROVIDER_URL));
    }

    @Test
    public void serviceStartsAndStopsAsMBean() throws Exception
    {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("tibjms:service=TibjmsService");
        // The MBean is registered under a fixed name and unregistered in finally, so a failing
        // start or stop cannot block a later registration of that name in this VM.
        mbs.registerMBean(new TibjmsService(), name);
        try {
            // Null parameters and signature invoke the no-argument start and stop operations.
            mbs.invoke(name, "start", null, null);
            mbs.invoke(name, "stop", null, null);
        } finally {
            mbs.unregisterMBean(name);
        }
    }
}
