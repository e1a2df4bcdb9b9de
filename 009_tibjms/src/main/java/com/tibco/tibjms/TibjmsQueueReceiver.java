/*
 * Queue consumer built as a general message consumer with fixed options. It adds only getQueue,
 * which returns the destination when it is a Queue and otherwise throws JMSException.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

//-----------------------------------------------------------------------------

/**
 * TIB/Jms queue message consumer
 *
 *
 */

class TibjmsQueueReceiver
    extends TibjmsMessageConsumer
    implements QueueReceiver
{
    TibjmsQueueReceiver(TibjmsxSessionImp sessionp,
                        TibjmsDestination dest,
                        String selector)
    {
        // Only the session, destination and selector vary; every other option is fixed.
        super(sessionp, dest, selector, null, false, false, false);
    }

    public
    Queue           getQueue()
        throws JMSException
        {
            Destination dest = _getDest();
            if (dest != null && (dest instanceof Queue))
                return (Queue) dest;
            else
                throw new JMSException("Invalid destination");
        }
}
