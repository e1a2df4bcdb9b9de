package com.tibco.tibjms;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/*
 * The Java (Internal) Implementation of the Tibco JMS QueueBrowser interface.
 *
 * @see javax.jms.QueueBrowser
 */
 
class TibjmsQueueBrowser implements QueueBrowser, Enumeration, TibjmsxConst {
	
	// The Session within which this Browser is created
    TibjmsSession       _session=null;

	// The Queue on which Browser has been requested
    TibjmsQueue         _queue=null;
	
	// The Selector for this MessageBrowser
    String              _selector=null;
	
	// The Lock for this QueueBrowser
    Object              _lock=new Object();
	
	// The Closed Falg for this QueueBrowser
    boolean             _closed=false;
	
	// The current Sequence number for this QueueBrowser
    private long        _lastSeq=0;

	// The time when last time we ask server for info
    private long        _askTime=0;
	
	// The NofStream whcih containing  the seqno sent by the server
    private TibjmsxStream NofStream=null;

	// Set when the server returned no list of sequence numbers
    private boolean      _lastRejected=false;

	// Set when a browse request has failed
    private boolean      _failed=false;
	
	// The current Message if any to be returned frm this QueueBrowser
    private TibjmsMessage        _message=null;

	// The Selector an object to be passed tothe server with a query request
    private TibjmsxStream        _selwire=null;
	
	// When set, expired messages are still returned
    boolean _forUndelivered=false;
	
	// The interval after which we retry send browse req to search for msgs
    private long _NO_MSG_WAIT_INTERVAL=5000; 
    
    /*
     * The constructor for a Queue Browser.
     *
     */
    TibjmsQueueBrowser (TibjmsSession session , TibjmsQueue queue, String selector, byte[] buffer)  throws  JMSException
    {
        // Only the constructor's own check; the stored queue is later passed to every browse query
        // on the session.
        if (!(queue instanceof TibjmsQueue))
           throw new InvalidDestinationException ("Foreign destinations not supported");
        _session=session ;
        _queue=queue ;
        _selector=selector ; 
        _processSelector(selector);
        // A buffer given at creation preloads the list of sequence numbers, so the first
        // hasMoreElements can ask for a message without fetching a list first.
        NofStream=(buffer==null)?null:new TibjmsxStream(buffer);
    }

    /**
     * The helper routine to process the Selectors
     *
     */
    void _processSelector(String selector)  throws  JMSException
    {
        // An empty selector is treated like none, and _selwire stays null.
        if (selector != null && selector.length () > 0) 
        {
           TibjmsxSelector sel=new TibjmsxSelector(selector);
           sel.buildTree();
           _selwire=sel.getWire();
        }
    }
    
    /**
     * The helper routine to extract list of seq nos from messages
     *  returned by browse request.
     *
     */
    private void _getList(TibjmsMessage msg) 
    {
        byte[] buffer =null ;
        try {
              // A missing or unreadable "seqs" property is treated the same way as no list.
              buffer=(byte[]) msg._getBytesProperty("seqs");
        } catch (JMSException e1) {buffer =null ;}
        if (buffer!=null) {
            // A fresh list restarts _lastSeq at 0 and clears any wait imposed by an earlier empty
            // reply.
            _lastSeq=0;
            _lastRejected=false ;
            NofStream = new TibjmsxStream (buffer);
        } else {
        	// A reply without a list only starts the wait when no numbers remain; an unfinished
        	// list keeps being used.
        	if(NofStream==null) {
               _askTime  = System.currentTimeMillis();
               _lastRejected=true;
        	}
        }
    }

   /**
     * Return whether another QueueBrowser element is available
     *
     */
    public boolean
    hasMoreElements () 
    {
        long next=0;        
        byte[] buffer=null;

        synchronized (_lock) {
          if (_closed || _failed ) return false;
          // A message fetched but not yet taken is reported without a new query, so repeated calls
          // are cheap.
          if (_message != null) return true;
      
          //  Wait before asking again after the server returned no sequence list
          if (_lastRejected && System.currentTimeMillis()-_askTime < _NO_MSG_WAIT_INTERVAL) 
                return false;
        	     
          // Each pass uses at most one sequence number; the loop repeats while numbers remain but
          // the message came back missing or expired.
          while (true) {
        	    if ( NofStream != null) { 
                    try {
                       next=NofStream.readVarLong();
                       // When the last number is read, the stream is dropped and that number is
                       // kept in _lastSeq, which is passed to later queries.
                       if(NofStream.available()==0) {  
                             NofStream=null;
                             _lastSeq=next;   
                                              /*ensure it to
                                              have a value
                                              when populated the next time */
         	             }
                    } catch (EOFException eof) {next=0;  NofStream=null;}
        	    }  
            try {
        	  // This still runs when no number was read (next is 0), so the reply can bring a new
        	  // list through _getList.
        	  TibjmsMessage msg= _session._queryBrowser (_queue, next, _lastSeq, _selector, _selwire);
              buffer=null ;
              buffer = (byte[]) msg._getBytesProperty("msg");
              if (buffer!=null) {                         
                  _message = TibjmsMessage.createFromBytes(buffer);
              }
              buffer=null;
              // Read the list only after taking the message, so a list in the same reply replaces
              // the used-up stream.
              _getList(msg);
              if (_message!=null && !_forUndelivered && _message._isExpired())
            	  _message=null; 
        	  // Returning false here is not final; a later call queries the server again.
        	  if (NofStream == null && _message == null)
                    return false;
               if (_message!=null)
                    return true;
               continue;
             } catch (Exception e) {_failed=true; NofStream=null; _selwire=null; _message=null; return false;}
          }
       }
    }

    /**
     * @ see javaldoc for  QueueBrowser
     *
     */
    public Object
    nextElement()   throws NoSuchElementException 
    {
        synchronized (_lock) {
           if (_closed)  throw new NoSuchElementException ("QueueBrowser is closed");
           if (_failed)  throw new NoSuchElementException ();
           // If nothing is pending, fetch through hasMoreElements; re-entering _lock on the same
           // thread does not block.
           if (_message == null)
             if (! hasMoreElements ())
                    throw new NoSuchElementException ();
           TibjmsMessage msg=_message;
           _message=null;
           return msg;
       }
    }


   /*
     * @ see javaldoc for Class QueueBrowser
     *
     */
    public void
    close ()  throws  JMSException
    {
        synchronized (_lock) { 
            // A second close does nothing and does not call the session again.
            if (_closed) return ;
            _closed=true;
            _session._closeBrowser(this);
            NofStream=null;  _selwire=null;  _message=null; return ;
        }
    }

    /**
     * @ see javaldoc for Class QueueBrowser
     *
     */
    public Enumeration
    getEnumeration ()  throws  JMSException
    {
        byte[] buffer =null ;
        _failed=false;
        try {
              // Sequence values 0 and 0 ask for a new list from the start; the browser itself is
              // returned, so every enumeration shares this state.
              TibjmsMessage msg = _session._queryBrowser (_queue, 0, 0, _selector, _selwire);
              buffer =null;
              buffer=(byte[]) msg._getBytesProperty("seqs");
              if (buffer!=null) {
                  _lastSeq=0;
                  NofStream = new TibjmsxStream (buffer);
              } else {
                    _askTime  = System.currentTimeMillis();
                    _lastRejected=true;
              }
        } catch (JMSException e) {_failed=true; throw e;
        } catch (Exception e) {
              _failed=true;
              JMSException je=new JMSException(e.getMessage());
              je.setLinkedException(e);
              throw je;
        }
        return this;
    }


    /**
     * @ see javaldoc for Class QueueBrowser
     * @return  String
     */
    public String
    getMessageSelector ()  throws  JMSException
    {
        return _selector;
    }

    /**
     * @ see javaldoc for Class QueueBrowser
     * @return  Queue
     */
    public Queue
    getQueue ()  throws  JMSException
    {
        return _queue;
    }
  
}
