package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Contains state information about the server.   The output tuple is as follows:
 * <table border="1" cellspacing="0">
 * <thead>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * </thead>
 * <tbody>
 * <tr><td>serverName</td><td><i>String</i></td><td>Name used to identify the server</td></tr>
 * <tr><td>appliance</td><td><i>boolean</i></td><td>Indicates if the server is an appliance</td></tr>
 * <tr><td>pid</td><td><i>int</i></td><td>Process ID of the server</td></tr>
 * <tr><td>VersionInfo</td><td><i>{@link VersionInfo}</i></td><td>Version of the server</td></tr>
 * <tr><td>{@link State}</td><td><i>{@link State}</i></td><td>Server state</td></tr>
 * <tr><td>overallSyncProgress</td><td><i>integer</i></td><td>Total synchronization progress percentage to be shown if sync is on way</td></tr>
 * </tbody>
 * </table>
 */
public class StateInfo {
  /**
   * Filled only by the constructor. All values come from the same server response message.
   */
  private String serverName;
  boolean appliance;
  private int pid;
  private State state;
  private VersionInfo versionInfo;
  private int syncPercent;

  protected StateInfo(MapMessage mmsg) throws JMSException {
    serverName = AdminUtils.getString(mmsg, "server");
    appliance = AdminUtils.getBoolean(mmsg, "appliance");
    pid = AdminUtils.getInt(mmsg, "pid");
    // State and VersionInfo read their own keys from the same message.
    state = new State(mmsg);
    versionInfo = new VersionInfo(mmsg);
    // -1 means no synchronization is running. toString then leaves the progress field out.
    syncPercent = AdminUtils.getInt(mmsg, "syncpercent", -1);
  }

  /**
   * Returns the name used to identify the server.
   */
  public String getServerName() { return serverName; }
  
  /**
   * Returns {@code true} if the server is an appliance, {@code false} otherwise.
   */
  public boolean isAppliance() { return appliance; }
  
  /**
   * Returns the state information about the server.
   */
  public State getState() { return state; }

  /**
   * Returns the version of the server.
   */
  public VersionInfo getVersionInfo() { return versionInfo; }
  
  /**
   * Returns the process ID of the server.
   */
  public int getProcessId() { return pid;}

  /**
   * Returns the total synchronization progress percentage to be shown if sync is on way. This will be -1 if
   * data synchronization is not running.
   */
  public int getOverallSyncProgress() { return syncPercent;}

  public String toString() {
    String ret = "StateInfo {";
    ret += "serverName=" + getServerName() + "; ";
    ret += "appliance=" + isAppliance() + "; ";
    ret += "state=" + getState() + "; ";
    ret += "pid=" + getProcessId() + "; ";
    ret += "versionInfo=" + getVersionInfo();
    // Progress is printed only while a sync is running, so idle output stays short.
    if (getOverallSyncProgress() != -1)
      ret += "; overallSyncProgress=" + getOverallSyncProgress();
    ret += "; }";
    return ret;
  }
}
