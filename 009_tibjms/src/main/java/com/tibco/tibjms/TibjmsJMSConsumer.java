/*
 * Adapts a TibjmsMessageConsumer to the simplified JMSConsumer interface for a TibjmsJMSContext.
 * Every constructor funnels into _init, which has the context build the underlying consumer,
 * registers this wrapper with the context, and starts the context when auto-start is on. The other
 * methods delegate to the wrapped consumer and rethrow checked JMSExceptions as runtime exceptions
 * built by the context, since JMSConsumer declares none. receiveBody adds body type conversion and
 * optional tracing around the receive.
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

public class TibjmsJMSConsumer implements JMSConsumer
{
    /**
     * Owning context, which supplies consumer creation, the registration list, auto-start, and the
     * connection and session used for tracing.
     */
    private TibjmsJMSContext _context = null;
    /**
     * The consumer that does the actual receiving; assigned in _init.
     */
    protected TibjmsMessageConsumer _consumer = null;

    TibjmsJMSConsumer(TibjmsJMSContext context, Destination destination, String selector, boolean noLocal) {
        // plain consumer with selector and noLocal
        _init(context, destination, null, false, false, selector, noLocal);
    }

    TibjmsJMSConsumer(TibjmsJMSContext context, Destination destination, String selector) {
        // plain consumer with selector
        _init(context, destination, null, false, false, selector, false);
    }

    TibjmsJMSConsumer(TibjmsJMSContext context, Destination destination) {
        // plain consumer, no selector
        _init(context, destination, null, false, false, null, false);
    }

    /**
     * Argument order differs: this constructor takes shared before durable, while _init takes
     * durable before shared, so the two swap positions when passed on.
     */
    TibjmsJMSConsumer(TibjmsJMSContext context, boolean shared, boolean durable, Topic topic, String subName) {
        // named topic subscription, no selector and no noLocal
        _init(context, topic, subName, durable, shared, null, false);
    }

    TibjmsJMSConsumer(TibjmsJMSContext context, Topic topic, String subName, String selector, boolean noLocal) {
        // durable topic subscription with selector
        _init(context, topic, subName, true, false, selector, noLocal);
    }

    /**
     * Always shared; durable chooses between a shared durable subscription and a shared
     * non-durable one, and noLocal is fixed to false.
     */
    TibjmsJMSConsumer(TibjmsJMSContext context, boolean durable, Topic topic, String subName, String selector) {
        // shared topic subscription with selector
        _init(context, topic, subName, durable, true, selector, false);
    }

    private void _init(TibjmsJMSContext context, Destination destination, String subName, boolean durable, boolean shared, String selector, boolean noLocal) {
        this._context = context;
        // Creation comes before registration, so the wrapper joins the context's list only after
        // an underlying consumer has been returned.
        this._consumer = this._context._createConsumer(destination, subName, durable, shared, selector, noLocal);
        this._context._addConsumerToList(this);
        // Called after registration, so the new consumer is already in the context's list when
        // start runs.
        if (_context.getAutoStart())
            _context.start();        
    }

    public void close()
    {
        try {
            _consumer.close();
            // Reached only if close succeeds; a failing close leaves the wrapper in the context's
            // list.
            _context._removeConsumerFromList(this); 
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
    }


    public MessageListener getMessageListener()
    {
        try {
            return _consumer.getMessageListener();
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
    }


    public String getMessageSelector()
    {
        try {
            return _consumer.getMessageSelector();
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
    }


    public Message receive()
    {
        try {
            return _consumer.receive();
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
    }


    public Message receive(long timeout)
    {
        try {
            return _consumer.receive(timeout);
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
    }


    public <T> T receiveBody(Class<T> c)
    {
        // Passes timeout 0, unlike receiveBodyNoWait, which passes -1.
        return receiveBody(c,0);
    }


    // timeout -1 means no wait
    @SuppressWarnings({ "unchecked", "null" })
    public <T> T receiveBody(Class<T> c,long timeout)
    {
        T rc = null;
        Message msg = null;
        // Tracing is on only when the context has a connection with a non-zero trace target; it is
        // computed once so the before and after records match.
        boolean trc = _context._connection != null && _context._connection._traceTarget != 0;
        
        if (c == null)
            throw new IllegalArgumentException("null class");

        String waitType = "Body";
        if (timeout == -1)
            waitType += "NoWait";
        
        try {

        if (trc)
            TibjmsxTrace.write(_context._connection._traceTarget, "before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}",
                    new Object[] {waitType, new Long(_context._connection._connid) ,new Long(_context._session._sessid) ,new Long(_consumer._consid)});

        // The requested class goes down along with the timeout; a null result means no message
        // arrived within the wait.
        msg = _consumer._receive(timeout,c);
            
            if (msg != null)
                {
                rc = (T)msg.getBody(c);
                // A message with no body throws MessageFormatRuntimeException instead of returning
                // null, so a null result here always means no message was received.
                if (rc == null)
                    {
                    throw new MessageFormatRuntimeException("The message has no body.");
                    }
                if (trc)
                    TibjmsxTrace.write(_context._connection._traceTarget, "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
                            new Object[] {waitType, new Long(_context._connection._connid) ,new Long(_context._session._sessid) ,new Long(_consumer._consid) , new Long(((TibjmsMessage)msg)._sequenceID) , ((TibjmsMessage)msg)._JMSMessageID != null ? ((TibjmsMessage)msg)._JMSMessageID : "{not set}"});
                }
            else if (trc)
                    TibjmsxTrace.write(_context._connection._traceTarget, "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received",
                            new Object[] {waitType, new Long(_context._connection._connid) ,new Long(_context._session._sessid) ,new Long(_consumer._consid)}); 
                 
        } catch (MessageFormatException e) {
            // MessageFormatException is a subclass of JMSException, so it must be caught first to
            // map to MessageFormatRuntimeException instead of a generic JMSRuntimeException.
            throw(TibjmsJMSContext._buildMessageFormatRuntimeException(e));
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
            
        return rc;
    }

    public <T> T receiveBodyNoWait(Class<T> c)
    {
        // -1 is the no-wait value, and it also labels trace records as BodyNoWait.
        return receiveBody(c,-1);
    }


    public Message receiveNoWait()
    {
        try {
            return _consumer.receiveNoWait();
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
    }


    public void setMessageListener(MessageListener listener)
    {
        try {
            _consumer.setMessageListener(listener);
        } catch (JMSException e) {
            throw(TibjmsJMSContext._buildJMSRuntimeException(e));
        }
    }

    public String toString() {
        // Delegates to the wrapped consumer, so the text describes that consumer.
        return _consumer.toString();
    }
}
