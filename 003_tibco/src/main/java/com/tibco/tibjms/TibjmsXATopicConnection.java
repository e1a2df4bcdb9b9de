/*
 * Mirrors the queue variant for topics: the constructor forwards every argument to
 * TibjmsXAConnection, and the session methods call the inherited _createSession with first
 * argument 2. createXATopicSession uses the four-argument form and casts to TibjmsXATopicSession.
 * createTopicSession uses the three-argument form with the caller's settings, so one connection
 * serves both XA and plain topic sessions.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * Implements the XATopicConnection interface.
 * <p>
 * An XATopicConnection permits applications to create XA-aware TopicSessions.
 */

public class TibjmsXATopicConnection extends TibjmsXAConnection implements XATopicConnection {
    
    /**
     * Package-private, so only code in com.tibco.tibjms can construct it; a superclass
     * JMSException propagates unchanged.
     */
    TibjmsXATopicConnection(TibjmsxCFImpl factory_impl,
                            String serverUrl,
                            String userName,
                            String password,
                            String clientId,
                            Map clientSocketParams) throws JMSException {

        super(factory_impl, serverUrl, userName, password, clientId, clientSocketParams);
    }

    /**
     * Create an XA Topic session.
     */
    @Override
    public XATopicSession createXATopicSession()
                                               throws JMSException {
        // A null result survives the cast and is rejected below; a session of another class fails
        // here with ClassCastException.
        TibjmsXATopicSession s = (TibjmsXATopicSession) _createSession(
                                                                       2,
                                                                       true,
                                                                       0,
                                                                       true);

        if (s == null) {
            throw new JMSException("Failed to create XA Topic session");
        }

        return s;
    }


    /**
     * Create a Topic session.
     */
    @Override
    public TopicSession createTopicSession(boolean transacted,
                                           int acknowledgeMode)
                                               throws JMSException {
        // The transacted flag and acknowledge mode come from the caller, unlike the fixed values
        // in the XA path.
        return (TopicSession) super._createSession(2,
                                                   transacted,
                                                   acknowledgeMode);
    }

    /**
     * Create a Connection Consumer.
     */
    @Override
    public ConnectionConsumer createConnectionConsumer(
        Topic destination,
        String messageSelector,
        ServerSessionPool
        psource,
        int maxMessages)
            throws JMSException {
        // Only the destination type is narrowed to Topic; the other arguments pass through
        // unchanged.
        return super.createConnectionConsumer(destination,
                                              messageSelector,
                                              psource,
                                              maxMessages);
    }

}
