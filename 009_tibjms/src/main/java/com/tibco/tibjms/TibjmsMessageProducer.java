package com.tibco.tibjms;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * <p>This is the class implementing a MessageProducer
 *
 */
public class TibjmsMessageProducer implements MessageProducer,TibjmsxConst, TibjmsxLinkSendCallback
{
    TibjmsDestination		_destination;
    protected TibjmsxSessionImp	_session;
    boolean     	_disableMsgID;
    boolean     	_disableMsgTimestamp;
    int             _deliveryMode;
    int             _priority;
    long            _ttl;
    long           	_deliveryDelay;
    long            _prodid;
    
    int				_npsend_mode;

    Object          _lock;
    boolean         _closed;
    
    // rate data (MRD) kept per destination
    Object			_trateData;
    Object			_qrateData;
    long			_lastCleanupMRD;
    static final long _FC_CLEANUP_TIME	= 3000L;
    static final int _FC_MAX_MSGS	= 1024;
    static final int _FC_MAX_BYTES	= 65536;
    static final long _FC_MAX_INTERVAL	= 250L;
    /**
     * With a fixed destination one rate record lives in _trateData for every send. Otherwise
     * _trateData and _qrateData are maps keyed by destination address: topics go in the first,
     * every other destination in the second. With create false nothing is allocated, and null
     * means no record yet.
     */
    TibjmsxMRD _getMRD(TibjmsMessage message, boolean create) {
	TibjmsxMRD d = null;

	// if _destination is not null then this producer has a fixed
	// destination and we can associate the mrd with 
	// _trateData
	if (_destination != null){
	    if (_trateData == null && create)
		_trateData = new TibjmsxMRD();
	    return (TibjmsxMRD)_trateData;
	}

	HashMap mrds = null;
	if (message._JMSDestination instanceof Topic){
	    if (_trateData == null){
		if (!create)
		    return null;
		_trateData = new HashMap();
	    }
	    mrds = (HashMap)_trateData;
	} else {
	    if (_qrateData == null){
		if (!create)
		    return null;
		_qrateData = new HashMap();
	    }
	    mrds = (HashMap)_qrateData;
	}
	d = (TibjmsxMRD)mrds.get(((TibjmsDestination)message._JMSDestination)._address);
	if (d == null){
	    if (!create)
		return null;
	    d = new TibjmsxMRD();
	    mrds.put(((TibjmsDestination)message._JMSDestination)._address,d);
	}
	return d;
    }

    /**
     * Runs at most once per _FC_CLEANUP_TIME. The first call only records the time. Passing 0 for
     * now makes it read the clock itself. Example: last cleanup at 10000, now 12500 gives no run,
     * now 13000 runs.
     */
    void _cleanupMRD(long now) {
	// no cleanup for producers with a fixed destination
	if (_destination != null)
	    return;

	if (now == 0)
	    now = System.currentTimeMillis();
	if (_lastCleanupMRD == 0){
	    _lastCleanupMRD = now;
	    return;
	}
	if (now - _lastCleanupMRD < _FC_CLEANUP_TIME)
	    return;
	_lastCleanupMRD = now;
	_cleanupMRDHash(_trateData,now);
	_cleanupMRDHash(_qrateData,now);
    }

    /**
     * Eviction only starts once a map holds at least _FC_MAX_MSGS entries, so smaller maps are
     * never trimmed. An entry whose fc_time is 0 is stamped with now and kept this round. It is
     * removed on a later pass once its fc_time is at least _FC_CLEANUP_TIME old.
     */
    void _cleanupMRDHash(Object data, long now) {
	if (data == null || !(data instanceof HashMap))
	    return;
	HashMap mrds = (HashMap)data;
	if (mrds.size() < _FC_MAX_MSGS)
	    return;
	Iterator it = mrds.keySet().iterator();
	while (it.hasNext()){
	    String dest = (String)it.next();
	    TibjmsxMRD d = (TibjmsxMRD)mrds.get(dest);
	    if (d.fc_time == 0){
		d.fc_time = now;
		continue;
	    }
	    if (now - d.fc_time >= _FC_CLEANUP_TIME)
		it.remove();
	}
    }

    boolean _isClosed() {
        return (_closed || _session._closed);
    }

    /**
     * All checks and header writes run under _lock, in this order: closed, destination rules,
     * foreign destination, null message, delivery mode, priority 0 to 9, then ttl of 0 or more. A
     * TibjmsMessage passed in has its header fields overwritten in place. Tracing runs after the
     * lock is released.
     */
    TibjmsMessage _publish(Destination dest,Message message,boolean have_dest,
			   int delivery_mode,int priority, long ttl, boolean with_params, CompletionListener listener)
	throws JMSException
    {
	TibjmsDestination udest = null;

	TibjmsMessage	m = null;
	boolean converted = false;
	
	synchronized(_lock){
	    if(_isClosed())
		throw new javax.jms.IllegalStateException("Producer is closed");

	    if (have_dest){
		if (dest == null)
		    throw new InvalidDestinationException("Destination not specified");
		// A producer with a fixed destination rejects a per-send destination.
		if (_destination != null)
		    throw new UnsupportedOperationException(
			"Illegal to use destination for this producer");
                // In a transacted session a short-lived producer is opened and closed on dest, so
                // destination errors surface here at send time.
                if (Tibjmsx.TXSendDestCheck && _session.getTransacted()) {
                    // create temp producer with this destination
                    // to check for any exceptions
                    TibjmsMessageProducer tmp =
                        (TibjmsMessageProducer) _session.createProducer(dest);
                    tmp.close();
                }
	    } else {
		// A producer without a fixed destination needs a destination on every send.
		if (_destination == null)
		    throw new UnsupportedOperationException("A destination is required for this producer");
	    }
	    
	    if (dest != null && !(dest instanceof TibjmsDestination))
		throw new InvalidDestinationException("Foreign destinations not supported");

	    udest = dest != null? (TibjmsDestination)dest: _destination;

	    if (message == null)
		throw new MessageFormatException("Null message object");
	    
	    if(!Tibjmsx.checkDeliveryMode(delivery_mode,this)){
		throw new JMSException("Invalid delivery mode: " + delivery_mode);
	    }
	    if (priority < 0 || priority > 9)
		throw new JMSException("Invalid priority value: " + priority);
	    if (ttl < 0)
		throw new JMSException("Invalid time to live value: " + ttl);

	    // foreign messages are converted to TIBCO messages
	    if(!(message instanceof TibjmsMessage)){
		m = (TibjmsMessage)TibjmsMessage._convertForeign(message);
		converted = true;
	    }
	    else
		m = (TibjmsMessage)message;

	    m._prodid = _prodid;
	    
	    m._JMSPriority    = priority;
	    m._JMSDeliveryMode = delivery_mode;
	    m._JMSDestination = udest;

	    // Client message ID generation can be turned off
	    // with setDisableMessageID(true).
	    if(!_disableMsgID){
		StringBuffer sb = new StringBuffer();
		// The ID is the session's _msgid prefix followed by the value from
		// Tibjmsx.getClientIDSeq().
		sb.append(_session._msgid).append(Tibjmsx.getClientIDSeq());
  		m._JMSMessageID = sb.toString();
	    }
	    else
		m._JMSMessageID = null;

	    // The timestamp value is when the send method is called.
	    // It can be disabled with setDisableMessageTimestamp,
	    // unless a delivery delay is set.

	    long tm = System.currentTimeMillis();
	    // Header times use local time plus the connection's UTC offset. The session still gets the
	    // unadjusted local time. Example: offset 200, delay 500, ttl 2000 and local 1000 give
	    // timestamp 1200, delivery time 1700 and expiration 3200.
	    long tm2 = tm + _session._connection._getUTCoffset();
	    
	    // A nonzero delivery delay forces the timestamp even when timestamps are disabled. With
	    // timestamps disabled and no delay, the message keeps whatever timestamp it already had.
	    if (!_disableMsgTimestamp || _deliveryDelay != 0)
		m._JMSTimestamp    = tm2;	
            // Delivery time is always set; with a delay of 0 it equals the timestamp value.
            m._JMSDeliveryTime = tm2 + _deliveryDelay;
            
            if(_deliveryDelay != 0)
            {
                    m._userSetdeliveryTime = true;
            }

	    // Expiration is calculated in the client by adding the
	    // time to live to the send time; 0 means no expiration.

	    if(ttl == 0){
		m._JMSExpiration = 0;
	    }
	    else {
		m._JMSExpiration   = tm2 + ttl;
	    }
	    // message prepared - send it
            if (listener != null && _clEventProcessor == null) {
                _enableAsyncSending();
            }

	    _session._publish(this,m, tm, listener);

	    // fill the header fields of the foreign message
	    if (converted){
		message.setJMSPriority(m.getJMSPriority());
		message.setJMSDeliveryMode(m.getJMSDeliveryMode());
		message.setJMSDestination(m.getJMSDestination());
		message.setJMSMessageID(m.getJMSMessageID());
		message.setJMSTimestamp(m.getJMSTimestamp());
		message.setJMSExpiration(m.getJMSExpiration());
                message.setJMSDeliveryTime(m.getJMSDeliveryTime());
	    }
	}
	if (_session._connection._traceTarget != 0){
	    // Four trace formats, chosen by whether a per-send destination and explicit send
	    // parameters were given.
	    if (dest == null && !with_params)
		TibjmsxTrace.write(_session._connection._traceTarget,
				   "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4}",
				   new Object[] {_getTypeStr(), 
						 new Long(_session._connection._connid),
						 new Long(_session._sessid),
						 new Long(_prodid),
						 m._JMSMessageID != null? m._JMSMessageID:"{not set}"
				   });
	    else if (dest == null && with_params)
		TibjmsxTrace.write(_session._connection._traceTarget,
				   "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4} dlvmode={5,number,###0.##} pri={6,number,###0.##} ttl={7,number,###0.##}",
				   new Object[] {_getTypeStr(), 
						 new Long(_session._connection._connid),
						 new Long(_session._sessid),
						 new Long(_prodid),
						 m._JMSMessageID != null? m._JMSMessageID:"{not set}",
                                                 new Integer(delivery_mode),
						 new Integer(priority),
						 new Long(ttl)
				   });
	    else if (dest != null && !with_params)
		TibjmsxTrace.write(_session._connection._traceTarget,
				   "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5}",
				   new Object[] {_getTypeStr(), 
						 new Long(_session._connection._connid),
						 new Long(_session._sessid),
						 new Long(_prodid),
						 udest._address,
						 m._JMSMessageID != null? m._JMSMessageID:"{not set}"
				   });
	    else 
		TibjmsxTrace.write(_session._connection._traceTarget,
				   "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5} dlvmode={6,number,###0.##} pri={7,number,###0.##} ttl={8,number,###0.##}",
				   new Object[] {_getTypeStr(), 
						 new Long(_session._connection._connid),
						 new Long(_session._sessid),
						 new Long(_prodid),
						 udest._address,
						 m._JMSMessageID != null? m._JMSMessageID:"{not set}",
                                                 new Integer(delivery_mode),
                                                 new Integer(priority),
                                                 new Long(ttl)
				   });
	}
	return m;
    }

    /**
     * Every field is first reset to its default and then the arguments are assigned; the producer
     * starts persistent, with default priority, no expiry and no delay.
     */
    TibjmsMessageProducer(TibjmsxSessionImp session,long prodid,TibjmsDestination dest)
	throws JMSException
    {
        _destination   = null;
	_session       = null;
        _disableMsgID  = false;
        _disableMsgTimestamp  = false;
        _deliveryMode = DeliveryMode.PERSISTENT;
        _priority = Message.DEFAULT_PRIORITY;
        _ttl = Message.DEFAULT_TIME_TO_LIVE;
        _deliveryDelay = Message.DEFAULT_DELIVERY_DELAY;
        _prodid  = 0;
	
	_npsend_mode = 0;

        _lock    = new Object();
        _closed  = false;

	_trateData = null;
	_qrateData = null;
	_lastCleanupMRD = 0;

        _session = session;
        _destination   = dest;
        _prodid	 = prodid;
    }

    protected String _getTypeStr()
    {
	String s= "";
	if(this instanceof TopicPublisher) s = "TopicPublisher";
	else if(this instanceof QueueSender) s = "QueueSender";
	else s = "Producer";
	return s;
    }

    /**
     * @return the default Destination of this MessageProducer 
     * instance
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public Destination getDestination()
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else
            return _destination;
    }
    
    /**
     * SetDisableMessageID
     *
     * @see getDisableMessageID
     * @param disable if set to true then message id is disabled
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public void setDisableMessageID(boolean disable)
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else {
	    _disableMsgID = disable;
	    if (_session._connection._traceTarget != 0)
		TibjmsxTrace.write(_session._connection._traceTarget, 
				   "Producer Set DisableMessageId={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				   new Object[] {_disableMsgID? "true" : "false",
						 new Long(_session._connection._connid), 
						 new Long(_session._sessid),
						 new Long(_prodid)}
		    );
	}

      
    }

    /**
     * getDisableMessageID
     *
     * @see setDisableMessageID
     * @return true if message id has been disabled
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  boolean getDisableMessageID()
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else
            return _disableMsgID;
    }

    /**
     * SetDisableMessageTimestamp
     *
     * @see getDisableMessageTimestamp
     * @param disable if set to true then message timestamp is disabled
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public void setDisableMessageTimestamp(boolean disable)
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else {
	    _disableMsgTimestamp = disable;
	    if (_session._connection._traceTarget != 0)
		TibjmsxTrace.write(_session._connection._traceTarget, 
				   "Producer Set DisableTimeStamp={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				   new Object[] {_disableMsgTimestamp? "true" : "false",
						 new Long(_session._connection._connid), 
						 new Long(_session._sessid),
						 new Long(_prodid)}
		    );
	}
    }

    /**
     * getDisableMessageTimestamp
     *
     * @see setDisableMessageTimestamp
     * @return true if message timestamp has been disabled
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     */
    public  boolean getDisableMessageTimestamp()
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else
            return _disableMsgTimestamp;
    }

    /**
     * setDeliveryMode
     *
     * @see getDeliveryMode
     * @param deliverymode One of PERSISTENT or NON_PERSISTENT
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  void setDeliveryMode(int deliverymode)
        throws JMSException
    {
        // The mode is validated before the closed check, so an invalid mode raises JMSException
        // even on a closed producer.
        if(!Tibjmsx.checkDeliveryMode(deliverymode,this))
        {
            throw new JMSException("Invalid delivery mode");
        }

        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else{
	    _deliveryMode = deliverymode;
	    if (_session._connection._traceTarget != 0)
		TibjmsxTrace.write(_session._connection._traceTarget, 
				   "Producer Set DeliveryMode={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				   new Object[] {new Integer(deliverymode),
						 new Long(_session._connection._connid), 
						 new Long(_session._sessid),
						 new Long(_prodid)}
		    );
	}
    }

    /**
     * getDeliveryMode
     *
     * @see setDeliveryMode
     * @return DeliveryMode
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  int getDeliveryMode()
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else
            return _deliveryMode;
    }

    /**
     * setPriority
     *
     * @see getPriority
     * @param priority 0-9
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  void setPriority(int priority)
        throws JMSException
    {
        // Priority is checked before the closed check, as with delivery mode.
        if(priority < 0 || priority > 9)
        {
            throw new JMSException("Invalid priority value: " + priority);
        }
        
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else {
	    _priority = priority;
	    if (_session._connection._traceTarget != 0)
		TibjmsxTrace.write(_session._connection._traceTarget, 
				   "Producer Set Priority={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				   new Object[] {new Integer(_priority),
						 new Long(_session._connection._connid), 
						 new Long(_session._sessid),
						 new Long(_prodid)}
		    );
	}
    }

    /**
     * getPriority
     *
     * @see setPriority
     * @return priority
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  int getPriority()
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else
            return _priority;
    }

    /**
     * setTimeToLive
     *
     * @see getTimeToLive
     * @param timeToLive in msecs
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  void setTimeToLive(long timeToLive)
        throws JMSException
    {
        // A negative value raises IllegalArgumentException here, whereas _publish rejects a
        // negative ttl with JMSException.
        if(timeToLive < 0)
        {
            throw new IllegalArgumentException("Negative value");
        }
        
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else{
	    _ttl = timeToLive;
	    if (_session._connection._traceTarget != 0)
		TibjmsxTrace.write(_session._connection._traceTarget, 
				   "Producer Set TimeToLive={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
				   new Object[] {new Long(_ttl),
						 new Long(_session._connection._connid), 
						 new Long(_session._sessid),
						 new Long(_prodid)}
		    );
	}
    }

    /**
     * getTimeToLive
     *
     * @see setTimeToLive
     * @return time to live in msecs
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  long getTimeToLive()
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else
            return _ttl;
    }
    
    /**
     * setDeliveryDelay
     *
     * @see getDeliveryDelay
     * @param deliveryDelay in msecs
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  void setDeliveryDelay(long deliveryDelay)
        throws JMSException
    {
        // A negative delay raises IllegalArgumentException before the closed state is checked.
        if(deliveryDelay < 0)
        {
            throw new IllegalArgumentException("Negative value");
        }
        
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else{
            _deliveryDelay = deliveryDelay;
            if (_session._connection._traceTarget != 0)
              TibjmsxTrace.write(_session._connection._traceTarget, 
                                 "Producer Set DeliveryDelay={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
                                 new Object[] {new Long(_deliveryDelay),
                                               new Long(_session._connection._connid), 
                                               new Long(_session._sessid),
                                               new Long(_prodid)}
                  );
    }
    }

    /**
     * getDeliveryDelay
     *
     * @see setDeliveryDelay
     * @return delivery delay in msecs
     *
     * @throws JMSException if JMS fails due to an internal error
     * @throws javax.jms.IllegalStateException if the Session has been closed
     * 
     */
    public  long getDeliveryDelay()
        throws JMSException
    {
        if(_isClosed()) 
            throw new javax.jms.IllegalStateException("Producer is closed");
        else
            return _deliveryDelay;
    }
    
    public void send(Destination destination, Message message)
        throws JMSException
    {
	_publish(destination, message, true, _deliveryMode, _priority, _ttl, /*with_params*/false, null);
    }

    public void send(Destination destination,
                     Message message, 
                     int deliveryMode, 
                     int priority, 
                     long timeToLive)
        throws JMSException
    {
	_publish(destination, message, true, deliveryMode, priority, timeToLive, /*with_params*/true, null);
    }

    public void send(Message message) throws JMSException
    {
	_publish(null, message, false, _deliveryMode, _priority, _ttl, /*with_params*/false, null);
    }

    public void send(Message message, 
                     int deliveryMode, 
                     int priority, 
                     long timeToLive)
        throws JMSException
    {
	_publish(null, message, false, deliveryMode, priority, timeToLive, /*with_params*/true, null);
    }
    
    public void send(Destination dest,
	    Message msg,
	    CompletionListener listener) throws JMSException
    {
	if (listener == null)
	    throw new IllegalArgumentException("null completion listener");
	_publish(dest, msg, true, _deliveryMode, _priority, _ttl, /*with_params*/false, listener);
    }

    public void send(Destination dest,
	    Message msg,
	    int mode,
	    int prio,
	    long ttl,
	    CompletionListener listener) throws JMSException
    {
	if (listener == null)
	    throw new IllegalArgumentException("null completion listener");
	_publish(dest, msg, true, mode, prio, ttl, /*with_params*/true, listener);
    }

    public void send(Message msg,
	    CompletionListener listener) throws JMSException
    {
	if (listener == null)
	    throw new IllegalArgumentException("null completion listener");
	_publish(null, msg, false, _deliveryMode, _priority, _ttl, /*with_params*/false, listener);
    }

    public void send(Message msg,
	    int mode,
	    int prio,
	    long ttl,
	    CompletionListener listener) throws JMSException
    {
	if (listener == null)
	    throw new IllegalArgumentException("null completion listener");
	_publish(null, msg, false, mode, prio, ttl, /*with_params*/true, listener);
    }

 
    /**
     * Close the MessageProducer
     *
     * @throws JMSException if JMS fails due to an internal error
     * 
     */

    public  void close() throws JMSException
    {
	// 5 is the index of the close action in TibjmsxCallbackThreadInfo.actions
	_checkLegalAPIUse(5);
	
        synchronized(_lock)
        {
            // A second close, or a close after the session has closed, returns without tracing or
            // notifying the session.
            if(_closed || _session._closed)
                return;
	    
            _closed = true;
        }
	if (_session._connection._traceTarget != 0)
	    TibjmsxTrace.write(_session._connection._traceTarget, 
			       "Producer Close conn={0,number,###0.##} sess={1,number,###0.##} prod={2,number,###0.##}", 
			       new Object[] {new Long(_session._connection._connid), 
					     new Long(_session._sessid),
					     new Long(_prodid)}
		);

	// Waits outside _lock, after _closed is set, so later sends fail the closed check.
	_waitForCompletionListeners(true, true);
	_session._closeProducer(this);
    }

    /**
     * toString
     * 
     * @return a properly formatted String object
     */
    public String toString() 
    {
	try{
	    String s = null;
	    if (_destination == null)
		if (this instanceof TopicPublisher)
		    s = "topic=null";
		else if (this instanceof QueueSender)
		    s = "queue=null";
		else
		    s = "null";
	    else if (_destination instanceof Topic)
		s = "topic=" + ((Topic)_destination).getTopicName();
	    else if (_destination instanceof Queue)
		s = "queue=" + ((Queue)_destination).getQueueName();
	    else
		s = "destination=" + _destination.toString();
	    return _getTypeStr() + "[" + s + "]";
	}catch(JMSException e){/* just in case */}
        return "MessageProducer";
    }

    // async sending data
    
    TibjmsCompletionEventProcessor _clEventProcessor = null;
    
    Message _asyncMessage = null;
    CompletionListener _asyncCompletionListener = null;

    boolean _isAsyncSendingEnabled(){
        return _clEventProcessor != null;
    }

    private void _enableAsyncSending(){
	if (_clEventProcessor == null){
	    _clEventProcessor = new TibjmsCompletionEventProcessor(this);
	    _session._addAsyncProducer(this);
	}
    };
    
    private void _disableAsyncSending(){
	if (_clEventProcessor != null){
	    _clEventProcessor.close();
	    _clEventProcessor = null;
	    _session._removeAsyncProducer(this);
	}
    };

    /**
     * Throws only when the current callback belongs to this producer; outside a callback, or in
     * another producer's callback, it returns.
     */
    private void _checkLegalAPIUse(int action_index) throws javax.jms.IllegalStateException
    {
        TibjmsxCallbackThreadInfo callbackinfo = Tibjmsx.ListenerCallbackArgs.get();

        if (callbackinfo == null)
            return;         // not in a callback

        if (callbackinfo.getProducer() == this ){
            String act = TibjmsxCallbackThreadInfo.actions[action_index];

            throw new javax.jms.IllegalStateException("Illegal to " + act + " in a completion listener.");
        }
    }

    /**
     * The blocking event is queued under _lock only when completions are pending. The thread
     * blocks outside the lock so completion processing can take it. An interrupt ends the wait
     * without rethrowing. Disabling retakes the lock.
     */
    void _waitForCompletionListeners(boolean wait_for_events, boolean do_disable){
        TibjmsBlockingCompletionEvent be = null;
        
        synchronized(_lock){
            if (!_isAsyncSendingEnabled())
                return;
            if (!_clEventProcessor.isEmpty() && wait_for_events)
                be = _clEventProcessor.addBlockingEvent();
        }
        
        if (be != null){
            try{
                be.block();
            }catch(InterruptedException ie){}
        }
            
        if (do_disable){
            synchronized(_lock){
                _disableAsyncSending();
            }
        }
    };

    /**
     * This holds one listener and message at a time; linkPreSend reads them for the next server
     * response.
     */
    void _setAsyncSendData(TibjmsMessage m, CompletionListener listener){

	_asyncCompletionListener = listener;
	_asyncMessage            = m;
    }
    
    public void linkPreSend(TibjmsxResponse resp) {
	// Register a completion event only for responses with a positive id.
	if (resp.id > 0)
	    resp.completionEvent = 
		_clEventProcessor.registerServerResponse(_asyncCompletionListener, 
		_asyncMessage);
    }
    
    /**
     * Returns true when no completion event was registered or the cancel succeeded, and false only
     * when the cancel failed.
     */
    public boolean linkSendError(TibjmsxResponse resp) {

	if (resp.completionEvent == null)
	    return true; // no cancel callback

	if (resp.completionEvent.cancel()) 
	    return true; // cancel succeeded

	return false;    // cancel failed
    }

}
