package com.tibco.tibjms;

/**
 * Lets a thread wait until every completion event queued before this one has been processed:
 * the processor reaches this event only after the earlier ones, and processing it releases the
 * threads waiting in block.
 */
class TibjmsBlockingCompletionEvent extends TibjmsCompletionEvent {

    private boolean _processed;

    TibjmsBlockingCompletionEvent()
    {
        _processed = false;
    }

    /**
     * Returns once the event has been processed; an interrupt ends the wait with
     * InterruptedException.
     */
    void block() throws InterruptedException
    {
        synchronized(this) {
            // The flag is checked again after each wakeup, so a spurious wakeup does not end the
            // wait early.
            while (!_processed)
                wait();
        }
    }

    @Override
    void process()
    {
        synchronized(this) {
            _processed = true;
            notifyAll();
        }
    }
}
