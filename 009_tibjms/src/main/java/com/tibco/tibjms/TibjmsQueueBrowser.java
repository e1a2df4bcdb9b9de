/*
 * Implements a JMS queue browser that is also its own Enumeration, fetching queued messages one at
 * a time through the session. With a nonzero consumer id the server is asked for messages
 * directly. With id zero, getEnumeration first fetches a list of sequence numbers, and each
 * hasMoreElements call reads the next one and asks for that message. hasMoreElements caches at
 * most one message in _message, nextElement hands it out and clears it, and _lock guards this
 * shared state. After an empty answer the browser waits 5000 ms before asking again, and after any
 * failure it reports no more elements.
 */
package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

//-----------------------------------------------------------------------------

/**
 * TIB/Jms queue browser implementation
 *
 *
 */

class TibjmsQueueBrowser
    implements QueueBrowser, Enumeration, TibjmsxConst
{
    TibjmsxSessionImp   _session        = null;
    TibjmsQueue         _queue          = null;
    String              _selector       = null;
    /**
     * Guards _message, _stream and the flags shared by hasMoreElements, nextElement and close.
     */
    Object              _lock = new Object();

    // various needed flags
    boolean _closed = false;
    /**
     * Set by the first getEnumeration call, so later calls return this enumeration without asking
     * the server again.
     */
    boolean _initiated = false;

    /**
     * Sent to the server with each query; set to the final sequence when the list runs out, and
     * reset to 0 when a new list arrives.
     */
    private long _lastSeq = 0L;     // sequence number that browser is at
    private long _consid  = 0L;     // consumer id of the browser
    /**
     * Start of the back-off window that is measured against _NO_MSG_WAIT_INTERVAL.
     */
    private long _askTime = 0L;     // last time we asked the server for more
    // sequences

    private TibjmsxStream _stream = null;
    /**
     * True after the server had nothing to give; hasMoreElements then returns false until the
     * interval has passed.
     */
    private boolean _lastRejected = false;
    private boolean _failed       = false;
    /**
     * At most one prefetched message, held between a hasMoreElements call and the nextElement call
     * that takes it.
     */
    private TibjmsMessage _message = null;
    /**
     * Wire form of the parsed selector; null when no selector was given.
     */
    private TibjmsxStream _selwire = null;
    /**
     * When true, expired messages are returned instead of being dropped.
     */
    boolean _forUndelivered = false;

    /**
     * Milliseconds, compared against differences of System.currentTimeMillis.
     */
    private long _NO_MSG_WAIT_INTERVAL = 5000;

    /**
     * Parses the selector up front, so a malformed selector fails the constructor; a null or empty
     * selector leaves _selwire null.
     */
    void _processSelector(String selector)
        throws JMSException
    {

        /* build selector tree if any */

        TibjmsxSelector  selp = null;

        if ((selector != null) && (selector.length() > 0))
        {
            selp = new TibjmsxSelector(selector);
            selp.buildTree();
            _selwire = selp.getWire();
        }
    }


    /**
     * Installs a new sequence list from the reply's seqs property and restarts from sequence 0. If
     * the reply has no list and none is in progress, it starts the back-off. A list still being
     * read is kept when the reply carries none.
     */
    private void _getList(TibjmsMessage reply)
    {
        byte[] seqs = null;

        try
        {
            seqs = reply._getBytesProperty("seqs");
        }
        catch(JMSException e)
        {
            seqs = null;
        }
        if (seqs != null)
        {
            _lastSeq   = 0;
            _lastRejected = false;
            _stream = new TibjmsxStream(seqs);
        }
        else if (_stream == null)
        {
            // we don't have any messages yet. Adjust the timeout
            _askTime = System.currentTimeMillis();
            _lastRejected  = true;
        }

    }

    TibjmsQueueBrowser(TibjmsxSessionImp sessionp,
                       TibjmsQueue queue,
                       String   selector,
                       long     consid)
        throws JMSException
    {
        if (!(queue instanceof TibjmsQueue))
        {
            throw new InvalidDestinationException("Foreign destinations not supported");
        }
        else
            _session = sessionp;
        _queue   = queue;
        _selector= selector;
        _consid  = consid;

        _processSelector(selector);

    }

    /**
     * Loops until it holds a usable message, runs out of sequences or fails. Each pass reads the
     * next varlong sequence from the list (0 once the list is gone or unreadable) and sends it
     * with _lastSeq. Expired messages are dropped and the loop moves on: with sequences 5 and 9
     * left and 5 expired, and no new list in the replies, the first pass discards 5 and the second
     * returns the message for 9.
     */
    public boolean hasMoreElements()
    {
        TibjmsMessage reply     = null;
        long                minseq    = 0L;
        byte[]              msgbody   = null;

        synchronized(_lock)
        {
            if (_closed || _failed)
            {
                return false;
            }

            // check if we have a message and if not try to get next
            if (_message != null) return true;

            // check if we can ask the server now
            if (_lastRejected &&
                ((System.currentTimeMillis() - _askTime) < _NO_MSG_WAIT_INTERVAL))
                return false;

            for(;;)
            {
                // take the next sequence from the stream
                if (_stream != null)
                {
                    try
                    {
                        minseq = _stream.readVarLong();
                        // Once the last sequence is read, it is kept as _lastSeq and the list is
                        // dropped, so the next query passes it to the server.
                        if (_stream.available() == 0)
                        {
                            _stream = null;
                            _lastSeq = minseq;
                        }
                    }
                    catch(EOFException e)
                    {
                        // An unreadable list is treated as used up.
                        minseq = 0L;
                        _stream = null;
                    }
                }

                try
                {
                    // ask the server for the next message
                    reply = _session._queryBrowser(_queue,
                                                   minseq,
                                                   _lastSeq,
                                                   _selector,
                                                   _selwire,
                                                   _consid);
                    msgbody = reply._getBytesProperty("msg");
                    if (msgbody != null)
                    {
                        _message = TibjmsMessage.createFromBytes(msgbody);

                    }
                    else if (_consid != 0)
                    {
                        // the server refused to send us a message
                        // most likely it simply hasn't had any that
                        // we want. We should refuse to ask it for another
                        // NO_MSG_WAIT_INTERVAL milliseconds

                        _askTime = System.currentTimeMillis();
                        _lastRejected  = true;
                    }
                    // In list mode any reply may carry a fresh sequence list, which replaces the
                    // one in progress.
                    if (_consid == 0)
                    {
                        // this is query only for sequences
                        _getList(reply);
                    }
                    // check for expiration
                    if (_message != null && !_forUndelivered && _session._isMsgExpired(_message))
                    {
                        if (_session._connection._traceTarget != 0)
                            TibjmsxTrace.write(_session._connection._traceTarget,
                                               "Msg Expired conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}",
                                               new Object[]{
                                new Long(_session._connection._connid),
                                    new Long(_session._getSessid()),
                                    new Long(_message._sequenceID),
                                    _message._JMSMessageID != null ? _message._JMSMessageID : "{not set}"
                                    });
                        _message = null;
                    }
                    // With no list left and no message, browsing is over for now; with a list
                    // left, the loop tries the next sequence.
                    if (_stream == null && _message == null)
                    {
                        // there were no sequences set
                        return false;
                    }
                    else if (_message != null)
                    {
                        // we got a message, hand it back
                        return true;
                    }

                    // no usable message yet, try the next sequence
                }
                catch(Exception e)
                {
                    // Any exception, including a bad message body, marks the browser failed for
                    // good; later calls return false or throw.
                    _failed= true;
                    _stream = null;
                    _selwire     = null;
                    _message    = null;
                    break;
                }
            } // end of forever loop
        }
        return false;
    }
    /**
     * Uses the cached message if there is one, and otherwise asks hasMoreElements. That call
     * returns false during the back-off, which shows up here as NoSuchElementException.
     * Re-entering _lock through hasMoreElements works because Java monitors are reentrant.
     */
    public Object nextElement()
        throws NoSuchElementException
    {
        Object retmsg = null;
        synchronized(_lock)
        {
            if (_closed)
            {
                throw new NoSuchElementException("QueueBrowser is closed");
            }
            if (_failed)
            {
                throw new NoSuchElementException();
            }

            if (_message == null)
            {
                // there is no message cached
                if (!hasMoreElements())
                    throw new NoSuchElementException();
            }

            retmsg = _message;
            _message = null;
        }
        return retmsg;
    }
    /**
     * Repeated calls do nothing. The first call tells the session to release the browser and drops
     * cached state under the lock, then writes the trace line outside it.
     */
    public void close()
        throws JMSException
    {
        synchronized(_lock)
        {
            if (_closed)
            {
                return;
            }
            else
            {
                _session._closeBrowser(this, _consid);
                _closed = true;
                _stream = null;
                _selwire     = null;
                _message    = null;
            }
        }
        if (_session._connection._traceTarget != 0)
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "QueueBrowser Close conn={0,number,###0.##} sess={1,number,###0.##} browser={2,number,###0.##}",
                               new Object[]{
                                new Long(_session._connection._connid),
                                    new Long(_session._sessid),
                                    new Long(_consid)
                                    });
    }

    /**
     * Only the first call contacts the server, and only in list mode (consumer id 0), where it
     * asks for sequence 0 to get the full list. In direct mode nothing is fetched here;
     * hasMoreElements pulls messages later. A failure here marks the browser failed, so later
     * calls throw IllegalStateException.
     */
    public
    Enumeration     getEnumeration()
        throws JMSException
    {
        TibjmsMessage reply     = null;
        byte[]              seqs = null;
        JMSException        ex = null;

        // we use this method to fill our stream with the set
        // of sequences - behave differently for messages we pull over

        if (_closed)
        {
            throw new javax.jms.IllegalStateException("Browser is closed");
        }
        else if (_initiated)
        {
            if (_failed)
            {
                throw new javax.jms.IllegalStateException("Browser failed");
            }
            else
                return this;
        }
        else
        {
            _initiated = true;
            if (_consid != 0)
            {
                // in this mode message will be pulled into a queue
                return this;
            }
        }

        // in this mode we have to pull all sequences at once
        try
        {
            reply = _session._queryBrowser(_queue,
                                           0L,
                                           0L,
                                           _selector,
                                           _selwire,
                                           0L);
            seqs = reply._getBytesProperty("seqs");
            if (seqs != null)
            {
                _lastSeq   = 0;
                _stream = new TibjmsxStream(seqs);
            }
            else
            {
                // we don't have any messages yet. Adjust the timeout
                _askTime = System.currentTimeMillis();
                _lastRejected  = true;
            }
            return this;
        }
        catch(Exception e)
        {
            _failed= true;
            ex = new javax.jms.IllegalStateException("Browser failed");
            ex.setLinkedException( e );
            throw ex;
        }
    }

    public String    getMessageSelector()
        throws JMSException
    {
        if (_closed) throw new javax.jms.IllegalStateException("Browser is closed");
        return _selector;
    }

    public Queue     getQueue()
        throws JMSException
    {
        if (_closed) throw new javax.jms.IllegalStateException("Browser is closed");
        return _queue;
    }

}
