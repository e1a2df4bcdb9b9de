package com.tibco.action;

/**
 * @see Action
 */
public class RVAction {
    /**
     * RV Action class.
     */
    public RVAction() {
    }

    /**
     * Sending message.
     * @param pMsg Message Text
     */
    @SuppressWarnings("EmptyMethod")
    public void sendMessage(String pMsg) {
    }
}
