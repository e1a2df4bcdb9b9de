/*
 * Wraps a transacted session as an XA session that owns one XA resource bound to itself.
 * getSession returns the same object. Local commit and rollback are refused, so a transaction can
 * only be finished through that resource.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;

import javax.transaction.xa.XAResource;

/**
 * XASession object for TIBCO Enterprise Message Service
 */
public class TibjmsXASession extends TibjmsxSessionImp implements XASession {

    XAResource _xaResource = null;

    public TibjmsXASession(TibjmsConnection conn, long id) {
        super(conn, id, Session.SESSION_TRANSACTED, false, true, true);
        // Created after the super constructor has finished, because the resource reads the
        // session's connection settings while it is being constructed.
        _xaResource = new TibjmsXAResource(this);
    }

    public Session getSession() throws JMSException {
        return this;
    }

    public XAResource getXAResource() {
        return _xaResource;
    }


    // local commit and rollback are not allowed on an XA session

    public void commit() throws JMSException {
        throw new TransactionInProgressException("Should not be call for an XASession");
    }

    public void rollback() throws JMSException {
        throw new TransactionInProgressException("Should not be call for an XASession");
    }
}
