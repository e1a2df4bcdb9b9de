package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A <code>DurableInfo</code> object holds information about a durable consumer.
 */
public class DurableInfo {
	
    private String durableName;
    private String topicName;
    private String clientID;
    private String userName;
    private boolean active;
    private long consumerID;
    private long pendingMessageCount;
    private long deliveredMessageCount;
    private long pendingMessageSize;
    private boolean noLocal;
    private String selector;
    private boolean isStatic;
	
    /**
     * Every field is read with the single-value AdminUtils getters, so the message is expected to
     * carry them all.
     */
    protected DurableInfo(MapMessage msg) throws JMSException {
	this.durableName = AdminUtils.getString(msg, "name");
	this.topicName = AdminUtils.getString(msg, "tn");
	this.clientID = AdminUtils.getString(msg, "clientID");
	this.userName = AdminUtils.getString(msg, "username");
	this.active = AdminUtils.getBoolean(msg, "online");
	this.consumerID = AdminUtils.getLong(msg, "ci");
	this.pendingMessageCount = AdminUtils.getLong(msg, "nm");
	this.deliveredMessageCount = AdminUtils.getLong(msg, "nd");
	this.pendingMessageSize = AdminUtils.getLong(msg, "ps");
	this.noLocal = AdminUtils.getBoolean(msg, "nolocal");
	this.selector = AdminUtils.getString(msg, "selector");
	// The server sends a "dynamic" flag; it is inverted here, so a subscription is static exactly
	// when "dyn" is false.
	this.isStatic = !AdminUtils.getBoolean(msg, "dyn");
    }

    /**
     * Get name of a durable represented by the given durable info.
     */
    public String getDurableName() {
	return this.durableName;
    }

    /**
     * Get name of the topic where the given durable subscribes to.
     */
    public String getTopicName() {
	return this.topicName;
    }

    /**
     * Get client ID of a durable represented by the given durable info.
     */
    public String getClientID() {
	return this.clientID;
    }

    /**
     * Get user name of a durable represented by the given durable info.
     */
    public String getUserName() {
	return this.userName;
    }

    /**
     * Get consumer ID of an active consumer of the given durable.
     */
    public long getConsumerID() {
	return consumerID;
    }

    /**
     * Get <i>true</i> value if the durable consumer is currently active
     * or <i>false</i> otherwise.
     */
    public boolean isActive() {
	return this.active;
    }

    /**
     * Get <i>true</i> value if the durable consumer is currently active
     * or <i>false</i> otherwise.
     */
    public boolean isConnected() {
	return this.active;
    }

    /**
     * Returns the number of pending messages.
     */
    public long getPendingMessageCount() {
	return pendingMessageCount;
    }

    /**
     * Returns the number of messages delivered to the durable consumer.
     */
    public long getDeliveredMessageCount() {
	return deliveredMessageCount;
    }

    /**
     * Returns number of bytes in pending messages.
     */
    public long getPendingMessageSize() {
	return pendingMessageSize;
    }

    /**
     * Get <i>true</i> value if the durable consumer has its
     * nolocal flag enabled.
     */
    public boolean isNoLocalEnabled() {
	return this.noLocal;
    }

    /**
     * Get the selector of the durable consumer.
     */
    public String getSelector() {
        return this.selector;
    }

    /**
     * Get <i>true</i> value if this class represents a static
     * durable subscription, or <i>false</i> if a dynamic
     * subscription.
     */
    public boolean isStatic() {
	return this.isStatic;
    }

    /**
     * Print information about the durable.
     */
    public String toString() {
        String print = "DurableInfo=[";
        print += "durableName=" + this.getDurableName() + "; ";
        print += "clientID=" + this.getClientID() + "; ";
        print += "topicName=" + this.getTopicName() + "; ";
        print += "userName=" + this.getUserName() + "; ";
        print += "active=" + this.isActive() + "; ";
        print += "consumerID=" + this.getConsumerID() + "; ";
        print += "pendingMessageCount=" + this.getPendingMessageCount() + "; ";
        print += "deliveredMessageCount="+ this.getDeliveredMessageCount() + "; ";
        print += "pendingMessageSize=" + this.getPendingMessageSize() + "; ";
        print += "noLocal=" + this.isNoLocalEnabled() + "; ";
        print += "selector=" + this.getSelector() + "; ";
        print += "isStatic=" + this.isStatic() + "; ";
        print += "]";

        return print;
    }
}
