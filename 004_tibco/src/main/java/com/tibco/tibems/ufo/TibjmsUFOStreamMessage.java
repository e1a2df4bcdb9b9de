/*
 * Wraps a JMS stream message and forwards each read, write, reset and clearBody call to the
 * wrapped message in _message, casting it to StreamMessage on every call. Only readObject and
 * writeObject add logic, and they convert in opposite directions. On the caller's side, nested map
 * and stream bodies appear as UFO wrappers. On the wrapped side, they are the underlying Tibjms
 * messages.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsMapMessage;
import com.tibco.tibjms.TibjmsStreamMessage;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.StreamMessage;

public class TibjmsUFOStreamMessage extends TibjmsUFOMessage implements
		StreamMessage, Serializable, Cloneable {
	private static final long serialVersionUID = 2598458490637767418L;

	TibjmsUFOStreamMessage(TibjmsUFOConnection connection,
			StreamMessage message) {
		super(connection, message);
	}

	/**
	 * This class declares no instance fields, so the copy from the superclass is returned with
	 * only a cast.
	 */
	public Object clone() {
		TibjmsUFOStreamMessage msg = (TibjmsUFOStreamMessage) super.clone();
		return msg;
	}

	/* ================ StreamMessage ======================= */
	public boolean readBoolean() throws JMSException {
		// The cast happens at call time. A wrapped message of another type would fail here with
		// ClassCastException, not at construction.
		return ((StreamMessage) _message).readBoolean();
	}

	public byte readByte() throws JMSException {
		return ((StreamMessage) _message).readByte();
	}

	public short readShort() throws JMSException {
		return ((StreamMessage) _message).readShort();
	}

	public char readChar() throws JMSException {
		return ((StreamMessage) _message).readChar();
	}

	public int readInt() throws JMSException {
		return ((StreamMessage) _message).readInt();
	}

	public long readLong() throws JMSException {
		return ((StreamMessage) _message).readLong();
	}

	public float readFloat() throws JMSException {
		return ((StreamMessage) _message).readFloat();
	}

	public double readDouble() throws JMSException {
		return ((StreamMessage) _message).readDouble();
	}

	public String readString() throws JMSException {
		return ((StreamMessage) _message).readString();
	}

	public int readBytes(byte[] value) throws JMSException {
		// The byte count, including how the end of a bytes field is signalled, comes unchanged
		// from the wrapped message.
		return ((StreamMessage) _message).readBytes(value);
	}

	public Object readObject() throws JMSException {
		// A nested TibjmsMapMessage or TibjmsStreamMessage is rewrapped with a null connection, so
		// the returned wrapper is tied to no UFO connection. Any other value, including null, is
		// returned untouched.
		Object value = ((StreamMessage) _message).readObject();
		Object result = null;
		// The tests name the concrete Tibjms classes. A map or stream message from another JMS
		// implementation therefore falls through to the last branch and comes back unwrapped.
		if (value instanceof TibjmsMapMessage) {
			result = new TibjmsUFOMapMessage(null, (MapMessage) value);
		} else if (value instanceof TibjmsStreamMessage) {
			result = new TibjmsUFOStreamMessage(null, (StreamMessage) value);
		} else {
			result = value;
		}
		return result;
	}

	public void writeBoolean(boolean value) throws JMSException {
		((StreamMessage) _message).writeBoolean(value);
	}

	public void writeByte(byte value) throws JMSException {
		((StreamMessage) _message).writeByte(value);
	}

	public void writeShort(short value) throws JMSException {
		((StreamMessage) _message).writeShort(value);
	}

	public void writeChar(char value) throws JMSException {
		((StreamMessage) _message).writeChar(value);
	}

	public void writeInt(int value) throws JMSException {
		((StreamMessage) _message).writeInt(value);
	}

	public void writeLong(long value) throws JMSException {
		((StreamMessage) _message).writeLong(value);
	}

	public void writeFloat(float value) throws JMSException {
		((StreamMessage) _message).writeFloat(value);
	}

	public void writeDouble(double value) throws JMSException {
		((StreamMessage) _message).writeDouble(value);
	}

	public void writeString(String value) throws JMSException {
		((StreamMessage) _message).writeString(value);
	}

	public void writeBytes(byte[] value) throws JMSException {
		((StreamMessage) _message).writeBytes(value);
	}

	public void writeBytes(byte[] value, int offset, int length)
			throws JMSException {
		((StreamMessage) _message).writeBytes(value, offset, length);
	}

	public void writeObject(Object value) throws JMSException {
		// A UFO map or stream wrapper is swapped for its underlying message from getJMSMessage, so
		// the wrapped stream never stores a UFO wrapper. Other values, null included, are written
		// as given.
		Object valueToWrite = null;
		if (value instanceof TibjmsUFOMapMessage) {
			valueToWrite = ((TibjmsUFOMapMessage) value).getJMSMessage();
		} else if (value instanceof TibjmsUFOStreamMessage) {
			valueToWrite = ((TibjmsUFOStreamMessage) value).getJMSMessage();
		} else {
			valueToWrite = value;
		}
		((StreamMessage) _message).writeObject(valueToWrite);
	}

	public void reset() throws JMSException {
		((StreamMessage) _message).reset();
	}

	/* ================ Message overrides ======================= */
	public void clearBody() throws JMSException {
		((StreamMessage) _message).clearBody();
	}

	public String toString() {
		return ((StreamMessage) _message).toString();
	}
}
