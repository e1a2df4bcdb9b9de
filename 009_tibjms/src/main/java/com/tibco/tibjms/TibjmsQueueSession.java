/*
 * Queue-only JMS session over the general session implementation. Browsers and queues are
 * delegated unchanged. Receivers are built by _createConsumer with the label QueueReceiver, and
 * senders by _createProducer. Each receiver and sender method first rejects queues of another
 * implementation with InvalidDestinationException.
 */
package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

//-----------------------------------------------------------------------------

/**
 * TIB/Jms queue session implementation
 *
 *
 */

class TibjmsQueueSession
    extends TibjmsxSessionImp
    implements QueueSession
{
    // standard constructor
    TibjmsQueueSession(TibjmsConnection connection,
                       long             sessid,
                       int              ackmode,
                       boolean          transacted,
                       boolean          asyncsend,
                       boolean          dupsok)
    {
        super(connection, sessid, ackmode, transacted, asyncsend, dupsok);
    }

    //--------------------------------------------------
    // methods defined by TibjmsxSessionImp
    //--------------------------------------------------

    public QueueBrowser createBrowser(Queue queue)
        throws JMSException
        {
            return super.createBrowser(queue);
        }

    public QueueBrowser createBrowser(Queue queue,
                                      String messageSelector)
        throws JMSException
        {
            return super.createBrowser(queue,messageSelector);
        }

    public Queue    createQueue(String queueName)
        throws JMSException
        {
            return super.createQueue(queueName);
        }
    public QueueReceiver
        createReceiver(Queue queue)
        throws JMSException
        {
            // A null queue is rejected here, since a receiver must have a queue to read from.
            if (queue == null || !(queue instanceof TibjmsQueue))
            {
                throw new InvalidDestinationException("Invalid queue");
            }
	    return (QueueReceiver) _createConsumer((TibjmsQueue)queue,
						   null,
						   null,
						   false,
						   "QueueReceiver");
        }

    public QueueReceiver
        createReceiver(Queue queue,
                       String messageSelector)
        throws JMSException
        {
            if (queue == null || !(queue instanceof TibjmsQueue))
            {
                throw new InvalidDestinationException("Invalid queue");
            }
	    // Same as the one-argument form, but passes the caller's selector, which may be null.
	    return (QueueReceiver) _createConsumer((TibjmsQueue)queue,
						   null,
						   messageSelector,
						   false,
						   "QueueReceiver");
        }

    public QueueSender
        createSender(Queue queue)
        throws JMSException
        {
            // Unlike createReceiver, a null queue passes through to _createProducer, matching the
            // JMS producer that has no fixed destination.
            if (queue != null && !(queue instanceof TibjmsQueue))
            {
                throw new InvalidDestinationException("Invalid queue");
            }
            else
            {
                return (QueueSender)_createProducer((TibjmsQueue)queue);
            }
        }
}
