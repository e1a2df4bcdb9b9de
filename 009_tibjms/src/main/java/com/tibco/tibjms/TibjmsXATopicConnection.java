/*
 * Provides XA topic sessions on top of the XA connection base class. createXATopicSession calls
 * the four-argument _createSession with transacted true, then casts the result and throws if
 * nothing was returned. createTopicSession passes the caller's transacted flag and acknowledge
 * mode to the three-argument form, with the same first argument 2, and returns a plain topic
 * session. createConnectionConsumer only forwards to the base class, narrowed to the Topic type
 * that XATopicConnection declares.
 */
package com.tibco.tibjms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

import java.util.Map;

/**
 * XATopicConnection object for TIBCO Enterprise Message Service
 */
public class TibjmsXATopicConnection extends TibjmsXAConnection implements XATopicConnection
{

    TibjmsXATopicConnection(TibjmsxCFImpl factory,
                            String userName, 
                            String userPassword, 
                            String clientID, 
                            String providerURL,
                            Map extraProperties) 
        throws JMSException
    {
        super(factory, userName, userPassword, clientID, providerURL, extraProperties);
    }

    public XATopicSession 
    createXATopicSession()
        throws JMSException
    {
        // The cast assumes the base class returns a TibjmsXATopicSession for this set of
        // arguments. Any other session type would throw ClassCastException here.
        TibjmsXATopicSession session = (TibjmsXATopicSession) _createSession(2,
                                                                             true, 
                                                                             0,
                                                                             true);
        // A null result is turned into a JMSException instead of being returned to the caller.
        if (session == null) {
            throw new JMSException("Failed to create XA Topic session");
        }
        return session;
    }

    public TopicSession 
    createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        return (TopicSession) super._createSession(2, transacted, acknowledgeMode);
    }

    public ConnectionConsumer
    createConnectionConsumer(Topic topic,
                             String messageSelector,
                             ServerSessionPool sessionPool,
                             int maxMessages)
        throws JMSException
    {
        return super.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    }
}
