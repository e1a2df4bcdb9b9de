/*
 * Wraps a JMS Connection so that the underlying connection can be swapped for a new one after a
 * failure while callers keep the same object. Each use of the connection starts with
 * waitForValidConnection, which blocks while the state is disconnected or in recovery and raises a
 * busy count, and ends with finishUsingConnection in a finally block. Errors go through
 * onJMSException, which either rethrows or returns so the caller's loop sleeps and retries.
 * recoverConnection enters recovery, waits for the busy count to reach zero, then builds a new
 * connection and replays the client ID, sessions and started flag onto it. All state is guarded by
 * _lock; the session list has its own monitor.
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

	protected Connection _connection = null;
	protected String _userName = null;
	protected String _password = null;
	protected TibjmsUFOxCF _factory = null;

	/**
	 * Guards _state, _busyCount, _connection, _factory, _started, _clientID and
	 * _connectionListener; waiters are woken with notifyAll whenever the state or busy count
	 * changes.
	 */
	protected transient Object _lock = new Object();
	/**
	 * This listener is the one installed on the underlying connection; the user's listener is kept
	 * in _connectionListener and called from it.
	 */
	protected ExceptionListener _exceptionListener = new InternalExceptionListener();
	protected ExceptionListener _connectionListener = null;
	/**
	 * _clientID and _started hold what has taken effect, so _resetConnection can replay them on a
	 * new connection.
	 */
	protected String _clientID = null;
	protected boolean _started = false;
	/**
	 * Every session made through this wrapper, so _resetConnection can rebuild each one on a new
	 * connection.
	 */
	protected LinkedList<TibjmsUFOSession> _sessions = new LinkedList<TibjmsUFOSession>();

	/**
	 * State values: connected 0, recovery 1, disconnected 2, closed 3; a new wrapper starts
	 * connected.
	 */
	private int _state = _CONNECTED_;
	/**
	 * Callers currently between waitForValidConnection and finishUsingConnection; recovery waits
	 * for this to reach zero.
	 */
	private long _busyCount = 0;

	private final static int _CONNECTED_ = 0;
	private final static int _RECOVERY_ = 1;
	private final static int _DISCONNECTED_ = 2;
	private final static int _CLOSED_ = 3;

	/**
	 * Tags that _invoke switches on to choose the Connection method to call.
	 */
	private final static int _GETCLIENTID_ = 0;
	private final static int _GETMETADATA_ = 1;
	private final static int _SETCLIENTID_ = 2;
	private final static int _START_ = 3;
	private final static int _STOP_ = 4;

	/**
	 * Internal Exception Listener for Tibjms Connection
	 */
	private class InternalExceptionListener implements ExceptionListener {
		/**
		 * When the library's exception-on-FT-switch flag is set, the user listener is dropped and
		 * nothing is forwarded from then on.
		 */
		public void onException(JMSException ex) {
			ExceptionListener connListener = null;
			if (Tibjms.getExceptionOnFTSwitch()) {
				TibjmsUFOxUtil.print("Warning: setExceptionOnFTSwitch is not supported \nWarning: The ExceptionListener is disabled");
				synchronized (_lock) {
					_connectionListener = null;
				}
				return;
			}

			// The state moves to disconnected only when a user listener is set, which makes new
			// callers block until recovery; without one the state stays connected.
			synchronized (_lock) {
				if (_state != _CLOSED_ && _connectionListener != null && _state == _CONNECTED_)
					_state = _DISCONNECTED_;

				connListener = _connectionListener;
			}

			// Called outside the lock so the user's listener can call back into this connection.
			if (connListener != null)
				connListener.onException(ex);
		}
	}

	/**
	 * Returns to connected unless already closed, and wakes every thread blocked in
	 * waitForValidConnection or _setRecovery.
	 */
	private void _setConnectionActive() {
		synchronized (_lock) {
			if (_state == _CLOSED_)
				return;

			_state = _CONNECTED_;
			_lock.notifyAll();
		}
	}

	private void _setConnectionClosed() {
		synchronized (_lock) {
			// Closed is final, and the null connection makes later callers fail with "Connection
			// closed".
			_state = _CLOSED_;
			_connection = null;
			_lock.notifyAll();
		}
	}

	/**
	 * Allows one recovery at a time: a second caller waits for the first to leave recovery, then
	 * returns if the wrapper was closed meanwhile or starts its own. An interrupt is kept and
	 * thrown once the wait loop ends.
	 */
	private void _setRecovery() throws JMSException {
		JMSException exception = null;
		synchronized (_lock) {
			if (_state == _CLOSED_)
				return;

			while (_state == _RECOVERY_) {
				try {
					_lock.wait();
				} catch (InterruptedException e) {
					exception = new JMSException("InterruptedException has occurred ", null);
					exception.setLinkedException(e);
				}
			}

			if (exception != null)
				throw exception;

			if (_state == _CLOSED_)
				return;

			_state = _RECOVERY_;
		}
	}

	/**
	 * Blocks until every caller counted by waitForValidConnection has finished. Because the state
	 * is already recovery, no new caller can raise the count meanwhile.
	 */
	private void _waitForFinished() throws JMSException {
		JMSException exception = null;
		synchronized (_lock) {
			while (_busyCount > 0) {
				try {
					_lock.wait();
				} catch (InterruptedException e) {
					exception = new JMSException("InterruptedException has occurred ", null);
					exception.setLinkedException(e);
				}
			}

			if (exception != null)
				throw exception;
		}
	}

	/**
	 * Type 2 makes a topic session, 1 a queue session and any other value a plain session; the
	 * casts need the connection to implement the matching interface.
	 */
	private Session _createTibjmsSession(Connection connection, boolean transacted, int acknowledgeMode,
			int sessionType) throws JMSException {
		Session session = null;
		if (sessionType == 2) {
			TopicConnection conn = (TopicConnection) connection;
			session = conn.createTopicSession(transacted, acknowledgeMode);
		} else if (sessionType == 1) {
			QueueConnection conn = (QueueConnection) connection;
			session = conn.createQueueSession(transacted, acknowledgeMode);
		} else {
			Connection conn = connection;
			session = conn.createSession(transacted, acknowledgeMode);
		}

		return session;
	}

	/**
	 * Retry loop for the simple connection methods. Each pass waits for a usable connection,
	 * copies _connection under the lock, calls the method outside the lock, then records the new
	 * started flag or client ID. If onJMSException returns instead of throwing, the pass sleeps
	 * and tries again, possibly on a recovered connection.
	 */
	private Object _invoke(int methodTag, Object... paras) throws JMSException {
		Connection connection = null;

		while (true) {
			waitForValidConnection(true);

			try {
				synchronized (_lock) {
					// Starting when started, or stopping when stopped, returns at once without
					// touching the underlying connection; the finally block still releases the
					// busy count.
					if ((methodTag == _START_ && _started) || (methodTag == _STOP_ && !_started))
						return null;

					if (_connection == null)
						throw new javax.jms.IllegalStateException("Connection closed");

					connection = _connection;
				}

				switch (methodTag) {
				case _GETCLIENTID_:
					return connection.getClientID();
				case _GETMETADATA_:
					return connection.getMetaData();

				case _SETCLIENTID_:
					connection.setClientID((String) paras[0]);
					break;
				case _START_:
					connection.start();
					break;
				case _STOP_:
					connection.stop();
					break;
				default:
					throw new RuntimeException("Invalid Connection's method: " + methodTag);
				}

				// Recorded only after the call succeeded, so recovery replays only what took
				// effect; _connection is checked again because close may have run during the call.
				if ((methodTag == _START_) || (methodTag == _STOP_) || (methodTag == _SETCLIENTID_)) {

					synchronized (_lock) {
						if (_connection == null)
							throw new javax.jms.IllegalStateException("Connection closed");

						if (methodTag == _START_)
							_started = true;
						else if (methodTag == _STOP_)
							_started = false;
						else
							_clientID = (String) paras[0];
					}
				}

				return null;
			} catch (JMSException ex) {
				onJMSException(ex);
			} finally {
				// Balances the increment made by waitForValidConnection at the start of each pass.
				finishUsingConnection();
			}
			TibjmsUFOxUtil.sleepOnRecovery();
		}
	}

	/**
	 * Closes the old connection and sets the saved client ID first, since JMS requires the client
	 * ID to be set before any other use of a connection. It then rebuilds each registered session
	 * with its original transacted flag and acknowledge mode, starts the connection if it was
	 * started, and installs the internal listener. Only then is the new connection published under
	 * the lock.
	 */
	private void _resetConnection(Connection newConn) throws JMSException {
		Connection connection = null;
		boolean started = false;
		Session session = null;
		TibjmsUFOSession ufoSession = null;
		String clientID = null;
		int sessionType = 0;

		if (newConn == null)
			throw new JMSException("null parameter");

		synchronized (_lock) {
			connection = _connection;
			started = _started;
			clientID = _clientID;
		}

		connection.close();
		if (clientID != null)
			newConn.setClientID(clientID);

		for (int i = 0; i < _sessions.size(); i++) {
			ufoSession = _sessions.get(i);

			// The session kind comes from the JMS interface the wrapper implements, so a topic
			// wrapper gets a topic session again.
			if (ufoSession instanceof TopicSession)
				sessionType = 2;
			else if (ufoSession instanceof QueueSession)
				sessionType = 1;
			else
				sessionType = 0;

			session = _createTibjmsSession(newConn, ufoSession.getUFOTransacted(), ufoSession.getUFOAckMode(),
					sessionType);

			ufoSession.resetSession(session);
		}

		if (started)
			newConn.start();

		newConn.setExceptionListener(_exceptionListener);

		synchronized (_lock) {
			_connection = newConn;
		}
	}

	protected Connection _getConnection() throws JMSException {
		synchronized (_lock) {
			if (_connection == null)
				throw new javax.jms.IllegalStateException("Connection closed");

			return _connection;
		}
	}

	protected TibjmsUFOxCF _getFactory() throws JMSException {
		synchronized (_lock) {
			if (_factory == null)
				throw new javax.jms.IllegalStateException("Connection closed");

			return _factory;
		}
	}

	/**
	 * Uses the same retry pattern as _invoke. Type 0 gives a plain wrapper, 2 a topic wrapper and
	 * any other value a queue wrapper. The wrapper is registered only while the connection is
	 * still open, so close cannot clear the list before it is added.
	 */
	protected TibjmsUFOSession _createSession(int session_type, boolean transacted, int acknowledgeMode)
			throws JMSException {
		Connection connection = null;
		TibjmsUFOSession ufoSession = null;
		Session session = null;

		while (true) {
			waitForValidConnection(true);

			try {
				connection = _getConnection();
				session = _createTibjmsSession(connection, transacted, acknowledgeMode, session_type);

				if (session_type == 0)
					ufoSession = new TibjmsUFOSession(this, session, transacted, acknowledgeMode);
				else if (session_type == 2)
					ufoSession = new TibjmsUFOTopicSession(this, session, transacted, acknowledgeMode);

				else
					ufoSession = new TibjmsUFOQueueSession(this, session, transacted, acknowledgeMode);
				synchronized (_lock) {
					if (_connection == null)
						throw new javax.jms.IllegalStateException("Connection closed");

					register(ufoSession);
				}
				return ufoSession;
			} catch (JMSException ex) {
				onJMSException(ex);
			} finally {
				finishUsingConnection();
			}
			TibjmsUFOxUtil.sleepOnRecovery();
		}
	}

	/**
	 * Starts in the connected state; the internal listener reaches the underlying connection only
	 * through setExceptionListener or _resetConnection.
	 */
	TibjmsUFOConnection(TibjmsUFOxCF factory, Connection connection, String username, String password) {
		_factory = factory;
		_connection = connection;
		_userName = username;
		_password = password;
	}

	/**
	 * While disconnected or in recovery it waits on _lock, unless the thread is inside a callback
	 * or the factory does not block on recovery; then it fails at once with a connection-failure
	 * exception. With a live connection it raises _busyCount, which the caller must undo. With a
	 * null connection it throws when throwCloseException is true, otherwise it returns without
	 * counting.
	 */
	void waitForValidConnection(boolean throwCloseException) throws JMSException {
		JMSException exception = null;

		synchronized (_lock) {

			while (_state == _DISCONNECTED_ || _state == _RECOVERY_) {
				if (TibjmsUFOInCallback.get() || ((_factory != null) && !_factory._blockingOnRecovery)) {
					throw new TibjmsUFOConnectionFailureException("Connection Failed");
				}
				try {
					_lock.wait();
				} catch (InterruptedException e) {
					exception = new JMSException("InterruptedException has occurred ", null);
					exception.setLinkedException(e);
					throw exception;
				}
			}

			if (_connection == null) {
				if (throwCloseException)
					throw new javax.jms.IllegalStateException("Connection closed");
			} else
				_busyCount++;
		}
	}

	/**
	 * Waking waiters when the count reaches zero is what lets _waitForFinished return.
	 */
	void finishUsingConnection() {
		synchronized (_lock) {
			_busyCount--;
			if (_busyCount <= 0)
				_lock.notifyAll();
		}
	}

	/**
	 * If the underlying connection reports it is disconnected, the error is wrapped in a
	 * connection-failure exception with the original linked, and the state moves to disconnected
	 * when a user listener is set. Other errors come back unchanged. A null connection yields
	 * "Connection closed".
	 */
	JMSException refineException(JMSException ex) {
		TibjmsConnection connection = null;
		boolean connFailed = false;
		JMSException connfailureEx = null;

		synchronized (_lock) {
			connection = (TibjmsConnection) _connection;
		}

		if (connection == null) {
			return new javax.jms.IllegalStateException("Connection closed");
		}

		if (connection.isDisconnected())
			connFailed = true;

		synchronized (_lock) {
			if ((_state != _CLOSED_) && connFailed) {
				if (_connectionListener != null && _state == _CONNECTED_)
					_state = _DISCONNECTED_;
				connfailureEx = new TibjmsUFOConnectionFailureException("Connection Failed");
				connfailureEx.setLinkedException(ex);
			}
		}
		if (connfailureEx != null)
			return connfailureEx;
		return ex;

	}

	/**
	 * Returning normally means retry. This happens only for a connection failure outside a
	 * callback, unless a factory is set that does not block on recovery. Every other case throws,
	 * which ends the retry loops.
	 */
	void onJMSException(JMSException ex) throws JMSException {
		JMSException e = refineException(ex);
		if ((e instanceof TibjmsUFOConnectionFailureException) && !TibjmsUFOInCallback.get()) {
			synchronized (_lock) {
				if (_factory != null && !_factory._blockingOnRecovery) {
					throw e;
				}
			}
			return;
		}
		throw e;
	}

	/**
	 * Nothing is removed from an empty list, and a session that is not in the list leaves it
	 * unchanged.
	 */
	void unregister(TibjmsUFOSession ufoSess) {
		if (ufoSess == null) {
			return;
		}

		synchronized (_sessions) {
			if (!_sessions.isEmpty())
				_sessions.remove(ufoSess);
		}
	}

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
			if (_state == _CLOSED_)
				return true;

			return false;
		}
	}

	/**
	 * Connection consumers are not offered; both factory methods always throw.
	 */
	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("createConnectionConsumer is not supported");
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("createDurableConnectionConsumer is not supported");
	}

	public String getClientID() throws JMSException {
		return (String) _invoke(_GETCLIENTID_);
	}

	public void setClientID(String clientID) throws JMSException {
		_invoke(_SETCLIENTID_, clientID);
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		return (ConnectionMetaData) _invoke(_GETMETADATA_);
	}

	/**
	 * Returns the user's listener, not the internal one installed on the underlying connection.
	 */
	public ExceptionListener getExceptionListener() throws JMSException {
		waitForValidConnection(true);
		try {
			synchronized (_lock) {
				if (_connection == null)
					throw new javax.jms.IllegalStateException("Connection closed");

				return _connectionListener;
			}
		} finally {
			finishUsingConnection();
		}
	}

	/**
	 * Creates a session.
	 * 
	 * @return the session
	 */
	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		return _createSession(0, transacted, acknowledgeMode);
	}

	/**
	 * Sets the exception listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		// Passing null stops forwarding but leaves the internal listener installed, so failures
		// still update this wrapper's state.
		Connection connection = null;

		waitForValidConnection(true);

		try {
			synchronized (_lock) {
				if (_connection == null)
					throw new javax.jms.IllegalStateException("Connection closed");

				_connectionListener = listener;
				connection = _connection;
			}

			if (connection != null)
				connection.setExceptionListener(_exceptionListener);
		} finally {
			finishUsingConnection();
		}
	}

	/**
	 * Starts the connection.
	 */
	public void start() throws JMSException {
		_invoke(_START_);
	}

	/**
	 * Stops the connection.
	 */
	public void stop() throws JMSException {
		_invoke(_STOP_);
	}

	/**
	 * Sets the state to closed first, so pending callers and recovery see it, then closes the
	 * underlying connection outside the lock. The finally block unregisters from the factory and
	 * drops the connection, sessions and listeners even if close failed. A second close returns
	 * early, and the false flag lets close go ahead when the connection is already null.
	 */
	public void close() throws JMSException {
		TibjmsUFOxCF factory = null;
		Connection connection = null;

		waitForValidConnection(false);

		try {
			synchronized (_lock) {
				connection = _connection;
				factory = _factory;

				if (_state == _CLOSED_)
					return;

				_state = _CLOSED_;
			}

			if (connection != null)
				connection.close();
		} finally {
			if (factory != null)
				factory.unregister(this);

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

	/**
	 * Replaces the text from "URL=" up to the next "]" with the factory's server URLs. For example
	 * "A[URL=x]B" becomes "A[URL=" plus the server URLs plus "]B". If either marker is missing the
	 * text is unchanged, and null is returned instead of an exception.
	 */
	@Override
	public String toString() {
		Connection connection = null;
		TibjmsUFOxCF factory = null;
		try {
			waitForValidConnection(true);
		} catch (JMSException ex) {
			return null;
		}

		try {
			connection = _getConnection();
			factory = _getFactory();
			String connStr = connection.toString();
			String result = connStr;
			int urlStartIndex = 0;
			int urlEndIndex = 0;

			urlStartIndex = connStr.indexOf("URL=");
			if (urlStartIndex >= 0)
				urlEndIndex = connStr.indexOf("]", urlStartIndex);

			if (urlEndIndex > 0) {
				result = connStr.substring(0, urlStartIndex) + "URL=" + factory.getServerUrls()
						+ connStr.substring(urlEndIndex);
			}

			return result;
		} catch (JMSException ex) {
			return null;
		} finally {
			finishUsingConnection();
		}
	}

	/**
	 * Enters recovery, or returns if closed, and waits for in-flight callers to finish. It then
	 * makes up to the factory's attempt count of tries to create a connection and reset onto it,
	 * sleeping before each try. Success returns to connected, while a final failure or a
	 * connection that vanished closes the wrapper.
	 */
	public void recoverConnection() throws JMSException {
		TibjmsConnection currConn = null, newConn = null;
		JMSException recoverException = null;
		int recoveryAttemptCount = 0;
		int recoveryAttemptDelay = 0;

		_setRecovery();
		// Wait until all waiting connection usage are finished
		try {
			_waitForFinished();
		} catch (JMSException ex) {
			// An interrupted wait puts the state back to connected so that blocked callers do not
			// hang.
			_setConnectionActive();
			throw ex;
		}

		synchronized (_lock) {
			if (_state == _CLOSED_)
				return;

			recoveryAttemptCount = _factory._recoveryAttemptCount;
			recoveryAttemptDelay = _factory._recoveryAttemptDelay;
		}

		try {
			// With an attempt count of zero, no try is made and the finally block reactivates the
			// old connection.
			for (int attempt = 0; attempt < recoveryAttemptCount; attempt++) {

				try {
					Random random = new Random();
					// Adds 0 to 99 ms of random jitter; a delay of 500 gives a sleep between 500
					// and 599 ms.
					Thread.sleep(recoveryAttemptDelay + (long) (random.nextDouble() * 100));
				} catch (InterruptedException ex) {
					// Ignore
				}

				try {
					synchronized (_lock) {
						if (_connection != null)
							currConn = (TibjmsConnection) _connection;
					}

					if (currConn != null) {
						newConn = _factory.createTibjmsConnection(_userName, _password, true);
						_resetConnection(newConn);
					} else {
						recoverException = new javax.jms.IllegalStateException("Connection closed");
					}
					return;
				} catch (JMSException ex) {
					if (newConn != null) {
						try {
							newConn.close();
						} catch (JMSException closeEx) {
							// Ignore
						}
						newConn = null;
					}
					// Earlier failures are swallowed so the loop tries again; only the last one is
					// recorded, which makes the finally block close the wrapper.
					if (attempt == recoveryAttemptCount - 1) {
						recoverException = ex;
						throw ex;
					}
				}
			}
		} finally {
			if (recoverException == null)
				_setConnectionActive();
			else
				_setConnectionClosed();
		}

	}
}
