/*
 * Publishes messages for a topic producer: each publish overload forwards to the inherited
 * _publish with either the producer's stored delivery mode, priority and time-to-live or the
 * values given, then writes a trace line when the connection's trace target is non-zero. The
 * overloads that take no topic pass null as the topic argument. The trace runs after _publish
 * returns, so it records the message ID as it stands once publishing has finished.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Implementation of the javax.jms.TopicPublisher interface.
 * This class provides client facility to publish messages 
 * to the specified topic and to specify priorities and 
 * delivery parameters of these messages.
 */
class TibjmsTopicPublisher extends TibjmsMessageProducer implements TopicPublisher
{
    TibjmsTopicPublisher(TibjmsSession sess, long prodid, TibjmsTopic topic) throws JMSException
    {
        super(sess, prodid, topic);
    }

    public Topic getTopic() throws JMSException
    {
        // A closed producer raises IllegalStateException instead of returning its destination.
        if (_isClosed())
            throw new javax.jms.IllegalStateException("Producer is closed");
        // The stored destination is cast to Topic; the constructor only accepts a TibjmsTopic.
        return (Topic)_destination;
    }

    public void publish(Message message) throws JMSException
    {
        // Uses the producer's current defaults, so changes to them affect every later call to this
        // overload.
        _publish(null, message, _deliveryMode, _priority, _ttl);

        if (_session._connection._traceTarget != 0)
        {
            // A missing message ID is printed as "null"; the session ID ties the line to its
            // session.
            TibjmsxTrace.write(_session._connection._traceTarget, "publish tpub=" + Long.toString(_prodid) +
                    " msgid=" + (((TibjmsMessage)message)._JMSMessageID != null ? ((TibjmsMessage)message)._JMSMessageID : "null") +         
                    " sess=" + Long.toString(_session._sessid));
        }
    }

    public void publish(Message message, int deliveryMode, int priority, long ttl) throws JMSException
    {
        // The given delivery mode, priority and time-to-live apply to this message only; the
        // stored defaults are left as they are.
        _publish(null, message, deliveryMode, priority, ttl);

        if (_session._connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_session._connection._traceTarget, "publish tpub=" + Long.toString(_prodid) +
                    " msgid=" + (((TibjmsMessage)message)._JMSMessageID != null ? ((TibjmsMessage)message)._JMSMessageID : "null") +         
                    " dlvmode=" + Integer.toString(deliveryMode) +
                    " pri=" + Integer.toString(priority) +
                    " ttl=" + Long.toString(ttl) + 
                    " sess=" + Long.toString(_session._sessid));
        }
    }
    
    public void publish(Topic topic, Message message) throws JMSException
    {
        // The explicit topic is passed through to _publish together with the stored defaults.
        _publish(topic, message, _deliveryMode, _priority, _ttl);

        if (_session._connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_session._connection._traceTarget, "publish tpub=" + Long.toString(_prodid) +
                    " topic=" + topic.toString() + 
                    " msgid=" + (((TibjmsMessage)message)._JMSMessageID != null ? ((TibjmsMessage)message)._JMSMessageID : "null") +         
                    " sess=" + Long.toString(_session._sessid));
        }
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long ttl) throws JMSException
    {
        // Explicit topic and explicit delivery parameters, all used for this message only.
        _publish(topic, message, deliveryMode, priority, ttl);

        if (_session._connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_session._connection._traceTarget, "publish tpub=" + Long.toString(_prodid) +
                    " topic=" + topic.toString() + 
                    " msgid=" + (((TibjmsMessage)message)._JMSMessageID != null ? ((TibjmsMessage)message)._JMSMessageID : "null") +         
                    " dlvmode=" + Integer.toString(deliveryMode) +
                    " pri=" + Integer.toString(priority) +
                    " ttl=" + Long.toString(ttl) + 
                    " sess=" + Long.toString(_session._sessid));
        }
    }
}
