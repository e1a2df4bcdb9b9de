package com.tibco.tibjms;

import javax.jms.CompletionListener;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Completion of an asynchronous send that waits for the server's reply. The link completes the
 * event when the reply arrives (setCompleted(reply)) or when the request is swept by a lost
 * connection or a fault-tolerant switch (setCompleted(3, null)). The sender cancels it when the
 * send itself failed and the error is thrown to the caller instead.
 *
 * When the processor reaches the event, process waits for the outcome, then calls the listener:
 * onCompletion for a reply of type 10, onException otherwise, and nothing for a cancelled event.
 */
class TibjmsSendWithResponseCompletionEvent extends TibjmsSendCompletionEvent {

    // _status values: 0 pending, 1 reply of type 10, 2 error reply, 3 no reply (connection
    // lost or fault-tolerant switch), 4 cancelled.
    private int _status;
    private JMSException _exception;

    TibjmsSendWithResponseCompletionEvent(CompletionListener listener, Message message)
    {
        super(listener, message);
        _status = 0;
        _exception = null;
    }

    /**
     * Completes the event with the server's reply; anything but a reply of type 10 is turned into
     * the exception Tibjmsx.buildException gives for it.
     */
    void setCompleted(TibjmsMessage reply)
    {
        // A null reply counts as an error, just like any reply not of type 10.
        if ((reply != null) && (reply._type == 10)) {
            setCompleted(1, null);
            return;
        }

        JMSException exception = null;
        // buildException may throw its exception instead of returning it, and either way it
        // becomes the outcome.
        try {
            exception = Tibjmsx.buildException(reply);
        }
        catch (JMSException e) {
            exception = e;
        }
        setCompleted(2, exception);
    }

    /**
     * Only the first outcome counts: once the event has completed or been cancelled, later calls
     * change nothing.
     */
    void setCompleted(int status, JMSException exception)
    {
        synchronized(this) {
            // This keeps the first outcome. A sweep after a reply, or a reply after cancel, cannot
            // overwrite it.
            if (_status != 0)
                return;
            _status = status;
            _exception = exception;
            notifyAll();
        }
    }

    /**
     * Returns true when the event was still pending and is now cancelled, so its listener is never
     * called; false when it had already completed and the listener gets the outcome.
     */
    boolean cancel()
    {
        synchronized(this) {
            if (_status != 0)
                return false;
            // Wakes process if it is already waiting, so the processor moves on without calling
            // the listener.
            _status = 4;
            notifyAll();
            return true;
        }
    }

    @Override
    void process()
    {
        int status;
        JMSException exception;

        synchronized(this) {
            // An interrupt does not end the wait; the event always waits for its outcome, so
            // later events are not reported before it.
            while (_status == 0) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
            // The outcome is copied under the lock and the listener is called outside it, so
            // setCompleted and cancel never block on a slow listener.
            status = _status;
            exception = _exception;
        }

        if (status == 4)
            return;

        if (status == 1) {
            _callListener(null);
            return;
        }

        // A request swept without a reply is reported as a null reply would be.
        if (exception == null) {
            try {
                exception = Tibjmsx.buildException((TibjmsMessage) null);
            }
            catch (JMSException e) {
                exception = e;
            }
        }
        _callListener(exception);
    }
}
