/*
 * Implements the base JMS message, which holds header fields and application properties and turns
 * them into, and back from, a tagged binary wire layout through TibjmsxStream. On send, write()
 * lays out a fixed prefix, the headers, a properties section and an optional body section, and
 * back-patches each section length once its content is known. On receive, _read() decodes the
 * headers at once but only records where the properties and body sections start; _liftProperties
 * and _liftBody decode them on first access. _checkCache drops the raw buffer once both sections
 * are decoded. Body-specific behaviour comes from overriding _hasBody, writeBody and readBody, and
 * _createFromBytes picks the subclass from the type byte. Foreign JMS messages are converted by
 * copying headers, properties and body into a new instance of the matching class.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Plain message with no body. The default _type of 6 is the code that _createFromBytes maps to
 * this class, while codes 1 to 5 map to the body-carrying message classes.
 */
public class TibjmsMessage implements Message, Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = -1496498797568484644L;

    /**
     * Shared error texts. They are package-visible so other classes in the package can throw the
     * same wording.
     */
    static final String         _NR = "Message not readable";
    static final String         _NW = "Message not writeable";
    static final String         _NB = "Message body not writeable";
    static final String         _NP = "Message properties not writeable";
    static final String         _NN = "null or empty name";
    static final String         _EOM = "End of message stream";

    /**
     * Type codes up to 6 are JMS messages that carry headers, and higher codes are protocol
     * commands, as listed in _getMsgTypeName. write() and toString() both test this limit.
     */
    int                         _type = 6;
    /**
     * Written as an int right after the type byte and read back in _read. Being transient, it is
     * not kept by Java serialization.
     */
    transient int               _responseID = 0; 
    /**
     * A value of zero makes acknowledge() return without confirming anything.
     */
    long                        _sequenceID = 0;        // sequence ID read from the message wire
 	/**
 	 * Per-instance number. Each constructor takes the next value of the static counter _cmid_.
 	 */
 	int                                 _cmid = 0;

    static private int          _cmid_ = 0;              // last assigned internal message id

    transient TibjmsMessageConsumer     _consumer = null;                   // consumer assigned to this message
    transient TibjmsxSessionImp         _session = null;                    // session assigned to this message
    transient long                      _sessid = 0;
                                                                                            
    transient long                      _prodid = 0;                                            
    /**
     * Raw received bytes. They are kept only while the properties or the body section is still
     * undecoded, and _checkCache sets this to null once both are lifted.
     */
    byte[]                      _wire = null;

    /**
     * Lazy-decode state. A lifted flag of true means the in-memory fields are complete, and an
     * offset of 0 means the wire has no such section. Each offset points at that section's 4-byte
     * length, just after its tag byte.
     */
    boolean                             _propsLifted = true;
    int                                 _propsOffset = 0;
    boolean                             _bodyLifted = true;
    int                                 _bodyOffset = 0;
    /**
     * Byte counts recorded by write() and _read() while the wire layout is built or scanned.
     */
    int                                 _totalSize = 0;
    int                                 _headersSize = 0;               // size of message header
    int                                 _propsSize = 0;                 // size of properties/fields header
    int                                 _bodySize = 0;                  // size of message body
    String                      _JMSMessageID = null;
    long                                _JMSTimestamp = 0;
    String                      _JMSCorrelationID = null;
    Destination                 _JMSDestination = null;
    Destination                 _JMSReplyTo = null;
    int                                 _JMSDeliveryMode = javax.jms.DeliveryMode.PERSISTENT;
    boolean                             _JMSRedelivered = false;
    String                      _JMSType = null;
    long                                _JMSExpiration = 0;
    long                                _JMSDeliveryTime = 0;
    boolean                             _userSetdeliveryTime = false;
    int                                 _JMSPriority = 4;
    boolean                             _compressed = false;            // true if message is compressed
    /**
     * Taken from the third fixed header byte, or from tag 64 when present. A nonzero value marks
     * the message redelivered, and for queues _read() turns it into the JMSXDeliveryCount
     * property.
     */
    int                                 _deliveryCount = 0;
    String                              _encoding = null;
    /**
     * Maps property names to boxed values or byte arrays. It stays null until the first set or
     * decode, so every reader checks for null.
     */
    HashMap                             _props = null;
    int                                 _linkType = -1;                 // type of the link it came in on
    transient boolean                   _inXA = false;
    transient boolean                   _nbAsyncSendRequest = false;

    /**
     * Set after decoding a received message, so that property setters throw
     * MessageNotWriteableException until clearProperties or _setWriteable resets it.
     */
    transient boolean                   _propsReadOnly = false;
    transient boolean                   _readState = false;          // true for object after receive/read 

    /**
     * Enumeration with no elements. getPropertyNames returns it when no map exists. Because it
     * holds no state, the single static instance emptyEnum can be shared.
     */
    static class EmptyEnum implements Enumeration
    {
        public boolean hasMoreElements() { return false; }
        public Object  nextElement()     { throw new NoSuchElementException(); }
    }

    static EmptyEnum emptyEnum = new EmptyEnum();

    /**
     * Object.clone already copies every field shallowly, including transient session and consumer
     * links. HashMap.clone is also shallow, so the copy gets its own property map but shares the
     * value objects, including any byte[] values, and it shares the _wire array by reference. The
     * class implements Cloneable, so super.clone does not throw here.
     */
    public Object clone()
    {
        TibjmsMessage m;
        try {
            m = (TibjmsMessage)super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
        m._wire = _wire;
        m._compressed = _compressed;
        m._propsLifted = _propsLifted;
        m._propsOffset = _propsOffset;
        m._bodyLifted = _bodyLifted;
        m._bodyOffset = _bodyOffset;
        m._encoding = _encoding;
        m._type = _type;
        m._sequenceID = _sequenceID;
        m._JMSMessageID = _JMSMessageID;
        m._JMSTimestamp = _JMSTimestamp;
        m._JMSCorrelationID = _JMSCorrelationID;
        m._JMSDestination = _JMSDestination;
        m._JMSReplyTo = _JMSReplyTo;
        m._JMSDeliveryMode = _JMSDeliveryMode;
        m._JMSRedelivered = _JMSRedelivered;
        m._JMSType = _JMSType;
        m._JMSExpiration = _JMSExpiration;
        m._JMSDeliveryTime = _JMSDeliveryTime;
        m._JMSPriority = _JMSPriority;
        m._propsReadOnly = _propsReadOnly;
        if (_props != null) {
            m._props = (HashMap)_props.clone();
        }
        m._readState = _readState;
        return m;
    }

    /**
     * Maps a property value to its wire type code. Character and byte[] get 255, the unsupported
     * code, so setObjectProperty rejects them. For example, getPropType(Character.valueOf('a'))
     * returns 255. Null maps to 0.
     */
    static int getPropType(Object o)
    {
        if (o == null)
            return 0;
        if (o instanceof String)        return 9;
        if (o instanceof Integer)       return 5;
        if (o instanceof Long)          return 6;
        if (o instanceof Boolean)       return 1;
        if (o instanceof Short)         return 4;
        if (o instanceof Byte)          return 2;
        if (o instanceof Double)        return 8;
        if (o instanceof Float)         return 7;
        return 255;
    }

    /**
     * Like getPropType, but it also accepts byte[] (code 10) and Character (code 3), which are
     * allowed as field values. The checks test unrelated final classes, so their order does not
     * change the result.
     */
    static int getFieldType(Object o)
    {
        if (o == null)                  return 0;
        if (o instanceof String)        return 9;
        if (o instanceof Integer)       return 5;
        if (o instanceof Long)          return 6;
        if (o instanceof Boolean)       return 1;
        if (o instanceof Short)         return 4;
        if (o instanceof Double)        return 8;
        if (o instanceof byte[])        return 10;
        if (o instanceof Byte)          return 2;
        if (o instanceof Float)         return 7;
        if (o instanceof Character)     return 3;
        return 255;
    }

    /**
     * Codes for value kinds that getFieldType marks 255: nested map or stream messages and
     * primitive arrays other than byte[]. Unlike the other mappers, it returns 255 for null.
     */
    static int getExtendedType(Object o)
    {
        if (o == null)                          return 255;
        if (o instanceof TibjmsMapMessage)      return 11;
        if (o instanceof TibjmsStreamMessage)   return 18;
        if (o instanceof short[])               return 12;
        if (o instanceof int[])                 return 13;
        if (o instanceof long[])                return 14;
        if (o instanceof float[])               return 15;
        if (o instanceof double[])              return 16;
        return 255;
    }

    /**
     * Returns the class name with its package removed, for example "java.lang.Integer" becomes
     * "Integer". byte[] is special-cased because getName returns "[B" for it. The bound check
     * leaves a name unchanged if it ends in a dot.
     */
    static String getTypeName(Object o)
    {
        if (o == null)
            return "null";
        
        if (o instanceof byte[])
            return "byte[]";
                    
        String s = o.getClass().getName();

        if (s.length() < 1)
            return s;

        int i = s.lastIndexOf('.', s.length()-1);
        if (i >= 0 && i < (s.length()-1)) {
            s = s.substring(i+1, s.length());
        }
        return s;
    }

    /**
     * Returns an independent copy of the array. Null gives null, and an empty array gives a new
     * empty array.
     */
    byte[] _copyBytes(byte[] bytes)
    {
        if (bytes == null)
            return null;

        if (bytes.length == 0)
            return new byte[0];

        byte[] newbytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, newbytes, 0, bytes.length);
        return newbytes;
    }

    /**
     * Each constructor takes a fresh _cmid and leaves properties writeable. The default type stays
     * 6 unless a type is passed in.
     */
    TibjmsMessage()
    {
         _cmid = ++_cmid_;
        _propsReadOnly = false;
    }

    TibjmsMessage(int type)
    {
        _type = type;
         _cmid = ++_cmid_;
        _propsReadOnly = false;
    }

    /**
     * Used for protocol messages that must carry a response id and a priority other than the
     * default of 4.
     */
    TibjmsMessage(int type, int responseID, int priority)
    {
        _type = type;
         _cmid = ++_cmid_;
        _propsReadOnly = false;
        _responseID = responseID;
        _JMSPriority = priority;
    }

    /**
     * The session is cast to TibjmsxSessionImp, so any other TibjmsSession implementation fails
     * here with ClassCastException.
     */
    TibjmsMessage(TibjmsSession session)
    {
        _session = (TibjmsxSessionImp)session;
         _cmid = ++_cmid_;
        _propsReadOnly = false;
    }

    TibjmsMessage(TibjmsSession session, int type)
    {
        _type = type;
        _session = (TibjmsxSessionImp)session;
         _cmid = ++_cmid_;
        _propsReadOnly = false;
    }

    /**
     * Builds a message from received bytes. _read parses them and leaves the properties read-only.
     */
    TibjmsMessage(byte[] bytes, int options) throws JMSException
    {
        _cmid = ++_cmid_;
        _read(bytes, options);
    }

    /**
     * Keeps a reference to the caller's array as _wire, without copying it. Lazy lifting later
     * reads from that same array, so the caller must not reuse it while sections remain undecoded.
     */
    void _read(byte[] bytes, int options) throws JMSException
    {
        _wire = bytes;
        _read(options);
        _propsReadOnly = true;
    }

    /**
     * Public entry point that always passes options value 1.
     */
    static public TibjmsMessage createFromBytes(byte[] bytes) throws JMSException
    {
        return TibjmsMessage._createFromBytes(bytes, 1);
    }

    static TibjmsMessage createFromBytes(byte[] bytes, int options) throws JMSException
    {
        return TibjmsMessage._createFromBytes(bytes, options);
    }

    // Message implementation

    public String getJMSMessageID() throws JMSException
    {
        return _JMSMessageID;
    }

    public void setJMSMessageID(String s) throws JMSException
    {
        _JMSMessageID = s;
    }

    public long getJMSTimestamp() throws JMSException
    {
        return _JMSTimestamp;
    }

    public void setJMSTimestamp(long t) throws JMSException
    {
        _JMSTimestamp = t;
    }

    /**
     * Byte-array correlation IDs are not supported. Both accessors throw the unchecked
     * UnsupportedOperationException rather than a JMSException.
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        throw new UnsupportedOperationException("CorrelationID as byte array is not supported");
    }

    public void setJMSCorrelationIDAsBytes(byte[] cid) throws JMSException
    {
        throw new UnsupportedOperationException("CorrelationID as byte array is not supported");
    }

    public void setJMSCorrelationID(String cid) throws JMSException
    {
        _JMSCorrelationID = cid;
    }

    public String getJMSCorrelationID() throws JMSException
    {
        return _JMSCorrelationID;
    }

    public Destination getJMSReplyTo() throws JMSException
    {
        return _JMSReplyTo;
    }

    public void setJMSReplyTo(Destination d) throws JMSException
    {
        _JMSReplyTo = d;
    }

    public Destination getJMSDestination() throws JMSException
    {
        return _JMSDestination;
    }

    public void setJMSDestination(Destination d) throws JMSException
    {
        _JMSDestination = d;
    }

    public int getJMSDeliveryMode() throws JMSException
    {
        return _JMSDeliveryMode;
    }

    /**
     * The mode is checked by Tibjmsx.checkDeliveryMode against the session, which may be null,
     * before it is stored. A rejected value throws JMSException and leaves the field unchanged.
     */
    public void setJMSDeliveryMode(int dlv) throws JMSException
    {
        if (!Tibjmsx.checkDeliveryMode(dlv,_session))
            throw new JMSException("Invalid delivery mode");
        _JMSDeliveryMode = dlv;
    }

    public boolean getJMSRedelivered() throws JMSException
    {
        return _JMSRedelivered;
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException
    {
        _JMSRedelivered = redelivered;
    }

    public String getJMSType() throws JMSException
    {
        return _JMSType;
    }

    public void setJMSType(String s) throws JMSException
    {
        _JMSType = s;
    }

    public long getJMSExpiration() throws JMSException
    {
        return _JMSExpiration;
    }

    public void setJMSExpiration(long t) throws JMSException
    {
        _JMSExpiration = t;
    }

    public long getJMSDeliveryTime() throws JMSException
    {
        return _JMSDeliveryTime;
    }

    public void setJMSDeliveryTime(long t) throws JMSException
    {
        _JMSDeliveryTime = t;
    }

    /**
     * Always returns null whatever class is requested, and isBodyAssignableTo always answers true,
     * since there is no body to mismatch.
     */
    public <T> T getBody(Class<T> c) throws JMSException
    {
        // a plain message has no body
        return null;
    }

    public boolean isBodyAssignableTo(Class c) throws JMSException
    {
        return true;
    }

    public int getJMSPriority() throws JMSException
    {
        return _JMSPriority;
    }

    /**
     * Accepts 0 to 9 inclusive. For example, 10 or -1 throws and leaves the previous priority in
     * place.
     */
    public void setJMSPriority(int pr) throws JMSException
    {
        if (pr < 0 || pr > 9)
            throw new JMSException("Priority out of range");
        _JMSPriority = pr;
    }

    /**
     * Setting _propsLifted after clearing means a properties section still on the wire is never
     * decoded into the now-empty map later. _checkCache may then release _wire if the body is also
     * lifted.
     */
    public void clearProperties() throws JMSException
    {
        if (_props != null)
            _props.clear();
        _propsReadOnly = false;
        _propsLifted = true;
        _checkCache();
    }

    /**
     * Properties are lifted first so that names stored only on the wire are found.
     */
    public boolean propertyExists(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();

        return (_props == null) ? false :
                    (_props.containsKey(name));
    }

    /**
     * Every typed getter follows this pattern: lift, look up, then convert with the matching asX
     * helper. A missing name is converted like a null value, so getBooleanProperty returns false,
     * the numeric getters throw NumberFormatException, and getStringProperty returns null.
     */
    public boolean getBooleanProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asBoolean(o,name);
    }

    public byte getByteProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asByte(o,name);
    }

    public short getShortProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asShort(o,name);
    }

    public int getIntProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asInteger(o,name);
    }

    public long getLongProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asLong(o,name);
    }

    public float getFloatProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asFloat(o,name);
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asDouble(o,name);
    }

    public String getStringProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        return asString(o,name);
    }

    /**
     * Returns the stored object itself, with no conversion. A byte[] value is returned without
     * copying.
     */
    public Object getObjectProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        return (_props != null) ? _props.get(name) : null;
    }

    /**
     * Returns the stored byte[] by reference. Any other non-null type throws
     * MessageFormatException.
     */
    byte[] _getBytesProperty(String name) throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();
        Object o = (_props != null) ? _props.get(name) : null;
        if (o == null)
            return null;
        if (!(o instanceof byte[]))
            throw new MessageFormatException("Invalid object type");
        return (byte[]) o;
    }

    /**
     * The enumeration walks the live key set. Adding or removing properties while it is in use
     * makes HashMap's fail-fast iterator throw ConcurrentModificationException.
     */
    public Enumeration getPropertyNames() throws JMSException
    {
        if (!_propsLifted)
            _liftProperties();

        return (_props != null) ?
                Collections.enumeration(_props.keySet()) :
                    emptyEnum;
    }

    /**
     * All typed setters check writeability first, then reject a null or empty name with
     * IllegalArgumentException, and create the map on first use. Putting a name again replaces its
     * earlier value.
     */
    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, new Boolean(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, new Byte(value));
    }

    public void setShortProperty(String name, short value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, new Short(value));
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, new Integer(value));
    }

    public void setLongProperty(String name, long value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, new Long(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, new Float(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, new Double(value));
    }

    /**
     * A null value is stored as a real entry. propertyExists then returns true for that name, and
     * getStringProperty returns null.
     */
    public void setStringProperty(String name, String value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, value);
    }

    /**
     * Null is stored as it is. Any non-null value must be one of the types getPropType knows,
     * otherwise MessageFormatException is thrown before the map is touched.
     */
    public void setObjectProperty(String name, Object value) throws JMSException
    {
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(_NN);

        if (value != null && TibjmsMessage.getPropType(value) == 255)
            throw new MessageFormatException("Invalid property value of class " + value.getClass().getName());

        if (_props == null)
            _props = new HashMap();

        _props.put(name, value);
    }

    /**
     * Copies only the requested slice. For example, offset 2 and length 3 store bytes[2], bytes[3]
     * and bytes[4]. A range outside the array makes System.arraycopy throw
     * IndexOutOfBoundsException before anything is stored.
     */
    void _setBytesProperty(String name, byte[] bytes, int offset, int length) throws JMSException
    {
        byte[] newbytes = new byte[length];
        System.arraycopy(bytes, offset, newbytes, 0, length);
        setBytesProperty(name, newbytes);
    }

    /**
     * Set a Java array of bytes as application property in this message.
     *
     * @param name name of the property
     * @param bytes array of bytes
     *
     * @throws JMSException failed to set the property due to a JMS error
     * @throws MessageNotWriteableException updating read-only message property
     */
    public void setBytesProperty(String name, byte[] bytes) throws JMSException
    {
        // The caller's array is stored as it is, so later changes to it show up in the property
        // value.
        if (_propsReadOnly)
            throw new MessageNotWriteableException(_NP);

        if (_props == null)
            _props = new HashMap();

        _props.put(name, bytes);
    }

    /**
     * The trace line is written before the early returns, so it appears even when nothing is
     * confirmed. Confirmation goes through the session only when the message has a session, a
     * nonzero sequence id, and an acknowledge mode other than auto or dups-ok.
     */
    public void acknowledge() throws JMSException, javax.jms.IllegalStateException
    {
        TibjmsxSessionImp s = _session;

        if (s != null && s._connection._traceTarget != 0)
            TibjmsxTrace.write(
                s._connection._traceTarget,
                "acknowledge sess=" + Long.toString(s._sessid) +
                " seqid=" + Long.toString(_sequenceID) + 
                " msgid=" + ((_JMSMessageID != null) ? _JMSMessageID : "null"), null);

        if (s == null || _sequenceID == 0)
            return;

        if (s._ackMode == javax.jms.Session.AUTO_ACKNOWLEDGE ||
            s._ackMode == javax.jms.Session.DUPS_OK_ACKNOWLEDGE) {
            return;
        }

        s._confirm(this);
    }

    /**
     * Marking the body lifted stops a body section still on the wire from ever being decoded.
     * Clearing _readState puts the body back into write mode.
     */
    public void clearBody() throws JMSException
    {
        _bodyLifted = true;
        _checkCache();
        _readState = false;
    }

    /**
     * Builds the conversion failure. Under the JMS API the second argument becomes the error code,
     * so the detailed text, including the property name when one is given, travels there. The
     * callers shown here pass only non-null values.
     */
    static MessageFormatException _makeEx(Object o, String name, String newTypeName)
    {
        String oclass = ((o == null) ? "null" : o.getClass().getName());

        if (name == null)
            return new MessageFormatException(
                "Invalid conversion",
                "Can not convert " + o.getClass().getName() + " to " + newTypeName + " value");

        return new MessageFormatException(
            "Invalid conversion",
            "Name='" + name + "'. Can not convert " + o.getClass().getName() + " to " + newTypeName + " value");
    }

    /**
     * Only a Character converts to char. Null throws NullPointerException, and any other type
     * throws MessageFormatException.
     */
    static final char asChar(Object o, String name) throws JMSException
    {
        if (o == null)
            throw new NullPointerException("Not found");
		
        if ( o instanceof Character )
            return ((Character)o).charValue();

	throw _makeEx(o,name,"char");
    }
    
    /**
     * Boolean.valueOf(null) is false, so a missing value reads as false. String values are matched
     * case-insensitively, so "TRUE" gives true while "yes" gives false.
     */
    static final boolean asBoolean(Object o, String name) throws JMSException
    {
        if (o == null)
            return Boolean.valueOf(null);

        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue();

        if (o instanceof String)
            return Boolean.valueOf((String)o).booleanValue();

        throw _makeEx(o, name, "boolean");
    }

    /**
     * A null value throws NumberFormatException from parseByte. A string outside -128 to 127, such
     * as "200", throws NumberFormatException as well.
     */
    static final byte asByte(Object o, String name) throws JMSException
    {
        if (o == null)
            return Byte.parseByte(null);

        if (o instanceof Byte)
            return ((Byte)o).byteValue();

        if (o instanceof String)
            return Byte.parseByte((String)o);

        throw _makeEx(o, name, "byte");
    }

    /**
     * Byte values widen to short. Wider types such as Integer are refused with
     * MessageFormatException.
     */
    static final short asShort(Object o, String name) throws JMSException
    {
        if (o == null)
            return Short.parseShort(null);

        if (o instanceof Short)
            return ((Short)o).shortValue();

        if (o instanceof String)
            return Short.parseShort((String)o);

        if (o instanceof Byte)
            return (short)((Byte)o).byteValue();

        throw _makeEx(o, name, "short");
    }

    /**
     * Short and Byte values widen to int. A Long, even a small one such as 5L, throws
     * MessageFormatException.
     */
    static final int asInteger(Object o, String name) throws JMSException
    {
        if (o == null)
            return Integer.parseInt(null);

        if (o instanceof Integer)
            return ((Integer)o).intValue();

        if (o instanceof Short)
            return (int)((Short)o).shortValue();

        if (o instanceof String)
            return Integer.parseInt((String)o);

        if (o instanceof Byte)
            return (int)((Byte)o).byteValue();

        throw _makeEx(o, name, "int");
    }

    /**
     * Integer, Short and Byte values all widen to long, and strings are parsed with
     * Long.parseLong.
     */
    static final long asLong(Object o, String name) throws JMSException
    {
        if (o == null)
            return Long.parseLong(null);

        if (o instanceof Long)
            return ((Long)o).longValue();

        if (o instanceof Integer)
            return (long)((Integer)o).intValue();

        if (o instanceof Short)
            return (long)((Short)o).shortValue();

        if (o instanceof String)
            return Long.parseLong((String)o);

        if (o instanceof Byte)
            return (long)((Byte)o).byteValue();

        throw _makeEx(o, name, "long");
    }

    /**
     * Only Float and String values convert. A Double is not narrowed and throws
     * MessageFormatException.
     */
    static final float asFloat(Object o, String name) throws JMSException
    {
        if (o == null)
            return Float.parseFloat(null);

        if (o instanceof Float)
            return ((Float)o).floatValue();

        if (o instanceof String)
            return Float.parseFloat((String)o);

        throw _makeEx(o, name, "float");
    }

    /**
     * A Float widens exactly, so 0.1f becomes 0.10000000149011612 rather than 0.1.
     */
    static final double asDouble(Object o, String name) throws JMSException
    {
        if (o == null)
            return Double.parseDouble(null);

        if (o instanceof Double)
            return ((Double)o).doubleValue();

        if (o instanceof Float)
            return (double)((Float)o).floatValue();

        if (o instanceof String)
            return Double.parseDouble((String)o);

        throw _makeEx(o, name, "double");
    }

    /**
     * Any type except byte[] converts through toString, so Integer 7 gives "7". Null stays null
     * rather than throwing.
     */
    static final String asString(Object o, String name) throws JMSException
    {
        if (o == null)
            return (String)null;

        if (o instanceof String)
            return (String)o;

        if (o instanceof byte[])
            throw _makeEx(o, name, "String");

        return o.toString();
    }

    /**
     * When copy is true the caller gets a new array and cannot alter the stored value. Otherwise
     * the stored array itself is returned.
     */
    final byte[] asBytes(Object o, String name, boolean copy) throws JMSException
    {
        if (o == null)
            return null;

        if (o instanceof byte[]) {
            if (!copy)
                return (byte[])o;
            byte[] obytes = (byte[])o;
            byte[] nbytes = new byte[obytes.length];
            System.arraycopy(obytes, 0, nbytes, 0, obytes.length);
            return nbytes;
        }

        throw _makeEx(o, name, "byte[]");
    }

    /**
     * Applies Java identifier rules to the whole name. For example, "a_b" and "$x" pass, while
     * "1abc" and "a-b" fail.
     */
    private static boolean checkName(String name)
    {
        if (name == null || name.length() <= 0)
            return false;
        if (!(Character.isJavaIdentifierStart(name.charAt(0)))) 
            return false;
        for (int i=1; i<name.length(); i++) {
            if (!(Character.isJavaIdentifierPart(name.charAt(i))))
                return false;
        }
        return true;
    }

    /**
     * Unknown mode values are shown as their number. For example, 7 gives "7".
     */
    static String getDeliveryModeName(int mode)
    {
        if (mode == javax.jms.DeliveryMode.PERSISTENT)
            return "PERSISTENT";

        if (mode == javax.jms.DeliveryMode.NON_PERSISTENT)
            return "NON_PERSISTENT";

        return String.valueOf(mode);
    }

    /**
     * A value of 0 is shown as "0" instead of the epoch date. Other values use Date.toString,
     * which formats in the default time zone.
     */
    static String getTimeName(long time)
    {
        return (time == 0) ? "0" : (new Date(time)).toString();
    }

    /**
     * Prefixes the numeric code to the name. For example, 9 gives "[9]_CONFIRM_", and an unlisted
     * code such as 7 gives "[7]???".
     */
    String _getMsgTypeName(int type)
    {
        String pref = "[" + type + "]";
        switch (type) {
        case 1 : return pref + "_BYTES_MSG_";
        case 2 : return pref + "_STREAM_MSG_";
        case 3 : return pref + "_TEXT_MSG_";
        case 4 : return pref + "_OBJECT_MSG_";
        case 5 : return pref + "_MAP_MSG_";
        case 6 : return pref + "_DATA_MSG_";
        case 9 : return pref + "_CONFIRM_";
        case 10: return pref + "_RESPONSE_OK_";
        case 11: return pref + "_RESPONSE_ERR_";
        case 12: return pref + "_INIT_CONNECTION_";
        case 13: return pref + "_DESTROY_CONNECTION_";
        case 14: return pref + "_START_CONNECTION_";
        case 15: return pref + "_STOP_CONNECTION_";
        case 16: return pref + "_INIT_SESSION_";
        case 17: return pref + "_DESTROY_SESSION_";
        case 18: return pref + "_RECOVER_SESSION_";
        case 19: return pref + "_COMMIT_SESSION_";
        case 20: return pref + "_ROLLBACK_SESSION_";
        case 21: return pref + "_INIT_CONSUMER_";
        case 22: return pref + "_DESTROY_CONSUMER_";
        case 23: return pref + "_INIT_PRODUCER_";
        case 24: return pref + "_DESTROY_PRODUCER_";
        case 25: return pref + "_UNSUBSCRIBE_CONSUMER_";
        case 30: return pref + "_FLOW_REQUEST_";
        case 31: return pref + "_FLOW_RESPONSE_";
        case 32: return pref + "_INIT_BROWSER_";
        case 33: return pref + "_DESTROY_BROWSER_";
        case 34: return pref + "_BROWSER_RETRIEVE_";
        case 35: return pref + "_TMP_DEST_DESTROY_";
        case 36: return pref + "_PURGE_RECORD_";
        case 37: return pref + "_SET_CLIENTID_";
        }
        return pref + "???";
    }

    public String toString()
    {
        return this.toString(false);
    }

    /**
     * With reserved set, the protocol fields are printed and the JMS header block is skipped. The
     * header block appears only for types up to 6. Listing property names lifts the properties,
     * which can decode and release the wire buffer. A JMSException during this is swallowed, so
     * the text built so far is returned.
     */
    public String toString(boolean reserved)
    {
        String s = "";
        if (reserved)
            s += "Type=" + _getMsgTypeName(_type) + " rID=" + _responseID + " seqID=" + _sequenceID;

        int type = _type;
        if (!reserved && (type <= 6)) {
            s += " Header={";
            s += " JMSMessageID={" + _JMSMessageID + "}";
            s += " JMSDestination={" + _JMSDestination + "}";
            s += " JMSReplyTo={" + _JMSReplyTo + "}";
            s += " JMSDeliveryMode={" + getDeliveryModeName(_JMSDeliveryMode) + "}";
            s += " JMSRedelivered={" + _JMSRedelivered + "}";
            s += " JMSCorrelationID={" + _JMSCorrelationID + "}";
            s += " JMSType={" + _JMSType + "}";
            s += " JMSTimestamp={" + getTimeName(_JMSTimestamp) + "}";
            s += " JMSExpiration={" + getTimeName(_JMSExpiration) + "}";
            s += " JMSPriority={" + _JMSPriority + "}";
            s += " }";
        }

		String name;
		Object value;

        try {
            Enumeration props = this.getPropertyNames();
            s += " Properties={";
            while ((_props!=null) && props.hasMoreElements()) {
                name = (String) props.nextElement();
                value = _props.get(name);
                s += " " + name + "={" + _toTypedString(value) + "}";
            }
            s += " }";
		}
        catch (JMSException e) {
        }

		return s;
	}

    /**
     * A byte[] is summarised by its length, and null becomes the text "null" through the string
     * concatenation.
     */
    String _toString(Object value)
    {
        if (value == null) {
        }
        else if (getFieldType(value) == 10) {
            value = "byte[] length=" + ((byte[]) value).length;
        }
        
        return "" + value;
    }

	/**
	 * Known field types are labelled with their simple class name, so Integer 5 gives "Integer:5"
	 * and a 3-byte array gives "byte[]:3 bytes". Other values fall through to getExtendedType, so
	 * an int[] of length 4 gives "int-array:[4 elements]". A null value returns null.
	 */
	String _toTypedString(Object value)
    {
        if (value == null)
            return null;

		String str = "";
        String oclass = "";

		int fieldType = getFieldType(value);
		if (fieldType != 255)
            oclass = getTypeName(value);
		else
			fieldType = getExtendedType(value);
		
        switch (fieldType) {
        default :
               return oclass + ":" + value.toString();

        case 10 :
               byte[] bytes = (byte[]) value;
               String s = String.valueOf(bytes.length) + " bytes";
               return oclass + ":" + s;
        case 11 :
               TibjmsMapMessage m = (TibjmsMapMessage) value;
               return "MapMsg:{" + m._fieldsToString() + " }";
        case 18 :
               TibjmsStreamMessage s1 = (TibjmsStreamMessage) value;
               return "StreamMsg:{" + s1._fieldsToString() + " }";
        case 12 :
               short[] shrt = (short[]) value;
               return "short-array:[" + shrt.length + " elements]";
        case 13 :
               int[] i = (int[]) value;
               return "int-array:[" + i.length + " elements]";
        case 14 :
               long[] lng = (long[]) value;
               return "long-array:[" + lng.length + " elements]";
        case 15 :
               float[] fl = (float[]) value;
               return "float-array:[" + fl.length + " elements]";
        case 16 :
               double[] db = (double[]) value;
               return "double-array:[" + db.length + " elements]";
        case 255 :
               return "<unknown type>";
        }
    }

    /**
     * An expiration of 0 means the message never expires. A time equal to the current millisecond
     * already counts as expired.
     */
    boolean _isExpired()
    {
        return (_JMSExpiration != 0 && _JMSExpiration <= System.currentTimeMillis()) ? true : false;
    }

    /**
     * Writes tag 22 and a 2-byte length slot, then the fixed fields: priority, mode, redelivered
     * flag, session id, destination and expiration. Tagged optional fields follow, then an
     * optional compression flag, the bit mask, and the encoding. It returns the position of the
     * compression flag byte, or 0 when none was written, so that write() can clear the flag later.
     * Destinations must be TibjmsDestination instances.
     */
    int writeHeaders(TibjmsxStream os, boolean compressed) throws JMSException
    {
        if (_JMSDestination != null && !(_JMSDestination instanceof TibjmsDestination))
            throw new InvalidDestinationException("Foreign Destinations not supported");

        if (_JMSReplyTo != null && !(_JMSReplyTo instanceof TibjmsDestination))
            throw new InvalidDestinationException("Foreign Destinations not supported in JMSReplyTo");

        // 0 is safe as a "no flag" marker because the flag byte always follows at least the tag
        // and the length slot.
        int opos = 0;
        int bits = 0;
         os.writeByte(22);

        // hpos is the 2-byte length slot and spos is where the counted content starts, so the
        // stored length excludes the slot itself.
        int hpos = os.curpos;
         os.skipWrite(2); 
        int spos = os.curpos;

        Object o;
         // Each bit depends only on the property holding a Boolean, whatever its value. The trace
         // bit 4 needs only the name to be present, and bit 8 is added when the trace value equals
         // "body" in any case. For example, a Boolean on the preserve-undelivered property plus
         // trace "BODY" gives 1|4|8 = 13.
         if ((o = getObjectProperty("JMS_TIBCO_PRESERVE_UNDELIVERED")) != null && (o instanceof Boolean)) {
            bits |= 1;
        }
        if ((o = getObjectProperty("JMS_TIBCO_DISABLE_SENDER")) != null && (o instanceof Boolean)) {
            bits |= 2;
        }
        if (_props != null &&
            _props.containsKey("JMS_TIBCO_MSG_TRACE")) {
            bits |= 4;
            if ((o = getObjectProperty("JMS_TIBCO_MSG_TRACE")) != null && (o instanceof String) &&
                ((String)o).equalsIgnoreCase("body")) {
                bits |= 8;
            }
        }

        os.writeByte((byte)_JMSPriority);
        os.writeByte((byte)_JMSDeliveryMode);
        os.writeByte(_JMSRedelivered ? 1 : 0);
         // 0 is written when the message has no session.
         os.writeVarLong((_session != null) ? _session._sessid : 0);
        os.writeDestination((TibjmsDestination)_JMSDestination);
        os.writeVarLong(_JMSExpiration);

        if (_prodid != 0) {
             os.writeByte(62);
             os.writeTypedLong(_prodid);
        }
        if (_JMSTimestamp != 0) {
            os.writeByte(50);
            os.writeLong(_JMSTimestamp);
        }
        if (_JMSDeliveryTime != 0) {
            os.writeByte(73);
            os.writeLong(_JMSDeliveryTime);
        }
        if (_JMSReplyTo != null) {
            os.writeByte(52);
            os.writeDestination((TibjmsDestination)_JMSReplyTo);
        }
        if (_JMSType != null) {
            os.writeByte(53);
            os.writeString(_JMSType, false);
        }
        if (_JMSMessageID != null) {
            os.writeByte(54);
            os.writeString(_JMSMessageID, false);
        }
        if (_JMSCorrelationID != null) {
            os.writeByte(55);
            os.writeString(_JMSCorrelationID, false);
        }
        // The flag byte starts as 1. opos records its position so write() can overwrite it with 0
        // if writeBody reports the body was not compressed.
        if (compressed) {
             os.writeByte(61);
             opos = os.curpos;
             os.writeByte(1); 
        }
        os.writeByte(63);
        os.writeTypedLong(bits);

        // Custom encoding
        String enc = _encoding;
        if (enc == null)
            enc = Tibjmsx.encoding;
        if (enc != null) {
            os.writeByte(65);
            os.writeString(enc);
        }
        
        // Back-patches the header length. For example, if content runs from spos 12 to 52, the
        // value 40 is written at hpos. The 2-byte field limits headers to what readUnsignedShort
        // can read back.
        int tmp = os.curpos;
         os.curpos = hpos;
         os.writeShort(tmp-spos); 
         os.curpos = tmp; 
        _headersSize = (tmp-spos); 
        if (enc != null)
            os.encoding = enc;

        return opos;
    }

    /**
     * Mirrors writeHeaders: it reads the 2-byte length and the fixed fields, then tagged fields
     * until exactly h_size bytes are consumed. The third fixed byte is read as an unsigned
     * delivery count, and tag 64 can replace it. The producer id (tag 62) is skipped, and unknown
     * tags are read generically and discarded. Ending at any position other than mark + h_size
     * throws "Corrupted message headers".
     */
    void readHeaders(TibjmsxStream rvis) throws EOFException, JMSException
    {
         int h_size = rvis.readUnsignedShort(); 
        _headersSize = h_size; 
        
        int mark = rvis.curpos;
         _JMSPriority = rvis.readByte();
         _JMSDeliveryMode = rvis.readByte();
         _deliveryCount = rvis.readUnsignedByte();
         _JMSRedelivered = _deliveryCount != 0;
         _sessid = rvis.readVarLong(); 
        _JMSDestination = rvis.readDestination();
         _JMSExpiration = rvis.readVarLong();

        // The fixed fields alone must not overrun the declared length. Without this check, the tag
        // loop would be skipped and the mismatch reported only by the final check.
        if (rvis.curpos > mark + h_size)
            throw new JMSException("Corrupted message headers");

        while (rvis.curpos < mark + h_size) {
         switch (rvis.readUnsignedByte()) {
          case 50: 
              _JMSTimestamp = rvis.readLong(); 
              break;
          case 52: 
              _JMSReplyTo = rvis.readDestination(); 
              break;
          case 73: 
              _JMSDeliveryTime = rvis.readLong(); 
              break;
          case 53: 
              _JMSType = rvis.readString(false); 
              break;
          case 54: 
              _JMSMessageID = rvis.readString(false); 
              break;
          case 55:
              _JMSCorrelationID = rvis.readString(false); 
              break;
          case 61: 
              _compressed = rvis.readByte() == 1; 
              break;
          case 62: 
              rvis.skipObject(); 
              break;
          case 64: 
              _deliveryCount = (int) rvis.readTypedLong(); 
              break;
          case 65: 
              _encoding = rvis.readString(false); 
            break;
          default :
              rvis.readObject(); 
              break;
         }
        }
         // The encoding is applied after the loop, so it affects only strings read after the
         // headers, such as property names and values.
         if (_encoding != null) {
            rvis.encoding = _encoding;
         }
         if (rvis.curpos != mark + h_size) {
             throw new JMSException("Corrupted message headers");
         }
    }

    /**
     * Nothing at all is written, not even the tag, when there are no properties. Otherwise tag 23
     * and a 4-byte length slot are followed by name and value pairs, in HashMap iteration order,
     * so the wire order of properties is not fixed.
     */
    void writeProperties(TibjmsxStream os) throws JMSException
    {
        if (_props == null)
            return;

        if (_props.size() == 0)
            return;

         os.writeByte(23);

        int hpos = os.curpos;
         os.skipWrite(4); 
        int spos = os.curpos;
        
        for (Iterator i=_props.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            os.writeString((String)entry.getKey(), false);
            os.writeObject(entry.getValue(), 255, true);
        }

        int tmp = os.curpos;
         os.curpos = hpos;
         os.writeInt(tmp-spos); 
         os.curpos = tmp; 
        _propsSize = (tmp-spos); 
    }

    /**
     * Expects the stream to be positioned at the 4-byte length, which is where _propsOffset
     * points. A zero length returns before creating a map. A repeated name keeps the last value
     * read. Running past the declared length, or hitting end-of-stream, becomes a JMSException.
     */
    private final void readProperties(TibjmsxStream rvis) throws JMSException
    {
        try {
             int p_size = rvis.readInt(); 
             int mark = rvis.curpos;

            if (rvis.curpos == (mark + p_size))
               return;

            if (_props == null)
                _props = new HashMap();

            while (rvis.curpos < mark + p_size) {
               String name = rvis.readString(false);
               Object value = rvis.readObject();
               _props.put(name, value);
            }
            if (rvis.curpos != (mark + p_size))
               throw new JMSException("Corrupted message properties");
        }
        catch (EOFException e) {
            throw new JMSException("Corrupted message");
        }
    }

    /**
     * Lays out the full frame: 8 bytes skipped, the type byte, the response id, headers for types
     * up to 6, properties, and an optional body section, then writeRvHeader returns the total
     * size. Compression is requested by the caller or by a Boolean compress property, and is
     * forced off when there is no body, no session, or a connection protocol version below 2. For
     * example, a compress property of true with a null session yields an uncompressed frame.
     */
    public void write(TibjmsxStream os, boolean compressed) throws JMSException
    {
         boolean hasBody;
         int opos = 0;
         int pos = 0;

        hasBody = _hasBody();
        // Cleared so that only an encoding set by this message's writeHeaders applies to its
        // property and body strings.
        os.encoding = null;

        if (!compressed && hasBody &&
             _type <= 6) {
            Object o = getObjectProperty("JMS_TIBCO_COMPRESS");
            if (o != null && (o instanceof Boolean))
                compressed = ((Boolean)o).booleanValue();
         }
        if (compressed && !hasBody)
            compressed = false;

        if (compressed && ((_session == null) || (_session._connection._protocolVersion < 2)))
              compressed = false;

         // The type byte must land at offset 8, because _createFromBytes reads the type from
         // bytes[8].
         os.skipWrite(8); 
         os.writeByte(_type);
         os.writeInt(_responseID);

         if (_type <= 6)
            opos = writeHeaders(os, compressed);

         writeProperties(os);

         _bodySize = 0;
         // The body section is tag 24 and a 4-byte length slot, followed by whatever writeBody
         // produces.
         if (hasBody) {
            pos = os.curpos;
             os.writeByte(24);
             int bpos = os.curpos;
             os.skipWrite(4); 
             int spos = os.curpos;
            if (!writeBody(os, compressed) && opos > 0) {
                // body was not compressed: clear the compression flag written in the headers
                int cpos = os.curpos;
                os.curpos = opos;
                 os.writeByte(0); 
                os.curpos = cpos;
             }
             // If writeBody wrote nothing, the position rewinds to before the tag, so the frame
             // carries no body section at all and _bodySize stays 0.
             if (os.curpos > spos) {
                 os.writeIntAt(bpos, os.curpos-spos); 
                _bodySize = os.curpos - spos;
             }
             else {
                os.curpos = pos;
            }
        }
         _totalSize = os.writeRvHeader(); 
     }

    /**
     * Starts a protocol command frame with the same 8-byte prefix, the command as type byte, the
     * id, and a tag-23 section with a 4-byte length slot. The returned slot position must be
     * passed to endControlWire after the caller writes the section content.
     */
    static int startControlWire(TibjmsxStream os, int cmd, int cid)
    {
         os.skipWrite(8); 
         os.writeByte((byte)cmd);
         os.writeInt(cid);
         os.writeByte(23);
        int lengthPos = os.curpos;
         os.skipWrite(4); 
        return lengthPos;
    }

    /**
     * Patches the section length, excluding the 4-byte slot. For example, lengthPos 14 and end
     * position 30 store 12. It then finishes the frame with writeRvHeader.
     */
    static void endControlWire(TibjmsxStream os, int lengthPos)
    {
        int pos = os.curpos;
         os.curpos = lengthPos;
         os.writeInt(pos-lengthPos-4); 
        os.curpos = pos;
         os.writeRvHeader();
    }

    /**
     * The base message reports no body, so write() skips the body section entirely.
     */
    boolean _hasBody() throws JMSException
    {
        return false;
    }

    /**
     * Consumes only the section's 4-byte length, since _bodyOffset points at that length.
     */
    void readBody(TibjmsxStream is, boolean compressed) throws EOFException, JMSException
    {
        is.readInt();
    }

    /**
     * Writes a zero length and returns false, which write() takes to mean the body was not
     * compressed.
     */
    boolean writeBody(TibjmsxStream os, boolean compress) throws JMSException
    {
        os.writeInt(0);
        return false;
    }

    /**
     * The flag is set before decoding, so a failed decode is not retried and nested calls return
     * at once. An offset of 0 means the wire had no properties section. Decoded entries are added
     * to any map that already exists, which can include the JMSXDeliveryCount that _read put
     * there.
     */
    void _liftProperties() throws JMSException
    {
        if (_propsLifted)
            return;

        _propsLifted = true;

        if (_wire == null || _propsOffset == 0)
            return;

        TibjmsxStream rvis = new TibjmsxStream(_wire);
        rvis.encoding = _encoding;
        rvis.curpos = _propsOffset;
        readProperties(rvis);

        _checkCache();
    }

    /**
     * A missing section counts as already lifted. Once neither section is pending, _wire is
     * released, so _wire is non-null only while some decoding is still owed.
     */
    void _checkCache()
    {
        if (_propsOffset == 0) {
            _propsLifted = true;
        }

        if (_bodyOffset == 0) {
            _bodyLifted = true;
        }

        if (_propsLifted && _bodyLifted) {
            _wire = null;
        }
    }

    /**
     * Properties are lifted first, so after a body lift both sections are decoded and _checkCache
     * can release the wire buffer. The stream uses the header's encoding, and end-of-stream while
     * reading the body is reported as a corrupted message.
     */
    void _liftBody() throws JMSException
    {

        if (_bodyLifted)
            return;

        _liftProperties();
        _bodyLifted = true;

        if (_wire == null || _bodyOffset == 0) {
            _checkCache();
            return;
        }

        TibjmsxStream rvis = new TibjmsxStream(_wire);
        rvis.curpos = _bodyOffset;
        rvis.encoding = _encoding;
        try {
            readBody(rvis, _compressed);
        }
        catch (EOFException e) {
            throw new JMSException("Corrupted message");
        }

        _checkCache();
    }

    /**
     * Scans the frame up to the end position returned by readRvHeader. Headers (tag 22) are
     * decoded at once, while properties (23) and body (24) only have their offsets recorded and
     * are skipped by length. Tag 25 is skipped by a 2-byte length, and tag 26 carries the sequence
     * id. Any other tag is followed by a var-long byte count to skip, where -1 skips nothing.
     */
    private void _read(int options) throws JMSException
    {
        int mark=0;
        _propsLifted = false;
        _bodyLifted = false;

         _bodySize = 0; 
         _propsSize = 0; 
         _headersSize = 0; 
         TibjmsxStream rvis = new TibjmsxStream(_wire);

        try {
             int typesize = rvis.readRvHeader(); 
             _totalSize = typesize;
             _type = rvis.readUnsignedByte();
             _responseID = rvis.readInt();
             while (rvis.curpos < typesize) {
              int byte1 = rvis.readUnsignedByte();
            switch (byte1) {
             case 22: 
                readHeaders(rvis);
                break;
             case 23: 
                _propsOffset=rvis.curpos;
                 _propsSize = rvis.skipLength(4); 
                break;
             case 24: 
                _bodyOffset=rvis.curpos;
                 _bodySize = rvis.skipLength(4); 
                break;
             case 25: 
                   mark = rvis.curpos; 
                rvis.skip(rvis.readUnsignedShort());
                break;
            case 26: 
                  _sequenceID = rvis.readVarLong(); 
                  break;
               default :
                    long tag = rvis.readVarLong();
                if (tag != -1L) {
                      rvis.skip((int) tag);
                }
                   break;
            }
        }
        }
        catch(EOFException e) {
            throw new JMSException("Corrupted message");
        }
        Object o = null;
        // For a queue destination with a delivery count above 0, JMSXDeliveryCount is set to count
        // plus one, so a count of 2 gives 3. A property of the same name on the wire replaces it
        // when properties are lifted.
        _readState = true;
        if (_deliveryCount > 0) {
            if (_JMSDestination instanceof Queue) {
                if (_props == null) _props = new HashMap();
                o = new Integer(_deliveryCount+1);
                _props.put("JMSXDeliveryCount", o);
            }
        }
        _checkCache();
    }

    /**
     * Both sections must be decoded before the flags are reset, or their contents would be lost
     * with the wire buffer. Afterwards properties are writeable and the subclass hook
     * _setBodyWriteable puts the body in write mode.
     */
    void _setWriteable() throws JMSException
    {
        _liftProperties(); 
        _propsReadOnly = false;
        _propsLifted = true;
        _checkCache();
        _liftBody();
        _bodyLifted = true;
        _checkCache();
        _setBodyWriteable();
    }

    void _setBodyWriteable() throws JMSException
    {
        _readState = false;
    }

    /**
     * At least 9 bytes are needed because the type sits at index 8, after the 8-byte prefix that
     * write() skips. The byte is masked to read as unsigned. Codes 1 to 5 choose the body message
     * classes, and code 6 or any other code gives a plain message.
     */
    static TibjmsMessage _createFromBytes(byte[] bytes, int options) throws JMSException
    {
        if (bytes.length < 9)
            throw new JMSException("Corrupted message buffer");

        switch ((int)bytes[8] & 0x00FF) {
        case 1 :
            return new TibjmsBytesMessage(bytes, options);
        case 2 :
            return new TibjmsStreamMessage(bytes, options);
        case 3 :
            return new TibjmsTextMessage(bytes, options);
        case 4 :
            return new TibjmsObjectMessage(bytes, options);
        case 5 :
            return new TibjmsMapMessage(bytes, options);
        case 6 :
            return new TibjmsMessage(bytes, options);
        default :
            return new TibjmsMessage(bytes, options);
        }
    }

    /**
     * reset() makes the source read from its start. readBytes returns -1 at the end, hence the l >
     * 0 test. For example, 2500 bytes are copied as 1024, 1024 and 452, where the short read stops
     * the loop, and exactly 2048 bytes stop when the third read returns -1.
     */
    static void _copyBytesMsg(BytesMessage frombytes, TibjmsBytesMessage tobytes) throws JMSException
    {
        int l;
        byte[] buf = new byte[1024];
        
        frombytes.reset();

        tobytes.clearBody();
        do {
            l = frombytes.readBytes(buf);
            if (l > 0)
                tobytes.writeBytes(buf,0,l);
            if (l < buf.length)
                break;
        } while (true);
    }

    /**
     * Copies element by element until the source signals its end with MessageEOFException, which
     * is the normal way out of the loop.
     */
    static void _copyStreamMsg(StreamMessage fromstrm, TibjmsStreamMessage tostrm) throws JMSException
    {
        Object o;
        fromstrm.reset();

        tostrm.clearBody();

        try {
            for (;;) {
                o = fromstrm.readObject();
                tostrm.writeObject(o);
            }
        }
        catch (MessageEOFException e) {
        }
    }

    /**
     * Clears the target body first, then copies the text. A null text is passed to setText
     * unchanged.
     */
    static void _copyTextMsg(TextMessage fromtext, TibjmsTextMessage totext) throws JMSException
    {
        totext.clearBody();
        String s = fromtext.getText();
        totext.setText(s);
    }

    /**
     * The target receives the object returned by getObject without any further copying here.
     */
    static void _copyObjectMsg(ObjectMessage fromobj, TibjmsObjectMessage toobj) throws JMSException
    {
        toobj.clearBody();
        Serializable o = fromobj.getObject();
        toobj.setObject(o);
    }

    /**
     * Each map entry is copied through getObject and setObject, so type checks are left to the
     * target's setObject.
     */
    static void _copyMapMsg(MapMessage frommap, TibjmsMapMessage tomap) throws JMSException
    {
        String name;
        Object o;

        tomap.clearBody();

        Enumeration enumeration = frommap.getMapNames();
        for (;enumeration.hasMoreElements();) {
            name = (String) enumeration.nextElement();
            o = frommap.getObject(name);
            tomap.setObject(name, o);
        }
    }

    /**
     * The first matching interface decides the target class, so the test order matters for a class
     * that implements several message types. Headers are copied directly, and an invalid delivery
     * mode falls back to PERSISTENT. Destinations are copied as-is, so writeHeaders later throws
     * InvalidDestinationException unless they are TibjmsDestination. Properties go through
     * setObjectProperty, so unsupported value types throw MessageFormatException.
     */
    static TibjmsMessage _convertForeign(Message foreignmsg) throws JMSException
    {
        if (foreignmsg == null)
            return null;

        TibjmsMessage msg = null;

        if (foreignmsg instanceof BytesMessage)
            msg = new TibjmsBytesMessage();
        else if (foreignmsg instanceof ObjectMessage)
            msg = new TibjmsObjectMessage();
        else if (foreignmsg instanceof MapMessage)
            msg = new TibjmsMapMessage();
        else if (foreignmsg instanceof StreamMessage)
            msg = new TibjmsStreamMessage();
        else if (foreignmsg instanceof TextMessage)
            msg = new TibjmsTextMessage();
        else if (foreignmsg instanceof Message)
            msg = new TibjmsMessage();
        else
            throw new JMSException("Invalid message object");

        msg._JMSMessageID = foreignmsg.getJMSMessageID();
        msg._JMSTimestamp = foreignmsg.getJMSTimestamp();
        msg._JMSRedelivered = foreignmsg.getJMSRedelivered();
        msg._JMSType = foreignmsg.getJMSType();
        msg._JMSExpiration = foreignmsg.getJMSExpiration();
        msg._JMSPriority = foreignmsg.getJMSPriority();

        Serializable s = (Serializable) foreignmsg.getJMSCorrelationID();
        if (s instanceof String)
            msg._JMSCorrelationID = (String) s;
        else
            msg._JMSCorrelationID = null;

        msg._JMSDeliveryMode = foreignmsg.getJMSDeliveryMode();
        if (!Tibjmsx.checkDeliveryMode(msg._JMSDeliveryMode, foreignmsg))
            msg._JMSDeliveryMode = javax.jms.DeliveryMode.PERSISTENT;
        msg._JMSDestination = foreignmsg.getJMSDestination();
        msg._JMSReplyTo = foreignmsg.getJMSReplyTo();

        Enumeration enumeration = foreignmsg.getPropertyNames();

        String name;
        Object value;

        for (;enumeration.hasMoreElements();) {
            name = (String) enumeration.nextElement();
            value = foreignmsg.getObjectProperty(name);
            msg.setObjectProperty(name,value);
        }

        // The target's _type picks the body copy. Type 6 needs none, and a type outside 1 to 6
        // throws.
        switch (msg._type) {
        default :
           throw new JMSException("Failed to convert foreign message");

        case 6 :
           return msg;

        case 3 :
            _copyTextMsg((TextMessage) foreignmsg, (TibjmsTextMessage) msg);
           return msg;

        case 1 :
            _copyBytesMsg((BytesMessage) foreignmsg, (TibjmsBytesMessage) msg);
           return msg;

        case 2 :
            _copyStreamMsg((StreamMessage) foreignmsg, (TibjmsStreamMessage) msg);
           return msg;

        case 4 :
            _copyObjectMsg((ObjectMessage) foreignmsg, (TibjmsObjectMessage) msg);
           return msg;

        case 5 :
            _copyMapMsg((MapMessage) foreignmsg, (TibjmsMapMessage) msg);
           return msg;
        }
    }
}
