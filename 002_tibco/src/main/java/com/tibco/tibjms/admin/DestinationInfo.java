package com.tibco.tibjms.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * DestinationInfo is the superclass of QueueInfo and TopicInfo and contains
 *                properties and statistics common to both.  Examples of
 *                common properties are maximum message count, maximum bytes,
 *                overflow policy, etc.
 *
 */
public abstract class DestinationInfo
{
    /**
     * Destination Types
     **/
    public static final int ALL_TYPE   = 0;
    public static final int QUEUE_TYPE = 1;
    public static final int TOPIC_TYPE = 2;

    /**
     * Message Trace values
     */
    public static final byte MSG_TRACE_NONE = 0x00;
    public static final byte MSG_TRACE_BASIC = 0x01;
    public static final byte MSG_TRACE_DETAIL = 0x03;

    /**
     * Overflow Policies
     */
    public static final int OVERFLOW_DEFAULT = 0;
    public static final int OVERFLOW_DISCARD_OLD = 1;
    public static final int OVERFLOW_REJECT_INCOMING = 2;

    /**
     * Prefetch constants
     */
    public static final int PREFETCH_NONE = -1;
    public static final int PREFETCH_DEFAULT = 0;

    /**
     * destproperties bit masks
     */
    protected static final int DEST_PROP_TYPE           = 0x00000001;
    protected static final int DEST_PROP_TEMPORARY      = 0x00000002;
    protected static final int DEST_PROP_STATIC         = 0x00000004;
    protected static final int DEST_PROP_EXPORT         = 0x00000008;
    protected static final int DEST_PROP_EXPORTI        = 0x00000010;
    protected static final int DEST_PROP_IMPORT         = 0x00000020;
    protected static final int DEST_PROP_IMPORTI        = 0x00000040;
    protected static final int DEST_PROP_EXCLUSIVE      = 0x00000080;
    protected static final int DEST_PROP_EXCLUSIVEI     = 0x00000100;
    protected static final int DEST_PROP_FAILSAFE       = 0x00000200;
    protected static final int DEST_PROP_FAILSAFEI      = 0x00000400;
    protected static final int DEST_PROP_GLOBAL         = 0x00000800;
    protected static final int DEST_PROP_GLOBALI        = 0x00001000;
    protected static final int DEST_PROP_SECURE         = 0x00002000;
    protected static final int DEST_PROP_SECUREI        = 0x00004000;
    protected static final int DEST_PROP_ROUTED         = 0x00008000;
    protected static final int DEST_PROP_ROUTEDI        = 0x00010000;
    protected static final int DEST_PROP_MAXBYTESI      = 0x00020000;
    protected static final int DEST_PROP_PREFETCHI      = 0x00040000;
    protected static final int DEST_PROP_ROUTECONN      = 0x00080000;
    protected static final int DEST_PROP_CMEXPORT       = 0x00100000;
    protected static final int DEST_PROP_CMEXPORTI      = 0x00200000;
    protected static final int DEST_PROP_CMIMPORT       = 0x00400000;
    protected static final int DEST_PROP_CMIMPORTI      = 0x00800000;
    protected static final int DEST_PROP_SNAME          = 0x01000000;
    protected static final int DEST_PROP_SNAMEI         = 0x02000000;
    protected static final int DEST_PROP_SNAMEENFORCED  = 0x04000000;
    protected static final int DEST_PROP_SNAMEENFORCEDI = 0x08000000;
    protected static final int DEST_PROP_BRIDGED        = 0x10000000;
    protected static final int DEST_PROP_BRIDGEDI       = 0x20000000;

    /**
     * destpropertiesex bit masks
     */
    protected static final int DEST_PROPEX_FCBYTESI	    = 0x00000001;
    protected static final int DEST_PROPEX_MAXREDELIVERYI   = 0x00000002;
    protected static final int DEST_PROPEX_TRACEI	    = 0x00000004;
    protected static final int DEST_PROPEX_EXPIRYI	    = 0x00000008;
    protected static final int DEST_PROPEX_MAXMSGSI	    = 0x00000010;
    protected static final int DEST_PROPEX_OVERFLOWI	    = 0x00000020;
    protected static final int DEST_PROPEX_STOREI           = 0x00000040;
    protected static final int DEST_PROPEX_CHANNELI         = 0x00000080;
    protected static final int DEST_PROPEX_REDDELAYI        = 0x00000100;

    /**
     * ADMINAPI related bit masks
     */
    static final int ADMINAPI_PERM_TEMP                     = 0x00000001;
    static final int ADMINAPI_PERM_STATIC                   = 0x00000002;
    static final int ADMINAPI_PERM_DYNAMIC                  = 0x00000004;
    static final int ADMINAPI_PERM_ALL                      = 0x0000000F;

    /**
     *
     * Used for obtaining different lists of destinations.
     *
     */
    public static final int DEST_GET_STATIC = 1;
    public static final int DEST_GET_DYNAMIC = 2;
    public static final int DEST_GET_NOTEMP = 3;
    public static final int DEST_GET_ALL = 4;

    /**
     * Attribute fields
     **/
    private int destType;                   // Queue or topic
    private String name;                    // Name of destination

    private long maxBytes;                  // Max number of bytes
    private boolean maxBytesInherited;

    private long maxMsgs;                   // Max number of messages
    private boolean maxMsgsInherited;

    private int overflowPolicy;             // Overflow policy
    private boolean overflowPolicyInherited;

    private boolean failsafe;               // fail safe?
    private boolean failsafeInherited;

    private boolean secure;                 // secure? 
    private boolean secureInherited;

    private boolean global;                 // global?
    private boolean globalInherited;

    private Vector importTransports;        // Import transports
    private boolean importTransportsInherited;

    private boolean senderName;             // sender name?
    private boolean senderNameInherited;

    private boolean senderNameEnforced;     // sender name enforce?
    private boolean senderNameEnforcedInherited;

    private long fcBytes;                   // number of bytes for flow control
    private boolean fcBytesInherited;

    private boolean isStatic;               // static?
    private boolean isTemporary;            // temporary?

    private byte trace;                     // message trace setting
    private boolean traceInherited;

    private BridgeTarget [] targets;        // bridging targets
    private boolean targetsInherited;       // are bridging targets inherited?

    private long expiry;                    // Expiration override
    private boolean expiryInherited;        // Is expiration override inherited?

    private long redDelay;                  // Redelivery delay
    private boolean redDelayInherited;      // Is redelivery delay inherited?

    private long pendingMessageCount;       // # of pending messages
    private long pendingMessageSize;        // Size of pending messages
    private int consumerCount;              // # of consumers

    private StatData instat = null;         // Inbound statistics
    private StatData outstat = null;        // Outbound statistics

    private List aliases = null;            // The aliases for this destination

    private int prefetch;                   // The prefetch setting
    private boolean prefetchInherited;      // prefetch inherited?

    private String store;                   // persistent store
    private boolean storeInherited;

    private boolean multicastEnabled;       // Multicast enabled?

    /*
     * constructor using a composite data - used it directly after query 
     * with composite data (info)
     *
     * @see com.tibco.tibjms.admin.TopicInfo
     * @see com.tibco.tibjms.admin.QueueInfo
     *
     */
    protected DestinationInfo(String n, int type, CompositeData info) throws Exception {
        name     = n;
        destType = type;

        String [] jndis = (String [])info.get("JNDINames");
        aliases = new ArrayList();
        if (jndis != null) {
            for (int i=0; i < jndis.length; i++) {
                aliases.add(jndis[i]);
            }
        }

        CompositeData[] targetsCD = (CompositeData[])info.get("bridgeTargets");
        if (targetsCD != null) {
            targets = new BridgeTarget[targetsCD.length];
            for (int i=0 ; i < targetsCD.length ; i++) {
                targets[i] = BridgeTarget.from(targetsCD[i]);
            }
        }
        // Read even when no targets are present, in which case targets stays null.
        targetsInherited = ((Boolean) info.get("bridgeTargetsInherited")).booleanValue();

        consumerCount = ((Integer)info.get("consumerCount")).intValue();
        // Unboxing a null entry throws NullPointerException, so the composite data must carry
        // every key read here.
        expiry = (Long) info.get("expiryOverride");
        expiryInherited = ((Boolean) info.get("expiryOverrideInherited")).booleanValue();
        redDelay = (Long) info.get("redDelayOverride");
        redDelayInherited = ((Boolean) info.get("redDelayInherited")).booleanValue();
        failsafe = ((Boolean) info.get("failsafe")).booleanValue();
        failsafeInherited = ((Boolean) info.get("failsafeInherited")).booleanValue();
        fcBytes = (Long)(info.get("flowControlMaxBytes"));
        fcBytesInherited = ((Boolean) info.get("flowControlMaxBytesInherited")).booleanValue();
        global = ((Boolean) info.get("global")).booleanValue();
        globalInherited = ((Boolean) info.get("globalInherited")).booleanValue();

        importTransports = new Vector();
        String [] tr = (String [])info.get("importTransports");
        if (tr != null) {
            for (int i=0; i<tr.length; i++) {
                // Uses addImportTransport so empty or null names throw and duplicates are dropped;
                // importTransportsInherited is still false at this point, so the list is never
                // cleared mid-load.
                addImportTransport(tr[i]);
            }
        }
        // Set only after the loop, because setting it first would make each addImportTransport
        // call clear the list again.
        importTransportsInherited = ((Boolean) info.get("importTransportsInherited")).booleanValue();
        CompositeData icd = (CompositeData)info.get("inboundStatistics");
        if (icd != null) {
            instat = StatData.from(icd);
        }
        maxBytes = ((Long) info.get("maxBytes")).longValue();
        maxBytesInherited = ((Boolean) info.get("maxBytesInherited")).booleanValue();

        maxMsgs = ((Long) info.get("maxMsgs")).longValue();
        maxMsgsInherited = ((Boolean) info.get("maxMsgsInherited")).booleanValue();

        // We assign the message trace level using the setMsgTrace() method because
        // it performs error checking on the value and throws an exception if the
        // value is not valid.
        setMsgTrace((Byte)(info.get("msgTrace")));
        traceInherited = ((Boolean) info.get("msgTraceInherited")).booleanValue();

        CompositeData ocd = (CompositeData)info.get("outboundStatistics");
        if (ocd != null) {
            outstat = StatData.from(ocd);
        }
        overflowPolicy = ((Integer) info.get("overflowPolicy")).intValue();
        overflowPolicyInherited = ((Boolean)info.get("overflowPolicyInherited")).booleanValue();

        pendingMessageSize = ((Long) info.get("pendingMessageSize")).longValue();

        prefetch = ((Integer) info.get("prefetch")).intValue();
        prefetchInherited = ((Boolean) info.get("prefetchInherited")).booleanValue();

        secure = ((Boolean) info.get("secure")).booleanValue();
        secureInherited = ((Boolean) info.get("secureInherited")).booleanValue();

        senderName = ((Boolean) info.get("senderName")).booleanValue();
        senderNameEnforced = ((Boolean) info.get("senderNameEnforced")).booleanValue();
        senderNameInherited = ((Boolean) info.get("senderNameInherited")).booleanValue();

        store = (String) info.get("store");
        storeInherited = ((Boolean) info.get("storeInherited")).booleanValue();
    }

    /**
     * constructor without using any mesage.
     **/
    protected DestinationInfo(String name, int destType)
    {
        this.name = name;
        this.destType = destType;
        importTransports = new Vector();
        importTransportsInherited = false;
    }

    /**
     * Constructor that unpacks the message.
     *
     */
    protected DestinationInfo(MapMessage msg) throws JMSException
    {
        name = AdminUtils.getString(msg,"dn");
        maxBytes = AdminUtils.getLong(msg,"mb");
        maxMsgs = AdminUtils.getLong(msg,"mm");
        overflowPolicy = AdminUtils.getInt(msg,"op");
        expiry = AdminUtils.getLong(msg,"expy");
        redDelay = AdminUtils.getLong(msg,"rdd");
        prefetch = AdminUtils.getInt(msg,"pf");
        store = AdminUtils.getString(msg,"str");
        multicastEnabled = AdminUtils.getBoolean(msg,"mc");

        int props = AdminUtils.getInt(msg, "props");
        int propsEx = AdminUtils.getInt(msg, "propsex");

        consumerCount = AdminUtils.getInt(msg, "cc");
        pendingMessageCount = AdminUtils.getLong(msg, "nm");
        pendingMessageSize = AdminUtils.getLong(msg, "ps");
        fcBytes = AdminUtils.getLong(msg, "fcs");

        trace = AdminUtils.getByte(msg, "mtr");

        // The stats: -1 selects inbound, 1 selects outbound
        instat = StatData.fromMsg(msg, -1);
        outstat = StatData.fromMsg(msg, 1);

        // A set DEST_PROP_TYPE bit means queue and a clear bit means topic; the message carries no
        // separate type field.
        destType =     ((props & DEST_PROP_TYPE)  != 0)          ? QUEUE_TYPE : TOPIC_TYPE;
        isTemporary =  ((props & DEST_PROP_TEMPORARY)  != 0)     ? true : false; 
        isStatic =  ((props & DEST_PROP_STATIC)  != 0)           ? true : false;

        failsafe =  ((props & DEST_PROP_FAILSAFE) != 0)          ? true : false;
        failsafeInherited = ((props & DEST_PROP_FAILSAFEI) != 0) ? true : false;
        global = ((props & DEST_PROP_GLOBAL) != 0)               ? true : false;
        globalInherited = ((props & DEST_PROP_GLOBALI) != 0)     ? true : false;
        secure = ((props & DEST_PROP_SECURE) != 0)               ? true : false;
        secureInherited = ((props & DEST_PROP_SECUREI) != 0)     ? true : false;

        maxBytesInherited = ((props & DEST_PROP_MAXBYTESI) != 0) ? true : false;

        senderName = ((props & DEST_PROP_SNAME) != 0) ? true : false;
        senderNameInherited = ((props & DEST_PROP_SNAMEI) != 0) ? true : false;
        senderNameEnforced = ((props & DEST_PROP_SNAMEENFORCED) != 0) ? true : false;
        senderNameEnforcedInherited = ((props & DEST_PROP_SNAMEENFORCEDI) != 0) ? true : false;

        // Only the inheritance bit is taken from props; the targets themselves come from the
        // "bridge" submessages in extractTargets.
        targetsInherited = ((props & DEST_PROP_BRIDGEDI) != 0) ? true : false;

        fcBytesInherited = ((propsEx & DEST_PROPEX_FCBYTESI) != 0) ? true : false;
        traceInherited = ((propsEx & DEST_PROPEX_TRACEI) != 0) ? true : false;
        expiryInherited = ((propsEx & DEST_PROPEX_EXPIRYI) != 0) ? true : false;
        redDelayInherited = ((propsEx & DEST_PROPEX_REDDELAYI) != 0) ? true : false;
        maxMsgsInherited = ((propsEx & DEST_PROPEX_MAXMSGSI) != 0) ? true : false;
        overflowPolicyInherited = ((propsEx & DEST_PROPEX_OVERFLOWI) != 0) ? true : false;
        storeInherited = ((propsEx & DEST_PROPEX_STOREI) != 0) ? true : false;
        // Unlike the other inheritance flags in this block, prefetch inheritance is in props, not
        // propsEx.
        prefetchInherited = ((props & DEST_PROP_PREFETCHI) != 0) ? true : false;

        // Aliases must be initialised before extractAliases, which appends to this list.
        aliases = new ArrayList();
        extractAliases(msg);

        importTransports = new Vector();
        // Reset before extraction; extractImportTransports sets it from the "inh" entry only when
        // an "implist" submessage exists.
        importTransportsInherited = false;
        extractImportTransports(msg);

        extractTargets(msg);
    }


    /**
     * 
     * Internal initialization method that unmarshals the alias list
     * from the destination info message.
     * 
     * 
     */
    private void extractAliases(MapMessage msg)
    {
        try {
            MapMessage amsg = (MapMessage)msg.getObject("aset");
            if (amsg == null)
                return;
            // A count of n reads keys "a0" .. "a(n-1)"; null entries are skipped rather than
            // ending the loop.
            int count = amsg.getInt("n");
            if (count == 0)
                return;
            for (int i =0; i<count; i++) {
                String alias = amsg.getString("a"+i);
                if (alias != null) {
                    aliases.add(alias);
                }
            }
        }
        catch (JMSException jExp) { /* ignore */ }
    }

    /**
     * 
     * Internal initialization method that unmarshals the import transport
     * list from the destination info message.
     * 
     * 
     */
    private void extractImportTransports(MapMessage msg)
    {
        try {
            MapMessage imsg = AdminUtils.getMapMsg(msg, "implist");
            if (imsg == null)
                return;
            Object transport = null;
            // Reads transports "t0", "t1", ... until the first missing index, so the list must be
            // contiguous; a gap at index k silently drops every entry after it.
            for (int i=0; (transport=imsg.getString("t"+i)) != null; i++) {
                    importTransports.add(transport);
            }
            // The inherited flag is read only after the transports are added directly to the
            // vector, bypassing addImportTransport, which would otherwise clear the list whenever
            // the flag was already true.
            importTransportsInherited = AdminUtils.getBoolean(imsg, "inh");
        }
        catch (JMSException jExp) { /* ignore */ }
    }

    /**
     * 
     * Internal initialization method that unmarshals the bridge target
     * list from the destination info message.
     * 
     * 
     */
    private void extractTargets(MapMessage msg)
    {
        try {
            MapMessage tmsg = null;
            Object transport = null;
            Vector vect = new Vector();
            // Bridge targets arrive as separate nested map messages "bridge0", "bridge1", ... and
            // collection stops at the first missing index; with none present, targets ends up as
            // an empty array rather than null.
            for (int i=0; (tmsg=AdminUtils.getMapMsg(msg, "bridge"+i)) != null; i++) {
                vect.add( new BridgeTarget(tmsg));
            }

            // If a JMSException escapes the loop, this copy never runs and targets keeps its prior
            // value.
            targets = new BridgeTarget[vect.size()];
            for (int i=0; i < vect.size(); i++) {
                    targets[i] = (BridgeTarget)vect.elementAt(i);
            }
        }
        catch (JMSException jExp) { /* ignore */ }
    }

    /**
     * Get an array of all the alias names for this destination.
     * @return String [], an array of strings that contains the alias names,
     * which could be length 0 or null if no alias for this destination
     */
    public String [] getJNDINames() 
    {
        // Both the composite and message constructors create the list, so null arises only from
        // the (name, type) constructor.
        if (aliases == null)
            return null;
        String[] names = new String[aliases.size()];
        return (String[])aliases.toArray(names);
    }

    /**
     * Get the type of destination. <BR>
     * Possible values are: QUEUE_TYPE, TOPIC_TYPE
     *
     * @return int type.
     */
    protected int getType()
    {
        return destType;
    }

    /**
     * Get the name of destination. <BR>
     * @return String, name of the destination.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the description of destination.<BR>
     * @return not implemented.
     */
    public String getDescription()
    {
        return null;
    }

    /**
     * Not implemented.
     * @param desc not implemented
     */
    public void setDescription(String desc)
    {
        /* not implemented */
    }

    /**
     * To check if destination is failsafe. <BR>
     * This works as follows:
     *    Returns false if destination does not support failsafe. <BR>
     *    Returns true if destination supports the failsafe setting. <BR>
     * @return True if destination is failsafe, false otherwise
     */
    public boolean isFailsafe()
    {
        return failsafe;
    }

    /**
     * Set failsafe for the destination. <BR>
     *
     * @param failsafe To set failsafe or not
     */
    public void setFailsafe(boolean failsafe)
    {
        this.failsafe = failsafe;
    }


    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isFailsafeInherited()
    {
        return failsafeInherited;
    }


    /**
     * To check if destination is secure. <BR>
     * This works as follows: <BR>
     *    Returns false is destination does not support secure setting. <BR>
     *    Returns true if destination supports the secure setting. <BR>
     *
     * @return True if destination is secure, false otherwise
     */
    public boolean isSecure()
    {
        return secure;
    }

    /**
     * Set secure for the destination. <BR>
     *
     * @param secure To set secure or not.
     */
    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isSecureInherited()
    {
        return secureInherited;
    }

    /**
     * To check if destination is global. <BR>
     * This works as follows: <BR>
     *    Returns false is destination does not support global setting. <BR>
     *    Returns true if destination supports the global setting. <BR>
     *
     * @return True if destination is global, false otherwise
     */
    public boolean isGlobal()
    {
        return global;
    }

    /**
     * Set global for the destination. <BR>
     *
     * @param global To set global or not.
     */
    public void setGlobal(boolean global)
    {
        this.global = global;
    }

    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isGlobalInherited()
    {
        return globalInherited;
    }

    /**
     * Method that returns prefetch values for destinations.
     *
     * @return The prefetch setting.
     * @see #setPrefetch(int)
     * @see #isPrefetchInherited()
     * @see #PREFETCH_NONE
     * @see #PREFETCH_DEFAULT
     */
    public int getPrefetch()
    {
        return prefetch;
    }

    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isPrefetchInherited()
    {
        return prefetchInherited;
    }

    /**
     * Method to set prefetch behaviour for destinations.
     *
     * @param value The prefetch value.
     * @throws IllegalArgumentException  Thrown if the destination specified
     * does not support particular values.
     * @see #getPrefetch()
     * @see #PREFETCH_NONE
     * @see #PREFETCH_DEFAULT
     */
    public void setPrefetch(int value)
    {
        // PREFETCH_NONE (-1) is refused for topics and for routed queues; any other value,
        // including negatives other than -1, is accepted unchecked.
        if (value == PREFETCH_NONE) {
            // && binds tighter than ||, so this reads: topic, or (queue and routed).
            if ((this instanceof TopicInfo) ||
                (this instanceof QueueInfo) &&
                ((QueueInfo)this).isRouted()) {
                throw new IllegalArgumentException("PREFETCH_NONE not supported for this object");
            }
        }

        prefetch = value;
    }
    /**
     * Method that returns list of import transports.
     * @return String[]  an array of import transports string.
     */
    public String[] getImportTransports()
    {
        // Returns a fresh array each call; changing it does not alter this object's transport
        // list.
        String [] transports = new String[importTransports.size()];
        for (int i=0; i< importTransports.size(); i++) {
            transports[i] = (String)importTransports.elementAt(i);
        }
        return transports;
    }
    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean areImportTransportsInherited()
    {
        return importTransportsInherited;
    }
    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isImportTransportsInherited()
    {
        return importTransportsInherited;
    }
    /**
     * Method that adds the import transport string.
     * @param importTransport a string of import transport.
     */
    public void addImportTransport(String importTransport) throws TibjmsAdminInvalidNameException
    {
        if ((importTransport == null) || (importTransport.length() == 0)) {
            throw new TibjmsAdminInvalidNameException("Error adding transport, invalid name");
        }

        // Adding an explicit transport to an inherited list replaces the inherited entries, so the
        // list becomes locally owned and only holds the new transport plus later additions.
        if (importTransportsInherited) {
            importTransportsInherited = false;
            importTransports.clear();
        }
        // Duplicates are ignored, keeping each transport at most once.
        if (!importTransports.contains(importTransport)) {
            importTransports.add(importTransport);
        }
    }

    /**
     * Remove an import transport.
     * @param importTransport A string of containing the transport.
     */
    public void removeImportTransport(String importTransport)
        throws TibjmsAdminInvalidNameException, TibjmsAdminException
    {
        if ((importTransport == null) || (importTransport.length() == 0)) {
            throw new TibjmsAdminInvalidNameException("Error removing transport, invalid name");
        }
        // Inherited transports cannot be removed one by one; add one first to make the list local.
        if (importTransportsInherited) {
            throw new TibjmsAdminException("Error removing transport, import transports is inherited");
        }
        // Removing a transport that is not present is a silent no-op.
        importTransports.remove(importTransport);
    }

    /**
     * Get an array of bridging targets.
     * @return an array of bridging targets.
     */
    public BridgeTarget[] getBridgeTargets() 
    {
        // May be null (composite data without targets or the two-argument constructor) or an empty
        // array (message constructor with no bridges).
        return targets;
    }

    /**
     * To get the state of the inheritance.
     * @return boolean, true if these targets are inherited from parents.
     */
    public boolean areBridgeTargetsInherited()
    {
        return targetsInherited;
    }

    /**
     * To get the state of the inheritance.
     * @return boolean, true if these targets are inherited from parents.
     */
    public boolean isBridgeTargetsInherited()
    {
        return targetsInherited;
    }

    /**
     * To get the state of sendername.
     * @return boolean, true if sendername field is set.
     */
    public boolean isSenderName()
    {
        return senderName;
    }


    /**
     * To set the state of sendername.
     * @param senderName the sendername state.
     */
    public void setSenderName(boolean senderName)
    {
        this.senderName = senderName;
    }
    
    /**
     * To get the state of the inheritance.
     * @return boolean, true if this property is inherited from parents.
     */
    public boolean isSenderNameInherited()
    {
        return senderNameInherited;
    }

    /**
     * To get the state of senderNameEnforced.
     * @return boolean, true if senderName is enforced.
     */
    public boolean isSenderNameEnforced()
    {
        return senderNameEnforced;
    }


    /**
     * To set the senderNameEnforced state.
     * @param senderNameEnforced The senderNameEnforced state.
     */
    public void setSenderNameEnforced(boolean senderNameEnforced)
    {
        this.senderNameEnforced = senderNameEnforced;
    }

    /**
     * To get the state of the inheritance.
     * @return boolean, true if senderName property is inherited from parents.
     */
    public boolean isSenderNameEnforcedInherited()
    {
        return senderNameEnforcedInherited;
    }


    /**
     * To return the max bytes property on the destination.
     *
     * @return long, max bytes.
     */
    public long getMaxBytes()
    {
        return maxBytes;
    }


    /**
     * Set max bytes.
     * @param maxBytes the maximum number of bytes.
     */
    public void setMaxBytes(long maxBytes)
    {
        this.maxBytes = maxBytes;
    }

    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isMaxBytesInherited()
    {
        return maxBytesInherited;
    }
    /**
     * To return the max messages property on the destination.
     *
     * @return long, max messages.
     */
    public long getMaxMsgs()
    {
        return maxMsgs;
    }

    /**
     * Set max number of messages.
     * @param maxMsgs the maximum number of messages.
     */
    public void setMaxMsgs(long maxMsgs)
    {
        this.maxMsgs = maxMsgs;
    }

    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isMaxMsgsInherited()
    {
        return maxMsgsInherited;
    }

    /**
     * Method that returns the overflow policy:
     *   OVERFLOW_DEFAULT
     *   OVERFLOW_DISCARD_OLD
     *   OVERFLOW_REJECT_INCOMING
     * @return int, the overflow policy.
     */
    public int getOverflowPolicy()
    {
        return overflowPolicy;
    }

    /*
     * Sets the overflow policy.
     * @param policy the overflow policy
     * @throws IllegalArgumentException if the policy is invalid
     * @see #isOverflowPolicyInherited() isOverflowPolicyInherited()
     * @see #OVERFLOW_DEFAULT
     * @see #OVERFLOW_DISCARD_OLD  OVERFLOW_DISCARD_OLD
     * @see #OVERFLOW_REJECT_INCOMING   OVERFLOW_REJECT_INCOMING
     */
    public void setOverflowPolicy(int policy) throws IllegalArgumentException
    {
        // Only 0, 1 and 2 are accepted.
        if ((policy == OVERFLOW_DEFAULT) ||
            (policy == OVERFLOW_DISCARD_OLD) ||
            (policy == OVERFLOW_REJECT_INCOMING)) {
            this.overflowPolicy = policy;
        } else {
            throw new IllegalArgumentException("Invalid value for overflow policy");
        }
    }

    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isOverflowPolicyInherited()
    {
        return overflowPolicyInherited;
    }
    /**
     * To get destination name for stores, such as a file name. <BR>
     * Depending on the implementation of stores, the name parameter
     * can be either a file name or the name of a table in a database.
     * Multiple destinations can map to the same store. <BR>
     *
     * @return String, the name of the store.
     */
    public String getStore()
    {
        return store;
    }

    /**
     * To set destination name for stores, such as a file name. <BR>
     * Depending on the implementation of stores, the name parameter
     * can be either a file name or the name of a table in a database.
     * Multiple destination can map to the same store. <BR>
     *
     * @param store The store name to set
     */
    public void setStore(String store)
    {
        // Unlike the constructors, which may leave store null, the setter rejects null and "".
        if (store != null && !store.equals("")) {
            this.store = store;
        } else {
            throw new IllegalArgumentException("Store property cannot be null or empty");
        }
    }
    /**
     * Method that returns the state of the property.
     * @return boolean, true if the property is inherited from parents.
     */
    public boolean isStoreInherited()
    {
        return storeInherited;
    }


    /**
     * To get the message trace level.
     *
     * @return byte value with trace level setting. This will return one of MSG_TRACE_NONE,
     * MSG_TRACE_BASIC or MSG_TRACE_DETAIL.
     */
    public byte getMsgTrace()
    {
        return trace;
    }

    /**
     * Set message trace level.
     *
     * @param trace - the trace level
     * @throws IllegalArgumentException if trace is not a valid trace mode
     */
    public void setMsgTrace(byte trace) throws IllegalArgumentException
    {
        // Only 0x00, 0x01 and 0x03 are valid; 0x02 is rejected.
        if ( (trace == MSG_TRACE_NONE) ||
             (trace == MSG_TRACE_BASIC) ||
             (trace == MSG_TRACE_DETAIL) ) {
            this.trace = trace;
        } else {
            throw new IllegalArgumentException("Invalid trace");
        }
    }

    /**
     * To indicate if the message tracing value is inherited from parent
     * (wildcard).
     *
     * @return boolean
     */
    public boolean isMsgTraceInherited()
    {
        return traceInherited;
    }


    /**
     * To get the number of bytes to allocate when flow control is triggered.
     *
     * @return long value with the number of bytes to use for flow control.
     */
    public long getFlowControlMaxBytes()
    {
        return fcBytes;
    }

    /**
     * Set the flow control max bytes value.
     *
     * @param bytes -  max bytes for flow control
     */
    public void setFlowControlMaxBytes(long bytes)
    {
        fcBytes = bytes;
    }

    /**
     * To indicate if the bytes for flow control value is inherited from parent
     * (wildcard).
     *
     * @return boolean
     */
    public boolean isFlowControlMaxBytesInherited()
    {
        return fcBytesInherited;
    }

    /**
     * Method that whether a destination is static's or not.
     * @return boolean, true if this destination is static.
     */
    public boolean isStatic()
    {
        return isStatic;
    }

    /**
     * Method that whether a destination is a temporary.
     * @return boolean, true if this destination is temporary.
     */
    public boolean isTemporary()
    {
        return isTemporary;
    }

    /**
     * To return the number of pending messages that still on this destination
     * and has not been consumed yet by any consumers.
     * 
     * @return long, the number of pending messages.
     */
    public long getPendingMessageCount()
    {
        return pendingMessageCount;
    }

    /**
     * To return the size of pending messages on this destination.
     *
     * @return long The size of pending messages
     */
    public long getPendingMessageSize()
    {
        return pendingMessageSize;
    }


    /**
     * Method that returns the number of consumers on this destination.
     *
     * @return the number of consumers
     */
    public int getConsumerCount()
    {
        return consumerCount;
    }


    /**
     * To return inbound statistic of destination.<BR>
     *
     * @return the {@link StatData} object
     */
    public StatData getInboundStatistics()
    {
        return instat;
    }

    /**
     * To return outbound statistic of destination.<BR>
     *
     * @return The {@link StatData} object
     */
    public StatData getOutboundStatistics()
    {
        return outstat;
    }

    /**
     * To obtain the expiration override value in milliseconds. <BR>
     * Returns zero if not set.
     *
     * @return the override value in milliseconds.
     */
    public long getExpiryOverride()
    {
        return expiry;
    }

    /**
     * Method that sets the message expiration override value.
     * @param expiry   The message expiration override value (in milliseconds).
     */
    public void setExpiryOverride(long expiry)
    {
        this.expiry = expiry;
    }


    /**
     * 
     * Method that returns the state of the expiry override property.
     * @return boolean, true if this property is inherited from parents.
     */
    public boolean isExpiryOverrideInherited()
    {
        return expiryInherited;
    }


    /**
     * To obtain the redelivery delay value in milliseconds. <BR>
     * Returns zero if not set.
     *
     * @return the delay value in milliseconds.
     */
    public long getRedeliveryDelay()
    {
        return redDelay;
    }

    /**
     * Method that sets the message redelivery delay property.
     * @param redDelay   The message redelivery delay (in milliseconds).
     */
    public void setRedeliveryDelay(long redDelay)
    {
        this.redDelay = redDelay;
    }


    /**
     * 
     * Method that returns the state of the redelivery delay property.
     * @return boolean, true if this property is inherited from parents.
     */
    public boolean isRedeliveryDelayInherited()
    {
        return redDelayInherited;
    }


    /**
     * Pack all data into a message so that we can pass to the
     * server.
     * @param util  used to get the importlst message
     * @param msg used to add the config data.
     * @exception JMSException package of throwable failure
     */
    protected void pack( MessengerUtil util, MapMessage msg) throws JMSException
    {
        msg.setString("dn", getName());

        msg.setInt("dt",getType());

        msg.setLong("mb", getMaxBytes());

        msg.setLong("mm", getMaxMsgs());

        msg.setInt("op", getOverflowPolicy());

        msg.setBoolean("failsafe", isFailsafe());

        msg.setBoolean("secure", isSecure());

        msg.setBoolean("global", isGlobal());

        msg.setBoolean("sname", isSenderName());

        msg.setBoolean("snameenf", isSenderNameEnforced());

        msg.setLong("fcs", getFlowControlMaxBytes());

        msg.setByte("mtr", getMsgTrace());

        msg.setInt("pf", getPrefetch());

        // Marks the request as using the extended message format.
        msg.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);


        // Inherited transports are not sent, so the server keeps using the parent's list; an empty
        // local list is still sent as an empty "implist".
        if (!importTransportsInherited) {
            MapMessage mmsg = util.getMapMessage();
            for (int i=0; i<importTransports.size(); i++) {
                // Keys "t0".."t(n-1)" match the contiguous-index format read by
                // extractImportTransports.
                mmsg.setString("t"+i, (String)importTransports.elementAt(i));
            }
            msg.setObject("implist", mmsg);
        }

        msg.setLong("expy", getExpiryOverride());
        msg.setLong("rdd", getRedeliveryDelay());

        /* The store may be unset, so pack it only if it is
           neither null nor empty.
         */
        if ((null != getStore()) && !(getStore().equals(""))) {
            msg.setString("str", getStore());
        }
    }

    /**
     * Prefixes an inherited property with "*", e.g. "*maxBytes=1024".
     */
    String star(boolean inherited)
    {
        if (inherited)
            return "*";
        return "";
    }

    /**
     * To get Destination properties. <BR>
     * properties will retrieve the queue or topic properties
     *
     * @return String value, properties list.
     */
    String propString()
    {
        // Every entry, including the first, starts with a comma, so the result begins with ",".
        String ret = "";
        // Static takes precedence over temporary; a destination that is neither is reported as
        // dynamic.
        if (isStatic()) {
            ret +=",static";
        } else if (isTemporary()) {
            ret +=",temporary";
        } else {
            ret +=",dynamic";
        }

        if (getMaxBytes() > 0)
            ret += "," + star(isMaxBytesInherited()) + "maxBytes=" + getMaxBytes();

        if (getMaxMsgs() > 0)
            ret += "," + star(isMaxMsgsInherited()) + "maxMsgs=" + getMaxMsgs();

        // Policy 1 is shown as discardOld; any other non-zero value is shown as rejectIncoming.
        if (getOverflowPolicy() != 0)
            ret += "," + star(isOverflowPolicyInherited()) + "overflow=" +
                   ((getOverflowPolicy() == 1) ? "discardOld" : "rejectIncoming");

        if (failsafe)
            ret += "," + star(failsafeInherited) + "failsafe";

        if (secure)
            ret += "," + star(secureInherited) + "secure";

        if (global)
            ret += "," + star(globalInherited) + "global";

        if (senderName)
            ret += "," + star(senderNameInherited) + "sender_name";

        if (senderNameEnforced)
            ret += "," + star(senderNameEnforcedInherited) + "sender_name_enforced";

        // Prefetch is always listed, with -1 printed as "none".
        ret += "," + star(prefetchInherited) + "prefetch=" + ((getPrefetch() == -1) ? "none" : Integer.toString(getPrefetch()));

        if (getStore() != null)
            ret += "," + star(storeInherited) + "store=" + getStore();

        if (importTransports.size() > 0) {
            ret += "," + star(importTransportsInherited) + "import=\"";
            for (int i=0; i < importTransports.size(); i++) {
                if (i != 0)
                    ret += ",";
                ret += (String)importTransports.elementAt(i);
            }
            ret += "\"";
        }

        if (fcBytes > 0)
            ret += "," + star(fcBytesInherited) + "flowControl=" + fcBytes;

        // Trace 3 (detail) prints "trace=body"; 1 prints plain "trace".
        if (trace > 0)
            ret += "," + star(traceInherited) + "trace" + ((trace == 3) ? "=body" : "");

        if ((targets != null) && (targets.length >0) ) {
            ret += "," + star(targetsInherited) + "targets=\"";
            for (int i=0; i< targets.length; i++) {
                if (i != 0)
                    ret += ",";
                ret += targets[i];
            }
            ret += "\"";
        }

        // Aliases have no inheritance flag, so they never get a "*" prefix.
        if (aliases != null && aliases.size() > 0) {
            ret += ",aliases=\"";
            for (int i=0; i<aliases.size(); i++) {
                if (i != 0)
                    ret += ",";
                ret += aliases.get(i);
            }
            ret += "\"";
        }

        if (getExpiryOverride() > 0)
            ret += "," + star(isExpiryOverrideInherited()) + "expiry=" + getExpiryOverride();

        if (getRedeliveryDelay() > 0)
            ret += "," + star(isRedeliveryDelayInherited()) + "expiry=" + getRedeliveryDelay();

        return ret;
    }

    /**
     * To get Destination statistics. <BR>
     * statistics will retrieve the queue or topic statistics Information.
     *
     * @return String value, statistics list.
     */
    public String statString()
    {
        String ret = "";
        if (instat != null) {
            ret += "in_msgs=" + instat.getTotalMessages();
            ret += ",in_bytes=" + instat.getTotalBytes();
            // A negative message rate omits both rate fields for that direction.
            if(instat.getMessageRate() >= 0) {
                ret += ",rate_in_msgs=" + instat.getMessageRate();
                ret += ",rate_in_bytes=" + instat.getByteRate();
            }
        }
        if (outstat != null) {
            // A separating comma is added only when the inbound part was written.
            if (instat != null) { ret += ","; }
            ret += "out_msgs=" + outstat.getTotalMessages();
            ret += ",out_bytes=" + outstat.getTotalBytes();
            if(outstat.getMessageRate() >= 0) {
                ret += ",rate_out_msgs=" + outstat.getMessageRate();
                ret += ",rate_out_bytes=" + outstat.getByteRate();
            }
        }
        return ret;
    }
}
