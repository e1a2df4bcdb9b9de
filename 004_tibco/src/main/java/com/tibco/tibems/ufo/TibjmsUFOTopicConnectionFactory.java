package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * Serialized state is written and read by the superclass's writeExternal and readExternal, not by
 * default serialization.
 */
@SuppressWarnings("serial")
public class TibjmsUFOTopicConnectionFactory extends TibjmsUFOConnectionFactory
		implements TopicConnectionFactory, Externalizable {

	/**
	 * Constructs default topic connection factory
	 */
	public TibjmsUFOTopicConnectionFactory() {

		// Null URL, client ID and properties are passed on to _initializeConnectionFactory, which
		// decides the defaults.
		_initializeConnectionFactory(null, null, null);
	}

	/**
	 * Constructs topic connection factory. Specifies the server URLs.
	 * 
	 * @param serverUrls a URL or list of server URLs
	 */
	public TibjmsUFOTopicConnectionFactory(String serverUrls) {

		_initializeConnectionFactory(serverUrls, null, null);
	}

	/**
	 * Constructs topic connection factory. Set the client ID for the connection
	 * factory.
	 * 
	 * @param serverUrls a URL or list of server URLs
	 * 
	 * @param clientId the default client ID for connections created by this
	 *            connection factory
	 */
	public TibjmsUFOTopicConnectionFactory(String serverUrls, String clientId) {

		_initializeConnectionFactory(serverUrls, clientId, null);
	}

	/**
	 * Constructs topic connection factory. Set the client ID and properties for
	 * the connection factory.
	 * 
	 * @param serverUrls a URL or list of server URLs
	 * 
	 * @param clientId the default client ID for connections created by this
	 *            connection factory
	 * 
	 * @param properties factory level properties
	 */
	public TibjmsUFOTopicConnectionFactory(String serverUrls, String clientId,
			Map properties) {

		_initializeConnectionFactory(serverUrls, clientId, properties);
	}

	/**
	 * Constructs a UFO topic connection factory by copying the URL, client ID
	 * and properties of an existing topic connection factory.
	 * 
	 * @param factory the topic connection factory to be copied
	 * 
	 * @throws JMSException
	 *             if the topic connection factory is null
	 */
	public TibjmsUFOTopicConnectionFactory(TibjmsTopicConnectionFactory factory)
			throws JMSException {
		// Checked first, because the next call reads three values from the factory.
		if (factory == null) {
			throw new JMSException("null parameter");
		}
		// Only the URL, client ID and properties are copied. Any other setting of the source
		// factory is not carried over.
		_initializeConnectionFactory(factory.getUrl(), factory.getClientID(),
				factory.getProperties());
	}

	/**
	 * Clone the current connection factory
	 * 
	 * @return a copy of this connection factory in case of success
	 * @throws CloneNotSupportedException
	 *             if the current connection object cannot be cloned
	 */
	public Object clone() throws CloneNotSupportedException {
		TibjmsUFOTopicConnectionFactory obj = null;
		// The cast holds because super.clone() keeps the runtime class.
		obj = (TibjmsUFOTopicConnectionFactory) super.clone();
		return obj;
	}

	/**
	 * Creates a new UFO topic connection without an explicit username and
	 * password.
	 * 
	 * @return a new connection
	 * 
	 * @exception JMSException
	 *                if the connection cannot be created
	 */
	public TopicConnection createTopicConnection() throws JMSException {
		// Null credentials are passed through. The cast relies on _createConnection returning a
		// TopicConnection for this factory.
		return (TopicConnection) _createConnection(null, null);
	}

	/**
	 * Creates a new UFO topic connection using username and password passed to
	 * the method's arguments
	 * 
	 * @param userName user name
	 * @param password password
	 * 
	 * @return a new connection
	 * @throws JMSException
	 */
	public TopicConnection createTopicConnection(String userName,
			String password) throws JMSException {
		return (TopicConnection) _createConnection(userName, password);
	}

	/* ================= Externalizable Interface ========================*/

	/**
	 * Required for classes implementing the Externalizable interface.
	 * Do not invoke this method directly.
	 * @param out output stream to which the object is to be written
	 * @throws IOException if the object could not be written
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// This class adds no fields, so the superclass stream format is the whole format. Both
		// methods must stay in step.
		super.writeExternal(out);
	}

	/**
	 * Required for classes implementing the Externalizable interface.
	 * Do not invoke this method directly.
	 * @param in input stream from which the object is read
	 * @throws IOException if the object could not be read
	 * @throws ClassNotFoundException if the object's class cannot be found
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
	}

	/**
	 * Explicit class serial UID.
	 */
	private static final long serialVersionUID = 1L;

}
