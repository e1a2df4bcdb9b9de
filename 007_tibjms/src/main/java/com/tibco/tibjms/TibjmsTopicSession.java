/*
 * Gives a session the topic-specific JMS API. Subscribers and publishers are built through the
 * inherited _createConsumer and _createProducer. Topic creation, durable subscriptions and
 * unsubscribe go straight to TibjmsxSessionImp. The only local logic is the argument check on
 * topics: subscribers need a non-null TibjmsTopic, while a publisher also accepts null.
 */
package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

class TibjmsTopicSession extends TibjmsxSessionImp implements TopicSession
{
    TibjmsTopicSession(TibjmsConnection conn, long sessionID, 
                       int ackmode, boolean xa, boolean noAck, boolean xapload)
    {
        super(conn, sessionID, ackmode, xa, noAck, xapload);
    }
    
    public Topic createTopic(String tname) throws JMSException
    {
        return super.createTopic(tname);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException
    {
        // Rejects null and any Topic of another implementation; the cast to TibjmsTopic below
        // relies on this check. This overload passes a null selector and noLocal false.
        if (topic == null || !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");

        return (TopicSubscriber)_createConsumer((TibjmsTopic)topic, null, null, false, "TopicSubscriber");
    }

    public TopicSubscriber createSubscriber(Topic topic, String selectStr, boolean noLocal) throws JMSException
    {
        if (topic == null || !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");

        // Same check as the plain overload; the caller's selector and noLocal are passed through
        // unchanged, and the second argument stays null in both overloads.
        return (TopicSubscriber)_createConsumer((TibjmsTopic)topic, null, selectStr, noLocal, "TopicSubscriber");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String dsName) throws JMSException
    {
        return super.createDurableSubscriber(topic, dsName);
    }
    
    public TopicSubscriber createDurableSubscriber(Topic topic, String dsName, String selectStr, boolean noLocal) throws JMSException
    {
        return super.createDurableSubscriber(topic, dsName, selectStr, noLocal);
    }
    
    public TopicPublisher createPublisher(Topic topic) throws JMSException
    {
        // Unlike the subscriber methods, a null topic passes this check and reaches
        // _createProducer as null; only a non-null foreign Topic is refused.
        if (topic != null && !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");

        return (TopicPublisher)_createProducer((TibjmsTopic)topic);
    }

    public void unsubscribe(String dsName) throws JMSException
    {
        super.unsubscribe(dsName);
    }
}
