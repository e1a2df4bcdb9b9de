/*
 * Checks, against the server from ServerFixture, that Session.recover redelivers unacknowledged
 * messages with the redelivered flag set. It also checks that a transacted session delivers sends
 * only on commit and redelivers received messages on rollback. Each test opens its own connection
 * with connect() and closes it at the end.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

/** Client acknowledge and recover; local transactions commit and roll back. */
public class AckTransactionJobTest extends ServerFixture {

    @Test
    public void recoverRedeliversWhatWasNotAcknowledged() throws Exception {
        Connection c = connect();
        Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue q = s.createQueue("acks");
        s.createProducer(q).send(s.createTextMessage("m1"));
        MessageConsumer r = s.createConsumer(q);

        // In CLIENT_ACKNOWLEDGE mode this message is never acknowledged, so the recover that
        // follows puts it back for delivery.
        Message first = r.receive(5000);
        assertFalse(first.getJMSRedelivered());
        s.recover();
        Message again = r.receive(5000);
        assertEquals("m1", ((TextMessage) again).getText());
        assertTrue(again.getJMSRedelivered());
        again.acknowledge();
        // m1 was acknowledged, so this recover has nothing to redeliver and the 500 ms receive
        // returns null.
        s.recover();
        assertNull(r.receive(500));
        c.close();
    }

    @Test
    public void commitDeliversAndRollbackRedelivers() throws Exception {
        Connection c = connect();
        Session tx = c.createSession(true, Session.SESSION_TRANSACTED);
        Queue q = tx.createQueue("tx");
        MessageProducer p = tx.createProducer(q);
        MessageConsumer r = tx.createConsumer(q);

        p.send(tx.createTextMessage("held"));
        // The send is not committed yet, so the same session's consumer sees nothing.
        assertNull(r.receive(500));
        tx.commit();
        Message m = r.receive(5000);
        assertEquals("held", ((TextMessage) m).getText());

        // Rolls back the receive of held. Delivery count 2 is the first delivery plus this
        // redelivery.
        tx.rollback();
        m = r.receive(5000);
        assertTrue(m.getJMSRedelivered());
        assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
        tx.commit();
        // The commit above consumed the message, so this rollback has nothing to put back.
        tx.rollback();
        assertNull(r.receive(500));
        c.close();
    }
}
