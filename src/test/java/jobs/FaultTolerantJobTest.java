/*
 * Connects to the fixture's server and to a backup started with startBackup linked to it, then
 * stops the primary and checks that the connection moves to the backup. The test turns on the
 * non-public static flag ftSwitchException in Tibjmsx by reflection, so the switch arrives as an
 * exception at the listener. stopBackup restores the flag and stops the backup after each test.
 * One test checks that queued and new messages each reach the consumer once across the switch. The
 * other checks that committed work survives while a transaction with an uncommitted send at the
 * switch is rolled back.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionRolledBackException;

import org.junit.After;
import org.junit.Test;

import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;

import stubserver.StubServer;

/** Fault-tolerant URL lists, reconnect: the connection moves to the backup when its server stops. */
public class FaultTolerantJobTest extends ServerFixture {

    private StubServer backup;
    private String backupUrl;
    /**
     * notice and was hold the reflected flag and its value before the test, so stopBackup can put
     * it back.
     */
    private Field notice;
    private boolean was;
    /**
     * Every exception the connection reports ends up here, including the switch notice.
     */
    private final BlockingQueue<JMSException> heard = new LinkedBlockingQueue<JMSException>();

    /** A connection to the server and its backup that reports the switch to its listener. */
    private TibjmsConnection connectToPair() throws Exception {
        // The backup is tied to server, so it can take over when server stops.
        backup = StubServer.startBackup(0, server);
        backupUrl = "tcp://localhost:" + backup.getPort();
        // the switch notice: the setting Tibjmsx reads from tibco.tibjms.ft.switch.exception
        notice = Class.forName("com.tibco.tibjms.Tibjmsx").getDeclaredField("ftSwitchException");
        notice.setAccessible(true);
        was = notice.getBoolean(null);
        notice.setBoolean(null, true);
        TibjmsConnectionFactory f = new TibjmsConnectionFactory(url + "," + backupUrl);
        // Two reconnect attempts, 300 ms apart.
        f.setReconnAttemptCount(2);
        f.setReconnAttemptDelay(300);
        TibjmsConnection c = (TibjmsConnection) f.createConnection();
        c.setExceptionListener(heard::add);
        return c;
    }

    private void switchOver() throws Exception {
        server.stop();
        // Allows up to 20 s for the notice to arrive after the primary stops.
        JMSException switched = heard.poll(20, TimeUnit.SECONDS);
        assertNotNull("no switch notice", switched);
        // The error code names the URL the connection switched to.
        assertEquals("FT-SWITCH: " + backupUrl, switched.getErrorCode());
    }

    @After
    public void stopBackup() throws Exception {
        // Both checks allow for a test that fails before connectToPair has set these fields.
        if (notice != null)
            notice.setBoolean(null, was);
        if (backup != null)
            backup.stop();
    }

    @Test
    public void connectionSwitchesToTheBackupAndItsSessionsGoOn() throws Exception {
        TibjmsConnection c = connectToPair();
        Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue q = s.createQueue("ft.orders");
        MessageConsumer consumer = s.createConsumer(q);
        MessageProducer producer = s.createProducer(q);
        c.start();
        producer.send(s.createTextMessage("handed out"));
        producer.send(s.createTextMessage("waiting"));
        // The session is CLIENT_ACKNOWLEDGE and this message is not acknowledged. waiting is still
        // queued when the switch happens.
        assertEquals("handed out", ((TextMessage) consumer.receive(10000)).getText());

        switchOver();
        // getActiveURL is not public, so it is reached by reflection.
        Method active = TibjmsConnection.class.getDeclaredMethod("getActiveURL");
        active.setAccessible(true);
        assertEquals(backupUrl, active.invoke(c));

        // neither lost nor handed out twice by the switch
        assertEquals("waiting", ((TextMessage) consumer.receive(10000)).getText());
        producer.send(s.createTextMessage("after the switch"));
        TextMessage got = (TextMessage) consumer.receive(10000);
        assertNotNull("the old consumer got nothing", got);
        assertEquals("after the switch", got.getText());
        got.acknowledge();
        producer.close();
        consumer.close();
        s.close();
        c.close();
        // switchOver took the only notice, so no further exception was reported, including on
        // close.
        assertEquals(0, heard.size());
    }

    @Test
    public void onlyATransactionUnderWayAtTheSwitchIsLost() throws Exception {
        TibjmsConnection c = connectToPair();
        Session done = c.createSession(true, Session.SESSION_TRANSACTED);
        // A second transacted session whose send stays uncommitted across the switch.
        Session open = c.createSession(true, Session.SESSION_TRANSACTED);
        Queue q = done.createQueue("ft.tx");
        MessageProducer producer = done.createProducer(q);
        MessageConsumer consumer = done.createConsumer(q);
        c.start();
        producer.send(done.createTextMessage("before"));
        done.commit();
        assertEquals("before", ((TextMessage) consumer.receive(10000)).getText());
        // Commits the receive of before, so that message is consumed.
        done.commit();
        open.createProducer(q).send(open.createTextMessage("under way"));
        done.commit();      // a round trip: the server has the send under way before it stops

        switchOver();
        producer.send(done.createTextMessage("after"));
        done.commit();
        assertEquals("after", ((TextMessage) consumer.receive(10000)).getText());
        done.commit();
        try {
            // After the switch, committing the transaction that was open fails with
            // TransactionRolledBackException.
            open.commit();
            fail("the transaction under way at the switch was committed");
        } catch (TransactionRolledBackException e) {
            // its message is gone with it
        }
        // under way was rolled back, so it never reaches the consumer.
        assertNull(consumer.receive(500));
        c.close();
    }
}
