/*
 * Implements a JMS object message whose body is held only as Java-serialized bytes in _bytes.
 * setObject serializes the object into a byte array, getObject deserializes a fresh copy on every
 * call, and writeBody/readBody move those bytes to and from the wire stream, optionally
 * compressed. Every path that reads the body first calls _liftBody when _bodyLifted is false, so a
 * lazily received body is in place before it is used. A system property, read once when the class
 * loads, chooses whether deserialization uses the thread context class loader from the first
 * attempt or only after a ClassNotFoundException.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.Serializable;

//-----------------------------------------------------------------------------

/**
 * TIB/Jms object message implementation
 *
 *
 */

public class TibjmsObjectMessage
    extends TibjmsMessage
    implements ObjectMessage, Serializable, Cloneable, TibjmsxConst
{
    /**
     * Set once in the static block below; true makes getObject use the context class loader on its
     * first attempt instead of only on a retry.
     */
    static boolean useExtendedObjInputStream = false;
    static
    {
        // Only the presence of the property matters, not its value; any failure while reading it,
        // including a SecurityException, leaves the flag false.
        try
        {
            if (System
                .getProperty("com.tibco.tibjms.use_extended_objinpstrm") != null)
            {
                useExtendedObjInputStream = true;
            }
        }
        catch(SecurityException se)
        {
        }
        catch(Throwable t)
        {
        }
    }
    /**
     * Object stream that resolves classes through a given loader and falls back to the default
     * resolution when that loader cannot find the class.
     */
    class CLOIS extends ObjectInputStream
    {
        ClassLoader _classLoader = null;
        CLOIS(ByteArrayInputStream bais,
              ClassLoader classloader)
            throws IOException 
        {
            super(bais);
            _classLoader = classloader;
        }
        protected Class resolveClass(ObjectStreamClass desc) 
            throws IOException, ClassNotFoundException 
            {
                try
                {
                    // Passing false for initialize means the class's static initializers are not
                    // run while it is being resolved.
                    return Class.forName(desc.getName(),false,_classLoader);
                }
                catch(ClassNotFoundException e)
                {
                    return super.resolveClass(desc);
                }
            }
    }
    private static final long serialVersionUID = -4631903241458732988L;

    /**
     * Serialized form of the body; null means no object was set, and getObject returns null in
     * that case.
     */
    byte[]  _bytes = null;

    /**
     * True only if the lifted body has at least one byte; both a null array and a zero-length
     * array count as no body.
     */
    final boolean _hasBody()
        throws JMSException
    {
        if (!_bodyLifted) _liftBody();
        if (_bytes == null) return false;
        return (_bytes.length > 0);
    }

    /**
     * Returns true only when compression was requested, the body is non-empty and the stream
     * accepted it compressed. Otherwise it writes the raw bytes and returns false, so the caller
     * can tell which encoding was sent.
     */
    final boolean writeBody(TibjmsxStream stream, boolean compress)
        throws JMSException
    {
        if (!_bodyLifted) _liftBody();
        if (compress && _bytes != null && _bytes.length > 0 && 
            stream.writeCompressed(_session, _bytes, 0, _bytes.length))
        {
            return true;
        }
        else 
        {
            stream.writeBytes(_bytes);
            return false;
        }
    }

    /**
     * Reads a length prefix, then the body, and checks that the stream advanced by exactly that
     * many bytes. For example, len 120 read at curpos 40 must leave curpos at 160, or the body is
     * rejected as corrupted. The message becomes read-only before the check, so this happens
     * whether or not the check passes.
     */
    final void readBody(TibjmsxStream stream, boolean compressed)
        throws EOFException, JMSException
    {
        int len = stream.readInt();
        int tmp = stream.curpos;

        _bytes = null;
        if (!compressed) 
        {
            _bytes = stream.readBytes();
        }
        else
        {
            _bytes = stream.readCompressed();
        }
        _readState = true;

        if (stream.curpos != tmp+len)
        {
            throw new JMSException("Corrupted ObjectMessage body");
        }
    }

    //--------------------------------------------------------------------
    // message management methods
    //--------------------------------------------------------------------

    // standard constructor
    public TibjmsObjectMessage()
    {
        super(4);
        _readState = false; // message initially writeable
    }

    // for internal use only
    TibjmsObjectMessage(TibjmsSession session)
    {
        super(session, 4);
        _readState = false; // message initially writeable
    }

    // for internal use only
    TibjmsObjectMessage(TibjmsSession session, Serializable object)
        throws JMSException
    {
        super(session, 4);
        setObject(object);
        _readState = false; // message stays writeable
    }

    // build from serialized message bytes
    public TibjmsObjectMessage(byte[] msg, int pos)
        throws JMSException
    {
        super(4);
        // Parses the serialized message from pos onward; the message is then read-only, so
        // setObject fails until clearBody is called.
        _read(msg, pos);
        _readState = true; // message initially read-only
    }

    public Object clone()
    {
        // The byte array is copied so the clone and the original never share body storage; a
        // zero-length body yields a new empty array.
        TibjmsObjectMessage m = (TibjmsObjectMessage)super.clone();
        if (m == null) return m;
        if (_bytes != null)
        {
            m._bytes = new byte[_bytes.length];
            if (_bytes.length > 0)
                System.arraycopy(_bytes, 0, m._bytes, 0, _bytes.length);
        }
        return m;
    }

    private ObjectInputStream getExtendedObjectInputStream(ByteArrayInputStream bais) 
        throws IOException 
        {
            ClassLoader clo;
            ObjectInputStream ois = null;
            try
            {
                // A security manager may refuse this lookup; the plain ObjectInputStream is then
                // used.
                clo = Thread.currentThread().getContextClassLoader();
            }
            catch(SecurityException e)
            {
                clo = null;
            }
            
            ois = (clo == null) ? new ObjectInputStream(bais) : new CLOIS(bais,clo);
            return ois;
        }

    /**
     * Each call returns a newly deserialized object, so changes to it never reach the stored
     * bytes. The loop runs at most twice: when the property is unset, a ClassNotFoundException on
     * the first pass rewinds the bytes and retries with the context class loader. Any other
     * failure, or a second miss, is wrapped in a MessageFormatException with the cause linked.
     */
    public Serializable getObject()
        throws JMSException
    {
        Exception cause = null;
        if (!_bodyLifted) _liftBody();
        if (_bytes == null) return null;
        ByteArrayInputStream bais = new ByteArrayInputStream(_bytes);
        ObjectInputStream ois = null;
        boolean done = false;
        // on a missing class, retry once with the context class loader
        useExtended: for(int i = 0;!done; ++i)
        {
            done = true;
            try
            {
                if (useExtendedObjInputStream || i > 0)
                    ois = getExtendedObjectInputStream(bais);
                else
                    ois = new ObjectInputStream(bais);
                return (Serializable)ois.readObject();
            }
            catch(ClassNotFoundException e)
            {
                if (!useExtendedObjInputStream && i ==0)
                {
                    // Rewinds to the start of the bytes, since the failed read consumed part of
                    // them.
                    bais.reset();
                    done = false;
                    continue useExtended;
                }
                cause = e;
            }
            catch(OptionalDataException ode)
            {
                cause = ode;
            }
            catch(IOException ioe)
            {
                cause = ioe;
            }
            finally
            {
                // Runs on every pass, including the one that is retried; errors on close, and a
                // stream that was never created, are ignored.
                try{ois.close();}catch(Exception e){}
            }
        }
        MessageFormatException me = new MessageFormatException("Deserialization failed: " + cause.getMessage());
        me.setLinkedException(cause);
        throw me;
    }

    public void setObject(Serializable object)
        throws JMSException
    {
        Exception cause = null;
        // A message received or built from bytes stays read-only until clearBody is called.
        if (_readState)
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
        try
        {
            // The object is serialized at once, so later changes to it are not reflected in the
            // message.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();
            _bytes = baos.toByteArray();
            return;
        }
        catch(InvalidClassException ice)
        {
            cause = ice;
        }
        catch(NotSerializableException nse)
        {
            cause = nse;
        }
        catch(IOException ioe)
        {
            cause = ioe;
        }
        catch(SecurityException se)
        {
            cause = se;
        }
        // Any serialization failure, including a SecurityException, becomes a
        // MessageFormatException carrying the cause; _bytes keeps its previous value because it is
        // assigned only on success.
        MessageFormatException me = new MessageFormatException("Serialization failed: " + cause.getMessage());
        me.setLinkedException(cause);
        throw me;
    }

    public void clearBody()
        throws JMSException
    {
        // Leaves the message writeable with no object, so a following getObject returns null.
        super.clearBody();
        _readState = false; // message initially writeable
        _bytes = null;
    }

    public String toString()
    {
        try
        {
            if (!_bodyLifted) _liftBody();
        }
        catch(JMSException e)
        {
            return "JMSException occurred while converting message into string: " + e.getMessage();
        }
        String result ="ObjectMessage={" + super.toString();
        String name  = "?";
        // Deserializes the body only to print it; any failure shows the object as ?.
        try
        {
            Serializable ser = getObject();
            name = ser+"";
        }
        catch(Throwable e)
        {
            name = "?";
        }
        result += " Object={" + name + "} }";
        return result;
    }
    /**
     * Assignability is checked before emptiness, so a wrong class fails even on an empty message,
     * and null comes back only for a missing or zero-length body. Failures from getObject are
     * rewrapped with a generic message and the original linked.
     */
    public <T> T getBody(Class<T> c)
        throws JMSException
    {
        if (c == null)
            throw new IllegalArgumentException("null class");
        else if ( !isBodyAssignableTo( c ) )
            throw new MessageFormatException("Cannot convert body into " + c.getSimpleName() + ".");
        else if ( !_hasBody() )
        {
            return null;
        }
        try
        {
            return (T) getObject();
        }
        catch (Exception ex)
        {
            MessageFormatException me = new MessageFormatException("Could not deserialize");
            me.setLinkedException( ex );
            throw me;
        }
    }
    
    /**
     * An empty body is assignable to any class, and Serializable always matches. Otherwise the
     * body is deserialized and tested with isInstance, which returns false if the stored object is
     * null.
     */
    public boolean isBodyAssignableTo(Class c)
        throws JMSException
    {
        if (c == null)
            throw new IllegalArgumentException("null class");
        else if( !_hasBody() )
            return true;
        if ( c == Serializable.class )
            return true;
        else
            return c.isInstance( getObject() );
    }
}
