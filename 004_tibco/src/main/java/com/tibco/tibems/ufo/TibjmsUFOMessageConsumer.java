/*
 * Wraps a JMS MessageConsumer so that its operations survive reconnection. Each operation waits
 * for a valid connection, runs against the current underlying consumer, and on JMSException
 * reports to the connection, sleeps and retries. resetConsumer swaps in a new underlying consumer
 * and reattaches the internal listener, which wraps each delivered message before handing it to
 * the application's listener. _lock guards the fields that close clears, and after close the
 * getters throw IllegalStateException. Every waitForValidConnection is paired with a
 * finishUsingConnection.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

class TibjmsUFOMessageConsumer implements MessageConsumer {

    /**
     * Current underlying consumer; replaced by resetConsumer and nulled by close.
     */
    protected MessageConsumer _consumer;
    protected TibjmsUFOConnection _connection;
    protected TibjmsUFOSession _session;
    /**
     * Guards reads and writes of the consumer, session, connection, listener and closed fields,
     * which are shared between application threads, delivery threads and close.
     */
    protected Object _lock = new Object();
    /**
     * The InternalMessageListener registered on the underlying consumer; resetConsumer registers
     * it again on a replacement consumer.
     */
    protected javax.jms.MessageListener _listener = null;
    /**
     * The application's listener that the internal listener forwards to; getMessageListener
     * returns this one.
     */
    protected javax.jms.MessageListener _msgListener = null;
    /**
     * The creation arguments stored here are returned unchanged by the getUFO accessors below.
     */
    protected TibjmsUFODestination _destination = null;
    protected String _msgSelector = null;
    protected boolean _noLocal = false;
    /**
     * Name of the shared subscription of a consumer made by createSharedConsumer, else null.
     */
    protected String _sharedName = null;
    /**
     * Set first thing in close; a blocking receive that gets null checks it to decide whether to
     * stop retrying.
     */
    protected boolean _closed = false;

    /**
     * Operation tags for _invoke and _receive. Tags 0-4 are private, while 5-7 are protected so
     * subclasses can pass them to _invoke.
     */
    private static final int
            _GETMESSAGESELECTOR_ = 0,
            _GETMESSAGELISTENER_ = 1,
            _RECEIVE_ = 2,
            _RECEIVEWITHTIMEOUT_ = 3,
            _RECEIVENOWAIT_ = 4;
    protected static final int
            _GETQUEUE_ = 5,
            _GETTOPIC_ = 6,
            _GETNOLOCAL_ = 7;

    private class InternalMessageListener implements MessageListener {

        /**
         * If the session cannot be obtained, the exception is swallowed, session stays null and
         * the message is dropped unseen. TibjmsUFOInCallback is true only while the application
         * listener runs.
         */
        public void onMessage(Message message) {
            TibjmsUFOSession session = null;
            try {
                session = _getSession();
                if (session.getUFOTransacted()) {
                    session.setTransactionActive();
                }
            } catch (JMSException e) {
            }
            javax.jms.MessageListener msgListener = null;
            // The listener is read under the lock because setMessageListener writes it from
            // another thread.
            synchronized (_lock) {
                msgListener = _msgListener;
            }
            if ((session != null) && (msgListener != null)) {
                TibjmsUFOInCallback.set(true);
                TibjmsUFOMessage ufoMsg = TibjmsUFOMessage.convertJMSMessage(_connection, message);
                msgListener.onMessage(ufoMsg);
                TibjmsUFOInCallback.set(false);
            }
        }
    }

    /**
     * Retry loop shared by the simple getters. An unknown tag throws RuntimeException, which is
     * not caught, so it is not retried.
     */
    protected Object _invoke(int methodTag, Object... paras) throws JMSException {
        MessageConsumer consumer = null;
        TibjmsUFOConnection connection = null;
        while (true) {
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                consumer = _getConsumer();
                switch (methodTag) {
                    case _GETMESSAGESELECTOR_:
                        return consumer.getMessageSelector();
                    case _GETMESSAGELISTENER_:
                        return _msgListener;
                    case _GETQUEUE_:
                        return (Queue) _destination;
                    case _GETTOPIC_:
                        return (Topic) _destination;
                    case _GETNOLOCAL_:
                        // Casts to TopicSubscriber, so a queue receiver gets ClassCastException
                        // here.
                        return new Boolean(((TopicSubscriber) consumer).getNoLocal());
                    default:
                        throw new RuntimeException("Invalid MessageConsumer's method: " + methodTag);
                }
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            } finally {
                connection.finishUsingConnection();
            }
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    /**
     * The deadline is fixed once from the first call's timeout, so retries do not extend the total
     * wait.
     */
    private Message _receive(int methodTag, long timeout) throws JMSException {
        MessageConsumer consumer = null;
        TibjmsUFOConnection connection = null;
        TibjmsUFOSession session = null;
        Message message = null;
        long targetTime = 0;
        long waitTime = 0;
        if (timeout > 0) {
            targetTime = System.currentTimeMillis() + timeout;
        }
        while (true) {
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                consumer = _getConsumer();
                session = _getSession();
                message = null;
                switch (methodTag) {
                    case _RECEIVE_:
                        message = consumer.receive();
                        break;
                    case _RECEIVEWITHTIMEOUT_:
                        message = consumer.receive(timeout);
                        break;
                    case _RECEIVENOWAIT_:
                        message = consumer.receiveNoWait();
                        break;
                    default:
                        throw new RuntimeException("Invalid MessageConsumer's method: " + methodTag);
                }
                // A message received in a transacted session marks the session's transaction
                // active before the message is returned.
                if (message != null) {
                    if (session.getUFOTransacted()) {
                        session.setTransactionActive();
                    }
                }
                // The no-wait and timed forms return even a null result. The plain blocking form
                // returns only a real message; a null from it falls through to the closed check
                // below.
                if ((message != null) ||
                        (methodTag == _RECEIVENOWAIT_) ||
                        (methodTag == _RECEIVEWITHTIMEOUT_)) {
                    return TibjmsUFOMessage.convertJMSMessage(connection, message);
                }
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            } finally {
                connection.finishUsingConnection();
            }
            // A null from a blocking receive ends the loop only when the consumer, session or
            // connection has been closed; otherwise it waits and retries.
            if ((message == null) && (methodTag == _RECEIVE_)) {
                boolean open = false;
                synchronized (_lock) {
                    open = ((!_closed) && (!_session.isClosed()) && (!_connection.isClosed()));
                }
                if (!open) {
                    //this consumer has been closed
                    return null;
                }
            }
            // Reached for timed receive only after a JMSException. Example: timeout 5000 with a
            // failure at 1200 ms gives waitTime 3800, so the code sleeps for 3800 and then retries
            // with timeout 1. Once waitTime is 1 or less, the call returns null.
            if (methodTag == _RECEIVEWITHTIMEOUT_) {
                waitTime = targetTime - System.currentTimeMillis();
                if (waitTime > 1) {
                    TibjmsUFOxUtil.sleepOnRecovery(waitTime);
                    timeout = 1;
                } else {
                    //time expired
                    return null;
                }
            }
            else
                TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    /**
     * Throws IllegalStateException once close has nulled the field; _getSession and _getConsumer
     * follow the same rule.
     */
    protected TibjmsUFOConnection _getConnection() throws JMSException {
        synchronized (_lock) {
            if (_connection == null) {
                throw new javax.jms.IllegalStateException("Consumer closed");
            }
            return _connection;
        }
    }

    protected TibjmsUFOSession _getSession() throws JMSException {
        synchronized (_lock) {
            if (_session == null) {
                throw new javax.jms.IllegalStateException("Consumer closed");
            }
            return _session;
        }
    }

    protected MessageConsumer _getConsumer() throws JMSException {
        synchronized (_lock) {
            if (_consumer == null) {
                throw new javax.jms.IllegalStateException("Consumer closed");
            }
            return _consumer;
        }
    }

    TibjmsUFOMessageConsumer(TibjmsUFOConnection connection,
                             TibjmsUFOSession session,
                             MessageConsumer consumer,
                             TibjmsUFODestination destination,
                             String messageSelector,
                             boolean noLocal) {
        _connection = connection;
        _session = session;
        _consumer = consumer;
        _destination = destination;
        _msgSelector = messageSelector;
        _noLocal = noLocal;
    }

    TibjmsUFODestination getUFODestination() {
        return _destination;
    }

    String getUFOMessageSelector() {
        return _msgSelector;
    }

    boolean getUFONoLocal() {
        return _noLocal;
    }

    String getUFOSharedName() {
        return _sharedName;
    }

    /**
     * Reattaches the internal listener so that asynchronous delivery continues on the replacement
     * consumer. A null replacement is rejected with JMSException.
     */
    void resetConsumer(MessageConsumer newConsumer) throws JMSException {
        if (newConsumer == null) {
            throw new JMSException("null parameter");
        }
        if (_listener != null) {
            newConsumer.setMessageListener(_listener);
        }
        _consumer = newConsumer;
    }

    public String getMessageSelector() throws JMSException {
        return (String) _invoke(_GETMESSAGESELECTOR_);
    }

    public MessageListener getMessageListener() throws JMSException {
        return (MessageListener) _invoke(_GETMESSAGELISTENER_);
    }

    /**
     * Registers a fresh InternalMessageListener, or null to clear, on the underlying consumer,
     * then records both listeners under the lock.
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        MessageConsumer consumer = null;
        TibjmsUFOConnection connection = null;
        while (true) {
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                //the consumer may close right here
                consumer = _getConsumer();
                InternalMessageListener internalListener =
                    (listener == null) ? null : new InternalMessageListener();
                consumer.setMessageListener(internalListener);
                synchronized (_lock) {
                    // Checks again under the lock because close may have run since _getConsumer
                    // returned.
                    if (_consumer == null) {
                        throw new javax.jms.IllegalStateException("Consumer closed");
                    }
                    _listener = internalListener;
                    _msgListener = listener;
                }
                return;
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            } finally {
                connection.finishUsingConnection();
            }
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    public Message receive() throws JMSException {
        return _receive(_RECEIVE_, 0);
    }

    public Message receive(long timeout) throws JMSException {
        return _receive(_RECEIVEWITHTIMEOUT_, timeout);
    }

    public Message receiveNoWait() throws JMSException {
        return _receive(_RECEIVENOWAIT_, 0);
    }

    /**
     * Marks the consumer closed before waiting, so a concurrent blocking receive stops retrying. A
     * second call returns at once because close has already nulled _connection.
     */
    public void close() throws JMSException {
        TibjmsUFOConnection connection = null;
        TibjmsUFOSession session = null;
        MessageConsumer consumer = null;
        synchronized (_lock) {
            connection = _connection;
            _closed = true;
        }
        if (connection == null) {
            return;
        }
        connection.waitForValidConnection(true);
        synchronized (_lock) {
            consumer = _consumer;
            session = _session;
        }
        // The early return still calls finishUsingConnection, to pair with the wait above.
        if (consumer == null) {
            connection.finishUsingConnection();
            return;
        }
        // A failure of the underlying close is reported to the connection but neither thrown nor
        // retried. Unregistering and clearing the fields happen in the finally block whatever the
        // outcome.
        try {
            consumer.close();
        } catch (JMSException ex) {
            connection.onJMSException(ex);
        } finally {
            session.unregisterConsumer(this);
            synchronized (_lock) {
                _session = null;
                _consumer = null;
                _connection = null;
            }
            connection.finishUsingConnection();
        }
    }

    /**
     * Best effort: any exception is swallowed and the consumer prints as null.
     * finishUsingConnection runs only if a connection was obtained.
     */
    public String toString() {
        MessageConsumer consumer = null;
        TibjmsUFOConnection connection = null;
        try {
            connection = _getConnection();
            connection.waitForValidConnection(true);
            consumer = _getConsumer();
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.finishUsingConnection();
            }
        }
        return "UFOMessageConsumer[consumer=" + consumer + "]";
    }
}
