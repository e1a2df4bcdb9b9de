package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Referenceable;

/**
 *
 * Connection factory for XA topic connections.
 */

public class TibjmsXATopicConnectionFactory 
	extends TibjmsXAConnectionFactory 
	implements XATopicConnectionFactory
	,TopicConnectionFactory
	,Serializable
	, Referenceable
{
	/**
	 *  Creates an instance of an XATopicConnectionFactory with default settings.
	 */
	public TibjmsXATopicConnectionFactory()
	{
		super();
	}

	/**
	 *  Creates an instance of an XATopicConnectionFactory 
	 *  which will use the specified ems server URL.<br> 
	 * <br>
	 *  @param serverURL the ems server url to connect to<br>
	 */
	public TibjmsXATopicConnectionFactory(String serverURL)
	{
		// Passes null for both the client ID and the transport weights.
		super(serverURL, null, null);
	}

	/**
	 *  Creates an instance of an XATopicConnectionFactory 
	 *  which will use the specified ems server URL and clientID. 
	 * <br>
	 *  @param serverURL the ems server url to connect to<br>
	 *  @param clientID the default client ID
	 */
	public TibjmsXATopicConnectionFactory( String serverURL, String clientID )
	{
		// Transport weights are passed as null.
		super(serverURL, clientID, null);
	}
	
	/**
	 *  Creates an instance of an XATopicConnectionFactory which will use the specified ems server
	 *  URL, client ID, and transport weights.
	 * <br>
	 *  @param serverURL the ems server url to connect to<br>
	 *  @param clientID the default client ID<br>
	 *  @param transportWeights the transport weights<br>
	 */
	public TibjmsXATopicConnectionFactory(String serverURL, String clientID, Map transportWeights)
	{
		super(serverURL, clientID, transportWeights);
	}

	/**
	 *  Creates a clone (copy) of this XATopicConnectionFactory.
	 *    
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The cast keeps the declared type. If super.clone() returned another class, it would
		// throw ClassCastException.
		return (TibjmsXATopicConnectionFactory)super.clone();
	}

	/**
	 * Creates an XA topic connection without a user name and password.
	 * 
	 * @return the XATopicConnection created within this method.
	 * @see javax.jms.XATopicConnectionFactory#createXATopicConnection()
	 */

	public XATopicConnection createXATopicConnection() throws JMSException {
		XATopicConnection xaTopicConnection;
		
		// The third argument is true here and false in createTopicConnection; that flag is the
		// only difference between the XA and non-XA paths. The cast to XATopicConnection depends
		// on the flag being true.
		xaTopicConnection = (XATopicConnection)_createConnection(null, null, true);
		// The cast to TibjmsConnection reaches _traceTarget and _connid, which the JMS interfaces
		// do not expose. Tracing happens only when _traceTarget is non-zero.
		if (((TibjmsConnection)xaTopicConnection)._traceTarget != 0){
     		TibjmsxTrace.write(((TibjmsConnection)xaTopicConnection)._traceTarget, "createXATopicConnection xatconn="+
        		Long.toString(((TibjmsConnection)xaTopicConnection)._connid)+" xatconfac="+toString() );
		}
		return xaTopicConnection;
	}

	/**
	 * Create an XA topic connection with a user name and a password. 
	 *   
	 * @return the XA topic connection established
	 * @see javax.jms.XATopicConnectionFactory#createXATopicConnection(java.lang.String, java.lang.String)
	 */
	public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException {
		XATopicConnection xaTopicConnection;
		
		xaTopicConnection = (XATopicConnection)_createConnection(userName, password, true);
		// Only the user name is traced, and a null user prints as null. The password is never
		// written to the trace.
		if (((TibjmsConnection)xaTopicConnection)._traceTarget != 0){
     		TibjmsxTrace.write(((TibjmsConnection)xaTopicConnection)._traceTarget, "createXATopicConnection xatconn="+
        		Long.toString(((TibjmsConnection)xaTopicConnection)._connid)+" xatconfac="+toString()+
        		" user="+(userName != null ? userName : "null"));
		}
		return xaTopicConnection;
	}
	
	/** 
		*Creates a new non-XA topic connection to the TIBCO Enterprise Message Service server without a user name 
		*and password.<BR>
		*@exception JMSException if the connection could not be created 
		*/
	public TopicConnection createTopicConnection() throws JMSException {
		TopicConnection topicConnection;
		
		// The flag is false, so the result is cast only to TopicConnection, even though this
		// factory is the XA one.
		topicConnection = (TopicConnection)_createConnection(null, null, false);
		if (((TibjmsConnection)topicConnection)._traceTarget != 0){
     		TibjmsxTrace.write(((TibjmsConnection)topicConnection)._traceTarget, "createTopicConnection tconn="+
        		Long.toString(((TibjmsConnection)topicConnection)._connid)+" xatconfac="+toString() );
		}
		return topicConnection;
	}


	/** 
		*Creates a new non-XA topic connection to the TIBCO Enterprise Message Service server using the given user identity. 
		*
		*@exception JMSException if the connection could not be created 
		*/
	public TopicConnection createTopicConnection(String userName,
			String password) throws JMSException {
		TopicConnection topicConnection;
		
		// This has the same non-XA flag as the no-argument form. The user name is traced, but the
		// password is not.
		topicConnection = (TopicConnection)_createConnection(userName, password, false);
		if (((TibjmsConnection)topicConnection)._traceTarget != 0){
     		TibjmsxTrace.write(((TibjmsConnection)topicConnection)._traceTarget, "createTopicConnection tconn="+
        		Long.toString(((TibjmsConnection)topicConnection)._connid)+" xatconfac="+toString()+
        		" user="+(userName != null ? userName : "null"));
		}
		return topicConnection;
	}
}
