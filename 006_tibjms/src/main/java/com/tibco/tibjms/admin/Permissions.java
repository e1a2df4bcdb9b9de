package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Class that represents various access permissions to a specific destination
 *
 */
public class Permissions {
    /**
     * Send permission flag
     */
    public static final long SEND       = 0x1;
    /**
     * Send permission flag
     */
    public static final long SEND_PERMISSION = SEND;
    /**
     * Receive permission flag
     */
    public static final long RECEIVE    = 0x2;
    /**
     * Receive permission flag
     */
    public static final long RECEIVE_PERMISSION = RECEIVE;
    /**
     * Browse permission flag
     */
    public static final long BROWSE     = 0x4;
    /**
     * Browse permission flag
     */
    public static final long BROWSE_PERMISSION = BROWSE;
    /**
     * Publish permission flag
     */
    public static final long PUBLISH    = 0x10;
    /**
     * Publish permission flag
     */
    public static final long PUBLISH_PERMISSION = PUBLISH;
    /**
     * Subscribe permission flag
     */
    public static final long SUBSCRIBE  = 0x20;
    /**
     * Subscribe permission flag
     */
    public static final long SUBSCRIBE_PERMISSION  = SUBSCRIBE;
    /**
     * Durable permission flag
     */
    public static final long DURABLE    = 0x40;
    /**
     * Durable permission flag
     */
    public static final long DURABLE_PERMISSION    = DURABLE;
    /**
     * Use durable permission flag
     */
    public static final long USE_DURABLE= 0x80;
    /**
     * View permission flag
     */
    public static final long VIEW       = 0x10000;
    /**
     * Create permission flag
     */
    public static final long CREATE     = 0x20000;
    /**
     * Delete permission flag
     */
    public static final long DELETE     = 0x40000;
    /**
     * Modify permission flag
     */
    public static final long MODIFY     = 0x80000;
    /**
     * Purge permission flag
     */
    public static final long PURGE      = 0x100000;

    /**
     * perms is the editable bitmask. inheritedPerms marks bits granted through an ACL or a group,
     * and it is set only by the package constructor. setPermission never changes it.
     */
    long perms = 0;
    long inheritedPerms = 0;

    /**
     * Constructor
     */
    public Permissions()
    {
    }

    /**
     * Constructor
     *
     * @param val permissions as bitmask&nbsp;<code>long</code> value
     */
    public Permissions(long val)
    {
        perms = val;
    }

    Permissions(long val, long inheritedValue) {
        perms = val;
        inheritedPerms = inheritedValue;
    }

    /**
     * Checks if no permissions are set
     *
     * @return true if no permissions are set
     */
    public boolean isEmpty()
    {
        // Only perms is checked. Inherited bits do not make an instance non-empty.
        return perms == 0;
    }

    /**
     * Get value of a specific permission or a combination of permissions.
     * This method works even if passed in combination of permissions bits.
     * For example, calling
     * <code>hasPermission(Permissions.RECEIVE|Permissions.SEND)</code>
     * will return
     * <code>true</code> if both permissions bits are set.
     *
     * @param perm permission flag or a combination of flags with <b>or</b> operator.
     * @return <code>true</code> if specific permission or all specific permissions
     * are set
     */
    public boolean hasPermission(long perm)
    {
        // Every requested bit must be set. With perms 0x3, asking for SEND|BROWSE (0x5) gives 0x1
        // != 0x5, so false. hasPermission(0) is always true.
        return (perms & perm) == perm;
    }

    /**
     * Set/clear a specific permission or a combination of permissions.
     * This method works even if passed in combination of permissions bits.
     * For example, calling
     * <code>setPermission(Permissions.RECEIVE|Permissions.SEND, true)</code>
     * will turn on both <code>RECEIVE</code> and <code>SEND</code> permissions bits.
     *
     * @param perm    permission or a combination of permissions bits (using <b>or</b> operator)
     * @param enabled <code>true</code> to set the permission(s), <code>false</code>
     *                to remove it/them
     */
    public void setPermission(long perm, boolean enabled)
    {
        if (enabled)
            perms |= perm;
        else
            perms &= ~perm;
    }

    /**
     * Return true if this permission(s) was set by default via ACL or a group and has
     * not been modified
     *
     * @param perm permission or a combination of permissions bits (using <b>or</b> operator)
     * @return <code>true</code> is inherited
     */
    public boolean hasInheritedPermission(long perm) {
        // The rule is the same as hasPermission, applied to the inherited mask only.
        return (inheritedPerms & perm) == perm;
    }

    protected void pack(MapMessage msg) throws JMSException
    {
        // Only the editable mask is sent. inheritedPerms never leaves this object.
        msg.setLong("perms", perms);
    }

    /**
     * This adds suffix when any bit of check is in val, comma-separated after the first entry. The
     * suffix is prefixed with "*" when all of check's bits are inherited. For example, "send" plus
     * inherited RECEIVE gives "send,*receive".
     */
    private String _append(String prefix, long val, long check, String suffix)
    {
        if ((val & check) == 0)
            return prefix;

        if (prefix.length() > 0)
            prefix += ",";

        if ((check & inheritedPerms) == check)
            prefix += "*" + suffix;
        else
            prefix += suffix;

        return prefix;
    }

    public String toString()
    {
        String str = "";

        // The output order is fixed by these calls, with modify before delete, regardless of bit
        // value.
        str = _append(str, perms, SEND, "send");
        str = _append(str, perms, RECEIVE, "receive");
        str = _append(str, perms, BROWSE, "browse");
        str = _append(str, perms, PUBLISH, "publish");
        str = _append(str, perms, SUBSCRIBE, "subscribe");
        str = _append(str, perms, DURABLE, "durable");
        str = _append(str, perms, USE_DURABLE, "use_durable");
        str = _append(str, perms, VIEW, "view");
        str = _append(str, perms, CREATE, "create");
        str = _append(str, perms, MODIFY, "modify");
        str = _append(str, perms, DELETE, "delete");
        str = _append(str, perms, PURGE, "purge");

        return str;

    }

}
