/*
 * Wraps a temporary queue together with the UFO connection and session that created it. A null
 * _connection marks the queue as deleted. After that, _getConnection throws, which ends
 * getQueueName and any later use. Every use of the connection is bracketed by
 * waitForValidConnection and finishUsingConnection.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

class TibjmsUFOTemporaryQueue extends TibjmsUFOQueue implements
		TemporaryQueue {

	protected TibjmsUFOConnection _getConnection() throws JMSException {
		TibjmsUFOConnection connection;
		synchronized (_lock) {
			if (_connection == null) {
				throw new JMSException("Destination deleted");
			}
			connection = _connection;
		}
		return connection;
	}

	TibjmsUFOTemporaryQueue(TibjmsUFOConnection connection,
			TibjmsUFOSession session, TibjmsQueue queue) throws JMSException {
		super(queue);
		_connection = connection;
		_session = session;
	}

	public Object clone() throws CloneNotSupportedException {
		// Always refuses, so a temporary queue wrapper is never duplicated.
		throw new CloneNotSupportedException();
	}

	/* ============== TemporaryQueue ===================== */
	public void delete() throws JMSException {
		TibjmsUFOConnection connection = null;
		TibjmsUFOSession session = null;
		TibjmsQueue destination = null;
		synchronized (_lock) {
			connection = _connection;
		}
		// A second delete finds _connection null and does nothing. A JMSException goes to
		// onJMSException rather than to the caller. The finally block still unregisters the queue
		// from its session and releases the connection before the queue is marked deleted.
		if (connection != null) {
			connection.waitForValidConnection(true);
			try {

				synchronized (_lock) {
					destination = (TibjmsQueue) _destination;
					session = _session;
				}
				if (destination != null) {
					((TemporaryQueue) destination).delete();
				}
			} catch (JMSException ex) {
				connection.onJMSException(ex);
			} finally {
				session.unregisterTempDestination(this);
				connection.finishUsingConnection();
			}
			synchronized (_lock) {
				_connection = null;
			}
		}
	}

	public String getQueueName() throws JMSException {
		TibjmsUFOConnection connection = null;
		TibjmsQueue destination = null;
		// Loops until a name is returned. A missing wrapped queue or a handled JMSException leads
		// to sleepOnRecovery and another pass. The connection is fetched again on each pass, so a
		// concurrent delete ends the loop with "Destination deleted".
		while (true) {
			connection = _getConnection();
			connection.waitForValidConnection(true);
			try {
				synchronized (_lock) {
					destination = (TibjmsQueue) _destination;
				}
				if (destination != null) {
					return destination.getQueueName();
				}
			} catch (JMSException ex) {
				connection.onJMSException(ex);
			} finally {
				connection.finishUsingConnection();
			}
			TibjmsUFOxUtil.sleepOnRecovery();
		}
	}

	private TibjmsUFOConnection _connection = null;
	private TibjmsUFOSession _session = null;
	private Object _lock = new Object();

	private static final long serialVersionUID = 1L;

}
