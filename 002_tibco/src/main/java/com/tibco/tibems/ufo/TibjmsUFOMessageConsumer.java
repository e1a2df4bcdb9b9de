/*
 * Wraps a JMS MessageConsumer so that calls survive connection recovery. Each retrying operation
 * waits for the owning TibjmsUFOConnection to be usable and runs against whichever underlying
 * consumer is current. On a JMSException it hands the error to the connection, pauses through
 * TibjmsUFOxUtil.sleepOnRecovery and tries again, and each attempt is bracketed by
 * waitForValidConnection(true) and finishUsingConnection. resetConsumer swaps the underlying
 * consumer while the wrapper keeps the listener, destination, selector and noLocal flag. Received
 * and listener-delivered messages are converted to TibjmsUFOMessage, and a transacted session is
 * marked active when a message arrives. close clears the references under _lock, after which the
 * _get* accessors throw IllegalStateException.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

class TibjmsUFOMessageConsumer implements MessageConsumer
{
    /**
     * The current underlying consumer; resetConsumer replaces it and close nulls it, which is what
     * makes _getConsumer throw.
     */
    protected MessageConsumer               _consumer       = null;
    protected TibjmsUFOConnection           _connection     = null;
    protected TibjmsUFOSession              _session        = null;
    /**
     * Guards the reference fields, the two listener fields and _closed; the accessors hold it only
     * long enough to read a field, never across a blocking call.
     */
    protected Object                        _lock           = new Object();
    /**
     * The InternalMessageListener registered on the underlying consumer, kept so resetConsumer can
     * register the same one on a replacement.
     */
    protected MessageListener               _listener       = null;
    /**
     * The caller's own listener, which the internal listener forwards converted messages to and
     * which getMessageListener returns.
     */
    protected MessageListener               _msgListener    = null;
    protected TibjmsUFODestination          _destination    = null;
    protected String                        _msgSelector    = null;
    protected boolean                       _noLocal        = false;
    /**
     * Set by close before anything else, so a blocking receive that wakes with null can return
     * null instead of retrying.
     */
    protected boolean                       _closed         = false;

    /**
     * Tags 0, 1 and 5 to 7 select a getter in _invoke and tags 2 to 4 a receive form in _receive;
     * an unknown tag raises a RuntimeException.
     */
    private static final int  _GETMESSAGESELECTOR_          = 0;
    private static final int  _GETMESSAGELISTENER_          = 1;
    private static final int  _RECEIVE_                     = 2;
    private static final int  _RECEIVEWITHTIMEOUT_          = 3;
    private static final int  _RECEIVENOWAIT_               = 4;
    protected static final int  _GETQUEUE_                  = 5;
    protected static final int  _GETTOPIC_                  = 6;
    protected static final int  _GETNOLOCAL_                = 7;

    private class InternalMessageListener implements MessageListener
    {
        /**
         * Runs on each asynchronous delivery. If the consumer is already closed, _getSession
         * throws, session stays null and the message is dropped without reaching the user
         * listener. The user listener is read under _lock so a concurrent setMessageListener is
         * seen consistently.
         */
        public void onMessage(javax.jms.Message message)
        {
            TibjmsUFOSession session = null;

            try
            {
                session = _getSession();

                // set as transacted
                if (session.getUFOTransacted() == true)
                {
                    session.setTransactionActive();
                }
            }
            catch (javax.jms.JMSException e) {
                // consumer already closed; message is not delivered
            }

            javax.jms.MessageListener messageListener = null;
            synchronized (_lock)
            {
                messageListener = _msgListener;
            }
            if ((session != null) && (messageListener != null))
            {
                TibjmsUFOInCallback.set(true);

                // convert the JMSMessage into UFOMessage and deliver
                TibjmsUFOMessage ufoMsg = TibjmsUFOMessage.convertJMSMessage (
                    _connection, message);

                messageListener.onMessage(ufoMsg);
                TibjmsUFOInCallback.set(false);
            }
            return;
        }
    }

    /**
     * Getters 1, 5 and 6 return wrapper state rather than asking the consumer, but they still wait
     * for a valid connection and fetch the consumer, so they fail once the consumer is closed.
     * _GETNOLOCAL_ requires the underlying consumer to be a TopicSubscriber. A JMSException is
     * passed to onJMSException and the call is retried after a pause; an IllegalStateException
     * from _getConnection at the top of the loop is outside the try and ends the call.
     */
    protected Object _invoke(int methodTag, Object... paras)
        throws JMSException
    {
        MessageConsumer consumer            = null;
        TibjmsUFOConnection ufoConnection   = null;

        while (true)
        {
            ufoConnection = _getConnection();
            ufoConnection.waitForValidConnection(true);

            try
            {
                consumer = _getConsumer();

                switch (methodTag)
                {
                case _GETMESSAGESELECTOR_:
                    return consumer.getMessageSelector();
                case _GETMESSAGELISTENER_:
                    return _msgListener;
                case _GETQUEUE_:
                    return (javax.jms.Queue) _destination;
                case _GETTOPIC_:
                    return (javax.jms.Topic) _destination;
                case _GETNOLOCAL_:
                    return new Boolean(((javax.jms.TopicSubscriber) consumer).
                        getNoLocal());
                default:
                    throw new RuntimeException(
                        "Invalid MessageConsumer's method: " + methodTag);
                }
            }
            catch (javax.jms.JMSException e) {
                ufoConnection.onJMSException(e);
            }
            finally {
                 ufoConnection.finishUsingConnection();
            }
            // sleep and retry
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    /**
     * Shared body of the three receive calls. receive() returns only a non-null message, or null
     * once the consumer, its session or its connection is closed; any other null or failure leads
     * to a pause and another try. receiveNoWait and receive(timeout) return the converted result
     * of their first successful call, even when that result is null.
     */
    private Message _receive(int methodTag, long timeout)
        throws JMSException
    {
        MessageConsumer consumer        = null;
        TibjmsUFOConnection connection  = null;
        TibjmsUFOSession session        = null;
        Message msg                     = null;
        long targetTime                 = 0L;
        long waittime                   = 0L;

        // targetTime is set only for a positive timeout; with a timeout of 0 or below it stays 0,
        // so after a failure waittime is negative and receive(timeout) returns null.
        if (timeout > 0L)
        {
            targetTime = System.currentTimeMillis() + timeout;
        }

        while (true)
        {
            connection = _getConnection();
            connection.waitForValidConnection(true);

            try
            {
                consumer    = _getConsumer();
                session     = _getSession();

                // Reset on each attempt so that a failed attempt counts as null for the close
                // check and the timeout logic below.
                msg         = null;

                switch (methodTag)
                {
                case _RECEIVE_:
                    msg = consumer.receive();
                    break;
                case _RECEIVEWITHTIMEOUT_:
                    msg = consumer.receive(timeout);
                    break;
                case _RECEIVENOWAIT_:
                    msg = consumer.receiveNoWait();
                    break;
                default:
                    throw new RuntimeException(
                        "Invalid MessageConsumer's method: " + methodTag);
                }

                // Only a delivered message starts a transaction; an empty receive leaves the
                // session untouched.
                if ((msg != null) && (session.getUFOTransacted() == true))
                {
                    session.setTransactionActive();
                }

                if ((msg != null) || (methodTag == _RECEIVENOWAIT_) ||
                    (methodTag == _RECEIVEWITHTIMEOUT_))
                {
                    // convert the JMSMessage into UFOMessage and return
                    return TibjmsUFOMessage.convertJMSMessage(connection, msg);
                }
            }
            catch (javax.jms.JMSException e) {
                connection.onJMSException(e);
            }
            finally {
                connection.finishUsingConnection();
            }
            // _closed is tested first because close sets it before nulling _session and
            // _connection, so the short-circuit never reaches a cleared field.
            if ((msg == null) && (methodTag == _RECEIVE_)) {
                // only recv need to check for close state
                synchronized(_lock) {
                    if (_closed || _session.isClosed() ||
                        _connection.isClosed())
                    {
                        // recv needs to check whether consumer is closed
                        // during waiting - should return null for a closed
                        return null;
                    }
                }
            }
            if (methodTag == _RECEIVEWITHTIMEOUT_)
            {
                // Example: receive(5000) fails after 1200 ms, so waittime is 3800; the loop calls
                // sleepOnRecovery(3800) and retries with receive(1), so the retry does not wait
                // out a fresh full timeout. Once waittime falls to 1 ms or less, null is returned.
                waittime = targetTime - System.currentTimeMillis();
                if (waittime > 1)
                {
                    // sleep and retry
                    TibjmsUFOxUtil.sleepOnRecovery(waittime);
                    timeout = 1;
                    continue;
                }
                return null;
            }
            // receive() arrives here on null or failure, and receiveNoWait only on failure, before
            // the default pause and retry.
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    // no block routine under _lock, those routine should only be called
    // within the UFO library - user should never get here with a closed
    // consumer without exception
    protected TibjmsUFOConnection _getConnection() throws JMSException
    {
        synchronized (_lock)
        {
            // A null field means close has run. IllegalStateException is a JMSException, so inside
            // a retry loop's try block it goes to onJMSException rather than straight to the
            // caller.
            if (_connection == null)
            {
                throw new javax.jms.IllegalStateException("Consumer closed");
            }
            return _connection;
        }
    }

    protected TibjmsUFOSession _getSession() throws JMSException
    {
        synchronized (_lock)
        {
            if (_session == null)
            {
                throw new javax.jms.IllegalStateException("Consumer closed");
            }
            return _session;
        }
    }

    protected MessageConsumer _getConsumer() throws JMSException
    {
        synchronized (_lock)
        {
            if (_consumer == null)
            {
                throw new javax.jms.IllegalStateException("Consumer closed");
            }
            return _consumer;
        }
    }

    /**
     * The selector, destination and noLocal are kept as given; getMessageSelector asks the live
     * consumer instead of returning _msgSelector.
     */
    TibjmsUFOMessageConsumer(
        TibjmsUFOConnection connection, TibjmsUFOSession session,
        MessageConsumer consumer, TibjmsUFODestination destination,
        String msgSelector, boolean noLocal)
    {
        _connection = connection;
        _session    = session;
        _consumer   = consumer;
        _destination = destination;
        _msgSelector = msgSelector;
        _noLocal     = noLocal;
    }

    TibjmsUFODestination getUFODestination()
    {
        return _destination;
    }

    String getUFOMessageSelector()
    {
        return _msgSelector;
    }

    boolean getUFONoLocal()
    {
        return _noLocal;
    }

    /**
     * Registers the existing internal listener on the replacement before installing it, so
     * asynchronous delivery resumes there. A null replacement is rejected with JMSException and
     * leaves the current consumer in place.
     */
    void resetConsumer(MessageConsumer newConsumer)
        throws JMSException
    {
        if (newConsumer == null)
        {
            throw new JMSException ("null parameter");
        }

        // reset listener
        if (_listener != null)
        {
            newConsumer.setMessageListener(_listener);
        }

        _consumer = newConsumer;
    }

    public String getMessageSelector()
        throws JMSException
    {
        return (String) _invoke(_GETMESSAGESELECTOR_);
    }

    public MessageListener getMessageListener()
        throws JMSException
    {
        return (MessageListener) _invoke(_GETMESSAGELISTENER_);
    }

    /**
     * Creates a new internal listener on each call, or uses null to stop delivery, and registers
     * it on the live consumer before the wrapper records it. The closed check under _lock catches
     * a close that ran after registration; its exception takes the onJMSException path, and the
     * next attempt's _getConnection then throws to the caller if the connection was cleared.
     */
    public void setMessageListener(MessageListener listener)
        throws JMSException
    {
        MessageConsumer consumer            = null;
        TibjmsUFOConnection ufoConnection   = null;

        while (true)
        {
            ufoConnection = _getConnection();
            ufoConnection.waitForValidConnection(true);

            try
            {
                consumer = _getConsumer();
                InternalMessageListener internalListener =
                    (listener == null) ? null : new InternalMessageListener();
                consumer.setMessageListener(internalListener);

                synchronized(_lock)
                {
                    if (_consumer == null)
                    {
                        throw new javax.jms.IllegalStateException("Consumer closed");
                    }
                    _listener = internalListener;
                    _msgListener = listener;
                }
                // success, break out
                break;
            }
            catch (javax.jms.JMSException e) {
                ufoConnection.onJMSException(e);
            }
            finally {
                ufoConnection.finishUsingConnection();
            }

            // sleep and retry
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    public Message receive() throws JMSException
    {
        return _receive(_RECEIVE_, 0);
    }

    public Message receive(long timeout) throws JMSException
    {
        return _receive(_RECEIVEWITHTIMEOUT_, timeout);
    }

    public Message receiveNoWait() throws JMSException
    {
        return _receive(_RECEIVENOWAIT_, 0);
    }

    /**
     * Setting _closed first lets a receive() blocked on the old consumer return null when it
     * wakes. A null connection means close already finished, and a null consumer after the wait
     * means another close completed in the meantime. A failure closing the underlying consumer
     * goes to onJMSException, but the unregistering and clearing in finally still run.
     */
    public void close() throws JMSException
    {
        MessageConsumer consumer            = null;
        TibjmsUFOConnection ufoConnection   = null;
        TibjmsUFOSession session            = null;

        synchronized (_lock)
        {
            ufoConnection = _connection;
            _closed       = true;
        }

        if (ufoConnection != null)
        {
            ufoConnection.waitForValidConnection(true);

            synchronized (_lock)
            {
                consumer = _consumer;
                session  = _session;
            }

            if (consumer == null)
            {
                // it has already been closed
                ufoConnection.finishUsingConnection();
                return;
            }

            try
            {
                consumer.close();
            }
            catch (javax.jms.JMSException e) {
                ufoConnection.onJMSException(e);
            }
            finally {
                // close from UFOSession's view
                session.unregisterConsumer(this);
                // clean up this closed consumer
                synchronized (_lock)
                {
                    _session    = null;
                    _consumer   = null;
                    _connection = null;
                }
                ufoConnection.finishUsingConnection();
            }
        }
    }

    /**
     * Returns the underlying consumer's string, or null instead of throwing once the consumer is
     * closed.
     */
    public String toString()
    {
        MessageConsumer consumer            = null;
        TibjmsUFOConnection ufoConnection   = null;

        try {
            ufoConnection = _getConnection();
            ufoConnection.waitForValidConnection(true);
        }
        catch (JMSException ee)
        {
            return null;
        }

        try
        {
            consumer = _getConsumer();
            return consumer.toString();
        }
        catch(JMSException ee)
        {
            return null;
        }
        finally
        {
            ufoConnection.finishUsingConnection();
        }
    }
}
