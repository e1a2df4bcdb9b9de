/*
 * Holds messages pushed in for one consumer in a priority queue and hands them out to receive
 * calls, keeping per-link flow counters in step with what is queued and taken. _addMessage queues
 * a message, binds it to this consumer and its session, and turns any response id it carries into
 * a capped request count. _getNextMessage removes the next message, first checking its body
 * against a requested class when one is given. Public receive variants map onto the timeout codes
 * of _receive, which delegates the waiting to the session. The queue, the counters and the closed
 * flag are guarded by _lock, and closing happens at most once per consumer.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import java.util.concurrent.CountDownLatch;

class TibjmsMessageConsumer extends TibjmsxDPQMember implements MessageConsumer, TibjmsxConst {

    private TibjmsxSessionImp _session = null;

    TibjmsDestination _destination = null;
    String _selector = null;
    MessageListener _listener = null;

    // fields for shared durable subscribers
    String _subName = null;
    String _durableName = null;
    boolean _isShared = false;
    boolean _noLocal = false;
    boolean _routed = false;

    boolean _isQueue = false;

    boolean _activated = false;

    boolean _receiving = false;

    boolean _newNoPrefetch = false;

    int _receiveId = 0;

    boolean _noPrefetch = false;

    /**
     * Appears in every trace line as the consumer id.
     */
    long _consid = 0;

    private boolean _closed = false;

    /**
     * Guards _msgQueue, _fc and the _closed transition; the queue and counters are read and
     * written only while holding it.
     */
    Object _lock = new Object();
    private TibjmsxPQueue _msgQueue = new TibjmsxPQueue();
    /**
     * Two counters indexed by a message's _linkType; a _linkType of -1 skips them, and any other
     * value must be 0 or 1 or the array access throws.
     */
    FlowCounter[] _fc = { new FlowCounter(), new FlowCounter() };
    
    /**
     * Together with _needQuery, tracks empty polls: starting from true, the polls message, empty,
     * empty leave _needQuery false, true, false, so only the first empty poll after a hit sets it.
     */
    boolean _hadMessage = true;
    boolean _needQuery = false;

    boolean _forUndelivered = false;

    boolean _isMulticast = false;
    boolean _createdAsMulticast = false;

    boolean _isWildcard = false;
    boolean _isFake = false;

    // stop
    boolean _consumerStop = false;
    boolean _isWaitingForStopResponse = false;
    CountDownLatch _stopResponseSemaphore = null;

    class FlowCounter {
        int consumed;
        int request;
    }

    TibjmsxSessionImp _getSession()
    {
        return _session;
    }

    @Override
    int getDPQPriority()
    {
        // Exposes the queue's priority to the parent queue-member logic.
        return _msgQueue.getPriority();
    }

    /**
     * A consumer counts as closed when either it or its session is closed.
     */
    boolean _isClosed() {
        return _closed || _session._closed;
    }

    int _getMsgCount() {
        int msgCount;
        synchronized(_lock) {
            msgCount = _msgQueue.size();
        }
        return msgCount;
    }

    /**
     * Stores one less than the request id; for Integer.MIN_VALUE the subtraction would wrap to
     * Integer.MAX_VALUE, so -1 is stored instead. For example, reqId 5 gives 4.
     */
    void _changeReceiveId(int reqId)
    {
        if(reqId > Integer.MIN_VALUE)
            _receiveId = reqId - 1;
        else
            _receiveId = -1;
    }

    /**
     * Returns false, leaving the message unqueued, when the consumer or session is closed or no
     * connection is attached; true means it was queued.
     */
    boolean _addMessage(TibjmsMessage msg)
    {
        synchronized(_lock) {
            if(_closed || _session._closed)
                return false;

            TibjmsConnection connection = null;
            TibjmsxSessionImp session = _session;
            if(session != null)
                connection = _session._connection;
            if(_isClosed() || session == null || connection == null)
                return false;

            // Binds the message to this session and consumer.
            msg._session = _session;
            msg._consumer = this;

            _msgQueue.addMessage(msg);

            // A positive response id carries a request count. It is capped at the messages
            // consumed on that link plus those now queued: with 3 consumed and 2 queued,
            // outstanding is 5, so id 8 yields request 5 and id 4 yields request 4.
            if(msg._responseID > 0) {
                if(msg._linkType != -1) {
                    int outstanding = _fc[msg._linkType].consumed + _msgQueue.size();
                    if(msg._responseID > outstanding)
                        _fc[msg._linkType].request = outstanding;
                    else
                        _fc[msg._linkType].request = msg._responseID; 
                }
                // Zeroed so the same request is not applied again.
                msg._responseID = 0;
            }
        }

        return true;
    }

    /**
     * Returns the next message, or null when the queue is empty. When bodyClass is given and the
     * ack mode is 1 or 3, the head is peeked and validated first, so a format failure throws while
     * the message stays queued.
     */
    TibjmsMessage _getNextMessage(final Class<?> bodyClass) {
        synchronized(_lock) {
            TibjmsMessage msg = null;
            TibjmsMessage peeked = null;
            if(bodyClass != null &&
               (_session._ackMode == 1 ||
                _session._ackMode == 3)) {
                peeked = (TibjmsMessage)_msgQueue.peek();
                if(peeked != null) {
                    try {
                        // StreamMessage is not supported
                        if (peeked instanceof TibjmsStreamMessage)
                            throw new MessageFormatRuntimeException("StreamMessages are not supported.");
    
                        // Message has no body
                        if (!peeked._hasBody()) {
                            throw new MessageFormatRuntimeException("The message has no body.");
                        }
    
                        // body not assignable to bodyClass
                        if (!peeked.isBodyAssignableTo(bodyClass)) {
                            throw new MessageFormatRuntimeException("Cannot convert body into " + bodyClass.getSimpleName() + ".");
                        }
    
                        // ObjectMessage has a body, is assignable to bodyClass but is not deserializable
                        if (peeked instanceof TibjmsObjectMessage) {
                            // Called only to surface a failure to deserialize; the returned body
                            // is discarded.
                            peeked.getBody(bodyClass);
                        }
    
                    // throw before polling so the message remains on the queue
                    } catch (MessageFormatException e) {
                        // Checked JMS exceptions are rethrown as runtime exceptions, matching the
                        // unchecked style used by the bodyClass path.
                        throw TibjmsJMSContext._buildMessageFormatRuntimeException(e);
                    } catch (JMSException e) {
                        throw TibjmsJMSContext._buildJMSRuntimeException(e);
                    }
                }
            }

            msg = (TibjmsMessage)_msgQueue.get();

            if(msg != null) {
                // Per-link consumed count feeds the outstanding total computed in _addMessage.
                if(msg._linkType != -1)
                    _fc[msg._linkType].consumed++;
                // A hit resets the empty-poll tracking; a miss sets _needQuery only if the
                // previous poll found a message.
                _needQuery = false;
                _hadMessage = true;
            } else {
                _needQuery = _hadMessage;
                _hadMessage = false;
            }

            return msg;
        }
    }

    /*
     * 
     * timeout:
     *      -1: no wait
     *      0: wait forever
     *      > 0: timeout
     */
    Message _receive(long timeout, final Class<?> bodyClass)
        throws JMSException {
        // The closed check is made under _lock, but the actual wait happens in the session outside
        // it.
        synchronized(this._lock) {
            if (this._isClosed()) {
                throw new javax.jms.IllegalStateException("Consumer is closed");
            }
        }

        return _session._receive(this, timeout, bodyClass);
    }

    /**
     * Resets the flow counters along with the queue so later request caps start from zero.
     */
    void _clearMessages()
    {
        synchronized(this._lock) {
            _msgQueue.clear();
            for(int i=0; i<_fc.length; i++) {
                _fc[i].consumed = 0;
                _fc[i].request = 0;
            }
        }
    }

    /**
     * Closes at most once: only the caller that flips _closed under the lock goes on to notify the
     * session. If the session is already closed, it returns without calling _closeConsumer.
     */
    private void _close()
        throws JMSException {

        boolean doClose = false;

        synchronized(this._lock) {
            if (this._closed || this._session._closed) {
                return;
            }
            this._closed = true;
            doClose = true;
        }

        if(doClose) {
            // The session is told before the local queue is emptied and the listener dropped.
            this._session._closeConsumer(this);

            this._clearMessages();

            this._listener = null;
        }
    }

    /**
     * _durableName is set only for durable subscriptions, while _subName is kept either way;
     * _isQueue follows the destination's runtime type.
     */
    TibjmsMessageConsumer(TibjmsxSessionImp session, TibjmsDestination destination, String selector, String subName,
                          boolean isDurable, boolean isShared, boolean noLocal)
    {
        _session = session;
        _destination = destination;
        _selector = selector;
        _noLocal = noLocal;
        _isQueue = (destination instanceof Queue);
        _isShared = isShared;
        _subName = subName;
        _durableName = isDurable ? subName : null;

    }

    /**
     * Builds a label from the shared flag and the implemented interface; a shared consumer that is
     * a TopicSubscriber gives "SharedTopicSubscriber".
     */
    protected String _getTypeStr()
    {
        String str = "";

        if (_isShared)
            str = "Shared";

        if (this instanceof TopicSubscriber)
            str += "TopicSubscriber";
        else if (this instanceof QueueReceiver)
            str += "QueueReceiver";
        else
            str += "Consumer";
        return str;
    }

    //------------------------------------------------------------------------
    // Methods from MessageConsumer API
    //------------------------------------------------------------------------

    public String getMessageSelector() throws JMSException {
        if (_closed || _session._closed) {
            throw new javax.jms.IllegalStateException("Consumer is closed");
        }
        return _selector;
    }

    public MessageListener getMessageListener() throws JMSException {
        if (_closed || _session._closed) {
            throw new javax.jms.IllegalStateException("Consumer is closed");
        }
        return _listener;
    }

    /**
     * Hands the listener to the session; clearing it resets the empty-poll tracking to its initial
     * state, with _hadMessage true and _needQuery false.
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        if (_closed || _session._closed) {
            throw new javax.jms.IllegalStateException("Consumer is closed");
        }

        if (_session != null) {
            _session._setListener(this, listener);
            
            if(listener == null) {
                _hadMessage = true;
                _needQuery = false;
            }
        }

        // Tracing runs only when the connection has a nonzero trace target; listener presence is
        // logged as set or not set.
        if(_session._connection._traceTarget != 0)
            TibjmsxTrace.write(_session._connection._traceTarget, 
            "MsgConsumer SetMessageListener conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} lsnr={3}",
            new Object[] { 
            new Long(_session._connection._connid), 
            new Long(_session._sessid), 
            new Long(_consid), 
            (listener!=null) ? "{set}" : "{not set}"
             });

    }

    public Message receive() throws JMSException {

        if(_session._connection._traceTarget != 0)
            TibjmsxTrace.write(_session._connection._traceTarget, 
            "before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}",
            new Object[] { 
            "", 
            new Long(_session._connection._connid), 
            new Long(_session._sessid), 
            new Long(_consid)
             });

        // A timeout of 0 means wait forever, following the codes in the _receive comment.
        Message msg = this._receive(0,null);

        if(_session._connection._traceTarget != 0)
        {
            if(msg != null)
                TibjmsxTrace.write(_session._connection._traceTarget, 
                "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
                new Object[] { 
                "", 
                new Long(_session._connection._connid), 
                new Long(_session._sessid), 
                new Long(_consid),
                new Long(((TibjmsMessage)msg)._sequenceID),
                ((TibjmsMessage)msg)._JMSMessageID != null ? ((TibjmsMessage)msg)._JMSMessageID : "{not set}"
                 });
            else
                TibjmsxTrace.write(_session._connection._traceTarget, 
                "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received",
                new Object[] { 
                "", 
                new Long(_session._connection._connid), 
                new Long(_session._sessid), 
                new Long(_consid)
                 });
        }

        return msg;
    }

    /**
     * Negative timeouts are rejected with IllegalArgumentException before any trace; 0 is passed
     * through and so waits forever.
     */
    public Message receive(long timeValue) throws JMSException {
        if(timeValue < 0) {
            throw new java.lang.IllegalArgumentException("negative timeout");
        }

        if(_session._connection._traceTarget != 0)
            TibjmsxTrace.write(_session._connection._traceTarget, 
            "before ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##}",
            new Object[] { 
            new Long(_session._connection._connid), 
            new Long(_session._sessid), 
            new Long(_consid),
            new Long(timeValue)
             });

        // The caller's timeout is passed unchanged, so positive values bound the wait.
        Message msg = this._receive(timeValue, null);

        if(_session._connection._traceTarget != 0)
        {
            if(msg != null)
                TibjmsxTrace.write(_session._connection._traceTarget, 
                "after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
                new Object[] { 
                new Long(_session._connection._connid), 
                new Long(_session._sessid), 
                new Long(_consid),
                new Long(timeValue),
                new Long(((TibjmsMessage)msg)._sequenceID),
                ((TibjmsMessage)msg)._JMSMessageID != null ? ((TibjmsMessage)msg)._JMSMessageID : "{not set}"
                 });
            else
                TibjmsxTrace.write(_session._connection._traceTarget, 
                "after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} no msg received",
                new Object[] { 
                new Long(_session._connection._connid), 
                new Long(_session._sessid), 
                new Long(_consid),
                new Long(timeValue)
                 });
        }

        return msg;
    }

    public Message receiveNoWait() throws JMSException {

        if(_session._connection._traceTarget != 0)
            TibjmsxTrace.write(_session._connection._traceTarget, 
            "before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}",
            new Object[] { 
            "NoWait", 
            new Long(_session._connection._connid), 
            new Long(_session._sessid), 
            new Long(_consid)
             });

        // A timeout of -1 asks the session not to wait.
        Message msg = this._receive(-1L,null);

        if(_session._connection._traceTarget != 0)
        {
            if(msg != null)
                TibjmsxTrace.write(_session._connection._traceTarget, 
                "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
                new Object[] { 
                "NoWait", 
                new Long(_session._connection._connid), 
                new Long(_session._sessid), 
                new Long(_consid),
                new Long(((TibjmsMessage)msg)._sequenceID),
                ((TibjmsMessage)msg)._JMSMessageID != null ? ((TibjmsMessage)msg)._JMSMessageID : "{not set}"
                 });
            else
                TibjmsxTrace.write(_session._connection._traceTarget, 
                "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received",
                new Object[] { 
                "NoWait", 
                new Long(_session._connection._connid), 
                new Long(_session._sessid), 
                new Long(_consid)
                 });
        }

        return msg;
    }

    /**
     * Safe to call repeatedly, since _close returns early once closed, but the trace line is
     * written on every call.
     */
    public void close() throws JMSException {
        if(_session._connection._traceTarget != 0)
            TibjmsxTrace.write(_session._connection._traceTarget, 
            "Consumer Close conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##}",
            new Object[] { 
            new Long(_session._connection._connid), 
            new Long(_session._sessid), 
            new Long(_consid),
             });

        this._close();
    }

    /**
     * Like the other API getters, fails with IllegalStateException once the consumer or its
     * session is closed.
     */
    public Destination _getDest() throws JMSException {
        if (_closed || _session._closed) {
            throw new javax.jms.IllegalStateException("Consumer is closed");
        }
        return _destination;
    }

    //------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------

    @Override
    public String toString() {

        String dumpString = "";
        
        try {
            // The destination is cast to match the interface this object implements. If a name
            // getter throws, the exception is swallowed and an empty string is returned.
            if (this instanceof TopicSubscriber) {
                dumpString = this._getTypeStr() + "[topic=" + ((Topic)_destination).getTopicName();
                // A durable name takes precedence; the subscription name is shown only for shared
                // non-durable subscribers.
                if (this._durableName != null)
                    dumpString += ", durable=" + this._durableName;
                else if (this._isShared)
                    dumpString += ", name=" + this._subName;
                dumpString += ", noLocal=" + this._noLocal + "]";
            } else {
                dumpString = this._getTypeStr() + "[queue=" + ((Queue)_destination).getQueueName() + "]";
            }
        } catch (JMSException e) { }
        
        return dumpString;
    }

}
