/*
 * Checks that JMSAction.sendMessage delivers a text message: it sends through the factory name
 * ActionQCF, then a separate plain connection to the same url reads the queue back and compares
 * the text.
 */
package com.tibco.action.jms;

import static org.junit.Assert.assertEquals;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;


import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

import jobs.ServerFixture;

public class JMSActionTest extends ServerFixture {

    @Override
    protected String bindings() {
        return "ActionQCF=factory:queue\n";
    }

    @Test
    public void sendMessagePutsTheTextOnTheQueue() throws Exception {
        new JMSAction(url, "admin", "").sendMessage("order 42", "action.in", "ActionQCF");

        QueueConnection c = new TibjmsQueueConnectionFactory(url).createQueueConnection("admin", "");
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            c.start();
            // If no message arrives within 5000 ms, receive returns null and the test fails on
            // getText instead of hanging.
            TextMessage m = (TextMessage) s.createReceiver(s.createQueue("action.in")).receive(5000);
            assertEquals("order 42", m.getText());
        } finally {
            c.close();
        }
    }
}
