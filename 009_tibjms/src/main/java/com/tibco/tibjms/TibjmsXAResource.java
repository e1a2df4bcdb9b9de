/*
 * Implements the XA resource contract for one session by sending each XA call as a request message
 * on the session's connection link and turning any non-success reply into an XAException. Two
 * protocols exist, and the choice is fixed at construction from the connection. The V2 path sends
 * every call as a synchronous request and keeps no branch state on this side. The older path keeps
 * a map from Xid to active or suspended state plus a txactive flag, and it sends start and end as
 * one-way messages. After commit or rollback it also clears or releases the session's
 * delivered-message bookkeeping. Each public call first writes a trace line when the connection
 * has a trace target.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource object for TIBCO Enterprise Message Service
 */
public class TibjmsXAResource implements XAResource, TibjmsxConst {

    /**
     * Decides which chars _xidToString copies as they are. Only ASCII letters, digits and the
     * listed punctuation pass. '%' is rejected first because it starts an escape, so a literal '%'
     * byte comes out escaped rather than ambiguous. Space, control chars and any byte value above
     * 127 also return false.
     */
    static private boolean
    _isPrintable(char c)
    {
        if (c == '%') return false;
        if ((c >= 'a') && (c <= 'z')) return true;
        if ((c >= 'A') && (c <= 'Z')) return true;
        if ((c >= '0') && (c <= '9')) return true;
        if ((c == '_') || (c == ':') || (c == '.') || (c == ',') || (c == '<') || (c == '>') || (c == '/') || (c == '-') || (c == '+') || (c == '*') ||
            (c == '&') || (c == '@') || (c == '$') || (c == '#') || (c == '(') || (c == ')') ||
            (c == '[') || (c == ']')) return true;
        return false;
    }

    // mapping from 0-15 to the matching hex digit
    static private final char[] _hex = {
        '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
    };

    /**
     * Builds the readable Xid text used in trace output. It writes a header with the format id and
     * both lengths, then the global id bytes followed directly by the branch qualifier bytes, with
     * no separator between them. A null array counts as length 0 and adds nothing.
     */
    static String _xidToString(Xid xid)
    {
	if (xid == null)
	    return "null";

        byte[] bqual = xid.getBranchQualifier();
        byte[] gid = xid.getGlobalTransactionId();
        int bqual_len = (bqual == null ? 0 : bqual.length);
        int gid_len = (gid == null ? 0 : gid.length);

        StringBuffer out = new StringBuffer();
        int     i;
        char ch;

	out.append("{formatID=" + xid.getFormatId() +
		   " gtrid_length=" + gid_len +
		   " bqual_length=" + bqual_len +
		   " data=");

	for (i = 0; i < gid_len; ++i) {
            // Masking with 0xff maps a negative byte into 0..255 so the hex split below stays in
            // range. For example, byte -1 becomes 255 and is written as "%FF".
            ch = (char)((int)(gid[i] & 0xff));
            if (_isPrintable(ch)) {
                out.append(ch);
            }
            else {
                // Splits the byte into two nibbles. For 0xC3, top is 12 and bot is 3, and the
                // output is "%C3". A printable byte such as 'a' skips this branch and is appended
                // unchanged.
                int top = (ch >> 4) & 0x0f;
                int bot = (ch) & 0x0f;

                out.append('%');
                out.append(_hex[top]);
                out.append(_hex[bot]);
            }
        }

	for (i = 0; i < bqual_len; ++i) {
            ch = (char)((int)(bqual[i] & 0xff));
            if (_isPrintable(ch)) {
                out.append(ch);
            }
            else {
                int top = (ch >> 4) & 0x0f;
                int bot = (ch) & 0x0f;

                out.append('%');
                out.append(_hex[top]);
                out.append(_hex[bot]);
            }
        }
	out.append('}');
        return out.toString();
    }

    /**
     * Same value as XAResource.TMONEPHASE. It is put into the xaflgs property of a commit request
     * only when the commit is one-phase.
     */
    private static final int _TMONEPHASE = 0x40000000;

    /**
     * Sent as xatmout with every start request, on both protocols. It starts from the connection's
     * default, and setTransactionTimeout replaces it.
     */
    private int timeout;

    /**
     * Branch states stored in transactions by the older protocol. Only these two values are ever
     * stored.
     */
    private static final int _TX_ACTIVE = 0x00;
    private static final int _TX_SUSPENDED = 0x02;

    TibjmsxSessionImp _session;

    /**
     * Older protocol only. start adds or overwrites an entry, end marks it suspended or removes
     * it, _rollback removes it and _clearTransactions empties the map. Lookups depend on the
     * caller's Xid equals and hashCode.
     */
    Map transactions = new Hashtable();

    TibjmsXAResource(TibjmsxSessionImp session) {
        _session = session;
	// Both values are copied once, so later changes on the connection do not affect a resource
	// that already exists.
	timeout = _session._connection._xa_default_timeout;
	newProtocol = _session._connection._xaNewProtocol;
    }

    public boolean setTransactionTimeout(int timeout)
        throws XAException {

        // A negative value is rejected with XAER_INVAL. Zero is accepted and stored unchanged.
        if (timeout < 0)
            throw new XAException(XAException.XAER_INVAL);

        synchronized(_session._sessionLock) {
            this.timeout = timeout;
        }
        return true;
    }

    public int getTransactionTimeout()
        throws XAException {

        synchronized(_session._sessionLock) {
            return this.timeout;
        }
    }

    public boolean
    isSameRM(XAResource xar)
        throws XAException
    {
        if (!(xar instanceof TibjmsXAResource))
            return false;

        // Resources count as the same RM only when their sessions use the very same connection
        // object, compared by reference. Two connections to one server are treated as different
        // RMs.
        return ((TibjmsXAResource)xar)._session._connection == _session._connection;
    }

    /**
     * Older protocol only. start sets it and end clears it. While it is set, a second start fails
     * with XAER_PROTO, so at most one branch is associated with this resource at a time.
     */
    boolean txactive = false;
    private boolean newProtocol = false;

    /**
     * V2 start sends the xid, session id, flags and timeout as one synchronous request, and the
     * server validates the flags, so no local state is checked. Only a reply of type 10 counts as
     * success. The session is marked as inside an XA transaction only after that reply arrives.
     */
    private void
    startV2(Xid xid, int flags)
        throws XAException
    {
	TibjmsMessage msg = null;

	try {
	    // build request with timeout
	    msg = new TibjmsMessage(81,
				    Tibjmsx.getResponseID(),
				    9);

	    setXid(msg, xid);

            // Setting the properties, sending the request and marking the session all happen under
            // the session lock, so no other operation guarded by that lock can run between the
            // server's acknowledgement and _startXATransaction.
            synchronized(_session._sessionLock) {
                msg.setLongProperty("sessid", _session._sessid);
                msg.setIntProperty("xaflgs", flags);
                msg.setIntProperty("xatmout", timeout);

		TibjmsMessage reply;

		reply = _session._connection._link.sendRequest(msg,
							       msg._responseID,
							       _session._connection._requestTimeout,
							       null, false);

		if ((reply == null) ||
		    (reply._type != 10)) {
		    throw buildXAException(reply);
		}

                _session._startXATransaction();
            }
	}
	catch(JMSException e)
	{
	    // Every JMSException here becomes XAER_RMERR, including one thrown while building the
	    // XAException from a bad reply. The original exception is not attached as the cause.
	    throw new XAException(XAException.XAER_RMERR);
	}
    }

    /**
     * On the older protocol, flags are checked against the local map before anything is sent.
     * TMNOFLAGS needs an unknown xid, TMRESUME needs one in the suspended state, TMJOIN is
     * accepted whatever the map holds, and any other flag gives XAER_INVAL. For example, after
     * end(x, TMSUSPEND) stores state 2, start(x, TMRESUME) passes the check.
     */
    public void start(Xid xid, int flags) throws XAException {
        if (_session._connection._traceTarget != 0) {
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "xa start conn={0,number,###0.##} sess={1,number,###0.##} xid={2} flags={3,number,###0.##}",
                               new Object[] {
                new Long(_session._connection._connid),
                new Long(_session._sessid),
                xid.toString() + " (" + _xidToString(xid) + ")",
                new Long(Integer.toHexString(flags)),
            });
        }

	if (newProtocol) {
	    startV2(xid, flags);
	    return;
	}

	if (txactive) {
            throw new XAException(XAException.XAER_PROTO);
	}

	Integer xastate = (Integer)transactions.get(xid);

	if (flags == TMNOFLAGS) {
	    if (xastate != null) {
		throw new XAException(XAException.XAER_DUPID);
	    }
	} else if (flags == TMRESUME) {
	    if (xastate == null) {
		throw new XAException(XAException.XAER_NOTA);
	    }
	    if (xastate.intValue() != _TX_SUSPENDED) {
		throw new XAException(XAException.XAER_PROTO);
	    }
	} else if (flags != TMJOIN) {
	    throw new XAException(XAException.XAER_INVAL);
	}

        synchronized(_session._sessionLock) {
            try {
                // startTx is a one-way send, so only a send failure can be detected here. The map
                // and txactive are updated after this block, which means a failed start leaves no
                // entry behind.
                startTx(xid, flags, _session._sessid);
                _session._startXATransaction();
            } catch(JMSException e) {
                throw new XAException(XAException.XAER_RMERR);
            }
        }
        
        // A TMJOIN or TMRESUME also overwrites the entry with the active state.
        transactions.put(xid, new Integer(_TX_ACTIVE));
	txactive = true;
    }

    /**
     * Empties the branch-state map. txactive is left unchanged.
     */
    void _clearTransactions() {
        transactions.clear();
    }

    /**
     * Builds and sends the older protocol's one-way start message. A send failure becomes
     * XAER_RMFAIL, but a JMSException raised while setting properties reaches the caller
     * unchanged.
     */
    void startTx(Xid xid, int flags, long sessid) throws XAException, JMSException {
        // XA_START(FormatID,GID,BID)
        TibjmsMessage msg = new TibjmsMessage(81);

        msg.setLongProperty("sessid", sessid);
        msg.setIntProperty("xaflgs", flags);

        setXid(msg, xid);
        msg.setIntProperty("xatmout", timeout);

        try {
            _session._connection._link.send(msg, 3);
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMFAIL);
        }
    }

    /**
     * Encodes the Xid into the "xid0" bytes property: the format id, the global id length and the
     * qualifier length as ints, then the global id bytes, then the qualifier bytes. Only the
     * filled part of the stream buffer, up to curpos, is copied.
     */
    private static void
    setXid(TibjmsMessage msg, Xid xid)
        throws JMSException
    {
        TibjmsxStream xidstream = new TibjmsxStream();
        
        int fid = xid.getFormatId();
        byte[] gid = xid.getGlobalTransactionId();
        byte[] bid = xid.getBranchQualifier();

        xidstream.writeInt(fid);
        xidstream.writeInt(gid.length);
        xidstream.writeInt(bid.length);
        xidstream.write(gid);
        xidstream.write(bid);
        msg._setBytesProperty("xid0", xidstream.buffer,
                              0, xidstream.curpos);
    }

    /**
     * V2 end first moves the session's delivered list into the request and takes the session out
     * of its XA transaction, then sends the request. Because of this order, the session is left
     * disassociated even when the request or its reply fails.
     */
    private void
    endV2(Xid xid, int flags)
        throws XAException
    {
	TibjmsMessage msg = null;

        try {
	    // build request with timeout
	    msg = new TibjmsMessage(82,
				    Tibjmsx.getResponseID(),
				    9);

	    setXid(msg, xid);
	    msg.setIntProperty("xaflgs", flags);

            synchronized(_session._sessionLock) {
                msg.setLongProperty("sessid", _session._sessid);

		// The delivered list is moved into this request before _endXATransaction runs.
		_session.transferDeliveredListIntoXARequest(msg);
        
                _session._endXATransaction();

                TibjmsMessage reply = _session._connection._link.
		    sendRequest(msg, msg._responseID,
				_session._connection._requestTimeout,
				null, false);

		if ((reply == null) ||
		    (reply._type != 10)) {
		    XAException xae =  buildXAException(reply);
		    // a failing branch that is already rolled back
		    // is treated as successfully ended
		    if ((flags == TMFAIL) && (xae.errorCode == XAException.XA_RBROLLBACK)) {
			return;
		    } else {
			throw xae;
		    }
		}
            }
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMERR);
        }

	// success
    }

    /**
     * On the older protocol, txactive and the session's XA association are cleared before the map
     * lookup, so even an unknown xid, which fails with XAER_NOTA, leaves the session
     * disassociated. TMSUSPEND keeps the entry as suspended for a later TMRESUME. Any other flag
     * removes the entry, which prepare needs because it rejects an xid that is still in the map.
     */
    public void end(Xid xid, int flags) throws XAException {
        if (_session._connection._traceTarget != 0) {
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "xa end conn={0,number,###0.##} sess={1,number,###0.##} xid={2} flags={3,number,###0.##}",
                               new Object[] {
                new Long(_session._connection._connid),
                new Long(_session._sessid),
                xid.toString() + " (" + _xidToString(xid) + ")",
                new Long(Integer.toHexString(flags)),
            });
        }

	if (newProtocol) {
	    endV2(xid, flags);
	    return;
	}

	txactive = false;
        _session._endXATransaction();
        Integer xastate = (Integer)transactions.get(xid);

        if (xastate == null) {
            throw new XAException(XAException.XAER_NOTA);
        }

        synchronized(_session._sessionLock) {
            try {
                endTx(xid, flags);
            } catch(Exception e) {
                throw new XAException(XAException.XAER_RMERR);
            }
        }

        if (flags == TMSUSPEND) {
            transactions.put(xid, new Integer(_TX_SUSPENDED));
        } else {
            transactions.remove(xid);
        }
    }

    /**
     * The session writes its delivered sequence data for this xid into seqstream and receives
     * flags != TMSUSPEND as its boolean argument. The "seqs" property is attached only when the
     * branch is not being suspended. The message is sent one-way, and a send failure becomes
     * XAER_RMFAIL.
     */
    void endTx(Xid xid, int flags) throws XAException, JMSException {
        TibjmsxStream seqstream = new TibjmsxStream(256);
        TibjmsMessage msg = new TibjmsMessage(82);

        msg.setLongProperty("sessid", _session._sessid);
        msg.setIntProperty("xaflgs", flags);

        setXid(msg, xid);

        _session._setXidAndWriteDelivered(seqstream, xid,
                                          flags != TMSUSPEND);
        if (flags != TMSUSPEND) {
            msg._setBytesProperty("seqs", seqstream.buffer,
                                  0, seqstream.curpos);
        }

        try {
            _session._connection._link.send(msg, 3);
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMFAIL);
        }
    }

    /**
     * V2 prepare returns XA_OK on any success and never XA_RDONLY. On a failed reply or a
     * JMSException, the result is XA_RETRY while the connection is open and XAER_RMFAIL once it is
     * closed. A non-null reply still has its own error code mapped.
     */
    private int
    prepareV2(Xid xid)
        throws XAException
    {
	TibjmsMessage msg = null;

        try {
	    // build request with timeout
	    msg = new TibjmsMessage(83,
				    Tibjmsx.getResponseID(),
				    9);

	    setXid(msg, xid);

            synchronized(_session._sessionLock) {
                TibjmsMessage reply = _session._connection._link.
		    sendRequest(msg, msg._responseID,
				_session._connection._requestTimeout,
				null, false);

		if ((reply == null) ||
		    (reply._type != 10)) {
		    throw buildXARetryPossibleException(reply);
		}
            }
        } catch(JMSException e) {
	    // see if we're connected and raise the right exception
	    throw buildXARetryPossibleException();
        }

	// success
	return XA_OK;
    }

    public int prepare(Xid xid)
        throws XAException {
        if (_session._connection._traceTarget != 0) {
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "xa prepare conn={0,number,###0.##} xid={1}",
                               new Object[] {
                new Long(_session._connection._connid),
                xid.toString() + " (" + _xidToString(xid) + ")",
            });
        }

	if (newProtocol) {
	    return prepareV2(xid);
	}

        // On the older protocol, an xid must have been ended and removed from the map before it
        // can be prepared. An active or suspended entry gives XAER_PROTO.
        Integer xastate = (Integer)transactions.get(xid);
        if (xastate != null) {
            throw new XAException(XAException.XAER_PROTO);
        }

        try {
            return prepareTx(xid);
        } catch(XAException xae) { /* on XAER_NOTA roll back, then
                                      throw the error */
            if (xae.errorCode == XAException.XAER_NOTA) {
                try {
                    rollback(xid);
                } catch(XAException xae2) {
                    // won't propagate rollback exception, the caller is
                    // interested in the underlying exception
                }
            }
            throw xae;
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * Sends prepare as a synchronous request without taking the session lock. A reply of type 10
     * gives XA_OK. Any other reply is mapped by buildXAException, and a send failure becomes
     * XAER_RMFAIL.
     */
    int prepareTx(Xid xid) throws XAException, JMSException {
        TibjmsMessage msg = new TibjmsMessage(83,
                                              Tibjmsx.getResponseID(),
                                              9);
        setXid(msg, xid);

        try {
            TibjmsMessage reply = _session._connection._link.
                sendRequest(msg, msg._responseID,
                            _session._connection._requestTimeout,
                            null, false);

	    if ((reply == null) ||
		(reply._type != 10)) {
		throw buildXAException(reply);
	    }
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMFAIL);
        }

        return XA_OK;
    }

    /**
     * V2 commit maps failures differently depending on onePhase. A one-phase commit with no reply,
     * or with a JMSException, gives XAER_RMFAIL. A two-phase failure goes through the
     * retry-possible mapping, which gives XA_RETRY while the connection is open.
     */
    private void
    commitV2(Xid xid, boolean onePhase)
        throws XAException
    {
	TibjmsMessage msg = null;

        try {
	    // build request with timeout
	    msg = new TibjmsMessage(84,
				    Tibjmsx.getResponseID(),
				    9);

	    setXid(msg, xid);

	    if (onePhase) {
                msg.setIntProperty("xaflgs", _TMONEPHASE);
	    }

            synchronized(_session._sessionLock) {
                TibjmsMessage reply = _session._connection._link.
		    sendRequest(msg, msg._responseID,
				_session._connection._requestTimeout,
				null, false);

		if ((reply == null) ||
		    (reply._type != 10)) {
		    XAException xae = null;
		    if (onePhase) {
			xae = buildXAException(reply, XAException.XAER_RMFAIL);
		    } else {
			xae = buildXARetryPossibleException(reply);
		    }
		    throw xae;
		}
            }
        } catch(JMSException e) {
	    // see if we're connected and raise the right exception
	    if (onePhase) {
		throw new XAException(XAException.XAER_RMFAIL);
	    } else {
		throw buildXARetryPossibleException();
	    }
        }

	// success
    }

    public void commit(Xid xid, boolean onePhase)
        throws XAException {
        if (_session._connection._traceTarget != 0) {
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "xa commit conn={0,number,###0.##} xid={1} onephase={2}",
                               new Object[] {
                new Long(_session._connection._connid),
                xid.toString() + " (" + _xidToString(xid) + ")",
                onePhase ? "true" : "false",
            });
        }

	if (newProtocol) {
	    commitV2(xid, onePhase);
	    return;
	}

        try {
            try {
                // When a one-phase commit fails with XAER_NOTA, rollback runs to release the local
                // consumer state, and then the original error is thrown.
                commitTx(xid, onePhase);
            } catch(XAException xae) {
                /* on XAER_NOTA for a one-phase commit roll back, then
                   throw the error */
                if (onePhase && (xae.errorCode == XAException.XAER_NOTA)) {
                    try {
                        rollback(xid);
                    } catch(XAException e) {
                        // won't propagate the rollback xaexception, the client
                        // is interested in the original error (commit)
                    }
                }
                throw xae;
            }

            // the commit succeeded, clear up delivered list
            Vector consumerIds=_session._clearDeliveredForXid(xid);
            if (_session._connectionConsumerSession!=null && consumerIds.size()>0){
              _session._connectionConsumerSession._clearDelivered(consumerIds);
            }
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * Sends the older protocol's commit as a synchronous request. The one-phase flag is set only
     * when requested, and a send failure becomes XAER_RMFAIL.
     */
    void commitTx(Xid xid, boolean onePhase) throws XAException, JMSException {
        TibjmsMessage msg = new TibjmsMessage(84, Tibjmsx.getResponseID(), 9);
        if (onePhase)
            msg.setIntProperty("xaflgs", _TMONEPHASE);
        setXid(msg, xid);

        try {
            TibjmsMessage reply = _session._connection._link.sendRequest(msg, msg._responseID,
                                                                         _session._connection._requestTimeout,
                                                                         null, false);
	    if ((reply == null) ||
		(reply._type != 10)) {
		throw buildXAException(reply);
	    }
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMFAIL);
        }
    }

    private static XAException
    buildXAException(TibjmsMessage reply)
	throws JMSException
    {
	return buildXAException(reply, XAException.XAER_RMFAIL);
    }

    /**
     * With no reply, returns xaexc. Otherwise the reply's "err" property decides the code: 15
     * gives PROTO, 20 INVAL, 35 NOTA, 91 DUPID, 107 RBROLLBACK and 108 RETRY, and any other value
     * gives RMERR. The "cause" text, when present, is attached as a plain Throwable. For example,
     * err 107 gives XA_RBROLLBACK, which endV2 accepts as a successful end under TMFAIL.
     */
    private static XAException
    buildXAException(TibjmsMessage reply, int xaexc)
	throws JMSException
    {
	// if no reply given...
	if (reply == null)
	    return new XAException(xaexc);

	// map the server error code of the reply to an XA error code
	XAException xae = null;

        int errVal = -1;

        final int errCode = reply.getIntProperty("err");
	switch (errCode) {
	case 15:
            errVal = XAException.XAER_PROTO;
            break;
	case 20:
            errVal = XAException.XAER_INVAL;
            break;
	case 35:
            errVal = XAException.XAER_NOTA;
            break;
	case 91:
            errVal = XAException.XAER_DUPID;
            break;
	case 107:
            errVal = XAException.XA_RBROLLBACK;
            break;
	case 108:
            errVal = XAException.XA_RETRY;
            break;
	default:
            errVal = XAException.XAER_RMERR;
            break;
	}

        xae = new XAException(errVal);
        if (reply.propertyExists("cause")) {
            String causeMsg = reply.getStringProperty("cause");
            if (causeMsg != null) {
                xae.initCause(new Throwable(causeMsg));
            }
        }

        return xae;
    }

    /**
     * The default code applies only when reply is null, because a non-null reply always maps its
     * own "err" value. The default is XA_RETRY on an open connection and XAER_RMFAIL on a closed
     * one.
     */
    private XAException
    buildXARetryPossibleException(TibjmsMessage reply)
	throws JMSException
    {
	if (!_session._connection._closed) {
	    // not closed but with error
	    return buildXAException(reply, XAException.XA_RETRY);
	} else {
	    // connection is closed
	    return buildXAException(reply, XAException.XAER_RMFAIL);
	}
    }

    /**
     * Makes the same retry-or-fail choice without a reply, for the paths where the request itself
     * threw.
     */
    private XAException
    buildXARetryPossibleException()
    {
	if (!_session._connection._closed) {
	    return new XAException(XAException.XA_RETRY);
	} else {
	    return new XAException(XAException.XAER_RMFAIL);
	}
    }

    /**
     * Response callback handed to sendRequest by the older rollback. A reply of type 10, or a
     * reply of type 11 whose err is 35, which is the code mapped to XAER_NOTA, counts as an
     * acknowledgement. It releases the consumers held for the xid in the session and in the
     * connection-consumer session. Any other reply, and a null reply, is ignored.
     */
    class RollbackCB implements TibjmsxResponseCallback {
        HashMap _consumerIds;
        Xid rbxid = null;

        public RollbackCB(HashMap consumerIds, Xid rbxid) {
            _consumerIds = consumerIds;
            this.rbxid = rbxid;
        }

        public void onResponse(TibjmsMessage reply) {

            if (reply == null) {
                return;
            }

            boolean isReplyPresent = false;

            if (reply._type == 10) {
                isReplyPresent = true;
            } else if (reply._type == 11) {
                int i = -1;
                try {
                    // If err cannot be read, i stays at -1 and the reply is not treated as an
                    // acknowledgement.
                    i = reply.getIntProperty("err");
                }
                catch(JMSException e) {
                }
                if (i == 35) {
                    isReplyPresent = true;
                }
            }
            
            if (isReplyPresent) {
                // rollback acknowledged: release the waiting consumers
                Vector consumerIds = _session._onXARollbackReply(rbxid, _consumerIds);
                if (_session._connectionConsumerSession != null) {
                  _session._connectionConsumerSession._onXARollbackReply(consumerIds);
                }
                rbxid = null;
            }
        }
    }

    private void
    rollbackV2(Xid xid)
        throws XAException
    {
	TibjmsMessage msg = null;

        try {
	    // build request with timeout
	    msg = new TibjmsMessage(85,
				    Tibjmsx.getResponseID(),
				    9);

	    setXid(msg, xid);

            // As with the other V2 calls, the request runs under the session lock.
            synchronized(_session._sessionLock) {
                TibjmsMessage reply = _session._connection._link.
		    sendRequest(msg, msg._responseID,
				_session._connection._requestTimeout,
				null, false);

		if ((reply == null) ||
		    (reply._type != 10)) {
		    throw buildXARetryPossibleException(reply);
		}
            }
        } catch(JMSException e) {
	    // see if we're connected and raise the right exception
	    throw buildXARetryPossibleException();
        }

	// success
    }

    public void rollback(Xid xid)
        throws XAException {
        if (_session._connection._traceTarget != 0) {
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "xa rollback conn={0,number,###0.##} xid={1}",
                               new Object[] {
                new Long(_session._connection._connid),
                xid.toString() + " (" + _xidToString(xid) + ")",
            });
        }

	// For a connection consumer, the whole rollback holds _ccRollbackLock, so a rollback or
	// recover started from the session layer cannot overlap with it.
	if (_session._connectionConsumerSession != null) {
	    // if a CC, synchronize against recover/rollback from session layer
	    synchronized(_session._connectionConsumerSession._ccRollbackLock) {
		if (newProtocol) {
		    rollbackV2(xid);
		} else {
		    _rollback(xid);
		}
	    }
	} else {
	    if (newProtocol) {
		rollbackV2(xid);
	    } else {
		_rollback(xid);
	    }
	}
    }

    /**
     * Collects the consumers that took part in the xid. When there are none, rollbackTx is told
     * the branch is read-only. The map entry is removed only if rollbackTx returns without an
     * exception.
     */
    private void
    _rollback(Xid xid)
        throws XAException
    {
        try {
            // get consumers from the current xid
            HashMap consumerIds = _session._getConsumersForXid(xid);
            rollbackTx(xid, new RollbackCB(consumerIds, xid), (consumerIds.size() == 0));
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
        transactions.remove(xid);
    }

    /**
     * A read-only rollback only sets no_flush. Otherwise the session writes per-consumer rollback
     * data and the delivered list into two streams. "cons" is attached only when the session
     * reports more than zero lists, while "ds" is always attached. The synchronous reply must be
     * of type 10, and cb is passed along with the request.
     */
    void rollbackTx(Xid xid, RollbackCB cb, boolean readonly) throws XAException, JMSException {
        TibjmsMessage msg = new TibjmsMessage(85,
                                              Tibjmsx.getResponseID(),
                                              9);
        setXid(msg, xid);

        if (readonly) {
            // no consumers for this xid: the session has nothing to flush
            msg.setBooleanProperty("no_flush", true);
        } else {
            TibjmsxStream consumersTxnStream = new TibjmsxStream(256);
            TibjmsxStream deliveredList = new TibjmsxStream(256);

	    int listcnt = _session._writeXARollbackMessages(xid, cb._consumerIds, consumersTxnStream, deliveredList);
            // only add consumer transactions if there is something inside
            if (listcnt > 0) {
                msg._setBytesProperty("cons",
                                      consumersTxnStream.buffer,
                                      0, consumersTxnStream.curpos);
            }
            msg._setBytesProperty("ds",
                                  deliveredList.getBuffer(),
                                  0, deliveredList.getPosition());
        }

        try {
            TibjmsMessage reply =
                _session._connection._link.sendRequest(msg, msg._responseID,
                                                       _session._connection._requestTimeout,
                                                       cb, false);

            boolean isReplyPresent = false;

            if ((reply != null) && (reply._type == 10)) {
                isReplyPresent = true;
            }
            
            if (!isReplyPresent) {
		throw buildXAException(reply);
            }
        }
        catch(JMSException e) {
            throw new XAException(XAException.XAER_RMFAIL);
        }
    }

    /**
     * Recovery happens in a single call. A scan without the start flag, such as TMENDRSCAN alone
     * or TMNOFLAGS, returns an empty array without contacting the server.
     */
    Xid[] recoverTx(int flags) throws XAException, JMSException {

        // return no prepared transaction id unless TMSTARTRSCAN is set

        if ((0x1000000 & flags) == 0) {
            return new Xid[0];
        }
       
        TibjmsMessage msg = new TibjmsMessage(80,
                                              Tibjmsx.getResponseID(),
                                              9);
        TibjmsMessage reply = null;

        try {
            reply = _session._connection._link.sendRequest(msg, msg._responseID,
                                                           _session._connection._requestTimeout,
                                                           null, false);

	    if ((reply == null) ||
		(reply._type != 10)) {
		throw buildXAException(reply);
	    }
        } catch(JMSException e) {
            throw new XAException(XAException.XAER_RMFAIL);
        }

        // get Xids from reply
        return getXids(reply);
    }

    /**
     * Decodes each xid<n> property into a TibjmsXid. A format id of -1 is how a failed decode is
     * detected, and the whole recover then fails with XAER_RMERR.
     */
    private Xid[] getXids(TibjmsMessage reply) throws XAException, JMSException {
        int xidCount = 0;

        xidCount = getXidCount(reply);
        Xid[] xids = new Xid[xidCount];

        for (int i = 0; i < xidCount; i++) {
            String id = "xid" + i;
            byte[] xid = reply._getBytesProperty(id);
            xids[i] = new TibjmsXid(xid);
            if (xids[i].getFormatId() == -1) {
                // the xid could not be decoded
                throw new XAException(XAException.XAER_RMERR);
            }
        }
        return xids;
    }

    /**
     * Counting stops at the first missing index. For example, properties xid0, xid1 and xid3 give
     * a count of 2.
     */
    private int getXidCount(TibjmsMessage reply) throws JMSException {
        // count the consecutive "xid<n>" properties
        byte[] xid;
        int curXid = 0;

        while((xid = reply._getBytesProperty("xid" + curXid)) != null) {
            curXid++;
        }
        
        return curXid;
    }

    public Xid[] recover(int flags)
        throws XAException {
        if (_session._connection._traceTarget != 0) {
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "xa recover conn={0,number,###0.##} flags={1,number,###0.##}",
                               new Object[] {
                new Long(_session._connection._connid),
                new Long(Integer.toHexString(flags)),
            });
        }

        // Runs under the session lock. JMSExceptions that recoverTx does not convert itself become
        // XAER_RMERR.
        synchronized(_session._sessionLock) {
            try {
                return recoverTx(flags);
            } catch(JMSException e) {
                throw new XAException(XAException.XAER_RMERR);
            }
        }
    }

    public void forget(Xid xid)
        throws XAException {
        if (_session._connection._traceTarget != 0) {
            TibjmsxTrace.write(_session._connection._traceTarget,
                               "xa forget conn={0,number,###0.##} xid={1}",
                               new Object[] {
                new Long(_session._connection._connid),
                xid.toString() + " (" + _xidToString(xid) + ")",
            });
        }
        
        // forget is not supported, and every call ends in XAER_INVAL after the trace line.
        throw new XAException(XAException.XAER_INVAL);
    }
}
