package com.tibco.tibjms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import java.util.Map;

/**  
 * Implements methods for managing a connection to a JMS Topic Server.
*/

public class TibjmsTopicConnection
	extends TibjmsConnection
	implements TopicConnection, TibjmsxConst
{
	/**
	 * Constructor.
	 * @param ref Parent connection factory.
	 * @param url Server URL.
	 * @param user User name provided on constructor.
	 * @param pwd User password provided on constructor.
	 * @param clid Client ID provided on constructor.
	 * @param props Properties.
	 * @exception JMSException on failure to open connection
	 */
	TibjmsTopicConnection(TibjmsxCFImpl ref, String url, String user, String pwd,
		String clid, Map props) throws JMSException
	{
		// All connection setup happens in the parent; this subclass only adds topic-specific
		// session and consumer factories.
		super(ref, url, user, pwd, clid, props);
	}

	/**
	 * Creates a <code>Session</code>.
	 * <P>If <code>transacted</code> is true, this value is ignored.
	 * 
	 * @param transacted		the flag to indicate if this session will be
	 *							transacted 
	 * @param acknowledgeMode	if transacted is false, this flag will specify
	 *							the manner in which received messages are 
	 *							acknowledged
	 *
	 * @exception JMSException on failure to create session
	 */
	public TopicSession createTopicSession(boolean transacted,
		int acknowledgeMode)
		throws JMSException
	{
		/* session type 2: topic session */
		TibjmsTopicSession sess = (TibjmsTopicSession)_createSession(
			2, transacted, acknowledgeMode);
		// A null result is turned into an exception so callers never receive a null session; the
		// cast above assumes session type 2 always yields a TibjmsTopicSession.
		if (sess == null)
			throw new JMSException("Failed to create topic session");
		return sess;
	}


	/**
	 * Creates a ConnectionConsumer on this Connection.
	 * <p>A ConnectionConsumer is an object implemented by the provider to help
	 * a Connection consume messages asynchronosly.
	 * 
	 * @param topic			the topic for which to consume messages 
	 * @param messageSelector	only messages with properties matching the
	 *							based on the message selector expression will
	 *							be delivered.
	 * @param ssPool			the server session for which to consume messages
	 * @param maxMessages	maximum size for the pool
	 *
	 * @exception JMSException on internal error.
	 */
	
	public ConnectionConsumer createConnectionConsumer
		(Topic topic, String messageSelector, ServerSessionPool ssPool,
		 int maxMessages)
		throws JMSException
	{
		// Null subscription name and the first false flag mark this as a non-durable consumer; the
		// second false flag is passed unchanged in both consumer factories here.
		return _createConnectionConsumer(topic, null,
			false, false, messageSelector, ssPool, maxMessages);
	}

	/**
	 * Creates a ConnectionConsumer on this Connection for the specified 
	 * durable topic subscription.
	 * <p>A ConnectionConsumer is an object implemented by the provider to help
	 * a Connection consume messages asynchronosly.
	 * 
	 * @param topic			the topic for durable subscription 
	 * @param subName		the durable sunscription name
	 * @param messageSelector	only messages with properties matching the
	 *							based on the message selector expression will
	 *							be delivered.
	 * @param ssPool			the server session for which to consume messages
	 * @param maxMessages	maximum size for the pool
	 *
	 * @exception JMSException on internal error.
	 */
	
	public ConnectionConsumer createDurableConnectionConsumer
		(Topic topic, String subName, String messageSelector,
		 ServerSessionPool ssPool, int maxMessages)
		throws JMSException
	{
		// Same call as the non-durable case except for the subscription name and the true durable
		// flag, so both paths share one consumer setup.
		return _createConnectionConsumer(topic, subName,
			true, false, messageSelector, ssPool, maxMessages);
	}

}
