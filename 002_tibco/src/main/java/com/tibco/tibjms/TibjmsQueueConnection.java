/*
 * Specializes the general connection for point-to-point use. The constructor hands every setting
 * to the base connection. Each factory method delegates to a base-class helper and then, when a
 * trace target is set, writes one trace line.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

/**
 * The Java (Internal)  Implementation of Tibco JMS QueueConnection interface.
 *
 * @see javax.jms.QueueConnection
 *
 */

class TibjmsQueueConnection extends TibjmsConnection  implements QueueConnection, TibjmsxConst {
    TibjmsQueueConnection (TibjmsxCFImpl factory, String url, String userName, String password, String clientId, Map properties)  throws  JMSException {
        super (factory, url, userName, password, clientId, properties);
    }

    /**
     * @ see java doc for QueueConnection
     *
     */
    public QueueSession createQueueSession (boolean transacted, int acknowledgeMode) throws JMSException {
        // The base _createSession is called with 1 as its first argument and the result is cast to
        // the queue session type. A null result becomes a JMSException instead of a null return.
        TibjmsQueueSession session =  (TibjmsQueueSession) _createSession (1, transacted, acknowledgeMode);
        if (session==null) throw new JMSException ("Failed to create queue session");
        // Tracing is skipped while _traceTarget is 0. The line records the session id, connection
        // id, transacted flag and acknowledge mode.
        if (_traceTarget != 0) TibjmsxTrace.write (_traceTarget, "createQueueSession qsess="+Long.toString (session._sessid)+" qconn="+Long.toString (_connid)+" tran="+new Boolean (transacted).toString ()+" ackmode="+ Integer.toString (acknowledgeMode));
        return session;
    }


    /**
     * @see javaldoc for QueueConnection 
     *
     */
    public ConnectionConsumer createConnectionConsumer (Queue queue,   String messageSelector, ServerSessionPool sessionPool, int maxMessages)   throws JMSException {
        ConnectionConsumer consumer = _createConnectionConsumer (queue, null, messageSelector, sessionPool, maxMessages);
        // The second argument to _createConnectionConsumer is null in this queue form. A null
        // selector is written to the trace as the text "null".
        if (_traceTarget != 0) TibjmsxTrace.write (_traceTarget, "createConnectionConsumer qconn="+Long.toString (_connid)+" queue="+queue.toString ()+" msgsel="+(messageSelector != null ? messageSelector : "null")+" maxmsg="+Integer.toString (maxMessages));
        return consumer;
    }
}
