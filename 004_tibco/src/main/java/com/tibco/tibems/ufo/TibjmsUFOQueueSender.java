package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * Queue sender is a producer wrapper that adds getQueue and the sends to a queue.
 */
class TibjmsUFOQueueSender extends TibjmsUFOMessageProducer implements QueueSender
{
    TibjmsUFOQueueSender(TibjmsUFOConnection connection,
                         TibjmsUFOSession session,
                         MessageProducer producer,
                         TibjmsUFODestination queue)
    {
	super(connection, session, producer, queue);
    }

    public Queue getQueue()
	throws JMSException
    {
	// The queue comes back from _invoke, and a result that is not a Queue fails the cast with
	// ClassCastException.
	return (Queue)_invoke(_GETQUEUE_);
    }

    public void send(Queue queue, Message message)
	throws JMSException
    {
	// Overridden only to provide QueueSender's Queue-typed signature.
	super.send(queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	super.send(queue, message, deliveryMode, priority, timeToLive);
    }
}
