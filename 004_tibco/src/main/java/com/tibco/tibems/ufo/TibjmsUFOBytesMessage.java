/*
 * Exposes a JMS BytesMessage through the UFO message wrapper. Each BytesMessage method casts the
 * inherited _message field to BytesMessage and forwards the call unchanged, returning its result
 * or letting its JMSException propagate. Reads and writes therefore share the wrapped message's
 * one body cursor, so the usual JMS order applies: write, then reset, then read.
 */
package com.tibco.tibems.ufo;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/*
 * UFO Wrapper BytesMessage.
 */
public class TibjmsUFOBytesMessage extends TibjmsUFOMessage implements
        BytesMessage, Serializable, Cloneable
{
    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -3484454283261654351L ;

    /**
     * Package-private, so only code in this package builds these wrappers; both arguments go
     * straight to the superclass constructor.
     */
    TibjmsUFOBytesMessage(TibjmsUFOConnection connection, BytesMessage message) 
    {
        super(connection, message);
    }

    /*
     * Clones this message.
     */
    @Override
    public Object clone()
    {
        // The cast holds only if super.clone() returns an instance of this runtime class; this
        // class adds no instance fields, so nothing more is copied here.
        TibjmsUFOBytesMessage msg = (TibjmsUFOBytesMessage)super.clone();
        return msg;
    }

    /*
     * BytesMessage methods.
     */

    @Override
    public long getBodyLength() throws JMSException
    {
        // Each forwarding method relies on _message being a BytesMessage, which the constructor's
        // parameter type supplies; otherwise the cast throws ClassCastException.
        return ((BytesMessage)_message).getBodyLength();
    }

    @Override
    public boolean readBoolean() throws JMSException
    {
        return ((BytesMessage)_message).readBoolean();
    }

    @Override
    public byte readByte() throws JMSException
    {
        return ((BytesMessage)_message).readByte();
    }

    @Override
    public int readUnsignedByte() throws JMSException
    {
        return ((BytesMessage)_message).readUnsignedByte();
    }

    @Override
    public short readShort() throws JMSException
    {
        return ((BytesMessage)_message).readShort();
    }

    @Override
    public int readUnsignedShort() throws JMSException
    {
        return ((BytesMessage)_message).readUnsignedShort();
    }

    @Override
    public char readChar() throws JMSException
    {
        return ((BytesMessage)_message).readChar();
    }

    @Override
    public int readInt() throws JMSException
    {
        return ((BytesMessage)_message).readInt();
    }

    @Override
    public long readLong() throws JMSException
    {
        return ((BytesMessage)_message).readLong();
    }

    @Override
    public float readFloat() throws JMSException
    {
        return ((BytesMessage)_message).readFloat();
    }

    @Override
    public double readDouble() throws JMSException
    {
        return ((BytesMessage)_message).readDouble();
    }

    @Override
    public String readUTF() throws JMSException
    {
        return ((BytesMessage)_message).readUTF();
    }

    @Override
    public int readBytes(byte[] value) throws JMSException
    {
        // Per the JMS contract, returns the number of bytes copied into value, bounded by
        // value.length, or -1 once the body is exhausted.
        return ((BytesMessage)_message).readBytes(value);
    }

    @Override
    public int readBytes(byte[] value, int length) throws JMSException
    {
        // length must not exceed value.length; at most length bytes are copied, and -1 means the
        // end of the body was already reached.
        return ((BytesMessage)_message).readBytes(value, length);
    }

    @Override
    public void writeBoolean(boolean value) throws JMSException
    {
        ((BytesMessage)_message).writeBoolean(value);
    }

    @Override
    public void writeByte(byte value) throws JMSException
    {
        ((BytesMessage)_message).writeByte(value);
    }

    @Override
    public void writeShort(short value) throws JMSException
    {
        ((BytesMessage)_message).writeShort(value);
    }

    @Override
    public void writeChar(char value) throws JMSException
    {
        ((BytesMessage)_message).writeChar(value);
    }

    @Override
    public void writeInt(int value) throws JMSException
    {
        ((BytesMessage)_message).writeInt(value);
    }

    @Override
    public void writeLong(long value) throws JMSException
    {
        ((BytesMessage)_message).writeLong(value);
    }

    @Override
    public void writeFloat(float value) throws JMSException
    {
        ((BytesMessage)_message).writeFloat(value);
    }

    @Override
    public void writeDouble(double value) throws JMSException
    {
        ((BytesMessage)_message).writeDouble(value);
    }

    @Override
    public void writeUTF(String value) throws JMSException
    {
        ((BytesMessage)_message).writeUTF(value);
    }

    @Override
    public void writeBytes(byte[] value) throws JMSException
    {
        ((BytesMessage)_message).writeBytes(value);
    }

    @Override
    public void writeBytes(byte[] value, int offset, int length)
        throws JMSException
    {
        ((BytesMessage)_message).writeBytes(value, offset, length);
    }

    /**
     * JMS accepts only boxed primitives, String and byte[] here; any other type raises
     * MessageFormatException from the wrapped message.
     */
    @Override
    public void writeObject(Object value) throws JMSException
    {
        ((BytesMessage)_message).writeObject(value);
    }

    /**
     * Switches the body to read-only with the cursor at the start; it is required between writing
     * and reading the same body.
     */
    @Override
    public void reset() throws JMSException
    {
        ((BytesMessage)_message).reset();
    }

    /**
     * Empties the body and returns it to write-only mode, leaving headers and properties alone.
     */
    @Override
    public void clearBody() throws JMSException
    {
        ((BytesMessage)_message).clearBody();
    }

    @Override
    public String toString()
    {
        // The text comes from the wrapped message alone, so it does not show that this object is a
        // wrapper.
        return ((BytesMessage)_message).toString();
    }
}
