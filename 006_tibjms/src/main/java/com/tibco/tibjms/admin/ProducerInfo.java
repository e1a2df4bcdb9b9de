package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Class that represents run time information for an active producer 
 * in the Enterprise Message Service server
 */
public class ProducerInfo {
  
  private long    id;
  private long    created;

  private int	  destType;
  private String  destName;

  private long    sessid;
  private long    connid;

  private String  username;
  
  private StatData stat;
  private DetailedDestStat[] details;
  
  protected ProducerInfo(MapMessage msg) throws JMSException {
    id        = AdminUtils.getLong   (msg, "pid");
    created   = AdminUtils.getLong   (msg, "crtm");
    destType  = AdminUtils.getInt    (msg, "dt");
    destName  = AdminUtils.getString (msg, "dn");
    sessid    = AdminUtils.getLong   (msg, "sid");
    connid    = AdminUtils.getLong   (msg, "connID");
    username  = AdminUtils.getString (msg, "un");

    stat = StatData.fromMsg(msg, 0);

    details = DetailedDestStat.fromParentMsg(msg, false);
  }

  /**
   * Get producer ID
   * 
   * @return ID of the producer
   */
  public long getID() {
    return id;
  }

  /**
   * Get session ID
   * 
   * @return ID of the session
   */
  public long getSessionID() {
    return sessid;
  }

  /**
   * Get connection ID
   * 
   * @return ID of the connection
   */
  public long getConnectionID() {
    return connid;
  }

  /**
   * Get the time of producer creation
   * 
   * @return Epoch time in milliseconds
   */
  public long getCreateTime() {
    return created;
  }

  /**
   * Returns the username of the client application which created
   * this producer
   * 
   * @return the username of the client application which created
   *          this producer
   */
  public String getUsername() {
    return username;
  }
  
  /**
   * Get the destination type
   * 
   * @return the destination type
   * 
   */
  public int getDestinationType() {
    return destType;
  }
  
  /**
   * Get the destination name
   * 
   * @return the name of the destination this producer is attached to
   */
  public String getDestinationName() {
    return destName;
  }
  
  /**
   * Get information about statistics for this producer
   * 
   * @return statistics for this producer
   */
  public StatData getStatistics() {
    return stat;
  }
  
  /**
   * Get information about detailed statistics for this producer
   * 
   * @return detailed statistics for this producer
   */
  public DetailedDestStat[] getDetailedStatistics() {
    return details;
  }

  public String toString() {
    String str = "Producer[";

    str += "user=" + username;
    str += ",id=" + id;
    str += ",sessid=" + sessid;
    str += ",connid=" + connid;

    if (destName != null) {
      // type 2 is a topic
      if (destType == 2) {
        str += ",Topic:'";
      } else {
        str += ",Queue:'";
      }
      str += destName + "'";
    } else {
      str += ",Destination:null";
    }
    
    // stat may be null here. from() leaves it null when the composite has no "statistics"
    // item.
    if (stat != null) {
      str += ",msgs=" + stat.getTotalMessages();
      str += ",bytes=" + stat.getTotalBytes();

      // rates are only shown when non-negative
      if (stat.getMessageRate() >= 0) {
        str += ",rate_msgs=" + stat.getMessageRate();
        str += ",rate_bytes=" + stat.getByteRate();
      }
    }
    
    str += "]";

    if (details != null && details.length > 0) {
        for (int i = 0; i < details.length; i++)
            str += "\n    " + details[i].toString();
    }

    return str;
  }

  /* unpack from composite data */
  ProducerInfo()
  {
  }

  static public ProducerInfo from(CompositeData cd) throws Exception
  {
    if (cd == null)
      throw new IllegalArgumentException("composite data cannot be null");
    if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.ProducerInfo"))
      throw new IllegalArgumentException("composite data not of the right type");

    ProducerInfo data = new ProducerInfo();
    
    data.id = (Long) cd.get("ID");
    data.created = (Long) cd.get("createTime");
    // The Long and Integer items are unboxed, so a missing ID, createTime, destinationType,
    // sessionID or connectionID throws NullPointerException. destinationName and username may be
    // null.
    data.destType = (Integer) cd.get("destinationType");
    data.destName = (String) cd.get("destinationName");
    data.sessid = (Long) cd.get("sessionID");
    data.connid = (Long) cd.get("connectionID");
    data.username = (String) cd.get("username");

    CompositeData cstat = (CompositeData) cd.get("statistics");
    if (cstat != null)
      data.stat = StatData.from(cstat);

    // details stays null when the item is absent. toString checks for that, and
    // getDetailedStatistics returns the null as is.
    CompositeData[] cdetails = (CompositeData[]) cd.get("detailedStatistics");
    if (cdetails != null)
    {
      data.details = new DetailedDestStat[cdetails.length];
      for (int i = 0; i < cdetails.length; i++)
        data.details[i] = DetailedDestStat.from(cdetails[i]);
    }
    return data;
  }
}
