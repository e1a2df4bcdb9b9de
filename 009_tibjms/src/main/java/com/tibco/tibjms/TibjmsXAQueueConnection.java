package com.tibco.tibjms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

import java.util.Map;

/**
 * EMS implementation of the <code>javax.jms.XAQueueConnection</code> interface.
 * @see javax.jms.XAQueueConnection
 * @see com.tibco.tibjms.TibjmsXAQueueConnectionFactory
 */
public class TibjmsXAQueueConnection extends TibjmsXAConnection implements XAQueueConnection
{
    /**
     * Constructs an <code>TibjmsXAQueueConnection</code> object
     * with the specified configuration information.
     *
     * @param factory
     *      Factory creating this connection
     * @param url
     *      URL of the EMS server
     * @param userName
     *      User name for authentication
     * @param password
     *      Password for authentication
     * @param clientID
     *      Unique ID that identifies this client to the EMS server
     * @param map
     *      Connection properties
     */
    /* package */ TibjmsXAQueueConnection(
        TibjmsxCFImpl factory,
        String url,
        String userName,
        String password,
        String clientID,
        Map map) throws JMSException
    {
	// Nothing XA-specific is set up here; everything is handled by TibjmsXAConnection.
	super(factory, url, userName, password, clientID, map);
    }

    /**
     * Create an <code>XAQueueSession</code> object.
     * @return a new <code>TibjmsXAQueueSession</code> object
     * @throws JMSException
     *             if a JMS internal error occurs
     * @see javax.jms.QueueConnection
     */
    @Override
    public XAQueueSession	createXAQueueSession (
    ) throws JMSException {

        // Arguments: 1 selects a queue session, 0 is the acknowledge mode (unused because the
        // session is transacted), and the final true requests an XA session, which is what the
        // cast relies on.
        TibjmsXAQueueSession	session;

	// Always transacted XAQueueSession (session type 1 is a queue session)
        session = (TibjmsXAQueueSession) _createSession(
		1, true, 0, true);

        // Callers never get null back; a failed creation becomes a JMSException.
        if (session == null) {

            throw new JMSException("Failed to create XA Queue session");
        }
        return session;
    }

    /**
     * Create a <code>QueueSession</code> object.
     * @param transacted
     *            <code>true</code> if the session is transacted
     * @param acknowledgeMode
     *            indicates whether the consumer or the client will acknowledge any
     *            messages it receives; ignored if the session is transacted
     * @return a new <code>QueueSession</code> object
     * @throws JMSException
     *             if a JMS internal error occurs
     * @see javax.jms.QueueSession
     */
    @Override
    public QueueSession createQueueSession(
        boolean transacted,
        int acknowledgeMode
    ) throws JMSException {

        // The three-argument overload gives a plain, non-XA queue session with the caller's own
        // transacted and acknowledge settings, even though this is an XA connection.
        return (QueueSession) super._createSession(
					1,
					transacted,
					acknowledgeMode);
    }

    /**
     * Create a <code>ConnectionConsumer</code> object.
     * @param queue
     *            the queue to access
     * @param messageSelector
     *            only messages with properties matching the message selector expression are delivered; a value of <code>null</code> or an empty
     *            string indicates that there is no message selector
     * @param sessionPool
     *            the server session pool to associate with this <code>ConnectionConsumer</code>
     * @param maxMessages
     *            the maximum number of messages that can be assigned to a server session at one time
     * @throws JMSException
     *             if a JMS internal error occurs
     */
    @Override
    public ConnectionConsumer createConnectionConsumer(
        Queue queue,
        String messageSelector,
        ServerSessionPool sessionPool,
        int maxMessages
    ) throws JMSException {

        // Delegates unchanged; the XA connection adds nothing for connection consumers.
        return super.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
    }
}
