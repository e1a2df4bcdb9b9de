package com.tibco.tibjms;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

/**
 * Listener for multicast exceptions.
 */
public interface TibjmsMulticastExceptionListener
{
    /**
     * Marked deprecated, so implementing or calling it draws a compiler warning.
     */
    @Deprecated
    void onMulticastException(Connection connection,
			      Session session,
			      MessageConsumer consumer,
			      JMSException exception);
}
