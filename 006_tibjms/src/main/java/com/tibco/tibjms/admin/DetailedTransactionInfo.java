package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * DetailedTransactionInfo represents information about a transaction.
 * It includes XAID, list of consumed msg ids and produced msg ids.
 * 
 *
 */
public class DetailedTransactionInfo extends TransactionInfo {
    /**
     * XAMessage represents basic info about a transactional message.
     * 
     *
     */
    public static class XAMessage {
        private final String messageID;
        private final String destinationName;
        private final int destType;

        /**
         * With a null destination name the type is forced to 0, whatever value was passed in.
         */
        protected XAMessage(String messageID, String destinationName, int destType) {
            this.messageID = messageID;
            this.destinationName = destinationName;
            if (destinationName == null) {
                this.destType = 0;
            }
            else {
                this.destType = destType;
            }
        }

        /**
         * Retrieves the destination name.  Null if the destination on the server no longer exists.
         */
        public String getDestinationName() {
            return this.destinationName;
        }
        /**
         * Retrieves the type of destination. Returns a queue type, topic, or ANY if the destination no longer exists.
         */
        public int getDestinationType() {
            return this.destType;
        }
        /**
         * Retrieves the JMSMessageID.
         */
        public String getMessageID() {
            return this.messageID;
        }
        /**
         * Any type other than 1 prints as "topic"; a null destination name prints as "unknown"
         * first.
         */
        public String toString() {
            String dtype;
            if (destinationName == null) {
                dtype = "unknown";
            }
            else if (destType == 1) {
                dtype = "queue";
            }
            else {
                dtype = "topic";
            }
            return "XAMessage=[" + 
                    "messageID='" + messageID + "'," +
                    "destinationName='" + destinationName + "'," +
                    "destinationType='" + dtype + "']";
        }
    }
    /**
     * ConsumerMessage represents a message that was consumed.
     * 
     *
     */
    public static class ConsumerMessage extends XAMessage {
        private final long consumerID;

        private ConsumerMessage (String messageID, String destinationName, int destType, long consumerID) {
            super(messageID, destinationName, destType);
            this.consumerID = consumerID;
        }
        /**
         * Retrieves the consumerID to which this message was delivered.
         */
        public long getConsumerID () {
            return this.consumerID;
        }
        public String toString() {
            return "ConsumerMessage=["  + super.toString() + "," + 
                    "consumerID='" + consumerID + "']";
        }
    }
    /**
     * ProducerMessage represents a message that was produced.
     *
     */
    public static class ProducerMessage extends XAMessage {
        private final long timestamp;

        private ProducerMessage (String messageID, String destinationName, int destType, long t) {
            super(messageID, destinationName, destType);
            this.timestamp = t;
        }

        /**
         * Retrieves the JMSTimestamp.
         */
        public long getTimestamp() {
            return this.timestamp;
        }
        public String toString() {
            return "ProducerMessage=[" + super.toString() + "," +
                    "JMSTimestamp='" + timestamp + "']";
        }
    }

    private final ProducerMessage[] prodMessages;
    private final ConsumerMessage[] consMessages;
    private final int remainingTime;
    private final boolean hasTimeout;

    private DetailedTransactionInfo(byte[] xid, ProducerMessage[] prodict,
            ConsumerMessage[] conslist, int remainingTime, boolean hasTimeout) throws TibjmsAdminException {
        super(xid);
        this.prodMessages = prodict;
        this.consMessages = conslist;
        this.remainingTime = remainingTime;
        this.hasTimeout = hasTimeout;
    }
    /**
     * Only delegates to the info object's own pack.
     */
    protected static void pack (MapMessage mapMsg, TransactionInfo info) throws JMSException {
        info.pack (mapMsg);
    }
    /**
     * Consumed and produced lists are read only when "cn" is present, and then "pn" must be
     * present too; otherwise both arrays stay null rather than empty. Every "c"+i and "p"+i child
     * up to the count is expected, and a missing one causes a NullPointerException.
     */
    protected static DetailedTransactionInfo createFromMessage(MapMessage mapmsg) throws JMSException, TibjmsAdminException {
        ProducerMessage[] prodMsgs = null;
        ConsumerMessage[] consMsgs = null;

        if (mapmsg.itemExists("cn")) {
            consMsgs = new ConsumerMessage[mapmsg.getInt("cn")];
            prodMsgs = new ProducerMessage[mapmsg.getInt("pn")];

            for (int i=0; i<consMsgs.length; i++) {
                MapMessage ckitem = (MapMessage) mapmsg.getObject("c" + i);
                consMsgs[i] = new ConsumerMessage(ckitem.getString("msgID"), ckitem.getString("dn"),
                        ckitem.getInt("dt"), ckitem.getLong("consID"));
            }
            for (int i=0; i<prodMsgs.length; i++) {
                MapMessage pkitem = (MapMessage) mapmsg.getObject("p" + i);
                prodMsgs[i] = new ProducerMessage(pkitem.getString("msgID"),
                        pkitem.getString("dn"), pkitem.getInt("dt"), pkitem.getLong("ts"));
            } 
        }
        byte[] xid = null;
        try {
            // The xid comes from the message property "xid0", not from a map item, and only a
            // byte[] value is accepted.
            Object o = mapmsg.getObjectProperty("xid0");
            if (o != null && o instanceof byte[]) {
                xid = (byte[]) o;
            }    
        }
        catch (JMSException e) {
            throw new TibjmsAdminException ("Error retrieving transaction.", e);
        }
        int remainingTime = 0;
        boolean hasTimeout = false;
        if (xid != null) {
            // The remaining time counts only when "rt" is present; otherwise it stays 0 and
            // hasTimeout is false.
            if (mapmsg.itemExists("rt")) {
                remainingTime = mapmsg.getInt("rt");
                hasTimeout = true;
            }
            DetailedTransactionInfo xai = new DetailedTransactionInfo(xid, prodMsgs, consMsgs,
                    remainingTime, hasTimeout);
            return xai;
        }
        // Without an xid no object is built, even when message lists were read.
        throw new TibjmsAdminException ("No transaction retrieved.");
    }
    /**
     * Retrieves the list of produced messages.
     */
    public ProducerMessage[] getProducerMessages() {
        return this.prodMessages;
    }
    /**
     * Retrieves the list of consumed messages.
     */
    public ConsumerMessage[] getConsumerMessages() {
        return this.consMessages;
    }
    /**
     * Retrieves the remaining time of the transaction. Only valid if {@link #hasTimeout()} returns true.
     */
    public int getRemainingTime() {
        return this.remainingTime;
    }
    /**
     * Returns true if the transaction's remaining time has been set.
     */
    public boolean hasTimeout() {
        return hasTimeout;
    }
}
