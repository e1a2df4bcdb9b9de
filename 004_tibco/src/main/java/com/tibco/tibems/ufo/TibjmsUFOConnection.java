/*
 * Wraps a real JMS Connection so that callers survive a broken link: it records the client ID,
 * started flag, user listener and every session it creates, and recoverConnection replays them
 * onto a fresh connection from the factory. A state field (connected, recovery, disconnected,
 * closed) and a busy counter are guarded by _lock. Every operation that touches the underlying
 * connection first calls waitForValidConnection, which blocks during recovery or disconnection and
 * counts the call as busy, and ends with finishUsingConnection, which uncounts it. Recovery waits
 * for that count to drain before swapping connections. JMS failures pass through onJMSException,
 * which either rethrows them or lets the calling loop sleep and retry.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnection;

import java.util.LinkedList;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class TibjmsUFOConnection implements Connection, TibjmsUFOxConst {

    /**
     * Underlying connection; read and written only under _lock, replaced by _resetConnection and
     * set to null by close or a failed recovery.
     */
    protected Connection    _connection        = null;
    /**
     * The credentials are kept so recovery can open a replacement connection as the same user.
     */
    protected String        _userName          = null;
    protected String        _password          = null;
    /**
     * Supplies replacement connections and the recovery settings; null after close, which other
     * methods treat as closed.
     */
    protected TibjmsUFOxCF  _factory           = null;
    /**
     * Monitor for _state, _busyCount, _connection, _started, _clientID and the listeners; threads
     * wait on it and are woken by notifyAll on state changes or when the busy count drains.
     */
    protected transient Object _lock           = new Object();
    /**
     * Internal listener installed on each underlying connection; it tracks failures and then
     * forwards them to the user's listener.
     */
    protected ExceptionListener _exceptionListener = 
                                            new InternalExceptionListener();
    /**
     * The user's listener; it also gates the change to DISCONNECTED, which happens only while one
     * is set.
     */
    protected ExceptionListener _connectionListener = null;
    /**
     * Both values are saved after the underlying call succeeds so _resetConnection can reapply
     * them to a new connection.
     */
    protected String        _clientID          = null;
    protected boolean       _started           = false;
    /**
     * Every session wrapper created here, in creation order; guarded by its own monitor, and when
     * both locks are held _lock is taken first.
     */
    protected LinkedList<TibjmsUFOSession> _sessions = 
                                            new LinkedList<TibjmsUFOSession>();
    /**
     * One of the four state constants below; starts as _CONNECTED_.
     */
    private int             _state             = 0;
    /**
     * Number of calls currently using the connection; recovery waits until it is zero.
     */
    private long            _busyCount         = 0;

    private static final int _CONNECTED_       = 0;
    private static final int _RECOVERY_        = 1;
    private static final int _DISCONNECTED_    = 2;
    private static final int _CLOSED_          = 3;

    /**
     * Tags chosen by the public methods so that _invoke can run each one inside the same wait,
     * retry and busy-count cycle.
     */
    private static final int _GETCLIENTID_     = 0;
    private static final int _GETMETADATA_     = 1;
    private static final int _SETCLIENTID_     = 2;
    private static final int _START_           = 3;
    private static final int _STOP_            = 4;

    /**
     * Installed on the real connection by setExceptionListener and _resetConnection; it marks the
     * wrapper DISCONNECTED so later calls block in waitForValidConnection, then passes the
     * exception on.
     */
    private class InternalExceptionListener implements ExceptionListener {
        public void onException(JMSException ex) {
            ExceptionListener connListener = null;
            // Check for FT environment.
            if (Tibjms.getExceptionOnFTSwitch()) {
                // In that mode the user listener is cleared for good, so this and later exceptions
                // are not forwarded to it.
                TibjmsUFOxUtil.print(
                    "Warning: setExceptionOnFTSwitch is not supported " +
                    "\nWarning: The ExceptionListener is disabled");
                synchronized (_lock) {
                    _connectionListener = null;
                }
                return;
            }
            // mark the connection as disconnected
            synchronized (_lock) {
                // Without a user listener the state stays CONNECTED, so other threads are not
                // blocked waiting for a recovery.
                if ((_state != _CLOSED_) && 
                    (_connectionListener != null) &&
                    (_state == _CONNECTED_)) {
                    _state = _DISCONNECTED_;
                }
                connListener = _connectionListener;
            }
            if (connListener != null) {
                // Called outside the lock so a slow listener does not hold up threads contending
                // for _lock.
                connListener.onException(ex);
            }
        }

    }

    /**
     * Does not overwrite CLOSED, so a close that happens during recovery still wins.
     */
    private void _setConnectionActive() {
        synchronized (_lock) {
            if (_state != _CLOSED_) {
                _state = _CONNECTED_;
                _lock.notifyAll();
            }
        }
    }

    private void _setConnectionClosed() {
        synchronized (_lock) {
            _state = _CLOSED_;
            _connection = null;
            _lock.notifyAll();
        }
    }

    /**
     * Serialises recoveries: a second caller waits until the first leaves RECOVERY. An interrupt
     * is recorded and waiting continues; the exception is thrown only once the state has moved on.
     * Returns without changes if the connection is, or becomes, closed.
     */
    private void _setRecovery() throws JMSException {
        JMSException exception = null;
        synchronized (_lock) {
            if (_state == _CLOSED_) {
                return;
            }
            while (_state == _RECOVERY_) {
                try {
                    _lock.wait();
                }
                catch (InterruptedException e) {
                    exception = new JMSException(
                        "InterruptedException has occurred ", null);
                    exception.setLinkedException(e);
                }
            }
            if (exception != null) {
                throw exception;
            }
            if (_state == _CLOSED_) {
                return;
            }
            _state = _RECOVERY_;
            return;
        }
    }

    /**
     * Blocks until every call counted by waitForFinished's partner, waitForValidConnection, has
     * finished; like _setRecovery it delays the interrupt exception until the count reaches zero.
     */
    private void _waitForFinished() throws JMSException {
        JMSException exception = null;
        synchronized (_lock) {
            while (_busyCount > 0) {
                try {
                    _lock.wait();
                }
                catch (InterruptedException e) {
                    exception = new JMSException(
                        "InterruptedException has occurred ", null);
                    exception.setLinkedException(e);
                }
            }
            if (exception != null) {
                throw exception;
            }
        }
    }

    // sessionType: 0 = generic session, 1 = queue session, 2 = topic session
    private Session _createTibjmsSession(Connection connection,
            boolean transacted,  int acknowledgeMode, int sessionType)
            throws JMSException {
        // The casts assume the underlying connection implements the queue or topic interface
        // matching the requested type.
        Session session = null;
        if (sessionType == 2) {
            TopicConnection conn = (TopicConnection)connection;
            session = conn.createTopicSession(transacted, acknowledgeMode);
        }
        else if (sessionType == 1) {
            QueueConnection conn = (QueueConnection)connection;
            session = conn.createQueueSession(transacted, acknowledgeMode);
        }
        else {
            Connection conn = connection;
            session = conn.createSession(transacted, acknowledgeMode);
        }
        return session;
    }

    /**
     * Runs one connection operation with retry. If onJMSException returns instead of throwing, the
     * finally block uncounts the call, the loop sleeps, and it tries again on whatever connection
     * is current by then. Any return, including the early ones inside the lock, still passes
     * through the finally block, which keeps _busyCount balanced.
     */
    private Object _invoke(int methodTag, Object ... paras) 
        throws JMSException {
        Connection connection = null;
        while(true) {
            waitForValidConnection(true);
            try {
                synchronized (_lock) {
                    // start on a started connection and stop on a stopped one are no-ops that
                    // never reach the underlying connection.
                    if (methodTag == _START_ && _started) {
                        return null;
                    }
                    if (methodTag == _STOP_ && !_started) {
                        return null;
                    }
                    if (_connection == null) {
                        throw new javax.jms.IllegalStateException(
                                        "Connection closed");
                    }
                    // The reference is copied under the lock, but the call itself runs outside it,
                    // so a slow broker call does not block other threads.
                    connection = _connection;
                }
                switch (methodTag) {
                    case _GETCLIENTID_ :
                        return connection.getClientID();
                    case _GETMETADATA_ :
                        return connection.getMetaData();
                    case _SETCLIENTID_ :
                        connection.setClientID((String)paras[0]);
                        break;
                    case _START_ :
                        connection.start();
                        break;
                    case _STOP_ :
                        connection.stop();
                        break;
                    default:
                        throw new RuntimeException(
                            "Invalid Connection's method: " + methodTag);
                }
                // update state
                if (methodTag == _START_ || 
                    methodTag == _STOP_ ||
                    methodTag == _SETCLIENTID_) {
                    // Recorded only after the underlying call succeeds, so _resetConnection
                    // replays only settings that actually took effect.
                    synchronized (_lock) {
                        if (_connection == null) {
                            throw new javax.jms.IllegalStateException(
                                            "Connection closed");
                        }
                        if (methodTag == _START_) {
                            _started = true;
                        }
                        else if (methodTag == _STOP_) {
                            _started = false;
                        }
                        else {
                            _clientID = (String)paras[0];
                        }
                    }
                }
                return null;
            }
            catch (JMSException ex) {
                onJMSException(ex);
            }
            finally {
                finishUsingConnection();
            }
            // if got a retryable exception, sleep before retrying
            TibjmsUFOxUtil.sleepOnRecovery();
        } // end while
    }

    /**
     * Rebuilds the wrapper onto newConn: it closes the old connection, sets the client ID,
     * recreates each session with its original transacted flag and acknowledge mode, restarts the
     * connection if it was started, and installs the internal listener. Only then does it publish
     * newConn. The caller must have drained busy calls first.
     */
    private void _resetConnection(Connection newConn) throws JMSException {
        Connection connection = null;
        boolean started = false;
        String clientID = null;
        Session session = null;
        TibjmsUFOSession ufoSession = null;
        int sessionType = 0;
        if (newConn == null) {
            throw new JMSException("null parameter");
        }
        // retrieve connection information
        synchronized (_lock) {
            connection = _connection;
            started = _started;
            clientID = _clientID;
        }
        // close the old connection and all sessions
        connection.close();
        // set clientID
        if (clientID != null) {
            // JMS requires the client ID to be set before any other action on a new connection, so
            // it comes before any session is created.
            newConn.setClientID(clientID);
        }
        // reset session
        for (int i = 0; i < _sessions.size(); i++) {
            ufoSession = _sessions.get(i);
            // For example, a wrapper implementing TopicSession gets type 2, so it is rebuilt with
            // createTopicSession.
            if (ufoSession instanceof TopicSession) {
                sessionType = 2;
            }
            else if (ufoSession instanceof QueueSession) {
                sessionType = 1;
            }
            else {
                sessionType = 0;
            }
            // create a new session
            session = _createTibjmsSession(newConn, 
                ufoSession.getUFOTransacted(),
                ufoSession.getUFOAckMode(), sessionType);
            // resetSession
            ufoSession.resetSession(session);
        }
        // start the connection if needed
        if (started) {
            // Started only after every session is rebuilt, matching the recorded started flag.
            newConn.start();
        }
        // set ExceptionListener to itself
        newConn.setExceptionListener(_exceptionListener);
        // update the internal states
        synchronized (_lock) {
            _connection = newConn;
        }
    }

    protected Connection _getConnection() throws JMSException {
        synchronized (_lock) {
            if (_connection == null) {
                throw new javax.jms.IllegalStateException("Connection closed");
            }
            return _connection; 
        }
    }
    
    protected TibjmsUFOxCF _getFactory() throws JMSException {
        synchronized (_lock) {
            if (_factory == null) {
                throw new javax.jms.IllegalStateException("Connection closed");
            }
            return _factory; 
        }
    }

    /**
     * Creates the real session, wraps it according to session_type (0 generic, 2 topic, anything
     * else queue), and registers the wrapper so recovery can rebuild it. Connection failures go
     * through the same sleep-and-retry loop as _invoke.
     */
    protected TibjmsUFOSession _createSession(int session_type, 
                    boolean transacted, int acknowledgeMode)
        throws JMSException {
        Connection connection = null;
        TibjmsUFOSession ufoSession = null;
        Session session = null;
        while(true) {
            // wait for a valid connection or throw exception
            // if caller is in some kind of connection callbacks. 
            waitForValidConnection(true);
            try {
                connection = _getConnection();
                session = _createTibjmsSession(connection,
                        transacted, acknowledgeMode, session_type);
                if (session_type == 0) {
                    ufoSession = new TibjmsUFOSession(this,
                        session, transacted, acknowledgeMode);
                }
                else if (session_type == 2) {
                    ufoSession = new TibjmsUFOTopicSession(this,
                        session, transacted, acknowledgeMode);
                }
                else {
                    ufoSession = new TibjmsUFOQueueSession(this,
                        session, transacted, acknowledgeMode);
                }
                synchronized(_lock) {
                    // Checked again under _lock because close clears _sessions under the same
                    // lock; this stops a wrapper from being registered on a connection closed
                    // meanwhile.
                    if (_connection == null) {
                        throw new javax.jms.IllegalStateException(
                            "Connection closed");
                    }
                    register(ufoSession);
                    return ufoSession;
                }
            }
            catch (JMSException ex) {
                onJMSException(ex);
            }
            finally {
                finishUsingConnection();
            }
            // if got a retryable exception, sleep before retrying
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    TibjmsUFOConnection(TibjmsUFOxCF factory, Connection connection,
            String username, String password) {
        this._factory = factory;
        this._connection = connection;
        this._userName = username;
        this._password = password;
    }

    /**
     * Each successful return with a live connection increments _busyCount and must be paired with
     * finishUsingConnection. With throwCloseException false, a closed connection returns quietly
     * without counting. Unlike the recovery waits, an interrupt is thrown at once.
     */
    void waitForValidConnection(boolean throwCloseException) 
        throws JMSException {
        JMSException exception = null;
        synchronized (_lock) {
            // wait for valid connection
            while (_state == _DISCONNECTED_ || _state == _RECOVERY_) {
                if (TibjmsUFOInCallback.get() ||
                    _factory != null && !_factory._blockingOnRecovery) {
                    // Caller is in some kind of connection callbacks.
                    // throw exception immediately
                    throw new TibjmsUFOConnectionFailureException(
                        "Connection Failed");
                }
                try {
                    _lock.wait();
                }
                catch (InterruptedException e) {
                    exception = new JMSException(
                        "InterruptedException has occurred ", null);
                    exception.setLinkedException(e);
                    throw exception;
                }
            }
            // update state to indicate processing in busy
            if (_connection != null) {
                _busyCount++;
            }
            else if (throwCloseException) {
                throw new javax.jms.IllegalStateException(
                    "Connection closed");
            }
        }
    }

    /**
     * Wakes waiters once the count reaches zero, which lets a pending recoverConnection proceed.
     */
    void finishUsingConnection() {
        synchronized (_lock) {
            _busyCount--;
            if (_busyCount <= 0) {
                _lock.notifyAll();
            }
        }
    }
    
    /**
     * Classifies ex by asking the underlying connection whether it is disconnected. If it is and
     * the wrapper is not closed, the result is a TibjmsUFOConnectionFailureException linking ex;
     * otherwise ex comes back unchanged. The cast requires the underlying connection to be a
     * TibjmsConnection.
     */
    JMSException refineException(JMSException ex) {
        TibjmsConnection connection = null;
        boolean connFailed = false;
        JMSException connfailureEx = null;
        // retrieve connection
        synchronized (_lock) {
            connection = (TibjmsConnection)_connection;
        }
        if (connection == null) {
            return new javax.jms.IllegalStateException("Connection closed");
        }
        // check connection status
        if (connection.isDisconnected()) {
            connFailed = true;
        }
        // set connection state to DISCONNECTED_
        synchronized (_lock) {
            if (_state != _CLOSED_ && connFailed) {
                if (_connectionListener != null &&
                    _state == _CONNECTED_) {
                    _state = _DISCONNECTED_;
                }
                connfailureEx = new TibjmsUFOConnectionFailureException(
                    "Connection Failed");
                connfailureEx.setLinkedException(ex);
            }
        }
        if (connfailureEx != null) {
            return connfailureEx;
        }
        else {
            return ex;
        }
    }

    /**
     * Returning normally tells the calling loop to sleep and retry. That happens only for a
     * connection failure outside a callback when the factory blocks on recovery or is null; every
     * other case rethrows the refined exception.
     */
    void onJMSException(JMSException ex) throws JMSException {
        JMSException e = refineException(ex);
        if (e instanceof TibjmsUFOConnectionFailureException &&
            !TibjmsUFOInCallback.get()) {
            // check if is ok with swallow the exception
            synchronized(_lock) {
                if (_factory == null || _factory._blockingOnRecovery) {
                    // should swallow the exception and let it retry
                    return;
                }
            }
        }
        // should throw refined exception
        throw e;
    }

    void unregister(TibjmsUFOSession ufoSess) {
        if (ufoSess == null) {
            return;
        }
        synchronized (_sessions) {
            if ( ! _sessions.isEmpty()) {
                _sessions.remove(ufoSess);
            }
        }
    }

    /**
     * A null wrapper is ignored, and the list allows duplicates.
     */
    void register(TibjmsUFOSession ufoSess) {
        if (ufoSess == null) {
            return;
        }
        synchronized (_sessions) {
            _sessions.add(ufoSess);
        }
    }

    boolean isClosed() {
        synchronized (_lock) {
            return (_state == _CLOSED_) ? true : false;
        }
    }

    // Native JMS methods
    public ConnectionConsumer createConnectionConsumer(Destination destination,
            String messageSelector, ServerSessionPool sessionPool,
            int maxMessages) throws JMSException 
    {
        throw new JMSException(
            "createConnectionConsumer is not supported");
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
            String subscriptionName, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages)
            throws JMSException 
    {
        throw new JMSException(
            "createDurableConnectionConsumer is not supported");
    }

    public String getClientID() throws JMSException {
        return (String)_invoke(_GETCLIENTID_);
    }

    public void setClientID(String clientID) throws JMSException {
        _invoke(_SETCLIENTID_, clientID);
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        return (ConnectionMetaData)_invoke(_GETMETADATA_);
    }

    /**
     * Returns the user's listener, not the internal one actually installed on the underlying
     * connection.
     */
    public ExceptionListener getExceptionListener() throws JMSException {
        waitForValidConnection(true);
        try {
            synchronized (_lock) {
                if (_connection == null) {
                    throw new javax.jms.IllegalStateException(
                        "Connection closed");
                }
                return _connectionListener;
            }
        }
        finally {
            finishUsingConnection();
        }
    }
    
    public Session createSession(boolean transacted, int acknowledgeMode)
            throws JMSException {
        return _createSession(0, 
                                transacted, acknowledgeMode);
    }

    /**
     * Only the user's listener is stored here; the underlying connection always gets
     * _exceptionListener, so failures update the wrapper's state before reaching the user.
     */
    public void setExceptionListener(ExceptionListener listener)
            throws JMSException {
        Connection connection = null;
        waitForValidConnection(true);
        try {
            synchronized (_lock) {
                if (_connection == null) {
                    throw new javax.jms.IllegalStateException(
                        "Connection closed");
                }
                _connectionListener = listener;
                connection = _connection;
            }
            if (connection != null)
                connection.setExceptionListener(_exceptionListener);
        }
        finally {
            finishUsingConnection();
        }
    }

    public void start() throws JMSException {
        _invoke(_START_);
    }

    public void stop() throws JMSException {
        _invoke(_STOP_);
    }

    /**
     * Waits out any recovery but does not throw if the connection is already closed. CLOSED is set
     * before the underlying close so that other threads stop using it. The finally block detaches
     * this wrapper from the factory and drops the sessions and listeners even if the underlying
     * close throws.
     */
    public void close() throws JMSException {
        TibjmsUFOxCF factory = null;
        Connection connection = null;
        waitForValidConnection(false);
        try {
            synchronized (_lock) {
                connection = _connection;
                factory = _factory;
                // A second close returns here, but the finally block below still runs.
                if (_state == _CLOSED_) {
                    return;
                }
                _state = _CLOSED_;
            }
            if (connection != null)
                connection.close();
        }
        finally {
            if (factory != null) {
                factory.unregister(this);
            }
            synchronized (_lock) {
                _factory = null;
                _connection = null;
                synchronized (_sessions) {
                    _sessions.clear();
                }
                _connectionListener = null;
                _exceptionListener = null;
            }
            finishUsingConnection();
        }
    }

    @Override
    public String toString() {
        // Errors are swallowed, so a closed connection prints as connection=null.
        Connection connection = null;
        try {
            waitForValidConnection(true);
            try {
                connection = _getConnection();
            }
            finally {
                finishUsingConnection();
            }
        }
        catch (JMSException ex) {
            
        }
        return "UFOConnection[connection=" + connection + "]";
    }
    
    /**
     * Rebuilds the link. It enters RECOVERY, which blocks new calls, waits for in-flight calls to
     * drain, and then makes up to the factory's attempt count of tries to open a new connection
     * and replay state onto it. Success returns to CONNECTED and wakes the blocked callers;
     * failure on the last try, or a missing connection, leaves the wrapper CLOSED.
     */
    public void recoverConnection() throws JMSException {
        TibjmsConnection currConn = null;
        TibjmsConnection newConn = null;
        JMSException recoverException = null;
        int recoveryAttemptCount = 0;
        int recoveryAttemptDelay = 0;
        _setRecovery();
        try {
            _waitForFinished();
        }
        catch (JMSException ex) {
            // If the drain is interrupted, the state goes back to CONNECTED so blocked callers are
            // not stuck in RECOVERY.
            _setConnectionActive();
            throw ex;
        }
        synchronized (_lock) {
            if (_state == _CLOSED_) {
                return;
            }
            recoveryAttemptCount = _factory._recoveryAttemptCount;
            recoveryAttemptDelay = _factory._recoveryAttemptDelay;
        }
        // error will be thrown if couldn't recovery in specified number of
        // tries
        try {
            // With a count of 3, attempts 0, 1 and 2 run, and only an exception from attempt 2 is
            // rethrown. With a count of 0 the loop is skipped and the old connection is marked
            // active again.
            for (int attempt = 0; attempt < recoveryAttemptCount; attempt++) {
                // Exception Occurred - Let's sleep for some to avoid spinning
                try {
                    // Add some jitter to sleep, up to 100ms
                    Random random = new Random();
                    // The sleep also runs before the first attempt. For example, a delay of 500
                    // gives a wait of 500 to 599 ms; an interrupt just cuts it short.
                    Thread.sleep(recoveryAttemptDelay +
                        (long)(random.nextDouble() * 100));
                }
                catch (InterruptedException ex) {
                
                }
                try {
                    synchronized (_lock) {
                        if (_connection != null) {
                            currConn = (TibjmsConnection)_connection;
                        }
                    }
                    if (currConn != null) {
                        // A connection opened but not yet adopted is closed in the catch below, so
                        // a failed attempt does not leave an extra connection open.
                        newConn = (TibjmsConnection) _factory.
                            createTibjmsConnection(_userName, _password, true);
                        _resetConnection(newConn);
                        return;
                    }
                    else {
                        // Recorded but not thrown, so the finally block marks the wrapper closed
                        // and the method returns normally.
                        recoverException = new javax.jms.IllegalStateException(
                            "Connection closed");
                        return;
                    }
                }
                catch (JMSException ex) {
                    if (newConn != null) {
                        try {
                            newConn.close();
                        }
                        catch (JMSException closeEx) {
                        }
                        newConn = null;
                    }
                    if (attempt == recoveryAttemptCount - 1) {
                        recoverException = ex;
                        throw ex;
                    }
                }
            }
        }
        finally {
            if (recoverException == null) {
                _setConnectionActive();
            }
            else {
                _setConnectionClosed();
            }
        }
    }
}
