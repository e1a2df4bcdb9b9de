package com.tibco.tibems.ufo;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

/**
 * Unified Failover connection made by a TibjmsUFOQueueConnectionFactory; its sessions are queue
 * sessions.
 */
class TibjmsUFOQueueConnection extends TibjmsUFOConnection implements QueueConnection {

    /**
     * The wrapped connection and the credentials are handed to the base class.
     */
    TibjmsUFOQueueConnection(TibjmsUFOxCF factory, Connection connection,
                             String userName, String password) {
	super(factory, connection, userName, password);
    }

    // session type 1 creates a queue session
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
	throws JMSException {
	return (QueueSession)_createSession(1, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue,
                String messageSelector, ServerSessionPool sessionPool,
                int maxMessages) throws JMSException {
	// Always throws, because connection consumers cannot be created through this failover wrapper.
	throw new JMSException("createConnectionConsumer is not supported");
    }
}
