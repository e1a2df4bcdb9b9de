/*
 * Runs SampleClient.sendMyMessage against a stub server on the default port. It then checks that
 * only the admin's connection is left open and that testQueue holds the text "Hello Tibco" with
 * queue A as reply-to. Nested finally blocks close the admin, the checking connection and the
 * server even when an assertion fails.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

import com.fenrenix.tibcojboss.client.SampleClient;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.admin.TibjmsAdmin;

import stubserver.StubServer;

/** SampleClient looks up its names, sends "Hello Tibco" with reply-to A; testQueue holds it. */
public class SampleClientJobTest {

    @Test
    public void sampleClientLeavesItsMessageOnTestQueue() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        try {
            new SampleClient().sendMyMessage();
            // the client closed its connection: the admin's own is the only one left
            TibjmsAdmin admin = new TibjmsAdmin("tcp://localhost:7222", "admin", null);
            try {
                assertEquals(1, admin.getConnections().length);
            } finally {
                admin.close();
            }

            Connection c = new TibjmsConnectionFactory("tcp://localhost:7222").createConnection();
            try {
                Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageConsumer consumer = s.createConsumer(s.createQueue("testQueue"));
                // start comes after the consumer is created and before receive, because a stopped
                // connection delivers nothing.
                c.start();
                TextMessage m = (TextMessage) consumer.receive(5000);
                assertEquals("Hello Tibco", m.getText());
                assertEquals("A", ((Queue) m.getJMSReplyTo()).getQueueName());
            } finally {
                c.close();
            }
        } finally {
            server.stop();
        }
    }
}
