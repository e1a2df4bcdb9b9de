/*
 * Carries a Java-serialized object as a byte array. setObject serializes into _bytes, and
 * getObject deserializes a new object from them, preferring the thread's context class loader.
 * writeBody and readBody move _bytes to and from a TibjmsxStream, optionally compressed, and each
 * accessor first calls _liftBody when _bodyLifted is false. _readState makes the message read-only
 * after a read from the wire and is cleared by clearBody.
 */
package com.tibco.tibjms;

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

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

/**
 * A TIBCO implementation of the JMS ObjectMessage.
 */
public class TibjmsObjectMessage extends TibjmsMessage
    implements ObjectMessage, Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = -4631903241458732988L;
	/**
	 * Null means no object has been set; _hasBody also treats an empty array as no body.
	 */
	byte[] _bytes = null;

    final boolean _hasBody() throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();
		if (_bytes == null)
			return false;
		else
			return _bytes.length > 0;
    }

    /**
     * Returns true only when compression was requested and writeCompressed accepted the bytes.
     * Otherwise the raw bytes are written, null included, and false is returned.
     */
    final boolean writeBody(TibjmsxStream stream, boolean tryCompress) throws JMSException 
	{
		if (!_bodyLifted)
		    _liftBody();
		if (tryCompress) {
            if (_bytes != null && _bytes.length > 0)
                if (stream.writeCompressed(_session, _bytes, 0, _bytes.length))
                    return true;
        }
        stream.writeBytes(_bytes);
		return false;
	}

    /**
     * The body is prefixed with its length, and the bytes consumed must match it. Example: length
     * 120 read with curpos then at 40 must leave curpos at 160, or the body is reported corrupted.
     */
    final void readBody(TibjmsxStream stream, boolean compressed) throws EOFException, JMSException {
        int length = stream.readInt();
        int curpos = stream.curpos;
		_bytes = null;
        if (!compressed) 
            _bytes = stream.readBytes();
        else
            _bytes = stream.readCompressed();
        _readState = true;
        if (stream.curpos != (curpos+length))
            throw new JMSException("Corrupted ObjectMessage body");
    }

    /**
     * Create TIBCO ObjectMessage.
	 */
    public TibjmsObjectMessage()
    {
        super(4);
        _readState = false;
    }

    TibjmsObjectMessage(TibjmsSession session)
    {
        super(session, 4);
        _readState = false;
    }

    TibjmsObjectMessage(TibjmsSession session, Serializable obj) throws JMSException
    {
        super(session, 4);
        setObject(obj);
        _readState = false;
    }
    
    /**
     * Create TIBCO ObjectMessage from its serialized form.
	 */
    public TibjmsObjectMessage(byte[] bytes, int offset) throws JMSException
    {
        // _read parses the serialized form, and the message is then read-only until clearBody.
        super(4);

        _read(bytes, offset);

        _readState = true;
    }

    /**
     * The byte array is copied so that the clone and the original never share a body buffer. A
     * null from super.clone is returned as is.
     */
    public Object clone() 
    {
        TibjmsObjectMessage m = (TibjmsObjectMessage)super.clone();
        if (m == null)
            return m;

        if (_bytes != null)
        {
            m._bytes = new byte[_bytes.length];
            if (_bytes.length > 0)
                System.arraycopy(_bytes, 0, m._bytes, 0, _bytes.length);
        }

        return m;
    }

    // ObjectMessage

    public Serializable getObject() throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();

        if (_bytes == null) return null;

        try
        {
            // To determine which class loader to use for
            // deserialization, we first try to use the context class
            // loader. If a context class loader is not available, we
            // use ObjectInputStream default mechanism.

            ClassLoader cl = null;
            try 
            {
                // A SecurityException leaves cl null, so ObjectInputStream's default class
                // resolution is used instead.
                cl = Thread.currentThread().getContextClassLoader();
            }
            catch (SecurityException e)
            { }

            ByteArrayInputStream bais = new ByteArrayInputStream(_bytes);
            ObjectInputStream ois = null;
            if (cl == null)
                ois = new ObjectInputStream(bais);
            else
                ois = new CLOIS(this, bais, cl);
            // Each call deserializes afresh, so repeated calls return distinct object instances,
            // and a failure to close the stream is ignored.
            Serializable o = (Serializable)ois.readObject();
            try
            {
                ois.close();
            }
            catch (Exception e) {}

            return o;
        }
        catch (ClassNotFoundException e) {
            // cannot find the class
            MessageFormatException ex = new MessageFormatException(
				"Deserialization failed: " + e.getMessage());
			ex.setLinkedException(e);
			throw ex;
        }
        catch (OptionalDataException e) {
            MessageFormatException ex = new MessageFormatException(
				"Deserialization failed: " + e.getMessage());
			ex.setLinkedException(e);
			throw ex;
        }
        catch (IOException e) {
			MessageFormatException ex = new MessageFormatException(
				"Deserialization failed: " + e.getMessage());
			ex.setLinkedException(e);
			throw ex;
        }
    }

    /**
     * Throws when the message is read-only. The object graph is serialized right away, so later
     * changes to the object do not reach the message, and a failure leaves the previous _bytes in
     * place.
     */
    public void setObject(Serializable object) throws JMSException
    {
        if (_readState) {
            throw new MessageNotWriteableException("Message not writeable");
        }
        try 
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();
            _bytes = baos.toByteArray();
        }
        catch (InvalidClassException e) {
            MessageFormatException ex = new MessageFormatException(
				"Serialization failed: " + e.getMessage());
			ex.setLinkedException(e);
			throw ex;
        }
        catch (NotSerializableException e) {
            MessageFormatException ex = new MessageFormatException(
				"Serialization failed: " + e.getMessage());
			ex.setLinkedException(e);
			throw ex;
        }
        catch (IOException e) {
			MessageFormatException ex = new MessageFormatException(
				"Serialization failed: " + e.getMessage());
			ex.setLinkedException(e);
			throw ex;
        }
        catch (SecurityException e) {
			MessageFormatException ex = new MessageFormatException(
				"Serialization failed: " + e.getMessage());
			ex.setLinkedException(e);
			throw ex;
        }
    }

    // Message

    public void clearBody() throws JMSException
    {
        // Makes the message writable again and drops the serialized body.
        super.clearBody();
        _readState = false;
        _bytes = null;
    }

    /**
     * Resolves classes through the given loader, passing false to Class.forName so that classes
     * are loaded without being initialized.
     */
    static class CLOIS extends ObjectInputStream
    {
        ClassLoader _classLoader;
        private final TibjmsObjectMessage _message;

        CLOIS(TibjmsObjectMessage message, ByteArrayInputStream bais, ClassLoader cl) throws IOException
        {
            super(bais);
            _message                    = message;
            _classLoader                = null;
            _classLoader                = cl;
        }

        protected Class resolveClass(ObjectStreamClass osd)
            throws IOException, ClassNotFoundException
        {
            return Class.forName(osd.getName(), false, _classLoader);
        }
    }    // class CLOIS

    /**
     * A failure to lift the body yields an error string, and any failure in getObject shows the
     * object as "?".
     */
    public String toString()
    {
        try
        {
            if (!_bodyLifted)
                _liftBody();
        }
        catch (JMSException e)
        {
            return "JMSException occurred while converting message into string: " + e.getMessage();
        }

        String basestr = "ObjectMessage={"+super.toString();
        String objectstr = "?";
        try
        {
            Serializable obj = getObject();
            objectstr = obj + "";
        }
        catch (Throwable e) {}

        return basestr + " Object={" + objectstr + "} }";
    }
}
