package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

//--------------------------------------------------------------------
//TibjmsTopicConnection

// This class implements the JMS interface javax.jms.TopicConnection
/**  
 * Interface <CODE>javax.jms.TopicConnection</CODE> implementation class.
 */
public class TibjmsTopicConnection extends TibjmsConnection implements TopicConnection, TibjmsxConst
{
  //---------------------------------------------------------------------
  // Constructor

  TibjmsTopicConnection (TibjmsxCFImpl cf, 
			 String username, 
			 String password, 
			 String cid,
			 String url,
			 Map props) throws JMSException
  {
    // All connection setup is done by the base class; this subclass only adds the topic-specific
    // factory methods.
    super (cf, username, password, cid, url, props);
  }

  //---------------------------------------------------------------------
  // Javax.jms.TopicConnection methods

  /**
   * Creates a topic session. See {@link javax.jms.Connection#createSession 
   * Connection.createSession} for details.
   *<P>
   * @param         transacted Whether the session is transacted.
   * @param         acknowledgeMode Acknowledgement mode of the session.
   *<P>
   * @return  A TopicSession object.
   *
   * @exception     JMSException exception is thrown.
   *
   */
  public javax.jms.TopicSession 
  createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    // Alocate TopicSession
    TibjmsTopicSession session = (TibjmsTopicSession) 
      _createSession(2, transacted, acknowledgeMode);
    
    // check if session created
    if(session == null)
      throw new JMSException("Failed to create topic session");

    // The null check above turns a silent failure of the generic session factory into a
    // JMSException, so callers never receive null.
    return session;
  }

  /**
   * For use by application servers. An application server uses 
   * this interface to create a <CODE>ConnectionConsumer</CODE> object 
   * for a topic.
   *<p>
   *
   * @param         topic The topic for the session.
   * @param         messageSelector Selector filter string.
   * @param         sessionPool Session pool for the session.
   * @param         maxMessages Maximal number of messages.
   *
   * @return   A ConnectionConsumer
   *
   * @exception     JMSException exception is thrown.
   *
   * @see    javax.jms.ServerSession
   * @see    javax.jms.ConnectionConsumer
   *
   */
  
  public javax.jms.ConnectionConsumer
    createConnectionConsumer(javax.jms.Topic topic, 
			     String messageSelector, 
			     javax.jms.ServerSessionPool sessionPool, 
			     int maxMessages) throws JMSException
  {
    // Plain connection consumer: no subscription name and the first flag is false, which is what
    // separates it from the durable variant below.
    return _createConnectionConsumer(topic, 
				     null,
				     false,
				     false,
				     messageSelector, 
				     sessionPool, 
				     maxMessages);
  }


  /**
   * For use by application servers. An application server uses 
   * this interface to create a <CODE>ConnectionConsumer</CODE> object 
   * for a topic with durable subscribers.
   *<p>
   *
   * @param         topic The topic for the session.
   * @param         subscriptionName Subscription name for this consumer.
   * @param         messageSelector Selector filter string.
   * @param         sessionPool Session pool for the session.
   * @param         maxMessages Maximal number of messages.
   *
   * @return   A ConnectionConsumer
   *
   * @exception     JMSException exception is thrown.
   *
   * @see    javax.jms.ServerSession
   * @see    javax.jms.ConnectionConsumer
   *
   */

  public javax.jms.ConnectionConsumer
    createDurableConnectionConsumer(javax.jms.Topic topic, 
				    String subscriptionName,
				    String messageSelector, 
				    javax.jms.ServerSessionPool sessionPool, 
				    int maxMessages) throws JMSException
  {
    // Durable variant: passes the subscription name and sets the first flag to true; everything
    // else is forwarded the same way as the non-durable consumer.
    return _createConnectionConsumer(topic,
				     subscriptionName,
				     true,
				     false,
				     messageSelector, 
				     sessionPool, 
				     maxMessages);
  }
}
