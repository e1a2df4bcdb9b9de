/*
 * Holds a read-only snapshot of an RV transport. The constructor passes the message and the value
 * 1 to TransportInfo, then reads service, network and daemon strings and an RVQueuePolicy from the
 * same message, and toString joins them.
 */
package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * An RV (rendezvous) transport.
 */
public class RVTransportInfo extends TransportInfo
{
   private String service;
   private String network;
   private String daemon;
   private RVQueuePolicy policy;

    protected RVTransportInfo(MapMessage msg)
        throws JMSException
    {
       super(msg,1);

       this.service = AdminUtils.getString(msg,"s");
       this.network = AdminUtils.getString(msg,"n");
       this.daemon = AdminUtils.getString(msg,"d");
       this.policy = new RVQueuePolicy(msg);
    }

    public String getService()
    {
      return this.service;
    }

    public String getNetwork()
    {
      return this.network;
    }

    public String getDaemon()
    {
      return this.daemon;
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
      String str = "RVTransport[" + commonParmsString();
      str += "Service='" + this.service + "', ";
      str += "Network='" + this.network + "', ";
      str += "Daemon='" + this.daemon + "', ";
      // The constructor always sets policy, so this call needs no null check; the policy text is
      // the last item before the closing bracket.
      str += this.policy.toString();
      str += "]";
      return str;
    }

}
