/*
 * Queues completion events for one producer and runs them, in arrival order, on a dedicated daemon
 * thread. add appends an event under _lock and wakes the thread when the queue was empty. dispatch
 * waits for an event, processes it outside the lock, and only then removes it. close marks the
 * processor closed, wakes the thread and joins it; the thread exits once the processor is closed
 * and the queue is drained.
 */
package com.tibco.tibjms;

import javax.jms.CompletionListener;
import javax.jms.Message;

import java.util.LinkedList;

class TibjmsCompletionEventProcessor {

    /**
     * Pending events in FIFO order; the head event stays queued until its process() returns, so
     * isEmpty is false while an event is running.
     */
    private LinkedList<TibjmsCompletionEvent> _q;
    private Object _lock;
    private boolean _closed;
    CompletionEventThread _dispatcher;

    private class CompletionEventThread implements Runnable {
        Thread _t;
        TibjmsMessageProducer _producer;
        TibjmsCompletionEventProcessor _processor;

        CompletionEventThread(
            TibjmsCompletionEventProcessor processor,
            TibjmsMessageProducer        producer)
        {
            _t = null;
            _producer = null;
            _processor = null;

            _processor = processor;
            _producer = producer;
            _t = new Thread(this);
            _t.setDaemon(true);
            _t.setName("TIBCO EMS Completion Listener Dispatcher" +
                       " (" + _producer._prodid + ")");
            _t.start();
        }

        void waitUntilFinished() {
            if (_t == null)
                return;
            try {
                _t.join();
            }
            catch (InterruptedException e) {
                // no ending-time process need to be done here
            }
            _t = null;
        }

        @Override
        public void run() {
            // Records the producer, session and connection for this thread before any event is
            // processed.
            com.tibco.tibjms.Tibjmsx.ListenerCallbackArgs.set(
                    _producer,
                    _producer._session,
                    _producer._session._connection,
                    1);
            while (! _processor.isDone()) {
                _processor.dispatch();
            }
        }
    }

    boolean isDone() {
        synchronized(_lock) {
            return _closed && (_q.size() == 0);
        }
    }

    void add(TibjmsCompletionEvent cbi) {
        synchronized(_lock) {
            boolean queue_was_empty = (_q.size() == 0);
            _q.addLast(cbi);
            // A notify is needed only on the change from empty, because the single dispatcher
            // waits only while the queue is empty.
            if (queue_was_empty) _lock.notify();
        }
    }

    boolean isEmpty()
    {
        synchronized(_lock) {
            return _q.size() == 0;
        }
    }

    TibjmsCompletionEventProcessor(TibjmsMessageProducer producer)
    {
        _q = new LinkedList<TibjmsCompletionEvent>();
        _lock = new Object();
        _closed = false;
        _dispatcher = new CompletionEventThread(this, producer);
    }

    TibjmsSendWithResponseCompletionEvent registerServerResponse(
        CompletionListener listener, Message message)
    {
        TibjmsSendWithResponseCompletionEvent event =
            new TibjmsSendWithResponseCompletionEvent(listener, message);
        add(event);
        return event;
    }

    void registerImmediate(
        CompletionListener listener, Message message)
    {
        add(new TibjmsSendCompletionEvent(listener, message));
    }

    /**
     * Returns null when nothing is pending; otherwise the event is queued behind every earlier
     * one, so it is processed only after they finish.
     */
    TibjmsBlockingCompletionEvent addBlockingEvent()
    {
        if (isEmpty()) 
            return null;
        else {
            TibjmsBlockingCompletionEvent event =
                new TibjmsBlockingCompletionEvent();
            add(event);
            return event;
        }
    }

    void dispatch()
    {
        TibjmsCompletionEvent event = null;
        synchronized(_lock) {
            while (_q.size() == 0) {
                if (_closed) return;
                try {
                    _lock.wait();
                }
                catch (InterruptedException e) {
                    // An interrupt is treated like close: the loop returns if the queue is empty,
                    // otherwise the remaining events are still drained.
                    _closed = true;
                }
            }
            event = _q.getFirst();
        }

        // Runs outside the lock so add can proceed during a callback.
        event.process();

        synchronized(_lock) {
            _q.removeFirst();
        }
    }

    void close() {
        synchronized(_lock) {
            if (_closed) 
                return;
            _closed = true;
            _lock.notify();
        }
        // The join happens outside the lock, because holding it would stop the dispatcher from
        // draining the queue; a second close returns early at the _closed check.
        _dispatcher.waitUntilFinished();
        _dispatcher = null;
    }
}
