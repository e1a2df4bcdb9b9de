package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Shared base for store statistics, built from JMX composite data or from an admin message. Each
 * source fills only some of the fields. The rest keep their defaults: 0 for the space fields and
 * -1 for fragmentation.
 */
public abstract class StoreInfo {
  private long   msgCount;
  private long   msgBytes;
  private long   swappedCount;
  private long   swappedBytes;
  
  protected long freeSpace = 0;
  protected long usedSpace = 0;
  protected long fileSize = 0;
  protected int  fragmentation = -1;

  private double avgWrite = 0;
  private double ratioWrite = 0;

  /**
   * Only the four count fields are read here. The write times and the space fields keep their
   * defaults. Any missing or non-Long item throws.
   */
  protected StoreInfo(CompositeData cd) throws Exception {
    msgCount     = ((Long) cd.get("msgCount")).longValue();
    msgBytes     = ((Long) cd.get("msgBytes")).longValue();
    swappedCount = ((Long) cd.get("swappedCount")).longValue();
    swappedBytes = ((Long) cd.get("swappedBytes")).longValue();
  }
  
  /**
   * Fills the counts and write statistics. The space fields stay 0 and fragmentation stays -1.
   */
  protected StoreInfo(MapMessage md) throws JMSException {
    msgCount     = AdminUtils.getLong(md, "msg_count");
    msgBytes     = AdminUtils.getLong(md, "msg_bytes");
    swappedCount = AdminUtils.getLong(md, "swapped_count");
    swappedBytes = AdminUtils.getLong(md, "swapped_bytes");
    avgWrite     = AdminUtils.getDouble(md, "avg_write");
    ratioWrite   = AdminUtils.getDouble(md, "ratio_write");
  }

  // what == 2 selects the "A" suffixed fields, anything else the "S" ones
  @Deprecated
  protected StoreInfo(MapMessage mmsg, int what) throws JMSException {
    this.msgCount     = AdminUtils.getLong(mmsg, "msgcount" + 
                                      (what == 2 ? "A" : "S"));
    this.msgBytes     = AdminUtils.getLong(mmsg,  "msgbytes" + 
                                      (what == 2 ? "A" : "S"));
    this.fragmentation= AdminUtils.getInt(mmsg, "frag" + 
                                      (what == 2 ? "A" : "S"));

    this.swappedCount = AdminUtils.getLong(mmsg, "swappedcount" + 
                                      (what == 2 ? "A" : "S"));
    this.swappedBytes =AdminUtils.getLong(mmsg,  "swappedbytes" + 
                                      (what == 2 ? "A" : "S"));

    this.freeSpace    = AdminUtils.getLong(mmsg, "freespace" + 
                                      (what == 2 ? "A" : "S"));
    this.usedSpace    = AdminUtils.getLong(mmsg, "usedspace" + 
                                      (what == 2 ? "A" : "S"));
    this.fileSize     = AdminUtils.getLong(mmsg, "filesize" + 
                                      (what == 2 ? "A" : "S"));
  }
  
  /**
   * Returns the number of messages currently in the cache.
   */
  public long getMsgCount() { return msgCount; }

  /**
   * Returns the number of bytes of messages currently in the cache.
   */
  public long getMsgBytes() { return msgBytes; }
  
  /**
   * Returns the number of messages that have been swapped to disk.
   */
  public long getSwappedCount() { return swappedCount; }

  /**
   * Returns the number of bytes of messages that have been swapped to disk.
   */
  public long getSwappedBytes() { return swappedBytes; }
  
  /**
   * Returns the size of unused data within the store. This number
   * indicates the potential amount of the store file that can be recovered.
   * Returns {@code 0} when considered obsolete.
   * @deprecated
   */
  @Deprecated
  public long getFreeSpace() { return freeSpace; }
  
  /**
   * Returns the size of the store.  This includes all stored data,
   * which includes unused space and unreclaimed space.
   *  Returns {@code 0} when considered obsolete.
   * @deprecated
   */
  @Deprecated
  public long getUsedSpace() { return usedSpace; }
  
  /**
   * Returns the size of the store file on disk.
   * Returns {@code 0} when considered obsolete.
   * @deprecated
   */
  @Deprecated
  public long getFileSize() { return fileSize; }

  /**
   * Returns the average time taken by the transport to persist a single transaction in the 
   * store with durable messages. The time is measured in milliseconds.  This should be checked along with
   * the write usage to determine the impact the store is having on the over-all throughput.
   */
  public double getAverageWriteTime() {
    return avgWrite;
  }

  /**
   * The percentage of the over-all server response time spent waiting for disk IO.  This should
   * be checked along with the average write time to determine the impact the store is having 
   * on the over-all throughput.
   */
  public double getWriteUsage() {
    return ratioWrite;
  }
}
