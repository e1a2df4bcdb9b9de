package com.tibco.action;

/**
 * Actions perform specific tasks.
 *
 */
public interface Action {
    /**
     * Sending a message to a Destination.
     * @param pMsg Message Text
     * @param pDestination Destination queue
     * @param factory queue factory
     */
    void sendMessage(String pMsg, String pDestination,
                     String factory);
}
