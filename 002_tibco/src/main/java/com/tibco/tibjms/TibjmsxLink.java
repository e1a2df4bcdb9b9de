/*
 * Defines the abstract transport link that a JMS connection uses to send requests and to match
 * replies to them. create picks a TCP or SSL subclass from the URL's protocol and falls back to
 * the default broker when no URL is given. sendRequest registers a pending response under an int
 * key in _responses, sends the message, then blocks on that response object. processResponse
 * completes one entry by key, while pushRequests wakes every pending entry with a given status and
 * empties the map. Locks are taken _sendLock before _lock, and a response's monitor is taken
 * either alone or inside _lock, never the reverse.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;

abstract class TibjmsxLink implements TibjmsxConst
{
    //package accessible
    static final int _STATE_NOT_CONNECTED = 0;
    static final int _STATE_CONNECTED     = 1;
    static final int _STATE_CLOSING       = 2;
    static final int _STATE_CLOSED        = 3;

    TibjmsxURL          _linkURL      = null;
    TibjmsConnection    _connection   = null;

    /**
     * Pending requests, keyed by TibjmsxIntKey with TibjmsxResponse values; every access to it in
     * this class holds _lock.
     */
    HashMap             _responses    = new HashMap();
    int                 _state        = _STATE_NOT_CONNECTED;    
    
    Object              _lock         = new Object();
    /**
     * _sendLock serialises the register-and-send step of sendRequest across threads; _lock guards
     * _state and _responses.
     */
    Object              _sendLock     = new Object();

    // debug related
    boolean             _debug        = false;
    boolean             _debugPrintBrief   = false;
    
    /**
     * Trace modes are distinct bits: 1, 2 and 4.
     */
    final static int TRACE_INCOMING   = 1;
    final static int TRACE_OUTGOING   = 2;
    final static int TRACE_BOTH       = 4;
    int                 _trace        = 0;

    // stats
    long                _in_bytes     = 0;
    long                _out_bytes    = 0;
    long                _out_count    = 0;
    long                _in_count     = 0;
    
    /**
     * Only codes 1 to 4 have names; any other code, 10 and 12 included, yields Invalid.
     */
    public static final String getProtocolName(int protocol)
    {
        switch(protocol)
        {
            case TibjmsxConst._PROTOCOL_TCP:                    
                return "TCP";            
            case TibjmsxConst._PROTOCOL_SSL:                    
                return "SSL";            
            case TibjmsxConst._PROTOCOL_HTTP:                   
                return "HTTP";            
            case TibjmsxConst._PROTOCOL_HTTPS:                  
                return "HTTPS";            
            default: 
                return "Invalid";
        }
    }
     
    /*
     * 
     * construct/destruct
     * 
     */
    protected TibjmsxLink(TibjmsConnection conn)
    {
        _connection = conn;
    }

    boolean             _ssl_failed   = false;

    /*
     * factory
     * 
     */
    static TibjmsxLink create(TibjmsConnection conn, TibjmsxURL url) throws JMSException
    {
        // With a null URL the default broker string is parsed, which selects the TCP link.
        if (null == url)
        {
            //default
            url = TibjmsxURL.parse(_DEFAULT_BROKER);
        }
        
        // Codes 1 and 12 build a TCP link and 2 builds an SSL link; every other code throws. The
        // new link has only its connection set and starts in _STATE_NOT_CONNECTED, so connect is a
        // separate step.
        switch(url.protocol)
        {
            case _PROTOCOL_TCP:
            case _PROTOCOL_TCP2:
                return new TibjmsxLinkTcp(conn);
            case _PROTOCOL_SSL:
                return new TibjmsxLinkSSL(conn);
            default:
                throw new JMSException("Protocol not supported");                
        }        
    }
    
    /*
     * 
     * virtual methods
     * 
     */
    abstract void connect(TibjmsxURL url) throws JMSException;
    
    
    abstract boolean reconnect(TibjmsxURL url);
    
    abstract void start()   throws JMSException;
    
    abstract void disconnect();
    
    /**
     * Does nothing here; a subclass may override it.
     */
    void setPing(int ps)
    {
        
    }
    
    abstract TibjmsMessage syncSendRequest(Object msg, long timeout) throws JMSException;
    
    abstract void send(Object msg, int priority, boolean sync) throws JMSException;
    
    /**
     * Sends with the default priority of 4 and with sync set.
     */
    public void send(Object msg) throws JMSException
    {
        send(msg, _PRIORITY_DEFAULT, true);
    }
    
    /**
     * Uses the message's own priority, with its _responseID as the reply key. Because sync is set,
     * a request marked RESEND is retried.
     */
    public TibjmsMessage sendRequestMsg(TibjmsMessage msg, long timeout) throws JMSException
    {
        return sendRequest(msg, msg._JMSPriority, msg._responseID, timeout, null, true);
    }

    public TibjmsMessage sendRequestMsg(TibjmsMessage msg, long timeout, TibjmsxResponseCallback callback) throws JMSException
    {
        return sendRequest(msg, msg._JMSPriority, msg._responseID, timeout, callback, true);
    }

    /**
     * Returns the reply matched to key, retrying the whole send while the pending entry comes back
     * marked RESEND. Throws if the link is not connected, if send fails, or if the wait is
     * interrupted.
     */
    public TibjmsMessage sendRequest(Object msg, int priority, int key, long timeout, TibjmsxResponseCallback c, boolean sync) throws JMSException
    {
        TibjmsxResponse     response = null;
        TibjmsxIntKey       intKey   = null;
        do
        {            
            //create key
            intKey   = new TibjmsxIntKey(key);

            //create response
            response = new TibjmsxResponse();
            response.callback=c;
            
            //****************
            //send
            synchronized (_sendLock)
            {
                synchronized (_lock) 
                {
                    if (_state != _STATE_CONNECTED)
                    {
                        throw new JMSException("Connection is closed");
                    }
                    // Registered before sending, so a reply that arrives before this thread starts
                    // waiting still finds its entry.
                    _responses.put(intKey, response);                
                }
                
                try
                {
                    send(msg, priority, sync);
                }
                catch (JMSException e)
                {
                    //send failed
                    synchronized (_lock) 
                    {
                        // Removes the entry so that a failed send leaves nothing pending.
                        _responses.remove(intKey);
                    }
                    throw e;
                }
            }
            
            //*****************
            //wait for response
            JMSException    ex = null;
            
            /*
             * A request has been issued, we will now wait for a response.
             * We will block on the response object until processResponse
             * sets the reply and signals it, or pushRequests sets a new
             * status and signals it.
             * A timeout below -1 limits the wait to -timeout milliseconds.
             */
            synchronized (response) 
            {
                // status is set under this same monitor. Checking it here catches a reply or push
                // that landed before the wait; without the check, wait() would get no notify to
                // end it.
                if (response.status == _RSTATUS_WAITING)
                {
                    try 
                    {
                        // Only a timeout below -1 bounds the wait: -5000 waits at most 5000 ms,
                        // while -1, 0 or 60000 wait until notified. If the bounded wait expires,
                        // status is still WAITING and the method returns whatever reply holds,
                        // without an exception.
                        if (timeout < -1)
                        {
                            response.wait(-timeout);
                        }
                        else
                        {
                            response.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        ex = Tibjmsx.buildException("InterruptedException has occurred while waiting for server response", null, e);
                    }                    
                }

            }
            //the response has been received, or wait has timed out
            synchronized (_lock) 
            {
                // Removing here covers the timeout and interrupt cases. After processResponse or
                // pushRequests the key is already gone, so this remove does nothing.
                _responses.remove(intKey);
            }

            /* on RESEND the request is resubmitted only when sync is set */

            if (response.status != _RSTATUS_RESEND)
            {
                // An interrupt is reported only when the status is not RESEND.
                if (ex != null)
                {
                    throw ex;
                }
                else
                {
                    return response.reply;                
                }            	
            }
            else if (!sync)
            {
            	//we do not retry sends during fault tolerant switch
                throw Tibjmsx.buildException("Send failed due to fault-tolerant switch", null, null);                                
            }
            //resubmit
        } while (true);

    }

    /**
     * A single lookup key reused for every reply. It is reset and used only while _lock is held,
     * so concurrent calls never share it mid-lookup.
     */
    TibjmsxIntKey   _responseKey = new TibjmsxIntKey();

    void processResponse(TibjmsMessage reply, long key)
    {
        TibjmsxResponse         response = null;
        do 
        {
            synchronized (_lock) 
            {
                // The cast keeps only the low 32 bits of the key, so a key of 4294967297 (2^32 +
                // 1) looks up entry 1.
                _responseKey.set((int)key);
                
                response = (TibjmsxResponse)_responses.remove(_responseKey);
            }

            // No entry means the request already timed out, was pushed, or was never registered,
            // and the reply is dropped.
            if (response == null) break;
            
            synchronized (response) 
            {
                response.reply  = reply;
                response.status = _RSTATUS_OK;

                // The callback runs while the response monitor is held and before notify, so the
                // waiting thread resumes only after the callback returns.
                if (response.callback != null)
                {
                    response.callback.onResponse(reply);
                }
                
                response.notify();                
            }
            
        } while (false);
        
    }                

    /**
     * Marks every pending request with status and wakes its waiter. With RESEND, synchronous
     * requests resubmit and the others throw; with any other status, each waiter returns its
     * stored reply.
     */
    void pushRequests(byte status)
    {
        synchronized (_lock) 
        {
        	for (Iterator vi = _responses.values().iterator(); vi.hasNext(); )
            {
                TibjmsxResponse resp = (TibjmsxResponse) vi.next();

                if (resp != null)
                {
                	synchronized (resp) 
                	{
                        //wake up the waiting requester with the new status
                        resp.status = status;                      
                        resp.notify();                                                
                    }  
                }                
            }
            // After the clear, replies that arrive later for these keys find no entry and are
            // ignored by processResponse.
            _responses.clear();
        }
    }
    
    public interface LinkEventHandler
    {
        void onEventDisconnected(Exception ex, boolean bWillReconnect);

        boolean onEventReconnect();
        
        /**
         * Takes a raw message body and may fail with EOFException or JMSException.
         */
        void onEventProcessMessage(byte[] body) throws EOFException, JMSException;

        String getTerminatedText();
    }
}
