/*
 * Implements a message session on top of a connection link. Destinations, producers, consumers and
 * browsers are created by building a control message, sending it with `sendRequestMsg` under
 * `_sessionLock`, and treating any reply whose type is not 10 as an error. Each message handed to
 * the application is recorded as a `TibjmsxMsgId` in `_deliveredList` or `_deliveredMap`.
 * Acknowledge, commit, rollback and recover later write those records onto the reusable `_ackwire`
 * stream. Arriving messages enter through `_postMessage` into the consumer's own queue. From there
 * they are pulled either by a thread blocked in `_receive`, which waits on `_dispatchLock`, or by
 * a `Dispatcher` thread that walks `_asyncQueue` and calls listeners. When locks nest here,
 * `_localLock` is taken inside `_dispatchLock` or `_sessionLock`, and `_deliveredLock` inside
 * those.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.jms.BytesMessage;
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
import javax.transaction.xa.Xid;

class TibjmsxSessionImp implements TibjmsSession, TibjmsxConst
{
    //
    // Internal implementation class for the tibjms sessions.
    //
    TibjmsConnection					_connection			= null;
    /**
     * Fixed at construction. It decides whether acknowledgements go through `_confirmTransacted`
     * (commit) or `_confirmNonTransacted`, and whether `_commitCB` exists.
     */
    boolean								_transacted			= false;
    boolean								_tx_started			= false;

    /**
     * Besides the standard JMS constants, this code also tests the values 22, 23 and 24 and treats
     * them specially. `getAcknowledgeMode` reports 0 instead of this value while the session is
     * transacted.
     */
    int									_ackMode			= AUTO_ACKNOWLEDGE;
    /**
     * When true on a non-transacted session, `_addDelivered` keys delivered records by `cmid` in
     * `_deliveredMap` instead of appending them to `_deliveredList`. It also stops
     * `_confirmNonTransacted` from piggybacking the flow-control count.
     */
    boolean								_explicit			= false;

    /**
     * Forms the middle part of temporary destination names, as in `"$TMP$." + _uniqueid + "." +
     * sequence`.
     */
    String								_uniqueid			= null;
    String								_msgid				= null;
    long								_sessid				= 0;
    /**
     * Together with `_xarollback`, turns on the redelivery check in `_postMessage`. It also makes
     * auto and client acknowledgements wait for a server reply.
     */
    boolean								_ftmode				= false;
    /**
     * `_postMessage` checks messages whose sequence ID is at or below this value against the
     * delivered records for redelivery. It is copied from `_deliveredMax` after a fault-tolerant
     * switch or an XA rollback.
     */
    long								_maxSequence		= 0;
    /**
     * Highest sequence ID handed out so far by `_getSyncMessage` or `_nextAsyncMessage`. It only
     * grows.
     */
    long								_deliveredMax		= 0;

    /**
     * Set once, under `_sessionLock`, in `_close`. Most public methods test it first and throw
     * `IllegalStateException`.
     */
    boolean								_closed				= false;
    /**
     * Set from `_close(isDisconnect, ...)`. A blocked receive then throws the connection's
     * terminated text instead of returning null.
     */
    boolean								_disconnected		= false;

    /**
     * Starts true. `_stop` clears it and `_start` sets it again. While false, neither the sync nor
     * the async retrieval loop takes messages from the consumer queues.
     */
    boolean								_started			= true;
    /**
     * True while a recover request is outstanding. During that time `_postMessage` drops arriving
     * messages and `_dispatchAsyncMessage` dispatches nothing.
     */
    boolean								_recover			= false;

    MessageListener						_listener			= null;

    /**
     * All open consumers of this session, guarded by `_localLock`. It is emptied by `_close` when
     * the close is not a disconnect.
     */
    Vector								_consumers			= new Vector();
    /**
     * Priority queue of consumers that have a listener (or of all consumers when a session
     * listener is set). It is null when no listener is active. A non-empty queue with no
     * connection consumer session makes `_processAsyncQueueChange` start a `Dispatcher`.
     */
    TibjmsxDPQueue						_asyncQueue			= null;

    /**
     * Guards `_deliveredList`, `_deliveredMap` and `_redeliveredMap`.
     */
    private Object						_deliveredLock		= new Object();
    /**
     * Delivered but unconfirmed records in delivery order. Used unless the session is explicit and
     * non-transacted. Acknowledgements remove records from its head.
     */
    private LinkedList					_deliveredList		= null;
    /**
     * Delivered records keyed by `Integer(cmid)`, used in explicit non-transacted mode so that a
     * single message can be confirmed on its own.
     */
    private HashMap						_deliveredMap		= null;
    /**
     * Index from sequence ID to one `TibjmsxMsgId`, or to an `ArrayList` of them, built only after
     * a failover or XA rollback when there are at least 10 delivered records.
     */
    private HashMap						_redeliveredMap		= null;

    /**
     * The thread currently running listener callbacks. Its identity is compared with
     * `Thread.currentThread()` to detect calls made from inside a callback.
     */
    Dispatcher							_dispatcher			= null;
    /**
     * Holds the consumer while `_getSyncMessage` waits, this session while `_getAsyncMessage`
     * waits, and null otherwise. `_postMessage` uses it to decide whether to notify
     * `_dispatchLock`.
     */
    Object								_dispatchOwner		= null;
    private Object						_dispatchLock		= new Object();

    /**
     * Serialises server requests and the `_closed` transition, so a request cannot start after
     * `_close` has marked the session closed.
     */
    Object								_sessionLock		= new Object();
    /**
     * Guards `_consumers`, `_asyncQueue` and consumer message queues during dispatch changes.
     */
    private Object						_localLock			= new Object();

    TibjmsxLongKey						_longKey			= new TibjmsxLongKey();
    /**
     * Callback attached to commit requests; it clears or drops delivered state depending on the
     * reply.
     */
    CommitCB							_commitCB			= null;

    /**
     * Guards the dups-ok batch in `_ackwire` and `_ackCount` between `_confirmNonTransacted` and
     * `_processDupsOkAcks`.
     */
    Object								_ackwireLock		= new Object();
    /**
     * Reused stream for ack, commit and rollback control messages. It is replaced by a 256-byte
     * stream whenever its buffer has grown past 1024 bytes.
     */
    TibjmsxStream						_ackwire			= null;
    /**
     * Number of sequence pairs written into the open dups-ok batch but not yet sent.
     */
    int									_ackCount			= 0;
    int									_ackwireStart		= 0;
    /**
     * Offset of the reserved length prefix in `_ackwire`, back-patched once all sequence pairs
     * have been written.
     */
    int									_ackwireSeqLenPos	= 0;
    /**
     * Offset where the sequence pairs start; the back-patched length is the current position minus
     * this value.
     */
    int									_ackwireSeqLenStart	= 0;

    /**
     * When set, confirmations here also remove the same records from that session's delivered
     * state through `_removeConfirmed`. Several paths then skip clearing queued messages, starting
     * a dispatcher, or retrying a listener.
     */
    TibjmsxSessionImp					_connectionConsumerSession	= null;
    /**
     * The consumer whose listener is running right now, or null. `_closeConsumer`, `_stop` and
     * `_close` wait on `_dispatchLock` until it is cleared.
     */
    Object								_inConsumerSubmit			= null;
    /**
     * Set by the XA rollback handlers; together with `_ftmode` it enables the redelivery check in
     * `_postMessage`.
     */
    boolean								_xarollback					= false;
    boolean								_xa							= false;
    /**
     * Set on a fault-tolerant switch while an XA transaction is active. After that, `_publish`
     * refuses to send.
     */
    boolean								_xafailedover				= false;
    Object								_ccRollbackLock				= new Object();

    /**
     * The XA branch in progress. A non-null value keeps `_publish` from waiting and marks sent
     * messages as part of XA.
     */
    Xid									_currentXID					= null;
    /**
     * Makes `_onFTSwitch` run its work only once per session.
     */
    boolean								_alreadyProcessedForFT		= false;
    //
    // constructor
    //
    TibjmsxSessionImp(TibjmsConnection conn, long sessid, int ackMode, boolean explicit, boolean transacted, boolean xa)
    {
	    _connection = conn;
	    _sessid = sessid;

	    _ackMode = ackMode;
	    _explicit = explicit;
	    _transacted = transacted;

	    _xa = xa;

	    // Only transacted sessions need a commit callback; for other sessions `_commitCB` stays
	    // null.
	    if (_transacted)
	    {
	        _commitCB = new CommitCB();
	    }
    } 

    //
    // QueueSession interface
    //  createBrowser

    //  Browser handling:  Browser is created locally; link request is sent 
    //	to test destination.  Link error indicates bad destination.
    //
    public QueueBrowser createBrowser(Queue queue)
    throws JMSException
    {
	// A null queue or one of a foreign class is rejected before any request is built, so
	// `_createBrowser` can cast safely.
	if (queue == null || !(queue instanceof TibjmsQueue))
	    throw new InvalidDestinationException("Invalid queue");

	return(_createBrowser((TibjmsQueue)queue, null));
    } 

    //
    //  createBrowser

    //  Browser handling:  Browser is created locally; link request is sent 
    //	to test destination.  Link error indicates bad destination.
    //
    public QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException
    {
	if (queue == null || !(queue instanceof TibjmsQueue))
	    throw new InvalidDestinationException("Invalid queue");

	return(_createBrowser((TibjmsQueue)queue, messageSelector));
    } 

    //
    // Common consumer creation routine
    //
    public MessageConsumer createConsumer(Destination destination)
    throws JMSException
    {
	//
	// Check for topic session / queue session used with wrong method
	//
	_checkAndThrowIllegalStateException(destination);
	
	// A plain consumer has no durable name and `noLocal` is false. `"Consumer"` is only used as
	// the label in the trace line.
	return(_createConsumer(destination, null, null, false, "Consumer"));
    }

    public MessageConsumer createConsumer(Destination destination,
	String messageSelector)
    throws JMSException
    {
	//
	// Check for topic session / queue session used with wrong method
	//
	_checkAndThrowIllegalStateException(destination);

	return(_createConsumer(destination, null, messageSelector, false, "Consumer"));
    }

    public MessageConsumer createConsumer(Destination destination,
	String messageSelector, boolean noLocal)
    throws JMSException
    {
	//
	// Check for topic session / queue session used with wrong method
	//
	_checkAndThrowIllegalStateException(destination);

	return(_createConsumer(destination, null, messageSelector, noLocal, "Consumer"));
    }

    //
    //  createQueue
    //
    //  Queue creation is a local only function
    //
    public Queue createQueue(String queueName)
    throws JMSException
    {
	//
	// chk for topic session creating queues
	//
	if (this instanceof TopicSession)
	    throw new javax.jms.IllegalStateException("topic session");

	// A null name gives the unchecked `IllegalArgumentException` rather than a `JMSException`. The
	// checks run in the order: session type, null name, closed state.
	if (queueName == null)
	    throw new IllegalArgumentException("null parameter");

	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

        // No server request is made and the name is not validated here. Any error for a bad name
        // would only appear once a producer or consumer is created for it.
        Queue queue = new TibjmsQueue(queueName);

        if (_connection._traceTarget != 0)
        {
	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}",
	        new Object[] { _getTypeStr(), "Queue", new Long(_connection._connid), 
		    new Long(_sessid), queueName });
	}
	return(queue);
    } 

    //
    //  createProducer
    //
    public MessageProducer createProducer(Destination destination)
    throws JMSException
    {
	// A null destination is allowed and leads to a producer without a fixed destination (`dtype` 0
	// in `_createProducer` for a plain session).
	if (destination != null && !(destination instanceof TibjmsTopic)
		&& !(destination instanceof TibjmsQueue))
	    throw new InvalidDestinationException("Invalid or foreign"
		+ "destination");
	//
	// Check for topic session / queue session used with wrong method
	//
	_checkAndThrowIllegalStateException(destination);

	return(_createProducer((TibjmsDestination)destination));
    }

    //
    // common session calls
    //  getAcknowledgeMode

    //  Session is checked and acknowledge mode returned
    //
    public int getAcknowledgeMode()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	// A transacted session reports 0 regardless of the mode it was created with. The stored
	// `_ackMode` is kept and still drives `_confirmNonAuto` and `_submit`.
	if (_transacted)
	{
	    return 0;
	}
	else
	{
	     return(_ackMode);
	}
    } 

    //  unsubscribe

    //  Durable subscription is removed at the server 
    //
    public void unsubscribe(String name)
    throws JMSException
    {
	// Only topic-capable sessions may remove durable subscriptions. A null name fails before any
	// trace or request.
	if (this instanceof QueueSession)
	    throw new javax.jms.IllegalStateException("queue session");

	if (name == null)
	    throw new InvalidDestinationException("null name");
	
	if (_connection._traceTarget != 0)
	{
	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session Unsubscribe conn={1,number,###0.##} sess={2,number,###0.##} durname={3}",
		    new Object[] { _getTypeStr(), new Long(_connection._connid), 
			new Long(_sessid), name });
	}

	_unsubscribe(name);
    } 

    //
    // create messages
    //

    public BytesMessage createBytesMessage()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	// Every message factory only checks the closed flag. The message records this session as its
	// owner, which later `_confirm` calls rely on.
	return(new TibjmsBytesMessage(this));
    }

    public MapMessage createMapMessage()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(new TibjmsMapMessage(this));
    } 

    public Message createMessage()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(new TibjmsMessage(this));
    } 

    public ObjectMessage createObjectMessage()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(new TibjmsObjectMessage(this));
    } 

    public ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(new TibjmsObjectMessage(this, object));
    } 

    public StreamMessage createStreamMessage()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(new TibjmsStreamMessage(this));
    } 

    public TextMessage createTextMessage()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(new TibjmsTextMessage(this));
    } 

    public TextMessage createTextMessage(String text)
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(new TibjmsTextMessage(this, text));
    }

    //
    // get attributes
    //
    public boolean getTransacted()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(_transacted);
    }

    boolean getXa()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(_xa);
    }
    //
    // commit/rollback
    //

    //  commit

    //  message is sent as request; any error indicates commit failure
    //
    public void commit()
    throws JMSException
    {
	// The check comes before the trace, so a non-transacted session never logs a commit. The work
	// ends in `_confirmTransacted` through `_commit` and `_confirm(null)`.
	if (!_transacted)
	    throw new javax.jms.IllegalStateException("Session not transacted");

	if (_connection._traceTarget != 0)
	{
	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session Commit conn={1,number,###0.##} sess={2,number,###0.##}",
		new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
	}

	_commit();
    }

    //  rollback

    //  message is sent as request; any error indicates rollback failure
    //
    public void rollback()
    throws JMSException
    {
	if (!_transacted)
	    throw new javax.jms.IllegalStateException("Session not transacted");

	if (_connection._traceTarget != 0)
	{
	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session Rollback conn={1,number,###0.##} sess={2,number,###0.##}",
		new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
	}

	// Sends the rollback request built in `_rollback`. The server reply is handled by a
	// `RecoverCB`, which clears local delivered and queued state on success.
	_rollback();
    }

    //
    // close/recover/start/stop
    //

    //  close 
    //  closes the session 
    public void close()
    throws JMSException
    {
        if (_connection._traceTarget != 0)
        {
            TibjmsxTrace.write(_connection._traceTarget,
            "{0}Session Close conn={1,number,###0.##} sess={2,number,###0.##}",
            new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
        }

	// `false, false` means a user close: not a disconnect and not driven by the connection. Local
	// cleanup and the server close request both happen.
	_close(false, false);
    }

    //
    // recover routine
    //
    public void recover()
    throws JMSException
    {
	if (_transacted)
	    throw new javax.jms.IllegalStateException("Illegal to call recover on transacted session");

	if (_connection._traceTarget != 0)
	{
	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session Recover conn={1,number,###0.##} sess={2,number,###0.##}",
		new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
	}

	// Does nothing for ack mode 22, and ignores a call while another recover is still outstanding.
	_recover();
    }

    //
    // routines for asynchronous message dispatching
    //
    public MessageListener getMessageListener()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(_listener);
    } 

    public void setMessageListener(MessageListener listener)
    throws JMSException
    {
	if (_connection._traceTarget != 0)
	{
	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session SetMessageListener conn={1,number,###0.##} sess={2,number,###0.##} lsnr={3}",
		new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid),
		    listener != null ? "{set}" : "{not set}" });
	}

	// `_setSessionListener` takes `_dispatchLock` before changing the listener, so the change
	// cannot overlap a dispatch already in progress.
	_setSessionListener(listener);
    } 

    public void run()
    {
	// Used when the session is driven from outside, as in an application server. It drains the
	// queued messages to the session listener without blocking.
	_run();
    } 

    //
    // the session is always returned as itself
    //
    public Session getSession()
    throws JMSException
    {
	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

	return(this);
    }

    //  Topic creation is a local only function
    public Topic createTopic(String topicName)
    throws JMSException
    {
	//
	// chk for queue session creating topics
	//
	if (this instanceof QueueSession)
	    throw new javax.jms.IllegalStateException("queue session");

	if (topicName == null)
	    throw new IllegalArgumentException("null parameter");

	if (_closed)
	    throw new javax.jms.IllegalStateException("Session is closed");

        Topic topic = new TibjmsTopic(topicName);
        if (_connection._traceTarget != 0)
        {
	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}",
		new Object[] { _getTypeStr(), "Topic", new Long(_connection._connid), 
		    new Long(_sessid), topicName });
	}
	return(topic);
    } 

    //
    //  createTemporaryTopic 
    //
    public TemporaryTopic createTemporaryTopic()
        throws JMSException
    {
	//
	// check to make sure not queue session
	//
	if (this instanceof QueueSession)
	    throw new javax.jms.IllegalStateException("queue session");

	// `dtype` 2 selects a temporary topic in `_createTempDest`; 1 selects a temporary queue.
	return ((TemporaryTopic)_createTempDest(2));
    } 

    //
    //  createTemporaryQueue
    //
    public TemporaryQueue createTemporaryQueue()
    throws JMSException
    {
	//
	// check to make sure not topic session
	//
	if (this instanceof TopicSession)
	    throw new javax.jms.IllegalStateException("topic session");

	return ((TemporaryQueue)_createTempDest(1));
    } 

    //
    // Create a durable subscriber
    //
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
    {
	if (this instanceof QueueSession)
	    throw new javax.jms.IllegalStateException("queue session");

	if (topic == null || !(topic instanceof TibjmsTopic))
	    throw new InvalidDestinationException("Invalid topic");

	// The returned consumer is cast to `TopicSubscriber`. `_addConsumerLocally` builds a
	// `TibjmsTopicSubscriber` for any `Topic` destination, so the cast holds here.
	return((TopicSubscriber)_createConsumer((Destination)topic, name, null, 
	    false, "Durable"));
    } 

    //
    //  createDurableSubscriber protocol -- includes msgSel and noLocal 
    //
    public TopicSubscriber createDurableSubscriber(Topic topic, String name,
	String messageSelector, boolean noLocal)
    throws JMSException
    {
	if (this instanceof QueueSession)
	    throw new javax.jms.IllegalStateException("queue session");

	// This overload rejects a missing durable name before checking the topic.
	if (name == null || name.length() == 0)
	    throw new IllegalArgumentException("Durable name must be specified");

	if (topic == null || !(topic instanceof TibjmsTopic))
	    throw new InvalidDestinationException("Invalid topic");

	return((TopicSubscriber)_createConsumer((Destination)topic, name, 
	    messageSelector, noLocal, "Durable"));
    }

    //
    //  _run
    //
    //  dispatches pending messages to the session listener
    //
    void _run()
    {
	try
	{
        	// Without a session listener there is nothing to deliver to, so the call only prints
        	// an error and returns.
        	if (_listener == null)
		{
	            Tibjmsx.print("***Error*** Session's run method is called when"
		        + " no session listener is set");
		    return;
		}

		// `owns` is true, so `_getAsyncMessage` returns null instead of waiting once the queue is
		// empty. Each call delivers one message, and the loop ends when nothing is left. Any
		// exception is printed and swallowed.
		while (_dispatchAsyncMessage(null, true))
		{
		}
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    } 

    //
    // Callback for the consumer creation request
    //
    class ConsumerCB implements TibjmsxResponseCallback
    {
	/**
	 * Filled in by `_createConsumer` before the request is sent. The link calls `onResponse` with
	 * the reply, and the consumer is built there while `_createConsumer` still holds
	 * `_sessionLock`.
	 */
	TibjmsxSessionImp	session			= null;
	Destination		dest			= null;
	String			durableName		= null;
	String			messageSelector		= null;
	boolean			noLocal			= false;
	Object			object			= null;
	long			long_val		= 0;

	ConsumerCB(TibjmsxSessionImp session, Destination dest, String durableName,
		String messageSelector, boolean noLocal)
	{
	    this.session = session;
	    this.dest = dest;
	    this.durableName = durableName;
	    this.messageSelector = messageSelector;
	    this.noLocal = noLocal;
	}

	public void onResponse(TibjmsMessage responseMessage)
	{
	    // Error or missing replies leave `object` null. `_createConsumer` then throws from the
	    // reply, or reports "Failed to create consumer".
	    if (responseMessage == null || responseMessage._type != 10)
		return;

	    try
	    {
		boolean routed = false;
		long consid = responseMessage.getLongProperty("consid");
		boolean noPrefetch = responseMessage.getBooleanProperty("nopre");
		boolean newNoPrefetch = responseMessage.getObjectProperty("newnopre") != null;

		try
		{
		    // The routed flag is optional in the reply. A lookup failure is swallowed and leaves
		    // `routed` false.
		    routed = responseMessage.getBooleanProperty("isrouted");
		}
		catch (JMSException ex)
		{
		}

		// The consumer is registered in this session and then in the connection before
		// `_createConsumer` returns. A message arriving right after the reply therefore finds its
		// consumer.
		TibjmsMessageConsumer consumer = _addConsumerLocally(consid, session,
		    dest, durableName, messageSelector, noLocal);

		consumer._routed = routed;
		consumer._newNoPrefetch = newNoPrefetch;
		consumer._noPrefetch = noPrefetch;

		_connection._addConsumer(consumer);

		// Handing the consumer and its ID back through fields is how `_createConsumer` gets its
		// result. If a property read throws, these stay at null and 0.
		object = consumer;
		long_val = consid;
	    }
	    catch (JMSException ex)
	    {
	    }
	}
    }

    /**
     * Variant of `_addConsumerLocally` for callers that do not already hold `_sessionLock`.
     */
    TibjmsMessageConsumer _addConsumer(long consid, TibjmsxSessionImp session,
	Destination dest, String durableName, String messageSelector, boolean noLocal)
    {
	TibjmsMessageConsumer consumer = null;

	synchronized (_sessionLock)
	{
	    consumer = _addConsumerLocally(consid, session, dest, durableName,
		messageSelector, noLocal);
	}

	return(consumer);
    }

    //
    // returns the only consumer of a server session client
    //
    TibjmsMessageConsumer _getTempConsumer()
    {
	// A server-session client is expected to own at most one consumer. Zero gives null, and more
	// than one is treated as an internal error.
	synchronized (_localLock)
	{
	    if (_consumers.size() > 1)
		throw new InternalError("More than one consumer for ServerSession client");

	    if (_consumers.size() == 0)
		return(null);

	    return((TibjmsMessageConsumer)_consumers.elementAt(0));
	}
    }

    Xid _getCurrentTransactionId()
    {
	return(_currentXID);
    }

    void _setCurrentTransactionId(Xid xid)
    {
	_currentXID = xid;
    }

    private TibjmsMessageConsumer _addConsumerLocally(long consid, TibjmsxSessionImp session,
	Destination dest, String durableName, String messageSelector, boolean noLocal)
    {
	TibjmsMessageConsumer consumer = null;

	// Any `Topic` destination gives a subscriber with `noLocal` and a durable name. Anything else
	// is cast to `TibjmsQueue` and gets a receiver, which ignores both of those arguments.
	if (dest instanceof Topic)
	    consumer = new TibjmsTopicSubscriber(session, (TibjmsTopic)dest,
		messageSelector, durableName, noLocal);
	else
	    consumer = new TibjmsQueueReceiver(session, (TibjmsQueue)dest, messageSelector);

	consumer._consid = consid;

	// Consumers on `$sys.undelivered` are flagged. The retrieval loops then hand their messages
	// out even when they are expired.
	if (dest != null && dest instanceof TibjmsQueue
	&& ((TibjmsQueue)dest)._address != null
	&& ((TibjmsQueue)dest)._address.equals("$sys.undelivered"))
	{
	    consumer._forUndelivered = true;
	}

	synchronized (_localLock)
	{
	    _consumers.addElement(consumer);

	    // If a session listener is already active, the new consumer joins the async queue at once.
	    // `_processAsyncQueueChange` may then start the dispatcher.
	    if (_asyncQueue != null && _listener != null)
	    {
		_asyncQueue.add(consumer);
		_processAsyncQueueChange();
	    }
	}

	// Each consumer on a temporary destination holds one reference. `_closeConsumer` and `_close`
	// release it.
	if (dest != null && dest instanceof TibjmsTemporaryDestination)
	    ((TibjmsTemporaryDestination)dest)._addRefCount();

	return(consumer);
    }

    TibjmsMessageConsumer _createConsumer(Destination destination, String durableName,
	String messageSelector, boolean noLocal, String typeName)
    throws JMSException
    {
	return(_createConsumer(destination, durableName, messageSelector, noLocal, false, typeName));
    }

    //
    //  _createConsumer
    //
    //  message sent as a request and link error indicates bad destination
    //
    TibjmsMessageConsumer _createConsumer(Destination destination, String durableName,
	String messageSelector, boolean noLocal, boolean connConsumer, String typeName)
    throws JMSException
    {
	// Local copy of the connection, so the protocol-version check below does not read the field
	// twice.
	TibjmsConnection conn = _connection;

	if (destination == null)
	    throw new InvalidDestinationException("Destination is null");

	if (!(destination instanceof TibjmsDestination))
	    throw new InvalidDestinationException("Can not send into foreign destinations");

	TibjmsDestination dest = (TibjmsDestination)destination;

	// A request with a fresh response ID, so the caller blocks until the reply or
	// `_requestTimeout`. Type 21 and the trailing 9 are passed through as they stand.
	TibjmsMessage requestMessage = 
	    new TibjmsMessage(21, Tibjmsx.getResponseID(), 9);

	requestMessage.setStringProperty("dest", dest.getAddress());
	// `dtype` 1 marks a queue and 2 a topic, the same codes `_createTempDest` uses.
	requestMessage.setByteProperty("dtype", dest instanceof TibjmsQueue ? (byte)1 : (byte)2);
	requestMessage.setLongProperty("sessid", _sessid);

	// On protocol versions above 2, the server is told whether the consumer has no session
	// listener yet (`delay` true).
	if (conn != null && conn._protocolVersion > 2)
	    requestMessage.setBooleanProperty("delay", _listener == null);

	if (durableName != null)
	    requestMessage.setStringProperty("dname", durableName);

	if (noLocal)
	    requestMessage.setBooleanProperty("nolocal", noLocal);

	if (connConsumer)
	    requestMessage.setBooleanProperty("cc", connConsumer);

	// The selector is compiled locally before the request. A malformed selector throws here, and
	// nothing reaches the server.
	_processSelector(requestMessage, messageSelector);

	TibjmsMessageConsumer consumer = null;

	synchronized (_sessionLock)
	{
	    // Session state and the temporary destination are checked under `_sessionLock`, so
	    // `_close` cannot slip in between the check and the send.
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    if (dest instanceof TibjmsTemporaryDestination)
	    {
		if (((TibjmsTemporaryDestination)dest)._isClosed())
		    throw new javax.jms.IllegalStateException("Deleted temporary destination");

		// With the connection's newer temporary destination handling, only temporary destinations
		// registered through `_addTempDest` are accepted.
		if (_connection._newTempDests && !_connection._isValidTempDest(dest))
		    throw new InvalidDestinationException("Not a valid temporary destination");
	    }

	    ConsumerCB cb = new ConsumerCB(this, dest, durableName, messageSelector, noLocal);

	    // The callback runs when the reply arrives and builds the consumer. `cb.object` is read
	    // only after the reply type has been checked.
	    TibjmsMessage responseMessage = _connection._link.sendRequestMsg(requestMessage,
		_connection._requestTimeout, cb);

	    if (responseMessage == null || responseMessage._type != 10)
		throw Tibjmsx.buildException(responseMessage);

	    consumer = (TibjmsMessageConsumer)cb.object;
	    if (consumer == null)
		throw new JMSException("Failed to create consumer");
	}

	// Tracing happens after `_sessionLock` is released. Durable subscriptions use their own line,
	// which includes the durable name.
	if (_connection._traceTarget != 0)
	{
	    String dstr;
	    if (dest instanceof TibjmsQueue)
		dstr = "Queue";
	    else
		dstr = "Topic";

	    if (durableName == null)
	    {
		TibjmsxTrace.write(_connection._traceTarget,
		    "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} msgsel=[{7}] nolocal={8}",
		    new Object[] { _getTypeStr(), typeName, new Long(_connection._connid),
			new Long(_sessid), new Long(consumer._consid), dest.toString(), dstr,
			messageSelector != null ? messageSelector : "{not set}",
			noLocal ? "true" : "false" });
	    }
	    else
	    {
		TibjmsxTrace.write(_connection._traceTarget,
		    "{0}Session Create DurableSubscriber conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} dest={4} type={5} durname={6} msgsel=[{7}] nolocal={8}",
		    new Object[] { _getTypeStr(), new Long(_connection._connid),
			new Long(_sessid), new Long(consumer._consid), dest.toString(), dstr,
			durableName, messageSelector != null ? messageSelector : "{not set}",
			noLocal ? "true" : "false" });
	    }
	}

	return(consumer);
    }

    //
    // asks the server to start delivering to the consumer
    //
    void _startConsumerReceive(TibjmsMessageConsumer consumer)
    throws JMSException
    {
	TibjmsConnection conn = _connection;

	// Unlocked early exit, repeated under the lock below. Servers speaking protocol versions below
	// 3 get no start request.
	if (consumer._receiving || (conn != null && conn._protocolVersion < 3))
	    return;

	synchronized (_sessionLock)
	{
	    // The consumer is marked activated before the closed checks, so the flag is set even when
	    // the call then throws.
	    consumer._activated = true;

	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    if (consumer._isClosed())
		throw new javax.jms.IllegalStateException("Consumer is closed");

	    if (consumer._receiving)
		return;

	    synchronized (consumer._lock)
	    {
		consumer._receiving = true;
		consumer._changeReceiveId(consumer._receiveId);
	    }

	    // Type 27 carries session, consumer and the consumer's current receive ID (`cactid`). Send
	    // errors are ignored and `_receiving` stays true.
	    TibjmsMessage msg = new TibjmsMessage(27);
	    msg.setLongProperty("sessid", _sessid);
	    msg.setLongProperty("consid", consumer._consid);
	    msg.setIntProperty("cactid", consumer._receiveId);

	    try
	    {
		_connection._link.send(msg, 2);
	    }
	    catch (Exception ex)
	    {
	    }
	}
    }

    //
    // asks the server to stop delivering to a no-prefetch consumer
    //
    void _stopConsumerReceive(TibjmsMessageConsumer consumer, int receiveId, boolean force)
    throws JMSException
    {
	// Only consumers flagged both `_newNoPrefetch` and `_noPrefetch` have a server-side pull to
	// stop. For any other consumer this returns at once.
	if (consumer == null || !consumer._newNoPrefetch || !consumer._noPrefetch)
	    return;

	if (!force && !consumer._receiving)
	    return;

	TibjmsConnection conn = _connection;

	synchronized (_sessionLock)
	{
	    if (conn == null || _closed || consumer._isClosed())
		return;

	    if (!consumer._receiving || !consumer._newNoPrefetch || !consumer._noPrefetch)
		return;

	    // `_receiving` is cleared before the stop is sent. A message that still arrives for the
	    // old pull then fails the check in `_processNoPrefetch` and is dropped.
	    consumer._receiving = false;

	    TibjmsMessage msg = new TibjmsMessage(28);
	    msg.setLongProperty("sessid", _sessid);
	    msg.setLongProperty("consid", consumer._consid);
	    msg.setIntProperty("cactid", receiveId);

	    try
	    {
		conn._link.send(msg, 2);
	    }
	    catch (Exception ex)
	    {
	    }

	    // The server stops delivering for this pull, so messages already queued locally for the
	    // consumer are discarded and its async-queue position is updated.
	    synchronized (_localLock)
	    {
		_clearConsumerMessagesInternal(consumer);
	    }
	}
    }

    //
    // updates the no-prefetch state of a queue consumer for an incoming
    // message; returns false if the message must be dropped
    //
    private boolean _processNoPrefetch(TibjmsMessageConsumer consumer, TibjmsMessage msg)
    {
	// Decides whether an incoming message may be queued, and updates the consumer's pull state.
	// Topic consumers and null inputs always pass.
	if (consumer == null || !consumer._isQueue || msg == null)
	    return(true);

	// A non-negative response ID on a queue message switches the consumer to prefetch mode. It
	// then receives freely, with receive ID -1.
	if (msg._responseID >= 0)
	{
	    synchronized (consumer._lock)
	    {
		consumer._noPrefetch = false;
		consumer._receiving = true;
		consumer._receiveId = -1;
	    }
	    return(true);
	}

	// In no-prefetch mode, exactly one message is taken per pull. With the newer protocol its
	// response ID must also match: for example, with `_receiveId` -4, a message with response ID
	// -4 is accepted and `_receiving` is cleared, while one with -3 is dropped.
	if (consumer._noPrefetch)
	{
	    synchronized (consumer._lock)
	    {
		if (!consumer._receiving)
		    return(false);

		if (consumer._newNoPrefetch)
		{
		    if (msg._responseID != consumer._receiveId)
			return(false);

		    consumer._changeReceiveId(msg._responseID);
		}

		consumer._receiving = false;
		return(true);
	    }
	}

	// The first message with a negative response ID moves a prefetch consumer into no-prefetch
	// mode and records that ID as the current pull.
	synchronized (consumer._lock)
	{
	    consumer._noPrefetch = true;
	    consumer._receiving = false;
	    consumer._receiveId = msg._responseID;
	}

	return(true);
    }

    /**
     * Removes only the session's local references. No server message is sent, unlike
     * `_closeConsumer`.
     */
    void _removeConsumer(TibjmsMessageConsumer consumer)
    {
	if (consumer == null)
	    return;

	synchronized (_localLock)
	{
	    _consumers.removeElement(consumer);

	    if (_asyncQueue != null)
		_asyncQueue.remove(consumer);
	}
    }

    //  _closeConsumer

    //  since consumer close affects delivered list, handled by querying
    //	the consumer to get the delivered messages, and then using the 
    //	info in the local session.
    //
    void _closeConsumer(TibjmsMessageConsumer consumer)
    throws JMSException
    {
	// First phase, under `_dispatchLock`: wait until this consumer's listener is no longer
	// running, then detach the consumer from dispatch and from the connection.
	synchronized (_dispatchLock)
	{
	    if (_closed)
	        return;

	    // Normally the dispatcher clears `_inConsumerSubmit` and calls `notifyAll` after the
	    // callback. A close from inside that same callback either breaks out (when
	    // `allowCallbackClose` is set) or warns and keeps waiting.
	    while (_inConsumerSubmit == consumer)
	    {
		//
		// if calling close on consumer from consumer's callback
		// and this is allowed, then bail out
		//
		if (Thread.currentThread() == _dispatcher)
		{
		    if (Tibjmsx.allowCallbackClose)
			break;

		    Tibjmsx.print("Warning: attempt to close consumer from "
			+ "consumer's callback caused a deadlock");
		}

		if (_connection != null)
		{
		    final TibjmsxLink link = _connection._link; 
		    // The wait also ends when the link reports state 3.
		    if (link != null && link._state == 3)
		        break;
		}

		try
		{
		    _dispatchLock.wait();
		}
		catch (InterruptedException ex)
		{
		}
	    }

	    // A thread blocked in `_getSyncMessage` on this consumer is woken. It then sees the
	    // consumer closed and returns null.
	    if (_dispatchOwner == consumer)
		_dispatchLock.notify();

            synchronized (_localLock)
            {
		if (_asyncQueue != null)
		{
                    _asyncQueue.remove(consumer);
		    _processAsyncQueueChange();
		}
            }

	    if (_connection != null)
		_connection._removeConsumer(consumer);
        }

	// Second phase, under `_sessionLock`: decide what the server must be told about this
	// consumer's delivered messages, and send the close.
	synchronized (_sessionLock)
	{
	    boolean compliant = true;
	
	    if (_closed)
	        return;

            synchronized (_localLock)
            {
                _consumers.removeElement(consumer);
	    }

	    TibjmsxStream	closeStream = null;
	    boolean		sendRequest = false;

	    compliant = _connection._compliantConsumers;
	    // Delivered sequence numbers go with the close only when the connection asks for compliant
	    // consumers. Sessions in non-transacted mode 22 and routed consumers drop their records
	    // locally instead.
	    if (!_transacted && _ackMode == 22)
		compliant = false;

	   if (consumer._routed)
		compliant = false;

	    if (compliant)
	    {
	        Vector vec = _getDeliveredMessages(consumer);
		if (vec != null && vec.size() > 0)
		{
		    //
		    // send the delivered sequence numbers with the close request
		    //
		    sendRequest = true;
		    // Reserves 9 bytes per sequence number. For example, 3 delivered records give a
		    // 27-byte stream holding three `writeLong` values.
		    closeStream = new TibjmsxStream(vec.size() * 9);
		    for (int i=0; i<vec.size(); i++)
		    {
		        TibjmsxMsgId info = (TibjmsxMsgId)vec.get(i);
			closeStream.writeLong(info.sequenceID);
		    }
		}
	    }
	    else
	    {
	    	//
		// Remove all references of the messages of this consumer 
		//
		_removeConsumerMessages(consumer);
	    }
	
	    // Closing a durable subscriber always waits for the server reply, even when no delivered
	    // list is attached.
	    if (consumer._destination instanceof Topic && consumer._durableName != null)
		sendRequest = true;

	    // 
	    // remove the reference counting of the temporary destination
	    //
	    if (consumer._destination != null 
	    && consumer._destination instanceof TibjmsTemporaryDestination)
	    {
		((TibjmsTemporaryDestination)consumer._destination)._subtractRefCount();
	    }
	
	    TibjmsMessage msg = null;

	    // With a response ID the close is a blocking request. Otherwise it is sent without
	    // waiting. In both cases exceptions are swallowed.
	    if (sendRequest)
		msg = new TibjmsMessage(22, 
		      			Tibjmsx.getResponseID(), 9);
	    else
		msg = new TibjmsMessage(22);

	    msg.setLongProperty("sessid", _sessid);
	    msg.setLongProperty("consid", consumer._consid);

	    if (closeStream != null)
	    	msg._setBytesProperty("dlist", closeStream.getBuffer(), 0, closeStream.getPosition());

	    try
	    {
		if (sendRequest)
		{
		    _connection._link.sendRequestMsg(msg, _connection._requestTimeout, null);
		}
		else
		    _connection._link.send(msg, 2);
	    }
	    catch (Exception ex)
	    {
	    }
	}
    } 

    //  createProducer

    //  message sent as a request and link error indicates bad destination
    //
    TibjmsMessageProducer _createProducer(TibjmsDestination destination)
    throws JMSException
    {
	// Stays 0 only when the destination is null and the session is neither a topic nor a queue
	// session. That case gives a generic `TibjmsMessageProducer`.
	int dtype = 0;

	TibjmsMessage requestMessage = 
	    new TibjmsMessage(23, 
		Tibjmsx.getResponseID(), 9);

	if (destination != null && !(destination instanceof TibjmsTopic)
		&& !(destination instanceof TibjmsQueue))
	    throw new InvalidDestinationException("Invalid or foreign"
		+ " destination");

	// The destination type wins when one is given. A null destination takes its type from the
	// session class, so a topic session always yields a `TibjmsTopicPublisher`.
	if ((destination != null && destination instanceof Topic) 
		|| (this instanceof TopicSession))
	    dtype = 2;
	else if ((destination != null && destination instanceof Queue) 
		 || this instanceof QueueSession)
	    dtype = 1;

	if (destination != null)
	    requestMessage.setStringProperty("dest", destination.getAddress());

	requestMessage.setByteProperty("dtype", (byte)dtype);
	requestMessage.setLongProperty("sessid", _sessid);
	requestMessage.setBooleanProperty("prodnew", true);

	TibjmsMessageProducer producer = null;

	synchronized (_sessionLock)
	{
	    if (_closed)
	        throw new javax.jms.IllegalStateException("Session is closed");

	    // A deleted temporary destination is refused before the request is sent.
	    if (destination != null && destination instanceof TibjmsTemporaryDestination
		&& ((TibjmsTemporaryDestination)destination)._isClosed())
		throw new javax.jms.IllegalStateException("Deleted temporary destination");

	    TibjmsMessage responseMessage = null;
	    responseMessage = _connection._link.sendRequestMsg(requestMessage,
	    _connection._requestTimeout);

	    if (responseMessage == null 
		|| responseMessage._type != 10)
	    {
		throw Tibjmsx.buildException(responseMessage);
	    }

	    long prodid = 0;
	    // A reply without `prodid` leaves the ID at 0. `_closeProducer` then sends no close
	    // message for this producer.
	    if (responseMessage.propertyExists("prodid"))
		prodid = responseMessage.getLongProperty("prodid");
	
	    if (dtype == 0)
	    {
		producer = new TibjmsMessageProducer(this, prodid, destination);
	    }
	    else if (dtype == 2)
	    {
		producer = new TibjmsTopicPublisher(this, prodid, (TibjmsTopic)destination);
	    }
	    else
	    {
		producer = new TibjmsQueueSender(this, prodid, (TibjmsQueue)destination);
	    }
	}

	if (_connection._traceTarget != 0)
	{
	    String dstr = "{not set}";
	    if (destination != null)
	    {
		dstr = "Topic";
		if (dtype == 1)
		    dstr = "Queue";
	    }

	    TibjmsxTrace.write(_connection._traceTarget,
		"{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} prod={4,number,###0.##} dest={5} type={6}",
		    new Object[] { _getTypeStr(), producer._getTypeStr(), 
			new Long(_connection._connid), new Long(_sessid), 
			new Long(producer._prodid), 
		        destination != null ? destination.toString() : "{not set}", 
			dstr });
	}

	return(producer);
    } 

    //
    //  _closeProducer
    //
    void _closeProducer(TibjmsMessageProducer producer)
    throws JMSException
    {
	synchronized (_sessionLock)
	{
	    if (_closed)
	        return;
	    
            // Producers with ID 0 were never known to the server, so only non-zero IDs produce a
            // type 24 close message. Send failures are ignored.
            if (producer._prodid != 0)
            {
                TibjmsMessage reqMsg = new TibjmsMessage(24);
                reqMsg.setLongProperty("sessid", _sessid);
                reqMsg.setLongProperty("prodid", producer._prodid);

		try
		{
                    _connection._link.send(reqMsg, 2);
		}
		catch (Exception ex)
		{
		}
            }
	}
    } 

    //  _createBrowser

    //  message sent as a request and link error indicates bad destination
    //
    TibjmsQueueBrowser _createBrowser(TibjmsQueue queue, String messageSelector)
    throws JMSException
    {
	TibjmsQueueBrowser browser = null;

	// Browsers are refused on topic sessions. The queue argument was already checked by the public
	// `createBrowser` methods.
	if (this instanceof TibjmsTopicSession)
	    throw new javax.jms.IllegalStateException("Invalid session");

	TibjmsMessage requestMessage = 
	    new TibjmsMessage(32, 
		Tibjmsx.getResponseID(), 9);

	requestMessage.setStringProperty("dest", queue.getAddress());
	requestMessage.setLongProperty("sessid", _sessid);

	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    if (queue instanceof TibjmsTemporaryDestination
	    && ((TibjmsTemporaryDestination)queue)._isClosed())
		throw new javax.jms.IllegalStateException("Deleted TemporaryQueue");

	    // The request only validates the queue on the server. The browser object is built locally,
	    // and it fetches messages later through `_queryBrowser`.
	    TibjmsMessage responseMessage = _connection._link.sendRequestMsg(requestMessage,
		_connection._requestTimeout, null);

	    if (responseMessage == null || responseMessage._type != 10)
		throw Tibjmsx.buildException(responseMessage);

            browser = new TibjmsQueueBrowser(this, queue, messageSelector, null);

            if (queue != null && queue._address != null && 
		queue._address.equals("$sys.undelivered"))
	    {
                // Browsing `$sys.undelivered` is flagged on the browser, as is done for consumers
                // in `_addConsumerLocally`.
                browser._forUndelivered = true;
            }

	    // The browser holds a reference on a temporary queue until `_closeBrowser` subtracts it.
	    if (queue instanceof TibjmsTemporaryDestination)
		((TibjmsTemporaryDestination)queue)._addRefCount();
	}

        if (_connection._traceTarget != 0)
        {
    	TibjmsxTrace.write(_connection._traceTarget,
            "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} dest={2} msgsel=[{3}]",
            new Object[] { new Long(_connection._connid), new Long(_sessid),
                queue.toString(), messageSelector != null ? messageSelector : "{not set}" });
        }

	return(browser);
    } 

    void _closeBrowser(TibjmsQueueBrowser browser)
    throws JMSException
    {
	synchronized (_sessionLock)
	{
	    // Releases the temporary destination reference taken in `_createBrowser`. No server
	    // message is sent.
	    if (browser._queue != null && browser._queue instanceof TibjmsTemporaryDestination)
		    ((TibjmsTemporaryDestination)browser._queue)._subtractRefCount();
	}
    } 

    //
    // routine to query destination
    //  _queryBrowser

    //  message sent as a request and link error indicates bad destination
    //
    TibjmsMessage _queryBrowser(TibjmsQueue queue, long msgSeq, long lastSeq, 
    String selector, TibjmsxStream selectorWire)
    throws JMSException
    {
	TibjmsMessage responseMessage = null;

	TibjmsMessage requestMessage = 
	    new TibjmsMessage(34, 
		Tibjmsx.getResponseID(), 9);

	requestMessage.setStringProperty("dest", queue.getAddress());
	requestMessage.setLongProperty("sessid", _sessid);
	// Zero values of `msgSeq` and `lastSeq` are left out of the request rather than sent as 0.
	if (msgSeq != 0)
	    requestMessage.setLongProperty("msgseq", msgSeq);

	if (lastSeq != 0)
	    requestMessage.setLongProperty("last", lastSeq);

	// The selector text is sent only together with its compiled form; a selector with no wire is
	// not sent at all.
	if (selector != null && selectorWire != null)
	{
	    requestMessage.setStringProperty("selector", selector);
	    requestMessage._setBytesProperty("selbytes", selectorWire.buffer, 0, selectorWire.curpos);
	}

	// The query blocks under `_sessionLock` until its reply. The whole reply is returned for the
	// browser to decode.
	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    responseMessage = _connection._link.sendRequestMsg(requestMessage,
		_connection._requestTimeout, null);

	    if (responseMessage == null || responseMessage._type != 10)
		throw Tibjmsx.buildException(responseMessage);
	}

	return(responseMessage);
    } 

    //
    //  _createTempDest  -- creates a temporary destination locally and
    //	announces it to the server
    //
    TibjmsDestination _createTempDest(int dtype)
    throws JMSException
    {
	TibjmsMessage dmsg = null;
	TibjmsDestination dest = null;

	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    String tname = null;
	    // Both kinds get a name of the form `"$TMP$." + _uniqueid + "." + sequence`. That prefix
	    // is also what `_shouldWait` looks for.
	    if (dtype == 2)
	    {
		tname = "$TMP$." + _uniqueid + "." 
			+ Tibjmsx.getTempIDSeq();
		dest = new TibjmsTemporaryTopic(_connection, _sessid, tname);
	    }
	    else if (dtype == 1)
	    {
		tname = "$TMP$." + _uniqueid + "." 
			+ Tibjmsx.getTempIDSeq();
		dest = new TibjmsTemporaryQueue(_connection, _sessid, tname);
	    }
	    else
	    {
		throw new JMSException("Invalid session");
	    }

	    boolean compliant = false;
	    // The server is told about the new temporary destination (type 45, one-way) only when the
	    // connection uses compliant or newer temporary destination handling. Otherwise it exists
	    // only locally until first use.
	    if (_connection._compliantTempDests || _connection._newTempDests)
		compliant = true;

	    if (compliant)
	    {
		dmsg = new TibjmsMessage(45);
		dmsg.setStringProperty("dest", tname);
		dmsg.setIntProperty("dtype", dtype);
		dmsg.setLongProperty("sessid", _sessid);
		dmsg.setLongProperty("conid", _connection._connid);
		_connection._link.send(dmsg, 2);
	    }

	    // Registering it with the connection is what lets `_createConsumer` accept it under the
	    // newer handling.
	    if (_connection._newTempDests)
	    	_connection._addTempDest(dest);

	    if (_connection._traceTarget != 0)
	    {
		TibjmsxTrace.write(_connection._traceTarget,
		    "Create Temporary{0} conn={1,number,###0.##} dest={2}",
		    	new Object[] { (dtype == 2) ? "Topic" : "Queue",
			    new Long(_connection._connid), tname });
 	    }
	}

	return (dest);
    } 

    //
    // Send method
    //
    private TibjmsxStream	_sendStream		= null;
    private static final int	_maxCutoff		= 64 * 1024;
    /**
     * Created on demand by `_getDeflater` and released in `_close`.
     */
    private Deflater		_deflater		= null;

    /**
     * Decides whether a publish blocks for a server reply. Transacted sends, and sends inside an
     * active XA branch, never wait. Delivery mode 2 (persistent in JMS) always waits, and mode 22
     * never does. Any other mode falls through to the send-mode setting.
     */
    private boolean _shouldWait(TibjmsMessageProducer producer, TibjmsMessage msg)
    {
	if (_transacted)
	    return(false);

	if (_xa && _currentXID != null)
	    return(false);

	int dmode = msg._JMSDeliveryMode;
	if (dmode == 2)
	    return(true);

	if (dmode == 22)
	    return(false);

	// The producer's own setting wins; 0 means inherit the connection's setting.
	int mode = producer._npsend_mode;
	if (mode == 0)
	    mode = _connection._npsend_mode;

	switch (mode)
	{
	    case 1:
	        return(true);
	    case 2:
	        return(false);
	    // Mode 3 waits only for temporary destinations. For example, a destination named
	    // `$TMP$.x.7` waits and `orders` does not.
	    case 3:
	    {
	        TibjmsDestination dest = (TibjmsDestination)msg._JMSDestination;
	        return(dest._address.startsWith("$TMP$."));
	    }
	    // Mode 5 is mode 3 plus waiting on any secure connection.
	    case 5:
	    {
		if (_connection._secure)
	            return(true);

	        TibjmsDestination dest = (TibjmsDestination)msg._JMSDestination;
	        return(dest._address.startsWith("$TMP$."));
	    }
	}


	// For any other mode value, the send waits only on a secure connection.
	if (_connection._secure)
	    return(true);

	return(false);
    }

    //	_publish

    //  message is sent as noresponse control message (which may be followed
    //	later by ack/commit messages)
    //
    void _publish(TibjmsMessageProducer producer, TibjmsMessage msg, long defDelay)
	throws JMSException
    {
	int	responseID = 0;
	
	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    // After a fault-tolerant switch during an XA branch, sending is refused. `_onFTSwitch`
	    // sets this flag.
	    if (_xafailedover)
		throw new JMSException("Send failed due to fault-tolerant switch");

	    Destination dest = msg.getJMSDestination();
	    if (dest == null)
		throw new JMSException("Message has no destination");

	    _tx_started = true;

	    // These message fields are overwritten only for encoding and are restored below. The
	    // caller's message keeps its own session, IDs and redelivered flag afterwards.
	    long oldSeq = msg._sequenceID;
            int oldRid = msg._responseID;
            TibjmsSession oldSession = msg._session;
            long oldSessid = msg._sessid;
            boolean oldRedeliv = msg._JMSRedelivered; 
	    boolean oldInXA = msg._inXA;

	    boolean fcUsed = false;
	    msg._inXA = _xa && _currentXID != null;

	    // A response ID is drawn only when the send must wait. Zero means a one-way send.
	    if (_shouldWait(producer, msg))
	        responseID = Tibjmsx.getResponseID();

	    msg._responseID = responseID;
	    msg._session = this;
	    msg._sessid = _sessid;
	    msg._JMSRedelivered = false;

	    if (_sendStream == null)
		_sendStream = new TibjmsxStream(256); // reasonable starting size
	    else
		_sendStream.startWriting();

	    // The encoding is cleared on each reuse, since the stream may still carry the setting of
	    // an earlier message.
	    _sendStream.encoding = null;

	    msg.write(_sendStream, false);

	    //
	    // for messages sent as requests, reset the flow control counters;
	    // otherwise check if we should flow control
	    //
	    if (_connection._flowControl)
	    {
	        boolean fc = false;
		// A blocking send already acts as a flow-control checkpoint, so the per-destination
		// counters restart from zero.
		if (responseID != 0)
		{
		    TibjmsxMRD mrd = producer._getMRD(msg, false);
		    if (mrd != null)
		    {
			//
			// reset here, doesn't matter that much
			//
			mrd.fc_msgs = 0;
			mrd.fc_bytes = 0;
			mrd.fc_time = 0;
		    }
		}
		else	// (responseID == 0)
		{
		    TibjmsxMRD mrd = producer._getMRD(msg, true);
		    mrd.fc_msgs++;
		    mrd.fc_bytes += _sendStream.curpos;
		    // A one-way send is turned into a request once 1024 messages or 65536 bytes have piled
		    // up since the last checkpoint. For example, 1023 sends of 60 bytes make 61380 bytes,
		    // and the 1024th send becomes a request.
		    if (mrd.fc_msgs >= 1024
		    || mrd.fc_bytes >= 65536)
		    {
			fc = true;
		    }

		    if (fc)
		    {
			//
			// send it as a request so we don't do this again
			// before we get ack
			//
			fcUsed = true;
			responseID = Tibjmsx.getResponseID();
			// The message is already encoded, so the new response ID is patched into the stream at
			// byte offset 9 instead of encoding the message again.
			_sendStream.writeIntAt(9, responseID);
			msg._responseID = responseID;

			mrd.fc_msgs = 0;
			mrd.fc_bytes = 0;
			mrd.fc_time = 0;
		    }

		}

		// A producer without a fixed destination keeps a record per destination. `_cleanupMRD`
		// prunes them using `defDelay`.
		if (producer._destination == null)
		    producer._cleanupMRD(defDelay);
	    }

	    msg._sequenceID = oldSeq;
	    msg._responseID = oldRid;
	    msg._session = oldSession;
	    msg._sessid = oldSessid;
	    msg._JMSRedelivered = oldRedeliv; 
	    msg._inXA = oldInXA;

	    if (responseID == 0)
	    {
		// One-way sends use link mode 3 for XA sessions and 2 otherwise.
		_connection._link.send(_sendStream, _xa ? 3 : 2);
		if (_sendStream.curpos >= _maxCutoff)
		    _sendStream = null;
	    }
	    else
	    {
        	TibjmsMessage resp = _connection._link.sendRequest(_sendStream,
		    responseID, _connection._requestTimeout, null, !_xa);

		if (_sendStream.curpos >= _maxCutoff)
		    _sendStream = null;

		// Replies to flow-control requests are not checked. Only a send that had to wait by its
		// own rules turns a bad reply into an exception.
		if (!fcUsed && (resp == null || resp._type != 10))
		{
		    throw Tibjmsx.buildException(resp);
		}
	    }
	}
    }

    //
    // session methods for receive and duplicates
    //
    private void _buildRedeliveredMap()
    {
	// Indexes the delivered records by sequence ID so that `_isRedelivered` can avoid a linear
	// scan. The same sequence ID on several consumers gives an `ArrayList` value.
	synchronized (_deliveredLock)
	{
	    _redeliveredMap = null;

	    int size = 0;
	    if (_deliveredList != null)
		size = _deliveredList.size();
	    else if (_deliveredMap != null)
	        size = _deliveredMap.size();

	    //
	    // do not create this map if not too many entries
	    //
	    if (size < 10)
		return;

	    _redeliveredMap = new HashMap();

	    Iterator iter = null;
            if (_deliveredList != null)
                iter = _deliveredList.listIterator();
            else if (_deliveredMap != null)
		iter = _deliveredMap.values().iterator();

	    if (iter != null)
	    {
		while (iter.hasNext())
		{
		    TibjmsxMsgId minfo = (TibjmsxMsgId)iter.next();
		    Long key = new Long(minfo.sequenceID);

		    Object obj = _redeliveredMap.get(key);
		    if (obj == null)
		    {
			_redeliveredMap.put(key, minfo);
		    }
		    else if (obj instanceof ArrayList)
		    {
		    	((ArrayList)obj).add(minfo);
		    }
		    else
		    {
			ArrayList list = new ArrayList();
			list.add(obj);
			list.add(minfo);
			_redeliveredMap.put(key, list);
		    }
		}
	    }
	}
    }

    /**
     * A message counts as redelivered only if this same consumer already holds a delivered record
     * with the same sequence ID.
     */
    boolean _isRedelivered(TibjmsMessage msg, TibjmsMessageConsumer consumer)
    {
	if (msg == null || consumer == null)
	    return(false);

	Iterator iter = null;
	TibjmsxMsgId minfo;

	synchronized (_deliveredLock)
	{
	    if (_redeliveredMap != null)
	    {
		Object obj = _redeliveredMap.get(new Long(msg._sequenceID));
		if (obj == null)
		{
		    return(false);
		}
		else if (obj instanceof TibjmsxMsgId)
		{
		    minfo = (TibjmsxMsgId)obj;
		    // A single entry must also match the consumer; a list entry was grouped under the
		    // sequence ID already, so only the consumer is compared.
		    if (msg._sequenceID == minfo.sequenceID 
			&& consumer._consid == minfo.consumerID)
			return(true);
		}
		else if (obj instanceof ArrayList)
		{
		    ArrayList list = (ArrayList)obj;
		    for (int i=0; i<list.size(); i++)
		    {
			minfo = (TibjmsxMsgId)list.get(i);
			if (consumer._consid == minfo.consumerID)
			    return(true);
		    }
		    return(false);
		}

		return(false);
	    }
	    else
	    {
		// Without the index, every delivered record is scanned in turn.
		if (_deliveredList != null)
		    iter = _deliveredList.listIterator();
		else if (_deliveredMap != null)
		    iter = _deliveredMap.values().iterator();

		if (iter != null)
		{
		    while (iter.hasNext())
		    {
			minfo = (TibjmsxMsgId)iter.next();
			if (msg._sequenceID == minfo.sequenceID 
			    && consumer._consid == minfo.consumerID)
			    return(true);
		    }
		}
		return(false);
	    }
	}
    }

    void _onFTSwitch(TibjmsxStream wire)
    {
	// Runs on a fault-tolerant switch. It drops queued messages, arms the redelivery check, and
	// writes the pull state of every open queue consumer onto the given stream.
	synchronized (_localLock)
	{
	    //
	    // only do this once
	    //
	    if (_alreadyProcessedForFT)
	        return;
		
	    _clearConsumerMessages();

	    // Any later message with a sequence ID at or below the last one handed out is checked
	    // against the delivered records in `_postMessage`.
	    _maxSequence = _deliveredMax;

	    if (_xa && _currentXID != null)
		_xafailedover = true;

   	    //
	    // build a map of all redelivered messages
	    //
	    _buildRedeliveredMap();

	    //
	    // iterate over consumer list and write the queue consumer states
	    //
	    if (_consumers != null && wire != null)
	    {
	        for (int i=0; i<_consumers.size(); i++)
		{
		    TibjmsMessageConsumer consumer = 
			(TibjmsMessageConsumer)_consumers.get(i);

		    synchronized (consumer._lock)
		    {
			if (consumer._isFake)
			    continue;
			    
			if (consumer._isClosed())
			    continue;

			// Each open, non-fake queue consumer contributes, in order: a var-long consumer ID,
			// activated, receiving, and an int receive ID.
			if (consumer._isQueue)
			{
	        	    wire.writeVarLong(consumer._consid);
			    wire.writeBoolean(consumer._activated);
			    wire.writeBoolean(consumer._receiving);
			    wire.writeInt(consumer._receiveId);
			}
		    }
		}
	    }

	    _alreadyProcessedForFT = true;
	}
    }

    /**
     * Removes this session's delivered records for the XA branch and returns their sequence IDs.
     * The caller can then pass them to `_onXARollbackReply(Vector)` on another session.
     */
    Vector _onXARollbackReply(Xid xid, HashMap ccSessMap)
    {
	Vector delivered = null;

	synchronized (_dispatchLock)
	{
	    synchronized (_localLock)
	    {
		delivered = _clearDeliveredForXid(xid);
    
		// Messages queued for the consumers in `ccSessMap` are dropped, except when this session
		// belongs to a connection consumer.
		if (_connectionConsumerSession == null)
		    _clearConsumerMessages(ccSessMap);

		_maxSequence = _deliveredMax;
		_xarollback = true;
  	    }
	}

	return (delivered);
    }

    /**
     * Counterpart for another session: removes the delivered records whose sequence IDs are in
     * `delivered`, and arms the redelivery check.
     */
    void _onXARollbackReply(Vector delivered)
    {
	synchronized (_dispatchLock)
	{
	    synchronized (_localLock)
	    {
		if (delivered.size() > 0)
	            _clearDelivered(delivered);

		_maxSequence = _deliveredMax;
		_xarollback = true;
  	    }
	}
    }

    //
    // routine for async dispatching -- adds a new message to the consumer's queue,
    // places the consumer in the dispatchable queue of the session,
    // and wakes up the main session loop in receive or listener mode.
    //
    void _postMessage(TibjmsMessageConsumer consumer, TibjmsMessage msg,
			boolean notify)
    {
	// Entry point for incoming messages. It checks for redelivery, applies the no-prefetch rules,
	// queues the message on its consumer, and wakes whichever thread is waiting on the session.
	if (_connection._traceTarget != 0)
	{
	    TibjmsxTrace.write(_connection._traceTarget,
		"post msg conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
		new Object[] { new Long(_connection._connid), new Long(_sessid), 
		    new Long(consumer._consid), new Long(msg._sequenceID), 
		    msg._JMSMessageID != null ? msg._JMSMessageID : "{not set}" });
	}

	// Only after a failover or XA rollback, and only for sequence IDs at or below `_maxSequence`.
	// A duplicate is given an expiration of 1, and the retrieval loops skip messages for which
	// `_isExpired` is true.
	if (msg._sequenceID <= _maxSequence 
	&& (_ftmode || _xarollback))
	{
	    if (_isRedelivered(msg, consumer))
		msg._JMSExpiration = 1;
	}
	else
	{
	    // A newer sequence ID shows that the redelivered range is over, so the index is released.
	    _redeliveredMap = null;
	}

	boolean gotLink = false;
	synchronized (_dispatchLock)
	{
	    // Messages arriving during recover or after close are dropped without being queued.
	    if (_recover || _closed || consumer._isClosed())
		return;

	    synchronized (_localLock)
	    {
		gotLink = _processNoPrefetch(consumer, msg); 

		if (gotLink)
		{
		    _tx_started = true;

		    // If the consumer refuses the message, the session neither repositions nor notifies.
		    if (!consumer._addMessage(msg))
		        return;

		    //
		    // place consumer in the dispatchable queue if 
		    // dispatcher thread may be running
		    //
		    if (_asyncQueue != null && consumer.list != null)
		        _asyncQueue.positionMember(consumer, true);
		}
	    }
	}

	// A message rejected by the no-prefetch rules also clears whatever else is queued for that
	// consumer.
	if (!gotLink)
	{
	    synchronized (_localLock)
	    {
	        _clearConsumerMessagesInternal(consumer);
	    }
	    return;
	}

	if (notify)
	{
	    //
	    // Wake up the thread waiting for a receive from
	    // this consumer OR the thread waiting on the session.
	    //
	    synchronized (_dispatchLock)
    	    {
		// A receiver waiting on this exact consumer is woken, and so is the dispatcher waiting on
		// the session when this consumer is in the async queue. A single `notify` suffices because
		// only one owner waits at a time.
		if ((notify && _dispatchOwner == consumer) 
		|| (_dispatchOwner == this && consumer.list != null))
		{
		    _dispatchLock.notify();
	        }
	    }
	}
    }

    //
    // packages session lock and monitor lock
    //
    Message _receive(TibjmsMessageConsumer consumer, long timeout)
    throws JMSException
    {
	TibjmsMessage msg = null;

	if (consumer == null)
	    return (null);

	// Synchronous receive and a session listener exclude each other.
	if (_listener != null)
	    throw new javax.jms.IllegalStateException("Illegal to call receive" + 
	    " when session listener is set");

	//
	// No threads owned at this point
	// This allows other threads to close the connection
	// while we wait for sync message
	//
	if (!consumer._receiving)
	    _startConsumerReceive(consumer); 

	boolean	firstTime = true;
        // The receive ID used for this pull. `_stopConsumerReceive` needs it if nothing arrives.
        int	savedReceiveId = consumer._receiveId;

	while (true)
	{
	synchronized (_dispatchLock)
	{
	    //
	    // Check session/consumer again
	    //
	    if (firstTime && _closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    //
	    // Multiple threads error check goes here
	    //
	    if (_dispatchOwner != null 
	    || (_dispatcher != null && Thread.currentThread() != _dispatcher))
		throw new javax.jms.IllegalStateException("Illegal use of receive()"
		+ " from multiple threads");

	    firstTime = false;

	    //
	    // Mark YourSelf as dispatch thread
	    //
	    msg = _getSyncMessage(consumer, timeout);
	    
	    if (_closed || consumer._isClosed())
		return(null);
	    
	    if (msg != null)
	    {
		//
		// Add to delivered list 
		//
		_addDelivered(consumer, msg);

	        if (msg._responseID < 0)
	            msg._responseID = 0;
	    }
	}

        //
        // acknowledge and reply to rid
        //
        if (msg != null)
        {
            // Auto-acknowledge and the flow-control reply happen under `_sessionLock` only, after
            // `_dispatchLock` has been released.
            synchronized (_sessionLock)
            {
		_doAutoAcknowledge(msg);
  	    }
            return(msg);
        }

	//
	// Process no fetch mode
	//
	if (consumer._newNoPrefetch)
	    _stopConsumerReceive(consumer, savedReceiveId, false);

	// A timeout of -1 comes from the no-wait path. If the server answers the wakeup request, the
	// loop tries once more before giving up.
	if (timeout == -1)
	{
	    if (_processNoWait(consumer))
		continue;
	}

	break;
	}

	return(msg);
    }


    TibjmsMessage _getSyncMessage(TibjmsMessageConsumer consumer, long timeout)
    throws JMSException
    {
	TibjmsMessage msg = null;

	// Turns a relative timeout into a deadline. For example, 500 ms at time T gives `T+500`, and a
	// wakeup at `T+200` with nothing queued waits the remaining 300.
	long waitTime = 0;
	if (timeout > 0)
	    waitTime = System.currentTimeMillis() + timeout;

	for (;;)
	{	
	    // While the session is stopped no message is taken at all, so the call falls through to
	    // waiting (or returns null when `timeout` is negative).
	    while (_started)
	    {
		//
		// Get the next message
		//
		synchronized (_localLock)
		{
		    msg = consumer._getNextMessage();
	            if (msg != null && _deliveredMax < msg._sequenceID)
			_deliveredMax = msg._sequenceID;
		}

		// Expired messages are skipped after their flow-control reply, except on undelivered-queue
		// consumers and for messages with negative response IDs.
		if (msg == null || !msg._isExpired() 
		|| consumer._forUndelivered || msg._responseID < 0)
		    break;
		
		_replyToRid(msg);
	    }

	    // A negative timeout never waits; a found message returns at once.
	    if (timeout < 0 || msg != null)
	    	return(msg);

	    //
	    // compute wait time 
	    //
	    long wait = 0;
	    if (timeout > 0)
	    {
	        wait = waitTime-System.currentTimeMillis();
	        // Less than one millisecond left counts as timed out and ends the loop with null.
	        if (wait < 1)
	            break;
	    }

	    if (!_closed && !consumer._isClosed())
	    {
	        try
	        {
	            // Marks this consumer as owner so `_postMessage` and `_closeConsumer` know whom to
	            // notify. A timeout of 0 waits without limit.
	            _dispatchOwner = consumer;
	            if (timeout == 0)
	                _dispatchLock.wait();
		    else
	                _dispatchLock.wait(wait);
	            _dispatchOwner = null;
		}
	        catch (InterruptedException ex)
	        {
	            _dispatchOwner = null;
		    throw new JMSException("Thread has been interrupted");
		}
	        
		if (!_closed && !consumer._isClosed())
		    continue;
	    }

	    // A wait ended by a disconnect reports the connection's terminated text instead of
	    // returning null.
	    if (_disconnected)
		throw new JMSException(_connection._getTerminatedText());

	    return(null);
	}

	return(null);
    }

    //
    // GetMessage Method -- only called by the main thread loop 
    //
    TibjmsMessage _getAsyncMessage(Dispatcher dispatchThread,
	    					boolean owns) 
    throws javax.jms.IllegalStateException
    {
	// Runs with `_dispatchLock` held by `_dispatchAsyncMessage`. It returns the next message for a
	// listener or null, and waits on the lock when `owns` is false and nothing is queued.
	for (;;)
        {	
            //
            // no thread owns at this point
            //
            if (dispatchThread != null && !dispatchThread.valid)
                return (null);

	    //
	    // multiple threads error check cannot go here since dispatcher
	    // thread and user thread may be calling methods simultaneously
	    // in connection consumer case
	    //
            if (_dispatchOwner != null)
                throw new javax.jms.IllegalStateException("Detected illegal"
		+ " concurrent use of session from multiple threads");

            if (_closed || _disconnected)
                return (null);

            TibjmsMessage msg = _nextAsyncMessage();
            // In owned mode (`run()`), an empty queue returns null at once instead of waiting.
            if (msg != null || owns)
		return (msg);

            try
            {
                //
                // Mark YourSelf as dispatch thread
                //
		_dispatchOwner = this;
                _dispatchLock.wait();
		_dispatchOwner = null;
            }
            catch (InterruptedException ex)
            {
                // An interrupt invalidates the dispatcher, so its run loop ends after this call
                // returns null.
                _dispatchOwner = null;
		Dispatcher dispatcher = _dispatcher;
		if (dispatcher != null)
		    dispatcher.valid = false;
		return(null);
	    }
	}
    }


    //
    // In owned case we do not wait when there are no messages
    // 
    boolean _dispatchAsyncMessage(Dispatcher dispatchThread,
	boolean owns) throws javax.jms.JMSException
    {
	// Delivers one message to a listener. It returns false when there is nothing to deliver, or no
	// listener for the message's consumer.
	TibjmsMessageConsumer consumer = null;
        MessageListener listener = null;
	TibjmsMessage msg = null;

	//
	// We cannot use the session lock here since it does not 
	// allow other threads to send
	//
        synchronized (_dispatchLock)
        {
            //
            // no thread owns at this point
            //
            if (_closed || _recover)
		return(false);

            msg = _getAsyncMessage(dispatchThread, owns);
	    if (msg == null)
		return(false);
	    
            // Negative response IDs are reset to 0 before the message reaches the application, the
            // same as in `_receive`.
            if (msg._responseID < 0)
                msg._responseID = 0;

            //
            // At this point if recover() was called session may have
            // cleared the messagequeue
            //
            if (msg._consumer == null 
            || !(msg._consumer instanceof TibjmsMessageConsumer))
		return(false);
	    
    	    //
	    // Get the session/consumer listener
	    //
            consumer = (TibjmsMessageConsumer)msg._consumer;
            // A session listener takes precedence over the consumer's own listener.
            if (_listener != null)
                listener = _listener;
            else
                listener = consumer._listener;

            if (listener == null)
		return(false);

	    //
	    // Mark YourSelf as dispatch thread
	    //
	    _inConsumerSubmit = consumer;
	    //
	    // Add to delivered list
	    //
	    _addDelivered(consumer, msg);
        }

        //
        // Send message reply if rid
        //
        try
	{
	    synchronized (_sessionLock)
	    {
                // The flow-control reply is sent before the callback runs. Its failure is ignored.
                _replyToRid(msg);
	    }
	}
	catch (JMSException ex)
	{
	}

        if (_connection._traceTarget != 0)
        {
                TibjmsxTrace.write(_connection._traceTarget,
                "before onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
                new Object[] { new Long(_connection._connid), new Long(_sessid), 
				new Long(consumer._consid), new Long(msg._sequenceID), 
				msg._JMSMessageID != null ? msg._JMSMessageID : "{not set}" });
        }

        // The listener runs without `_dispatchLock` or `_sessionLock`, so it can send, receive on
        // other sessions, or acknowledge.
        _submit(listener, msg);

        if (_connection._traceTarget != 0)
        {
                TibjmsxTrace.write(_connection._traceTarget,
                "after onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
                new Object[] { new Long(_connection._connid), new Long(_sessid), 
				new Long(consumer._consid), new Long(msg._sequenceID), 
				msg._JMSMessageID != null ? msg._JMSMessageID : "{not set}" });
        }

	//
	// This is done so that Auto Acknowledge Can be performed while the
	// main thread is dispatching messages (and engages dispatchLock again)
	//
	try
	{
	    synchronized (_sessionLock)
	    {
		//
		// acknowledge only if the session is still open
		//
		if (!_closed)
		    _doAutoAcknowledge(msg);
	    }
	}
	catch (JMSException ex)
	{
	    throw ex;
	}
	finally
	{
  	    synchronized (_dispatchLock)
		{
		    // Always cleared, even if acknowledgement throws. `notifyAll` wakes every close or
		    // stop waiter.
		    _inConsumerSubmit = null;
		    _dispatchLock.notifyAll();
	    }

	    //
	    // Process no fetch mode
	    //
	    if (consumer._noPrefetch)
	    {
		MessageListener listener1 = null;
		if (_listener != null)
		    listener1 = _listener;
		else
		    listener1 = consumer._listener;

		if (listener1 != null)
		{
		    try
		    {
			_startConsumerReceive(consumer); 
		    }
		    catch (Exception ex)
		    {
		    }
		}
	    }
	}

	return(true);
    } 

    private void _setSessionListener(MessageListener listener)
    throws JMSException
    {
	// Session listeners are changed under `_dispatchLock`, so a change cannot overlap a running
	// dispatch step.
	synchronized (_dispatchLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    _setMessageListener(null, listener);
	}
    } 

    void _setListener(TibjmsMessageConsumer consumer,
    		MessageListener listener)
    throws JMSException
    {
	// The pull is started before `_dispatchLock` is taken, in the same order `_receive` uses.
	if (consumer != null)
	{
	    if (!consumer._receiving)
	        _startConsumerReceive(consumer); 
	}

	synchronized (_dispatchLock)
        {
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    _setMessageListener(consumer, listener);
        }
    } 

    void _setMessageListener(TibjmsMessageConsumer consumer,
    		MessageListener listener)
    throws JMSException
    {
	// A consumer listener cannot be set while a session listener exists; the opposite case is
	// checked further down.
	if (consumer != null && _listener != null)
	    throw new javax.jms.IllegalStateException("Can not set consumer"
		+ " listener when session has a listener");

	if (consumer != null)
	{
	    synchronized (consumer._lock)
	    {
		if (consumer._isClosed())
		    throw new javax.jms.IllegalStateException("Consumer is closed");

		if (consumer._listener == null && listener == null)
		    return;

		//
		// In easy cases we can avoid using local lock
		//
		if (consumer._listener != null && listener != null)
		{
		    consumer._listener = listener;
		    return;
		}

		consumer._listener = listener;
	    }
	}
	else
	{
	   synchronized (_localLock)
	   {
		if (_listener != null && listener != null)
		{
		    _listener = listener;
		    return;
		}
		if (_listener == null && listener == null)
		    return;

		_listener = listener;
	   }
        }

	synchronized (_localLock)
	{
	    if (listener == null)
	    {
		// Removing a listener takes that consumer, or every consumer for a session listener, out
		// of the async queue.
		if (_asyncQueue != null)
		{
		    if (consumer != null)
			_asyncQueue.remove(consumer);
		    else
			_asyncQueue.clear();
		}
	    }
	    else
	    {
		// A session listener is refused while any consumer listener already keeps an async queue.
		if (consumer == null && _asyncQueue != null)
		    throw new javax.jms.IllegalStateException("Can not set session"
			+ " listener when consumers have listeners");

		// The queue starts with capacity 10. A session listener enqueues every existing consumer.
		if (_asyncQueue == null)
		    _asyncQueue = new TibjmsxDPQueue(10);

		if (consumer != null)
		    _asyncQueue.add(consumer);
		else
		{
		    for (int i=0; i<_consumers.size(); i++)
			_asyncQueue.add((TibjmsMessageConsumer)_consumers.elementAt(i));
		}
	    }
	    
	    // Starts a dispatcher or stops it, according to the new queue state.
	    _processAsyncQueueChange();
	}
    } 

    class RecoverCB implements TibjmsxResponseCallback
    {
	/**
	 * Shared by recover and rollback. Any reply ends the recover state. A success also drops the
	 * delivered records and, outside a connection consumer session, every queued message, so the
	 * server can deliver them again.
	 */
	public void onResponse(TibjmsMessage responseMessage)
	{
	    _recover = false;

	    if (responseMessage == null || responseMessage._type != 10)
		return;

	    synchronized (_localLock)
	    {
		_clearDelivered();

		if (_connectionConsumerSession == null)
		    _clearConsumerMessages();
	    }
	}
    }
    
    private void _recover()
    throws JMSException
    {
	// Recover does nothing in ack mode 22, which also keeps no delivered records.
	if (_ackMode == 22)
	    return;

	TibjmsMessage requestMessage = null;
	TibjmsMessage responseMessage = null;

	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    // A second recover while one is pending returns without sending.
	    if (_recover)
	    {
		return;
	    }

	    _recover = true;

	    //
	    // flush pending dups ok acks
	    //
	    _processDupsOkAcks();

	    // Type 18 request carrying only the session ID; the reply is handled both by `RecoverCB`
	    // and by the check below.
	    requestMessage = new TibjmsMessage(18, 
                    Tibjmsx.getResponseID(), 9);

	    requestMessage.setLongProperty("sessid", _sessid);
	
	    responseMessage = _connection._link.sendRequestMsg(requestMessage,
		_connection._requestTimeout, new RecoverCB());

	    if (responseMessage == null || responseMessage._type != 10)
		throw Tibjmsx.buildException(responseMessage);
	
	    _recover = false;
	}
    }

    //
    //  _start
    //
    void _start()
    {
	synchronized (_dispatchLock)
	{
	    if (_started)
		return;

	    _started = true;

	    _dispatchLock.notifyAll();
	}
    }

    //
    //  _stop
    //
    void _stop()
    {
	synchronized (_dispatchLock)
	{
	    if (!_started)
		return;

	    _started = false;
	
	    if (_inConsumerSubmit != null)
	    {
		//
		// if calling stop from this consumer's callback
		// and this is allowed, then bail out
		//
		if (Thread.currentThread() == _dispatcher)
		{
		    if (Tibjmsx.allowCallbackClose)
			return;

		    Tibjmsx.print("Warning: attempt to stop connection from consumer's"
			+ " callback caused a deadlock");
		}

		//
		// wait until the onMessage method is processing 
		//
		try
		{
		    _dispatchLock.wait();
		}
		catch (InterruptedException ex)
		{
		}
	    }
	}
    }

    void _close(boolean isDisconnect, boolean fromConnection)
    throws JMSException
    {
	TibjmsMessage requestMessage = null;
	TibjmsMessage responseMessage = null;

	//
	// If _dispatcher is running make sure it is invalid
	// since we cant afford waiting until it checks access in-loop
	//
	synchronized (_dispatchLock)
	{
	    // The dispatcher is invalidated first, so it stops looping even if it is still waiting.
	    Dispatcher dispatcher = _dispatcher;
	    if (dispatcher != null)
		dispatcher.valid = false;

	    if (_closed)
	        return;

	    _disconnected = isDisconnect;

	    // A listener still running makes close wait for it. From inside the callback, waiting is
	    // skipped when callback close is allowed or this is a disconnect; otherwise a warning is
	    // printed and the wait happens anyway.
	    if (_inConsumerSubmit != null)
	    {
		boolean skipWait = false;

		//
		// if calling session close on this consumer's callback
		// and this is allowed, then do not wait
		//
		if (Thread.currentThread() == _dispatcher)
		{
		    if (Tibjmsx.allowCallbackClose || isDisconnect)
			skipWait = true;
		    else
		    {
			String lvl = fromConnection ? "connection" : "session";
			Tibjmsx.print("Warning: attempt to close " + lvl + 
			" from consumer's callback caused a deadlock");
		    }
		}

		if (!skipWait)
		{
		    //
		    // wait until the onMessage method is processing 
		    //
		    try
		    {
			_dispatchLock.wait();
		    }
		    catch (InterruptedException ex)
		    {
		    }
	        }
	    }
	}

	synchronized (_sessionLock)
	{
	    if (_closed)
	        return;

	    // Set under `_sessionLock`, so any request waiting for that lock sees the session closed
	    // afterwards.
	    _closed = true;

	    if (_deflater != null)
	    {
		// `Deflater.end` frees the compressor's native memory. The reference is cleared so it is
		// not used again.
		_deflater.end();
		_deflater = null;
	    }
	}

	//
	// Now check closing owner
	//
	synchronized (_dispatchLock)
	{
	    // Wakes blocked receivers and the dispatcher. They then see `_closed` and return null.
	    _dispatchLock.notifyAll();

	    // A disconnect skips flushing acknowledgements and clearing local consumers. Those steps
	    // need a working link and a live connection.
	    if (!isDisconnect)
 	    {
		_processDupsOkAcks();

		_connection._closeSession(this);

		//
		// remove all references of the messages in consumers on this session 
		//
		synchronized (_localLock)
		{
		    // Delivered records are dropped and each consumer's queue is emptied. Temporary
		    // destination references are released before the consumer list is cleared.
		    _clearDelivered();

	            for (int i=0; i<_consumers.size(); i++)
	            {
		        TibjmsMessageConsumer consumer = 
				(TibjmsMessageConsumer)_consumers.elementAt(i);

	                consumer._clearMessages();

			// 
			// remove the reference counting of the temporary destination
			//
			if (consumer._destination != null 
			&& consumer._destination instanceof TibjmsTemporaryDestination)
			{
			    ((TibjmsTemporaryDestination)consumer._destination)._subtractRefCount();
			}
		    }

		    _consumers.removeAllElements();
		}
            }

	    _dispatcher = null;
	    _dispatchOwner = null;
	}

	// When the connection is closing the session, or the link is in state 3, no close request
	// (type 17) is sent to the server.
	if (fromConnection 
	|| _connection._link._state == 3)
	    return;

	requestMessage = new TibjmsMessage(17, 
                    Tibjmsx.getResponseID(), 9);

	requestMessage.setLongProperty("sessid", _sessid);

	responseMessage = _connection._link.sendRequestMsg(requestMessage,
		_connection._requestTimeout, null);

	if (responseMessage == null || responseMessage._type != 10)
		throw Tibjmsx.buildException(responseMessage);

    }

    //
    // commits the transacted session
    //
    void _commit()
    throws JMSException
    {
	//
	// Null message is passed to commit since this is explicit ack
	//
	_confirm(null);
    }

    //
    // local routine to rollback
    //
    //  _rollback

    //
    void _rollback()
    throws JMSException
    {
	// Builds a type 20 rollback request directly on `_ackwire`. For a connection consumer session
	// it also lists the delivered records under `ccseqs`. The server reply is handled by
	// `RecoverCB`.
	int deliveredCount = 0;
	Iterator iter = null;
	TibjmsxMsgId minfo;
	int respid = 0;

	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    synchronized (_deliveredLock)
	    {
		if (_deliveredList != null)
		    deliveredCount = _deliveredList.size();

		respid = Tibjmsx.getResponseID();

		if (_ackwire == null)
		    _ackwire = new TibjmsxStream(256);
	
		_ackwire.reset();

		//
		// write all these directly to wire, including all the messages we've 
		// received.
		//
		_ackwireStart = TibjmsMessage.startControlWire(_ackwire, 20, respid);

		_ackwire.writeString("sessid", false);
		_ackwire.writeObject(new Long(_sessid), 6, true);

		//
		// build a separate list required for session
		//
		if (_connectionConsumerSession != null 
			&& deliveredCount > 0 && _connectionConsumerSession._consumers.size() > 0)
		{
		    TibjmsMessageConsumer ccCons = null;
		    if (_connectionConsumerSession._consumers.size() > 1)
			throw new JMSException("Internal error: _connectionConsumerSession" 
			    + " should have only one consumer");
		    ccCons = (TibjmsMessageConsumer)
			_connectionConsumerSession._consumers.get(0);
		    
		    LinkedList ccDelList = new LinkedList();
	
		    _ackwire.writeString("ccseqs", false);
		    _ackwire.writeByte(10);

		   _ackwireSeqLenPos = _ackwire.curpos;

		    // The length prefix is sized from an estimate before the data is known. Under 127
		    // bytes uses 1 byte, under 16383 uses 2, and anything larger uses 4. For example, 3
		    // records give (3+2)*18 = 90 and one reserved byte.
		    int len = (deliveredCount + 2) * 18;
		    if (len < 127)
			_ackwire.skipWrite(1);
		    else if (len < (1 << 14) - 1)
			_ackwire.skipWrite(2);
		    else
			_ackwire.skipWrite(4);

		    _ackwireSeqLenStart = _ackwire.curpos;

		    // The list starts with the connection consumer session's ID, followed by the consumer
		    // and sequence pairs.
		    _ackwire.writeVarLong(_connectionConsumerSession._sessid);
		
		    for (iter = _deliveredList.listIterator(); iter.hasNext();) 
		    {
			minfo = (TibjmsxMsgId)iter.next();
			ccDelList.add(minfo);

		        _ackwire.writeVarLong(ccCons._consid);
		        _ackwire.writeVarLong(minfo.sequenceID);
		    }
	
		    int oldcurpos = _ackwire.curpos;
	
		    _ackwire.curpos = _ackwireSeqLenPos;
		    int seqLen = oldcurpos - _ackwireSeqLenStart;

		    // Back-patches the real length into the reserved width. The 2-byte form sets bit 15
		    // and the 4-byte form sets the top two bits, so a reader can tell the width from the
		    // first byte.
		    if (len < 127)
			_ackwire.writeByte(seqLen);
		    else if (len < (1<<14)-1)
			_ackwire.writeShort(seqLen | (1<<15));
		    else
			_ackwire.writeInt(seqLen | (3<<30));

		    _ackwire.curpos = oldcurpos;
		}

		TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
	    }

	    TibjmsMessage respMsg = _connection._link.sendRequest(_ackwire, respid, 
		_connection._requestTimeout, new RecoverCB(), true);
	
	    if (respMsg == null || respMsg._type != 10)
		throw Tibjmsx.buildException(respMsg);
	}

	// A buffer that grew past 1024 bytes is replaced, so one large rollback does not keep its
	// memory.
	if (_ackwire.buffer.length > 1024)
	    _ackwire = new TibjmsxStream(256);
    }

    //
    // Session protocol for unsubscribe
    //  _unsubscribe

    //
    void _unsubscribe(String durableName)
    throws JMSException
    {
	// Sends a type 25 request naming the durable subscription and waits for its reply. There is no
	// local state to change.
	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    TibjmsMessage requestMessage = new TibjmsMessage(25, 
			Tibjmsx.getResponseID(), 9);

	    requestMessage.setStringProperty("dname", durableName);
	    requestMessage.setLongProperty("sessid", _sessid);

	    TibjmsMessage resp = _connection._link.sendRequestMsg(requestMessage, 
		_connection._requestTimeout, null);

	    if (resp == null || resp._type != 10)
	        throw Tibjmsx.buildException(resp);
	}
    }

    //
    // Callback for the commit
    //
    class CommitCB implements TibjmsxResponseCallback
    {
	public void onResponse(TibjmsMessage reply)
	{
	    // A successful commit clears the delivered records. A null reply changes nothing.
	    if (reply == null || reply._type == 10)
	    {
		if (reply != null && reply._type == 10)
		    _clearDelivered();

		return;
	    }

	    //
	    // on server error 107 drop delivered and pending messages
	    //
	    try
	    {
		// On error code 107 from the server, both the delivered records and the queued messages
		// are dropped.
		if (reply.getIntProperty("err") == 107)
		{
		    synchronized (_localLock)
		    {
			_clearDelivered();
			_clearConsumerMessages();
		    }
		}
	    }
	    catch (JMSException ex0)
	    {
	    }
	}
    }
    
    //
    // flushes pending dups-ok acknowledgements
    //
    boolean _processDupsOkAcks()
    {
	// Sends the open dups-ok batch. Only non-transacted sessions in dups-ok mode or mode 24 keep
	// one. It returns true when a batch was written, even if sending it failed.
	if (_transacted || (_ackMode != DUPS_OK_ACKNOWLEDGE && _ackMode != 24))
	    return(false);

	boolean wasWritten = false;
	synchronized (_ackwireLock)
	{

	    if (_ackCount > 0)
	    {
		if (_ackwire == null)
		    _ackwire = new TibjmsxStream(256);

		wasWritten = true;
		int oldcurpos = _ackwire.curpos;

		//
		// rewrite sequence length
		//
		_ackwire.curpos = _ackwireSeqLenPos;
		int len = oldcurpos - _ackwireSeqLenStart;
		_ackwire.writeInt(len | (3<<30));
		_ackwire.curpos = oldcurpos;

		TibjmsMessage.endControlWire(_ackwire, _ackwireStart);

		try
		{
		    _connection._link.send(_ackwire, 2);
		}
		catch (Exception ex)
		{
		    // On send failure the batch stays in `_ackwire` unchanged, with `_ackCount` still
		    // non-zero.
		    return(true);
		}

		_ackwire.reset();
		_ackCount = 0;

		if (_ackwire.buffer.length > 1024)
		    _ackwire = new TibjmsxStream(256);
	    }

	}
	
	return(wasWritten);
    }

    //
    // Confirmation helper methods (Delivered/Consumers) -- TRANSACTED
    //
    void _confirmTransacted()
    throws JMSException
    {
	int deliveredCount = 0;
	Iterator iter = null;
	TibjmsxMsgId minfo;
	LinkedList ccDelList = null;
	int respid;

	// Builds the type 19 commit request with every delivered record as a consumer and sequence
	// pair. The records themselves are cleared by `_commitCB` when the reply succeeds.
	synchronized (_deliveredLock)
	{
	    if (_deliveredList != null)
		deliveredCount = _deliveredList.size();

	    respid = Tibjmsx.getResponseID();

	    if (_ackwire == null)
		_ackwire = new TibjmsxStream(256);
	
	    _ackwire.reset();
	
	    //
	    // write all these directly to wire, including all the messages we've 
	    // received.
	    //
	    _ackwireStart = TibjmsMessage.startControlWire(_ackwire, 19, respid);

	    _ackwire.writeString("sessid", false);
	    _ackwire.writeObject(new Long(_sessid), 6, true);

	    //
	    // build a separate list required for session
	    //
	    if (deliveredCount > 0)
	    {
		if (_connectionConsumerSession != null)
		    ccDelList = new LinkedList();
	
		_ackwire.writeString("seqs", false);
		_ackwire.writeByte(10);

		_ackwireSeqLenPos = _ackwire.curpos;

		// Same 1/2/4-byte length prefix scheme as in `_rollback`, estimated at 18 bytes per
		// record.
		int len = deliveredCount * 18;
		if (len < 127)
		    _ackwire.skipWrite(1);
		else if (len < (1 << 14) - 1)
		    _ackwire.skipWrite(2);
		else
		    _ackwire.skipWrite(4);

		_ackwireSeqLenStart = _ackwire.curpos;
		for (iter = _deliveredList.listIterator(); iter.hasNext();) 
		{
		    minfo = (TibjmsxMsgId)iter.next();

		    if (_connectionConsumerSession != null)
			ccDelList.add(minfo);

		    _ackwire.writeVarLong(minfo.consumerID);
		    _ackwire.writeVarLong(minfo.sequenceID);
		}

		int oldcurpos = _ackwire.curpos;

		_ackwire.curpos = _ackwireSeqLenPos;
		if (len < 127)
		    _ackwire.writeByte(oldcurpos - _ackwireSeqLenStart);
		else if (len < (1<<14)-1)
		    _ackwire.writeShort((oldcurpos - _ackwireSeqLenStart) | (1<<15));
		else
		    _ackwire.writeInt((oldcurpos - _ackwireSeqLenStart) | (3<<30));

		_ackwire.curpos = oldcurpos;
	    }

	    TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
	}

	// The request is sent after `_deliveredLock` is released but still under `_sessionLock`, which
	// the caller `_confirm` holds.
	TibjmsMessage respMsg = _connection._link.sendRequest(_ackwire,
	    respid, _connection._requestTimeout, _commitCB, true);
	
	if (respMsg == null || respMsg._type != 10)
	    throw Tibjmsx.buildException(respMsg);

	// Committed records are also dropped from the connection consumer session's delivered state.
	if (_connectionConsumerSession != null)
	{
		if (ccDelList != null)
		{
		    _connectionConsumerSession._removeConfirmed(ccDelList);
		}
	}

	if (_ackwire.buffer.length > 1024)
	    _ackwire = new TibjmsxStream(256);

    }

    /**
     * Acknowledges `msg` and, in list mode, every record delivered before it. The request is
     * one-way, or a blocking request when acknowledgement must be confirmed. Dups-ok modes only
     * add to a batch.
     */
    void _confirmNonTransacted(TibjmsMessage msg)
    throws JMSException
    {
	if (msg == null)
	    return;

	if (_deliveredList == null && _deliveredMap == null)
	    return;

	TibjmsMessageConsumer consumer = null;
	Iterator iter = null;
	int deliveredCount = 0;
	int respid = 0;
	TibjmsxMsgId messageInfo = null;
	JMSException ex = null;
	TibjmsMessage respMsg = null;
	boolean needAckAny = false;
	LinkedList ccDelList = null;
	int savedFlowRequestCount = 0;
	int savedConsumedCount = 0;

	// Mode 22 keeps no records, and an empty list or map has nothing to acknowledge.
	if (_ackMode == 22 
	|| (_deliveredList != null && _deliveredList.isEmpty())
	|| (_deliveredMap != null && _deliveredMap.isEmpty()))
	    return;

	if (msg._consumer != null 
	&& msg._consumer instanceof TibjmsMessageConsumer)
	    consumer = (TibjmsMessageConsumer)msg._consumer;

	synchronized (_deliveredLock)
	{
	    if (_deliveredList != null)
	    {
		// The list holds entries in delivery order. messageInfo ends up as the last entry, so the
		// ack covers the whole list, which deliveredCount counts; if no entry matches, messageInfo
		// is cleared and nothing is sent.
		boolean found = false;

		//
		// all delivered messages are acknowledged, so the last
		// entry of the list ends the acknowledged range
		//
	        for (iter = _deliveredList.listIterator(); iter.hasNext();) 
	        {
	            messageInfo = (TibjmsxMsgId)iter.next();
		    if (messageInfo.sequenceID == msg._sequenceID
		    && messageInfo.cmid == msg._cmid)
		    {
			found = true;
		    }
    
	            deliveredCount++;
		    needAckAny |= messageInfo.needAck;
	        }

		if (!found)
	            messageInfo = null;
	    }
	    else // _deliveredMap != null
	    {
		// In map mode only the message's own record is acknowledged, found by its `cmid`.
		messageInfo = (TibjmsxMsgId)_deliveredMap.get(new Integer(msg._cmid));
		if (messageInfo != null)
		{
		    deliveredCount = 1;
		    needAckAny |= messageInfo.needAck;
		}
	    }

	    if (messageInfo == null)
	        return;
    
	    if (_connectionConsumerSession != null)
		ccDelList = new LinkedList();

	    // Auto, client and mode 23 acknowledgements wait for the server only in fault-tolerant
	    // mode, or when some record covers a queue or durable message.
	    if ((_ackMode == AUTO_ACKNOWLEDGE 
	    	|| _ackMode == CLIENT_ACKNOWLEDGE
	    	|| _ackMode == 23)
	    && (_ftmode || needAckAny))
	    {
                respid = Tibjmsx.getResponseID();
	    }

	    if (_ackMode == DUPS_OK_ACKNOWLEDGE 
	    || _ackMode == 24)
	    {
		boolean setTimer = false;
		synchronized (_ackwireLock)
		{
		    if (_ackwire == null)
			_ackwire = new TibjmsxStream(256);

		    // The first acknowledgement after a flush opens a new type 9 batch with response ID 0.
		    // It reserves 4 length bytes, which `_processDupsOkAcks` fills in.
		    if (_ackwire.curpos == 0)
		    {
			_ackwireStart = TibjmsMessage.startControlWire(_ackwire, 9, 0);

			_ackwire.writeString("sessid", false);
			_ackwire.writeObject(new Long(_sessid), 6, true);

			_ackwire.writeString("seqs", false);
			_ackwire.writeByte(10);

			_ackwireSeqLenPos = _ackwire.curpos;

			_ackwire.skipWrite(4);
			_ackwireSeqLenStart = _ackwire.curpos;
		    }

		    if (_deliveredList != null)
		    {
			// In list mode the records are removed as they are written, up to and including
			// `messageInfo`, which is the last one.
			for (iter = _deliveredList.listIterator(); iter.hasNext();)
			{
			    TibjmsxMsgId ackInfo = (TibjmsxMsgId)iter.next();

			    _ackwire.writeVarLong(ackInfo.consumerID);
			    _ackwire.writeVarLong(ackInfo.sequenceID);

			    iter.remove();

			    if (_connectionConsumerSession != null)
			        ccDelList.add(ackInfo);

			    _ackCount++;
			    if (ackInfo == messageInfo)
			        break;
			}
		    }
		    else
		    {
			_ackwire.writeVarLong(messageInfo.consumerID);
			_ackwire.writeVarLong(messageInfo.sequenceID);

			_deliveredMap.remove(new Integer(messageInfo.cmid));

			if (_connectionConsumerSession != null)
			    ccDelList.add(messageInfo);

			_ackCount++;
		    }

		    // A positive `Tibjmsx.dupsLimit` flushes as soon as the batch reaches that many pairs.
		    // Otherwise the connection's shared dups notifier is signalled below.
		    if (Tibjmsx.dupsLimit > 0 && _ackCount >= Tibjmsx.dupsLimit)
		    {
			_processDupsOkAcks();
			_ackCount = 0;
		    }
		    else
			setTimer = true;
		}

		if (setTimer)
		{
		    synchronized (TibjmsConnection._dupsNotifier)
		    {
			TibjmsConnection._haveDups = true;
			TibjmsConnection._dupsNotifier.notify();
		    }
		}

                if (_connectionConsumerSession != null)
                {
                    _connectionConsumerSession._removeConfirmed(ccDelList);
		    ccDelList = null;
                }

		return;
	    }

	    // Non-dups path: a fresh type 9 message, sent right away.
	    if (_ackwire == null)
		_ackwire = new TibjmsxStream(256);
	
	    _ackwire.reset();
	
	    //
	    // write all these directly to wire, including all the messages we've 
	    // received.
	    //
	    _ackwireStart = TibjmsMessage.startControlWire(_ackwire, 9, respid);

	    _ackwire.writeString("sessid", false);
	    _ackwire.writeObject(new Long(_sessid), 6, true);

	    if (consumer != null)
	    {
		synchronized (consumer._lock)
		{
		    // The flow-control count rides along with the acknowledgement only for implicit,
		    // non-connection-consumer sessions whose open consumer has consumed at least the
		    // requested count. The counts are saved so a failed send can restore them.
		    if (!_explicit && _connectionConsumerSession == null 
		    && !consumer._isClosed() && consumer._flowRequestCount > 0
		    && consumer._consumedCount >= consumer._flowRequestCount)
		    {
			// piggyback acknowledgement
			_ackwire.writeString("consid", false);
			_ackwire.writeObject(new Long(consumer._consid), 
						6, true);

			_ackwire.writeString("fcc", false);
			_ackwire.writeObject(new Integer(consumer._consumedCount), 
						5, true);

			savedFlowRequestCount = consumer._flowRequestCount;
			savedConsumedCount = consumer._consumedCount;

			//
			// clear the count after flow request has been sent
			//
		        consumer._consumedCount = 0;
		        consumer._flowRequestCount = 0;
		    }
		}
	    }

	    if (messageInfo != null)
	    {
	        _ackwire.writeString("seqs", false);
	        _ackwire.writeByte(10);

		_ackwireSeqLenPos = _ackwire.curpos;

		// Same length prefix scheme as in commit. The estimate counts every delivered record, and
		// the loop below writes all of them up to `messageInfo`.
		int len = deliveredCount * 18;
		if (len < 127)
		    _ackwire.skipWrite(1);
		else if (len < (1 << 14) - 1)
		    _ackwire.skipWrite(2);
		else
		    _ackwire.skipWrite(4);

		_ackwireSeqLenStart = _ackwire.curpos;

                // Entries are written up to messageInfo, the last one, and the later removal drops
                // the same deliveredCount entries.
                if (_deliveredList != null)
                {
                    for (iter = _deliveredList.listIterator(); iter.hasNext();)
                    {
                        TibjmsxMsgId ackInfo = (TibjmsxMsgId)iter.next();

                        _ackwire.writeVarLong(ackInfo.consumerID);
                        _ackwire.writeVarLong(ackInfo.sequenceID);

			if (ackInfo == messageInfo)
                            break;
		    }
		}
                else
                {
                    _ackwire.writeVarLong(messageInfo.consumerID);
                    _ackwire.writeVarLong(messageInfo.sequenceID);
		}

		int oldcurpos = _ackwire.curpos;

		_ackwire.curpos = _ackwireSeqLenPos;

		int seqLen = oldcurpos - _ackwireSeqLenStart;

		if (len < 127)
		    _ackwire.writeByte(seqLen);
		else if (len < (1<<14)-1)
		    _ackwire.writeShort(seqLen | (1<<15));
		else
		    _ackwire.writeInt(seqLen | (3<<30));

		_ackwire.curpos = oldcurpos;
	    }

	    TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
	}

	try
	{
	    if (respid == 0)
		_connection._link.send(_ackwire, 2);
	    else
	    {
	        respMsg = _connection._link.sendRequest(_ackwire, respid, _connection._requestTimeout, null, true);
	
	        if (respMsg == null || respMsg._type != 10)
		    ex = Tibjmsx.buildException(respMsg);
	    }
        }
        catch (JMSException ex0)
        {
            ex = ex0;
        }

	//
	// if ack failed on link error make sure to restore flow request
	// count and consumed count
	//
	if (ex != null)
	{
	    // If no reply came back at all, the flow-control counts reset above are restored, so the
	    // next acknowledgement carries them again.
	    if (consumer != null && savedFlowRequestCount > 0 && respMsg == null)
	    {
	        //
	        // put back flow request stuff in here
	        //
	        consumer._flowRequestCount = savedFlowRequestCount;
	        consumer._consumedCount = savedConsumedCount;
	    }

	    // For auto-acknowledge, an `IllegalStateException` built from a real reply is held back.
	    // The records are still removed below, and the exception is rethrown at the end.
	    if (_ackMode == AUTO_ACKNOWLEDGE && respMsg != null
	    && ex instanceof javax.jms.IllegalStateException)
	    {
	    }
	    else
	    {
	        throw ex;
	    }
	}

	if (messageInfo != null)
	{
	    //
	    // remove acknowledged messages from the delivered list
	    //
	    synchronized (_deliveredLock)
	    {
		if (_deliveredList != null)
		{
		    // Removes exactly the `deliveredCount` records from the head that were just written,
		    // with a guard in case the list is shorter by now.
		    for (int i=0; i<deliveredCount; i++)
		    {
		        if (_deliveredList.size() > 0)
			{
			    Object obj = _deliveredList.removeFirst();
			    if (_connectionConsumerSession != null)
			        ccDelList.add(obj);
			}
		    }
		}
		else
		{
		    _deliveredMap.remove(new Integer(messageInfo.cmid));
                    if (_connectionConsumerSession != null)
                        ccDelList.add(messageInfo);
		}
	    }
	}

	if (_connectionConsumerSession != null)
	{
	    if (ccDelList != null)
		_connectionConsumerSession._removeConfirmed(ccDelList);
	}

	if (_ackwire.buffer.length > 1024)
	    _ackwire = new TibjmsxStream(256);

	if (ex != null)
	    throw ex;
    }

    //
    // generalized routine for confirm auto/client 
    //
    public void _confirm(TibjmsMessage msg)
    throws JMSException
    {
	//
	// if transacted and confirmation is implicit do not do anything
	//
	if (_transacted && msg != null)
	    return;

	synchronized (_sessionLock)
	{
	    if (_closed)
		throw new javax.jms.IllegalStateException("Session is closed");

	    if (_transacted)
		_confirmTransacted();
	    else
		_confirmNonTransacted(msg);
	}
    }

    //
    // remove confirmed messages from the delivered list since 
    // they correspond to messages delivered to connection consumer
    // session.
    //
    void _removeConfirmed(LinkedList delivered)
    {
	// Called on a connection consumer session to drop records already confirmed through another
	// session. In map mode it empties the passed list as it goes.
	synchronized (_deliveredLock)
	{
	    if (_deliveredMap != null)
	    {
	        while (!delivered.isEmpty())
		{
		    TibjmsxMsgId msgId = (TibjmsxMsgId)delivered.removeFirst();
		    _deliveredMap.remove(new Integer(msgId.cmid));
		}
	    }

	    if (_deliveredList != null)
	    {
	        for (Iterator iter = _deliveredList.iterator(); iter.hasNext();)
		{
		    TibjmsxMsgId msgId = (TibjmsxMsgId)iter.next();
		    if (delivered.contains(msgId))
		        iter.remove();
	        }
	    }
	}
    }

    //
    //  Dispatcher class and routines to manage it
    //
    static class Dispatcher extends Thread 
    {
	/**
	 * Cleared to stop the run loop. `_close`, an interrupted wait, and `_processAsyncQueueChange`
	 * clear it.
	 */
	boolean			valid;
	private final TibjmsxSessionImp session;

	Dispatcher(TibjmsxSessionImp session)
	{
	    this.session = session;
	    valid = true;
	    setName("TIBCO EMS Session Dispatcher ("
		+ session._sessid + ")");
	
	    try
            {
                // The daemon flag is a library-wide option. A failure to set it is ignored.
                if (Tibjmsx.daemonDispatcher)
                    setDaemon(true);
            }
            catch (Exception ex)
            {
            }
	
	    // The thread starts in its own constructor, so creating a `Dispatcher` is enough to start
	    // dispatching.
	    start();
	}

	public void run()
	{
	    while (valid)
	    {
	        try
	        {
		    // `owns` is false, so each call waits for work. JMS errors are ignored and other
		    // exceptions are printed, so the loop continues until `valid` is cleared.
		    session._dispatchAsyncMessage(this, false);
	        }
	        catch (javax.jms.JMSException ex)
	        {
	        }
	        catch (Exception ex)
	        {
		    //
		    // print(ex) and then ignore
		    //
		    Tibjmsx.print("Exception has been thrown while dispatching messages:");
		    ex.printStackTrace();
	        }
	    }
	}
    }

    void _processAsyncQueueChange()
    {
	synchronized (_localLock)
	{
	    // An empty queue with no session listener is dropped, which stops the dispatcher in the
	    // else branch below.
	    if (_asyncQueue != null && _asyncQueue.size() == 0 && _listener == null)
		_asyncQueue = null;

            if (_asyncQueue != null)
	    {
		// A dispatcher is started only when some consumer is queued, and never for a connection
		// consumer session.
		if (_asyncQueue.size() > 0 && _connectionConsumerSession == null)
		{
		    if (_dispatcher == null)
  		        _dispatcher = new Dispatcher(this);
		}
	    }
    	    else
    	    {
		if (_dispatcher != null)
    	        {
    	    	    _dispatcher.valid = false;
    	    	    // A dispatcher waiting on the session is woken so it sees `valid` cleared and
    	    	    // exits.
    	    	    if (_dispatchOwner == this)
    	    	        _dispatchLock.notify(); 
    	            _dispatcher = null;
    	        }
    	    }
	}
    }

    //
    // utility method to process selectors -- client
    //
    private void _processSelector(TibjmsMessage msg, String selector)
    throws JMSException
    {
	TibjmsxStream selectorWire = null;

	// An empty or null selector adds nothing. A selector that fails to parse throws from
	// `buildTree` to the caller.
	if (selector != null && selector.length() > 0)
	{
	    TibjmsxSelector sbld = new TibjmsxSelector(selector);
    	    sbld.buildTree();
	
	    selectorWire = sbld.getWire();
	    if (selectorWire != null)
	    {
	        msg.setStringProperty("selector", selector);
	        msg._setBytesProperty("selbytes", 
			selectorWire.buffer, 0, selectorWire.curpos);
	    }
	}
    }

    //
    // sends a wakeup request; returns true if a response arrived
    //
    private boolean _processNoWait(TibjmsMessageConsumer consumer)
    throws JMSException
    {
	// A wakeup request (type 29) is sent only for a started, non-routed consumer that needs a
	// query, outside connection consumer sessions, on protocol versions above 2.
	if (_started && !consumer._routed && consumer._needQuery && 
	_connectionConsumerSession == null && _connection._protocolVersion > 2)
	{
	    TibjmsMessage msg = new TibjmsMessage(29, 
		Tibjmsx.getResponseID(), 9);

	    // Any reply makes `_receive` try one more time to fetch a message. A null reply ends the
	    // no-wait receive with null.
	    TibjmsMessage response = _connection._link.sendRequestMsg(msg, -60000, null);
	
	    if (response != null)
		return(true);
	}

	return(false);
    }

    //
    // Common Session method to remove a specific consumer messages from delivered
    //
    void _removeConsumerMessages(TibjmsMessageConsumer consumer)
    {
	// Drops every delivered record of one consumer, whether the session keeps a list or a map.
	synchronized (_deliveredLock)
	{
            if (_deliveredList != null)
            {
		Iterator iter = null;
            	TibjmsxMsgId mi;

		for (iter = _deliveredList.listIterator(); iter.hasNext();)
		{
		    mi = (TibjmsxMsgId)iter.next();
	
		    if (consumer._consid == mi.consumerID)
		        iter.remove();
		}
            }
            else if (_deliveredMap != null)
            {
		Iterator iter = null;
            	TibjmsxMsgId mi;

		for (iter = _deliveredMap.values().iterator(); iter.hasNext();)
		{
		    mi = (TibjmsxMsgId)iter.next();
	
		    if (consumer._consid == mi.consumerID)
		        iter.remove();
		}
            }
	}
    }

    //
    // Method to get the delivered messages of the consumer
    //
    Vector _getDeliveredMessages(TibjmsMessageConsumer consumer)
    {
	// Returns this consumer's delivered records in stored order, or null when there are none.
	Vector ret = null;

	synchronized (_deliveredLock)
	{
            if (_deliveredList != null)
            {
        	Iterator iter = null;
            	TibjmsxMsgId mi;

		for (iter = _deliveredList.listIterator(); iter.hasNext();)
		{
		    mi = (TibjmsxMsgId)iter.next();
	
		    if (consumer._consid == mi.consumerID)
		    {
			if (ret == null)
			    ret = new Vector();
			ret.add(mi);
		    }
		}
            }
            else if (_deliveredMap != null)
            {
		Iterator iter = null;
            	TibjmsxMsgId mi;

		for (iter = _deliveredMap.values().iterator(); iter.hasNext();)
		{
		    mi = (TibjmsxMsgId)iter.next();
	
		    if (consumer._consid == mi.consumerID)
		    {
			if (ret == null)
			    ret = new Vector();
			ret.add(mi);
		    }
		}
            }
	}

	return (ret);
    }

    //
    // For the given XID return the map keyed by consumer id
    //
    HashMap _getConsumersForXid(Xid xid)
    {
	// The map is used as a set of consumer IDs with records in the given XA branch; every value is
	// null.
	HashMap map = new HashMap();

	synchronized (_deliveredLock)
	{
	    Iterator iter = null;
            if (_deliveredList != null)
                iter = _deliveredList.listIterator();
            else if (_deliveredMap != null)
		iter = _deliveredMap.values().iterator();

	    if (iter != null)
	    {
		TibjmsxMsgId minfo = null;
		for (; iter.hasNext();)
		{
		    minfo = (TibjmsxMsgId)iter.next();
		    if (TibjmsXid.isSame(xid, (Xid)minfo.xid))
		    {
		        Long clong = new Long(minfo.consumerID);

		        if (!map.containsKey(clong))
			    map.put(clong, null);
		    }
		}
	    }
	}

	return (map);
    }

    //
    // For the XA RollbackReplyMessage create the appropriate wire
    // returns number of messages written
    //
    int _writeXARollbackMessages(Xid xid, HashMap map, TibjmsxStream wire)
    {
	// Writes, for each consumer in `map`, its records in the XA branch as consumer and sequence
	// pairs. For example, keys {5, 9} and records (5,100,x), (9,101,x), (5,102,y) for branch x
	// write 5/100 and 9/101 and return 2.
	int count = 0;

	if (map == null || wire == null)
	    return (0);

	synchronized (_deliveredLock)
	{
	    Iterator iter = null;
	    TibjmsxMsgId minfo = null;
	
	    for (Iterator iter0 = map.keySet().iterator(); iter0.hasNext();)
	    {
		long consid = ((Long)iter0.next()).longValue();

	        iter = null;
            	if (_deliveredList != null)
                    iter = _deliveredList.listIterator();
            	else if (_deliveredMap != null)
		    iter = _deliveredMap.values().iterator();

		//	
		// now write out all the messages for this consumer
		//
	        if (iter != null)
		{
		    for (; iter.hasNext();)
		    {
		        minfo = (TibjmsxMsgId)iter.next();
		        if (minfo.consumerID != consid
		        || !TibjmsXid.isSame(xid, (Xid)minfo.xid))
			    continue;

	        	wire.writeVarLong(minfo.consumerID);
		        wire.writeVarLong(minfo.sequenceID);

			count++;
		    }
		}
	    }
	}

	return (count);
    }

    //
    // set xid on msgids and write their sequences to the wire
    //
    void _setXidAndWriteDelivered(TibjmsxStream wire, Xid xid, boolean wasRollback)
    {
	// Only `_deliveredList` is handled. During a rollback, untagged records and records of this
	// branch are written out. Every untagged record is then tagged with `xid`.
	synchronized (_deliveredLock)
	{
	    if (_deliveredList == null || _deliveredList.size() == 0)
		return;

	    TibjmsxMsgId minfo1;
	    for (Iterator iter = _deliveredList.listIterator(); iter.hasNext();)
	    {
	        minfo1 = (TibjmsxMsgId)iter.next();

	        if (wasRollback 
		&& (minfo1.xid == null || TibjmsXid.isSame(xid, (Xid)minfo1.xid)))
		{
	            wire.writeVarLong(minfo1.consumerID);
	            wire.writeVarLong(minfo1.sequenceID);
		}

		if (minfo1.xid == null)
		    minfo1.xid = xid;
	    }
	}
    }

    //
    // Session method for clearing the delivered messages
    //
    void _clearDelivered()
    {
	synchronized (_deliveredLock)
	{
    	    if (_deliveredList != null)
	        _deliveredList.clear();
    	    else if (_deliveredMap != null)
	        _deliveredMap.clear();

            _redeliveredMap = null;
	}
    }

    //
    // Session method for clearing the delivered messages of a transaction
    //
    Vector _clearDeliveredForXid(Xid xid)
    {
	// Removes the branch's records, clears their tag, and drops them from the redelivery index.
	// Their sequence IDs are returned as `Long` values.
	Vector oldDelivered = new Vector();

	synchronized (_deliveredLock)
	{
	    Iterator iter = null;
            if (_deliveredList != null)
                iter = _deliveredList.listIterator();
            else if (_deliveredMap != null)
		iter = _deliveredMap.values().iterator();

	    if (iter != null)
	    {
		for (; iter.hasNext();)
		{
		    TibjmsxMsgId minfo = (TibjmsxMsgId)iter.next();

		    if (TibjmsXid.isSame(xid, (Xid)minfo.xid))
		    {
		        Long seqlong = new Long(minfo.sequenceID);
		        oldDelivered.addElement(seqlong);

            		if (_redeliveredMap != null)
			    _redeliveredMap.remove(seqlong);

			minfo.xid = null;
    			iter.remove();
		    }
		}
	    }
	}

	return (oldDelivered);
    }

    //
    // clear only the delivered messages that have sequences in oldDelivered
    //
    void _clearDelivered(Vector oldDelivered)
    {
	synchronized (_deliveredLock)
	{
	    //
	    // Remove the delivered messages from consumers
	    //
	    Iterator iter = null;
            if (_deliveredList != null)
                iter = _deliveredList.listIterator();
            else if (_deliveredMap != null)
		iter = _deliveredMap.values().iterator();

	    if (iter != null)
	    {
		for (; iter.hasNext();)
		{
		    TibjmsxMsgId minfo = (TibjmsxMsgId)iter.next();

		    // `Vector.contains` is linear, so this costs records times sequence IDs.
		    if (oldDelivered.contains(new Long(minfo.sequenceID)))
    		    iter.remove();
		}
	    }
	}
    }

    //
    // generic TibjmsSession methods to operate on old delivered messages 
    //
    void _clearConsumerMessages()
    {
	synchronized (_localLock)
	{
	    //
	    // Clear all the messages in their queue
	    //
	    for (int i=0; i<_consumers.size(); i++)
		_clearConsumerMessagesInternal((TibjmsMessageConsumer)_consumers.elementAt(i));
	}
    }

    /**
     * Consumers are looked up by ID through the connection. IDs the connection no longer knows
     * give null, which `_clearConsumerMessagesInternal` skips.
     */
    void _clearConsumerMessages(HashMap ccMap)
    {
	synchronized (_localLock)
	{
	    //
	    // Get the original consumer and clear their messages
	    //
	    for (Iterator iter = ccMap.keySet().iterator(); iter.hasNext();)
		_clearConsumerMessagesInternal(_connection._getConsumer((Long)iter.next()));
	}
    }

    private void _clearConsumerMessagesInternal(TibjmsMessageConsumer consumer)
    {
	if (consumer == null)
	    return;

	consumer._clearMessages();

	// After its queue is emptied, the consumer is repositioned, so the dispatcher does not pick it
	// for a message it no longer has.
	if (_asyncQueue != null)
	    _asyncQueue.positionMember(consumer, false);
    }

//
// delivers the message to the listener, retrying once on failure in
// auto and dups-ok modes
//
    void _submit(MessageListener listener, TibjmsMessage msg)
    {
        // Counts calls to `onMessage`. For example, a first exception leaves `attempts` at 1 and
        // retries with `JMSRedelivered` set; a second exception makes it 2 and gives up.
        int attempts = 0; 
	for (;;)
	{
	    try
	    {
		attempts++;
		listener.onMessage(msg);
    
		return;
	    }
	    catch (Exception ex)
	    {
		Tibjmsx.print("**Exception in MessageListener**:");
		ex.printStackTrace(System.err);
	
		if (ex instanceof JMSException)
		{
		     if (((JMSException)ex).getLinkedException() != null)
		     {
			 Tibjmsx.print("Linked Exception:");
			 ((JMSException)ex).getLinkedException().printStackTrace(System.err);
		     }
		}

		// Only non-transacted auto and dups-ok sessions outside a connection consumer retry. Other
		// sessions print the error and return.
		if (!_transacted) 
		{
		    if (_ackMode == AUTO_ACKNOWLEDGE || _ackMode == DUPS_OK_ACKNOWLEDGE)
		    {
		        if (_connectionConsumerSession == null && attempts < 2)
		        {
			    msg._JMSRedelivered = true;
			    continue;
		        }
		    }
		}

		return;
	    }
	}
    }

    //
    // internal _doAutoAcknowledge method required after onMessage
    // note that session lock is held around this method
    //
    void _doAutoAcknowledge(TibjmsMessage message)
    throws JMSException
    {
	// Runs after each delivered message. Auto and dups-ok modes confirm it, and every mode sends
	// any due flow-control reply.
	if (!_transacted) 
	{
	    if (_ackMode == AUTO_ACKNOWLEDGE || _ackMode == DUPS_OK_ACKNOWLEDGE)
	    {
		_confirm(message);

		if (_connection._traceTarget != 0)
		{
		    TibjmsxTrace.write(_connection._traceTarget,
		    "{0} acknowledge conn={1,number,###0.##} sess={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
		    new Object[] { "auto", new Long(_connection._connid), new Long(_sessid), 
		    	new Long(message._sequenceID), 
			message._JMSMessageID != null ? message._JMSMessageID : "{not set}" });
		}
	    }
	}

        //
        // reply to rid
        //
	_replyToRid(message);
    }

    void _replyToRid(TibjmsMessage message) 
    throws JMSException
    {
	if (message._consumer == null
	|| !(message._consumer instanceof TibjmsMessageConsumer))
	    return;

	TibjmsMessageConsumer consumer = (TibjmsMessageConsumer)message._consumer;
	TibjmsMessage rmsg = null;

	synchronized (consumer._lock)
	{
	    //
	    // Send flow control reply once enough messages were consumed
	    //
	    if (_connectionConsumerSession == null)
	    {
		// Once a consumer has consumed as many messages as the server asked for, a reply with the
		// count is built and both counters reset. For example, 50 requested and 50 consumed sends
		// `fcc` = 50.
		if (consumer._flowRequestCount > 0 &&
		    consumer._consumedCount >= consumer._flowRequestCount)
		{
		    rmsg = new TibjmsMessage(10);

		    rmsg.setLongProperty("consid", consumer._consid);
		    rmsg.setLongProperty("sessid", _sessid);
		    rmsg.setIntProperty("fcc", consumer._consumedCount);

		    consumer._consumedCount = 0;
		    consumer._flowRequestCount = 0;
		}
	    }
	}

	// The reply is sent after the consumer's lock is released.
	if (rmsg != null)
	    _connection._link.send(rmsg, 1);
    }

    //	
    // called from multiple threads and added message when holding its
    // dispatcher lock
    //
    void _addDelivered(TibjmsMessageConsumer consumer, TibjmsMessage msg)
    {
	// Non-transacted mode 22 never records deliveries, so there is nothing to acknowledge or
	// recover later.
	if (!_transacted 
	    && (_ackMode == 22))
	{
	    return;
	}

	synchronized (_deliveredLock)
	{
	    //
	    // Add the message to delivered list
	    //
	    boolean needAck = false;
	    // Queue and durable subscription messages need a server acknowledgement.
	    // `_confirmNonTransacted` uses this flag to decide whether to wait for a reply.
	    if (consumer._destination instanceof Queue 
	    || consumer._durableName != null)
	    {
		needAck = true;
	    }

	    TibjmsxMsgId minfo = new TibjmsxMsgId(consumer._consid, 
		msg._sequenceID, msg._cmid, needAck);

	    // Explicit non-transacted sessions key records by `cmid`, so a second delivery with the
	    // same `cmid` replaces the first. All other sessions append in delivery order.
	    if (!_transacted && _explicit)
	    {
		if (_deliveredMap == null)
		    _deliveredMap = new HashMap();

		_deliveredMap.put(new Integer(msg._cmid), minfo);
	    }
	    else  // _transacted || !_explicit
	    {
		if (_deliveredList == null)
		    _deliveredList = new LinkedList();

		_deliveredList.add(minfo);
	    }
	}
    }

    //
    // gets the _nextAsyncMessage from the main _asyncQueue 
    //
    TibjmsMessage _nextAsyncMessage()
    {
	// Nothing is taken while the session is stopped or has no async queue.
	if (_asyncQueue == null || !_started)
	    return(null);

	TibjmsMessage msg = null;
	TibjmsMessageConsumer consumer;
        while (msg == null)
	{
            synchronized (_localLock)
            {
		consumer = (TibjmsMessageConsumer)_asyncQueue.get();
		if (consumer == null)
		    return(null);

		// A consumer in the async queue must have a queued message; finding none is treated as an
		// internal error.
		msg = consumer._getNextMessage();
	        if (msg == null)
		    throw new InternalError("DPQueue error: no messages");

	        //
	        // this is an absolute max, i.e. the max message sequence that will
	        // result in a redelivered message
	        //
	        if (_deliveredMax < msg._sequenceID)
		    _deliveredMax = msg._sequenceID;

	        // After removing one message the consumer is repositioned, so others get their turn in
	        // priority order.
	        _asyncQueue.positionMember(consumer, false);
	    }

	    // Expired messages are skipped after their flow-control reply and the next consumer is
	    // tried, except on undelivered-queue consumers and for negative response IDs.
	    if (!msg._isExpired() 
	    || consumer._forUndelivered || msg._responseID < 0)
		break;

            try
            {
	        _replyToRid(msg);
	    }
            catch (JMSException ex)
            {
            }

	    msg = null;
	}

	return(msg);
    }

    void _checkAndThrowIllegalStateException(Destination destination)
	throws javax.jms.IllegalStateException
    {
	// A null or foreign destination passes both checks; the callers validate destinations
	// separately.
	if ((destination instanceof TibjmsTopic) && (this instanceof QueueSession))
	    throw new javax.jms.IllegalStateException("Instance of QueueSession");
	if ((destination instanceof TibjmsQueue) && (this instanceof TopicSession))
	    throw new javax.jms.IllegalStateException("Instance of TopicSession");
    }

    protected String _getTypeStr()
    {
	String str = "";

	// Prefix used in trace lines. An XA session adds `XA`, and a plain non-XA session gives an
	// empty string.
	if (this instanceof QueueSession)
	{
	    if (_xa)
		str = "XAQueue";
	    else
	        str = "Queue";
	}
	else if (this instanceof TopicSession)
	{
	    if (_xa)
		str = "XATopic";
	    else
	        str = "Topic";
	}
	else if (this instanceof Session)
	{
	    if (_xa)
		str = "XA";
	    else
	        str = "";
	}

	return(str);
    }

    public Deflater _getDeflater()
    {
	// Created on first use with level -1, the `Deflater` default compression level. `_close` ends
	// it.
	if (_deflater == null)
		_deflater = new Deflater(-1);

	return (_deflater);
    }

    public boolean _allowsCompression()
    {
	// Compression is offered only when the connection speaks protocol version 2 or newer.
	return (_connection != null && _connection._protocolVersion >= 2);
    }

    public long _getSessid()
    {
	return (_sessid);
    }

    //
    // get utcOffset
    //
    public long _getUTCoffset()
    {
	if (_connection == null)
		return (0);

	return (_connection._UTCoffset);
    }

    //
    // confirms only when the acknowledge mode is not automatic
    //
    public void _confirmNonAuto(TibjmsMessage msg)
    throws JMSException
    {
	// Auto and dups-ok sessions confirm in `_doAutoAcknowledge`, so an explicit acknowledge is
	// ignored for them.
	if (_ackMode == AUTO_ACKNOWLEDGE || _ackMode == DUPS_OK_ACKNOWLEDGE)
	    return;

	_confirm(msg);
    }

    public boolean shouldTrace()
    {
	return (_connection._traceTarget != 0);
    }

    //
    // get and cache tracer
    //
    private TibjmsxTrace _tracer = null;
    public TibjmsxTracer getTracer()
    {
	// Created once per session on first request and then reused.
	if (_tracer == null)
		_tracer = new TibjmsxTrace();

	return (_tracer);
    }
}
