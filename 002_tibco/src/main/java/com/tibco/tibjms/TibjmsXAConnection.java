/*
 * Provides a JMS XA connection that keeps one TibjmsXAResourceManager built around itself.
 * createXASession gets a session from the base _createSession and casts it to TibjmsXASession.
 * createSession uses the ordinary superclass session path. Both methods add a trace line when
 * _traceTarget is nonzero.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

public class TibjmsXAConnection
    extends TibjmsConnection
    implements XAConnection
{
    /**
     * Field initializers run after the superclass constructor returns, so this is still null while
     * TibjmsConnection's constructor runs.
     */
    TibjmsXAResourceManager tibjmsXAResourceManager= new TibjmsXAResourceManager(this);

    TibjmsXAConnection(
	TibjmsxCFImpl factory, String url, String userName, String password, String clientID, Map custprops)
	throws javax.jms.JMSException
    {
        super( factory, url, userName, password, clientID, custprops );	
    }

    TibjmsXAResourceManager _getXAResourceManager(){
	return tibjmsXAResourceManager;
    }

    public XASession createXASession()
	throws JMSException
    {
	TibjmsXASession sess=null;
	String    logmsg, dummy;

	// The cast requires _createSession to return a TibjmsXASession for these arguments; a null
	// result becomes a JMSException below.
	sess= (TibjmsXASession)_createSession(0, true, 0, true);
	if (sess == null)
	    throw new JMSException("Failed to create XA session");

	// Example trace line: "createXASession xasess=4 xaconn=9", using the session id and then this
	// connection's id.
	if (_traceTarget != 0)
	    {
	    logmsg="createXASession";
	    logmsg += " xasess=";
	    dummy = Long.toString(sess._sessid);
            logmsg += dummy;
	    logmsg += " xaconn=";
	    dummy = Long.toString(_connid);
	    logmsg += dummy;
	    TibjmsxTrace.write(_traceTarget, logmsg);
	    }

	return sess;
    }

    public Session createSession(boolean transacted, int ack_mode)
	throws JMSException
    {
	String    logmsg, dummy;
	Session   session = null;

	// The session itself comes from the superclass; this override only adds tracing, and it casts
	// the result to TibjmsSession to read _sessid.
	session = super.createSession(transacted, ack_mode);

	if (_traceTarget != 0)
	    {
	    logmsg="createSession";
	    logmsg += " sess=";
	    dummy = Long.toString(((TibjmsSession)session)._sessid);
	    logmsg += dummy;
	    logmsg += " xaconn=";
	    dummy = Long.toString(_connid);
	    logmsg += dummy;
	    logmsg += " tran=";
	    // Produces "true" or "false", giving for example "createSession sess=3 xaconn=7 tran=true
	    // ackmode=1".
	    dummy = (new Boolean(transacted)).toString();
	    logmsg += dummy;
	    logmsg += " ackmode=";
	    dummy = Integer.toString(ack_mode);
	    logmsg += dummy;
	    TibjmsxTrace.write(_traceTarget, logmsg);
	    }

	return session;
    }

}
