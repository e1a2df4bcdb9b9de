package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
   Interface javax.jms.TopicSession implementation class
*/

class TibjmsTopicSession extends TibjmsxSessionImp implements TopicSession
{
  //---------------------------------------------------------------------
  // Constructors

  TibjmsTopicSession(TibjmsConnection conn, 
		     long sessionId,
		     int ackMode, 
		     boolean transacted, 
		     boolean xa_session,
		     boolean last_implicit)
  { 
    // Session state, acknowledgement and transaction handling all live in the base session class.
    super(conn, sessionId, ackMode, transacted, xa_session, last_implicit); 

  }

  //---------------------------------------------------------------------
  // javax.jms.TopicSession methods

  /**
   * Creates a topic with the given name.
   *<P>
   *
   * @param subject The name of the topic.
   *
   * @return A topic object.
   *
   * @exception JMSException Some internal error occurred.
   */
  public Topic createTopic(String subject) throws JMSException
  {
    return super.createTopic(subject);
  }

  /**
   * Create a topic subscriber.
   *<P>
   * See {@link javax.jms.TopicSession#createSubscriber TopicSession.createSubscriber}
   * for details.
   *<P>
   *
   * @param topic The topic to subscribe to.
   *
   * @return A topic subscriber object.
   *
   * @exception  JMSException Exception is thrown in case of Internal error. 
   */
  public TopicSubscriber
    createSubscriber (Topic topic) throws JMSException
  {
    // Only this provider's topic type is accepted; foreign or null topics fail with
    // InvalidDestinationException before any consumer is created.
    if( topic == null || ! (topic instanceof TibjmsTopic)) {
      throw new InvalidDestinationException("Invalid topic");
    }
    // No subscription name and noLocal false: a plain non-durable subscriber.
    return (TopicSubscriber)
      _createConsumer((TibjmsTopic)topic, 
		      null,
		      null, 
		      false,
		      "TopicSubscriber");
  }

  /**
   * Create a topic subscriber.
   *<P>
   * See {@link javax.jms.TopicSession#createSubscriber TopicSession.createSubscriber}
   * for details.
   *<P>
   * @param topic The topic to subscribe to.
   * @param messageSelector Only messages with properties matching the
   *                message selector expression are delivered. 
   * @param noLocal If true then any messages published to the topic using 
   *        this TopicSession's connection will not be delivered.
   *<P>
   * @return A topic subscriber object.
   *
   * @exception   JMSException Exception is thrown in case of Internal error. 
   */
  public TopicSubscriber
    createSubscriber (Topic topic, 
                      String messageSelector, 
                      boolean noLocal) throws JMSException
  {
    // Same destination check as the one-argument form; a null selector is passed through
    // unchanged.
    if( topic == null || ! (topic instanceof TibjmsTopic)) {
      throw new InvalidDestinationException("Invalid topic");
    }
    return (TopicSubscriber)
      _createConsumer((TibjmsTopic) topic, 
		      null,
		      messageSelector, 
		      noLocal,
		      "TopicSubscriber");
  }
    
  /**
   * Creates a durable subscriber to the specified topic.
   *<P>
   * See {@link javax.jms.TopicSession#createDurableSubscriber 
   * TopicSession.createDurableSubscriber} for details.
   * </P>
   *<P>
   *
   * @param topic The non-temporary <code>Topic</code> to subscribe to.
   * @param name The name used to identify this subscription.
   *
   * @return A topic subscriber object.
   *
   * @exception   JMSException Exception is thrown in case of Internal error. 
   */
  public TopicSubscriber
    createDurableSubscriber(Topic topic, String name) throws JMSException
  {
    // Durable subscription handling, including name checks, is left to the base session.
    return super.createDurableSubscriber (topic, name);
  }

  /**
   * Creates a durable subscriber to the specified topic.
   *<P>
   * See {@link javax.jms.TopicSession#createDurableSubscriber 
   * TopicSession.createDurableSubscriber} for details.
   *<P>
   * @param topic The non-temporary <code>Topic</code> to subscribe to.
   * @param name The name used to identify this subscription.
   * @param messageSelector  Only messages with properties matching 
   *                         the message selector expression are
   *                         delivered. 
   * @param noLocal If true then any messages published to the topic
   *                using this TopicSession's connection, or any
   *                other connection with the same client identifier,
   *                will not be delivered to this durable
   *                subscription. 
   *
   * @return A topic subscriber object.
   *
   * @exception   JMSException Exception is thrown in case of Internal error. 
   */
  public TopicSubscriber
    createDurableSubscriber(Topic topic, String name, 
                            String messageSelector, boolean noLocal) 
    throws JMSException
  {
    return super.createDurableSubscriber (topic, name, messageSelector, noLocal);
  }
    
  /**
   * Create a publisher for the specified topic.
   *<P>
   *
   * @param topic The topic the publisher will publish messages to. 
   *
   * @return A topic publisher object.
   *
   * @exception   JMSException Exception is thrown in case of Internal error. 
   */
  public TopicPublisher
    createPublisher(Topic topic) throws JMSException
  {
    // A non-null topic of a foreign type is rejected; null passes this check on purpose (see
    // below).
    if( (topic != null) && !( topic instanceof TibjmsTopic ) )
      throw new InvalidDestinationException("Invalid topic");

    // Unlike subscribers, a null topic is allowed here and yields an unbound publisher that must
    // be given a topic on each publish call.
    return (TopicPublisher )_createProducer( (TibjmsTopic)topic );
  }

  /**
   * Unsubscribe a durable subscription that has been created by a 
   * client. 
   *<P>
   * See {@link javax.jms.TopicSession#unsubscribe TopicSession.unsubscribe}
   * for details.
   * </P>
   *<P>
   *
   * @param name      Name used to identify this subscription. 
   *
   * @exception   JMSException Exception is thrown in case of Internal error. 
   */
  public void unsubscribe(String name) throws JMSException
  {
    // Delegates to the base session; the name identifies a durable subscription created on this
    // client.
    super.unsubscribe (name);
  }
}
