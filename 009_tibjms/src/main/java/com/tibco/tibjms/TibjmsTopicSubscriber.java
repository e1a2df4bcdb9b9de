package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**  
 * Implements methods for subscribing to a Message Topic in a JMS system.
*/

class TibjmsTopicSubscriber
	extends TibjmsMessageConsumer
	implements TopicSubscriber, TibjmsxConst
{
	/**
	 * Prevents instantiating this object outside this package.
	 */
	TibjmsTopicSubscriber(TibjmsxSessionImp sess, TibjmsTopic topic,
		String consName, String msgsel, boolean noLocal,
		boolean durable, boolean fromPool)
	{
		// All consumer state, including the durable and pool flags, is held by the parent
		// consumer.
		super(sess, topic, consName, msgsel, noLocal, durable, fromPool);
	}

	/**
	 * Gets the Topic associated with this Subscriber.
	 *
	 * @exception JMSException on internal error.
	 */
	
	public Topic getTopic()
		throws JMSException
	{
		Destination dest= _getDest();
		// A null or non-topic destination is reported as an exception rather than returned, so
		// callers always get a usable Topic.
		if ((dest == null) || !(dest instanceof Topic)) {
			throw new JMSException("Invalid destination");
		}
		else
			return (Topic)dest;
	}

	/**
	 * Gets the <code>NoLocal</code> attribute for this Subscriber. The default
     * value for this attribute is false.
	 *
	 * @exception JMSException on internal error.
	 */
	
	public boolean getNoLocal()
		throws JMSException
	{
		// check if closed
		if (_isClosed())
			throw new javax.jms.IllegalStateException("Consumer is closed");

		// Reading the flag after close is refused so a closed subscriber cannot be queried.
		return _noLocal;
	}

}
