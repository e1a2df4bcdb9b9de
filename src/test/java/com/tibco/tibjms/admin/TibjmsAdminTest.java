/*
 * Exercises TibjmsAdmin against the fixture's server. It covers server info, the destination
 * lifecycle, the connection, consumer, producer and durable views of a live client, and bindings
 * read back through an ordinary TibjmsInitialContextFactory context. It also covers users and
 * groups, shutdown, and the exceptions for bad, repeated or missing names. connectAdmin opens a
 * fresh admin before each test and disconnectAdmin closes it after. The server counts that admin's
 * own connection, so connection and consumer totals asserted below include it.
 */
package com.tibco.tibjms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tibco.tibjms.TibjmsConnectionFactory;

import jobs.ServerFixture;
import stubserver.StubServer;

/** The admin API (TibjmsAdmin) against the stand-in server, which answers from its state. */
public class TibjmsAdminTest extends ServerFixture {

    private TibjmsAdmin admin;

    @Before
    public void connectAdmin() throws Exception {
        // This logs in as admin with a null password.
        admin = new TibjmsAdmin(url, "admin", null);
    }

    @After
    public void disconnectAdmin() throws Exception {
        admin.close();
    }

    private static List<String> names(DestinationInfo[] infos) {
        List<String> names = new ArrayList<String>();
        for (DestinationInfo d : infos)
            names.add(d.getName());
        return names;
    }

    @Test
    public void serverInfoDescribesTheRunningServer() throws Exception {
        ServerInfo info = admin.getInfo();
        assertEquals(8, info.getVersionInfo().getVersionMajor());
        assertEquals(State.SERVER_STATE_ACTIVE, info.getStateObj().get());
        assertEquals(1, info.getConnectionCount());                 // this admin connection
        assertEquals("tcp://localhost:" + server.getPort(), info.getListenPorts()[0]);
        // Up time may be zero just after start, so only >= 0 is required, while start time must be
        // positive.
        assertTrue(info.getUpTime() >= 0 && info.getStartTime() > 0);
        assertFalse(info.isAuthorizationEnabled());
        assertEquals(info.getServerName(), admin.getStateInfo().getServerName());
    }

    @Test
    public void destinationsAreCreatedListedPurgedAndDeleted() throws Exception {
        QueueInfo q = admin.createQueue(new QueueInfo("adm.orders"));
        // createQueue returns the server's view of the new queue, which marks an administratively
        // created queue as static.
        assertTrue(q.isStatic());
        admin.createTopic(new TopicInfo("adm.news"));
        admin.createQueue(new QueueInfo("other"));
        // The pattern adm.> selects adm.orders but not other, and the result must be exactly that
        // one name.
        assertEquals(Collections.singletonList("adm.orders"), names(admin.getQueues("adm.>")));
        assertTrue(names(admin.getTopics()).contains("adm.news"));

        Connection c = new TibjmsConnectionFactory(url).createConnection();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer p = s.createProducer(s.createQueue("adm.orders"));
        p.send(s.createTextMessage("one"));
        p.send(s.createTextMessage("two"));
        c.close();
        // The pending count is read after the sending connection is closed; nothing consumes from
        // the queue, so both messages stay pending.
        assertEquals(2, admin.getQueue("adm.orders").getPendingMessageCount());

        // Purging empties the queue but keeps it, so getQueue still answers and reports zero.
        admin.purgeQueue("adm.orders");
        assertEquals(0, admin.getQueue("adm.orders").getPendingMessageCount());
        admin.destroyQueue("adm.orders");
        admin.destroyTopic("adm.news");
        // A deleted destination reads back as null rather than throwing.
        assertNull(admin.getQueue("adm.orders"));
        assertNull(admin.getTopic("adm.news"));
    }

    @Test
    public void connectionsConsumersProducersAndDurablesOfAConnectedClient() throws Exception {
        Connection c = new TibjmsConnectionFactory(url).createConnection("app", null);
        // The client ID is what the loop below uses to pick this connection out of the admin's
        // connection list.
        c.setClientID("client-1");
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("adm.work");
        Topic t = s.createTopic("adm.events");
        s.createProducer(q);
        MessageConsumer receiver = s.createConsumer(q);
        s.createDurableSubscriber(t, "audit");
        try {
            ConnectionInfo conn = null;
            for (ConnectionInfo ci : admin.getConnections())
                if ("client-1".equals(ci.getClientID()))
                    conn = ci;
            assertNotNull(conn);
            assertEquals("app", conn.getUserName());
            // Two consumers means the queue receiver plus the durable subscriber; the producer is
            // counted separately.
            assertEquals(2, conn.getConsumerCount());
            assertEquals(1, conn.getProducerCount());

            // Only this connection's consumers are returned. The index checks below rely on the
            // durable on adm.events coming first and the queue receiver second.
            ConsumerInfo[] consumers = admin.getConsumers(conn.getID(), null, null, false, 0);
            assertEquals(2, consumers.length);
            assertEquals("adm.events", consumers[0].getDestinationName());
            assertEquals("audit", consumers[0].getDurableName());
            assertEquals("adm.work", consumers[1].getDestinationName());
            assertEquals(conn.getID(), consumers[1].getConnectionID());
            assertEquals(3, admin.getConsumersStatistics().length);        // and the admin's reply queue
            // With the durable flag true, only the single durable subscriber is returned.
            assertEquals(1, admin.getConsumers(null, null, null, true, 0).length);

            ProducerInfo[] producers = admin.getProducersStatistics(conn.getID(), null, null);
            assertEquals(1, producers.length);
            assertEquals("adm.work", producers[0].getDestinationName());
            // a producer the server sends no statistics for still describes itself
            assertTrue(producers[0].toString().contains("adm.work"));

            DurableInfo d = admin.getDurable("audit", "client-1");
            assertEquals("adm.events", d.getTopicName());
            assertTrue(d.isActive());
            assertEquals(1, admin.getDurables().length);
        } finally {
            // Closing the receiver and then the connection removes both live consumers but leaves
            // the durable subscription.
            receiver.close();
            c.close();
        }
        // One consumer remains, which by the earlier total of three is the admin's own.
        assertEquals(1, admin.getConsumers().length);
        // The durable outlives its connection as inactive until destroyDurable removes it, after
        // which none are listed.
        assertFalse(admin.getDurable("audit", "client-1").isActive());
        admin.destroyDurable("audit", "client-1");
        assertEquals(0, admin.getDurables().length);
    }

    @Test
    public void boundNamesAreFoundByALaterLookup() throws Exception {
        admin.bindQueue("adm/queue", "adm.bound");
        // The factory is bound under adm/QCF with the fixture url as its server address.
        admin.createConnectionFactory("adm/QCF", new ConnectionFactoryInfo(url, null, 1, new HashMap()));
        assertEquals("adm.bound", ((QueueInfo) admin.lookup("adm/queue")).getName());
        ConnectionFactoryInfo cf = (ConnectionFactoryInfo) admin.lookup("adm/QCF");
        assertEquals(url, cf.getURL());
        // The factory info read back lists adm/QCF as its first JNDI name.
        assertEquals("adm/QCF", cf.getJNDINames()[0]);

        // An ordinary JNDI context on the same url must see the admin's bindings. The factory it
        // returns must also open a working connection.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
        env.put(Context.PROVIDER_URL, url);
        InitialContext ic = new InitialContext(env);
        assertEquals("adm.bound", ((Queue) ic.lookup("adm/queue")).getQueueName());
        ((QueueConnectionFactory) ic.lookup("adm/QCF")).createQueueConnection().close();

        // After unbind, a lookup through the already open context must throw
        // NameNotFoundException.
        admin.unbind("adm/queue");
        try {
            ic.lookup("adm/queue");
            fail("an unbound name was found");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void usersAndGroupsTheServerKnows() throws Exception {
        admin.createUser(new UserInfo("bob", "a user"));
        admin.createGroup(new GroupInfo("ops", "operators"));
        admin.addUserToGroup("ops", "bob");
        assertEquals("a user", admin.getUser("bob").getDescription());
        assertEquals("bob", admin.getUsers()[0].getName());
        assertEquals("bob", admin.getGroup("ops").getUsers()[0].getName());
        admin.destroyUser("bob");
        assertNull(admin.getUser("bob"));
        assertEquals(0, admin.getGroups()[0].getUsers().length);
    }

    @Test
    public void shutdownStopsTheServer() throws Exception {
        admin.shutdown();
        // The one-second pause gives the server time to stop before the connection attempt, which
        // must then fail with a JMSException.
        Thread.sleep(1000);
        try {
            new TibjmsConnectionFactory(url).createConnection().close();
            fail("connected to a server that was shut down");
        } catch (javax.jms.JMSException expected) {
        }
    }

    @Test
    public void invalidExistingAndMissingNamesAreRefused() throws Exception {
        try {
            // Empty names and names containing a space are refused with
            // TibjmsAdminInvalidNameException.
            admin.createQueue(new QueueInfo(""));
            fail("empty name taken");
        } catch (TibjmsAdminInvalidNameException expected) {
        }
        try {
            admin.createQueue(new QueueInfo("has space"));
            fail("name with a space taken");
        } catch (TibjmsAdminInvalidNameException expected) {
        }
        admin.createQueue(new QueueInfo("adm.once"));
        try {
            // Repeating an existing queue name, or a user name even with a different description,
            // throws TibjmsAdminNameExistsException.
            admin.createQueue(new QueueInfo("adm.once"));
            fail("created twice");
        } catch (TibjmsAdminNameExistsException expected) {
        }
        admin.createUser(new UserInfo("bob", "a user"));
        try {
            admin.createUser(new UserInfo("bob", null));
            fail("user created twice");
        } catch (TibjmsAdminNameExistsException expected) {
        }
        // A missing queue reads as null, but purging it throws, with the message quoting the name
        // followed by "not found".
        assertNull(admin.getQueue("adm.nosuch"));
        try {
            admin.purgeQueue("adm.nosuch");
            fail("purged a queue that does not exist");
        } catch (TibjmsAdminException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'adm.nosuch' not found"));
        }
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // A separate server with one admin user and password is used so logins are checked. It is
        // passed port 0, and the port actually used is read back with getPort.
        StubServer secured = StubServer.start(0, null, Collections.singletonMap("admin", "s3cret"));
        String securedUrl = "tcp://localhost:" + secured.getPort();
        try {
            new TibjmsAdmin(securedUrl, "admin", "s3cret").close();
            try {
                new TibjmsAdmin(securedUrl, "admin", "wrong");
                fail("logged in with a wrong password");
            } catch (TibjmsAdminException e) {
                // The refused login surfaces as TibjmsAdminException, with the
                // JMSSecurityException kept in its root field.
                assertTrue(e.root instanceof JMSSecurityException);
            }
        } finally {
            // Stopping in finally keeps this second server from outliving a failed assertion.
            secured.stop();
        }
    }
}
