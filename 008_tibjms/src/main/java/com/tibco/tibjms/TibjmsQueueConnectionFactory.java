package com.tibco.tibjms;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.QueueConnection;

/**
 * Queue-only factory; settings and serialized state are all held by TibjmsConnectionFactory.
 */
public class TibjmsQueueConnectionFactory extends TibjmsConnectionFactory implements javax.jms.QueueConnectionFactory, java.io.Externalizable, javax.naming.Referenceable, Cloneable
{
	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	static final long serialVersionUID = 7564720648769698761L;

	/**
	 * create a default connection factory with no server URL set.
	 */
	public TibjmsQueueConnectionFactory()
	{
		super();
	}

	/**
	 * Create a connection factory bound to a EMS Server specified by the URL argument,
	 * for example tcp://emshost.example:7222.

	 @param url The url of the EMS server
	*/
	public TibjmsQueueConnectionFactory(String url)
	{
		super(url, null, null);
	}

	/**
	 * Create a connection factory with the given URL and user parameters.
	 *
	 * @param url The url of the EMS server
	 * @param userName The username for this factory
	 * @see TibjmsQueueConnectionFactory#TibjmsQueueConnectionFactory(String)
	 */
	public TibjmsQueueConnectionFactory(String url, String userName)
	{
		super(url, userName, null);
	}

	/**
	 * Create a connection factory with the given URL and user parameters.
	 *
	 * @param url The url of the EMS server
	 * @param userName The username for this factory
	 * @param properties Additional factory properties
	 * @see TibjmsQueueConnectionFactory#TibjmsQueueConnectionFactory(String)
	 */
	public TibjmsQueueConnectionFactory(String url, String userName, Map properties)
	{
		super(url, userName, properties);
	}

	/**
	 *
	 * @throws CloneNotSupportedException if an object cannot be cloned
	 * @return The cloned object
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The cast requires the superclass clone to return an instance of this class.
		return (TibjmsQueueConnectionFactory)super.clone();
	}

	@Override
	public QueueConnection createQueueConnection() throws javax.jms.JMSException
	{
		QueueConnection conn;

		// No explicit credentials are passed; the trace leaves the user field blank.
		conn = (javax.jms.QueueConnection)_createConnection(null, null, false);
		if (((TibjmsConnection)conn)._traceTarget != 0) {
			TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget, 
				"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
				new Object[] {
					toString(),
					"Queue",
					new Long(((TibjmsConnection)conn)._connid),
					"",
					"",
					new Long(((TibjmsConnection)conn)._getUTCoffset()),
					Tibjms.getConnectionActiveURL(conn)
				} );
		}
        return conn;
	}

    @Override
	public javax.jms.QueueConnection createQueueConnection(String userName, String password) throws javax.jms.JMSException
	{
		QueueConnection conn;

		// The trace logs the user name, or "{not set}" when null, and never the password.
		conn = (javax.jms.QueueConnection)_createConnection(userName, password, false);
		if (((TibjmsConnection)conn)._traceTarget != 0) {
			TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget, 
				"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
				new Object[] {
					toString(),
					"Queue",
					new Long(((TibjmsConnection)conn)._connid),
					"user=",
					(userName != null ? userName : (Object)"{not set}"),
					new Long(((TibjmsConnection)conn)._getUTCoffset()),
					Tibjms.getConnectionActiveURL(conn)
				} );
		}
        return conn;
	}

	/**
	 * Plain delegation: this class adds no serialized fields of its own.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws java.io.IOException
	{
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
	{
		super.readExternal(in);
	}
}
