/*
 * Queue form of the XA connection: createXAQueueSession and createQueueSession both call
 * _createSession with 1 as the first argument, where createXASession passes 0. The
 * connection-consumer method only delegates.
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

public class TibjmsXAQueueConnection extends TibjmsXAConnection implements XAQueueConnection {

    TibjmsXAQueueConnection(TibjmsxCFImpl cf, String user, String pass,
                            String clientID,
                            String connectionType, Map overrideParams) throws JMSException
    {
        super(cf, user, pass, clientID, connectionType, overrideParams);
    }

    public XAQueueSession createXAQueueSession() throws JMSException
    {
        // Casts to TibjmsXAQueueSession, so the four-argument _createSession must return that type
        // for these arguments. A null result becomes a JMSException.
        TibjmsXAQueueSession xasession = (TibjmsXAQueueSession)_createSession(1,
                                                                              true, 
                                                                              0,
                                                                              true);
    
        if (xasession == null)
            throw new JMSException("Failed to create XA Queue session");
    
        return xasession;
    }
    
    public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException {
        // Uses the three-argument _createSession, passing the caller's transacted flag and ack
        // mode unchanged. Unlike the XA method, it makes no null check.
        return (QueueSession)super._createSession(1, transacted, ackMode);
    }
    
    public ConnectionConsumer createConnectionConsumer(Queue queue, String msgSelector, ServerSessionPool sspool, int threads) throws JMSException
    {
        return super.createConnectionConsumer(queue, msgSelector, sspool, threads);
    }
}
