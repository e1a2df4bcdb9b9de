/*
 * Holds a read-only snapshot of an RV CM transport, decoded from an admin MapMessage. The
 * protected constructor passes the message and the value 2 to TransportInfo, then reads its own
 * keys and builds an RVQueuePolicy from the same message. After that, only the getters and
 * toString touch the fields. The class has no setters and its fields are private, so every value
 * stays as decoded.
 */
package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * An RV CM transport.
 * This transport extends the RVTransport to use a RV Certified Messaging
 * (CM) session.
 */
public class RVCMTransportInfo extends TransportInfo
{
   private String rvTport;
   private String cmName;
   private String ledgerName;
   private boolean syncLedger;
   private boolean requestOld;
   private double defaultTimeLimit;
   private boolean explicitConfigOnly;
   private RVQueuePolicy policy;

    protected RVCMTransportInfo(MapMessage msg)
        throws JMSException
    {
       // The superclass decodes its common fields first; the CM keys below are then read from the
       // same message.
       super(msg,2);

       this.rvTport = AdminUtils.getString(msg,"rn");
       this.cmName = AdminUtils.getString(msg,"cn");
       this.ledgerName = AdminUtils.getString(msg,"ln");
       this.syncLedger = AdminUtils.getBoolean(msg,"sl");
       this.requestOld = AdminUtils.getBoolean(msg,"ro");
       this.defaultTimeLimit = AdminUtils.getDouble(msg,"dt");
       this.explicitConfigOnly = AdminUtils.getBoolean(msg,"ec");
       // The policy reads its own keys from this same message, so one message carries both
       // transport and policy values. Because the policy is always assigned here, toString can
       // call it without a null check.
       this.policy = new RVQueuePolicy(msg);
    }

    public String getRVTransportName()
    {
      return this.rvTport;
    }

    public String getCMName()
    {
      return this.cmName;
    }

    public String getLedger()
    {
      return this.ledgerName;
    }

    public boolean getSyncLedger()
    {
      return this.syncLedger;
    }

    public boolean getRequestOld()
    {
      return this.requestOld;
    }

    public double getDefaultTimeLimit()
    {
      return this.defaultTimeLimit;
    }

    /**
     * @deprecated use getExplicitConfigOnly
     */
    @Deprecated
    public boolean getExlicitConfigOnly()
    {
      // Returns the same field as getExplicitConfigOnly, so the two accessors always agree.
      return this.explicitConfigOnly;
    }

    public boolean getExplicitConfigOnly()
    {
      return this.explicitConfigOnly;
    }

    public RVQueuePolicy getPolicy()
    {
      return this.policy;
    }

    /**
     * Return string representation fo object
     * @return String representation of object
     */
    public String toString()
    {
      // The output is the TransportInfo common text, then the CM fields, then the policy text,
      // ending like "Explicit Config Only=false, RV Queue Policy[TIBRVQUEUE_DISCARD_NONE, 0, 0]]".
      // A null string field prints as 'null' inside its quotes.
      String str = "RVCMTransport[" + commonParmsString();
      str += "RV Tport='" + this.rvTport + "', ";
      str += "CM Name='" + this.cmName + "', ";
      str += "CM Ledger='" + this.ledgerName + "', ";
      str += "Sync Ledger=" + this.syncLedger + ", ";
      str += "Request Old=" + this.requestOld + ", ";
    str += "Default Time Limit=" + this.defaultTimeLimit + ", ";
      str += "Explicit Config Only=" + this.explicitConfigOnly + ", ";
      str += this.policy.toString();
      str += "]";
      return str;
    }

}
