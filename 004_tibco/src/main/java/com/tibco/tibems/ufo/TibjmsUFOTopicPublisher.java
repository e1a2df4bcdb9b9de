/*
 * Gives a failover message producer the topic publisher interface. Each publish overload forwards
 * to the send overload with the same arguments, inherited from TibjmsUFOMessageProducer, and
 * getTopic goes through the inherited _invoke.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Topic publisher is a producer wrapper whose publish calls are the producer's sends.
 */
class TibjmsUFOTopicPublisher extends TibjmsUFOMessageProducer implements TopicPublisher
{
    TibjmsUFOTopicPublisher(TibjmsUFOConnection connection,
                            TibjmsUFOSession session,
                            MessageProducer producer,
                            TibjmsUFODestination topic)
    {
	super(connection, session, producer, topic);
    }

    public Topic getTopic()
	throws JMSException
    {
	// The result of _invoke is cast to Topic, so a result of another type would throw
	// ClassCastException here.
	return (Topic)_invoke(_GETTOPIC_);
    }

    public void publish(Message message)
	throws JMSException
    {
	send(message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	// The delivery mode, priority and time to live are passed through unchanged.
	send(message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message)
	throws JMSException
    {
	// The topic given here is passed on to send in place of the publisher's own destination.
	send(topic, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	send(topic, message, deliveryMode, priority, timeToLive);
    }
}
