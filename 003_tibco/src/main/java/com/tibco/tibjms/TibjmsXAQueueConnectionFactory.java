package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.naming.Referenceable;

/**
 * Implements the XAQueueConnectionFactory interface.
 * <P>
 * A client may use an XAQueueConnectionFactory to create XAQueueConnections.
 * 
 * @see com.tibco.tibjms.TibjmsXAQueueConnection
 * @see javax.jms.XAQueueConnectionFactory
 * @see javax.jms.XATopicConnectionFactory
 * @see java.io.Serializable
 * @see javax.naming.Referenceable
 */

public class TibjmsXAQueueConnectionFactory extends TibjmsXAConnectionFactory
                                            implements XAQueueConnectionFactory,
                                                       QueueConnectionFactory,
                                                       Serializable,
                                                       Referenceable {

    /**
     * Fixed version id so serialized factories stay compatible while the class layout does not
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an XA-queue connection factory.
     */
    public TibjmsXAQueueConnectionFactory() {
        super();
    }

    /**
     * Constructs an XA-queue connection factory using the given URL.
     */
    public TibjmsXAQueueConnectionFactory(String serverUrl) {
        // A null user name and null socket parameters leave those settings unset on the factory.
        super(serverUrl, null, null);
    }

    /**
     * Constructs an XA-queue connection factory using the given URL and user
     * name.
     */
    public TibjmsXAQueueConnectionFactory(String serverUrl, String userName) {
        super(serverUrl, userName, null);
    }
    
    /**
     * Constructs an XA-queue connection factory using the given URL, user
     * name, and client socket parameters.
     */
    public TibjmsXAQueueConnectionFactory(String serverUrl, String userName, Map clientSocketParams) {
        super(serverUrl, userName, clientSocketParams);
    }
    
    /**
     * Clones the XA-queue connection factory.
     */
    @Override
    public Object clone()
                        throws CloneNotSupportedException {
        // The cast checks that the superclass clone kept the runtime class.
        TibjmsXAQueueConnectionFactory dup = (TibjmsXAQueueConnectionFactory) super.clone();
        return dup;
    }

    /**
     * Creates an XA queue connection using no username or password.
     * 
     * @return an XAQueueConnection
     * @exception JMSException
     */
    @Override
    public XAQueueConnection createXAQueueConnection()
                                                      throws JMSException {

        // The final true asks for an XA connection, which makes the cast to XAQueueConnection
        // valid.
        XAQueueConnection conn = (XAQueueConnection) _createConnection(null,
                                                                        null,
                                                                        true);
        // Tracing runs only when the connection has a non-zero trace target, so untraced
        // connections skip building the message.
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            // The two empty strings fill the user slots, so the trace shows no user for this
            // no-credentials call.
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "XAQueue",
                               new Long(((TibjmsConnection) conn)._connid), "", "", new Long(
                                                                        ((TibjmsConnection) conn).
                                                                            _getUTCoffset())});
        }
        return conn;
    }

    /**
     * Creates an XA queue connection with the specified user identity.
     * 
     * @param username :
     *            the username
     * @param password :
     *            the password for this username
     * @return an XAQueueConnection
     * @exception JMSException
     * @see javax.jms.QueueConnection
     */
    @Override
    public XAQueueConnection createXAQueueConnection(String username,
                                                      String password)
                                                                      throws JMSException {

        // The caller's credentials are passed through, and true selects the XA connection type.
        XAQueueConnection conn = (XAQueueConnection) _createConnection(
                                                                        username,
                                                                        password,
                                                                        true);
        // This trace shows the user name but never the password; a null user name is printed as
        // "{not set}".
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "XAQueue",
                               new Long(((TibjmsConnection) conn)._connid),
                               "user=",
                               username != null ? username
                                               : "{not set}",
                               new Long(((TibjmsConnection) conn)._getUTCoffset())});
        }
        return conn;
    }

    /**
     * Creates a queue connection using no username or password.
     * 
     * @return a QueueConnection
     * @exception JMSException
     */
    @Override
    public QueueConnection createQueueConnection()
                                                  throws JMSException {

        // false asks for a plain connection, so the result can be used as an ordinary
        // QueueConnection.
        QueueConnection conn = (QueueConnection) _createConnection(null,
                                                                  null, false);
        // Same trace as the XA case, except that it is labelled "Queue".
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "Queue",
                               new Long(((TibjmsConnection) conn)._connid), "", "", new Long(
                                                                        ((TibjmsConnection) conn).
                                                                            _getUTCoffset())});
        }
        return conn;
    }

    /**
     * Creates a queue connection with the specified user identity.
     * 
     * @param username :
     *            the username
     * @param password :
     *            the password for this username
     * @return a QueueConnection
     * @exception JMSException
     * @see javax.jms.QueueConnection
     */
    @Override
    public QueueConnection createQueueConnection(String username,
                                                  String password)
                                                                  throws JMSException {

        // This is the non-XA path with explicit credentials.
        QueueConnection conn = (QueueConnection) _createConnection(
                                                                   username,
                                                                   password,
                                                                   false);
        // The user name is logged and the password is left out.
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "Queue",
                               new Long(((TibjmsConnection) conn)._connid),
                               "user=",
                               username != null ? username
                                               : "{not set}",
                               new Long(((TibjmsConnection) conn)._getUTCoffset())});
        }
        return conn;
    }

    /**
     * Creates a JMSContext with the connection factory default user
     * identity, and session mode AUTO_ACKNOWLEDGE.
     * 
     * @returns a JMSContext
     */
    @Override
    public JMSContext createContext() {
        // Session mode and credentials are handed to the shared context builder; null credentials
        // use the factory defaults.
        return _createJMSContext(null, null, JMSContext.AUTO_ACKNOWLEDGE);
    }

    /**
     * Creates a JMSContext with the connection factory default user
     * identity, and the specified session mode.
     * 
     * @param sessionMode the session mode
     * @returns a JMSContext
     */
    @Override
    public JMSContext createContext(int sessionMode) {
        // The session mode is not checked here; the shared builder decides what it accepts.
        return _createJMSContext(null, null, sessionMode);
    }

    /**
     * Creates a JMSContext with the specified user identity and
     * session mode AUTO_ACKNOWLEDGE.
     * 
     * @param userName the user name
     * @param password the password
     * @returns a JMSContext
     */
    @Override
    public JMSContext createContext(String userName, String password) {
        return _createJMSContext(userName, password, JMSContext.AUTO_ACKNOWLEDGE);
    }

    /**
     * Creates a JMSContext with the specified user identity and session mode.
     * 
     * @param userName the user name
     * @param password the password
     * @param sessionMode the session mode
     * @returns a JMSContext
     */
    @Override
    public JMSContext createContext(String userName, String password, int sessionMode) {
        return _createJMSContext(userName, password, sessionMode);
    }

}
