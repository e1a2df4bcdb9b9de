/*
 * Wraps a temporary topic with the UFO connection and session that made it. Clearing _connection
 * is what deletes it logically: _getConnection then throws "Destination deleted". Each operation
 * holds the connection between waitForValidConnection and finishUsingConnection.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopic;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

class TibjmsUFOTemporaryTopic extends TibjmsUFOTopic implements
		TemporaryTopic {
	TibjmsUFOTemporaryTopic(TibjmsUFOConnection connection,
			TibjmsUFOSession session, TibjmsTopic topic) throws JMSException {
		super(topic);
		_connection = connection;
		_session = session;
	}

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

	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused unconditionally for temporary topics.
		throw new CloneNotSupportedException();
	}

	/* ============== TemporaryTopic ===================== */
	public void delete() throws JMSException {
		TibjmsUFOConnection connection = null;
		TibjmsTopic destination = null;
		TibjmsUFOSession session = null;
		synchronized (_lock) {
			connection = _connection;
		}
		// Only the first call gets past this check, because the end of the method sets _connection
		// to null. Failures from the wrapped delete are passed to onJMSException and not rethrown.
		// Session unregistration and connection release run in finally whatever happens.
		if (connection != null) {
			connection.waitForValidConnection(true);
			try {
				synchronized (_lock) {
					destination = (TibjmsTopic) _destination;
					session = _session;
				}
				if (destination != null) {
					((TemporaryTopic) destination).delete();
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

	public String getTopicName() throws JMSException {
		TibjmsUFOConnection connection = null;
		TibjmsTopic destination = null;
		// Repeats until the wrapped topic yields a name. Each failed pass, whether from a null
		// destination or a handled exception, sleeps via sleepOnRecovery. Because _getConnection
		// runs each pass, deletion from another thread stops the loop with an exception.
		while (true) {
			connection = _getConnection();
			connection.waitForValidConnection(true);
			try {
				synchronized (_lock) {
					destination = (TibjmsTopic) _destination;
				}
				if (destination != null) {
					return destination.getTopicName();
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
