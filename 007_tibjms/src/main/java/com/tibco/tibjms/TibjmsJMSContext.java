/*
 * Implements the JMS simplified-API context on top of a TibjmsConnection and a session owned by
 * each context, turning every checked JMSException those objects throw into the matching unchecked
 * JMS runtime exception. Contexts made through createContext share the first context's connection
 * and a common Vector of live contexts; each close removes its context from that Vector, and the
 * last one to leave closes the connection. Most public operations take the per-context _lock and
 * reject a closed context with IllegalStateRuntimeException. Producers made here are tracked and
 * closed with the context, while consumers register themselves so acknowledge can confirm through
 * one of them.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidClientIDRuntimeException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidDestinationRuntimeException;
import javax.jms.InvalidSelectorException;
import javax.jms.InvalidSelectorRuntimeException;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.JMSSecurityRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageNotWriteableRuntimeException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionInProgressRuntimeException;
import javax.jms.TransactionRolledBackException;
import javax.jms.TransactionRolledBackRuntimeException;

/**
 * <P>
 * <B>Application developers will not typically create instances of this class.</B>
 * <P>
 * 
 */

public class TibjmsJMSContext implements JMSContext, TibjmsxConst
{
    /**
     * Connection shared by every context in _contexts. Only the close that empties that list sets
     * this field to null, so it is usable only while this context is open.
     */
    protected TibjmsConnection _connection = null;
    /**
     * Session owned by this context alone, created in either constructor and closed in close().
     * Message creation, browsing, transactions, recovery and acknowledgement all go through it.
     */
    protected TibjmsxSessionImp _session = null;
    /**
     * Live contexts sharing _connection. The first constructor creates it holding just this
     * context, and the second appends to the Vector it is given. Vector's own methods are
     * synchronized, which matters here because sibling contexts change it while holding only their
     * own separate _lock objects.
     */
    protected Vector<JMSContext> _contexts = null;
    /**
     * Producers made by createProducer; the list is created on first use, and close() closes each
     * entry and then empties it.
     */
    private LinkedList<TibjmsJMSProducer> _producers = null;
    /**
     * Consumers added by _addConsumerToList and dropped by _removeConsumerFromList; acknowledge
     * confirms through the head of this list. It stays null until the first consumer registers.
     */
    private LinkedList<TibjmsJMSConsumer> _consumers = null;
    /**
     * Set once by close() and never reset; _checkClosed and _getActiveURL read it.
     */
    protected boolean _closed = false;
    /**
     * True only until the first operation on this context: nearly every method sets it to false,
     * and setClientID passes its current value to the connection before clearing it.
     */
    protected boolean _clear = true;
    /**
     * Stored by setAutoStart and returned by getAutoStart and toString; nothing else in this class
     * reads it.
     */
    private boolean _autoStart = true;
    /**
     * Guards the fields of this context only; sibling contexts sharing the connection each hold
     * their own lock.
     */
    Object _lock = new Object();

    /**
     * default constructor
     */
    TibjmsJMSContext()
    {
    }

    /**
     * Builds a standalone context that opens its own connection with the given credentials. The
     * session mode must be one of the four JMSContext constants, or JMSRuntimeException is thrown
     * before any connection is made.
     */
    TibjmsJMSContext(TibjmsxCFImpl factory, String userName, String password, int sessionMode)
    {
        if (sessionMode != JMSContext.AUTO_ACKNOWLEDGE &&
                sessionMode != JMSContext.CLIENT_ACKNOWLEDGE &&
                sessionMode != JMSContext.DUPS_OK_ACKNOWLEDGE &&
                sessionMode != JMSContext.SESSION_TRANSACTED)
            throw new JMSRuntimeException("Illegal session mode for JMSContext");

        try
        {
            _connection = (TibjmsConnection) ((TibjmsConnectionFactory) factory).createConnection(userName, password);
        }
        catch (JMSSecurityException ex)
        {
            // JMSSecurityException is caught ahead of its superclass JMSException, so
            // authentication failures surface as JMSSecurityRuntimeException and not as the
            // generic runtime type.
            throw _buildJMSSecurityRuntimeException(ex);
        }
        catch (JMSException ex)
        {
            throw _buildJMSRuntimeException(ex);
        }
        try
        {
            // The transacted flag is derived from the mode, so only SESSION_TRANSACTED yields a
            // transacted session; the mode itself is passed along in every case.
            _session = _connection._createSession(0, sessionMode == JMSContext.SESSION_TRANSACTED, sessionMode, false);
        }
        catch (JMSException je)
        {
            // Without this close, the new connection would stay open with no context owning it. A
            // failure while closing is swallowed, so the session error is the one reported.
            try
            {
                _connection.close();
            }
            catch (JMSException ex)
            {
            }
            throw _buildJMSRuntimeException(je);
        }
        // This context starts the sharing list; later createContext calls append siblings to the
        // same Vector.
        _contexts = new Vector<JMSContext>();
        _contexts.add(this);
    }

    /**
     * Builds a sibling for createContext: it reuses an already open connection and joins the
     * caller's list of contexts. Unlike the other constructor, it does not test the session mode
     * itself before passing it to _createSession.
     */
    TibjmsJMSContext(TibjmsConnection connection, int sessionMode, Vector<JMSContext> contexts)
    {
        _connection = connection;
        try
        {
            _session = _connection._createSession(0, sessionMode == JMSContext.SESSION_TRANSACTED, sessionMode, false);
        }
        catch (JMSException je)
        {
            // On failure nothing is added to the list, so the shared connection keeps exactly its
            // current owners.
            throw _buildJMSRuntimeException(je);
        }

        _contexts = contexts;
        _contexts.add(this);
    }

    /**
     * Acknowledges consumed messages only in CLIENT_ACKNOWLEDGE mode. In any other mode, or with
     * no registered consumer, it returns without doing anything or raising an error.
     */
    public void acknowledge()
    {
        TibjmsMessageConsumer consumer = null;

        synchronized (_lock)
        {
            _checkClosed();
            try
            {

                if (_session.getAcknowledgeMode() != JMSContext.CLIENT_ACKNOWLEDGE)
                    return;

                if ((_consumers == null) || (_consumers.size() == 0))
                    return;

                // Trace output is written only when the connection has a nonzero trace target; the
                // pattern formats the connection id and session id as numbers.
                if (_connection._traceTarget != 0)
                {
                    TibjmsxTrace.write(_connection._traceTarget,
                            "Acknowledge JMSContext " + "conn={0,number,###0.##} sess={1,number,###0.##}", new Object[] { new Long(_connection._connid),
                                    new Long(_session._getSessid()) });
                }

                _clear = false;
                // getFirst would throw on an empty list, which the size check above has already
                // ruled out; the head consumer is then handed to the session's confirm call.
                TibjmsJMSConsumer cons = (TibjmsJMSConsumer) _consumers.getFirst();
                consumer = cons._consumer;

                // ok, pick the first consumer on the list and let it confirm
                _session._confirmJMSContext(consumer);

            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Closes this context's producers and session, leaves its consumers open, and closes the
     * shared connection only when this was the last context in _contexts. A second call on an
     * already closed context returns without doing anything more.
     */
    public void close()
    {
        try
        {
            // The session's legal-use check runs before the lock and before the closed test, so a
            // refusal is reported as IllegalStateRuntimeException.
            _session._checkLegalAPIUse(6);
        }
        catch (javax.jms.IllegalStateException ex)
        {
            throw _buildIllegalStateRuntimeException(ex);
        }
        synchronized (_lock)
        {
            if (_closed)
            {
                return;
            }
            _clear = false;
            // Marked closed before the closes below, so even if one of them throws, later calls
            // see the context as closed.
            _closed = true;
            try
            {
                // if there were producers, they need to close as well
                // but the consumers can remain open!!!
                if (_producers != null)
                {
                    for (Iterator<TibjmsJMSProducer> it = _producers.iterator(); it.hasNext();)
                    {
                        TibjmsJMSProducer prod = it.next();
                        prod._producer.close();
                    }
                    _producers.clear();
                }
                // The session is closed only after every producer created on it has been closed.
                _session.close();
                // Example: three contexts share one connection. Closing two of them leaves one
                // entry and the connection stays open; closing the third empties the list and
                // closes the connection.
                _contexts.remove(this);
                // if all contexts closed we can close the connection as well
                if (_contexts.isEmpty())
                {
                    _connection.close();
                    // Nulled so the closed context keeps no reference to the connection it just
                    // closed.
                    _connection = null;
                }
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Commits the session's transaction. The catch order maps each specific JMSException subclass
     * to its own runtime exception before the generic JMSException branch.
     */
    public void commit()
    {
        try
        {
            // Asks the session whether commit is allowed from the current caller, before taking
            // the lock; a refusal becomes IllegalStateRuntimeException.
            _session._checkLegalAPIUse(3);
        }
        catch (javax.jms.IllegalStateException ex)
        {
            throw _buildIllegalStateRuntimeException(ex);
        }
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                _session.commit();
            }
            catch (TransactionInProgressException ex)
            {
                throw _buildTransactionInProgressRuntimeException(ex);
            }
            catch (TransactionRolledBackException ex)
            {
                throw _buildTransactionRolledBackRuntimeException(ex);
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Delegates to the session; destination and selector errors become their dedicated runtime
     * exceptions, and any other JMSException becomes JMSRuntimeException.
     */
    public QueueBrowser createBrowser(Queue queue, String messageSelector)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createBrowser(queue, messageSelector);
            }
            catch (InvalidDestinationException ex)
            {
                throw _buildInvalidDestinationRuntimeException(ex);
            }
            catch (InvalidSelectorException ex)
            {
                throw _buildInvalidSelectorRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public QueueBrowser createBrowser(Queue queue)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createBrowser(queue);
            }
            catch (InvalidDestinationException ex)
            {
                throw _buildInvalidDestinationRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Like the other message factories, it only checks state, clears _clear and delegates to the
     * session, wrapping any failure in JMSRuntimeException.
     */
    public BytesMessage createBytesMessage()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createBytesMessage();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * The consumer is built with this context as its owner. It is not put in _consumers here; that
     * list changes only through _addConsumerToList and _removeConsumerFromList.
     */
    public JMSConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, destination, messageSelector, noLocal);
            return cons;
        }
    }

    public JMSConsumer createConsumer(Destination destination, String messageSelector)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, destination, messageSelector);
            return cons;
        }
    }

    public JMSConsumer createConsumer(Destination destination)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, destination);
            return cons;
        }
    }

    /**
     * Creates a sibling on the same connection and sharing list. Because of the sibling, closing
     * this context later will not close the connection while the sibling is still open.
     */
    public JMSContext createContext(int sessionMode)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            return new TibjmsJMSContext(_connection, sessionMode, _contexts);
        }
    }

    /**
     * Passes the topic, subscription name, selector and noLocal straight to the TibjmsJMSConsumer
     * overload that takes all four.
     */
    public JMSConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, topic, name, messageSelector, noLocal);
            return cons;
        }
    }

    public JMSConsumer createDurableConsumer(Topic topic, String name)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            // The literal flag pair here is (false, true). createSharedConsumer(topic, name)
            // passes (true, false) and createSharedDurableConsumer(topic, name) passes (true,
            // true), and these pairs are what tell the topic-and-name consumer kinds apart.
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, false, true, topic, name);
            return cons;
        }
    }

    public MapMessage createMapMessage()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createMapMessage();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public Message createMessage()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createMessage();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public ObjectMessage createObjectMessage()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createObjectMessage();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public ObjectMessage createObjectMessage(Serializable object)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createObjectMessage(object);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Producers are remembered so that close() can close them. The list is created lazily, and the
     * producer is returned after the lock is released.
     */
    public JMSProducer createProducer()
    {
        TibjmsJMSProducer producer = null;
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            producer = new TibjmsJMSProducer(this);
            if (_producers == null)
                _producers = new LinkedList<TibjmsJMSProducer>();
            _producers.add(producer);
        }
        return producer;
    }

    /**
     * Besides JMS errors, it also catches IllegalArgumentException from the session and wraps it
     * in JMSRuntimeException with an empty error code.
     */
    public Queue createQueue(String queueName)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createQueue(queueName);
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
            catch (IllegalArgumentException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            // The selector variants differ by one leading flag: false here for shared, and true in
            // createSharedDurableConsumer with a selector.
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, false, topic, sharedSubscriptionName, messageSelector);
            return cons;
        }
    }

    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, true, false, topic, sharedSubscriptionName);
            return cons;
        }
    }

    public JMSConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, true, topic, name, messageSelector);
            return cons;
        }
    }

    public JMSConsumer createSharedDurableConsumer(Topic topic, String name)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, true, true, topic, name);
            return cons;
        }
    }

    public StreamMessage createStreamMessage()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createStreamMessage();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * An illegal state reported by the session while creating the temporary destination is passed
     * on as IllegalStateRuntimeException.
     */
    public TemporaryQueue createTemporaryQueue()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createTemporaryQueue();
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public TemporaryTopic createTemporaryTopic()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createTemporaryTopic();
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public TextMessage createTextMessage()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createTextMessage();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public TextMessage createTextMessage(String text)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createTextMessage(text);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public Topic createTopic(String topicName)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                return _session.createTopic(topicName);
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
            catch (IllegalArgumentException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Reading the flag leaves _clear untouched, unlike setAutoStart.
     */
    public boolean getAutoStart()
    {
        synchronized (_lock)
        {
            _checkClosed();
            return _autoStart;
        }
    }

    /**
     * Client ID, exception listener and metadata come from the shared connection, so every sibling
     * context reports the same values. None of these getters clear _clear.
     */
    public String getClientID()
    {

        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                return _connection.getClientID();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public ExceptionListener getExceptionListener()
    {

        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                return _connection.getExceptionListener();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public ConnectionMetaData getMetaData()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                return _connection.getMetaData();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Reports whatever acknowledge mode the session holds. As a getter it leaves _clear unchanged.
     */
    public int getSessionMode()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                return _session.getAcknowledgeMode();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public boolean getTransacted()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                return _session.getTransacted();
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Recovery is delegated to the session; an illegal state, such as a session that refuses
     * recovery, is passed on as IllegalStateRuntimeException.
     */
    public void recover()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                _session.recover();
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public void rollback()
    {
        try
        {
            // The same session legal-use check as commit, run outside the lock, but with its own
            // argument.
            _session._checkLegalAPIUse(4);
        }
        catch (javax.jms.IllegalStateException ex)
        {
            throw _buildIllegalStateRuntimeException(ex);
        }
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                _session.rollback();
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * Only stores the flag; nothing in this class starts the connection because of it.
     */
    public void setAutoStart(boolean autoStart)
    {
        synchronized (_lock)
        {
            _checkClosed();
            _clear = false;
            _autoStart = autoStart;
        }
    }

    public void setClientID(String clientID)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                // The connection receives the current _clear value, which is true only if no
                // earlier operation ran on this context. The flag is cleared only after the call
                // returns without throwing. Example: the first call on a fresh context passes
                // true, and any later call passes false.
                _connection.setClientIDFromContext(clientID, _clear);
                _clear = false;
            }
            catch (InvalidClientIDException ex)
            {
                throw _buildInvalidClientIDRuntimeException(ex);
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public void setExceptionListener(ExceptionListener listener)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                // The listener is set on the shared connection, so it replaces the listener for
                // every sibling context as well.
                _connection.setExceptionListener(listener);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public void start()
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                // Starts the shared connection, which therefore starts delivery for all contexts
                // on it and not only this one.
                _connection.start();
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public void stop()
    {
        try
        {
            // Here the legal-use check is made by the connection rather than the session, and it
            // runs before the lock and the closed test.
            _connection._checkLegalAPIUse(7);
        }
        catch (javax.jms.IllegalStateException ex)
        {
            throw _buildIllegalStateRuntimeException(ex);
        }
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                _connection.stop();
            }
            catch (javax.jms.IllegalStateException ex)
            {
                throw _buildIllegalStateRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    public void unsubscribe(String name)
    {
        synchronized (_lock)
        {
            _checkClosed();
            try
            {
                _clear = false;
                // A name the session rejects as an invalid destination becomes
                // InvalidDestinationRuntimeException; any other failure becomes
                // JMSRuntimeException.
                _session.unsubscribe(name);
            }
            catch (InvalidDestinationException ex)
            {
                throw _buildInvalidDestinationRuntimeException(ex);
            }
            catch (JMSException je)
            {
                throw _buildJMSRuntimeException(je);
            }
        }
    }

    /**
     * text representation of this JMS context
     * 
     * @return string that shows properties of a JMSContext
     */
    @Override
    public String toString()
    {
        String result = null;
        synchronized (_lock)
        {
            _checkClosed();
            // Example: open, auto-start true, with three entries in _contexts, this gives
            // "JMSContext[AutoStart=true, Sharing Connection with 2 JMSContexts]", then the
            // connection and session on their own lines. Two entries give "1 JMSContext", and a
            // single entry omits the sharing part.
            result = "JMSContext[" + (_closed ? "Closed, " : "") + "AutoStart=" + _autoStart
                    + ((_contexts.size() > 1 && !_closed) ? ", Sharing Connection with " + (_contexts.size() - 1) + " JMSContext" + ((_contexts.size() > 2) ? "s" : "") : "") + "]\n"
                    + _connection + '\n' + _session;
        }
        return result;
    }

    /**
     * Creates the underlying consumer on this context's session for the TibjmsJMSConsumer wrapper.
     * It passes "Durable" or "Consumer" depending on the durable flag and maps each exception as
     * the public methods do. It does not take _lock or check for closure itself.
     */
    protected TibjmsMessageConsumer _createConsumer(Destination destination, String subName, boolean durable, boolean noLocal, String messageSelector, boolean shared)
    {
        try
        {
            TibjmsMessageConsumer consumer = _session._createConsumer(destination, subName, durable, noLocal, messageSelector, shared, false, durable ? "Durable" : "Consumer");
            return consumer;
        }
        catch (InvalidDestinationException ex)
        {
            throw _buildInvalidDestinationRuntimeException(ex);
        }
        catch (InvalidSelectorException ex)
        {
            throw _buildInvalidSelectorRuntimeException(ex);
        }
        catch (javax.jms.IllegalStateException ex)
        {
            throw _buildIllegalStateRuntimeException(ex);
        }
        catch (JMSException ex)
        {
            throw _buildJMSRuntimeException(ex);
        }
    }

    /**
     * Called for each consumer that joins this context; it creates the list on first use, under
     * the lock so concurrent registrations do not race.
     */
    protected void _addConsumerToList(TibjmsJMSConsumer consumer)
    {
        synchronized (_lock)
        {
            if (_consumers == null)
                _consumers = new LinkedList<TibjmsJMSConsumer>();

            _consumers.add(consumer);
        }
    }

    protected void _removeConsumerFromList(TibjmsJMSConsumer consumer)
    {
        synchronized (_lock)
        {
            // Removes the entry by equality under the lock; if the consumer was already gone, the
            // list is unchanged.
            _consumers.remove(consumer);
        }
    }

    /**
     * Returns null rather than throwing once the context is closed, so callers can ask a closed
     * context without handling an exception.
     */
    protected String _getActiveURL()
    {
        synchronized (_lock)
        {
            if (_closed)
            {
                return null;
            }
            return _connection.getActiveURL();
        }
    }

    /**
     * It takes no lock of its own; every caller in this class invokes it while already holding
     * _lock.
     */
    private void _checkClosed()
    {
        if (_closed)
            throw new IllegalStateRuntimeException("Context is closed");
    }

    /**
     * creates correct runtime exception based on the JMSException passed in
     * 
     * @param jex
     *        - JMSException to normalize
     */
    protected static JMSRuntimeException _buildJMSRuntimeException(JMSException jex)
    {
        // Copies the message and vendor error code, and keeps the original exception as the cause
        // so its stack trace stays reachable.
        return new JMSRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates JMSRuntimeException that captures the illegal argument exception
     * 
     * @param jex
     *        - IllegalArgumentException to normalize
     */
    protected static JMSRuntimeException _buildJMSRuntimeException(IllegalArgumentException jex)
    {
        // IllegalArgumentException carries no JMS error code, so an empty code is used; the
        // message and cause are kept.
        return new JMSRuntimeException(jex.getMessage(), "", jex);
    }

    /**
     * creates JMS runtime exception that captures a generic exception
     * 
     * @param jex
     *        - Exception to normalize
     */
    protected static JMSRuntimeException _buildJMSRuntimeException(Exception jex)
    {
        // The overload is picked by the argument's static type, so a value declared as
        // JMSException reaches the first overload and keeps its error code, while anything else
        // lands here with an empty code.
        return new JMSRuntimeException(jex.getMessage(), "", jex);
    }

    /**
     * creates correct message format runtime exception based on the JMSException
     * passed in
     * 
     * @param jex
     *        - message format exception to normalize
     */
    protected static MessageFormatRuntimeException _buildMessageFormatRuntimeException(MessageFormatException jex)
    {
        // The same pattern as every builder below: message, error code and cause are carried over
        // into the runtime counterpart of the checked type.
        return new MessageFormatRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message invalid selector runtime exception based on the
     * JMSException passed in
     * 
     * @param jex
     *        - invalid selector exception to normalize
     * 
     */
    protected static InvalidSelectorRuntimeException _buildInvalidSelectorRuntimeException(InvalidSelectorException jex)
    {
        return new InvalidSelectorRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message invalid destination runtime exception based on the
     * JMSException passed in
     * 
     * @param jex
     *        - invalid destination exception to normalize
     */
    protected static InvalidDestinationRuntimeException _buildInvalidDestinationRuntimeException(InvalidDestinationException jex)
    {
        return new InvalidDestinationRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message security runtime exception based on the JMSException
     * passed in
     * 
     * @param jex
     *        - security exception to normalize
     */
    protected static JMSSecurityRuntimeException _buildJMSSecurityRuntimeException(JMSSecurityException jex)
    {
        return new JMSSecurityRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message not writeable runtime exception based on the
     * JMSException passed in
     * 
     * @param jex
     *        - message not writeable exception to normalize
     */
    protected static MessageNotWriteableRuntimeException _buildMessageNotWriteableRuntimeException(MessageNotWriteableException jex)
    {
        return new MessageNotWriteableRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message illegal state runtime exception based on the
     * JMSException passed in
     * 
     * @param jex
     *        - illegal state exception to normalize
     */
    protected static IllegalStateRuntimeException _buildIllegalStateRuntimeException(javax.jms.IllegalStateException jex)
    {
        // Used wherever a legal-use check or a session or connection call raises
        // javax.jms.IllegalStateException.
        return new IllegalStateRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message rolledback runtime exception based on the
     * JMSException passed in
     * 
     * @param jex
     *        - rolledback exception to normalize
     */
    protected static TransactionRolledBackRuntimeException _buildTransactionRolledBackRuntimeException(TransactionRolledBackException jex)
    {
        return new TransactionRolledBackRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message transaction in progress runtime exception based on
     * the JMSException passed in
     * 
     * @param jex
     *        - transaction in progress exception to normalize
     */
    protected static TransactionInProgressRuntimeException _buildTransactionInProgressRuntimeException(TransactionInProgressException jex)
    {
        return new TransactionInProgressRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

    /**
     * creates correct message invalid client id runtime exception based on the
     * JMSException passed in
     * 
     * @param jex
     *        - invalid client id exception to normalize
     */
    protected static InvalidClientIDRuntimeException _buildInvalidClientIDRuntimeException(InvalidClientIDException jex)
    {
        // Used only by setClientID, where the connection rejects the requested client ID.
        return new InvalidClientIDRuntimeException(jex.getMessage(), jex.getErrorCode(), jex);
    }

}
