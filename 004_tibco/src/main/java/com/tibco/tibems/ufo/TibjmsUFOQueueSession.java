/*
 * Queue form of the wrapper session. Browsers, receivers and senders are all built by the shared
 * TibjmsUFOSession helpers (_createBrowser, _createConsumer, _createProducer), and the results are
 * cast to the queue interfaces. Receivers are always created with noLocal set to false, and the
 * one-argument forms pass a null selector.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * TIBCO EMS UFO is a wrapper for EMS TibjmsQueueSession.
 */
class TibjmsUFOQueueSession extends TibjmsUFOSession implements QueueSession
{

    TibjmsUFOQueueSession(TibjmsUFOConnection aUFOConnection, 
	                           Session realJMSSession,
			                   boolean transacted, 
							   int acknowledgeMode) 
	{
		super(aUFOConnection, realJMSSession, transacted, acknowledgeMode);
	}
	
	
	public QueueBrowser createBrowser(Queue queue) 
		throws JMSException
	{
		return _createBrowser (queue,  null);
	}

	
	public QueueBrowser createBrowser(Queue queue, String messageSelector) 
		throws JMSException
	{
		return _createBrowser (queue, messageSelector);
	}

	
	public Queue createQueue(String queueName) 
		 throws JMSException
	{
		return super.createQueue(queueName);
	}

	
	// consumer type 1 creates a queue receiver
	public QueueReceiver createReceiver(Queue queue) 
		throws JMSException
	{
		 return (QueueReceiver)_createConsumer (1,queue, null, false);
	}

	
	public QueueReceiver createReceiver(Queue queue, String messageSelector) 
		throws JMSException
	{
		 return (QueueReceiver)_createConsumer (1,queue, messageSelector, false);
	}

	
	public QueueSender createSender(Queue queue) 
		throws JMSException
	{
		 // The cast relies on _createProducer returning an object that also implements
		 // QueueSender.
		 return (QueueSender)_createProducer (queue);
	}
}
