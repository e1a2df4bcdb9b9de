/*
 * Implements a JMS session whose work is done by request messages sent over the owning
 * connection's link, with each reply checked before any local object is built. Consumers,
 * producers, browsers and temporary destinations are created this way. Sent messages go through
 * _publish, which decides per message whether to wait for a reply. Received messages are queued
 * per consumer by _postMessage and read either by _receive on the caller's thread or by a
 * Dispatcher thread that walks a queue of consumers with listeners. Delivered message ids are
 * recorded in a list or a map and encoded into ack, commit or batched dups-ok wires. State is
 * shared under several monitors, taken in the order _dispatchLock, then _sessionLock, then
 * _localLock, with _deliveredLock and _ackwireLock innermost.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XASession;
import javax.transaction.xa.Xid;

/**
 * Serves as the base for the queue, topic and XA session variants; several methods test `this
 * instanceof QueueSession` or `TopicSession` to reject operations that do not fit the variant.
 */
class TibjmsSession implements Session, TibjmsxConst
{
    /**
     * Owning connection: its _link carries every request, ack and flow-control reply, and a
     * non-zero _traceTarget turns on the trace lines written throughout.
     */
    TibjmsConnection     _connection         = null;
    
    boolean             _transacted         = false;
    boolean             _tx_started         = false;
    /**
     * Besides the standard JMS constants, the code also tests the values 22, 23 and 24 here;
     * getAcknowledgeMode reports SESSION_TRANSACTED instead when _transacted is set.
     */
    int                 _ackMode            = Session.AUTO_ACKNOWLEDGE;
    /**
     * When true on a non-transacted session, delivered ids are kept in _deliveredMap keyed by cmid
     * instead of in _deliveredList, flow-control credit is not piggybacked on acks, and
     * _removeConfirmed becomes active.
     */
    boolean             _explicit           = false;
    /**
     * Middle part of temporary destination names built by _createTempDest.
     */
    String              _uniqueid           = null;
    String              _msgid              = null;
    /**
     * Sent as the "sessid" property of every request and ack so the server can tell which session
     * it concerns.
     */
    long                _sessid             = 0;
    /**
     * Together with _xarollback, makes _postMessage compare incoming sequence ids at or below
     * _maxSequence against the delivered records.
     */
    boolean             _ftmode             = false;
    /**
     * Copied from _deliveredMax after a fault-tolerant switch or an XA rollback; incoming messages
     * at or below it get the duplicate check in _postMessage.
     */
    long                _maxSequence        = 0;
    /**
     * Highest sequence id handed out by _getSyncMessage or _nextAsyncMessage, updated under
     * _localLock.
     */
    long                _deliveredMax       = 0;
    
    boolean             _closed             = false;        // guarded by _sessionLock
    boolean             _disconnected       = false;        // guarded by _dispatchLock
    boolean             _started            = true;         // guarded by _dispatchLock
    /**
     * While true, _postMessage drops incoming messages and _dispatchAsyncMessage returns false;
     * cleared by RecoverCB or at the end of _recover.
     */
    boolean             _recover            = false;
    MessageListener     _listener           = null;         // guarded by _dispatchLock
    
    /**
     * Every consumer of this session; additions and removals happen under _localLock, and _close
     * empties it.
     */
    Vector                                           _consumers    = new Vector();
    /**
     * Consumers that take part in asynchronous delivery; non-null exactly while some listener is
     * registered, and its presence starts or stops the Dispatcher in _processAsyncQueueChange.
     */
    TibjmsxDPQueue                                   _asyncQueue   = null;   // guarded by _localLock
    private Object                                   _deliveredLock= new Object();
    /**
     * Delivered-but-unacknowledged ids in delivery order, used unless the session is explicit and
     * non-transacted; created lazily by _addDelivered.
     */
    private LinkedList                               _deliveredList= null;
    /**
     * Delivered ids keyed by Integer cmid for explicit non-transacted sessions, so a single
     * message can be acknowledged without the ones before it.
     */
    private HashMap                                  _deliveredMap = null;
    
    /**
     * Background thread that runs listeners; null when no listener is set or when _source is
     * non-null.
     */
    Dispatcher          _dispatcher         = null;
    /**
     * The consumer whose receive thread is waiting on _dispatchLock, or this session while its
     * dispatcher waits; _postMessage uses it to decide whether to notify, and a non-null value
     * makes a second receiving thread fail.
     */
    Object              _dispatchOwner      = null;
    private Object      _dispatchLock       = new Object();
    
    Object              _sessionLock        = new Object();
    private Object      _localLock          = new Object();
    TibjmsxLongKey       _longKey            = new TibjmsxLongKey();
    
    /**
     * Reply callback for commit requests; created only for transacted sessions by the constructor.
     */
    CommitCB            _commitCB           = null;
        
    Object              _ackwireLock        = new Object();    
    /**
     * Reusable buffer for ack and commit wires; dups-ok acks accumulate in it across calls until
     * _processDupsOkAcks sends them.
     */
    TibjmsxStream        _ackwire            = null;
    int                 _ackCount           = 0;        // guarded by _ackwireLock
    /**
     * Offset where the current control wire began, passed to TibjmsMessage.endControlWire to
     * finish it.
     */
    int                 _ackwireStart       = 0;
    /**
     * Offset of the reserved length field in front of the "seqs" id list, patched once the list is
     * written.
     */
    int                 _ackwireSeqLenPos   = 0;
    /**
     * Offset of the first id byte after that length field; the patched length is curpos minus this
     * value.
     */
    int                 _ackwireSeqLenStart = 0;
    
    /**
     * When non-null, confirmed ids are forwarded to it through _removeConfirmed, no Dispatcher is
     * started, no flow-control replies are sent and failed listeners are not retried.
     */
    TibjmsSession       _source             = null;
    /**
     * Consumer whose listener is running right now; _closeConsumer, _stop and _close wait on
     * _dispatchLock until _dispatchAsyncMessage clears it and calls notifyAll.
     */
    Object              _inConsumerSubmit   = null;     // guarded by _dispatchLock
    
    boolean             _xarollback         = false;
    boolean             _xa                 = false;
    /**
     * Set by _onFTSwitch when an XA transaction was open; from then on _publish refuses to send.
     */
    boolean             _xafailedover       = false;
    
    Object             _ccRollbackLock      = new Object();
    /**
     * XA transaction this session is working under; while _xa is set and this is null, _publish
     * treats the send like a non-transacted one.
     */
    Xid                _currentXID          = null;
    


    /**
     * Mutable holder that lets ConsumerCB pass the new consumer and its id back to
     * _createConsumer, which reads ptr.object after the request returns.
     */
    class PTR 
    {
        Object  object      = null;
        long    long_val    = 0;
    }


    /**
     * Reply callback for the create-consumer request; builds and registers the local consumer from
     * the server's answer, carrying the request arguments it needs.
     */
    class ConsumerCB implements TibjmsxResponseCallback
    {
        TibjmsSession           session         = null;
        Destination             dest            = null;
        String                  durableName     = null;
        String                  messageSelector = null;
        boolean                 noLocal         = false;
        PTR                     ptr             = null;
        
        ConsumerCB(TibjmsSession s, Destination d, String dn, String ms, boolean nl, PTR p)
        {
            session         = s;
            dest            = d;
            durableName     = dn;
            messageSelector = ms;
            noLocal         = nl;
            ptr             = p;
            
        }
        
        /**
         * Any null reply or reply whose type is not 10 leaves ptr empty; _createConsumer then
         * raises the error from the reply itself.
         */
        public void onResponse(TibjmsMessage reply)
        {
            if(reply == null || reply._type != 10)
                return;

            try
            {
                TibjmsMessageConsumer   msgCons     = null;
                boolean                 _isrouted   = false;

                // Server-assigned consumer id; every later close, activation, ack and flow-control
                // message refers to it.
                long                    l           = reply.getLongProperty("consid");

                reply.getBooleanProperty("nopre");
                
                // "isrouted" is optional: when absent or unreadable the consumer stays non-routed,
                // which keeps _processNoWait able to query the server for it.
                try
                { 
                    _isrouted = reply.getBooleanProperty("isrouted");
                } catch (JMSException e) {}
                    
                // The consumer is added to the session first and then to the connection; any
                // JMSException along the way is swallowed, leaves ptr.object null and makes
                // _createConsumer fail with "Failed to create consumer".
                msgCons = _addConsumerLocally(l, session, dest, durableName, 
                                              messageSelector, noLocal);

                msgCons._routed = _isrouted;
                
                _connection._addConsumer(msgCons);                                                  
                
                ptr.object   = msgCons;
                ptr.long_val = l;
            }
            catch (JMSException _d) { }

            return;
        }
    }

    
    /**
     * Same as _addConsumerLocally but serialized with requests, closes and sends through
     * _sessionLock.
     */
    TibjmsMessageConsumer
    _addConsumer(long __consid, TibjmsSession _session, Destination _dest, 
                 String _dur_name, String _msgsel, boolean _noloc) 
    {
        synchronized(_sessionLock) 
        {
            TibjmsMessageConsumer   msgCons     = null;
            
            msgCons = _addConsumerLocally(__consid, _session, _dest, _dur_name,
                                          _msgsel, _noloc);
               
            return msgCons;
        }
    }

    /**
     * Returns the only consumer of the session, or null if there is none; a second consumer is
     * treated as an internal error, as its message says.
     */
    TibjmsMessageConsumer
    _getTempConsumer()
    {
        TibjmsMessageConsumer _consumer;

        synchronized(_localLock) 
        {
            if (_consumers.size() > 1)
                throw new InternalError("More than one consumer for " +
                                        "ServerSession client");
                        
            if (_consumers.size() == 0)
                return null;

            _consumer = (TibjmsMessageConsumer) _consumers.elementAt(0);
            return _consumer;
        }
    }

    Xid
    _getCurrentTransactionId()
    {
        return _currentXID;
    }

    void
    _setCurrentTransactionId(Xid _xid)
    {
        _currentXID = _xid;
    }
    
    
    /**
     * Builds a subscriber for any Topic and a receiver for every other destination, then records
     * it under _localLock and takes a reference on a temporary destination.
     */
    private TibjmsMessageConsumer 
    _addConsumerLocally(long __consid, TibjmsSession _session, 
                        Destination _dest, String _dur_name, 
                        String _msgsel, boolean _noloc)
    {                   
        TibjmsMessageConsumer   msgCons     = null;

        if(_dest instanceof Topic)
        {
            msgCons = new TibjmsTopicSubscriber(_session, (TibjmsTopic)_dest, 
                                                _msgsel, _dur_name, _noloc);
        }
        else
        {
            msgCons = new TibjmsQueueReceiver(_session, (TibjmsQueue)_dest, 
                                              _msgsel);
        }               

        msgCons._consid = __consid;

        // Consumers of the "$sys.undelivered" queue keep expired messages: _getSyncMessage and
        // _nextAsyncMessage skip their expiry check.
        if(_dest != null 
           && _dest instanceof TibjmsQueue 
           && ((TibjmsQueue)_dest)._address != null 
           && ((TibjmsQueue)_dest)._address.equals("$sys.undelivered"))
        {
            msgCons._forUndelivered = true;
        }

        synchronized(_localLock) 
        {
            _consumers.addElement(msgCons);
            // With a session listener already installed, a new consumer joins the async queue at
            // once; _processAsyncQueueChange may then start the dispatcher.
            if(_asyncQueue != null && _listener != null)
            {
                _asyncQueue.add(msgCons);
                _processAsyncQueueChange();
            }
        }

        // Balanced by _subtractRefCount in _closeConsumer and in _close.
        if(_dest != null && _dest instanceof TibjmsTemporaryDestination)
            ((TibjmsTemporaryDestination)_dest)._addRefCount();

        return msgCons;
    }
    
    /**
     * Plain consumer creation; passes false so the "cc" property is left out of the request.
     */
    TibjmsMessageConsumer
    _createConsumer(Destination _dest, String _dur_name, String _msgsel, 
                    boolean _noloc) 
        throws JMSException 
    {
        return _createConsumer(_dest,_dur_name,_msgsel,_noloc,false);
    }

    /**
     * Validates the destination, builds a request of type 21, then sends it under _sessionLock
     * with a ConsumerCB that creates the local consumer from the reply; the consumer is returned
     * only if that callback filled ptr.
     */
    TibjmsMessageConsumer
    _createConsumer(Destination _dest, String _dur_name, String _msgsel, 
                    boolean _noloc, boolean _is_ccons) 
        throws JMSException 
    {

        TibjmsConnection      _conn = _connection;        

        if (_dest == null)
            throw new InvalidDestinationException("Destination is null");

        if (!(_dest instanceof TibjmsDestination))
            throw new InvalidDestinationException( 
                        "Can not send into foreign destinations");

        TibjmsDestination   _tdest = (TibjmsDestination) _dest;

        TibjmsMessage _msg = new TibjmsMessage(21,
                Tibjmsx.getResponseID(), 9);

        _msg.setStringProperty("dest", _tdest.getAddress());
        // The same codes are used throughout: 1 for queues and 2 for topics.
        _msg.setByteProperty("dtype", ((_tdest instanceof TibjmsQueue)? 
                                       (byte) 1 : 
                                       (byte) 2));
        _msg.setLongProperty("sessid", _sessid);
        // Only servers with protocol version above 2 receive "delay"; it is true when no session
        // listener exists, and such consumers are later sent through _activateConsumer by _receive
        // or _setListener.
        if(_conn!=null && _conn._protocolVersion>2)
            _msg.setBooleanProperty("delay", _listener == null);

        if (_dur_name != null)
            _msg.setStringProperty("dname", _dur_name);

        if (_noloc == true)
            _msg.setBooleanProperty("nolocal", _noloc);

        if (_is_ccons == true)
            _msg.setBooleanProperty("cc", _is_ccons);

        // Adds both the selector text and its compiled form when the selector is non-empty; a bad
        // selector fails here, before anything is sent.
        _processSelector(_msg, _msgsel);

        PTR              ptr    = null;        
        TibjmsMessage    _reply = null;
        ConsumerCB       _cb    = null;
                    
        // The closed and deleted-temporary checks are made under the same lock that _close and the
        // send use, so a close cannot slip in between check and request.
        synchronized (_sessionLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            if(_tdest instanceof TibjmsTemporaryDestination)
                if(((TibjmsTemporaryDestination)_tdest)._isClosed())
                    throw new javax.jms.IllegalStateException(
                                "Deleted temporary destination");       

            ptr = new PTR();
            
            _cb = new ConsumerCB(this, _tdest, _dur_name, _msgsel, _noloc, ptr);
            
            _reply = _connection._link.sendRequestMsg(_msg, 
                                                      _connection._requestTimeout,
                                                      _cb);

            if(_reply == null || _reply._type != 10)
                throw Tibjmsx.buildException(_reply);    

            TibjmsMessageConsumer _consumer = (TibjmsMessageConsumer) ptr.object;

            if (_consumer == null)
                throw new JMSException("Failed to create consumer");

            return _consumer;
        }
    }

    /**
     * Sends a one-way activation (type 27) once per consumer; the unlocked test avoids taking
     * _sessionLock in the common case, and the test is repeated under the lock so concurrent
     * callers send only one message.
     */
    void
    _activateConsumer(TibjmsMessageConsumer _c) 
        throws JMSException 
    {
        
        TibjmsConnection      _conn = _connection;
        
        // A null connection or protocol version 3 and above qualifies; older servers never get an
        // activation message.
        if ( (_c._activated == false) &&
             (_conn == null || _conn._protocolVersion >= 3) )
        {
            synchronized (_sessionLock) 
            {
                if (_closed)
                    throw new javax.jms.IllegalStateException("Session is closed");

                if (_c._isClosed())
                    throw new javax.jms.IllegalStateException("Consumer is closed");

                if (_c._activated)
                    return;

                // Marked before sending; a send failure is swallowed below, so the consumer still
                // counts as activated.
                _c._activated = true;               

                TibjmsMessage _msg = new TibjmsMessage(27);

                _msg.setLongProperty("sessid", _sessid);
                _msg.setLongProperty("consid", _c._consid);

                try 
                {
                    _connection._link.send(_msg, _connection._requestPriority, true);
                } 
                catch (Exception _e) {}
            }   
        }
    }
    
    
    /**
     * Detaches the consumer from local bookkeeping only; no message goes to the server.
     */
    void
    _removeConsumer(TibjmsMessageConsumer _c) 
    {
        if(_c == null)
            return;

        synchronized (_localLock) 
        {
            _consumers.removeElement(_c);
                  
            if(_asyncQueue != null)
                _asyncQueue.remove(_c);
        }
    }

    /**
     * Closes in two phases: under _dispatchLock it waits for the consumer's running listener and
     * unhooks it from the async queue and the connection; under _sessionLock it drops it from the
     * session, discards its delivered ids, releases a temporary destination and sends a one-way
     * close (type 22).
     */
    void
    _closeConsumer(TibjmsMessageConsumer _c) 
        throws JMSException 
    {

        synchronized (_dispatchLock) 
        {
            if (_closed)
                return;

            // Loops because notifyAll also wakes waiters for other consumers; the loop ends when
            // _dispatchAsyncMessage clears _inConsumerSubmit.
            while(_inConsumerSubmit == _c) 
            {
                // A listener closing its own consumer would wait for itself; with
                // allowCallbackClose the wait is skipped, otherwise a warning is printed and the
                // thread still waits.
                if(Thread.currentThread() == _dispatcher) 
                {
                    if(Tibjmsx.allowCallbackClose == true) 
                    {
                        break;
                    } 
                    else 
                    {
                        Tibjmsx.print("Warning: attempt to close consumer " +
                                      "from consumer's callback caused a " + 
                                      "deadlock");
                    }
                }

                try
                {
                    if(_connection != null) 
                    {
                        TibjmsxLink   lnk = _connection._link;

                        // Link state 3 ends the wait instead of blocking on a listener.
                        if(lnk != null && lnk._state == 3) 
                            break;
                    }
                    
                    _dispatchLock.wait();
                }
                catch(InterruptedException e) 
                {}
            }

            // Wakes a receive thread blocked on this consumer so that _getSyncMessage sees the
            // closed consumer and returns null.
            if(_dispatchOwner == _c)
                _dispatchLock.notify();

            synchronized (_localLock) 
            {
                if(_asyncQueue != null)
                {
                    _asyncQueue.remove(_c);
                    _processAsyncQueueChange();
                }
            }

            if(_connection != null) 
                _connection._removeConsumer(_c);
        }

        synchronized (_sessionLock) 
        {
            if (_closed)
                return;
            
            synchronized (_localLock) 
            {
                _consumers.removeElement(_c);
            }

            // Delivered ids of the closed consumer must not be sent in later acks or commits.
            _removeConsumerMessages(_c);

            if(_c._destination != null
               && _c._destination instanceof TibjmsTemporaryDestination)
                ((TibjmsTemporaryDestination)_c._destination)._subtractRefCount();

            TibjmsMessage _msg = new TibjmsMessage(22);                    

            _msg.setLongProperty("sessid", _sessid);
            _msg.setLongProperty("consid", _c._consid);

            try
            {
                _connection._link.send(_msg, _connection._requestPriority, true);
            } 
            catch(Exception _e) {}
        }
    }

    /**
     * Asks the server for a producer id (request type 23) and wraps it in a producer class chosen
     * by destination and session variant; a null destination is allowed and yields a producer
     * without a fixed destination.
     */
    TibjmsMessageProducer
    _createProducer(TibjmsDestination _dest) 
        throws JMSException 
    {
        TibjmsMessage _msg = new TibjmsMessage(23, 
            Tibjmsx.getResponseID(), 9);

        byte _dtype = 0;
                    
        if(_dest == null ||
           _dest instanceof TibjmsTopic || 
           _dest instanceof TibjmsQueue)
            ;
        else
            throw new InvalidDestinationException("Invalid or foreign destination");

        // `&&` binds tighter than `||`, so a TopicSession yields 2 even for a null destination;
        // for example a null destination on a TopicSession gives a TibjmsTopicPublisher, and on a
        // plain session dtype stays 0 and a TibjmsMessageProducer is built.
        if(_dest != null 
           && _dest instanceof Topic
           || (this instanceof TopicSession))
        {
            _dtype = 2;
        } 
        else if(_dest != null 
                && _dest instanceof Queue
                || (this instanceof QueueSession)) 
        {
            _dtype = 1;
        }

        if(_dest != null)
            _msg.setStringProperty("dest", _dest.getAddress());
        _msg.setByteProperty("dtype", _dtype);
        _msg.setLongProperty("sessid", _sessid);
        _msg.setBooleanProperty("prodnew", true);

        TibjmsMessage    _reply;
        Object           ptr    = null;
        
        synchronized (_sessionLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            if (_dest != null
                && _dest instanceof TibjmsTemporaryDestination)
            {               
                if(((TibjmsTemporaryDestination)_dest)._isClosed())
                    throw new javax.jms.IllegalStateException(
                                    "Deleted temporary destination");
            }
            
            _reply = _connection._link.sendRequestMsg(_msg, 
                                                      _connection._requestTimeout);

            if(_reply == null || _reply._type != 10)
                throw Tibjmsx.buildException(_reply);    

            long _l = 0;            

            // A reply without "prodid" leaves the id at 0, and _closeProducer then sends nothing
            // to the server.
            if (_reply.propertyExists("prodid"))
                _l = _reply.getLongProperty("prodid");

            ptr = null;                                   
                    
            if (_dtype == 0)
                ptr = new TibjmsMessageProducer(this, _l, _dest);
            else if (_dtype == 2)
                ptr = new TibjmsTopicPublisher(this, _l, (TibjmsTopic)_dest);
            else
                ptr = new TibjmsQueueSender(this, _l, (TibjmsQueue)_dest);
            
            return (TibjmsMessageProducer) ptr;
        }
    }
    
    /**
     * Sends a one-way close (type 24) for producers with a server id; a closed session or an id of
     * 0 means nothing is sent, and send errors are ignored.
     */
    void
    _closeProducer(TibjmsMessageProducer _p) 
        throws JMSException 
    {
        synchronized (_sessionLock) 
        {
            if (_closed)
                return;            
                
            if(_p._prodid != 0) 
            {
                TibjmsMessage _msg = new TibjmsMessage(24);

                _msg.setLongProperty("sessid", _sessid);
                _msg.setLongProperty("prodid", _p._prodid);

                try
                {
                    _connection._link.send(_msg, _connection._requestPriority, true);
                } 
                catch(Exception _e) {}
            }
        }
    }
    
    /**
     * Registers a browser with the server (request type 32) and builds it locally only after a
     * successful reply; topic sessions are rejected before anything is sent.
     */
    TibjmsQueueBrowser
    _createBrowser(TibjmsQueue _q, String _msgsel) 
        throws JMSException 
    {
        TibjmsQueueBrowser    _browser    = null;

        if (this instanceof TibjmsTopicSession)
            throw new javax.jms.IllegalStateException("Invalid session");

        TibjmsMessage _msg = new TibjmsMessage(32,
                                    Tibjmsx.getResponseID(), 
                                    9);

        _msg.setStringProperty("dest", _q.getAddress());
        _msg.setLongProperty("sessid", _sessid);

        synchronized (_sessionLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            TibjmsMessage _reply = null;

            if(_q instanceof TibjmsTemporaryDestination)
            {
                if(((TibjmsTemporaryDestination)_q)._isClosed())
                    throw new javax.jms.IllegalStateException("Deleted " +
                                                              "TemporaryQueue");
            }

            _reply = _connection._link.sendRequestMsg(_msg, 
                            _connection._requestTimeout, null);

            if(_reply == null || _reply._type != 10)
                throw Tibjmsx.buildException(_reply);   
            
            // The selector is kept by the browser; unlike consumers, it is not sent in the create
            // request.
            _browser = new TibjmsQueueBrowser ( this, _q, _msgsel, null );

            if(_q != null && _q._address != null 
               && _q._address.equals("$sys.undelivered"))
            {
                _browser._forUndelivered = true;
            }
            
            if(_q instanceof TibjmsTemporaryDestination)
                ((TibjmsTemporaryDestination)_q)._addRefCount();

            return _browser;                                    
        }
    }
    
    void
    _closeBrowser(TibjmsQueueBrowser _b) 
        throws JMSException
    {
    }
    

    /**
     * Sends one browse request (type 34) and returns the raw reply for the caller to read; a zero
     * firstseq or lastseq omits that bound, and the selector is sent only when both its text and
     * compiled stream are given.
     */
    TibjmsMessage
    _queryBrowser(TibjmsQueue _queue, long firstseq, long lastseq, String msel, 
                  TibjmsxStream _appqc) 
            throws JMSException 
    {             
       TibjmsMessage    _msg    = new TibjmsMessage(34,
           Tibjmsx.getResponseID(), 9);

       _msg.setStringProperty("dest", _queue.getAddress());
       _msg.setLongProperty("sessid", _sessid);

       if (firstseq != 0)
           _msg.setLongProperty("msgseq", firstseq);

       if (lastseq != 0)
           _msg.setLongProperty("last", lastseq);

       if (msel != null && _appqc != null)           
       {
           _msg.setStringProperty("selector", msel);
           // Only the first curpos bytes of the stream buffer hold the compiled selector.
           _msg._setBytesProperty("selbytes", _appqc.buffer, 0, _appqc.curpos);
       }

       TibjmsMessage            _reply;

       synchronized (_sessionLock) 
       {
           if (_closed)
               throw new javax.jms.IllegalStateException("Session is closed");

           _reply = _connection._link.sendRequestMsg(_msg, 
                                                     _connection._requestTimeout, 
                                                     null);

           if(_reply == null || _reply._type != 10)
                throw Tibjmsx.buildException(_reply);   
            
           return _reply;   

       }    
    }
    
   
   /**
    * Builds a temporary topic (dtype 2) or queue (dtype 1) named "$TMP$." plus _uniqueid, a dot
    * and a sequence number, for example "$TMP$.U.7" for uniqueid "U" and sequence 7; any other
    * dtype throws.
    */
   TibjmsDestination
    _createTempDest(int _dtype) 
        throws JMSException 
    {
        TibjmsDestination   _ds =   null;       
        String          _tempname;
        

        synchronized (_sessionLock) 
        {
            if(_closed)
                throw new javax.jms.IllegalStateException(
                                                "Session is closed");
            
            if(_dtype == 2)
            {
                _tempname = "$TMP$.";
                _tempname += _uniqueid;
                _tempname += '.';
                _tempname += Tibjmsx.getTempIDSeq();

                TemporaryTopic _topic = new TibjmsTemporaryTopic(
                    _connection, _sessid, _tempname);

                _ds = (TibjmsDestination) _topic;
            }
            else if(_dtype == 1)
            {
                _tempname = "$TMP$.";
                _tempname += _uniqueid;
                _tempname += '.';
                _tempname += Tibjmsx.getTempIDSeq();

                TemporaryQueue _queue = new TibjmsTemporaryQueue(
                    _connection, _sessid, _tempname);

                _ds = (TibjmsDestination) _queue;               
            } 
            else 
            {
                throw new JMSException("Invalid session");
            }           

            // Only with _compliantTempDests is the server told about the new name (request type
            // 45); otherwise the destination is created locally without a round trip.
            if (_connection._compliantTempDests) 
            {
                TibjmsMessage _msg = new TibjmsMessage(
                    45, 
                    Tibjmsx.getResponseID(),
                    9);

                _msg.setStringProperty("dest", _tempname);
                _msg.setIntProperty("dtype", _dtype);
                _msg.setLongProperty("sessid", _sessid);
                _msg.setLongProperty("conid", _connection._connid);

                TibjmsMessage    _reply;

                _reply = _connection._link.sendRequestMsg(_msg, 
                                                          _connection._requestTimeout, 
                                                          null);

                if(_reply == null || _reply._type != 10)
                     throw Tibjmsx.buildException(_reply);   
            }

            if(_connection._traceTarget != 0) 
            {
                TibjmsxTrace.write(_connection._traceTarget, "createTemporary" 
                            + (_dtype==2? "Topic" : "Queue") 
                            + " conn=" + _connection._connid 
                            + " sess=" + _sessid + " dest=" + _tempname);
            }
            return _ds;                             
        }
    }

    

    /**
     * Encoding buffer reused by _publish; discarded after any message of at least _maxCutoff bytes
     * so a large buffer is not kept.
     */
    private TibjmsxStream    _sendStream        = null;
    /**
     * 65536 bytes: both the flow-control byte threshold and the size at which _sendStream is
     * discarded.
     */
    private final static int _maxCutoff         = 0x10000;
    /**
     * Released with end() when the session closes.
     */
    Deflater                 _deflater          = null;

    /**
     * Encodes and sends one message under _sessionLock, waiting for a reply when delivery needs
     * confirmation or flow control calls for it. Message fields are overwritten only for encoding
     * and then restored, so the caller's object keeps its own session, id and redelivered flag.
     */
    void
    _publish(TibjmsMessageProducer _producer, TibjmsMessage _msg, long last) 
        throws JMSException 
    {

        boolean   _getResponse  = false;
        int       _responseid   = 0;

        synchronized (_sessionLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            if (_xafailedover)
            {
                throw new JMSException("Send failed due to fault-tolerant " +
                                       "switch");
            }

            if (_msg.getJMSDestination() == null)
                throw new JMSException("Message has no destination");

            _tx_started = true;

            long   _seqid    = _msg._sequenceID;
            int    _savemode = _msg._responseID;
            TibjmsSession   _savesess = _msg._session;
            long   _saveid   = _msg._sessid; 
            boolean _saveret = _msg._JMSRedelivered;
            int   _dmode     = _msg._JMSDeliveryMode;
            
            // A reply is awaited for a persistent message outside a transaction, or inside XA
            // without a current XID, and also for a non-persistent one when the connection is
            // secure; for example a persistent send on a non-transacted session gets a fresh
            // response id and blocks until the reply.
            if(  (!_transacted || (_xa && _currentXID==null) )
                    && ( 
                            _dmode == DeliveryMode.PERSISTENT
                            ||
                            (_connection._secure 
                             ? _dmode ==  DeliveryMode.NON_PERSISTENT : false)
                            )
               )
            {
                _getResponse    = true;
                _responseid     = Tibjmsx.getResponseID();
            }

            _msg._responseID   = _responseid;
            _msg._session      = this;
            _msg._sessid       = _sessid;
            _msg._JMSRedelivered = false;

            if(_sendStream == null) 
            {
                _sendStream = new TibjmsxStream(256);
            } 
            else 
            {
                _sendStream.startWriting();
            }

            _sendStream.encoding    = null;        

            // The message is encoded once; the flow-control branch below patches the bytes in
            // place instead of re-encoding.
            _msg.write(_sendStream, false);

            if(_connection._flowControl)
            {
                boolean _cutoff = false;

                // A send that already waits for a reply resets the producer's counters for that
                // destination, since the round trip paces it anyway.
                if(_responseid != 0) 
                {
                    TibjmsxMRD _mrd = _producer._getMRD(_msg, false);

                    if(_mrd != null) 
                    {
                        _mrd.fc_msgs    = 0;
                        _mrd.fc_bytes   = 0;
                        _mrd.fc_time    = 0;
                    }
                } 
                else 
                {
                    TibjmsxMRD _mrd  = _producer._getMRD(_msg, true);

                    _mrd.fc_msgs++;         

                    _mrd.fc_bytes += _sendStream.curpos;

                    // Fire-and-forget sends are counted: after 1024 such messages or 65536 bytes,
                    // whichever comes first, this send is turned into one that waits for a reply,
                    // e.g. 200 messages of 400 bytes reach 80000 bytes and trigger on the 164th.
                    if(_mrd.fc_msgs >= 1024
                        || _mrd.fc_bytes >= _maxCutoff)
                        _cutoff = true;                                             

                    if(_cutoff) 
                    {
                        _responseid = Tibjmsx.getResponseID();
                        _getResponse = true;

                        int _wpos = 9;

                        // Patches the int at offset 9 of the encoded stream with the new response
                        // id so the already written message asks for a reply.
                        _sendStream.writeIntAt(_wpos, _responseid);
                        _msg._responseID = _responseid;

                        _mrd.fc_msgs    = 0;
                        _mrd.fc_bytes   = 0;
                        _mrd.fc_time    = 0;
                    }
                }

                // Producers without a fixed destination keep counters per target destination;
                // _cleanupMRD is handed the caller's `last` value.
                if(_producer._destination == null)
                    _producer._cleanupMRD(last);
            }


            // Restores the fields saved before encoding.
            _msg._sequenceID     = _seqid;
            _msg._responseID     = _savemode;
            _msg._session        = _savesess;
            _msg._sessid         = _saveid;
            _msg._JMSRedelivered = _saveret;

            if(!_getResponse) 
            {            
                _connection._link.send(_sendStream, _msg._JMSPriority,
                                       !_xa);

                if(_sendStream.curpos >= _maxCutoff) 
                    _sendStream = null;
            } 
            else 
            {
                TibjmsMessage _reply =
                        _connection._link.sendRequest(_sendStream, _msg._JMSPriority,
                                _responseid, _connection._requestTimeout, 
                                null, !_xa);

                if(_sendStream.curpos >= _maxCutoff)
                    _sendStream = null;
    
                // The reply is checked after the buffer decision, so a failed large send still
                // releases the big buffer before throwing.
                if(_reply ==null || _reply._type != 10)
                     throw Tibjmsx.buildException(_reply);   
            }            
        }
    }
    
    /**
     * After a fault-tolerant switch, drops messages queued in consumers and arms the duplicate
     * check in _postMessage with the highest sequence id already handed out; an XA session with an
     * open transaction is marked failed over so _publish refuses further sends, and its resource's
     * transactions are cleared.
     */
    void
    _onFTSwitch() 
    {
        synchronized (_dispatchLock) 
        {
            synchronized (_localLock) 
            {
                _clearConsumerMessages();
                _maxSequence = _deliveredMax;
                
                if ( this._xa ) 
                {
                    if ( _currentXID!=null ) 
                    {
                        _xafailedover = true;
                    }
                    ((TibjmsXAResource) ((XASession) this).getXAResource())._clearTransactions();
                }
            }
        }
    }

    /**
     * Handles an XA rollback reply: removes the delivered records of the given transaction and
     * returns their sequence ids, clears queued messages of the consumers named in _cids when
     * _source is null, and arms the duplicate check in _postMessage.
     */
    Vector
    _onXARollbackReply(Xid _xid, HashMap _cids) 
    {
        Vector      _dlist = null;

        synchronized (_dispatchLock) 
        {
           synchronized(_localLock) 
            {

                _dlist = _clearDeliveredForXid(_xid);

                if ( _source == null )                
                    _clearConsumerMessages(_cids);
                
                _maxSequence = _deliveredMax;
                _xarollback = true;
            }
        }
        
        return _dlist;
    }

    /**
     * Variant that removes delivered records by the sequence ids already collected in _dlist, then
     * arms the same duplicate check.
     */
    void
    _onXARollbackReply(Vector _dlist) 
    {
        synchronized (_dispatchLock) 
        {
           synchronized (_localLock) 
           {
                if ( _dlist.size() > 0 )
                _clearDelivered(_dlist);                
                
                _maxSequence = _deliveredMax;
                _xarollback = true;
            }
        }
    }

    /**
     * Called with each incoming message for consumer _c: flags a possible duplicate, queues the
     * message in the consumer, moves the consumer in the async queue and, when _submit is set,
     * wakes the single thread waiting for it.
     */
    void
    _postMessage(TibjmsMessageConsumer _c, TibjmsMessage _msg, 
                 boolean _submit) 
    {
        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, 
                            "post msg to session sess=" 
                            + Long.toString(_sessid) 
                            + " cons=" 
                            + Long.toString(_c._consid) 
                            + " seqid=" 
                            + Long.toString(_msg._sequenceID) 
                            + " msgid=" 
                            + (_msg._JMSMessageID != null ? _msg._JMSMessageID 
                                                          : "null"));
        }

        // After a fault-tolerant switch or XA rollback, a message whose sequence id is at or below
        // _maxSequence and matches a delivered record for the same consumer gets _JMSExpiration
        // set to 1; the expiry checks in the receive paths then skip it unless the consumer reads
        // the undelivered queue.
        if (_ftmode || _xarollback)
        {
            if (_msg._sequenceID <= _maxSequence)
            {
                synchronized(_deliveredLock) 
                {
                    Iterator it = null;
                    if (_deliveredList != null) 
                    {
                        it = _deliveredList.listIterator();
                    } 
                    else if (_deliveredMap != null)
                    {
                        it = _deliveredMap.values().iterator();
                    }

                    if (it != null)
                    {
                        while (it.hasNext())
                        {
                            TibjmsxMsgId id = (TibjmsxMsgId) it.next();
                            if (_msg._sequenceID == id.sequenceID &&
                                _c._consid == id.consumerID)
                            {
                                _msg._JMSExpiration = 1;
                            }
                        }
                    }
                }
            }
        }

        synchronized (_dispatchLock) 
        {
            // Messages arriving during a recover are dropped; recovery clears queued messages when
            // its reply succeeds.
            if (!_recover) 
            {
                if ((!_closed) && 
                        (!_c._isClosed())) 
                {
                    synchronized(_localLock) 
                    {

                        _tx_started = true;

                        // When the consumer does not accept the message, the method returns
                        // without repositioning or notifying.
                        if(!_c._addMessage(_msg))
                            return;
                        
                        if(_asyncQueue != null && _c.list != null)
                            _asyncQueue.positionMember(_c, true);
                    }

                    // notify() wakes one thread: the receive thread waiting on this consumer, or
                    // the dispatcher when the consumer is in the async queue (`_c.list` non-null).
                    if (_submit && 
                            (_dispatchOwner == _c 
                             || (_dispatchOwner == this && _c.list != null)))
                    {
                        _dispatchLock.notify();
                    }
                }
            }
        }
    }

    
    /**
     * Synchronous receive loop: takes a message under _dispatchLock, records it as delivered, then
     * acknowledges outside that lock under _sessionLock. A time of -1 does not wait, 0 waits
     * without limit and a positive value waits up to that many milliseconds; receive is illegal
     * while a session listener is set.
     */
    Message
    _receive(TibjmsMessageConsumer consumer, long time) 
        throws JMSException 
    {
        if(consumer == null)
            return null;
        
        if (_listener != null)
            throw new javax.jms.IllegalStateException("Illegal to call receive " +
                                                      "when session listener is set");

        // Consumers created with "delay" must be activated before the server sends them anything.
        if (!consumer._activated) 
            _activateConsumer(consumer);

        TibjmsMessage    _ret = null;
        boolean         _first = true;
        
        for (;;) 
        {

            synchronized (_dispatchLock) 
            {
                // The closed check applies only on the first pass; on later passes _getSyncMessage
                // returns null for a closed session.
                if (_first && _closed)
                    throw new javax.jms.IllegalStateException("Session is closed");

                // Only one thread may wait in receive, and once a dispatcher thread exists only
                // that thread may call it.
                if(_dispatchOwner != null 
                    || (_dispatcher != null 
                        && Thread.currentThread() != _dispatcher)) 
                {
                    throw new javax.jms.IllegalStateException(
                                "Illegal use of receive() from multiple threads");
                }

                _first = false;

                _ret = _getSyncMessage(consumer, time);

                if(_closed || consumer._isClosed())
                    return null;

                if(_ret != null) 
                {
                    _addDelivered(consumer, _ret);

                    // A response id of -1 on a received message deactivates the consumer, so the
                    // next receive sends a fresh activation.
                    if(_ret._responseID == -1) 
                    {
                        _ret._responseID = 0;
                        consumer._activated = false;
                    }
                }                       
            }

            if(_ret != null) 
            {
                synchronized (_sessionLock) 
                {
                    _doAutoAcknowledge(_ret);
                }
                return _ret;
            }

            // only a no-wait receive asks the server for more messages
            if(time != -1L) 
                return null;
            
            // A reply to the query means more messages may have arrived, so the loop tries again;
            // a started session is required.
            if(! _processNoWait(consumer)) 
                return null;
        }
    }
    
    /**
     * Runs with _dispatchLock held, as the waits need. For time > 0 the deadline is fixed once;
     * for example time 500 started at t=1000 gives deadline 1500, and a wakeup at 1300 waits only
     * the remaining 200 ms. Expired messages are dropped after any flow-control reply, and while
     * the session is stopped no message is taken at all.
     */
    TibjmsMessage
    _getSyncMessage(TibjmsMessageConsumer _consumer, long time) 
        throws JMSException
    {
        TibjmsMessage    _msg = null;
        long            _deadline = 0;
        long            _delta = 0;

        if(time > 0) 
            _deadline = (System.currentTimeMillis() + time);

        while(_msg == null) 
        {
            while(_msg == null && _started) 
            {
                synchronized(_localLock) 
                {
                    _msg = _consumer._getNextMessage();

                    if (_msg != null 
                       && _deliveredMax < _msg._sequenceID)
                        _deliveredMax = _msg._sequenceID;
                    
                }

                if(_msg == null)
                    break;

                // Expired messages still count toward flow control, so _replyToRid runs before the
                // message is discarded.
                if(_msg._isExpired() 
                        && !_consumer._forUndelivered) 
                {
                    _replyToRid(_msg);
                    _msg = null;
                }
            }

            // A negative time means no waiting, so the method returns with whatever it found,
            // possibly null.
            if(time < 0 || _msg != null)
                break;

            if(time > 0) 
            {
                _delta = (_deadline - System.currentTimeMillis());
                if (_delta < 1)
                    break;
            }

            try
            {
                // Claims the session for this consumer so _postMessage notifies this thread and
                // any other receiving thread is refused.
                _dispatchOwner = _consumer;

                if(time == 0)
                    _dispatchLock.wait();
                else
                    _dispatchLock.wait(_delta);

                _dispatchOwner = null;
            } 
            catch(InterruptedException _e) 
            {
                _dispatchOwner = null;
                throw new JMSException("Thread has been interrupted");
            }

            // Wakeups caused by close return null; if the close came from a lost connection an
            // exception is thrown instead.
            if(_closed || _consumer._isClosed()) 
            {
                if (_disconnected) 
                    throw new JMSException("Connection has been terminated");
                else
                    return null;
            }                                                                
        }

        return _msg;        
    }

    /**
     * Called with _dispatchLock held by _dispatchAsyncMessage; returns the next deliverable
     * message, null if the dispatcher has been invalidated, the session is closed or disconnected,
     * or noWait finds nothing.
     */
    TibjmsMessage
    _getAsyncMessage(Dispatcher dispatcher, boolean noWait)
        throws javax.jms.IllegalStateException
    {
        TibjmsMessage _msg        = null;

        for(;;) 
        {
            if(dispatcher != null && !dispatcher.valid)
                return null;

            // A receive thread waiting on the session means it is used from two threads at once.
            if(_dispatchOwner != null) 
                throw new javax.jms.IllegalStateException("Detected illegal " +
                                                          "concurrent use of "+
                                                          "session from multiple " +
                                                          "threads");
            if(_closed || _disconnected) 
            {
                return null;
            }

            _msg = _nextAsyncMessage();
            if (_msg != null)
                return _msg;

            if (noWait)
                return null;
                    
            try
            {
                _dispatchOwner = this;
                    _dispatchLock.wait();
                _dispatchOwner = null;
            } 
            catch(InterruptedException _e) 
            {
                // An interrupted dispatcher invalidates itself so its run loop ends.
                _dispatchOwner = null;

                Dispatcher _dreg = _dispatcher;

                if(_dreg != null)
                    _dreg.valid = false;

                return null;
            }
        }                           
    }
    
    /**
     * Delivers one message to a listener in three steps: under _dispatchLock it picks the message
     * and listener, marks the consumer as in submit and records the delivery; without that lock it
     * sends any flow-control reply and calls the listener; finally it acknowledges under
     * _sessionLock and releases waiters. Returns false when nothing was delivered.
     */
    boolean
    _dispatchAsyncMessage(Dispatcher dispatcher, boolean noWait) 
        throws JMSException
    {
        TibjmsMessageConsumer    _c          = null;
        TibjmsMessage            _msg        = null;
        MessageListener          _listener   = null;        
        boolean                 _doProcessNw = false;

        synchronized (_dispatchLock) 
        {

            if (_closed || _recover)
                return false;

            _msg = _getAsyncMessage(dispatcher, noWait);

            if (_msg == null)
                return false;

            if(_msg._responseID == -1) 
            {
                // Reactivation for a -1 response id is deferred until after the listener has run.
                _doProcessNw = true;
                _msg._responseID = 0;
            }

            _c = _msg._consumer;
            
            if (_c == null)
                return false;

            // a session listener takes precedence over the consumer's own
            if (this._listener != null)
                _listener = this._listener;
            else
                _listener = _c._listener;

            if (_listener == null)
                return false;                       

            // Set before the lock is released so that _closeConsumer, _stop and _close wait for
            // the listener instead of racing it.
            _inConsumerSubmit = _c;

            _addDelivered(_c, _msg);            
        }

        try 
        {            
            synchronized(_sessionLock) 
            {
                _replyToRid(_msg);                              
            }
        } 
        catch(JMSException _je) 
        {
            // On failure the submit mark is still cleared and waiters woken, otherwise a closing
            // thread would wait forever.
            synchronized (_dispatchLock) 
            {
                _inConsumerSubmit = null;
                _dispatchLock.notifyAll();
            }
            throw _je;
        }

        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, "before onMessage sess=" 
                            + Long.toString(_sessid) 
                            + " cons=" 
                            + Long.toString(_c._consid) 
                            + " seqid=" 
                            + Long.toString(_msg._sequenceID) 
                            + " msgid=" 
                            + (_msg._JMSMessageID != null ? _msg._JMSMessageID 
                                                          : "null"));
        }
        
        // The listener runs with no session lock held so it can call back into the session.
        _submit(_listener, _msg);
        
        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, "after onMessage sess=" 
                            + Long.toString(_sessid) 
                            + " cons=" 
                            + Long.toString(_c._consid) 
                            + " seqid=" 
                            + Long.toString(_msg._sequenceID) 
                            + " msgid=" 
                            + (_msg._JMSMessageID != null ? _msg._JMSMessageID 
                                                          : "null"));
        }

        try 
        {
            synchronized(_sessionLock) 
            {
                if (!_closed)
                {
                    _doAutoAcknowledge(_msg);
                }                               
            }
        } 
        catch(JMSException _je) 
        {
            throw _je;
        } 
        finally 
        {
            // Cleared in finally so a failing ack still releases threads waiting in
            // _closeConsumer, _stop or _close.
            synchronized (_dispatchLock) 
            {
                _inConsumerSubmit = null;
                _dispatchLock.notifyAll();
            }

            if (_doProcessNw == true) 
            {
                try 
                {                    
                    _c._activated = false;
                    
                    _activateConsumer(_c);
                } 
                catch(Exception _e) {};
            }                   
        }
        
        return true;    
    }

    /**
     * Sets or clears the session-wide listener, taking _dispatchLock before _sessionLock in the
     * same order as other paths.
     */
    private void
    _setSessionListener(MessageListener lsnr) 
        throws JMSException 
    {
        synchronized (_dispatchLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            synchronized (_sessionLock) 
            {
                _setMessageListener(null, lsnr);
            }
        }
    }

    /**
     * Activation runs before any lock is taken because _activateConsumer takes _sessionLock
     * itself.
     */
    void
    _setListener(TibjmsMessageConsumer consumer, MessageListener lsnr) 
        throws JMSException 
    {
        if(consumer != null && !consumer._activated) 
            _activateConsumer(consumer);

        synchronized (_dispatchLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            synchronized (_sessionLock) 
            {
                _setMessageListener(consumer, lsnr);
            }
        }
    }
    
    /**
     * Stores a consumer listener, or the session listener when _consumer is null, and keeps
     * _asyncQueue in step. Swapping one non-null listener for another changes only the field;
     * setting or clearing one adds or removes members, and a session listener puts every consumer
     * into a fresh queue. Session and consumer listeners exclude each other in both directions.
     */
    void
    _setMessageListener(TibjmsMessageConsumer _consumer, MessageListener _lsnr) 
        throws JMSException 
    {
        if (_consumer != null) 
        {

            if (_listener != null) 
                throw new
                        javax.jms.IllegalStateException("Can not set consumer " +
                                                            "listener when session has a listener");
        }

        if (_consumer != null) 
        {
            synchronized(_consumer._lock) 
            {
                if (_consumer._isClosed())            
                    throw new javax.jms.IllegalStateException("Consumer is closed");

                if (_consumer._listener == null && _lsnr == null)
                    return;

                if (_consumer._listener != null && _lsnr != null)
                {
                    _consumer._listener = _lsnr;
                    return;
                }

                _consumer._listener = _lsnr;
            }           
        } 
        else 
        {           
            if (_listener != null && _lsnr != null) 
            {
                _listener = _lsnr;
                return;
            }
            
            if (_listener == null && _lsnr == null)
                return;

            _listener = _lsnr;          
        }

        synchronized (_localLock) 
        {

            if (_lsnr == null) 
            {
                if (_asyncQueue != null)
                {
                    if (_consumer != null)
                        _asyncQueue.remove(_consumer);
                    else
                        _asyncQueue.clear();
                }
            } 
            else 
            {
                if (_consumer != null) 
                {
                    if (_asyncQueue == null)
                        _asyncQueue = new TibjmsxDPQueue(10);
                    _asyncQueue.add(_consumer);
                } 
                else 
                {
                    // A non-null async queue here means some consumer already has its own
                    // listener.
                    if (_asyncQueue != null) 
                        throw new
                                javax.jms.IllegalStateException("Can not set session " +
                                                                    "listener when consumers have listeners");
                    
                    _asyncQueue = new TibjmsxDPQueue(10);                           

                    for(int i = 0; i < _consumers.size(); i++)
                        _asyncQueue.add((TibjmsMessageConsumer)
                                        _consumers.elementAt(i));
                }
            }           

            // May start the dispatcher for a new listener, or drop the queue and stop it once
            // nothing is left.
            _processAsyncQueueChange();
        }
    }
    
    /**
     * Reply callback shared by recover and rollback: always clears _recover, and on a reply of
     * type 10 discards the delivered records and every queued message.
     */
    class RecoverCB implements TibjmsxResponseCallback
    {
        public void onResponse(TibjmsMessage reply)
        {
            _recover = false;

            if(reply == null || reply._type != 10)
                return;
                    
            synchronized (_localLock) 
            {
                _clearDelivered();
                _clearConsumerMessages();
            }
        }
    }
    
    /**
     * Asks the server to recover the session (request type 18); ack mode 22 makes it a no-op and a
     * recover already in progress returns at once.
     */
    private void 
    _recover() 
        throws JMSException 
    {

        if (_ackMode == 22)
        {
            return;
        }

        synchronized (_sessionLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            if(_recover)
                return;

            _recover = true;

            // Batched dups-ok acks are flushed first so messages already acknowledged locally are
            // acknowledged on the server before the recover request.
            _processDupsOkAcks();

            TibjmsMessage _msg = new TibjmsMessage(18, 
                Tibjmsx.getResponseID(), 9);

            _msg.setLongProperty("sessid", _sessid);
                    
            TibjmsMessage    _reply = null;        

            _reply = _connection._link.sendRequestMsg(_msg, 
                        _connection._requestTimeout, new RecoverCB());

            if(_reply == null || _reply._type != 10)
                throw Tibjmsx.buildException(_reply);                                      

            _recover = false;
            return;            
        }
    }
    
    /**
     * Resumes delivery; notifyAll wakes both a waiting receive thread and the dispatcher.
     */
    void
    _start() 
    {
        synchronized (_dispatchLock) 
        {
            if(_started) 
            {
                return;
            }

            _started = true;
            _dispatchLock.notifyAll();
        }
    }   

    /**
     * Stops delivery and, if a listener is running, waits once on _dispatchLock for it to finish;
     * a call from the dispatcher thread itself returns at once with allowCallbackClose or else
     * warns and still waits.
     */
    void
    _stop() 
    {
        synchronized (_dispatchLock) 
        {
            if(!_started) 
                return;

            _started = false;

            if (_inConsumerSubmit == null)
                return;

            if(Thread.currentThread() == _dispatcher) 
            {
                if (Tibjmsx.allowCallbackClose == true) 
                {
                    return;
                } 
                else 
                {
                    Tibjmsx.print("Warning: attempt to stop connection from " +
                                  "consumer's callback caused a deadlock");
                }
            }

            try
            {
                _dispatchLock.wait();
            } 
            catch(InterruptedException _e) {}
        }       
    }

    /**
     * Closes in stages: invalidates the dispatcher, waits for a running listener as in _stop,
     * marks the session closed and releases the deflater, wakes every waiter, and unless
     * disconnected flushes dups-ok acks and drops consumers, delivered records and
     * temporary-destination references. Last, unless closing with the connection or the link is in
     * state 3, it sends a close request (type 17).
     */
    void
    _close(boolean disconnected, boolean from_connection_close) 
        throws JMSException 
    {
        TibjmsMessage           _msg    = null;

        synchronized (_dispatchLock) 
        {

            // Invalidated before the closed check so a dispatcher thread stops even on a repeated
            // close.
            Dispatcher _dreg = _dispatcher;

            if(_dreg != null)
                _dreg.valid = false;

            if (_closed)
                return;

            _disconnected = disconnected;

            if(_inConsumerSubmit == null)
                ;
            else if (Thread.currentThread() == _dispatcher
                     && (Tibjmsx.allowCallbackClose == true || disconnected))
                ;
            else 
            {
                if (Thread.currentThread() == _dispatcher) 
                {
                    Tibjmsx.print("Warning: attempt to close " + 
                          ( from_connection_close ? "connection" 
                                                  : "session" )
                          + " from consumer's callback caused a deadlock");
                }

                try
                {
                    _dispatchLock.wait();
                } 
                catch(InterruptedException _e) {}
            }
        }

        synchronized (_sessionLock) 
        {
            _closed = true;

            if (_deflater != null)
            {
                _deflater.end();
                _deflater = null;
            }
        }

        synchronized (_dispatchLock) 
        {
            // Waiting receive threads wake, see _closed and return null, or throw when the
            // connection was lost.
            _dispatchLock.notifyAll();

            if(!disconnected) 
            {
                _processDupsOkAcks();

                _connection._closeSession(this);

                synchronized(_localLock) 
                {
                    _clearDelivered();

                    for(int i = 0; i < _consumers.size(); i++) 
                    {
                        TibjmsMessageConsumer    _c = (TibjmsMessageConsumer)
                                                                _consumers.elementAt(i);
                        _c._clearMessages();

                        if(_c._destination != null
                           && _c._destination instanceof TibjmsTemporaryDestination)
                        {
                            ((TibjmsTemporaryDestination)_c._destination)._subtractRefCount();
                        }
                    }

                    _consumers.removeAllElements();
                }
            }

            _dispatcher   = null;
            _dispatchOwner = null;
        }

        // When the whole connection is closing, no per-session close request is sent.
        if (from_connection_close)
            return;
        
        if(_connection._link._state == 3) 
            return;         

        _msg = new TibjmsMessage(17, 
                                 Tibjmsx.getResponseID(), 
                                 9);

        _msg.setLongProperty("sessid", _sessid);

        TibjmsMessage _reply = null;        

        _reply = _connection._link.sendRequestMsg(_msg, 
                                                  _connection._requestTimeout, null);

        if(_reply == null || _reply._type != 10)
            throw Tibjmsx.buildException(_reply);                                      

    }
   
    /**
     * Commit is a confirm without a message, which for a transacted session sends every delivered
     * id.
     */
    void
    _commit() 
        throws JMSException 
    {
        _confirm(null);
    }

    /**
     * Sends a rollback request (type 20); RecoverCB clears delivered records and queued messages
     * once the reply succeeds.
     */
    void
    _rollback() 
        throws JMSException 
    {       
        synchronized (_sessionLock) 
        {

            if(_closed)        
                throw new javax.jms.IllegalStateException ("Session is closed");

            TibjmsMessage _msg = new TibjmsMessage(20, 
                Tibjmsx.getResponseID(), 9);

            _msg.setLongProperty("sessid", _sessid);            

            TibjmsMessage _reply = null;            

            _reply = _connection._link.sendRequestMsg(_msg, 
                        _connection._requestTimeout, new RecoverCB());

            if(_reply == null || _reply._type != 10)
                throw Tibjmsx.buildException(_reply);      

        }
    }

    /**
     * Deletes a durable subscription by name with request type 25 and fails if the reply is not
     * type 10.
     */
    void
    _unsubscribe(String name) 
        throws JMSException 
    {
        synchronized (_sessionLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
            
            TibjmsMessage _msg = new TibjmsMessage(25,
                    Tibjmsx.getResponseID(), 9);
                    
            _msg.setStringProperty("dname", name);
            _msg.setLongProperty("sessid", _sessid);
            
            
            TibjmsMessage _reply = null;
            
            _reply = _connection._link.sendRequestMsg(_msg, 
                             _connection._requestTimeout, null);

            if(_reply == null || _reply._type != 10)
                 throw Tibjmsx.buildException(_reply);      
        }
    }       
    

    /**
     * Reply callback for commit: on success drops the delivered records; on an error reply
     * carrying err 107 it also drops queued consumer messages; other errors leave the records in
     * place.
     */
    class CommitCB implements TibjmsxResponseCallback
    {
        public void onResponse(TibjmsMessage reply)
        {
            int        _errnum=-1;

            if(reply != null && reply._type != 10) 
            {
                try{
                    _errnum = reply.getIntProperty("err");
                    if (_errnum==107) 
                    {
                        synchronized (_localLock)
                        {
                            _clearDelivered();
                            _clearConsumerMessages();
                        }
                    }
                } catch(JMSException _d){}
            } 
            else if (reply != null && reply._type == 10) 
            {
                _clearDelivered();
            }
        }
    }
    
    /**
     * Sends the dups-ok acks batched in _ackwire, if any; returns true when a batch existed. On a
     * send failure the buffer and count are kept so the next call resends them.
     */
    boolean
    _processDupsOkAcks() 
    {
        boolean ret = false;

        if(_transacted == false
           && (_ackMode == Session.DUPS_OK_ACKNOWLEDGE 
               || _ackMode == 24  
                  ))
        {
            synchronized(_ackwireLock) 
            {
                if (_ackCount > 0)
                { 
                    if (_ackwire == null) 
                        _ackwire = new TibjmsxStream(256);

                    ret = true;
                    
                    int         _savepos = _ackwire.curpos;

                    _ackwire.curpos = _ackwireSeqLenPos;

                    // The batch always reserves a 4-byte length, so the 0xc0000000 form is used;
                    // e.g. 30 id bytes after _ackwireSeqLenStart are written as 0xc000001e.
                    int         _wiredlen = _savepos - _ackwireSeqLenStart;

                    _ackwire.writeInt(0xc0000000 | _wiredlen);
                                        
                    _ackwire.curpos = _savepos;                                         

                    TibjmsMessage.endControlWire(_ackwire, _ackwireStart);

                    try 
                    {
                        _connection._link.send(_ackwire, 5,
                                        true);
                    } 
                    catch(Exception _d) 
                    {
                        return ret;
                    }

                    _ackwire.reset();
                    _ackCount = 0;
                    
                    // Buffers that grew beyond 1024 bytes are replaced so a burst does not keep a
                    // large array.
                    if(_ackwire.buffer.length > 1024) 
                        _ackwire = new TibjmsxStream(256);                                      
                }
                return ret;
            }
        }
        else
            return ret;
    }

    /**
     * Builds one commit request (type 19) listing the consumer and sequence id of every delivered
     * message and sends it with _commitCB. The delivered list is not emptied here; the callback
     * does that on success.
     */
    void 
    _confirmTransacted()
    throws JMSException 
    {
        
        int             _dsz = 0;
        int             _idsz = 0;
        int             _rid;
        LinkedList      _dcopy = null;

        synchronized(_deliveredLock) 
        {
            if(_deliveredList != null) 
                _dsz = _deliveredList.size();

            _rid = Tibjmsx.getResponseID();

            if(_ackwire == null)
                _ackwire = new TibjmsxStream(256);

            _ackwire.reset();

            _ackwireStart =  TibjmsMessage.startControlWire(_ackwire, 19, _rid);

            _ackwire.writeString("sessid", false);
            _ackwire.writeObject(new Long(_sessid), 6, true);

            if(_dsz > 0) 
            {
                ListIterator it;

                if (_source != null)        
                    _dcopy = new LinkedList();
                
                _ackwire.writeString("seqs", false);
                _ackwire.writeByte(10);
                _ackwireSeqLenPos = _ackwire.curpos;

                // The width of the length field is chosen from _dsz*18: 4 ids give 72 and 1 byte,
                // 100 ids give 1800 and 2 bytes, 1000 ids give 18000 and 4 bytes.
                _idsz = (_dsz * 18);
                                
                // reserve room for the length of the id list
                if (_idsz < 127)
                    _ackwire.skipWrite(1);
                else if (_idsz < 16383)
                    _ackwire.skipWrite(2);
                else
                    _ackwire.skipWrite(4);
                
                _ackwireSeqLenStart = _ackwire.curpos;
                
                for (it = _deliveredList.listIterator(); it.hasNext();)                 
                {
                    TibjmsxMsgId  _messageId = (TibjmsxMsgId) it.next();
                    
                    if (_dcopy != null)
                        _dcopy.add(_messageId);
                    
                    _ackwire.writeVarLong(_messageId.consumerID);
                    _ackwire.writeVarLong(_messageId.sequenceID);
                }
                
                int         _savepos = _ackwire.curpos;
                
                _ackwire.curpos = _ackwireSeqLenPos;
                
                int         _wiredlen = _savepos - _ackwireSeqLenStart;
                
                // The actual byte count is written into the reserved width, flagged with 0x8000
                // for 2 bytes or 0xc0000000 for 4 bytes.
                if (_idsz < 127)
                    _ackwire.writeByte(_wiredlen);
                else if (_idsz < 16383)
                    _ackwire.writeShort(_wiredlen | 0x8000);
                else
                    _ackwire.writeInt(0xc0000000 | _wiredlen);
                
                _ackwire.curpos = _savepos;             
            }

            TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
        }       

        TibjmsMessage _reply = _connection._link.sendRequest(_ackwire, 
                                                             _connection._requestPriority,
                                                             _rid, 
                                                             _connection._requestTimeout, 
                                                             _commitCB,
                                                             true);

        if(_reply != null && _reply._type == 10)
        {
            // Copies of the committed ids are handed to _source so it can forget them as well.
            if(_source != null && _dcopy != null) 
                _source._removeConfirmed(_dcopy);                                                        

            if (_ackwire.buffer.length > 1024)
                _ackwire = new TibjmsxStream(256);

            return;
        } else {
            throw Tibjmsx.buildException(_reply);         
        }
    }

    /**
     * Acknowledges delivered messages up to _msg on a non-transacted session. Dups-ok modes append
     * the ids to the batched _ackwire and notify the connection; other modes send an ack (type 9)
     * at once, waiting for a reply only when needed, and remove the acknowledged records
     * afterward.
     */
    void 
    _confirmNonTransacted(TibjmsMessage _msg) 
        throws JMSException
    {
        if(_msg == null)
            return;
        
        if(_deliveredList == null && _deliveredMap == null)
            return;
                
        int                     _dsz        = 0;
        int                     _idsz       = 0;
        int                     _rid        = 0;
        boolean                 _dfull      = false;
        LinkedList              _dcopy      = null;
        int                     _savefc     = 0;
        int                     _savefccnt  = 0;
        TibjmsxMsgId            _markid     = null;
        TibjmsMessageConsumer    _consumer   = _msg._consumer;
        
        // Ack mode 22 or empty records mean there is nothing to acknowledge.
        if(_ackMode == 22
           || (_deliveredList != null ? _deliveredList.isEmpty() : false) 
           || (_deliveredMap !=null ? _deliveredMap.isEmpty() : false))
        {
            return;
        }

        synchronized(_deliveredLock) 
        {
            if(_deliveredList != null) 
            {
                ListIterator    it;

                boolean has = false;

                // _dsz ends up as the size of the whole list and _dfull as true when any record
                // needs an ack.
                for (it = _deliveredList.listIterator(); it.hasNext(); ) 
                {
                    _markid =  (TibjmsxMsgId) it.next();
                    
                    // The acknowledged message is matched on both sequence id and cmid. _markid
                    // ends up as the last entry, so the whole list is acknowledged, or null when
                    // the message is no longer in the delivered list.
                    if(_markid.sequenceID == _msg._sequenceID 
                       && _markid.cmid == _msg._cmid)
                    {
                        has = true;
                    }

                    _dsz++;

                    if(_markid.needAck)
                        _dfull = true;
                }

                if(has == false) 
                    _markid = null;

            } 
            else if (_deliveredMap != null)
            {
                // In map mode only the record for this cmid is acknowledged.
                _markid = (TibjmsxMsgId) _deliveredMap.get(
                                                new Integer(_msg._cmid));

                if (_markid != null) 
                {
                    _dsz = 1;
                    if(_markid.needAck)
                        _dfull = true;
                }
            }



            if(_markid == null) 
                return;    

            if (_source != null)
                _dcopy = new LinkedList();

            // A reply is awaited only in auto, client or mode 23, and only during fault-tolerant
            // mode or when a record needs an ack (queue or durable consumer); an auto ack of a
            // non-durable topic message therefore gets rid 0 and is sent without waiting.
            if ( (_ackMode == Session.AUTO_ACKNOWLEDGE || 
                    _ackMode == Session.CLIENT_ACKNOWLEDGE ||
                    _ackMode == 23)
                    &&     
                    ( _ftmode || _dfull))
            {
                _rid =  Tibjmsx.getResponseID();                            
            }

            if ( (_ackMode == Session.DUPS_OK_ACKNOWLEDGE) 
                  || 
                 (_ackMode == 24 )
               )  
            {
                synchronized(_ackwireLock) 
                {

                    if(_ackwire == null)
                        _ackwire = new TibjmsxStream(256);
                    
                    // The header and a 4-byte length slot are written only when the batch is
                    // empty; later calls just append ids, and _processDupsOkAcks patches the
                    // length.
                    if (_ackwire.curpos == 0)
                    {
                        _ackwireStart =  TibjmsMessage.startControlWire(_ackwire, 9, 0);

                        _ackwire.writeString("sessid", false);
                        _ackwire.writeObject(new Long(_sessid), 6,
                                                     true);

                        _ackwire.writeString("seqs", false);
                        _ackwire.writeByte(10);
                        _ackwireSeqLenPos = _ackwire.curpos;
                        _ackwire.skipWrite(4);
                        _ackwireSeqLenStart = _ackwire.curpos;
                    }

                    if(_deliveredList != null) 
                    {
                        ListIterator it;

                        for (it = _deliveredList.listIterator(); it.hasNext(); ) 
                        {
                            TibjmsxMsgId _mid = (TibjmsxMsgId) it.next();

                            _ackwire.writeVarLong(_mid.consumerID);
                            _ackwire.writeVarLong(_mid.sequenceID);
                            
                            // Batched ids leave the delivered records immediately, before the
                            // batch is sent.
                            it.remove();
                            
                            if (_dcopy != null)
                                _dcopy.add(_mid);

                            _ackCount++;

                            if(_mid == _markid)
                                break;
                        }
                    } 
                    else 
                    {
                        _ackwire.writeVarLong(_markid.consumerID);
                        _ackwire.writeVarLong(_markid.sequenceID);
                        _deliveredMap.remove(new Integer(_markid.cmid));
                        if (_dcopy != null)
                            _dcopy.add(_markid);

                        _ackCount++;
                    }
                }

                // Static notifier shared through TibjmsConnection; the flag and notify signal that
                // batched acks are waiting.
                synchronized (TibjmsConnection._dupsNotifier) 
                {
                    TibjmsConnection._haveDups = true;
                    TibjmsConnection._dupsNotifier.notify();
                }
                                
                if (_source != null && _dcopy != null)
                    _source._removeConfirmed(_dcopy);                                               
                
                return;
            }                       
            
            if(_ackwire == null)
                    _ackwire = new TibjmsxStream(256);

            _ackwire.reset();

            _ackwireStart =  TibjmsMessage.startControlWire(_ackwire, 9, _rid);

            _ackwire.writeString("sessid", false);
            _ackwire.writeObject(new Long(_sessid), 6, true);

            
            // When the consumer has used its flow-control request, the credit ("consid", "fcc")
            // rides on this ack and the counters reset; they are saved so they can be restored if
            // the ack fails.
            if (_consumer != null) 
            {
                synchronized(_consumer._lock) 
                {

                    if ( _explicit == false &&
                         _source == null &&
                             !_consumer._isClosed() &&
                                 _consumer._flowRequestCount > 0 &&
                                 _consumer._consumedCount >= _consumer._flowRequestCount)
                    {
                        _ackwire.writeString("consid", false);
                        _ackwire.writeObject(new Long(_consumer._consid), 
                                             6, true);

                        _ackwire.writeString("fcc", false);
                        _ackwire.writeObject(new Integer(_consumer._consumedCount),
                                             5, true);

                        _savefc = _consumer._flowRequestCount;
                        _savefccnt = _consumer._consumedCount;

                        _consumer._consumedCount = 0;
                        _consumer._flowRequestCount = 0;            
                    }
               }
            }


            if(_markid != null) 
            {

                _ackwire.writeString("seqs", false);
                _ackwire.writeByte(10);
                _ackwireSeqLenPos = _ackwire.curpos;
                _idsz = (_dsz * 18);
                
                if (_idsz < 127)
                    _ackwire.skipWrite(1);
                else if (_idsz < 16383)
                    _ackwire.skipWrite(2);
                else
                    _ackwire.skipWrite(4);
                
                _ackwireSeqLenStart = _ackwire.curpos;

                // Writes ids from the head of the list up to _markid; records are removed only
                // after the send.
                if(_deliveredList != null) 
                {                       
                    ListIterator it;

                    for (it = _deliveredList.listIterator(); it.hasNext(); ) 
                    {
                        TibjmsxMsgId _mid = (TibjmsxMsgId) it.next();

                        _ackwire.writeVarLong(_mid.consumerID);
                        _ackwire.writeVarLong(_mid.sequenceID);
                        if(_mid == _markid) 
                            break;
                    }
                } 
                else 
                {
                    _ackwire.writeVarLong(_markid.consumerID);
                    _ackwire.writeVarLong(_markid.sequenceID);
                }
        
                int         _savepos = _ackwire.curpos;
        
                _ackwire.curpos = _ackwireSeqLenPos;
        
                int         _wiredlen = _savepos - _ackwireSeqLenStart;
        
                if (_idsz < 127)
                    _ackwire.writeByte(_wiredlen);
                else if (_idsz < 16383)
                    _ackwire.writeShort(_wiredlen | 0x8000);
                else
                    _ackwire.writeInt(0xc0000000 | _wiredlen);
        
                _ackwire.curpos = _savepos;             
            }               
    

            TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
        }
            
        JMSException _e = null;
        TibjmsMessage _reply = null;

        try 
        {
            if(_rid == 0) 
            {
                _connection._link.send(_ackwire, 5, 
                                                 true);
            } 
            else 
            {                   
                _reply = _connection._link.sendRequest(_ackwire, 
                                                       _connection._requestPriority,
                                                       _rid, 
                                                       _connection._requestTimeout, 
                                                       null,
                                                       true);

                if(_reply == null || _reply._type != 10)
                {
                    _e= Tibjmsx.buildException(_reply);       
                }
            }
        } 
        catch(JMSException _je) 
        {
            _e = _je;
        }

        if (_e != null) 
        {
            // If the ack failed without any reply, the flow-control counters are restored so the
            // next ack or _replyToRid offers the credit again.
            if(_consumer != null &&
               _savefc > 0  &&
               _reply == null) 
            {
                _consumer._flowRequestCount = _savefc;
                _consumer._consumedCount    = _savefccnt;
            } 
    
            // In auto mode an IllegalStateException built from a server reply does not stop
            // removal of the records, but it is still thrown at the end.
            if(_ackMode == Session.AUTO_ACKNOWLEDGE 
               && _reply != null 
               && (_e instanceof javax.jms.IllegalStateException))
                ;
            else 
            {                            
                throw _e;
            }
        }

        if(_markid != null) 
        { 
            synchronized(_deliveredLock) 
            {
                if(_deliveredList != null) 
                {
                    // Removes _dsz records from the head; the size check covers records that left
                    // the list meanwhile.
                    for (int _s=0; _s < _dsz; _s++)
                    {
                        if (_deliveredList.size() > 0) 
                        {
                            Object _an = _deliveredList.removeFirst();
                            if (_dcopy != null)
                                _dcopy.add(_an);                            
                        }
                    }
                } 
                else 
                {
                    _deliveredMap.remove(new Integer(_markid.cmid));
                    if (_dcopy != null)
                        _dcopy.add(_markid);
                }
            }
        }

        if (_source != null && _dcopy != null)
            _source._removeConfirmed(_dcopy);

        if (_ackwire.buffer.length > 1024)
            _ackwire = new TibjmsxStream(256);

        if((_e != null))
            throw _e;                 
    }
    
    /**
     * Runs under _sessionLock; a transacted session ignores per-message acknowledgement, while a
     * null message there means commit.
     */
    void
    _confirm(TibjmsMessage _msg) 
            throws JMSException 
    {
        if(_transacted && _msg != null)
            return;
        
        synchronized (_sessionLock) 
        {

            if ( _closed )
                throw new javax.jms.IllegalStateException("Session is closed");

            if(_transacted) 
                _confirmTransacted();
            else
                _confirmNonTransacted(_msg);                        
        }  
    }

    /**
     * Called on the _source session with ids confirmed elsewhere; only an explicit session with a
     * delivered map acts, removing each id by cmid and emptying _dlist as it goes.
     */
    void
    _removeConfirmed(LinkedList _dlist)
    {        
        synchronized (_deliveredLock) 
        {
            if (!_explicit || _deliveredMap == null)
                return;
            
            TibjmsxMsgId _msg_id;

            while(_dlist.isEmpty() == false) 
            {
                _msg_id = (TibjmsxMsgId) _dlist.removeFirst();
                _deliveredMap.remove(new Integer(_msg_id.cmid));
            }
        }
    }
            
    /**
     * Delivers already queued messages without waiting until none is left; needs a session
     * listener and prints any exception instead of throwing.
     */
    void
    _run() 
    {   
        try 
        {
            if (_listener == null)
            {
                Tibjmsx.print("***Error*** Session's run method is called when "+ 
                        "no session listener is set");
                return;
            }
            
            for (;;) 
                if (!_dispatchAsyncMessage(null, true))
                    break;          
        } 
        catch(Exception _e) 
        {
            _e.printStackTrace();
        }
    }

    /**
     * Thread that starts itself from its constructor and calls _dispatchAsyncMessage repeatedly
     * until valid is cleared; JMSExceptions are ignored and other exceptions are printed so one
     * failure does not stop delivery.
     */
    static class Dispatcher extends Thread
    {
        boolean              valid;
        private final TibjmsSession _owner;
        
        Dispatcher(TibjmsSession owner)
        {
            _owner = owner;
            valid  = true;

            this.setName("E4JMS Session Dispatcher ("+_owner._sessid+")");

            try
            {
                // Daemon status is optional, set by a global flag; a failure to set it is ignored.
                if (Tibjmsx.daemonDispatcher)
                    this.setDaemon(true);
            }
            catch (Exception _e) {}

            this.start();
        }

        public void run()
        {   
            while(valid) 
            {
                try
                {
                    _owner._dispatchAsyncMessage(this, false);
                }
                catch (JMSException _d) 
                {
                } 
                catch(Exception _e) 
                {
                    Tibjmsx.print("Exception has been thrown while dispatching " +
                                  "messages:");
                    _e.printStackTrace();
                }
            }                                   
        }
    }

    /**
     * Keeps the dispatcher in step with _asyncQueue: an empty queue with no session listener is
     * dropped, a non-empty queue starts a dispatcher unless _source is set, and a dropped queue
     * invalidates the dispatcher and wakes it if it is waiting.
     */
    void
    _processAsyncQueueChange() 
    {

        synchronized(_localLock) 
        {               
            if ( _asyncQueue != null && _asyncQueue.size() == 0 &&
                 _listener==null )
            {
                _asyncQueue = null;
            }

            if (_asyncQueue != null) 
            {
                if ((_asyncQueue.size() > 0) && 
                        _source == null &&
                        _dispatcher == null) 
                {
                    _dispatcher = new Dispatcher(this);
                }
            } 
            else 
            {
                if (_dispatcher != null) 
                {
                    _dispatcher.valid = false;

                    if (_dispatchOwner == this) 
                        _dispatchLock.notify();

                    _dispatcher = null;
                }
            }
        }
    }

    /**
     * Compiles a non-empty selector and stores both its text and compiled bytes in the request;
     * null or empty selectors add nothing.
     */
    private void
    _processSelector(TibjmsMessage _msg, String _selector) 
                throws JMSException 
    {
    
        TibjmsxSelector _sel = null;            
        TibjmsxStream    _qc = null;    
        
        if(_selector != null && _selector.length() > 0) 
        {
            _sel    = new TibjmsxSelector(_selector);
            _sel.buildTree();

            _qc     = _sel.getWire();                   
            if(_qc != null) 
            {
                _msg.setStringProperty("selector", _selector);
                _msg._setBytesProperty("selbytes", _qc.buffer, 0, _qc.curpos);
            }
        }
    }
    
    /**
     * For a started session, a non-routed consumer flagged _needQuery on protocol version above 2,
     * sends request type 29 and returns true when any reply arrives, prompting _receive to look
     * again; otherwise returns false.
     */
    private boolean
    _processNoWait(TibjmsMessageConsumer _c) 
            throws JMSException 
    {
        if(_started == false)
            return false;

        if(_c._routed == false
           &&_c._needQuery == true
           && _source == null
           && _connection._protocolVersion > 2) 
        {
            TibjmsMessage _msg = new TibjmsMessage(29,              
                    Tibjmsx.getResponseID(), 9);      
            
            TibjmsMessage _reply;
            
            _reply = _connection._link.sendRequestMsg(_msg, -60000L, null);
            
            if(_reply == null)
                return false;
            else
                return true;            
        }
        
        return false;        
    }
    
    /**
     * Removes every delivered record belonging to consumer _c from whichever structure is in use.
     */
    void
    _removeConsumerMessages(TibjmsMessageConsumer _c) 
    {
        synchronized (_deliveredLock) 
        {    
            TibjmsxMsgId    _mid;
            Iterator        it;
            
            if(_deliveredList != null) 
            {
                for (it = _deliveredList.listIterator(); it.hasNext();)
                {
                    _mid = (TibjmsxMsgId) it.next();
                    if(_c._consid == _mid.consumerID)
                        it.remove();
                }
            } 
            else if (_deliveredMap != null)
            {
                for (it = _deliveredMap.values().iterator(); it.hasNext();) 
                {
                    _mid = (TibjmsxMsgId) it.next();
                    if(_c._consid == _mid.consumerID) 
                        it.remove();
                }
            }
        }
    }

    /**
     * Collects the ids of consumers with delivered records in transaction id, as Long keys with
     * null values.
     */
    HashMap
    _getConsumersForXid(Xid id) 
    {    
        HashMap _chash = new HashMap();
        Long _cid;
        
        synchronized(_deliveredLock) 
        {
            Iterator it = null;
            
            if (_deliveredList != null) 
            {
                it = _deliveredList.listIterator();
            } 
            else if (_deliveredMap != null)
            {
                it = _deliveredMap.values().iterator();
            }

            if (it != null)
            {
                while (it.hasNext())
                {
                    TibjmsxMsgId _mid = (TibjmsxMsgId) it.next();
 
                    if(!TibjmsXid.isSame(id, (Xid) _mid.xid))
                        continue;
            
                    _cid = new Long(_mid.consumerID);
                    
                    if(!_chash.containsKey(_cid))
                        _chash.put(_cid, null);
                }              
            }              
        }

        return _chash;    
    }
   
    /**
     * Tags every untagged delivered record with id, and when needWrite is set writes the consumer
     * and sequence ids of records that were untagged or already in id; map mode is not touched.
     */
    void
    _setXidAndWriteDelivered(TibjmsxStream _wire, Xid id, boolean needWrite) 
    {    
        synchronized (_deliveredLock) 
        {
            if(_deliveredList != null && _deliveredList.size() > 0) 
            {
                ListIterator it;

                for (it = _deliveredList.listIterator(); it.hasNext(); ) 
                {
                    TibjmsxMsgId _mid = (TibjmsxMsgId) it.next();
                    
                    if(needWrite 
                       && (_mid.xid == null
                           || TibjmsXid.isSame(id, (Xid) _mid.xid)))
                    {
                        _wire.writeVarLong(_mid.consumerID);
                        _wire.writeVarLong(_mid.sequenceID);
                    }
                    
                    if (_mid.xid == null)
                        _mid.xid = id;
                }                                   
            }
        }
    }
    
    /**
     * Drops all delivered records in whichever structure is in use.
     */
    void
    _clearDelivered() 
    {
        synchronized (_deliveredLock) 
        {
            if(_deliveredList != null)
                _deliveredList.clear();
            else if (_deliveredMap != null)
                _deliveredMap.clear();
        }
    }

    /**
     * Removes the delivered records of transaction id, clearing their tag, and returns their
     * sequence ids as Long values.
     */
    Vector
    _clearDeliveredForXid(Xid id) 
    {    
        Vector dlist = new Vector();

        synchronized (_deliveredLock) 
        {
            Iterator it = null;
            
            if (_deliveredList != null) 
            {
                it = _deliveredList.listIterator();
            } 
            else if (_deliveredMap != null)
            {
                it = _deliveredMap.values().iterator();
            }   

            if (it != null)
            {
                while (it.hasNext())
                {
                    TibjmsxMsgId _mid = (TibjmsxMsgId) it.next();

                    if(!TibjmsXid.isSame(id, (Xid) _mid.xid))
                        continue;            
                    
                    dlist.addElement(new Long(_mid.sequenceID));
                    _mid.xid = null;
                    it.remove();
                }

            }
        }

        return dlist;
    }

    /**
     * Removes records by sequence id alone, whatever the consumer; for example dlist {5, 7}
     * removes the entries with sequence 5 or 7 of any consumer.
     */
    void
    _clearDelivered(Vector dlist) 
    {    
        synchronized (_deliveredLock) 
        {
            Iterator it = null;
            
            if (_deliveredList != null) 
            {
                it = _deliveredList.listIterator();
            } 
            else if (_deliveredMap != null)
            {
                it = _deliveredMap.values().iterator();
            }   

            if (it != null)
            {
                while (it.hasNext())
                {
                    TibjmsxMsgId _mid = (TibjmsxMsgId) it.next();

                    if(!dlist.contains(new Long(_mid.sequenceID)))
                        continue;

                    it.remove();
                }

            }
        }
    }
    
    /**
     * Empties every consumer's message queue and repositions each as empty in the async queue.
     */
    void
    _clearConsumerMessages() 
    {
        synchronized (_localLock) 
        {    
            for (int i=0; i < _consumers.size(); i++)
                _clearConsumerMessagesInternal(
                                (TibjmsMessageConsumer)_consumers.elementAt(i));
        }
    }   

    /**
     * Same as above, but only for consumer ids found in _cids, looked up through the connection.
     */
    void
    _clearConsumerMessages(HashMap _cids) 
    {          
        synchronized (_localLock) 
        {    
            Set _consids = _cids.keySet();
            
            Iterator it = _consids.iterator();

            Long            _cid;
            TibjmsMessageConsumer   _cons;
            
            while(it.hasNext()) 
            {
                _cid  = (Long) it.next();
                _cons = _connection._getConsumer(_cid);
                
                _clearConsumerMessagesInternal(_cons);
            }
        }
    }
    
    private void
    _clearConsumerMessagesInternal(TibjmsMessageConsumer _consumer) 
    {
        _consumer._clearMessages();

        if(_asyncQueue != null)
            _asyncQueue.positionMember(_consumer, false);
    }

    /**
     * Calls the listener, retrying once with the redelivered flag when it throws; for example in
     * auto mode a listener that throws twice is called twice and the message is then acknowledged
     * by the caller anyway. Other modes, transacted sessions and sessions with _source get no
     * retry.
     */
    void
    _submit(MessageListener listener, TibjmsMessage msg) 
    {
        int i = 0;
        
        while (true) 
        {
            try 
            {
                i++;
                listener.onMessage(msg);
                break;
            } 
            catch(Exception _exn) 
            {
                Tibjmsx.print("**Exception in MessageListener**:");
                _exn.printStackTrace(System.err);
                
                if (_exn instanceof JMSException &&
                        ((JMSException)_exn).getLinkedException() != null)
                {
                    Tibjmsx.print("Linked Exception:");
                    ((JMSException)_exn).getLinkedException().printStackTrace(System.err);
                }
                
                if(_transacted == true
                   || (_ackMode != Session.AUTO_ACKNOWLEDGE
                       && _ackMode != Session.DUPS_OK_ACKNOWLEDGE))
                    break;

                // redeliver once
                if (_source == null) 
                {
                    if(i < 2) 
                    {                       
                        msg._JMSRedelivered = true;
                        continue;
                    }
                }

                break;
            }
        }                                                                       
    }
    
    /**
     * Acknowledges in auto and dups-ok modes, then sends any pending flow-control reply; if the
     * ack already carried the credit, the counters are zero and _replyToRid sends nothing.
     */
    void
    _doAutoAcknowledge(TibjmsMessage msg) 
        throws JMSException 
    {

        if(_transacted == false 
                && (_ackMode == Session.AUTO_ACKNOWLEDGE 
                    || _ackMode == Session.DUPS_OK_ACKNOWLEDGE)) 
        {

            _confirm(msg);

            if (_connection._traceTarget != 0) 
            {
                TibjmsxTrace.write(_connection._traceTarget, "auto acknowledge "
                            + "sess=" 
                            + Long.toString(_sessid) 
                            + " seqid=" 
                            + Long.toString(msg._sequenceID) 
                            + " msgid=" 
                            + (msg._JMSMessageID != null ? msg._JMSMessageID 
                                                         : "null"));
            }       
        }                               

        _replyToRid(msg);
        
    }
    
    /**
     * When the consumer has consumed its flow-control request, sends a one-way message of type 10
     * with the count and resets both counters; for example 100 requested and 100 consumed sends
     * fcc=100. Nothing is sent when _source is set.
     */
    void
    _replyToRid(TibjmsMessage _msg) 
        throws JMSException 
    { 
        TibjmsMessage                    _reply = null;
        TibjmsMessageConsumer            _c = _msg._consumer;
        
        if (_c == null)
            return;                             

        synchronized(_c._lock) 
        {
            if ( _source==null &&
                 _c._flowRequestCount>0 && _c._consumedCount>=_c._flowRequestCount)
            {
                _reply = new TibjmsMessage(10);

                _reply.setLongProperty("consid", _msg._consumer._consid);
                _reply.setLongProperty("sessid", _sessid);
                _reply.setIntProperty("fcc", _c._consumedCount);

                _c._consumedCount = 0;
                _c._flowRequestCount = 0;
            } 
        }               

        if (_reply != null)
            _connection._link.send(_reply);

        return;    
    }

    
    /**
     * Records a delivered message for later ack or commit; ack mode 22 outside transactions is not
     * tracked. needAck is true for queue consumers and durable subscribers, which later makes acks
     * wait for a reply.
     */
    void
    _addDelivered(TibjmsMessageConsumer _c, TibjmsMessage _msg) 
    {
        if (_transacted == false && _ackMode == 22)
            return;

        synchronized (_deliveredLock) 
        {
            
            TibjmsxMsgId                _mid;
            
            boolean _needAck =    (_c._destination instanceof Queue)
                               || (_c._durableName != null);
            
            _mid =    new TibjmsxMsgId(_c._consid, 
                                        _msg._sequenceID, 
                                        _msg._cmid, 
                                        _needAck);

            if(!_transacted && _explicit) 
            {
                if (_deliveredMap == null)
                    _deliveredMap = new HashMap();

                _deliveredMap.put(new Integer(_msg._cmid), _mid);
            } 
            else 
            {
                if (_deliveredList == null)
                    _deliveredList =  new LinkedList();
                
                _deliveredList.add(_mid);
            }           
        }
    }
    
    /**
     * Takes the next message from the consumer at the head of _asyncQueue, skipping expired ones
     * after their flow-control reply; returns null when stopped, with no queue, or when no
     * consumer is ready.
     */
    TibjmsMessage
    _nextAsyncMessage() 
    {
        TibjmsMessage                    _msg = null;
        TibjmsMessageConsumer            _consumer = null;

        if (!(_asyncQueue != null && _started))
            return null;

        for (;;) 
        {   
            synchronized (_localLock) 
            {
                _consumer = (TibjmsMessageConsumer)_asyncQueue.get();

                if (_consumer == null)
                    return null;

                _msg = _consumer._getNextMessage();

                // Every consumer the queue hands out must hold a message; an empty one means the
                // queue's bookkeeping is broken.
                if (_msg == null)
                    throw new InternalError("DPQueue error: no messages");

                if (_deliveredMax < _msg._sequenceID)
                     _deliveredMax = _msg._sequenceID;

                // Repositioned after taking the message so the queue reflects how many are left.
                _asyncQueue.positionMember(_consumer, false);
            }

            if (_msg._isExpired() && 
                    _consumer._forUndelivered==false) 
            {
                try
                {
                    _replyToRid(_msg);
                }
                catch (JMSException _je) {}
                
                _msg = null;
            } 
            else
                break;
        }
        
        return _msg;
    }

    /**
     * Only transacted sessions get a commit callback.
     */
    TibjmsSession(TibjmsConnection connection, long sessid, 
                  int ackmode, boolean isexpl, boolean transacted, boolean isxa)
    {
        _connection = connection;
        _sessid     = sessid;
        _ackMode    = ackmode;
        _explicit   = isexpl;
        _transacted = transacted;
        _xa         = isxa;

        if(_transacted)
            _commitCB = new CommitCB();
    }

    /**
     * Browses the whole queue; foreign or null queues are rejected before any request.
     */
    public QueueBrowser  
    createBrowser(Queue queue)
        throws JMSException
    {
        if (queue == null || !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException ("Invalid queue"); 

        TibjmsQueueBrowser _browser = _createBrowser((TibjmsQueue) queue, null);

        if(_connection._traceTarget != 0) 
        { 
            TibjmsxTrace.write(_connection._traceTarget, "createBrowser "
                + "sess=" + Long.toString(_sessid) + " queue=" 
                + queue.toString()); 
        }   
        
        return _browser;
    }


    public QueueBrowser  
    createBrowser(Queue queue, String messageSelector)
        throws JMSException 
    {
        if (queue == null || !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");

        TibjmsQueueBrowser _browser = _createBrowser((TibjmsQueue) queue,
                                                     messageSelector);

        if(_connection._traceTarget != 0) 
        { 
            TibjmsxTrace.write(_connection._traceTarget, "createBrowser"
                + " sess=" + Long.toString(_sessid) + " queue=" 
                + queue.toString() + " msgsel=" 
                + (messageSelector!=null?messageSelector:"null"));
        }
        
        return _browser;
    }

    /**
     * Consumer without selector or noLocal; the trace uses the id assigned by the server.
     */
    public MessageConsumer   
    createConsumer(Destination destination) 
        throws JMSException 
    {

        TibjmsMessageConsumer   _consumer = null;
        String                  _msgSel = null;
        boolean                 _noloc = false;

        _consumer = _createConsumer(destination, null, _msgSel, _noloc);

        if(_connection._traceTarget != 0) 
        { 
            TibjmsxTrace.write(_connection._traceTarget, "createConsumer cons=" 
                    + Long.toString(_consumer._consid) + " sess=" 
                    + Long.toString(_sessid) + " dest=" + destination.toString()); 
        }   
        
        return _consumer;
    }
   
    public MessageConsumer  
    createConsumer(Destination destination, String messageSelector)
        throws JMSException 
    {

        TibjmsMessageConsumer    _consumer = null;
        boolean                 _noloc = false;

        _consumer = _createConsumer(destination, null, messageSelector, _noloc);

        if(_connection._traceTarget != 0) 
        { 
            TibjmsxTrace.write(_connection._traceTarget, "createConsumer cons=" 
                    + Long.toString(_consumer._consid) + " sess=" 
                    + Long.toString(_sessid) + " dest=" + destination.toString() 
                    + " msgsel=" + (messageSelector!=null?messageSelector:"null"));
        }
        return _consumer;
    }

    public MessageConsumer  
    createConsumer(Destination destination, String messageSelector, 
                   boolean NoLocal)
        throws JMSException 
    {
        TibjmsMessageConsumer               _consumer = null;
        
        _consumer = _createConsumer(destination, null, messageSelector, NoLocal);

        if(_connection._traceTarget != 0) 
        { 
            TibjmsxTrace.write(_connection._traceTarget, "createConsumer cons=" 
                    + Long.toString(_consumer._consid) + " sess=" 
                    + Long.toString(_sessid) + " dest=" + destination.toString() 
                    + " msgsel=" + (messageSelector!=null?messageSelector:"null") 
                    + " noloc=" + new Boolean(NoLocal).toString());
        }
        
        return _consumer;
    }

    /**
     * Queue sessions cannot create temporary topics.
     */
    public TemporaryTopic    
    createTemporaryTopic()
        throws JMSException
    {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException("queue session");
        
        TemporaryTopic    _topic;
        
        _topic = (TemporaryTopic)_createTempDest(2);

        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget, "createTemporaryTopic"
                        + " topic=" + _topic.toString()
                        + " sess=" + Long.toString(_sessid));
        }

        return _topic;
    }

    public TemporaryQueue
    createTemporaryQueue()
        throws JMSException
    {
        if (this instanceof TopicSession)
            throw new javax.jms.IllegalStateException("topic session");
        
        TemporaryQueue         _queue;
        
        _queue = (TemporaryQueue)_createTempDest(1);

        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget, "createTemporaryQueue"
                        + " queue=" + _queue.toString()
                        + " sess=" + Long.toString(_sessid));
        }

        return _queue;
    }


    /**
     * Durable subscriber with no selector and noLocal false, registered under name.
     */
    public TopicSubscriber 
    createDurableSubscriber(Topic topic, String name)
        throws JMSException
    {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException("queue session");

        if (topic == null || ! (topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");

        TopicSubscriber           _tsub = null;
        String                   _selector = null;
        boolean                  _noloc = false;

        _tsub = (TopicSubscriber) _createConsumer((TibjmsTopic)topic, 
                                                  name, _selector, _noloc);
        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget,
                             "createDurableSubscriber"
                           + " tsub=" + Long.toString(((TibjmsMessageConsumer)_tsub)._consid)
                           + " sess=" + Long.toString(_sessid)
                           + " topic=" + topic.toString()
                           + " subname=" + name);
        }

        return _tsub;
    }

    /**
     * An empty or null name is rejected with IllegalArgumentException before any request.
     */
    public TopicSubscriber 
    createDurableSubscriber(Topic topic, 
                            String name,
                            String messageSelector,
                            boolean NoLocal)
        throws JMSException
    {

        if(name == null || name.length() == 0)
            throw new IllegalArgumentException(
                            "Durable name must be specified");

        if (topic == null || ! (topic instanceof TibjmsTopic))
            throw new InvalidDestinationException( "Invalid topic");

        TopicSubscriber             _tsub = null;

        _tsub = (TopicSubscriber) _createConsumer((TibjmsTopic)topic, 
                        name, messageSelector, NoLocal);
        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget, 
                               "createDurableSubscriber"
                           + " tsub=" + Long.toString(((TibjmsMessageConsumer)_tsub)._consid)
                           + " sess=" + Long.toString(_sessid)
                           + " topic=" + topic.toString()
                           + " subname=" + name
                           + " msgsel=" + (messageSelector!=null?messageSelector:"null")
                           + " noloc=" + new Boolean(NoLocal).toString());
        }

        return _tsub;
    }

    /**
     * Builds a local topic object only; nothing is sent to the server.
     */
    public Topic  
    createTopic(String topicName)
        throws JMSException 
    {
        if (this instanceof QueueSession)    
            throw new javax.jms.IllegalStateException("queue session");    
                    
        if(topicName == null)
            throw new IllegalArgumentException( "null parameter");

        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");
            
        TibjmsTopic _topic = new TibjmsTopic(topicName);

        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget, "createTopic"
                        + " topic=" + _topic.toString()
                        + " sess=" + Long.toString(_sessid));
        }

        return _topic;
    }

    public Queue  
    createQueue(String queueName)
        throws JMSException 
    {

        if (this instanceof TopicSession)   
             throw new javax.jms.IllegalStateException("topic session"); 

        if(queueName == null)
            throw new IllegalArgumentException("null parameter"); 

        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        TibjmsQueue _queue = new TibjmsQueue(queueName);
        
        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget, "createQueue"
                        + " queue=" + _queue.toString()
                        + " sess=" + Long.toString(_sessid));
        }

        return _queue;
    }


    /**
     * Validates here as well so the cast below cannot fail on a foreign destination.
     */
    public MessageProducer 
    createProducer(Destination destination)
        throws JMSException 
    {
        if(destination != null
            && ! (destination instanceof TibjmsTopic
            || destination instanceof TibjmsQueue ))
            throw new InvalidDestinationException(
                            "Invalid or foreign destination");
    
        TibjmsMessageProducer    _producer = null;
        
        _producer = _createProducer((TibjmsDestination)destination);

        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget, "createProducer"
                           + " prod=" + Long.toString(( (TibjmsMessageProducer)_producer)._prodid)
                           + " sess=" + Long.toString(_sessid)
                           + " dest=" + (destination!=null?destination.toString() : "null"));
        
        }

        return _producer;
    }
        
    /**
     * A transacted session reports SESSION_TRANSACTED whatever its stored mode.
     */
    public int getAcknowledgeMode()
        throws JMSException
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");


        if(_transacted) 
            return Session.SESSION_TRANSACTED;
        else 
            return _ackMode;
    }

    public void 
    unsubscribe(String name)
        throws JMSException
    {
        if (this instanceof QueueSession)    
            throw new javax.jms.IllegalStateException("queue session");    
                
        if(name == null)
            throw new InvalidDestinationException("null name");

        if(_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget, "unsubscribe"
                        + " sess=" + Long.toString(_sessid)
                        + " subname=" + (name != null? name:"null"));
        }
                    
        _unsubscribe(name);
    }

    /**
     * The message factories check only that the session is open and bind the new message to this
     * session.
     */
    public BytesMessage createBytesMessage() 
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (BytesMessage)(new TibjmsBytesMessage(this));
    }

    public MapMessage createMapMessage() 
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (MapMessage)(new TibjmsMapMessage(this));
    }

    public Message createMessage() 
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (Message)(new TibjmsMessage(this));
    }

    public ObjectMessage createObjectMessage() 
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (ObjectMessage)(new TibjmsObjectMessage(this));
    }

    public ObjectMessage 
    createObjectMessage(Serializable object) 
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (ObjectMessage)(new TibjmsObjectMessage(this, object));
    }

    public StreamMessage
    createStreamMessage()
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (StreamMessage)(new TibjmsStreamMessage(this));
    }

    public TextMessage createTextMessage() 
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (TextMessage)(new TibjmsTextMessage(this));
    }

    public TextMessage createTextMessage(String msg) 
        throws JMSException 
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return (TextMessage)(new TibjmsTextMessage(this, msg));
    }

    public boolean getTransacted()
        throws JMSException
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return _transacted;
    }

    /**
     * Commit is only legal on a transacted session and goes through _confirm.
     */
    public void commit() 
        throws JMSException 
    {
        if(_transacted == false)
            throw new javax.jms.IllegalStateException("Session not transacted");

        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, "commit"
                            + " sess=" + Long.toString(_sessid));
        }

        _commit();
    }

    public void rollback() 
        throws JMSException 
    {
        if(_transacted == false)
            throw new javax.jms.IllegalStateException("Session not transacted");

        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, "rollback"
                            + " sess=" + Long.toString(_sessid));
        }

        _rollback();    
    }

    /**
     * An application close: not a disconnect and not part of connection close, so the server gets
     * a close request.
     */
    public void close() 
        throws JMSException 
    {
        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, "close"
                            + " sess=" + Long.toString(_sessid));
        }

        _close(false, false);    
    }

    /**
     * Recover is illegal on transacted sessions; rollback covers them instead.
     */
    public void recover() 
        throws JMSException 
    {
        if(_transacted == true)
            throw new javax.jms.IllegalStateException("Illegal to call recover " +
                                                      "on transacted session");

        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, "recover"
                            + " sess=" + Long.toString(_sessid));
        }
        
        _recover();

    }

    public MessageListener getMessageListener()
        throws JMSException
    {
        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return _listener;
    }

    public void setMessageListener(MessageListener listener) 
        throws JMSException
    {
        if(_connection._traceTarget != 0) 
        {
            TibjmsxTrace.write(_connection._traceTarget, "setMessageListener"
                            + " sess=" + Long.toString(_sessid)
                            + " lsnr=" + (listener!=null?"non-null":"null"));
        }

        _setSessionListener(listener);      
    }

    /**
     * Runs the non-waiting delivery loop of _run on the caller's thread.
     */
    public void run()
    {
        _run();
    }

    public Session getSession()
        throws JMSException
    {

        if(_closed)
            throw new javax.jms.IllegalStateException("Session is closed");

        return this;
    }
}
