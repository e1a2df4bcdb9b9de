package com.tibco.tibems.ufo;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Unified Failover connection made by a TibjmsUFOTopicConnectionFactory; its sessions are topic
 * sessions.
 */
class TibjmsUFOTopicConnection extends TibjmsUFOConnection implements TopicConnection {

    /**
     * The wrapped connection and the credentials are handed to the base class.
     */
    TibjmsUFOTopicConnection(TibjmsUFOxCF factory, Connection connection,
                             String userName, String password) {
	super(factory, connection, userName, password);
    }

    // session type 2 creates a topic session
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
	throws JMSException {
	return (TopicSession)_createSession(2, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic,
                String messageSelector, ServerSessionPool sessionPool,
                int maxMessages) throws JMSException {
	// Always throws, because connection consumers cannot be created through this failover wrapper.
	throw new JMSException("createConnectionConsumer is not supported");
    }
}
