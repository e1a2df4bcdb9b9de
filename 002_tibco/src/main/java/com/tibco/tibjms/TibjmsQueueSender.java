/*
 * Sends messages to a queue through the base producer's _publish, in four overloads. They differ
 * in whether the destination comes from the caller and whether delivery mode, priority and time to
 * live come from the caller or from the producer's stored defaults. After each publish, if the
 * session's connection has a nonzero trace target, a line is written with the producer id, message
 * id, session id and any settings given. Nothing is traced when _publish throws.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * The Java (Internal) Implementation of Tibco JMS QueueSender interface.
 *
 * @see javax.jms.QueueSender
 */
    class TibjmsQueueSender extends TibjmsMessageProducer implements QueueSender {
        TibjmsQueueSender (TibjmsSession session, long prodId, TibjmsQueue queue) throws JMSException {
            super (session, prodId, queue);
        }

        /**
         * @ see javaldoc for QueueSender
         *
         */
        public Queue getQueue () throws JMSException {
            // A closed sender throws IllegalStateException rather than returning its destination.
            if (_isClosed ()) throw new javax.jms.IllegalStateException ("Producer is closed");
            return (Queue) _destination;
        }

        /**
         * @see javaldoc for QueueSender
         *
         */
        public void send (Message msg) throws JMSException {
            // No destination is passed, and the stored _deliveryMode, _priority and _ttl are used.
            _publish (null, msg, _deliveryMode, _priority, _ttl);
            // The message id is read through a cast to TibjmsMessage after publishing. A null id
            // prints as "null".
            if (_session._connection._traceTarget != 0) TibjmsxTrace.write (_session._connection._traceTarget, "send qsndr="+Long.toString (_prodid)+" msgid="+(((TibjmsMessage) msg)._JMSMessageID != null ? ((TibjmsMessage) msg)._JMSMessageID : "null") +" sess="+Long.toString (_session._sessid));
        }

        /**
         * @see javaldoc for QueueSender
         *
         */
        public void send (Message msg,  int deliveryMode, int priority, long timeToLive) throws JMSException {
            // The caller's delivery mode, priority and time to live go straight to _publish. The
            // stored defaults are not changed.
            _publish (null, msg, deliveryMode, priority, timeToLive);
            if (_session._connection._traceTarget != 0) TibjmsxTrace.write (_session._connection._traceTarget, "send qsndr="+Long.toString (_prodid)+" msgid="+(((TibjmsMessage) msg)._JMSMessageID != null ? ((TibjmsMessage) msg)._JMSMessageID : "null") +" dlvmode="+Integer.toString (deliveryMode)+" pri="+Integer.toString (priority)+" ttl="+Long.toString (timeToLive)+" sess="+Long.toString (_session._sessid));
        }

        /**
         * @see javaldoc for QueueSender
         *
         */
        public void send (Queue queue, Message msg) throws JMSException {
            // The caller's queue is passed as the destination, together with the stored delivery
            // defaults. The trace adds the queue's string form.
            _publish (queue, msg, _deliveryMode, _priority, _ttl);
            if (_session._connection._traceTarget != 0) TibjmsxTrace.write (_session._connection._traceTarget, "send qsndr="+Long.toString (_prodid)+" queue="+queue.toString ()+" msgid="+(((TibjmsMessage) msg)._JMSMessageID != null ? ((TibjmsMessage) msg)._JMSMessageID : "null") +" sess="+Long.toString (_session._sessid));
        }

        /**
         * @see javaldoc for QueueSender
         *
         */
        public void send (Queue queue, Message msg, int deliveryMode, int priority, long timeToLive) throws JMSException {
            // In this fully explicit form, the destination and all three delivery settings come
            // from the caller.
            _publish (queue, msg, deliveryMode, priority, timeToLive);
            if (_session._connection._traceTarget != 0) TibjmsxTrace.write (_session._connection._traceTarget, "send qsndr="+Long.toString (_prodid)+" queue="+queue.toString ()+" msgid="+(((TibjmsMessage) msg)._JMSMessageID != null ? ((TibjmsMessage) msg)._JMSMessageID : "null") +" dlvmode="+Integer.toString (deliveryMode)+" pri="+Integer.toString (priority)+" ttl="+Long.toString (timeToLive)+" sess="+Long.toString (_session._sessid));
        }
    }
