package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.XAConnection;

//--------------------------------------------------------------------
//TibjmsXAConnection

// This class implements the JMS interface javax.jms.XAConnection
/**  
 * Interface <CODE>javax.jms.XAConnection</CODE> implementation class.
 */
public class TibjmsXAConnection extends TibjmsConnection implements XAConnection
{
  //---------------------------------------------------------------------
  // Constructor

  TibjmsXAConnection (TibjmsxCFImpl cf, 
		      String username, 
		      String password, 
		      String cid,
		      String url,
		      Map props) throws JMSException
  {
    // All connection setup is done by the base class.
    super (cf, username, password, cid, url, props);
  }

  // Javax.jms.XAConnection methods

  /**
   * Creates an XASession instance.
   *<P>
   *
   * @return  An <CODE>XASession</CODE> object.
   *
   * @exception     JMSException exception is thrown if the session
   *                could not be created.
   *
   * @see    javax.jms.XASession
   */
  
  public javax.jms.XASession
    createXASession() throws JMSException
  {
    // Allocate XASession
    TibjmsXASession session = (TibjmsXASession)_createSession(0,
							      true,
							      0,
							      true);

    // check if session created
    if(session == null)
      throw new JMSException("Failed to create XA session");

    // return the session
    return session;
  }

  //---------------------------------------------------------------------
  // Javax.jms.Connection methods

  /**
   * Creates a session with the specified transaction and
   * acknowledgement mode. See {@link javax.jms.Connection#createSession 
   * Connection.createSession} for details.
   *<P>
   * @param transacted Whether the session is transacted.
   *
   * @param acknowledgeMode Acknowledgement mode of the session.
   *
   * @return  A Session object.
   *
   * @exception     JMSException exception is thrown.
   *
   * @see      javax.jms.Connection
   */

  public javax.jms.Session 
    createSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    // Overridden only to forward; the XA connection can still create ordinary non-XA sessions.
    return super.createSession(transacted, acknowledgeMode);
  }
}
