/*
 * Queue form of the wrapper consumer. Construction passes every argument to
 * TibjmsUFOMessageConsumer, and getQueue asks the consumer's _invoke for tag 5 and casts the
 * result to Queue.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

class TibjmsUFOQueueReceiver extends TibjmsUFOMessageConsumer implements QueueReceiver
{
	
	TibjmsUFOQueueReceiver (
			TibjmsUFOConnection connection,
			TibjmsUFOSession session, 
			MessageConsumer consumer,
			TibjmsUFODestination aQueue,
			String messageSelector, 
			boolean noLocal) 
	{
		super (connection, session, consumer, aQueue, messageSelector, noLocal);		
	}
	
	
	public Queue getQueue() 
		throws JMSException
	{
		 // 5: consumer's get-queue method tag
		 return (Queue)_invoke(5);
	}

}
