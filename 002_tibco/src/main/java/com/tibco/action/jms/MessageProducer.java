package com.tibco.action.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sends text messages to a queue of the server at the given URL. The connection factory is looked
 * up by name in that server's naming service; each send opens its own connection and closes it.
 */
public class MessageProducer {
    private final String url;
    private final String user;
    private final String password;

    public MessageProducer(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Sends text to the queue named destination through the queue connection factory bound under
     * the name factory. The callers give no other meaning to isESB, so it does not change the
     * message. A naming or JMS failure is thrown as an unchecked exception.
     */
    public void createJmsQueueMessage(String text, boolean isESB, String destination, String factory) {
        // User and password go both into the naming environment and into createQueueConnection.
        // Hashtable rejects null values, so a null user or password leaves its entry out rather
        // than failing.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
        env.put(Context.PROVIDER_URL, url);
        if (user != null)
            env.put(Context.SECURITY_PRINCIPAL, user);
        if (password != null)
            env.put(Context.SECURITY_CREDENTIALS, password);
        // Stays null until a connection exists, so the finally block closes only a connection that
        // was actually created.
        QueueConnection connection = null;
        try {
            Context context = new InitialContext(env);
            QueueConnectionFactory connectionFactory;
            // The naming context is closed whether or not the lookup succeeds. The factory found
            // here is still used after that close.
            try {
                connectionFactory = (QueueConnectionFactory) context.lookup(factory);
            } finally {
                context.close();
            }
            connection = connectionFactory.createQueueConnection(user, password);
            // The session is non-transacted with auto-acknowledge, so the send needs no commit.
            // The queue is made by name from the session rather than looked up in the naming
            // service.
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue(destination);
            QueueSender sender = session.createSender(queue);
            sender.send(session.createTextMessage(text));
        } catch (NamingException e) {
            throw new IllegalStateException("lookup of " + factory + " at " + url + " failed: " + e, e);
        } catch (JMSException e) {
            throw new IllegalStateException("send to " + destination + " at " + url + " failed: " + e, e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    // the message is already sent; nothing left to undo
                }
            }
        }
    }
}
