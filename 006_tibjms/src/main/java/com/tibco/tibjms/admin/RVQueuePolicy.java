/*
 * Decodes an RV queue discard policy from three integer fields of an admin MapMessage and exposes
 * it read-only. Both RV transport info classes build one from their own message and append its
 * toString to theirs.
 */
package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * An RV Certified Messaging Queue policy.
 */
public class RVQueuePolicy
{
   public static final int TIBRVQUEUE_DISCARD_NONE     = 0;
   public static final int TIBRVQUEUE_DISCARD_FIRST    = 2;
   public static final int TIBRVQUEUE_DISCARD_LAST     = 3;

   private final int policy;
   private final int maxEvents;
   private final int discardAmount;

   protected RVQueuePolicy(MapMessage msg)
        throws JMSException
   {
      this.policy = AdminUtils.getInt(msg,"ps", 0);
      this.maxEvents = AdminUtils.getInt(msg,"pm", 0);
      this.discardAmount = AdminUtils.getInt(msg,"pd", 0);
   }

    public int getPolicy()
    {
      return this.policy;
    }

   public String getPolicyName()
   {
      // Only the three constants have names; any other code, such as 1 or a negative value, maps
      // to "unknown" rather than failing.
      switch (this.policy)
      {
         case TIBRVQUEUE_DISCARD_NONE:
            return "TIBRVQUEUE_DISCARD_NONE";
         case TIBRVQUEUE_DISCARD_FIRST:
            return "TIBRVQUEUE_DISCARD_FIRST";
         case TIBRVQUEUE_DISCARD_LAST:
            return "TIBRVQUEUE_DISCARD_LAST";
         default:
            return "unknown";
      }
   }

    public int getMaxEvents()
    {
      return this.maxEvents;
    }

    public int getDiscardAmount()
    {
      return this.discardAmount;
    }

    /**
     * Return string representation fo object
     * @return String representation of object
     */
    public String toString()
    {
      // With policy 3, maxEvents 500 and discardAmount 50, this yields "RV Queue
      // Policy[TIBRVQUEUE_DISCARD_LAST, 500, 50]". The capacity of 50 is only a starting size, and
      // the builder grows past it when needed.
      StringBuilder buffer = new StringBuilder(50);

      buffer.append("RV Queue Policy[");
      buffer.append(getPolicyName());
      buffer.append(", ");
      buffer.append(this.maxEvents);
      buffer.append(", ");
      buffer.append(this.discardAmount);
      buffer.append("]");
      return buffer.toString();
    }

}
