package com.tibco.tibjms.admin;

import javax.management.openmbean.CompositeData;

/**
 * Contains selector data for a particular topic within a route.
 */
public class RouteSelector {
  
  private String topic;
  private String selector;
  
  public RouteSelector(String topic, String selector) {
    this.topic = topic;
    this.selector = selector;
  }
  
  /**
   * Returns the topic name for this RouteSelector.
   */
  public String getTopic() { return topic; }
  
  /**
   * Returns the selector to filter messages on this route for the associated topic.
   */
  public String getSelector() { return selector; }
  
  /**
   * Sets the selector to filter messages on this route for the associated topic.
   */
  public void setSelector(String selector) { this.selector = selector; }
  
  public String toString() {
    String ret = "RouteSelector[";
    ret += "topic="+getTopic();
    ret += ",selector=\""+getSelector()+ "\"";
    ret += "]";
    return ret;
  }
  
  /**
   * Builds a RouteSelector from JMX composite data. Rejects null and any composite type whose name
   * is not exactly this class's fully qualified name, so data of another type cannot be read as a
   * selector.
   */
  public static RouteSelector from(CompositeData cd) {
    if (cd == null) {
      throw new IllegalArgumentException("composite data cannot be null");
    }
    if (!cd.getCompositeType().getTypeName().
        equals(RouteSelector.class.getName())) {
      throw new IllegalArgumentException("composite data not of the right type");
    }
    // Both items are cast to String, so a non-string value under "topic" or "selector" throws
    // ClassCastException.
    return new RouteSelector((String) cd.get("topic"),
                             (String) cd.get("selector"));
  }

}
