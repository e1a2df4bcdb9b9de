package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * Implements the XASession interface.
 * <p>
 * An XASession permits access to a session
 * with XA capabilities. It provides an access to a normal JMS Session and the
 * XA specific XAResource object.
 */
public class TibjmsXASession extends TibjmsxSessionImp implements XASession {

    /**
     * Assigned in the constructor, so it is non-null for the whole life of the session.
     */
    XAResource       _xaResource    = null;

    /**
     * Create an XA Session
     * 
     */
    public TibjmsXASession(TibjmsConnection connection, long sessionId) {

        // Uses the same constructor arguments as the queue and topic XA sessions, so all three
        // behave alike.
        super(connection, sessionId, 0, false, true, true);

        // The XA resource is created after the superclass constructor, once the session is fully
        // set up.
        _xaResource = new TibjmsXAResource(this);
    }

    /**
     * Retrieve the Session object associated with this XA session.
     * <p>
     * This function will not return null.
     */
    @Override
    public Session getSession()
                               throws JMSException {

        // The session returns itself; there is no separate wrapped Session object.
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

    /**
     * The method <CODE>commit</CODE> is unsupported in the XA session.
     */
    @Override
    public void commit()
                        throws JMSException {
        // Commit throws because completion belongs to the transaction manager through the
        // XAResource.
        throw new javax.jms.TransactionInProgressException(
                                                           "Should not be call for an XASession");
    }

    /**
     * The method <CODE>rollback</CODE> is unsupported in the XA session.
     */
    @Override
    public void rollback()
                          throws JMSException {
        // Rollback likewise always throws, whatever the session state.
        throw new javax.jms.TransactionInProgressException(
                                                           "Should not be call for an XASession");
    }

}
