package com.tibco.tibjms;

import javax.jms.CompletionListener;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Completion of an asynchronous send that expects no server reply: the send is complete once the
 * message has been written to the link, so processing reports success to the listener.
 */
class TibjmsSendCompletionEvent extends TibjmsCompletionEvent {

    CompletionListener _listener;
    Message _message;

    TibjmsSendCompletionEvent(CompletionListener listener, Message message)
    {
        _listener = listener;
        _message = message;
    }

    @Override
    void process()
    {
        // There is nothing to wait for, because the message was written before the event was
        // reached, so success is reported at once.
        _callListener(null);
    }

    /**
     * Calls onCompletion when exception is null and onException otherwise. An exception thrown by
     * the listener is printed and dropped, so the processor thread goes on with the next event.
     */
    void _callListener(JMSException exception)
    {
        try {
            if (exception == null)
                _listener.onCompletion(_message);
            else
                _listener.onException(_message, exception);
        }
        catch (Exception e) {
            Tibjmsx.print("**Exception in CompletionListener**:");
            e.printStackTrace(System.err);
        }
    }
}
