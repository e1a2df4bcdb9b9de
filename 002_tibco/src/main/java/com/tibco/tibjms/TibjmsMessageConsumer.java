/*
 * Buffers incoming messages for one consumer in a priority queue guarded by _lock, and builds the
 * JMS consumer calls on top of it. Delivery code calls _addMessage to enqueue; it refuses messages
 * once the consumer or session is closed, drops no-local messages and records flow-control counts.
 * Messages leave through _getNextMessage, which also tracks when the queue runs dry so a query can
 * be flagged. The three public receive variants differ only in the timeout they hand to the
 * session (0, the caller's value, or -1) and in their trace text. Closing is one-way: _closed is
 * set under the lock, then acknowledgements are processed, the session drops the consumer and the
 * queue is cleared.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Implements MessageConsumer interface, and is a base
 * for the subscriber and receiver implementations.
 */
class TibjmsMessageConsumer extends TibjmsxDPQMember
	                        implements MessageConsumer, TibjmsxConst
{
	private TibjmsSession		_session			= null;
    TibjmsDestination			_destination		= null;
    String						_selector			= null;
	MessageListener				_listener			= null;
	String						_durableName		= null;
	boolean						_noLocal			= false;
	boolean						_routed				= false;
	boolean						_activated			= false;
	boolean						_noPrefetch			= false;
	long						_consid				= 0;
	private boolean				_closed				= false;

	/**
	 * Guards _msgQueue and the counters below; every read or change of the queue in this class
	 * happens inside synchronized(_lock).
	 */
	Object						_lock				= new Object();
	private TibjmsxPQueue	 _msgQueue			= new TibjmsxPQueue();
	/**
	 * Counts messages taken out by _getNextMessage since the last _clearMessages; _addMessage adds
	 * it to the queue size when computing _flowRequestCount.
	 */
	int							_consumedCount		= 0;
	int							_flowRequestCount	= 0;
	/**
	 * Starts true so the very first empty get on a new consumer sets _needQuery.
	 */
	boolean						_hadMessage			= true;
	boolean						_needQuery			= false;
	boolean						_forUndelivered		= false;

	TibjmsSession
		_getSession()
	{
		return _session;
	}

	int
		getDPQPriority()
	{
		return _msgQueue.getPriority();
	}

	boolean
		_isClosed()
	{
		// A consumer counts as closed when either it or its owning session is closed; every public
		// method checks both.
		return _closed || _session._closed;
	}

	class FlowCounter
	{
		int consumed;
		int request;
	}

	int
		_getMsgCount()
	{
		synchronized (_lock)
		{
			return _msgQueue.size();
		}
	}

	boolean
		_addMessage(TibjmsMessage msg)
	{
		synchronized (_lock)
		{
			if (_closed || _session._closed)
				return false;
			TibjmsSession msgsess = msg._session;
			TibjmsConnection myconn = null;
			TibjmsSession mysess = _session;
			if (mysess != null)
				myconn = mysess._connection;
			// Besides the closed check, a session and a connection are both required; if either is
			// missing the message is refused with false and not queued.
			if (_isClosed() || mysess == null || myconn == null)
				return false;
			// no-local subscribers drop messages published by a session of the same connection
			if (msgsess != null)
            {
                // Only topic subscribers created with noLocal filter, and only messages whose
                // sending session belongs to this consumer's connection.
                if (this instanceof TibjmsTopicSubscriber)
                {
                    if (((TibjmsTopicSubscriber)this)._noLocal)
                    {
                        if (myconn._isLocalSession(msgsess))
                            return false;
                    }
                }
            }

            // Rebinds the message to this consumer's session and to this consumer, replacing the
            // sending session that was just used for the no-local test.
            msg._session = _session;
            msg._consumer = this;

            // The queue orders by the message's JMS priority; getDPQPriority reports the queue's
            // current priority.
            _msgQueue.add(msg, msg._JMSPriority);

   			// A positive response id sets _flowRequestCount to the smaller of that id and the
   			// messages seen so far (consumed plus queued). Example: consumed 10, queued 3, id 20
   			// gives 13; id 12 gives 12. Zeroing it afterwards keeps the same message from setting
   			// the count again.
   			if (msg._responseID > 0)
 			{
				if (msg._responseID > (_consumedCount+_msgQueue.size()))
					_flowRequestCount = _consumedCount+_msgQueue.size();
				else
					_flowRequestCount = msg._responseID;
				msg._responseID = 0;
			}
			return true;
		}
	}

	// may return null, in which case 'needQuery' is set
	TibjmsMessage
		_getNextMessage()
	{
		TibjmsMessage msg;
		synchronized (_lock)
		{
           // get returns null when the queue is empty, which selects the else branch below.
           msg = (TibjmsMessage) _msgQueue.get();
		   if (msg != null)
		   {
			   _consumedCount++;
			   _needQuery = false;
			   _hadMessage = true;
		   }
		   else
		   {
			   // _needQuery is true only on the first empty get after a delivered message; a
			   // second empty get finds _hadMessage false and clears it. Example: message, null
			   // sets true; null again sets false.
			   _needQuery = _hadMessage;
			   _hadMessage = false;
		   }
		}
		return msg;
	}


    Message
        _receive(long timeout)
		throws JMSException
    {
	// Only the closed check holds the lock; the session call runs after it is released, so
	// _addMessage is not held off by a waiting receive.
	synchronized (_lock) {
		if (_isClosed())
			throw new javax.jms.IllegalStateException("Consumer is closed");
	}
	return _session._receive(this, timeout);
    }

	void
		_clearMessages()
	{
		synchronized (_lock)
		{
		   // Counters are reset together with the queue so later flow-control numbers restart from
		   // zero rather than counting discarded messages.
		   _msgQueue.clear();
			_flowRequestCount = 0;
			_consumedCount = 0;
		}
	}

	private void
        _close()
		throws JMSException
    {
		// doClose is decided under the lock, so of several concurrent close calls only the one
		// that flips _closed does the teardown, and that teardown runs without holding the lock.
		boolean doClose = false;
		synchronized (_lock)
		{
			if (_closed || _session._closed)
				return;
			_closed = true;
			doClose = true;
		}
		if (doClose)
		{
			// Pending dups-ok acknowledgements are processed before the session forgets this
			// consumer; buffered messages are discarded only after that.
			_session._processDupsOkAcks();
			_session._closeConsumer(this);
   			_clearMessages();
	   		_listener = null;
	   	}
    }

	TibjmsMessageConsumer(TibjmsSession	sessn,
	  				  TibjmsDestination	dest,
					  String selector,
					  String durableName,
					  boolean noLocal)
	{
		_session = sessn;
		_destination = dest;
		_selector = selector;
		_durableName = durableName;
		_noLocal = noLocal;
	}

	/**
	 * Obtains consumer's message selector expression.
	 *
	 * @return  The string that can contain a valid message selector expression.
	 *         A null value indicates absence of an expression.
	 *
	 * @exception JMSException   if the consumer is closed
	 */
    public String
        getMessageSelector()
		throws JMSException
    {
        if (_closed || _session._closed)
			throw new javax.jms.IllegalStateException("Consumer is closed");
        return _selector;
    }

	/**
	 * Gets the consumer's message listener.
	 *
	 * @return  The message listener.
	 *
	 * @exception JMSException   if the consumer is closed
	 */
    public MessageListener
        getMessageListener()
		throws JMSException
    {
        if (_closed || _session._closed)
			throw new javax.jms.IllegalStateException("Consumer is closed");
        return _listener;
    }

	/**
	 * Sets the consumer's message listener.
	 *
	 * @param listener  The message listener.
	 *
	 * @exception JMSException   if the consumer is closed
	 */

    public void
        setMessageListener(MessageListener listener)
		throws JMSException
    {
        if (_closed || _session._closed)
			throw new javax.jms.IllegalStateException("Consumer is closed");
		if (_session != null) {
			_session._setListener(this, listener);
			if (listener == null) {
				// After the listener is removed, the flags go back to their initial values so the
				// next empty synchronous get sets _needQuery again.
				_hadMessage = true;
				_needQuery = false;
			}
		}
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"setMessageListener cons=" + Long.toString(_consid) +
					" lsnr=" + ((listener != null) ? "non-null" : "null") +
					" sess=" + Long.toString(_session._sessid));
		}
    }

	/**
	 * Receives the next message produced for this message consumer.
	 */
    public Message
        receive()
	throws JMSException
    {
	if (_session._connection._traceTarget != 0) {
	    TibjmsxTrace.write(_session._connection._traceTarget,
		    	       "before receive cons=" + Long.toString(_consid) +
		    	       " sess=" + Long.toString(_session._sessid));
	}
	// A timeout of 0 is passed to the session for the untimed receive; receiveNoWait uses -1,
	// which the timed variant cannot pass because it rejects negatives.
	Message msg = _receive(0L);
	if (_session._connection._traceTarget != 0) {
	    if (msg != null) {
		TibjmsxTrace.write(_session._connection._traceTarget,
			  	       "after receive cons=" + Long.toString(_consid) +
			  	       " sess=" + Long.toString(_session._sessid) +
			  	       " seqid=" + Long.toString(((TibjmsMessage)msg)._sequenceID) +
			  	       " msgid=" + (((TibjmsMessage)msg)._JMSMessageID != null ?
				     ((TibjmsMessage)msg)._JMSMessageID : "null"));
	    } else {
		TibjmsxTrace.write(_session._connection._traceTarget,
			  	       "after receive cons=" + Long.toString(_consid) +
			  	       " sess=" + Long.toString(_session._sessid) +
			  	       " msg=null");
	    }
	}
	return msg;
    }

	/**
	 * Receives the next message that arrives within the specified
	 * timeout interval.
	 *
	 */
    public Message
        receive(long timeout)
	throws JMSException
    {
	// Negative values are refused here since -1 is the value receiveNoWait sends to _receive.
	if (timeout < 0) throw new IllegalArgumentException("negative timeout");
	if (_session._connection._traceTarget != 0) {
	    TibjmsxTrace.write(_session._connection._traceTarget,
		    	       "before receive cons=" + Long.toString(_consid) +
		    	       " timeout=" + Long.toString(timeout) +
		    	       " sess=" + Long.toString(_session._sessid));
	}
	Message msg;
	msg = _receive(timeout);
	if (_session._connection._traceTarget != 0) {
	    if (msg != null) {
		TibjmsxTrace.write(_session._connection._traceTarget,
			  	       "after receive cons=" + Long.toString(_consid) +
			  	       " sess=" + Long.toString(_session._sessid) +
			  	       " seqid=" + Long.toString(((TibjmsMessage)msg)._sequenceID) +
			  	       " msgid=" + (((TibjmsMessage)msg)._JMSMessageID != null ?
				     ((TibjmsMessage)msg)._JMSMessageID : "null"));
	    } else {
		TibjmsxTrace.write(_session._connection._traceTarget,
			  	       "after receive cons=" + Long.toString(_consid) +
			  	       " sess=" + Long.toString(_session._sessid) +
			  	       " msg=null");
	    }
	}
	return msg;
    }

	/**
	 * Receives the next message if one is immediately available.
	 *
	 */
    public Message
        receiveNoWait()
	throws JMSException
    {
	if (_session._connection._traceTarget != 0) {
	    TibjmsxTrace.write(_session._connection._traceTarget,
		    	       "before receiveNoWait cons=" + Long.toString(_consid) +
	    	       " sess=" + Long.toString(_session._sessid));
	}
	Message msg;
	// -1 distinguishes the no-wait path from both the untimed (0) and timed receives.
	msg = _receive(-1L);
	if (_session._connection._traceTarget != 0) {
	    if (msg != null) {
		TibjmsxTrace.write(_session._connection._traceTarget,
			  	       "after receiveNoWait cons=" + Long.toString(_consid) +
			  	       " sess=" + Long.toString(_session._sessid) +
			  	       " seqid=" + Long.toString(((TibjmsMessage)msg)._sequenceID) +
			  	       " msgid=" + (((TibjmsMessage)msg)._JMSMessageID != null ?
				     ((TibjmsMessage)msg)._JMSMessageID : "null"));
	    } else {
		TibjmsxTrace.write(_session._connection._traceTarget,
			  	       "after receiveNoWait cons=" + Long.toString(_consid) +
			  	       " sess=" + Long.toString(_session._sessid) +
			  	       " msg=null");
	    }
	}
	return msg;
    }

	/**
     * Closes the message consumer.
	 *
	 * @exception JMSException if the JMS provider fails to close the consumer
     */
	public void
        close()
		throws JMSException
	{
	if (_session._connection._traceTarget != 0) {
	    TibjmsxTrace.write(_session._connection._traceTarget,
		    	       "close cons=" + Long.toString(_consid) +
	    	       " sess=" + Long.toString(_session._sessid));
	}
		_close();
	}

    public Destination _getDest()
			throws JMSException
    {
        // Same closed rule as the other getters: a closed consumer or session raises
        // IllegalStateException instead of returning the destination.
        if (_closed || _session._closed)
			throw new javax.jms.IllegalStateException("Consumer is closed");
        return _destination;
    }

    public String
        toString()
    {
		String s = "";
		try
		{
			// Topic subscribers show topic, optional durable name and noLocal; every other
			// consumer is printed as a queue receiver. If a name getter throws, the exception is
			// swallowed and an empty string is returned.
			if (this instanceof TopicSubscriber)
			{
				s = "TopicSubscriber[topic=" + ((Topic)_destination).getTopicName();
				if (_durableName != null)
					s += ", durable=" + _durableName;
				s += ", noLocal=" + _noLocal + "]";
			}
			else
			{
				s = "QueueReceiver[queue=" + ((Queue)_destination).getQueueName() + "]";
			}
		} catch (JMSException e){}
		return s;
	}
}
