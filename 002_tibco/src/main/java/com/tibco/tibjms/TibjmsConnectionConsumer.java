/*
 * Feeds the messages for one destination to an application server session pool. Construction
 * checks the destination against the connection type, opens a private session and consumer, and
 * then starts a thread. That thread calls _dispatchMessages repeatedly until it returns false.
 * Each pass receives a batch of at most _max_messages messages, borrows a ServerSession from the
 * pool, attaches a consumer to it, posts the batch and starts it. close, guarded by _lock, closes
 * the private session and unregisters from the connection only once.
 */
package com.tibco.tibjms;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

class TibjmsConnectionConsumer extends Object
implements ConnectionConsumer {

  TibjmsConnection	_connection = null;
  Destination		_destination = null;
  String		_durableName = null;
  String		_selector = null;
  ServerSessionPool	_pool = null;
  /**
   * Batch limit for one dispatch pass; zero or a negative value means one message per batch.
   */
  int			_max_messages = 0;
  TibjmsSession 	_session = null;
  TibjmsMessageConsumer	_consumer = null;
  Thread		_receiver = null;
  /**
   * Serializes close so that a second call sees _closed and returns.
   */
  Object                _lock = new Object();
  boolean               _closed = false;
  /**
   * Reused buffer for the current batch, cleared at the start of each pass and again on failure.
   */
  Vector                _messages = new Vector();

  /**
   * Body of the _receiver thread; the thread ends the first time a pass returns false.
   */
  class MessageRunner implements java.lang.Runnable {
    public void run() {
      while (_dispatchMessages()) {}
    }
  }

  void _onFTSwitch() {
    // Copies _session to a local so the null check and the call use the same reference.
    TibjmsSession session = _session;
    if (session != null)
      session._onFTSwitch();
  }

  /**
   * Returns true after a batch was handed to a server session, and false, which stops the receiver
   * thread, when nothing was received or a JMSException was caught.
   */
  boolean _dispatchMessages() {

    int i = 0;

    _messages.removeAllElements();

    try {
  
      // The first receive uses timeout 0L; a null result ends the pass before any ServerSession is
      // taken from the pool.
      TibjmsMessage msg = (TibjmsMessage)_session._receive(_consumer, 0L);

      if (msg == null)
        return false;

      // collect further messages up to the batch limit
      do {

        _messages.addElement(msg);
        i++;
  
        // With _max_messages 5 the loop stops after the fifth message is added; with 0 it stops
        // after the first, so a batch is never empty.
        if (i >= (_max_messages > 0 ? _max_messages : 1))
          break;
    
        // Later receives use timeout -2L, and a null ends the batch early with what has been
        // collected so far.
        msg = (TibjmsMessage)_session._receive(_consumer, -2L);


      } while (msg != null);

      // Reached only with at least one message in _messages.
      ServerSession ss = _pool.getServerSession();
      Session s = ss.getSession();

      // Sessions from another implementation are rejected; the exception is caught below and stops
      // dispatching.
      if (!(s instanceof TibjmsSession))
        throw new JMSException("ServerSession returned foreign Session object");

      TibjmsSession tsess = (TibjmsSession) s;

      // A pooled session that holds more than one consumer is rejected.
      if (tsess._consumers.size() > 1)
        throw new JMSException("ServerSession returned a Session which already has consumers.");

      // record the source for this session
      ((TibjmsSession) s)._source = _session;
  
      // Reuses the session's temporary consumer if it has one; otherwise adds a consumer that
      // carries the private consumer's _consid, destination, durable name and selector.
      TibjmsMessageConsumer mc =tsess._getTempConsumer();
      if (mc == null)
        mc = tsess._addConsumer(_consumer._consid,tsess,
                                _destination,_durableName,
                                _selector,false);

      // dispatch messages

      for (int k = 0; k < _messages.size(); k++) {
        // Messages are posted in the order they were received.
        msg = (TibjmsMessage) _messages.elementAt(k);

        ((TibjmsSession) s)._postMessage(mc, msg, false);

      }

      try {

        if (_connection._traceTarget != 0)
          TibjmsxTrace.write(_connection._traceTarget,
                            "server session start sess=" +
                            Long.toString((tsess._sessid)) +
                            " msgcnt=" +
                            Integer.toString(_messages.size()));
  
        // tell server session to process the messages
        ss.start();
      }
      catch (JMSException e) {
        // A failure in start is printed, together with any linked exception, and then rethrown so
        // that the outer handler also ends dispatching.
        Tibjmsx.print(
                     "Exception has been thrown by ServerSession.start() method:");
        e.printStackTrace();
        if (e.getLinkedException() != null) {
          Tibjmsx.print("LinkedException:");
          e.getLinkedException().printStackTrace();
        }
        throw e;
      }

    } catch (JMSException e) {
      // Errors are printed only while the private session and the connection are both open, so a
      // failure after shutdown stays silent.
      if (!_session._closed && !_connection._closed) {
        Tibjmsx.print(new StringBuffer()
                      .append("*** Unexpected Exception in ConnectionConsumer for ")
                      .append(_destination.toString())
                      .append(" ***:")
                      .toString());
        e.printStackTrace(System.err);
        if (e.getLinkedException() != null) {
          Tibjmsx.print("Linked exception:");
          e.getLinkedException().printStackTrace(System.err);
        }
      }
      // Drops the batch; returning false ends the receiver thread.
      _messages.removeAllElements();
      return false;
    }

    return true;
  }

  void _create() throws JMSException {

    try {

      // Topic connections, plain or XA, need a TibjmsTopic, and every other connection needs a
      // TibjmsQueue; a null destination fails either way.
      if ((_connection instanceof TibjmsTopicConnection) ||
          (_connection instanceof TibjmsXATopicConnection)) {

        if (_destination == null ||
            !(_destination instanceof TibjmsTopic))
          throw new InvalidDestinationException("Invalid topic");

        // Non-XA connections get a non-transacted session with mode 23, and XA connections get an
        // XA session.
        if (_connection instanceof TibjmsTopicConnection)
          this._session = (TibjmsSession)
                  ((TibjmsTopicConnection) _connection).
                          createTopicSession(false, 23);
        else
          this._session = (TibjmsSession)
                  ((TibjmsXATopicConnection) _connection).
                          createXATopicSession();

      } else {

        if (_destination == null ||
            !(_destination instanceof TibjmsQueue))
          throw new InvalidDestinationException("Invalid queue");

        if (_connection instanceof TibjmsQueueConnection)
          this._session = (TibjmsSession)
                  ((TibjmsQueueConnection) _connection).
                            createQueueSession(false, 23);
        else
          this._session = (TibjmsSession)
                  ((TibjmsXAQueueConnection) _connection).
                            createXAQueueSession();
      }

      _consumer = this._session._createConsumer(_destination, _durableName,
                                                _selector, false, true);
    } catch (JMSException e) {
      // On failure, closes the session if one was already opened, ignores any close error, and
      // rethrows the original exception so the constructor fails.
      if (_session != null)
        try {
          _session.close();
        } catch (Exception ex) {}
      throw e;
    }

    // The thread starts only after the session and consumer exist, because _dispatchMessages uses
    // both without null checks.
    this._receiver = new Thread(new MessageRunner());
    this._receiver.start();

    // Registration comes last, so a failed _create never leaves this consumer registered with the
    // connection.
    _connection._addConnectionConsumer(this);
  }

  private TibjmsConnectionConsumer() {
  }

  /**
   * All fields are stored before _create runs, because _create and the dispatch thread read them.
   */
  TibjmsConnectionConsumer(TibjmsConnection c,
                           Destination d,
                           String dur,
                           String sel,
                           ServerSessionPool pool,
                           int max) throws JMSException {

    _connection = c;
    _destination = d;
    _durableName = dur;
    _selector = sel;
    _pool = pool;
    _max_messages = max;

    _create();
  }

  public ServerSessionPool getServerSessionPool() throws JMSException {
    return _pool;
  }

  /**
   * A second call returns at once. _closed is set last, so if _session.close throws, _closed stays
   * false and a later call tries again.
   */
  public void close() throws JMSException {

    synchronized (_lock) {

      if (_closed)
        return;

      // Only the reference is cleared; the thread is not interrupted, and its loop ends only when
      // _dispatchMessages returns false.
      _receiver = null;

      if (_session != null)
        _session.close();

      _connection._removeConnectionConsumer(this);

      _closed = true;
    }
  }


}
