package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A detailed <code>TransactionInfo</code> object.
 */
public class DetailedTransactionInfo extends TransactionInfo {
	
	/**
	 * <p>
	 * Generic XA message information used in messages representing a
	 * message waiting to be committed.
	 * </p>
	 *
	 * @see DetailedTransactionInfo
	 */
	public static class XAMessage {
	    /**
	     * Immutable description of one message within a pending transaction.
	     */
	    private final String messageID;
	    private final String destinationName;
	    private final int destType;
	
	    protected XAMessage(String messageID, String destinationName, int destType) {
		this.messageID = messageID;
		this.destinationName = destinationName;
		//make sure we have consistent values
		if (destinationName == null)
		    this.destType = 0;
		else
		    this.destType = destType;
	    }

	    /**
	     * Returns the message's destination, or <code>null</code> if unknown.
	     */
	    public String getDestinationName() {
		return destinationName;
	    }

	    /**
	     * Returns the message's destination type,
	     * or <code>0</code> if the destination is unknown.
	     */
	    public int getDestinationType() {
		return destType;
	    }

	    /**
	     * Returns the message's message ID.
	     */
	    public String getMessageID() {
		return messageID;
	    }

	    public String toString() {
		String destTypeString;
		if (destinationName == null)
		    destTypeString = "unknown";
		else if (destType==1)	// queue
		    destTypeString = "queue";
		else
		    destTypeString = "topic";
	    
		return "XAMessage=["
		    + "messageID='" + messageID + "',"
		    + "destinationName='" + destinationName + "',"
		    + "destinationType='" + destTypeString + "']";
	    }}

    
	/**
	 * <p>
	 * Detailed consumer information about a message waiting to be committed.
	 */
	public static class ConsumerMessage extends XAMessage {
	    private final long consumerID;
	    private ConsumerMessage(String messageID, String destinationName, int destinationType, long consumerID) {
		super (messageID, destinationName, destinationType);
		this.consumerID = consumerID;
	    }

	/**
	 * Returns the message's consumer ID.
	 */
	public long getConsumerID() {
	    return consumerID;
	}

	public String toString() {
	    return "ConsumerMessage=["
		+ super.toString() + ","
		+ "consumerID='" + consumerID + "']";
	}
    }

	
    /**
     * <p>
     * Detailed producer information.
     * The detailed producer message will contain a timestamp.
     */
    public static class ProducerMessage extends XAMessage {
        private final long timestamp;
	private ProducerMessage(String messageID, String destinationName, int destinationType, long timestamp) {
	    super (messageID, destinationName, destinationType);
	    this.timestamp = timestamp;
	}

	/**
         * Returns the message's timestamp.
	 */
	public long getTimestamp() {
	    return timestamp;
	}

	public String toString() {
	    return "ProducerMessage=["
		+ super.toString() + ","
		+ "JMSTimestamp='" + timestamp + "']";
	}
    }

    private final ProducerMessage[] prodMessages;
    private final ConsumerMessage[] consMessages;

    /**
    * Create a TransactionInfo object from data in the given buffer.
    */
    private DetailedTransactionInfo(byte[] xid, ProducerMessage[] prodMessages, ConsumerMessage[] consMessages) throws TibjmsAdminException{
	super(xid);
	this.prodMessages = prodMessages;
	this.consMessages = consMessages;
    }
    
    /**
     * Packs the given transaction info into a <code>MapMessage</code>.
     */
    protected static void pack(MapMessage msg, TransactionInfo info) throws JMSException {
	info.pack(msg);
    }
	
    /**
    * Recreate a <code>DetailedTransactionInfo</code> object from a <code>MapMessage</code>.
    */
    protected static DetailedTransactionInfo createFromMessage(MapMessage msg) throws JMSException, TibjmsAdminException{
	ProducerMessage[] prodMessages = null;
	ConsumerMessage[] consMessages = null;
	Object xidObject = null;

	// Message lists appear only when "cn" is present, and then "pn" must be present too. Without
	// "cn" both getters return null rather than empty arrays.
	if(msg.itemExists("cn")){
	    int cn = msg.getInt("cn");
	    int pn = msg.getInt("pn");
	    consMessages = new ConsumerMessage[cn];
	    prodMessages = new ProducerMessage[pn];
	    for (int i=0; i<cn; i++){
		// Entries are keyed "c0".."c{cn-1}" and "p0".."p{pn-1}"; a missing entry yields null and
		// fails with NullPointerException on the next line.
		MapMessage consumerMsg = (MapMessage) msg.getObject("c"+i);
		consMessages[i] = new ConsumerMessage(consumerMsg.getString("msgID"), consumerMsg.getString("dn"), 
				consumerMsg.getInt("dt"), consumerMsg.getLong("consID"));
	    }
	    for (int i=0; i<pn; i++){
		MapMessage producerMsg = (MapMessage) msg.getObject("p"+i);
		prodMessages[i] = new ProducerMessage(producerMsg.getString("msgID"), producerMsg.getString("dn"), 
				producerMsg.getInt("dt"), producerMsg.getLong("ts"));
	    }
	}

	// The xid is read after the message lists, so a reply without one fails even if the lists
	// parsed.
	try {
	    xidObject = msg.getObjectProperty("xid0");
	} catch (JMSException jmsex){
	    throw new TibjmsAdminException("Error retrieving transaction.", jmsex);
	}
	byte[] xid = null;
	// Any non-byte[] value, like an absent one, is rejected, since TransactionInfo needs raw xid
	// bytes.
	if (xidObject != null && xidObject instanceof byte[])
            xid = (byte[])xidObject;
	else
	    throw new TibjmsAdminException("No transaction retrieved.");

	return new DetailedTransactionInfo(xid, prodMessages, consMessages);
    }

    /**
     * Get an array of ProducerMessage objects representing (detailed) information
     * about the messages produced by this transaction.
     * @return array of <code>ProducerMessage</code> messages
     */
    public ProducerMessage[] getProducerMessages() {
	return prodMessages;
    }
	
	/**
     * Get an array of ConsumerMessage objects representing (detailed) information
     * about the messages consumed by this transaction.
     * @return array of <code>ConsumerMessage</code> messages
     */
    public ConsumerMessage[] getConsumerMessages(){
	return consMessages;
    }

    }
