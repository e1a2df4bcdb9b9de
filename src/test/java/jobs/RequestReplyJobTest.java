/*
 * Tests request/reply over the fixture's server. A listener on queue service answers each request
 * on its JMSReplyTo destination, and the requester passes a temporary queue or a temporary topic
 * there. A second test checks that a temporary destination accepts consumers only from the
 * connection that made it. It also checks that the destination cannot be deleted while one of its
 * consumers is open.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.junit.Test;

/** A request carries a temporary queue or topic as reply-to; the responder answers there. */
public class RequestReplyJobTest extends ServerFixture {

    /**
     * The reply consumer is created before the request goes out; with a temporary topic, a reply
     * published before any subscriber existed would not be kept.
     */
    private String ask(Session s, Destination replyTo) throws Exception {
        MessageConsumer replies = s.createConsumer(replyTo);
        TextMessage req = s.createTextMessage("ping");
        req.setJMSReplyTo(replyTo);
        s.createProducer(s.createQueue("service")).send(req);
        return ((TextMessage) replies.receive(5000)).getText();
    }

    @Test
    public void repliesComeBackOnTemporaryQueuesAndTopics() throws Exception {
        Connection responder = connect();
        final Session rs = responder.createSession(false, Session.AUTO_ACKNOWLEDGE);
        rs.createConsumer(rs.createQueue("service")).setMessageListener((Message m) -> {
            try {
                rs.createProducer(m.getJMSReplyTo()).send(rs.createTextMessage("pong: " + ((TextMessage) m).getText()));
            } catch (JMSException e) {
                // onMessage cannot throw checked exceptions, so a failed reply is rethrown
                // unchecked on the delivery thread, and the requester then sees no reply within
                // 5000 ms.
                throw new RuntimeException(e);
            }
        });

        Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertEquals("pong: ping", ask(s, s.createTemporaryQueue()));
        assertEquals("pong: ping", ask(s, s.createTemporaryTopic()));
        c.close();
        responder.close();
    }

    @Test
    public void temporaryDestinationsServeOnlyTheirConnection() throws Exception {
        Connection owner = connect(), other = connect();
        Session s = owner.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session os = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue tq = s.createTemporaryQueue();
        // Both the temporary queue and a fresh temporary topic must make the other connection's
        // createConsumer throw InvalidDestinationException; if the call succeeds, the test reaches
        // fail.
        for (Destination d : new Destination[] { tq, s.createTemporaryTopic() }) {
            try {
                os.createConsumer(d);
                fail("another connection consumed from " + d);
            } catch (InvalidDestinationException expected) {
            }
        }
        MessageConsumer receiver = s.createConsumer(tq);
        try {
            tq.delete();
            fail("deleted with a receiver open");
        } catch (javax.jms.IllegalStateException expected) {
        }
        receiver.close();
        // Opening and closing one more consumer before delete shows that delete succeeds once no
        // consumer on the queue remains open.
        s.createConsumer(tq).close();
        tq.delete();
        owner.close();
        other.close();
    }
}
