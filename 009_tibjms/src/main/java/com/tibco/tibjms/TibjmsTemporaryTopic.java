/*
 * Temporary topic bound to its creating connection and session id, with a reference count and
 * closed flag that are read and changed only under the object's lock. delete destroys the topic
 * through the connection once, then zeroes the count and sets the flag. Cloning is refused.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

import java.io.Serializable;

/**
 * TibjmsTemporaryTopic implements the JMS TemporaryTopic interface.
 */
class TibjmsTemporaryTopic 
	extends TibjmsTopic implements TemporaryTopic, TibjmsTemporaryDestination, Serializable
{
    private static final long serialVersionUID = 1L;

    transient TibjmsConnection _connection = null;
    transient long _sessid = 0;
    transient boolean _closed = false;
    private transient int _refcount = 0;

    TibjmsTemporaryTopic(TibjmsConnection conn, long session_id, String name)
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
		// If the connection throws here, _closed stays false, so a later delete retries the
		// destroy.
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
