/*
 * Implements a JMS Connection that opens a link to one of several server URLs, performs an init
 * handshake, and then serves as the hub for sessions, consumers and incoming protocol frames.
 * _create parses the URLs, tries each in order for a configured number of rounds, and registers
 * the connection in the static _connections map once a server accepts the init request. Incoming
 * frames arrive through the link event handlers and reach _processMessage, which routes replies
 * back to the link, data messages to consumers looked up by id, and pings back to the server. On
 * an unrequested disconnect the reconnect handler runs _reconnect, which walks the other URLs and
 * resends transaction state, while _close tears down sessions and stops the shared dups-ok thread
 * when the last connection goes. Sessions, consumers and the lifecycle flags are guarded by
 * _sessions, _consumers and _lock respectively.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

/**
 * TibjmsConnection class implements the JMS Connection interface.
 */

public class TibjmsConnection implements Connection, TibjmsxConst
{
    /**
     * Protocol version of the peer; _doInitMsg passes _protocolVersion < 3 to
     * Tibjmsx.manglePassword, so it selects how the "pass" bytes are produced.
     */
    int             _protocolVersion    = 0;
    /**
     * Server version text from the init response's "version" property, or "<unknown>" when reading
     * major, minor or update failed.
     */
    String          _server_version     = null;
    short           _server_version_major   = 0;    // number of most significant (major) version
    short           _server_version_minor   = 0;    // number of least significant (minor) version
    short           _server_version_update  = 0;    // number of update
    /**
     * Taken from "vbuild" when present; a missing vbuild alone sets this to 0 and leaves the other
     * version parts as read.
     */
    short           _server_version_build   = 0;    // build number

    // the following is used to ease the comparison of server version
    //
    int             _server_version_numeric = 0;

    /**
     * Null when no user or an empty string was given; _doInitMsg then sends "anonymous" as the
     * user.
     */
    String          _userName           = null;
    /**
     * Null when absent or empty, in which case no "pass" property is sent.
     */
    String          _password           = null;
    /**
     * Factory properties as given; _setConnectAttemptParms reads the attempt settings from them
     * just before they are stored here.
     */
    Map             _properties         = null;
    /**
     * Connection id assigned in the init response; nonzero after any successful _doInitMsg, it
     * keys this connection in _connections and is sent back as "conid" on every later init.
     */
    long            _connid             = 0;
    /**
     * Parsed TibjmsxURL list, never empty once _create returns; more than one entry switches on
     * fault-tolerant behaviour.
     */
    Vector          _urls               = null;
    /**
     * Index into _urls of the server in use; _create and _reconnect move it while trying servers,
     * and getUrls, getActiveURL and toString read it.
     */
    int             _urlIndex           = 0;
    /**
     * Client id from the factory, or the constructor argument when the factory has none.
     */
    String          _clientID           = null;
    /**
     * True only when the init completed with no client id, which lets setClientID set one once.
     */
    private boolean _canChangeID        = false;

    /**
     * Built once in _create and returned by getMetaData while the connection is open.
     */
    TibjmsConnectionMetaData    _metaData   = null;

    /**
     * Each caller copies it into a local before the null check, so a concurrent
     * setExceptionListener cannot null it between check and call.
     */
    ExceptionListener   _exceptionListener   = null;

    /**
     * Set by the StartCB callback when the start request succeeds and cleared by _stop and _close;
     * a new session copies it.
     */
    boolean             _started            = false;
    /**
     * Once true, most public methods throw IllegalStateException and _close returns at once.
     */
    boolean             _closed             = false;
    /**
     * True until the first operation that changes connection state; setClientID is refused once it
     * is false.
     */
    boolean             _clear              = true;
    /**
     * These three keep their defaults unless the init response carries "secure", "pfc" or "ctd"
     * respectively.
     */
    boolean             _secure             = true;
    boolean             _flowControl        = false;
    boolean             _compliantTempDests = false;

    /**
     * Link to the current server; _create builds a new one for each URL tried, while _reconnect
     * keeps the object and calls reconnect on it.
     */
    TibjmsxLink         _link               = null;
    /**
     * Guards _started, _closed, _clear, _stopping checks, _connectionConsumers and request
     * building in the lifecycle methods.
     */
    Object              _lock               = new Object();
    boolean             _inProcessing       = false;
    /**
     * True while _stop is stopping sessions outside _lock; _start returns without doing anything
     * during that window.
     */
    boolean             _stopping           = false;

    /**
     * Sessions keyed by a TibjmsxLongKey of the session id; every access synchronizes on the map
     * itself.
     */
    HashMap             _sessions           = new HashMap();
    /**
     * Non-transacted sessions with ack mode 3 or 24; created lazily by _createSession and scanned
     * by the dups-ok thread.
     */
    Vector              _dups_ok_sessions   = null;

    HashMap             _subscriptions      = new HashMap();
    /**
     * Consumers keyed by consumer id; _processDataMessage looks them up to deliver incoming data
     * messages.
     */
    HashMap             _consumers    = new HashMap();

    /**
     * Created on the first _addConnectionConsumer and guarded by _lock.
     */
    Vector              _connectionConsumers= null;

    /**
     * Milliseconds to wait for a synchronous reply; _doInitMsg resets it to 60000 after each
     * successful init.
     */
    long    _requestTimeout     = 60000;
    /**
     * Priority given to the start, stop, create-session and client-id requests.
     */
    int     _requestPriority    = 5;

    private boolean _isAdmin        = false;

    /**
     * Defaults for the connect and reconnect loops, overridden by _setConnectAttemptParms; delays
     * are milliseconds and that method never sets one below 250.
     */
    int    _connect_attempt_count   = 2;
    int    _connect_attempt_delay   = 500;
    int    _reconnect_attempt_count = 4;
    int    _reconnect_attempt_delay = 500;
    /**
     * Ping interval from the init response's "pit", applied to the link after each successful
     * init.
     */
    int    _pingInterval            = 0;
    /**
     * Nonzero enables TibjmsxTrace output to that target; set from a "ctrc" property unless
     * _noTrace is true.
     */
    short  _traceTarget             = 0;
    /**
     * Metrics copied from the "conns" and "bytes" init response properties when present.
     */
    long   _metric_connections      = 0;
    long   _metric_byte_rate        = 0;

    /**
     * When true, server "ctrc" values are ignored and tracing stays off.
     */
    boolean _noTrace                   = false;

    // host section
    //
    static    Object    _hostLock        = new Object();
    /**
     * The host lookup runs at most once per JVM; these static fields are shared by every
     * connection and written only under _hostLock.
     */
    static    boolean   _hostDetermined  = false;
    static    String    _hostName        = null;
    static    byte      _hostIPAddr[]    = null;
    /**
     * IPv4 address packed big-endian into an int, or 0 when the address is not four bytes or the
     * lookup failed.
     */
    static    int       _hostIPAddrInt   = 0;

    /**
     * Get the list of server urls.
     */
    public String getUrls ()
    {
        // Returns null for no URLs; otherwise lists every URL comma-separated, starting at the
        // active one and wrapping round. For A,B,C with _urlIndex 1 the loop visits 1, 2, 0 and
        // yields "B,C,A".
        if (_urls == null || _urls.size() == 0) return null;

        String result = "";

        boolean first = true;
        int start = _urlIndex;
        int idx  = _urlIndex;

        do {
            TibjmsxURL urlComponent = (TibjmsxURL)_urls.elementAt(idx);

            if (!first) {
                result = result + "," ;
            }

            first = false;
            result += urlComponent.getURL();

            idx++;
            // Wrap to the front so the do-while ends when it comes back to the starting index.
            if (idx == _urls.size()) {
                idx = 0;
            }
        } while (idx != start);

        return result;
    }

    /**
     * Get the size of the URL list.
     */
    public int getUrlCount ()
    {
        if (_urls == null) return 0;

        return _urls.size();
    }


    // global dups ok sessions handling
    //
    static HashMap _connections            = new HashMap();
    /**
     * Sleep between dups-ok passes, in milliseconds; the static _connections map above holds every
     * open connection keyed by a Long connection id and is locked on itself.
     */
    static final int       _DUPS_OK_INTERVAL = 250;   // miliseconds - defines how often
                                                // to check if there are any dups to
                                                // acknowledge
    static Object          _dupsNotifier     = new Object();
    /**
     * Signals pending dups-ok work; the DOT thread clears it under _dupsNotifier at the start of
     * each pass and only waits when it is still false.
     */
    static boolean         _haveDups         = false;


    /*
     * internal call for dups okhandling
     */
    private boolean _processConnectionAcks(TibjmsConnection connection)
    {
        // Returns true if any open dups-ok session of the connection reported work; a closed
        // connection or one without a dups-ok list gives false.
        if (connection._closed) return false;
        Vector sessions = null;
        boolean result = false;

        // get dups ok
        sessions = connection._dups_ok_sessions;
        if (sessions != null) {
            // Iterate a clone so sessions added or removed by other threads during the pass do not
            // disturb the loop.
            Vector dupsOk = (Vector)sessions.clone();
            for (int i = 0; i < dupsOk.size(); i++) {
                TibjmsSession session = (TibjmsSession)dupsOk.elementAt(i);
                if (session._closed) continue;
                // OR the results so one busy session is enough to report work for the connection.
                result |= session._processDupsOkAcks();
            }
        } else {
            return false;
        }   

        return result;
    }
    
    
    /*
     * internal call for dups okhandling
     */
    private boolean _processAcks()
    {
        // Runs the per-connection pass over a snapshot of _connections, taken under its lock so
        // sessions acknowledge without that lock held.
        boolean result = false;
        Object[] connections = null;

        // get dups ok connections
        synchronized(_connections) {
            connections = _connections.values().toArray();
        }
        for (int i=0; i < connections.length; i++) {
            TibjmsConnection connection = (TibjmsConnection)connections[i];
            result = _processConnectionAcks(connection);
        }
        return result;
    }

 
    //
    // link callbacks

    private class MDaemonLinkEventHandler
    implements TibjmsxLink.LinkEventHandler
    {
        /**
         * Link event handler for the second link, forwarding events to the owning connection.
         */
        TibjmsConnection    _connection = null;
        private MDaemonLinkEventHandler() {}
        protected MDaemonLinkEventHandler(TibjmsConnection connection)
        {
            _connection = connection;
        }

        public void onEventDisconnected(Exception cause, boolean normalClose)
        {
            // only report a disconnect that was not requested by the client
            //
            if (normalClose) return;

            _connection._onDisconnectedMd(cause);
        }

        public void onEventProcessMessage(byte buffer[])
            throws EOFException, JMSException
        {
            // Frames from this link are passed on together with _md_link as their source link.
            _connection._processMessage(_connection._md_link, buffer);
        }

        public boolean onEventReconnect()
        {
            boolean result = false;

            // The link check and the reconnect both run under _md_lock; the reinitialization
            // thread starts only when _reconnectMD returns true, and an exception while starting
            // it is swallowed so the returned result is unaffected.
            synchronized (_md_lock)
            {
                if (_md_link != null)
                {
                    result = _connection._reconnectMD();
                }
                if (result)
                {
                    try
                    {
                        new MDaemonReinitializationThread();
                    }
                    catch (Exception ex)
                    {
                        ;
                    }
                }
            }
            return result;
        }

        public String getTerminatedText()
        {
            return _connection._getTerminatedText();
        }
    }

    /**
     * Daemon thread that drives dups-ok acknowledgements for all connections; _createSession
     * starts one when _dot is null and _close stops it when the last connection closes.
     */
    class DOT
        implements Runnable
    {
        Thread      _t          = null;
        /**
         * True after one pass found nothing; a second empty pass then makes the thread wait
         * instead of sleeping.
         */
        boolean     _nodups     = false;
        boolean     _stopped    = false;

        /**
         * Create DOT.
         */
        public     DOT()
        {
            _t = new Thread(this);
            // A failure to mark the thread as daemon is ignored so it still starts.
            try { _t.setDaemon(true); } catch (Throwable thr) { }
            _t.setName("E4JMS DUPS_OK Sender");
            _t.start();
        }

        /**
         * Stop the thread.
         */
        void stop()
        {
            // The flag is set before the interrupt so a thread woken from sleep or wait sees it;
            // an interrupt during sleep ends the loop through the catch.
            _stopped = true;
            _t.interrupt();
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // Each pass clears _haveDups and processes acks. Work found: sleep the interval and
            // repeat. First empty pass: set _nodups and sleep. Second empty pass in a row: wait on
            // _dupsNotifier unless _haveDups was set meanwhile, then after a wake-up run again at
            // once. Passes returning true, false, false thus sleep, sleep, then wait.
            for (;;) {
                try {
                    synchronized (_dupsNotifier) {
                        // Cleared before the scan, so a signal arriving during the scan survives
                        // and prevents the later wait.
                        _haveDups = false;
                    }
                    boolean someDups = _processAcks();

                    if (_stopped) return;

                    if (someDups) _nodups = false;

                    if (!someDups && _nodups) {
                        synchronized (_dupsNotifier) {
                            if (!_haveDups) {
                                // Blocks until another thread notifies _dupsNotifier; _close
                                // notifies after calling stop so the thread can exit.
                                _dupsNotifier.wait();
                                if (_stopped) return;
                                _nodups   = false;
                                continue;
                            }
                        }
                    }
                    else if (!someDups) {
                        _nodups    = true;
                    }

                    Thread.sleep(_DUPS_OK_INTERVAL);

                    if (_stopped) return;

                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    /**
     * The running dups-ok thread, or null; read and replaced only under _dupsNotifier.
     */
    static DOT _dot = null;

    // Server callbacks
    //

    private class ServerLinkEventHandler
    implements TibjmsxLink.LinkEventHandler
    {
        TibjmsConnection    _connection;

        private ServerLinkEventHandler() {}
        protected ServerLinkEventHandler(TibjmsConnection connection)
        {
            _connection     = connection;
        }

        public String getTerminatedText()
        {
            return _connection._getTerminatedText();
        }
                
        public void onEventDisconnected(Exception cause, boolean normalClose)
        {
            // A requested close only stops the heartbeat thread; an unrequested one first stops
            // multicast, ignoring any failure, then runs _onDisconnected, which notifies the
            // listener and closes the connection.
            if (normalClose) {
                _connection._stopHeatbeatThread ();
            }
            else {
                try {
                    _stopMulticast(false, true);
                } catch (Exception ex) {
                    ;
                }
                _connection._onDisconnected(cause);
            }
        }
        public void onEventProcessMessage(byte buffer[])
            throws EOFException, JMSException
        {
            _connection._processMessage(_connection._link, buffer);
        }
        public boolean onEventReconnect()
        {
            // Multicast is stopped before switching servers; a failure to stop does not block the
            // reconnect.
            try {
                _stopMulticast(false, false);
            } catch (JMSException ex){;}

            boolean result = _connection._reconnect();
            
            if (result)
            {
                // The reinitialization thread starts only when _multicastEnabled and the
                // connection's _serverMcastEnabled are set and _startHeartbeatThread returns true.
                if (_multicastEnabled &&
                    _connection._serverMcastEnabled &&
                    _connection._startHeartbeatThread() )
                {
                    new MDaemonReinitializationThread();
                }
            }
            return result;
        }
    }

    /**
     *  Determine ip address and host name of the local host.
     */
    private static void     _determineHost()
    {
        // The flag is set before the lookup, so a failed lookup is not retried. On
        // UnknownHostException or SecurityException all three results are reset to null or 0; a
        // null local address leaves them unset.
        synchronized (_hostLock) {
            try {
                if (_hostDetermined) return;
                _hostDetermined = true;

                InetAddress inetAddr = InetAddress.getLocalHost();
                if (inetAddr == null) return;

                _hostName = inetAddr.getHostName();
                _hostIPAddr = inetAddr.getAddress();
                if (_hostIPAddr != null && _hostIPAddr.length == 4) {
                    // Packs the four bytes big-endian. Each byte is sign-extended when cast to
                    // int, so the mask keeps only its own eight bits: for byte 0xC0 at i=1 the
                    // cast gives 0xFFFFFFC0, the shift by 16 gives 0xFFC00000, and mask 0x00FF0000
                    // leaves 0x00C00000. Bytes 10,0,0,1 give 0x0A000001.
                    int mask = 0xff000000;
                    for (int i=0; i < 4; i++) {
                        int pos = (3-i)*8;
                        _hostIPAddrInt |= ( (((int)(_hostIPAddr[i])) << pos) & mask);
                        mask >>>= 8;
                    }
                }
                return ;
            } catch (UnknownHostException ex) {
                ;
            } catch (SecurityException ex2) {
                ;
            }
            _hostName = null;
            _hostIPAddr = null;
            _hostIPAddrInt = 0;
        }
    }

    /**
     * Figure out connect/reconnect attempts based on connection properties
     * or Tibjmsx method parameters.
     */
    private void _setConnectAttemptParms (Map properties)
    {
        // Sets connect and reconnect count and delay from two sources in turn: the
        // Tibjmsx.connectAttempts and reconnectAttempts strings, then Integer values in the
        // properties map, so properties win when both are given. Only positive values replace the
        // current ones, and any delay below 250 ms is raised to 250.
        int c1 = 0, d1 = 0;
        Object connCount  = null;
        Object connDelay  = null;

        // take parameters from Tibjmsx first
        //
        String attempts = Tibjmsx.connectAttempts;
        // The string is "count,delay"; a missing or non-numeric token counts as 0 and is ignored.
        // For "5,100" the count becomes 5 and the delay 100 is raised to 250; for "x,800" only the
        // delay changes, to 800.
        if (attempts != null) {
            StringTokenizer st = new StringTokenizer (attempts, ",");

            String      tok_count       = "0";
            String      tok_delay       = "0";

            int     count           = 0;
            int     delay           = 0;

            if (st.hasMoreTokens()) {
                tok_count = (String)st.nextToken();
                try { count = Integer.parseInt(tok_count); } catch (NumberFormatException ex) {
                    count   = 0;
                }   
            }

            if (st.hasMoreTokens()) {
                tok_delay = (String)st.nextToken();
                try { delay = Integer.parseInt(tok_delay); } catch (NumberFormatException ex) {
                    delay   = 0;
                }   
            }

            if (count > 0) _connect_attempt_count = count;
            if (delay > 0) {
                if (delay < 250) delay = 250;
                _connect_attempt_delay = delay;
            }
        }
        
        // take parameters from properties next
        //
        if (properties != null) {
            c1 = 0;
            d1 = 0;
            connCount  = properties.get("com.tibco.tibjms.connect.attemptcount");
            connDelay  = properties.get("com.tibco.tibjms.connect.attemptdelay");
            // Values that are not Integer instances are ignored rather than parsed.
            if (connCount != null && connCount instanceof Integer) c1 = ((Integer)connCount).intValue();
            if (connDelay != null && connDelay instanceof Integer) d1 = ((Integer)connDelay).intValue();
            if (c1 > 0) _connect_attempt_count = c1;
            if (d1 > 0) {
                if (d1 < 250) d1 = 250;
                _connect_attempt_delay = d1;
            }
        }

        // take reconnect params from Tibjmsx
        //
        attempts = Tibjmsx.reconnectAttempts;
        if (attempts != null) {
            StringTokenizer st = new StringTokenizer (attempts, ",");

            String      tok_count       = "0";
            String      tok_delay       = "0";

            int     count           = 0;
            int     delay           = 0;

            if (st.hasMoreTokens()) {
                tok_count = (String)st.nextToken();
                try { count = Integer.parseInt(tok_count); } catch (NumberFormatException ex) {
                    count   = 0;
                }   
            }

            if (st.hasMoreTokens()) {
                tok_delay = (String)st.nextToken();
                try { delay = Integer.parseInt(tok_delay); } catch (NumberFormatException ex) {
                    delay   = 0;
                }   
            }

            if (count > 0) _reconnect_attempt_count = count;
            if (delay > 0) {
                if (delay < 250) delay= 250;
                _reconnect_attempt_delay = delay;
            }
        }

        // take reconnect parameters from properties
        //
        if (properties != null) {
            c1 = 0;
            d1 = 0;
            connCount  = properties.get("com.tibco.tibjms.reconnect.attemptcount");
            connDelay  = properties.get("com.tibco.tibjms.reconnect.attemptdelay");
            if (connCount != null && connCount instanceof Integer) c1 = ((Integer)connCount).intValue();
            if (connDelay != null && connDelay instanceof Integer) d1 = ((Integer)connDelay).intValue();
            if (c1 > 0) _reconnect_attempt_count = c1;
            if (d1 > 0) {
                if (d1 < 250) d1 = 250;
                _reconnect_attempt_delay = d1;
            }
        }
    }

    /**
     * Constructing it starts a daemon thread that calls _reinitMulticast once; callers create it
     * and keep no reference.
     */
    private class MDaemonReinitializationThread
        implements Runnable
    {
        Thread      _t          = new Thread(this);

        MDaemonReinitializationThread()
        {
            try { _t.setDaemon(true); } catch (Throwable thr) { }
            _t.setName("TIBCO EMS Multicast Reinitialization Thread");
            _t.start();
        }

        public void run()
        {
            _reinitMulticast();
        }
    }

    /**
     * Periodically closes links which have been silent longer than
     * the client timeout.
     */
    static class Checker
        implements Runnable
    {
        Thread      _t          = null;

        /**
         * Starts its daemon thread at construction; the loop checks every 1000 ms until
         * interrupted.
         */
        Checker()
        {
            _t = new Thread(this);
            try { _t.setDaemon(true); } catch (Throwable thr) { }
            _t.setName("TIBCO EMS Connections Checker");
            _t.start();
        }

        public void run()
        {
            try {
                for (;;) {
                    Thread.sleep(1000);
                    _checkConnections();
                }
            } catch (InterruptedException ex) {
                return;
            }
        }

        /**
         * A link counts as timed out only when non-null, in state 1, and silent for at least
         * timeout milliseconds since _lastActiveTime.
         */
        private boolean _linkTimedOut(TibjmsxLink link, long timeout)
        {
            if (link == null) return false;
            if (link._state != 1) return false;
            return System.currentTimeMillis() - link._lastActiveTime >= timeout;
        }

        /**
         * Scans a snapshot of _heartbeatConnections taken under its lock. Only connections with
         * both _serverHeartbeatClient and _clientTimeoutServer above zero are checked, the latter
         * in seconds: 30 gives a 30000 ms limit. A timed-out server link marks the connection and
         * closes its socket; the md link is then closed too, or on its own when it alone timed
         * out.
         */
        private void _checkConnections()
        {
            Object[] connections = null;

            synchronized (_heartbeatConnections) {
                connections = _heartbeatConnections.toArray();
            }
            for (int i = 0; i < connections.length; i++) {
                boolean timedOut = false;
                TibjmsConnection connection = (TibjmsConnection)connections[i];
                if (connection != null && connection._serverHeartbeatClient > 0 &&
                    connection._clientTimeoutServer > 0) {
                    TibjmsxLink link   = connection._link;
                    TibjmsxLink mdLink = connection._md_link;
                    // Multiply as long so a large seconds value cannot overflow int.
                    long timeout = connection._clientTimeoutServer * 1000L;
                    if (_linkTimedOut(link, timeout)) {
                        connection._timedout = true;
                        connection._closedReason = 3;
                        if (link != null) {
                            link.closeSocket();
                        }
                        timedOut = true;
                    }
                    if ((timedOut || _linkTimedOut(mdLink, timeout)) && mdLink != null) {
                        mdLink.closeSocket();
                    }
                }
            }
        }
    }

    /**
     *  Create connection using properties obtained from the connection factory.
     */
    void _create(TibjmsxCFImpl factory, String urlString, String clientID,
                 String userName, String password, Map properties)
        throws JMSException
    {
        _isAdmin = factory._isAdmin;
        _setConnectAttemptParms(properties);
        _properties = properties;

        boolean isLic = false;

        // Factory credentials in the properties apply only when no user name was passed; a
        // non-String value is rejected, and if either key is present both replace the arguments.
        if (userName == null && properties != null) {
            Object un = properties.get("com.tibco.tibjms.factory.username");
            if (un != null && !(un instanceof String)) {
                throw new JMSException ("Invalid value of com.tibco.tibjms.factory.username");
            }

            Object up = properties.get("com.tibco.tibjms.factory.password");
            if (up != null && !(up instanceof String)) {
                throw new JMSException ("Invalid value of com.tibco.tibjms.factory.password");
            }

            if (un != null || up != null) {
                userName = (String)un;
                password = (String)up;
            }
        }

        _clientID = factory._clientID;
        if (_clientID == null) {
            _clientID  = clientID;
        }

        // A "$lic:" prefix is stripped and makes the init request carry both "admin" and "lic".
        if (urlString != null && urlString.startsWith("$lic:")) {
            urlString = urlString.substring(5);
            isLic = true;
        }

        // parse the url
        //
        _urls = TibjmsxURL.parseMultiple(urlString);

        // parseMultiple returning null is an error for a non-empty string; a null or empty string
        // falls back to TibjmsxURL.parse(null) as the single URL.
        if (_urls == null) {
            if (urlString != null && urlString.length() > 0) {
                throw new JMSException ("Invalid server URL specification: " + urlString);
            }
            _urls = new Vector();
            _urls.addElement(TibjmsxURL.parse(null));
        }

        // All URLs must share one protocol when more than one is given.
        if (_urls.size() > 1) {
            int protocol = 0;

            for (int i = 0; i < _urls.size(); i++) {
                TibjmsxURL url = (TibjmsxURL)_urls.elementAt(i);
                if (i == 0) {
                    protocol = url.protocol;
                }
                else if (protocol != url.protocol) {
                    throw new JMSException ("Illegal to use different protocols when multiple URLs are specified");
                }
            }
        }

        if (_urls.size() == 0) {
            throw new JMSException ("Invalid URL");
        }

        // Empty strings are treated as absent credentials.
        if (userName != null && userName.length() == 0) userName = null;
        _userName = userName;

        if (password != null && password.length() == 0) password = null;
        _password = password;

        // detemine ip address for the host
        //
        _determineHost();

        _metaData = new TibjmsConnectionMetaData(this);

        _clear    = true;

        JMSException    lastException  = null;
        // With several URLs each failure is remembered and the next URL tried; with one URL the
        // first failure is thrown.
        boolean         ftmode         = _urls.size() > 1;

        // Tries each URL in order for _connect_attempt_count rounds, sleeping
        // _connect_attempt_delay plus 0 to under 100 ms of random jitter before every round but
        // the first. With the defaults of 2 rounds and 500 ms, three URLs give up to six attempts
        // with one pause of 500 to under 600 ms.
        for (int connectIt = 0; connectIt < _connect_attempt_count; connectIt++) {
            if (connectIt >   0) try {
                Random r = new Random (System.currentTimeMillis());
                Thread.sleep (_connect_attempt_delay + (long)(r.nextDouble()*100.0));
            } catch (InterruptedException ex) {
                // Restore the interrupt status before turning it into a JMSException.
                Thread.currentThread().interrupt();
                throw new JMSException ("Interrupted while connecting to server at: " + urlString);
            }
            // connect to our server(s)
            //
            for (_urlIndex = 0; _urlIndex < _urls.size(); _urlIndex++) {
                TibjmsxURL      url = (TibjmsxURL)_urls.elementAt(_urlIndex);
                TibjmsMessage   response  = null;
                // A fresh link is created for every URL tried.
                _link    = TibjmsxLink.create(this, url);
                try {
                    _link.connect(url);
                    response = _doInitMsg(true, null, isLic);
                    _link.setPing(_pingInterval);

                    // Only a type-10 reply counts as success; the connection is then registered
                    // under its new id and the link started before returning.
                    if (response != null && response._type == 10) {
                        // register the connection
                        synchronized (_connections) {
                            _connections.put(new Long(_connid), this);
                        }
                        _link.start();
                        return;
                    }
                    // init failed
                    //
                    _link.disconnect();
                    // Tibjmsx.buildException turns the failure reply, or its absence, into the
                    // exception to report.
                    lastException = Tibjmsx.buildException(response);

                    if (!ftmode) {
                        throw lastException;
                    }

                } catch (JMSException ex) {
                    _link.disconnect();
                    if (!ftmode) {
                        throw ex;
                    }

                    lastException = ex;
                }
            }
        }

        // In fault-tolerant mode the last error is replaced by one naming the whole URL string,
        // keeping only its linked exception.
        if (lastException != null) {
            // we are in ft mode
            // no server started, bail out
            //
            if (ftmode) {
                JMSException ex = new JMSException(
                    "Failed to connect to any server at: " + urlString);
                ex.setLinkedException(lastException.getLinkedException());
                lastException = ex;
            }

            throw lastException;
        }

        // Reached only when no attempt recorded an error.
        throw new JMSException ("Failed to connect to any server at: " + urlString);
    }

    /**
     * Do connect.
     */
    TibjmsMessage  _doInitMsg(boolean initialConnect, TibjmsxStream xastream)
        throws JMSException
    {
        // Same as the three-argument form with isLic false; _reconnect uses this form.
        return _doInitMsg(initialConnect, xastream, false);
    }
    
    /**
     * Build & send an init message.
     */
    TibjmsMessage  _doInitMsg(boolean initialConnect, TibjmsxStream xastream, boolean isLic)
        throws JMSException
    {
        // Builds the type-12 init request, sends it synchronously and, on a type-10 reply, copies
        // server settings into the connection. Any other reply, or null, is returned unchanged for
        // the caller to turn into an exception; a success reply that leaves no connection id
        // throws.
        TibjmsMessage   request = new TibjmsMessage(12);
        request._responseID     = Tibjmsx.getResponseID();
        // Client version sent to the server as four short properties.
        request.setShortProperty("major", (short)4);
        request.setShortProperty("minor", (short)1);
        request.setShortProperty("update",(short)0);
        request.setShortProperty("vbuild",(short)3);

        request.setStringProperty ("cltype", "J");

        String  user = _userName != null ? _userName : "anonymous";
        request.setStringProperty("user", user);

        // "conft" tells the server whether more than one URL was configured.
        request.setBooleanProperty("conft", _urls.size() > 1);

        if (_isAdmin || isLic) {
            request.setBooleanProperty("admin", true);
        }

        if (isLic) {
            request.setBooleanProperty("lic", true);
        }

        // XA or not
        //
        if (this instanceof javax.jms.XAConnection      ||
            this instanceof javax.jms.XATopicConnection ||
            this instanceof javax.jms.XAQueueConnection) {
            request.setBooleanProperty("cxa", true);
        }

        // check if this connection is secure
        //
        if (_link instanceof TibjmsxLinkSSL) {
            request.setBooleanProperty("cssl", true);
        }

        // On reconnect the server also learns whether the connection was started and, when
        // _handleReconnectSessions produced a stream, receives its bytes from 0 up to curpos as
        // "txok".
        if (!initialConnect) {
            // indicate that in FT switch mode
            //
            request.setBooleanProperty("cstarted", _started);

            // repackage transaction information info message
            //
            if (xastream != null) {
                request._setBytesProperty("txok", 
                    xastream.buffer, 0, xastream.curpos);
            }
        }

        // mangle pwd and set bytes property 'pass'
        //
        if (_password != null) {
            request.setBytesProperty("pass", 
                Tibjmsx.manglePassword (_password, _protocolVersion < 3));
        }

        // check clientID and add it to the messsage if not null
        //
        if (_clientID != null && _clientID.length() > 0) {
            request.setStringProperty("clid", _clientID);
        }

        // "ctype" is 2 for topic connections, 1 for queue connections and 0 otherwise.
        if (this instanceof TibjmsTopicConnection)
            request.setIntProperty("ctype", 2);
        else if (this instanceof TibjmsQueueConnection)
            request.setIntProperty("ctype", 1);
        else
            request.setIntProperty("ctype", 0);

        if (_hostName != null) {
            request.setStringProperty("host", _hostName);
        }
        if (_hostIPAddrInt != 0) {
            request.setIntProperty("ipaddr", _hostIPAddrInt);
        }

        // A nonzero id from an earlier init is sent on every later init; the first init sends
        // none.
        if (_connid != 0) {
            request.setLongProperty("conid", _connid);
        }

        // send message synchronously
        //
        TibjmsMessage response = _link.syncSendRequest(request, _requestTimeout);

        if (response == null || response._type != 10) {
            return response;
        }

        if (!_noTrace && response.propertyExists("ctrc")) {
            _traceTarget = response.getShortProperty("ctrc");
        }

        // If major, minor or update cannot be read the version becomes "<unknown>" with those
        // three zeroed and the build left as it was; a missing vbuild alone only zeroes the build.
        try {
            _server_version         = response.getStringProperty("version");
            _server_version_major   = response.getShortProperty("major");
            _server_version_minor   = response.getShortProperty("minor");
            _server_version_update  = response.getShortProperty("update");
            try {
                _server_version_build= response.getShortProperty("vbuild");
            } catch (Exception ex) {
                _server_version_build  = 0;
            }
        }
        catch (Exception ex) {
            _server_version         = "<unknown>";
            _server_version_major   = 0;
            _server_version_minor   = 0;
            _server_version_update  = 0;
        }

        _server_version_numeric = Tibjmsx.versionAsNumber(_server_version_major,
                            _server_version_minor,
                            _server_version_update);

        // remember the connection id
        //
        if (response.propertyExists("conid")) {
            _connid = response.getLongProperty("conid");
        }
        // A successful init must leave a nonzero id, either new from the reply or kept from
        // before.
        if (_connid == 0) {
            throw new JMSException ("Invalid server response, no connection id");
        }

        // get ping interval
        //
        if (response.propertyExists("pit")) {
            _pingInterval = response.getIntProperty("pit");
        }

        // get connection metric
        //
        if (response.propertyExists("conns")) {
            _metric_connections = response.getLongProperty("conns");
        }
        if (response.propertyExists("bytes")) {
            _metric_byte_rate = response.getLongProperty("bytes");
        }

        // allow changing the client ID if none has been set
        //
        if (_clientID == null) _canChangeID = true;

        _requestTimeout = 60000;

        // check if the server is secure
        //
        if (response.propertyExists("secure")) {
            _secure = response.getBooleanProperty("secure");
        }

        // get flowcontrol mode
        //
        if (response.propertyExists("pfc")) {
            _flowControl = response.getBooleanProperty("pfc");
        }

        // check if the server supports compliant temporary destinations
        //
        if (response.propertyExists("ctd")) {
            _compliantTempDests = response.getBooleanProperty("ctd");
        }

        return response;
    }


    /**
     * Turn tracing off for this connection.
     */
    public void _setNoTrace(boolean flag)
    {
        // Turning tracing off also clears the current target so output stops at once; turning it
        // back on leaves tracing off until a "ctrc" value arrives.
        _noTrace = flag;
        if (_noTrace) {
            _traceTarget = 0;
        }
    }

    /*
     * Handle reconnection
     *
     * Need to 
     * - send Sess transaction information
     * - notify consumers
     */
    TibjmsxStream _handleReconnectSessions()
    {
        // Prepares for a server switch: every connection consumer and session gets _onFTSwitch,
        // and the ids of transacted sessions without a started transaction are written as
        // var-longs into a stream. Returns null when no such session exists; otherwise the stream
        // is sent by _doInitMsg as "txok".
        int num_sess = 0;
        TibjmsxStream xastream = null;

        // Connection consumers are notified under _lock; sessions are notified afterwards from a
        // snapshot taken without it.
        synchronized (_lock) {
            if (_connectionConsumers != null) {
                for (int i = 0; i < this._connectionConsumers.size(); i++) {
                    TibjmsConnectionConsumer consumer =
                        (TibjmsConnectionConsumer)_connectionConsumers.elementAt(i);
                    consumer._onFTSwitch();
                }
            }
        }

        Vector  sessions = _getAllSessions();
        for (int i = 0; i < sessions.size(); i++) {
            TibjmsSession session = (TibjmsSession)sessions.elementAt(i);
            if (session._transacted && !session._tx_started) {
                if (xastream == null) {
                    xastream = new TibjmsxStream();
                }
                xastream.writeVarLong(session._sessid);
                num_sess++;
            }

            session._onFTSwitch();
        }

        return xastream;
    }


    /**
     * Reconnect to another server during ft operation.
     */
    boolean _reconnect()
    {
        // no other servers
        //
        if (_urls.size() <= 1) {
            return false;
        }

        // Fails over to another URL; with one URL it returns false at once. Each of
        // _reconnect_attempt_count rounds sleeps first, then tries the URLs after the current one
        // in order, wrapping, and ends the round after retrying the current one. With three URLs
        // and current index 1 a round tries 2, 0, 1. An interrupt during the sleep returns false.
        TibjmsMessage response  = null;

        TibjmsxStream xastream           = _handleReconnectSessions();
        int           current_urlIndex   = _urlIndex;

        for (int reconnectIt = 0; reconnectIt < _reconnect_attempt_count; reconnectIt++) {
            try {
                // Adding _connid to the seed gives connections that fail at the same moment
                // different jitter.
                Random r = new Random (System.currentTimeMillis() + _connid);
                Thread.sleep (_reconnect_attempt_delay + (long)(r.nextDouble()*100.0));
            } catch (InterruptedException ex) {
                return false;
            }
            
            // connect to the next server
            //
            _urlIndex = current_urlIndex + 1;
            for ( ; ; _urlIndex++) {
                if (_urlIndex >= _urls.size()) {
                    _urlIndex = 0;
                }
                TibjmsxURL   url = (TibjmsxURL)_urls.elementAt(_urlIndex);
                // The existing link object is reconnected to the new URL rather than replaced.
                if (_link.reconnect(url)) {
                    try {
                        // send init message
                        //
                        response  = _doInitMsg(false, xastream);
                        if (response != null && response._type == 10) {
                            // we got connected
                            //
                            _link.setPing(_pingInterval);

                            try {
                                ExceptionListener lsnr = this._exceptionListener;
                                // The listener hears about the switch only when
                                // Tibjmsx.ftSwitchException is set; its exceptions are swallowed
                                // so they cannot undo a completed switch.
                                if (lsnr != null && Tibjmsx.ftSwitchException) {
                                    JMSException exception = new JMSException(
                                        "Connection has performed fault-tolerant switch to " +
                                        url.url,
                                        "FT-SWITCH: " + url.url
                                    );
                                    if (_traceTarget != 0) {
                                        TibjmsxTrace.write(_traceTarget, "before onException conn=" +
                                            Long.toString(_connid));
                                    }
                                    lsnr.onException(exception);
                                    if (_traceTarget != 0) {
                                        TibjmsxTrace.write(_traceTarget, "after onException conn=" +
                                            Long.toString(_connid));
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            // plus expedite the reception request
                            //
                            _link.pushRequests((byte)4);
                            return true;
                        }
                        // A rejected init disconnects the link before the next URL is tried.
                        _link.disconnect();

                    } catch (JMSException ex) {
                        // keed going - try the next server
                    }
                }
                // End the round after the current server, which is tried last.
                if (_urlIndex == current_urlIndex) {
                    break;
                }
            }
        }

        return false;
    }


    /**
     * Callback for the start request: _started becomes true only when a type-10 reply arrives.
     */
    class StartCB
        implements TibjmsxResponseCallback
    {
        public void     onResponse(TibjmsMessage response)
        {
            if (response == null || response._type != 10) {
                return;
            }
            _started = true;
        }
    }

    /**
     * Watches a connect for _timeout ms and closes the local link's socket if it neither completes
     * nor is told to ignore failure in time. _notify reports the outcome and stops the thread, and
     * _getExceptionByTimeoutThread returns the error recorded when a wait ended without
     * completion.
     */
    class ConnectTimeoutThread
    extends Thread
    {
        Object _connectTimeoutLock = new Object();
        boolean _connectComplete = false;
        boolean _connectFailure = false;
        boolean _ignoreFailure = false;
        boolean _stopped = false;
        JMSException exceptionCausedByTimeoutThread = null;
        int     _timeout           = 0;
        TibjmsxLink _locallink     = null;

        ConnectTimeoutThread (int timeout, TibjmsxLink locallink)
        {
            _timeout   = timeout;
            _locallink = locallink;
            setName("Connect Timeout Thread");
        }

        public void     run ()
        {
            long    expireAt   = 0;
            long    timeToWait = 0;

            synchronized (_connectTimeoutLock) {
                // Each turn waits up to _timeout ms for a flag. If the link is connected and the
                // connect completed or failure is to be ignored, another full wait begins unless
                // stopped; otherwise the socket is closed and the thread ends, or the close is
                // retried on the next turn if it threw.
                while (!_stopped) {
                    expireAt   = _timeout + System.currentTimeMillis();
                    try {
                        for (;;) {
                            if (_connectComplete || _connectFailure || _stopped) {
                                break;
                            }
                            timeToWait = expireAt - System.currentTimeMillis();
                            if (timeToWait < 1) {
                                break;
                            }
                            // wait releases the lock so _notify can set the flags and wake the
                            // thread early.
                            _connectTimeoutLock.wait (timeToWait);
                        }
                    } catch (Exception ex) {
                        ;
                    }

                    if (_locallink.isConnected() && (_connectComplete || _ignoreFailure)) {
                        continue ;
                    }

                    if (!_connectComplete) {
                        exceptionCausedByTimeoutThread = new JMSException("Failed to initialize connection before timeout");
                    }

                    // close the socket before we go away.
                    //
                    try {
                        _locallink.closeSocket ();
                    } catch (Exception e) {
                        continue ;
                    }

                    break;
                }
            }
        }

        /**
         * Records the outcome under the lock, wakes the waiting thread and marks it stopped; a
         * failure report also clears any timeout exception recorded so far.
         */
        void    _notify(boolean ignoreFailure, boolean complete)
        {
            synchronized (_connectTimeoutLock) {
                _connectComplete = complete;
                _ignoreFailure    = ignoreFailure;
                _connectFailure   = !complete;
                if (_connectFailure)
                    exceptionCausedByTimeoutThread = null;
                _connectTimeoutLock.notify();
                _stop();
            }
        }

        void    _stop()
        {
            _stopped = true;
            try {
                this.interrupt();
            } catch (Exception ignored) {}
        }
        
        JMSException _getExceptionByTimeoutThread () {
            return exceptionCausedByTimeoutThread ;
        }
    }
        
    /**
     * Start the connection.
     */
    private void    _start()
        throws JMSException
    {
        // Sends the type-14 start request under _lock and, on success, starts each session. The
        // StartCB passed with the request is what sets _started. Calls while already started or
        // while _stop is stopping sessions return quietly; a closed connection throws.
        Vector sessions;

        synchronized (_lock) {
            if (_started || _stopping) {
                return;
            }
            if (_closed) {
                throw new IllegalStateException ("Connection is closed");
            }
            _clear      = false;

            if (_started) return;

            TibjmsMessage   request;

            request = new TibjmsMessage(14, Tibjmsx.getResponseID(), _requestPriority);

            // send message synchronously
            //
            TibjmsMessage response = _link.sendRequestMsg(request, _requestTimeout, new StartCB());
            if (response == null || response._type != 10) {
                throw Tibjmsx.buildException(response);
            }
            sessions = _getAllSessions();

            for (int i=0; i < sessions.size(); i++) {
                TibjmsSession session = (TibjmsSession)sessions.elementAt(i);
                session._start();
            }
        }
    }

    /**
     * Stop the connection.
     */
    private void    _stop()
        throws JMSException
    {
        // Sends the type-15 stop request under _lock, clears _started and sets _stopping, then
        // stops the sessions outside the lock and clears _stopping. Stopping an unstarted
        // connection does nothing; a closed one throws.
        Vector sessions;

        // set internal flag
        //
        synchronized (_lock) {
            if (_closed) {
                throw new IllegalStateException ("Connection is closed");
            }

            _clear      = false;

            if (!_started) return;

            TibjmsMessage   request;

            request = new TibjmsMessage(15, Tibjmsx.getResponseID(), _requestPriority);

            // send message synchronously
            //
            TibjmsMessage response = _link.sendRequestMsg(request, _requestTimeout);
            if (response == null || response._type != 10) {
                throw Tibjmsx.buildException(response);
            }
            sessions = _getAllSessions();
            _started = false;
            _stopping = true;   
        }

        // Sessions are stopped without holding _lock; _stopping makes a concurrent _start return
        // instead of restarting them midway.
        for (int i=0; i < sessions.size(); i++) {
            TibjmsSession session = (TibjmsSession)sessions.elementAt(i);
            session._stop();
        }

        _stopping = false;
    }

    /**
     * Close the connection.
     */
    private void    _close(boolean onServerDisconnect)
        throws JMSException
    {
        // Closes once; later calls return. For a server-side disconnect the link is told to stop
        // receiving before the sessions close; for a client close a type-13 message is sent and
        // the link disconnected after them. Sessions close outside _lock, then the maps are
        // cleared, the connection leaves _connections, and the dups-ok thread is stopped when no
        // connection remains.
        Vector sessions;

        // set internal flag
        //
        synchronized (_lock) {
            if (_closed) {
                return;
            }
            _clear      = false;
            if (onServerDisconnect)
                 _closed     = true;

           if (onServerDisconnect) {
                // stop receiving messages
                //
                _link.pushRequests((byte)2);
            }
            sessions = _getAllSessions();
            _started = false;
            _closed     = true;
        }
 
        // close all sessions
        //
        for (int i=0; i < sessions.size(); i++) {
            TibjmsSession session = (TibjmsSession)sessions.elementAt(i);
            session._close(onServerDisconnect, true);
        }

        synchronized (_lock) {
            // clean up data structures
            //
            _sessions.clear();
            if (_dups_ok_sessions != null)
                _dups_ok_sessions.clear();
                
            _consumers.clear();
            _subscriptions.clear();

            // mark the link disconnected
            //
            _link._state = 2;
                
            if (!onServerDisconnect) {
                TibjmsMessage request = new TibjmsMessage(13);
                _link.send(request);

                _link.disconnect();
                _link.pushRequests((byte)2);
            }

            synchronized (_connections)
            {
                _connections.remove(new Long(_connid));
            
                // stop the dups ok thread when the last connection goes away
                //
                if (_connections.size() == 0)
                {
                    // Stop first, then notify, so a thread parked in wait wakes and sees _stopped.
                    synchronized (_dupsNotifier) {
                        DOT dot = _dot;
                        _dot = null;
                        if (dot != null) {
                            dot.stop();
                            _dupsNotifier.notify();
                        }
                    }
                }
            }

            _started = false;
        }
    }

    /**
     * On Disconnect...
     */
    void    _onDisconnected(Exception ex)
    {
        // Handles an unrequested disconnect: the exception listener, if any, gets the cause
        // unchanged when it is a JMSException and wrapped otherwise, then the connection is closed
        // as a server-side close. Listener exceptions and close failures are ignored so a failing
        // listener does not prevent the close.
        JMSException    exception = null;

        // post ExceptionListener if the link is disconnected
        // through no explicit call to close
        //
        ExceptionListener lsnr = _exceptionListener;
        if (lsnr != null) {
            if (ex != null && ex instanceof JMSException) {
                exception = (JMSException)ex;
            }
            else {
                exception= Tibjmsx.buildException (
                    "Connection to the server has been terminated",
                     null,
                     ex
                );
            }

            try {
                if (_traceTarget != 0) {
                    TibjmsxTrace.write(_traceTarget, "before onException conn=" +
                        Long.toString(_connid));
                }
                lsnr.onException(exception);
                if (_traceTarget != 0) {
                    TibjmsxTrace.write(_traceTarget, "after onException conn=" +
                        Long.toString(_connid));
                }
            } catch (Exception ignored) {
            }
        }

        try {
            _close(true);
        } catch (JMSException ignored) {
        }
        _link.pushRequests((byte)2);
    }

    /**
     * Reusable lookup key for _sessions; it is mutated on each lookup, so it is only touched while
     * holding the _sessions lock.
     */
    private TibjmsxLongKey  _sessionKey  = new TibjmsxLongKey();

    /**
     * Check if this is local session.
     */
    boolean _isLocalSession(TibjmsSession session)
    {
        boolean result = false;
        synchronized (_sessions) {
            _sessionKey.set(session._sessid);
            result = _sessions.containsKey(_sessionKey);
        }
        return result;
    }

    /**
     * Get list of all sessions.
     */
    private Vector  _getAllSessions()
    {
        // Copies the values under the lock so callers can iterate and call into sessions without
        // holding it.
        Vector  result = null;
        synchronized (_sessions) {
            result = new Vector();
            Iterator it = _sessions.values().iterator();
            while (it.hasNext()) {
                result.addElement(it.next());
            }
        }
        return result;
    }

    /**
     * Add session.
     */
    void _addSession(TibjmsSession session)
    {
        synchronized (_sessions) {
            _sessions.put(new TibjmsxLongKey(session._sessid), session);
        }
    }

    /**
     * Get session.
     */
    TibjmsSession  _getSession(long sessid)
    {
        TibjmsSession result = null;
        synchronized (_sessions) {
            _sessionKey.set(sessid);
            result = (TibjmsSession) _sessions.get(_sessionKey);
        }
        return result;
    }

    /**
     * Close session.
     */
    void _closeSession(TibjmsSession session)
    {
        // Removes the session and each of its consumers, taking the _consumers lock inside the
        // _sessions lock.
        synchronized (_sessions) {
            _sessionKey.set(session._sessid);
            _sessions.remove(_sessionKey);
            for (int i=0; i < session._consumers.size(); i ++) {
                _removeConsumer((TibjmsMessageConsumer)session._consumers.elementAt(i));
            }

            // Mirrors the condition under which _createSession put the session in
            // _dups_ok_sessions.
            if (!session._transacted &&
                (session._ackMode == 3 ||
                 session._ackMode == 24)
               )
            {
                if (_dups_ok_sessions != null) {
                    _dups_ok_sessions.remove(session);
                }
            }
        }
    }

    /**
     * Add consumer
     */
    void _addConsumer(TibjmsMessageConsumer con) 
    	throws JMSException
    {
    	synchronized (_consumers) {
    		_consumers.put(new TibjmsxLongKey(con._consid), con);
    	}
    }

    /**
     * Reusable key for _consumers, mutated only under the _consumers lock.
     */
    private TibjmsxLongKey _consKey = new TibjmsxLongKey();

    /**
     * Remove message consumer.
     */
    void _removeConsumer(TibjmsMessageConsumer con)
    {
        synchronized (_consumers) {
            _consKey.set(con._consid);
            _consumers.remove(_consKey);
        }
    }

    /**
     * Remove consumer by id.
     */
    void _removeConsumer(long consid)
    {
        synchronized (_consumers) {
            _consKey.set(consid);
            _consumers.remove(_consKey);
        }
    }

    /**
     * Get consumer.
     */
    TibjmsMessageConsumer  _getConsumer(long consid)
    {
        TibjmsMessageConsumer result = null;
        synchronized (_consumers) {
            _consKey.set(consid);
            result = (TibjmsMessageConsumer)_consumers.get(_consKey);
        }
        return result;
    }

    /**
     * Add to list of connection consumers.
     */
    void _addConnectionConsumer(ConnectionConsumer consumer)
    {
        synchronized (_lock) {
            // The list is created on first use.
            if (_connectionConsumers == null) {
                _connectionConsumers = new Vector();
            }
            _connectionConsumers.addElement(consumer);
        }
    }

    /**
     * Remove consumer from consumer list.
     */
    void _removeConnectionConsumer(ConnectionConsumer consumer)
    {
        synchronized (_lock) {
            if (_connectionConsumers != null) {
                _connectionConsumers.removeElement(consumer);
            }
        }
    }

    /**
     * Create a session.
     */
    TibjmsSession   _createSession(int sessionType, boolean transacted, int ackMode)
        throws JMSException
    {
        // Non-XA form of the session factory below.
        return _createSession(sessionType, transacted, ackMode, false);
    }

    /**
     * Create a session.
     */
    TibjmsSession   _createSession(int sessionType  , boolean transacted,
                                   int ackMode      , boolean xa)
        throws JMSException
    {
        // The ack mode is validated only for non-transacted, non-XA sessions; an invalid one
        // throws IllegalArgumentException before any request is sent.
        if (!xa && !transacted && 
            !Tibjmsx.checkAcknowledgeMode(ackMode, this)) {
            throw new IllegalArgumentException("Invalid acknowledge mode value " + ackMode);
        }

        TibjmsSession session   = null;
        TibjmsMessage request   = null, response = null;
        long          sessid    = 0;
        String        uniqueid  = null;
        boolean       implicitTx = false;

        synchronized (_lock) {
            if (_closed) {
                throw new IllegalStateException ("Connection is closed");
            }

            _clear      = false;

            // create session message
            //
            request = new TibjmsMessage(16, Tibjmsx.getResponseID(), _requestPriority);
            request.setBooleanProperty("tx", transacted);
            int realAckMode = ackMode;
            // Modes 23 and 24 are sent as 2 and 3 and flag the session for implicit transactions,
            // while the session keeps the original mode. A request for 24 therefore sends ac=3,
            // and the session still joins the dups-ok list below.
            if (!transacted) {
                if (ackMode == 23) {
                    realAckMode     = 2;
                    implicitTx      = true;
                }
                else if (ackMode == 24) {
                    realAckMode     = 3;
                    implicitTx      = true;
                }
            }
            request.setIntProperty("ac", realAckMode);
            request.setByteProperty("stype", (byte)sessionType);
            request.setBooleanProperty("xa", xa);
        }

        // send session create message and wait for response
        //
        response = _link.sendRequestMsg(request, _requestTimeout);

        // The request was sent without _lock, so closure is checked again before the session is
        // registered.
        synchronized (_lock) {
            if (_closed) {
                throw new IllegalStateException ("Connection is closed");
            }

            // check response
            //
            if (response == null || response._type != 10) {
                throw Tibjmsx.buildException(response);
            }

            try {
                sessid   = response.getLongProperty  ("sessid");
                uniqueid = response.getStringProperty("msgid");
            } catch (Exception ex) {
                sessid   = 0;
                uniqueid =  null;
            }

            // Both a nonzero session id and a msgid string are required; a missing property counts
            // as malformed.
            if (sessid == 0 || uniqueid == null) {
                throw new JMSException ("Malformed server response");
            }

            // create appropriate session
            //
            if (sessionType == 0) {
                // sessionType 0 gives a generic session, 2 a topic session and any other value a
                // queue session, each in its XA form when xa is set.
                if (!xa)
                    session = new TibjmsSession     (this, sessid, ackMode, implicitTx, transacted, false);
                else
                    session = new TibjmsXASession   (this, sessid);
            }
            else if (sessionType == 2){
                if (!xa)
                    session = new TibjmsTopicSession(this, sessid, ackMode, implicitTx, transacted, false);
                else
                    session = new TibjmsXATopicSession   (this, sessid);
            }
            else {
                if (!xa)
                    session = new TibjmsQueueSession(this, sessid, ackMode, implicitTx, transacted, false);
                else
                    session = new TibjmsXAQueueSession   (this, sessid);
            }

            session._uniqueid = uniqueid;
            // Prefix for message ids produced by the session: "ID:" + uniqueid + ":".
            session._msgid    = "ID:" + uniqueid + ":";

            session._ftmode   = _urls != null ? _urls.size() > 1 : false;

            _addSession(session);

            // Non-transacted sessions in mode 3 or 24 join the dups-ok list, and the shared DOT
            // thread is started if none runs.
            if (!session._transacted &&
                (session._ackMode == 3 ||
                 session._ackMode == 24)
               )
            {
                synchronized (_sessions) {      // always inside _lock
                    if (_dups_ok_sessions == null) {
                    _dups_ok_sessions = new Vector();
                    }
                    _dups_ok_sessions.add(session);
                }
                synchronized (_dupsNotifier) {  // always inside _lock
                    // start dups ok thread if necessary
                    //
                    if (_dot == null) {
                        _dot = new DOT();
                    }
                }
            }
            // A new session inherits the connection's current started state.
            session._started = _started;
        }

        return session;
    }
    
    /**
     * Process incoming message.
     */
    void    _processMessage (byte buffer[])
        throws EOFException, JMSException
    {
        // Dispatches one frame by its type byte after the header is skipped. Replies complete
        // pending requests on the link, data types 1 to 6 go to consumers, 30 is echoed back as
        // 31, 88 updates tracing, 55 triggers SSL renegotiation on an SSL link, 70 goes to an
        // empty handler and any other type is only printed in debug mode.
        TibjmsxStream   stream = new TibjmsxStream(buffer);
        stream.skipRvHeader();

        // start remembers where the type byte is, so a ping can be answered by rewriting that
        // byte.
        int         start = stream.curpos;
        int         type = stream.readUnsignedByte();

        switch (type) {
        case 10:
        case 11:
            long id = stream.readInt();
            // A type-10 reply with nothing after the id uses the shared Tibjmsx.response_ok
            // object; any other reply is parsed in full and matched by its own _responseID.
            if (type == 10 && stream.available() == 0) {
                _link.processResponse (Tibjmsx.response_ok, id);
            }
            else {
                TibjmsMessage response = new TibjmsMessage(buffer, 1);
                _link.processResponse (response, response._responseID);
            }
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            _processDataMessage(stream, type);
            break;

        case 30:
            // answer the ping in place
            stream.buffer[start] = 31;
            // Sends the whole received buffer back, header included, with only the type changed.
            _link.send (stream.buffer);
            break;
            
        case 88:
            _handleAsyncCmd(new TibjmsMessage(buffer, 1));
            break;
            
        case 55:
            if (_link instanceof TibjmsxLinkSSL) {
                TibjmsxLinkSSL sslLink = (TibjmsxLinkSSL) _link;
                sslLink._renegotiate();
            }
            break;
            
        case 70:
            _processFTInfoMsg(new TibjmsMessage(buffer, 1));
            break;
            
        default:
            // handle bad state
                if (Tibjmsx._debug) {
                    Tibjmsx.print("[Tibjms Error]: unrecognized protocol message sent by the server. type=" + type);
                    try {
                        Tibjmsx.print("Message Content: " + (new TibjmsMessage(buffer, 1)).toString());
                    }                   
                    catch (Exception x) {
                        ;
                    }                   
                }   
            break;
        }
    }


    /**
     * Fault tolerant information messages are ignored.
     */
    void _processFTInfoMsg(TibjmsMessage msg)
        throws EOFException, JMSException
    {
    } 

    /**
     * Process incoming data message.
     */
    void    _processDataMessage (TibjmsxStream stream, int msgType)
        throws JMSException
    {
        // parse the message header(s)
        //
        long        cond_srcid  = -1;
        // Scans the headers after the instance field: 22 to 24 are skipped by their length fields,
        // 25 marks where the consumer list starts, 26 gives the source id, and any other type
        // carries a var-long length skipped unless -1. Both 25 and 26 must appear. The message is
        // then built from the whole buffer and posted to each listed consumer that exists, has a
        // session and is open.
        int         cons_indx   = 0;

        try {
            // instance is read only to move past it; the loop runs until the buffer is exhausted.
            for (long instance = stream.readInt(); stream.available() > 0;) {
                int     hdrType = stream.readUnsignedByte();
                switch (hdrType) {
                    case 22:
                        stream.skipLength(2);
                        break;
                        
                    case 23:
                        stream.skipLength(4);
                        break;
                        
                    case 24:
                        stream.skipLength(4);
                        break;
                        
                    case 25:
                        // Remember the start of the consumer list; its leading unsigned short is
                        // the section length used to skip it now.
                        cons_indx = stream.curpos;
                        stream.skip (stream.readUnsignedShort());
                        break;
                       
                    case 26:
                        cond_srcid = stream.readVarLong();
                        break;
                        
                    default:
                        long len = stream.readVarLong();
                        if (len != -1L) {
                            stream.skip((int)len);
                        }
                        break;
                }
            }
        } catch (EOFException e) {
            throw new JMSException ("Corrupted message");
        }

        // decode the dispatch information
        //
        if (cond_srcid == -1 || cons_indx == 0) {
            // -1 and 0 are the not-seen markers set before the scan.
            throw new JMSException ("Corrupted incoming data message");
        }

        // now prepare the message
        //
        TibjmsMessage message = TibjmsMessage.createFromBytes(stream.buffer, 0);

        if (_traceTarget != 0) {
            TibjmsxTrace.write(_traceTarget, "received msg from daemon conn=" +
                Long.toString(this._connid) +
                " seqid=" + Long.toString(message._sequenceID) +
                " msgid=" + (message._JMSMessageID != null ? message._JMSMessageID : "null")
            );
        }

        message._session    = this._getSession(message._sessid);
        TibjmsMessageConsumer consumer = null;

        try {
            // Rewind to the consumer list and skip its length field; the list is a var-long count
            // followed by that many var-long consumer ids.
            stream.curpos = cons_indx;
            stream.readUnsignedShort();
            long        count = stream.readVarLong();
            for (long   i = 0; i < count; i++) {
                if ((consumer = _getConsumer(stream.readVarLong())) == null) {
                    continue;
                }
                TibjmsSession session = consumer._getSession();
                if (session == null || consumer._isClosed()) {
                    continue;
                }
                // every consumer but the last one gets its own copy
                TibjmsMessage message2post;
                // All but the last listed consumer get a clone, so each post owns its message:
                // with three ids, i=0 and i=1 receive clones and i=2 the original.
                if (i != count-1) {
                    message2post = (TibjmsMessage)message.clone();
                }
                else {
                    message2post = message;
                }
                session._postMessage(consumer  , message2post, true);
            }
        } catch (EOFException e) {
            throw new JMSException ("Corrupted message");
        }
    }

    /**
     * Work with connection callback.
     */
    void    _handleAsyncCmd(TibjmsMessage request)
        throws JMSException
    {
        // Only a "ctrc" trace target is taken from asynchronous commands, and only while tracing
        // is allowed.
        if (!_noTrace && request.propertyExists("ctrc")) {
            _traceTarget = request.getShortProperty("ctrc");
        }
    }

    /**
     * Create connection consumer.
     */
    ConnectionConsumer  _createConnectionConsumer(Destination dest,
                                                  String      subscrname,
                                                  String      msgsel,
                                                  ServerSessionPool pool,
                                                  int         maxmessages)
        throws JMSException
    {
        // check parameters
        //
        if (dest == null || pool == null) {
            // Destination and pool are required and maxmessages may not be negative; zero is
            // accepted.
            throw new JMSException ("null parameter");
        }

        if (maxmessages < 0) {
            throw new JMSException ("invalid maxMessages");
        }

        return new TibjmsConnectionConsumer(
            this, dest, subscrname, msgsel, pool, maxmessages);
    }

    TibjmsXAResourceManager _getXAResourceManager()
    {
        // The plain connection has no XA resource manager.
        return null;
    }

    /**
     * Contructor, create and initialize connection.
     */
    TibjmsConnection(TibjmsxCFImpl factory, String urlString, String clientID,
                     String userName, String password, Map properties)
        throws JMSException
    {
        // The whole connect sequence runs in the constructor, so a constructed object is already
        // connected and registered.
        _create(factory, urlString, clientID, userName, password, properties);
    }

    /**
     * Destroy temporary destination.
     * Deletes temporary topic or queue.
     */
    boolean     _destroyTempDest(TibjmsDestination dest)
        throws JMSException
    {
        // Asks the server to delete a destination by name with a one-way type-35 message at
        // priority 9. A temporary destination must have no receivers and supplies its session id;
        // any other destination is sent with session id 0. On a closed connection nothing is sent
        // and true is returned.
        long        sessid = 0;
        String      name   = dest.getAddress();

        synchronized (_lock) {
            if (_closed) {
                return true;
            }

            if (dest instanceof TibjmsTemporaryDestination) {
                TibjmsTemporaryDestination td = (TibjmsTemporaryDestination)dest;
                if (td._getRefCount() != 0) {
                    throw new IllegalStateException ("Attempt to delete temporary destination which has receivers");
                }
                if (dest instanceof TibjmsTemporaryTopic) {
                    sessid = ((TibjmsTemporaryTopic)dest)._sessid;
                }
                else if (dest instanceof TibjmsTemporaryQueue) {
                    sessid = ((TibjmsTemporaryQueue)dest)._sessid;
                }
                else {
                    throw new InvalidDestinationException ("not a temporary destination");
                }
            }

            // dtype is 2 for topics and 1 otherwise.
            int     dtype = dest instanceof javax.jms.Topic ? 2 : 1;

            // build the message up
            //
            TibjmsMessage message = new TibjmsMessage(35, Tibjmsx.getResponseID(), 9);
            message.setLongProperty("sessid", sessid);
            message.setLongProperty("conid" , _connid);
            message.setStringProperty("dest", name);
            message.setIntProperty("dtype", dtype);
            _link.send(message);

            if (_traceTarget != 0) {
                TibjmsxTrace.write(_traceTarget, "deleteTemporary" + (dtype == 2 ? "Topic" : "Queue") +
                        " conn=" + _connid + " dest=" + name);
            }
        }

        return true;
    }

    /**
     * Get currently active URL if the connection is established.
     */
    String  getActiveURL()
    {
        // Null when closed, without URLs, or when the index lies outside the list.
        if (_urls == null || _urls.size() == 0 || _closed) {
            return null;
        }

        if (_urlIndex < 0 || _urlIndex >= _urls.size()) {
            return null;
        }

        TibjmsxURL  url = (TibjmsxURL)_urls.elementAt(_urlIndex);
        return url.getURL();
    }

    /**
     * Creates a connection consumer.
     */
    public ConnectionConsumer createConnectionConsumer(Destination dest,
                                                       String      msgsel,
                                                       ServerSessionPool pool,
                                                       int         maxmessages)
        throws JMSException
    {
        // Same as the durable form with no subscription name.
        ConnectionConsumer result =
            _createConnectionConsumer(dest, null, msgsel, pool, maxmessages);

        if (this._traceTarget != 0) {
            TibjmsxTrace.write(_traceTarget, "createConnectionConsumer conn=" +
                Long.toString(_connid) +
                " dest=" + dest.toString() +
                " msgsel=" + (msgsel != null ? msgsel : "null") +
                " maxmsg=" + Integer.toString(maxmessages));
        }
        return result;
    }

    /**
     * Create durable connection consumer.
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic     topic,
                                                              String    subname,
                                                              String    msgsel,
                                                              ServerSessionPool pool,
                                                              int       maxmessages)
        throws JMSException
    {
        ConnectionConsumer result =
            _createConnectionConsumer((Destination)topic, subname, msgsel, pool, maxmessages);

        if (this._traceTarget != 0) {
            TibjmsxTrace.write(_traceTarget, "createDurableConnectionConsumer conn=" +
                Long.toString(_connid) +
                " topic=" + topic.toString() +
                " subname=" + subname +
                " msgsel=" + (msgsel != null ? msgsel : "null") +
                " maxmsg=" + Integer.toString(maxmessages));
        }
        return result;
    }

    /**
     * Method getClientID
     */
    public String getClientID()
        throws JMSException
    {
        if (_closed) {
            throw new IllegalStateException ("Connection closed");
        }
        return _clientID;
    }

    /**
     * Method setClientID
     */
    public void setClientID(String clientID)
    throws JMSException
    {
        // A client id can be set only as the first action on the connection: _clear must still be
        // true, and an id may already exist only when the init left _canChangeID set. The server
        // must accept the type-37 request before the id is stored; afterwards it cannot be changed
        // again.
        if (clientID == null) {
            throw new IllegalArgumentException("null clientID not allowed");
        }

        synchronized (_lock) {
            if (_closed) {
                throw new IllegalStateException ("Connection closed");
            }

            if ((!_canChangeID && _clientID != null) || !_clear) {
                throw new IllegalStateException ("Can not change client ID");
            }

            TibjmsMessage   request, response;


            request = new TibjmsMessage(37);
            request._responseID = Tibjmsx.getResponseID();
            request._JMSPriority= _requestPriority;
            request.setStringProperty("clid", clientID);

            response= _link.sendRequestMsg(request, _requestTimeout);
            if (response == null || response._type != 10) {
                throw Tibjmsx.buildException(response);
            }

            _clear      = false;
            _canChangeID= false;
            _clientID   = clientID;
        }
    }

    /**
     * Method _getMetaData
     */
    public ConnectionMetaData getMetaData()
    throws JMSException
    {
        synchronized (_lock) {
            if (_closed) {
                throw new IllegalStateException ("Connection closed");
            }

            return _metaData;
        }
    }

    /**
     * Method getExceptionListener
     */
    public ExceptionListener getExceptionListener()
    throws JMSException
    {
        synchronized (_lock) {
            if (_closed) {
                throw new IllegalStateException ("Connection closed");
            }
            return _exceptionListener;
        }
    }
    
    /**
     * Method createSession
     */
    public Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
    {
        // Always creates a generic session of type 0.
        TibjmsSession session = _createSession(0, transacted, acknowledgeMode);
        if (session == null) {
            throw new JMSException ("Failed to create session");
        }

        if (this._traceTarget != 0) {
        	StringBuffer sb = new StringBuffer(64);
        	sb.append("createSession sess=");
        	sb.append(Long.toString(session._sessid));
        	sb.append(" conn=");
        	sb.append(Long.toString(this._connid));
        	sb.append(" tran=");
        	sb.append(new Boolean(transacted).toString());
        	sb.append(" ackmode=");
        	sb.append(Integer.toString(acknowledgeMode));
        	TibjmsxTrace.write(_traceTarget, sb.toString());
        }
        return session;
    }

    /**
     * Method setExceptionListener
     */
    public void setExceptionListener(ExceptionListener exceptionListener)
    throws JMSException
    {
        synchronized (_lock) {
            if (_closed) {
                throw new IllegalStateException ("Connection closed");
            }
            if (this._traceTarget != 0) {
                TibjmsxTrace.write(_traceTarget, "setExceptionListener conn=" +
                    Long.toString(_connid) +
                    " lsnr=" + (exceptionListener != null ? "non-null" : "null"));
            }
            // Setting a listener counts as using the connection, so setClientID is refused
            // afterwards.
            _clear        = false;
            _exceptionListener = exceptionListener;
        }
    }
    
    /**
     * Method start
     */
    public void start()
    throws JMSException
    {
        if (_traceTarget != 0) {
            TibjmsxTrace.write(_traceTarget, "start conn=" + Long.toString(_connid));
        }
        _start();
    }

    /**
     * Method stop
     */
    public void stop()
    throws JMSException
    {
        if (_traceTarget != 0) {
            TibjmsxTrace.write(_traceTarget, "stop conn=" + Long.toString(_connid));
        }
        _stop();
    }

    /**
     * Method close
     */
    public void close()
    throws JMSException
    {
        if (_traceTarget != 0) {
            TibjmsxTrace.write(_traceTarget, "close conn=" + Long.toString(_connid));
        }

        // A client close: the server is sent a closing message and the link is disconnected.
        _close(false);
    }

    /**
     * toString
     */

    public String toString()
    {
        // Names the most specific interface matched, then the client id, the active URL or
        // "Closed", and every URL; any exception yields an empty string.
        try {
            String  result = "";
            if (this instanceof XATopicConnection) {
                result += "XATopicConnection";
            }
            else if (this instanceof XAQueueConnection) {
                result += "XAQueueConnection";
            }
            else if (this instanceof XAConnection) {
                result += "XAConnection";
            }
            else if (this instanceof TopicConnection) {
                result += "TopicConnection";
            }
            else if (this instanceof QueueConnection) {
                result += "QueueConnection";
            }
            else {
                result += "Connection";
            }

            result += "[ClientId=" + _clientID + " ";

            if (_closed || _urlIndex < 0 || _urlIndex >= _urls.size()) {
                result += "Closed" ;
            }
            else {
                TibjmsxURL      url = (TibjmsxURL)_urls.elementAt(_urlIndex);
                result += "Connected=" + url.url;
            }

            if (_urls != null && _urls.size() > 0) {
                result += ", URL=";

                for (int i=0; i < _urls.size(); i++) {
                    if (i > 0) result += ",";

                    TibjmsxURL      url = (TibjmsxURL)_urls.elementAt(i);
                    result += url.url;
                }
            }

            return result + "]";
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Sets _md_started when the start request on the second link gets a type-10 reply.
     */
    class StartCBMd
        implements TibjmsxResponseCallback
    {
        public void     onResponse(TibjmsMessage response)
        {
            if (response == null || response._type != 10) {
                return;
            }
            _md_started = true;
        }
    }
}
