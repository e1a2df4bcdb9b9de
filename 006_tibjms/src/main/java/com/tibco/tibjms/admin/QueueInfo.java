package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Queue information.
 */
public class QueueInfo extends DestinationInfo
{
    private boolean exclusive;
    private boolean exclusiveInherited;
    private boolean routed;
    private String routeName = null;
    private boolean routeConnected;
    private int maxRedelivery;
    private boolean maxRedeliveryInherited;
    private long deliveredMessageCount;
    private long inTransitMessageCount;

    /**
     * Construct a queue information object.
     * 
     * @param name Name of queue
     */
    public QueueInfo(String name)
    {
        // The 1 passed to the superclass marks this destination as a queue; the superclass keeps
        // its meaning.
        super(name,1);
    }

    protected QueueInfo(MapMessage msg)
        throws JMSException
    {
        super(msg);
        // Both flag words come from the message; each boolean below is a single bit tested with a
        // mask, so a set bit in one never affects another.
        int props = AdminUtils.getInt(msg,"props");
        int propsex = AdminUtils.getInt(msg,"propsex");
        this.exclusive = (props & 0x80) != 0;
        this.exclusiveInherited = (props & 0x100) != 0;
        this.routed = (props & 0x8000) != 0;
        // The route name is read only when the routed bit is set; otherwise it stays null.
        if (routed)
            this.routeName = AdminUtils.getString(msg,"route");
        this.routeConnected = (props & 0x80000) != 0;
        // The inherited flag for max redelivery lives in the extended word "propsex", not in
        // "props".
        this.maxRedeliveryInherited = (propsex & 2) != 0;
        this.maxRedelivery = AdminUtils.getInt(msg,"mrd");
        this.deliveredMessageCount = AdminUtils.getLong(msg,"npm");
        this.inTransitMessageCount = AdminUtils.getLong(msg,"nim");
    }

    /**
     * Returns true if the queue is exclusive.
     */
    public boolean isExclusive()
    {
        return exclusive;
    }

    /**
     * Returns true if the queue exclusive property is
     * inherited.
     */
    public boolean isExclusiveInherited()
    {
        return exclusiveInherited;
    }

    /**
     * Set exclusive flag on queue
     * @param exclusive True to set exclusive flag on queue
     */
    public void setExclusive(boolean exclusive)
    {
        this.exclusive  = exclusive;
    }

    /**
     * Get routing state of queue
     * @return True if queue is being routed.
     */
    public boolean isRouted()
    {
        return this.routed;
    }

    /**
     * Get name for route.
     */
    public String getRouteName()
    {
        return this.routeName;
    }

    /**
     * Check route connection state.
     */
    public boolean isRouteConnected()
    {
        return this.routeConnected;
    }

    /**
      * Get receiver count on queue.
      */
    public int getReceiverCount()
    {
        return super.getConsumerCount();
    }

    /**
     * Get maximum redelivery setting.
     */
    public int getMaxRedelivery()
    {
        return this.maxRedelivery;
    }

    public void setMaxRedelivery(int maxRedelivery)
    {
        this.maxRedelivery = maxRedelivery;
    }

    /**
     * Check if maximum redelivery setting is inherited from a higher-level.
     */
    public boolean isMaxRedeliveryInherited()
    {
        return this.maxRedeliveryInherited;
    }

    /**
     * Get delivered message count.
     */
    public long getDeliveredMessageCount()
    {
        return this.deliveredMessageCount;
    }

    /**
     * Get in-transit message count.
     */
    public long getInTransitMessageCount()
    {
        return this.inTransitMessageCount;
    }

    /**
     * Only the writable settings, exclusive and max redelivery, are added on top of the superclass
     * fields; inherited flags, route state and counters are never sent back.
     */
    protected void pack(MessengerUtil util, MapMessage msg)
        throws JMSException
    {
        super.pack(util,msg);
        msg.setBoolean("exclusive",isExclusive());
        msg.setInt("mrd",getMaxRedelivery());
    }

    public String toString()
    {
        String retstr = "Queue[";
        retstr  += "'" + this.getName() + "'";
        retstr  += this.propString();

        if (this.exclusive)
            retstr += ","+star(this.exclusiveInherited)+"exclusive";
        // A max redelivery of zero or less is left out of the string; a leading star marks an
        // inherited value.
        if (this.maxRedelivery > 0)
            retstr += ","+star(this.maxRedeliveryInherited)+"maxRedelivery="+this.maxRedelivery;

        retstr  += "]";
        return retstr;
    }

    /**
     * Package-private constructor used by from(); the superclass reads the common fields from the
     * composite data.
     */
    QueueInfo(String name,CompositeData cd)
      throws Exception
    {
        super(name,1,cd);
    }

    /**
     * Construct a QueueInfo from a CompositeData.
     * @param cd CompositeData to create from
     * @exception Exception Thrown on errors
     */
    public static QueueInfo from(CompositeData cd)
      throws Exception
    {
      QueueInfo qi = null;

      if (cd==null) {
        throw new IllegalArgumentException("composite data cannot be null");
      }

      // The composite type name must match exactly, so data built for another info class is
      // rejected before any field is read.
      if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.QueueInfo")) {
        throw new IllegalArgumentException("composite data not of the right type");
      }

      qi = new QueueInfo((String)cd.get("name"),cd);
      // The null check is always true here, since a constructor never returns null.
      if (qi!=null) {
        // Each cast unboxes a wrapper, so a missing or null item throws NullPointerException; max
        // redelivery goes through the setter like any caller's change.
        qi.exclusive = (Boolean)cd.get("exclusive");
        qi.exclusiveInherited = (Boolean)cd.get("exclusiveInherited");
        qi.routed = (Boolean)cd.get("routed");
        qi.routeName = (String)cd.get("routeName");
        qi.routeConnected = (Boolean)cd.get("routeConnected");
        qi.maxRedeliveryInherited = (Boolean)cd.get("maxRedeliveryInherited");
        qi.deliveredMessageCount = (Long)cd.get("deliveredMessageCount");
        qi.inTransitMessageCount = (Long)cd.get("inTransitMessageCount");
        qi.setMaxRedelivery((Integer)cd.get("maxRedelivery"));
      }
      return qi;
    }

}
