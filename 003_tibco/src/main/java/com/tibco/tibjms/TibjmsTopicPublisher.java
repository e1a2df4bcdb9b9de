package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
   Interface javax.jms.TopicPublisher implementation class
   @see javax.jms.TopicPublisher
*/

class TibjmsTopicPublisher 
  extends TibjmsMessageProducer 
  implements TopicPublisher
{
  //---------------------------------------------------------------------
  // Constructor

  TibjmsTopicPublisher(TibjmsxSessionImp session, 
		       long producerId,
		       TibjmsTopic dest) throws JMSException
  {
    super(session, producerId, dest);
  }

  //---------------------------------------------------------------------
  // Javax.jms.TopicPublisher methods

  /**
   * Gets the topic associated with this publisher.
   *
   * @return               The topic associated with this publisher.
   *
   * @exception     JMSException
   *                If the publisher is closed.
   *
   */
  public Topic getTopic() throws JMSException
  {
    // Checking closed state first means a closed publisher reports IllegalStateException rather
    // than returning a stale destination.
    if( _isClosed() )
      throw new javax.jms.IllegalStateException("Producer is closed");

    // The cast holds because the constructor accepts only a TibjmsTopic as destination.
    return (Topic)_destination;
  }
  
  /**
   * Publishes a message to the producer's default destination.
   *
   * @param         message The message.
   *
   * @exception     JMSException
   *                Some internal error occurred.
   *
   */

  public void 
    publish(Message message) throws JMSException
  {
    // Null destination with the third argument false means "use the publisher's own topic"; the
    // seventh argument false means the producer's default delivery mode, priority and time to live
    // are applied.
    _publish(null, 
	     (javax.jms.Message)message, 
	     false,
	     _deliveryMode,
	     _priority,
	     _ttl,
	     false,
	     null);
  }


  /**
   * Publishes a message to the producer's default destination.
   *<p>
   *<p> Use this method to override any default transport 
   * characteristics for the message.
   *
   * @param         message The message.
   * @param         deliveryMode Delivery mode of the message. 
   * @param         priority Priority of the message.
   * @param         timeToLive Time to live of the message.
   *
   * @exception     JMSException exception is thrown in case of an
   *                internal error.
   *
   */

  public void 
    publish(Message message, 
	    int deliveryMode, 
	    int priority, 
	    long timeToLive) throws JMSException
  {
    // Seventh argument true marks that the caller supplied delivery mode, priority and time to
    // live explicitly, overriding the producer defaults.
    _publish(null, 
	     (javax.jms.Message)message, 
	     false,
	     deliveryMode, 
	     priority,
	     timeToLive,
	     true,
	     null);
  }

  /**
   * Publishes a message to the topic. See TopicPublisher publish(Message) 
   * for details
   *
   * @param         topic The topic to publish to.
   * @param         message The message.
   *
   * @exception     JMSException exception is thrown.
   *
   */

  public void 
    publish(Topic topic, 
	    Message message) throws JMSException
  {
    // Explicit topic with the third argument true; used when the publisher was created without a
    // fixed topic.
    _publish (topic,
	      (javax.jms.Message)message, 
	      true,
	      _deliveryMode,
	      _priority,
	      _ttl,
	      false,
	      null);
  }

  /**
   * Publishes a message to the topic. See TopicPublisher publish(Message,int,int,long) 
   * for details
   *
   * @param         topic The topic to publish to.
   * @param         message The message.
   * @param         deliveryMode Delivery mode of the message. 
   * @param         priority Priority of the message.
   * @param         timeToLive Time to live of the message.
   *
   * @exception     JMSException exception is thrown.
   *
   */

  public void
    publish(Topic topic, Message message, 
	    int deliveryMode, 
	    int priority, 
	    long timeToLive) throws JMSException
  {
    // Explicit topic and explicit delivery settings: both flags set.
    _publish (topic,
	      (javax.jms.Message)message, 
	      true,
	      deliveryMode, 
	      priority,
	      timeToLive,
	      true,
	      null);
  }
}
