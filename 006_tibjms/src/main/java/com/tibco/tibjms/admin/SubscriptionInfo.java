package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Contains information about a subscription and its listeners.
 */
public class SubscriptionInfo {
  private long id = 0;
  private String name = null;
  private long created = 0;
  private String topicName = null;

  private long pendnum = 0;
  private long pendsize = 0;
  private String selector = null;
  private boolean shared = false;
  private boolean durable = false;
  private int consCount = 0;

  /**
   * Shared zero-length array, so an empty result does not need a new allocation.
   */
  static final SubscriptionInfo[] _empty = new SubscriptionInfo[0];

  /**
   * A null message leaves every field at its default. That gives a placeholder with id 0 and null
   * names.
   */
  SubscriptionInfo(MapMessage mm) throws JMSException {
    if (mm == null) return;

    id = AdminUtils.getLong(mm, "cid");
    // Name and selector default to null when absent, so hasSelector() and getName() can signal
    // that they are absent.
    name = AdminUtils.getString(mm, "sn", null);
    created = AdminUtils.getLong(mm, "crtm");
    // Unlike name and selector, topic name and create time are read without an explicit default.
    topicName = AdminUtils.getString(mm, "dn");
    pendnum = AdminUtils.getLong(mm, "pcn", 0);
    pendsize = AdminUtils.getLong(mm, "psz", 0);
    selector = AdminUtils.getString(mm, "sel", null);
    shared = AdminUtils.getBoolean(mm, "tsc", false);
    durable = AdminUtils.getBoolean(mm, "td", false);
    consCount = AdminUtils.getInt(mm, "consc", 0);
  }
  
  /**
   * Returns the internal ID of this subscription.
   */
  public long getID() { return id; }
  
  /**
   * Returns the name of this subscription.
   * @return name or null
   */
  public String getName() { return name; }

  /**
   * Returns the create time.
   * @return result of System.currentTimeMillis() call when this
   * subscription was created.
   */
  public long getCreateTime() { return created; }
  
  /**
   * Returns the topic name associated with this subscription.
   */
  public String getTopicName() { return topicName; }
  
  /**
   * Returns the number of messages pending on this subscription.
   * @return pending message count
   */
  public long getPendingMessageCount() { return pendnum; }
  
  /**
   * Returns the size of messages pending on this subscription.
   * @return pending message size
   */
  public long getPendingMessageSize() { return pendsize; }

  /**
   * Returns the number of consumers attached to this subscription.
   * @return total number of consumers
   * @see #isShared()
   */
  public int getConsumerCount() { return consCount; }

  /**
   * Returns true if a selector is applied to this subscription.
   */
  public boolean hasSelector() { return selector != null; }

  /**
   * Returns the selector applied to this subscription, or null.
   */
  public String getSelector() { return selector; }

  /**
   * Returns a flag indicating if multiple consumers are attached to
   * this subscription, or that this subscription is expected to have
   * multiple consumers at any time.
   */
  public boolean isShared() { return shared; }
  
  /**
   * Returns true if this subscription is durable.
   */
  public boolean isDurable() { return durable; }
  
  /**
   * The selector appears only when one is set. Consumer count and create time are not printed.
   */
  public String toString() {
    String ret = "Subscription=[";
    ret += "id="+id;
    ret += ",name='"+name+"'";
    ret += ",topic='"+topicName+"'";
    ret += ",durable="+durable;
    ret += ",shared="+shared;
    if (selector != null) ret += ",selector=\"" + selector + "\"";
    ret += ",pendingCount="+pendnum;
    ret += ",pendingSize="+pendsize;
    ret += "]";
    return ret;
  }
}
