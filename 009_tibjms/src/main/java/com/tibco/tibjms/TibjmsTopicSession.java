package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**  
 * Implements methods for creating Message related objects in a JMS system.
 *
 * This class is restricted to the package.
 *
*/

class TibjmsTopicSession
	extends TibjmsxSessionImp
	implements TopicSession
{
	/**
	 * Creates a new topic session.
	 *
	 * @param conn the parent Connection
	 * @param ssid this session's id
	 * @param ackmode ack mode for this session
	 * @param tx transactionality flag
	 * @param isxa flag to indicate if this session is used in distributed tx
	 * @param xchnged <code>true</code> if ackmode or tx was explicitly specified
	 *
	 */
	
	TibjmsTopicSession(TibjmsConnection conn, long ssid, int ackmode, 
		boolean tx, boolean isxa, boolean xchnged)
	{
		// Only forwards to the parent; the xchnged flag records whether ack mode or transaction
		// mode was given explicitly.
		super(conn, ssid, ackmode, tx, isxa, xchnged);
	}

	/**
	 * Create a topic identity given a Topic name.
	 * <P>This facility is provided for the rare cases where clients need 
	 * dynamic manipulation of topic identity. This allows the creation of a 
	 * topic identity with a provider-specific name. Clients that depend on 
	 * this ability are not portable.
	 * <P>Note that this method is not for creating the physical topic.
	 *
	 * @param	topicName	the topic name of this Topic object 
	 *
	 * @exception JMSException	on internal failure
	 */
	
	public Topic createTopic(String topicName)
		throws JMSException
	{
		// Only builds a local topic identity; it does not create the topic on the server.
		return super.createTopic(topicName);
	}


	/**
	 * Creates a Tibco nondurable subscriber to the topic. 
	 * <P>A Tibco nondurable subscriber is used to receive messages sent to
	 * the specified topic.
	 * <P>A client may either synchronously receive a subscriber's messages or 
	 * have the Connection asynchronosly delivers them. Messages may be filtered 
	 * by specifying a message selector. In addition, a nondurable subscriber 
	 * can specify that the Connection will not deliver messages published to 
	 * the same Connection.
	 * 
	 * @param topic		the parent topic for subscriber 
	 *
	 * @exception InvalidDestinationException
	 *							if the topic is invalid or has been invalidated
	 * @exception JMSException	on internal error
	 */

	public TopicSubscriber createSubscriber(Topic topic)
		throws JMSException
	{
		// Only this provider's topic type is accepted; a null or foreign Topic is rejected before
		// any consumer is created.
		if ((topic == null) || !(topic instanceof TibjmsTopic))
			throw new InvalidDestinationException("Invalid topic");

		// The null name makes this non-durable; the null selector and false noLocal give the
		// defaults of delivering every message, including local ones.
		return (TopicSubscriber)_createConsumer((TibjmsTopic)topic, null,
			null, false, "TopicSubscriber");
	}

	/**
	 * Creates a Tibco nondurable subscriber to the topic, specifying a message 
	 * selector and the noLocal parameters. 
	 * <P>A Tibco nondurable subscriber is used to receive messages sent to
	 * the specified topic.
	 * <P>A client may either synchronously receive a subscriber's messages or 
	 * have the Connection asynchronosly delivers them. Messages may be filtered 
	 * by specifying a message selector. In addition, a nondurable subscriber 
	 * can specify that the Connection will not deliver messages published to 
	 * the same Connection.
	 * 
	 * @param topic			the parent topic for subscriber
	 * @param messageSelector	the message selector expressed in a string.
	 *							Messages with properties matching the
	 *							message selector expression will be delivered
	 *							to this subscriber.
	 * @param noLocal		if set, Connection will not deliver messages 
	 *							published locally
	 *
	 * @exception InvalidDestinationException
	 *							if the topic is invalid or has been invalidated
	 * @exception JMSException	on internal error
	 */

	public TopicSubscriber createSubscriber(Topic topic,
		String messageSelector, boolean noLocal)
		throws JMSException
	{
		// Same check as the single-argument form; the selector and noLocal are passed on
		// unvalidated.
		if ((topic == null) || !(topic instanceof TibjmsTopic))
			throw new InvalidDestinationException("Invalid topic");

		// The selector text is not checked here, so a malformed selector can only fail inside the
		// consumer creation.
		return (TopicSubscriber)_createConsumer((TibjmsTopic)topic, null,
			messageSelector, noLocal, "TopicSubscriber");
	}

	/**
	 * Creates a Tibco durable topic subscriber to the specified topic. 
	 * <P>If a durable topic subscriber has been created with the same
	 * subscriber name and the same ClientID, and if there is such a subscriber
	 * on the server, then this subscriber is connected to it. If there is a 
	 * subscriber with the same name but different parameters, the method 
	 * throws an exception. If there is a subscriber with the same name and 
	 * parameters but not on the server, a new subscriber will be created.
	 * <P>A durable topic subscriber is used to receive messages sent to the 
	 * specified topic. Unlike a nondurable subscriber, a durable subscriber 
	 * receives all the messages published on the topic by the Tibco server 
	 * even if the subscriber is not actively receiving messages. Note however 
	 * that the subscriber still has to be active at the time the message is 
	 * published to be able to receive it.
	 * <P>If a client needs to log off and still receive messages published on 
	 * the topic and filtered by the message selector, he would use the method 
	 * <code>createDurableSubscriber(Topic topic, String name)</code>.
	 * When the client logs back on, he should recreate the 
	 * durable subscriber with the same name and ClientID for continue
	 * receiving messages.
	 *
	 * @param	topic 	the parent topic for subscriber
	 * @param	name	name string for the subscriber
	 *
	 * @exception InvalidDestinationException
	 *							if the topic is invalid or has been invalidated
	 * @exception JMSException	reasons include:
	 *	<UL>
	 *	<LI>internal error</LI>
	 *	<LI>invalid durable name specified</LI>
	 *	<LI>client has not been set for the Connection</LI>
	 *	<LI>this durable subscriber has a pending transacted message to be produced</LI>
	 *	<LI>another durable subscriber with the same name but different parameters
	 *	currently exists on the server</LI>
	 *  </UL>
	 *
	 */

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
		throws JMSException
	{
		// Topic and name validation, and the client ID requirement, are left to the parent
		// session; this override only narrows the return type.
		return (TopicSubscriber)super.createDurableSubscriber(topic, name);
	}

	/**
	 *
	 * <P>Creates a Tibco durable topic subscriber to the topic specified,
	 * if none exists on the server with the
	 * given name; if one exists, it is connected to. If a subscriber
	 * to the attempted name exists on the server but the selector or topic
	 * do not match, then the call is rejected and an exception thrown.
	 * <P>A client may either synchronously receive a subscriber's messages or 
	 * have the Connection asynchronosly delivers them. 
	 * Messages may be filtered 
	 * by specifying a message selector. In addition, a durable subscriber 
	 * can specify that the Connection will not deliver messages published to 
	 * the same Connection.
	 * <P>If a new durable topic subscriber is created with the same
	 * name and the same ClientID, and if there is such a subscriber on the
	 * server, the first subscriber is closed and the new durable
	 * subscriber is attached to the server. If there is a subscriber
	 * with the same name on the server but different parameters, the
	 * method throws an exception. 
	 * If there is no subscriber with the same name on the 
	 * server, a new subscriber will be created.
	 * <P>A durable topic subscriber is used to receive messages sent to
	 * the topic. 
	 * Unlike a nondurable subscriber, a durable subscriber receives
	 * all the messages published on the Topic by the Tibco server
	 * even if the subscriber is not actively receiving messages. Note however 
	 * that the subscriber still has to be active at the time the message is 
	 * published.
	 *
	 * <P>If a client needs to log off and still receive messages published on 
	 * the Topic and filtered by the message selector, he would use the method 
	 * <code>createDurableSubscriber(Topic topic, String name)</code>.
	 * <P>When a client wants to close, and delete the durable subscriber, he 
	 * would use the method
	 * <code>unsubscribe</code>.
	 * When he logs back on, depending on if he wants to 
	 * continue receiving messages, he can recreate the durable subscriber 
	 * with the same name and ClientID. If the client wishes to unsubscribe
	 * from the Topic, but still wants to receive messages on the same Topic
	 * with that client, he can call 
	 * <code>createDurableSubscriber(Topic topic, String name)</code>.
	 *
	 * @param	topic	the parent topic for subscriber
	 * @param	name	name string for the subscriber
	 * @param	messageSelector	the message selector expressed in a string.
	 *								Messages with properties matching the
	 *								message selector expression will be delivered
	 *								to this subscriber.
	 * @param	noLocal	if set, messages published on the same connection
     *                  are not delivered to this subscriber
	 *
	 * @exception InvalidDestinationException
	 *							if the topic is invalid or has been invalidated
	 * @exception JMSException	reasons include:
	 *	<UL>
	 *	<LI>internal error</LI>
	 *	<LI>invalid durable name specified</LI>
	 *	<LI>client has not been set for the Connection</LI>
	 *	<LI>this durable subscriber has a pending transacted message to be produced</LI>
	 *	<LI>another durable subscriber with the same name but different parameters
	 *	currently exists on the server</LI>
	 *  </UL>
	 */

	public TopicSubscriber createDurableSubscriber(
		Topic topic, String name, String messageSelector, boolean noLocal)
		throws JMSException
	{
		// Delegates entirely to the parent; the cast relies on the parent creating a
		// TopicSubscriber for a topic session.
		return (TopicSubscriber)super.createDurableSubscriber(topic, name,
			messageSelector, noLocal);
	}

	/**
	 * Creates a publisher for the specified topic.
	 * 
	 * <P>A client uses a <code>TopicPublisher</code> to send messages to a 
	 * topic. All the rules about the lifetime and state of the 
	 * <code>TopicPublisher</code> follows that of the <code>Session</code>.
	 * 
	 * @param	topic 	the topic to send messages to
	 *
	 * @exception InvalidDestinationException
	 *							if the topic is invalid or has been invalidated
	 * @exception JMSException	on internal error
	 *
	 */

	public TopicPublisher createPublisher(Topic topic)
		throws JMSException
	{
		// Unlike the subscriber methods, a null topic is allowed here and yields an anonymous
		// publisher that must be given a topic on each publish call.
		if ((topic != null) && !(topic instanceof TibjmsTopic))
			throw new InvalidDestinationException("Invalid topic");
		// A null topic casts to null without error, which is how the anonymous case reaches the
		// producer factory.
		return (TopicPublisher)_createProducer((TibjmsTopic)topic);
	}


	/**
	 * Removes an existing durable subscription on the Tibco server.
	 * Deletes the subscription created by this Session with the specified
	 * subscriber name. 
	 * 
	 * <p>This is used to disconnect
	 * from and remove the durable subscription on the server so that the
	 * server will no longer accumulate messages sent to corresponding
	 * topic.
	 * 
	 * <p>The session may have at most one subscriber registered on 
     * the server with the given name. It is erroneous for a session 
     * to attempt to unsubscribe
     * a durable subscriber that is being used by another live
     * Session. The session will fail with the JMSException on 
	 * the call to the <code>unsubscribe</code> method. 
     * See {@link #createDurableSubscriber(Topic, String, String, boolean)
     * createDurableSubscriber} method in the Session interface.
	 * 
	 * <p>
	 * If the Connection of the session has a ClientID set the call
	 * immediately causes this durable subscriber on the server to
	 * be unsubscribed.
	 *
	 * @param name the name used to identify this subscription
	 *
	 * @exception InvalidDestinationException
	 *						if the name is invalid or null;
	 * @exception JMSException	reasons include:
	 *	<UL>
	 *	<LI>client has not been set for the Connection</LI>
	 *	<LI>internal error</LI>
	 *	<LI>no labelled durable subscriber exists on the server</LI>
	 *	<LI>this is a pending message to be produced in a transacted session</LI>
	 * </UL>
	 */
	
	public void unsubscribe(String name)
		throws JMSException
	{
		// Client ID and name checks and the server request are all handled by the parent session.
		super.unsubscribe(name);
	}
}
