package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;

/**
 * Implements the XAQueueSession interface.
 * <p>
 * An XAQueueSession permits access to a session
 * with XA capabilities. It provides an access to a JMS QueueSession and the XA
 * specific XAResource object.
 */
public class TibjmsXAQueueSession extends TibjmsQueueSession implements
                XAQueueSession {

    /**
     * Set once in the constructor and never replaced, so getXAResource never returns null.
     */
    XAResource  _xaResource = null;

    /**
     * Create a TibjmsXAQueueSession
     */
    public TibjmsXAQueueSession(TibjmsConnection connection, long sessionId) {
        // The flags are passed as given; the arguments in the final two positions match the XA
        // session creation done by the connection.
        super(connection, sessionId, 0, false, true, true);

        // Each session gets its own XA resource, bound to this session.
        _xaResource = new TibjmsXAResource(this);
    }

    /**
     * Get the QueueSession associated with this XA session
     * 
     * @return QueueSession
     * @exception JMSException
     */
    @Override
    public QueueSession getQueueSession()
                                         throws JMSException {

        // The session is its own queue session, so no separate object is created.
        return this;
    }

    /**
     * Retrieve the XAResource implementation for this session.
     * <p>
     * It will not return null.
     */
    @Override
    public XAResource getXAResource() {
        return _xaResource;
    }


    @Override
    public void commit()
                        throws JMSException {
        // XA work is completed through the XAResource, so local commit is rejected.
        throw new javax.jms.TransactionInProgressException(
                                                           "Should not be call for an XASession");
    }

    @Override
    public void rollback()
                          throws JMSException {
        // Local rollback is rejected for the same reason as commit.
        throw new javax.jms.TransactionInProgressException(
                                                           "Should not be call for an XASession");
    }

}
