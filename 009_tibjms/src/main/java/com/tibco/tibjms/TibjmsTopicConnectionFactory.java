package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.naming.Referenceable;

/**  
 * Maintains the administered properties for Connections.
 *
 * Implementation of javax.jms.TopicConnectionFactory
 * storing the properties that the Connection object will use
 * to attach to the server.
 */

public class TibjmsTopicConnectionFactory
	extends TibjmsConnectionFactory
	implements TopicConnectionFactory, Externalizable, Referenceable, Cloneable
{
	/**
	 * serial version id
	 */
	static final long serialVersionUID = -5757922748209888507L;

	/**
	 * Default constructor.
	 */

	public TibjmsTopicConnectionFactory() {
		super();
	}

	/**
	 * Constructor.
	 * @param url Server URL.
	 */

	public TibjmsTopicConnectionFactory(String url) {
		super(url, null, null);
	}

	/**
	 * Constructor.
	 * @param url Server URL.
	 * @param clientId ClientID.
	 */

	public TibjmsTopicConnectionFactory(String url, String clientId) {
		super(url, clientId, null);
	}

	/**
	 * Constructor.
	 * @param url Server URL.
	 * @param clientId ClientID.
	 * @param props Properties.
	 */

	public TibjmsTopicConnectionFactory(String url, String clientId, Map props) {
		super(url, clientId, props);
	}

	/**
	 * Creates a copy of this object.
	 *
	 * @return An object that is identical to this.
	 */

	public Object clone() throws CloneNotSupportedException {

	 	// Nothing is added to the parent's copy, so any deep-copy behaviour comes entirely from
	 	// the parent clone.
	 	TibjmsTopicConnectionFactory obj = (TibjmsTopicConnectionFactory)super.clone();
		return obj;
	}

	/**
	 * Create a topic connection with current (default) username and password.
	 *
	 * @return A new TopicConnection.
	 * @exception JMSException on expected failure to connect.
	 */

	public TopicConnection createTopicConnection()
		throws JMSException
	{
		// The false flag requests a non-XA connection; the cast relies on the factory returning a
		// topic connection for this factory type.
		TopicConnection conn = (TopicConnection)_createConnection(null, null, false);

		/* Log message to Connection trace */
		if (((TibjmsConnection)conn)._traceTarget != 0)
		{
            // Trace output is written only when the connection has a trace target; with no user,
            // both user fields are empty strings so the line reads without a user part.
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
                "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
                new Object[] {
				toString(),
				"Topic",
				new Long(((TibjmsConnection)conn)._connid),
                "",
                "",
				new Long(((TibjmsConnection)conn)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(conn)});
		}

		return conn;
	}

	/**
	 * Create a topic connection with specified username and password.
	 *
	 * @param userName	user name
	 * @param password	user password
	 *
	 * @return A new TopicConnection.
	 * @exception JMSException on expected failure to connect.
	 */
	public TopicConnection createTopicConnection(String userName,
		String password)
		throws JMSException
	{
		TopicConnection conn = (TopicConnection)_createConnection(userName, password, false);

		/* Log message to Connection trace */
		if (((TibjmsConnection)conn)._traceTarget != 0)
		{
            // A null user name is logged as "{not set}" rather than "null"; the password is never
            // written to the trace.
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
                "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
                new Object[] {
				toString(),
				"Topic",
				new Long(((TibjmsConnection)conn)._connid),
                "user=",
                (userName != null) ? userName : "{not set}",
				new Long(((TibjmsConnection)conn)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(conn)});
		}

		return conn;
	}


	/**
	 * Save the contents of this object to the output stream.
	 *
	 * @see java.io.Externalizable
	 */

	public void writeExternal(ObjectOutput out) throws IOException {

		// No fields of its own, so the serialized form is exactly the parent's and must stay in
		// step with readExternal.
		super.writeExternal(out);
	}

	/**
	 * Read the contents of this object from the input stream.
	 *
	 * @see java.io.Externalizable
	 */

	public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException 
    {
		super.readExternal(in);
	}
}
