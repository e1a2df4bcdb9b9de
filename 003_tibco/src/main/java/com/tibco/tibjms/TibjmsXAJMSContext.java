package com.tibco.tibjms;

import java.util.Vector;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.TransactionInProgressRuntimeException;
import javax.jms.XAJMSContext;
import javax.transaction.xa.XAResource;

/**
 * An XA JMS Context
 * 
 * Used to provide access to the XAResource associated with the underlying XA session
 */
public class TibjmsXAJMSContext extends TibjmsJMSContext implements XAJMSContext {

    /**
     * Basic constructor
     * 
     * @param connectionFactoryImpl - the connection factory
     * @param userName - username to use (null if none)
     * @param password - password to use (null if none)
     */
    TibjmsXAJMSContext(TibjmsxCFImpl connectionFactoryImpl, String userName, String password) {
        // The cast assumes the factory passed in is an XA connection factory; any other kind fails
        // here with a ClassCastException.
        try {
            _connection = (TibjmsXAConnection) ((TibjmsXAConnectionFactory) connectionFactoryImpl).createXAConnection(userName, password);
        }
        catch (JMSSecurityException jsx) {
            // Security failures are mapped to their own runtime type so callers can tell an
            // authentication failure from other errors.
            throw _buildJMSSecurityRuntimeException(jsx);
        }
        catch (JMSException jx) {
            throw _buildJMSRuntimeException(jx);
        }

        // The session is created only after the connection exists; if it fails, the connection
        // opened above is closed so it does not leak.
        try {
            _session = _connection._createSession(0, true, 0, true);
        }
        catch (JMSException jx) {
            // close the connection
            try {
                // A failure while closing is dropped so that the original session error is the one
                // thrown.
                _connection.close();
            }
            catch (JMSException jxx) {
            }
            throw _buildJMSRuntimeException(jx);
        }

        // This context owns the connection, so it starts a fresh shared list; contexts made later
        // from it join the same list.
        _contexts = new Vector<>();
        _contexts.add(this);
    }

    /**
     * XA JMS Context constructor using an existing connection
     * 
     * @param connection - the TibjmsConnection
     * @param jmsContexts - a Vector of existing JMSContext's
     */
    TibjmsXAJMSContext(TibjmsConnection connection, Vector<JMSContext> jmsContexts) {
        // The connection is shared with the context that created this one and is not opened here.
        _connection = connection;
        try {
            // If the session cannot be created, nothing is closed, because the connection belongs
            // to the original context.
            _session = _connection._createSession(0, true, 0, true);
        }
        catch (JMSException jx) {
            throw _buildJMSRuntimeException(jx);
        }

        // This context joins the shared list, so all contexts on one connection can be found
        // together.
        _contexts = jmsContexts;
        _contexts.add(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.jms.JMSContext#createContext(int)
     */
    @Override
    public JMSContext createContext(int sessionMode) {
        // Checking closed state and creating the new context under one lock stops the context from
        // being closed partway through.
        synchronized (_lock) {
            if (_closed)
                throw new JMSRuntimeException("Context is closed");

            // we are being used
            _clear = false;

            // only SESSION_TRANSACTED is allowed for an XAJMSContext
            if ((sessionMode != SESSION_TRANSACTED))
                throw new JMSRuntimeException("Illegal session mode for XAJMSContext");

            // The new context reuses this connection and context list rather than opening another
            // connection.
            TibjmsXAJMSContext tibjmsJMSContext = new TibjmsXAJMSContext(_connection, _contexts);

            return tibjmsJMSContext;
        }
    }

    @Override
    public void commit() {
        // Transactions on an XA context are finished through its XAResource, so a local commit is
        // refused.
        throw new TransactionInProgressRuntimeException("Should not be called for an XAJMSContext");
    }

    /**
     * Get the associated Context for this session
     * 
     * @returns the Context
     */
    @Override
    public JMSContext getContext() {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.jms.JMSContext#getTransacted()
     */
    @Override
    public boolean getTransacted() {
        return super.getTransacted();
    }

    /**
     * Get the XA Resource for this session
     * 
     * @returns an XAResource
     */
    @Override
    public XAResource getXAResource() {
        // The cast holds because every constructor creates the session through the XA path.
        return ((TibjmsXASession) _session).getXAResource();
    }

    @Override
    public void rollback() {
        // Rollback is refused for the same reason as commit: the transaction manager drives
        // completion.
        throw new TransactionInProgressRuntimeException("Should not be called for an XAJMSContext");
    }

    @Override
    public String toString() {
        return "XA" + super.toString();
    }
}
