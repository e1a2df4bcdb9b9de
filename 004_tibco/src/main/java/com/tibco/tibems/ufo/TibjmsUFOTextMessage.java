/*
 * Wraps a JMS text message and forwards getText, setText, clearBody and toString to the wrapped
 * message in _message, cast to TextMessage on each call. clone adds nothing to the superclass
 * copy, since this class declares no instance fields.
 */
package com.tibco.tibems.ufo;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class TibjmsUFOTextMessage extends TibjmsUFOMessage implements
		TextMessage, Serializable, Cloneable {
	private static final long serialVersionUID = 3760992066922258210L;

	TibjmsUFOTextMessage(TibjmsUFOConnection connection, TextMessage message) {
		super(connection, message);
	}

	public Object clone() {
		TibjmsUFOTextMessage msg = (TibjmsUFOTextMessage) super.clone();
		return msg;
	}

	/* ================ TextMessage ======================= */
	public String getText() throws JMSException {
		return ((TextMessage) _message).getText();
	}

	public void setText(String string) throws JMSException {
		((TextMessage) _message).setText(string);
	}

	/* ================ Message overrides ======================= */
	public void clearBody() throws JMSException {
		((TextMessage) _message).clearBody();
	}

	public String toString() {
		return ((TextMessage) _message).toString();
	}

}
