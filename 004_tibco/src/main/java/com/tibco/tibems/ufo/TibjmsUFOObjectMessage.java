/*
 * Exposes an ObjectMessage through the wrapper message class. Each body method casts the _message
 * held by TibjmsUFOMessage to ObjectMessage and forwards the call, so the Serializable body lives
 * in the wrapped message.
 */
package com.tibco.tibems.ufo;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class TibjmsUFOObjectMessage extends TibjmsUFOMessage 
                                   implements ObjectMessage, 
                                              java.io.Serializable, 
                                              Cloneable
{
    private static final long serialVersionUID = 7545051010162401998L;

    TibjmsUFOObjectMessage (
                TibjmsUFOConnection _connection, ObjectMessage _message)
    {
        super (_connection, _message);
    }

    /**
     * Returns what TibjmsUFOMessage.clone produces; the cast only narrows its type.
     */
    public Object clone ()
    {
        TibjmsUFOObjectMessage m = ( TibjmsUFOObjectMessage) super.clone();

        return m;
    }

	
	public Serializable getObject() 
		throws JMSException
	{
		ObjectMessage msg = (ObjectMessage)_message;
		return msg.getObject();
	}
	
	public void setObject(Serializable object) 
		throws JMSException
	{
		 ObjectMessage msg = (ObjectMessage)_message;
		 msg.setObject(object);
		
	}
	public void clearBody()
	    throws JMSException
	{
        ObjectMessage msg = (ObjectMessage)_message;
        msg.clearBody();
	}
	public String toString()
	{  
		ObjectMessage msg = (ObjectMessage)_message;
		return msg.toString ();
	}

}
