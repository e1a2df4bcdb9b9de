package com.tibco.tibjms;

/**
 * An entry of a producer's TibjmsCompletionEventProcessor. The processor thread calls process
 * once for each event, in the order the events were added, and removes the event from its queue
 * only after process has returned.
 */
abstract class TibjmsCompletionEvent {

    /**
     * Runs on the processor thread, and later events wait until it returns.
     */
    abstract void process();
}
