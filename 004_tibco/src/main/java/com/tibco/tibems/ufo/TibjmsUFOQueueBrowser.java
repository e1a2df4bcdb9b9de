/*
 * Wraps a JMS QueueBrowser and also acts as its own Enumeration, so every operation, including
 * each hasMoreElements and nextElement step, goes through _invoke. _invoke waits for a valid
 * connection on the shared TibjmsUFOConnection, runs the call on the current underlying browser,
 * and on a JMSException hands it to the connection, sleeps and retries. Browsed messages come back
 * as wrapper messages built by TibjmsUFOMessage.convertJMSMessage. resetBrowser swaps in a
 * replacement browser, and close releases it, unregisters from the session and clears the
 * references.
 */
package com.tibco.tibems.ufo;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * TIBCO EMS UFO is a wrapper for EMS TibjmsQueueBrowser.
 */
 class TibjmsUFOQueueBrowser implements QueueBrowser, Enumeration
{
	private QueueBrowser            _browser        = null;
	private TibjmsUFOConnection   _connection     = null;
	private TibjmsUFOSession      _session        = null;
	private Object                  _lock           = new Object();
	private TibjmsUFOQueue        _queue          = null;
	/**
	 * Selector given at construction and returned by getUFOMessageSelector; getMessageSelector
	 * asks the live browser instead.
	 */
	private String                  _msgSelector    = null;

	 private static final int _HASMOREELEMENTS_      = 0;
	 private static final int _NEXTELEMENT_          = 1;
	 private static final int _GETENUMERATION_       = 2;
	 private static final int _GETMESSAGESELECTOR_   = 3;
	 private static final int _GETQUEUE_             = 4;
	
	private Object _invoke(int methodTag, Object ... paras) 
		throws JMSException, NoSuchElementException
	{	
		TibjmsUFOConnection connection = null;
		QueueBrowser        browser    = null;
		
		while (true)
		{
			connection = _getConnection();
			connection.waitForValidConnection (true);
		
			try
			{
				browser       = _getBrowser();
				
				switch (methodTag)
				{
				case _HASMOREELEMENTS_:
					// Calls getEnumeration on the current browser at every step instead of keeping
					// an enumeration, so after resetBrowser the replacement is read.
					return new Boolean (browser.getEnumeration().hasMoreElements());
					
				case _NEXTELEMENT_:
					{
						Message msg  = (Message) browser.getEnumeration().nextElement();
						// Converts the raw message into the matching wrapper type bound to this
						// connection.
						return TibjmsUFOMessage.convertJMSMessage(connection, msg);
					}
						
				case _GETMESSAGESELECTOR_:
					return browser.getMessageSelector();
					
				case _GETQUEUE_:
					return _queue;
					
				case _GETENUMERATION_:
					// Returns this object, so callers enumerate through hasMoreElements and
					// nextElement below and get their retry handling.
					return this;
					
				default:
					throw new RuntimeException ("Invalid QueueBrowser's method: " + methodTag);
				}
				
			}
			catch (JMSException ex) 
			{ 
				connection.onJMSException (ex); 
			}
			finally
			{
				connection.finishUsingConnection ();
			}
			
			// sleep after a connection error to avoid a busy wait
			TibjmsUFOxUtil.sleepOnRecovery ();
		}
	}
	
	protected TibjmsUFOConnection _getConnection() throws JMSException
	{
		synchronized (_lock) 
		{
			if (_connection == null)
			{
				throw new IllegalStateException("Producer closed");
			}
			return _connection;
		}
	}
	
	protected QueueBrowser _getBrowser() throws JMSException
	{
		synchronized (_lock) 
		{
			if (_browser == null)
			{
				throw new IllegalStateException("Browser closed");
			}
			return _browser;
		}
	}
	
	
	TibjmsUFOQueueBrowser(TibjmsUFOConnection connection,
			                TibjmsUFOSession    session, 
							QueueBrowser          browser,
							TibjmsUFOQueue      aQueue,
							String                aMessageSelector) 
	{
		_connection  = connection;
		_session     = session;
		_browser     = browser;
		_queue       = aQueue;
		_msgSelector = aMessageSelector;
	}
	
	TibjmsUFOQueue getUFOQueue() { return _queue; }
	String getUFOMessageSelector() { return _msgSelector; }
	
	/**
	 * Only swaps the browser reference; unlike the producer, there are no settings to replay.
	 */
	void resetBrowser (QueueBrowser newBrowser) 
		throws JMSException
	{
		if (newBrowser == null) throw new JMSException ("null parameter");
		
		synchronized(_lock)
		{
			_browser     = newBrowser;
		}
		return;
	}
	
	 /**
	  * Any exception, including the IllegalStateException from a closed browser, is reported as
	  * false, so an enumeration loop simply ends.
	  */
	 public boolean hasMoreElements()
	{
		 try
		 {
			 return ((Boolean)_invoke(_HASMOREELEMENTS_)).booleanValue();
		 }
		 catch (Exception ex) 
		 {}
		 
		 return false;
	}
	
	 /**
	  * A JMSException becomes NoSuchElementException. A NoSuchElementException from the underlying
	  * enumeration is not a JMSException, so it passes straight through _invoke.
	  */
	 public Object nextElement()
		throws NoSuchElementException
	{
		try
		{
			return _invoke (_NEXTELEMENT_);
		}
		catch (JMSException ex)
		{
			throw new NoSuchElementException();
		}
	}
	
	 /**
	  * Follows the same sequence as the producer's close. An already null connection returns at
	  * once, and a missing browser only releases the connection. Otherwise the browser is closed,
	  * this wrapper is unregistered from its session, and all three references are cleared before
	  * the connection is released.
	  */
	 public void close()
		throws JMSException
	{
		TibjmsUFOConnection connection = null;
		TibjmsUFOSession    session    = null;
		QueueBrowser         browser    = null;

		synchronized (_lock) 
		{
			connection = _connection;
		}
		if (connection == null) return;
		connection.waitForValidConnection (true);
		
		synchronized(_lock)
		{
			browser    = _browser;
			session    = _session;
		}

        if (browser == null)
        {
            connection.finishUsingConnection ();
            return;
        }
		
		try
		{
			browser.close();
		}
		catch (JMSException ex)
		{
			connection.onJMSException (ex);
		}
		finally
		{
            session.unregisterBrowser (this);
			synchronized(_lock)
			{
				_session     = null;
				_browser     = null;
				_connection  = null;
			}
			connection.finishUsingConnection ();
		}
		return;
	}
	
	 public Enumeration getEnumeration()
		throws JMSException
	{
		 return (Enumeration)_invoke(_GETENUMERATION_);
	}
	
	 public String getMessageSelector()
		throws JMSException
	{
		 return (String)_invoke(_GETMESSAGESELECTOR_);
	}
	
	 public Queue getQueue()
		throws JMSException
	{
		 return (Queue)_invoke(_GETQUEUE_);
	}
	
}
