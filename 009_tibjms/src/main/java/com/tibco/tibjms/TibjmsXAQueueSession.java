/*
 * Turns a queue session into an XA queue session whose transactions are driven only through its
 * XAResource. The resource is built once in the constructor, and commit and rollback always throw.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;

import javax.transaction.xa.XAResource;

public class TibjmsXAQueueSession
            extends TibjmsQueueSession
            implements XAQueueSession
{
    /**
     * Set once in the constructor and returned on every getXAResource call.
     */
    XAResource _xaResource;

    public TibjmsXAQueueSession(
        TibjmsConnection connection,
        long id)
    {
        super(connection, id, 0, false, true, true);

        /*
         * Create the XAResource object as part of us,
         * instead of lazily creating it.
         */
        _xaResource = new TibjmsXAResource(this);
    }

    @Override
    public QueueSession getQueueSession()
        throws JMSException
    {
        // The XA session is itself the queue session, so it returns itself.
        return this;
    }

    @Override
    public XAResource getXAResource()
    {
            return _xaResource;
    }

    @Override
    public void commit() throws JMSException
    {
        // Local commit is refused because completion belongs to the XAResource.
        throw new TransactionInProgressException("Should not be call for an XASession");
    }

    @Override
    public void rollback() throws JMSException
    {
        throw new TransactionInProgressException("Should not be call for an XASession");
    }
}
