/*
 * Runs the TibrvImplTPortJMS transport against a StubServer. Each test gets a new server on an
 * OS-chosen port and a transport already connected to it. The helpers build transports through
 * create with a five-element argument array, make listeners that only push delivered messages onto
 * a BlockingQueue, and make one-field messages. Tests send a message and then poll the queue with
 * a timeout, so a null poll means nothing arrived. The tests cover field round trips,
 * request/reply, inbox lifetime, durable listeners, losing and recovering the connection, emulated
 * reconnect over a URL list, and the error codes the transport raises.
 */
package com.tibco.tibrv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.StubServer;

/** The rv transport over JMS (TibrvImplTPortJMS) against the stand-in message server. */
public class TibrvImplTPortJMSTest {

    /**
     * Tests that stop this server and start a new one reassign this field, so tearDown always
     * stops the server that is currently live.
     */
    private StubServer server;
    private String url;
    /**
     * The one TibrvTransport handed to every create call; the connection-loss test checks that it
     * is the object the error callback reports.
     */
    private final TibrvTransport parent = new TibrvTransport();
    private TibrvImplTPortJMS tport;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system pick a free port, and the URL is built from the port
        // actually bound.
        server = StubServer.start(0);
        url = "tcp://localhost:" + server.getPort();
        tport = open(url, "rvclient", null, null);
    }

    @After
    public void tearDown() {
        // Clears the static error callback before shutdown, so a callback installed by one test
        // does not record errors raised while this transport and server go down or in later tests.
        Tibrv.setErrorCallback(null);
        // errors() destroys tport itself, so this call also runs on a transport that was already
        // destroyed.
        tport.destroy();
        server.stop();
    }

    /**
     * The argument array holds, in order, the server URL, the client id, the user, the password
     * and a fifth slot left null. create throws TibrvException when it cannot connect (code 900)
     * or log in (code 27).
     */
    private TibrvImplTPortJMS open(String serverUrl, String clientId, String user, String password)
            throws TibrvException {
        TibrvImplTPortJMS t = new TibrvImplTPortJMS();
        t.create(parent, new Object[] {serverUrl, clientId, user, password, null});
        return t;
    }

    /**
     * The callback does nothing but queue the message, so every assertion runs on the test thread
     * and no failure is thrown inside the transport's callback.
     */
    private static TibrvListener listener(String subject, final BlockingQueue<TibrvMsg> into) {
        return new TibrvListener(subject, new TibrvMsgCallback() {
            public void onMsg(TibrvListener l, TibrvMsg msg) {
                into.add(msg);
            }
        });
    }

    /**
     * Sets the send subject and one field; callers add further fields to the returned message.
     */
    private static TibrvMsg msg(String subject, String field, Object value) throws TibrvException {
        TibrvMsg m = new TibrvMsg();
        m.setSendSubject(subject);
        m.add(field, value);
        return m;
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket, so a later connect to that port
     * finds nothing listening.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void listenerReceivesMessageSentOnItsSubjectWithItsFields() throws Exception {
        BlockingQueue<TibrvMsg> got = new LinkedBlockingQueue<TibrvMsg>();
        // The listener is created before the send; otherwise the message could go out before
        // anyone is subscribed.
        tport.createListener(listener("rv.orders", got));

        TibrvMsg nested = new TibrvMsg();
        nested.add("qty", Integer.valueOf(3));
        TibrvMsg m = msg("rv.orders", "item", "widget");
        m.add("price", Double.valueOf(2.5));
        // 1L << 40 is 1099511627776, which is beyond int range, so this checks that a long field
        // arrives without narrowing.
        m.add("id", Long.valueOf(1L << 40));
        m.add("raw", new byte[] {1, 2, 3});
        m.add("flags", new int[] {7, 8});
        m.add("xml", new TibrvXml("<a/>".getBytes("UTF-8")));
        // A whole TibrvMsg as a field value; the assertion below reads its qty field back from the
        // received nested message.
        m.add("line", nested);
        tport.send(m);

        TibrvMsg r = got.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing received", r);
        assertEquals("rv.orders", r.getSendSubject());
        // m never had a reply subject set, so the received copy must have none either.
        assertNull(r.getReplySubject());
        assertEquals("widget", r.get("item"));
        assertEquals(Double.valueOf(2.5), r.get("price"));
        assertEquals(Long.valueOf(1L << 40), r.get("id"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[])r.get("raw"));
        assertArrayEquals(new int[] {7, 8}, (int[])r.get("flags"));
        // The TibrvXml field comes back as its raw bytes, so it is compared as a byte[].
        assertArrayEquals("<a/>".getBytes("UTF-8"), (byte[])r.get("xml"));
        assertEquals(Integer.valueOf(3), ((TibrvMsg)r.get("line")).get("qty"));
        // A 300 ms poll that returns null shows that subject matching kept rv.other away from the
        // rv.orders listener.
        assertNull("a message on another subject reached the listener",
                sendAndPoll(msg("rv.other", "x", "y"), got, 300));
    }

    /**
     * Returns the next queued message, or null if none arrives within ms milliseconds.
     */
    private TibrvMsg sendAndPoll(TibrvMsg m, BlockingQueue<TibrvMsg> q, long ms) throws Exception {
        tport.send(m);
        return q.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void requestAndReplyThroughInboxes() throws Exception {
        // a service that answers every request on its subject
        tport.createListener(new TibrvListener("rv.svc", new TibrvMsgCallback() {
            public void onMsg(TibrvListener l, TibrvMsg request) {
                try {
                    TibrvMsg reply = new TibrvMsg();
                    reply.add("echo", request.get("q"));
                    // sendReply addresses the reply to the request's reply subject. The checked
                    // TibrvException is wrapped because onMsg cannot throw it.
                    tport.sendReply(reply, request);
                } catch (TibrvException e) {
                    throw new RuntimeException(e);
                }
            }
        }));

        // The timeout is in seconds as a double (here 5.0). The reply is returned directly rather
        // than through a listener.
        TibrvMsg reply = tport.sendRequest(msg("rv.svc", "q", "ping"), 5.0);
        assertNotNull("no reply", reply);
        assertEquals("ping", reply.get("echo"));
        // With no listener on rv.nobody, the call waits 0.3 s and returns null instead of
        // throwing.
        assertNull("a request nobody answers returns null", tport.sendRequest(msg("rv.nobody", "q", "x"), 0.3));

        BlockingQueue<TibrvMsg> got = new LinkedBlockingQueue<TibrvMsg>();
        String inbox = tport.createInbox();
        // The inbox name is passed as the assertion message so that a wrong prefix shows up in the
        // failure.
        assertTrue(inbox, inbox.startsWith("$TMP$"));
        tport.createListener(listener(inbox, got));
        TibrvMsg req = msg("rv.svc", "q", "pong");
        // With the reply subject set by hand, the service's sendReply delivers to this inbox, and
        // its listener sees the inbox as the send subject.
        req.setReplySubject(inbox);
        tport.send(req);
        TibrvMsg r = got.poll(5, TimeUnit.SECONDS);
        assertNotNull("no reply on the inbox", r);
        assertEquals(inbox, r.getSendSubject());
        assertEquals("pong", r.get("echo"));
    }

    @Test
    public void inboxesAreReferenceCounted() throws Exception {
        // collected: the inbox goes when its last listener is destroyed
        String inbox = tport.createInbox();
        TibrvListener l = listener(inbox, new LinkedBlockingQueue<TibrvMsg>());
        tport.createListener(l);
        tport.destroyListener(l, 0);
        // _tempTopics is keyed by inbox name. Collection is on by default, so destroying the only
        // listener removes the entry.
        assertFalse(tport._tempTopics.containsKey(inbox));

        // kept: the inbox outlives its listeners until destroyInbox()
        tport.setInboxGarbageCollection(false);
        inbox = tport.createInbox();
        l = listener(inbox, new LinkedBlockingQueue<TibrvMsg>());
        tport.createListener(l);
        tport.destroyListener(l, 0);
        assertTrue(tport._tempTopics.containsKey(inbox));
        // destroyInbox is accepted only in this mode; with collection on it fails with code 27.
        tport.destroyInbox(inbox);
        assertFalse(tport._tempTopics.containsKey(inbox));
    }

    @Test
    public void durableListenerGetsWhatWasSentWhileAway() throws Exception {
        // After this call, listeners become durable under the name app, so a message sent while no
        // listener exists is kept for the next listener on the same subject.
        tport.setDurableListenerMode("app");
        BlockingQueue<TibrvMsg> got = new LinkedBlockingQueue<TibrvMsg>();
        TibrvListener l = listener("rv.audit", got);
        tport.createListener(l);
        tport.destroyListener(l, 0);

        // Sent while no listener is open on rv.audit.
        tport.send(msg("rv.audit", "n", Integer.valueOf(1)));
        l = listener("rv.audit", got);
        tport.createListener(l);
        TibrvMsg r = got.poll(5, TimeUnit.SECONDS);
        assertNotNull("the durable listener missed the message sent while it was away", r);
        assertEquals(Integer.valueOf(1), r.get("n"));
        tport.destroyListener(l, 0);
        // Removes the durable subscription named by the mode name and the subject.
        tport.unsubscribe("app", "rv.audit");
    }

    @Test
    public void lostConnectionReachesErrorCallbackAndRecoveryRestoresListeners() throws Exception {
        final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<Object[]>();
        // Records the reported transport object and error code, so the test thread can check them
        // after the server stops.
        Tibrv.setErrorCallback(new TibrvErrorCallback() {
            public void onError(Object tport, int code, String message, Throwable internal) {
                errors.add(new Object[] {tport, code});
            }
        });
        BlockingQueue<TibrvMsg> got = new LinkedBlockingQueue<TibrvMsg>();
        tport.createListener(listener("rv.news", got));
        int port = server.getPort();
        // The listener stays registered while the server goes away. The transport must notice the
        // loss on its own and report it.
        server.stop();

        Object[] e = errors.poll(10, TimeUnit.SECONDS);
        assertNotNull("the error callback was not called", e);
        assertSame(parent, e[0]);
        assertEquals(907, e[1]);
        // After the loss the transport reports no connected server.
        assertNull(tport.getCurrentConnectedServer());

        // Restarting on the saved port makes the original URL reachable again, so
        // recoverConnection can reconnect and re-create the rv.news listener.
        server = StubServer.start(port);
        tport.recoverConnection();
        tport.send(msg("rv.news", "h", "back"));
        TibrvMsg r = got.poll(5, TimeUnit.SECONDS);
        assertNotNull("the listener was not re-created", r);
        assertEquals("back", r.get("h"));
    }

    @Test
    public void emulatedReconnectTakesTheFirstServerThatAnswersAndRotatesTheList() throws Exception {
        // The first URL in the list refuses connections, so a successful create must fall through
        // to the live server that follows it.
        String dead = "tcp://localhost:" + freePort();
        TibrvImplTPortJMS t = new TibrvImplTPortJMS();
        // Set before create, because create is where the URL list is tried.
        t.setEmulateReconnect(true);
        t.create(parent, new Object[] {dead + "," + url, null, null, null, null});
        try {
            assertEquals(url, t.getCurrentConnectedServer());
            // The answering server is moved to the front: "dead,url" becomes "url,dead".
            assertEquals(url + "," + dead, t.serverUrl);
        } finally {
            t.destroy();
        }
    }

    @Test
    public void emulatedReconnectWithoutAServerUrlUsesTheDefaultServer() throws Exception {
        StubServer local = StubServer.start(StubServer.DEFAULT_PORT);
        TibrvImplTPortJMS t = new TibrvImplTPortJMS();
        t.setEmulateReconnect(true);
        try {
            // A null URL makes create use StubServer.DEFAULT_PORT on localhost, which the server
            // started above listens on.
            t.create(parent, new Object[] {null, null, null, null, null});
            assertEquals("tcp://localhost:" + StubServer.DEFAULT_PORT, t.getCurrentConnectedServer());
            t.destroy();
        } finally {
            local.stop();
        }
    }

    @Test
    public void errors() throws Exception {
        try {
            tport.send(new TibrvMsg());
            fail("sent without a send subject");
        } catch (TibrvException e) {
            // A message with no send subject is rejected with code 20.
            assertEquals(20, e.error);
        }
        try {
            // The request built by msg has no reply subject, so there is nowhere to reply and the
            // call fails with code 20.
            tport.sendReply(new TibrvMsg(), msg("rv.x", "a", "b"));
            fail("replied to a request without a reply subject");
        } catch (TibrvException e) {
            assertEquals(20, e.error);
        }
        try {
            tport.destroyInbox("rv.not.an.inbox");
            fail("destroyed a non-inbox");
        } catch (TibrvException e) {
            assertEquals(27, e.error);
        }
        String inbox = tport.createInbox();
        try {
            tport.destroyInbox(inbox);
            fail("destroyed an inbox while inboxes are collected");
        } catch (TibrvException e) {
            assertEquals(27, e.error);
        }
        // The inbox created above still exists, so changing the collection mode is refused.
        try {
            tport.setInboxGarbageCollection(false);
            fail("changed the collection mode while an inbox exists");
        } catch (TibrvException e) {
            assertEquals(27, e.error);
        }
        try {
            // Only the exception type is checked here, not a code.
            tport.unsubscribe("app", "rv.none");
            fail("unsubscribed without a durable session");
        } catch (TibrvException e) {
            // no durable listener was ever made
        }
        try {
            // Nothing listens on the free port, so create fails with code 900.
            open("tcp://localhost:" + freePort(), null, null, null);
            fail("connected to no server");
        } catch (TibrvException e) {
            assertEquals(900, e.error);
        }
        tport.destroy();
        // After destroy the transport is invalid, and further calls fail with code 907, the same
        // code the connection-loss test sees.
        assertFalse(tport.isValid());
        try {
            tport.createListener(listener("rv.x", new LinkedBlockingQueue<TibrvMsg>()));
            fail("made a listener on a destroyed transport");
        } catch (TibrvException e) {
            assertEquals(907, e.error);
        }
    }

    @Test
    public void securityFailureHasItsOwnCode() throws Exception {
        // A server that accepts one user with one password; the test then logs in with the wrong
        // password and expects code 27.
        StubServer secured = StubServer.start(0, null, Collections.singletonMap("alice", "right"));
        try {
            open("tcp://localhost:" + secured.getPort(), null, "alice", "wrong");
            fail("logged in with a wrong password");
        } catch (TibrvException e) {
            assertEquals(27, e.error);
        } finally {
            secured.stop();
        }
    }
}
