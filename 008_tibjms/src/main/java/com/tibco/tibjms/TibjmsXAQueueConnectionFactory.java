package com.tibco.tibjms;

import javax.jms.JMSContext;
import javax.jms.QueueConnection;

/** The TibjmsXAQueueConnectionFactory is a utility class to handle Tibjms XA queue connections.
 * @see             javax.jms.Queue
*/

public class TibjmsXAQueueConnectionFactory extends TibjmsXAConnectionFactory
                                       implements javax.jms.XAQueueConnectionFactory,
                                       javax.jms.QueueConnectionFactory,
                                       java.io.Serializable,
                                       javax.naming.Referenceable
{
    private static final long serialVersionUID = 1L;

    /** Create a TibjmsXAQueueConnectionFactory.
    */

    public TibjmsXAQueueConnectionFactory() {
	super();
    }

    /** Create a TibjmsXAQueueConnectionFactory specifying the server URL.

	@param url The URL(s) of the EMS server.
    */
    public TibjmsXAQueueConnectionFactory(String url) {
        // Passes null client ID and environment, the same as the one-argument parent constructor.
        super(url, null, null);
    }

    /** Create a TibjmsXAQueueConnectionFactory specifying the server URL
	and a client ID.

	@param url The URL(s) of the EMS server.
	@param clientID The client ID to be assigned to connections created
		from this connection factory.
    */
    public TibjmsXAQueueConnectionFactory(String url, String clientID) {
        super(url, clientID, null);
    }

    /** Create a TibjmsXAQueueConnectionFactory specifying the server URL,
	a client ID and additional properties.
 
	@param url The URL(s) of the EMS server.
	@param clientID The client ID to be assigned to connections created
		from this connection factory.
	@param env The properties that are used to setup the connection factory.
        @see #TibjmsXAQueueConnectionFactory()
    */
    public TibjmsXAQueueConnectionFactory(String url, String clientID,
                                  java.util.Map env) {
        super(url, clientID, env);
    }

    /**
     * Overridden so the declared result type can be narrowed to this subclass; the copy is made by
     * the superclass.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return  (TibjmsXAQueueConnectionFactory) super.clone();
    }

    /**
     * Same as createXAConnection, but the result is cast to XAQueueConnection and traced as
     * "XAQueue".
     */
    public javax.jms.XAQueueConnection createXAQueueConnection() throws javax.jms.JMSException {
        javax.jms.XAQueueConnection conn = (javax.jms.XAQueueConnection) _createConnection(null, null, true);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"XAQueue",
		new Long(((TibjmsConnection) conn)._connid),
		"", "",
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }
		
    /**
     * The user name is traced, or "{not set}" when null; the password never appears in the trace.
     */
    public javax.jms.XAQueueConnection createXAQueueConnection(String userName, String password)
                        throws javax.jms.JMSException {
        javax.jms.XAQueueConnection conn = (javax.jms.XAQueueConnection) _createConnection(userName, password, true);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"XAQueue",
		new Long(((TibjmsConnection) conn)._connid),
		"user=", (userName != null ? userName : "{not set}"),
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }

    /**
     * Passes false, so a plain connection is created; the cast expects it to implement
     * QueueConnection.
     */
    public QueueConnection createQueueConnection() throws javax.jms.JMSException {
        QueueConnection conn = (QueueConnection) _createConnection(null, null, false);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"Queue",
		new Long(((TibjmsConnection) conn)._connid),
		"", "",
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }
		
    /**
     * Non-XA queue connection with credentials, traced as "Queue".
     */
    public QueueConnection createQueueConnection(String userName, String password)
                        throws javax.jms.JMSException {
        QueueConnection conn = (QueueConnection) _createConnection(userName, password, false);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"Queue",
		new Long(((TibjmsConnection) conn)._connid),
		"user=", (userName != null ? userName : "{not set}"),
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }

    // ========= JMS 2.0 ===========================================
    /** Create a JMSContext in AUTO_ACKNOWLEDGE mode.
                                                                                
	@return Newly created JMSContext.
 
    @see #createContext(java.lang.String, java.lang.String, int)
	@see #createContext(int) createContext(int sessionMode)
    @see #createContext(java.lang.String, java.lang.String)
    */
    public JMSContext createContext() {
        // With no credentials given, the factory settings decide the user; the mode defaults to
        // AUTO_ACKNOWLEDGE.
        return _createJMSContext(null, null,
					javax.jms.JMSContext.AUTO_ACKNOWLEDGE);
    }
			
    /** Create a JMSContext with the given session mode.
                                                                                
	@param sessionMode The session mode.
 
        @return Newly created JMSContext.
    @see #createContext(java.lang.String, java.lang.String, int)
	@see #createContext()
	@see #createContext(java.lang.String, java.lang.String)
    */
    public JMSContext createContext(int sessionMode) {
        // The session mode is passed through without being checked here.
        return _createJMSContext(null, null, sessionMode);
    }
			
    /** Create a JMSContext in AUTO_ACKNOWLEDGE mode with the given
	user name and password.

	@param userName Username to login.
	@param password Corresponding password.
	                                                                                
	@return Newly created JMSContext.
                                                                                
        @see #createContext(java.lang.String, java.lang.String, int)
	@see #createContext(int)
    @see #createContext()
    */
    public JMSContext createContext(String userName, String password)
    {
	return _createJMSContext(userName, password,
					javax.jms.JMSContext.AUTO_ACKNOWLEDGE);
    }
	
    /** Create a JMSContext with the given user name, password and
	session mode.

	@param userName Username to login.
	@param password Corresponding password.
	@param sessionMode The session mode.
	                                                                                
	@return Newly created JMSContext.
                                                                                
    @see #createContext(java.lang.String, java.lang.String) 
	@see #createContext(int) 
	@see #createContext()
    */
    public JMSContext createContext(String userName, String password,
							int sessionMode)
    {
        return _createJMSContext(userName, password, sessionMode);
    }
}
