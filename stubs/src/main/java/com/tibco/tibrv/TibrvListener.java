/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * a listener on one subject; TibrvImplTPortJMS reads its subject and fires it with each
 * message received on it, which it passes on to its callback.
 */
package com.tibco.tibrv;

public class TibrvListener {

    private final String subject;
    private final TibrvMsgCallback callback;

    /**
     * rv's own listener also takes a queue, transport and closure and receives by itself; this one
     * acts only when fire is called.
     */
    public TibrvListener(String subject, TibrvMsgCallback callback) {
        this.subject = subject;
        this.callback = callback;
    }

    public String getSubject() {
        return subject;
    }

    void fire(TibrvMsg msg, boolean internal) {
        callback.onMsg(this, msg);
    }
}
