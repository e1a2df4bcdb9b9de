package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
   Interface javax.jms.TopicSubscriber implementation class
*/

class TibjmsTopicSubscriber 
  extends TibjmsMessageConsumer 
  implements TopicSubscriber, TibjmsxConst
{

  //---------------------------------------------------------------------
  // Constructor

  TibjmsTopicSubscriber(TibjmsxSessionImp session, 
			TibjmsTopic dest, 
			String subName,
			String selector, 
			boolean noLocal, 
			boolean local, 
			boolean durable)
  {
    super(session, dest, subName, selector, noLocal, local, durable);
  }
  
  //---------------------------------------------------------------------
  // JMS methods

  /**
   * Gets the <CODE>Topic</CODE> associated with this subscriber.
   *<P>
   *
   * @return    The topic associated with this subscriber.
   *
   * @exception     JMSException If the destination is not a topic.
   */
  public javax.jms.Topic getTopic() throws JMSException
  {
    // The stored destination may be any Destination type, so it is checked before casting.
    Destination dest = _getDest();
    if (dest != null && dest instanceof Topic){
      return (Topic) dest;
    }
    // Reached when the destination is null or is not a topic.
    throw new JMSException("Invalid destination");
  }

  /**
   * Gets the <CODE>NoLocal</CODE> attribute for this subscriber. See
   * {@link javax.jms.TopicSession#createSubscriber TopicSession.createSubscriber}
   * for details.
   *<P>
   *
   * @return    <CODE>true</CODE>if locally published messages are being inhibited,
   *            <CODE>false</CODE>otherwise.
   *
   * @exception     JMSException exception is thrown.
   */
  public boolean getNoLocal() throws JMSException
  {
    // Reading the flag on a closed subscriber is refused rather than returning the last value.
    if( _isClosed() )
      throw new javax.jms.IllegalStateException("Consumer is closed");
    return _noLocal;
  }
}
