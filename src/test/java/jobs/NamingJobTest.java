package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Test;

import com.tibco.tibjms.naming.TibjmsURLContext;

/** Names looked up through the initial context and the tibjmsnaming:// URL context. */
public class NamingJobTest extends ServerFixture {

    /**
     * Builds a new context from the fixture's url each time, so it can only be called after
     * startServer has set url for the current test.
     */
    private InitialContext initialContext() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
        env.put(Context.PROVIDER_URL, url);
        return new InitialContext(env);
    }

    @Test
    public void initialContextFindsFactoriesAndDestinations() throws Exception {
        InitialContext ic = initialContext();
        QueueConnectionFactory qcf = (QueueConnectionFactory) ic.lookup("QueueConnectionFactory");
        // Creating and closing a connection shows that the looked-up factory reaches the running
        // server, not just that the name resolves.
        qcf.createQueueConnection().close();
        assertTrue(ic.lookup("TopicConnectionFactory") instanceof TopicConnectionFactory);
        assertEquals("testQueue", ((Queue) ic.lookup("queue/testQueue")).getQueueName());
        assertEquals("sample", ((Topic) ic.lookup("topic/sample")).getTopicName());
    }

    @Test
    public void urlContextLooksUpOnTheServerInTheUrl() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.URL_PKG_PREFIXES, "com.tibco.tibjms.naming");
        InitialContext ic = new InitialContext(env);
        String base = "tibjmsnaming://localhost:" + server.getPort() + "/";
        assertEquals("A", ((Queue) ic.lookup(base + "queue/A")).getQueueName());
        assertTrue(ic.lookup(base + "QueueConnectionFactory") instanceof QueueConnectionFactory);

        // a URL context given only the provider URL looks names up on that server
        Hashtable<String, String> provider = new Hashtable<String, String>();
        provider.put(Context.PROVIDER_URL, base);
        assertEquals("A", ((Queue) new TibjmsURLContext(provider).lookup("queue/A")).getQueueName());
    }

    @Test(expected = NameNotFoundException.class)
    public void unboundNameIsNotFound() throws Exception {
        initialContext().lookup("queue/notBound");
    }
}
