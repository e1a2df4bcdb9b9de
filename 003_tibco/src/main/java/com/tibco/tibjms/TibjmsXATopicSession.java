package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

/**
 * Implements the XATopicSession interface.
 * <p>
 * An XATopicSession permits access to a session
 * with XA capabilities. It provides an access to a TopicSession and the XA
 * specific XAResource object.
 */

public class TibjmsXATopicSession extends TibjmsTopicSession implements
                XATopicSession {

    /**
     * Created once per session and never null after construction.
     */
    XAResource  _xaResource = null;

    /**
     * Create a TibjmsXATopicSession
     */
    public TibjmsXATopicSession(TibjmsConnection connection, long sessionId) {
        // Uses the same argument set as the other XA sessions.
        super(connection, sessionId, 0, false, true, true);

        // The resource is bound to this particular session.
        _xaResource = new TibjmsXAResource(this);
    }

    /**
     * Get the TopicSession associated with this XA session
     * 
     * @return TopicSession
     * @exception JMSException
     */
    @Override
    public TopicSession getTopicSession()
                                         throws JMSException {

        // The session returns itself as the topic session.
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
        // Local commit is rejected because the XAResource drives completion.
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
