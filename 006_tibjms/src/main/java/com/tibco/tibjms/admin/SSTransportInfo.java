/*
 * Reads a deprecated Smart Socket transport description out of an admin MapMessage and renders it
 * as text. The constructor lets TransportInfo read the shared fields from the same message, then
 * reads ten transport-specific fields under short keys, and the getters return them unchanged.
 * toString appends these fields to commonParmsString(). Each int mode goes through a private
 * switch helper that names the values in its constant group and turns any other value into
 * "unknown".
 */
package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * @deprecated Smart Socket Transport support is deprecated.
 */
@Deprecated
public class SSTransportInfo extends TransportInfo {
  /**
   * Raw values as received; none are range-checked, so a getter may return an int outside its
   * constant group.
   */
  private String  serverNames;
  private String  username;
  private String  project;
  private int     deliveryMode;
  private int     lbMode;
  private boolean overrideLBMode;
  private boolean gmdFileDelete;
  private int     subscribeMode;
  private int     importSSHeaders;
  private int     preserveGMD;

  /**
   * The values deliveryModeAsString names; getDeliveryMode returns the raw int, which may be
   * outside this set.
   */
  public static final int DELIVERY_MODE_BEST_EFFORT = 0;
  public static final int DELIVERY_MODE_SOME = 1;
  public static final int DELIVERY_MODE_ALL = 2;
  public static final int DELIVERY_MODE_ORDERED = 3;
  public static final int DELIVERY_MODE_PERSISTENT = 4;
  
  /**
   * The values loadBalanceModeAsString names for getLoadBalanceMode.
   */
  public static final int LOAD_BALANCE_MODE_NONE = 0;
  public static final int LOAD_BALANCE_MODE_ROUND_ROBIN = 1;
  public static final int LOAD_BALANCE_MODE_WEIGHTED = 2;
  public static final int LOAD_BALANCE_MODE_SORTED = 3;

  /**
   * @deprecated
   */
  @Deprecated
  public static final int SUBSCRIBE_MODE_EXACT  = 0;
  /**
   * @deprecated
   */
  @Deprecated
  public static final int SUBSCRIBE_MODE_ALL  = 1;
  
  /**
   * The values importSSHeadersAsString names for getImportSSHeaders.
   */
  public static final int IMPORT_SS_HEADERS_NONE = 0;
  public static final int IMPORT_SS_HEADERS_TYPE_NUM = 1;
  public static final int IMPORT_SS_HEADERS_ALL = 2;
  
  /**
   * The values preserveGMDAsString names for getPreserveGMD.
   */
  public static final int PRESERVE_GMD_NEVER = 0;
  public static final int PRESERVE_GMD_ALWAYS = 1;
  public static final int PRESERVE_GMD_RECEIVERS = 2;

  protected SSTransportInfo (MapMessage mmsg) 
    throws JMSException {
    // 3 identifies the Smart Socket transport type
    super(mmsg, 3);
    // The superclass constructor has already read the same message by the time these run; each
    // field comes from its own key through the AdminUtils typed getters.
    this.serverNames    = AdminUtils.getString (mmsg, "sn");
    this.username       = AdminUtils.getString (mmsg, "u");
    this.project        = AdminUtils.getString (mmsg, "p");
    this.deliveryMode   = AdminUtils.getInt    (mmsg, "dm");
    this.lbMode         			= AdminUtils.getInt    (mmsg, "lb");
    this.overrideLBMode 			= AdminUtils.getBoolean(mmsg, "olb");
    this.gmdFileDelete 				= AdminUtils.getBoolean(mmsg, "gd");
    this.subscribeMode  			= AdminUtils.getInt    (mmsg, "sm");
    this.importSSHeaders 			= AdminUtils.getInt    (mmsg, "ish");
    this.preserveGMD 					= AdminUtils.getInt    (mmsg, "pm");
  }
  
  public String getServerNames() { return serverNames; }
  
  public String getUsername() { return username; }
  
  public String getProject() { return project; }
  
  public int getDeliveryMode() { return deliveryMode; }

  /**
   * @see SSTransportInfo#LOAD_BALANCE_MODE_NONE
   * @see SSTransportInfo#LOAD_BALANCE_MODE_ROUND_ROBIN
   * @see SSTransportInfo#LOAD_BALANCE_MODE_WEIGHTED
   * @see SSTransportInfo#LOAD_BALANCE_MODE_SORTED
   */
  public int getLoadBalanceMode() {
    return lbMode;
  }
  
  public boolean getOverrideLoadBalanceMode() {
    return overrideLBMode;
  }
  
  public boolean getGmdFileDelete() {
    return gmdFileDelete;
  }
  
  /**
   * @see SSTransportInfo#SUBSCRIBE_MODE_EXACT
   * @see SSTransportInfo#SUBSCRIBE_MODE_ALL
   * @deprecated
   */
  @Deprecated
  public int getSubscribeMode() {
    return subscribeMode;
  }
  
  /**
   * @see SSTransportInfo#IMPORT_SS_HEADERS_NONE
   * @see SSTransportInfo#IMPORT_SS_HEADERS_TYPE_NUM
   * @see SSTransportInfo#IMPORT_SS_HEADERS_ALL
   */
  public int getImportSSHeaders() {
    return importSSHeaders;
  }
  
  /**
   * @see SSTransportInfo#PRESERVE_GMD_NEVER
   * @see SSTransportInfo#PRESERVE_GMD_ALWAYS
   * @see SSTransportInfo#PRESERVE_GMD_RECEIVERS
   */
  public int getPreserveGMD() {
    return preserveGMD;
  }
  
  /**
   * Builds a single line: the common parameters first, then each field, with booleans shown as
   * enabled or disabled and ints turned into names by the helpers below. Example: deliveryMode 3
   * and lbMode 1 give "DeliveryMode=ordered, LoadBalanceMode=round_robin, ". The deprecated
   * subscribe mode is still printed.
   */
  public String toString() {
    String ret = "SSTransport[";
    // No separator is added between the TransportInfo text and ServerNames here.
    ret += commonParmsString();
    ret += "ServerNames='" + getServerNames() + "', ";
    ret += "Username='" + getUsername() + "', ";
    ret += "Project='" + getProject() + "', ";
    ret += "DeliveryMode=" + 
                               deliveryModeAsString(getDeliveryMode()) + ", ";
    ret += "LoadBalanceMode="+loadBalanceModeAsString(getLoadBalanceMode())+
                                                      ", ";
    ret += "OverrideLoadBalanceMode=" + (getOverrideLoadBalanceMode()? "enabled" : "disabled") +
			                                                ", ";
    ret += "GMDFileDelete=" + (getGmdFileDelete()? "enabled" : "disabled") +
			                                                ", ";
    ret += "SubscribeMode="+subscribeModeAsString(getSubscribeMode())+
                                                      ", ";
    ret += "ImportSSHeaders="+importSSHeadersAsString(getImportSSHeaders())+
                                                      ", ";
    // The last field gets no trailing comma, so the text ends with the closing bracket.
    ret += "PreserveGMD="+preserveGMDAsString(getPreserveGMD())+
                                                      "";
    ret += "]";
    return ret;
  }

  /**
   * Maps each DELIVERY_MODE constant to a lowercase name; any other value, such as -1 or 5, gives
   * "unknown".
   */
  private static String deliveryModeAsString(int deliveryMode) {
      switch (deliveryMode) {
        case DELIVERY_MODE_BEST_EFFORT: return "best_effort";
        case DELIVERY_MODE_SOME       : return "some";
        case DELIVERY_MODE_ALL        : return "all";
        case DELIVERY_MODE_ORDERED    : return "ordered";
        case DELIVERY_MODE_PERSISTENT : return "persistent";
        default: return "unknown";
      }
    }

  /**
   * Values outside 0 to 3, negative ones included, give "unknown".
   */
  private static String loadBalanceModeAsString(int lbMode) {
      switch (lbMode) {
        case LOAD_BALANCE_MODE_NONE: return "none";
        case LOAD_BALANCE_MODE_ROUND_ROBIN: return "round_robin";
        case LOAD_BALANCE_MODE_WEIGHTED: return "weighted";
        case LOAD_BALANCE_MODE_SORTED: return "sorted";
        default: return "unknown";
      }
    }

  /**
   * Only 0 and 1 are named; these deprecated constants are still used for display.
   */
  private static String subscribeModeAsString(int subscribeMode) {
      switch (subscribeMode) {
        case SUBSCRIBE_MODE_EXACT: return "exact";
        case SUBSCRIBE_MODE_ALL: return "all";
        default: return "unknown";
      }
    }

  /**
   * Any value other than 0, 1 or 2 gives "unknown".
   */
  private static String importSSHeadersAsString(int importSSHeaders) {
      switch (importSSHeaders) {
        case IMPORT_SS_HEADERS_NONE: return "none";
        case IMPORT_SS_HEADERS_TYPE_NUM: return "type_num";
        case IMPORT_SS_HEADERS_ALL: return "all";
        default: return "unknown";
      }
    }

  /**
   * Any value other than 0, 1 or 2 gives "unknown".
   */
  private static String preserveGMDAsString(int preserveGMD) {
      switch (preserveGMD) {
        case PRESERVE_GMD_NEVER: return "never";
        case PRESERVE_GMD_ALWAYS: return "always";
        case PRESERVE_GMD_RECEIVERS: return "receivers";
        default: return "unknown";
      }
    }
}
