/*
 * Wraps a broker temporary queue so that deleting it, reading its name and printing it all go
 * through a fault-tolerant connection that may be recovering. Each operation gets the connection
 * from _getConnection and calls waitForValidConnection(true) before it touches the underlying
 * queue. It calls finishUsingConnection when done and hands JMS errors to the connection's
 * onJMSException. _connection, _session and the inherited _destination are read under the private
 * _lock. A null _connection marks the queue as deleted: after that, getQueueName throws, toString
 * returns null and delete returns at once.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * This class implements the javax.jms.TemporaryQueue.
 */
class TibjmsUFOTemporaryQueue extends TibjmsUFOQueue
    implements TemporaryQueue
{
    private static final long serialVersionUID = 1L;

    /**
     * Set by the constructor and cleared only at the end of delete; null is the one deleted marker
     * that _getConnection and delete test.
     */
    private TibjmsUFOConnection         _connection = null;
    private TibjmsUFOSession            _session = null;

    /**
     * Guards this wrapper's own fields and its reads of the inherited _destination; it is per
     * instance, so calls on different wrappers do not block each other.
     */
    private Object                      _lock = new Object();

    /**
     * Copies the reference under the lock so the caller keeps one connection even if delete clears
     * the field meanwhile; once deleted it throws "Destination deleted" instead of returning null.
     */
    protected TibjmsUFOConnection _getConnection() throws JMSException {
        TibjmsUFOConnection connection;
	synchronized (_lock) {  	
            if (_connection == null) {
		throw new JMSException("Destination deleted");
            }
            connection = _connection;
	}
        return connection;
    }

    /*---------------------------------------------------------------------
    |
    | Constructors
    |
    |--------------------------------------------------------------------*/
    TibjmsUFOTemporaryQueue(TibjmsUFOConnection connection, 
                            TibjmsUFOSession session, 
		            TibjmsQueue queue) throws JMSException {
	super(queue);
        _connection = connection;
        _session = session;
    }


    /*---------------------------------------------------------------------
    |
    | Public methods
    |
    |--------------------------------------------------------------------*/

    /*
     * override super's clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so a temporary queue is never copied even though the parent queue wrapper
        // is cloneable.
        throw new CloneNotSupportedException();
    }

    /*
     * deletes the underlying temporary queue and unregisters it from its session
     */
    public void delete() throws JMSException {
        TibjmsUFOConnection connection = null;
	TibjmsUFOSession session = null;
        TibjmsQueue destination = null;

	synchronized (_lock) {
            connection = _connection;
        }
        // A repeated delete, or one after another thread already finished deleting, returns here
        // without contacting the server.
        if (connection == null) {
            // temporary destination already deleted
            return;
        }
	// Blocks until the connection is usable; this use must be released by the
	// finishUsingConnection call in the finally block.
	connection.waitForValidConnection(true);
        try {
	    synchronized (_lock) {
                destination = (TibjmsQueue)_destination;
	        session = _session;
	    }
	    if (destination != null) {
                ((TemporaryQueue)destination).delete();
	    }
        }
	catch (JMSException ex) {
	    // A failed server-side delete goes to the connection's error handling instead of being
	    // rethrown here, and the finally block still runs.
	    connection.onJMSException(ex);
	}
        finally {
            // unregister this temporary destination
            session.unregisterTempDestination(this);
        
            // Runs after the session unregister above, which happens even when the server-side
            // deletion failed; it releases the use begun by waitForValidConnection.
            connection.finishUsingConnection();
        }

	// set destination indicating it is deleted
	synchronized (_lock) {
	    // The queue is marked deleted only after cleanup; from here _getConnection throws and
	    // delete returns early.
	    _connection = null;
	}

        return;
    }


    /*
     * over-ride TibjmsUFOQueue
     */
    public String getQueueName() throws JMSException {
        // Retries until the underlying queue yields a name. A null destination or a caught
        // JMSException leads to sleepOnRecovery and another pass, while an exception from
        // _getConnection, such as after delete, ends the loop.
        TibjmsUFOConnection connection = null;
        TibjmsQueue destination = null;
        while (true) {
            connection = _getConnection();
	    connection.waitForValidConnection(true);
            try {
	        synchronized (_lock) {
                    destination = (TibjmsQueue)_destination;
 	        }
	        if (destination != null) {
                    return destination.getQueueName();
	        }
	    }
	    catch (JMSException ex) {
	        connection.onJMSException(ex);
	    }
            finally {
                // Releases the connection on every pass, including the pass that returns the name
                // from inside the try.
                connection.finishUsingConnection();
            }
            TibjmsUFOxUtil.sleepOnRecovery();
	}
    }

    /*
     * returns null if the destination has been deleted
     */
    public String toString() {
        // Unlike getQueueName this makes a single attempt and reports any failure, including a
        // deleted queue, as null instead of throwing.
        TibjmsUFOConnection connection = null;
        TibjmsQueue destination = null;

        try {
            connection = _getConnection();
	    connection.waitForValidConnection(true);
        }
        catch (JMSException ex) {
            return null;
        }

        try {
            destination = (TibjmsQueue)_getDestination();
            return destination.toString();
        }
        catch (JMSException ex) {
            return null;
        }
        finally {
            // Runs after the return value is computed, so the connection is released on both the
            // name path and the null path.
            connection.finishUsingConnection();
        }
    }

}
