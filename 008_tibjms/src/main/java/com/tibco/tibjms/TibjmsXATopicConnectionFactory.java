package com.tibco.tibjms;

import javax.jms.JMSContext;
import javax.jms.TopicConnection;
import javax.jms.XATopicConnection;

/** The TibjmsXATopicConnectionFactory is a utility class to handle EMS XA topic connections.
 * @see             javax.jms.Topic
*/

public class TibjmsXATopicConnectionFactory extends TibjmsXAConnectionFactory
                                       implements javax.jms.XATopicConnectionFactory,
                                       javax.jms.TopicConnectionFactory,
                                       java.io.Serializable,
                                       javax.naming.Referenceable
{
    private static final long serialVersionUID = 1L;

    /** Create a TibjmsXATopicConnectionFactory.
    */

    public TibjmsXATopicConnectionFactory() {
	super();
    }

    /** Create a TibjmsXATopicConnectionFactory specifying the server URL.

	@param url The URL(s) of the EMS server.
        @see #TibjmsXATopicConnectionFactory()
    */
    public TibjmsXATopicConnectionFactory(String url) {
        // The cast on null selects the String client ID parameter of the three-argument super
        // constructor.
        super(url, (String)null, null);
    }

    /** Create a TibjmsXATopicConnectionFactory specifying the server URL
	and a client ID.

	@param url The URL(s) of the EMS server.
	@param clientID The client ID to be assigned to connections created
		from this connection factory.
        @see #TibjmsXATopicConnectionFactory()
    */
    public TibjmsXATopicConnectionFactory(String url, String clientID) {
        super(url, clientID, null);
    }

    /** Create a TibjmsXATopicConnectionFactory specifying the server URL,
	a client ID and additional properties.
 
	@param url The URL(s) of the EMS server.
	@param clientID The client ID to be assigned to connections created
		from this connection factory.
	@param env The properties that are used to setup the connection factory.
                                                                                
        @see #TibjmsXATopicConnectionFactory()
    */
    public TibjmsXATopicConnectionFactory(String url, String clientID,
                                  java.util.Map env) {
        super(url, clientID, env);
    }

    /**
     * Only narrows the declared type; the copy is made by the superclass.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return  (TibjmsXATopicConnectionFactory) super.clone();
    }

    /**
     * XA connection cast to XATopicConnection and traced as "XATopic".
     */
    public XATopicConnection createXATopicConnection() throws javax.jms.JMSException {
        XATopicConnection conn = (XATopicConnection) _createConnection(null, null, true);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"XATopic",
		new Long(((TibjmsConnection) conn)._connid),
		"", "",
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }
		
    /**
     * Only the user name, or "{not set}" when null, reaches the trace; the password does not.
     */
    public XATopicConnection createXATopicConnection(String userName, String password)
                        throws javax.jms.JMSException {
        XATopicConnection conn = (XATopicConnection) _createConnection(userName, password, true);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"XATopic",
		new Long(((TibjmsConnection) conn)._connid),
		"user=", (userName != null ? userName : "{not set}"),
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }

    /**
     * Passes false, so a plain connection is made, which must implement TopicConnection.
     */
    public TopicConnection createTopicConnection() throws javax.jms.JMSException {
        TopicConnection conn = (TopicConnection) _createConnection(null, null, false);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"Topic",
		new Long(((TibjmsConnection) conn)._connid),
		"", "",
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }
		
    /**
     * Non-XA topic connection with credentials, traced as "Topic".
     */
    public TopicConnection createTopicConnection(String userName, String password)
                        throws javax.jms.JMSException {
        TopicConnection conn = (TopicConnection) _createConnection(userName, password, false);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"Topic",
		new Long(((TibjmsConnection) conn)._connid),
		"user=", (userName != null ? userName : "{not set}"),
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }

    // ========= JMS 2.0 ===========================================
	public JMSContext createContext()
	{
	        // The mode defaults to AUTO_ACKNOWLEDGE, as in the queue factory.
	        return _createJMSContext(null, null,
					javax.jms.JMSContext.AUTO_ACKNOWLEDGE);
	}
			
	public JMSContext createContext(int sessionMode)
	{
	        // The session mode is passed through without being checked.
	        return _createJMSContext(null, null, sessionMode);
	}
			
	public JMSContext createContext(String userName, String password)
	{
	        return _createJMSContext(userName, password,
					javax.jms.JMSContext.AUTO_ACKNOWLEDGE);
	}
			
	public JMSContext createContext(String userName, String password,
						int sessionMode)
	{
	        return _createJMSContext(userName, password, sessionMode);
	}
}
