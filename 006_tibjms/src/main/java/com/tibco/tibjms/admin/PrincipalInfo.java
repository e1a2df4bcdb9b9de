package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Abstract class that contains common parameters for a EMS principal
 */
public abstract class PrincipalInfo {
  protected static final int USER_TYPE = 3;
  protected static final int GROUP_TYPE = 4;
  private String name;
  private String description;
  private boolean external;
  
  protected PrincipalInfo(String name, String description) {
      this.name = name;
      this.description = description;
      this.external = false;
  }
  
  protected PrincipalInfo(MapMessage msg) throws JMSException {
    // "name" and "desc" are read directly, while "ext" goes through AdminUtils. Instances built
    // from name and description are never external.
    this.name = msg.getString("name");
    this.description = msg.getString("desc");
    this.external = AdminUtils.getBoolean(msg, "ext");
  }
  
  protected abstract int getType();
  
  /**
   * Get the name of the user or group
   *
   * @return the name of the user or group
   */
  public String getName() {
    return name;
  }
  
  /**
   * Get the description for this user or group
   *
   * @return the description for this user or group
   *
   */
  public String getDescription() {
    return description;
  }
  /**
   * Set the description for this user or group
   *
   * @param description descriptive text for user or group
   * @throws com.tibco.tibjms.admin.TibjmsAdminException user/group is external
   *
   */
  public void setDescription(String description) throws TibjmsAdminException {
    // The description of an external principal cannot change. The field is left untouched when the
    // exception is thrown.
    if (external) {
        throw new TibjmsAdminException("Error setting description, user or group is external");
    }    
    this.description = description;
  }

  /**
   * Does this user or group exist in an external system.
   * If <code>true</code>, you may not modify the user or
   * group.
   *
   * @return true if this user or group exists in an external system.
   */
  public boolean isExternal() {
    return external;
  }
  
  protected void pack(MapMessage msg) throws JMSException {
    msg.setString("name", getName());
    // A null description is sent as "", so the receiver cannot tell null from empty.
    if (getDescription() != null) {
      msg.setString("desc", getDescription());
    } else {
      msg.setString("desc", "");
    }
  }
  
  public String toString() {
    String type = "";
    // Any subclass other than UserInfo is labelled Group.
    if (this instanceof UserInfo) {
        type = "User[";
    } else {
        type = "Group[";
    }

    String str = type;

    str += "name=" + getName();
    str += ",description=" + getDescription();
    if (external)
        str += ",external";

    str += "]";

    return str;
  }
}
