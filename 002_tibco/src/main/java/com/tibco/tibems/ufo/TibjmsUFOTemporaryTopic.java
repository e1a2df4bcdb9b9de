/*
 * Wraps a broker temporary topic so that deleting it, reading its name and printing it go through
 * a fault-tolerant connection that may be in recovery. Every operation takes the connection from
 * _getConnection and waits with waitForValidConnection(true) before it uses the underlying topic.
 * It releases the connection with finishUsingConnection and passes JMS errors to onJMSException.
 * The private _lock guards _connection, _session and reads of the inherited _destination. Clearing
 * _connection in delete marks the topic deleted: getTopicName then throws, toString returns null
 * and a further delete does nothing.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopic;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/** 
 * this class implements the javax.jms.TemporaryTopic.
 */
class TibjmsUFOTemporaryTopic extends TibjmsUFOTopic
    implements TemporaryTopic
{
    private static final long serialVersionUID = 1L;

    /**
     * Non-null from construction until the end of delete; _getConnection and delete treat null as
     * deleted.
     */
    private TibjmsUFOConnection         _connection = null;
    private TibjmsUFOSession            _session = null;

    /**
     * Per-instance monitor for this wrapper's fields and for its reads of the inherited
     * _destination.
     */
    private Object                      _lock = new Object();

    /**
     * Returns the connection read under the lock, so a concurrent delete cannot null it between
     * the check and the return; a deleted topic raises "Destination deleted".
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
    TibjmsUFOTemporaryTopic(TibjmsUFOConnection connection, 
                            TibjmsUFOSession session, 
		            TibjmsTopic topic) throws JMSException {
	super(topic);
        _connection = connection;
        _session = session;
    }


    /*---------------------------------------------------------------------
    |
    | Public methods
    |
    |--------------------------------------------------------------------*/

    /*
     * override super's clone
     */
    public Object clone() throws CloneNotSupportedException {
        // Always refuses copying, overriding the cloneable parent topic wrapper.
        throw new CloneNotSupportedException();
    }

    /*
     * deletes the underlying temporary topic and unregisters it from its session
     */
    public void delete() throws JMSException {
        TibjmsUFOConnection connection = null;
        TibjmsTopic destination = null;
	TibjmsUFOSession session = null;

	synchronized (_lock) {
            connection = _connection;
        }

        // Covers repeated or concurrent deletes: once _connection is null nothing is sent to the
        // server.
        if (connection == null) {
            // temporary destination already deleted
            return;
        }
	// Waits for a usable connection; the matching release is finishUsingConnection in the finally
	// block.
	connection.waitForValidConnection(true);
       	
        try {
	    synchronized (_lock) {
                destination = (TibjmsTopic)_destination;
	        session = _session;
	    }
	    if (destination != null) {
                ((TemporaryTopic)destination).delete();
	    }
        }
	catch (JMSException ex) {
	    // Errors from the server-side delete are handed to the connection instead of escaping
	    // here, and unregistering still follows.
	    connection.onJMSException(ex);
	}
        finally {
            // unregister this temporary destination
            session.unregisterTempDestination(this);
        
            // Reached after unregisterTempDestination, which runs whether or not the server-side
            // delete succeeded; it ends the use started above.
            connection.finishUsingConnection();
        }

	// set destination indicating it is deleted
	synchronized (_lock) {
	    // Marking deleted comes after cleanup; later getTopicName calls throw and later deletes
	    // return immediately.
	    _connection = null;
	}

        return;
    }

    /*
     * implemented for TemporaryTopic
     */
    public String getTopicName() throws JMSException {
        // Overrides the parent's address-based name with the underlying topic's name. It loops
        // until that name is obtained: a null destination or a caught JMSException sleeps via
        // sleepOnRecovery and tries again, and a deleted topic stops the loop by throwing from
        // _getConnection.
        TibjmsUFOConnection connection = null;
        TibjmsTopic destination = null;

        while (true) {
            connection = _getConnection();
	    connection.waitForValidConnection(true);
            try {
		synchronized (_lock) {
                    destination = (TibjmsTopic)_destination;
		}
                if (destination != null) {
                    return destination.getTopicName();
		}
            }
            catch (JMSException ex) {
	        connection.onJMSException(ex);
            }
            finally {
                // Releases the connection on every pass, also when the name is returned from
                // inside the try.
                connection.finishUsingConnection();
            }
            TibjmsUFOxUtil.sleepOnRecovery();
	}
    }

    /*
     * returns null if the destination has been deleted
     */
    public String toString() {
        // One attempt only; any JMSException, including one for a deleted topic, becomes a null
        // result.
        TibjmsUFOConnection connection = null;
        TibjmsTopic destination = null;

        try {
            connection = _getConnection();
	    connection.waitForValidConnection(true);
        }
        catch (JMSException ex) {
            return null;
        }

        try {
            destination = (TibjmsTopic)_getDestination();
            return destination.toString();
        }
        catch (JMSException ex) {
            return null;
        }
        finally {
            // Also runs on the null path after a failed _getDestination, so each successful wait
            // is released.
            connection.finishUsingConnection();
        }
    }

}
