package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Referenceable;

/**
 * Implements the XATopicConnectionFactory interface.
 * <P>
 * A client may use an XATopicConnectionFactory to create XATopicConnections.
 * 
 * @see com.tibco.tibjms.TibjmsXATopicConnection
 * @see javax.jms.XATopicConnectionFactory
 * @see javax.jms.XAQueueConnectionFactory
 * @see java.io.Serializable
 * @see javax.naming.Referenceable
 */

public class TibjmsXATopicConnectionFactory extends TibjmsXAConnectionFactory
                                      implements XATopicConnectionFactory,
                                                 TopicConnectionFactory,
                                                 Serializable,
                                                 Referenceable {

    /**
     * Fixed serialization id for the factory.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an XA-topic connection factory.
     */
    public TibjmsXATopicConnectionFactory() {
        super();
    }

    /**
     * Constructs an XA-topic connection factory using the given URL.
     */
    public TibjmsXATopicConnectionFactory(String serverUrl) {
        // The user name and socket parameters are left null, meaning not set.
        super(serverUrl, null, null);
    }

    /**
     * Constructs an XA-topic connection factory using the given URL and user
     * name.
     */
    public TibjmsXATopicConnectionFactory(String serverUrl, String userName) {
        super(serverUrl, userName, null);
    }

    /**
     * Constructs an XA-topic connection factory using the given URL, user
     * name, and client socket parameters.
     */
    public TibjmsXATopicConnectionFactory(String serverUrl, String userName, Map clientSocketParams) {
        super(serverUrl, userName, clientSocketParams);
    }

    /**
     * Clones the XA-topic connection factory.
     */
    @Override
    public Object clone()
                        throws CloneNotSupportedException {
        // The cast confirms that the clone keeps its topic factory type.
        return (TibjmsXATopicConnectionFactory) super.clone();
    }

    /**
     * Creates an XA topic connection using no username or password.
     * 
     * @return an XATopicConnection
     * @exception JMSException
     */
    @Override
    public XATopicConnection createXATopicConnection()
                                                      throws JMSException {

        // true selects the XA connection so that the XATopicConnection cast holds.
        XATopicConnection conn = (XATopicConnection) _createConnection(
                                                                        null,
                                                                        null,
                                                                        true);
        // The trace is written only when a trace target is set; with no credentials the user
        // fields are blank.
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "XATopic",
                               new Long(((TibjmsConnection) conn)._connid), "", "", new Long(
                                                                        ((TibjmsConnection) conn).
                                                                            _getUTCoffset())});
        }
        return conn;
    }

    /**
     * Creates an XA topic connection with the specified user identity.
     * 
     * @param username :
     *            the username
     * @param password :
     *            the password for this username
     * @return an XATopicConnection
     * @exception JMSException
     * @see javax.jms.TopicConnection
     */
    @Override
    public XATopicConnection createXATopicConnection(String username,
                                                      String password)
                                                                      throws JMSException {

        // The caller's credentials are passed through on the XA path.
        XATopicConnection conn = (XATopicConnection) _createConnection(
                                                                        username,
                                                                        password,
                                                                        true);
        // The user name is logged, shown as "{not set}" when null, and the password is never
        // logged.
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "XATopic",
                               new Long(((TibjmsConnection) conn)._connid),
                               "user=",
                               username != null ? username
                                               : "{not set}",
                               new Long(((TibjmsConnection) conn)._getUTCoffset())});
        }
        return conn;
    }

    /**
     * Creates a topic connection using no username or password.
     * 
     * @return a TopicConnection
     * @exception JMSException
     */
    @Override
    public TopicConnection createTopicConnection()
                                                  throws JMSException {

        // false gives a plain topic connection.
        TopicConnection conn = (TopicConnection) _createConnection(null,
                                                                  null, false);
        // Same trace format, labelled "Topic".
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "Topic",
                               new Long(((TibjmsConnection) conn)._connid), "", "", new Long(
                                                                        ((TibjmsConnection) conn).
                                                                            _getUTCoffset())});
        }
        return conn;
    }

    /**
     * Creates a topic connection with the specified user identity.
     * 
     * @param username :
     *            the username
     * @param password :
     *            the password for this username
     * @return a TopicConnection
     * @exception JMSException
     * @see javax.jms.TopicConnection
     */
    @Override
    public TopicConnection createTopicConnection(String username,
                                                  String password)
                                                                  throws JMSException {

        // This is the non-XA path with explicit credentials.
        TopicConnection conn = (TopicConnection) _createConnection(
                                                                   username,
                                                                   password,
                                                                   false);
        // The password is left out of the trace output.
        if (((TibjmsConnection) conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
                               "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
                               new Object[]{toString(),
                               "Topic",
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
        // With null credentials the factory's default identity is used.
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
        // The session mode is validated, if at all, by the shared builder.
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
