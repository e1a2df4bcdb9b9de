/*
 * Loads the HawkListener and HawkController microagents through MicroAgentHost against one
 * class-wide server whose admin user needs PASSWORD. Each test calls agent methods by name and
 * reads the CompositeData or TabularData they return. value looks up a composite field by name,
 * cell looks up a table cell by a key column, and createQueueWithMessages prepares a queue through
 * TibjmsAdmin and a queue sender. Each agent that is loaded is released with thisMicroAgentRemoved
 * in a finally block.
 */
package com.tibco.tibjms.admin.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.TIBCO.hawk.agent.nest.MicroAgent;
import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.TabularData;

import com.tibco.security.ObfuscationEngine;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubhost.MicroAgentHost;
import stubserver.StubServer;

/** The monitoring microagents run in the stand-in host against the stand-in server. */
public class HawkMicroAgentTest {

    private static final String LISTENER = "com.tibco.tibjms.admin.hawk.HawkListener";
    private static final String CONTROLLER = "com.tibco.tibjms.admin.hawk.HawkController";
    private static final String PASSWORD = "s3cret";

    private static StubServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, null, Collections.singletonMap("admin", PASSWORD));
        url = "tcp://localhost:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Options are passed as flag and value pairs, so "-server" alone is a malformed list.
     */
    private static MicroAgent load(String className, String... args) throws Exception {
        return MicroAgentHost.load(className, args);
    }

    private static MicroAgent loadAdmin(String className) throws Exception {
        // Most tests need an agent logged in with the plain password.
        return load(className, "-server", url, "-user", "admin", "-password", PASSWORD);
    }

    private static Object value(CompositeData data, String name) {
        for (DataElement e : data.getDataElements())
            if (e.getName().equals(name))
                return e.getValue();
        // Throwing makes a missing field fail the test outright instead of comparing against null.
        throw new AssertionError("no field " + name);
    }

    /** The cell of the row whose column key has the value key, or null when no row has it. */
    private static Object cell(TabularData table, String key, Object keyValue, String column) {
        // Column positions are found by name on each call, so column order does not matter. A
        // missing column gives index -1 and an ArrayIndexOutOfBoundsException.
        List<String> cols = new ArrayList<String>();
        Collections.addAll(cols, table.getColumnNames());
        for (Object[] row : table.getRows())
            if (keyValue.equals(row[cols.indexOf(key)]))
                return row[cols.indexOf(column)];
        return null;
    }

    @Test
    public void describesItselfAndListsQueuesWithTheirPendingMessages() throws Exception {
        MicroAgent agent = loadAdmin(LISTENER);
        try {
            MicroAgentDescriptor d = agent.describeMicroAgent();
            assertEquals(LISTENER, d.getName());
            // The display name is "JMS_monitor (" plus the server url plus ")".
            assertEquals("JMS_monitor (" + url + ")", d.getDisplayName());
            List<String> names = new ArrayList<String>();
            for (MethodDescriptor m : d.getMethodDescriptors())
                names.add(m.getName());
            // The listener offers read methods such as getQueues and getServerInfo but not
            // purgeQueue, which the controller offers.
            assertTrue(names.contains("getQueues") && names.contains("getServerInfo") && !names.contains("purgeQueue"));

            createQueueWithMessages("hawk.listed", 2);
            TabularData queues = (TabularData) MicroAgentHost.invoke(agent, "getQueues", "hawk.>");
            // The count comes back as a Long, so Long.valueOf(2) is needed; an Integer 2 would not
            // be equal.
            assertEquals(Long.valueOf(2), cell(queues, "name", "hawk.listed", "pendingMessageCount"));
            // A queue created without a description shows an empty string, not null.
            assertEquals("", cell(queues, "name", "hawk.listed", "description"));
        } finally {
            agent.thisMicroAgentRemoved();
        }
    }

    @Test
    public void serverInfoIsACompositeOfTheServersState() throws Exception {
        MicroAgent agent = loadAdmin(LISTENER);
        try {
            CompositeData info = (CompositeData) MicroAgentHost.invoke(agent, "getServerInfo");
            // The composite must hold exactly 61 fields.
            assertEquals(61, info.getDataElements().length);
            assertTrue((Integer) value(info, "connectionCount") >= 1);
            CompositeData count = (CompositeData) MicroAgentHost.invoke(agent, "getNumConnections");
            // The two methods must agree, provided no connection opens or closes between the two
            // calls.
            assertEquals(value(info, "connectionCount"), value(count, "numConnects"));
        } finally {
            agent.thisMicroAgentRemoved();
        }
    }

    @Test
    public void controllerPurgesAQueueAndRefusesAMissingOne() throws Exception {
        MicroAgent controller = loadAdmin(CONTROLLER);
        try {
            assertEquals("JMS_controller (" + url + ")", controller.describeMicroAgent().getDisplayName());
            createQueueWithMessages("hawk.purged", 3);
            // purgeQueue returns no data.
            assertNull(MicroAgentHost.invoke(controller, "purgeQueue", "hawk.purged"));
            TabularData queues = (TabularData) MicroAgentHost.invoke(controller, "getQueues", "hawk.purged");
            assertEquals(Long.valueOf(0), cell(queues, "name", "hawk.purged", "pendingMessageCount"));
            try {
                MicroAgentHost.invoke(controller, "purgeQueue", "hawk.nosuch");
                fail("purged a queue that does not exist");
            } catch (MicroAgentException e) {
                // A purge of a missing queue surfaces as MicroAgentException carrying the server's
                // not-found message.
                assertTrue(e.getMessage(), e.getMessage().contains("'hawk.nosuch' not found"));
            }
        } finally {
            controller.thisMicroAgentRemoved();
        }
    }

    @Test
    public void encryptedPasswordLogsInAndAWrongOneDoesNot() throws Exception {
        // The encrypted form of PASSWORD is passed through -encryptedPassword, and the agent must
        // log in with it as it does with the plain password.
        String encrypted = ObfuscationEngine.encrypt(PASSWORD.toCharArray());
        MicroAgent good = load(LISTENER, "-server", url, "-user", "admin", "-encryptedPassword", encrypted);
        // A wrong password does not stop the agent from loading; the refused login shows only as
        // running false from isRunning.
        MicroAgent bad = load(LISTENER, "-server", url, "-user", "admin", "-password", "wrong");
        try {
            assertEquals(Boolean.TRUE, value((CompositeData) MicroAgentHost.invoke(good, "isRunning"), "running"));
            assertEquals(Boolean.FALSE, value((CompositeData) MicroAgentHost.invoke(bad, "isRunning"), "running"));
        } finally {
            good.thisMicroAgentRemoved();
            bad.thisMicroAgentRemoved();
        }
    }

    @Test
    public void serverDownGivesNotRunningAndErrorsAndBadOptionsAreRefused() throws Exception {
        // This server is started and stopped at once, so goneUrl names a port with nothing
        // listening.
        StubServer gone = StubServer.start(0);
        String goneUrl = "tcp://localhost:" + gone.getPort();
        gone.stop();
        MicroAgent agent = load(LISTENER, "-server", goneUrl, "-user", "admin", "-timeout", "5");
        try {
            // With the server down, isRunning answers false rather than throwing, while
            // getServerInfo throws MicroAgentException.
            assertEquals(Boolean.FALSE, value((CompositeData) MicroAgentHost.invoke(agent, "isRunning"), "running"));
            try {
                MicroAgentHost.invoke(agent, "getServerInfo");
                fail("server info from a server that is down");
            } catch (MicroAgentException expected) {
            }
        } finally {
            agent.thisMicroAgentRemoved();
        }
        try {
            // A flag missing its value fails at load, and the whole option is reported as
            // unrecognized.
            load(LISTENER, "-server");
            fail("-server without a value was taken");
        } catch (MicroAgentException e) {
            assertEquals("Unrecognized option: -server", e.getMessage());
        }
    }

    /**
     * Creates the queue through the admin API, then sends count text messages, so the pending
     * count equals count. For example, count 3 sends m0, m1 and m2.
     */
    private static void createQueueWithMessages(String name, int count) throws Exception {
        TibjmsAdmin admin = new TibjmsAdmin(url, "admin", PASSWORD);
        try {
            admin.createQueue(new QueueInfo(name));
        } finally {
            admin.close();
        }
        QueueConnection c = new TibjmsQueueConnectionFactory(url).createQueueConnection("admin", PASSWORD);
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue(name);
            for (int i = 0; i < count; i++)
                s.createSender(q).send(s.createTextMessage("m" + i));
        } finally {
            c.close();
        }
    }
}
