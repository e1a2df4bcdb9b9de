package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Properties of user principals, subclass of PrincipalInfo.
 * Instances of this object are used in
 * TibjmsAdmin methods for user
 * administration.
 *
 * <P> Note: {@link #toString} method text is subject to change
 * without notice, and should not be parsed.
 *
 * @see PrincipalInfo
 * @see TibjmsAdmin
 */
public class UserInfo extends PrincipalInfo
{
    private String password;

    /**
     * Constructor that sets the name and description for a user.
     *@param name user name.
     *@param description user description.
     */
    public UserInfo(String name, String description)
    {
        super(name, description);
    }

    /**
     * Constructor that sets the name for a user.
     *@param name user name.
     */
    public UserInfo(String name)
    {
        super(name, null);
    }

    /**
     * Extracts user principal from a MapMessage.
     */
    protected UserInfo(MapMessage msg) throws JMSException
    {
        super(msg);
    }

    /**
     * Sets password for the user
     *@param password user password.
     *@throws TibjmsAdminException is user is external
     *@see #isExternal
     */
    public void setPassword(String password) throws TibjmsAdminException
    {
        // External users cannot have a password set here; the password field stays unchanged when
        // this throws.
        if (isExternal())
            throw new TibjmsAdminException("Error setting password, user is external");
        else
            this.password = password;
    }

   /**
     * Returns user password.
     *@return  user password.
     */
   protected String getPassword()
    {
        return password;
    }

    /**
     * Returns the user principal type.
     * @return integer type of a user principal
     */
    protected int getType()
    {
        // This is the principal type code for users and identifies the principal kind when the
        // object is packed.
        return 3;
    }

    /**
     * Packs the user information into the specified message.
     *
     *@param msg map message.
     *@throws JMSException if error occurs during packing the user information.
     */
    protected void pack(MapMessage msg) throws JMSException
    {
        super.pack(msg);
        // The password is sent only when one was set, and then in mangled byte form rather than as
        // plain text.
        if (getPassword() != null)
            msg.setBytes("password",
                         AdminUtils.manglePassword(getPassword()));
    }

    /**
     * Returns the detailed information about user principal.
     *
     * @return detailed description of the class and its properties
     */
    public String toString()
    {
        // The password is not included in the text.
        String ret = "UserInfo {"+
           super.toString();

        ret += "}";
        return ret;
    }
}
