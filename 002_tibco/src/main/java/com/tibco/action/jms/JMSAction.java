package com.tibco.action.jms;

import com.tibco.action.Action;

/**
 * This class implements JMS specific actions, such as
 * sending a message to destination.
 */
public class JMSAction implements Action {
    /**
     * All sends go through this one producer, created once per action with the provider URL and
     * credentials given to the constructor.
     */
    private MessageProducer lMsgProducer;

    public JMSAction(String providerURL, String userName, String password) {
        lMsgProducer = new MessageProducer(providerURL, userName, password);
    }

    /**
     * Passes false as the second argument on every send; the destination and factory names are
     * forwarded unchanged.
     */
    public void sendMessage(String pMsg, String pDestination, String factory) {
        lMsgProducer.createJmsQueueMessage(pMsg, false, pDestination, factory);
    }
}
