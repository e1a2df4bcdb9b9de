/*
 * Supplies the queue-specific session methods. Browsers and queues come from the base session's
 * general methods. Receivers and senders come from its _createConsumer and _createProducer
 * helpers, after a check that the destination is a TibjmsQueue. Each method writes a trace line
 * through the connection's trace target when that target is nonzero, and returns the created
 * object unchanged.
 */
package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/*
* The Java (Internal) Implementation of Tibco JMS QueueSession interface.
 *
 * @see javax.jms.QueueSession
*/

class  TibjmsQueueSession extends TibjmsSession implements QueueSession {
      TibjmsQueueSession (TibjmsConnection connection, long sessid, int ackmode, boolean transacted, boolean produced, boolean multiconsumed) {
         super (connection, sessid, ackmode, transacted, produced, multiconsumed);
      }

	  /**
	   * @see javadoc for QueueSession
	   */
      public QueueBrowser createBrowser(Queue queue)  throws  JMSException {
         // Creation is delegated to the base session. The trace runs only after it returns, so a
         // failed creation leaves no trace line.
         QueueBrowser browser =  super.createBrowser (queue);
         if (_connection._traceTarget != 0) TibjmsxTrace.write (_connection._traceTarget, "createBrowser qsess="+Long.toString (_sessid)+" queue="+queue.toString ());
         return browser;
      }

	  /**
	   * @see javadoc for QueueSession
	   */
      public QueueBrowser
      createBrowser(Queue queue, String msgSelector)  throws  JMSException {
         QueueBrowser browser= super.createBrowser (queue, msgSelector);
         if (_connection._traceTarget != 0) TibjmsxTrace.write (_connection._traceTarget, "createBrowser  qsess="+Long.toString (_sessid)+" queue="+queue.toString ()+" msgsel="+(msgSelector != null ? msgSelector : "null"));
         return browser;
      }

	 
      
      /**
	   * @see javadoc for QueueSession
	   */
      public Queue createQueue(String queueName)  throws  JMSException {
          // Resolving the name is left to the base session. The trace shows the returned queue's
          // string form, not the raw name.
          Queue queue =  super.createQueue (queueName);
         if (_connection._traceTarget != 0) TibjmsxTrace.write (_connection._traceTarget, "createQueue queue="+queue.toString ()+" qsess="+Long.toString (_sessid));
         return queue;
      }

	  /**
	   * @see javadoc for QueueSession
	   */
      public QueueReceiver createReceiver(Queue  queue)  throws  JMSException {
         // The empty statement is the accept branch. A null queue, or one from another
         // implementation, is rejected with InvalidDestinationException, and this check is what
         // makes the cast below valid.
         if (queue != null && queue instanceof TibjmsQueue ) ;
         else throw new InvalidDestinationException ("Invalid queue");
         // The third argument, the selector, is null, so this receiver has no selector. The result
         // is cast to QueueReceiver.
         QueueReceiver receiver = (QueueReceiver) _createConsumer ((TibjmsQueue)queue, null, null, false);
         // The consumer id is read through a cast to TibjmsMessageConsumer.
         if (_connection._traceTarget != 0) TibjmsxTrace.write (_connection._traceTarget, "createReceiver qrcvr="+Long.toString (((TibjmsMessageConsumer) receiver)._consid)+" qsess="+Long.toString (_sessid) + " queue="+queue.toString ());
         return receiver;
      }

	  /**
	   * @see javadoc for QueueSession
	   */
      public QueueReceiver
      createReceiver(Queue  queue, String msgSelector)  throws  JMSException {
         if (queue != null && queue instanceof TibjmsQueue) ;
         else throw new InvalidDestinationException ("Invalid queue");
         // Same as the one-argument form, except that msgSelector is passed as the third argument.
         QueueReceiver receiver = (QueueReceiver) _createConsumer ((TibjmsQueue)queue, null, msgSelector, false);
         // A null selector is written to the trace as the text "null".
         if (_connection._traceTarget != 0) TibjmsxTrace.write (_connection._traceTarget, "createReceiver qrcvr="+Long.toString (((TibjmsMessageConsumer) receiver)._consid)+" qsess="+Long.toString (_sessid) + " queue="+queue.toString ()+" msgsel="+(msgSelector != null ? msgSelector : "null"));
         return receiver;
      }

	  /**
	   * @see javadoc for QueueSession
	   */
      public QueueSender createSender(Queue queue)  throws  JMSException {
         // Unlike in createReceiver, null passes this check and is handed on to _createProducer.
         // Only a non-null queue of another implementation type is rejected.
         if (queue != null && !(queue instanceof TibjmsQueue)) throw new InvalidDestinationException ("Invalid queue");
         QueueSender sender = (QueueSender) _createProducer ((TibjmsQueue) queue);
         // The trace prints "null" when no queue was given, instead of calling toString on it.
         if (_connection._traceTarget != 0) TibjmsxTrace.write (_connection._traceTarget, "createSender qsndr="+Long.toString (((TibjmsMessageProducer) sender)._prodid)+" qsess="+Long.toString (_sessid)+" queue="+ (queue != null ? queue.toString () : "null"));
         return sender;
      }
   }
