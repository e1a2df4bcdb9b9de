/*
 * A topic subscriber that keeps all state in the UFO consumer base class and answers getTopic and
 * getNoLocal through the inherited _invoke.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

class TibjmsUFOTopicSubscriber extends TibjmsUFOMessageConsumer implements
		TopicSubscriber {
	TibjmsUFOTopicSubscriber(TibjmsUFOConnection connection,
			TibjmsUFOSession session, MessageConsumer consumer,
			TibjmsUFODestination destination, String messageSelector,
			boolean noLocal) {
		super(connection, session, consumer, destination, messageSelector,
				noLocal);
	}

	/* ================ TopicSubscriber ======================= */
	public Topic getTopic() throws JMSException {
		return (Topic) _invoke(6);
	}

	public boolean getNoLocal() throws JMSException {
		// The result is unboxed, so a null from _invoke would throw NullPointerException.
		return ((Boolean) _invoke(7)).booleanValue();
	}
}
