package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Contains state information about the server.
 */
public class State {
  /**
   * The server is a standby.
   */
  public final static int SERVER_STATE_STANDBY          = 3;
  /**
   * The server is active.
   */
  public final static int SERVER_STATE_ACTIVE           = 4;
  /**
   * The server is waiting for a peer.
   */
  public final static int SERVER_COMPSTATE_WAIT_FOR_PEER   = 8;
  /**
   * The server is synchronizing.
   */
  public final static int SERVER_COMPSTATE_SYNCHRONIZING   = 16;
  /**
   * The server is replicating.
   */
  public final static int SERVER_COMPSTATE_REPLICATING     = 32;
  /**
   * The server is paused.
   */
  public final static int SERVER_COMPSTATE_PAUSED          = 48;
  /**
   * The server is standalone.
   */
  public final static int SERVER_COMPSTATE_STANDALONE      = 64;

  /**
   * The server is waiting for a peer.
   */
  public final static int SERVER_STATE_WAIT_FOR_PEER   = 
    SERVER_COMPSTATE_WAIT_FOR_PEER;  //   8;
  /**
   * The standby server is synchronizing.
   */
  public final static int SERVER_STATE_STANDBY_SYNCHRONIZING   = 
    SERVER_STATE_STANDBY | SERVER_COMPSTATE_SYNCHRONIZING;  //   19;
  /**
   * The standby server is replicating.
   */ 
  public final static int SERVER_STATE_STANDBY_REPLICATING     = 
    SERVER_STATE_STANDBY | SERVER_COMPSTATE_REPLICATING; //   35;
  /**
   * The standby server is paused.
   */
  public final static int SERVER_STATE_STANDBY_PAUSED          =
    SERVER_STATE_STANDBY | SERVER_COMPSTATE_PAUSED; //   51;

  /**
   * The active server is synchronizing.
   */
  public final static int SERVER_STATE_ACTIVE_SYNCHRONIZING    = 
    SERVER_STATE_ACTIVE | SERVER_COMPSTATE_SYNCHRONIZING;  //   20;
  /**
   * The active server is replicating.
   */ 
  public final static int SERVER_STATE_ACTIVE_REPLICATING      = 
    SERVER_STATE_ACTIVE | SERVER_COMPSTATE_REPLICATING; //   36;
  /**
   * The active server is paused.
   */ 
  public final static int SERVER_STATE_ACTIVE_PAUSED           = 
    SERVER_STATE_ACTIVE | SERVER_COMPSTATE_PAUSED; //   52;
  /**
   * The active server is standalone.
   */
  public final static int SERVER_STATE_ACTIVE_STANDALONE       = 
    SERVER_STATE_ACTIVE | SERVER_COMPSTATE_STANDALONE; //   68;

  /**
   * state holds the role (standby 3 or active 4) and compState holds the fault-tolerance phase.
   * The two use separate bits, so OR-ing them combines without collision. Standby 3 | replicating
   * 32 gives 35.
   */
  private int state;
  private int compState;

  protected State(MapMessage mmsg) throws JMSException {
    this.state = AdminUtils.getInt(mmsg, "state");
    this.compState = AdminUtils.getInt(mmsg, "compstate");
  }

  /**
   * Gets the combined state.
   * @see #SERVER_STATE_STANDBY
   * @see #SERVER_STATE_ACTIVE
   * @see #SERVER_COMPSTATE_SYNCHRONIZING
   * @see #SERVER_COMPSTATE_REPLICATING
   * @see #SERVER_COMPSTATE_STANDALONE
   * @see #SERVER_COMPSTATE_WAIT_FOR_PEER
   */
  public int get() {
    int combinedState;

    // Wait-for-peer overrides the role. get() then returns 8 alone, with no role bits added.
    if ((compState & SERVER_COMPSTATE_WAIT_FOR_PEER) != 0)
          combinedState = SERVER_COMPSTATE_WAIT_FOR_PEER;
    else  combinedState = state | compState;
    return combinedState;
  }

  /**
   * Returns the role alone, without the compState bits.
   */
  int classicGet() {
    return state;
  }

  public String toString() {
    String ret;

    if ((compState & SERVER_COMPSTATE_WAIT_FOR_PEER) != 0) ret = "wait-for-peer";
    else {
      switch (this.state) {
        case SERVER_STATE_STANDBY  : ret = "standby"; break;
        case SERVER_STATE_ACTIVE   : ret = "active";  break;
        default: ret = "unknown"; break;
      }
      // Paused (48) and any other compState add no suffix. 51, for example, prints as "standby".
      switch (this.compState) {
        case SERVER_COMPSTATE_SYNCHRONIZING : ret += "-synchronizing"; break;
        case SERVER_COMPSTATE_REPLICATING   : ret += "-replicating"; break;
        case SERVER_COMPSTATE_STANDALONE    : ret += "-standalone"; break;
      }
    }

    return ret;
  }
}
