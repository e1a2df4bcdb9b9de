/*
 * Opens a JMS queue connection to the server's admin queue, sends MapMessage requests stamped with
 * a request code and a save flag, and waits on a private temporary queue for each answer. The
 * constructor builds the connection, session, sender, reply queue and receiver in that order and
 * then starts the connection; disconnect closes it and clears every handle. Request methods are
 * synchronized, so the one receiver and the request counter serve a single request at a time.
 * Static helpers unpack reply messages into maps and arrays.
 */
package com.tibco.tibjms.admin;

import com.tibco.tibjms.GoGetter;
import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.util.Enumeration;
import java.util.Map;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * Class used to send messages to an remote queue and wait and parse the
 * response
 *
 */
class MessengerUtil  {
    /**
     * A reply whose "status" property differs from this value is turned into a
     * TibjmsAdminException built from its "err" text.
     */
    private static final int STATUS_OK = 0;

    private static final String ADMIN_QUEUE_NAME = "$sys.admin";

    /**
     * Milliseconds each wait for a reply may take; receiveReply works on a local copy that shrinks
     * as unrelated replies arrive.
     */
    long TIMEOUT = 60000; // 60 seconds

    private QueueConnection conn = null;
    private QueueSession session = null;
    private Queue adminQueue = null;
    private QueueSender sender = null;
    private Queue replyQueue = null;
    private QueueReceiver receiver = null;

    /**
     * Pre-incremented by sendRequest, so the first tracked request carries sequence 1; shutdown
     * and no-reply sends leave it unchanged.
     */
    private int request_num = 0;

    /**
     * Save flag used by the overloads that take no explicit save argument.
     */
    private boolean autoSave;

    MessengerUtil(String url, String username, String password, Map params)
            throws TibjmsAdminException {
        try {
            // The server URL is appended after this prefix; a null URL leaves the prefix alone.
            String url_admin = "<$admin>:";

            if (url != null) {
                url_admin += url;
            }

            QueueConnectionFactory fact = new TibjmsQueueConnectionFactory(url_admin, null, params);

            conn = fact.createQueueConnection(username, password);

            // provider-specific acknowledge mode
            session = conn.createQueueSession(false, 22);

            adminQueue = session.createQueue(ADMIN_QUEUE_NAME);

            sender = session.createSender(adminQueue);
            // provider-specific delivery mode
            sender.setDeliveryMode(22);

            // Every reply arrives here, because each outgoing request names this queue as its
            // JMSReplyTo.
            replyQueue = session.createTemporaryQueue();
            receiver = session.createReceiver(replyQueue);

            // The connection must be started before receiver.receive can deliver any reply.
            conn.start();

        } catch (Exception e) {
            throw new TibjmsAdminException("Unable to connect to server.", e);
        }
    }

    /**
     * Disconnect from Tibjms Server
     *
     * @throws javax.jms.JMSException on error disconnecting from the
     *                                server
     */
    public synchronized void disconnect() throws JMSException {
        // A second call does nothing, because conn is already null.
        if (conn != null) {
            conn.close();
            conn = null;
            session = null;
            adminQueue = null;
            sender = null;
            replyQueue = null;
            receiver = null;
        }
    }

    synchronized boolean isAutoSave() {
        return autoSave;
    }

    synchronized void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    synchronized MapMessage sendRequest(int code, MapMessage msg)
            throws JMSException, TibjmsAdminException {
        return sendRequest(code, msg, autoSave);
    }

    /**
     * Unlike sendRequest, save is forced to false and no "arseq" is set, and any JMSException from
     * sending or receiving yields null instead of an error; a non-OK status still throws.
     */
    synchronized MapMessage sendShutdownRequest(int code, MapMessage msg)
            throws JMSException, TibjmsAdminException {
        msg.setIntProperty("code", code);
        msg.setBooleanProperty("save", false);
        msg.setJMSReplyTo(replyQueue);

        try {
            sender.send(msg);

            MapMessage reply = (MapMessage) receiver.receive(TIMEOUT);
            if (reply == null)
                return null;

            int status = reply.getIntProperty("status");
            if (status != STATUS_OK) {
                throw TibjmsAdminException.getException(reply.getStringProperty("err"), status);
            }

            return reply;
        } catch (JMSException e) {
            return null;
        }
    }

    /**
     * Reads replies until one carries the wanted "arseq", or carries none or a non-Integer value,
     * which also counts as a match. Example: with a 60000 ms budget, an unrelated reply after 500
     * ms leaves 59500 ms. The loop ends once the budget falls to 10 ms or less, and it then
     * returns the last reply read even though its sequence did not match.
     */
    synchronized MapMessage receiveReply(int request_num) throws JMSException, TibjmsAdminException {
        MapMessage reply = null;

        long timeout = TIMEOUT;
        long time_start;
        long time_end;

        // request/reply synchronization
        // each reply to an request must match specific request sequence number
        // there is only one receiver in create connection so we need to make sure
        // that we read synchronous replies in this case not mess up
        // we read replies until one carries the matching sequence number
        // or the remaining timeout runs out
        do {
            time_start = System.currentTimeMillis();

            // A null result means the whole remaining wait passed with nothing received.
            reply = (MapMessage) receiver.receive(timeout);
            // error receiving reply
            if (reply == null)
                return reply;

            // check if received reply seq matches request sent
            Object seqO = reply.getObjectProperty("arseq");
            // got reply
            if (seqO == null || !(seqO instanceof Integer) || ((Integer) seqO).intValue() == request_num)
                return reply;

            // this is a reply from a different request we need to keep waiting
            // get another reply
            time_end = System.currentTimeMillis();

            // Waits of 200 ms or less are not deducted, so fast unrelated replies do not use up
            // the budget.
            if (time_end - time_start > 200) {
                timeout -= time_end - time_start;
            }
        } while (timeout > 10);

        // could not get reply in reasonable time
        // just return
        return reply;
    }

    synchronized MapMessage sendRequest(int code, MapMessage msg, boolean save)
            throws JMSException, TibjmsAdminException {
        msg.setIntProperty("code", code);
        msg.setBooleanProperty("save", save);
        msg.setJMSReplyTo(replyQueue);

        // The server is expected to echo this number in the reply's "arseq" so that receiveReply
        // can pair them.
        int seq = ++request_num;

        msg.setIntProperty("arseq", seq);

        sender.send(msg);

        MapMessage reply = receiveReply(seq);
        // A null reply from receiveReply means time ran out, and it is reported as a timeout.
        if (reply == null) {
            throw new TibjmsAdminException("Timeout while waiting for server response");
        }

        int status = reply.getIntProperty("status");
        if (status != STATUS_OK) {
            throw TibjmsAdminException.getException(reply.getStringProperty("err"), status);
        }

        return reply;
    }

    synchronized void sendRequestNoReply(int code, MapMessage msg) throws JMSException, TibjmsAdminException {
        sendRequestNoReply(code, msg, autoSave);
    }

    /**
     * Sends without waiting and without a sequence number, so any answer stays queued on
     * replyQueue for later reads.
     */
    synchronized void sendRequestNoReply(int code, MapMessage msg, boolean save)
            throws JMSException, TibjmsAdminException {
        msg.setIntProperty("code", code);
        msg.setBooleanProperty("save", save);
        msg.setJMSReplyTo(replyQueue);

        sender.send(msg);
    }

    /**
     * Returns null once disconnect has cleared the session.
     */
    synchronized MapMessage getMapMessage() throws JMSException {
        if (session != null)
            return session.createMapMessage();

        return null;
    }

    /**
     * Copies every map entry into map; a nested MapMessage becomes a new map of the same class as
     * map, created through its no-argument constructor and filled recursively.
     */
    static void messageToMap(MapMessage msg, Map map) throws JMSException {
        String property;

        for (Enumeration e = msg.getMapNames(); e.hasMoreElements();) {
            property = (String) e.nextElement();
            Object o = msg.getObject(property);

            if (o instanceof MapMessage) {
                Map m = null;

                try {
                    m = (Map) map.getClass().newInstance();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                messageToMap((MapMessage) o, m);
                o = m;
            }

            map.put(property, o);
        }
    }

    /**
     * Reads an array stored as a count under "name.n" plus entries "name.0", "name.1", and so on;
     * for name "x" with "x.n" = 2 it returns the values of "x.0" and "x.1".
     */
    static Object[] getArray(MapMessage msg, String name) throws JMSException {
        name += ".";

        int count = msg.getInt(name + "n");
        Object[] array = new Object[count];

        for (int i = 0; i < count; i++) {
            array[i] = msg.getObject(name + i);
        }

        return array;
    }

    protected void setExceptionListener(ExceptionListener listener) throws JMSException {
        conn.setExceptionListener(listener);
    }
    
    /**
     * Returns 0 when not connected.
     */
    protected long getConnectionId(){
        if (conn != null)
            return GoGetter.getConnectionId((TibjmsConnection) conn);
        return 0;
    }
}
