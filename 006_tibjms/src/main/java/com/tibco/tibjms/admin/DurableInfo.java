package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * This class represents configuration for a durable on the server. It contains
 * only the fields configured by Administrator.
 *
 */

public class DurableInfo  {

	private String durableName = null;
	private String topicName = null;
	private String clientID = null;
	private String userName = null;
	private boolean active = false;
    private long consumerID = 0;
    private long pendingMessageCount = 0;
    private long deliveredMessageCount = 0;
    private long pendingMessageSize = 0;
	private boolean noLocal = false;
	private String selector = null;
	private boolean isStatic = false;
	private boolean shared = false;

	/**
	 * Fields not in the message come back as the AdminUtils defaults. Shared ("tsc") defaults to
	 * false when absent.
	 */
	protected DurableInfo(MapMessage m) throws JMSException {

		durableName = AdminUtils.getString(m, "name");
        topicName = AdminUtils.getString(m, "tn");
        clientID = AdminUtils.getString(m, "clientID");
        userName = AdminUtils.getString(m, "username");
		active = AdminUtils.getBoolean(m, "online");
        consumerID = AdminUtils.getLong(m, "ci");
        pendingMessageCount = AdminUtils.getLong(m, "nm");
        deliveredMessageCount = AdminUtils.getLong(m, "nd");
        pendingMessageSize = AdminUtils.getLong(m, "ps");
        noLocal = AdminUtils.getBoolean(m, "nolocal");
        selector = AdminUtils.getString(m, "selector");
		// The server sends a dynamic flag, so a static durable is its negation.
		isStatic = !AdminUtils.getBoolean(m, "dyn");
		shared = AdminUtils.getBoolean(m, "tsc", false);
	}

	/**
	 * Getter method for the durable name.
	 * 
	 */

	public String getDurableName() {
		return durableName;
	}

	/**
	 * Getter method for the topic name bound to the durable.
	 * 
	 */

	public String getTopicName() {
		return topicName;
	}

	/**
	 * Getter method for the required client id.
	 * 
	 */

	public String getClientID() {
		return clientID;
	}

	/**
	 * Getter method for the managed user name.
	 * 
	 */

	public String getUserName() {
		return userName;
	}

    /**
     * Return the consumer id of the binding.
     *
     */

     public long getConsumerID() {
	return consumerID;
    }

	/**
	 * Checks if the durable has currently an active/online consumer.
	 *
	 * @deprecated 
	 */

	@Deprecated
	public boolean isActive() {
		// Returns the same flag as isConnected.
		return active;
	}

	/**
	 * Checks if the durable has currently an active/online consumer.
	 *
	 */

	public boolean isConnected() {
		return active;
	}

    /**
     * Retrieves the current number of pending messages to be processed by this durable.
     *
     */
    public long getPendingMessageCount() {
	return pendingMessageCount;
    }

    /**
     * Retrieves the total number of delivered messages.
     *
     */
    public long getDeliveredMessageCount() {
	return deliveredMessageCount;
    }

    /**
     * Retrieves the total number of pending messages size.
     *
     */
    public long getPendingMessageSize() {
	return pendingMessageSize;
    }

	/**
	 * Checks the noLocal option.
	 * 
	 */

	public boolean isNoLocalEnabled() {
		return noLocal;
	}

	/**
	 * Getter method for the durable's selector.
	 * 
	 */

	public String getSelector() {
		return selector;
	}

	/**
	 * Checks if the durable is created statically/administratively
	 * 
	 */

	public boolean isStatic() {
		return isStatic;
	}

	/**
	 * Determines if durable is using shared subscription
	 * 
	 */

	public boolean isShared() {
		return shared;
	}

	/**
	 * Converts into string.
	 * 
	 */

	public String toString() {
		String text = "DurableInfo=[";
		text += "durableName=" + getDurableName() + "; ";
		text += "clientID=" + getClientID() + "; ";
		text += "topicName=" + getTopicName() + "; ";
		text += "userName=" + getUserName() + "; ";
		// The deprecated isActive is used here; it gives the same value as isConnected.
		text += "active=" + isActive() + "; ";
		text += "consumerID=" + getConsumerID() + "; ";
		text += "pendingMessageCount=" + getPendingMessageCount() + "; ";
		text += "deliveredMessageCount=" + getDeliveredMessageCount() + "; ";
		text += "pendingMessageSize=" + getPendingMessageSize() + "; ";
		text += "noLocal=" + isNoLocalEnabled() + "; ";
		text += "selector=" + getSelector() + "; ";
		text += "isStatic=" + isStatic() + "; ";
		text += "isShared=" + isShared();
		text += "]";
		return text;
	}

}
