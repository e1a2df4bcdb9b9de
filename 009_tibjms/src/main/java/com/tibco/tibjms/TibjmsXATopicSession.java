package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XATopicSession;

import javax.transaction.xa.XAResource;

/**
 * Implementation of TIBCO Enterprise Message Service
 * <code>XATopicSession</code>.
 *
 * @see         com.tibco.tibjms.TibjmsTopicSession
 * @see         javax.jms.XATopicSession
 */

public class TibjmsXATopicSession extends TibjmsTopicSession 
  implements   XATopicSession {

  /**
   * Created once in the constructor and returned by every getXAResource call, so the transaction
   * manager always works with the same resource for this session.
   */
  XAResource      _xaResource         = null;

  public TibjmsXATopicSession(TibjmsConnection conn, long id) {
    // The fixed arguments set up the parent session for XA use; their meaning is defined by
    // TibjmsTopicSession.
    super(conn, id, 0, false, true, true);
    // The resource keeps a reference to this session, so it must be created after the parent
    // constructor has finished setting the session up.
    _xaResource = new TibjmsXAResource(this);
  }

  /**
   * Gets a <code>TopicSession</code> object associated with this
   * <code>XATopicSession</code>.
   *
   * @return <code>TopicSession</code>.
   *
   * @exception <code>JMSException</code>.
   *
   * @see javax.jms.XATopicSession
   */
  public TopicSession getTopicSession() throws JMSException {
    // The session itself acts as the plain TopicSession, so no second object is created and work
    // done through either one is in the same XA transaction.
    return this;
  }

  /**
   * Gets an <code>XAResource</code> object associated with this
   * <code>XATopicSession</code>.
   *
   * @return <code>XAResource</code>.
   *
   * @see javax.jms.XATopicSession
   */
  public XAResource getXAResource() {
    return _xaResource;
  }

  /**
   * <code>TibjmsXATopicSession</code> does not support this method.
   *
   * This method should not be called in context of this session.
   * It will throw <code>TransactionInProgressException</code>.
   */
  public void commit() throws JMSException {
    // Local commit is refused because the outcome of an XA session is decided through its
    // XAResource by the transaction manager.
    throw new TransactionInProgressException
      ("Should not be call for an XASession");
  }

  /**
   * <code>TibjmsXATopicSession</code> does not support this method.
   *
   * This method should not be called in context of this session.
   * It will throw <code>TransactionInProgressException</code>.
   */
  public void rollback() throws JMSException {
    // Rollback is refused for the same reason as commit; use the XAResource instead.
    throw new TransactionInProgressException
      ("Should not be call for an XASession");
  }
}
