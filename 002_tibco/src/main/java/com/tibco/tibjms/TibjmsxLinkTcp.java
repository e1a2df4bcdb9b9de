/*
 * Carries a connection's traffic over a TCP socket, optionally tunnelled through an HTTP proxy
 * with CONNECT and Basic credentials. connect opens the socket and exchanges a 12-byte handshake,
 * then start launches a LinkReader thread that reads size-and-magic framed messages and passes
 * each to the owning connection, while senders write frames under _sendLock. Keep-alives come
 * either from one static Pinger shared by all registered links or from a per-link LocalPinger.
 * After a read or write failure the reader thread performs the reconnect while a failed sender
 * waits on _sendLock, and _shutdownLock with _readerStarted lets disconnect block until the reader
 * thread has finished.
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
 * _state is 1 while connected and 3 once disconnected; _sendData also handles 2 by dropping a
 * failed write silently.
 */
class TibjmsxLinkTcp extends TibjmsxLink implements TibjmsxConst
{
    /**
     * Replaced by _createSocket on each connect or reconnect; the two streams below wrap the
     * current socket.
     */
    Socket          _socket=null; 
    /**
     * Buffered with 32768 bytes; both the framed reads in _readWireMsg and the HTTP proxy reply
     * come from this stream, and a null value stops the reader loop and syncSendRequest.
     */
    DataInputStream _input=null;
    /**
     * Unbuffered; each writer flushes after every frame it writes.
     */
    DataOutputStream _output=null;
    /**
     * The reader loop exits when it finds this null after a read.
     */
    LinkReader      _linkReader=null;

    // flag to send the proper keep-alive
    boolean         _needPing=false;
    
    /**
     * One keep-alive thread for every link in the process, created lazily by _createPinger and
     * never replaced once set.
     */
    static Pinger   _pinger=null;
    /**
     * Guards creation of _pinger, the first read of _pingInterval and registration in _links.
     */
    static Object   _pingerLock=new Object();
    /**
     * Links the shared Pinger keeps alive.
     */
    static Vector   _links=new Vector();
    /**
     * -1 means not read yet; _createPinger converts Tibjmsx.pingInterval seconds to milliseconds
     * once, and a result of 0 or below leaves the shared pinger uncreated.
     */
    static long     _pingInterval=-1;

    /**
     * When set, the shared Pinger drops this link and this thread pings it instead.
     */
    LocalPinger     _localPinger=null;
    /**
     * Replaced by setPing and only used once a LocalPinger exists.
     */
    long            _localPingInterval=60000;
    
    // flag to print buffer if we get wrong bytes from the server
    boolean         _debugMagic = Tibjmsx._debugMagic;
    /**
     * Recent frames, kept only when _debugMagic is set and dumped when a frame with a bad magic
     * arrives.
     */
    Vector          _bufcache=null;
    /**
     * With 3, adding a fourth frame evicts the oldest.
     */
    static final int _MAX_DEBUG_CACHE = 3;
    
    // use this object to synchronize reconnect of multiple threads
    private static Object _shutdownLock = new Object();
    /**
     * True from LinkReader start until its work ends; disconnect waits on _shutdownLock while it
     * is true, and a failed send refuses to wait for a reconnect while it is false.
     */
    private boolean _readerStarted = false;
    /**
     * True while the reader thread is inside _connection._reconnect; disconnect then skips waiting
     * and a newly failing sender gives up instead of waiting.
     */
    private boolean _reconnecting = false;

    /**
     * Shared by all links: the first linkage error from TibjmsxSocket4 sets -1 and every later
     * socket goes straight to TibjmsxSocket3; success leaves 0, so TibjmsxSocket4 is tried again
     * each time.
     */
    static int _jdk14 = 0;  // 0 - untested, -1 - using the pre-1.4 socket interface


    void
    setPing(int secs) 
    {
        // 0 keeps the link on the shared Pinger; otherwise, for example, 30 becomes 30000 ms and a
        // dedicated ping thread starts at once.
        if(secs==0) return;
        _localPingInterval = secs*1000;
        _localPinger = new LocalPinger();
    }

    /**
     * Pings every interval whether or not other traffic flowed, unlike the shared Pinger; the
     * thread ends when _closed is set, when it is interrupted, or after the first failed write.
     */
    class 
    LocalPinger implements Runnable
    {
        Thread _t=null;
        boolean _closed=false;

        LocalPinger() 
        {
            _t = new Thread(this);
            try{
                // Daemon so an idle ping thread does not keep the JVM alive; a failure to set it
                // is ignored and the thread starts anyway.
                _t.setDaemon(true);
            }catch(Throwable t){}
            // The connection id only labels the thread; 0 when no connection is attached.
            long l = (_connection != null) ? _connection._connid : 0;
            _t.setName("TIBCO EMS Pinger for connection "+l);
            _t.start();
        }
        
        boolean 
        sendPing()
        {
            // Builds the same 8-byte header-only frame the shared Pinger sends; only the first 8
            // bytes of the 16-byte buffer go out.
            TibjmsxStream msg = new TibjmsxStream(16);
            msg.writeRvHeader(0, 8);
            try{
                _output.write(msg.buffer, 0, 8);
                _output.flush();
                return true;
            }catch(Exception e){
            }
            // Any write failure is reported as false so run stops pinging a dead socket.
            return false;
        }

        public void 
        run()
        {
            try{
                while(true){
                    Thread.sleep(_localPingInterval);
                    // Checked after the sleep so a disconnect during the sleep sends nothing
                    // further.
                    if(_closed) break;
                    if(!sendPing()) break;
                }
            }catch(InterruptedException e){
                return;
            }
        }
    }

    
    /**
     * Works in two passes per link: a pass that finds _needPing clear sets it, and if no read or
     * write has cleared it by the next pass a ping is sent. With a 30 s interval an idle link is
     * pinged between 30 and 60 s after its last traffic.
     */
    class 
    Pinger implements Runnable
    {
        Thread _t=null;

        Pinger() 
        {
            _t = new Thread(this);
            try{
                _t.setDaemon(true);
            }catch(Throwable t){}
            _t.setName("TIBCO EMS Connections Pinger");
            _t.start();
        }
        
        public void 
        run()
        {
            try{
                while(true){
                    Thread.sleep(_pingInterval);
                    // The clone keeps concurrent addElement and removeElement calls from shifting
                    // this index loop.
                    Vector v = (Vector)_links.clone();
                    for(int i=0; i<v.size(); i++){
                        TibjmsxLinkTcp link = (TibjmsxLinkTcp)v.elementAt(i);
                        DataOutputStream out = link._output;
                        // state 3: disconnected
                        if(out==null || link._state == 3){
                            // Disconnected links and those without an output stream are dropped
                            // for good.
                            _links.removeElement(link);
                            continue;
                        }
                        // A link with its own LocalPinger is dropped so it is not pinged twice.
                        if(link._localPinger!=null){
                            _links.removeElement(link);
                            continue;
                        }
                        // Any read or write since the previous pass has cleared the flag, which
                        // skips the ping; otherwise the link is only marked for the next pass.
                        if(link._needPing){
                            TibjmsxStream msg = new TibjmsxStream(16);
                            msg.writeRvHeader(0, 8);
                            try{
                                out.write(msg.buffer, 0, 8);
                                out.flush();
                            }catch(Exception e){
                                // A failed ping only unregisters the link; the broken socket is
                                // left for the reader to detect.
                                _links.removeElement(link);
                            }
                        }
                        else link._needPing = true;
                    }
                }
            }catch(InterruptedException e){
                return;
            }
        }
    }

    /**
     * Runs after every successful handshake, reconnects included. The interval is fixed by the
     * first call in the process; if it is 0 or below no pinger exists and links are never
     * registered.
     */
    private void
    _createPinger()
       // this must be called after successful handshake
    {
        synchronized(_pingerLock){
            if(_pinger==null){
                if(_pingInterval == -1)
                    _pingInterval = 1000*Tibjmsx.pingInterval;
                if(_pingInterval > 0)
                    _pinger = new Pinger();
            }
            if(_pinger!=null) 
                _links.addElement(this);
        }
    }

    
    /**
     * The constructor starts the thread under _shutdownLock and only while the link is not
     * disconnected, so _readerStarted and the running thread change together as disconnect sees
     * them.
     */
    static class 
    LinkReader extends Thread
    {
        private final TibjmsxLinkTcp outer;
        
        LinkReader(TibjmsxLinkTcp link)
        {
            outer = link;
            long l = (outer._connection != null) ? outer._connection._connid : 0;
            setName("TIBCO EMS TCPLink Reader (" + l + ")");
            try{
                setDaemon(true);
            }catch(Exception e){}
            synchronized (_shutdownLock) {
                // Already disconnected: the thread never starts and _readerStarted stays false, so
                // disconnect will not wait for it.
                if(outer._state==3) return;
                outer._readerStarted = true;
                start();
            }
        }

        public void
        run()
        {
            // work can return without clearing _readerStarted, so it is cleared here and waiters
            // in disconnect are woken.
            work();
            synchronized(_shutdownLock) {
                outer._readerStarted = false;
                _shutdownLock.notifyAll();
            }
        }
        
        /**
         * Reads frames until interrupted or shut down. An IOException on a connected link triggers
         * a reconnect and reading resumes on the new socket; a failed reconnect marks the link
         * disconnected and reports it. A NullPointerException is printed and reading continues
         * unless the link was shut down.
         */
        void 
        work()
        {
            byte[] message=null;
            int numErrs = 0;
            
            while(!Thread.currentThread().isInterrupted()){
                try{
                    message = outer._readWireMsg();
                    // The blocking read may return after another thread's disconnect, so the link
                    // is rechecked before the message is used.
                    if(outer._state==3 || outer._socket==null || outer._linkReader==null)
                        // some other thread must have killed us with disconnect
                        break;
                    if(Thread.currentThread().isInterrupted()) break;
                    if(outer._input == null)
                        // disconnected silently
                        break;
                    // Frames of 8 bytes or less carry no body, come back as null and are skipped.
                    if(message==null)
                        continue;
                    outer._in_count++;
                    // Runs on this thread, so a slow handler delays reading every later frame.
                    outer._connection._processMessage(message);
                    if(outer._state==3 || outer._socket==null || outer._linkReader==null)
                        // the _processMessage() call may have shut us down
                        break;
                    message = null;
                    continue;
                    }catch(IOException e){
                        // state 1: connected
                        if(outer._state!=1) break;
                        // An IOException after the link left the connected state means it is being
                        // closed, so the loop ends without reporting. Otherwise _sendLock is taken
                        // so a sender blocked in _doReconnect(true) cannot resume until this
                        // reconnect has finished.
                        synchronized(outer._sendLock) {
                            if(outer._state==1){
                                numErrs=0;
                                // On success the loop continues and _readWireMsg reads from the
                                // newly created _input.
                                if(outer._doReconnect(false))
                                    continue;
                            }
                        }
                        // Reached when no reconnect is possible or it failed; the flag is cleared
                        // before _onDisconnected so any disconnect call made from there does not
                        // wait for this very thread.
                        outer._state=3;
                        synchronized(_shutdownLock) {
                            outer._readerStarted = false;
                            _shutdownLock.notifyAll();
                        }
                        outer._connection._onDisconnected(e);
                        break;
                    }catch(JMSException e){
                        if(outer._socket==null || outer._linkReader==null) break;
                        // numErrs starts at 0 and is pre-incremented, so 1 > 0 holds and the first
                        // JMSException ends the link.
                        if(++numErrs > 0){
                            Tibjmsx.print("TCPLink: aborting connection due to errors.");
                            Tibjmsx.print("TCPLink: last exception follows:");
                            e.printStackTrace();
                            // _readerStarted is cleared first because disconnect, called here on
                            // the reader thread, would otherwise wait for this same thread to
                            // finish.
                            if(outer._state==1) {
                                synchronized(_shutdownLock) {
                                    outer._readerStarted = false;
                                    _shutdownLock.notifyAll();
                                }
                                outer.disconnect();
                                outer._connection._onDisconnected(e);
                            }
                            return;
                        }
                    }catch(NullPointerException e){
                        // Otherwise the trace is printed and the loop reads again.
                        if(outer._socket==null || outer._linkReader==null) break;
                        e.printStackTrace();
                    }
            }
        }
    }

    //--------------------------------------------------------------------

    TibjmsxLinkTcp(TibjmsConnection connection) throws JMSException{
        // The socket is opened later by connect; until then _output is null and a send fails with
        // a terminated-connection error.
        super(connection);
    }

    //--------------------------------------------------------------------

    protected void
    _closeSocket()
    {
        // Read once so every step acts on the same socket even if _createSocket replaces the field
        // meanwhile.
        Socket socket=_socket;
        // Input is shut down first, so reads on it report end of stream and a reader blocked in
        // readInt ends with EOFException; each step is guarded separately so one failure does not
        // skip the rest.
        if(socket!=null){
            
            // shutdownInput/shutdownOutput may be missing on pre-1.4 runtimes
            try {socket.shutdownInput();} catch (Exception e) {}
            catch (NoSuchMethodError e) {}
            try {socket.shutdownOutput();} catch (Exception e) {}
            catch (NoSuchMethodError e) {}
            try {socket.close();} catch (Exception e) {}
        }
    }

    /**
     * Converts obj into bytes, then writes them under _sendLock. A TibjmsxStream contributes its
     * buffer up to curpos, a byte[] is sent whole, and a TibjmsMessage is serialized into ss, or
     * into a new stream when ss is null. flags and tmresp only matter when the write fails.
     */
    void
    _sendData(Object obj, TibjmsxStream ss, int flags, TibjmsxResponse tmresp) 
        throws IOException, JMSException
    {
        byte[] data=null;
        int offset=0, length=0;

        // state 3: disconnected
        if(_state == 3)
            throw new JMSException("Connection has been terminated");

        // Trace bit 2 prints outgoing messages; _readWireMsg uses bit 1 for incoming ones.
        if(_debug || (_trace&2)!=0){
            TibjmsMessage msg = null;
            try{
                if(obj instanceof TibjmsxStream){
                    TibjmsxStream ls = (TibjmsxStream)obj;
                    msg = TibjmsMessage.createFromBytes(ls.buffer);
                }else if(obj instanceof byte[]){
                    msg = TibjmsMessage.createFromBytes((byte[])obj);
                }else if(obj instanceof TibjmsMessage){
                    msg = (TibjmsMessage)obj;
                }else{
                    Tibjmsx.print("Unrecognized object, can not print it...");
                }
                if(msg!=null){
                    Tibjmsx.print("----------------- outgoing message --------------------");
                    if(_debugPrintBrief)
                        Tibjmsx.print(msg.toString(true));
                    else
                        Tibjmsx.print(msg.toString());
                }
            }catch(JMSException e){
                e.printStackTrace();
                Tibjmsx.print("         message: ERROR: unable to print");
            }
        }

        if(obj instanceof TibjmsxStream){
            TibjmsxStream ls = (TibjmsxStream)obj;
            data = ls.buffer;
            length = ls.curpos;
        }else if(obj instanceof byte[]){
            data = (byte[])obj;
            length = data.length;
        }else if(obj instanceof TibjmsMessage){
            if(ss==null) ss = new TibjmsxStream();
            TibjmsMessage msg = (TibjmsMessage)obj;
            ss.startWriting();
            try{
                msg.write(ss, false);
            }catch(JMSException e){
                Tibjmsx.print("TCPLink: error building message buffer");
                throw e;
            }
            data = ss.buffer;
            length = ss.curpos;
        }else{
            // A null obj fails every instanceof test and reaches obj.getClass(), which throws
            // NullPointerException.
            throw new InternalError("Bad object in send: class="+obj.getClass().getName());
        }

        synchronized(_sendLock){
            // Loops so a request can be written again on the new socket after a reconnect.
            while(true){
                try{
                    if(_output == null || _state == 3)
                        throw new JMSException("Connection has been terminated");
                    // Any write postpones the shared Pinger's keep-alive by a full pass.
                    _needPing = false;
                    _output.write(data, offset, length);
                    _output.flush();
                    _out_bytes += length;
                    _out_count++;
                    return;
                }catch(IOException e){
                        // State 2 and flag 1 both drop the failed write silently without
                        // reconnecting.
                        if(_state == 2)
                            return;
                        if(flags == 1) 
                            return;
                        // Waits for the reader thread's reconnect; if none is possible the
                        // original IOException propagates, and on success tmresp is handed to
                        // recoverResponse because the request went out on the lost socket.
                        if(!_doReconnect(true)) throw e;

                        // reconnected fine, have to fail the request
                        if(tmresp!=null)
                            recoverResponse(tmresp);
                        
                        // After a successful reconnect, flag 3 fails the send, flag 4 returns
                        // without resending, and any other flag, such as 2 from syncSendRequest,
                        // loops and writes the same bytes on the new socket.
                        if(flags==3)
                            throw new JMSException("Send failed due to fault-tolerant switch");
                        else if(flags==4)
                            // stay conected!
                            return;
                }
            }
        }
    }
    
    //--------------------------------------------------------------------

    boolean
    _doReconnect(boolean failed_send)
    {
        // called when we get I/O error during network IO
        
        // we could try reconnect only if we have more than one server URL
        
        if(_state == 3)
            return false;
        
        // Reconnect is only tried when the connection has more than one URL; with none or one it
        // reports failure at once.
        if(_connection._urls == null)
            return false;
        
        if(_connection._urls.size() <= 1)
            return false;

        // Sender path, entered holding _sendLock from _sendData; closing the socket makes the
        // reader's blocked read fail so the reader starts the reconnect.
        if(failed_send) {
            try {
                // we got here because we had an IOException during deliver
                // first, close the socket
                _closeSocket();
                // the reader thread does the reconnect, wait for it
                if(_reconnecting || !_readerStarted){
                    // connection is broken already
                    _state=3;
                    return false;
                }
                // wait releases _sendLock so the reader can take it in its IOException handler;
                // after waking, the final _state decides, 1 meaning the reconnect succeeded.
                _sendLock.wait();
            } catch (InterruptedException e) {
                // An interrupted sender reports failure without changing _state.
                return false;
            } 
            // now, either reconnect had failed, or it was succeful
            return (_state == 1);
        
        } else {
            // the caller of this function owns sendlock already
            _sendLock.notifyAll();
            // The notifyAll just before wakes senders waiting above, but they only proceed after
            // the reader leaves its _sendLock block, so they see the outcome of this reconnect.
            _reconnecting = true;
            if(_connection._reconnect() == true)  {
                _reconnecting = false;
                return true;
            } else {
                _reconnecting = false;
                // Failure marks the link disconnected while _sendLock is still held.
                _state = 3;
                return false;
            }
        }
    }


    /**
     * Reads one frame: a 4-byte total size that counts the 8-byte header, a 4-byte magic, then
     * size-8 body bytes. Returns the whole frame with its header, or null when the input is gone,
     * the link became disconnected during a read, or the frame has no body. A bad magic
     * disconnects the link, notifies the connection and throws IOException.
     */
    byte[]    
    _readWireMsg() throws IOException
    {
        byte[] buf=null;
        DataInputStream in=_input;
        
        if(in == null)
            return null;
        int size=in.readInt();
        // Each successful read clears _needPing so the shared Pinger skips this link while data
        // flows.
        _needPing = false;
        // Rechecked after each blocking read since disconnect may run meanwhile.
        if(_state == 3) return null;
        int magic=in.readInt();
        _needPing = false;
        if(_state == 3) return null;
        
        // Any other value means the stream has lost its framing, so nothing after it is read and
        // the link is dropped.
        if(magic != 0x9955EEAA){
            int avail=0;
            Tibjmsx.print("TCPLink Error: invalid magic in the message");
            if(_debugMagic){
                try{
                    // available counts only bytes readable without blocking, so the dump holds the
                    // 8 header bytes plus whatever had arrived; avail 20 gives a 28-byte buffer.
                    avail=in.available(); 
                    buf = new byte[8+avail];
                    intToBytes(size, buf, 0);
                    intToBytes(magic, buf, 4);
                    if(avail > 0) in.readFully(buf, 8, avail);
                }catch(java.io.EOFException e){
                    Tibjmsx.print(new StringBuffer()
                                  .append("[TIBCO]: EOFException - Error while reading available bytes avail=")
                                  .append(avail).toString());
                    e.printStackTrace();
                }catch(java.io.IOException e){
                    Tibjmsx.print(new StringBuffer()
                                  .append("[TIBCO]: IOException - Error while reading available bytes avail=")
                                  .append(avail).toString());
                    e.printStackTrace();
                }
                Tibjmsx.print("[TIBCO EMS]: dumping recently received and currently read bytes:");
                if(_bufcache != null){
                    for(int i=0; i<_bufcache.size(); i++){
                        byte[] bb = (byte[])_bufcache.elementAt(i);
                        Tibjmsx.print(new StringBuffer()
                                      .append("\n[TIBCO EMS]: dump of message ")
                                      .append(i+1)
                                      .append(", ")
                                      .append(bb.length)
                                      .append(" bytes").toString());
                        TibjmsxStream.printHexData(bb);
                        try{
                            TibjmsMessage msg = TibjmsMessage.createFromBytes(bb);
                            Tibjmsx.print(new StringBuffer().append("         message:\n").append(msg).toString());
                        }catch(JMSException e){
                            Tibjmsx.print("         message: ERROR: unable to print");
                        }
                    }
                }
                Tibjmsx.print(new StringBuffer()
                              .append("\n[TIBCO EMS]: dump of unrecognized bytes just received, total read ")
                              .append(buf==null?0:buf.length)
                              .append(" bytes").toString());
                TibjmsxStream.printHexData(buf);
                Tibjmsx.print("");
            }

            // Cleared before disconnect so that, on the reader thread, disconnect does not wait
            // for the thread calling it.
            synchronized(_shutdownLock) {
                _readerStarted = false;
                _shutdownLock.notifyAll();
            }
            // disconnect sets _state to 3, so the reader's IOException handler receiving the
            // exception below exits without reporting the loss a second time.
            disconnect();
            
            _connection._onDisconnected(new JMSException("Detected corrupted data in the socket. Connection is terminated."));
            

            throw new java.io.IOException();
        }
        // A size of 8 or less yields null with nothing more read.
        if(size <= 8) 
            return null;
        // The frame is rebuilt with its header: size 100 allocates 100 bytes and reads the
        // remaining 92.
        buf = new byte[size];
        intToBytes(size, buf, 0);
        intToBytes(magic, buf, 4);
        in.readFully(buf, 8, size-8);
        _needPing = false;

        // Counts the whole frame, header included; reset by _createSocket.
        _in_bytes += size;
        
        if(_debug || (_trace&1)!=0){
            TibjmsMessage msg = null;
            try{
                msg = TibjmsMessage.createFromBytes(buf);
                Tibjmsx.print("----------------- incoming message --------------------");
                if(_debugPrintBrief) 
                    Tibjmsx.print(msg.toString(true));
                else                 
                    Tibjmsx.print(msg.toString());
            }catch(JMSException e){
                e.printStackTrace();
                Tibjmsx.print("         message: ERROR: unable to print");
            }
        }
        
        if(_debugMagic){
            if(_bufcache == null) _bufcache = new Vector();
            _bufcache.addElement(buf);
            // Keeps at most _MAX_DEBUG_CACHE frames, dropping the oldest.
            if(_bufcache.size() > _MAX_DEBUG_CACHE){
                _bufcache.removeElementAt(0);
            }
        }

        return buf;
    }

    void
    intToBytes(int val, byte[] buf, int offset)
    {
        // Big-endian, the order DataInputStream.readInt uses: 0x01020304 gives bytes 01 02 03 04.
        for(int i=0; i<4; i++)
            buf[offset+i] = (byte)((val>>>(8*(3-i))) &0xFF);
    }

    //--------------------------------------------------------------------

    void
    _createSocket() throws JMSException
    {
        IOException ioe=null;
        String host=null;
        int port = 0;
        String msg=null;

        // With a proxy configured, the TCP connection goes to the proxy and the server address is
        // only sent later in the CONNECT request; msg names whichever host is dialled so errors
        // point at it.
        if(_connection._proxyHost != null) {
            host = _connection._proxyHost;
            port = _connection._proxyPort;
            msg = new StringBuffer().append("Failed to connect to the proxy server at ")
                .append(_connection._proxyHost).append(":").append(_connection._proxyPort).toString();
        } 
        else {
            host = _linkURL.host;
            port = _linkURL.port;
            msg = new StringBuffer().append("Failed to connect to the server at ").append(_linkURL.url).toString();
        }

        // Every new socket starts in state 0 with fresh counters; connect sets state 1 only after
        // the handshake.
        _state = 0;
        _out_bytes = 0;
        _in_bytes = 0;
        _out_count = 0;
        _in_count = 0;
        
       try {
            synchronized (_shutdownLock) {
                _socket = null;
                // 0 (untested) also takes this path; a linkage error from TibjmsxSocket4 sets -1
                // so the fallback below runs within the same call.
                if (_jdk14 >= 0) {
                    try {
                        _socket =  (new TibjmsxSocket4()).createSocket(host, port, Tibjmsx.socketConnectTimeout);
                    } 
                    catch (NoClassDefFoundError e) { _jdk14 = -1; }
                    catch (NoSuchMethodError e) {_jdk14 = -1;}
                    catch (IllegalAccessError e) {_jdk14 = -1;}
                }
                if (_jdk14 < 0 ) {
                    // the 1.4 socket interface is not usable here,
                    // fall back to the 1.3 interface
                    _socket = null;
                    _socket =  (new TibjmsxSocket3()).createSocket(host, port, Tibjmsx.socketConnectTimeout);
                }
            }
            
        } catch(java.io.IOException e2) {
            JMSException jmsException = new JMSException(msg);
            jmsException.setLinkedException(e2);
            throw (JMSException)jmsException;
        }
        
        try {
            // Small frames such as pings and handshake replies leave without Nagle delay, and with
            // linger off close does not block on unsent data.
            _socket.setTcpNoDelay(true);
            _socket.setSoLinger(false, 0);
            
            // Only input is buffered; output stays unbuffered and each writer flushes.
            _input = new DataInputStream(new BufferedInputStream(_socket.getInputStream(), 32768));
            _output = new DataOutputStream(_socket.getOutputStream());
            
            if (_connection._proxyHost != null) {
                // The CONNECT exchange uses the same streams, so after a 200 reply the handshake
                // runs through the tunnel.
                _doHttpConnect();
            }
            
        }
        catch(IOException e) {
            ioe = e;
            // The socket is closed before the IOException is wrapped as the linked exception of a
            // JMSException.
            _closeSocket();
        }
        
        if(ioe != null) {
            JMSException jmsException = new JMSException(msg);
            jmsException.setLinkedException(ioe);
            throw (JMSException)jmsException;
        }

    }

    //------------------------------------------------------------------------
    void 
    _doHandshake(boolean reconnect) throws JMSException{
        // An IOException is kept and, after the socket is closed, rethrown as a JMSException
        // naming the server URL.
        IOException ioe=null;
        

        try{
            byte hdr[] = new byte[12];
            TibjmsxStream msg = new TibjmsxStream(hdr);
            
            // Unless Tibjmsx.tcp2 is set or the URL protocol is 12, the client speaks first with a
            // 12-byte greeting of the magic and two zero words; otherwise it only listens.
            if(!Tibjmsx.tcp2 && _linkURL.protocol != 12){
                msg.startWriting();
                msg.writeInt(0x7799AADD);    // send greeting
                msg.writeInt(0);
                msg.writeInt(0);
                _output.write(msg.buffer, 0, msg.buflen);
                _output.flush();
                msg.startReading();
            }
            
            // The server's 12-byte header gives an ignored first word, the protocol version and a
            // limit.
            _input.readFully(hdr);
            msg.readInt();
            int version = msg.readInt();
            int limit = msg.readInt();
            
            _connection._protocolVersion = version;

            // The reply advertises two thirds of the server's limit in integer arithmetic: 90000
            // becomes 60000, 100 becomes 66.
            limit = 2*limit/3;
            
            msg.startWriting();
            // Reply words: 1 on a reconnect and 0 otherwise, the client's version number, then the
            // scaled limit.
            msg.writeInt(reconnect ? 1 : 0);
            msg.writeInt(Tibjmsx.getIntVersion());
            msg.writeInt(limit);

            _output.write(msg.buffer, 0, msg.buflen);
            _output.flush();

            // Registers with the shared Pinger only once the handshake has succeeded.
            _createPinger();
            
            return;
            
        }catch(java.io.IOException e2){
            ioe = e2;
            _closeSocket();
        }
        
        if(ioe != null){
            JMSException jmsException = new JMSException(new StringBuffer().append("Failed to connect to the server at ").append(_linkURL.url).toString());
            jmsException.setLinkedException(ioe);
            throw (JMSException)jmsException;
        }
    }
    
    /**
     * Socket, then handshake, then state 1; if either step throws, _state stays 0 from
     * _createSocket and the exception propagates.
     */
    void 
    connect(TibjmsxURL url) throws JMSException
    {
        _linkURL = url;
        _createSocket();
        _doHandshake(false);
        _state = 1;
    }

    /**
     * Refuses a URL whose protocol differs from the current one. On failure the previous URL is
     * restored, _state is left at 0 and false is returned.
     */
    boolean 
    reconnect(TibjmsxURL url)
       // returns success/failure
    {
        if(_linkURL!= null && _linkURL.protocol!=url.protocol) return false;
        TibjmsxURL tempURL = _linkURL;
        try{
            connect(url);
            return true;
        }catch(JMSException e){
            _linkURL = tempURL;
            return false;
        }
    }

    /**
     * Must follow a successful connect; the LinkReader constructor starts the thread itself, or
     * skips it if the link is already disconnected.
     */
    void 
    start() throws JMSException
    {
         _linkReader = new LinkReader(this);
    }
    
    //--------------------------------------------------------------------

    void 
    disconnect()
    {
        // could be called from the reader thread as well as from the connection

        LocalPinger pinger=_localPinger;
        // Cleared before signalling so a second disconnect finds no pinger to stop; the interrupt
        // ends its sleep at once.
        _localPinger = null;
        if(pinger!=null){
            pinger._closed = true;
            pinger._t.interrupt();
        }

        // Unregistered under the same lock used to register the link.
        synchronized(_pingerLock){
            _links.removeElement(this);
        }
        
        synchronized(_sendLock){
            // Holding _sendLock keeps sends from writing meanwhile, and the state check means only
            // the first call flushes, closes and marks the link disconnected.
            if(_state != 3){
                try{
                    if(_output!=null){
                        _output.flush();
                        _output.close();
                    }
                }catch(java.io.IOException e){}
                _state = 3;
                _closeSocket();
            }
        }

        synchronized(_shutdownLock) {
            // Waits once for the reader thread to signal its exit, unless it is mid-reconnect;
            // reader-thread callers clear _readerStarted beforehand so they never wait on
            // themselves, and an interrupt ends the wait early.
            if (_readerStarted && !_reconnecting) {
                try {
                    _shutdownLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    //--------------------------------------------------------------------

    void
    traceAfterSent()
    { 
    }

    /**
     * Sends with flag 2, so a write failing after a successful reconnect is resent, then reads the
     * reply on the calling thread rather than through a LinkReader, skipping body-less frames
     * until a full frame arrives or _input becomes null.
     */
    TibjmsMessage 
    syncSendRequest(Object msg, long millisecs) throws JMSException
    {
        try{
            _sendData(msg, null, 2, null);
        }catch(IOException e1){
            JMSException e = new JMSException(new StringBuffer().append("Connect failed: ").append(e1.getMessage()).toString());
            e.setLinkedException(e1);
            throw e;
        }
        
        traceAfterSent();
        
        try{
            byte[] data=null;
            while(_input!=null){
                data = _readWireMsg();
                if(data!=null) break;
            }
            if(_input!=null && data!=null){
                return new TibjmsMessage(data, 1);
            }
            // Reached when the input stream is gone before any reply frame.
            throw new JMSException("Connect failed: connection terminated or no response from the server.");
        }catch(IOException e){
            JMSException x = new JMSException(new StringBuffer().append("Connect failed: ").append(e.getMessage()).toString());
            x.setLinkedException(e);
            throw x;
        }
    }
    
    
    /**
     * Passes flags and tmresp through to _sendData and turns any IOException left after reconnect
     * handling into a JMSException.
     */
    public void 
    send(Object msg, int flags, TibjmsxResponse tmresp) throws JMSException
    {
        try{
            _sendData(msg, null, flags, tmresp);
        }catch(IOException e){
            JMSException x = new JMSException("Connection to the server has been terminated");
            x.setLinkedException(e);
            throw x;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    
    private static class _HttpStatus {
        /**
         * _statusString stays null when the status line ends right after the code.
         */
        String _HttpVersion = null;
        int _statusCode = 0;
        String _statusString = null;
    }
    

    /**
     * Asks the proxy to open a tunnel to the server in _linkURL, then reads the reply headers. 200
     * returns with the tunnel open; 407 scans the header lines, and the first Proxy-Authenticate
     * line ends the scan by throwing. Any other code becomes TibjmsHTTPException.
     */
    private void
    _doHttpConnect() throws IOException, JMSException {
     
        // send "connect", get status from proxy
        _output.writeBytes("CONNECT " + _linkURL.host +":" + _linkURL.port+ " HTTP/1.1\r\n");
        // writeBytes keeps only the low byte of each char, so the request goes out as 8-bit text.
        _output.writeBytes("Host: " + _linkURL.host +":" + _linkURL.port+ "\r\n");
        _output.writeBytes("User-Agent: TIBCOEMS/4.30Beta\r\n");

        // Credentials go out only when a user name is set; user "u" and password "p" encode the
        // text "u:p".
        if (_connection._proxyUsername != null) {
            _output.writeBytes("Proxy-Authorization: Basic " + 
                       _base64Encode(_connection._proxyUsername + ":" + _connection._proxyPassword) +
                       "\r\n");
        }
        
        _output.writeBytes("\r\n");
        _output.flush();

        // An empty reply leaves the Vector empty, and firstElement then throws
        // NoSuchElementException.
        Vector response_lines = _readLines(_input);  // this will be the response
        // first line needs to be checked
        _HttpStatus status = _processStatusLine((String)response_lines.firstElement());

        if (status._statusCode == 200) {
            // connect was successful
            return;
        }
        else if (status._statusCode == 407) {
            
            if (response_lines.size() < 2) {  // no authentication info
                throw new JMSException("Invalid HTTP response, not enough lines in response");
            }
            else {
                // Because _processAuthenticate always throws, the exception after this loop is
                // reached only when no line is a Proxy-Authenticate header.
                for(int i = 1; i < response_lines.size(); i++) {
                    _processChallenge((String)response_lines.elementAt(i), status);
                }
                // all lines were processed but "Basic" authentication not found
                throw new JMSException("Invalid HTTP response, \"Basic\" challenge not found in response");
            }
        }
        else {  // here: proxy returns other status code, including unsupported auth type 
            throw new TibjmsHTTPException("Proxy rejected connection attempt",
                                          status._statusCode, status._statusString);
        }
    }
    
    /**
     * Reads header lines until an empty line or end of stream. A line starting with a space or tab
     * is folded into the previous one with a single space, so "A: x" followed by "  y" becomes "A:
     * x y".
     */
    private static Vector
    _readLines(DataInputStream input) throws IOException, JMSException {
        
        // read response header lines
        // we probably do not want to read the body, if there is some, but fail.

        Vector lines = new Vector();
        // InputStreamReader here decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        String s = null;
        
        while((s=br.readLine()) != null && s.length() > 0) {
            if (s.charAt(0) == ' ' || s.charAt(0) == '\t')  {
            
                // line continuation
                if (lines.isEmpty()) {
                    throw new JMSException("Invalid HTTP response, continuation line without previous line");
                }
                else {
                    String combined = (String)lines.remove(lines.size()-1);
                    combined += " " + s.trim();
                    lines.add(combined);
                }
            }
            else {
                lines.add(s);
            }
        }
        return lines;
    }
    

    /**
     * Splits a status line such as "HTTP/1.1 407 Proxy Authentication Required" into version
     * "HTTP/1.1", code 407 and text "Proxy Authentication Required"; "HTTP/1.1 200" leaves the
     * text null. A missing prefix, a missing space or a non-numeric code throws JMSException.
     */
    private static _HttpStatus
    _processStatusLine(String s) throws JMSException {
     
        _HttpStatus status = new _HttpStatus();
        String line = s.trim();

        if (! line.startsWith("HTTP/")) {
            throw new JMSException("Invalid HTTP response, line does not start with \"HTTP/\": " + line);
        }
        
        // set position on first space character
        int pos = line.indexOf(' ');
        if (pos <= 0) {
            throw new JMSException("Invalid HTTP response, unable to parse HTTP version: " + line);
        }
        else {
            status._HttpVersion = line.substring(0, pos).toUpperCase();
            
            // there may be whitespace, but there must be at least one
            while(line.charAt(pos) == ' ' || line.charAt(pos) == '\t') {
                pos++;
            }
            
            // now, status code
            int eos = line.indexOf(' ', pos);
            // A code with no text after it runs to the end of the line.
            if (eos < 0) {
                eos = line.length();
            }
            try {
                status._statusCode = Integer.parseInt(line.substring(pos, eos));
            } catch(NumberFormatException e) {
                    throw new JMSException("Invalid HTTP response, unable to parse status code: "+ line);
            }
            
            // now, status string
            if(eos < line.length()) {
                status._statusString=line.substring(eos).trim();
            }
        }
        return status;
    }
    
    /**
     * Every header other than Proxy-Authenticate, matched case-insensitively, is ignored.
     */
    private static void
    _processChallenge(String s, _HttpStatus status)  // status is used for exception processing only
        throws JMSException {
        
        // find the "Authenticate" response line
        int pos = s.indexOf(':');
        if (pos > 0 && s.substring(0,pos).trim().equalsIgnoreCase("Proxy-Authenticate")) {
            _processAuthenticate(s.substring(pos+1).trim(), status);
        }
    }
    
    /**
     * Walks the comma-separated challenges; a piece whose first word is Basic supplies the realm
     * after its first '=', with surrounding quotes stripped, and other pieces are skipped. For
     * "NTLM, Basic realm=\"proxy\"" the first pass skips NTLM and the second throws with realm
     * proxy; with no Basic piece the loop ends in a JMSException.
     */
    private static void
    _processAuthenticate(String s, _HttpStatus status) throws JMSException {

        String line = s;
        int pos = -1;
        String auth_type = null;
        String challenge = null;

        // scan the challenge line for all response types, handle only "Basic".
        while(true) {
            pos = line.indexOf(',');
            if (pos > 0) {
                challenge = line.substring(0, pos).trim();
            }
            else {
                challenge = line.trim();
                // For the last piece pos is set so the substring below leaves an empty line and
                // the loop ends.
                pos = line.length()-1;
            }
            // now, process the challenge
            int pos2 = challenge.indexOf(' ');
            if (pos2 > 0) {
                auth_type = challenge.substring(0, pos2);
                if (auth_type.equalsIgnoreCase("basic")) {
                    
                    // create challege
                    String realm = challenge.substring(pos2+1).trim();
                    pos2 = realm.indexOf('=');
                    realm = realm.substring(pos2+1).trim();
                    if (realm.startsWith("\"") && realm.endsWith("\"")) {
                        realm = realm.substring(1, realm.length()-1);
                    }
                    // Exception is thrown to allow client to retry
                    throw new TibjmsHTTPAuthenticationException("Proxy rejected connection attempt",
                                                                status._statusCode, status._statusString,
                                                                realm);
                }
                else line = line.substring(pos+1).trim();
                
            }
            else {
                line = line.substring(pos+1).trim();
            }
            if (line.length() <= 0) break;
        }
        throw new JMSException("Proxy does not allow \"basic\" authentication");
    }
    
    /**
     * Output length is the input rounded up to whole 3-char groups, times 4/3: 7 chars give rem 1,
     * lim 9 and 12 output chars, from two full groups plus one zero-padded group. Each char
     * contributes only its low 8 bits.
     */
    private String 
    _base64Encode(String s) {

        int numchars = s.length();
        int rem = numchars % 3;
        int lim = numchars + (rem==0 ? 0 : 3-rem);
        int numresult = lim / 3 * 4;
        int num = numchars / 3;
        boolean last3 = rem != 0 ? true : false;

        byte[] arr = new byte[3];
        char[] result = new char[numresult];
        
        // encode all full 3-byte groups, then the zero-padded remainder
        for (int i = 0; i < num; i++) {
            int n = i*4;
            arr[0] = (byte)s.charAt(i*3);
            arr[1] = (byte)s.charAt(i*3+1);
            arr[2] = (byte)s.charAt(i*3+2);
            _encode(result, n, arr);
        }
        if (last3) {
            for (int i = 0; i < rem; i++) {
                arr[i] = (byte)s.charAt(num*3+i);
            }
            for (int i = rem; i < 3; i++) {
                arr[i] = 0;
            }
            // _encode writes '=' for each zero byte position, so with one leftover char the last
            // two output chars are '='.
            _encode(result, num*4, arr);
        }
        return new String(result);
    }
    
    /**
     * Splits three bytes into four 6-bit indexes, the masks removing sign extension of negative
     * bytes: "Man" (4D 61 6E) gives 19, 22, 5, 46, which is "TWFu".
     */
    private static void
    _encode(char[] result, int pos, byte[] b) {

        final String s = _codesymbols;
        
        result[pos] = s.charAt((b[0] >> 2) & 0x3F);
        result[pos+1] = s.charAt((b[0] << 4) & 0x30 | (b[1] >> 4) & 0xF);
        if (b[1] != 0) {
            result[pos+2] = s.charAt((b[1] << 2) & 0x3C | (b[2] >> 6) & 0x03);
        }
        else {
            result[pos+2] = '=';
        }
        if (b[2] != 0) {
            result[pos+3] = s.charAt(b[2] & 0x3F);
        }
        else {
            result[pos+3] = '=';
        }
    }
    
    /**
     * The 64-symbol Base64 alphabet indexed by _encode.
     */
    private static final String _codesymbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    
}
