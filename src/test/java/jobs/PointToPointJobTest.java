/*
 * Exercises queue messaging against the fixture's server. One test sends all five JMS body types
 * through one queue and reads them back in send order. Another checks that a cloned StreamMessage
 * keeps its own field list. A third delivers queued messages to a MessageListener. Each test gets
 * its connection from ServerFixture.connect, which starts it so consumers receive, and closes it
 * at the end.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import com.tibco.tibjms.TibjmsMessage;

/** Each message kind goes through a queue; synchronous receive and a MessageListener. */
public class PointToPointJobTest extends ServerFixture {

    @Test
    public void everyMessageKindRoundTripsThroughAQueue() throws Exception {
        Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("p2p");
        MessageProducer p = s.createProducer(q);
        // The consumer exists before anything is sent, and the receives below rely on first-in
        // first-out order: each cast assumes the next message is the kind sent in that position.
        MessageConsumer r = s.createConsumer(q);

        p.send(s.createTextMessage("text"));
        BytesMessage b = s.createBytesMessage();
        b.writeBytes(new byte[] { 1, 2, 3 });
        p.send(b);
        MapMessage m = s.createMapMessage();
        m.setInt("n", 42);
        m.setString("s", "map");
        p.send(m);
        StreamMessage st = s.createStreamMessage();
        st.writeString("stream");
        st.writeLong(7L);
        p.send(st);
        p.send(s.createObjectMessage(new java.util.ArrayList<String>(Arrays.asList("obj"))));

        // Each receive waits up to 5000 ms; a null return shows up as a NullPointerException at
        // the method call after the cast, not as an assertion failure.
        assertEquals("text", ((TextMessage) r.receive(5000)).getText());
        BytesMessage rb = (BytesMessage) r.receive(5000);
        byte[] got = new byte[3];
        // readBytes returns how many bytes it copied into the 3-byte buffer, so 3 means the body
        // filled it.
        assertEquals(3, rb.readBytes(got));
        assertArrayEquals(new byte[] { 1, 2, 3 }, got);
        MapMessage rm = (MapMessage) r.receive(5000);
        assertEquals(42, rm.getInt("n"));
        assertEquals("map", rm.getString("s"));
        StreamMessage rs = (StreamMessage) r.receive(5000);
        assertEquals("stream", rs.readString());
        assertEquals(7L, rs.readLong());
        assertEquals(Arrays.asList("obj"), ((ObjectMessage) r.receive(5000)).getObject());
        c.close();
    }

    @Test(timeout = 10000)
    public void aClonedStreamMessageHoldsItsOwnCopyOfTheFields() throws Exception {
        Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        StreamMessage original = s.createStreamMessage();
        original.writeLong(7L);
        // clone is reached through TibjmsMessage because the JMS StreamMessage interface declares
        // none; the copy is written only after cloning, so the original must still end after its
        // single long.
        StreamMessage copy = (StreamMessage) ((TibjmsMessage) original).clone();
        copy.writeLong(8L);
        copy.reset();
        assertEquals(7L, copy.readLong());
        assertEquals(8L, copy.readLong());
        original.reset();
        assertEquals(7L, original.readLong());
        // Reading past the last field throws MessageEOFException, which shows that the 8L written
        // to the copy never reached the original.
        assertThrows(MessageEOFException.class, original::readLong);
        c.close();
    }

    @Test
    public void listenerGetsQueuedMessages() throws Exception {
        Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("listened");
        // The capacity of 2 matches the two messages sent; if a third arrived, add would throw
        // IllegalStateException on the delivery thread.
        final BlockingQueue<Message> got = new ArrayBlockingQueue<Message>(2);
        s.createConsumer(q).setMessageListener(got::add);
        // A second session does the sending, because a session whose consumer has a
        // MessageListener belongs to its delivery thread and is not to be used for synchronous
        // calls.
        Session ps = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        ps.createProducer(q).send(ps.createTextMessage("one"));
        ps.createProducer(q).send(ps.createTextMessage("two"));
        assertEquals("one", ((TextMessage) got.poll(5, TimeUnit.SECONDS)).getText());
        assertEquals("two", ((TextMessage) got.poll(5, TimeUnit.SECONDS)).getText());
        c.close();
    }
}
