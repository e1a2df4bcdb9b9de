/*
 * Adds createXASession on top of TibjmsConnection; the constructor hands every argument to the
 * base class, and createSession simply delegates.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

public class TibjmsXAConnection extends TibjmsConnection implements XAConnection
{
    TibjmsXAConnection(TibjmsxCFImpl cf, String user, String pass,
                       String clientID,
                       String connectionType, Map overrideParams) throws JMSException
    {
        super(cf, user, pass, clientID, connectionType, overrideParams);
    }

	public XASession createXASession() throws JMSException
	{
		// Calls the four-argument _createSession with 0, true, 0, true and casts the result to
		// TibjmsXASession, so the base must return that type for these arguments. A null result is
		// turned into a JMSException rather than returned.
		TibjmsXASession xasession = (TibjmsXASession)_createSession(0,
                                                                    true, 
                                                                    0,
                                                                    true);

		if (xasession == null)
			throw new JMSException("Failed to create XA session");

		return xasession;
	}
    
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        return super.createSession(transacted, acknowledgeMode);
    }
}
