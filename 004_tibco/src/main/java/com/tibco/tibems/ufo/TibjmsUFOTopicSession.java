/*
 * Adds topic creation methods to the failover session wrapper. Subscribers come from the inherited
 * _createConsumer with consumer type 2, and publishers come from _createProducer. Each result is
 * cast to the topic interface.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Unified Failover wrapper of a topic session.
 */
class TibjmsUFOTopicSession extends TibjmsUFOSession implements TopicSession
{
    TibjmsUFOTopicSession(TibjmsUFOConnection aUFOConnection,
                          Session realJMSSession,
                          boolean transacted,
                          int acknowledgeMode)
    {
	super(aUFOConnection, realJMSSession, transacted, acknowledgeMode);
    }

    // consumer type 2 creates a topic subscriber
    public TopicSubscriber createSubscriber(Topic topic)
	throws JMSException
    {
	// A null selector and noLocal false make this the same as createSubscriber(topic, null,
	// false).
	return (TopicSubscriber)_createConsumer(2, topic, null, false);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
	throws JMSException
    {
	// The selector and noLocal flag are passed to _createConsumer unchanged.
	return (TopicSubscriber)_createConsumer(2, topic, messageSelector, noLocal);
    }

    /**
     * In a topic session _createProducer always returns a TibjmsUFOTopicPublisher.
     */
    public TopicPublisher createPublisher(Topic topic)
	throws JMSException
    {
	return (TopicPublisher)_createProducer(topic);
    }
}
