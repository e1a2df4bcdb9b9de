/*
 * Maintains one TCP link to a messaging server. _createSocket opens a socket, optionally tunnelled
 * through an HTTP proxy with a CONNECT request, and _doHandshake exchanges fixed 12-byte
 * greetings. After that, start launches a LinkReader thread that pulls length-prefixed frames
 * through _readWireMsg and hands them to the link handler. Outgoing data goes through _sendData
 * under _sendLock, which may ask _doReconnect to wait for the reader to reconnect, or lets the
 * reader drive the reconnect through the handler. Keep-alive comes either from one static Pinger
 * thread serving every link in _links or from a per-link LocalPinger. The integer _state (1
 * connected, 3 terminated) and the _readerStarted flag guarded by _shutdownLock let disconnect
 * wait until the reader has exited.
 */
package com.tibco.tibjms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * One instance per connection; the static members (_pinger, _links, _pingInterval, _pingerLock,
 * _shutdownLock, _jdk14) are shared by every instance.
 */
class TibjmsxLinkTcp extends TibjmsxLink implements TibjmsxConst
{
    /** the socket connection with the server */
    Socket _socket = null;
    /**
     * Set by _createSocket with a 32 KB buffer, so the int-by-int header reads don't each hit the
     * socket.
     */
    DataInputStream _input = null;
    /**
     * Unbuffered; every write below is followed by flush.
     */
    DataOutputStream _output = null;

    // ping for keep-alive
    LinkReader _linkReader = null;
    /**
     * Cleared by every successful read or write; the shared Pinger sets it on one pass and pings
     * only if it is still set on the next, so busy links are not pinged.
     */
    boolean _needPing = false;
    /**
     * Created lazily and at most once, under _pingerLock, by _createPinger.
     */
    static Pinger _pinger = null;
    static Object _pingerLock = new Object();
    /**
     * Links served by the shared Pinger; the Pinger walks a clone so removals during a pass don't
     * disturb its loop.
     */
    static Vector _links = new Vector();
    /**
     * -1 means not yet read; _createPinger reads Tibjmsx.pingInterval once, converting seconds to
     * milliseconds, and a result of 0 or less disables the shared pinger.
     */
    static long _pingInterval = -1;
    /**
     * When non-null, this link pings itself and the shared Pinger drops it from _links.
     */
    LocalPinger _localPinger = null;
    /**
     * Only used by LocalPinger; the default applies until setPing supplies a positive value.
     */
    long _localPingInterval = 60000;

    boolean _debugMagic = Tibjmsx._debugMagic;

    // last few messages bytes -- for debug
    Vector _bufcache = null;
    /**
     * Maximum number of received frames kept in _bufcache for the corrupted-data dump; the oldest
     * is dropped first.
     */
    static final int _MAX_DEBUG_CACHE = 3;
    
    /**
     * Static, so the same monitor guards _readerStarted and socket creation for all links.
     */
    private static Object _shutdownLock = new Object();
    /**
     * True from start until the reader thread finishes; disconnect waits on _shutdownLock while it
     * stays true.
     */
    private boolean _readerStarted = false;
    
    /** 
     * In reconnect procedure, this flag is to make sure we are in reconnecting
     * mode, but not in disconnected mode.
     * Guarded by _sendLock.
     */
    volatile boolean _reconnecting = false;
    
    /**
     * Shared choice of socket factory: 0 tries TibjmsxSocket4 first, and -1, set after a linkage
     * error, makes every later connect use TibjmsxSocket3.
     */
    static int _jdk14 = 0;       // 0 hasn't been tested for jdk1.4
                                    // -1 jdk1.4 is not supported
    
    private static final String _codesymbols =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Switches this link to its own pinger thread; zero or negative seconds leave things as they
     * are. Example: 30 gives a 30000 ms interval.
     */
    void setPing(int seconds) 
    {
        if (seconds <= 0)
            return;
        
        _localPingInterval = seconds * 1000;
        _localPinger = new LocalPinger();
    }
    
    /**
     * Pings every _localPingInterval regardless of traffic, and exits when stopped or when a write
     * fails.
     */
    class LocalPinger implements Runnable
    {
        Thread _t = null;
        boolean _closed = false;

        LocalPinger()
        {
            _t = new Thread(this);
            try { _t.setDaemon(true); } catch (Throwable t) {}
            _t.setName("TIBCO EMS Pinger for connection " + _linkId);
            _t.start();
        }

        /**
         * _closed is set before interrupting so that run, woken from sleep, sees it and exits
         * rather than sleeping again.
         */
        void stop() 
        {
            _closed = true;
            _t.interrupt();
        }

        /**
         * A ping is an 8-byte header whose length field is 8, which _readWireMsg treats as
         * header-only and skips.
         */
        boolean sendPing() 
        {
            // write a header only
            TibjmsxStream strm = new TibjmsxStream(16);
            strm.writeRvHeader(0, 8);
            try {
                _output.write(strm.buffer, 0, 8);
                _output.flush();
            } catch (Exception x) {
                // A false result makes run end the thread.
                return false;
            }
            return true;
        }

        public void run() 
        {
            while (true) {
                try {
                    Thread.sleep(_localPingInterval);
                    if (_closed) break;
                    if (!sendPing()) break;
                } catch (InterruptedException ie) {
                    // An interrupt that isn't from stop just restarts the sleep; after stop the
                    // interrupt status is restored before exiting.
                    if (_closed) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Every _pingInterval ms it walks a snapshot of _links, pruning terminated links, links with a
     * LocalPinger, and links whose ping write failed while not reconnecting.
     */
    class Pinger implements Runnable
    {
        Thread _t = null;

        Pinger()
        {
            _t = new Thread(this);
            try { _t.setDaemon(true); } catch (Throwable t) {}
            _t.setName("TIBCO EMS Connections Pinger");
            _t.start();
        }

        public void run() 
        {
            try {
            while (true) {
                Thread.sleep(_pingInterval);
                Vector vec = (Vector) _links.clone();
                for (int i=0; i<vec.size(); i++) {
                    TibjmsxLinkTcp tl = (TibjmsxLinkTcp) vec.elementAt(i);
                    DataOutputStream output = tl._output;
                    // A link without output or in state 3 is finished and leaves the list.
                    if (output == null || tl._state == 3) {
                        _links.remove(tl);
                    } else {
                        if (tl._localPinger != null) {
                            _links.remove(tl);
                        } else {
                            // Two-pass idle check: the first pass only arms _needPing, and a ping
                            // goes out if no traffic cleared it by the next pass. Example with a
                            // 30 s interval: an idle link is pinged 30 to 60 s after its last
                            // traffic.
                            if (tl._needPing) {
                                // write a header only
                                TibjmsxStream strm = new TibjmsxStream(16);
                                strm.writeRvHeader(0, 8);
                                try {
                                    output.write(strm.buffer, 0, 8);
                                    output.flush();
                                } catch (Exception x) {
                                    // A failed write keeps the link listed while it is
                                    // reconnecting or still in state 1, so it keeps being served
                                    // after recovery.
                                    if (!(tl._reconnecting || tl._state == 1))
                                        _links.remove(tl);
                                }
                            } else
                                tl._needPing = true;
                        }
                    }
                }
            }
            } catch (InterruptedException ie) 
            {
                // Interrupting the shared thread is its only way out of the loop.
                ; // exit
            }
        }
    }

    /**
     * Called after each handshake, so also after reconnects: it starts the shared Pinger at most
     * once and registers this link without duplicates. If the interval is 0 or less, no pinger is
     * started and the link is never registered.
     */
    private void _createPinger()
    {
        synchronized (_pingerLock)
        {
            if (_pinger == null) {
                if (_pingInterval == -1) {
                    _pingInterval = Tibjmsx.pingInterval * 1000;
                }
                if (_pingInterval > 0) {
                    _pinger = new Pinger();
                }
            }
            if (_pinger != null) {
                if (!_links.contains(this))
                    _links.add(this);
            }
        }
    }

    // Thread that reads from input and notifies the LinkHandler
    class LinkReader extends Thread
    {
        /**
         * Daemon thread, so an open link does not keep the JVM alive.
         */
        LinkReader()
        {
            setName("TIBCO EMS TCPLink Reader ("+_linkId+")");
            try { setDaemon(true); } catch (Exception x) {}
        }
        
        /**
         * However work returns, _readerStarted is cleared and waiters on _shutdownLock are woken
         * so disconnect can finish.
         */
        public void run()
        {
            work();
            synchronized(_shutdownLock) {
                _readerStarted = false;
                _shutdownLock.notifyAll();
            }
        }
        
        /**
         * Loops until interrupted, terminated or failed; each full frame goes to
         * onEventProcessMessage, and header-only frames (null) are skipped.
         */
        void work()
        {
            while (true)  {
                try {
                    // check if we have been interrupted - no point
                    // in continuing
                    if (Thread.currentThread().isInterrupted())
                        break;

                    byte msgBytes[] = _readWireMsg();
                    // disconnect on another thread can set state 3 while this thread is blocked
                    // reading, so the state is rechecked after every blocking step.
                    if (_state == 3)
                        break;

                    if (Thread.currentThread().isInterrupted())
                        break;

                    if (_input == null)
                        break;      // could be fast, we should be terminated
                    
                    if (msgBytes == null)
                        continue;   // header only, reading again

                    _linkHandler.onEventProcessMessage(msgBytes);
                    if (_state == 3)
                        break;

                    msgBytes = null;        // don't care anymore
                    
                } catch (IOException ex) {
                    // When isClosing is true, the IOException is taken as the result of closing;
                    // the link is marked terminated and the handler is told with true, unlike the
                    // false passed on the failure paths.
                    if (isClosing()) {
                        synchronized (_sendLock) {
                            _state = 3;
                        }
                        _linkHandler.onEventDisconnected(ex, true);
                    } else {
                        // Only a connected link tries to reconnect, and the recheck inside
                        // _sendLock keeps a concurrent disconnect from being undone; on success
                        // the loop reads again.
                        if (_state == 1) {
                            synchronized (_sendLock) {
                                if (_state == 1 &&
                                    _doReconnect(false))
                                    continue;
                            }
                            // Reaching here means the reconnect failed; _readerStarted is cleared
                            // before the handler callback so threads blocked in disconnect are
                            // released first.
                            _state = 3;     // failed reconnect
                            synchronized (_shutdownLock) {
                                _readerStarted = false;
                                _shutdownLock.notifyAll();
                            }
                            _linkHandler.onEventDisconnected(ex, false);
                        }
                    }
                    // In any other state the thread exits without reporting anything.
                    break;
                } catch (JMSException e) {
                    // A JMSException from message processing is fatal: the link is torn down, and
                    // senders waiting in _doReconnect are woken to see state 3.
                    Tibjmsx.print("TCPLink: aborting connection due to errors.");
                    Tibjmsx.print("TCPLink: last exception follows:");
                    e.printStackTrace();
                    
                    if (_state == 1) {
                        synchronized (_shutdownLock) {
                            _readerStarted = false;
                            _shutdownLock.notifyAll();
                        }
                        disconnect();
                        notifySendersOnDisconnect();
                        _linkHandler.onEventDisconnected(e, false);
                    }
                    break;
                } catch (NullPointerException ex)
                {
                    // An NPE after closeSocket has nulled _socket is treated as a normal shutdown;
                    // otherwise it is printed and reading continues.
                    if (_socket == null) break;   // socket was closed nicely
                    ex.printStackTrace();
                }
            }
        }
    }

    TibjmsxLinkTcp(LinkEventHandler handler) throws JMSException
    {
        super(handler);
    }

    /**
     * Copies _socket to a local because another thread may null the field meanwhile. Input is shut
     * down first so a reader blocked on it gets end of stream; NoSuchMethodError is caught for
     * runtimes lacking these methods.
     */
    void closeSocket()
    {
        Socket socket = _socket;
        if (socket != null) 
        {
            try {
                socket.shutdownInput();
            } catch (Exception x) {
            } catch (NoSuchMethodError er) {
            }
            try {
                socket.shutdownOutput();
            } catch (Exception x) {
            } catch (NoSuchMethodError er) {
            }
            try {
                socket.close();
            } catch (Exception x) {
            }
            _socket = null;
        }
    }

    /**
     * Turns data into bytes, then writes them under _sendLock. On an IOException the mode decides:
     * 1 drops the send silently; 3 reconnects, then fails; 4 reconnects and returns without
     * resending. Any other mode, such as 2 from syncSendRequest, reconnects and writes the same
     * bytes again. While closing, a failure is silently treated as sent.
     */
    void _sendData(Object data, TibjmsxStream retbuf, int mode, TibjmsxResponse resp)
        throws IOException, JMSException
    {
        byte buf[] = null;
        int len = 0;
        int pos = 0;
        
        if (_state == 3)
            throw new JMSException(_linkHandler.getTerminatedText());

        // print the log message
        if (_debug || (_trace & 2) != 0)
        {
            // Tracing needs a parsed message, so raw streams and arrays are decoded; a decode
            // error only affects the printout, not the send.
            try {
                TibjmsMessage msgp = null;
                if (data instanceof TibjmsxStream)
                    msgp = TibjmsMessage.createFromBytes(((TibjmsxStream)data).buffer);
                else if (data instanceof byte[])
                    msgp = TibjmsMessage.createFromBytes((byte[]) data);
                else if (data instanceof TibjmsMessage)
                    msgp = (TibjmsMessage) data;
                else
                    Tibjmsx.print("Unrecognized object, can not print it...");
                if (msgp != null) 
                {
                    Tibjmsx.print("----------------- outgoing message --------------------");
                    if (_debugPrintBrief)
                        Tibjmsx.print(msgp.toString(true));
                    else
                        Tibjmsx.print(msgp.toString());
                }
            } catch (JMSException e) {
                e.printStackTrace();
                Tibjmsx.print("         message: ERROR: unable to print");
            }
        }

        // For a stream, only the first curpos bytes are sent, not the whole buffer capacity.
        if (data instanceof TibjmsxStream) {
            TibjmsxStream strm = (TibjmsxStream) data;
            buf = strm.buffer;
            len = strm.curpos;
        } else 
        if (data instanceof byte[]) {
            buf = (byte[]) data;
            len = buf.length;
        } else
        if (data instanceof TibjmsMessage) {
            // A supplied retbuf is reused as the encoding buffer; otherwise each call allocates a
            // fresh stream.
            TibjmsxStream strm = (retbuf == null) ? new TibjmsxStream() : retbuf;
            TibjmsMessage msgp = (TibjmsMessage) data;
            strm.startWriting();
            try {
                msgp.write(strm, false);
            } catch (JMSException e) {
                Tibjmsx.print("TCPLink: error building message buffer");
                throw e;
            }
            buf = strm.buffer;
            len = strm.curpos;
        } else
            throw new InternalError(
                "Bad object in send: class=" + data.getClass().getName());
        
        // send the message, reconnecting on failure where the mode allows it
        synchronized (_sendLock) {
            while (true) {
                try {
                    // Rechecked on every attempt because a reconnect or disconnect can replace
                    // _output or change _state.
                    if (_output == null || _state == 3)
                        throw new JMSException(_linkHandler.getTerminatedText());

                    _needPing = false;
                    _output.write(buf, pos, len);
                    _output.flush();
                    break;

                } catch (IOException ex) {
                    if (isClosing())
                        break;
                    
                    if (mode == 1)
                        break;

                    // With fromSender true, _doReconnect never reconnects itself; it waits for the
                    // reader's reconnect, and if that fails the original IOException propagates.
                    if (!_doReconnect(true))
                        throw ex;
                    
                    // After a successful reconnect the pending response, if any, is handed to
                    // recoverResponse before the mode is applied.
                    if (resp != null) {
                        this.recoverResponse(resp);
                    }

                    if (mode == 3)
                        throw new JMSException("Send failed due to fault-tolerant switch");
                    if (mode == 4)
                        break;
                }
            }
        }
    }
    
    /**
     * Must run holding _sendLock, since it waits and notifies on it. The socket is closed first so
     * both sides see _socket null. A sender (true) only waits for the reader, while the reader
     * (false) drives the reconnect through onEventReconnect.
     */
    boolean _doReconnect(boolean fromSender)
    {
        closeSocket();
        if (_state == 3)
            return false;
        if (fromSender) {
            // reconnect from sender:
            // - if reconnect is not allowed, do not wait anything, fail immediately
            // - first wait for reconnect to finish
            // - if all went fine, return true or wait for reader
            // - else return false
            // other side (reconnect from reconnector) is triggered not from sender
            try {
                // With a reconnect already under way or no reader to perform one, the sender marks
                // the link terminated and fails at once.
                if (_reconnecting || !_readerStarted) {
                    // either already reconnecting or reader is not started yet - fail immediately
                    _state = 3;
                    return false;
                }
                // The reader's notifyAll at the start of its reconnect wakes this wait, but the
                // sender can only resume once the reader leaves its synchronized block, when
                // _socket is either set again or the state is 3.
                while (_socket == null && _state != 3) {
                    _sendLock.wait();   // release lock and wait
                }
            } catch (InterruptedException iex) {
                return false;
            }
            // True only if the reader's reconnect left the link connected.
            return (_state == 1);
        } else {
            _sendLock.notifyAll();      // notify - reconnect from reader about to start
            // With reconnect disabled the link terminates right away, after waking the senders.
            if (!_shouldReconnect) {
                _state = 3;
                return false;
            }
            // While this is true, isClosed reports false and disconnect does not block waiting for
            // the reader.
            _reconnecting = true;       // about to reconnect
            if (_linkHandler.onEventReconnect()) {
                _reconnecting = false;  // reconnected
                return true;
            }
            _reconnecting = false;
        }
        _state = 3;    // failed reconnect
        return false;
    }
    
    /**
     * Reads one frame: a 4-byte total length that counts itself and the magic, a 4-byte magic,
     * then the body. Returns null for no input, a terminated link, or a frame of 8 bytes or less;
     * otherwise returns the whole frame including the header. Example: len 20 gives a 20-byte
     * array, 12 bytes read after the header.
     */
    byte[] _readWireMsg() throws IOException
    {
        DataInputStream input = _input;
        if (input == null)
            return null;
        int curpos = 0;
        int len = input.readInt();
        // Any received bytes prove the peer alive, so the shared Pinger skips this link.
        _needPing = false;

        if (_state == 3)
            return null;
        
        int magic = input.readInt();
        _needPing = false;

        _lastActiveTime = System.currentTimeMillis();
        
        if (_state == 3)
            return null;

        // A wrong magic means the stream is out of step and cannot be resynchronized; the link is
        // torn down and the caller gets an IOException.
        if (magic != -1722421590) {
            Tibjmsx.print("TCPLink Error: invalid magic in the message (url=" + _linkURL.toString() + ")");
            byte buf[] = null;
            int avail = 0;
            // With _debugMagic, the bytes available now are read and dumped along with the last
            // cached frames, to show where the stream broke.
            if (_debugMagic) {
                try {
                    avail = input.available();
                    buf = new byte[8+avail];
                    intToBytes(len, buf, 0);
                    intToBytes(magic, buf, 4);
                    if (avail > 0)
                        input.readFully(buf, 8, avail);
                } catch (EOFException ex) {
                    Tibjmsx.print("[TIBCO]: EOFException - Error while reading available bytes avail=" + avail);
                    ex.printStackTrace();
                } catch (IOException ex) {
                    Tibjmsx.print("[TIBCO]: IOException - Error while reading available bytes avail=" + avail);
                    ex.printStackTrace();
                }
                Tibjmsx.print("[TIBCO EMS]: dumping recently received and currently read bytes:");
                if (_bufcache != null) {
                    for (int i = 0; i < _bufcache.size(); i++) {
                        byte[] oldbuf = (byte[]) _bufcache.elementAt(i);
                        Tibjmsx.print("\n[TIBCO EMS]: dump of message " + (i+1) + ", " + oldbuf.length + " bytes");
                        TibjmsxStream.printHexData(oldbuf);
                        try {
                            TibjmsMessage msg = TibjmsMessage.createFromBytes(oldbuf);
                            Tibjmsx.print("         message:\n" + msg);
                        } catch (JMSException e) {
                            Tibjmsx.print("         message: ERROR: unable to print");
                        }
                    }
                }
                Tibjmsx.print("\n[TIBCO EMS]: dump of unrecognized bytes just received, total read " + (buf == null ? 0 : buf.length)  + " bytes");
                TibjmsxStream.printHexData(buf);
                Tibjmsx.print("");
            }
            // Cleared first so that disconnect, which waits while it is true, does not block; this
            // path can also run on the syncSendRequest caller's thread, not only the reader.
            synchronized (_shutdownLock) {
                _readerStarted = false;
                _shutdownLock.notifyAll();
            }

            disconnect();
            notifySendersOnDisconnect();
            throw new IOException("Detected corrupted data in the socket (url="+_linkURL.toString()+"). Connection is terminated.");
        }

        // A header-only frame carries no body; pings arrive this way.
        if (len <= 8)
            return null;

        // the buffer grows with the bytes actually received, up to len
        byte buf[] = new byte[Math.min(len, 32 * 1024)];
        curpos = 0;
        // The header is written back big-endian, so the returned array starts with the same 8
        // bytes as on the wire.
        intToBytes(len, buf, curpos);
        curpos += 4;
        intToBytes(magic, buf, curpos);
        curpos += 4;

        // Capacity doubles, capped at len, only when full, so a huge claimed len costs memory only
        // as bytes arrive. Example: len 100000 starts at 32768, grows to 65536, then to 100000.
        // The long cast keeps the doubling from overflowing.
        while (curpos < len) {
            if (curpos == buf.length) {
                byte[] grown = new byte[(int) Math.min((long) len, (long) buf.length * 2)];
                System.arraycopy(buf, 0, grown, 0, curpos);
                buf = grown;
            }
            int n = input.read(buf, curpos, buf.length - curpos);
            // End of stream mid-frame is reported as EOFException, which the reader handles like
            // any IOException.
            if (n < 0)
                throw new EOFException();
            curpos += n;
        }
        _needPing = false;

        // print the log message
        if (_debug || (_trace & 1) != 0)
        {
            try {
                TibjmsMessage msgp = TibjmsMessage.createFromBytes(buf);
                Tibjmsx.print("----------------- incoming message --------------------");
                if (_debugPrintBrief)
                    Tibjmsx.print(msgp.toString(true));
                else
                    Tibjmsx.print(msgp.toString());
            } catch (JMSException e) {
                e.printStackTrace();
                Tibjmsx.print("         message: ERROR: unable to print");
            }
        }
        // Keeps only the last _MAX_DEBUG_CACHE frames for the corrupted-data dump.
        if (_debugMagic) {
            if (_bufcache == null)
                _bufcache = new Vector();
            _bufcache.addElement(buf);
            if (_bufcache.size() > _MAX_DEBUG_CACHE)
                _bufcache.removeElementAt(0);
        }

        return buf;
    }

    /**
     * Big-endian, most significant byte first. Example: 0x01020304 writes 01, 02, 03 and 04 at pos
     * to pos+3.
     */
    void intToBytes(int value, byte buf[], int pos)
    {
        for (int i = 0; i < 4; i++)
            buf[pos+i] = (byte) ((value >>> 8*(3-i)) & 0xff);
    }

    /**
     * Connects to the proxy if one is set, else to the URL's host and port. The first attempt uses
     * TibjmsxSocket4; a linkage error switches this and every later attempt to TibjmsxSocket3 via
     * the static _jdk14.
     */
    void _createSocket() throws JMSException
    {
        String host = null;
        int port;
        String failmsg = null;
        if (_proxyHost != null) {
            host = _proxyHost;
            port = _proxyPort;
            failmsg = "Failed to connect to the proxy server at "+host+":"+port;
        } else {
            host = _linkURL.host;
            port = _linkURL.port;
            failmsg = "Failed to connect to the server at "+_linkURL.url;
        }
        // State 0 while opening, so isConnected is false until connect sets 1.
        _state = 0;
        try {
            // open the socket and the streams
            synchronized (_shutdownLock) {
                _socket = null;
                if (_jdk14 >= 0) {
                    try {
                        // try to call jdk1.4 function
                        TibjmsxSocket4 s4 = new TibjmsxSocket4();
                        _socket = s4.createSocket(host, port, Tibjmsx.socketConnectTimeout);
                    } catch (NoClassDefFoundError defer) {
                        // missing runtime class
                        _jdk14 = -1;
                    } catch (NoSuchMethodError ex) {
                        // missing runtime method
                        _jdk14 = -1;
                    } catch (IllegalAccessError ex) {
                        _jdk14 = -1;
                    }
                }
                // Also runs right after a linkage error in this same call, so that attempt still
                // gets a socket.
                if (_jdk14 < 0) {
                    _socket = null;
                    TibjmsxSocket3 s3 = new TibjmsxSocket3();
                    _socket = s3.createSocket(host, port, Tibjmsx.socketConnectTimeout);
                }
            }
        } catch (IOException ex) {
            // failmsg names the proxy or the server, depending on which was dialled.
            JMSException jmsEx = new JMSException(failmsg);
            jmsEx.setLinkedException(ex);
            throw jmsEx;
        }
        try {
            // Small frames such as pings go out at once, and close does not linger.
            _socket.setTcpNoDelay(true);
            _socket.setSoLinger(false, 0);
            _input = new DataInputStream(new BufferedInputStream(_socket.getInputStream(), 32 * 1024));
            _output = new DataOutputStream(_socket.getOutputStream());

            // For connections through http proxy need to execute connect method
            if (_proxyHost != null)
                _doHttpConnect();

        } catch (IOException ex) {
            // An IOException once the socket exists closes it before reporting, leaving _socket
            // null.
            closeSocket();
            JMSException jmsEx = new JMSException(failmsg);
            jmsEx.setLinkedException(ex);
            throw jmsEx;
        }
    }
    
    /**
     * Exchanges three 12-byte messages of three ints each: the client's magic and two zeros; the
     * server's reply, whose first int is read but not checked; then the client's reconnect flag,
     * version and derived parameter. Example: serverparam 30 gives clientparam 20, and 10 gives 6
     * by integer division.
     */
    void _doHandshake(boolean reconnect) throws JMSException
    {
        try {
            byte buf[] = new byte[12];
            TibjmsxStream strm = new TibjmsxStream(buf);

            // client sends 12 bytes msg with the handshake magic
            strm.startWriting();
            strm.writeInt(2006559453);
            // next the protocol version and the char set
            strm.writeInt(0);
            strm.writeInt(0);
            _output.write(strm.buffer, 0, strm.buflen);
            _output.flush();

            // read 12 bytes from the server:
            // the magic, the server info and the server parameter
            strm.startReading();
            _input.readFully(buf);

            strm.readInt();
            int serverInfo = strm.readInt();
            int serverparam = strm.readInt();
            // The server's second int is kept as the protocol version for this link.
            _protocolVersion = serverInfo;
            int clientparam = serverparam * 2 / 3;

            strm.startWriting();
            strm.writeInt(reconnect ? 1 : 0);        // reconnect flag
            strm.writeInt(Tibjmsx.getIntVersion()); // client protocol version
            strm.writeInt(clientparam);             // two thirds of the server parameter
            _output.write(strm.buffer, 0, strm.buflen);
            _output.flush();

            // Registration happens only after a full handshake, so a failed connect never enters
            // _links.
            _createPinger();

        } catch (IOException ex1) {
            // The socket is closed before rethrowing so a failed handshake leaves no open
            // connection.
            closeSocket();

            JMSException jmsEx = new JMSException("Failed to connect to the server at "+_linkURL.url);
            jmsEx.setLinkedException(ex1);
            throw jmsEx;
        }
    }
    
    /**
     * Order matters: socket, then handshake, and only then state 1; reading begins only when start
     * is called.
     */
    void connect(TibjmsxURL linkURL) throws JMSException
    {
        _linkURL = linkURL;
        _createSocket();
        _doHandshake(false);
        _state = 1;
    }

    boolean isConnected()
    {
        return (_state == 1);
    }

    boolean isClosed()
    {
        // A terminated state still counts as open while a reconnect is in progress.
        return (_state == 3) && !_reconnecting;
    }

    /**
     * Refuses a URL whose protocol differs from the current one; on failure the previous _linkURL
     * is restored, because connect overwrote it.
     */
    boolean reconnect(TibjmsxURL oldURL)
    {
        if (_linkURL != null && _linkURL.protocol != oldURL.protocol)
            return false;
        TibjmsxURL laturl = _linkURL;
        try {
            connect(oldURL);
        } catch (JMSException ex) {
            _linkURL = laturl;
            return false;
        }
        return true;
    }


    /**
     * The reader is built outside the lock, so a disconnect meanwhile is caught by the state check
     * and the thread is never started.
     */
    void start() throws JMSException
    {
        _linkReader = new LinkReader();

        synchronized(_shutdownLock) {
            if (_state == 3) {
                // state may have changed to TERMINATED while we
                // were constructing a reader
                return;
            }

            // must set this early - if reader exits before start returns,
            // it will reset this flag, but we don't want to set it after
            // the reader is already done
            _readerStarted = true;  
            _linkReader.start();
        }         
    }

    /**
     * Stops the pingers, then marks the link terminated and closes the socket under _sendLock so
     * no sender writes concurrently, then waits for the reader to exit. It doesn't wait when
     * called from the reader itself or during a reconnect. Repeat calls skip the flush but still
     * close the socket.
     */
    void disconnect()
    {
        // stop the pinger and the reader thread
        LocalPinger pinger = _localPinger;
        _localPinger = null;
        if (pinger != null) {
            pinger.stop();
        }
        synchronized(_pingerLock) {
            _links.removeElement(this);
        }
        synchronized (_sendLock) {
            // Only the first call flushes and closes output; an IOException there is ignored.
            if (_state != 3) {
                // terminate the connection
                try {
                    if (_output != null) {
                        _output.flush();
                        _output.close();
                    }
                } catch (IOException ignored) {
                }
                _state = 3;
            }
            closeSocket();
        }
        synchronized (_shutdownLock) {
            while (_readerStarted && !_reconnecting && _linkReader != Thread.currentThread()) {
                // Interrupts are ignored; only the reader's notification after clearing
                // _readerStarted ends the wait.
                try { _shutdownLock.wait(); } 
                catch (InterruptedException ie) { }
            }
        }
    }

    void traceAfterSent()
    {
    }

    /**
     * Sends with mode 2, retrying after a reconnect, then reads on the calling thread rather than
     * through LinkReader, skipping header-only frames until a full one arrives.
     */
    TibjmsMessage syncSendRequest(Object data, long timeout) throws JMSException
    {
        try {
            _sendData(data, null, 2, null);
        } catch (IOException e) {
            JMSException jmsEx = new JMSException("Connect failed: "+e.getMessage());
            jmsEx.setLinkedException(e);
            throw jmsEx;
        }
        traceAfterSent();

        byte rdbuf[] = null;
        try {
            // The loop also ends if _input becomes null, which is caught just below.
            for (; _input != null;) {
                rdbuf = _readWireMsg();
                if (rdbuf != null) break;
            }
        } catch (IOException e) {
            JMSException jmsEx = new JMSException("Connect failed: "+e.getMessage());
            jmsEx.setLinkedException(e);
            throw jmsEx;
        }
        if (_input == null || rdbuf == null) {
            throw new JMSException("Connect failed: connection terminated or no response from the server.");
        }

        return new TibjmsMessage(rdbuf, 1);
    }

    /**
     * Any IOException left after the mode's reconnect handling is wrapped with the handler's
     * terminated text.
     */
    public void send(Object data, int mode, TibjmsxResponse resp)
        throws JMSException
    {
        try {
            _sendData(data, null, mode, resp);
        } catch (IOException e) {
            JMSException jmsEx = new JMSException(_linkHandler.getTerminatedText());
            jmsEx.setLinkedException(e);
            throw jmsEx;
        }
    }

    
    /**
     * Parsed proxy status line; _statusString stays null when the line has no reason phrase.
     */
    private static class _HttpStatus {
        String _HttpVersion = null;
        int _statusCode = 0;
        String _statusString = null;
    }

    //---------------------------------------------------------------------
    // name       : _doHttpConnect
    // description: Do HTTP tunnel to the ems server.
    //              It has the HTTP CONNECT request and receive a response.
    //---------------------------------------------------------------------
    
    private void _doHttpConnect() throws IOException, JMSException {

        // Send HTTP CONNECT message
        _output.writeBytes(
            "CONNECT " + _linkURL.host + ":" + _linkURL.port + " HTTP/1.1\r\n");
        // Host must repeat the CONNECT target for HTTP/1.1.
        _output.writeBytes(
             "Host: " + _linkURL.host + ":" + _linkURL.port + "\r\n");
        _output.writeBytes("User-Agent: TIBCOEMS/8.6.0\r\n");
        // Basic credentials are sent only when a username is configured.
        if (_proxyUsername != null) {
            _output.writeBytes("Proxy-Authorization: Basic " + 
                               _base64Encode(_proxyUsername +
                                            ":" + _proxyPassword) + "\r\n");
        }
        _output.writeBytes("\r\n");
        _output.flush();

        // read response
        Vector lines = _readLines(_input);
        // Only the first line is parsed as the status line; the rest are headers.
        _HttpStatus status = _processStatusLine((String)lines.firstElement());
        if (status._statusCode != 200) {
            // For 407, every header line is scanned; _processChallenge throws as soon as a Basic
            // challenge is found, so reaching the throw below means none was.
            if (status._statusCode == 407) {
                // proxy authentication required,
                // wade through response lines looking for any that can be used

                if (lines.size()<2) {
                    throw new JMSException(
                        "Invalid HTTP response, not enough lines in response");
                }

                for (int i=1; i<lines.size(); i++) {
                    _processChallenge((String) lines.elementAt(i), status);
                }

                throw new JMSException(
                    "Invalid HTTP response, \"Basic\" challenge not found in response");
            }
            // Any other non-200 status carries the code and reason phrase in the exception.
            throw new TibjmsHTTPException(
                "Proxy rejected connection attempt", status._statusCode, status._statusString);
        }
    }

    /**
     * Reads header lines up to the first empty line or end of stream, folding lines that begin
     * with a space or tab into the previous one. Example: 'Proxy-Authenticate: Basic' then '
     * realm=x' becomes 'Proxy-Authenticate: Basic realm=x'.
     */
    private static Vector _readLines(DataInputStream in)
            throws IOException, JMSException {
        // read lines into vector, until blank line, or EOF
        Vector lines = new Vector();
        BufferedReader rdr = new BufferedReader(new InputStreamReader(in));
        String tmp = null;
        while ((tmp = rdr.readLine()) != null) {
            if (tmp.length()<=0) break;  // empty line

            // check for continuation of the same line (begins with white space)
            if (tmp.charAt(0)==' ' || tmp.charAt(0)=='\t') {
                if (lines.isEmpty()) {
                    throw new JMSException(
                        "Invalid HTTP response, continuation line without previous line");
                }

                // replace last line with the catenated line
                lines.add(((String)lines.remove(lines.size()-1)) + " " + tmp.trim());
            }
            else {
                // add line to list
                lines.add(tmp);
            }
        }
        return lines;
    }
    
    /**
     * Example: 'HTTP/1.1 407 Proxy Authentication Required' gives version 'HTTP/1.1', code 407 and
     * string 'Proxy Authentication Required'.
     */
    private static _HttpStatus _processStatusLine(String line) throws JMSException {
        _HttpStatus status = new _HttpStatus();

        // expect 'HTTP/x.y stat_code stat_string'

        line = line.trim();
        if (!line.startsWith("HTTP/")) {
            throw new JMSException(
                "Invalid HTTP response, line does not start with \"HTTP/\": " + line);
        }

        int start = line.indexOf(' ');

        if (start<=0) {
            throw new JMSException(
               "Invalid HTTP response, unable to parse HTTP version: " + line);
        }

        status._HttpVersion = line.substring(0,start).toUpperCase();

        // Skips extra blanks between version and code.
        while (line.charAt(start) == ' ' || line.charAt(start) == '\t') {
            start++;
        }

        int start2 = line.indexOf(' ', start);
        // Without a reason phrase, the code runs to the end of the line.
        if (start2<0) {
            start2 = line.length();
        }

        try {
            status._statusCode = Integer.parseInt(line.substring(start,start2));
        }
        catch (NumberFormatException e) {
            throw new JMSException(
                "Invalid HTTP response, unable to parse status code: " + line);
        }

        if (start2<line.length()) {
            status._statusString = line.substring(start2).trim();
        }

        return status;
    }

    /**
     * Only Proxy-Authenticate lines, matched case-insensitively, are examined; any other line
     * returns with no effect.
     */
    private static void _processChallenge(String challenge, _HttpStatus status)
        throws JMSException {

        // looking for "Proxy-Authenticate: chal_info [,...]"

        int colon = challenge.indexOf(':');
        if (colon<=0) return;

        if (!challenge.substring(0,colon).trim().equalsIgnoreCase("Proxy-Authenticate")) {
            return;
        }

        _processAuthenticate(challenge.substring(colon+1).trim(), status);
    }

    /**
     * Walks comma-separated challenges; the first whose scheme is basic, in any case, throws an
     * authentication exception carrying the text after '=' with surrounding quotes removed.
     * Example: 'Digest realm=a, Basic realm="b"' yields b. If none match, a plain JMSException
     * follows.
     */
    private static void _processAuthenticate(String authenticate, _HttpStatus status)
        throws JMSException {

        String chal = null;
        String chal_info = null;

        while (true) {

            // get challenge and chal_info, from either inside authenticate string
            // (separated by a comma), or the whole string itself.

            int comma = authenticate.indexOf(',');
            if (comma>0) {
                chal = authenticate.substring(0,comma).trim();
            }
            else {
                chal = authenticate.trim();
                // Setting comma to the last index makes the substring below empty, which ends the
                // loop.
                comma = authenticate.length()-1;
            }

            int space = chal.indexOf(' ');
            if (space>0) {
                if (chal.substring(0,space).equalsIgnoreCase("basic")) {
                    chal_info = chal.substring(space+1).trim();
                    chal_info = chal_info.substring(chal_info.indexOf('=')+1)
                                         .trim();
                    if (chal_info.startsWith("\"") && chal_info.endsWith("\"")) {
                        chal_info = chal_info.substring(1, chal_info.length()-1);
                    }

                    throw new TibjmsHTTPAuthenticationException(
                        "Proxy rejected connection attempt",
                        status._statusCode, status._statusString, chal_info);
                }
            }

            authenticate = authenticate.substring(comma+1).trim();

            if (authenticate.length()<=0) {
                break;
            }
        }

        throw new JMSException("Proxy does not allow \"basic\" authentication");
    }

    /**
     * Each char is cast to one byte, and the output has 4 chars per started group of 3. Example:
     * 'ab' has pad 2 and size 4, has no full block, and its last block a, b, 0 encodes to YWI=.
     */
    private String _base64Encode(String str) {

        int pad = str.length()%3;
        int size = (str.length()+(pad==0 ? 0 : (3-pad)))/3*4;
        int i;

        int block_count = str.length()/3;
        boolean is_last_block = ((str.length()%3) != 0);

        byte[] block = new byte[3];
        char[] encoded = new char[size];
        for (i = 0; i<block_count; i++) {
            block[0] = (byte) str.charAt(i*3);
            block[1] = (byte) str.charAt(i*3+1);
            block[2] = (byte) str.charAt(i*3+2);
            _encode(encoded, i*4, block);
        }

        if (is_last_block) {
            for (int j=0; j<pad; j++) {
                block[j] = (byte) str.charAt(i*3+j);
            }
            for (int j=pad; j<3; j++) {
                block[j] = 0;
            }
            _encode(encoded, i*4, block);
        }

        return new String(encoded);
    }

    /**
     * Splits three bytes into four 6-bit indexes into _codesymbols; a zero second or third byte is
     * written as '=', so the zero-filled tail of the last block becomes padding.
     */
    private static void _encode(char[] out, int pos, byte[] block) {

        out[pos]    = _codesymbols.charAt((block[0] >> 2) & 0x3f);
        out[pos+1]  = _codesymbols.charAt(
                        ((block[0] << 4) & 0x30) | ((block[1] >> 4) & 0x0f) );
        if (block[1]!=0) {
            out[pos+2]  = _codesymbols.charAt(
                            ((block[1] << 2) & 0x3c) | ((block[2] >> 6) & 0x03) );
        }
        else out[pos+2]  = '=';
        if (block[2]!=0) {
            out[pos+3]  = _codesymbols.charAt(block[2] & 0x3f);
        }
        else out[pos+3] = '=';
    }
    
    /**
     * Wakes senders blocked in _doReconnect so they recheck the state and return false once the
     * link is terminated.
     */
    void notifySendersOnDisconnect()
    {
        // Awake senders waiting for reconnect
        synchronized (_sendLock) {
            _sendLock.notifyAll();
        }
    }

}
