/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * what a TibrvListener hands the messages it is fired with.
 */
package com.tibco.tibrv;

public interface TibrvMsgCallback {
    void onMsg(TibrvListener listener, TibrvMsg msg);
}
