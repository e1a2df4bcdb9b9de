package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Contains statistics about transport-related actions such as message
 * flow for a single resource.
 */
public class StatData {
  long msgs = 0;
  long size = 0;
  /**
   * -1 marks a rate that was not reported, as opposed to a measured rate of 0.
   */
  long rate_msgs = -1;
  long rate_size = -1;

  
  StatData() {}

  /**
   * Three blocks of four keys: total, inbound and outbound. Each block holds count, bytes, message
   * rate and byte rate, and fromMsg depends on this order.
   */
  static String[] names = new String[] { "mct", "msz", "rm", "rb",
                                         "inmct", "inmsz", "inrm", "inrb",
                                         "outmct", "outmsz", "outrm", "outrb" };

  /**
   * direction -1 reads the "in" block (offset 4) and 1 reads the "out" block (offset 8). Any other
   * value reads the totals at offset 0.
   */
  static StatData fromMsg(MapMessage mmsg, int direction) 
    throws JMSException {
    if (mmsg == null) return null;
    int offset = 0;
    if (direction == -1) {
      offset = 4;
    }
    if (direction == 1) {
      offset = 8;
    }
    // if no data, don't construct
    if (! mmsg.itemExists(names[offset])) {
      return null;
    }

    StatData ret = new StatData();
    ret.msgs = AdminUtils.getLong(mmsg, names[offset+0]);
    ret.size = AdminUtils.getLong(mmsg, names[offset+1]);
    // Rates fall back to -1 when missing, matching the field defaults.
    ret.rate_msgs = AdminUtils.getLong(mmsg, names[offset+2], -1);
    ret.rate_size = AdminUtils.getLong(mmsg, names[offset+3], -1);
    return ret;
  }
  
  /**
   * Overall message count. (msgs)
   */
  public long getTotalMessages() { return msgs; }
  /**
   * Overall bytes. (size)
   */
  public long getTotalBytes() { return size; }
  /**
   * Message rate. (rate_msgs)
   */
  public long getMessageRate() { return rate_msgs; }
  /**
   * Byte rate. (rate_size)
   */
  public long getByteRate() { return rate_size; }
  
  /**
   * Creates a new StatData object using information from the specified
   * CompositeData.
   * @param cd a CompositeData object of type StatData holding the
   * totalMessages, totalBytes, messageRate and byteRate items.
   */
  public static StatData from(CompositeData cd) {
    if (cd == null) {
      throw new IllegalArgumentException("composite data cannot be null");
    }
    if (!cd.getCompositeType().getTypeName().
        equals(StatData.class.getName())) {
      throw new IllegalArgumentException("composite data not of the right type");
    }
    StatData sd = new StatData();
    sd.msgs = ((Long) cd.get("totalMessages")).longValue();
    sd.size = ((Long) cd.get("totalBytes")).longValue();
    sd.rate_msgs = ((Long) cd.get("messageRate")).longValue();
    sd.rate_size = ((Long) cd.get("byteRate")).longValue();
    return sd;
  }
}
