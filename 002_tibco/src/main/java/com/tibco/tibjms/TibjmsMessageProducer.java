/*
 * Sends messages for a session. Each send overload runs _publish under _lock, which checks its
 * inputs, stamps the headers and passes the message to the session's _publish, then writes a trace
 * line when the connection's trace target is nonzero. A producer created with a destination
 * rejects a destination given per call, and a producer created without one requires it on every
 * call. Per-destination TibjmsxMRD rate data is held as a single object for a bound producer, or
 * otherwise in two maps keyed by destination address, one for topics and one for other
 * destinations, which _cleanupMRD prunes from time to time. The getters and setters throw
 * IllegalStateException once the producer or its session is closed.
 */
package com.tibco.tibjms;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A TIBCO implementation of the JMS MessageProducer.
 */
class TibjmsMessageProducer
    implements MessageProducer, TibjmsxConst
{
	/**
	 * Null means the producer is unbound, so _publish takes the destination from each call.
	 */
	TibjmsDestination _destination = null;
	protected TibjmsSession   _session     = null;
	boolean _disableMsgID = false;
	boolean _disableMsgTimestamp = false;
	int _deliveryMode = DeliveryMode.PERSISTENT;
	/**
	 * Defaults used by the send overloads that take no explicit mode, priority or time to live; a
	 * _ttl of 0 means messages never expire.
	 */
	int _priority = 4;
	long _ttl = 0;
	long _prodid = 0;
	/**
	 * Both _publish and close synchronize on this, so closing cannot interleave with a publish
	 * that is in progress.
	 */
	Object _lock = new Object();
	boolean _closed = false;

    /**
     * For a bound producer this holds one TibjmsxMRD; for an unbound one it holds a HashMap from
     * address to TibjmsxMRD for topic destinations, while _qrateData holds the same kind of map
     * for all other destinations.
     */
    Object _trateData = null;
    Object _qrateData = null;
    
    /**
     * Zero means the cleanup clock has not started yet.
     */
    long _lastCleanupMRD = 0;

    /**
     * Returns the rate data for the message's destination. With create false it returns null
     * instead of allocating. For an unbound producer the message's _JMSDestination must already be
     * set, as _publish does, and must be a TibjmsDestination so its _address can serve as the key.
     */
    TibjmsxMRD _getMRD(TibjmsMessage msg, boolean create)
    {
        if (_destination != null)
        {
            // topic/queue destinations

            if (_trateData == null && create)
                _trateData = new TibjmsxMRD();
            return (TibjmsxMRD)_trateData;
        }


        // shared by all unidentified destinations (determined at
        // publish time)

        HashMap map = null;
        // Topics share the _trateData map and every other destination type uses _qrateData.
        if (msg._JMSDestination instanceof Topic)
        {
            if (_trateData == null)
            {
                if (!create) return null;
                _trateData = new HashMap();
            }
            map = (HashMap)_trateData;
        }
        else
        {
            if (_qrateData == null)
            {
                if (!create) return null;
                _qrateData = new HashMap();
            }
            map = (HashMap)_qrateData;
        }

        TibjmsxMRD mrd = (TibjmsxMRD)map.get(((TibjmsDestination)msg._JMSDestination)._address);
        if (mrd == null) {
            if (!create) return null;
            mrd = new TibjmsxMRD();
            map.put(((TibjmsDestination)msg._JMSDestination)._address, mrd);
        }

        return mrd;
    }

    /**
     * Pruning runs at most once per 3000 ms, and only on a map that holds at least _FC_MAX_MSGS
     * (1024) entries.
     */
    static final long _FC_CLEANUP_TIME = 3000;
    static final int  _FC_MAX_MSGS     = 1024;
    static final int  _FC_MAX_BYTES    = 64*1024;
    static final long _FC_MAX_INTERVAL = 250;
    
    /**
     * Does nothing for a bound producer, and a currentTime of 0 means the clock is read here.
     * Example: a first call at 10000 only records the time, a call at 12000 returns because 2000 <
     * 3000, and a call at 13000 prunes both maps and resets the mark to 13000.
     */
    void _cleanupMRD(long currentTime)
    {
        if (_destination != null)
        {
            return;
        }
        // cleanup destination map

        if (currentTime == 0) currentTime = System.currentTimeMillis();

        if (_lastCleanupMRD == 0)
        {
            // first call only records the starting time
            _lastCleanupMRD = currentTime;
            return;
        }

        if ((currentTime - _lastCleanupMRD) < _FC_CLEANUP_TIME)
            return;

        _lastCleanupMRD = currentTime;

        _cleanupMRDHash(_trateData, currentTime);
        _cleanupMRDHash(_qrateData, currentTime);
    }

    /**
     * Pruning takes two passes. An entry whose fc_time is zero is only stamped, and a later pass
     * removes it once 3000 ms have elapsed since the stamp. Example: an entry stamped at 13000
     * survives a pass at 15000 and is removed by a pass at 16000. Removal goes through the
     * iterator so that the keySet walk stays valid.
     */
    void _cleanupMRDHash(Object data, long currentTime)
    {
        if (data == null || !(data instanceof HashMap))
            return;
            
        HashMap map = (HashMap)data;
        if (map.size() < _FC_MAX_MSGS)
            return;

        Iterator iter = map.keySet().iterator();
        while (iter.hasNext())
        {
            String destname = (String)iter.next();
            TibjmsxMRD mrd = (TibjmsxMRD)map.get(destname);
            if (mrd.fc_time == 0)
            {
                // mark the entry; it is removed on a later pass
                mrd.fc_time = currentTime;
                continue;
            }

            if ((currentTime - mrd.fc_time) >= _FC_CLEANUP_TIME)
                iter.remove();
        }

        return;
    }
    
    /**
     * A producer counts as closed when either it or its owning session has been closed.
     */
    boolean _isClosed()
    {
        return (_closed || _session._closed);
    }

	/**
	 * The checks run in a fixed order: closed state, then the destination rules, then the message,
	 * mode, priority (0 to 9) and time to live (not negative). Nothing is stamped or sent until
	 * all of them pass.
	 */
	TibjmsMessage _publish(Destination dest,
                           Message msg,
                           final int mode,
                           final int pri,
                           final long tolive)
        throws JMSException
    {
	TibjmsMessage m = null;
	boolean isForeign = false;
	
        synchronized(_lock)
        {
            if (_isClosed())
            {
                throw new javax.jms.IllegalStateException("Producer is closed");
            }

            // A bound producer may only send to its own destination.
            if (_destination != null && dest != null) {
                throw new UnsupportedOperationException("Illegal to use destination for this producer");
            }

            if (_destination == null && dest == null)
            {
                throw new InvalidDestinationException("Destination not specified");
            }
            else if (dest != null && !(dest instanceof TibjmsDestination))
            {
                throw new InvalidDestinationException("Foreign destinations not supported");
            }

        // The per-call destination wins when the producer is unbound; otherwise the bound one is
        // used.
        TibjmsDestination realdest = (dest==null ? _destination : (TibjmsDestination)dest);

            if (msg == null)
            {
                throw new IllegalArgumentException("null message object");
            }
            if (!Tibjmsx.checkDeliveryMode(mode, this))
            {
                throw new IllegalArgumentException("invalid delivery mode: "+mode);
            }
            else if (pri < 0 || pri > 9)
            {
                throw new IllegalArgumentException("invalid priority value: "+pri);
            }
            else if (tolive < 0)
            {
                throw new IllegalArgumentException("invalid time to live value: "+tolive);
            }

            // A message from another provider is converted to a TibjmsMessage, and the headers
            // stamped on the converted message are copied back to the caller's object after
            // sending.
            if (!(msg instanceof TibjmsMessage)) {
                m = TibjmsMessage._convertForeign(msg);
                isForeign = true;
            }
            else {
                m = (TibjmsMessage)msg;
            }
            
            m._prodid       = _prodid;
            m._JMSPriority  = pri;
            m._JMSDeliveryMode = mode;
            m._JMSDestination  = realdest;

            // The ID joins the session's _msgid prefix with a sequence value from
            // Tibjmsx.getClientIDSeq.
            if (!_disableMsgID)
            {
                // form-up the JMSMessageID

                m._JMSMessageID = _session._msgid + Tibjmsx.getClientIDSeq();
            }

            // now stays 0 when timestamps are disabled, and the clock is then read only if an
            // expiration has to be computed.
            long now = 0;

            if (!_disableMsgTimestamp) {
                now = System.currentTimeMillis();
                m._JMSTimestamp = now;
            }
            // Example: tolive 5000 at now 1000000 gives expiration 1005000, while tolive 0 gives
            // expiration 0, meaning no expiry.
            if (tolive == 0) 
                m._JMSExpiration = 0L;
            else {
                if (now == 0) now = System.currentTimeMillis();
                m._JMSExpiration = now + tolive;
            }

            // The session receives now, which is 0 when timestamps are disabled and tolive is 0.
            _session._publish(this, m, now);

            if (isForeign) {
                msg.setJMSPriority(m.getJMSPriority());
                msg.setJMSDeliveryMode(m.getJMSDeliveryMode());
                msg.setJMSDestination(m.getJMSDestination());
                msg.setJMSMessageID(m.getJMSMessageID());
                msg.setJMSTimestamp(m.getJMSTimestamp());
                msg.setJMSExpiration(m.getJMSExpiration());
            }
        }    // sync

        // Returns the provider message, which is the converted copy for a foreign input, so that
        // the send overloads can trace its ID.
        return m;
    }

	/**
	 * A null dest creates an unbound producer.
	 */
	TibjmsMessageProducer(TibjmsSession sess, long prodid, TibjmsDestination dest) throws JMSException
	{
		_session = sess;
		_destination = dest;
		_prodid = prodid;
	}
	
    // MessageProducer

	public Destination getDestination() throws JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _destination;
	}
	
	public void setDisableMessageID(boolean dis) throws JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_disableMsgID = dis;
	}
	
	public boolean getDisableMessageID() throws JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _disableMsgID;
	}
	
	public void setDisableMessageTimestamp(boolean dis) throws JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_disableMsgTimestamp = dis;
	}
	
	public boolean getDisableMessageTimestamp() throws JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _disableMsgTimestamp;
	}
	
	/**
	 * The mode is validated before the closed check, so an invalid mode raises
	 * IllegalArgumentException even on a closed producer.
	 */
	public void setDeliveryMode(int mode) throws JMSException
	{
		if (!Tibjmsx.checkDeliveryMode(mode, this))
		{
			throw new java.lang.IllegalArgumentException("Invalid delivery mode");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_deliveryMode = mode;
	}
	
	public int getDeliveryMode() throws JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _deliveryMode;
	}
	
	public void setPriority(int pri) throws JMSException
	{
	    if (pri < 0 || pri > 9)
	        throw new IllegalArgumentException("Invalid priority value: "+pri);
	        
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_priority = pri;
	}
	
	public int getPriority() throws JMSException
	{
	
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _priority;
	}
	
	public void setTimeToLive(long ttl) throws JMSException
	{
		if (ttl < 0) {
			throw new java.lang.IllegalArgumentException("Negative value");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_ttl = ttl;
	}
	
	public long getTimeToLive() throws JMSException
	{
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		return _ttl;
	}
	
	/**
	 * Uses the producer's current delivery mode, priority and time to live.
	 */
	public void send(Destination dest, Message msg) throws JMSException
	{
        TibjmsMessage m = _publish(dest, msg, _deliveryMode, _priority, _ttl);
        if (_session._connection._traceTarget != 0)
        {
            TibjmsxTrace.write(
                _session._connection._traceTarget,
                " send prod=" + _prodid + " dest=" +
                dest + " msgid=" + m._JMSMessageID +
                " sess=" + _session._sessid);
        }
	}
	
	public void send(Destination dest, 
                     Message msg,
                     int mode, 
                     int pri, 
                     long ttl)
         throws JMSException
	{
        TibjmsMessage m = _publish(dest, msg, mode, pri, ttl);
        if (_session._connection._traceTarget != 0)
        {
            TibjmsxTrace.write(
                _session._connection._traceTarget,
                " send prod=" + _prodid + " dest=" + dest +
                " msgid=" + m._JMSMessageID +
                " dlvmode=" + mode +
                " pri=" + pri +
                " ttl=" + ttl +
                " sess=" + _session._sessid);
        }
	}
	
	public void send(Message msg) throws JMSException
	{
        TibjmsMessage m = _publish(null, msg, _deliveryMode, _priority, _ttl);
        if (_session._connection._traceTarget != 0)
        {
            TibjmsxTrace.write(
                _session._connection._traceTarget,
                " send prod=" + _prodid + 
                " msgid=" + m._JMSMessageID +
                " sess=" + _session._sessid);
        }
	}

	public void send(Message msg, 
                     int mode, 
                     int pri, 
                     long ttl) 
        throws JMSException
	{
        TibjmsMessage m = _publish(null, msg, mode, pri, ttl);
        if (_session._connection._traceTarget != 0)
        {
            TibjmsxTrace.write(
                _session._connection._traceTarget,
                " send prod=" + _prodid + 
                " msgid=" + m._JMSMessageID +
                " dlvmode=" + mode +
                " pri=" + pri +
                " ttl=" + ttl +
                " sess=" + _session._sessid);
        }
	}
	
	/**
	 * Calling close again is a no-op. If the session is already closed it returns without calling
	 * _closeProducer. The flag is set under _lock, while tracing and deregistration from the
	 * session happen outside it.
	 */
	public void close() throws JMSException
	{
		synchronized(_lock)
		{
			if (_closed || _session._closed)
			{
				return;
			}
			_closed = true;
		}
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget, "close prod=" + _prodid + " sess=" + _session._sessid);
		}
		_session._closeProducer(this);
	}

    /**
     * The label depends on which JMS interfaces the runtime object implements. A JMSException from
     * getTopicName or getQueueName falls through to the plain "MessageProducer" string.
     */
    public String toString()
    {
        try {
            String destination = null;

            if (_destination == null)
            {
                if (this instanceof TopicPublisher)
                    destination = "topic=null";
                else
                if (this instanceof QueueSender)
                    destination = "queue=null";
                else
                    destination = "null";
            }
            else
            if (_destination instanceof Topic)
                destination = "topic="+((Topic)_destination).getTopicName();
            else if (_destination instanceof Queue)
                destination = "queue="+((Queue)_destination).getQueueName();
            else
                destination = "destination="+_destination.toString();

            if (this instanceof TopicPublisher)
                return "TopicPublisher["+destination+"]";

            if (this instanceof QueueSender)
                return "QueueSender["+destination+"]";

            return "MessageProducer["+destination+"]";
        } catch (JMSException e) {
            // ignore
        }

        return "MessageProducer";
    }
}
