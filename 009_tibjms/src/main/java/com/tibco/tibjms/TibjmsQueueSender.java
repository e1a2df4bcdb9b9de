/*
 * Queue producer whose four send overloads all go through the producer's _publish. The forms
 * without a queue send to the producer's own destination and pass null and false. The forms with a
 * queue pass it and true. The forms without delivery settings use the producer's stored mode,
 * priority and time to live with false, and the others pass the caller's values with true.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

//-----------------------------------------------------------------------------

/**
 * TIB/Jms queue message producer
 *
 *
 */

class TibjmsQueueSender
    extends TibjmsMessageProducer
    implements QueueSender
{
    TibjmsQueueSender(TibjmsxSessionImp sessionp,
                      long prodId,
                      TibjmsQueue dest)
        throws JMSException
    {
        super(sessionp, prodId, dest);
    }
    public
    Queue           getQueue()
        throws JMSException
        {
            if (_isClosed())
                throw new javax.jms.IllegalStateException("Producer is closed");
            // The closed check comes first, so a closed sender throws instead of returning its
            // queue.
            return (Queue) _destination;
        }
    public
    void            send(Message msg)
        throws JMSException
        {
            _publish(null,
                     msg,
                     false,
                     _deliveryMode,
                     _priority,
                     _ttl,
                     false, null);
        }
    public
    void            send(Message msg,
                         int deliveryMode,
                         int priority,
                         long timetolive)
        throws JMSException
        {
            _publish(null,
                     msg,
                     false,
                     deliveryMode,
                     priority,
                     timetolive,
                     true,
                     null);
        }
    public
    void            send(Queue queue,
                         Message message)
        throws JMSException
        {
            // An explicit queue is paired with true as the third argument; the forms without a
            // queue pass null with false.
            _publish(queue,
                     message,
                     true,
                     _deliveryMode,
                     _priority,
                     _ttl,
                     false,
                     null);
        }
    public
    void            send(Queue queue,
                         Message message,
                         int deliveryMode,
                         int priority,
                         long timetolive)
        throws JMSException
        {
            _publish(queue,
                     message,
                     true,
                     deliveryMode,
                     priority,
                     timetolive,
                     true,
                     null);
        }
}
