package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * This class represents an Access Control List entry.
 * An ACLEntry object specifies the set of permitted operations
 * that the principal is allowed to perform on the destination.
 */
public class ACLEntry
{
	private DestinationInfo		destination = null;
	private PrincipalInfo		principal = null;

	private Permissions		permissions = null;

	/**
	 * Creates an instance of the ACLEntry with the specified
	 * destination, principal and permissions.
	 * 
	 *  @param dest destination for this ACLEntry
	 *  @param princ principal for this ACLEntry
	 *  @param perms permissions for this ACLEntry
	 */
	public ACLEntry(
		DestinationInfo		dest,
		PrincipalInfo		princ,
		Permissions			perms)
	{
		destination = dest;
		principal = princ;
		permissions = perms;
	}

	/**
	 * Reads the nested dest and principal maps plus the perms and inheritedPerms longs. Missing or
	 * non-numeric items read as 0 through AdminUtils.
	 */
	protected ACLEntry(MapMessage msg)
		throws JMSException
	{
		// get destination; bit 1 of the props marks a queue (1), otherwise a topic (2)
		MapMessage	destMessage = (MapMessage)msg.getObject("dest");
		int	dprops = AdminUtils.getInt(destMessage,"props");
		// dt is always 1 or 2 here, so exactly one of the branches below sets destination.
		int	dt = ((dprops & 1) != 0) ? 1 : 2;

		if (dt == 1) {
			destination = new QueueInfo(destMessage);
		} else if (dt == 2) {
			destination = new TopicInfo(destMessage);
		}
		
		// get principal; type 3 is a user, type 4 a group
		MapMessage	principalMessage = (MapMessage)msg.getObject("principal");
		// A missing pt reads as 0, and any value other than 3 or 4 leaves principal null.
		int type = AdminUtils.getInt(principalMessage,"pt");

		if (type == 3) {
			principal = new UserInfo(principalMessage);
		} else if (type == 4) {
			principal = new GroupInfo(principalMessage);
		}

        long perms = 0;
        long inheritedPerms = 0;

        perms = AdminUtils.getLong(msg,"perms");
        inheritedPerms = AdminUtils.getLong(msg,"inheritedPerms");

		// get permissions
		permissions = new Permissions(
			perms,
			inheritedPerms);
	}

	/**
	 * Returns the DestinationInfo object representing
	 * destination for this entry.
	 * 
	 * @return destination for this ACLEntry
	 */
	public DestinationInfo getDestination()
	{
		return destination;
	}

	/**
	 * Sets the DestinationInfo object representing destination
	 * for this entry.
	 * 
	 * @param	dest the destination for this ACLEntry
	 */
	public void setDestination(DestinationInfo dest)
	{
		destination = dest;
	}

	/**
	 * Returns the PrincipalInfo object representing
	 * Principal for this entry.
	 * 
	 * @return principal for this ACLEntry
	 */
	public PrincipalInfo getPrincipal()
	{
		return principal;
	}

	/**
	 * Sets the PrincipalInfo object representing principal
	 * for this entry.
	 * 
	 * @param	princ the principal for this ACLEntry
	 */
	public void setPrincipalName(PrincipalInfo princ)
	{
		principal = princ;
	}

	/**
	 * Returns the Permissions object representing
	 * Permissions for this entry.
	 * 
	 * @return permissions for this ACLEntry
	 */
	public Permissions getPermissions()
	{
		return permissions;
	}

	/**
	 * Sets the Permissions object representing permissions
	 * for this entry.
	 * 
	 * @param	perms the permissions for this ACLEntry
	 */
	public void setPermissions(Permissions perms)
	{
		permissions = perms;
	}

	/**
	 * Writes a flat layout (dn, dt, name, pt) rather than the nested dest and principal maps the
	 * message constructor reads. All three fields are dereferenced, so none may be null.
	 */
	protected void pack(MapMessage msg)
		throws JMSException
	{
		msg.setString("dn",destination.getName());
		msg.setInt("dt",destination.getType());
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
		// A principal that is neither a user nor a group adds nothing, so the text can begin with
		// ";topic=".
		String out = "ACLEntry[";
		if (principal instanceof UserInfo)
			out += "user="+principal.getName();
		else if (principal instanceof GroupInfo)
			out += "group="+principal.getName();
		
		if (destination instanceof TopicInfo)
			out += ";topic="+destination.getName();
		else if (destination instanceof QueueInfo)
			out += ";queue="+destination.getName();

		out += ";permissions="+permissions;
		out += "]";
		return out;
	}
}
