/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * the checked exception TibrvImplTPortJMS throws, with the error code it is given.
 */
package com.tibco.tibrv;

public class TibrvException extends Exception {

    public final int error;

    public TibrvException(String message) {
        this(message, 0, null);
    }

    public TibrvException(int error) {
        this("rv error " + error, error, null);
    }

    public TibrvException(String message, int error) {
        this(message, error, null);
    }

    public TibrvException(String message, int error, Throwable internal) {
        super(message, internal);
        this.error = error;
    }
}
