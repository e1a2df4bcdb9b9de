/*
 * Adapts an XA connection and an always-transacted XA session into a JMS 2.0 context whose checked
 * JMS errors are rethrown as runtime exceptions. The factory constructor opens its own connection
 * and starts a new list of contexts. The second constructor, reached through createContext, reuses
 * that connection and list, so every context created from one root shares both. Local commit and
 * rollback are refused, and transaction control goes through the XAResource of the session.
 */
package com.tibco.tibjms;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.TransactionInProgressRuntimeException;
import javax.jms.XAJMSContext;

import java.util.Vector;

import javax.transaction.xa.XAResource;

public class TibjmsXAJMSContext extends TibjmsJMSContext implements XAJMSContext
{
    /******************************************************
     * Constructors
     ******************************************************/
    TibjmsXAJMSContext(TibjmsxCFImpl fac, String user, String password)
    {
        /*
         * Create connection
         */
        try
        {
            // The cast requires the factory to be a TibjmsXAConnectionFactory, otherwise a
            // ClassCastException is raised before any connection exists.
            _connection = (TibjmsXAConnection)((TibjmsXAConnectionFactory)fac).createXAConnection(user, password);
        }
        catch (JMSSecurityException e)
        {
            // This catch must precede the JMSException catch because JMSSecurityException is its
            // subclass, so security failures keep their own runtime type.
            throw _buildJMSSecurityRuntimeException(e);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }

	// Create an XA session, always transacted
        try
        {
            _session = _connection._createSession(0, true, JMSContext.SESSION_TRANSACTED, true);
        }
        catch (JMSException e)
        {
            // The connection was opened just above and belongs to this context, so it is closed
            // before rethrowing; a close failure is ignored so the session error is the one
            // reported.
            try
            {
                _connection.close();
            }
            catch (JMSException ee)
            {
                // Ignore
            }
            throw _buildJMSRuntimeException(e);
        }

        // This constructor starts a fresh list, with this context as its first entry.
        _contexts = new Vector<>();
        _contexts.add(this);
    }

    /**
     * On session failure nothing is closed here, because the connection is shared with the
     * contexts that already use it.
     */
    TibjmsXAJMSContext(TibjmsConnection connection, Vector<JMSContext> contexts)
    {
        _connection = connection;

        try
        {
            _session = _connection._createSession(0, true, JMSContext.SESSION_TRANSACTED, true);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }

        // The list is stored by reference, so adding this context makes it visible to every
        // context holding the same list.
        _contexts = contexts;
        _contexts.add(this);
    }

    /******************************************************
     * XAJMSContext Implementation
     ******************************************************/
    
    @Override
    public JMSContext createContext(int sessionMode)
    {
        TibjmsXAJMSContext jmsctx;

        // The closed check and the creation of the sibling context happen under one lock.
        synchronized (_lock)
        {
            // If closed, error
            if (_closed) throw new JMSRuntimeException("Context is closed");

            _clear = false;

            // Must be XAJMSContext.SESSION_TRANSACTED
            if (sessionMode != JMSContext.SESSION_TRANSACTED) throw new JMSRuntimeException("Illegal session mode for XAJMSContext");

            jmsctx = new TibjmsXAJMSContext(_connection, _contexts);
        }

        return jmsctx;
    }
    
    @Override
    public JMSContext getContext()
    {
        return this;
    }

    @Override
    public XAResource getXAResource()
    {
        // Relies on _session having been created as a TibjmsXASession; the cast fails otherwise.
        return ((TibjmsXASession)_session).getXAResource();
    }

    /******************************************************
     * JMSContext Implementation overrides
     ******************************************************/

    /*
     * Session commit
     */
    @Override
    public void commit()
    {
        // An XA context has no local transaction, so this always throws instead of committing.
        throw new TransactionInProgressRuntimeException("Should not be called for an XAJMSContext");
    }

    /*
     * Session rollback
     */
    @Override
    public void rollback()
    {
        throw new TransactionInProgressRuntimeException("Should not be called for an XAJMSContext");
    }

    /*
     * Utility methods
     */
    @Override
    public boolean getTransacted()
    {
        return super.getTransacted();
    }

    @Override
    public String toString()
    {
        // Prefixes the inherited description with "XA".
        return "XA" + super.toString();
    }
}
