package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * This class represents an Access Control List entry for Admin.
 * An AdminACLEntry object specifies the set of permitted operations
 * that the principal is allowed to perform.
 */
public class AdminACLEntry
{
	private PrincipalInfo		principal = null;

	private AdminPermissions	permissions = null;

	/**
	 * Creates an instance of the AdminACLEntry with the specified
	 * principal and permissions.
	 * 
	 *  @param princ principal for this AdminACLEntry
	 *  @param perms permissions for this AdminACLEntry
	 */
	public AdminACLEntry(
		PrincipalInfo		princ,
		AdminPermissions	perms)
	{
		principal = princ;
		permissions = perms;
	}

	/**
	 * Reads pt with MapMessage.getInt directly, so there is no AdminUtils default of 0 for a
	 * missing or non-numeric value. Permission items that are absent keep 0.
	 */
	protected AdminACLEntry(MapMessage msg)
		throws JMSException
	{
		
		// get principal; type 3 is a user, type 4 a group
		MapMessage	principalMessage = (MapMessage)msg.getObject("principal");
		int type = principalMessage.getInt("pt");

		// Types other than 3 or 4 leave principal null, and pack would then throw
		// NullPointerException.
		if (type == 3) {
			principal = new UserInfo(principalMessage);
		} else if (type == 4) {
			principal = new GroupInfo(principalMessage);
		}

        long perms = 0;
        long nperms = 0;
        long inheritedPerms = 0;
        if (msg.itemExists("perms")) {
            perms = msg.getLong("perms");
        }
        if (msg.itemExists("nperms")) {
            nperms = msg.getLong("nperms");
        }
        if (msg.itemExists("inheritedPerms")) {
            inheritedPerms = msg.getLong("inheritedPerms");
        }
		// get permissions
		permissions = new AdminPermissions(
			perms,
			nperms,
			inheritedPerms);
	}

	/**
	 * Returns the PrincipalInfo object representing
	 * Principal for this entry.
	 * 
	 * @return principal for this AdminACLEntry
	 */
	public PrincipalInfo getPrincipal()
	{
		return principal;
	}

	/**
	 * Sets the PrincipalInfo object representing principal
	 * for this entry.
	 * 
	 * @param	princ the principal for this AdminACLEntry
	 */
	public void setPrincipal(PrincipalInfo princ)
	{
		principal = princ;
	}

	/**
	 * Returns the AdminPermissions object representing
	 * Permissions for this entry.
	 * 
	 * @return permissions for this AdminACLEntry
	 */
	public AdminPermissions getPermissions()
	{
		return permissions;
	}

	/**
	 * Sets the AdminPermissions object representing permissions
	 * for this entry.
	 * 
	 * @param	perms the permissions for this AdminACLEntry
	 */
	public void setPermissions(AdminPermissions perms)
	{
		permissions = perms;
	}

	/**
	 * Writes name and pt, then whatever permissions.pack adds, into the same flat map. Both
	 * principal and permissions must be non-null.
	 */
	protected void pack(MapMessage msg)
		throws JMSException
	{
		msg.setString("name",principal.getName());
		msg.setInt("pt",principal.getType());
 
		permissions.pack(msg);
	}

	/**
	 * Returns String representation of the object.
	 * 
	 * @return String representation of the object.
	 */
	public String toString()
	{
		String out = "AdminACLEntry[";
		if (principal instanceof UserInfo)
			out += "user="+principal.getName()+"; ";
		else if (principal instanceof GroupInfo)
			out += "group="+principal.getName()+"; ";
		
		out += "permissions="+permissions+"; ";
		out += "]";
		return out;
	}
}
