/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * the callback that TibrvImplTPortJMS.onException() reports a lost connection to.
 */
package com.tibco.tibrv;

public interface TibrvErrorCallback {
    void onError(Object tibrvObject, int errorCode, String message, Throwable internal);
}
