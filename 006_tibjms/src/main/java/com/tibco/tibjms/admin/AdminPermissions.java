/*
 * Holds admin permissions as three 64-bit masks with one bit per named constant: granted (perms),
 * denied (nperms) and inherited (inheritedPerms). The constructors fill the masks, setPermission
 * edits only the granted mask, and the has* queries test whether every bit of a given mask is
 * present. pack sends only the granted mask. toString builds a comma-separated list of names
 * through _append and _getName: granted names come first, then denied names prefixed with '-', and
 * inherited bits in either list get a '*'.
 */
package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * This class contains the permissions for an AdminACLEntry.
 */
public class AdminPermissions
{
    /**
     * The L suffix keeps shifts above 31 in 64-bit range; an int 1 shifted by 55 would wrap to a
     * different bit.
     */
    private static final long _64BIT_ONE_ = 0x1L;

    /**
     * Maps a single-bit mask to its display name by exact comparison. A mask with several bits, or
     * an unnamed bit such as 1<<15 or 1<<40, yields null, which _append treats as "print nothing".
     */
    private String _getName( long perm ) {
        if ( perm == VIEW_FACTORY )         return "view-factory";
        if ( perm == CHANGE_FACTORY )       return "change-factory";

        if ( perm == VIEW_ROUTE )           return "view-route";
        if ( perm == CHANGE_ROUTE )         return "change-route";

        if ( perm == VIEW_CONNECTION )      return "view-connection";
        if ( perm == CHANGE_CONNECTION )    return "change-connection";

        if ( perm == VIEW_DURABLE )         return "view-durable";
        if ( perm == CHANGE_DURABLE )       return "change-durable";
        if ( perm == PURGE_DURABLE )        return "purge-durable";

        if ( perm == VIEW_USER )            return "view-user";
        if ( perm == CHANGE_USER )          return "change-user";

        if ( perm == VIEW_GROUP )           return "view-group";
        if ( perm == CHANGE_GROUP )         return "change-group";

        if ( perm == VIEW_ACL )             return "view-acl";
        if ( perm == CHANGE_ACL )           return "change-acl";

        if ( perm == VIEW_DESTINATION )     return "view-destination";
        if ( perm == CREATE_DESTINATION )   return "create-destination";
        if ( perm == DELETE_DESTINATION )   return "delete-destination";
        if ( perm == MODIFY_DESTINATION )   return "modify-destination";
        if ( perm == PURGE_DESTINATION )    return "purge-destination";

        if ( perm == VIEW_MESSAGE )         return "view-message";
        if ( perm == CHANGE_MESSAGE )       return "change-message";

        if ( perm == VIEW_SERVER )          return "view-server";
        if ( perm == CHANGE_SERVER )        return "change-server";
        if ( perm == SHUTDOWN_SERVER )      return "shutdown";

        if ( perm == VIEW_ADMIN_ACL )       return "view-admin-acl";
        if ( perm == CHANGE_ADMIN_ACL )     return "change-admin-acl";

        if ( perm == VIEW_BRIDGE )          return "view-bridge";
        if ( perm == CHANGE_BRIDGE )        return "change-bridge";
        
        // deprecated but still named
        if ( perm == VIEW_CHANNEL )         return "view-channel";
        if ( perm == CHANGE_CHANNEL )       return "change-channel";

        if ( perm == PROTECT1 )             return "protect1";
        if ( perm == PROTECT2 )             return "protect2";
        if ( perm == PROTECT3 )             return "protect3";
        if ( perm == PROTECT4 )             return "protect4";

        if ( perm == VIEW_ALL )             return "view-all";
        if ( perm == ALL )                  return "all";

        return null;
    }


    public static final long VIEW_FACTORY					= ( _64BIT_ONE_ << 0 );
    public static final long CHANGE_FACTORY					= ( _64BIT_ONE_ << 1 );

    public static final long VIEW_ROUTE						= ( _64BIT_ONE_ << 2 );
    public static final long CHANGE_ROUTE					= ( _64BIT_ONE_ << 3 );

    public static final long VIEW_CONNECTION				= ( _64BIT_ONE_ << 4 );
    public static final long CHANGE_CONNECTION				= ( _64BIT_ONE_ << 5 );

    public static final long VIEW_DURABLE					= ( _64BIT_ONE_ << 6 );
    public static final long CHANGE_DURABLE					= ( _64BIT_ONE_ << 7 );
    public static final long PURGE_DURABLE					= ( _64BIT_ONE_ << 8 );

    public static final long VIEW_USER						= ( _64BIT_ONE_ << 9 );
    public static final long CHANGE_USER					= ( _64BIT_ONE_ << 10 );

    public static final long VIEW_GROUP						= ( _64BIT_ONE_ << 11 );
    public static final long CHANGE_GROUP					= ( _64BIT_ONE_ << 12 );

    public static final long VIEW_ACL						= ( _64BIT_ONE_ << 13 );
    public static final long CHANGE_ACL						= ( _64BIT_ONE_ << 14 );

    /**
     * Bit 15 has no constant, so _getName returns null for it and toString never prints it.
     */
    public static final long VIEW_DESTINATION				= ( _64BIT_ONE_ << 16 );
    public static final long CREATE_DESTINATION				= ( _64BIT_ONE_ << 17 );
    public static final long DELETE_DESTINATION				= ( _64BIT_ONE_ << 18 );
    public static final long MODIFY_DESTINATION				= ( _64BIT_ONE_ << 19 );
    public static final long PURGE_DESTINATION				= ( _64BIT_ONE_ << 20 );

    public static final long VIEW_MESSAGE					= ( _64BIT_ONE_ << 21 );
    public static final long CHANGE_MESSAGE					= ( _64BIT_ONE_ << 22 );

    public static final long VIEW_SERVER					= ( _64BIT_ONE_ << 23 );
    public static final long CHANGE_SERVER					= ( _64BIT_ONE_ << 24 );
    public static final long SHUTDOWN_SERVER				= ( _64BIT_ONE_ << 25 );

    public static final long VIEW_ADMIN_ACL					= ( _64BIT_ONE_ << 26 );
    public static final long CHANGE_ADMIN_ACL				= ( _64BIT_ONE_ << 27 );

    public static final long VIEW_BRIDGE					= ( _64BIT_ONE_ << 28 );
    public static final long CHANGE_BRIDGE					= ( _64BIT_ONE_ << 29 ); 

    @Deprecated    
    public static final long VIEW_CHANNEL					= ( _64BIT_ONE_ << 30 );
    @Deprecated
    public static final long CHANGE_CHANNEL					= ( _64BIT_ONE_ << 31 ); 


    /**
     * Bits 32 to 54, and bits 59, 60 and 63, have no constant.
     */
    public static final long PROTECT1						= ( _64BIT_ONE_ << 55 );
    public static final long PROTECT2						= ( _64BIT_ONE_ << 56 );
    public static final long PROTECT3						= ( _64BIT_ONE_ << 57 );
    public static final long PROTECT4						= ( _64BIT_ONE_ << 58 );

    public static final long VIEW_ALL					    = ( _64BIT_ONE_ << 61 );
    /**
     * ALL is a single flag at bit 62, not the union of the other bits, so
     * hasPositivePermission(ALL) checks only that flag.
     */
    public static final long ALL                            = ( _64BIT_ONE_ << 62 );
 

	/**
	 * Instance variables.
	 */
    long perms = 0;
    /**
     * Denied bits. inheritedPerms, below, is read only by hasInheritedPermission and by the '*'
     * marker in _append.
     */
    long nperms = 0;
    long inheritedPerms = 0;

	/**
	 * Constructor.
	 */
	public AdminPermissions()
	{
	}

    public AdminPermissions(long perms)
    {
        this.perms = perms;
    }

    public AdminPermissions(long perms, long nperms)
    {
        this.perms = perms;
        this.nperms = nperms;
    }

    /**
     * Package-private and the only constructor that sets inheritedPerms; AdminACLEntry uses it
     * when decoding a message.
     */
    AdminPermissions(long perms, long nperms, long inheritedPerms)
    {
        this.perms = perms;
        this.nperms = nperms;
        this.inheritedPerms = inheritedPerms;
    }

	/**
	 * Returns true to indicate that this object has no positive 
     * nor negative permissions.
     *
	 * @return true if no positive nor negative permissions, false otherwise.
	 */
	public boolean isEmpty()
	{
		// inheritedPerms is not checked, so an object whose only bits are inherited counts as
		// empty.
		if ( (perms == 0) && (nperms == 0 ) )
			return true;
		else
			return false;
	}

    /**
     * return true if the value has positive permission.
     *
     * @return true if the value has the positive permission.
     */
    public boolean hasPositivePermission( long value )
    {
        // All bits of value must be set: perms 0b11 with value 0b101 gives 0b1, so false. A value
        // of 0 always returns true.
        return ( (perms & value) == value );
    }

    /**
     * Sets or clears the given bits in the granted mask only; nperms and inheritedPerms are left
     * unchanged.
     */
    public void setPermission( long perm, boolean value )
    {
        if (value)
            perms |= perm;
        else
            perms &= ~perm;
    }

    /**
     * Same all-bits test, applied to the denied mask.
     */
    public boolean hasNegativePermission( long value )
    {
        return ( (nperms & value) == value );
    }

    public boolean hasInheritedPermission( long value )
    {
        return ( (inheritedPerms & value) == value );
    }

	/**
	 * Only the granted mask is written; denied and inherited bits are not put into the message.
	 */
	protected void pack(MapMessage msg)
		throws JMSException
	{
		msg.setLong("perms", perms);
	}

    /**
     * Returns to unchanged unless value contains bit and bit has a name. For example, with
     * to="view-user", isNegative true, and CHANGE_USER set in both value and inheritedPerms, the
     * result is "view-user,-*change-user".
     */
    private String _append( String to, boolean isNegative, long value, long bit )
    {
        if ( ( value & bit ) == 0 ) 
            return to;

        String name = _getName( bit );
        if ( name == null ) 
            return to;

        if ( to.length() > 0 ) 
            to += ",";

        if ( isNegative ) 
            to += "-"; 

        // The '*' test uses inheritedPerms for both the granted and the denied list.
        if ( ( bit & inheritedPerms ) == bit ) {
            to += "*" + name;
        } else
            to += name;

        return to;               
    }

    public String toString()
    {
        boolean isNegative;
        long value;
        String rval = "";

        value = perms;
        isNegative = false;

        // ALL and VIEW_ALL are emitted first so they lead the string; the loop skips them so they
        // are not listed twice.
        rval = _append( rval, isNegative, value, ALL );
        rval = _append( rval, isNegative, value, VIEW_ALL );

        long bit = 1;
        // Visits bits 0 to 63 in ascending order, so the remaining names follow bit order.
        for( int i = 0; i < 64; i++ ) {
            if ( (bit != ALL) && (bit != VIEW_ALL) ) {
                rval = _append( rval, isNegative, value, bit );
            }
            bit <<= 1;
        }

        value = nperms;
        isNegative = true;

        // The denied pass has no special ordering, so ALL and VIEW_ALL appear in plain bit order
        // here.
        bit = 1;
        for( int i = 0; i < 64; i++ ) {
            rval = _append( rval, isNegative, value, bit );
            bit <<= 1;
        }
        // Returns an empty string when no named bit is set in either mask.
        return rval;
    }
}
