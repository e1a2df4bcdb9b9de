/*
 * Gives XA connections a queue-specific face. The constructor passes every argument unchanged to
 * TibjmsXAConnection, and each session or consumer method forwards to an inherited _createSession
 * or createConnectionConsumer. createXAQueueSession uses the four-argument _createSession and
 * casts the result to TibjmsXAQueueSession. createQueueSession uses the three-argument form with
 * the caller's transacted flag and acknowledge mode, so one connection can hand out both XA and
 * plain queue sessions. Both session methods pass the same first argument, 1.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

/**
 * Implements the XAQueueConnection interface.
 * <p>
 * An XAQueueConnection permits applications to create XA-aware QueueSessions.
 */

public class TibjmsXAQueueConnection extends TibjmsXAConnection implements XAQueueConnection {
    
    /**
     * Package-private, so only code in com.tibco.tibjms can construct it; a JMSException from the
     * superclass constructor propagates unchanged.
     */
    TibjmsXAQueueConnection(TibjmsxCFImpl factory_impl,
                            String serverUrl,
                            String userName,
                            String password,
                            String clientId,
                            Map clientSocketParams) throws JMSException {

        super(factory_impl, serverUrl, userName, password, clientId, clientSocketParams);
    }

    /**
     * Create an XA Queue session.
     */
    @Override
    public XAQueueSession createXAQueueSession()
                                               throws JMSException {

        // Casting null does not throw, so a null result still reaches the check below; a session
        // of any other class fails here with ClassCastException instead.
        TibjmsXAQueueSession s = (TibjmsXAQueueSession) _createSession(
                                                                       1,
                                                                       true,
                                                                       0,
                                                                       true);

        if (s == null) {
            throw new JMSException("Failed to create XA Queue session");
        }

        return s;
    }


    /**
     * Create a Queue session.
     */
    @Override
    public QueueSession createQueueSession(boolean transacted,
                                           int acknowledgeMode)
                                               throws JMSException {

        // The caller's transacted flag and acknowledge mode pass through as given, unlike the XA
        // path, which fixes them.
        return (QueueSession) super._createSession(1,
                                                   transacted,
                                                   acknowledgeMode);
    }

    /**
     * Create a Connection Consumer.
     */
    @Override
    public ConnectionConsumer createConnectionConsumer(Queue destination,
                                                       String messageSelector,
                                                       ServerSessionPool
                                                       psource,
                                                       int maxMessages)
                                                           throws JMSException {

        // The destination parameter is narrowed to Queue; selector, pool and message limit go to
        // the inherited method unchanged.
        return super.createConnectionConsumer(destination,
                                              messageSelector,
                                              psource,
                                              maxMessages);

    }

}
