package com.tibco.tibjms;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidClientIDRuntimeException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidDestinationRuntimeException;
import javax.jms.InvalidSelectorException;
import javax.jms.InvalidSelectorRuntimeException;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.JMSSecurityRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageNotWriteableRuntimeException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionInProgressRuntimeException;
import javax.jms.TransactionRolledBackException;
import javax.jms.TransactionRolledBackRuntimeException;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

/**
 *  Package tibjms implementation of JMSContext (internal use only).
 */
public class TibjmsJMSContext implements JMSContext, TibjmsxConst {

	/**
	 * The connection object.
	 */
	protected TibjmsConnection _connection = null;

	/**
	 * The session object.
	 */
	protected TibjmsxSessionImp _session = null;

	/**
	 * The list of contexts sharing the connection.
	 */
	protected Vector<JMSContext> _contexts = null;

	/**
	 * The list of producers created with this context.
	 */
	private LinkedList<TibjmsJMSProducer> _producers = null;

	/**
	 * The list of consumers created with this context.
	 */
	private LinkedList<TibjmsJMSConsumer> _consumers = null;

	/**
	 * Is this context closed?
	 */
	protected boolean _closed = false;

	/**
	 * Can the client ID still be set validly?
	 */
	protected boolean _clear = true;

	/**
	 * Connection auto start.
	 */
	private boolean _autoStart = true;

	/**
	 * Internal use only.<br>
	 * Lock used by all APIs created from this context.
	 */
	Object _lock = new Object();

	/**
	 * Internal use only.<br>
	 * Check if this JMSContext is closed.
	 * @throws IllegalStateRuntimeException - if the JMSContext is closed.
	 */
	private void _checkClosed() {
		if (_closed)
			throw new IllegalStateRuntimeException("Context is closed");
	}

	/**
	 * Internal use only.<br>
	 * Delegated constructor.
	 * @param ccf - The connection factory.
	 * @param userName - The user name.
	 * @param userPassword - The user password.
	 * @param sessionMode - The session mode.
	 */
	TibjmsJMSContext(TibjmsxCFImpl ccf, String userName, String userPassword, int sessionMode) {
		if (sessionMode != JMSContext.AUTO_ACKNOWLEDGE &&
			sessionMode != JMSContext.CLIENT_ACKNOWLEDGE &&
			sessionMode != JMSContext.DUPS_OK_ACKNOWLEDGE &&
			sessionMode != JMSContext.SESSION_TRANSACTED)
				throw new JMSRuntimeException("Illegal session mode for JMSContext");

		try {
			_connection = (TibjmsConnection)((TibjmsConnectionFactory)ccf).createConnection(userName, userPassword);
		} catch(JMSSecurityException e) {
			throw _buildJMSSecurityRuntimeException(e);
		} catch(JMSException e) {
			throw _buildJMSRuntimeException(e);
		}

		try {
			// The transacted flag is derived from the mode alone, so SESSION_TRANSACTED yields a
			// transacted session and the other three modes a non-transacted one with that
			// acknowledge mode.
			_session = _connection._createSession(0, sessionMode == JMSContext.SESSION_TRANSACTED, sessionMode, false);
		} catch(JMSException e) {
			// Must close the connection it was open
			try {
				_connection.close();
			} catch(JMSException e1) {}
    		throw _buildJMSRuntimeException(e);
		}

		// This constructor owns a new connection, so it starts a new sharing list holding only
		// itself; contexts made later by createContext join this same list.
		_contexts = new Vector<JMSContext>();
		_contexts.add(this);
	}

	/**
	 * Internal use only.<br>
	 *  Delegated constructor.
	 * @param connection - The connection.
	 * @param sessionMode - The session mode.
	 * @param contexts - The contexts sharing this connection.
	 */
	TibjmsJMSContext(TibjmsConnection connection, int sessionMode, Vector<JMSContext> contexts) {
        _connection = connection;
        try {
            // Unlike the first constructor, the session mode is not checked here, and a failure
            // does not close the connection, because it is shared with other contexts that still
            // use it.
            _session = _connection._createSession(0, sessionMode == JMSContext.SESSION_TRANSACTED, sessionMode, false);
	    } catch (JMSException e) {
    		throw _buildJMSRuntimeException(e);
	    }

        // The shared list is taken by reference, not copied, so every context on the connection
        // sees the same membership; close() relies on this to know when the last one is gone.
        _contexts = contexts;
        _contexts.add(this);
	}

	/**
	 * Internal use only.<br>
	 * Empty constructor.
	 */
	TibjmsJMSContext() {}
	/**
	 * Acknowledges all consumed messages of the session.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * acknowledge the messages due to some internal error.
	 * @throws IllegalStateRuntimeException - if the JMSContext is closed.
	 */
	public void acknowledge() {
		synchronized(_lock) {
			_checkClosed();
			TibjmsMessageConsumer consumer = null;

	        try {
	            // Only CLIENT_ACKNOWLEDGE contexts with at least one consumer acknowledge
	            // anything; in every other case the call returns silently, including on a
	            // transacted context.
	            if (_session.getAcknowledgeMode() != CLIENT_ACKNOWLEDGE || _consumers == null || _consumers.size() == 0)
	                return;

	        	// A trace target of zero means tracing is off, so the message is only formatted
	        	// and written when it is non-zero.
	        	if (_connection._traceTarget != 0) {
	        		TibjmsxTrace.write(_connection._traceTarget,"Acknowledge JMSContext conn={0,number,###0.##} sess={1,number,###0.##}",new Object[]{new Long(_connection._connid),new Long(_session._getSessid())});
	        	}

	            // Flag use in context.
	            _clear = false;

				// We have to pick on a consumer, this is a limitation of the JMS API, here we pick the oldest
				consumer = _consumers.getFirst()._consumer;

				// Request that we acknowledge all the messages using the selected consumer
	            _session._confirmJMSContext(consumer);

	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
	    }
	}

	/**
	 * Closes the JMSContext.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * close the JMSContext due to some internal error. For example,
	 * a failure to release resources or to close socket connection
	 * can lead to throwing of this runtime exception.
	 * @throws IllegalStateRuntimeException - if the JMS provider fails to
	 * close the JMSContext.
	 */
	public void close() {
        // The API-use check runs before the lock and before the closed test, so an illegal close
        // is rejected even on a context that is already closed.
        try {
            // Validate if the close API is supported for the calling context
            _session._checkLegalAPIUse(6);
        } catch(IllegalStateException e) {
    		throw _buildIllegalStateRuntimeException(e);
        }

		synchronized(_lock) {
			// Allow close multiple time
			if (_closed) {
				return;
			}

			// Flag used in context
			_clear = false;
			// The flag is set before any resource is released, so if a producer, session or
			// connection close throws, the context still counts as closed and a retry returns at
			// once without retrying the cleanup.
			_closed = true;

            try {
            	// Close all producers associated with the context
            	if (_producers != null) {
            		// Producers are closed before the session that created them; consumers are not
            		// closed here and are left to the session close.
            		for (TibjmsJMSProducer producer : _producers)
            			producer._producer.close();
            		_producers.clear();
            	}

            	// Close the session
				_session.close();

				// Close the connection if this is the last created context with this connection
				_contexts.remove(this);
				// The connection is closed only by the last context sharing it; an earlier context
				// removes itself and leaves the connection open for the others.
				if (_contexts.isEmpty()) {
	                _connection.close();
					// After this the field is null, so any later use of _connection on this
					// context fails; the _closed flag set above is what keeps the public methods
					// from reaching it.
					_connection = null;
				}

	        } catch(IllegalStateException e) {
        		throw _buildIllegalStateRuntimeException(e);
            } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
        }
	}

	/**
	 * Commits all messages done in this transaction and releases any
	 * locks currently held.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * commit the transaction due to some internal error.
	 * @throws IllegalStateRuntimeException - if the method is not called by a transacted JMSContext.
	 */
	public void commit() {
        // The transacted-use check runs before the lock and closed test, so a commit on a
        // non-transacted context fails with an IllegalStateRuntimeException even if it is also
        // closed.
        try {
            // Validate if commit is supported for this type of context
            _session._checkLegalAPIUse(3);
        } catch(IllegalStateException e) {
    		throw _buildIllegalStateRuntimeException(e);
        }


		synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag used in context
				_clear = false;

				// Commit the transactions
				_session.commit();

	        } catch(TransactionInProgressException e) {
        		// The specific transaction exceptions are caught before IllegalStateException and
        		// JMSException so callers get the matching runtime subtype instead of a plain
        		// JMSRuntimeException.
        		throw _buildTransactionInProgressRuntimeException(e);
		    } catch(TransactionRolledBackException e) {
	            throw _buildTransactionRolledBackRuntimeException(e);
	        } catch(IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
		}
	}

	/**
	 * Creates a QueueBrowser.
	 * @param queue - a Queue to access the messages.
	 * @param selector - only messages with properties matching the 
	 * message selector expression are delivered. A value of null or an empty string indicates 
	 * that there is no message selector for the message consumer.
	 * @return the QueueBrowser
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @throws JMSRuntimeException - if the session fails to create a queue browser 
	 * due to some internal error.
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public QueueBrowser createBrowser(Queue queue, String selector) {
		synchronized(_lock) {
			_checkClosed();
			try {
				// Flag used in context
				_clear = false;
				// Create a QueueBrowser
				return _session.createBrowser(queue, selector);

	        } catch(InvalidDestinationException e) {
				throw _buildInvalidDestinationRuntimeException(e);
			} catch(InvalidSelectorException e) {
				throw _buildInvalidSelectorRuntimeException(e);
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
		}
	}

	/**
	 * Creates a QueueBrowser.
	 * @param queue - a Queue to access the messages.
	 * @return the QueueBrowser
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @throws JMSRuntimeException - if the session fails to create a queue browser 
	 * due to some internal error.
	 */
	public QueueBrowser createBrowser(Queue queue) {
		synchronized(_lock) {
			_checkClosed();
			try {
				// Flag used in context
				_clear = false;
				// Create a QueueBrowser
				return _session.createBrowser(queue);

			} catch(InvalidDestinationException e) {
				throw _buildInvalidDestinationRuntimeException(e);
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
		}
	}

	/**
	 * Creates a BytesMessage.
	 * @return the BytesMessage.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
	public BytesMessage createBytesMessage() {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag used in context
				_clear = false;
				// Create a BytesMessage
				return _session.createBytesMessage();
	        } catch (JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * Creates a JMSConsumer for the specified destination, using a message
	 * selector and specifying whether messages published by its own
	 * connection should be delivered to it.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param destination - the Destination to access.
	 * @param messageSelector - only messages with properties matching the
	 * message selector expression are delivered. A value of null or an empty
	 * string indicates that there is no message selector for the message consumer.
	 * @param noLocal - if true, and the destination is a topic, then the consumer
	 * will not receive messages published by its own connection.
	 * @return the JMSConsumer.
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @see javax.jms.Session#createConsumer(Destination,String,boolean)
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public JMSConsumer	createConsumer(Destination destination, String messageSelector, boolean noLocal) {
    	synchronized(_lock) {
			// Creation is delegated to the TibjmsJMSConsumer constructor, so any runtime exception
			// from creating the underlying consumer comes from there rather than from this method.
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,destination, messageSelector, noLocal);
    	}
	}

	/**
	 * Creates a JMSConsumer for the specified destination, specifying
	 * a message selector.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param destination - the Destination to access.
	 * @param messageSelector - only messages with properties matching the
	 * message selector expression are delivered. A value of null or an empty
	 * string indicates that there is no message selector for the message consumer.
	 * @return the JMSConsumer.
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @see javax.jms.Session#createConsumer(Destination,String)
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public JMSConsumer	createConsumer(Destination destination, String messageSelector) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,destination, messageSelector);
    	}
	}

	/**
	 * Creates a JMSConsumer for the specified destination.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param destination - the Destination to access.
	 * @return the JMSConsumer.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @see javax.jms.Session#createConsumer(Destination)
	 */
	public JMSConsumer	createConsumer(Destination destination) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,destination);
    	}
	}

	/**
	 * Creates a JMSContext with the specified session mode.<br>
	 * This method can be used to create JMSContext objects that use the same connection.<br>
	 * The JMSContext can't have a sessionMode value of SESSION_TRANSACTED 
	 * if JMSContext.createContext() was called on a JMSContext created using 
	 * JMS_JAKARTA_TRANSACTED on a Jakarta EE environment.
	 * @param sessionMode - the acknowledgement mode of the session.
	 * @return the JMSContext.
	 * @throws IllegalStateRuntimeException - if createContext(SESSION_TRANSACTED)
	 * is called on a JMSContext created using JMS_JAKARTA_TRANSACTED on a Jakarta EE environment.
	 * @throws JMSRuntimeException - if a JMSContext cannot be
	 * created due to some internal error.
	 * @see javax.jms.JMSContext#JMS_JAKARTA_TRANSACTED
	 */
	public JMSContext createContext(int sessionMode) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the context
    		return new TibjmsJMSContext(_connection,sessionMode,_contexts);
    	}
	}

	/**
	 * Creates a JMSConsumer for the specified destination, specifying
	 * a message selector and specifying whether messages published by its own
	 * connection should be delivered to it.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param topic - the Topic to access.
	 * @param name - the name of the durable subscription.
	 * @param messageSelector - only messages with properties matching the
	 * message selector expression are delivered. A value of null or an empty 
	 * string indicates that there is no message selector for the message consumer.
	 * @param noLocal - if true, and the destination is a topic, then the consumer
	 * will not receive messages published by its own connection.
	 * @return the JMSConsumer.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @see javax.jms.Session#createDurableConsumer(Topic,String,String,boolean)
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public JMSConsumer	createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,topic, name, messageSelector, noLocal);
    	}
	}

	/**
	 * Creates a JMSConsumer for the specified destination.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param topic - the Destination to access.
	 * @param name - the name of the durable subscription.
	 * @return the JMSConsumer.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @see javax.jms.Session#createDurableConsumer(Topic,String)
	 */
	public JMSConsumer	createDurableConsumer(Topic topic, String name) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,false,true,topic, name);
    	}
	}

	/**
	 * Creates a MapMessage.
	 * @return the MapMessage.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
	public MapMessage createMapMessage() {
	   	synchronized(_lock) {
			_checkClosed();
		     try {
				// Flag used in context
				_clear = false;
				// Create a MapMessage
				return _session.createMapMessage();
		    } catch (JMSException e) {
    		throw _buildJMSRuntimeException(e);
        }
    	}
	}

	/**
	 * Creates a Message.
	 * @return the Message.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
	public Message createMessage() {
	   	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag used in context
				_clear = false;
				// Create a Message
				return _session.createMessage();
	        } catch (JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * Creates an ObjectMessage.
	 * @return the ObjectMessage.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
	public ObjectMessage	createObjectMessage() {
    	synchronized(_lock) {
			_checkClosed();
			try {
				// Flag used in context
				_clear = false;
				// Create an ObjectMessage
				return _session.createObjectMessage();
			} catch (JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	    	}
		}
	}

	/**
	 * Creates an ObjectMessage.
	 * @param object - the object to use to initialize.
	 * @return the ObjectMessage.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
	public ObjectMessage	createObjectMessage(Serializable object) {
    	synchronized(_lock) {
			_checkClosed();
			try {
				// Flag used in context
				_clear = false;
				// Create an ObjectMessage
				return _session.createObjectMessage(object);
			} catch (JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	    	}
		}
	}	

	/**
	 * Create a new JMSProducer object which can be used to configure
	 * and send messages.
	 * @return the new JMSProducer.
	 */
	public JMSProducer createProducer() {
    	// The producer is tracked in _producers so close() can close it; the list is created
    	// lazily on first use.
    	TibjmsJMSProducer producer = null;

        synchronized(_lock) {
        	_checkClosed();
            // Flag use in context
            _clear = false;
            // Create the producer
            producer = new TibjmsJMSProducer(this);

            // Add this producer to the list
            if (_producers == null)
            	_producers = new LinkedList<TibjmsJMSProducer>();
            _producers.add(producer);
        }

        return producer;
	}

	/**
	 * Creates a new Queue with the name.
	 * @param queueName - the name of the queue
	 * @return the new Queue with the name.
	 * @throws IllegalStateRuntimeException - if the method is called in a Jakarta EE web or EJB application in a component that is not allowed to use it.
	 * @throws JMSRuntimeException - if the session fails to create a Queue
	 * due to some internal error.
	 */
	public Queue createQueue(String queueName) {
		synchronized(_lock) {
			_checkClosed();
	    	try {
				// Flag used in context
				_clear = false;
				// Create the queue
				return _session.createQueue(queueName);

	        } catch(IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        } catch(IllegalArgumentException e) {
	    		throw _buildJMSRuntimeException(e);
	    	}
		}
	}

	/**
	 * Creates a JMSConsumer for the specified destination, specifying
	 * a name and message selector.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param destination - the Destination to access.
	 * @param sharedSubscriptionName - the shared subscription name.
	 * @param messageSelector - only messages with properties matching the
	 * message selector expression are delivered. A value of null or an empty
	 * string indicates that there is no message selector for the message consumer.
	 * @return the JMSConsumer.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @see javax.jms.Session#createSharedConsumer(Topic,String,String)
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public JMSConsumer	createSharedConsumer(Topic destination, String sharedSubscriptionName, String messageSelector) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,false,destination, sharedSubscriptionName, messageSelector);
    	}
	}

	/**
	 * Creates a shared non-durable subscription with the specified name on the
	 * specified topic.<br>
	 * If a shared non-durable subscription already exists with the same name on
	 * the same topic, and the same message selector and no shared JMSConsumer
	 * on the subscription exists then a JMSRuntimeException is thrown.<br>
	 * A client uses a JMSConsumer object to receive messages from this destination.
	 * @param destination - the Topic to access.
	 * @param sharedSubscriptionName - the shared subscription name.
	 * @return the JMSConsumer.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @see javax.jms.Session#createSharedConsumer(Topic,String)
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public JMSConsumer	createSharedConsumer(Topic destination, String sharedSubscriptionName) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,true,false,destination, sharedSubscriptionName);
    	}
	}

	/**
	 * Creates a shared durable subscription with the specified name on the
	 * specified topic and specifying a message selector.<br>
	 * If a shared durable subscription already exists with the same name and
	 * client identifier (if set), and the same topic, message selector and 
	 * noLocal value and no shared JMSConsumer on the subscription exists then
	 * a JMSRuntimeException is thrown.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param destination - the Topic to access.
	 * @param sharedSubscriptionName - the shared subscription name.
	 * @param messageSelector - only messages with properties matching the
	 * message selector expression are delivered. A value of null or an empty 
	 * string indicates that there is no message selector for the message consumer.
	 * @return the JMSConsumer.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @see javax.jms.Session#createSharedDurableConsumer(Topic,String,String)
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public JMSConsumer	createSharedDurableConsumer(Topic destination, String sharedSubscriptionName, String messageSelector) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,true,destination, sharedSubscriptionName, messageSelector);
    	}
	}

	/**
	 * Creates a shared durable subscription with the specified name on the
	 * specified topic.<br>
	 * If a shared durable subscription already exists with the same name
	 * and client identifier (if set), and the same topic, message selector and
	 * noLocal value and no shared JMSConsumer on the subscription exists then a
	 * JMSRuntimeException is thrown.<br>
	 * A client uses a JMSConsumer object to receive messages from a destination.
	 * @param destination - the Topic to access.
	 * @param sharedSubscriptionName - the shared subscription name.
	 * @return the JMSConsumer.
	 * @throws JMSRuntimeException - if the session fails to create a consumer due to some
	 * internal error or invalid arguments for consumer creation are specified.
	 * @throws InvalidSelectorRuntimeException - if the message selector is invalid.
	 * @throws InvalidDestinationRuntimeException - if an invalid destination is specified.
	 * @see javax.jms.Session#createSharedDurableConsumer(Topic,String)
	 * @see javax.jms.InvalidSelectorRuntimeException
	 */
	public JMSConsumer	createSharedDurableConsumer(Topic destination, String sharedSubscriptionName) {
    	synchronized(_lock) {
			_checkClosed();
    		// Flag use in context
    		_clear = false;
    		// Create the consumer
    		return new TibjmsJMSConsumer(this,true,true,destination, sharedSubscriptionName);
    	}
	}

	/**
	 * Creates a StreamMessage.
	 * @return the StreamMessage.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
    public StreamMessage createStreamMessage() {
       	synchronized(_lock) {
			_checkClosed();
            try {
				// Flag used in context
				_clear = false;
				// Create a StreamMessage
				return _session.createStreamMessage();
            } catch (JMSException e) {
                throw _buildJMSRuntimeException(e);
            }
       	}
    }

	/**
	 * Creates a TemporaryQueue.
	 * @return a new TemporaryQueue.
	 * @throws IllegalStateRuntimeException - if the method is called in a Jakarta EE web or EJB application in a component that is not allowed to use it.
	 * @throws JMSRuntimeException - if a TemporaryQueue cannot be
	 * created due to some internal error.
     */
    public TemporaryQueue createTemporaryQueue() {
		synchronized(_lock) {
			_checkClosed();
			try {
				// Flag used in context
				_clear = false;
				// Create the temp queue
				return _session.createTemporaryQueue();

	        } catch(IllegalStateException e) {
	            throw _buildIllegalStateRuntimeException(e);
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
		}
    }

	/**
	 * Creates a TemporaryTopic.
	 * @return a new TemporaryTopic.
	 * @throws IllegalStateRuntimeException - if the method is called in a Jakarta EE web or EJB application in a component that is not allowed to use it.
	 * @throws JMSRuntimeException - if a TemporaryTopic cannot be
	 * created due to some internal error.
     */
	public TemporaryTopic createTemporaryTopic() {
		synchronized(_lock) {
			_checkClosed();
			try {
				// Flag used in context
				_clear = false;
				// Create the temp topic
				return _session.createTemporaryTopic();
	
	        } catch(IllegalStateException e) {
	            throw _buildIllegalStateRuntimeException(e);
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
		}
	}

	/**
	 * Creates a TextMessage.
	 * @return the TextMessage.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
	public TextMessage	createTextMessage() {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag used in context
				_clear = false;
				// Create a TextMessage
				return _session.createTextMessage();
	        } catch (JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	    	}
		}
	}

	/**
	 * Creates a TextMessage with the specified body.
	 * @param body - the string used to initialize the message.
	 * @return the TextMessage.
	 * @throws JMSRuntimeException - if the message can't be created
	 * due to some internal error.
	 */
	public TextMessage	createTextMessage(String body) {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag used in context
				_clear = false;
				// Create a TextMessage
				return _session.createTextMessage(body);
	        } catch (JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	    	}
		}
    }

	/**
	 * Creates a new Topic with the name.
	 * @param topicName - the name of the Topic
	 * @return the new Topic with the name.
	 * @throws IllegalStateRuntimeException - if the method
	 * is called in a Jakarta EE web or EJB application in a component that
	 * is not allowed to use it.
	 * @throws JMSRuntimeException - if a Topic cannot be
	 * created due to some internal error.
	 */
	public Topic createTopic(String topicName) {
		synchronized(_lock) {
			_checkClosed();
	    	try {
				// Flag used in context
				_clear = false;
				// Create the topic
				return _session.createTopic(topicName);

	        } catch(IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        } catch(IllegalArgumentException e) {
	    		throw _buildJMSRuntimeException(e);
	    	}
		}
	}

	/**
	 * If true the provider ensures that message delivery to all the message
	 * consumers created by this context or any other contexts sharing the
	 * same connection is started.<br>
	 * If false the provider ensures that message delivery to all the message
	 * consumers created by this context or any other contexts sharing the
	 * same connection is stopped.<br>
	 * The default value is true.
	 * @return if message delivery to all the message consumers is started.
     */
    public boolean getAutoStart() {
    	boolean autoStart;
        // Only returns the stored flag; nothing in this class starts or stops the connection from
        // it.
        synchronized(_lock) {
			_checkClosed();

	        autoStart = _autoStart;
        }
        return autoStart;
    }

	/**
	 * Gets the client identifier for this connection.<br>
	 * This value is specific to the JMS Provider. It either is preconfigured
	 * by an administrator in a ConnectionFactory or assigned dynamically by
	 * the application by calling the setClientID method.
	 * @return the unique client identifier.
	 * @throws JMSRuntimeException - if the JMS provider fails to return
	 * the client ID for this connection due to some internal error.
	 */
	public String getClientID() {
    	synchronized(_lock) {
			_checkClosed();
    		String id = null;
        	try {
				id = _connection.getClientID();
        	} catch (JMSException e) {
    			throw _buildJMSRuntimeException(e);
	    	}
	        return id;
    	}
	}

	/**
	 * Gets the ExceptionListener object for this connection.
	 * @return the ExceptionListener for this connection.
	 * @throws JMSRuntimeException - if the exception listener
	 * cannot be retrieved due to some internal error.
	 */
	public ExceptionListener	getExceptionListener() {
    	synchronized(_lock) {
			_checkClosed();
        	ExceptionListener	ll = null;
	        try {
				ll = _connection.getExceptionListener();
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
	        return ll;
    	}
	}

	/**
	 * Gets the metadata for this connection.
	 * @return the connection metadata.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * get the connection metadata for this connection.
	 */
	public ConnectionMetaData	getMetaData() {
    	synchronized(_lock) {
			_checkClosed();
        	ConnectionMetaData mData = null;
	        try {
				mData = _connection.getMetaData();
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
	        return mData;
    	}
	}

	/**
	 * Returns the session mode.
	 * @return the acknowledgement mode of the JMSContext.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * return the acknowledge mode of the JMSContext due 
	 * to some internal error.
	 */
	public int getSessionMode() {
    	synchronized(_lock) {
			_checkClosed();
        	int ack = 0;
	        try {
	            ack = _session.getAcknowledgeMode();
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
	        return ack;
    	}
	}

	/**
	 * Indicates whether the session is in transacted mode.
	 * @return if the JMSContext is using a local transaction.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * return the transacted mode due to some internal error.
	 */
	public boolean getTransacted() {
    	synchronized(_lock) {
			_checkClosed();
        	boolean tran = false;
	        try {
	            tran = _session.getTransacted();
			} catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
	        return tran;
    	}
	}

	/**
	 * Stops a message delivery in this JMSContext, and restarts sending messages
	 * with the oldest unacknowledged message.<br>
	 * Calling recover() on a transacted JMSContext is ignored.<br>
	 * For JMS provider specific purpose the Message object for the previously 
	 * delivered and redelivered messages are dissociated from the original 
	 * messages and any updates to the headers or properties are not 
	 * included upon redelivery.<br>
	 * The order in which messages are sent to a particular consumer on a 
	 * JMSContext must be maintained, so redelivered messages can't be 
	 * kept separate from new messages and may be delivered to a JMSConsumer 
	 * (of a message listener) currently waiting for new messages.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * stop message delivery due to some internal error.
	 * @throws IllegalStateRuntimeException - if the method is called by a transacted
	 * JMSContext or the JMSContext is closed.
	 */
	public void recover() {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag used in context
				_clear = false;

				// Request the recover
	            _session.recover();

	        } catch(IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * Rolls back any messages done in this transaction and releases any locks
	 * currently held.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * rollback the transaction due to some internal error.
	 * @throws IllegalStateRuntimeException - if the JMSContext is not using a
	 * local transaction is closed or the method is called by a
	 * non-transacted JMSContext.
	 */
	public void rollback() {
		// Like commit(), the legal-use check is made before the closed test and outside the lock.
		try {
            // Validate if rollback is supported for this type of session
            _session._checkLegalAPIUse(4);

        } catch(IllegalStateException e) {
    		throw _buildIllegalStateRuntimeException(e);
        }

    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag used in context
				_clear = false;

				// Request the rollback
	            _session.rollback();

	        } catch(IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * If true the provider starts message delivery to all the message
	 * consumers created by this context or any other contexts sharing
	 * the same connection.<br>
	 * If false the provider stops message delivery to all the message
	 * consumers created by this context or any other contexts sharing
	 * the same connection.<br>
	 * The default value is true.
	 * @param autoStart - if true the provider starts
	 */
	public void setAutoStart(boolean autoStart) {
    	synchronized(_lock) {
			_checkClosed();
	        // Flag used in context
	        _clear = false;
	        // The flag is only stored here; whether consumers are started automatically depends on
	        // code that reads it.
	        _autoStart = autoStart;
    	}
	}

	/**
	 * Sets the client identifier for this connection.<br>
	 * You can't explicitly set the client ID if you use the default client ID.<br>
	 * However, you can explicitly set the client ID if your original client ID
	 * was provided by an administrator.<br>
	 * Even though an administrator may preconfigure a client ID in a ConnectionFactory
	 * and thereby create a connection with a predefined client ID, the method 
	 * setClientID can be used to set a client ID on this connection.<br>
	 * A preconfigured client ID can be overridden only once.<br>
	 * (You cannot set the client ID if one already exists, 
	 * whether it is a default client ID or an administratively configured client ID.)<br>
	 * The client ID of a Connection can't be changed while the Connection
	 * and other JMSContexts they created are in use.<br>
	 * The JMS specifications recommends setting the client ID 
	 * immediately after creating the Connection.
	 * @param clientID - the unique client identifier.
	 * @throws InvalidClientIDRuntimeException - if the JMS provider rejects the specified client ID.
	 * @throws IllegalStateRuntimeException - if the Connection is not in a state
	 * to have its client ID set or if the JMSContext has been closed.
	 * @throws JMSRuntimeException - if the JMS provider fails to set
	 * the client ID due to some internal error.
	 */
	public void setClientID(String clientID) {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Passes _clear so the connection can tell whether this context has done anything
				// else yet; _clear is cleared only after the call returns, so a rejected client ID
				// leaves the flag as it was and a later call still sees the same state.
				_connection.setClientIDFromContext(clientID, _clear);
				// Flag use in context
				_clear = false;

			} catch (InvalidClientIDException e) {
	    		throw _buildInvalidClientIDRuntimeException(e);
	        } catch (IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch (JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * Sets an ExceptionListener for this connection.<br>
	 * If a ExceptionListener is set for one of the contexts sharing a
	 * Connection then this ExceptionListener is set for all other contexts sharing
	 * the same Connection.
	 * @param listener - The exception listener
	 * @throws JMSRuntimeException - if an exception listener
	 * cannot be registered due to some internal error.
	 */
	public void setExceptionListener(ExceptionListener listener) {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag use in context
				_clear = false;

				// Set the Exception listener
		        _connection.setExceptionListener(listener);

	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * Starts (or restarts) delivery of incoming messages.<br>
	 * Call start to restart message delivery after a stop method call.<br>
	 * A call to start on a JMSContext with no stopped consumers is ignored.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * start message delivery due to some internal error.
	 * @throws IllegalStateRuntimeException - if JMSContext is closed.
	 */
	public void start() {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag use in context
				_clear = false;

				// Start the connection
		        _connection.start();

	        } catch(IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * Temporarily stops the message delivery of the connection.<br>
	 * This does not stop message delivery for threads running concurrently, Some
	 * messages that MessageListener maybe delivered after this method returns.
	 * @throws JMSRuntimeException - if the JMS provider fails to
	 * stop message delivery due to some internal error.
	 * @throws IllegalStateRuntimeException - if the JMSContext
	 *  is closed or if when the method is called receives on the JMSConsumers or 
	 *  when message listeners are delivering.
	 */
	public void stop() {
		// Here the legal-use check is made on the connection rather than the session, since stop
		// acts on the whole connection and therefore on every context sharing it.
		try {
            // Validate if the stop is supported for this type of session
            _connection._checkLegalAPIUse(7);

        } catch(IllegalStateException e) {
    		throw _buildIllegalStateRuntimeException(e);
        }

    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag use in context
				_clear = false;

				// Attempt to stop delivery
	            _connection.stop();

	        } catch(IllegalStateException e) {
	    		throw _buildIllegalStateRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	/**
	 * Unsubscribe a durable subscription that has been created by the client's Connection.<br>
	 * This method deletes the state being maintained on behalf of the subscriber by its provider.<br>
	 * It is erroneous for a client to delete a durable subscription while there is an active consumer for the subscription.<br>
	 * Also it is erroneous for a client to delete a shared durable subscription while there is more than one active consumer for the subscription.<br>
	 * A durable subscription is identified by a name specified by the client and by the client identifier if set.<br>
	 * If the client identifier was set when the durable subscription was created then a MessageConsumer,
	 * JMSConsumer or JMSContext making a subscription with the same name and same client identifier will fulfill it.
	 * If the client identifier was not set when the durable subscription was created then only an JMSContext or MessageConsumer with no client identifier can fulfill it.
	 * @param name - the name used to identify this subscription.
	 * @throws JMSRuntimeException - if the session fails to unsubscribe
	 * to the durable subscription due to some internal error.
	 * @throws InvalidDestinationRuntimeException - if invalid subscription name are specified.
	 */
	public void unsubscribe(String name) {
    	synchronized(_lock) {
			_checkClosed();
	        try {
				// Flag use in context
				_clear = false;

				_session.unsubscribe(name);

	        } catch(InvalidDestinationException e) {
				throw _buildInvalidDestinationRuntimeException(e);
	        } catch(JMSException e) {
	    		throw _buildJMSRuntimeException(e);
	        }
    	}
	}

	public String toString() {
		synchronized(_lock) {
			// Calling toString on a closed context throws, so the "Closed, " branch below is never
			// taken; the sharing count excludes this context itself, so two sharers print as
			// "Sharing Connection with 1 JMSContext".
			_checkClosed();
			String desc = "";
			desc = "JMSContext[" + 
                   (this._closed ? "Closed, " : "") + 
			       "AutoStart=" + this._autoStart + 
			       ((this._contexts.size() > 1 && !this._closed) ? ", Sharing Connection with " + (this._contexts.size()-1) + " JMSContext" + (this._contexts.size() > 2 ? "s" : "") : "") + "]" + 
			       "\n" +
			       this._connection + "\n" +
			       this._session;
			return desc;
		}
	}


    /**
     * Maps checked JMS exceptions to their runtime counterparts, most specific first; the order of
     * the catch clauses matters because every specific type is also a JMSException and would
     * otherwise be caught by the last clause.
     */
    protected TibjmsMessageConsumer _createConsumer(Destination destination,String subName,boolean durable, boolean createXmsg,String selector,boolean noLocal) {
    	try {
    		// The durable flag picks the label passed to the session, "Durable" for durable
    		// subscriptions and "Consumer" otherwise; the argument false between noLocal and the
    		// label is fixed for every consumer made through a context.
    		return _session._createConsumer(destination,subName,durable,createXmsg,selector,noLocal,false,durable ? "Durable" : "Consumer");
        } catch(InvalidDestinationException e) {
    		throw _buildInvalidDestinationRuntimeException(e);
        } catch(InvalidSelectorException e) {
    		throw _buildInvalidSelectorRuntimeException(e);
        } catch(IllegalStateException e) {
    		throw _buildIllegalStateRuntimeException(e);
        } catch(JMSException e) {
    		throw _buildJMSRuntimeException(e);
    	}
    }

	/**
	 * Add a consumer to the list.
	 * @param consumer The consumer to add.
	 */
	protected void _addConsumerToList(TibjmsJMSConsumer consumer) {
		// Consumers register themselves here after creation; acknowledge() uses the head of this
		// list, so the oldest live consumer is the one it acknowledges through.
		synchronized(_lock) {
			if (_consumers == null)
				_consumers = new LinkedList<TibjmsJMSConsumer>();
			_consumers.add(consumer);
		}
	}

	/**
	 * Remove a given consumer from the list.
	 * @param consumer The consumer to remove.
	 */
	protected void _removeConsumerFromList(TibjmsJMSConsumer consumer) {
		synchronized(_lock) {
			// The list is only created by _addConsumerToList, so this assumes at least one
			// consumer was added before any removal.
			_consumers.remove(consumer);
		}
	}

	/**
	 * Internal use only.<br>
	 * Get the URL of the active server.
	 * @return The URL of the active server, or null if the context is closed.
	 */
	protected String _getActiveURL() {
		synchronized(_lock) {
			// Returns null rather than throwing on a closed context, because the connection
			// reference may already have been cleared by close().
			if (_closed)
				return null;
			else
				return _connection.getActiveURL();
		}
	}


	/**
	 * Internal use only.<br>
	 * Build a JMSRuntimeException from a JMSException.
	 * @param e - The jms exception.
	 * @return The Runtime exception.
	 */
	protected static JMSRuntimeException _buildJMSRuntimeException(JMSException e) {
		// The message, error code and original exception are all carried over so the cause chain
		// is kept when checked exceptions become runtime ones.
		return new JMSRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}


	/**
	 * Internal use only.<br>
	 * Build a JMSRuntimeException from a IllegalArgumentException.
	 * @param e - The exception.
	 * @return The Runtime exception.
	 */
	protected static JMSRuntimeException _buildJMSRuntimeException(IllegalArgumentException e) {
		// An IllegalArgumentException has no JMS error code, so an empty string is passed in its
		// place.
		return new JMSRuntimeException(e.getMessage(),"",e);
	}

	/**
	 * Internal use only.
	 */
	protected static JMSRuntimeException _buildJMSRuntimeException(Exception e) {
		// Fallback for any other exception; like the IllegalArgumentException overload it has no
		// error code and passes an empty string.
		return new JMSRuntimeException(e.getMessage(),"",e);
	}

	/**
	 * Internal use only.<br>
	 * Build a MessageFormatRuntimeException from a MessageFormatException.
	 * @param e - The MessageFormatException
	 * @return The MessageFormatRuntimeException
	 */
	protected static MessageFormatRuntimeException _buildMessageFormatRuntimeException(MessageFormatException e) {
		return new MessageFormatRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build an InvalidSelectorRuntimeException from a InvalidSelectorException.
	 * @param e - The InvalidSelectorException
	 * @return The InvalidSelectorRuntimeException
	 */
	protected static InvalidSelectorRuntimeException _buildInvalidSelectorRuntimeException(InvalidSelectorException e) {
	    return new InvalidSelectorRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build an InvalidDestinationRuntimeException from a InvalidDestinationException.
	 * @param e - The InvalidDestinationException.
	 * @return The InvalidDestinationRuntimeException.
	 */
	protected static InvalidDestinationRuntimeException _buildInvalidDestinationRuntimeException(InvalidDestinationException e) {
	    return new InvalidDestinationRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build a JMSSecurityRuntimeException from a JMSSecurityException.
	 * @param e - The JMSSecurityException.
	 * @return The JMSSecurityRuntimeException.
	 */
	protected static JMSSecurityRuntimeException _buildJMSSecurityRuntimeException(JMSSecurityException e) {
		return new JMSSecurityRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build a MessageNotWriteableRuntimeException from  MessageNotWriteableException.
	 * @param e - The MessageNotWriteableException.
	 * @return The MessageNotWriteableRuntimeException.
	 */
	protected static MessageNotWriteableRuntimeException _buildMessageNotWriteableRuntimeException(MessageNotWriteableException e) {
		return new MessageNotWriteableRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build an IllegalStateRuntimeException from an IllegalStateException.
	 * @param e - The IllegalStateException
	 * @return The IllegalStateRuntimeException
	 */
	protected static IllegalStateRuntimeException _buildIllegalStateRuntimeException(IllegalStateException e) {
		return new IllegalStateRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build an TransactionRolledBackRuntimeException from an TransactionRolledBackException.
	 * @param e - The TransactionRolledBackException
	 * @return The TransactionRolledBackRuntimeException
	 */
	protected static TransactionRolledBackRuntimeException _buildTransactionRolledBackRuntimeException(TransactionRolledBackException e) {
		return new TransactionRolledBackRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build an TransactionInProgressRuntimeException from an TransactionInProgressException.
	 * @param e - The TransactionInProgressException
	 * @return The TransactionInProgressRuntimeException
	 */
	protected static TransactionInProgressRuntimeException _buildTransactionInProgressRuntimeException(TransactionInProgressException e) {
		return new TransactionInProgressRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}

	/**
	 * Internal use only.<br>
	 * Build an InvalidClientIDRuntimeException from an InvalidClientIDException.
	 * @param e - The InvalidClientIDException
	 * @return The InvalidClientIDRuntimeException
	 */
	protected static InvalidClientIDRuntimeException _buildInvalidClientIDRuntimeException(InvalidClientIDException e) {
		return new InvalidClientIDRuntimeException(e.getMessage(),e.getErrorCode(),e);
	}
}
