/*
 * Sends a single "Hello Tibco" text message to queue/testQueue on a TIBCO EMS server, found
 * through its JNDI provider on localhost. The reply-to header names queue/A, but the method
 * returns without waiting for any reply.
 */
package com.fenrenix.tibcojboss.client;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SampleClient {

	long timestamp;

	ConnectionFactory connectionFactory;
	Destination queue;
	Connection connection;
	Session session;
	MessageProducer producer;

	public static void main(String[] args) throws Exception {
		SampleClient client = new SampleClient();
		client.sendMyMessage();
	}

	public void sendMyMessage() throws NamingException, JMSException {
		System.out.println("SampleClient Starting to send message");
		// connect to tibco
		Properties propert = new Properties();
		propert.setProperty("java.naming.factory.initial", "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
		propert.setProperty("java.naming.provider.url", "tcp://localhost:7222");
		InitialContext ic = new InitialContext(propert);
		// The cast throws ClassCastException if the object bound under this name is not a queue
		// connection factory.
		QueueConnectionFactory cf = (QueueConnectionFactory) ic
				.lookup("QueueConnectionFactory");
		Destination queue = (Destination) ic.lookup("queue/testQueue");
		Destination replyToQueue = (Destination) ic.lookup("queue/A");

		// Created before the try block, so a failed lookup above leaves no connection to close.
		Connection conn = cf.createConnection();
		try {
		conn.start();

		// send message
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(queue);
		Message message = session.createTextMessage("Hello Tibco");
		// A receiver can send its answer to queue/A.
		message.setJMSReplyTo(replyToQueue);
		producer.send(message);
		System.out.println("SampleClient Ended to send message");
		} finally {
			// Closing the connection also closes the session and producer created from it.
			conn.close();
		}
	}

}
