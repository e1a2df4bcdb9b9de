/*
 * An abstract connection to a server that pairs each request with its reply. sendRequest puts a
 * TibjmsxResponse record into _responses under the request id, sends, and then waits on that
 * record. processResponse fills and wakes the record when a reply arrives, while pushRequests and
 * pushConnectionRequests set a status on pending records and wake them. The _responses map and
 * _state are guarded by _lock. Sending is serialized by _sendLock, which is always taken before
 * _lock. create picks the TCP or SSL subclass from the URL's protocol code.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;

abstract class TibjmsxLink
    implements TibjmsxConst {
    

    public interface LinkEventHandler {

	/**
	 * Called when the link has been disconnected.
	 *
	 * @param error The error that causes the disconnection.
	 *
	 * @param reconnectAttempt indicates we are in a attempt to reconnect.
	 */
	public void onEventDisconnected(Exception error, boolean reconnectAttempt);
        
	/**
	 * Called when the TCP socket connection has been reestablished.
	 */
	public boolean onEventReconnect();

        /**
         * Called if there is a message ready for processing.
         */
        public void onEventProcessMessage(byte[] message)
            throws java.io.EOFException, javax.jms.JMSException;

	/**
	 * Returns the text that is used for the message of
	 * certain JMSExceptions
	 */
	public String getTerminatedText();
    }



    static final int _TYPE_UNKNOWN = -1;
    static final int _TYPE_SERVER = 0;
    static final int _TYPE_MULTICAST_DAEMON = 1;

    static final int _STATE_NOT_CONNECTED= 0;
    static final int _STATE_CONNECTED    = 1;
    static final int _STATE_CLOSING      = 2;
    static final int _STATE_CLOSED       = 3;

    static final int _RESEND_NO_RECONNECT_IGNORE  = 1;
    static final int _RESEND_RECONNECT_RESEND     = 2;
    static final int _RESEND_RECONNECT_EXCEPTION  = 3;
    static final int _RESEND_RECONNECT_IGNORE     = 4;

    TibjmsxURL _linkURL = null;
    long _lastActiveTime = 0;

    /**
     * Maps a TibjmsxIntKey request id to its pending TibjmsxResponse; entries are added before
     * sending and removed on reply, failure or push.
     */
    private HashMap _responses = new HashMap();       // guarded by _lock
    int _state = _STATE_NOT_CONNECTED;              // guarded by _lock
    Object _lock = new Object();

    /**
     * Held across registration and send, so requests go out one at a time.
     */
    Object _sendLock = new Object();

    boolean _debug = false;
    boolean _debugPrintBrief = false;

    static final int TRACE_INCOMING = 1;
    static final int TRACE_OUTGOING = 2;
    static final int TRACE_BOTH = 4;
    int _trace = 0;


    boolean _ssl_failed = false;
    int _protocolVersion = -1;

    String _userName = null;
    String _password = null;

    String _proxyHost = null;
    int _proxyPort = 0;
    String _proxyUsername = null;
    String _proxyPassword = null;

    String _linkId = null;

    boolean _shouldReconnect = false;

    Map _properties = null;

    LinkEventHandler _linkHandler = null;

    /**
     * A separate monitor from _lock, so the closing flag can be read without contending with
     * response handling.
     */
    Object _closingLock = new Object();

    boolean _closing = false;
    int _type = _TYPE_UNKNOWN;

    /**
     * Codes 1 to 4 map to TCP, SSL, HTTP and HTTPS, and any other code gives "Invalid".
     */
    public static final String getProtocolName(int protocol) {
	switch(protocol) {
	case 1:
	    return "TCP";
	case 2:
	    return "SSL";
	case 3:
	    return "HTTP";
	case 4:
	    return "HTTPS";
	}

	return "Invalid";
    }

    protected TibjmsxLink(LinkEventHandler handler) {
        _linkHandler = handler;

	_lastActiveTime = System.currentTimeMillis();
    }

    static TibjmsxLink create(LinkEventHandler handler, TibjmsxURL url) 
	throws JMSException{

	// A null URL falls back to the local default on port 7222.
	if (url == null) {
	    url = TibjmsxURL.parse("tcp://localhost:7222");
	}

	// Codes 1 and 12 both give a TCP link and 2 gives SSL. Every other code throws, including 3
	// and 4 that getProtocolName names.
	switch (url.protocol) {
	case 1:
	    return new TibjmsxLinkTcp(handler);
	case 2:
	    return new TibjmsxLinkSSL(handler);
        case 12:
            return new TibjmsxLinkTcp(handler);
	default:
	    throw new JMSException("Protocol not supported");
	}
    }
   
    /**
     * Connects to a server located at url.
     */
    abstract void connect(TibjmsxURL url) throws JMSException;
    
    abstract boolean reconnect(TibjmsxURL url);

    abstract void start() throws JMSException;

    abstract boolean isConnected();
    
    abstract boolean isClosed();

    abstract void closeSocket();

    abstract void disconnect();

    // an SSL link keeps no client state across connections here
    Object getSSLClient() {
        return null;
    }

    void setSSLClient(Object client) {
    }

    void setPing(int milliseconds) {
    }


    /**
     * Lets a caller drop a pending record so that a late reply to it is ignored.
     */
    void removeResponse(TibjmsxIntKey key) {
	synchronized (_lock) {
	    _responses.remove(key);
	}
    }



    abstract TibjmsMessage syncSendRequest(Object message, long toggles) 
	throws JMSException;

    abstract void send(Object message, int flags, TibjmsxResponse responseData) 
	throws JMSException;

    void send(Object message, int flags)
	throws JMSException {
	send(message, flags, null);
    }

    public TibjmsMessage sendRequestMsg(TibjmsMessage requestMsg, 
					long timeout)
	throws JMSException {
	return sendRequest(requestMsg, requestMsg._responseID, timeout, 
			   null, true);
    }

    public TibjmsMessage sendRequestMsg(TibjmsMessage requestMsg, 
					long timeout,
					TibjmsxResponseCallback callback)
	throws JMSException {
	return sendRequest(requestMsg, requestMsg._responseID, timeout, 
			   callback, true);
    }

    
    public TibjmsMessage sendRequest(Object message,
				     int responseID,  
				     long timeout, 
				     TibjmsxResponseCallback callback,
				     boolean auto_reconnect)
	throws JMSException {
	return sendRequest(message, responseID, timeout, callback,
			   auto_reconnect, true, null);
    }

    /**
     * Returns the reply, or null when not waiting or when linkSendError declines to throw. A
     * status-4 result with auto_reconnect loops and resends with a fresh record unless the record
     * has a completion event.
     */
    public TibjmsMessage sendRequest(Object message,
				     int id,				     
				     long timeout, 
				     TibjmsxResponseCallback callback,
				     boolean auto_reconnect,
				     boolean wait_for_response, 
				     TibjmsxLinkSendCallback linkCallback) 
	throws JMSException {
	
	TibjmsxResponse rData = null;
	TibjmsxIntKey key = null;
	JMSException errorToThrow = null;

	// The flag is passed on to send: auto_reconnect asks for a resend (2) after reconnecting,
	// otherwise an exception (3).
	int flag = _RESEND_RECONNECT_EXCEPTION ; 
	    
	if (auto_reconnect)  {
	    flag = _RESEND_RECONNECT_RESEND;
	}    

	do {
	    errorToThrow = null;
	    key = new TibjmsxIntKey(id);

	    rData = new TibjmsxResponse();
	    rData.callback = callback;
	    rData.id = id;
	    rData.block = wait_for_response;

	    synchronized (_sendLock) {
		synchronized (_lock) {
		    // The state is checked under _lock so a concurrent close cannot slip in between the
		    // check and registration.
		    if (_state != _STATE_CONNECTED) {
			throw new javax.jms.JMSException("Connection is closed");
		    }
		    
		    if (linkCallback != null) {
			linkCallback.linkPreSend(rData);
		    }

		    // Registering before sending matters: a reply that beat the registration would find no
		    // record and be dropped by processResponse.
		    _responses.put(key, rData);
		}
		
		try {
		    send(message, flag, rData);
		}
		catch(JMSException e) {
		    boolean throwEx = true;

		    synchronized (_lock) {
			// The failed request is unregistered first; linkSendError then decides between
			// rethrowing and returning null.
			_responses.remove(key);
			
			if (linkCallback != null) {
			    throwEx = linkCallback.linkSendError(rData);
			}
		    }

		    if (throwEx) {
			throw e;
		    } else {
			return null;
		    }
		    
		}
	    }

	    
	    // In fire-and-forget mode the record stays registered, so a later reply still reaches its
	    // callback through processResponse.
	    if (wait_for_response == false) {
		return null;
	    }

	    errorToThrow = null;

	    // A status of 0 means pending; processResponse sets 1, and the push methods set the status
	    // byte they are given.
	    synchronized (rData) {
		// wait until a response status has been set
		while (rData.status == 0) {
		    try {
			// A timeout below -1 bounds each wait to its negation, e.g. -5000 waits up to 5000 ms
			// before rechecking status; any other value waits until notified.
			if (timeout < -1) {
			    rData.wait(-timeout);
			}
			else {
			    rData.wait();
			}
		    }
		    catch (InterruptedException e) {
			errorToThrow = 
			    Tibjmsx.buildException(
			      "InterruptedException has occurred while waiting for server response", null, e);
		    }
		} 
	    }

	    synchronized (_lock) {
		// Needed because pushConnectionRequests wakes records without removing them from the map.
		_responses.remove(key);
	    }
	    
	    // status 4: fault-tolerant switch
	    if (rData.status != 4) {
		break;
	    }
	    if (!auto_reconnect) {
		errorToThrow = 
		    Tibjmsx.buildException("Send failed due to fault-tolerant switch", 
					   null, null);
		break;
	    }
	} while (rData.completionEvent == null);

	// Errors set inside the loop, whether from an interrupt or a switch without auto_reconnect,
	// are reported here after the loop ends.
	if (errorToThrow != null) {
	    boolean throwEx = true;

	    if (linkCallback != null) {
		throwEx = linkCallback.linkSendError(rData);
	    }
	    
	    if (throwEx) {
		throw errorToThrow;
	    }
	}

	return rData.reply;
    }
    

    /**
     * A shared mutable key, reused for lookups only inside _lock, so each lookup avoids allocating
     * a key.
     */
    TibjmsxIntKey _responseKey = new TibjmsxIntKey();
    
    /**
     * The record is removed under _lock but filled under its own monitor, so the callback and
     * completion event run without holding _lock. The id is the low 32 bits of correlID.
     */
    void processResponse(TibjmsMessage reply, long correlID) {
	TibjmsxResponse rData = null;

	synchronized (_lock) {
	    _responseKey.set((int) correlID);
	    rData = (TibjmsxResponse) _responses.remove(_responseKey);
	}

	// A reply with no registered record, e.g. already pushed or removed, is ignored.
	if (rData == null) {
	    return;
	}

	synchronized (rData) {
	    rData.reply = reply;
	    rData.status = 1;
	    
	    if (rData.callback != null) {
		rData.callback.onResponse(reply);
	    }
	    if (rData.completionEvent != null) {
		rData.completionEvent.setCompleted(reply);
	    }
	    // Only blocking senders wait on the record, so only they need notifying.
	    if (rData.block == true) {
		rData.notify();
	    }
	}
    }


    /**
     * Resets a record to pending with no reply and re-registers it under its id, so a later reply
     * can complete it; null is ignored.
     */
    void recoverResponse(TibjmsxResponse rData) {
	if (rData == null) {
	    return;
	}

	synchronized (_lock) {
	    rData.status = 0;
	    rData.reply = null;

	    TibjmsxIntKey key = new TibjmsxIntKey(rData.id);
	    _responses.put(key, rData);
	}
    }


    /**
     * Fails or redirects every pending request at once: each record gets the status, events are
     * completed with 3 for status 4 or 2, and blocked senders are woken.
     */
    void pushRequests(byte status) {

	synchronized (_lock) {
	    Iterator iterator = _responses.values().iterator();
	    while (iterator.hasNext()) {
		TibjmsxResponse rData = (TibjmsxResponse) iterator.next();
	
		if (rData != null) {
		    synchronized (rData) {
			rData.status = status;
	    
			if (rData.completionEvent != null) {
                        // complete pending events for status 4 or 2
			    if ((status == 4) || 
				(status == 2)) {
				rData.completionEvent.setCompleted
				    (3, null);
			    }
			}
	   
                    // wake up any synchronous thread
			if (rData.block == true) {
			    rData.notify();
			}
		    }
		}
	    }
	    // Clearing here means replies arriving afterwards for these ids are dropped.
	    _responses.clear();
	}
    }
    

    /**
     * Unlike pushRequests, this touches only the ids listed as Integer keys in neededResponses,
     * clears each reply, leaves completion events alone and keeps the records registered.
     */
    void pushConnectionRequests(byte status, HashMap neededResponses) {
	
	TibjmsxResponse rData = null;

	synchronized (_lock) {
	    Iterator it = neededResponses.keySet().iterator();
	    while (it.hasNext()) {
		int key = (int) ((Integer) it.next()).intValue();
		
		_responseKey.set(key);
		rData = (TibjmsxResponse) _responses.get(_responseKey);
		if (rData != null) {
		    synchronized (rData) {
			rData.reply = null;
			rData.status = status;
			
			if (rData.block == true) {
			    rData.notify();
			}
		    }
		}
	    }
	}
    }
    
    /**
     * An empty string is stored as null, so "" and null both mean no credential.
     */
    public void setUserNamePassword(String userName, String password) {
	
	if (userName != null && userName.length() == 0) {
	    _userName = null;
	}
	else {
	    _userName = userName;
	}

	if (password != null && password.length() == 0) {
	    _password = null;
	}
	else {
	    _password = password;
	}
    }


    public String getUserName() {
	return _userName;
    }

    public String getPassword() {
	return _password;
    }


    public void setProxyInfo(String host, int port, String username, String password) {
	_proxyHost = host;
	_proxyPort = port; 
	_proxyPassword = password;
	_proxyUsername = username;
    }
    
    public int getPrococolVersion() {
        return _protocolVersion;
    }

    public void setProtocolVersion(int version) {
        _protocolVersion = version;
    }

    public void setLinkId(String linkId) {
	_linkId = linkId;
    }

    public void setType(int type) {
	_type = type;
    }

    public void setReconnect(boolean reconnect) {
	_shouldReconnect = reconnect;
    }

    public void setProperties(Map properties) {
	_properties = properties;
    }

    /**
     * Guarded by _closingLock rather than _lock, independent of _state.
     */
    public void setClosing() {
	synchronized (_closingLock) {
	    _closing = true;
	}
    }

    public boolean isClosing() {
	synchronized (_closingLock) {
	    return _closing;
	}
    }
}
