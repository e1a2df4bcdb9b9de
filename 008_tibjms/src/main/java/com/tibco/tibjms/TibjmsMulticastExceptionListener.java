package com.tibco.tibjms;

/**
 * {@code TibjmsMulticastExceptionListener} is a JMS extension
 * that the application can implement to be notified of exceptions while
 * receiving multicast messages.
 *
 */
public interface TibjmsMulticastExceptionListener {
    /**
     * This method is called when an exception occurs while receiving
     * multicast messages.
     *
     * @param connection the session's connection
     * @param session    the session on which the exception occurred
     * @param consumer   the consumer on which the exception occurred
     * @param exception  the exception that has occurred
     */

	 @Deprecated
    void onMulticastException(javax.jms.Connection connection, javax.jms.Session session, javax.jms.MessageConsumer consumer, javax.jms.JMSException exception);
}
