/*
 * Specializes the connection for the queue-only JMS interface. The constructor passes every
 * setting to the general connection. createQueueSession asks the shared session builder for a
 * session and casts it. createConnectionConsumer forwards to the general consumer builder with the
 * remaining arguments fixed.
 */
package com.tibco.tibjms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

import java.util.Map;

/**
 * TIB/Jms queue connection implementation
 *
 *
 */

class TibjmsQueueConnection
    extends TibjmsConnection
    implements QueueConnection, TibjmsxConst
{
    TibjmsQueueConnection(TibjmsxCFImpl cfp,
                          String url,
                          String user,
                          String pass,
                          String clientid,
                          Map    params)
        throws JMSException
    {
        super(cfp, url, user,pass, clientid, params);
    }

    public
        QueueSession        createQueueSession(boolean transacted,
                                               int acknowledgeMode)
        throws JMSException
        {
            // The kind argument is passed through as given, and the result is cast to
            // TibjmsQueueSession; a null result is turned into a JMSException.
            TibjmsQueueSession s =
                (TibjmsQueueSession)_createSession(1, 
                                                   transacted, 
                                                   acknowledgeMode);
            if (s == null)
                throw new JMSException("Failed to create queue session");
            return s;
        }
    public
        ConnectionConsumer
        createConnectionConsumer(Queue queue,
                                 String messageSelector,
                                 ServerSessionPool sessionPool,
                                 int maxMessages)
        throws JMSException
        {
            // Forwards the queue, selector, pool and batch size; the null and the two false
            // arguments are the same for every queue connection consumer.
            return _createConnectionConsumer(queue, 
                                             null, 
                                             false, 
                                             false,
                                             messageSelector,
                                             sessionPool,
                                             maxMessages);
        }

}
