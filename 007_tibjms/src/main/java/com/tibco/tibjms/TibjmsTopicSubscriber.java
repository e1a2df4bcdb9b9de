/*
 * Exposes the topic view of a message consumer. The constructor hands every setting to
 * TibjmsMessageConsumer, and the two getters read back its destination and its _noLocal flag.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

class TibjmsTopicSubscriber extends TibjmsMessageConsumer implements TopicSubscriber, TibjmsxConst
{
    TibjmsTopicSubscriber(TibjmsxSessionImp s, 
	                    TibjmsTopic dest, 
									    String _msel, 
									    String subname, 
									    boolean noLocal)
    {
        super(s, dest, _msel, subname, noLocal);
    }
    
    public Topic getTopic() throws JMSException
    {
		Destination dest = _getDest();
	
		// A missing or non-Topic destination gives a plain JMSException. No closed check is made
		// here, while getNoLocal makes one.
		if (dest == null || !(dest instanceof Topic))
			throw new JMSException("Invalid destination");
	
		return (Topic)dest;
	}

    public boolean getNoLocal() throws JMSException
    {
        if (_isClosed())
            throw new javax.jms.IllegalStateException("Consumer is closed");
        
        return _noLocal;
    }
}
