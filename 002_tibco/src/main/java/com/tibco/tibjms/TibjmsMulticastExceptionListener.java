package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
Listener interface for exceptions raised during multicast receive operations.

**/
public interface TibjmsMulticastExceptionListener
{
	/**
	Called whenever an exception occurs during a multicast message reception.
	
	@param connection	the connection through which the exception occurred
	@param session		the session through which the exception occurred
	@param consumer		the consumer that threw the exception
	@param e		the exception that occurred
	*/
    public void onMulticastException(Connection connection, 
    							     Session session, 
    							     MessageConsumer consumer, 
    							     JMSException e);
}
