package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

import java.util.Map;

/**  
 * Implements methods for managing a connection to a Message Server.
*/

public class TibjmsXAConnection
	extends TibjmsConnection
	implements XAConnection
{
	/**
	 * Constructor.
	 * @param ref Parent connection factory.
	 * @param url Server URL.
	 * @param user User name provided on constructor.
	 * @param pwd User password provided on constructor.
	 * @param clid Client ID provided on constructor.
	 * @param props Properties.
     * @exception JMSException if could not connect to server
	 */


	TibjmsXAConnection(TibjmsxCFImpl ref, String url, String user, String pwd,
		String clid, Map props) throws JMSException
	{
		// Setup is entirely in the parent; XA behaviour comes from the session type created below.
		super(ref, url, user, pwd, clid, props);
	}

	/**
	 * Creates a <code>XASession</code>.
	 * <p>An <code>XASession</code> is used by a Transaction Manager to 
	 * manage a JMS Session. Each XASession that is used as part of 
	 * a distributed transaction has its own JMS Session that is used for
	 * the production and consumption of messages.
	 *
	 * @exception JMSException on failure to create session
	 *
	 * @return new XA session
	 */
	
	public XASession createXASession()
		throws JMSException
	{
		/* session type 0: not bound to queue or topic */
		TibjmsXASession xsess = (TibjmsXASession)_createSession(
			0, 
			true, Session.SESSION_TRANSACTED, true);
		// A null session is turned into an exception so callers never get a null XA session.
		if (xsess == null)
			throw new JMSException("Failed to create XA session");
		return xsess;
	}

	/**
	 * Creates a new <code>Session</code>.
	 * <P>If <code>transacted</code> is <code>true</code>, this value
	 * is ignored and the session will be created in ack mode
	 * <code>SESSION_TRANSACTED</code>.
	 * 
	 * @param transacted		the flag to indicate if this session will be
	 *							transacted 
	 * @param acknowledgeMode	if transacted is false, this flag will specify
	 *							the manner in which received messages are 
	 *							acknowledged
	 *
	 * @exception JMSException on failure to create session
	 *
	 * @return new session
	 */
	public Session createSession(boolean transacted, int acknowledgeMode)
		throws JMSException
	{
		/* this simply calls Connection.createSession() but must be overridden
		in XAConnection interface */
		return super.createSession(transacted, acknowledgeMode);
	}
}
