/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * holds the process-wide error callback that TibrvImplTPortJMS reads.
 */
package com.tibco.tibrv;

public class Tibrv {

    private static volatile TibrvErrorCallback errorCallback;

    private Tibrv() {}

    public static void setErrorCallback(TibrvErrorCallback callback) {
        errorCallback = callback;
    }

    public static TibrvErrorCallback getErrorCallback() {
        return errorCallback;
    }
}
