/*
 * Queue-flavoured XA connection. createXAQueueSession always asks the inherited _createSession for
 * a transacted XA session. createQueueSession uses the ordinary three-argument form, and
 * createConnectionConsumer defers wholly to the superclass. Each writes a trace line when
 * _traceTarget is non-zero.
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

public class TibjmsXAQueueConnection extends TibjmsXAConnection
    implements XAQueueConnection 
{
    /**
     * Package-private constructor; all arguments go unchanged to TibjmsXAConnection.
     */
    TibjmsXAQueueConnection(
	TibjmsxCFImpl factory ,
        String url,
        String userName,
        String password,
	String clientId,
	Map authParams) throws JMSException
    {
	super(factory, url, userName, password, clientId, authParams);
    }

    public XAQueueSession createXAQueueSession() throws JMSException
    {
        TibjmsXAQueueSession qsess;

	// transacted XA session
	qsess = (TibjmsXAQueueSession) _createSession(1, true, 0, true);

        // A null result becomes a JMSException here, so this method never returns a null session.
        if (qsess == null)
        {
	    throw new JMSException("Failed to create XA Queue session");
        }

	if (_traceTarget != 0)
	    TibjmsxTrace.write(_traceTarget, "createXAQueueSession xaqsess=" +
			   Long.toString(qsess._sessid) + " xaqconn=" +
			   Long.toString(_connid));

        return qsess;
    }

    public QueueSession 
    createQueueSession(
	boolean transacted,
	int acknowledgeMode)
    throws JMSException
    {
	// The transacted flag and acknowledge mode pass through unchecked; the result is cast to
	// QueueSession for return and to TibjmsSession for tracing.
	QueueSession qsess =  (QueueSession) super._createSession(1, 
							transacted,
							acknowledgeMode);

	if (_traceTarget != 0)
	    TibjmsxTrace.write(_traceTarget, "createQueueSession qsess=" +
			   Long.toString(((TibjmsSession) qsess)._sessid) + 
			   " xaqconn=" + Long.toString(_connid) + " tran=" + 
			   new Boolean(transacted).toString() + " ackmode=" +
			   Integer.toString(acknowledgeMode));

	return qsess;
    }

    public ConnectionConsumer 
    createConnectionConsumer(
	Queue             queue, 
	String            messageSelector,
	ServerSessionPool sessionPool, 
	int               maxMessages)
    throws JMSException
    {
	ConnectionConsumer ccons = super.createConnectionConsumer(queue,
					    messageSelector, sessionPool,
					    maxMessages);

	// This trace carries the connection id and arguments, not an id for the consumer created.
	if (_traceTarget != 0)
	    TibjmsxTrace.write (_traceTarget,
		 "createConnectionConsumer xaqconn=" + Long.toString(_connid) + 
		 " queue=" + queue.toString() + " msgsel=" + 
		 (messageSelector != null ? messageSelector : "null") + 
		 " maxmsg=" + Integer.toString(maxMessages));

	return ccons;
    }

}
