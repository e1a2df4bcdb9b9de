/*
 * Wraps a JMS MessageProducer so that each send, getter and setter runs inside a retry loop tied
 * to the shared TibjmsUFOConnection. The loop waits for a valid connection, makes the call on the
 * current underlying producer, and on a JMSException hands the error to the connection, sleeps and
 * tries again. Setters also record each value in fields under _lock, and resetProducer replays
 * those values onto a replacement producer before swapping it in, so settings survive the swap.
 * close releases the underlying producer, unregisters from the session and clears the references,
 * after which later sends, getters and setters fail in _getConnection.
 */
package com.tibco.tibems.ufo;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Topic;

public class TibjmsUFOMessageProducer  implements MessageProducer 
{
	
	/**
	 * The live producer that every call goes through. It is null once close has run, which makes
	 * _getProducer throw, and resetProducer replaces it.
	 */
	protected MessageProducer       _producer             = null;
	protected TibjmsUFOConnection _connection           = null;
	protected TibjmsUFOSession    _session              = null;
	/**
	 * The settings fields hold values set through this wrapper, not values read from the producer.
	 * They start at the JMS defaults (persistent delivery, priority 4, time to live 0, no delay),
	 * and resetProducer copies them onto a replacement producer.
	 */
	protected boolean               _disableMessageID     = false;
	protected boolean               _disableMessageTimeStamp = false;
	protected int                   _deliveryMode         = DeliveryMode.PERSISTENT;
	protected int                   _priority             = Message.DEFAULT_PRIORITY;
	protected long                  _timeToLive           = Message.DEFAULT_TIME_TO_LIVE;
	protected long                  _deliveryDelay        = 0;
    /**
     * Guards the reference fields and the recorded settings. It is held only for short reads and
     * writes, never across a call to the underlying producer.
     */
    protected Object                _lock                 = new Object();
    /**
     * Destination fixed at construction. The destination, queue and topic getters return it
     * without asking the producer.
     */
    protected TibjmsUFODestination _destination          = null;
	
 	/**
 	 * Method tags. Each one selects a branch in _send, _invoke or _setProducerParameter; a tag
 	 * handed to the wrong method reaches its default case and throws RuntimeException.
 	 */
 	private static final int _GETDELIVERYMODE_                      = 0;
	private static final int _GETDESTINATION_                       = 1;
	private static final int _GETDISABLEMESSAGEID_                  = 2;
	private static final int _GETDISABLEMESSAGETIMESTAMP_           = 3;
	private static final int _GETPRIORITY_                          = 4;
	private static final int _GETTIMETOLIVE_                        = 5;
	private static final int _SENDMSGWITHDEST_                      = 6;
	private static final int _SENDMSGWITHDESTPROP_                  = 7;
	private static final int _SENDMSG_                              = 8;
	private static final int _SENDMSGWITHPROP_                      = 9;
	private static final int _SETDELIVERYMODE_                      = 10;
	private static final int _SETDISABLEMESSAGEID_                  = 11;
	private static final int _SETDISABLEMESSAGETIMESTAMP_           = 12;
	private static final int _SETPRIORITY_                          = 13;
	private static final int _SETTIMETOLIVE_                        = 14;
	/**
	 * These two are protected, unlike the rest, so subclasses and the package can pass them to
	 * _invoke.
	 */
	protected static final int _GETQUEUE_                           = 15;
	protected static final int _GETTOPIC_                           = 16;
	private static final int _GETDELIVERYDELAY_                     = 17;
	private static final int _SETDELIVERYDELAY_                     = 18;
	private static final int _SENDMSGWITHDESTLSNR_                  = 19;
	private static final int _SENDMSGWITHDESTPROPLSNR_              = 20;
	private static final int _SENDMSGLSNR_                          = 21;
	private static final int _SENDMSGWITHPROPLSNR_                  = 22;


	/**
	 * paras[0] is the destination or null, and paras[1] is the message. For the variants with
	 * properties, paras[2..4] are the delivery mode (Integer), priority (Integer) and time to live
	 * (Long). For the asynchronous variants, paras[5] is the CompletionListener.
	 */
	private void _send(int sendMethod, Object ... paras) throws JMSException
	{
		MessageProducer     producer   = null; 
		TibjmsUFOConnection connection = null;
		TibjmsUFOSession    session    = null;
		
		// A null destination is allowed; the variants without a destination argument pass it. Any
		// other object that is not a wrapper destination is rejected before the connection is
		// touched.
		if (paras[0] != null && !(paras[0] instanceof TibjmsUFODestination))
		{
			throw new InvalidDestinationException("Invalid or foreign destination");
		}
		TibjmsUFODestination dest     = (TibjmsUFODestination)paras[0];
		// Unwrapped once, outside the retry loop, so every retry sends to the same underlying
		// destination.
		Destination          jmsDest  = (dest == null) ? null : dest.getJMSDestination();
		
		while (true)
		{
			connection = _getConnection();
			// Blocks until the connection is usable. The finishUsingConnection in the finally
			// block releases it whether this attempt succeeds, fails or throws.
			connection.waitForValidConnection(true);
			
			try
			{
				// A wrapper message is unwrapped to its underlying message, and any other Message
				// is passed through unchanged. For example, a TibjmsUFOObjectMessage goes out as
				// the ObjectMessage it wraps.
				Message   sendMsg = (Message)paras[1];

				if (paras[1] instanceof TibjmsUFOMessage)
				{
					sendMsg = ((TibjmsUFOMessage)paras[1]).getJMSMessage();
				}
				
				// Fetched inside the loop, so a retry after resetProducer uses the replacement
				// producer.
				producer = _getProducer();
				
				switch (sendMethod)
				{
				case _SENDMSG_:
					producer.send (sendMsg);
					break;
				case _SENDMSGWITHDEST_:
					producer.send (jmsDest, sendMsg);
					break;
				case _SENDMSGWITHDESTPROP_:
					producer.send (jmsDest, 
                                   sendMsg, 
                                   ((Integer)paras[2]).intValue(),
                                   ((Integer)paras[3]).intValue(),
                                   ((Long)paras[4]).longValue());
					break;
				case _SENDMSGWITHPROP_:
					producer.send ( sendMsg, 
                                    ((Integer)paras[2]).intValue(),
                                    ((Integer)paras[3]).intValue(),
                                    ((Long)paras[4]).longValue());
                    break;
				case _SENDMSGLSNR_:
					producer.send (sendMsg, (CompletionListener)paras[5]);
					break;
				case _SENDMSGWITHDESTLSNR_:
					producer.send (jmsDest, sendMsg, (CompletionListener)paras[5]);
					break;
				case _SENDMSGWITHDESTPROPLSNR_:
					producer.send (jmsDest, 
                                   sendMsg, 
                                   ((Integer)paras[2]).intValue(),
                                   ((Integer)paras[3]).intValue(),
                                   ((Long)paras[4]).longValue(),
                                   (CompletionListener)paras[5]);
					break;
				case _SENDMSGWITHPROPLSNR_:
					producer.send ( sendMsg, 
                                    ((Integer)paras[2]).intValue(),
                                    ((Integer)paras[3]).intValue(),
                                    ((Long)paras[4]).longValue(),
                                    (CompletionListener)paras[5]);
                    break;
				// The RuntimeException is not caught below, so it leaves the loop once the finally
				// block has run.
				default:					
					throw new RuntimeException ("Invalid MessageProducer's method: " + sendMethod);
				}
				
				// Runs only after the send returned normally. In a transacted session it marks the
				// session's transaction as active.
				session = _getSession ();
				if (session.getUFOTransacted()) session.setTransactionActive ();
				
				return;
			}
			catch (JMSException ex)
			{
				// The connection decides what happens to the error. If it returns, the finally
				// block releases the connection and the loop sleeps and repeats the whole send.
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
	

	/**
	 * Getter counterpart of _send, with the same wait, try, release and retry cycle. Flags,
	 * priority, delivery mode, time to live and delay come boxed from the live producer, not from
	 * the recorded fields. The destination tags just return _destination, though they still wait
	 * for a valid connection.
	 */
	protected Object _invoke ( int methodTag, Object ... paras) throws JMSException
	{
		MessageProducer     producer   = null; 
		TibjmsUFOConnection connection = null;
		
		while (true)
		{
			connection = _getConnection();
			connection.waitForValidConnection(true);
			
			try
			{
				producer = _getProducer();
				switch (methodTag)
				{
					case _GETDISABLEMESSAGEID_:
						return new Boolean (producer.getDisableMessageID());
					case _GETDISABLEMESSAGETIMESTAMP_:
						return new Boolean (producer.getDisableMessageTimestamp());
					case _GETPRIORITY_:
						return new Integer (producer.getPriority());
					case _GETDELIVERYMODE_:
						return new Integer (producer.getDeliveryMode());
					case _GETTIMETOLIVE_:
						return new Long (producer.getTimeToLive());
					case _GETDELIVERYDELAY_:
						return new Long (producer.getDeliveryDelay());
					case _GETDESTINATION_:
						return _destination;
					case _GETQUEUE_:
						// Casts the stored destination to the kind the caller asked for; a
						// destination of the other kind raises ClassCastException, which the
						// JMSException handler does not catch.
						return (( Queue)_destination);
					case _GETTOPIC_:
						return (( Topic)_destination);
					default:
						throw new RuntimeException ("Invalid MessageProducer's method: " + methodTag);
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
	
	
	/**
	 * Applies a setting in two steps. It first sets the value on the live producer, so a value the
	 * producer rejects is never recorded, and then stores it in the matching field under _lock.
	 * For example, setPriority(7) calls producer.setPriority(7), then stores _priority = 7, and a
	 * later resetProducer passes 7 to the replacement.
	 */
	private void _setProducerParameter ( int setMethod, Object ... paras) throws JMSException
	{
		MessageProducer     producer   = null; 
		TibjmsUFOConnection connection = null;
		
		while (true)
		{
			connection = _getConnection();
			connection.waitForValidConnection(true);
			
			try
			{
				producer = _getProducer();
				
				switch (setMethod)
				{
					case _SETDISABLEMESSAGEID_:
						producer.setDisableMessageID ((((Boolean)paras[0])).booleanValue());
                        break;
					case _SETDISABLEMESSAGETIMESTAMP_:
						producer.setDisableMessageTimestamp ((((Boolean)paras[0])).booleanValue());
                        break;
					case _SETPRIORITY_:
						producer.setPriority (((Integer)paras[0]).intValue());
						break;
					case _SETDELIVERYMODE_:
						producer.setDeliveryMode (((Integer)paras[0]).intValue());
						break;
					case _SETTIMETOLIVE_:
						producer.setTimeToLive (((Long)paras[0]).longValue());
						break;
					case _SETDELIVERYDELAY_:
						producer.setDeliveryDelay (((Long)paras[0]).longValue());
						break;
					default:
						throw new RuntimeException ("Invalid MessageProducer's method: " + setMethod);
				}
			
				// Checks for close again, since _producer may have been cleared after the call
				// above. In that case it throws IllegalStateException instead of recording a
				// value.
				synchronized (_lock) 
				{
					if (_producer == null)
					{
						throw new IllegalStateException("Producer closed");
					}
					
					switch (setMethod)
					{
						case _SETDISABLEMESSAGEID_:
							_disableMessageID =  (((Boolean)paras[0])).booleanValue();
                            break;
						case _SETDISABLEMESSAGETIMESTAMP_:
							_disableMessageTimeStamp =  (((Boolean)paras[0])).booleanValue();
							 break;
						case _SETPRIORITY_:
							_priority = ((Integer)paras[0]).intValue();
							break;
						case _SETDELIVERYMODE_:
							_deliveryMode = ((Integer)paras[0]).intValue();
							break;
						case _SETTIMETOLIVE_:
							_timeToLive =  ((((Long)paras[0])).longValue());
							break;
						case _SETDELIVERYDELAY_:
							_deliveryDelay = ((Long)paras[0]).longValue();
							break;
						default:
							throw new RuntimeException ("Invalid MessageProducer's method: " + setMethod);
					}
				}
			
				return;				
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
	
	/**
	 * Each of these accessors reads its field under _lock and turns null, meaning closed, into
	 * IllegalStateException. The loops call _getConnection before their try block, so that
	 * exception reaches the caller directly.
	 */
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
	
	protected TibjmsUFOSession _getSession() throws JMSException
	{
		synchronized (_lock) 
		{
			if (_session == null)
			{
				throw new IllegalStateException("Producer closed");
			}
			return _session;
		}
	}
	
	protected MessageProducer _getProducer() throws JMSException
	{
		synchronized (_lock) 
		{
			if (_producer == null)
			{
				throw new IllegalStateException("Producer closed");
			}
			return _producer;
		}
	}
	
	/**
	 * Stores the references only. It does not read settings from the given producer, so the
	 * recorded fields keep their defaults until a setter runs.
	 */
	TibjmsUFOMessageProducer (
            TibjmsUFOConnection connection, 
            TibjmsUFOSession    session, 
			MessageProducer       producer,
            TibjmsUFODestination destination
			) 
	{
		_connection  = connection;
		_session     = session;
		_producer    = producer;
        _destination = destination;
	}
	
    TibjmsUFODestination getUFODestination() { return _destination; }

    /**
     * Replaces the underlying producer. It snapshots the recorded settings under _lock, applies
     * them to newProducer without holding the lock, and only then swaps it in, so if any setter
     * throws, _producer is left as it was. A null producer is rejected with JMSException.
     */
    void resetProducer (MessageProducer  newProducer) 
        throws JMSException
    {
        if ( newProducer == null) throw new JMSException ("null parameter");
        
        boolean disableMessageID = false; 
        boolean disableMessageTStamp = false;
        int deliveryMode = 0;
        int priority = 0;
        long timeToLive = 0;
        long deliveryDelay = 0;
        
        synchronized(_lock)
        {
            disableMessageID = _disableMessageID;
            disableMessageTStamp = _disableMessageTimeStamp;
            deliveryMode = _deliveryMode;
            priority = _priority;
            timeToLive = _timeToLive;
            deliveryDelay = _deliveryDelay;
        }
        
        newProducer.setDisableMessageID(disableMessageID);
        newProducer.setDisableMessageTimestamp(disableMessageTStamp);
        newProducer.setDeliveryMode(deliveryMode);
        newProducer.setPriority(priority);
        newProducer.setTimeToLive(timeToLive);
        newProducer.setDeliveryDelay(deliveryDelay);
        
        synchronized(_lock)
        {
            _producer    = newProducer;
        }
    }
     public Destination getDestination() 
		 throws JMSException 
	{
        return (Destination)_invoke(_GETDESTINATION_);
	}
	
	 public void setDisableMessageID(boolean value)
		 throws JMSException 
	{
		 // Boxed to fit the Object varargs of _setProducerParameter, which unboxes it again in
		 // both of its switch statements.
		 _setProducerParameter(_SETDISABLEMESSAGEID_,new Boolean(value));
	}

	 public boolean getDisableMessageID() 
		 throws JMSException 
	{
		 return ((Boolean)_invoke(_GETDISABLEMESSAGEID_)).booleanValue();
	}
	
	 public void setDisableMessageTimestamp(boolean value) 
		 throws JMSException 
	{
		 _setProducerParameter(_SETDISABLEMESSAGETIMESTAMP_,new Boolean(value));
	}

	 public boolean getDisableMessageTimestamp() 
		 throws JMSException 
	{
		 return ((Boolean)_invoke(_GETDISABLEMESSAGETIMESTAMP_)).booleanValue();
	}
	
	 public void setDeliveryMode(int deliveryMode) 
		 throws JMSException 
	{
		 _setProducerParameter(_SETDELIVERYMODE_, new Integer(deliveryMode));
	}

	 public int getDeliveryMode() 
		 throws JMSException
	{
		 return ((Integer)_invoke(_GETDELIVERYMODE_)).intValue();
	}
	
	 public void setPriority(int defaultPriority) 
		 throws JMSException 
	   {
		 _setProducerParameter(_SETPRIORITY_, new Integer(defaultPriority));
	}

	 public int getPriority()
		 throws JMSException  
	{
		 return ((Integer)_invoke(_GETPRIORITY_)).intValue();
	}

	 public void setTimeToLive(long timeToLive) 
		 throws JMSException 
	{
		 _setProducerParameter(_SETTIMETOLIVE_, new Long(timeToLive));
	}

	 public long getTimeToLive()
		 throws JMSException 
	{
		 return ((Long)_invoke(_GETTIMETOLIVE_)).longValue();
	}

	 public void send(Destination destination, Message message)
		 throws JMSException 
	{
		 // The trailing nulls fill the property slots so the arguments match the layout _send
		 // documents.
		 _send(_SENDMSGWITHDEST_, destination, message, null, null, null);
	}

	 public void send(Destination destination, Message message, int deliveryMode, 
                      int priority, long timeToLive) 
		 throws JMSException 
	{
		 _send(_SENDMSGWITHDESTPROP_, destination, message, 
               new Integer(deliveryMode), new Integer(priority), new Long(timeToLive));
	}
	
	 public void send(Message message) 
		 throws JMSException
	{
		 // Null destination: _SENDMSG_ sends to the producer's own destination and never reads
		 // slot 0.
		 _send(_SENDMSG_, null, message, null, null, null);
	}
	
	 public void send(Message message, int deliveryMode,int priority, long timeToLive)
		 throws JMSException
	{
		 _send(_SENDMSGWITHPROP_, null, message, new Integer(deliveryMode),
               new Integer(priority), new Long(timeToLive));		
	}
	
	 public void setDeliveryDelay(long deliveryDelay)
		 throws JMSException
	{
		 _setProducerParameter(_SETDELIVERYDELAY_, new Long(deliveryDelay));
	}

	 public long getDeliveryDelay()
		 throws JMSException
	{
		 return ((Long)_invoke(_GETDELIVERYDELAY_)).longValue();
	}

	 public void send(Message message, CompletionListener completionListener)
		 throws JMSException
	{
		 // Nulls at slots 2 to 4 keep the listener at index 5, where each listener variant of
		 // _send reads it.
		 _send(_SENDMSGLSNR_, null, message, null, null, null, completionListener);
	}

	 public void send(Message message, int deliveryMode, int priority, long timeToLive,
                      CompletionListener completionListener)
		 throws JMSException
	{
		 _send(_SENDMSGWITHPROPLSNR_, null, message, new Integer(deliveryMode),
               new Integer(priority), new Long(timeToLive), completionListener);
	}

	 public void send(Destination destination, Message message,
                      CompletionListener completionListener)
		 throws JMSException
	{
		 _send(_SENDMSGWITHDESTLSNR_, destination, message, null, null, null, completionListener);
	}

	 public void send(Destination destination, Message message, int deliveryMode,
                      int priority, long timeToLive, CompletionListener completionListener)
		 throws JMSException
	{
		 _send(_SENDMSGWITHDESTPROPLSNR_, destination, message, new Integer(deliveryMode),
               new Integer(priority), new Long(timeToLive), completionListener);
	}

	 /**
	  * Reads the connection under _lock and returns at once if it is null, so a second close does
	  * nothing. Otherwise it waits for a valid connection, then snapshots the producer and
	  * session; if the producer is gone it only releases the connection. Otherwise it closes the
	  * producer and passes any JMSException to the connection. In every case it then unregisters
	  * from the session, clears all three references under _lock and releases the connection.
	  */
	 public void close()
		 throws JMSException
	{
		TibjmsUFOSession      session    = null;
		MessageProducer       producer   = null;
		TibjmsUFOConnection connection = null;

		synchronized (_lock) 
		{
			connection = _connection;
        }
		if (connection == null) return;
		
		connection.waitForValidConnection(true);
		
		synchronized (_lock) 
		{
			producer   = _producer;
            session    = _session;
		}
        if (producer == null)
        {
            connection.finishUsingConnection ();
            return;
        }
		
		try
		{
			producer.close();
		}
			catch (JMSException ex)
		{
			connection.onJMSException (ex);
		}
        finally
		{
            session.unregisterProducer (this);
			synchronized (_lock) 
			{
				_session   = null;
				_producer  = null;
				_connection = null;
			}
			connection.finishUsingConnection ();
		}
    }
	
	/**
	 * Best effort: a JMSException while fetching the producer is swallowed, so a closed wrapper
	 * prints as UFOProducer[producer=null]. The connection is released only if it was obtained.
	 */
	public String toString()
	{
		MessageProducer     producer      = null;
		TibjmsUFOConnection connection    = null;
		
		try
		{
		connection = _getConnection ();
		connection.waitForValidConnection(true);
		producer    = _getProducer ();
		}
		catch (JMSException ex) 
		{}
		finally
		{
			if (connection != null) 
				connection.finishUsingConnection ();
		}

		return "UFOProducer" + "[producer=" + producer + "]";
	}
}
