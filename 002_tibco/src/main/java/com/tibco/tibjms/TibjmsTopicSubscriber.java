/*
 * Acts as a JMS topic consumer on top of TibjmsMessageConsumer, with the constructor passing
 * session, topic, durable name, selector and noLocal flag to it. Its getters read the stored
 * destination and noLocal flag through the base class.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

class TibjmsTopicSubscriber
    extends TibjmsMessageConsumer
    implements TopicSubscriber, TibjmsxConst
{
    TibjmsTopicSubscriber(TibjmsSession session,
                          TibjmsTopic dest,
                          String dura_name,
                          String msg_selector,
                          boolean noLocal)
    {
        super(session, dest, dura_name, msg_selector, noLocal);
    }

    public Topic getTopic()
	throws JMSException
    {
	Destination dest=null;

	dest=_getDest();
	// A missing destination or one that is not a Topic is reported as a JMSException rather than a
	// failed cast.
	if ((dest == null) || (dest instanceof Topic == false))
	    throw new javax.jms.JMSException("Invalid destination");

	return (Topic)dest;
    }

    public boolean getNoLocal()
	throws JMSException
    {
	// Checks closed state first, so a closed consumer throws IllegalStateException instead of
	// returning the flag.
	if (_isClosed())
            throw new javax.jms.IllegalStateException("Consumer is closed");

	return _noLocal;
    }
}
