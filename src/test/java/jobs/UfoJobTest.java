/*
 * Runs two stub servers and one UFO connection over both. When the current server stops, the
 * exception listener set in start calls recoverConnection and puts the outcome into recoveries for
 * the test to read. The latches let a test hold recovery back: lost opens once the listener is
 * entered, and the listener then waits on go before recovering. go starts at zero, so recovery
 * runs at once unless a test replaces it before stopping a server. stop closes the connection and
 * both servers after each test.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tibco.tibems.ufo.TibjmsUFOConnectionFactory;
import com.tibco.tibems.ufo.TibjmsUFOConnectionFailureException;

import stubserver.StubServer;

/**
 * A UFO connection over two independent servers ('+' separates them) recovers onto the
 * other server when its own goes away; sessions, producers and consumers are re-created there.
 */
public class UfoJobTest {

    private StubServer a, b;
    private String urlA, urlB;
    private TibjmsUFOConnectionFactory factory;
    private Connection c;
    /** What the caller's exception listener got back from recoverConnection: "ok" or the exception. */
    private final BlockingQueue<Object> recoveries = new LinkedBlockingQueue<Object>();
    private final CountDownLatch lost = new CountDownLatch(1);
    /**
     * volatile because the test thread replaces this latch while the listener reads it on another
     * thread.
     */
    private volatile CountDownLatch go = new CountDownLatch(0);

    @Before
    public void start() throws Exception {
        a = StubServer.start(0, null, null);
        b = StubServer.start(0, null, null);
        urlA = "tcp://localhost:" + a.getPort();
        urlB = "tcp://localhost:" + b.getPort();
        factory = new TibjmsUFOConnectionFactory(urlA + "+" + urlB);
        // Three attempts 250 ms apart bound the retrying; the give-up test expects at least 3 *
        // 250 = 750 ms to pass before failure is reported.
        factory.setReconnAttemptCount(3);
        factory.setReconnAttemptDelay(250);
        c = factory.createConnection();
        c.setExceptionListener(e -> {
            try {
                lost.countDown();
                // Returns at once with the default zero-count latch; after a test installs a count
                // of one, the listener blocks here until that test opens it.
                go.await();
                factory.recoverConnection(c);
                recoveries.add("ok");
            } catch (Exception x) {
                recoveries.add(x);
            }
        });
    }

    @After
    public void stop() throws Exception {
        c.close();
        a.stop();
        b.stop();
    }

    private static String text(MessageConsumer consumer) throws Exception {
        return ((TextMessage) consumer.receive(5000)).getText();
    }

    @Test
    public void connectionRecoversOntoTheOtherServerWithItsSessionProducersAndConsumers() throws Exception {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("ufo.orders");
        Topic t = s.createTopic("ufo.prices");
        MessageProducer qp = s.createProducer(q), tp = s.createProducer(t);
        MessageConsumer qc = s.createConsumer(q), tc = s.createConsumer(t);
        c.start();
        qp.send(s.createTextMessage("queued on A"));
        tp.send(s.createTextMessage("published on A"));
        assertEquals("queued on A", text(qc));
        assertEquals("published on A", text(tc));
        // Before any failure the factory is on urlA, the first server in the '+' list.
        assertEquals(urlA, factory.getCurrentUrl());
        // A receive with no timeout is left blocked on another thread while A goes down, so the
        // test can show that a call already waiting is satisfied by a message sent to B after
        // recovery.
        CompletableFuture<Message> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return qc.receive();
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        });

        a.stop();
        // poll returns null after 20 s without a result, which fails this equality just as a
        // stored exception would.
        assertEquals("ok", recoveries.poll(20, TimeUnit.SECONDS));
        assertEquals(urlB, factory.getCurrentUrl());

        qp.send(s.createTextMessage("queued on B"));
        tp.send(s.createTextMessage("published on B"));
        assertEquals("queued on B", ((TextMessage) waiting.get(5, TimeUnit.SECONDS)).getText());
        assertEquals("published on B", text(tc));
    }

    @Test
    public void aConsumerWhoseListenerIsTakenAwayReceivesAgain() throws Exception {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("ufo.orders");
        MessageConsumer consumer = s.createConsumer(q);
        consumer.setMessageListener(m -> fail("the removed listener got " + m));
        // Clearing the listener returns the consumer to synchronous use, so the receive below must
        // get the message.
        consumer.setMessageListener(null);
        c.start();
        s.createProducer(q).send(s.createTextMessage("for receive"));
        assertEquals("for receive", text(consumer));
    }

    @Test
    public void callsWhileRecoveringFailOrWaitAsTheFactorySays() throws Exception {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("ufo.orders");
        MessageProducer p = s.createProducer(q);
        MessageConsumer consumer = s.createConsumer(q);
        c.start();
        // Installing a closed latch before stopping A holds the listener right after lost opens,
        // so the calls below run while recovery has not yet begun.
        go = new CountDownLatch(1);
        a.stop();
        assertTrue(lost.await(20, TimeUnit.SECONDS));

        // With blocking off, a call made during recovery must throw
        // TibjmsUFOConnectionFailureException immediately.
        factory.setBlockingOnRecovery(false);
        try {
            p.send(s.createTextMessage("not sent"));
            fail("a call while recovering went through");
        } catch (TibjmsUFOConnectionFailureException expected) {
        }

        factory.setBlockingOnRecovery(true);
        Thread sender = new Thread(() -> {
            try {
                p.send(s.createTextMessage("sent once recovered"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        // After 500 ms the sender should still be stuck inside send; opening go then lets recovery
        // finish, and the send goes through to B, where the consumer reads it.
        sender.join(500);
        assertTrue("a call while recovering waits", sender.isAlive());
        go.countDown();
        assertEquals("ok", recoveries.poll(20, TimeUnit.SECONDS));
        sender.join(5000);
        assertEquals("sent once recovered", text(consumer));
    }

    @Test
    public void recoveryGivesUpAfterTheAttemptsAndClosesTheConnection() throws Exception {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        long t0 = System.currentTimeMillis();
        a.stop();
        b.stop();
        Object result = recoveries.poll(20, TimeUnit.SECONDS);
        assertTrue("recovery failed: " + result, result instanceof javax.jms.JMSException);
        assertTrue(System.currentTimeMillis() - t0 >= 3 * 250);
        try {
            // The session belongs to the connection that the failed recovery closed, so even
            // createTextMessage must throw IllegalStateException.
            s.createTextMessage("after");
            fail("a closed connection still served a call");
        } catch (javax.jms.IllegalStateException expected) {
        }
    }
}
