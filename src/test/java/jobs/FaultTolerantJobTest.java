package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

import org.junit.Test;

import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;

import stubserver.StubServer;

/** Job: fault-tolerant URL lists, reconnect: the connection moves to the backup when its server stops. */
public class FaultTolerantJobTest extends ServerFixture {

    @Test
    public void connectionSwitchesToTheBackupAndItsSessionsGoOn() throws Exception {
        StubServer backup = StubServer.startBackup(0, server);
        String backupUrl = "tcp://localhost:" + backup.getPort();
        // the switch notice: the setting Tibjmsx reads from tibco.tibjms.ft.switch.exception
        Field notice = Class.forName("com.tibco.tibjms.Tibjmsx").getDeclaredField("ftSwitchException");
        notice.setAccessible(true);
        boolean was = notice.getBoolean(null);
        notice.setBoolean(null, true);
        try {
            TibjmsConnectionFactory f = new TibjmsConnectionFactory(url + "," + backupUrl);
            f.setReconnAttemptCount(2);
            f.setReconnAttemptDelay(300);
            TibjmsConnection c = (TibjmsConnection) f.createConnection();
            BlockingQueue<JMSException> heard = new LinkedBlockingQueue<JMSException>();
            c.setExceptionListener(heard::add);
            Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            Queue q = s.createQueue("ft.orders");
            MessageConsumer consumer = s.createConsumer(q);
            MessageProducer producer = s.createProducer(q);
            c.start();
            producer.send(s.createTextMessage("handed out"));
            producer.send(s.createTextMessage("waiting"));
            assertEquals("handed out", ((TextMessage) consumer.receive(10000)).getText());

            server.stop();
            JMSException switched = heard.poll(20, TimeUnit.SECONDS);
            assertNotNull("no switch notice", switched);
            assertEquals("FT-SWITCH: " + backupUrl, switched.getErrorCode());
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
            assertEquals(0, heard.size());
        } finally {
            notice.setBoolean(null, was);
            backup.stop();
        }
    }
}
