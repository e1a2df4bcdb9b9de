package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**  
 * Implements methods for publishing Messages in a JMS system.
*/

class TibjmsTopicPublisher
	extends TibjmsMessageProducer
	implements TopicPublisher
{
	/**
	 * Prevents instantiating this object outside this package.
	 *
	 * @param sess the parent Session
	 * @param mpId this producer id
	 * @param topic this parent topic
	 *
	 * @exception JMSException on internal failure to create object
	 */
	TibjmsTopicPublisher(TibjmsxSessionImp sess, long mpId, TibjmsTopic topic)
		throws JMSException
	{
		super(sess, mpId, topic);
	}

	/**
	 * Gets the Topic associated with this Publisher.
	 *
	 * @exception JMSException on internal failure.
	 */
	public Topic getTopic()
		throws JMSException
	{
		// check if closed
		if (_isClosed())
			throw new javax.jms.IllegalStateException("Producer is closed");

		// The cast holds because publishers are only created with a TibjmsTopic or with no
		// destination; for an anonymous publisher this returns null.
		return (Topic)_destination;
	}

	/**
	 * Publishes a message to the default topic of this publisher.
	 * <P>When a publisher has previously been specified a destination topic 
	 * when it was created, the Message object will be sent to the server
	 * using this topic. 
	 *
	 * @param	msg		the message to be sent  
	 *
	 * @exception JMSException	on internal failure
	 * @exception InvalidDestinationException
	 *							if on a publisher with a specified topic
	 *							and an invalidated topic is passed in or the
	 *							send publisher did not pass in a topic.
	 */
	
	public void publish(Message msg)
		throws JMSException
	{
		// A null topic with the false flag means the producer's own destination is used; the false
		// flag before the last argument makes the producer's stored delivery mode, priority and
		// time to live apply.
		_publish(null, msg, false, _deliveryMode, _priority, _ttl, false, null);
	}

	/**
	 * Publishes a message to the default topic of this publisher, specifying
	 * delivery mode, priority and expiration parameters.
	 * <P>When a publisher has previously been specified a destination topic 
	 * when it was created, the Message object will be sent to the server
	 * using this topic.
	 *
	 * @param	msg		the message to be sent  
	 * @param	deliveryMode the delivery mode to use 
	 * @param	priority the message priority for this message 
	 * @param	timeToLive the message's lifetime (in milliseconds) 
	 *
	 * @exception JMSException	on internal failure
	 * @exception InvalidDestinationException
	 *							if on a publisher with a specified topic
	 *							and an invalidated topic is passed in or the
	 *							send publisher did not pass in a topic.
	 */
	
	public void publish(Message msg, int deliveryMode, int priority,
		long timeToLive)
		throws JMSException
	{
		// The true flag marks delivery mode, priority and time to live as explicitly given, so
		// they are used instead of the producer's stored defaults.
		_publish(null, msg, false,
				deliveryMode, priority, timeToLive, true, null);
	}

	/**
	 * Publishes a message to a topic for an unidentified message producer.
	 * <P>Typically, a message producer is assigned a topic when it is created.
	 * But there is an option to create anonymous producer and specifying the
	 * topic to which the message will be sent. The 
	 * unidentified message producer is not assocated with any topic. This
	 * message will be sent to the topic specified by the topic 
	 * parameter.
	 *
	 * @param	topic	the topic to send this message to
	 * @param	msg		the message to be sent  
	 *
	 * @exception JMSException	on internal failure
	 * @exception InvalidDestinationException
	 *							if on a publisher with a specified topic
	 *							and an invalidated topic is passed in or the
	 *							send publisher did not pass in a topic.
	 */
	
	public void publish(Topic topic, Message msg)
		throws JMSException
	{
		// The true third argument marks this as a send with a caller-given topic, as used by a
		// producer created without one; the producer defaults still apply.
		_publish(topic, msg, true, _deliveryMode, _priority, _ttl, false, null);
	}

	/**
	 * Publishes a message to a topic for an unidentified message producer,
	 * specifying delivery mode, priority and expiration parameters.
	 * <P>Typically, a message producer is assigned a topic when it is created.
	 * But there is an option to create anonymous producer and specifying the
	 * topic to which the message will be sent. The 
	 * unidentified message producer is not assocated with any topic. This
	 * message will be sent to the topic specified by the topic 
	 * parameter.
	 *
	 * @param	topic	the topic to send this message to
	 * @param	msg		the message to be sent  
	 * @param	deliveryMode the delivery mode to use 
	 * @param	priority the message priority for this message 
	 * @param	timeToLive the message's lifetime (in milliseconds) 
	 *
	 * @exception JMSException	on internal failure
	 * @exception InvalidDestinationException
	 *							if on a publisher with a specified topic
	 *							and an invalidated topic is passed in or the
	 *							send publisher did not pass in a topic.
	 */
	
	public void publish(Topic topic, Message msg, int deliveryMode, int priority,
		long timeToLive)
		throws JMSException
	{
		// Both the caller's topic and the caller's delivery settings are marked explicit with the
		// two true flags.
		_publish(topic, msg, true,
				deliveryMode, priority, timeToLive, true, null);
	}
}
