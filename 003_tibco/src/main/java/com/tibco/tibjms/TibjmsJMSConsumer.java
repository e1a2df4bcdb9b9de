/*
 * Adapts a classic message consumer to the JMS 2.0 simplified consumer API, rethrowing each
 * checked JMSException as a runtime exception built by the context. Every constructor funnels into
 * one initializer. That initializer asks the owning context to create the underlying consumer,
 * registers this wrapper in the context's consumer list, and starts the context when auto-start is
 * set. Receive, listener and selector calls delegate to the underlying consumer; receiveBody adds
 * tracing and body extraction.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSConsumer;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageListener;
import javax.jms.Topic;

/*
 * Simplified JMS consumer for JMS 2.0.
 */
public class TibjmsJMSConsumer implements JMSConsumer {

    private TibjmsJMSContext _context = null;
    protected TibjmsMessageConsumer _consumer = null;
    
    /**
     * Plain consumers pass no subscription name and set both durable and shared to false.
     */
    TibjmsJMSConsumer(TibjmsJMSContext context, Destination destination,
	    String messageSelector, boolean noLocal) { 
        _init(context, destination, null, false, false, messageSelector, noLocal);
    }
    
    TibjmsJMSConsumer(TibjmsJMSContext context, Destination destination,
	    String messageSelector) { 
	    _init(context, destination, null, false, false, messageSelector, false);
    } 
    
    TibjmsJMSConsumer(TibjmsJMSContext context, Destination destination) { 
	    _init(context, destination, null, false, false, null, false);
    } 
    
    /**
     * The caller picks both the shared and durable flags; there is no selector and noLocal is
     * false.
     */
    TibjmsJMSConsumer(TibjmsJMSContext context, boolean shared,
	    boolean durable, Topic topic, String subscriptionName) { 
	    _init(context, topic, subscriptionName, durable, shared, null, false);
    } 
    
    /**
     * Always durable and unshared, with the selector and noLocal passed through.
     */
    TibjmsJMSConsumer(TibjmsJMSContext context, Topic topic, String subscriptionName, 
	    String messageSelector, boolean noLocal) { 
	    _init(context, topic, subscriptionName, true, false, messageSelector, noLocal);
    }
    
    /**
     * Always shared; durability is the caller's choice and noLocal is fixed to false.
     */
    TibjmsJMSConsumer(TibjmsJMSContext context, boolean durable, Topic topic,
	    String subscriptionName, String messageSelector) { 
	    _init(context, topic, subscriptionName, durable, true, messageSelector, false);
    }

    private void _init(TibjmsJMSContext context, Destination destination,
	    String subscriptionName, boolean durable, boolean shared,
	    String messageSelector, boolean noLocal) {
	_context = context;
	_consumer = _context._createConsumer(destination, subscriptionName,
		durable, shared, messageSelector, noLocal);
	// Registration happens only after the underlying consumer exists, so if creation throws, the
	// context's list is left unchanged.
	_context._addConsumerToList(this);
        // Starting here means consumers from an auto-start context need no separate start call.
        if (_context.getAutoStart())
    	_context.start(); 
    }

    /*
     * Close the consumer.
     */    
    public void close() {
	try {
            // The underlying consumer is closed first; if that throws, the wrapper stays in the
            // context's list.
            _consumer.close();
            _context._removeConsumerFromList(this);
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	} 
    }
    
    /*
     * Get the message listener for this consumer.
     */    
    
    public MessageListener getMessageListener() {
	try {
            return _consumer.getMessageListener();
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	}
    }
    
    /*
     * Get the message selector for this consumer.
     */    
    
    public String getMessageSelector() {
	try {
            return _consumer.getMessageSelector();
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	}
    }
    
    /*
     * Receive the next message for this consumer.
     */    
    
    public Message receive() {
	try {
            return _consumer.receive();
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	}
    }
    
    /*
     * Wait up to <i>timeout</i> milliseconds for the next message for this consumer.
     */    
    
    public Message receive(long timeout) {
	try {
            return _consumer.receive(timeout);
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	}
    }
    
    /*
     * Receive the body of the next message for this consumer.
     */    
    public <T> T receiveBody(Class<T> c) {
	// Passes a timeout of 0, which receiveBody treats like any value other than -1 apart from the
	// trace label.
	return receiveBody(c, 0);
    }
    
    /*
     * Wait up to <i>timeout</i> milliseconds for the body of the next message for this consumer.
     */    
    
    public <T> T receiveBody(Class<T> c, long timeout) {
	Message m = null;
        T body = null;
        // The trace decision is made once, so the before and after trace lines are either both
        // written or both skipped.
        int tracing = _context._connection._traceTarget != 0 ? 1:0;
        
        // The class is checked before receiving, so a null type consumes no message.
        if (c == null) {
            throw new IllegalArgumentException("null class");
        }
        String tracing_msg = "Body";

        // a timeout of -1 marks the no-wait variant
        if (timeout == -1L) {
            tracing_msg += "NoWait";
        }

        try {
            if (tracing != 0) 
                TibjmsxTrace.write(_context._connection._traceTarget,
                    "before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}",
			new Object[]{tracing_msg, 
				new Long(_context._connection._connid),
				new Long(_context._session._sessid),
				new Long(_consumer._consid)});
		
	    // The target class goes to the receive call as well as to getBody.
	    m = _consumer._receive(timeout, c);

            if (m != null) {
	        body = m.getBody(c);
                // A message with a null body is rejected rather than returned, so a null result
                // means only that no message arrived.
                if (body != null) {
                    if (tracing != 0)
		        TibjmsxTrace.write(_context._connection._traceTarget,
		            "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
			    new Object[]{
			        tracing_msg, 
			        new Long(_context._connection._connid),
			        new Long(_context._session._sessid),
			        new Long(_consumer._consid),
			        new Long(((TibjmsMessage)m)._sequenceID),
			        ((TibjmsMessage)m)._JMSMessageID!=null?((TibjmsMessage)m)._JMSMessageID:"{not set}"
		            });
                } else {
                    throw new MessageFormatRuntimeException("The message has no body.");
                }
            } else {
	        if (tracing != 0)
		    TibjmsxTrace.write(_context._connection._traceTarget,
		        "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received",
			new Object[]{
			    tracing_msg, 
			    new Long(_context._connection._connid),
			    new Long(_context._session._sessid),
			    new Long(_consumer._consid)
		        });
            }
	} catch (MessageFormatException e) {
	    // MessageFormatException is caught before the JMSException it extends, so a body that
	    // cannot be assigned to the requested class keeps its specific runtime exception type.
	    throw TibjmsJMSContext._buildMessageFormatRuntimeException(e);
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	}
	return (T)body;
    }
    
    /*
     * Receive the body of the next message for this consumer if one is immediately available.
     */    
    
    public <T> T receiveBodyNoWait (Class<T> c) {
	// Passing -1 switches the trace label to BodyNoWait.
	return receiveBody(c, -1);
    }
    
    /*
     * Receive the next message for this consumer if one is immediately available.
     */    
    
    public Message receiveNoWait() {
	try {
            return _consumer.receiveNoWait();
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	}
    }
    
    /*
     * Set the message listener for this consumer.
     */    
    
    public void setMessageListener(final MessageListener listener) {
	try {
            _consumer.setMessageListener(listener);
	} catch (JMSException e) {
	    throw TibjmsJMSContext._buildJMSRuntimeException(e);
	}
    }
    
    public String toString() {
    	// The wrapper prints exactly as the consumer it holds.
    	return _consumer.toString();
    }

}
