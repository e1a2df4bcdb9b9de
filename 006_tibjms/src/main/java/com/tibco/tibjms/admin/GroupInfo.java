package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Represents a group on the server.
 *
 * 
 */

public class GroupInfo extends PrincipalInfo {

    private UserInfo[] users = null;

    /**
     * Constructs a GroupInfo instance.
     *
     * @param name the group name
     * @param description the group description
     */

    public GroupInfo(String name, String description) {
        super(name, description);
        // Starts with an empty array, so toString and getUsers never see null from these
        // constructors.
        this.users = new UserInfo[0];
    }

    /**
     * Constructs a GroupInfo instance.
     *
     * @param name the group name
     */

    public GroupInfo(String name) {
        super(name, null);
        this.users = new UserInfo[0];
    }

    protected GroupInfo(MapMessage m) throws JMSException {
        super(m);
        // The users come from TibjmsAdmin.unpackUsers. toString expects a non-null array from it.
        users = TibjmsAdmin.unpackUsers(m);
    }

    /**
     * returns type int
     */

    protected int getType() {
        // Type code 4 identifies a group to PrincipalInfo.
        return 4;
    }

    /**
     * Gets the list of included users.
     * @return list of included users
     */

    public UserInfo[] getUsers() {
        return users;
    }

    /**
     * Converts into string.
     */

    public String toString() {
        String text = "GroupInfo {" + super.toString();

        text += "users=";
        for (int i=0; i<users.length; i++)
            text += "[" + users[i] + "]";
        text += "; ";

        text += "}";
        return text;
    }
}
