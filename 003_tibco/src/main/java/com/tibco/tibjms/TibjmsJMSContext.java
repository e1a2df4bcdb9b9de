/*
 * Adapts a JMS connection and a single session to the unchecked `JMSContext` API, turning every
 * checked `JMSException` into the matching runtime exception through the static `_build...`
 * helpers. A context built from a factory opens its own connection and starts a shared context
 * list. `createContext` adds siblings that reuse that connection and list, and the last one to
 * close also closes the connection. Public methods take the per-context `_lock` and reject use
 * after close. Most of them also clear `_clear`, which `setClientID` hands to the connection.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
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

public class TibjmsJMSContext implements JMSContext, TibjmsxConst {

    /**
     * Shared with every sibling context made through `createContext`; set to null only by the
     * context whose close empties `_contexts`.
     */
    protected TibjmsConnection _connection = null;
    /**
     * One session per context, created in the constructor with this context's mode; all message,
     * destination and browser calls go through it.
     */
    protected TibjmsxSessionImp _session = null;
    /**
     * Same list instance for all contexts on one connection; its size decides when `close` shuts
     * the connection and what `toString` reports. Vector's own synchronization matters because
     * siblings each lock only their own `_lock`.
     */
    protected Vector<JMSContext> _contexts = null;
    /**
     * Created on the first `createProducer` call; `close` closes each producer's underlying
     * producer and then empties the list.
     */
    private LinkedList<TibjmsJMSProducer> _producers = null;
    /**
     * Filled by `_addConsumerToList` and created on its first call; `acknowledge` uses its first
     * element and treats null or empty as nothing to acknowledge.
     */
    private LinkedList<TibjmsJMSConsumer> _consumers = null;
    protected boolean _closed = false;
    /**
     * Starts true and is set false by nearly every operation, so it records whether this context
     * has been used yet; `setClientID` passes it to the connection.
     */
    protected boolean _clear = true;
    /**
     * Only stored and reported here; nothing in this class starts the connection based on it.
     */
    private boolean _autoStart = true;
    /**
     * Per-context monitor; sibling contexts lock separately, so it guards this context's fields,
     * not the shared connection.
     */
    Object _lock = new Object();

    /**
     * Opens a new connection with the given credentials, then one session on it. If the session
     * fails, the connection is closed again so no unused connection is left behind.
     */
    TibjmsJMSContext(TibjmsxCFImpl conFactoryImp, String username,
	    String password, int sessionMode) {
	// Any value other than the four JMSContext constants is rejected before a connection is
	// opened; for example, 5 throws here.
	if (sessionMode != JMSContext.AUTO_ACKNOWLEDGE
		&& sessionMode != JMSContext.CLIENT_ACKNOWLEDGE
		&& sessionMode != JMSContext.DUPS_OK_ACKNOWLEDGE
		&& sessionMode != JMSContext.SESSION_TRANSACTED) {
	    throw new JMSRuntimeException("Illegal session mode for JMSContext");
	}
	try {
	    // The implementation object must actually be a `TibjmsConnectionFactory`; any other type
	    // fails this cast with a ClassCastException.
	    _connection = (TibjmsConnection) ((TibjmsConnectionFactory) conFactoryImp)
		    .createConnection(username, password);
	} catch (JMSSecurityException jmsse) {
	    throw _buildJMSSecurityRuntimeException(jmsse);
	} catch (JMSException jmse) {
	    throw _buildJMSRuntimeException(jmse);
	}
	try {
	    // The transacted flag is derived from the mode: `SESSION_TRANSACTED` gives true and the
	    // three acknowledge modes give false.
	    _session = (TibjmsxSessionImp) _connection._createSession(0,
		    sessionMode == JMSContext.SESSION_TRANSACTED ? true : false,
		    sessionMode, false);
	} catch (JMSException jmse) {
	    // Close failures are swallowed so that the caller sees the session-creation error, not the
	    // cleanup error.
	    try {
		_connection.close();
	    } catch (JMSException e) {
	    }
	    throw _buildJMSRuntimeException(jmse);
	}
	// A factory-built context begins a fresh sharing list containing only itself.
	_contexts = new Vector<JMSContext>();
	_contexts.add(this);
    }

    /**
     * Sibling constructor used by `createContext`: it reuses the connection and shared list. If
     * session creation fails, the context is never added to the list and the connection stays open
     * for the others.
     */
    TibjmsJMSContext(TibjmsConnection conn, int sessionMode,
	    Vector<JMSContext> contexts) {
	// The mode is passed straight to `_createSession` here, so any check on it is left to the
	// session.
	_connection = conn;
	try {
	    _session = (TibjmsxSessionImp) _connection._createSession(0,
		    sessionMode == JMSContext.SESSION_TRANSACTED ? true : false,
		    sessionMode, false);
	} catch (JMSException jmse) {
	    throw _buildJMSRuntimeException(jmse);
	}
	_contexts = contexts;
	_contexts.add(this);
    }

    /**
     * Leaves every field at its default: null connection, session and lists, `_closed` false, and
     * `_clear` true.
     */
    TibjmsJMSContext() {
    }

    @Override
    public void acknowledge() {
	// Does something only in `CLIENT_ACKNOWLEDGE` mode with at least one registered consumer.
	// Otherwise it returns without touching the session or `_clear`.
	synchronized (_lock) {
	    _checkClosed();
	    try {
		if (_session.getAcknowledgeMode() == JMSContext.CLIENT_ACKNOWLEDGE
			&& _consumers != null && _consumers.size() != 0) {
		    // A trace line is written only when the connection's trace target is non-zero.
		    if (_connection._traceTarget != 0) {
			TibjmsxTrace.write(
				_connection._traceTarget,
				"Acknowledge JMSContext conn={0,number,###0.##} sess={1,number,###0.##}",
				new Object[] { _connection._connid,
					_session._getSessid() });
		    }
		    _clear = false;
		    // acknowledgement is confirmed through any one of the context's consumers
		    TibjmsMessageConsumer cons = _consumers.getFirst()._consumer;
		    _session._confirmJMSContext(cons);
		}
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void close() {
	try {
	    // This legal-use check runs before taking the lock and before the closed test, so it
	    // applies even to a repeated close.
	    _session._checkLegalAPIUse(6);
	} catch (IllegalStateException e1) {
	    throw _buildIllegalStateRuntimeException(e1);
	}
	synchronized (_lock) {
	    // A second close returns quietly instead of throwing, unlike the other methods, which call
	    // `_checkClosed`.
	    if (_closed)
		return;
	    _clear = false;
	    // Marked closed before any resource is released, so a failure below still leaves the
	    // context unusable.
	    _closed = true;
	    try {
		if (_producers != null) {
		    for (TibjmsJMSProducer p : _producers) {
			p._producer.close();
		    }
		    _producers.clear();
		}
		// The session closes only after this context's producers have been closed.
		_session.close();
		_contexts.remove(this);
		// the shared connection is closed by the last context using it
		if (_contexts.isEmpty()) {
		    _connection.close();
		    _connection = null;
		}
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void commit() {
	try {
	    // Legal-use check on the session before locking; its failure is rethrown as
	    // `IllegalStateRuntimeException`.
	    _session._checkLegalAPIUse(3);
	} catch (IllegalStateException e) {
	    throw _buildIllegalStateRuntimeException(e);
	}
	synchronized (_lock) {
	    _checkClosed();
	    try {
		// Cleared before the commit, so even a failed commit marks the context as used.
		_clear = false;
		_session.commit();
	    } catch (TransactionInProgressException e) {
		throw _buildTransactionInProgressRuntimeException(e);
	    } catch (TransactionRolledBackException e) {
		throw _buildTransactionRolledBackRuntimeException(e);
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		// Destination and selector errors each map to their own runtime type; every other failure
		// becomes a plain JMSRuntimeException.
		return _session.createBrowser(queue, messageSelector);
	    } catch (InvalidDestinationException e) {
		throw _buildInvalidDestinationRuntimeException(e);
	    } catch (InvalidSelectorException e) {
		throw _buildInvalidSelectorRuntimeException(e);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public QueueBrowser createBrowser(Queue queue) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createBrowser(queue);
	    } catch (InvalidDestinationException e) {
		throw _buildInvalidDestinationRuntimeException(e);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public BytesMessage createBytesMessage() {
	// The message factory methods share one pattern: check closed, clear `_clear`, delegate to the
	// session, and wrap any JMSException.
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createBytesMessage();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public JMSConsumer createConsumer(Destination destination,
	    String messageSelector, boolean noLocal) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    // The consumer wrapper receives this context so it can reach the session and the consumer
	    // list; this class does not add it to `_consumers` here.
	    TibjmsJMSConsumer consumer = new TibjmsJMSConsumer(this,
		    destination, messageSelector, noLocal);
	    return consumer;
	}
    }

    @Override
    public JMSConsumer createConsumer(Destination destination,
	    String messageSelector) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    TibjmsJMSConsumer consumer = new TibjmsJMSConsumer(this, destination,
		    messageSelector);
	    return consumer;
	}
    }

    @Override
    public JMSConsumer createConsumer(Destination destination) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    TibjmsJMSConsumer consumer = new TibjmsJMSConsumer(this, destination);
	    return consumer;
	}
    }

    @Override
    public JMSContext createContext(int sessionMode) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    // The new context shares `_connection` and `_contexts`, but it has its own session, lock,
	    // `_autoStart` (true) and `_clear` flag. Its mode is not checked against the four
	    // constants.
	    TibjmsJMSContext newContext = new TibjmsJMSContext(_connection,
		    sessionMode, _contexts);
	    return (JMSContext) newContext;
	}
    }

    @Override
    public JMSConsumer createDurableConsumer(Topic topic, String name,
	    String messageSelector, boolean noLocal) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    // Durable and shared variants pick different `TibjmsJMSConsumer` constructors; the boolean
	    // arguments are passed as given.
	    TibjmsJMSConsumer consumer = new TibjmsJMSConsumer(this, topic, name,
		    messageSelector, noLocal);
	    return consumer;
	}
    }

    @Override
    public JMSConsumer createDurableConsumer(Topic topic, String name) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    TibjmsJMSConsumer consumer = new TibjmsJMSConsumer(this, false,
		    true, topic, name);
	    return consumer;
	}
    }

    @Override
    public MapMessage createMapMessage() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createMapMessage();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public Message createMessage() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createMessage();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public ObjectMessage createObjectMessage() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createObjectMessage();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public ObjectMessage createObjectMessage(Serializable object) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createObjectMessage(object);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public JMSProducer createProducer() {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    TibjmsJMSProducer producer = new TibjmsJMSProducer(this);
	    // The list is created lazily, so a context that never creates a producer keeps
	    // `_producers` null, and `close` skips it.
	    if (_producers == null) {
		_producers = new LinkedList<TibjmsJMSProducer>();
	    }
	    _producers.add(producer);
	    return producer;
	}
    }

    @Override
    public Queue createQueue(String queueName) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createQueue(queueName);
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    } catch (IllegalArgumentException iae) {
		throw _buildJMSRuntimeException(iae);
	    }
	}
    }

    @Override
    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubName,
	    String messageSelector) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    // Non-durable shared consumer: it takes the leading false flag, while the durable shared
	    // form below passes true.
	    TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, false, topic,
		    sharedSubName, messageSelector);
	    return cons;
	}
    }

    @Override
    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubName) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, true, false,
		    topic, sharedSubName);
	    return cons;
	}
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(Topic topic,
	    String sharedSubName, String messageSelector) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, true, topic,
		    sharedSubName, messageSelector);
	    return cons;
	}
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(Topic topic,
	    String sharedSubName) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    // Two-argument shared durable form, passing (true, true) to the five-argument constructor.
	    // The shared non-durable form passes (true, false).
	    TibjmsJMSConsumer cons = new TibjmsJMSConsumer(this, true, true,
		    topic, sharedSubName);
	    return cons;
	}
    }

    @Override
    public StreamMessage createStreamMessage() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		// Cleared before delegating, like the other factory methods.
		_clear = false;
		return _session.createStreamMessage();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public TemporaryQueue createTemporaryQueue() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createTemporaryQueue();
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public TemporaryTopic createTemporaryTopic() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createTemporaryTopic();
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public TextMessage createTextMessage() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createTextMessage();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public TextMessage createTextMessage(String text) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createTextMessage(text);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public Topic createTopic(String topicName) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		return _session.createTopic(topicName);
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    } catch (IllegalArgumentException iae) {
		throw _buildJMSRuntimeException(iae);
	    }
	}
    }

    @Override
    public boolean getAutoStart() {
	// The read-only getters check for closure but leave `_clear` unchanged, so calling them does
	// not count as using the context.
	synchronized (_lock) {
	    _checkClosed();
	    return _autoStart;
	}
    }

    @Override
    public String getClientID() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		return _connection.getClientID();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public ExceptionListener getExceptionListener() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		return _connection.getExceptionListener();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public ConnectionMetaData getMetaData() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		return _connection.getMetaData();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public int getSessionMode() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		// The session's acknowledge mode is reported as the context's session mode.
		return _session.getAcknowledgeMode();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public boolean getTransacted() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		return _session.getTransacted();
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void recover() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		_session.recover();
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void rollback() {
	try {
	    // Session legal-use check before locking, as in `commit`, with a different code.
	    _session._checkLegalAPIUse(4);
	} catch (IllegalStateException e) {
	    throw _buildIllegalStateRuntimeException(e);
	}
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		_session.rollback();
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void setAutoStart(boolean autoStart) {
	synchronized (_lock) {
	    _checkClosed();
	    _clear = false;
	    // Only the stored flag changes; an already started or stopped connection is left as it is.
	    _autoStart = autoStart;
	}
    }

    @Override
    public void setClientID(String clientID) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		// `_clear` is read before being cleared, so the connection learns whether this context had
		// been used. On a fresh context it receives true; after, say, `createQueue`, it receives
		// false. If this call throws, `_clear` keeps its old value.
		_connection.setClientIDFromContext(clientID, _clear);
		_clear = false;
	    } catch (InvalidClientIDException icide) {
		throw _buildInvalidClientIDRuntimeException(icide);
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		_connection.setExceptionListener(listener);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void start() {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		// Starts the shared connection, so delivery begins for every sibling context, not just
		// this one.
		_connection.start();
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void stop() {
	try {
	    // Unlike `commit` and `rollback`, this legal-use check is made on the connection rather
	    // than the session.
	    _connection._checkLegalAPIUse(7);
	} catch (IllegalStateException e1) {
	    throw _buildIllegalStateRuntimeException(e1);
	}
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		// Stops the shared connection, which affects all contexts on it.
		_connection.stop();
	    } catch (IllegalStateException ise) {
		throw _buildIllegalStateRuntimeException(ise);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public void unsubscribe(String name) {
	synchronized (_lock) {
	    _checkClosed();
	    try {
		_clear = false;
		// A name the session rejects as an invalid destination maps to
		// `InvalidDestinationRuntimeException`.
		_session.unsubscribe(name);
	    } catch (InvalidDestinationException e) {
		throw _buildInvalidDestinationRuntimeException(e);
	    } catch (JMSException jmse) {
		throw _buildJMSRuntimeException(jmse);
	    }
	}
    }

    @Override
    public String toString() {
	synchronized (_lock) {
	    _checkClosed();
	    // The sharing count excludes this context. With three contexts on one connection it reads
	    // "Sharing Connection with 2 JMSContexts"; with two, "with 1 JMSContext". The connection
	    // and session strings follow on separate lines.
	    return "JMSContext[" + (_closed ? "Closed, " : "") + "AutoStart="
		    + _autoStart
		    + ((_contexts.size() > 1 && !_closed) ? ", "
			    + "Sharing Connection with " + (_contexts.size() - 1)
			    + " JMSContext" + (_contexts.size() > 2 ? "s" : "")
			    : "") + "]\n" + _connection + "\n"
		    + _session;
	}
    }

    /**
     * Creates the underlying consumer directly on the session without taking `_lock`. The log
     * label is "Durable" when `explicitDurable` is set and "Consumer" otherwise. The fixed false
     * argument is passed unchanged.
     */
    protected TibjmsMessageConsumer _createConsumer(Destination destination,
	    String messageSelector, boolean explicitDurable, boolean noLocal,
	    String durableName, boolean explicitShared) {
	try {
	    return _session._createConsumer(destination, messageSelector,
		    explicitDurable, noLocal, durableName, explicitShared,
		    false, explicitDurable ? "Durable" : "Consumer");
	} catch (InvalidDestinationException e) {
	    throw _buildInvalidDestinationRuntimeException(e);
	} catch (InvalidSelectorException e) {
	    throw _buildInvalidSelectorRuntimeException(e);
	} catch (IllegalStateException ise) {
	    throw _buildIllegalStateRuntimeException(ise);
	} catch (JMSException jmse) {
	    throw _buildJMSRuntimeException(jmse);
	}
    }

    protected void _addConsumerToList(TibjmsJMSConsumer consumer) {
	// Locks so that a registration cannot interleave with `acknowledge` reading the first
	// consumer.
	synchronized (_lock) {
	    if (_consumers == null) {
		_consumers = new LinkedList<TibjmsJMSConsumer>();
	    }
	    _consumers.add(consumer);
	}
    }

    protected void _removeConsumerFromList(TibjmsJMSConsumer consumer) {
	synchronized (_lock) {
	    // `LinkedList.remove` removes the first equal element and does nothing if the consumer is
	    // absent.
	    _consumers.remove(consumer);
	}
    }

    /**
     * Returns null after close instead of throwing, so callers can query it safely during
     * shutdown.
     */
    protected String _getActiveURL() {
	synchronized (_lock) {
	    if (_closed)
		return null;
	    else
		return _connection.getActiveURL();
	}
    }

    /**
     * Not synchronized itself; each public caller invokes it while holding `_lock`, so the read of
     * `_closed` is consistent.
     */
    private void _checkClosed() {
	if (_closed)
	    throw new IllegalStateRuntimeException("Context is closed");
    }

    /**
     * Keeps the original message and vendor error code, and links the checked exception as the
     * cause.
     */
    protected static JMSRuntimeException _buildJMSRuntimeException(
	    JMSException e) {
	return new JMSRuntimeException(e.getMessage(),
		e.getErrorCode(), e);
    }

    /**
     * An `IllegalArgumentException` carries no error code, so an empty string is supplied.
     */
    protected static JMSRuntimeException _buildJMSRuntimeException(
	    IllegalArgumentException iae) {
	return new JMSRuntimeException(iae.getMessage(), "", iae);
    }

    /**
     * Generic fallback for any other exception, also with an empty error code.
     */
    protected static JMSRuntimeException _buildJMSRuntimeException(Exception e) {
	return new JMSRuntimeException(e.getMessage(), "", e);
    }

    protected static MessageFormatRuntimeException _buildMessageFormatRuntimeException(
	    MessageFormatException e) {
	return new MessageFormatRuntimeException(
		e.getMessage(),
		e.getErrorCode(), e);
    }

    protected static InvalidSelectorRuntimeException _buildInvalidSelectorRuntimeException(
	    InvalidSelectorException e) {
	return new InvalidSelectorRuntimeException(
		e.getMessage(),
		e.getErrorCode(),
		e);
    }

    protected static InvalidDestinationRuntimeException _buildInvalidDestinationRuntimeException(
	    InvalidDestinationException e) {
	return new InvalidDestinationRuntimeException(
		e.getMessage(),
		e.getErrorCode(),
		e);
    }

    protected static JMSSecurityRuntimeException _buildJMSSecurityRuntimeException(
	    JMSSecurityException e) {
	return new JMSSecurityRuntimeException(
		e.getMessage(),
		e.getErrorCode(), e);
    }

    protected static MessageNotWriteableRuntimeException _buildMessageNotWriteableRuntimeException(
	    MessageNotWriteableException e) {
	return new MessageNotWriteableRuntimeException(
		e.getMessage(),
		e.getErrorCode(),
		e);
    }

    /**
     * Used for legal-use check failures and session or connection state errors throughout this
     * class.
     */
    protected static IllegalStateRuntimeException _buildIllegalStateRuntimeException(
	    IllegalStateException e) {
	return new IllegalStateRuntimeException(
		e.getMessage(),
		e.getErrorCode(), e);
    }

    protected static TransactionRolledBackRuntimeException _buildTransactionRolledBackRuntimeException(
	    TransactionRolledBackException e) {
	return new TransactionRolledBackRuntimeException(
		e.getMessage(),
		e.getErrorCode(),
		e);
    }

    protected static TransactionInProgressRuntimeException _buildTransactionInProgressRuntimeException(
	    TransactionInProgressException e) {
	return new TransactionInProgressRuntimeException(
		e.getMessage(),
		e.getErrorCode(),
		e);
    }

    protected static InvalidClientIDRuntimeException _buildInvalidClientIDRuntimeException(
	    InvalidClientIDException e) {
	return new InvalidClientIDRuntimeException(
		e.getMessage(),
		e.getErrorCode(),
		e);
    }

}
