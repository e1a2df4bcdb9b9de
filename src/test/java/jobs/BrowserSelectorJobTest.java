/*
 * Puts three messages with color and size properties on one queue, then checks what a queue
 * browser and selector consumers see. Browsing leaves the messages in place, so both consumers
 * still find them afterwards. The red consumer takes big red, so rest sees only the two messages
 * left.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

/** A queue browser sees what the queue holds without taking it; selectors filter. */
public class BrowserSelectorJobTest extends ServerFixture {

    private void send(Session s, MessageProducer p, String text, String color, int size) throws Exception {
        TextMessage m = s.createTextMessage(text);
        m.setStringProperty("color", color);
        m.setIntProperty("size", size);
        p.send(m);
    }

    /**
     * Walks the browser's enumeration and collects the texts in the order the queue holds them.
     */
    private List<String> browse(Session s, Queue q, String selector) throws Exception {
        List<String> browsed = new ArrayList<String>();
        for (Enumeration<?> e = s.createBrowser(q, selector).getEnumeration(); e.hasMoreElements();)
            browsed.add(((TextMessage) e.nextElement()).getText());
        return browsed;
    }

    @Test
    public void browserAndSelectorsSeeOnlyMatchingMessages() throws Exception {
        Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("shapes");
        MessageProducer p = s.createProducer(q);
        send(s, p, "small red", "red", 1);
        send(s, p, "big red", "red", 5);
        send(s, p, "big blue", "blue", 7);

        assertEquals(List.of("big red", "big blue"), browse(s, q, "size > 2"));
        // an integer and a decimal literal combine without losing the fraction
        assertEquals(List.of("small red"), browse(s, q, "size < 1 + 0.5"));

        // Only big red is red with a size (5) inside 2..9; small red fails on size 1.
        MessageConsumer red = s.createConsumer(q, "color = 'red' AND size BETWEEN 2 AND 9");
        assertEquals("big red", ((TextMessage) red.receive(5000)).getText());
        assertNull(red.receive(300));
        // Both remaining messages match the IN clause. Every message sets size, so IS NULL matches
        // none of them here.
        MessageConsumer rest = s.createConsumer(q, "color IN ('red', 'blue') OR size IS NULL");
        assertEquals("small red", ((TextMessage) rest.receive(5000)).getText());
        assertEquals("big blue", ((TextMessage) rest.receive(5000)).getText());
        c.close();
    }
}
