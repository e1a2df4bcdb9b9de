/*
 * Uses JMSContext from TibjmsConnectionFactory against the fixture's server. It covers queue send
 * and receive with String and Map bodies, shared and durable topic subscriptions, and asynchronous
 * sends whose outcome arrives at a CompletionListener. It also checks the errors raised once a
 * context is closed. Each test makes and closes its own context.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.CompletionListener;
import javax.jms.IllegalStateException;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

import org.junit.Test;

import com.tibco.tibjms.TibjmsConnectionFactory;

/** The JMS 2.0 simplified API and asynchronous send with a CompletionListener. */
public class JmsContextJobTest extends ServerFixture {

    @Test
    public void contextSendsAndReceivesOnQueuesAndTopics() throws Exception {
        JMSContext ctx = new TibjmsConnectionFactory(url).createContext();
        // The unshared durable subscription made below is identified by this client id together
        // with its name.
        ctx.setClientID("job8");
        JMSProducer p = ctx.createProducer();

        Queue q = ctx.createQueue("ctx.q");
        JMSConsumer r = ctx.createConsumer(q);
        p.send(q, "hello");
        assertEquals("hello", r.receiveBody(String.class, 5000));
        // A Map body is sent as a map message, so the body is assignable to Map but not to String.
        p.send(q, Collections.<String, Object>singletonMap("k", 7));
        Message m = r.receive(5000);
        assertTrue(m.isBodyAssignableTo(Map.class));
        assertFalse(m.isBodyAssignableTo(String.class));
        // The value 7 comes back as an Integer, which equals the autoboxed 7.
        assertEquals(7, m.getBody(Map.class).get("k"));

        // the consumers of one shared subscription get each message once between them; a
        // durable subscription keeps its own copies, also while no consumer is there
        Topic t = ctx.createTopic("ctx.t");
        JMSConsumer s1 = ctx.createSharedConsumer(t, "sh");
        JMSConsumer s2 = ctx.createSharedConsumer(t, "sh");
        JMSConsumer d = ctx.createDurableConsumer(t, "dur");
        p.send(t, "a");
        p.send(t, "b");
        List<String> shared = new ArrayList<String>();
        // Drains each shared consumer until a 500 ms receive returns null. The split of a and b
        // between s1 and s2 is not fixed, hence the sort.
        for (JMSConsumer s : new JMSConsumer[] { s1, s2 })
            for (String body; (body = s.receiveBody(String.class, 500)) != null; )
                shared.add(body);
        Collections.sort(shared);
        assertEquals(Arrays.asList("a", "b"), shared);
        assertEquals("a", d.receiveBody(String.class, 5000));
        assertEquals("b", d.receiveBody(String.class, 5000));
        // Closing the durable consumer leaves its subscription in place, so the next message is
        // kept for it.
        d.close();
        p.send(t, "while away");
        d = ctx.createDurableConsumer(t, "dur");
        assertEquals("while away", d.receiveBody(String.class, 5000));
        d.close();
        // The subscription can be removed because no consumer is open on it.
        ctx.unsubscribe("dur");
        ctx.close();
    }

    @Test
    public void asyncSendCallsTheListenerWhenTheServerAnswers() throws Exception {
        JMSContext ctx = new TibjmsConnectionFactory(url).createContext();
        // With capacity 4, add would throw if more outcomes arrived than the test expects; only
        // two are expected.
        BlockingQueue<Object> outcomes = new ArrayBlockingQueue<Object>(4);
        CompletionListener listener = new CompletionListener() {
            public void onCompletion(Message message) {
                outcomes.add(message);
            }

            public void onException(Message message, Exception exception) {
                outcomes.add(exception);
            }
        };
        // setAsync returns the producer, so later sends return without waiting and report to the
        // listener instead.
        JMSProducer p = ctx.createProducer().setAsync(listener);

        Queue q = ctx.createQueue("async.q");
        p.send(q, "confirmed");
        Object ok = outcomes.poll(5, TimeUnit.SECONDS);
        // The outcome is passed as the assertion message, so an exception shows in the failure.
        assertTrue(String.valueOf(ok), ok instanceof Message);
        assertEquals("confirmed", ((Message) ok).getBody(String.class));
        // The confirmed message really is on the queue.
        assertEquals("confirmed", ctx.createConsumer(q).receiveBody(String.class, 5000));

        // the server refuses a destination name with an empty element
        p.send(ctx.createQueue("async..bad"), "refused");
        Object refused = outcomes.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(refused), refused instanceof InvalidDestinationException);
        ctx.close();
    }

    @Test
    public void closedContextIsInIllegalState() throws Exception {
        JMSContext ctx = new TibjmsConnectionFactory(url).createContext();
        // The consumer is made before close, to test its behaviour afterwards.
        JMSConsumer r = ctx.createConsumer(ctx.createQueue("closed.q"));
        ctx.close();
        try {
            ctx.createProducer();
            fail("producer from a closed context");
        } catch (IllegalStateRuntimeException expected) {
        }
        try {
            // A receive through a closed context's consumer raises JMSRuntimeException whose cause
            // is javax.jms.IllegalStateException.
            r.receiveBody(String.class, 100);
            fail("receive on a closed context");
        } catch (JMSRuntimeException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }
}
