/*
 * Produces queue connections and JMS 2.0 contexts, passing all creation to the inherited
 * _createConnection and _createJMSContext. The boolean third argument of _createConnection is true
 * for the XA methods and false for the plain queue methods. After creating a connection, each
 * connection method writes a trace line when the connection's trace target is nonzero, naming the
 * connection kind, id, UTC offset and active URL. The constructors only forward url, client ID and
 * property map to the superclass.
 */
package com.tibco.tibjms;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

import java.io.Serializable;
import java.util.Map;

import javax.naming.Referenceable;

/**
 * EMS implementation of the <code>javax.jms.XAQueueConnectionFactory</code>
 * interface.
 * 
 * @see javax.jms.XAQueueConnectionFactory
 * @see com.tibco.tibjms.TibjmsXAQueueConnection
 * @see com.tibco.tibjms.TibjmsXAQueueSession
 */
public class TibjmsXAQueueConnectionFactory
            extends TibjmsXAConnectionFactory
            implements XAQueueConnectionFactory,
                       QueueConnectionFactory,
                       Serializable,
                       Referenceable
{
    /**
     * Fixed serialization version for this Serializable factory.
     */
    private static final long serialVersionUID = 1;

    public TibjmsXAQueueConnectionFactory() 
    { 
        super(); 
    }

    public TibjmsXAQueueConnectionFactory(String url) 
    { 
        // Client ID and property map are left null here.
        super(url, null, null); 
    }

    public TibjmsXAQueueConnectionFactory(String url, String clientID) 
    { 
        super(url, clientID, null); 
    }

    public TibjmsXAQueueConnectionFactory(String url, String clientID, Map map) 
    { 
        super(url, clientID, map); 
    }

    /**
     * Exposes the inherited clone publicly without adding any state.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    ////////////////////////////////////////////////////
    // XAQueueConnectionFactory methods
    ////////////////////////////////////////////////////
    
    @Override
    public XAQueueConnection createXAQueueConnection()  throws JMSException
    {
        // Passing true requests an XA connection, which the result is then cast to.
        XAQueueConnection con =  (XAQueueConnection)_createConnection(null, null, true);
	// Placeholders {3} and {4} are both empty because no credentials were given; for example a
	// connection with id 7 traces "... CreateXAQueueConnection conn=7  UTC offset=... URL=...".
	if (((TibjmsConnection)con)._traceTarget != 0)
	    TibjmsxTrace.write(((TibjmsConnection)con)._traceTarget, 
		"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}", 
		new Object[]{	this.toString(), 
				"XAQueue", 
				new Long(((TibjmsConnection)con)._connid), 
				"",
				"",
				new Long(((TibjmsConnection)con)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(con)});
	return con;
    }

    @Override
    public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException
    {
        XAQueueConnection con =  (XAQueueConnection) _createConnection(userName, password, true);
	// The user name appears after "user=", or "{not set}" when null; the password is never written
	// to the trace.
	if (((TibjmsConnection)con)._traceTarget != 0)
	    TibjmsxTrace.write(((TibjmsConnection)con)._traceTarget, 
		"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}", 
		new Object[]{	this.toString(), 
				"XAQueue", 
				new Long(((TibjmsConnection)con)._connid), 
				"user=",
				(userName != null) ? userName : "{not set}",
				new Long(((TibjmsConnection)con)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(con)});
	return con;
    }

    ////////////////////////////////////////////////////
    // QueueConnectionFactory methods
    ////////////////////////////////////////////////////
    
    @Override
    public QueueConnection createQueueConnection() throws JMSException 
    {
        // False requests a non-XA connection, traced with kind "Queue" instead of "XAQueue".
        QueueConnection qc = (QueueConnection) _createConnection(null, null, false);
	if (((TibjmsConnection)qc)._traceTarget != 0)
	    TibjmsxTrace.write(((TibjmsConnection)qc)._traceTarget, 
		"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}", 
		new Object[]{	this.toString(), 
				"Queue", 
				new Long(((TibjmsConnection)qc)._connid), 
				"",
				"",
				new Long(((TibjmsConnection)qc)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(qc)});
	return qc;
    }

    @Override
    public QueueConnection createQueueConnection(String userName, String password) throws JMSException 
    {
        // Same as the no-argument variant except the user name is logged, with null shown as "{not
        // set}".
        QueueConnection qc =  (QueueConnection) _createConnection(userName, password, false);
	if (((TibjmsConnection)qc)._traceTarget != 0)
	    TibjmsxTrace.write(((TibjmsConnection)qc)._traceTarget, 
		"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}", 
		new Object[]{	this.toString(), 
				"Queue", 
				new Long(((TibjmsConnection)qc)._connid), 
				"user=",
				(userName != null) ? userName : "{not set}",
				new Long(((TibjmsConnection)qc)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(qc)});
	return qc;
    }

    ////////////////////////////////////////////////////
    // JMS 2.0 methods
    ////////////////////////////////////////////////////

    @Override
    public JMSContext createContext()
    {
        // Without a mode argument the context uses AUTO_ACKNOWLEDGE.
        return _createJMSContext(null, null, JMSContext.AUTO_ACKNOWLEDGE);
    }

    @Override
    public JMSContext createContext(int sessionMode)
    {
        // The given session mode is passed on unchecked; any validation happens in
        // _createJMSContext.
        return _createJMSContext(null, null, sessionMode);
    }

    @Override
    public JMSContext createContext(String userName, String password)
    {
        return _createJMSContext(userName, password, JMSContext.AUTO_ACKNOWLEDGE);
    }

    @Override
    public JMSContext createContext(String userName, String password, int sessionMode)
    {
        return _createJMSContext(userName, password, sessionMode);
    }
}
