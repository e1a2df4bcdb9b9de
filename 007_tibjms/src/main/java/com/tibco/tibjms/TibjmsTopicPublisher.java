/*
 * Maps the JMS TopicPublisher calls onto the inherited _publish. Each overload passes either null
 * or the caller's topic as the destination. The final flag is true exactly in the overloads where
 * the caller supplies delivery mode, priority and expiry. It is false where the producer's stored
 * _deliveryMode, _priority and _ttl are passed instead.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

class TibjmsTopicPublisher extends TibjmsMessageProducer implements TopicPublisher
{
    TibjmsTopicPublisher(TibjmsxSessionImp s, long prodId, TibjmsTopic dest) throws JMSException
    {
        super(s, prodId, dest);
    }

    public Topic getTopic() throws JMSException
    {
        // A closed producer is refused before the stored _destination is cast to Topic.
        if (_isClosed())
            throw new javax.jms.IllegalStateException("Producer is closed");
        
        return (Topic)_destination;
    }

    public void publish(Message message) throws JMSException
    {
        _publish(null, message, _deliveryMode, _priority, _ttl, false);
    }

    public void publish(Message message, int deliveryMode, int priority, long exp) throws JMSException
    {
        _publish(null, message, deliveryMode, priority, exp, true);
    }

    public void publish(Topic dest, Message message) throws JMSException
    {
        _publish(dest, message, _deliveryMode, _priority, _ttl, false);
    }
    
    public void publish(Topic dest, Message message, int deliveryMode, int priority, long exp) throws JMSException
    {
        _publish(dest, message, deliveryMode, priority, exp, true);
    }
}
