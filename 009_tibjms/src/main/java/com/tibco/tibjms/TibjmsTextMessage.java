/*
 * Carries a single String body, which may be null, and decodes it lazily through _liftBody.
 * writeBody encodes the text plainly or compressed. setText works only in write mode. clearBody
 * and the no-argument constructor leave the message writable, while readBody and the byte-array
 * constructor make it read-only.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

import java.io.EOFException;
import java.io.Serializable;

/**
 * Implements the JMS <code>TextMessage</code> interface.
 */
public class TibjmsTextMessage 
	extends TibjmsMessage implements TextMessage, Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = -5939984304396018622L;

    private String _text = null;

    final boolean _hasBody()
        throws JMSException
    {
	if (!_bodyLifted) _liftBody();
	return _text != null;
    }

    /**
     * Null text, empty text, or compression turned off writes the string directly and returns
     * false. Otherwise the text is encoded into a scratch stream, and true comes back only if
     * s.writeCompressed accepts it; if not, the plain string is written.
     */
    final boolean writeBody(TibjmsxStream s, boolean compressed)
        throws JMSException
    {
	if (!_bodyLifted) _liftBody();

	if (!compressed || _text == null || _text.length() == 0)
	{
	    s.writeString(_text, false);
	    return false;
	}

	TibjmsxStream os = new TibjmsxStream(128);
	os.encoding = s.encoding;
	os.writeString(_text, false);
	if (s.writeCompressed(_session, os.buffer, 0, os.curpos))
	    return true;

	s.writeString(_text, false);
	return false;
    }
  
    /**
     * The length prefix fixes where the body must end, and any other final position raises a
     * JMSException after _readState is already set. On the compressed path, a null buffer gives
     * null text and an empty buffer gives "".
     */
    final void readBody(TibjmsxStream s, boolean compressed)
        throws EOFException, JMSException
    {
	int len = s.readInt();
	int endpos = s.curpos + len;

	if (!compressed)
	    _text = s.readString(false);
	else
	{
	    byte[] buff = s.readCompressed();
	    if (buff == null)
		_text = null;
	    else if (buff.length == 0)
		_text = "";
	    else
	    {
		TibjmsxStream is = new TibjmsxStream(buff);
		is.encoding = s.encoding;
		_text = is.readString(false);
	    }
	}

	_readState = true;

	if (s.curpos != endpos)
	    throw new JMSException("Corrupted TextMessage body");

    }

    TibjmsTextMessage() 
    {
	super(3);
	_readState = false;
    }

    TibjmsTextMessage(TibjmsSession session)
    {
	super(session, 3);
    }

    TibjmsTextMessage(TibjmsSession session, String text)
    {
	super(session, 3);
	_text = text;
    }

    public TibjmsTextMessage(byte[] bdy, int off)
	throws JMSException
    {
	super(3);
	_read(bdy, off);
	_readState = true;
    }

    public Object clone()
    {
    	TibjmsTextMessage msg = (TibjmsTextMessage) super.clone();
	if (msg == null) return msg;

	msg._text = _text;
	return msg;
    }

    /**
	* returns the message text
	*/
    public String getText()
        throws JMSException 
    {
	if (!_bodyLifted) _liftBody();
	return _text;
    }

    /**
	* Throws a MessageNotWriteableException if the message has been put in 
	* read mode.
	* 
	*/
    public void setText(String value)
        throws JMSException 
    {
	if (_readState) 
	    throw new MessageNotWriteableException("Message not writeable");
	_text = value;
    }

    public void clearBody() 
        throws JMSException
    {
	super.clearBody();
	_text = null;
	_readState = false;
    }

    public String toString() 
    {
	try {
	    if (!_bodyLifted) _liftBody();
	} catch (JMSException e) {
	    return "JMSException occurred while converting message into string: " + e.getMessage();
	}

	String ret = "TextMessage={" + super.toString();

	ret += " Text={" + _text + "}";

	ret += " }";

	return ret;
    }

    @Override
    public <T> T getBody(Class<T> c) throws JMSException
    {
	if (c == null) throw new IllegalArgumentException("null class");

	if (!isBodyAssignableTo(c))
	    throw new MessageFormatException("Cannot convert body into " + c.getSimpleName() + ".");

	if (!_hasBody()) return null;
	return (T) getText();
    }

    /**
     * An empty body counts as assignable to any class, so getBody then returns null. Otherwise
     * only Object or String passes, because String.class.isAssignableFrom(c) is false for an
     * interface such as CharSequence.
     */
    @Override
    public boolean isBodyAssignableTo(Class c) throws JMSException
    {
	if (c == null) throw new IllegalArgumentException("null class");

	if (!_hasBody()) return true;
	if (c == Object.class) return true;
	return String.class.isAssignableFrom(c);
    }

}
