package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

/**
 *  XATopicSession passes through to the TopicSession
 */
public class TibjmsXATopicSession extends TibjmsTopicSession 
	implements XATopicSession
{
	XAResource	_xaResource = null;
	
	public TibjmsXATopicSession(TibjmsConnection conn, long sessionid){
		super(conn, sessionid, 0, false, true, true);
		
		// Each session creates its own XAResource here, and getXAResource returns this instance.
		_xaResource = new TibjmsXAResource(this);
	}

	/** Get TopicSession
	 * This method is extended from the Interface XATopicSession.<P>
	 * 
	 * Returns this session.
	 * 
	 * @return TopicSession
	 */
	public TopicSession getTopicSession() throws JMSException {
		
		return this;
	}

	public XAResource getXAResource() {
		return _xaResource;
	}

	/** Should not be called for an XASession
	 */
	public void commit() throws JMSException {		
		// Transaction boundaries go through the XAResource, so local commit and rollback always
		// throw.
		throw new TransactionInProgressException("Should not be call for an XASession");
	}
	
	/** Should not be called for an XASession
	 */
	public void rollback() throws JMSException {
		throw new TransactionInProgressException("Should not be call for an XASession");
	}
	
	/** Determine whether the session is in transacted mode.
	 *
	 *  Returns false.
	 */
	public boolean
	getTransacted() throws JMSException
	{
		// The closed check comes first, so a closed session throws instead of returning false.
		if( _closed == true ) {
		    throw new javax.jms.IllegalStateException("Session is closed");
		}
		return( false );
	}
	
}
