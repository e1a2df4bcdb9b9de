package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * An <code>ConsumerInfo</code> object holds information about a consumer.
 */
public class ConsumerInfo {

    /** 
     * <p>
     * Contains detailed information for a consuming client.
     * It is only filled in when details were requested.
     * </P>
     *
     * @see ConsumerInfo#getDetails()
     */
    public static class Details {
	/**
	 * Details are filled either from an admin MapMessage by the ConsumerInfo constructor or from
	 * CompositeData by from(); fields a source does not carry keep these defaults.
	 */
	private String routeName = null;
	private int prefetch = 0;
	private int predlv = 0;
	private long sentnum = 0;
	private long sentsize = 0;
	private long lastsent = 0;
	private long lastacked = 0;
	private long totalsent = 0;
	private long totalacked = 0;

	private int ackmode = 0;
	private boolean system = false;
	private boolean route = false;
	private boolean routeSender = false;
	/**
	 * Defaults to true so a message without the "act" field, or composite data lacking it, still
	 * reports the consumer as active.
	 */
	private boolean active = true;

	Details() {}

	/**
	 * Get name of the remote server that currently receives messages
	 * described by this consumer information object, or <code>null</code>.
	 */
	public String getRouteName() { return routeName; }

	/**
	 * Get destination prefetch value (used for flow control).
	 */
	public int getDestinationPrefetch() { return prefetch; }

	/**
	 * Get number of messages, which currently were sent to this
	 * consumer but remain unacknowledged by it.
	 */
	public int getPrefetchDelivered() { return predlv; }

	/**
	 * Get current number of messages sent to this consumer by the
	 * server since client connected.
	 */
	public long getCurrentMsgCountSentByServer() {return sentnum; } 

	/**
	 * Get current size of messages sent to this consumer by the
	 * server since client connected.
	 */
	public long getCurrentMsgSizeSentByServer() { return sentsize; }

	/**
	 * Get time elapsed since the last message was sent to this consumer. 
	 */
	public long getElapsedSinceLastSent() { return lastsent; }

	/**
	 * Get time elapsed since the last message was acknowledged by this consumer. 
	 */
	public long getElapsedSinceLastAcknowledged() { return lastacked; }

	/**
	 * Get total number of messages sent to this consumer by server. 
	 */
	public long getTotalMsgCountSentByServer() { return totalsent; }

	/**
	 * Get total number of messages acknowledged by this consumer client. 
	 */
	public long getTotalAcknowledgedCount() { return totalacked; }

	/**
	 * Get <code>true</code> value if this consumer is used internally by the server.
	 */
	public boolean isSystem() { return system; }

	/**
	 * Get <code>true</code> value if this consumer is active.
	 */
	public boolean isActive() { return active; }

	/**
	 * Get session's acknowledgment mode for this consumer.
	 */
	public int getSessionAcknowledgeMode() { return ackmode; }

	/**
	 * Joins entries with a comma only after the first one, so the result never starts with a
	 * separator, e.g. "" + "a" gives "a", then "a" + "b" gives "a,b".
	 */
	private String _app(String s1, String s2) {
	    if (s1.length() > 0)
		s1 += ",";
	    s1 += s2;
	    return s1;
	}

	/*
	 * Name of an admin acknowledge mode as returned by _getAdminAckMode.
	 */
	private String _ackname(int mode) {
	    // Covers the admin codes 1 to 6 produced by _getAdminAckMode; code 0, which that method
	    // returns for unrecognized session modes, prints as "<unknown>".
	    String ackname = "<unknown>";
	    switch (mode) {
		case 2:
		    ackname = "auto";
		    break;
		case 4:
		    ackname = "client";
		    break;
		case 3:
		    ackname = "dups";
		    break;
		case 6:
		    ackname = "XA";
		    break;
		case 1:
		    ackname = "noack";
		    break;
		case 5:
		    ackname = "transacted";
		    break;
	    }
	    return ackname;
	}

	public String toString() {
	    String s = "";

	    // Route name is included only when present, so a null never shows up as "routeName=null".
	    if (routeName != null)
		s = _app(s, "routeName=" + routeName);

	    s = _app(s, "prefetch=" + prefetch);
	    s = _app(s, "delivered=" + predlv);
	    s = _app(s, "sentCount=" + sentnum);
	    s = _app(s, "sentSize=" + sentsize);
	    s = _app(s, "lastSent=" + lastsent);
	    s = _app(s, "lastAcked=" + lastacked);
	    s = _app(s, "totalSent=" + totalsent);
	    s = _app(s, "totalAcked=" + totalacked);
	    s = _app(s, "ackmode=" + _ackname(ackmode));

	    // Only the inactive state is printed; an active consumer adds nothing here.
	    if (active == false)
		s = _app(s, "inactive");

	    s = _app(s, "system=" + system);

	    return s;
	}

	/**
	 * Create a details object from the given composite data.
	 * Only certain fields are taken from the composite data.
	 *
	 * @throws Exception - error encountered
	 * @throws IllegalArgumentException - composite data of the wrong type
	 */
	public static Details from(CompositeData cd) throws Exception {
	    // route and routeSender have no getter, so no composite item; they keep their defaults.
	    Details details;
	    if (cd == null)
		throw new IllegalArgumentException("composite data cannot be null");
	    // The type name must match this nested class's binary name, with the '$', exactly.
	    if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.ConsumerInfo$Details"))
		throw new IllegalArgumentException("composite data not of the right type");

	    details = new Details();
	    details.routeName = (String)cd.get("routeName");
	    // Each unboxing cast throws NullPointerException if the item is null, and
	    // ClassCastException if it has another type.
	    details.prefetch = ((Integer)cd.get("destinationPrefetch")).intValue();
	    details.predlv = ((Integer)cd.get("prefetchDelivered")).intValue();
	    details.sentnum = ((Long)cd.get("currentMsgCountSentByServer")).longValue();
	    details.sentsize = ((Long)cd.get("currentMsgSizeSentByServer")).longValue();
	    details.lastsent = ((Long)cd.get("elapsedSinceLastSent")).longValue();
	    details.lastacked = ((Long)cd.get("elapsedSinceLastAcknowledged")).longValue();
	    details.totalsent = ((Long)cd.get("totalMsgCountSentByServer")).longValue();
	    details.totalacked = ((Long)cd.get("totalAcknowledgedCount")).longValue();
	    details.ackmode = ((Integer)cd.get("sessionAcknowledgeMode")).intValue();
	    details.system = ((Boolean)cd.get("system")).booleanValue();
	    details.active = ((Boolean)cd.get("active")).booleanValue();

	    return details;
	}
    }


    private long id = 0; 
    private long created = 0;
    private int destType = 0;
    private String destName = null;

    private long sessid = 0;
    private long connid = 0;
    private String username = null;
    private String durableName = null;

    private StatData stat = null;
    private DetailedDestStat[] detailStat = null;

    private long pendnum = 0;
    private long pendsize = 0;
    private String selector = null;
    private boolean hasSelector = false;
    private boolean nolocal = false;
    private boolean cc = false;
    private boolean multicast = false;

    private Details details = null;

    /**
     * Shared zero-length array that callers can return instead of null; having no elements, it can
     * never be modified.
     */
    static final ConsumerInfo[] _empty = new ConsumerInfo[0];

    /**
     * Maps a JMS session acknowledge mode onto the admin codes used by Details: 1 noack, 2 auto, 3
     * dups, 4 client, 5 transacted, 6 XA. Any unknown mode maps to 0.
     */
    private int _getAdminAckMode(int sessMode) {
	int ackmode;

	/*
	 * Convert to admin API so the outside doesn't
	 * have to guess about different JMS session ack modes. */

	switch (sessMode) {
	    case 1:		// auto
		ackmode = 2;
		break;
	    case 2:		// client
		ackmode = 4;
		break;
	    case 3:		// dups
		ackmode = 3;
		break;
	    case -2:		// XA
		ackmode = 6;
		break;
	    case 22:		// noack
		ackmode = 1;
		break;
	    // Modes 23 and 24, like 2, are all reported as client acknowledge.
	    case 23:		// client
		ackmode = 4;
		break;
	    case 24:		// client
		ackmode = 4;
		break;
	    case -1:		// transacted
		ackmode = 5;
		break;
	    default:
		ackmode = 0;
		break;
	}

	return ackmode;
    }

    /**
     * Parses one consumer entry of an admin reply. The stattype bits choose which statistics are
     * read when details are requested: either bit set reads StatData, bit 2 reads per-destination
     * statistics. Without details, both are always read.
     */
    ConsumerInfo(MapMessage msg, boolean details, int stattype) throws JMSException {
	// The Details object is created before the null check, so even an object built without a
	// message reports non-null details when they were asked for.
	if (details == true) {
	    this.details = new Details();
	}

	// With a null message every field keeps its default; connid stays 0, so isConnected() returns
	// false.
	if (msg == null) {	// without message return invalid object
	    return;
	}

	this.id = AdminUtils.getLong(msg, "cid");
	this.created = AdminUtils.getLong(msg, "crtm");
	this.destType = AdminUtils.getInt(msg, "dt");
	this.destName = AdminUtils.getString(msg, "dn");

	this.sessid = AdminUtils.getLong(msg, "sid");
	this.connid = AdminUtils.getLong(msg, "connID");
	this.username = AdminUtils.getString(msg, "un");
	this.durableName = AdminUtils.getString(msg, "durn");

	// These fields may be absent from the message, so explicit defaults are given, unlike the
	// required fields above.
	this.pendnum = AdminUtils.getLong(msg, "pcn", 0);
	this.pendsize = AdminUtils.getLong(msg, "psz", 0);
	this.hasSelector = AdminUtils.getBoolean(msg, "hsel", false);
	this.selector = AdminUtils.getString(msg, "sel", null);
	this.nolocal = AdminUtils.getBoolean(msg, "nl", false);
	this.cc = AdminUtils.getBoolean(msg, "cnc", false);
	this.multicast = AdminUtils.getBoolean(msg, "mc", false);

	// A mask of 3 means either bit 1 or bit 2 is enough; for example, stattype 2 reads both
	// StatData and the detailed statistics.
	if ((details == false) || ((stattype & 3) != 0))
	    this.stat = StatData.fromMsg(msg, 0);
	if ((details == false) || ((stattype & 2) != 0))
	    this.detailStat = DetailedDestStat.fromParentMsg(msg, false);

	if (details == true) {
	    this.details.routeName = AdminUtils.getString(msg, "rsv");
	    // The wire value is read as a long and narrowed to int; a value above Integer.MAX_VALUE
	    // would wrap.
	    this.details.prefetch = (int)AdminUtils.getLong(msg, "pre", 0);
	    this.details.predlv = (int)AdminUtils.getLong(msg, "wpn", 0);
	    this.details.sentnum = AdminUtils.getLong(msg, "snt", 0);
	    this.details.sentsize = AdminUtils.getLong(msg, "sns", 0);
	    this.details.lastsent = AdminUtils.getLong(msg, "lst", 0);
	    this.details.lastacked = AdminUtils.getLong(msg, "lac", 0);
	    this.details.totalsent = AdminUtils.getLong(msg, "nst", 0);
	    this.details.totalacked = AdminUtils.getLong(msg, "nac", 0);

	    // The raw session mode is converted here, so Details.ackmode always holds an admin code
	    // and never a JMS constant.
	    int iack = (int)AdminUtils.getInt(msg, "akm", 0);
	    this.details.ackmode = _getAdminAckMode(iack);
	    this.details.system = AdminUtils.getBoolean(msg, "ts", false);
	    this.details.route = AdminUtils.getBoolean(msg, "tr", false);
	    this.details.routeSender = AdminUtils.getBoolean(msg, "tz", false);
	    // Defaults to true, matching the field default, when the server omits the flag.
	    this.details.active = AdminUtils.getBoolean(msg, "act", true);
	}
    }

    /**
     * Get id of a consumer.
     *
     */
    public long getID() { return id; }

    /**
     * Get id of a connection that consumer runs on.
     */
    public long getConnectionID() { return connid; }

    /**
     * Get session id for a consumer.
     */
    public long getSessionID() { return sessid; }

    /**
     * Get create time of a consumer.
     */
    public long getCreateTime() { return created; }

    /**
     * Get username used by the consumer to connect.
     *
     */
    public String getUsername() { return username; }

    /**
     * Get durable name of a consumer, or <code>null</code>.
     */
    public String getDurableName() { return durableName; }

    /**
     * Get destination type for the consumer.
     */
    public int getDestinationType() { return destType; }

    /**
     * Get destination name for the consumer.
     */
    public String getDestinationName() { return destName; }

    /**
     * Get pending message count.
     */
    public long getPendingMessageCount() { return pendnum; }

    /**
     * Get pending message size.
     */
    public long getPendingMessageSize() { return pendsize; }

    /**
     * Get selector field, if it is available.
     * @see #hasSelector
     */
    public String getSelector() { return selector; }

    /**
     * Get whether a selector was originally used by client for the consumer.
     * The selector itself may still be unavailable.
     * @see #getSelector
     */
    public boolean hasSelector() { return hasSelector; }

    /**
     * Get nolocal field about the consumer.
     */
    public boolean isNolocal() { return nolocal; }

    /**
     * Get multicast field about the consumer.
     */
    public boolean isMulticast() { return multicast; }

    /**
     * Get receiver statistics for the consumer,
     * or <code>null</code> if not available.
     */
    public StatData getStatistics() { return stat; }

    /**
     * Get detailed destination statistics for the consumer,
     * or <code>null</code> if not available.
     */
    public DetailedDestStat[] getDetailedStatistics() { return detailStat; }

    /**
     * Get consumer details 
     * returns null if not available.
     */
    public Details getDetails() { return details;}

    /**
     * Get <i>true</i> value if the consumer belongs to
     * active connection (<i>false</i> otherwise).
     */
    public boolean isConnected() {
	// A connection id of 0 is taken to mean the consumer has no live connection.
	return (connid != 0);
    }

    /**
     * Get <i>true</i> value if the consumer serves
     * as a base for connection consumer
     * (<i>false</i> otherwise).
     */
    public boolean isConnectionConsumer() {
	return cc;
    }

    /**
     * Print information about the consumer.
     */
    public String toString() {
	String s = "Consumer[";

	s += "id=" + id;
	s += ",connid=" + connid;
	s += ",sessid=" + sessid;
	s += ",user=" + username;

	if (durableName != null)
	    s += ",durable=" + durableName;

	// Destination type 2 is printed as a topic; every other value, including 0, is printed as a
	// queue.
	if (destType == 2)	// topic
	    s += ",topic='";
	else
	    s += ",queue='";
	s += destName + "'";

	// A known selector text takes precedence; "has selector" appears only when the text is
	// unavailable.
	if (selector != null) {
	    s += ",selector=\"" + selector + "\"";
	} else if (hasSelector == true) {
	    s += ",has selector";
	}

	if (nolocal)
	    s += ",nolocal";

	if (multicast)
	    s += ",multicast";

	if (cc)
	    s += ",connection consumer";

	// Pending counts are printed only for topic consumers.
	if (destType == 2)
	    s += ",pendingCount=" + pendnum + ",pendingSize=" + pendsize;

	if (details != null)
	    s += ",details={" + details + "}";

	if (stat != null) {
	    s += ",msgs=" + stat.getTotalMessages();
	    s += ",bytes=" + stat.getTotalBytes();
	    // A negative message rate means no rate is available, so both rate fields are omitted.
	    if (stat.getMessageRate() >= 0) {
		s += ",rate_msgs=" + stat.getMessageRate();
		s += ",rate_bytes=" + stat.getByteRate();
	    }
	}

	s += "]";

	// Detailed statistics follow the closing bracket, one per indented line.
	if (detailStat != null) {
	    if (detailStat.length > 0) {
		int i;
		for (i=0; i<detailStat.length; i++) {
		    s += "\n    " + detailStat[i].toString();
		}
	    }
	}

	return s;
    }


    /**
     * Create an empty consumer info object.
     */
    ConsumerInfo() {}

    /**
     * Create certain fields of this class from the given composite data.  This
     * is a static method.
     * 
     * @return The ConsumerInfo object that is constructed
     * @throws Exception - error encountered
     * @throws IllegalArgumentException - composite data of the wrong type or for the wrong class
     */
    public static ConsumerInfo from(CompositeData cd) throws Exception {
	if (cd == null)
	    throw new IllegalArgumentException("composite data cannot be null");
	// The type name must equal this class's fully qualified name, or the data is rejected.
	if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.ConsumerInfo"))
	    throw new IllegalArgumentException("composite data not of the right type");
	
	ConsumerInfo ci = new ConsumerInfo();
	ci.id = ((Long)cd.get("ID")).longValue();  
	ci.created = ((Long)cd.get("createTime")).longValue();
	ci.destType = ((Integer)cd.get("destinationType")).intValue();
	ci.destName = (String)cd.get("destinationName");
	ci.sessid = ((Long)cd.get("sessionID")).longValue();
	ci.connid = ((Long)cd.get("connectionID")).longValue();
	ci.username = (String)cd.get("username");
	ci.durableName = (String)cd.get("durableName");
	
	// Statistics and detailed statistics are optional in the composite data; when they are absent
	// the fields stay null.
	CompositeData temp = (CompositeData)cd.get("statistics"); 
	if (temp != null)
	    ci.stat = StatData.from(temp);

	CompositeData[] tempArray = (CompositeData[]) cd.get("detailedStatistics");
	if (tempArray != null) {
	    ci.detailStat = new DetailedDestStat[tempArray.length];
	    for (int x = 0; x < tempArray.length; x++ )
		ci.detailStat[x] = DetailedDestStat.from(tempArray[x]);
	}

	ci.pendnum = ((Long)cd.get("pendingMessageCount")).longValue();
	ci.pendsize = ((Long)cd.get("pendingMessageSize")).longValue();
	// hasSelector is derived from the selector here, so unlike the message path it cannot be true
	// while the selector is null.
	ci.selector = (String)cd.get("selector");
	if (ci.selector != null){
	    ci.hasSelector = true;
	} else {
	    ci.hasSelector = false;
	}
	ci.nolocal = ((Boolean)cd.get("nolocal")).booleanValue();
	ci.cc = ((Boolean)cd.get("connectionConsumer")).booleanValue();
	ci.multicast = ((Boolean)cd.get("multicast")).booleanValue();
	
	// Details exist only when the composite data carries them; otherwise getDetails() returns
	// null.
	CompositeData details = (CompositeData)cd.get("details");
	if (details != null) {
	    ci.details = Details.from(details);
	}
	
	return ci;

    }

}
