/*
 * Implements the JMS 2.0 simplified producer on top of a classic message producer that the
 * context's session creates with no fixed destination. Message properties and three headers
 * (correlation ID, reply-to, type) are kept in this object and stamped onto each message just
 * before it is sent, while delivery mode, priority, time to live, delay and the disable flags are
 * passed straight through to the wrapped producer. Checked JMSExceptions are turned into unchecked
 * runtime exceptions by the context's builder helpers, choosing the most specific one that
 * matches. State access and sending run under _lock, and setters return this so calls can be
 * chained.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class TibjmsJMSProducer
    implements 
    JMSProducer,
    TibjmsxConst
{
    //
    // Constructors
    //
    
    TibjmsJMSProducer(
        TibjmsJMSContext context)
    {
        // The context must already hold a live session, because the constructor immediately asks
        // it for the underlying producer.
        this._context = context;

        try {
            // A null destination makes the producer unidentified, so every send must name its
            // destination; for example send(queue, "hi") passes queue through to _producer.send.
            this._producer =
                (TibjmsMessageProducer)this._context._session.createProducer(null);
        } catch(javax.jms.IllegalStateException jmsx) {
            // The IllegalStateException clause has to come before the JMSException clause, since
            // it is a subclass; it maps to the dedicated illegal-state runtime exception rather
            // than the generic one.
            throw TibjmsJMSContext._buildIllegalStateRuntimeException(jmsx);
        } catch(JMSException jmsx) {
            throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
        }
    }
    
    //
    // Attributes
    //
    
    private TibjmsJMSContext  _context            = null;
    /**
     * The wrapped producer is the only holder of the delivery settings; the getters and setters
     * for mode, priority, time to live, delay and the disable flags read and write it directly.
     */
    protected TibjmsMessageProducer  _producer           = null;
    
    /**
     * Header values held here are null until set; while null, _send leaves the message's own
     * header untouched.
     */
    private String            _JMSCorrelationID   = null;
    private Destination       _JMSReplyTo         = null;
    private String            _JMSType            = null;
    /**
     * When null, _send uses the blocking send; when set, it uses the asynchronous send overload
     * that reports to this listener.
     */
    private CompletionListener _completionListener  = null;
    
    /**
     * Created lazily by the first setProperty call, so both null and an empty map mean no
     * properties; every reader checks for null first.
     */
    HashMap<String,Object> _props = null;
    
    //
    // Synchronization
    //

    Object _lock = new Object();
    
    public JMSProducer clearProperties()
    {
        synchronized(this._lock) {
            // Clearing keeps the map allocated, so later sets reuse it; with no map there is
            // nothing to do.
            if (this._props != null) this._props.clear();
        }
        return this;
    }

    public CompletionListener getAsync()
    {
        synchronized(this._lock) {
            return this._completionListener;
        }
    }

    public boolean getBooleanProperty(String name)
    {
        synchronized(this._lock) {
            try {
                // The stored value, or null when no map exists, is converted by TibjmsMessage to
                // the requested type. A MessageFormatException is caught before the general
                // JMSException so the caller gets the format-specific runtime exception.
                return TibjmsMessage.asBoolean(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public byte getByteProperty(String name)
    {
        synchronized(this._lock) {
            try {
                // Same conversion pattern as the boolean getter; a value that cannot become a byte
                // surfaces as a MessageFormatRuntimeException.
                return TibjmsMessage.asByte(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public long getDeliveryDelay()
    {
        synchronized(this._lock) {
            try {
                // Read from the wrapped producer rather than a local field, so it always reflects
                // the last setDeliveryDelay.
                return this._producer.getDeliveryDelay();
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public int getDeliveryMode()
    {
        synchronized(this._lock) {
            try {
                // Returns the producer's current mode, which setDeliveryMode restricts to
                // PERSISTENT or NON_PERSISTENT.
                return this._producer.getDeliveryMode();
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public boolean getDisableMessageID()
    {
        synchronized(this._lock) {
            try {
                return this._producer.getDisableMessageID();
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public boolean getDisableMessageTimestamp()
    {
        synchronized(this._lock) {
            try {
                return this._producer.getDisableMessageTimestamp();
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public double getDoubleProperty(String name)
    {
        synchronized(this._lock) {
            try {
                return TibjmsMessage.asDouble(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public float getFloatProperty(String name)
    {
        synchronized(this._lock) {
            try {
                return TibjmsMessage.asFloat(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public int getIntProperty(String name)
    {
        synchronized(this._lock) {
            try {
                return TibjmsMessage.asInteger(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public String getJMSCorrelationID()
    {
        synchronized(this._lock) {
            return this._JMSCorrelationID;
        }
    }

    public byte[] getJMSCorrelationIDAsBytes()
    {
        // Both byte-array correlation ID methods always throw; only the String form set through
        // setJMSCorrelationID is stored and applied.
        throw new UnsupportedOperationException("CorrelationID as byte array is not supported");
    }

    public Destination getJMSReplyTo()
    {
        synchronized(this._lock) {
            return this._JMSReplyTo;
        }
    }

    public String getJMSType()
    {
        synchronized(this._lock) {
            return this._JMSType;
        }
    }

    public long getLongProperty(String name)
    {
        synchronized(this._lock) {
            try {
                return TibjmsMessage.asLong(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public Object getObjectProperty(String name)
    {
        synchronized(this._lock) {
            // Returns the stored object unconverted, or null when the name was never set or no
            // property has been set at all.
            return this._props == null ? null : this._props.get(name);
        }
    }

    public int getPriority()
    {
        synchronized(this._lock) {
            try {
                return this._producer.getPriority();
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public Set<String> getPropertyNames() 
    {
        synchronized(this._lock) {
            // This is the map's live key set, so later puts show through it, and removing a key
            // from it removes the property itself.
            if (this._props != null) return this._props.keySet();
            // Without a map, a new empty set is returned each time.
            return new HashSet<String>();
        }
    }

    public short getShortProperty(String name)
    {
        synchronized(this._lock) {
            try {
                return TibjmsMessage.asShort(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public String getStringProperty(String name)
    {
        synchronized(this._lock) {
            try {
                return TibjmsMessage.asString(this._props == null ? null : this._props.get(name), name);
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public long getTimeToLive()
    {
        synchronized(this._lock) {
            try {
                return this._producer.getTimeToLive();
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
    }

    public boolean propertyExists(String name)
    {
        synchronized(this._lock) {
            // Returns true even when the stored value is null, since only the key is checked.
            return this._props != null ? this._props.containsKey(name) : false;
        }
    }

    public JMSProducer send(
        Destination destination,
        Message message)
    {
        // Sending under the lock keeps properties, headers and the listener from changing while a
        // message is being prepared and sent.
        synchronized(this._lock) {
            this._send(destination, message);
        }
        return this;
    }

    public JMSProducer send(
        Destination destination,
        String text)
    {
        // The message is built before taking the lock because creation depends only on the
        // context, not on this producer's state.
        TextMessage msg = this._context.createTextMessage(text);
        synchronized(this._lock) {
            this._send(destination, msg);
        }
        return this;
    }

    public JMSProducer send(
        Destination destination,
        Map<String,Object> map)
    {
        MapMessage msg = this._context.createMapMessage();
        // A null map skips the copy loop, so an empty MapMessage is still sent.
        if (map != null) {
            try {
                for (String name : map.keySet())  {
                    // Each entry is copied with setObject; a value of a type a MapMessage cannot
                    // hold raises MessageFormatException, converted here before anything is sent.
                    msg.setObject(name, map.get(name));
                }
            } catch(MessageFormatException jmsx) {
                throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
            } catch(MessageNotWriteableException jmsx) {
                throw TibjmsJMSContext._buildMessageNotWriteableRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        synchronized(this._lock) {
            this._send(destination, msg);
        }
        return this;
    }

    public JMSProducer send(
        Destination destination,
        byte[] bytes)
    {
        BytesMessage msg = this._context.createBytesMessage();
        // A null array sends an empty BytesMessage instead of failing.
        if (bytes != null) {
            try {
                msg.writeBytes(bytes);
            } catch(MessageNotWriteableException jmsx) {
                throw TibjmsJMSContext._buildMessageNotWriteableRuntimeException(jmsx);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        synchronized(this._lock) {
            this._send(destination, msg);
        }
        return this;
    }

    public JMSProducer send(
        Destination destination,
        Serializable obj)
    {
        // The object goes straight to the context, which builds the ObjectMessage around it before
        // the lock is taken.
        ObjectMessage msg = this._context.createObjectMessage(obj);
        synchronized(this._lock) {
            this._send(destination, msg);
        }
        return this;
    }

    // Applies this producer's properties and headers to the message
    // and sends it through the underlying message producer.
    private void _send(
        Destination destination,
        Message message)
    {
        // Checked before any property or header is written, so a null message fails with a format
        // error instead of a NullPointerException later.
        if (message == null) throw new MessageFormatRuntimeException("Message is null");
        
        // Set our properties on the message,
        // overriding whatever properties were set on the message itself.
        if (this._props != null) {
            // getPropertyNames takes _lock again, which works because Java monitors are re-entrant
            // and the caller already holds it. A property set here replaces a same-named property
            // on the message; other message properties stay.
            for(String name : this.getPropertyNames()) {
                try {
                    message.setObjectProperty(name, this._props.get(name));
                } catch(MessageNotWriteableException jmsx) {
                    throw TibjmsJMSContext._buildMessageNotWriteableRuntimeException(jmsx);
                } catch(MessageFormatException jmsx) {
                    throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
                } catch(JMSException jmsx) {
                    throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
                } catch(Exception jmsx) {
                    // The catch-all wraps any other failure from setObjectProperty, runtime
                    // exceptions included, as a JMSRuntimeException.
                    throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
                }
            }
        }

        // Set the headers configured on this producer.
        try {
            // Only headers that were set are written, so for instance a reply-to placed on the
            // message by the caller survives when setJMSReplyTo was never called.
            if (this._JMSCorrelationID != null) message.setJMSCorrelationID(this._JMSCorrelationID);
            if (this._JMSReplyTo       != null) message.setJMSReplyTo(this._JMSReplyTo);
            if (this._JMSType          != null) message.setJMSType(this._JMSType);
        } catch(JMSException jmsx) {
            throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
        }
        
        // Send the message..
        try {
            // The completion listener decides the path: null blocks until the send completes,
            // otherwise the wrapped producer reports completion to the listener.
            if (this._completionListener == null) {
                this._producer.send(destination, message);
            }
            else {
                this._producer.send(destination, message, this._completionListener);                
            }
        
        } catch(MessageFormatException jmsx) {
            throw TibjmsJMSContext._buildMessageFormatRuntimeException(jmsx);
        } catch(InvalidDestinationException jmsx) {
            // InvalidDestinationException must be caught before JMSException to reach its
            // dedicated runtime exception; a null destination on the unidentified producer would
            // typically end up here.
            throw TibjmsJMSContext._buildInvalidDestinationRuntimeException(jmsx);
        } catch(JMSException jmsx) {
            throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
        } catch(Exception jmsx) {
            throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
        }
    }

    public JMSProducer setAsync(CompletionListener listener)
    {
        synchronized(this._lock) {
            // Passing null switches later sends back to the blocking path.
            this._completionListener = listener;
        }
        return this;
    }

    public JMSProducer setDeliveryDelay(long deliveryDelay)
    {
        synchronized(this._lock) {
            try {
                this._producer.setDeliveryDelay(deliveryDelay);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        return this;
    }

    public JMSProducer setDeliveryMode(int mode)
    {
        synchronized(this._lock) {
            // The mode is checked before delegation; a value such as 3 throws JMSRuntimeException
            // and leaves the producer's mode unchanged.
            if (mode != DeliveryMode.PERSISTENT &&
                mode != DeliveryMode.NON_PERSISTENT) throw new JMSRuntimeException("Invalid delivery mode " + mode);
            try {
                this._producer.setDeliveryMode(mode);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        return this;
    }

    public JMSProducer setDisableMessageID(boolean disable)
    {
        synchronized(this._lock) {
            try {
                this._producer.setDisableMessageID(disable);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        return this;
    }

    public JMSProducer setDisableMessageTimestamp(boolean disable)
    {
        synchronized(this._lock) {
            try {
                this._producer.setDisableMessageTimestamp(disable);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        return this;
    }

    public JMSProducer setJMSCorrelationID(String correlationID)
    {
        synchronized(this._lock) {
            // Stored only here; it reaches messages only when _send copies it, so it affects later
            // sends and not messages already sent.
            this._JMSCorrelationID = correlationID;
        }
        return this;
    }

    public JMSProducer setJMSCorrelationIDAsBytes(byte[] correlationID)
    {
        throw new UnsupportedOperationException("CorrelationID as byte array is not supported");
    }

    public JMSProducer setJMSReplyTo(Destination destination)
    {
        synchronized(this._lock) {
            // A null destination clears the stored reply-to, and messages then keep whatever
            // reply-to they already carry.
            this._JMSReplyTo = destination;
        }
        return this;
    }

    public JMSProducer setJMSType(String type)
    {
        synchronized(this._lock) {
            this._JMSType = type;
        }
        return this;
    }

    public JMSProducer setPriority(int priority)
    {        
        synchronized(this._lock) {
            // Priorities run from 0 to 9 inclusive; 10 or -1 throws before the wrapped producer is
            // touched.
            if (priority < 0 || priority > 9) throw new JMSRuntimeException("Invalid priority " + priority);
            try {
                this._producer.setPriority(priority);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        boolean value)
    {
        synchronized(this._lock) {
            // A null or empty name is rejected before the map is created, so a bad call leaves no
            // empty map behind.
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            // The primitive is boxed so later typed getters and setObjectProperty in _send see a
            // Boolean object.
            this._props.put(name, value ? Boolean.TRUE : Boolean.FALSE);
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        byte value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            // Stored as a Byte; a later getShortProperty on this name is converted by
            // TibjmsMessage.asShort.
            this._props.put(name, new Byte(value));
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        short value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            this._props.put(name, new Short(value));
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        int value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            this._props.put(name, new Integer(value));
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        long value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            this._props.put(name, new Long(value));
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        float value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            this._props.put(name, new Float(value));
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        double value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            this._props.put(name, new Double(value));
        }
        return this;
    }

    public JMSProducer setProperty(
        String name,
        String value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            if (this._props == null) this._props = new HashMap<String,Object>();
            // A null String value is stored as a present key, so propertyExists reports true for
            // it.
            this._props.put(name, value);
        }
        return this;
    }

    public JMSProducer setProperty(String name, Object value)
    {
        synchronized(this._lock) {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("null or empty name");
            // 255 marks a value type that cannot be a message property
            if (value != null && TibjmsMessage.getPropType(value) == 255) throw new MessageFormatRuntimeException("Invalid property value of class " + value.getClass().getName());
            // The map is created only after the value passes the type check, so a rejected value
            // leaves the producer's properties unchanged.
            if (this._props == null) this._props = new HashMap<String,Object>();
            // Any accepted object, including null, replaces a previous value of the same name
            // whatever its type.
            this._props.put(name, value);
        }
        return this;
    }

    public JMSProducer setTimeToLive(long timeToLive)
    {
        synchronized(this._lock) {
            try {
                // Passed to the wrapped producer without a range check here; the producer decides
                // which values it accepts.
                this._producer.setTimeToLive(timeToLive);
            } catch(JMSException jmsx) {
                throw TibjmsJMSContext._buildJMSRuntimeException(jmsx);
            }
        }
        return this;
    }

    public String toString()
    {
        // Returns a fixed label with no destination or settings, since this producer has no fixed
        // destination.
        return "JMSProducer";
    }
}
