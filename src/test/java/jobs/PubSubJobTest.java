/*
 * Checks topic delivery on the fixture's server. A nondurable topic gives one published message to
 * every consumer subscribed at send time. A durable subscription d1, under client ID reader, keeps
 * what is published while no subscriber is open, until unsubscribe removes it.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.junit.Test;

import com.tibco.tibjms.TibjmsConnectionFactory;

/** Publish/subscribe; a durable subscription keeps what was published while away; unsubscribe. */
public class PubSubJobTest extends ServerFixture {

    @Test
    public void everySubscriberGetsEachPublishedMessage() throws Exception {
        Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = s.createTopic("news");
        MessageConsumer a = s.createConsumer(t), b = s.createConsumer(t);
        s.createProducer(t).send(s.createTextMessage("hello all"));
        assertEquals("hello all", ((TextMessage) a.receive(5000)).getText());
        assertEquals("hello all", ((TextMessage) b.receive(5000)).getText());
        c.close();
    }

    @Test
    public void durableSubscriptionKeepsMessagesUntilUnsubscribed() throws Exception {
        // Built directly rather than through connect because setClientID must come before start or
        // any other use of the connection; the durable subscription is keyed by that client ID
        // together with the name d1.
        Connection sub = new TibjmsConnectionFactory(url).createConnection();
        sub.setClientID("reader");
        sub.start();
        Session ss = sub.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = ss.createTopic("prices");
        // Creating and immediately closing the subscriber registers d1, so the next publish is
        // retained for it even though nobody is listening.
        ss.createDurableSubscriber(t, "d1").close();

        Connection pub = connect();
        Session ps = pub.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer p = ps.createProducer(t);
        p.send(ps.createTextMessage("while away"));

        TopicSubscriber d = ss.createDurableSubscriber(t, "d1");
        assertEquals("while away", ((TextMessage) d.receive(5000)).getText());
        d.close();
        ss.unsubscribe("d1");

        p.send(ps.createTextMessage("after unsubscribe"));
        d = ss.createDurableSubscriber(t, "d1");
        // Re-creating d1 after unsubscribe makes a fresh, empty subscription, so the message
        // published in between is not delivered and receive returns null after 500 ms.
        assertNull(d.receive(500));
        pub.close();
        sub.close();
    }
}
