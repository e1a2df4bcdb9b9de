package com.tibco.tibjms;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.ResourceAllocationException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

public class TibjmsConnection implements Connection, TibjmsxConst, TibjmsxLink.LinkEventHandler {

    // connection parameters
    int _protocolVersion = 0;
    String _server_version = null;
    short _server_version_major = 0;
    short _server_version_minor = 0;
    short _server_version_update = 0;
    short _server_version_build = 0;
    int _server_version_numeric = 0;
    String _userName = null;
    String _password = null;
    Map _properties = null;
    long _connid = 0;
    Vector _urls = null;
    int _urlIndex = 0;
    String _clientID = null;
    private boolean _canChangeID = false;
    TibjmsConnectionMetaData _metaData = null;
    ExceptionListener _exceptionListener = null;

    boolean _started = false;

    boolean _closed = false;
    boolean _closing = false;
    boolean _clear = true;
    boolean _secure = true;
    boolean _flowControl = false;
    boolean _compliantConsumers = false;
    private boolean _ssl_auth_only = false;

    int _npsend_mode = 0;

    boolean _compliantTempDests = false;
    // cleared when the server doesn't support new-style temporary destinations
    boolean _newTempDests = true;

    HashMap _tempDests = new HashMap();

    // all messages are sent through the link
    TibjmsxLink _link = null;

    Object _lock = new Object();

    // keeps track of the state of a connection
    boolean _inProcessing = false;
    boolean _stopping = false;

    // keeps track of all open sessions for this connection
    HashMap _sessions = new HashMap();
    Vector _dups_ok_sessions = null;

    // keeps track of the consumers by subscription name
    HashMap _subscriptions = new HashMap();

    // keeps track of all consumers for this connection
    //  so that we can dispatch incoming messages from the receiver
    //  to the consumer
    HashMap _consumers = new HashMap();

    // keeps track of the connection consumers
    Vector _connectionConsumers = null;

    // parameters of the connection
    long _requestTimeout = 60000;
    int _requestPriority = 5;

    private boolean _isAdmin = false;

    // connection attempt parameters
    int _connect_attempt_count = 2;
    int _connect_attempt_delay = 500;
    //reconnect parameters
    int _reconnect_attempt_count = 4;
    int _reconnect_attempt_delay = 500;
    // connection attempt's timeout  in milliseconds, set to 0 by default
    int _connectAttemptTimeout = 0;
    //reconnection attempt's timeout in milliseconds; set to 0 by default
    int _reconnectAttemptTimeout = 0;
    ConnectTimeoutThread _connectTimeoutThread = null;

    // ping interval for the proxy
    int _pingInterval = 0;
    // server heartbeats
    int _serverHeartbeatClient = 0;
    int    _clientTimeoutServer = 0;

    boolean _timedout = false;

    // tracing
    short  _traceTarget = 0;
    // metrics
    long _metric_connections = 0;
    long _metric_byte_rate = 0;
    boolean _noTrace = false;

    // keeps track of all connection responses pending
    // if connection closes, all responses are aborted
    private HashMap _connectionRequests = new HashMap();


    // info about the host

    static Object _hostLock = new Object();
    static boolean _hostDetermined = false;
    static String _hostName = null;
    static byte[] _hostIPAddr = null;
    static int _hostIPAddrInt = 0;


    private static ArrayList _connections = new ArrayList();

    int _DUPS_OK_INTERVAL = Tibjmsx.dupsInterval;
    static Object _dupsNotifier = new Object();
    static boolean _haveDups = false;
    static DOT     _dot = null;

    //proxy server info
    String _proxyHost = null;
    int    _proxyPort = 0;
    String _proxyUsername = null;
    String _proxyPassword = null;

    long _UTCoffset = 0;
    private static final int _UTC_OFFSET_MIN = 100;

    long _getUTCoffset() {
	return _UTCoffset;
    }

    // XA settings the server gives at login; a message size limit of 0 means none
    int _xa_default_timeout = 0;
    boolean _xaNewProtocol = false;
    int _maxMsgSize = 0;

    // ids of messages delivered to durable subscribers and not yet confirmed, by durable name
    HashMap _durables = new HashMap();

    // the link to the multicast daemon, shared by the multicast consumers of this connection
    TibjmsxLink _md_link = null;
    Object _md_lock = new Object();
    String _multicastDaemon = null;
    long _md_connid = 0;
    int _md_refCount = 0;

    int    _closedReason = 0;

    final static int _CLOSED_USER = 1;
    final static int _CLOSED_SERVER = 2;
    final static int _CLOSED_TIMEOUT= 3;

    String _getTerminatedText() {
	switch (_closedReason) {
	case _CLOSED_USER:
	    return "Connection closed by user";
	case _CLOSED_TIMEOUT:
	    return "Connection has been terminated due to missing server heartbeats";

	default:
	    return "Connection has been terminated";
	}
    }

    /**
     * Returns true once the link to the server has been lost (set by _onDisconnected, not by a
     * close of the user).
     */
    public boolean isDisconnected() {
	return _closing;
    }

    private static Object _checkerLock = new Object();
    private static Checker _checker = null;

    // closes the links of connections whose server heartbeats stopped arriving
    static class Checker implements Runnable {
	Thread _t = null;

	Checker() {
	    _t = new Thread(this);
	    try { _t.setDaemon(true); } catch (Throwable t) { }
	    _t.setName("TIBCO EMS Connections Checker");
	    _t.start();
	}

	public void run() {
	    try {
		while (true) {
		    Thread.sleep(1000);
		    _checkConnections();
		}
	    } catch (InterruptedException e) {
	    }
	}

	private void _checkConnections() {
	    long now = System.currentTimeMillis();
	    // A snapshot is taken so that connections closing during the scan do not block or break
	    // the loop.
	    Object[] conns;
	    synchronized (_connections) {
		conns = _connections.toArray();
	    }
	    for (int i = 0; i < conns.length; i++) {
		TibjmsConnection conn = (TibjmsConnection) conns[i];
		if (conn != null && conn._serverHeartbeatClient > 0 && conn._clientTimeoutServer > 0) {
		    TibjmsxLink link = conn._link;
		    // Only links in state 1 are checked. The timeout is in seconds, so ctms 30 closes a
		    // link idle for 30000 ms. Closing the socket lets the reader report the loss with
		    // _CLOSED_TIMEOUT.
		    if (link != null && link._state == 1
			&& now - link._lastActiveTime >= conn._clientTimeoutServer * 1000L) {
			conn._timedout = true;
			conn._closedReason = _CLOSED_TIMEOUT;
			link.closeSocket();
		    }
		}
	    }
	}
    }

    private void _createChecker() {
	synchronized (_checkerLock) {
	    if (_checker != null) {
		return;
	    }
	    // The Checker is created only by the first connection that has both heartbeat values, and
	    // it then serves all connections.
	    if (_serverHeartbeatClient <= 0 || _clientTimeoutServer <= 0) {
		return;
	    }
	    _checker = new Checker();
	}
    }

    void _resetServerHeartbeats() {
	_serverHeartbeatClient = 0;
	_clientTimeoutServer = 0;
    }

    // lists the urls starting with the active one
    public String getUrls() {
	// Local copies are taken so that the list stays consistent if the fields change. The output
	// wraps around, so with 3 URLs and index 2 the order is 2, 0, 1.
	Vector urls = _urls;
	int startIndex = _urlIndex;
	String str = "";
	if (urls == null || urls.size() == 0) {
	    return null;
	}
	int i = startIndex;
	boolean first = true;
	do {
	    TibjmsxURL url = (TibjmsxURL) urls.elementAt(i);
	    if (!first) {
		str += ",";
	    }
	    first = false;
	    str += url.getURL();
	    i++;
	    if (i == urls.size()) {
		i = 0;
	    }
	} while (i != startIndex);
	return str;
    }

    public int getUrlCount() {
	Vector urls = _urls;
	if (urls == null) {
	    return 0;
	}
	return urls.size();
    }

    private boolean _processConnectionAcks(TibjmsConnection conn) {
	if (conn._closed) {
	    return false;
	}
	boolean acksSent = false;
	Vector sessions = conn._dups_ok_sessions;
	if (sessions == null) {
	    return false;
	}
	// The vector is cloned so that sessions closing during the pass do not disturb the iteration.
	Vector sessionsCopy = (Vector) sessions.clone();
	for (int i = 0; i < sessionsCopy.size(); i++) {
	    TibjmsxSessionImp session = (TibjmsxSessionImp) sessionsCopy.elementAt(i);
	    if (!session._closed) {
		acksSent |= session._processDupsOkAcks();
	    }
	}
	return acksSent;
    }

    private boolean _processAcks() {
	boolean acksSent = false;
	Object[] conns;
	synchronized (_connections) {
	    conns = _connections.toArray();
	}
	for (int i = 0; i < conns.length; i++) {
	    acksSent |= _processConnectionAcks((TibjmsConnection) conns[i]);
	}
	return acksSent;
    }

    // inner class for Dups-Ok
    class DOT implements Runnable {
	Thread _t = null;
	boolean _nodups = false;
	boolean _stopped = false;

	public DOT() {
	    _t = new Thread(this);
	    try { _t.setDaemon(true); } catch (Throwable t) { }
	    _t.setName("TIBCO EMS DUPS_OK Sender");
	    _t.start();
	}

	void stop() {
	    _stopped = true;
	    _t.interrupt();
	}

	/**
	 * When a pass sends no acks, the thread sleeps once. If the next pass sends none either, it
	 * waits on _dupsNotifier until _haveDups is set, so it does not poll while idle. _haveDups is
	 * cleared before each pass, so an ack posted during the pass is not lost.
	 */
	public void run() {
	    boolean acksSent = false;
	    try {
		while(true) {
		    synchronized (_dupsNotifier) {
			_haveDups = false;
		    }
		    acksSent = _processAcks();
		    if (_stopped)
			break;
		    if (acksSent) {
			_nodups = false;
		    }
		    if (!acksSent && _nodups) {
			synchronized (_dupsNotifier) {
			    if (!_haveDups) {
				_dupsNotifier.wait();
				if (_stopped) {
				    break;
				}
				_nodups = false;
				continue;
			    }
			}
		    }
		    else if (!acksSent)
			_nodups = true;

		    Thread.sleep(_DUPS_OK_INTERVAL);
		    if (_stopped) {
			break;
		    }
		}
	    } catch (InterruptedException e) {
	    }
	}
    }



    private static void _determineHost() {
	synchronized (_hostLock) {
	    try {
		// The flag is set before the lookup, so a failed lookup is never retried. Host name and
		// address stay null for the life of the class.
		if (!_hostDetermined) {
		    _hostDetermined = true;
		    
		    InetAddress localAddr = InetAddress.getLocalHost();
		    if (localAddr == null) {
			return;
		    }
		    _hostName = localAddr.getHostName();
		    _hostIPAddr = localAddr.getAddress();
		    // Only 4-byte addresses are packed into _hostIPAddrInt. For any other length it stays
		    // 0, and _doInitMsg then omits "ipaddr".
		    if (_hostIPAddr != null && _hostIPAddr.length == 4) {
			int mask = 0xFF000000;
			for (int i = 0; i < 4; i++) {
			    // Each byte is sign-extended to an int before the shift, so the mask keeps only
			    // the byte's own eight bits. For example, 0xC0 at i=0 becomes 0xFFFFFFC0, shifts
			    // to 0xC0000000, and survives the 0xFF000000 mask unchanged. At i=3 the mask
			    // 0x000000FF drops the sign bits that would otherwise fill the upper bytes.
			    _hostIPAddrInt |= (_hostIPAddr[i] << ((3-i) << 3)) & mask;
			    mask >>>= 8;
			}
		    }
		}
		return;
	    }
	    catch (UnknownHostException e1) { }
	    // catch security exceptions
	    catch (SecurityException e2) { } 		
	    _hostName = null;
	    _hostIPAddr = null;
	    _hostIPAddrInt = 0;
	}
    }

    /** 
     * Helper for built-in connect attempt parameters. It's called from
     * the _create method.
     *
     * @param props the properties passed into the connection factory as
     *		    a preferred method of connection attemps
     */
    private void _setConnectAttemptParms(Map props) {
	int count = 0;
	int delay = 0;
	Object obj = null;
	
	// try to set connection attempt count and delay from system properties
	String paramStr = Tibjmsx.connectAttempts;
	if (paramStr != null) {
	    StringTokenizer st = new StringTokenizer(paramStr, ",");

	    // get count first:
	    if (st.hasMoreTokens()) {
		paramStr = st.nextToken();

		try {
		    count = Integer.parseInt(paramStr);
		}
		catch (NumberFormatException e) {
		    count = 0;	// -- ignore invalid params
		}
	    }

	    // then get the delay
	    if (st.hasMoreTokens()) {
		paramStr = st.nextToken();
		try {
		    delay = Integer.parseInt(paramStr);
		}
		catch (NumberFormatException e) {	
		    // default
		    delay = 0;
		}
	    }

	    // Only positive values are applied. Any delay under 250 ms is raised to 250.
	    if (count > 0)
		_connect_attempt_count = count;
	    if (delay > 0) {
		// A system property value like "3,1000" sets the count to 3 and the delay to 1000. An
		// unparseable field is ignored.
		if (delay <  250)
		    delay =  250;
		_connect_attempt_delay = delay;
	    }
	}

	// try to set connection attempt count and delay from properties
	if (props != null) {
	    // first get count
	    count = 0;
	    delay = 0;

	    obj = props.get("com.tibco.tibjms.connect.attemptcount");
	    if (obj != null && obj instanceof Integer)
		count = ((Integer) obj).intValue();
		
	    obj = props.get("com.tibco.tibjms.connect.attemptdelay");
	    if (obj != null && obj instanceof Integer)
		delay = ((Integer) obj).intValue();
	    
	    // set these params only if they make sense (== greater than zero)
	    if (count > 0)
		_connect_attempt_count = count;
	    if (delay > 0) {
		if (delay <  250)
		    delay = 250;
		_connect_attempt_delay = delay;
	    }
	}
	
	//reconnect counter and delay
	// try to set reconnect attempt count and delay from system properties
	paramStr = Tibjmsx.reconnectAttempts;
	if (paramStr != null) {
	    count = 0;
	    delay = 0;
	    StringTokenizer st = new StringTokenizer(paramStr, ",");
	    
	    // get count first:
	    if (st.hasMoreTokens()) {
		paramStr = st.nextToken();

		try {
		    count = Integer.parseInt(paramStr);
		}
		catch (NumberFormatException e) {
		    count = 0;	// -- ignore invalid params
		}
	    }

	    // then get the delay
	    if (st.hasMoreTokens()) {
		paramStr = st.nextToken();
		try {
		    delay = Integer.parseInt(paramStr);
		}
		catch (NumberFormatException e) {	
		    // default
		    delay = 0;
		}
	    }

	    if (count > 0)
		_reconnect_attempt_count = count;
	    if (delay > 0) {
		if (delay < 250) 
		    delay = 250;
		_reconnect_attempt_delay = delay;
	    }
	}
	
	// try to set reconnectattempt count and delay from properties
	if (props != null) {
	    // first get count
	    count = 0;
	    delay = 0;

	    obj = props.get("com.tibco.tibjms.reconnect.attemptcount");
	    if (obj != null && obj instanceof Integer)
		count = ((Integer) obj).intValue();
		
	    obj = props.get("com.tibco.tibjms.reconnect.attemptdelay");
	    if (obj != null && obj instanceof Integer)
		delay = ((Integer) obj).intValue();
	    
	    // set these params only if they make sense (== greater than zero)
	    if (count > 0) 
		_reconnect_attempt_count = count;
	    if (delay > 0) {
		if (delay < 250) 
		    delay = 250;
		_reconnect_attempt_delay = delay;
	    }

	    // connection attempt timeout from properties
	    obj = props.get("com.tibco.tibjms.connect.attempttimeout");
	    if (obj != null && obj instanceof Integer)
		_connectAttemptTimeout = ((Integer) obj).intValue();
		
	    // round up to the minimum if below the lower bound
	    if (_connectAttemptTimeout > 0 && _connectAttemptTimeout < _UTC_OFFSET_MIN) {
		_connectAttemptTimeout = _UTC_OFFSET_MIN;
	    }
	    //set to the 0 (disable) if the val is <= 0;
	    else if (_connectAttemptTimeout <= 0) {
		_connectAttemptTimeout = 0;
	    } 

	    // reconnection attempt timeout from properties
	    obj = props.get("com.tibco.tibjms.reconnect.attempttimeout");
	    if (obj != null && obj instanceof Integer)
		_reconnectAttemptTimeout = ((Integer) obj).intValue();
		
	    // round up to the minimum if below the lower bound
	    if (_reconnectAttemptTimeout > 0 && _reconnectAttemptTimeout < _UTC_OFFSET_MIN) {
		_reconnectAttemptTimeout = _UTC_OFFSET_MIN;
	    }
	    //set to the 0 (disabled) if the val is <= 0;
	    else if (_reconnectAttemptTimeout <= 0) {
		_reconnectAttemptTimeout = 0;
	    } 
	}
	
	// the system property applies only when no timeout was set in the properties
	if(Tibjmsx.connectAttemptTimeout > 0 && _connectAttemptTimeout == 0 )
		_connectAttemptTimeout = Tibjmsx.connectAttemptTimeout; 
	
	
	if(_connectAttemptTimeout > 0 && _connectAttemptTimeout < _UTC_OFFSET_MIN)
		_connectAttemptTimeout = _UTC_OFFSET_MIN;
	
	// the system property applies only when no timeout was set in the properties
	if (Tibjmsx.reconnectAttemptTimeout > 0 && _reconnectAttemptTimeout == 0)
		_reconnectAttemptTimeout = Tibjmsx.reconnectAttemptTimeout;
	
	if (_reconnectAttemptTimeout > 0 && _reconnectAttemptTimeout < _UTC_OFFSET_MIN) {  
		 _reconnectAttemptTimeout = _UTC_OFFSET_MIN; // Round to miniumum Value allowed. 
	 } 
	
    }
 
    // ----------------------------------------------------------------------
    // internal methods
    // ----------------------------------------------------------------------

    /* connect timeout thread */
    static class ConnectTimeoutThread extends Thread {
	Object _connectTimeoutLock;
	boolean _connectComplete;
	boolean _connectFailure;
	boolean _ignoreFailure;
	boolean _stopped;
	JMSException  exceptionCausedByTimeoutThread;
	int _timeout = 0;

	private final TibjmsConnection _connection;
	
	ConnectTimeoutThread(TibjmsConnection conn, int timeout) {
	    _connection = conn;
	     _connectTimeoutLock = new Object();
	     _connectComplete = false;
	     _connectFailure  = false;
	     _ignoreFailure = false;
	     _stopped = false;
	     exceptionCausedByTimeoutThread = null;
	     _timeout = timeout;
	     this.setName("Connect Timeout Thread");
	}
	
	public void run() {
	    while (!_stopped) {
		try {
		    synchronized (_connectTimeoutLock) {
			if (!_connectComplete  && !_connectFailure  && !_stopped) {
			    _connectTimeoutLock.wait(_timeout);
			    // Check to see if connect is completed. We arrive here after
			    // the timeout period has elapsed, which implies that the 
			    // connection has taken too long. Therefore, since the particular
			    // attempt has run out of time, we break the connection. Also, 
			    // raise an exception, but avoid overwriting previous exception
			    if (!_connection._link.isConnected() || (!_connectComplete  && !_ignoreFailure)) {
				if (!_connectComplete) {
				    exceptionCausedByTimeoutThread = new JMSException("Failed to initialize connection before timeout");
				}

				try {
				    _connection._link.closeSocket();
				    break;
				} catch (Exception e ) {}
			    }
			}
		    }
		} catch ( Exception e) {
		    // ignore interruption on the wait method
		}
	    }
	}

	// Notify that either this connection attempt failed (@param connectComplete == false)
	// or that it succeded (@param connectComplete == true), and so the connect timeout
	// thread should terminate.
	//
	// @param ignoreFailure close link before the connection failure is caused
	// @param connectComplete is true if the connection succeded
	void  _notify(boolean ignoreFailure, boolean connectComplete) {
	    synchronized (_connectTimeoutLock) {
		_connectComplete = connectComplete;
		_ignoreFailure = ignoreFailure;
		_connectFailure = !connectComplete;
		// A reported failure clears any timeout error, so the attempt's own exception is used
		// instead.
		if (_connectFailure) {
		    exceptionCausedByTimeoutThread = null;
		}
		_connectTimeoutLock.notify();
		_stop();
	    }
	}

	void _stop() {
	    _stopped = true;
	    try {
		interrupt();
	    } catch (Exception e) {
		// ignore
	    }
	}

	JMSException _getExceptionByTimeoutThread() {
	    return exceptionCausedByTimeoutThread;
	}
    }
    
    /**
     * Reuses a pending thread if one exists. Starting it a second time throws, and that exception
     * is ignored.
     */
    private void _startConnectTimeoutThread(int timeout) {
	if (_connectTimeoutThread == null ) {
	    _connectTimeoutThread = new ConnectTimeoutThread(this, timeout);
	} 
	try {
	    _connectTimeoutThread.start();
	} catch (Exception e) {
	    // ignore any exceptions while trying to stat connect-timeout thread
	}
    }

    private void _notifyConnectTimeoutThread(boolean ignoreFailure, boolean connectComplete) {
	if (_connectTimeoutThread != null) {
	    _connectTimeoutThread._notify(ignoreFailure, connectComplete);
	    // The thread is used once per attempt and dropped after notification. The next attempt
	    // creates a new one.
	    _connectTimeoutThread = null;
	} 
    }

    
    /** 
     * Helper for the constructor.
     * It sets up the values for log-in and it completes the connection
     * with the server.
     *
     * @param factory The connection factory implementation to use for this 
     *		      connection.
     * @param userURL  The URL(s) of the server(s) to connect with.
     * @param id       Client id to use if the factory has none.
     * @param user     User to log in to server.
     * @param password Password for login.
     * @param props Map -> (preferable method for connection attempt parameters) 
     */
    void _create(TibjmsxCFImpl factory, String userURL, String id, String user, String password, Map props) throws JMSException {
   
	JMSException e = null;

	_isAdmin = factory._isAdmin;
	boolean terminateConnectionAttemptCycle = false;
	JMSException excepCausedByTimeout1 = null; 
	
	// set the connect attempt parameters
	_setConnectAttemptParms(props);

	// store connection factory properties
	_properties = props;
	boolean licenseConnection = false;
	// Factory properties supply the user name and password only when no user was passed in. A
	// non-String value is rejected. If either property is present, both fields are taken from the
	// map, so an absent password becomes null.
	if (user == null 
	    && _properties != null) {
	    Object uobj = 
		_properties.get("com.tibco.tibjms.factory.username");
	    if (uobj != null && (uobj instanceof String == false)) {
		throw new JMSException("Invalid value of com.tibco.tibjms.factory.username");
	    }

	    Object pobj =
		_properties.get("com.tibco.tibjms.factory.password");
	    if (pobj != null && (pobj instanceof String == false)) {
		throw new JMSException("Invalid value of com.tibco.tibjms.factory.password");
	    }
	    if (uobj != null || pobj != null) {
		user = (String) uobj;
		password = (String) pobj;
	    }
	}
	    

	// Copy client id from factory.
        _clientID = factory._clientID;
	// But if factory doesn't have one, use what application passed to
	// createConnection.
	if (_clientID == null) {
	    _clientID = id;
	}

	// check if the URL has an $lic: prepended to it
	//  this will establish a license connection
	if (userURL.startsWith("$lic:")) {
	    userURL = userURL.substring(5);
	    licenseConnection = true;
	}

 	// parse the urls
	_urls = TibjmsxURL.parseMultiple(userURL);
	// An unparseable list is replaced by the default URL only when no URL text was given. Any
	// non-empty text that fails to parse is an error. A null userURL would already fail at the
	// startsWith check above.
	if(_urls == null) {
	    if(userURL == null || userURL.length() <= 0) {
		_urls = new Vector();
		_urls.addElement(TibjmsxURL.parse(null));
	    }
	    else {
		throw new JMSException("Invalid server URL specification: " + userURL);
	    }
	}

	// Every URL in a fault-tolerant list must use the same protocol as the first, so SSL and plain
	// URLs cannot be mixed.
	if(_urls.size() > 1) {
	    // all servers in the vector must have the same protocol
	    //  SSL and non-SSL protocols cannot mix !
	    int protocol = 0;
	    for (int i = 0; i < _urls.size(); i++) {
		TibjmsxURL url = (TibjmsxURL)_urls.elementAt(i);
		if (i == 0)
		    protocol = url.protocol;
		else if (protocol != url.protocol) {
		    throw new JMSException("Illegal to use different protocols when multiple URLs are specified");
		}	
	    }
	}

        if(_urls.size() == 0) {
	    throw new JMSException("Invalid URL");
	}

	// null user and password if empty
	    
	if (user != null && user.length() == 0) {
	    user = null;
	}
	_userName = user;
		    
	if (password != null && password.length() == 0) {
	    password = null;
	}
	_password = password;

	_determineHost();

	_metaData = new TibjmsConnectionMetaData(this);

	_clear = true;

	_proxyHost = factory._proxyHost;
	_proxyPort = factory._proxyPort;
	_proxyUsername = factory._proxyUsername;
	_proxyPassword = factory._proxyPassword;

	// Try to connect to each URL in turn, repeating the whole
	//  round up to the configured number of attempts.
	// initialize cnSpec
	Object cnSpec = null;
	boolean multipleUrls = (_urls.size() > 1);
	// The outer loop runs _connect_attempt_count rounds, and each round tries every URL in order.
	// Before each round after the first, it sleeps for the configured delay plus 0 to 99 ms of
	// jitter. An interrupt during that sleep restores the interrupt flag and fails the connect.
	for (int n = 0; n < _connect_attempt_count; n++) {
	    if (n > 0) {
		try {
		    Random rnd = new Random(System.currentTimeMillis());
		    long rndDelay = (long) (rnd.nextDouble() * 100);
		    Thread.sleep(_connect_attempt_delay + rndDelay);
		} catch (InterruptedException ie) {
		    Thread.currentThread().interrupt();
		    throw new JMSException("Interrupted while connecting to server at: " + userURL);
		}
	    }
	    // _urlIndex is left pointing at the URL that last failed, or at the one that succeeded,
	    // because getUrls, getActiveURL and _reconnect all start from it.
	    for (_urlIndex = 0; _urlIndex < _urls.size(); _urlIndex++) {
		TibjmsxURL curl = (TibjmsxURL) _urls.elementAt(_urlIndex);
		_link = TibjmsxLink.create(this, curl);
		_link.setType(TibjmsxLink._TYPE_SERVER);
		_link.setReconnect(multipleUrls);
		_link.setProperties(_properties); // the ssl:// link reads com.tibco.tibjms.ssl.* from these
		if (_connectAttemptTimeout > 0) {
		    this._startConnectTimeoutThread( _connectAttemptTimeout);
		    excepCausedByTimeout1 = null;
		}
		try {
		    // keep SSL client across connections
		    if (cnSpec != null) {
			_link.setSSLClient(cnSpec);
		    }
		    _link.connect(curl);
		    if (cnSpec == null) {
			cnSpec = _link.getSSLClient();
		    }
		    
		    TibjmsMessage initResponse = _doInitMsg(true, null, licenseConnection);

		    _link.setPing(_pingInterval);

		    // Type 10 marks a successful reply. Only after that is the connection registered for
		    // the dups-ok sender and the heartbeat checker, and only then does the link's reader
		    // start.
		    if(initResponse != null && initResponse._type == 10) {
			synchronized (_connections) {
			    _connections.add(this);
			}
			_notifyConnectTimeoutThread(false, true);
			_link.start();
			_createChecker();

			return;
		    }
		    else {
                        _link.disconnect();
			_notifyConnectTimeoutThread(true, false);
			e = Tibjmsx.buildException(initResponse);
		    }
		}
		catch (JMSException ex) {
		    // use SSL client on next connections 
		    // (not to use session manager)
		    if (cnSpec == null) {
			cnSpec = _link.getSSLClient();
		    }
                    _link.disconnect();
		    e = ex;
		    if (_connectTimeoutThread != null) {
			excepCausedByTimeout1 = _connectTimeoutThread._getExceptionByTimeoutThread();
			_notifyConnectTimeoutThread(true, false);
		    }

		}

		// An invalid client id, a resource limit or a security failure means a live server refused
		// this client. Trying other URLs or rounds would not help, so the whole cycle stops.
		if(_serverRejectedClient(e)) {
		    // server rejected client because of bad info,
		    // don't try any other ports or URls.
		    _urlIndex++;
		    terminateConnectionAttemptCycle = true;
		    break;
		}
	    } // for

	    if (terminateConnectionAttemptCycle)
		break;
	}

	// if we got here, we were not successful at connecting to any server.
	if (e != null) {
	    if(multipleUrls) {
		Object[] args2 = new Object[1];
		// When the loops run to completion, _urlIndex equals _urls.size() here, so _urlIndex-1 is
		// the last URL in the list.
		args2[0] = ((TibjmsxURL) _urls.elementAt(_urlIndex-1)).getFullURL();
		String details = " [Error: " + e.getMessage() + ": url that returned this exception = " + args2[0] +" ]";
		String msg = "Failed to connect to any server at: " + userURL + details;
		if (e instanceof JMSSecurityException) {
		    JMSSecurityException se = new JMSSecurityException(msg);
		    e = se;
		}
		else if (e instanceof ResourceAllocationException) {
		    ResourceAllocationException re = new ResourceAllocationException(msg);
		    e = re;
		}
		else if (e instanceof InvalidClientIDException) {
		    InvalidClientIDException ie = new InvalidClientIDException(msg);
		    e = ie;
		}
		else {
		    String emsg = "Failed to connect to any server at: " + userURL;
		    JMSException e3 = new JMSException(emsg);
		    if (e.getLinkedException() != null) {
			e3.setLinkedException(e.getLinkedException());
		    }
		    else {
			e3.setLinkedException(e);
		    }
		    e = e3;
		}
	    }
	    // A timeout reported by the timer thread takes precedence over the exception the failed
	    // attempt raised, but only when no server rejected the client.
	    if(!terminateConnectionAttemptCycle && excepCausedByTimeout1 != null ) {
	    	// server hasn't rejected the client, then provide back the exception thrown by timeout thread
	    	if(multipleUrls) {
	    		e = new JMSException("Failed to connect to any server at: " + userURL + "[Error: " + excepCausedByTimeout1.getMessage()); 
	    	} else {
	    		e = excepCausedByTimeout1;
	    	}
	    }
	    throw e;
	}
	else {
	    _notifyConnectTimeoutThread(true, false);
	    e = new JMSException("Failed to connect to any server at: " + userURL);
	    throw e;
	}

    } // _create

    private boolean _serverRejectedClient(JMSException e) {
	// check if any exception other than reconnect
	// is returned, .i.e these exceptions are returned
	// when server is active and client rejected by server
	if(e != null &&
	   (e instanceof InvalidClientIDException || 
	    e instanceof ResourceAllocationException ||
	    e instanceof JMSSecurityException)) {
	    return true;
	}
	return false;
    }
    /** 
     * Helper for _create() and _reconnect().  Called
     * when we want to initialize the server with whatever state we have.
     *
     * @param firstTime       false when reconnecting in fault-tolerant mode.
     * @param streams         When reconnecting in fault-tolerant mode,
     *                        the first contains the sessions with
     *                        changes to perform at commit, the second
     *                        the pending acks for consumers.
     * @returns TibjmsMessage The response received from the daemon.
     */
    TibjmsMessage _doInitMsg(boolean firstTime,
			     TibjmsxStream[] streams)
	throws JMSException 
    {
	return _doInitMsg(firstTime, streams, false);
    }

    TibjmsMessage _doInitMsg(boolean firstTime,
			     TibjmsxStream[] streams, 
			     boolean licenseMode)
	throws JMSException 
    {
	boolean auth_only = false;
	TibjmsxLinkSSL linkssl = null;
	if (_link instanceof TibjmsxLinkSSL) {
	    linkssl = (TibjmsxLinkSSL) _link;
	    auth_only = linkssl._auth_only;
	}
	
	_protocolVersion = _link._protocolVersion;
	TibjmsMessage requestMsg = new TibjmsMessage(12); 
	
	// message header
	int id = Tibjmsx.getResponseID();
	requestMsg._responseID = id;
	requestMsg.setShortProperty("major", (short) 4);
	requestMsg.setShortProperty("minor", (short) 4);
	requestMsg.setShortProperty("update", (short) 3);
	requestMsg.setShortProperty("vbuild", (short) 4);
	
	requestMsg.setStringProperty("cltype", "J");
	requestMsg.setStringProperty("user", 
				     (_userName != null) ? _userName : "anonymous");
	
	requestMsg.setBooleanProperty("conft", 
				      _urls.size() > 1);
        requestMsg.setBooleanProperty("newtmp", 
				      _newTempDests);
	
	if (_isAdmin || licenseMode) {
	    requestMsg.setBooleanProperty("admin", true);
	}
	if (licenseMode) {
	    requestMsg.setBooleanProperty("lic",
					  true);
	}
	if (this instanceof XAConnection ||
	    this instanceof XATopicConnection ||
	    this instanceof XAQueueConnection) {
	    requestMsg.setBooleanProperty("cxa", 
					  true);
	}
	if (_link instanceof TibjmsxLinkSSL) {
	    requestMsg.setBooleanProperty("cssl", 
					  true);
	}
	
	// message body
	if (!firstTime) {
	    // add state of the connection if its a fault-tolerant addr chg
	    if (auth_only == false) {
		requestMsg.setBooleanProperty("cstarted",
					  _started);	    
	    } else {
		// auth only + started... start after cancel-ssl request
		requestMsg.setBooleanProperty("cstarted",
					      false);	    
	    }
	    // add the state of transacted sessions (for pending commits/aborts)
	    if (streams != null && streams.length > 0 && streams[0] != null) {
		requestMsg._setBytesProperty("txok",
					     streams[0].buffer, 0,
					     streams[0].curpos);
	    }
	    // add the state of all consumers 
	    if (streams != null && streams.length > 1 && streams[1] != null) {
		requestMsg._setBytesProperty("qcstate",
					     streams[1].buffer, 0,
					     streams[1].curpos);
	    }

	    if (_newTempDests)
		_addTempDests(requestMsg);

	}
		
	// authenticate user if necessary
	if (_password != null) {
	    requestMsg.setBytesProperty("pass", 
					Tibjmsx.manglePassword(_password, 
							 (_protocolVersion < 3)));
	}
	
	// set client id (durable name) 
	if (_clientID != null && _clientID.length() > 0) {
	    requestMsg.setStringProperty("clid", _clientID);	   
	}
	
	// client type:
	if (this instanceof TibjmsTopicConnection) {
	    int clientType = 2;
	    requestMsg.setIntProperty("ctype", clientType);
	}
	else if (this instanceof TibjmsQueueConnection) {
	    int clientType = 1;
	    requestMsg.setIntProperty("ctype", clientType); 
	}
	else {
	    int clientType = 0;
	    requestMsg.setIntProperty("ctype", clientType); 
	}

	if (_hostName != null) {
	    requestMsg.setStringProperty("host", _hostName);
	}

	if (_hostIPAddrInt != 0) {
	    requestMsg.setIntProperty("ipaddr", _hostIPAddrInt);
	}

	// this is only used from fault-tolerant connections:
	if (_connid != 0) {
	    requestMsg.setLongProperty("conid", _connid);
	}
	    
        // metrics
	requestMsg.setLongProperty("cltutc",
				   System.currentTimeMillis());
	
	// send the message
	TibjmsMessage response = _link.syncSendRequest(requestMsg, _requestTimeout);
	if(response != null &&
	   response._type == 10) {
            // standard capture of what we got:
	    if (!_noTrace && response.propertyExists("ctrc"))
		_traceTarget = response.getShortProperty("ctrc");
	    if (response.propertyExists("svrutc")) {
		long UTC = response.getLongProperty("svrutc");

		
		// The offset is server clock minus local clock at the moment the reply is read. Any offset
		// of 100 ms or less, including every negative one, is treated as zero, so only a server
		// clock clearly ahead of this host is tracked. For example, svrutc 1000250 read at local
		// 1000000 gives 250, which is kept, while 1000080 gives 80, which is reset to 0.
		_UTCoffset = UTC - System.currentTimeMillis();
		//get rid of sync/clock drift issues
		if(_UTCoffset <= _UTC_OFFSET_MIN) _UTCoffset = 0;
		
	    }		
	    try {
		_server_version = 
		    response.getStringProperty("version");
		_server_version_major = 
		    response.getShortProperty("major"); 
		_server_version_minor =
		    response.getShortProperty("minor");
		_server_version_update =
		    response.getShortProperty("update");
		// Servers without "vbuild" get build 0. A server missing any of the other version fields
		// is reported as "<unknown>" with version 0.0.0.
		try {
		    _server_version_build = 
			response.getShortProperty("vbuild"); 
		} catch (Exception e2) {
		    _server_version_build = 0;
		}
	    }
	    catch (Exception e1) {
		// older server doesn't returns this:
		_server_version = "<unknown>";
		_server_version_major = 0;
		_server_version_minor = 0;
		_server_version_update = 0;
	    }
	    _server_version_numeric =
		Tibjmsx.versionAsNumber(_server_version_major,
					_server_version_minor,
					_server_version_update);
	    
	    if (response.propertyExists(JMS_XA_DEFAULT_TIMEOUT))
		_xa_default_timeout = response.getIntProperty(JMS_XA_DEFAULT_TIMEOUT);
	    if (response.propertyExists(JMS_XA_USE_NEW_PROTOCOL))
		_xaNewProtocol = response.getBooleanProperty(JMS_XA_USE_NEW_PROTOCOL);
	    try {
		_compliantConsumers = response.getBooleanProperty("compc");
	    }
	    catch (Exception ce) { 
		// older servers don't return this flag
	    }
	    // we only care if the server sent us this property
	    // if we set it, then don't worry... trust the server
	    try {
		_ssl_auth_only = response.getBooleanProperty("sau");
	    }
	    catch (Exception ce) { 
		// older servers don't return this flag
	    }

	    // standard JMS ext:
	    if (response.propertyExists("conid"))
		_connid = response.getLongProperty("conid");
	    // A successful reply must carry a non-zero connection id. On a reconnect the earlier id is
	    // sent in "conid" and kept unless the server replaces it.
	    if (_connid == 0) {
		throw new JMSException("Invalid server response, no connection id");
	    }

	    // ping:
	    if (response.propertyExists("pit"))
		_pingInterval = response.getIntProperty("pit");


	    // server heartbeats:
	    if (response.propertyExists("shbc")
		&& response.propertyExists("ctms"))
	    {
		_serverHeartbeatClient = 	
		    response.getIntProperty("shbc");
		_clientTimeoutServer = 	
		    response.getIntProperty("ctms");
	    }

            // metrics

	    if (response.propertyExists("conns"))
		_metric_connections = response.getLongProperty("conns");
	    if (response.propertyExists("bytes"))
		_metric_byte_rate = response.getLongProperty("bytes");

	    // client id:
	    if (_clientID == null) {
		// With no client id set at connect time, setClientID may still assign one.
		_canChangeID = true;
	    }
	    // timeout and properties:
	    _requestTimeout = 60000;
	    if (response.propertyExists("secure"))
		_secure = response.getBooleanProperty("secure");
	    if (response.propertyExists("pfc"))
		_flowControl = response.getBooleanProperty("pfc");
	    if (response.propertyExists("ctd"))
		_compliantTempDests = response.getBooleanProperty("ctd");
	    if (response.propertyExists("npsmd"))
		_npsend_mode = response.getIntProperty("npsmd");
	    
	    boolean server_new_temps = false;
	    if (response.propertyExists("newtmp"))
		server_new_temps = response.getBooleanProperty("newtmp");
	    // When the server does not support new-style temporary destinations, the mode is switched
	    // off for good and the list of recorded destinations is dropped. Later reconnects then
	    // send none.
	    if (!server_new_temps && _newTempDests) {
		// server doesn't support new-style temporary destinations
		_newTempDests = false;
		synchronized (_tempDests) {
		    _tempDests.clear();
		}
	    }	

	    // to handle AUTH_ONLY case
	    if (linkssl != null && auth_only && _ssl_auth_only) {
		linkssl._request_cancel_ssl = true;
		// cancel-ssl
		TibjmsMessage cancelRequest = new TibjmsMessage(58);
		id = Tibjmsx.getResponseID();
		cancelRequest._responseID = id;
		_link.syncSendRequest(cancelRequest, _requestTimeout);
	    }
	    // With SSL used only for authentication, the reconnect request reported cstarted=false. A
	    // started connection is therefore started again only after the cancel-ssl request.
	    if (!firstTime && auth_only && _started) {
		TibjmsMessage startMsg = new TibjmsMessage(14, 
							   Tibjmsx.getResponseID(), _requestPriority);
		_link.syncSendRequest(startMsg, _requestTimeout);
	    }
	}
	return response;
    }

    public void _setNoTrace(boolean aTrace) {
	_noTrace = aTrace ;
	if (_noTrace) {
	    _traceTarget = 0;
	}
    }


    /** 
     * Helper method used by the reconnect method.
     * It package up the transactions (session states)
     * and consumer states.
     * The transaction stream is null if no session has a pending transaction.
     */
    TibjmsxStream[] _handleReconnectSessions() 
    {
	TibjmsxStream consumerStream = null;
	int transCount = 0;
	TibjmsxStream transStream = null;
	TibjmsxStream[] streams = new TibjmsxStream[2];

	consumerStream = new TibjmsxStream();

	// before we flip all sessions we need to
	// finish delivering all connection consumers
	// they might be dirty at this moment and need
	// recovery just as well
	if (_connectionConsumers != null) {
	    Vector concons = (Vector)_connectionConsumers.clone();
	    for(int i = 0 ; i < concons.size(); i ++) {
		TibjmsConnectionConsumer cc = (TibjmsConnectionConsumer)
		    concons.elementAt(i);
		
		cc._onFTSwitch(consumerStream);
	    }
	}
	    
	Vector sessions = _getAllSessions();

	for(int i = 0 ; i < sessions.size(); i ++) {
	    TibjmsxSessionImp session = (TibjmsxSessionImp) sessions.elementAt(i);
	    
	    if(session._transacted) {
		if(!session._tx_started) {
		    if (transStream == null) {
			transStream = new TibjmsxStream();
			transCount = 0;
		    }
		    // add this session to the list
		    transStream.writeVarLong(session._sessid);
		    transCount ++;
		}
	    }
	    // A session already handled during this switch is skipped once, and its flag is reset for
	    // the next switch.
	    if (!session._alreadyProcessedForFT) {
		session._onFTSwitch(consumerStream);
	    }
	    session._alreadyProcessedForFT = false; // clean up for next time
	}

	streams[0] = transStream;
	streams[1] = consumerStream;

	return streams;
    }

    /** 
     * Reconnect to another server and reset state.
     */
    boolean  _reconnect() {
	// Heartbeat values are cleared before reconnecting, so the Checker does not close the new link
	// using the old server's timeout. The init reply sets them again.
	_resetServerHeartbeats();
	// only attempt fault-tolerant reconnection if there's more than 1 server:
	if(_urls.size() <= 1)
	    return false;

	if (Tibjmsx.ftDelay > 0) {
	    System.err.println("[Tibjms]: waiting " + Tibjmsx.ftDelay + " milliseconds"+
			       " before reconnecting via FT.");
	    try {
		Thread.sleep(Tibjmsx.ftDelay);
	    }
	    catch (InterruptedException ie) {
		ie.printStackTrace();
		return false;
	    }
	    System.err.println("[Tibjms]: proceeding with FT reconnect.");
	}

	// create fault-tolerant consumer/transaction state
	TibjmsxStream[] streams = _handleReconnectSessions();

	// Reconnect tries every URL once per round, starting with the one after the URL that failed
	// and ending with the failed URL itself. For example, with 3 URLs and a failure at index 1,
	// the order is 2, 0, 1.
	int startUrlIndex = _urlIndex;
	for (int n = 0; n < _reconnect_attempt_count; n++) {
	    try {
		// _connid is added to the seed so that connections reconnecting at the same millisecond
		// are not given the same jitter.
		Random rnd = new Random(System.currentTimeMillis() + _connid);
		long rndDelay = (long) (rnd.nextDouble() * 100);
		Thread.sleep( _reconnect_attempt_delay + rndDelay);
	    }
	    catch (InterruptedException ie) {
		// interrupted, exit
		return false;
	    }
	    // try every url once, starting after the one that failed
	    _urlIndex = startUrlIndex + 1;
	    while (true) {
		if (_urlIndex >= _urls.size()) {
		    _urlIndex = 0;
		}
		TibjmsxURL curl = (TibjmsxURL) _urls.elementAt(_urlIndex);
		if (_reconnectAttemptTimeout > 0 )
		    _startConnectTimeoutThread(_reconnectAttemptTimeout);
		if(_link.reconnect(curl)) {
		    // ok
		    try {
			TibjmsMessage response = 
			    _doInitMsg(/*isFT*/false, streams);
			
			if(response != null  &&
			   response._type == 10) {
		            _notifyConnectTimeoutThread(false, true);
			    _link.setPing(_pingInterval);
			    try {
	    
				ExceptionListener eListener = _exceptionListener;
				
				// The listener is told about the switch only when ftSwitchException is enabled.
				// Anything the listener throws is swallowed so that it cannot abort the reconnect.
				if (eListener != null && Tibjmsx.ftSwitchException) {
				    
				    JMSException fte = 
					new JMSException(
		   "Connection has performed fault-tolerant switch to " +
		   curl.url,
		   "FT-SWITCH: " + curl.url);
				    if (_traceTarget != 0) 
					TibjmsxTrace.write(_traceTarget,
							   "before exception callback conn={0,number,###0.##} status={1}",
							   new Object[]
					{ new Long(_connid),
					  "Reconnected"});
				    eListener.onException(fte);
				    if (_traceTarget != 0)
					TibjmsxTrace.write(_traceTarget,
							   "after exception callback conn={0,number,###0.##} status={1}",
							   new Object[]
					{ new Long(_connid),
					  "Reconnected"});
				    // End of exception call-back
				}
			    }
			    catch (Exception e1) {
			    }
			    // Once the switch has succeeded, requests still pending on the old server are
			    // completed with status 4.
			    _link.pushRequests((byte) 4);
			    // everything is ok, that's all
			    _createChecker();
			    return true;
			}
			else {
			    _link.disconnect();
			    _notifyConnectTimeoutThread(true, false);
			    // abort this url
			}
		    } catch (JMSException e2) {
			// abort this connection attempt, 
			// if timeout value >0 stop the timerthread
			_notifyConnectTimeoutThread(true, false);
		    }
		} else {
		    // aborting the connection attempt, if timeout value  >0 stop the timerthread
		    _notifyConnectTimeoutThread(true, false);
		}
		    
		if(_urlIndex == startUrlIndex) {
		    break;
		}

		_urlIndex++;
	    } // urlIndex
	} // n - reconnect_attempts

	_notifyConnectTimeoutThread(true, false);

	return false;
    }

    class StartCB implements TibjmsxResponseCallback
    {
	public void onResponse(TibjmsMessage response) {
	    // called when server received start from this connection
	    if (response != null) {
		if (response._type == 10) {
		    _started = true;
		}
	    }
	}
    }

    private void _removeConnectionRequests(int aResponseID) {
	synchronized (_connectionRequests) {
	    _connectionRequests.remove(new Integer(aResponseID));
	}
    }

    /**
     * Start a connection.  Begin delivery of messages to consumers.
     */
    private void _start() throws JMSException {
	int responseID = -1;

	// Checked without the lock as a fast path. The checks are repeated under _lock below.
	if (_started && !_closed && !_closing) {
	    return;
	}

	// The request is registered before the send, so that _onDisconnected can complete it if the
	// link drops. It is removed on every exit path.
	synchronized (_connectionRequests) {
	    if (_closing) {
		throw new javax.jms.IllegalStateException(
					    "Connection is being closed");
	    }
	    responseID = Tibjmsx.getResponseID();
	    _connectionRequests.put(new Integer(responseID), null);
	}

	synchronized (_lock) {
	    if (_started || _stopping) {
		_removeConnectionRequests(responseID);
		return;
	    }
	    if (_closed) {
		_removeConnectionRequests(responseID);
		throw new javax.jms.IllegalStateException("Connection is closed");
	    }
	    _clear = false;

	    if (_started) {
		_removeConnectionRequests(responseID);
		return;
	    }

	    TibjmsMessage startMsg = new TibjmsMessage(14,
						       responseID, _requestPriority);
	    // StartCB marks the connection as started only when the server confirms. Sessions are
	    // started only after a synchronous success.
	    TibjmsMessage response = _link.sendRequestMsg(startMsg, _requestTimeout,
				     new StartCB());
	    _removeConnectionRequests(responseID);
	    if(response != null && response._type == 10) {
		// make sure to start all delivery threads now

		Vector sessionsVec = _getAllSessions();
	
		for(int i = 0; i < sessionsVec.size(); i ++) {
		    TibjmsxSessionImp session = (TibjmsxSessionImp) sessionsVec.elementAt(i);
		    session._start();
		}
	    }
	    else {
		throw Tibjmsx.buildException(response);
	    }
	}

    }

    // stops the connection by requesting not to have 
    // any messages dispatched (to any of the sessions) until it is
    // started again
    private void _stop() throws JMSException {
	int responseID = -1;
	// A stopped connection that is neither closed nor closing returns at once. Otherwise the
	// closed and closing checks below produce the error.
	if (!_started && !_closed && !_closing) {
	    return;
	}

	synchronized (_connectionRequests) {
	    if (_closing) {
		throw new javax.jms.IllegalStateException(
					    "Connection is being closed");
	    }
	    responseID = Tibjmsx.getResponseID();
	    _connectionRequests.put(new Integer(responseID), null);
	}

	Vector sessionsVec;
	synchronized(_lock) {
	    if (_closed) {
		_removeConnectionRequests(responseID);
		throw new javax.jms.IllegalStateException("Connection is closed");
	    }
	    _clear = false;

	    if (!_started) {
		_removeConnectionRequests(responseID);
		return;
	    }
	    
	    TibjmsMessage stopMsg = new TibjmsMessage(15, 
						      responseID, _requestPriority);
	
	    TibjmsMessage stopResponse = _link.sendRequestMsg(stopMsg, _requestTimeout);
	    
	    _removeConnectionRequests(responseID);
	
	    if(stopResponse != null && stopResponse._type == 10) {
		sessionsVec = _getAllSessions();
		_started = false;
		// _stopping stays true while the sessions drain outside the lock, so a concurrent start()
		// returns without restarting them.
		_stopping = true;
	    } else {
		throw Tibjmsx.buildException(stopResponse);
	    }
	}

	// ask the delivery to stop on all sessions,  and don't return until all
	//  are stopped
	for(int i = 0; i < sessionsVec.size(); i ++) {
	    TibjmsxSessionImp session = (TibjmsxSessionImp) sessionsVec.elementAt(i);
	    session._stop(); // this call will block as long as there is a message
	    // in the pending dispatch queue
	}
	_stopping = false;
    }
	       
    /**
     * Helper method for close().  The linkLost argument is needed to
     * determine whether we should send a close command over the
     * network.  If the networkLink is dropped, then it can't be used
     * for writing out the close, so we have to avoid calling send
     * and link.close.
     *
     * @linkLost if true indicates that we shouldn't send anything over the
     *		 link.
     */
    private void _close(boolean linkLost) throws JMSException {
	Vector sessionsVec;
	synchronized(_lock) {
	    if (_closed) {
		return;
	    }
	    if (!linkLost) {
		_closedReason = _CLOSED_USER;
	    }
	    _clear = false;

	    // On link loss, requests are failed with status 2 right away, and nothing is sent on the
	    // link.
	    if (linkLost) {
		_closed = true;
                _link.pushRequests((byte) 2);
	    }

	    sessionsVec = _getAllSessions();

	    _started = false;
	    _closed = true;
	}

	// Sessions are closed outside _lock. The connection is already marked closed, so new sessions
	// cannot be created meanwhile.
	for(int i = 0 ; i < sessionsVec.size(); i ++) {
	    TibjmsxSessionImp session = (TibjmsxSessionImp)sessionsVec.elementAt(i);
	    session._close(linkLost, true);
	}

	synchronized (_lock) {
	    _sessions.clear();
	    if (_dups_ok_sessions != null) _dups_ok_sessions.clear();
	    _consumers.clear();
	    _subscriptions.clear();
	    _link._state = 2;
	    if(!linkLost) {
		//if we are closing normally, than send a close request
		TibjmsMessage closeMsg = new TibjmsMessage(13);
		_link.send(closeMsg, 2);
		_link.disconnect();
                _link.pushRequests((byte) 2);
	    }

	    // The shared dups-ok sender thread is stopped when the last registered connection closes.
	    // It is recreated by the next dups-ok session.
	    synchronized (_connections) { //stop the dups-ok sender when no connections are left
		_connections.remove(this);
		if(_connections.size() == 0) {
		    synchronized (_dupsNotifier) {
			DOT tmpDot = _dot;
			_dot = null;
			if (tmpDot != null) {
			    tmpDot.stop();
			    _dupsNotifier.notify();
			}
		    }
		}
	    }

	    _started = false;
	} 
    }

    /**
     * Helper method to shutdown a connection, because of abnormal
     * network link loss.  This is a callback method for the link,
     * called when network connection is lost or no longer usable.
     * Method aborts pending connection requests, closes the connection
     * and notifies the application listener.
     */
    void _onDisconnected(Exception e) {

	ExceptionListener eListener = _exceptionListener;

	// notify pending connection requests
	//    interrupt all user-level calls
	synchronized (_connectionRequests) {
	    // Setting _closing under the request lock makes start, stop and setClientID refuse new
	    // requests. Requests already pending are failed with status 8.
	    _closing = true;
	    _link.pushConnectionRequests((byte) 8,
					 _connectionRequests);
	    _connectionRequests.clear();
	}

	try { _close(true); } catch (JMSException ee) {}

	_link.pushRequests((byte) 2);
       
	if (eListener != null) {
	    String terminatedText = _getTerminatedText();

	    JMSException ex = null;
	    // A heartbeat timeout is reported with the timeout text and no cause. A JMSException from
	    // the link is passed through as it is. Any other error is wrapped.
	    if (_timedout) {
		ex = Tibjmsx.buildException(terminatedText, null, null);
	    } else if(e == null || !(e instanceof JMSException)) {
		ex = Tibjmsx.buildException(terminatedText, null, e);
	    } else {		    
		ex = (JMSException) e;
	    }
	    try {
		if (_traceTarget != 0)
		    TibjmsxTrace.write(_traceTarget,
				       "before exception callback conn={0,number,###0.##} status={1}",
				       new Object[]
		    { new Long(_connid),
		      "Disconnected"});
		eListener.onException(ex);
		if (_traceTarget != 0)
		    TibjmsxTrace.write(_traceTarget,
				       "after exception callback conn={0,number,###0.##} status={1}",
				       new Object[]
		    { new Long(_connid),
		      "Reconnected"});
	    }
	    catch (Exception ee)
	    {
	    }
	}

    }


    // ----------------------------------------------------------------------
    // Session and consumer management
    // ----------------------------------------------------------------------
    private TibjmsxLongKey _sessionKey = new TibjmsxLongKey();

    private Vector _getAllSessions() {
	Vector vec;
	
	// we copy the sessions so that we can safely step through them
	//  while sessions are added or removed

	synchronized (_sessions) {
        
	    vec = new Vector();
	    
	    Iterator sessList = _sessions.values().iterator();

	    while (sessList.hasNext()) {
		TibjmsxSessionImp session = (TibjmsxSessionImp) sessList.next();
		vec.addElement(session);
	    }
	}
	
	return vec;
    }
    
    void _addSession(TibjmsxSessionImp session) {
	synchronized (_sessions) {
	    _sessions.put(new TibjmsxLongKey(session._sessid), session);
	}
    }

    TibjmsxSessionImp _getSession(long sessid) {
	TibjmsxSessionImp ses;
	synchronized (_sessions) {
	    // The shared key object is mutated, so lookups must stay inside the lock on _sessions.
	    _sessionKey.set(sessid);
	    ses = (TibjmsxSessionImp)_sessions.get(_sessionKey);
	}
	return ses;
    }

    void _closeSession(TibjmsxSessionImp session)
    {
	synchronized(_sessions) {
	    _sessionKey.set(session._sessid);
	    _sessions.remove(_sessionKey);
	    // must close consumers during session close otherwise they will 
	    //  ALWAYS remain in the connection map
	    for (int i=0; i<session._consumers.size(); i++) {
		TibjmsMessageConsumer c = (TibjmsMessageConsumer)session._consumers.elementAt(i);
		_removeConsumer(c);
	    }
	    
	    if (!session._transacted) {
		if (session._ackMode == Session.DUPS_OK_ACKNOWLEDGE ||
		    session._ackMode == 24) {
		    if (_dups_ok_sessions != null) {
			_dups_ok_sessions.remove(session);
		    }
		}
	    }

	}
    }

    void _addTempDest(TibjmsDestination dest)
	throws JMSException {
	if (dest != null) {
	    synchronized (_tempDests) {
		_tempDests.put(dest._address, dest);
	    }
	}
    }

    void _removeTempDest(TibjmsDestination dest)
	throws JMSException {
	if (dest != null) {
	    synchronized (_tempDests) {
		_tempDests.remove(dest._address);
	    }
	}
    }

    boolean _isValidTempDest(TibjmsDestination dest) {
	boolean retValue = false;
	if (dest == null) {
	    return retValue;
	}
	synchronized (_tempDests) {
	    if (_tempDests.containsKey(dest._address))
		retValue = true;
	}
	return retValue;
    }

    private void _addTempDests(TibjmsMessage message) 
	throws JMSException {
	synchronized(_tempDests) {
	    if (!_tempDests.isEmpty()) {
		int tq = 0;
		int tt = 0;

		Iterator i = _tempDests.values().iterator();
		while (i.hasNext()) {
		    TibjmsDestination d = (TibjmsDestination) i.next();
		    if (d instanceof TibjmsQueue) {
			// Temporary destinations are numbered separately per kind, as tmpq0, tmpq1, ... and
			// tmpt0, tmpt1, ..., so the server can read each sequence until a gap.
			message.setStringProperty("tmpq" + tq, 
						  d._address);
			tq++;
		    } 
		    else {
			message.setStringProperty("tmpt" + tt, 
						  d._address);
			tt++;
		    } 
		}
	    }
	}
    }

    void _addConsumer(TibjmsMessageConsumer cons) throws JMSException {
	synchronized (_consumers) {
	    _consumers.put(new TibjmsxLongKey(cons._consid), cons);
	}

    }
    private TibjmsxLongKey _consKey = new TibjmsxLongKey();

    void _removeConsumer(TibjmsMessageConsumer cons) {
	synchronized (_consumers) {
	    // The shared _consKey is reused, so every consumer lookup is done under the lock on
	    // _consumers.
	    _consKey.set(cons._consid);
	    _consumers.remove(_consKey);
	}
    }

    void _removeConsumer(long consid) {
	synchronized (_consumers) {
	    _consKey.set(consid);
	    _consumers.remove(_consKey);
	}
    }

    TibjmsMessageConsumer _getConsumer(long consid) {
	TibjmsMessageConsumer cons;
	synchronized (_consumers) {
	    _consKey.set(consid);
	    cons = (TibjmsMessageConsumer) _consumers.get(_consKey);
	}
	return cons;
    }

    void _addConnectionConsumer(ConnectionConsumer cconsumer) {
	synchronized (_lock) {
	    if (_connectionConsumers == null) {
		_connectionConsumers = new Vector();
	    }
	    _connectionConsumers.addElement(cconsumer);
	}
    }

    void _removeConnectionConsumer(ConnectionConsumer cconsumer) {
	synchronized (_lock) {
	    if (_connectionConsumers != null) {
		_connectionConsumers.removeElement(cconsumer);
	    }
	}
	
    }

	
    /**
     * Helper method for createSession, createTransactedSession,
     * createTopicSession, and createQueueSession.
     */
    TibjmsxSessionImp _createSession( int stype, boolean trans, int ack )
	throws JMSException {
	return _createSession(stype, trans, ack, false);
    }
	
    TibjmsxSessionImp _createSession( int stype, boolean trans, int ack, boolean isxa )
	throws JMSException {
	
	if (!isxa) {
	    // XA session and transacted session are exceptions for ACKNOWLEDGE ValidityCheck
	    if (!trans && !Tibjmsx.checkAcknowledgeMode(ack, this)) {
		throw new IllegalArgumentException("Invalid acknowledge mode value " + ack);
	    }
	}

	boolean dups = false;
	TibjmsMessage msg;

	synchronized(_lock) {
	    if (_closed) {
		throw new javax.jms.IllegalStateException("Connection is closed");
	    }
	    _clear = false;

	    msg = new TibjmsMessage(16, 
				    Tibjmsx.getResponseID(), _requestPriority);
	    msg.setBooleanProperty("tx", trans);
	    int iack = ack;
	    // Acknowledge modes 23 and 24 are sent to the server as 2 and 3 and mark the session for
	    // dups-ok handling. Transacted sessions send the mode unchanged.
	    if (trans) {
		// no change
	    }
	    else if (ack == 23) {
		dups = true;
		iack = 2;
	    }
	    else if (ack == 24) {
		dups = true;
		iack = 3;
	    }
	    msg.setIntProperty("ac", iack);
	    
	    msg.setByteProperty("stype", (byte) stype);

	    msg.setBooleanProperty("xa", isxa);
	}
	    
	// The request is sent without holding _lock. Closure is checked again afterwards, because the
	// connection may have closed while waiting.
	TibjmsMessage response = _link.sendRequestMsg(msg, _requestTimeout);
	    
	TibjmsxSessionImp session = null;
	    
	// Sync sessions modifications with disconnect, external close, etc.
	synchronized (_lock) {
	    if (_closed) {
		throw new javax.jms.IllegalStateException("Connection is closed");
	    }
				
	    if (response != null && response._type == 10) {
		long sessid = 0;
		String uniqueid = null;
					
		try {
		    sessid = response.getLongProperty("sessid");
		    uniqueid = response.getStringProperty("msgid");
		}
		catch (Exception e) {
		    sessid = 0;
		    uniqueid = null;
		}
					
		// A reply is accepted only when it carries a non-zero session id and a message-id prefix.
		if (sessid == 0 || uniqueid == null) {
		    throw new JMSException("Malformed server response");
		}
					
		if (stype == 0) {
		    if (!isxa) 
			session = 
			    new TibjmsxSessionImp(this, sessid, ack, dups, trans, false);
		    else 
			session = new TibjmsXASession(this, sessid);	
		}
		else if (stype == 2) {
		    if (!isxa) 
			session = new TibjmsTopicSession(this, sessid, ack, dups, trans, false);
		    else
			session = new TibjmsXATopicSession(this, sessid);
		}
		else {
		    if (!isxa) 
			session = new TibjmsQueueSession(this, sessid, ack, dups, trans, false);
		    else 
			session = new TibjmsXAQueueSession(this, sessid);
		}					
		session._uniqueid = uniqueid;
		session._msgid = "ID:" + uniqueid + ":";
		// Sessions are in fault-tolerant mode when more than one URL is configured.
		session._ftmode = (_urls != null) ? (_urls.size() > 1) : false;							
		_addSession(session);

		if (!session._transacted) {
		    if (session._ackMode == Session.DUPS_OK_ACKNOWLEDGE ||
			session._ackMode == 24) {
			synchronized (_sessions) {
			    if (_dups_ok_sessions == null) {
				_dups_ok_sessions = new Vector();
			    }
			    _dups_ok_sessions.add(session);
			}
			// The shared dups-ok sender thread is created lazily by the first dups-ok session.
			synchronized (_dupsNotifier) {
			    if (_dot == null) {
				_dot = new DOT();
			    }
			}
		    }
		}

		// start the new session if the connection was started.
		session._started = _started;
					
		if (_traceTarget != 0) {
		    Object[] args = { this._getTypeStr(),
				      session._getTypeStr(), 
				      new Long(_connid), 
				      new Long(session._sessid), 
				      trans ? "true" : "false", 
				      new Integer(ack) };
		    TibjmsxTrace.write(_traceTarget,
				       "{0}Connection Create {1}Session conn={2,number,###0.##} sess={3,number,###0.##} transacted={4} ackmode={5,number,###0.##}",
				       args);
		}
	    }
	    else {
		throw Tibjmsx.buildException(response);
	    }
	} 
	return session;
    }

    /** 
     * Handles converting incoming server data into messages
     * and dispatches them.
     * This is input from tibemsd
     */
     void _processMessage(TibjmsxLink link, byte[] msg) throws EOFException, JMSException {
	TibjmsxStream bstream = new TibjmsxStream(msg);

	bstream.skipRvHeader();

	// Position of the type byte after the header. The ping case below overwrites the byte at this
	// position.
	int x = bstream.curpos;
	int msgType = bstream.readUnsignedByte();

	switch (msgType) {
	
	case 1:
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	    _processDataMessage(bstream, msgType, link._type);
	    break;
	case 10:
	case 11:
	    {
		long responseID = bstream.readInt();
		
		// A bare type-10 reply with no body is answered with the shared response_ok object instead
		// of being parsed. A response id of 0 or below is never routed to a waiting request.
		if (msgType == 10 &&
		    bstream.available() == 0) {
		    if (responseID > 0) {
			link.processResponse(Tibjmsx.response_ok,
					      responseID);
		    }
		}
		else {
		    TibjmsMessage response = new TibjmsMessage(msg, 1);
		    if (responseID > 0) {
			link.processResponse(response, response._responseID);
		    }
		}
	    }
	    break;
	case 30:
	    // receive a ping request, answer it in place
	    bstream.buffer[x] = 31;
	    link.send(bstream.buffer, 1);
	    break;
	case 55:
	    if (link instanceof TibjmsxLinkSSL) {
		TibjmsxLinkSSL sslLink = (TibjmsxLinkSSL) link;
		sslLink._renegotiate();
	    }
	    break;

	    // for FT 
	case 70: 
	    TibjmsMessage ftInfoMsg = new TibjmsMessage(msg, 1);
	    _processFTInfoMsg(ftInfoMsg);
	    break;
	case 88:
	    // handle async command
	    TibjmsMessage acmd = new TibjmsMessage(msg, 1);
	    _handleAsyncCmd(acmd);
	    break;
	default:
	    if (Tibjmsx._debug) {
		Tibjmsx.print("[Tibjms Error]: unrecognized protocol message sent by the server. type=" + msgType);
		try {
		    TibjmsMessage tmpMsg = new TibjmsMessage(msg, 1);
		    Tibjmsx.print("Message Content: " + tmpMsg);
		} catch (Exception fe) {
		}
	    }

	}

    }

    void _processFTInfoMsg(TibjmsMessage ftInfoMsg) throws EOFException, JMSException {
    }


    /**
     * Called only from _processMessage.
     */
    void
    _processDataMessage(TibjmsxStream stream,
			int msgType, int linkType)
	throws JMSException
    {
	long seq = -1;
	int destsPos = 0;

	try {
	    // skip size
	    stream.readInt();

	    // skip everything except the sequence number and the consumer list
	    while(stream.available() > 0) {
		int tag = stream.readUnsignedByte();

		switch (tag) {
		    
		case 22:
		    stream.skipLength(2);
		    break;
		case 23:
		case 24:
		    stream.skipLength(4);
		    break;
		case 25:
		    // ptr to consumer list, and skip
		    destsPos = stream.curpos;
		    int len = stream.readUnsignedShort();
		    stream.skip(len);
		    break;
		case 26: 
                    seq = stream.readVarLong(); 
		    break;
		default: {
		    // For any other tag a var-long length follows. A length of -1 means there is no
		    // payload to skip.
		    long endPos = stream.readVarLong();
		    if (endPos != -1)
			stream.skip ((int) endPos);
		    break;
		}
		}				
	    }
	}
	catch (EOFException e) {
	    throw new JMSException("Corrupted message");
	}
	
	// Both the sequence number (tag 26) and the consumer list (tag 25) are required. A message
	// with either one missing is rejected rather than delivered.
	if (seq == -1 || destsPos == 0) {
	    throw new JMSException(
				   "Corrupted incoming data message: seq="
				   + seq + " destids="
				   + destsPos);
	}

	// deliver to recipients
	TibjmsMessage msg = TibjmsMessage.createFromBytes(stream.buffer, 0);
	msg._linkType = linkType;
	if (_traceTarget != 0) {
	    TibjmsxTrace.write(_traceTarget,
			       "received msg from daemon conn={0,number,###0.##} seqid={1,number,###0.##} msgid={2}",
			       new Object[] { new Long(_connid), new Long(msg._sequenceID),
					      msg._JMSMessageID != null ? msg._JMSMessageID : "{not set}" });
	}

	// set session for message
	msg._session = _getSession(msg._sessid); 
	
	try {
	    stream.curpos = destsPos;
	    stream.readUnsignedShort();
	    // Rewinds to the consumer list recorded under tag 25. The short length is read again only
	    // to step past it, and then the count of consumer ids follows.
	    long destCount = stream.readVarLong();
	    TibjmsMessageConsumer cons = null;
	    TibjmsxSessionImp session = null;
	    TibjmsMessage cmsg = null;

	    for(int i = 0; i < destCount; i ++) {
		long consid = stream.readVarLong();
		cons = _getConsumer(consid);
		if (cons == null) {
		    continue;
		}
		session = cons._getSession();
		
		if (session == null || cons._isClosed()) {
		    // should only happen if a connection is being closed
		    //  right as the send is being received.
		    continue;
		}

		// Every consumer except the last receives its own clone. The last one gets the original
		// message object, which saves one copy per delivery. Consumers skipped by the checks above
		// still use up their index, so when the last listed consumer is skipped, every delivered
		// copy is a clone.
		if (i == (destCount -1)) {
		    // last one, just reuse the original message
		    cmsg = msg;
		}
		else {
		    // not the last one, we have to clone it
		    cmsg  = (TibjmsMessage)msg.clone();
		}
		
		// Enqueue to consumer
		session._postMessage(cons, cmsg, true);
	    }
	}
	catch (EOFException e) {
	    throw new JMSException("Corrupted message");
	}
    }

    void _handleAsyncCmd(TibjmsMessage msg) throws JMSException 
    {
	if (!_noTrace && msg.propertyExists("ctrc")) {
	    _traceTarget = 
		msg.getShortProperty("ctrc");
	}
    }

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    ConnectionConsumer _createConnectionConsumer(Destination dest,
						 String subscriptionName,
						 boolean isDurable,
						 boolean isShared,
						 String messageSelector,
						 ServerSessionPool sessionPool,
						 int maxMessages)
	throws JMSException
    {
	TibjmsConnectionConsumer cc = null;
	
	if (dest == null || sessionPool == null) {
	    throw new JMSException("null parameter");
	}
	if (maxMessages < 0) {
	    throw new JMSException("invalid maxMessages");
	}
	cc = new TibjmsConnectionConsumer(this, dest, subscriptionName,
					  isDurable, isShared,
					  messageSelector, sessionPool,
					  maxMessages);
	if (cc != null && _traceTarget != 0) {
	    String format;
	    Object[] args;
	    if (subscriptionName == null) {
		format = 
		    "{0}Connection Create ConnectionConsumer " + 
		    "conn={1,number,###0.##} dest={2} " + 
		    "msgsel=[{3}] maxmsg={4,number,###0.##}";
		args = new Object[] { _getTypeStr(), new Long(_connid), dest.toString(), 
				      messageSelector != null ? messageSelector : "{not set}",
				      new Integer(maxMessages) };
	    }
	    else {
		format = 
		    "{0}Connection Create DurableConnectionConsumer " + 
		    "conn={1,number,###0.##} dest={2} durname={3} " + 
		    "msgsel=[{4}] maxmsg={5,number,###0.##}";
		args = new Object[] { _getTypeStr(), new Long(_connid), dest.toString(), subscriptionName, 
				      messageSelector != null ? messageSelector : "{not set}", 
				      new Integer(maxMessages) };
	    }
	    
	    TibjmsxTrace.write(_traceTarget, format, args);
	}
	return cc;

    
    }
    
    TibjmsConnection(TibjmsxCFImpl factory, java.lang.String url, java.lang.String id,
		     java.lang.String user, java.lang.String password,
		     Map props)
	throws JMSException
    {
	_create(factory, url,
		id, user, password, props);
	return;
    }

    boolean _destroyTempDest(TibjmsDestination dest) throws JMSException {
	int type = 0;
	long sessid = 0;
	String destName = dest.getAddress();

	synchronized(_lock) {
	    
	    // Once the connection is closed, deletion is treated as successful and nothing is sent.
	    if (_closed)
		return true;


	    if (dest instanceof TibjmsTemporaryDestination) {
	    
		TibjmsTemporaryDestination td = (TibjmsTemporaryDestination) dest;
	    
		// A temporary destination that still has receivers cannot be deleted; it stays in _tempDests.
		if (td._getRefCount() != 0)
		    throw new javax.jms.IllegalStateException("Attempt to delete temporary destination which has receivers");
		_removeTempDest(dest);

		if (dest instanceof TibjmsTemporaryTopic) {
		    sessid = ((TibjmsTemporaryTopic) dest)._sessid;
		}
		else if (dest instanceof TibjmsTemporaryQueue) {
		    sessid = ((TibjmsTemporaryQueue) dest)._sessid;
		}
		else throw new InvalidDestinationException("not a temporary destination");
	    }

	    type = dest instanceof Topic ? 2 : 1;
	
	    TibjmsMessage deleteMsg = new TibjmsMessage(35, 
							Tibjmsx.getResponseID(), 9);
	
	    deleteMsg.setLongProperty("sessid", sessid);
	    deleteMsg.setLongProperty("conid", _connid);
	    deleteMsg.setStringProperty("dest", destName);
	    deleteMsg.setIntProperty("dtype", type);
	    
	    _link.send(deleteMsg, 2);
	
	    if (_traceTarget != 0) {
		TibjmsxTrace.write(_traceTarget, "Delete Temporary{0} conn={1,number,###0.##} dest={2}", 
				   new Object[] { type == 1 ? "Queue" : "Topic", 
						  new Long(_connid), destName });
	    }
	}

	return true;
    }

    String getActiveURL() {
	if (_urls == null || _urls.size() == 0 || _closed || _urlIndex < 0 || _urlIndex >= _urls.size())
	    return null;
	TibjmsxURL url = (TibjmsxURL) _urls.elementAt(_urlIndex);
	return url.getURL();
    }

    private String _getTypeStr() {
	String str = "";

	if (this instanceof XATopicConnection) {
	    str += "XATopic";
	}
	else if (this instanceof XAQueueConnection) {
	    str += "XAQueue";
	}
	else if (this instanceof XAConnection) {
	    str += "XA";
	}
	else if (this instanceof TopicConnection ) {
	    str += "Topic";
	}
	else if (this instanceof QueueConnection) {
	    str += "Queue";
	}
	return str;
    }    
    
    // ----------------------------------------------------------------------
    // public Connection implementation
    // See javax.jms.Connection for documentation.
    // ----------------------------------------------------------------------

    public ConnectionConsumer createConnectionConsumer(Destination destination,
						       String messageSelector,
						       ServerSessionPool sessionPool,
						       int maxMessages)
	throws JMSException
    {
	return _createConnectionConsumer(destination, null, false, false, messageSelector, 
					 sessionPool, maxMessages);
    }

    public ConnectionConsumer createSharedConnectionConsumer(Topic topic,
							     String subscriptionName,
							     String messageSelector,
							     ServerSessionPool sessionPool,
							     int maxMessages)
	throws JMSException
    {
	return _createConnectionConsumer(topic, subscriptionName, false, true, messageSelector,
					 sessionPool, maxMessages);
    }

    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic,
								    String subscriptionName,
								    String messageSelector,
								    ServerSessionPool sessionPool,
								    int maxMessages)
	throws JMSException
    {
	return _createConnectionConsumer(topic, subscriptionName, true, true, messageSelector,
					 sessionPool, maxMessages);
    }

    
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
							      String subscriptionName,
							      String messageSelector,
							      ServerSessionPool sessionPool,
							      int maxMessages)
	throws JMSException
    {
	return _createConnectionConsumer(topic, subscriptionName, true, false, messageSelector, 
					 sessionPool, maxMessages);
    }

    public String getClientID()
	throws JMSException
    {
	if (_closed) {
	    throw new javax.jms.IllegalStateException("Connection closed");
	}
	return _clientID;
    }
    
    public void setClientID(String clientID)
	throws JMSException
    {
	if (clientID == null) {
	    throw new IllegalArgumentException("null clientID not allowed");
	}

	TibjmsMessage msg = null;
	int responseID = -1;

	synchronized (_connectionRequests) {
	    if (_closing) {
		throw new javax.jms.IllegalStateException(
					    "Connection is being closed");
	    }
	    responseID = Tibjmsx.getResponseID();
	    _connectionRequests.put(new Integer(responseID), null);
	}

	synchronized (_lock) {
	    if (_closed) {
		_removeConnectionRequests(responseID);
		throw new javax.jms.IllegalStateException("Connection closed");
	    }
	    // The id can change only before any other connection operation (while _clear is true), and
	    // only if no id was fixed at connect time.
	    if (_canChangeID || _clientID == null) {
                if (_clear) {
		    // ok
		}
		else {
		    // can not change client id
		    _removeConnectionRequests(responseID);
		    throw new javax.jms.IllegalStateException("Can not change client ID");
		}
	    }
	    else {
		_removeConnectionRequests(responseID);
		throw new javax.jms.IllegalStateException("Can not change client ID");
	    }
	    
	    msg = new TibjmsMessage(37);
	    msg._responseID = responseID;	
	    msg._JMSPriority = _requestPriority;
		
	    msg.setStringProperty("clid", clientID);
	
	    TibjmsMessage response = _link.sendRequestMsg(msg, _requestTimeout);
	    
	    _removeConnectionRequests(responseID);
	    
	    if (response != null && response._type == 10) {
		_clear = false;
		_canChangeID = false;
		_clientID = clientID;
	    }
	    else {
		throw Tibjmsx.buildException(response);
	    }
	}
	    
	if (_traceTarget != 0) {
	    TibjmsxTrace.write(_traceTarget, "{0}Connection Set clientID={1} conn={2,number,###0.##}", 
			       new Object[] {  _getTypeStr(), clientID, new Long(_connid) }); 
	}
    }

    public ConnectionMetaData getMetaData()
	throws JMSException
    {
	synchronized (_lock) {
	    if (_closed) {
		throw new javax.jms.IllegalStateException("Connection closed");
	    } 
	    return _metaData;
	}
    }

    public ExceptionListener getExceptionListener()
	throws JMSException
    {
	synchronized (_lock) {
	    if (_closed) {
		throw new javax.jms.IllegalStateException("Connection closed");
	    }
	    return _exceptionListener;
	}
    }

    public Session createSession(boolean _transacted, int _acknowledgeMode)
	throws JMSException
    {
	TibjmsxSessionImp session = _createSession(0, _transacted, _acknowledgeMode);
	if (session == null) {
	    throw new JMSException("Failed to create session");
	}
	return session;
    }

    public Session createSession(int sessionMode) throws JMSException
    {
	return createSession(sessionMode == Session.SESSION_TRANSACTED, sessionMode);
    }

    public Session createSession() throws JMSException
    {
	return createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    public void setExceptionListener(ExceptionListener listener)
	throws JMSException
    {
	synchronized (_lock) {
	    if (_closed) {
		throw new javax.jms.IllegalStateException("Connection closed");
	    }
	    if (_traceTarget != 0) {
		TibjmsxTrace.write(_traceTarget, 
				   "Connection SetExceptionListener conn={0,number,###0.##} Listener={1}", 
				   new Object[] { new Long(_connid), listener != null ? "{set}" : "{not set}" });
	    }
	    _clear = false;
	    _exceptionListener = listener;
	}
    }

    public void start()
	throws JMSException
    {
	if (_traceTarget != 0) {
	    TibjmsxTrace.write(_traceTarget, "{0}Connection Start conn={1,number,###0.##}", 
			       new Object[] { _getTypeStr(), new Long(_connid) });
	}
	_start();
    }

    public void stop()
	throws JMSException
    {
	if (_traceTarget != 0) {
	    TibjmsxTrace.write(_traceTarget, "{0}Connection Stop conn={1,number,###0.##}", 
			       new Object[] { _getTypeStr(), new Long(_connid) });
	}
	_stop();
    }

    public void close()
	throws JMSException
    {
	if (_traceTarget != 0) {
	    TibjmsxTrace.write(_traceTarget, "{0}Connection Close conn={1,number,###0.##}", 
			       new Object[] { _getTypeStr(), new Long(_connid) });
	}
	_close(false);
    }

    public String toString() {
	String str = "";
	try {
	    str += _getTypeStr();
	    str += "Connection[ClientId=" + _clientID + " "; 

	    if (!_closed && _urlIndex >= 0 && _urlIndex < _urls.size()) {
		TibjmsxURL url = (TibjmsxURL) _urls.elementAt(_urlIndex);
		str += "Connected=" + url.url; 
	    }
	    else {
		str += "Closed";
	    }
	    if (_urls != null && _urls.size() > 0) {
		str += ", URL=";
		for (int i = 0; i < _urls.size(); i ++) {
		    if (i > 0) {
			str += ",";
		    }
		    TibjmsxURL url = (TibjmsxURL) _urls.elementAt(i);
		    str += url.url;
		}
	    }
	    str += "]";
	}
	catch (Exception e) {
	    str = "";
	}
	return str;
    }


    // events of the link to the server

    public void onEventDisconnected(Exception error, boolean closing) {
	if (!closing)
	    _onDisconnected(error);
    }

    public boolean onEventReconnect() {
	return _reconnect();
    }

    public void onEventProcessMessage(byte[] message) throws EOFException, JMSException {
	_processMessage(_link, message);
    }

    public String getTerminatedText() {
	return _getTerminatedText();
    }

    // JMSContext support

    void _checkLegalAPIUse(int code) throws javax.jms.IllegalStateException {
	synchronized (_sessions) {
	    for (Iterator i = _sessions.values().iterator(); i.hasNext(); )
		((TibjmsxSessionImp) i.next())._checkLegalAPIUse(code);
	}
    }

    void setClientIDFromContext(String clientID, boolean clear) throws JMSException {
	// a context that has done nothing else yet may still set the client id
	if (clear)
	    _clear = true;
	setClientID(clientID);
    }

    // delivered ids of durable subscriptions, kept across the sessions of this connection

    void _loadDurable(TibjmsMessageConsumer consumer, String dname, Vector ids) {
	synchronized (_durables) {
	    List held = (List) _durables.get(dname);
	    if (held == null) {
		_durables.put(dname, new LinkedList());
		return;
	    }
	    for (Iterator i = held.iterator(); i.hasNext(); ) {
		TibjmsxMsgId mid = (TibjmsxMsgId) i.next();
		mid.consumerID = consumer._consid;
		ids.add(mid);
	    }
	}
    }

    void _updateDurable(String dname, Vector delivered) {
	synchronized (_durables) {
	    _durables.put(dname, delivered == null ? new LinkedList() : new LinkedList(delivered));
	}
    }

    void _clearDurable(String dname, LinkedList delivered) {
	_retainDurable(dname, delivered);
    }

    void _clearDurable(String dname, HashMap delivered) {
	_retainDurable(dname, delivered.values());
    }

    private void _retainDurable(String dname, Collection delivered) {
	synchronized (_durables) {
	    List held = (List) _durables.get(dname);
	    if (held != null)
		held.retainAll(delivered);
	}
    }

    void _updateAllSentLists(String dname) {
	_emptyDurable(dname);
    }

    void _emptyDurable(String dname) {
	synchronized (_durables) {
	    List held = (List) _durables.get(dname);
	    if (held != null)
		held.clear();
	}
    }

    void _removeDurable(String dname) {
	synchronized (_durables) {
	    _durables.remove(dname);
	}
    }

    List _getDurableMids(String dname) {
	synchronized (_durables) {
	    List held = (List) _durables.get(dname);
	    return held == null ? null : new LinkedList(held);
	}
    }

    // multicast daemon link

    boolean _isConnectedToMulticastDaemon() {
	return _md_link != null && _md_link.isConnected();
    }

    void _connectToMulicastDaemon(String url) throws JMSException {
	synchronized (_md_lock) {
	    if (_isConnectedToMulticastDaemon())
		return;
	    TibjmsxURL murl = TibjmsxURL.parse(url);
	    TibjmsxLink link = TibjmsxLink.create(new TibjmsxLink.LinkEventHandler() {
		    public void onEventDisconnected(Exception error, boolean closing) {
			synchronized (_md_lock) {
			    _md_link = null;
			    _md_refCount = 0;
			}
		    }
		    public boolean onEventReconnect() {
			return false;
		    }
		    public void onEventProcessMessage(byte[] message) throws EOFException, JMSException {
			_processMessage(_md_link, message);
		    }
		    public String getTerminatedText() {
			return "Connection to the multicast daemon has been terminated";
		    }
		}, murl);
	    link.setType(TibjmsxLink._TYPE_MULTICAST_DAEMON);
	    link.connect(murl);
	    link.start();
	    _md_link = link;
	    _md_connid = _connid;
	    _md_refCount = 0;
	}
    }

    void _retainMulticastDaemonConnection() {
	synchronized (_md_lock) {
	    _md_refCount++;
	}
    }

    void _releaseMulticastDaemonConnection() {
	synchronized (_md_lock) {
	    if (_md_refCount > 0 && --_md_refCount > 0)
		return;
	    if (_md_link != null) {
		_md_link.setClosing();
		_md_link.disconnect();
		_md_link = null;
	    }
	}
    }

    void _traceMulticastStatus(TibjmsMessage msg) {
	if (_traceTarget != 0)
	    TibjmsxTrace.write(_traceTarget, "Multicast status conn={0,number,###0.##} {1}",
			       new Object[] { new Long(_connid), msg });
    }

    void _invokeMulticastExceptionListener(long consid, String desc) {
	TibjmsMulticastExceptionListener listener = Tibjmsx.mcExListener;
	if (listener == null)
	    return;
	TibjmsMessageConsumer cons = _getConsumer(consid);
	listener.onMulticastException(this, cons == null ? null : cons._getSession(),
				      cons, new JMSException(desc));
    }
}
