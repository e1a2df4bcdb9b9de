/*
 * XA adapter for one TibjmsSession. It tracks a state for each Xid locally and forwards every XA
 * verb to the resource manager held by the session's connection. start and end bracket work on the
 * session: start records the Xid as active and binds it to the session. end unbinds the Xid and
 * either marks it suspended (TMSUSPEND) or drops it. prepare, commit and rollback then act on Xids
 * that are not tracked as active or suspended here, and commit and rollback also clear the
 * session's records of delivered messages.
 */
package com.tibco.tibjms;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class TibjmsXAResource implements 
    XAResource,
    TibjmsxConst
{
    /**
     * Values stored in transactions: start records a Xid as active, and end with TMSUSPEND
     * switches it to suspended.
     */
    private static final int _TX_ACTIVE    = 0;
    private static final int _TX_SUSPENDED = 2;
    
    /**
     * Owning session; its lock serialises start, end and timeout calls into the manager, and its
     * connection supplies the manager and the trace target.
     */
    TibjmsSession _session;
    // Xid to	Integer mapping
    Map		transactions = new HashMap();
    /**
     * True from a successful start until the next end; while it is set, every start fails with
     * XAER_PROTO, so one branch is active at a time.
     */
    boolean 	txactive = false;
    /**
     * Xid of the rollback in progress, set by _rollback before the request and read, then cleared,
     * by RollbackCB when a matching reply arrives.
     */
    Xid		rbxid = null;
    
    TibjmsXAResource(TibjmsSession session)
    {
        _session = session;
    }
    
    // XAResource API Implementations

    public boolean setTransactionTimeout( int seconds )
	throws XAException
    {
	// Negative values are rejected; zero is passed through.
	if (seconds < 0)
	{
	    throw new XAException(XAException.XAER_INVAL);
	}

	synchronized (_session._sessionLock)
	{
	    // The value is kept by the connection's resource manager rather than in this object.
	    _session._connection._getXAResourceManager().setTimeout(seconds);
	}

	return true;
    }
    
    public int
    getTransactionTimeout()
	throws XAException
    {
	return _session._connection._getXAResourceManager().getTimeout();
    }

    public boolean isSameRM( XAResource xares )
	throws XAException
    {
	TibjmsXAResource otherRes;

	// Two resources count as the same RM only when their connections return the identical manager
	// object, compared with ==.
	if (xares instanceof TibjmsXAResource  == false) 
	{
	    // other XA resources are not tibjms
	    return false; 
	}

	otherRes = (TibjmsXAResource )xares;
	
	return ((otherRes._session._connection._getXAResourceManager() == 
		 (_session._connection._getXAResourceManager())));
    }

    public void
    start( Xid xid, int flags )
	throws XAException
    {
    	Integer state;

	if (_session._connection._traceTarget != 0)
	{
	    TibjmsxTrace.write (_session._connection._traceTarget, "xa start xid=" +
		    xid.toString() + " flags=" +
		    Integer.toHexString(flags));
	}	    

	// can not start while there is another active transaction
	if (txactive)
	{
    	    throw new XAException(XAException.XAER_PROTO);
	}

	// check if the xid being started is already in use
	state = (Integer) transactions.get(xid);

	// TMNOFLAGS needs an unknown Xid, TMRESUME needs one recorded as suspended, and TMJOIN passes
	// unchecked; any other value, including a combination of flags, gets XAER_INVAL.
	if (flags == TMNOFLAGS)
	{
	    // the xid is already in use
	    if (state != null)
	    {
	    	throw new XAException(XAException.XAER_DUPID);
	    }
	}
	// resume flags
	// check if the transaction is suspended before resume
	else if (flags == TMRESUME) 
	{
	    if (state == null)
	    {
            	throw new XAException(XAException.XAER_NOTA);
	    }
	    if (state.intValue() != _TX_SUSPENDED)
	    {
        	throw new XAException(XAException.XAER_PROTO);
	    }
	}
	// TMJOIN is accepted without further checks
	else if (flags != TMJOIN)
	{
            throw new XAException(XAException.XAER_INVAL);
	}

	// delegate the start to the resource manager
	synchronized (_session._sessionLock) {
		// The map and flag are updated only after startTx succeeds, so a JMSException leaves the
		// session unbound and the bookkeeping as before.
		try
		{
		    _session._connection._getXAResourceManager().startTx(xid, flags, _session._sessid);

		    // associate the current xid and the session
		    _session._setCurrentTransactionId(xid);
		}
		catch (JMSException e)
		{
	   	    throw new XAException(XAException.XAER_RMERR);
		}
	}

	// enrole the xid into management
	transactions.put(xid, new Integer(_TX_ACTIVE));
	txactive = true;
    }

    public void
    end( Xid xid, int flags )
	throws XAException
    {
	Integer     state;

	if (_session._connection._traceTarget != 0)
	{
	    TibjmsxTrace.write (_session._connection._traceTarget, "xa end xid=" +
		    xid.toString() + " flags=" +
		    Integer.toHexString(flags));
	}	    

	// end accepts a Xid only if start recorded it here.
	state = (Integer) transactions.get(xid);

	if (state == null)
	{
	    // After a failover the session flag is reset and txactive cleared, so the next start is
	    // not blocked, yet the caller still gets XAER_NOTA.
	    if (_session._xafailedover)
	    {
		_session._xafailedover = false;
		txactive = false;

	    	throw new XAException(XAException.XAER_NOTA);
	    }
	    throw new XAException(XAException.XAER_NOTA);
	}

	// txactive is cleared before the manager call, so even when endTx fails the resource can start
	// again, while the map entry stays as it was.
	txactive = false;
	synchronized (_session._sessionLock) {
	    
		try
		{
		    // dissociate the xid from the session
		    _session._setCurrentTransactionId(null);

		    // delegate to resource manager
		    _session._connection._getXAResourceManager().endTx(xid, flags, _session);
		}
		catch (Exception e)
		{
		    throw new XAException(XAException.XAER_RMERR);
		}	    
	}
	
	// With TMSUSPEND the Xid stays tracked for a later TMRESUME; any other flag removes it
	// locally.
	if (flags == TMSUSPEND)
	{
            transactions.put(xid, new Integer(_TX_SUSPENDED));
	} 
	else 
	{
	    transactions.remove(xid);
	}
    }

    public int 
    prepare( Xid xid )
	throws XAException
    {
	int status;

	if (_session._connection._traceTarget != 0)
	{
	    TibjmsxTrace.write (_session._connection._traceTarget, "xa prepare xid=" +
		    xid.toString());
	}	    

	// A Xid still tracked here has not been ended, so preparing it is a protocol error; untracked
	// Xids, including ones never started through this object, go to the manager.
	if ((Integer) transactions.get(xid) != null)
	{
    	    throw new XAException(XAException.XAER_PROTO);
	}

	try
	{
	    status = _session._connection._getXAResourceManager().prepareTx(xid);
	}
	catch (JMSException e)
	{
    	    throw new XAException(XAException.XAER_RMERR);
	}
    	return status;
    }

    public void
    commit(Xid xid, boolean onePhase )
	throws XAException
    {
	if (_session._connection._traceTarget != 0)
	{
	    TibjmsxTrace.write (_session._connection._traceTarget, "xa commit xid=" +
		    xid.toString() + " onephase=" +
		    (new Boolean(onePhase)).toString());
	}
	    
	Vector delivered;
	try
	{
	    _session._connection._getXAResourceManager().commitTx(xid, onePhase);
	    // Delivered-message records for this Xid are cleared only after a successful commit and
	    // passed to _source only when non-empty; the transactions map is untouched.
	    delivered = _session._clearDeliveredForXid(xid);

	    if (_session._source != null && delivered.size() > 0)
		_session._source._clearDelivered(delivered);

	}
	catch (JMSException e)
	{
    	    throw new XAException(XAException.XAER_RMERR);
	}
    }

    /**
     * Handles the manager's reply to a rollback request, using the consumer ids gathered before
     * the request and the Xid in the enclosing rbxid field.
     */
    class RollbackCB implements TibjmsxResponseCallback
    {
        HashMap _consumerIds;

        public RollbackCB(HashMap consumerIds)
        {
            _consumerIds = consumerIds;
        }

        public void onResponse(TibjmsMessage response)
        {
            Vector delivered;

            // Null replies and replies of any other type change nothing and leave rbxid set.
            if (response == null) {
                 return;
            }

            if (response._type != 10) {
                // other reply types are ignored
                return;
            }

            delivered = _session._onXARollbackReply(rbxid, _consumerIds);
            
            if (_session._source != null)
                _session._source._onXARollbackReply(delivered);
            
            rbxid = null;
        }
    }




    public void
    rollback( Xid xid )
	throws XAException
    {
	if (_session._connection._traceTarget != 0)
	{
	    TibjmsxTrace.write (_session._connection._traceTarget, "xa rollback xid=" +
		    xid.toString());
	}	    

        // With a source present, the rollback runs under its _ccRollbackLock, so it cannot
        // interleave with other code holding that lock.
        if (_session._source != null) {
            synchronized (_session._source._ccRollbackLock) 
            {
                _rollback(xid);
            }
        }
        else {
            _rollback(xid);
        }
    }

    private void _rollback(Xid xid)
    throws XAException
    {
        try
        {

            // Consumer ids are gathered before the request so the callback can use them; the last
            // argument to the manager is true exactly when that map is empty.
            HashMap consumerIds = _session._getConsumersForXid(xid);

            // Set before the request so RollbackCB finds the Xid when the reply is handled.
            rbxid = xid;

            _session._connection._getXAResourceManager().rollback(xid, new RollbackCB(consumerIds), (consumerIds.size() == 0));
        }
        catch (JMSException e) 
        {
            throw new XAException(XAException.XAER_RMERR);
        }

        // The local entry is removed only if the request did not throw.
        transactions.remove(xid);
    }

    public Xid[]
    recover( int flags )
	throws XAException
    {
	Xid xids[] = null;
	
	if (_session._connection._traceTarget != 0)
	{
	    TibjmsxTrace.write (_session._connection._traceTarget, "xa recover flag=" +
		    Integer.toHexString(flags));
	}

	try
	{
	    xids = _session._connection._getXAResourceManager().recover(flags);
	}
	catch (JMSException e)
	{
	    throw new XAException(XAException.XAER_RMERR);
	}

	// The manager's array is returned as is; this object's map takes no part in recovery.
	return xids;
    }
    
    
    public void
    forget( Xid xid )
	throws XAException
    {
	if (_session._connection._traceTarget != 0)
	{
	    TibjmsxTrace.write (_session._connection._traceTarget, "xa forget xid=" +
		    xid.toString());
	}	    

    	// Every call throws XAER_INVAL after tracing.
    	throw new XAException(XAException.XAER_INVAL);
    }

    void
    _clearTransactions()
    {
	// Empties the per-Xid map without resetting txactive or rbxid.
	transactions.clear();
    }
}
