package com.tibco.tibjms.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Base class for destination information.
 */
public abstract class DestinationInfo
{
	// All types.
	public static final int ALL_TYPE                = 0;
	// Type filter used to retrieve queues only.
	public static final int QUEUE_TYPE             = 1;
	// Type filter used to retrieve topics only.
	public static final int TOPIC_TYPE             = 2;

	// traceMode constants
	public static final byte MSG_TRACE_NONE = 0; // no tracing
	public static final byte MSG_TRACE_BASIC = 1; // trace minimal information
	public static final byte MSG_TRACE_DETAIL = 3; // trace message with message body

	public static final int OVERFLOW_DEFAULT = 0;
	public static final int OVERFLOW_DISCARD_OLD = 1;
	public static final int OVERFLOW_REJECT_INCOMING = 2;

    public static final int PREFETCH_NONE = -1;
    public static final int PREFETCH_DEFAULT = 0;

	// Bit flags for the 'props' and 'propsex' bitmasks
	protected static final int DEST_PROP_TYPE              = (1 <<  0);
	protected static final int DEST_PROP_TEMPORARY         = (1 <<  1);
	protected static final int DEST_PROP_STATIC            = (1 <<  2);
	protected static final int DEST_PROP_EXPORT            = (1 <<  3);
	protected static final int DEST_PROP_EXPORTI           = (1 <<  4);
	protected static final int DEST_PROP_IMPORT            = (1 <<  5);
	protected static final int DEST_PROP_IMPORTI           = (1 <<  6);
	protected static final int DEST_PROP_EXCLUSIVE         = (1 <<  7);
	protected static final int DEST_PROP_EXCLUSIVEI        = (1 <<  8);
	protected static final int DEST_PROP_FAILSAFE          = (1 <<  9);
	protected static final int DEST_PROP_FAILSAFEI         = (1 << 10);
	protected static final int DEST_PROP_GLOBAL            = (1 << 11);
	protected static final int DEST_PROP_GLOBALI           = (1 << 12);
	protected static final int DEST_PROP_SECURE            = (1 << 13);
	protected static final int DEST_PROP_SECUREI           = (1 << 14);
	protected static final int DEST_PROP_ROUTED            = (1 << 15);
	protected static final int DEST_PROP_ROUTEDI           = (1 << 16);
	protected static final int DEST_PROP_MAXBYTESI         = (1 << 17);
	protected static final int DEST_PROP_PREFETCHI         = (1 << 18);
	protected static final int DEST_PROP_ROUTECONN         = (1 << 19);
	protected static final int DEST_PROP_CMEXPORT          = (1 << 20);
	protected static final int DEST_PROP_CMEXPORTI         = (1 << 21);
	protected static final int DEST_PROP_CMIMPORT          = (1 << 22);
	protected static final int DEST_PROP_CMIMPORTI         = (1 << 23);
	protected static final int DEST_PROP_SNAME             = (1 << 24);
	protected static final int DEST_PROP_SNAMEI            = (1 << 25);
	protected static final int DEST_PROP_SNAMEENFORCED     = (1 << 26);
	protected static final int DEST_PROP_SNAMEENFORCEDI    = (1 << 27);
	protected static final int DEST_PROP_BRIDGED           = (1 << 28);
	protected static final int DEST_PROP_BRIDGEDI          = (1 << 29);

	protected static final int DEST_PROPEX_FCBYTESI 		= (1 << 0);
	protected static final int DEST_PROPEX_MAXREDELIVERYI	= (1 << 1);
	protected static final int DEST_PROPEX_TRACEI			= (1 << 2);
	protected static final int DEST_PROPEX_EXPIRYI			= (1 << 3);
	protected static final int DEST_PROPEX_MAXMSGSI			= (1 << 4);
	protected static final int DEST_PROPEX_OVERFLOWI		= (1 << 5);
	protected static final int DEST_PROPEX_STOREI		    = (1 << 6);
    protected static final int DEST_PROPEX_CHANNELI			= (1 << 7);
    protected static final int DEST_PROPEX_REDDELAYI		= (1 << 8);

	final static int ADMINAPI_PERM_TEMP     = 0x01;
	final static int ADMINAPI_PERM_STATIC   = 0x02;
	final static int ADMINAPI_PERM_DYNAMIC  = 0x04;
	final static int ADMINAPI_PERM_ALL      = 0x0F;

	// dtype constants - used for getDestinations type parameter
	// Retrieve static destinations.
	public static final int DEST_GET_STATIC    = 1;
	// Retrieve dynamic destinations.
	public static final int DEST_GET_DYNAMIC   = 2;
	// Retrieve only static and dynamic destinations.
	public static final int DEST_GET_NOTEMP    = 3;
	// Retrieve static, dynamic and temporary destinations.
	public static final int DEST_GET_ALL       = 4;

	private int						destType;
	private String 					name;
	private long					maxBytes;
	private boolean					maxBytesInherited;
	private long					maxMsgs;
	private boolean					maxMsgsInherited;
	private int						overflowPolicy;
	private boolean					overflowPolicyInherited;
	private boolean					failsafe;
	private boolean					failsafeInherited;
	private boolean					secure;
	private boolean					secureInherited;
	private boolean					global;
	private boolean					globalInherited;
	private Vector					importTransports;
	private boolean					importTransportsInherited;
	private boolean					senderName;
	private boolean					senderNameInherited;
	private boolean					senderNameEnforced;
	private boolean					senderNameEnforcedInherited;
	private long					fcBytes;
	private boolean					fcBytesInherited;
	private boolean					isStatic;
	private boolean					isTemporary;
	private byte					trace;
	private boolean					traceInherited;
	private BridgeTarget[]			targets;
	private boolean					targetsInherited;
	private long					expiry;
	private boolean					expiryInherited;
	private long					redDelay;
	private boolean					redDelayInherited;
	private long					pendingMessageCount;
	private long					pendingMessageSize;
	private long					persistentMsgCount;
	private long					persistentMsgSize;
	private int						consumerCount;
	private StatData				instat  = null;
	private StatData				outstat = null;
	private List					aliases = null;
	private long					connID  = 0;
	private int 					prefetch;
	private boolean					prefetchInherited;
    private String                  store;
    private boolean                 storeInherited;
    private boolean					multicastEnabled;

	/**
	 * Builds the info from a JMX CompositeData. Every Boolean, Long, Integer and Byte item is
	 * unboxed directly, so a missing item throws NullPointerException; only "JNDINames",
	 * "bridgeTargets", "importTransports" and both statistics items may be absent.
	 */
	protected DestinationInfo (String name, int destType, CompositeData cdata)
		throws Exception
	{
		this.name=name;
		this.destType = destType;

		// Aliases become an empty list when "JNDINames" is absent, never null.
		String[] ss = (String []) cdata.get ("JNDINames");
		aliases = new ArrayList();
		if (ss != null)
			for (int i=0; i<ss.length; ++i)
				aliases.add (ss[i]);

		CompositeData[] cda = (CompositeData[]) cdata.get ("bridgeTargets");
		// Without "bridgeTargets", targets stays null, which getBridgeTargets documents as "no
		// targets defined".
		if (cda != null)
		{
			targets = new BridgeTarget [cda.length];
			for (int i=0; i<cda.length; ++i)
				targets[i] = BridgeTarget.from (cda[i]);
		}

		targetsInherited = ((Boolean) cdata.get ("bridgeTargetsInherited")).booleanValue();
		consumerCount = ((Integer) cdata.get ("consumerCount")).intValue();
		expiry = ((Long) cdata.get ("expiryOverride")).longValue();
		expiryInherited = ((Boolean) cdata.get ("expiryOverrideInherited")).booleanValue();
		redDelay = ((Long) cdata.get ("redDelayOverride")).longValue();
		redDelayInherited = ((Boolean) cdata.get ("redDelayInherited")).booleanValue();
		failsafe = ((Boolean) cdata.get ("failsafe")).booleanValue();
		failsafeInherited = ((Boolean) cdata.get ("failsafeInherited")).booleanValue();
		fcBytes = ((Long) cdata.get ("flowControlMaxBytes")).longValue();
		fcBytesInherited = ((Boolean) cdata.get ("flowControlMaxBytesInherited")).booleanValue();
		global = ((Boolean) cdata.get ("global")).booleanValue();
		globalInherited = ((Boolean) cdata.get ("globalInherited")).booleanValue();
		importTransports = new Vector();
		ss = (String []) cdata.get ("importTransports");
		if (ss != null)
			for (int i=0; i< ss.length; ++i)
				addImportTransport (ss[i]);
		importTransportsInherited = ((Boolean) cdata.get ("importTransportsInherited")).booleanValue();

		CompositeData cx = (CompositeData) cdata.get ("inboundStatistics");
		if (cx != null) instat = StatData.from(cx);
		maxBytes = ((Long) cdata.get ("maxBytes")).longValue();
		maxBytesInherited = ((Boolean) cdata.get ("maxBytesInherited")).booleanValue();
		maxMsgs = ((Long) cdata.get ("maxMsgs")).longValue();
		maxMsgsInherited = ((Boolean) cdata.get ("maxMsgsInherited")).booleanValue();
		// Goes through setMsgTrace so a trace value other than 0, 1 or 3 fails with
		// IllegalArgumentException.
		setMsgTrace (((Byte) cdata.get ("msgTrace")).byteValue());
		traceInherited = ((Boolean) cdata.get ("msgTraceInherited")).booleanValue();
		cx = (CompositeData) cdata.get ("outboundStatistics");
		if (cx != null) outstat = StatData.from(cx);
		overflowPolicy = ((Integer) cdata.get ("overflowPolicy")).intValue();
		overflowPolicyInherited = ((Boolean) cdata.get ("overflowPolicyInherited")).booleanValue();
		pendingMessageCount = ((Long) cdata.get ("pendingMessageCount")).longValue();
		pendingMessageSize = ((Long) cdata.get ("pendingMessageSize")).longValue();
		persistentMsgCount = ((Long) cdata.get ("persistentMsgCount")).longValue();
		persistentMsgSize = ((Long) cdata.get ("persistentMsgSize")).longValue();
		prefetch = ((Integer) cdata.get ("prefetch")).intValue();
		prefetchInherited = ((Boolean) cdata.get ("prefetchInherited")).booleanValue();
		secure = ((Boolean) cdata.get ("secure")).booleanValue();
		secureInherited = ((Boolean) cdata.get ("secureInherited")).booleanValue();
		senderName = ((Boolean) cdata.get ("senderName")).booleanValue();
		senderNameEnforced = ((Boolean) cdata.get ("senderNameEnforced")).booleanValue();
		senderNameInherited = ((Boolean) cdata.get ("senderNameInherited")).booleanValue();
		store = (String) cdata.get ("store");
		storeInherited = ((Boolean) cdata.get ("storeInherited")).booleanValue();
	}

	/**
	 * Minimal form for new destinations: only name, type and an empty, non-inherited transport
	 * list are set; aliases and targets stay null, so getJNDINames and getBridgeTargets return
	 * null.
	 */
	protected DestinationInfo (String name, int destType)
	{
		this.name = name;
		this.destType = destType;
		importTransports = new Vector();
		importTransportsInherited = false;
	}

	/**
	 * Builds the info from an admin reply MapMessage. Single values use short keys, and inherited
	 * flags are packed as bits of "props" and "propsex".
	 */
	protected DestinationInfo (MapMessage mapMessage)
		throws JMSException
	{
		this.name = AdminUtils.getString (mapMessage, "dn");
		this.maxBytes = AdminUtils.getLong (mapMessage, "mb");
		this.maxMsgs = AdminUtils.getLong (mapMessage, "mm");
		this.overflowPolicy = AdminUtils.getInt (mapMessage, "op");
		this.expiry = AdminUtils.getLong (mapMessage, "expy");
		this.redDelay = AdminUtils.getLong (mapMessage, "rdd");
		this.prefetch = AdminUtils.getInt (mapMessage, "pf");
		this.store = AdminUtils.getString (mapMessage, "str");
		this.multicastEnabled = AdminUtils.getBoolean (mapMessage, "mc");

		int props = AdminUtils.getInt (mapMessage, "props");
		int propsEx = AdminUtils.getInt (mapMessage, "propsex");

		this. consumerCount = AdminUtils.getInt (mapMessage, "cc");
		this. pendingMessageCount = AdminUtils.getLong (mapMessage, "nm");
		this. pendingMessageSize  = AdminUtils.getLong (mapMessage, "ps");
		this. persistentMsgCount = AdminUtils.getLong (mapMessage, "pnm");
		this. persistentMsgSize  = AdminUtils.getLong (mapMessage, "pps");
		this. fcBytes = AdminUtils.getLong (mapMessage, "fcs");
		this.trace = AdminUtils.getByte (mapMessage, "mtr");
		// Passes -1 for inbound and 1 for outbound statistics; the sign selects which set
		// StatData.fromMsg reads.
		this.instat = StatData.fromMsg (mapMessage, -1);
		this.outstat = StatData.fromMsg (mapMessage, 1);

		// The type comes from bit 0 of "props" rather than from a "dt" field: set means queue,
		// clear means topic, so ALL_TYPE can never result here.
		this.destType = (props & DEST_PROP_TYPE)!=0 ? QUEUE_TYPE : TOPIC_TYPE;
		this.isTemporary = (props & DEST_PROP_TEMPORARY)!=0;
		this.isStatic = (props & DEST_PROP_STATIC)!=0;
		this.failsafe = (props & DEST_PROP_FAILSAFE)!=0;
		this.failsafeInherited = (props & DEST_PROP_FAILSAFEI)!=0;
		this.global = (props & DEST_PROP_GLOBAL)!=0;
		this.globalInherited = (props & DEST_PROP_GLOBALI)!=0;
		this.secure = (props & DEST_PROP_SECURE)!=0;
		this.secureInherited = (props & DEST_PROP_SECUREI)!=0;
		this.maxBytesInherited = (props & DEST_PROP_MAXBYTESI)!=0;
		this.senderName = (props & DEST_PROP_SNAME)!=0;
		this.senderNameInherited = (props & DEST_PROP_SNAMEI)!=0;
		this.senderNameEnforced = (props & DEST_PROP_SNAMEENFORCED)!=0;
		this.senderNameEnforcedInherited = (props & DEST_PROP_SNAMEENFORCEDI)!=0;
		this.targetsInherited = (props & DEST_PROP_BRIDGEDI)!=0;

		this.fcBytesInherited = (propsEx & DEST_PROPEX_FCBYTESI)!=0;
		this.traceInherited = (propsEx & DEST_PROPEX_TRACEI)!=0;
		this.expiryInherited = (propsEx & DEST_PROPEX_EXPIRYI)!=0;
		this.redDelayInherited = (propsEx & DEST_PROPEX_REDDELAYI)!=0;
		this.maxMsgsInherited = (propsEx & DEST_PROPEX_MAXMSGSI)!=0;
		this.overflowPolicyInherited = (propsEx & DEST_PROPEX_OVERFLOWI)!=0;
		this.storeInherited = (propsEx & DEST_PROPEX_STOREI)!=0;
		// Unlike the other inherited flags read just above, this one comes from "props" (bit 18),
		// not from "propsex".
		this.prefetchInherited = (props & DEST_PROP_PREFETCHI)!=0;

        // "crid" is read only for temporary destinations; for the rest connID keeps 0, and
        // connectionID() refuses to return it.
        if (this.isTemporary)
            this.connID = AdminUtils.getLong (mapMessage, "crid");
        // Aliases and import transports start empty here, so getJNDINames and getImportTransports
        // return arrays, not null, even when the message has no alias or transport entries.
        aliases = new ArrayList();
        extractAliases(mapMessage);

        // The inherited flag starts false and is replaced only if an "implist" map is present;
        // extractImportTransports reads "inh" after the list.
        importTransports = new Vector();
        importTransportsInherited = false;
        extractImportTransports(mapMessage);

        extractTargets(mapMessage);
	}

	/**
	 * Reads the alias set stored under "aset" as a count "n" plus entries "a0".."a(n-1)"; null
	 * entries are skipped. Any JMSException leaves whatever aliases were already added, so a
	 * partly read list is possible.
	 */
	private void extractAliases(MapMessage mapMessage)
	{
		try
		{
			MapMessage m = (MapMessage) mapMessage.getObject ("aset");
			if (m == null)
				return;

			int cnt = m.getInt ("n");
			if (cnt == 0)
				return;
			for (int i=0; i<cnt;  ++i)
			{
				String s = m.getString ("a"+i);
				if (s != null)
					aliases.add (s);
			}
		}
		catch (JMSException e) { }
	}

	/**
	 * Transport names are keyed "t0", "t1", ... and reading stops at the first missing index, so a
	 * gap ends the list early. Entries are added directly to the Vector, with no empty-name check
	 * or de-duplication as addImportTransport would do.
	 */
	private void extractImportTransports(MapMessage mapMessage)
	{
		try
		{
	        MapMessage m = AdminUtils.getMapMsg (mapMessage, "implist");
	        if (m == null)
	            return;
	        String s = null;
	        for (int i=0; ((s=m.getString ("t"+ i))!=null); ++i)
	            importTransports.add (s);
	        importTransportsInherited = AdminUtils.getBoolean (m, "inh");
		}
		catch (JMSException e) {
		}
	}

	/**
	 * Bridge targets are nested maps "bridge0", "bridge1", ... read until the first missing index.
	 * When none exist, targets becomes an empty array, not null. If a JMSException is thrown
	 * midway, targets keeps its prior value, which is null in this constructor.
	 */
	private void extractTargets(MapMessage mapMessage)
	{
		try
		{
	        MapMessage m = null;
	        Vector v = new Vector ();
	        for (int i=0; ((m=AdminUtils.getMapMsg (mapMessage, "bridge"+i))!=null); ++i)
	            v.add (new BridgeTarget(m));
			targets = new BridgeTarget [v.size()];
			for (int i=0; i<v.size(); ++i)
				targets[i] = (BridgeTarget) v.elementAt(i);
		}
		catch (JMSException e) {
		}
	}

	/**
	 * Get the JNDI names for this destination
	 * @return an array of JNDI names, or null if no alias list is available.
	 */
	public String[] getJNDINames()
	{
		// Null only for objects built by the name-and-type constructor; the other constructors
		// always create the list.
		if (aliases == null)
			return null;
		String[] rr = new String [aliases.size()];
		return (String[]) aliases.toArray (rr);
	}

	/**
	 * Get the destination type
	 * @return QUEUE_TYPE if this destination is a queue, TOPIC_TYPE if it is a topic
	 */
	protected int getType()
	{
		return destType;
	}

	/**
	 * Get the destination name
	 * @return The name of the Destination
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the destination description, if any
	 * @return                  always null
	 * @deprecated descriptions for destinations are no longer supported
	 */
	@Deprecated
	public String getDescription()
	{
		return null;
	}

	/**
	 * Set the destination description; has no effect
	 * @param description       ignored
	 * @deprecated descriptions for destinations are no longer supported
	 */
	@Deprecated
	public void setDescription(String description)
	{
	}

	/**
	 * Check whether the destination supports failsafe
	 * persistence
	 * @return true if the destination supports failsafe
	 * persistence, false otherwise
	 */
	public boolean isFailsafe()
	{
		return failsafe;
	}

	/**
	 * Set whether or not the destination should support
	 * failsafe persistence
	 * @param failsafe true if the destination should support
	 * failsafe persistence, false otherwise
	 */
	public void setFailsafe(boolean failsafe)
	{
		this.failsafe = failsafe;
	}

	/**
	 * Check if failsafe persistence is inherited from the
	 * parent
	 * @return true if failsafe persistence is inherited from
	 * the parent, false otherwise
	 */
	public boolean isFailsafeInherited()
	{
		return failsafeInherited;
	}

	/**
	 * Check if the secure property is set for this destination
	 * @return true if the destination is secure, false
	 * otherwise
	 */
	public boolean isSecure()
	{
		return secure;
	}

	/**
	 * Set the secure property of this destination
	 * @param secure whether or not the destination is secure
	 */
	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	/**
	 * Check if the secure property is inherited from the
	 * parent
	 * @return true if the secure property for this
	 * destination is inherited from its parent
	 */
	public boolean isSecureInherited()
	{
		return secureInherited;
	}

	/**
	 * Check if this destination is defined to be global
	 * @return true if it is global, false otherwise
	 */
	public boolean isGlobal()
	{
		return global;
	}

	/**
	 * Set global property of this destination
	 * @param global true to make global
	 */
	public void setGlobal(boolean global)
	{
		this.global = global;
	}

	/**
	 * Check if the global property is inherited from the
	 * parent
	 * @return true if the global property for this
	 * destination is inherited from its parent
	 */
	public boolean isGlobalInherited()
	{
		return globalInherited;
	}

    /**
     * Gets the number of prefetched messages.
     *
     * @return the value of the prefetch property.
     */
    public int getPrefetch()
    {
        return prefetch;
    }

    /**
     * Check if the value of this Prefetch property is inherited from the parent topic/queue.
     *
     * @return true if this Prefetch property is inherited from the parent topic/queue.
     */
    public boolean isPrefetchInherited()
    {
        return prefetchInherited;
    }

    /**
     * Sets the value of the prefetch property.
     * PREFETCH_NONE is rejected for topics and routed queues.
     * 
     * @param n the value of the prefetch property.
     */
    public void setPrefetch(int n)
    {
        // PREFETCH_NONE (-1) is accepted only for queues that are not routed; topics and routed
        // queues throw. Any other value, including negatives other than -1, is stored as given.
        if (n == PREFETCH_NONE && (this instanceof TopicInfo || (this instanceof QueueInfo && ((QueueInfo)this).isRouted())))
        {
            throw new IllegalArgumentException("PREFETCH_NONE not supported for this object");
        }
        
        this.prefetch = n;
    }

	/**
	 * Get the configured import transport names
	 * @return An array of transport names
	 */
	public String[] getImportTransports()
	{
		// Returns a fresh array copied in order, so callers changing it do not affect this object.
		String[] ss = new String [importTransports.size()];
		for (int i=0; i < importTransports.size(); ++i)
			ss[i] = (String) importTransports.elementAt(i);
		return ss;
	}

	/**
	 * Check whether or not the Import Transports set is
	 * inherited from the parent
	 * @return true if the importTransports property is
	 * 		inherited, false otherwise
	 * @deprecated In favor of {@link #isImportTransportsInherited()}
	 */
	@Deprecated
	public boolean areImportTransportsInherited()
	{
		return importTransportsInherited;
	}

	/**
	 * Check whether or not the Import Transports set is
	 * inherited from the parent
	 * @return true if the importTransports property is
	 * 		inherited, false otherwise
	 */
	public boolean isImportTransportsInherited()
	{
		return importTransportsInherited;
	}

	/**
	 * Add a new import transport
	 * specified by the transport name.  If the set was
	 * inherited, it is cleared first and the inherited
	 * flag is set to false.
	 * If the transport already exists in the list, nothing
	 * is done.
	 *
	 * @param transport the name of the transport to import
	 * messages from
	 * @throws TibjmsAdminInvalidNameException if the transport name is null or empty
	 */
	public void addImportTransport(String transport)
		throws TibjmsAdminInvalidNameException
	{
		if (transport == null || transport.length() == 0)
			throw new TibjmsAdminInvalidNameException ("Error adding transport, invalid name");

		// Adding to an inherited set starts a new explicit list: the inherited entries are
		// dropped, so the result holds only explicitly added names. For example, an inherited [a,
		// b] followed by add("c") gives [c].
		if (importTransportsInherited)
		{
			importTransportsInherited = false;
			importTransports.clear();
		}
		if (!importTransports.contains (transport))
			importTransports.add (transport);
	}

	/**
	 * Removes an import transport
	 * specified by the transport name.
	 *
	 * @param transport the name of the transport to remove
	 * from the list of import transports
	 * @throws TibjmsAdminInvalidNameException if the transport name is null or empty
	 * @throws TibjmsAdminException if the ImportTransports is inherited
	 */
	public void removeImportTransport(String transport)
		throws TibjmsAdminInvalidNameException, TibjmsAdminException
	{
		if (transport == null || transport.length() == 0)
			throw new TibjmsAdminInvalidNameException ("Error removing transport, invalid name");
		// Removal is refused while the set is inherited, since the entries belong to the parent; a
		// name not in the list is ignored silently.
		if (importTransportsInherited)
			throw new TibjmsAdminException ("Error removing transport, import transports is inherited");
		importTransports.remove(transport);
	}

	/**
	 * Get the bridge target list for this destination.
	 * @return a array of the targets this destination is bridged to.
	 * a null value means no targets are defined.
	 */
	public BridgeTarget[] getBridgeTargets()
	{
		return targets;
	}

	/**
	 * Check whether the bridges set is inherited from the
	 * parent
	 * @return true if the bridges set is inherited from the
	 * parent
	 * @deprecated In favor of {@link #isBridgeTargetsInherited()}
	 */
	@Deprecated
	public boolean areBridgeTargetsInherited()
	{
		return targetsInherited;
	}

	/**
	 * Check whether the bridges set is inherited from the
	 * parent
	 * @return true if the bridges set is inherited from the
	 * parent
	 */
	public boolean isBridgeTargetsInherited()
	{
		return targetsInherited;
	}

	/**
	 * Check if SenderName flag is set
	 * @return true if the SenderName flag is set
	 */
	public boolean isSenderName()
	{
		return senderName;
	}

	/**
	 * Set SenderName flag
	 * @param sname set to true if SenderName flag should be
	 * set
	 */
	public void setSenderName(boolean sname)
	{
		this.senderName = sname;
	}

	/**
	 * Check if SenderName flag is inherited from the parent
	 * @return true if SenderName flag is inherited from the
	 * parent
	 */
	public boolean isSenderNameInherited()
	{
		return senderNameInherited;
	}

	/**
	 * Check if SenderNameEnforced flag is set
	 * @return true if the SenderNameEnforced flag is set
	 */
	public boolean isSenderNameEnforced()
	{
		return senderNameEnforced;
	}

	/**
	 * Set SenderNameEnforced flag. Enabling it does not
	 * automatically set the SenderName flag, and the
	 * Admin API does not check whether SenderName is enabled.
	 * @param sname set to true if SenderNameEnforced flag
	 * should be set
	 */
	public void setSenderNameEnforced(boolean sname)
	{
		this.senderNameEnforced = sname;
	}

	/**
	 * Check if SenderNameEnforced flag is inherited from the
	 * parent
	 * @return true if SenderNameEnforced is inherited from the
	 * parent
	 */
	public boolean isSenderNameEnforcedInherited()
	{
		return senderNameEnforcedInherited;
	}

	/**
	 * Maximum number of bytes that will be allowed to
	 * accumulate in the destination
	 * @return the maximum number of bytes allowed to accumulate
	 */
	public long getMaxBytes()
	{
		return maxBytes;
	}

	/**
	 * Set the maximum number of bytes allowed to
	 * accumulate in the destination
	 * @param maxBytes number of bytes
	 */
	public void setMaxBytes(long maxBytes)
	{
		this.maxBytes = maxBytes;
	}

	/**
	 * Check if the maximum number of bytes is inherited from
	 * the parent
	 * @return true if the maximum number of bytes is
	 * inherited from the parent
	 */
	public boolean isMaxBytesInherited()
	{
		return maxBytesInherited;
	}

	/**
	 * Maximum number of msgs that will be allowed to
	 * accumulate in the destination
	 * @return the maximum number of msgs allowed to accumulate
	 */
	public long getMaxMsgs()
	{
		return maxMsgs;
	}

	/**
	 * Set the maximum number of msgs allowed to accumulate in
	 * the destination
	 * @param maxMsgs the number of messages
	 */
	public void setMaxMsgs(long maxMsgs)
	{
		this.maxMsgs = maxMsgs;
	}

	/**
	 * Check if the maximum number of msgs allowed to
	 * accumulate is inherited from the parent
	 * @return true if the maximum number of msgs allowed to
	 * accumulate is inherited from the parent
	 */
	public boolean isMaxMsgsInherited()
	{
		return maxMsgsInherited;
	}

	/**
	 * Get the destination OverflowPolicy
	 * @return one of OVERFLOW_DEFAULT, OVERFLOW_DISCARD_OLD, OVERFLOW_REJECT_INCOMING
	 */
	public int getOverflowPolicy()
	{
		return overflowPolicy;
	}

	/**
	 * Set the destination OverflowPolicy
	 * @param policy the new OverflowPolicy (one of OVERFLOW_DEFAULT, OVERFLOW_DISCARD_OLD, OVERFLOW_REJECT_INCOMING)
	 * @exception IllegalArgumentException if policy is not one of the allowed values
	 */
	public void setOverflowPolicy(int policy)
		throws IllegalArgumentException
	{
		// Only 0, 1 and 2 are accepted; the inherited flag is not changed by setting a value.
		if (policy!=OVERFLOW_DEFAULT && policy != OVERFLOW_DISCARD_OLD && policy != OVERFLOW_REJECT_INCOMING)
			throw new IllegalArgumentException ("Invalid value for overflow policy");
		this.overflowPolicy = policy;
	}

	/**
	 * Check if the overflow policy is inherited from the
	 * parent
	 * @return true if the overflow policy is inherited from
	 * the parent
	 */
	public boolean isOverflowPolicyInherited()
	{
		return overflowPolicyInherited;
	}

	 /**
     * Gets the name of the store to which the message related to this destination are persisted
     *
     * @return the store name
     */
    public String getStore()
    {
        return store;
    }

    /**
     * Check if the value of this Store property is inherited from the parent topic/queue.
     *
     * @return true if this Store property is inherited from the parent topic/queue.
     */
    public boolean isStoreInherited()
    {
        return storeInherited;
    }

    /**
     * Sets the name of the store to which the message related to this destination are persisted
     *
     * @param store the store name.
     */
    public void setStore(String store)
    {
    	if (store==null || store.equals(""))
    		throw new IllegalArgumentException("Store property cannot be null or empty");
    	
        this.store = store;
    }
	/**
	 * Returns the configured message trace property
	 * @return mode
	 */
	public byte getMsgTrace()
	{
		return this.trace;
	}

	/**
	 * Set message trace policy for this destination
	 * @param mode is one of {MSG_TRACE_DETAIL, MSG_TRACE_BASIC, MSG_TRACE_NONE}
	 */
	public void setMsgTrace(byte mode)
		throws IllegalArgumentException
	{
		// Note 2 is not a valid mode; BASIC is 1 and DETAIL is 3.
		if (mode!=MSG_TRACE_NONE && mode != MSG_TRACE_BASIC && mode != MSG_TRACE_DETAIL)
			throw new IllegalArgumentException ("Invalid trace");
		this.trace = mode;
	}

	/**
	 * Returns true if message trace is inherited from higher level
	 * @return boolean
	 */
	public boolean isMsgTraceInherited()
	{
		return this.traceInherited;
	}

	/**
	 * Get the destination flow control limit in bytes.
	 * @return the destination flow control limit
	 */
	public long getFlowControlMaxBytes()
	{
		return fcBytes;
	}

	/**
	 * Set the destination flow control limit in bytes.
	 * @param value the new flow control limit
	 */
	public void setFlowControlMaxBytes(long value)
	{
		this.fcBytes = value;
	}

	/**
	 * Check if the flow control limit is inherited from its
	 * parent
	 * @return true if the flow control limit is inherited from
	 * its parent
	 */
	public boolean isFlowControlMaxBytesInherited()
	{
		return fcBytesInherited;
	}

	/**
	 * Returns true if this destination is defined statically
	 * in the server configuration
	 * @return true if this destination is defined statically
	 * in the server configuration
	 */
	public boolean isStatic()
	{
		return this.isStatic;
	}

	/**
	 * Returns true if this destination is defined as
	 * temporary
	 * @return true if this destination is defined as temporary
	 */
	public boolean isTemporary()
	{
		return this.isTemporary;
	}

	/**
	 * Returns the connectionID that established this
	 * destination, if it is a temporary destination.
	 *
	 * @exception IllegalArgumentException if this destination
	 * is not temporary
	 * @return return the connection ID
	 */
	public long connectionID()
		throws IllegalArgumentException
	{
		// connID is only filled from "crid" when the destination is temporary, so this check keeps
		// 0 from being returned as a real ID.
		if (!isTemporary)
			throw new IllegalArgumentException ("Connection ID is only available for a temporary destination");
		return this.connID;
	}

	/**
	 * Get the number of currently pending messages for this
	 * destination
	 * @return the number of currently pending messages
	 */
	public long getPendingMessageCount()
	{
		return this.pendingMessageCount;
	}

	/**
	 * Get the total size of the messages currently
	 * pending in this destination
	 * @return the total size of the messages pending
	 */
	public long getPendingMessageSize()
	{
		return this.pendingMessageSize;
	}

	/**
	 * Get the number of currently pending persistent messages for
	 * this destination
	 * @return the number of currently pending persistent messages
	 * for this destination
	 */
	public long getPendingPersistentMessageCount()
	{
		return this.persistentMsgCount;
	}

	/**
	 * Get the total size of the pending persistent messages
	 * for this destination
	 * @return the total size of the pending persistent messages
	 */
	public long getPendingPersistentMessageSize()
	{
		return this.persistentMsgSize;
	}


	/**
	 * Get the number of consumers for this
	 * destination.
	 * @return the number of consumers
	 */
	public int getConsumerCount()
	{
		return this.consumerCount;
	}

	/**
	 * Get the inbound statistics for this destination
	 * @return the inbound statistics, or null if not available
	 */
	public StatData getInboundStatistics()
	{
		return this.instat;
	}

	/**
	 * Get the outbound statistics for this destination
	 * @return the outbound statistics, or null if not available
	 */
	public StatData getOutboundStatistics()
	{
		return this.outstat;
	}

	/**
	 * Get the expiry override value for this destination
	 * @return the expiry override value
	 */
	public long getExpiryOverride()
	{
		return this.expiry;
	}

	/**
	 * Set the expiry override value for this destination
	 * @param value the expiry override value
	 */
	public void setExpiryOverride(long value)
	{
		this.expiry = value;
	}

	/**
	 * Check if the expiry override is inherited from
	 * its parent
	 * @return true if the expiry override is inherited from
	 * its parent
	 */
	public boolean isExpiryOverrideInherited()
	{
		return expiryInherited;
	}

	/**
	 * Get the redelivery delay value for this destination
	 * @return the redelivery delay value
	 */
	public long getRedeliveryDelay()
	{
		return this.redDelay;
	}

	/**
	 * Set the redelivery delay value for this destination
	 * @param value the redelivery delay value
	 */
	public void setRedeliveryDelay(long value)
	{
		this.redDelay = value;
	}

	/**
	 * Check if the redelivery delay value for this destination
	 * is inherited from its parent
	 * @return true if it is inherited from its parent
	 */
	public boolean isRedeliveryDelayInherited()
	{
		return redDelayInherited;
	}

	/**
	 * Writes the editable settings into an admin request; keys "dn", "mb", "mm", "op", "expy",
	 * "rdd", "pf", "str", "fcs" and "mtr" match those read by the MapMessage constructor.
	 * Inherited flags, counts and statistics are never written, so the request carries only
	 * values, not where they came from.
	 */
	protected void pack(MessengerUtil msgUtil, MapMessage mapMessage)
		throws JMSException
	{
		mapMessage.setString("dn", getName());
		mapMessage.setInt("dt", getType());
		mapMessage.setLong("mb", getMaxBytes());
		mapMessage.setLong("mm", getMaxMsgs());
		mapMessage.setInt("op", getOverflowPolicy());

		mapMessage.setBoolean("failsafe", isFailsafe());
		mapMessage.setBoolean("secure", isSecure());
		mapMessage.setBoolean("global", isGlobal());
		mapMessage.setBoolean("sname", isSenderName());
		mapMessage.setBoolean("snameenf", isSenderNameEnforced());
		mapMessage.setLong("fcs", getFlowControlMaxBytes());
		mapMessage.setByte("mtr", getMsgTrace());
		mapMessage.setInt("pf", getPrefetch());
		// Marks the request with the JMS_TIBCO_MSG_EXT property so nested MapMessages such as
		// "implist" can be carried as values.
		mapMessage.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);

		// Import transports are only sent when set explicitly
		if (!importTransportsInherited)
		{
			MapMessage m = msgUtil.getMapMessage();
			for (int i=0; i<importTransports.size(); ++i)
				m.setString("t" + i, (String) importTransports.elementAt(i));
			mapMessage.setObject("implist", m);
		}

		mapMessage.setLong("expy", getExpiryOverride());
		mapMessage.setLong("rdd", getRedeliveryDelay());

		// Null and empty store names are both left out, matching setStore, which refuses either
		// value.
		if (null != getStore() && !getStore().equals(""))
		    mapMessage.setString("str", getStore());
	}

	/**
	 * Prefix marking an inherited value in propString output, for example "*maxBytes=1000".
	 */
	String star(boolean v)
	{
		return v ? "*" : "";
	}

	/**
	 * Builds the comma-led property list for display. A leading "*" on a name marks a value
	 * inherited from the parent. Zero or negative limits and the default overflow policy are left
	 * out, so "maxBytes=0" never appears.
	 */
	String propString()
	{
		String s = "";
		// Static wins over temporary; exactly one of static, temporary or dynamic is always
		// printed.
		if (isStatic())
			s += ",static";
		else
		if (isTemporary())
		{
			s += ",temporary";
			s += ",connectionID=" + this.connID;
		}
		else
			s += ",dynamic";

		if (getMaxBytes()>0)
			s += ","+star(isMaxBytesInherited())+"maxBytes="+getMaxBytes();
		if (getMaxMsgs()>0)
			s += ","+star(isMaxMsgsInherited())+"maxMsgs="+getMaxMsgs();
		if (getOverflowPolicy()!=OVERFLOW_DEFAULT)
			s += ","+star(isOverflowPolicyInherited())+"overflow="+ ((getOverflowPolicy()==OVERFLOW_DISCARD_OLD) ? "discardOld" : "rejectIncoming");

		if (failsafe)
			s += ","+star(failsafeInherited)+"failsafe";
		if (secure)
			s += ","+star(secureInherited)+"secure";
		if (global)
			s += ","+star(globalInherited)+"global";
		if (senderName)
			s += ","+star(senderNameInherited)+"sender_name";
		if (senderNameEnforced)
			s += ","+star(senderNameEnforcedInherited)+"sender_name_enforced";
		// Prefetch is always printed; -1 (PREFETCH_NONE) is shown as "none".
		s += ","+star(prefetchInherited)+"prefetch="+((getPrefetch() == -1) ? "none" : Integer.toString(getPrefetch()));
		
		if (getStore() != null)
		    s += ","+star(storeInherited)+"store="+getStore(); 

		if (importTransports.size() > 0)
		{
			s += ","+star(importTransportsInherited)+"import=\"";
			for (int i=0; i<importTransports.size(); ++i)
			{
				if (i!=0) s += ",";
				s += (String) importTransports.elementAt(i);
			}
			s += "\"";
		}

		if (this.fcBytes>0)
			s+=","+star(this.fcBytesInherited)+"flowControl="+this.fcBytes;

		// Any nonzero trace prints "trace", and only DETAIL adds "=body"; BASIC prints a bare
		// "trace".
		if (this.trace > 0)
			s+= "," + star(this.traceInherited) + "trace" + (this.trace == MSG_TRACE_DETAIL ? "=body" : "");
		if (targets!=null && targets.length>0)
		{
			s+= "," + star(this.targetsInherited)+ "targets=\"";
			for (int i=0; i<targets.length; ++i)
			{
				if (i!=0) s += ",";
				s += targets[i];
			}
			s += "\"";
		}
		// Aliases carry no "*" marker since they have no inherited flag.
		if (aliases != null && aliases.size()>0)
		{
			s += ",aliases=\"";
			for (int i=0; i<aliases.size(); ++i)
			{
				if (i!=0) s += ",";
				s += aliases.get(i);
			}
			s += "\"";
		}
		if (getExpiryOverride()>0)
			s += ","+star(isExpiryOverrideInherited())+"expiry="+getExpiryOverride();
		if (getRedeliveryDelay()>0)
			s += ","+star(isRedeliveryDelayInherited())+"expiry="+getRedeliveryDelay();

		return s;
	}

	/**
	 * Builds inbound then outbound statistics text, joining them with a comma only when both
	 * exist. A negative message rate means no rate is available, so both rate fields are then left
	 * out; with no statistics at all the result is an empty string.
	 */
	public String statString()
	{
		String s = "";
		if (instat!=null)
		{
			s += "in_msgs="+instat.getTotalMessages();
			s += ",in_bytes="+instat.getTotalBytes();
			if (instat.getMessageRate()>=0)
			{
				s += ",rate_in_msgs="+instat.getMessageRate();
				s += ",rate_in_bytes="+instat.getByteRate();
			}
		}
		if (outstat!=null)
		{
			if (instat != null)
				s += ",";
			s += "out_msgs="+outstat.getTotalMessages();
			s += ",out_bytes="+outstat.getTotalBytes();
			if (outstat.getMessageRate()>=0)
			{
				s += ",rate_out_msgs="+outstat.getMessageRate();
				s += ",rate_out_bytes="+outstat.getByteRate();
			}
		}
		return s;
	}
}
