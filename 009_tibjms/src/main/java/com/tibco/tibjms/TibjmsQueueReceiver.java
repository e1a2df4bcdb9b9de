package com.tibco.tibjms;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.QueueReceiver;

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
