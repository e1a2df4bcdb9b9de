package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * ConsumerInfo class provides information about a current consumer
 * attached to a server destination.
 * <p>
 * This class cannot be created directly by the API user. All
 * references to instances of this class come from administration
 * calls.
 */
public class ConsumerInfo
{
    /**
     * The details structure for a consumer.
     * <p>
     * The values should be considered informational and intended for tools.
     */
    public static class Details
    {
        /**
         * Defaults match the defaults used when reading a message. active starts true, so a
         * consumer counts as active unless a record says otherwise.
         */
        private String routeName   = null;
        private int    prefetch    = 0;
        private int    predlv      = 0;
        private long   sentnum     = 0;
        private long   sentsize    = 0;
        private long   lastsent    = 0;
        private long   lastacked   = 0;
        private long   totalsent   = 0;
        private long   totalacked  = 0;
        private int    ackmode     = 0;
        private boolean system      = false;
        private boolean route       = false;
        private boolean routeSender = false;
        private boolean active      = true;

        /**
         * Package-private. Instances come from the ConsumerInfo message constructor or from
         * Details.from().
         */
        Details()
        {
        }

        /**
         * Returns the name of the route for this consumer.
         * @return the name of the route this consumer is attached
         *         or null for non route consumers
         */
        public String getRouteName()
        {
            return routeName;
        }

        /**
         * Returns the prefetch value for this consumer. This value
         * indicates the number of messages that have been "prefetched"
         * by the server. Note that this may be larger than the number
         * of messages delivered to applications (which could be the
         * prefetchdelivered value).
         * @return the prefetch value for the consumer
         */
        public int getDestinationPrefetch()
        {
            return prefetch;
        }

        /**
         * Returns the prefetch value for this consumer. This value
         * indicates the number of messages that should have been delivered
         * but were not.
         * @return the messages prefetched but not delivered to applications
         */
        public int getPrefetchDelivered()
        {
            return predlv;
        }

        /**
         * Returns the current count of messages sent by the server.
         * The delta between this value and the one from the total
         * statistics structure indicates messages sent since the
         * statistics were reset on the consumer.
         * @return the current count of messages sent to the consumer
         */
        public long getCurrentMsgCountSentByServer()
        {
            return sentnum;
        }

        /**
         * Returns the current total size of messages sent by the server.
         * The delta between this value and the one from the total
         * statistics structure indicates messages sent since the
         * statistics were reset on the consumer.
         * @return the current total message size sent to the consumer
         */
        public long getCurrentMsgSizeSentByServer()
        {
            return sentsize;
        }

        /**
         * Returns the elapsed time since the last message was sent
         * by the server (to the consumer). The value is measured in
         * milliseconds.
         * @return the time since the last message was sent to the consumer
         */
        public long getElapsedSinceLastSent()
        {
            return lastsent;
        }

        /**
         * Returns the elapsed time since the last message was acknowledged.
         * @return the time since the last acknowledgement
         */
        public long getElapsedSinceLastAcknowledged()
        {
            return lastacked;
        }

        /**
         * Returns the total count of messages sent by the server.
         * This value is usually more than the current message count
         * returned by the current message count returned in the current
         * statistics structure. Generally, this value is equal to the
         * value returned by the total statistics structure.
         * @return the total number of messages sent by the server
         */
        public long getTotalMsgCountSentByServer()
        {
            return totalsent;
        }

        /**
         * Returns the count of messages acknowledged by the consumer.
         * @return the total number of messages acknowledged by the consumer
         */
        public long getTotalAcknowledgedCount()
        {
            return totalacked;
        }

        /**
         * Returns true if the consumer is a system consumer.
         * @return whether the consumer is a system consumer
         */
        public boolean isSystem()
        {
            return system;
        }

        /**
         * Returns true if the consumer is an active consumer.
         * In some situations, non-active consumers are used by the
         * server to handle transfer, clean up and removal of
         * consumers on the server.
         * @return whether the consumer is an active consumer
         */
        public boolean isActive()
        {
            return active;
        }

        /**
         * Returns the acknowledge mode for the consumer. Note that
         * this represents the <i>session</i> acknowledge mode as the
         * acknowledge mode associated with the individual consumer.
         * @return the session acknolwedge mode
         */
        public int getSessionAcknowledgeMode()
        {
            return ackmode;
        }

        /**
         * Joins with a comma only when s is already non-empty. For example, _app("", "a") gives
         * "a" and _app("a", "b") gives "a,b". s must not be null.
         */
        private String _app(String s, String v)
        {
            if (s.length() > 0)
                s = s + ",";
            return s + v;
        }

        // Names the admin acknowledge modes produced by _getAdminAckMode.
        private String _ackname(int mode)
        {
            switch (mode) {
            case 1:
                return "noack";
            case 2:
                return "auto";
            case 3:
                return "dups";
            case 4:
                return "client";
            case 5:
                return "transacted";
            case 6:
                return "XA";
            }
            // Any value outside 1 to 6 prints as unknown. This includes 0, which _getAdminAckMode
            // returns for server values it does not map.
            return "<unknown>";
        }

        /**
         * Creates a formatted representation of the consumer detailed
         * information.
         * @return a formatted representation of the consumer detailed
         *   information
         */
        public String toString()
        {
            // routeName appears only when non-null, and "inactive" only when active is false. The
            // ack mode prints as its name, not its number.
            String result = "";
            if (routeName != null)
                result = _app(result, "routeName=" + routeName);

            result = _app(result, "prefetch=" + prefetch);
            result = _app(result, "delivered=" + predlv);

            result = _app(result, "sentCount=" + sentnum);
            result = _app(result, "sentSize=" + sentsize);

            result = _app(result, "lastSent=" + lastsent);
            result = _app(result, "lastAcked=" + lastacked);

            result = _app(result, "totalSent=" + totalsent);
            result = _app(result, "totalAcked=" + totalacked);
            result = _app(result, "ackmode=" + _ackname(ackmode));
            if (active == false)
                result = _app(result, "inactive");
            result = _app(result, "system=" + system);

            return result;
        }

        /**
         * The expected type name is the binary name of this nested class, with '$' as the
         * separator. Primitive fields are unboxed, so a null item throws NullPointerException.
         */
        public static Details from(CompositeData cd) throws Exception
        {
            if (cd == null)
                throw new IllegalArgumentException("composite data cannot be null");
            if (cd.getCompositeType().getTypeName().equals(
                    "com.tibco.tibjms.admin.ConsumerInfo$Details") == false)
                throw new IllegalArgumentException("composite data not of the right type");

            Details d = new Details();
            d.routeName   = (String) cd.get("routeName");
            d.prefetch    = (Integer) cd.get("destinationPrefetch");
            d.predlv      = (Integer) cd.get("prefetchDelivered");
            d.sentnum     = (Long) cd.get("currentMsgCountSentByServer");
            d.sentsize    = (Long) cd.get("currentMsgSizeSentByServer");
            d.lastsent    = (Long) cd.get("elapsedSinceLastSent");
            d.lastacked   = (Long) cd.get("elapsedSinceLastAcknowledged");
            d.totalsent   = (Long) cd.get("totalMsgCountSentByServer");
            d.totalacked  = (Long) cd.get("totalAcknowledgedCount");
            d.ackmode     = (Integer) cd.get("sessionAcknowledgeMode");
            d.system      = (Boolean) cd.get("system");
            d.active      = (Boolean) cd.get("active");

            return d;
        }
    }

    /**
     * These defaults are what remain when the constructor receives a null message.
     */
    private long   id         = 0;
    private long   created    = 0;
    private int    destType   = 0;
    private String destName   = null;
    private long   sessid     = 0;
    private long   connid     = 0;
    private String username   = null;
    private String durableName= null;
    private StatData stat     = null;
    private DetailedDestStat[] detailStat = null;
    private long   pendnum    = 0;
    private long   pendsize   = 0;
    private String selector   = null;
    private boolean hasSelector = false;
    private boolean nolocal   = false;
    private boolean cc        = false;
    private boolean multicast = false;
    private boolean shared    = false;
    private String  sharedName= null;
    private Details details   = null;

    /**
     * A shared zero-length array, so "no consumers" can be returned without allocating a new array
     * each time.
     */
    static final ConsumerInfo[] _empty = new ConsumerInfo[0];

    // Maps the acknowledge mode reported by the server to the admin acknowledge mode.
    private int _getAdminAckMode(int adminMode)
    {
        // Several server values collapse to 4, so the result cannot be mapped back to a single
        // server value. Any unlisted value gives 0. As a worked case, server value 22 becomes 1,
        // which _ackname prints as "noack".
        switch (adminMode) {
        case -2:
            return 6;
        case -1:
            return 5;
        case 1:
            return 2;
        case 2:
            return 4;
        case 3:
            return 3;
        case 22:
            return 1;
        case 23:
            return 4;
        case 24:
            return 4;
        }
        return 0;
    }

    /**
     * type is a bit mask that only matters when withDetails is true. Without details, statistics
     * and detailed statistics are always read.
     */
    ConsumerInfo(MapMessage msg, boolean withDetails, int type) throws JMSException
    {
        // Details are allocated before the null check, so getDetails is non-null whenever
        // withDetails is true, even for a null message.
        if (withDetails)
            details = new Details();

        // A null message leaves every field at its default.
        if (msg == null)
            return;

        id          = AdminUtils.getLong(msg,   "cid");
        created     = AdminUtils.getLong(msg,   "crtm");
        destType    = AdminUtils.getInt(msg,    "dt");
        destName    = AdminUtils.getString(msg, "dn");
        sessid      = AdminUtils.getLong(msg,   "sid");
        connid      = AdminUtils.getLong(msg,   "connID");
        username    = AdminUtils.getString(msg, "un");
        durableName = AdminUtils.getString(msg, "durn");
        // From here on, reads pass explicit defaults, so a missing key yields 0, false or null
        // rather than relying on the getter's own handling.
        pendnum     = AdminUtils.getLong(msg,   "pcn", 0L);
        pendsize    = AdminUtils.getLong(msg,   "psz", 0L);
        hasSelector = AdminUtils.getBoolean(msg, "hsel",false);
        selector    = AdminUtils.getString(msg, "sel", null);
        nolocal     = AdminUtils.getBoolean(msg, "nl", false);
        cc          = AdminUtils.getBoolean(msg, "cnc",false);
        multicast   = AdminUtils.getBoolean(msg, "mc", false);
        shared      = AdminUtils.getBoolean(msg, "tsc",false);
        // sharedName stays null unless the record marks the consumer as shared.
        if (shared)
            sharedName  = AdminUtils.getString(msg, "sn", null);

        // Bits 0 and 1 both enable statistics, but only bit 1 enables detailed statistics. For
        // example, type 1 reads stat only, type 2 or 3 reads both, and type 0 with details reads
        // neither.
        if (withDetails == false || (type & 3) != 0)
            stat  = StatData.fromMsg(msg, 0);

        if (withDetails == false || (type & 2) != 0)
            detailStat = DetailedDestStat.fromParentMsg(msg, false);

        if (withDetails) {
            details.routeName = AdminUtils.getString(msg, "rsv");
            // The long is narrowed to int, so values outside the int range keep only their low 32
            // bits.
            details.prefetch  = (int) AdminUtils.getLong(msg, "pre", 0L);
            details.predlv    = (int) AdminUtils.getLong(msg, "wpn", 0L);
            details.sentnum   = AdminUtils.getLong(msg, "snt", 0L);
            details.sentsize  = AdminUtils.getLong(msg, "sns", 0L);
            details.lastsent  = AdminUtils.getLong(msg, "lst", 0L);
            details.lastacked = AdminUtils.getLong(msg, "lac", 0L);
            details.totalsent = AdminUtils.getLong(msg, "nst", 0L);
            details.totalacked= AdminUtils.getLong(msg, "nac", 0L);
            // A missing "akm" reads as 0, which maps to 0 and prints as "<unknown>".
            details.ackmode   = _getAdminAckMode(AdminUtils.getInt(msg, "akm", 0));
            details.system    = AdminUtils.getBoolean(msg,"ts", false);
            details.route     = AdminUtils.getBoolean(msg,"tr", false);
            details.routeSender= AdminUtils.getBoolean(msg,"tz",false);
            // The default of true matches the field default, so a record without "act" is reported
            // as active.
            details.active    = AdminUtils.getBoolean(msg,"act",true);
        }
    }

    /**
     * Returns the robust ID for the consumer.
     * @return the consumer ID
     */
    public long getID()
    {
        return id;
    }

    /**
     * Returns the robust connection ID for the consumer.
     * @return the connection ID
     */
    public long getConnectionID()
    {
        return connid;
    }

    /**
     * Returns the robust session ID for the consumer.
     * @return the session ID
     */
    public long getSessionID()
    {
        return sessid;
    }

    /**
     * Returns the time when the consumer was created.
     * The value is measured as the number of
     * milliseconds since January 1, 1970.
     * @return the Time of Creation
     */
    public long getCreateTime()
    {
        return created;
    }

    /**
     * Returns the user name of the consumer.
     * @return the user name of the consumer
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Returns the durable name of the consumer.
     * <p>
     * Null is returned for non-connected or non-durable consumer.
     * @return the durable name of the consumer
     */
    public String getDurableName()
    {
        return durableName;
    }

    /**
     * Returns the destination type of the consumer.
     * @return the destination type (2 for a topic)
     */
    public int getDestinationType()
    {
        return destType;
    }

    /**
     * Returns the destination name of the consumer.
     * @return the name of the destination the consumer is attached
     */
    public String getDestinationName()
    {
        return destName;
    }

    /**
     * Returns the pending message count for the consumer.
     * <p> This value is only available in topic consumers.
     * @return the count of pending messages on the consumer
     */
    public long getPendingMessageCount()
    {
        return pendnum;
    }

    /**
     * Returns the total size of pending messages for the consumer.
     * This value is only available in topic consumers.
     * @return the total size of pending messages on the consumer
     */
    public long getPendingMessageSize()
    {
        return pendsize;
    }

    /**
     * Returns the message selector on the consumer.
     * This value is only available for connected consumers.
     * @return the selector on the consumer or null if
     *         there is no selector or the consumer is
     *         not connected or the consumer is a connection consumer
     */
    public String getSelector()
    {
        return selector;
    }

    /**
     * Indicates whether or not the consumer is using a selector.
     * This value is only available for connected consumers.
     * @return true if the consumer has a selector
     */
    public boolean hasSelector()
    {
        return hasSelector;
    }

    /**
     * Indicates whether or not the consumer is using NoLocal.
     * This value is only available for connected consumers.
     * @return true if the consumer has NoLocal on
     */
    public boolean isNolocal()
    {
        return nolocal;
    }

    /**
     * Indicates whether or not the consumer is receiving
     * multicast-type messages (deprecated).
     * This option was used for older implementations of the
     * multicast feature. Applications should revert to
     * normal destination logic (queue or topic).
     * @return true if the consumer can receive multicast messages
     */
    @Deprecated
    public boolean isMulticast()
    {
        return multicast;
    }

    /**
     * Returns the current statistics for the consumer.
     * @return statistics (or metrics)
     * @see StatData
     */
    public StatData getStatistics()
    {
        return stat;
    }

    /**
     * Returns the current detailed statistics for the consumer.
     * Note that this structure contains detailed statistics
     * by logged in source.
     * @return detailed statistics
     * @see DetailedDestStat
     */
    public DetailedDestStat[] getDetailedStatistics()
    {
        return detailStat;
    }

    /**
     * Returns consumer details (if requested in the call).
     * Note that this structure contains detailed information
     * about the consumer.
     * @return additional consumer details
     * @see ConsumerInfo.Details
     */
    public Details getDetails()
    {
        return details;
    }

    /**
     * Indicates whether the consumer is currently connected.
     * On a queue, a disconnected consumer still holds messages.
     * @return true if the consumer is connected
     */
    public boolean isConnected()
    {
        // Derived rather than stored: a connection ID of 0 means not connected. This holds for
        // instances from from() as well.
        return connid != 0;
    }

    /**
     * Indicates whether the consumer is attached to a connection
     * consumer.
     * @return true if the consumer is attached to a connection consumer
     */
    public boolean isConnectionConsumer()
    {
        return cc;
    }

    /**
     * Indicates whether the consumer is a shared subscriber.
     * @return true if the consumer is configured as a shared subscriber
     */
    public boolean isShared()
    {
        return shared;
    }

    /**
     * Returns the shared subscription name of the consumer.
     * @return the name of the shared subscription linked to the consumer
     */
    public String getSharedSubscriptionName()
    {
        return sharedName;
    }

    /**
     * Creates a formatted representation of the consumer information.
     * @return a formatted representation of the consumer information
     */
    public String toString()
    {
        // A durable name takes precedence over a shared subscription name, and selector text takes
        // precedence over the bare "has selector" flag.
        String result = "Consumer[";
        result += "id=" + id;
        result += ",connid=" + connid;
        result += ",sessid=" + sessid;
        result += ",user=" + username;
        if (durableName != null)
            result += ",durable=" + durableName;
        else
        if (sharedName != null)
            result += ",shared subscription name=" + sharedName;
        // destination type 2 is a topic
        if (destType == 2)
            result += ",topic='";
        else
            result += ",queue='";
        result += destName + "'";
        if (selector != null)
            result += ",selector=\"" + selector + "\"";
        else
        if (hasSelector)
            result += ",has selector";
        if (nolocal)
            result += ",nolocal";
        if (multicast)
            result += ",multicast";
        if (cc)
            result += ",connection consumer";
        // Shared state and pending counts are printed only for topics, since pending values apply
        // only to topic consumers.
        if (destType == 2) {
            result += ",shared=" + shared + ",pendingCount=" + pendnum + ",pendingSize=" + pendsize;
        }
        if (details != null)
            result += ",details={" + details + "}";
        if (stat != null) {
            result += ",msgs=" + stat.getTotalMessages();
            result += ",bytes=" + stat.getTotalBytes();
            // A negative message rate suppresses both the message and byte rates.
            if (stat.getMessageRate() >= 0) {
                result += ",rate_msgs=" + stat.getMessageRate();
                result += ",rate_bytes=" + stat.getByteRate();
            }
        }
        result += "]";
        // Detailed statistics follow the closing bracket, one per line, each indented by four
        // spaces.
        if (detailStat != null && detailStat.length > 0) {
            for (int i = 0; i < detailStat.length; i++) {
                result += "\n    " + detailStat[i].toString();
            }
        }
        return result;
    }

    ConsumerInfo()
    {
    }

    /**
     * Rebuilds a consumer from JMX open data. The type name must match exactly. statistics,
     * detailedStatistics and details are optional and skipped when null. The other primitive items
     * are unboxed, so a null value there throws NullPointerException.
     */
    public static ConsumerInfo from (CompositeData cd) throws Exception
    {
        if (cd == null)
            throw new IllegalArgumentException("composite data cannot be null");
        if (cd.getCompositeType().getTypeName().equals(
                "com.tibco.tibjms.admin.ConsumerInfo") == false)
            throw new IllegalArgumentException("composite data not of the right type");

        ConsumerInfo ci     = new ConsumerInfo();
        ci.id = (Long) cd.get("ID");
        ci.created = (Long) cd.get("createTime");
        ci.destType = (Integer) cd.get("destinationType");
        ci.destName = (String) cd.get("destinationName");
        ci.sessid = (Long) cd.get("sessionID");
        ci.connid = (Long) cd.get("connectionID");
        ci.username = (String) cd.get("username");
        ci.durableName = (String) cd.get("durableName");

        CompositeData statData = (CompositeData) cd.get("statistics");
        if (statData != null)
            ci.stat = StatData.from(statData);

        CompositeData[] detailStatDatas = (CompositeData[]) cd.get("detailedStatistics");
        if (detailStatDatas != null) {
            ci.detailStat = new DetailedDestStat[detailStatDatas.length];
            for (int i = 0; i < detailStatDatas.length; i++)
                ci.detailStat[i] = DetailedDestStat.from(detailStatDatas[i]);
        }
        ci.pendnum = (Long) cd.get("pendingMessageCount");
        ci.pendsize = (Long) cd.get("pendingMessageSize");
        ci.selector = (String) cd.get("selector");
        // Here hasSelector is derived only from the presence of selector text. The message path
        // reads "hsel" separately, so a selector without text reports false on this path.
        if (ci.selector != null)
            ci.hasSelector = true;
        else
            ci.hasSelector = false;
        ci.nolocal = (Boolean) cd.get("nolocal");
        ci.cc = (Boolean) cd.get("connectionConsumer");
        ci.multicast = (Boolean) cd.get("multicast");
        ci.shared = (Boolean) cd.get("shared");
        ci.sharedName = (String) cd.get("sharedSubscriptionName");
        CompositeData detailData = (CompositeData) cd.get("details");
        if (detailData != null)
            ci.details = Details.from(detailData);
        return ci;
    }
}
