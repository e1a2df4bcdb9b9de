/*
 * Receives messages for one destination on a background thread and hands them in batches to server
 * sessions taken from an application-supplied pool. The constructor stores the settings and calls
 * _create. _create opens a private session suited to the connection type, creates a consumer on
 * it, starts the MR thread and registers with the connection. Each pass of _dispatchMessages fills
 * _messages, takes a ServerSession, attaches a fake consumer that carries the private consumer's
 * id, posts the batch and starts the server session. The loop ends when a receive returns null or
 * a JMSException is caught. close is guarded by _lock and _closed, so repeated calls return early.
 */
package com.tibco.tibjms;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import java.util.Vector;

class TibjmsConnectionConsumer implements ConnectionConsumer {
  TibjmsConnection _connection = null;
  Destination _destination = null;
  String _subName = null;
  boolean _isDurable = false;
  boolean _isShared = false;
  String _selector = null;
  ServerSessionPool _pool = null;
  /**
   * Batch size limit; the dispatch loop treats zero or a negative value as 1.
   */
  int _max_messages = 0;
  TibjmsxSessionImp _session = null;
  TibjmsMessageConsumer _consumer = null;
  Thread _receiver = null;
  Object _lock = new Object();
  boolean _closed = false;
  /**
   * Batch buffer used only by _dispatchMessages; it is cleared at the start of each pass and again
   * after a failure.
   */
  Vector _messages = new Vector();

  /**
   * Body of the receiver thread: it keeps dispatching until _dispatchMessages returns false, and
   * then the thread ends.
   */
  class MR implements Runnable {
    public void run() {
      while (_dispatchMessages()) ;
    }
  }

  /**
   * Reading _session into a local first means a concurrent change cannot null it between the check
   * and the call.
   */
  void _onFTSwitch(TibjmsxStream fromstream) {
    TibjmsxSessionImp session = _session;
    if (session != null) session._onFTSwitch(fromstream);
  }

  /**
   * Returns true once a batch has been started on a server session, and false when the first
   * receive yields null or a JMSException is caught.
   */
  boolean _dispatchMessages() {
    _messages.removeAllElements();
    try {
      TibjmsMessage message = (TibjmsMessage) _session._receive(_consumer, 0, null);
      if (message == null) return false;
      // With _max_messages 5 the batch holds up to 5 messages: the one already received plus four
      // more fetched with timeout -2, stopping early on a null. With _max_messages 0 the limit is
      // 1 and no extra receive is made.
      for (int i = 0; i < (_max_messages > 0 ? _max_messages : 1); i++) {
        _messages.addElement(message);
        // Skipping the receive on the last iteration keeps a fetched message from being left out
        // of the batch.
        if (i + 1 < (_max_messages > 0 ? _max_messages : 1)) {
          message = (TibjmsMessage) _session._receive(_consumer, -2, null);
          if (message == null) {
            // no more messages
            break;
          }
        }
      }

      ServerSessionPool sessionPool = _pool;
      ServerSession serverSession = sessionPool.getServerSession();
      Session session = serverSession.getSession();
      // The session's internal fields are used below, so a Session from another provider is
      // rejected.
      if (!(session instanceof TibjmsxSessionImp)) throw new JMSException("ServerSession returned foreign Session object");
      TibjmsxSessionImp sessImp = (TibjmsxSessionImp) session;
      //if transacted, check if the server can support it
      if (sessImp.getTransacted() && !sessImp.getXa() && sessImp._connection._server_version_numeric < 40400) {
        throw new JMSException(
                "ServerSession returned transacted session. Must use non-transacted sessions for ServerSessionPool when EMS server version is less that 4.4");
      }
      // A session holding exactly one consumer still passes this check.
      int count = sessImp._consumers.size();
      if (count > 1) throw new JMSException("ServerSession returned a Session which already has consumers.");

      // Remembers which connection consumer's session this server session last served, then points
      // it at this one.
      TibjmsxSessionImp current_connectionConsumerSession = sessImp._connectionConsumerSession;
      sessImp._connectionConsumerSession = _session;
      TibjmsMessageConsumer cons = sessImp._getTempConsumer();
      // The existing temp consumer is reused only if the server session was unused or last served
      // this same connection consumer. Otherwise it is removed and its queued messages are
      // cleared.
      if (cons != null && current_connectionConsumerSession != null && current_connectionConsumerSession != _session) {
        //remove the temp consumer
        sessImp._removeConsumer(cons);
        cons._clearMessages();
        cons = null;
      }

      if (cons == null) {
        // The replacement consumer reuses the private consumer's id and the same destination,
        // subscription, durable/shared flags and selector.
        cons = sessImp._addConsumer(_consumer._consid, sessImp, _destination, _subName, _isDurable,
                _isShared, _selector, false);
        cons._isFake = true;
      }

      // Messages are posted in the order received, before start() is called.
      for (int i = 0; i < _messages.size(); i++) {
        sessImp._postMessage(cons, (TibjmsMessage) _messages.elementAt(i), false);
      }
      try {
        if (_connection._traceTarget != 0) {
          TibjmsxTrace.write(_connection._traceTarget,
                  "Server Session Start conn={0,number,###0.##} sess={1,number,###0.##} msgcnt={2,number,###0.##}",
                  new Object[]{new Long(_connection._connid), new Long(sessImp._sessid), new Integer(_messages.size())});
        }
        serverSession.start();
      }
      catch (JMSException e) {
        Tibjmsx.print("Exception has been thrown by ServerSession.start() method:");
        e.printStackTrace();
        if (e.getLinkedException() != null) {
          Tibjmsx.print("LinkedException:");
          e.getLinkedException().printStackTrace();
        }
        // Rethrown after printing, so the outer catch also runs and the method returns false,
        // which stops the receiver thread.
        throw e;
      }
      return true;
    }
    catch (JMSException e) {
      // Errors are printed only while neither the private session nor the connection is closed, so
      // a normal shutdown stays quiet.
      if (!_session._closed && !_connection._closed) {
        Tibjmsx.print("*** Unexpected Exception in ConnectionConsumer for " + _destination.toString() + " ***:");
        e.printStackTrace(System.err);
        if (e.getLinkedException() != null) {
          Tibjmsx.print("Linked exception:");
          e.getLinkedException().printStackTrace(System.err);
        }
      }
    }
    _messages.removeAllElements();
    return false;
  }

  /**
   * Each branch needs a non-null destination. Topic and queue connections also require a
   * destination of the matching type. XA connections get XA sessions, and others get transacted
   * sessions.
   */
  void _create() throws JMSException {
    String durable = "Consumer";
    try {
      if (_connection instanceof TibjmsXAConnection) {
        if (_connection instanceof TibjmsXATopicConnection) {
          if (_destination == null || !(_destination instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
          else
            _session = (TibjmsxSessionImp) ((TibjmsXATopicConnection) _connection).createXATopicSession();
        }
        else if (_connection instanceof TibjmsXAQueueConnection) {
          if (_destination == null || !(_destination instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
          else
            _session = (TibjmsxSessionImp) ((TibjmsXAQueueConnection) _connection).createXAQueueSession();
        }
        else {
          if (_destination == null)
            throw new InvalidDestinationException("Invalid destination");
          else
            _session = (TibjmsxSessionImp) ((TibjmsXAConnection) _connection).createXASession();
        }
      }
      else {
        if (_connection instanceof TibjmsTopicConnection) {
          if (_destination == null || !(_destination instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
          else
            _session = (TibjmsxSessionImp) ((TibjmsTopicConnection) _connection).createTopicSession(true, 23);
        }
        else if (_connection instanceof TibjmsQueueConnection) {
          if (_destination == null || !(_destination instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
          else
            _session = (TibjmsxSessionImp) ((TibjmsQueueConnection) _connection).createQueueSession(true, 23);
        }
        else {
          if (_destination == null)
            throw new InvalidDestinationException("Invalid destination");
          else
            _session = (TibjmsxSessionImp) _connection.createSession(true, 23);
        }
      }
      if (_isDurable) durable = "Durable";
      _consumer = _session._createConsumer(_destination, _subName, _isDurable, _isShared,
              _selector, false, true, durable);
    }
    catch (JMSException e) {
      // On failure a partly built session is closed, errors from that close are ignored and the
      // original exception is rethrown. No thread is started and nothing is registered.
      if (_session != null)
        try {
          _session.close();
        }
        catch (Exception ex) {
        }
      throw e;
    }

    // Runs only after the consumer exists, because the thread immediately receives on it.
    _receiver = new Thread(new MR());
    _receiver.start();
    _connection._addConnectionConsumer(this);
  }

  private TibjmsConnectionConsumer() {
  }

  TibjmsConnectionConsumer(TibjmsConnection connection,
                           Destination dest,
                           String subName,
                           boolean is_durable,
                           boolean is_shared,
                           String selector,
                           ServerSessionPool pool,
                           int max_messages) throws JMSException {
    _connection = connection;
    _destination = dest;
    _subName = subName;
    _isDurable = is_durable;
    _isShared = is_shared;
    _selector = selector;
    _pool = pool;
    _max_messages = max_messages;
    // Called last because _create reads every field assigned above.
    _create();
  }

  public ServerSessionPool getServerSessionPool() throws JMSException {
    return _pool;
  }

  public void close() throws JMSException {
    synchronized (_lock) {
      if (_closed) return;
      // This only drops the reference; the thread is not interrupted here.
      _receiver = null;
      if (_session != null)
        _session.close();
      _connection._removeConnectionConsumer(this);
      _closed = true;
    }
  }
}
