/*
 * Base class for a client link that matches request messages to their replies. create picks a TCP
 * or SSL subclass from the URL's protocol code, and subclasses supply connecting, sending and
 * socket handling. sendRequest registers a TibjmsxResponse under the request id in a map guarded
 * by _lock, sends the message, and blocks on that response object until processResponse,
 * pushRequests or pushConnectionRequests gives it a nonzero status and notifies it.
 * recoverResponse puts a response back into the map so a later reply can still be matched. Where
 * locks nest, _sendLock is taken before _lock, and _lock before a response object.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

abstract class TibjmsxLink implements TibjmsxConst {

    static final int _TYPE_UNKNOWN             = -1;
    static final int _TYPE_SERVER              = 0;
    static final int _TYPE_MULTICAST_DAEMON    = 1;

    static final int _STATE_NOT_CONNECTED      = 0;
    static final int _STATE_CONNECTED          = 1;
    static final int _STATE_CLOSING            = 2;
    static final int _STATE_CLOSED             = 3;

    static final int _RESEND_NO_RECONNECT_IGNORE= 1;
    static final int _RESEND_RECONNECT_RESEND   = 2;
    static final int _RESEND_RECONNECT_EXCEPTION= 3;
    static final int _RESEND_RECONNECT_IGNORE   = 4;

    TibjmsxURL      _linkURL                   = null;

    /**
     * Set to the current time by the constructor.
     */
    long            _lastActiveTime            = 0L;

    /**
     * Pending requests keyed by TibjmsxIntKey of the request id, each holding its TibjmsxResponse;
     * every read and write here happens under _lock.
     */
    private HashMap _responses                 = new HashMap();

    int             _state                     = _STATE_NOT_CONNECTED;

    /**
     * Guards _responses and the _state check made before a request is registered.
     */
    Object          _lock                      = new Object();
    // used for exclusive access to send channel.
    Object          _sendLock                  = new Object();
    boolean          _debug                    = false;
    boolean          _debugPrintBrief          = false;

    /**
     * Single-bit flags, so values can be combined in _trace.
     */
    static final int TRACE_INCOMING            = 0x1;
    static final int TRACE_OUTGOING            = 0x2;
    static final int TRACE_BOTH                = 0x4;

    int             _trace                     = 0;
    boolean         _ssl_failed                = false;

    int             _protocolVersion           = -1;
    String          _userName                  = null;
    String          _password                  = null;
    String          _proxyHost                 = null;
    int             _proxyPort                 = 0;
    String          _proxyUsername             = null;
    String          _proxyPassword             = null;
    String          _linkId                    = null;
    boolean         _shouldReconnect           = false;
    Map             _properties                = null;
    LinkEventHandler _linkHandler              = null;
    /**
     * Only guards _closing, so setClosing and isClosing do not contend with sends or reply
     * handling.
     */
    Object          _closingLock               = new Object();
    boolean         _closing                   = false;
    int             _type                      = _TYPE_UNKNOWN;

    /**
     * Maps codes 1 to 4 to a name; any other code, including 12, which create still accepts, gives
     * "Invalid".
     */
    public static final String getProtocolName(int code) {

        String name = "Invalid";
        switch(code) {

        case 1:
            name = "TCP";
            break;

        case 2:
            name = "SSL";
            break;

        case 3:
            name = "HTTP";
            break;

        case 4:
            name = "HTTPS";
            break;

        default:
        }
            
        return name;
    }

    protected TibjmsxLink(LinkEventHandler handler) {
        _linkHandler = handler;
        _lastActiveTime = System.currentTimeMillis();
    }

    /**
     * A null URL falls back to a TCP URL on localhost port 7222. Codes 1 and 12 both give a TCP
     * link and 2 gives an SSL link. Every other code throws, including 3 and 4, even though
     * getProtocolName has names for them.
     */
    static TibjmsxLink create(LinkEventHandler handler, TibjmsxURL url) throws JMSException {

        if(url == null)
            url = TibjmsxURL.parse("tcp://localhost:7222");

        switch(url.protocol) {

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

    abstract void connect(TibjmsxURL url) throws JMSException;

    abstract boolean reconnect(TibjmsxURL url);

    abstract void start() throws JMSException;

    abstract boolean isConnected();

    abstract boolean isClosed();

    abstract void closeSocket();

    abstract void disconnect();

    void setPing(int interval) { }

    abstract TibjmsMessage syncSendRequest(Object session, long timeout) throws JMSException;

    abstract void send(Object msg, int resend, TibjmsxResponse response) throws JMSException;
    
    /**
     * Sends without a response record, so nothing is registered for a reply.
     */
    void send(Object msg, int resend) throws JMSException {
        send(msg, resend, null);
    }

    public TibjmsMessage sendRequestMsg(TibjmsMessage msg, long timeout) throws JMSException {
        // Uses the message's own _responseID as the correlation id and always asks for a resend
        // after reconnection.
        return sendRequest(msg,msg._responseID,timeout,null,true);
    }

    public TibjmsMessage sendRequestMsg(TibjmsMessage msg, long timeout, TibjmsxResponseCallback callback) throws JMSException {
        return sendRequest(msg,msg._responseID,timeout,callback,true);
    }

    public TibjmsMessage sendRequest(Object msg, int id, long timeout, TibjmsxResponseCallback callback, boolean resend) throws JMSException {
        return sendRequest(msg, id, timeout, callback, resend, true, null);
    }

    /**
     * Returns null when block is false or when sendCallback swallows a send error; otherwise
     * returns the reply set by processResponse. A resend request passes _RESEND_RECONNECT_RESEND
     * to send, and a non-resend request passes _RESEND_RECONNECT_EXCEPTION.
     */
    public TibjmsMessage sendRequest(Object msg, int id, long timeout, TibjmsxResponseCallback callback, boolean resend, boolean block, TibjmsxLinkSendCallback sendCallback) throws JMSException {

        TibjmsxIntKey key = null;
        TibjmsxResponse response = null;
        JMSException exception = null;

        int resend_flags;
        int send_cnt = 0;

        if(resend)
            resend_flags = _RESEND_RECONNECT_RESEND;
        else
            resend_flags = _RESEND_RECONNECT_EXCEPTION;

        while(true) {

            // A fresh key and response are built on each pass, so a retried request never reuses a
            // record that was already given a status.
            key = new TibjmsxIntKey(id);
            response = new TibjmsxResponse();
            response.callback = callback;
            response.id = id;
            response.block = block;

            synchronized(_sendLock) {
                // Lock out disconnects while we are placing the response record
                // into the hashmap and sending the request message.
                synchronized(_lock) {
                
                    if(_state != _STATE_CONNECTED) {
                        throw new JMSException("Connection is closed");
                    }  

                    if (sendCallback != null) {
                        sendCallback.linkPreSend(response);
                    }
                    _responses.put(key, response);
                }
                
                try {
                    send(msg, resend_flags, response);
                }
                catch (JMSException jmse) {
                    boolean rethrow = true;
                    synchronized(_lock) {
                        _responses.remove(key);
                        if (sendCallback != null) {
                            rethrow = sendCallback.linkSendError(response);
                        }
                    }
                    if (rethrow)
                        throw jmse;
                    else
                        return null;
                }
            }

            // Non-blocking callers learn of the reply only through the callback or completion
            // event that processResponse fires.
            if(!block)
                return null;
        
            // wait for response to the request  
            exception = null;

            // The loop exits only once status is nonzero. With timeout -5000, each wait lasts up
            // to 5000 ms but then repeats while status is still 0. Any timeout of -1 or above
            // waits with no limit. An interrupt is recorded in exception, and waiting goes on.
            synchronized(response) {
                while(response.status == 0) {
                    try {
                        if(timeout < -1) {
                            response.wait(-timeout);
                        } else {
                            response.wait();
                        }
                    } catch(InterruptedException ie) {
                        exception = Tibjmsx.buildException("InterruptedException has occurred while waiting for server response", null, ie);
                    }
                }
            }

            // The record may already be gone because processResponse or pushRequests removed it;
            // this removal covers pushConnectionRequests, which leaves records in place.
            synchronized(_lock) {
                _responses.remove(key);
            }

            // For status 4, a resend request without a completion event loops to send again with a
            // new record. With a completion event it ends with whatever reply is set. A non-resend
            // request fails.
            if(response.status == 4) {
                if(resend) {
                    // without a completion event, send this request again.
                    if(response.completionEvent == null) {
                        continue;
                    }
                }
                else {
                    exception = Tibjmsx.buildException("Send failed due to fault-tolerant switch", null, null);
                }
            }
            break;
        }

        // The callback may suppress both an interrupt and a status-4 failure, in which case
        // response.reply, possibly null, is returned.
        if (exception != null) {
            boolean rethrow = true;
            if (sendCallback != null) {
                rethrow = sendCallback.linkSendError(response);
            }
            if (rethrow)
                throw exception;
        }

        return response.reply;
    }

    /**
     * One shared, mutable lookup key used to avoid allocating on each lookup; it is only set and
     * used while holding _lock.
     */
    TibjmsxIntKey _responseKey = new TibjmsxIntKey();

    void processResponse(TibjmsMessage msg, long requestID) {
        TibjmsxResponse response = null;

        synchronized(_lock) {
            _responseKey.set((int)requestID);
            // Removing, not just reading, means a duplicate reply for the same id finds nothing
            // and is ignored.
            response = (TibjmsxResponse)_responses.remove(_responseKey);
        }

        if(response == null)
            return;

        // Status 1 marks a delivered reply. Only blocking requests have a waiter, so only they are
        // notified.
        synchronized(response) {
            response.reply = msg;
            response.status = 1;
            if(response.callback != null)
                response.callback.onResponse(msg);

            if(response.completionEvent != null) {
                // Async Send completion?
                response.completionEvent.setCompleted(msg);
            }

            if(response.block)
                response.notify();
        }
    }

    /**
     * Resets the record to status 0 with no reply and re-registers it under a new key from its id,
     * so a sendRequest thread still waiting on it keeps waiting and a later processResponse can
     * complete it.
     */
    void recoverResponse(TibjmsxResponse response) {

        if (response == null)
            return;

        synchronized(_lock) {
            response.status = 0;
            response.reply = null;
            TibjmsxIntKey key = new TibjmsxIntKey(response.id);
            _responses.put(key, response);
        }
    }

    /**
     * Gives every pending record the status why and wakes its blocked waiter. For why 4 or 2,
     * completion events are also completed with 3. The map is then emptied, so replies arriving
     * later are ignored.
     */
    void pushRequests(byte why) {
        synchronized(_lock) {
            for(Iterator it = _responses.values().iterator(); it.hasNext();) {
                TibjmsxResponse response = (TibjmsxResponse)it.next();
                if(response != null) {
                    synchronized(response) {
                        response.status = why;
                        if(response.completionEvent!=null && (why == 4 || why == 2)) {
                            response.completionEvent.setCompleted(3, null);
                        }
                        if(response.block)
                            response.notify();
                    }
                }
            }
            _responses.clear();
        }
    }

    /**
     * Only the records whose ids are keys in conrequests, which must be Integer keys, are touched.
     * Each gets status why and a null reply, and its waiter is woken. Records stay in the map, and
     * completion events are not signalled.
     */
    void pushConnectionRequests(byte why, HashMap conrequests) {
        TibjmsMessage nm = null;

        synchronized(_lock) {
            Set keys = conrequests.keySet();
            for(Iterator it = keys.iterator(); it.hasNext();) {
                int key = ((Integer)it.next());
                _responseKey.set(key);
                TibjmsxResponse response = (TibjmsxResponse)_responses.get(_responseKey);
                if(response != null) {
                    synchronized(response) {
                        response.reply = null;
                        response.status = why;
                        if(response.block)
                            response.notify();
                    }
                }
            }
        }

    }

    /**
     * Empty strings are stored as null, so later code needs only a null check; a null argument
     * stays null.
     */
    public void setUserNamePassword(String user, String pass) {
        if(user != null && user.length() == 0)
            _userName = null;
        else
            _userName = user;

        if(pass != null && pass.length() == 0)
            _password = null;
        else
            _password = pass;
    }

    public String getUserName() {
        return _userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setProxyInfo(String proxyHost, int proxyPort, 
                             String proxyUsername, String proxyPassword) {

        _proxyHost = proxyHost;
        _proxyPort = proxyPort;
        _proxyPassword = proxyPassword;
        _proxyUsername = proxyUsername;
    }

    /**
     * Returns -1 until setProtocolVersion is called.
     */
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

    public void setReconnect(boolean shouldReconnect) {
        _shouldReconnect = shouldReconnect;
    }

    public void setProperties(Map p) {
        _properties = p;
    }

    /**
     * Only sets the flag; no state change or socket close happens here.
     */
    public void setClosing() {
        synchronized(_closingLock) {
            _closing = true;
        }
    }

    public boolean isClosing() {
        synchronized(_closingLock) {
            return _closing;
        }
    }

    /**
     * Callbacks supplied to the constructor and kept in _linkHandler for subclasses to report link
     * events and incoming message bytes.
     */
    public interface LinkEventHandler {
        public void onEventDisconnected(Exception ioException, boolean wasActive);
        public boolean onEventReconnect();
        public void onEventProcessMessage(byte [] messageData) throws EOFException, JMSException;
        public String getTerminatedText();
    }
}
