/*
 * Represents a temporary queue tied to the connection and the session id that created it. A
 * synchronized reference count and closed flag go with it. delete asks the connection to destroy
 * the queue once and marks it closed, and later calls return without doing anything. clone always
 * throws.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

import java.io.Serializable;

/**
 * TibjmsTemporaryQueue implements the JMS TemporaryQueue interface.
 */
class TibjmsTemporaryQueue 
	extends TibjmsQueue implements TemporaryQueue, TibjmsTemporaryDestination, Serializable
{
    private static final long serialVersionUID = 1L;

    transient TibjmsConnection _connection = null;
    transient long _sessid = 0;
    transient boolean _closed = false;
    private transient int _refcount = 0;

    TibjmsTemporaryQueue(TibjmsConnection conn, long session_id, String name)
    {
    	super(name);
	_connection = conn;
	_sessid = session_id;
    }

    public Object clone() 
	throws CloneNotSupportedException
    {
    	throw new CloneNotSupportedException();
    }

    public void delete()
        throws JMSException
    {
	synchronized (this) 
	    {
		if (_closed)
		    return;
		// The connection call runs before the flag is set, so if it throws, the queue stays open
		// and delete can be called again.
		_connection._destroyTempDest(this);
		_refcount = 0;
		_closed = true;
	    }
    }
    
    public boolean _isClosed()
    {
	synchronized (this)
	    {
		return _closed;
	    }
    }

    public void _addRefCount()
    {
	synchronized (this)
	    {
		_refcount++;
	    }
    }
    
    public void _subtractRefCount()
    {
	synchronized (this)
	    {
		_refcount--;
	    }
    }
    
    public int _getRefCount()
    {
	synchronized (this)
	    {
		return _refcount;
	    }
    }

}
