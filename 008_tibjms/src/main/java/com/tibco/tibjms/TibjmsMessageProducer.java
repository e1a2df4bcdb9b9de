/*
 * Implements a JMS message producer: it checks each send's arguments, stamps the header fields
 * onto the message under a per-producer lock, and passes the message to the session's _publish.
 * Every send overload goes through _publish. The overloads differ only in whether the caller gives
 * a destination and whether delivery mode, priority and TTL come from the arguments or from the
 * producer's stored defaults. The first send with a completion listener switches on async sending:
 * it creates a TibjmsCompletionEventProcessor and registers the producer with the session. As link
 * send callback, linkPreSend ties the pair stored by _setAsyncSendData to the server response, and
 * linkSendError withdraws it again. close waits for pending completion events before it tears that
 * state down, and helper methods keep and prune per-destination TibjmsxMRD rate records.
 */
package com.tibco.tibjms;

import java.util.Iterator;

import javax.jms.CompletionListener;
import javax.jms.Message;

public class TibjmsMessageProducer implements javax.jms.MessageProducer, TibjmsxConst, TibjmsxLinkSendCallback
{
	/**
	 * Destination bound at creation; null makes this an unbound producer that needs a destination
	 * on every send, and _publish, _getMRD and _cleanupMRD all branch on it.
	 */
	TibjmsDestination	_destination = null;
	protected TibjmsxSessionImp    _session = null;
	boolean			_disableMsgID = false;
	boolean			_disableMsgTimestamp = false;
	int			_deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
	int			_priority = javax.jms.Message.DEFAULT_PRIORITY;
	long			_ttl = 0;
	long			_deliveryDelay = 0;
	
	/**
	 * Producer id given at construction; it is copied into each sent message's _prodid and printed
	 * in every trace line.
	 */
	long			_prodid = 0;
	int			_npsend_mode = 0;
	/**
	 * Monitor that guards the closed check, header stamping, and the creation and removal of the
	 * completion event processor.
	 */
	Object			_lock = new Object();
	boolean			_closed = false;
	/**
	 * Holds a single TibjmsxMRD for a bound producer, but a HashMap from destination address to
	 * TibjmsxMRD for an unbound one.
	 */
	Object			_trateData = null; //keep track of msg rate when sending to topic
	Object			_qrateData = null; //keep track of msg rate when sending to queue
	long			_lastCleanupMRD = 0; 
	/**
	 * Serves both as the minimum gap between cleanup passes and as the age after which a map entry
	 * stamped by an earlier pass is dropped.
	 */
	static final long	_FC_CLEANUP_TIME= 3000; // cleanup MRD data every so often
	/**
	 * Also the map size below which _cleanupMRDHash prunes nothing.
	 */
	static final int	_FC_MAX_MSGS	= 1024;
	static final int	_FC_MAX_BYTES	= 65536;
	static final long	_FC_MAX_INTERVAL= 250;
	//CompletionListener variables
	TibjmsCompletionEventProcessor	_clEventProcessor = null;
	Message				_asyncMessage = null; //Used to pass msg pointer from the send call to linkPreSend
	CompletionListener		_asyncCompletionListener = null; //Used to pass listener pointer from the send call to linkPreSend


	/**
	 * Returns the rate record for msg's destination, creating it only when create is true;
	 * otherwise it yields null when nothing is recorded yet. For an unbound producer
	 * msg._JMSDestination must already be set and be a TibjmsDestination, because its address is
	 * the map key.
	 */
	TibjmsxMRD _getMRD(TibjmsMessage msg, boolean create)
	{
		TibjmsxMRD mrdata=null;
		Object qdata = null;
		
		// A bound producer keeps one record for all sends, whatever destination the message
		// carries.
		if (_destination != null) {
			if (_trateData == null && create) {
				_trateData = new TibjmsxMRD();
			}
			return (TibjmsxMRD)_trateData;
		}
		// Any destination that is not a Topic, queues included, is kept in the separate _qrateData
		// map.
		if (msg._JMSDestination instanceof javax.jms.Topic) {
			if (_trateData == null) {
				if (!create) {
					return null;
				}
				_trateData = new java.util.HashMap();
			}
			qdata = (java.util.HashMap)_trateData;
		} else {
			if (_qrateData == null) {
				if (!create) {
					return null;
				}
				_qrateData = new java.util.HashMap();
			}
			qdata = (java.util.HashMap)_qrateData;
		}
		// A topic and a queue with the same address get separate records because they live in
		// different maps, while repeated sends to one topic share a record.
		mrdata = (TibjmsxMRD)((java.util.HashMap)qdata).get(((TibjmsDestination)msg._JMSDestination)._address);
		if (mrdata == null) {
			if (!create) {
				return null;
			}
			mrdata = new TibjmsxMRD();
			((java.util.HashMap)qdata).put(((TibjmsDestination)msg._JMSDestination)._address, mrdata);
		}
		return mrdata;
	}

	/**
	 * A tc of 0 means use the current clock. The first call only sets the baseline, and after that
	 * pruning runs at most once per _FC_CLEANUP_TIME. For example, with baseline 1000, a call at
	 * 3500 returns (2500 < 3000), while a call at 4200 prunes and moves the baseline to 4200.
	 */
	void _cleanupMRD(long tc)
	{
		if (_destination != null) {
			return;
		}
		if (tc == 0) {
			tc = System.currentTimeMillis();
		}
		if (_lastCleanupMRD == 0) {
			_lastCleanupMRD = tc;
			return;
		}
		if (tc - _lastCleanupMRD < _FC_CLEANUP_TIME) {
			return;
		}
		_lastCleanupMRD = tc;
		_cleanupMRDHash(_trateData, tc);
		_cleanupMRDHash(_qrateData, tc);
	}

	/**
	 * Prunes in two passes: an entry with fc_time 0 is stamped now, and an entry stamped at least
	 * 3000 ms earlier is removed. With a stamp at 4200 and a pass at 7300, 3100 >= 3000 removes
	 * it.
	 */
	void _cleanupMRDHash(Object data, long tc)
	{
		Iterator iter=null;
		String key = null;
		TibjmsxMRD mrdata = null;

		// Skips the single TibjmsxMRD a bound producer keeps, and skips unallocated maps.
		if (data == null || !(data instanceof java.util.HashMap)) {
			return;
		}
		// Maps with fewer than 1024 destinations are left untouched.
		if (((java.util.HashMap)data).size() < _FC_MAX_MSGS) {
			return;
		}
		for (iter = ((java.util.HashMap)data).keySet().iterator(); iter.hasNext();) {
			key = (String)iter.next();
			mrdata = (TibjmsxMRD)((java.util.HashMap)data).get(key);
			if (mrdata.fc_time == 0) {
				mrdata.fc_time = tc;
			} else if (tc - mrdata.fc_time >= _FC_CLEANUP_TIME) {
				// Removal goes through the iterator because the loop is walking the map's key set.
				iter.remove();
			}
		}
	}

	/**
	 * A producer also counts as closed once its session is closed, even if its own close was never
	 * called.
	 */
	boolean _isClosed()
	{
		return _closed || _session._closed;
	}

	/**
	 * with_dest is true for the overloads that take a destination, and with_qos_params marks
	 * explicit delivery mode, priority and TTL, which only changes the trace format. Every check
	 * runs before any header is written, so a rejected call leaves the message untouched.
	 */
	TibjmsMessage _publish(javax.jms.Destination dest, javax.jms.Message msg, boolean with_dest, int delivery_mode, int priority, long ttl, boolean with_qos_params, javax.jms.CompletionListener listener) throws javax.jms.JMSException
	{
		boolean	mv = false;		// if TRUE then copy the header values back to the foreign message
		TibjmsDestination target=null;
		TibjmsMessage msgptr=null;

		synchronized (_lock) {
			if (_isClosed()) {
				throw new javax.jms.IllegalStateException("Producer is closed");
			}
			if (with_dest) {
				// with_dest means a destination is mandatory for explicit send
				if (dest == null) {
					throw new javax.jms.InvalidDestinationException("Destination not specified");
				}
				// An explicit destination is rejected on a bound producer with an unchecked
				// exception rather than a JMSException.
				if (_destination != null) {
					throw new UnsupportedOperationException("Illegal to use destination for this producer");
				}
				// A throwaway producer is created and closed here so that any error createProducer
				// raises for this destination in a transacted session surfaces before the message
				// is stamped.
				if ((Tibjmsx.TXSendDestCheck) && _session.getTransacted()) {
					// in case this is not allowed, we let this code produce an
					// early exception.  Do not register the producer obviously.
					((TibjmsMessageProducer)_session.createProducer(dest)).close();
				}
			} else if (_destination == null) {
				throw new UnsupportedOperationException("A destination is required for this producer");
			}
			// Callers without a destination always pass null here, so the target falls back to the
			// bound destination.
			if (dest == null) {
				target = _destination;
			} else if (dest instanceof TibjmsDestination) {
				target = (TibjmsDestination)dest;
			} else {
				throw new javax.jms.InvalidDestinationException("Foreign destinations not supported");
			}

			if (msg == null) {
				throw new javax.jms.MessageFormatException("Null message object");
			} 	
			if (!Tibjmsx.checkDeliveryMode(delivery_mode, this)) {
				throw new javax.jms.JMSException("Invalid delivery mode: " + delivery_mode);
			}
			if (priority < 0 || priority > 9 ) {
				throw new javax.jms.JMSException("Invalid priority value: " + priority);
			}
			if (ttl < 0) {
				throw new javax.jms.JMSException("Invalid time to live value: " + ttl);
			}
			// A foreign message is converted to a TibjmsMessage, and mv records that its headers
			// must be copied back after the send.
			if (!(msg instanceof TibjmsMessage)) {
				msgptr = TibjmsMessage._convertForeign(msg);
				mv = true;
			} else {
				msgptr = (TibjmsMessage)msg;
			}
			msgptr._prodid = _prodid;
			msgptr._JMSPriority = priority;
			msgptr._JMSDeliveryMode = delivery_mode;
			msgptr._JMSDestination = target;
			if (!_disableMsgID) {
				// The id is the session's _msgid prefix followed by a sequence value from
				// Tibjmsx.getClientIDSeq.
				msgptr._JMSMessageID = _session._msgid + Tibjmsx.getClientIDSeq();
			} else {
				msgptr._JMSMessageID = null;
			}
			long	ctime = System.currentTimeMillis();
			// Local clock shifted by the connection's UTC offset. For example, ctime 1,000,000
			// with offset 500 gives 1,000,500; a delay of 2000 then gives a delivery time of
			// 1,002,500, and a ttl of 60000 gives an expiration of 1,060,500.
			long gmtCurrentTime = ctime + _session._connection._getUTCoffset();	
			// client should always have JMSTimestamp when _deliveryDelay is set, so
			// to avoid deliveryTime less than current client time
			if (!_disableMsgTimestamp || (_deliveryDelay != 0)) {
				// With timestamps disabled and no delay, _JMSTimestamp is not assigned, so the
				// message keeps whatever value it already had.
				msgptr._JMSTimestamp = gmtCurrentTime;
			}
			long gmtDeliveryTime = gmtCurrentTime + _deliveryDelay; 
			// The delivery time is set even with zero delay, when it equals the stamped time; only
			// a non-zero delay sets _userSetdeliveryTime.
			msgptr._JMSDeliveryTime = gmtDeliveryTime;
			if (_deliveryDelay != 0) {
				msgptr._userSetdeliveryTime = true;
			}
			// A ttl of 0 stores an expiration of 0 instead of current time plus zero.
			if (ttl == 0) {
				msgptr._JMSExpiration = 0;
			} else {
				msgptr._JMSExpiration =  gmtCurrentTime  + ttl;
			}
			// Async mode is switched on lazily and stays on until _waitForCompletionListeners is
			// called with disable.
			if (listener != null && !_isAsyncSendingEnabled()) {
				_enableAsyncSending();
			}
			// The session receives the local clock value ctime, not the UTC-adjusted time stamped
			// into the headers.
			_session._publish(this, msgptr, ctime, listener);
			// The copy-back runs only if the session publish returned without throwing.
			if (mv) {
				// copy the header values of the converted message back to the foreign message
				msg.setJMSPriority(msgptr.getJMSPriority());
				msg.setJMSDeliveryMode(msgptr.getJMSDeliveryMode());
				msg.setJMSDestination(msgptr.getJMSDestination());
				msg.setJMSMessageID(msgptr.getJMSMessageID());
				msg.setJMSTimestamp(msgptr.getJMSTimestamp());
				msg.setJMSExpiration(msgptr.getJMSExpiration());
				msg.setJMSDeliveryTime(msgptr.getJMSDeliveryTime());
			}
		}
		// Tracing runs after the lock is released and picks one of four formats. For example,
		// send(msg) has dest null and with_qos_params false, so it uses the first format, without
		// destination or QoS fields.
		if (_session._connection._traceTarget != 0) {
			if (dest == null && !with_qos_params) {
				TibjmsxTrace.write(_session._connection._traceTarget, 
					"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4}",
					new Object[] {
						(Object)_getTypeStr(),
						new Long(_session._connection._connid),
						new Long(_session._sessid),
						new Long(_prodid),
						(msgptr._JMSMessageID != null ? msgptr._JMSMessageID : (Object)"{not set}")
					} );
			} else if (dest == null && with_qos_params) {
				TibjmsxTrace.write(_session._connection._traceTarget, 
					"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4} dlvmode={5,number,###0.##} pri={6,number,###0.##} ttl={7,number,###0.##}",
					new Object[] {
						(Object)_getTypeStr(),
						new Long(_session._connection._connid),
						new Long(_session._sessid),
						new Long(_prodid),
						(msgptr._JMSMessageID != null ? msgptr._JMSMessageID : (Object)"{not set}"),
						new Integer(delivery_mode),
						new Integer(priority),
						new Long(ttl)
					} );
			} else if (dest != null && !with_qos_params) {
				TibjmsxTrace.write(_session._connection._traceTarget, 
					"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5}",
					new Object[] {
						(Object)_getTypeStr(),
						new Long(_session._connection._connid),
						new Long(_session._sessid),
						new Long(_prodid),
						target._address,
						(msgptr._JMSMessageID != null ? msgptr._JMSMessageID : (Object)"{not set}")
					} );
			} else if (dest != null && with_qos_params) {
				TibjmsxTrace.write(_session._connection._traceTarget, 
					"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5} dlvmode={6,number,###0.##} pri={7,number,###0.##} ttl={8,number,###0.##}",
					new Object[] {
						(Object)_getTypeStr(),
						new Long(_session._connection._connid),
						new Long(_session._sessid),
						new Long(_prodid),
						target._address,
						(msgptr._JMSMessageID != null ? msgptr._JMSMessageID : (Object)"{not set}"),
						new Integer(delivery_mode),
						new Integer(priority),
						new Long(ttl)
					} );
			}
		} 
		// For a foreign input this returns the converted message, not the caller's object.
		return msgptr;
	}

	/**
	 * destination may be null, which creates an unbound producer.
	 */
	TibjmsMessageProducer(TibjmsxSessionImp session, long prodid, TibjmsDestination destination) throws javax.jms.JMSException
	{
		_session =  session;
		_destination = destination;
		_prodid = prodid;
	}

	/**
	 * The label comes from the JMS subinterface the runtime object implements.
	 */
	protected String _getTypeStr()
	{
		String	type = "";
		if (this instanceof javax.jms.TopicPublisher) {
			type = "TopicPublisher";
		} else if (this instanceof javax.jms.QueueSender) {
			type = "QueueSender";
		} else {
			type = "Producer";
		}
		return type;
	}

	public javax.jms.Destination getDestination() throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _destination;
	}

	public void setDisableMessageID(boolean value) throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_disableMsgID = value;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget, 
				"Producer Set DisableMessageId={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				new Object[] {
					(Object)(_disableMsgID ? "true" : "false"),
					new Long(_session._connection._connid),
					new Long(_session._sessid),
					new Long(_prodid)
				} );
		}
	}

	public boolean getDisableMessageID() throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _disableMsgID;
	}

	public void setDisableMessageTimestamp(boolean value) throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_disableMsgTimestamp = value;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget, 
				"Producer Set DisableTimeStamp={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				new Object[] {
					(Object)(_disableMsgTimestamp ? "true" : "false"),
					new Long(_session._connection._connid),
					new Long(_session._sessid),
					new Long(_prodid)
				} );
		}
	}

	public boolean getDisableMessageTimestamp() throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _disableMsgTimestamp;
	}

	public void setDeliveryMode(int delivery_mode) throws javax.jms.JMSException
	{
		// The value check comes before the closed check, so a bad mode on a closed producer
		// reports the bad mode.
		if (!Tibjmsx.checkDeliveryMode(delivery_mode, this)) {
			throw new javax.jms.JMSException("Invalid delivery mode");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_deliveryMode = delivery_mode;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget, 
				"Producer Set DeliveryMode={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				new Object[] {
					new Integer(delivery_mode),
					new Long(_session._connection._connid),
					new Long(_session._sessid),
					new Long(_prodid)
				} );
		}
	}

	public int getDeliveryMode() throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _deliveryMode;
	}

	public void setPriority(int priority) throws javax.jms.JMSException
	{
		// Same 0 to 9 range that _publish enforces on each send.
		if (priority < 0 || priority > 9 ) {
			throw new javax.jms.JMSException("Invalid priority value: " + priority);
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_priority = priority;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget, 
				"Producer Set Priority={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				new Object[] {
					new Integer(_priority),
					new Long(_session._connection._connid),
					new Long(_session._sessid),
					new Long(_prodid)
				} );
		}
	}

	public int getPriority() throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _priority;
	}

	public void setTimeToLive(long time_to_live) throws javax.jms.JMSException
	{
		// A negative value throws IllegalArgumentException here, while a negative ttl passed to
		// send throws JMSException; 0 means the message never expires.
		if (time_to_live < 0) {
			throw new IllegalArgumentException("Negative value");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_ttl = time_to_live;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget, 
				"Producer Set TimeToLive={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				new Object[] {
					new Long(_ttl),
					new Long(_session._connection._connid),
					new Long(_session._sessid),
					new Long(_prodid)
				} );
		}
	}

	public long getTimeToLive() throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _ttl;
	}
	
	public void setDeliveryDelay(long time_to_live) throws javax.jms.JMSException
	{
		// The value is in milliseconds, since _publish adds it to the current time, and any
		// non-zero value forces a JMSTimestamp on every send.
		if (time_to_live < 0) {
			throw new IllegalArgumentException("Negative value");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_deliveryDelay = time_to_live;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
				"Producer Set DeliveryDelay={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				new Object[] {
					new Long(_deliveryDelay),
					new Long(_session._connection._connid),
					new Long(_session._sessid),
					new Long(_prodid)
				} );
		}
	}

	public long getDeliveryDelay() throws javax.jms.JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _deliveryDelay;
	}

	/**
	 * All send overloads without a listener pass null, so they never switch on async mode.
	 */
	public void send(javax.jms.Destination destination, javax.jms.Message message) throws javax.jms.JMSException
	{
		// send on destination with default delivery mode, priority and TTL
		_publish(destination, message, true, _deliveryMode, _priority, _ttl, false, null);
	}

	public void send(javax.jms.Destination destination, javax.jms.Message message, int delivery_mode, int priority, long ttl) throws javax.jms.JMSException
	{
		// send on destination with explicit delivery mode, priority and TTL
		_publish(destination, message, true, delivery_mode, priority, ttl, true, null);
	}

	public void send(javax.jms.Message message) throws javax.jms.JMSException
	{
		// send on default destination with default delivery mode, priority and TTL
		_publish(null, message, false, _deliveryMode, _priority, _ttl, false, null);
	}

	public void send(javax.jms.Message message, int delivery_mode, int priority, long ttl) throws javax.jms.JMSException
	{
		// send on default destination with explicit delivery mode, priority and TTL
		_publish(null, message, false, delivery_mode, priority, ttl, true, null);
	}

	/**
	 * Send a message asynchronous to a destination.
	 *
	 * @param destination The destination to send the message to
	 * @param message The message that is sent
	 * @param completionListener The listener waiting for a response
	 *
	 * @throws IllegalArgumentException if the completion listener is null
	 */
	public void send(javax.jms.Destination destination, javax.jms.Message message, javax.jms.CompletionListener completionListener)
		throws javax.jms.JMSException
	{
		// The listener is checked before _publish, so a null listener never switches on async
		// mode.
		if (completionListener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		// send on destination with default delivery mode, priority and TTL
		_publish(destination, message, true, _deliveryMode, _priority, _ttl, false, completionListener);
	}

	public void send(javax.jms.Destination destination, javax.jms.Message message, int delivery_mode, int priority, long ttl, javax.jms.CompletionListener completionListener) throws javax.jms.JMSException
	{
		if (completionListener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		// send on destination with explicit delivery mode, priority and TTL
		_publish(destination, message, true, delivery_mode, priority, ttl, true, completionListener);
	}

	public void send(javax.jms.Message message, javax.jms.CompletionListener completionListener) throws javax.jms.JMSException
	{
		if (completionListener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		// send on default destination with default delivery mode, priority and TTL
		_publish(null, message, false, _deliveryMode, _priority, _ttl, false, completionListener);
	}

	public void send(javax.jms.Message message, int delivery_mode, int priority, long ttl, javax.jms.CompletionListener completionListener) throws javax.jms.JMSException
	{
		if (completionListener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		// send on default destination with explicit delivery mode, priority and TTL
		_publish(null, message, false, delivery_mode, priority, ttl, true, completionListener);
	}

	/**
	 * Repeated calls do nothing, and so does a call after the session is closed, which then skips
	 * tracing and deregistration.
	 */
	public void close() throws javax.jms.JMSException
	{
		// Rejects a close made from inside a completion listener of this same producer; this runs
		// before the closed check, so it fails even on an already closed producer.
		_checkLegalAPIUse(5);
		synchronized (_lock) {
			if (_closed || _session._closed)  {
				return;
			}
			// Setting the flag under the lock makes any later send fail with "Producer is closed"
			// before pending completions are awaited.
			_closed = true;
		}
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget, 
				"Producer Close conn={0,number,###0.##} sess={1,number,###0.##} prod={2,number,###0.##}",
				new Object[] {
					new Long(_session._connection._connid),
					new Long(_session._sessid),
					new Long(_prodid)
				} );
		}
		// Waits for outstanding completion events, then drops the processor and its session
		// registration before the session removes the producer.
		_waitForCompletionListeners(true, true);
		_session._closeProducer(this);
	}

	public String toString()
	{
		String info = null;
		String rc="";
		try {
			// An unbound producer reports a null destination labelled by its type.
			if (_destination == null) {
				if (this instanceof javax.jms.TopicPublisher) {
					info = "topic=null";
				} else if (this instanceof javax.jms.QueueSender) {
					info = "queue=null";
				} else {
					info = "null";
				}
			} else {
				if (_destination instanceof javax.jms.Topic) {
					info = "topic=" + ((javax.jms.Topic)_destination).getTopicName();
				} else if (_destination instanceof javax.jms.Queue) {
					info = "queue=" + ((javax.jms.Queue)_destination).getQueueName();
				} else {
					info = "destination=" + _destination.toString();
				}
			}
			rc = _getTypeStr() + "[" + info + "]";
		} catch (javax.jms.JMSException e) {
			// Falls back to a fixed label when reading the topic or queue name throws.
			rc = "MessageProducer";
		}
		return rc;
	}
	boolean _isAsyncSendingEnabled()
	{
		return (_clEventProcessor != null);
	}
	// creates the completion event processor and registers this producer with the session
	private void _enableAsyncSending()
	{
		// Runs only under _lock from _publish, so two concurrent first async sends create one
		// processor.
		if (_clEventProcessor == null) {
			_clEventProcessor = new TibjmsCompletionEventProcessor(this); 
			_session._addAsyncProducer(this);
		}
	}
	private void _disableAsyncSending()
	{
		// Closes the processor and deregisters from the session; calls made when it is already off
		// do nothing.
		if (_clEventProcessor != null) {
			_clEventProcessor.close();
			_clEventProcessor = null;
			_session._removeAsyncProducer(this);
		}
	}

	private void _checkLegalAPIUse(int type) throws javax.jms.IllegalStateException {
		// The call is allowed when there is no callback info or the info belongs to a different
		// producer.
		TibjmsxCallbackThreadInfo callbackArgs = Tibjmsx.ListenerCallbackArgs.get();
		if (callbackArgs == null) {
			return;
		}
		if (callbackArgs.getProducer() != this) {
			return;
		}
		throw new javax.jms.IllegalStateException("Illegal to " + 
				TibjmsxCallbackThreadInfo.actions[type] + " in a completion listener.");
	}

	/**
	 * The blocking event is queued under the lock, but the wait itself happens after the lock is
	 * released. An interrupt ends the wait early, and disabling still goes ahead when requested.
	 */
	void _waitForCompletionListeners(boolean waitForEvents, boolean disable)
	{
		TibjmsBlockingCompletionEvent event = null;
		synchronized (_lock) {
			if (!_isAsyncSendingEnabled()) {
				return;
			}	
			// With no pending events, or waitForEvents false, there is nothing to wait on and only
			// the optional disable runs.
			if (!_clEventProcessor.isEmpty() && waitForEvents) {
				event = _clEventProcessor.addBlockingEvent();
			}
		}
		try {
			if (event != null) {
				event.block();
			}
		} catch (InterruptedException ex) {
		} 
		if (disable) {
			synchronized (_lock) {
				_disableAsyncSending();
			}
		}
	}

	/**
	 * Stores the listener and message that the next linkPreSend call will register.
	 */
	void _setAsyncSendData(TibjmsMessage msg,  javax.jms.CompletionListener listener)
	{
		_asyncCompletionListener = listener;
		_asyncMessage = msg;
	}

	// called before a send request goes out
	public void linkPreSend(TibjmsxResponse resp)
	{
		// Only responses with a positive id get a completion event, and this relies on async
		// sending already being on so that _clEventProcessor is set.
		if (resp.id > 0) {
			resp.completionEvent = _clEventProcessor.registerServerResponse(_asyncCompletionListener, _asyncMessage);
		}	
	}

	// called after a send request returns an error
	public boolean linkSendError(TibjmsxResponse resp)
	{
		// Returns true when no completion event was registered for this response, or when the
		// registered event was cancelled.
		if (resp.completionEvent == null) {
			return true;
		}	
		if (resp.completionEvent.cancel()) {
			return true;	
		}
		// the completion event could not be cancelled
		return false;
	}
}
