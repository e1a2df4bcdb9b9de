/*
 * Reads and prints the messages waiting on one queue of a TIBCO EMS server. A queue browser first
 * counts the messages present, then a receiver takes exactly that many, printing and acknowledging
 * each text message. Receiver, session and connection are closed in the finally block, each only
 * if it was created.
 */
package com.tibco.action.jms;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

public class QueueConnectionTest {
    private final static String QUEUE_URL = "tcp://ems.example:9100";
    private final static String QUEUE_NAME = "APP.RFR.Stock.ProductDimensionIntegrate.001.TO.FLEX";
    private final static String QUEUE_LOGIN = "admin";
    private final static String QUEUE_PASSWORD = "<password>";

    public static void main(String[] args) {

        QueueSession session = null;
        QueueReceiver messageReceiver = null;
        QueueConnection queueConnection = null;
        int messageCount = 0;
        try {
            QueueConnectionFactory connectionFactory = new TibjmsQueueConnectionFactory(QUEUE_URL);
            queueConnection = connectionFactory.createQueueConnection(QUEUE_LOGIN, QUEUE_PASSWORD);
            // In CLIENT_ACKNOWLEDGE mode messages count as consumed only after acknowledge(), and
            // one call acknowledges every message the session has received so far.
            session = queueConnection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            Queue queue = session.createQueue(QUEUE_NAME);
            QueueBrowser browser = session.createBrowser(queue);
            Enumeration enumeration = browser.getEnumeration();
            // count the messages currently waiting, then consume exactly that many
            while (enumeration.hasMoreElements()) {
                enumeration.nextElement();
                messageCount++;
            }
            browser.close();
            messageReceiver = session.createReceiver(queue);
            // Consumers get no messages until the connection is started, so this must come before
            // the receive loop.
            queueConnection.start();
            // The test runs before the decrement, so a count of 3 gives exactly three receives;
            // receive() has no timeout and blocks until a message arrives.
            while (messageCount-- > 0) {
                Message tmMsg = messageReceiver.receive();
                if (tmMsg instanceof TextMessage) {
                    TextMessage tx = (TextMessage) tmMsg;
                    String incomingMessage = tx.getText();
                    System.out.println(incomingMessage);
                    // Non-text messages are received but skip this call, so they stay
                    // unacknowledged until a later text message is acknowledged.
                    tx.acknowledge();
                }
            }
        } catch (JMSException ex) {
            ex.printStackTrace();
        } finally {
            // Closes in reverse order of creation; one JMSException here stops the remaining
            // closes.
            try {
                if (messageReceiver != null)
                    messageReceiver.close();
                if (session != null)
                    session.close();
                if (queueConnection != null)
                    queueConnection.close();
            } catch (JMSException ex) {
                ex.printStackTrace();
            }
        }
    }
}
