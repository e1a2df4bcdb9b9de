/*
 * Declares a callback type whose one method receives the connection, session, consumer and
 * JMSException for an exception.
 */
package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Listener for multicast exceptions.
 */
public interface TibjmsMulticastExceptionListener
{
    /**
     * Deprecated, so callers get a compiler warning when they use this method.
     */
    @Deprecated
    void onMulticastException(Connection connection,
			      Session session,
			      MessageConsumer consumer,
			      JMSException exception);
}
