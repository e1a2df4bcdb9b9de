/*
 * Adds topic-specific calls on top of the generic session. Each call hands the work to an
 * inherited consumer, producer or durable-subscription routine. Then, only when the connection's
 * _traceTarget is non-zero, it writes one trace line with the session id and the new object's id.
 * Non-durable subscribers and publishers are checked here for being TibjmsTopic instances. Durable
 * subscription and unsubscribe leave all checks to the superclass.
 */
package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

class TibjmsTopicSession extends TibjmsSession implements TopicSession
{
    /**
     * Passes every setting unchanged to TibjmsSession; this class keeps no state of its own.
     */
    TibjmsTopicSession(
	TibjmsConnection connection,
	long sessid, 
	int  acknowledgeMode,
	boolean transacted,
	boolean xa,
	boolean noack )
    {
	    super(connection, sessid, acknowledgeMode, transacted, xa, noack);
    }
    
    public Topic 
    createTopic( String topicName )
	throws JMSException
    {
	Topic topic = super.createTopic(topicName);

	// The trace is built only after the topic exists, so a failing super.createTopic writes
	// nothing.
	if (_connection._traceTarget != 0)
	    TibjmsxTrace.write (_connection._traceTarget,
		 "createTopic topic=" + topic.toString() + " tsess=" +
		 Long.toString(_sessid));

	return topic;
    }

    public TopicSubscriber 
    createSubscriber( Topic topic )
	throws JMSException
    {
	TopicSubscriber tsub;

	// A null topic, or a Topic not from this provider, is rejected before any consumer is built,
	// because _createConsumer takes a TibjmsTopic.
	if (topic == null || !(topic instanceof TibjmsTopic))
	{
	    throw new InvalidDestinationException("Invalid topic");	
	}   

	// Passes null for the second and third arguments and false for the last, so this form has no
	// selector and noLocal off.
	tsub = (TopicSubscriber) _createConsumer(
				(TibjmsTopic) topic, 
				null,
				null,
				false);

	if (_connection._traceTarget != 0)
	    TibjmsxTrace.write (_connection._traceTarget,
		 "createSubscriber tsub=" + 
		 Long.toString(((TibjmsMessageConsumer) tsub)._consid) + 
		 " tsess=" + Long.toString(_sessid) + " topic=" + topic.toString());

	return tsub;
    }

    public TopicSubscriber 
    createSubscriber(
	Topic topic, 
	String messageSelector, 
	boolean noLocal)
	throws JMSException
    {
	TopicSubscriber tsub;

	if (topic == null || !(topic instanceof TibjmsTopic))
	{
	    throw new InvalidDestinationException("Invalid topic");	
	}   

	tsub = (TopicSubscriber) _createConsumer(
				(TibjmsTopic) topic, 
				null, 
				messageSelector,
				noLocal);

	if (_connection._traceTarget != 0)
	    TibjmsxTrace.write (_connection._traceTarget,
		 "createSubscriber tsub=" + 
		 Long.toString(((TibjmsMessageConsumer) tsub)._consid) + 
		 " tsess=" + Long.toString(_sessid) + " topic=" + topic.toString() +
		 " msgsel=" + (messageSelector != null ? 
			    messageSelector : "null") + 
		 " noloc=" + new Boolean(noLocal).toString());

	return tsub;
    }

    public TopicSubscriber 
    createDurableSubscriber( Topic topic, String name )
	throws JMSException
    {
	// Checks on topic and name are left to the superclass; the trace runs only once a subscriber
	// has been returned.
	TopicSubscriber tsub = super.createDurableSubscriber(topic, name);

	if (_connection._traceTarget != 0)
	    TibjmsxTrace.write (_connection._traceTarget,
		 "createDurableSubscriber tsub=" + 
		 Long.toString(((TibjmsMessageConsumer) tsub)._consid) + 
		 " sess=" + Long.toString(_sessid) + " topic=" + topic.toString() +
		 " subname=" + name);

	return tsub;
    }

    public TopicSubscriber 
    createDurableSubscriber( 
	Topic topic, 
	String name, 
	String messageSelector, 
	boolean noLocal)
	throws JMSException
    {
        TopicSubscriber tsub = super.createDurableSubscriber(
				    topic, 
				    name, 
				    messageSelector, 
				    noLocal);

	if (_connection._traceTarget != 0)
	    TibjmsxTrace.write (_connection._traceTarget,
		 "createDurableSubscriber tsub=" + 
		 Long.toString(((TibjmsMessageConsumer) tsub)._consid) + 
		 " tsess=" + Long.toString(_sessid) + " topic=" + topic.toString() +
		 " subname=" + name + 
		 " msgsel=" + (messageSelector != null ? 
			    messageSelector : "null") + 
		 " noloc=" + new Boolean(noLocal).toString());

	return tsub;
    }

    public TopicPublisher 
    createPublisher( Topic topic )
	throws JMSException
    {
	TopicPublisher tpub;

	// Unlike the subscriber methods, a null topic is let through and gives a publisher with no
	// fixed topic; only a non-null foreign Topic is rejected.
	if (topic != null &&
	    !(topic instanceof TibjmsTopic))
	{
	    throw new InvalidDestinationException("Invalid topic");	
	}   

	tpub = (TopicPublisher) _createProducer((TibjmsTopic) topic);
 
	if (_connection._traceTarget != 0)
	    TibjmsxTrace.write (_connection._traceTarget,
		 "createPublisher tpub=" + 
		 Long.toString(((TibjmsMessageProducer) tpub)._prodid) + 
		 " tsess=" + Long.toString(_sessid) + " topic=" +
		 (topic != null ? topic.toString() : "null"));

	return tpub;
    }

    public void
    unsubscribe( String name )
	throws JMSException
    {
	// Tracing comes before the call, so the attempt is logged even if super.unsubscribe throws.
	if (_connection._traceTarget != 0)
	    TibjmsxTrace.write (_connection._traceTarget,
		 "unsubscribe tsess=" + Long.toString(_sessid) + 
		 " subname=" + (name != null ? name : "null"));

        super.unsubscribe(name);
    }
}
