package com.tibco.tibjms.admin;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Route information.
 * <p/>
 *
 * A <i>RouteInfo</i> object represents information about a route.
 */
public class RouteInfo {

    /**
     * Zone type codes, read back by getZoneType and as a Short under "zoneType" in server
     * messages; toString prints any value other than the first two as "unknown".
     */
    public static final short ZONE_TYPE_MULTI_HOP   = 0;
    public static final short ZONE_TYPE_ONE_HOP     = 1;
    public static final short ZONE_TYPE_UNKNOWN     = 2;
    /**
     * Reported by getZoneName whenever no zone name is stored. A route built without a zone
     * therefore reads as being in this multi-hop zone, but pack sends no zone fields for it.
     */
    public static final String DEFAULT_DAG_ZONE     = "default_mhop_zone";

    // Basic info
    private String name = null;
    private String url = null;
    private String zoneName = null;
    /**
     * Multi-hop is the default, so a server message without a "zoneType" entry leaves a route as
     * multi-hop.
     */
    private short zoneType = ZONE_TYPE_MULTI_HOP;
    /**
     * Zero means the global default prefetch applies; pack only sends values above zero.
     */
    private int topicPrefetch = 0;

    // Connection info
    private boolean configured = false;
    private boolean connected = false;
    /**
     * Zero means no connection; the message constructor sets connected to whether this is
     * non-zero.
     */
    private long connid = 0;
    private long msgCount = 0;
    private long msgSize = 0;
    private boolean stalled = false;

    // SSL params
    private SSLParams sslParams = null;

    // OAuth2 params
    private String oauth2ServerUrl = null;
    private String oauth2ClientId = null;
    private String oauth2ClientSecret = null;
    private String oauth2ServerTrustFile = null;
    private String oauth2GrantType = null;
    private boolean oauth2DisableVerifyHostname = false;
    private String oauth2ExpectedHostname = null;

    // Statistics data
    private StatData instat = null;
    private StatData outstat = null;
    private DetailedDestStat[] details = null;

    // Selectors
    private Hashtable incomingSelectors = new Hashtable();
    private Hashtable outgoingSelectors = new Hashtable();
    /**
     * Snapshots of the selectors as last loaded or sent. packRemoves compares them with the
     * working tables to find removed topics, then replaces them with copies.
     */
    private Hashtable incomingSelectorsOrig = new Hashtable();
    private Hashtable outgoingSelectorsOrig = new Hashtable();

    /**
     * Build a route object with the specified name, URL and SSL parameters.
     * The zone name defaults to the DAG zone (default_mhop_zone) and the
     * zone type defaults to ZONE_TYPE_MULTI_HOP.
     *
     * @param name name of the route
     * @param url URL string
     * @param params SSL parameters map
     */
    public RouteInfo(String name, String url, Map params) {
        this.name = name;
        this.url = url;
        // The SSL map goes through SSLParams with the "ssl" prefix.
        this.sslParams = new SSLParams(params);
        // A null zone name makes getZoneName report DEFAULT_DAG_ZONE and keeps pack from sending
        // zone fields.
        this.zoneName = null;
        this.zoneType = ZONE_TYPE_MULTI_HOP;
    }

    /**
     * Build a route object with the specified name, URL, SSL parameters
     * and zone data.
     *
     * The zone name defaults to the DAG zone (default_mhop_zone) if null.
     *
     * @param name name of the route
     * @param url URL string
     * @param params SSL parameters map
     * @param zoneName name of the zone
     * @param zoneType type of the zone
     */
    public RouteInfo(String name, String url, Map params, String zoneName, short zoneType) {
        this.name = name;
        this.url = url;
        this.sslParams = new SSLParams(params);
        // Null is kept as given; getZoneName later reports DEFAULT_DAG_ZONE for it.
        this.zoneName = zoneName;
        this.zoneType = zoneType;
    }

    /**
     * Build a route object with the specified name, URL, SSL parameters
     * and zone data.
     *
     * The zone name defaults to the DAG zone (default_mhop_zone) if null.
     *
     * @param name name of the route
     * @param url URL string
     * @param params SSL parameters map
     * @param zoneName name of the zone
     * @param zoneType type of the zone
     * @param topicPrefetch prefetch value for topics (0 - global default)
     */
    public RouteInfo(String name, String url, Map params,
                     String zoneName, short zoneType, int topicPrefetch) {
        this.name = name;
        this.url = url;
        this.sslParams = new SSLParams(params);
        this.zoneName = zoneName;
        this.zoneType = zoneType;
        this.topicPrefetch = topicPrefetch;
    }

    /**
     * protected constructor - used when getting an object from the server
     *
     * @param msg message containing the unpacked object
     * @throws javax.jms.JMSException on errors unpacking the object
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected RouteInfo(MapMessage msg) throws JMSException {
        // Scratch copy of the message. Each known field is removed from it as it is read, so only
        // the SSL entries should be left for SSLParams at the end.
        HashMap map = new HashMap();
        MapMessage imsg;
        int index = 0;

        // read message into map
        MessengerUtil.messageToMap(msg, map);

        // extract the name
        name = (String) map.remove("name");

        // extract the url
        url = (String) map.remove("url");

        // extract the zone info
        zoneName = (String) map.remove("zoneName");

        // extract OAuth2 info
        oauth2ServerUrl = (String) map.remove("oa2url");
        oauth2ClientId = (String) map.remove("oa2cltid");
        oauth2ClientSecret = (String) map.remove("oa2cltscrt");
        oauth2ServerTrustFile = (String) map.remove("oa2trstfile");
        oauth2GrantType = (String) map.remove("oa2granttype");
        // Optional typed fields are taken only when present and of the expected boxed type;
        // otherwise the field keeps its default value.
        Object oa2value = map.remove("oa2dverhn");
        if (oa2value != null && oa2value instanceof Boolean) {
            oauth2DisableVerifyHostname = (Boolean) oa2value;
        }
        oauth2ExpectedHostname = (String) map.remove("oa2exphn");

        // The zone type must arrive as a Short; any other type leaves the multi-hop default.
        Object zoneTypeValue = map.remove("zoneType");
        if (zoneTypeValue != null && zoneTypeValue instanceof Short) {
            zoneType = (Short) zoneTypeValue;
        }

        // extract the topic prefetch
        if (map.containsKey("toppref")) {
            topicPrefetch = (Integer) map.remove("toppref");
        }

        // extract the static flag
        Object sv = map.remove("static");
        if (sv != null && sv instanceof Boolean) {
            configured = (Boolean) sv;
        }

        // add the connection related params
        Object cv = map.remove("connid");
        if (cv != null && cv instanceof Long) {
            connid = (Long) cv;
            // Connected status comes from the connection ID alone; a missing "connid" leaves the
            // route disconnected.
            connected = (connid != 0);
        }

        Object sp = map.remove("stalled");
        if (sp != null && sp instanceof Boolean) {
            stalled = (Boolean) sp;
        }

        Object mcount = map.remove("mct");
        if (mcount != null && mcount instanceof Long) {
            msgCount = (Long) mcount;
        }

        Object msize = map.remove("msz");
        if (msize != null && msize instanceof Long) {
            msgSize = (Long) msize;
        }

        // SSL params
        sslParams = new SSLParams(map);
        sslParams.fixParams();            // turn the counted list entries into lists

        // statistics: -1 inbound, 1 outbound
        instat = StatData.fromMsg(msg, -1);
        outstat = StatData.fromMsg(msg, 1);
        MapMessage mm = (MapMessage) msg.getObject("stats");
        // Detailed statistics are only present when the message carries a "stats" submessage;
        // otherwise getDetailedStatistics returns null.
        if (mm != null) {
            details = DetailedDestStat.fromParentMsg(mm, true);
        }

        // any incoming or outgoing selectors?
        String topic;
        String selector;
        boolean isOutgoing;
        // Selectors arrive as numbered submessages "sel0", "sel1", and so on. Reading stops at the
        // first missing index, so a gap hides every later entry.
        while (true) {
            // get the next map message
            imsg = AdminUtils.getMapMsg(msg, "sel" + index++);
            if (imsg == null) {
                // no more maps to look for
                break;
            }
            // determine the topic, selector, direction:
            topic = AdminUtils.getString(imsg, "topic");
            selector = AdminUtils.getString(imsg, "sel");
            isOutgoing = AdminUtils.getBoolean(imsg, "out");

            // build selector object and store it in the right list
            RouteSelector rs = new RouteSelector(topic, selector);
            // The same object goes into both the working table and its snapshot. A freshly loaded
            // route therefore has nothing to report in packRemoves until the working table is
            // changed.
            if (isOutgoing) {
                outgoingSelectors.put(topic, rs);
                outgoingSelectorsOrig.put(topic, rs);
            } else {
                incomingSelectors.put(topic, rs);
                incomingSelectorsOrig.put(topic, rs);
            }
        } // while(true)...
    }

    /**
     * Is the route configured?
     *
     * @return true if the route is configured, false if it's dynamically created.
     */
    public boolean isConfigured() {
        return configured;
    }

    /**
     * Is the route connected?
     * <p/>
     *
     * A route is "connected" if it has a non-zero connection ID.
     *
     * @return true if the route is connected, false otherwise.
     */
    public boolean isConnected() {
        // Derived from the connection ID when built from a server message, or taken as given from
        // composite data.
        return connected;
    }

    /**
     * Is the route stalled?
     *
     * @return true if the route is stalled, false otherwise.
     */
    public boolean isStalled() {
        return stalled;
    }

    /**
     * Get the route connection ID.
     *
     * @return the route connection ID (0 if not connected).
     */
    public long getConnectionID() {
        return connid;
    }

    /**
     * Get the number of backlogged messages on the route.
     *
     * @return the backlog messages count.
     */
    public long getBacklogCount() {
        return msgCount;
    }

    /**
     * Get the storage size of the backlogged messages on the route.
     *
     * @return the total storage size of backlogged messages on the route.
     */
    public long getBacklogSize() {
        return msgSize;
    }

    /**
     * Get the route URL.
     *
     * @return the URL for this route
     */
    public String getURL() {
        return url;
    }

    /**
     * Set the route URL.
     *
     * @param url new URL for this route
     */
    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Get the route name.
     *
     * @return the route name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the route name.
     *
     * @param name new name for this route
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the route topic prefetch.
     *
     * @return the route topic prefetch (0 - use global default).
     */
    public int getTopicPrefetch() {
        return topicPrefetch;
    }

    /**
     * Set the route topic prefetch.
     *
     * @param topicPrefetch new route topic prefetch (0 - use global default).
     */
    public void setTopicPrefetch(int topicPrefetch) {
        this.topicPrefetch = topicPrefetch;
    }

    /**
     * get the route SSL parameters
     *
     * @return the SSL parameters (can be null)
     */
    public Map getParams() {
        // Changes made through the returned map may reach the object directly, depending on what
        // SSLParams returns.
        return sslParams.getParams();
    }

    /**
     * Sets the route SSL parameters.
     *
     * @param params SSL parameters as a Java Map.
     */
    public void setSSLParams(Map params) {
        this.sslParams.setParams(params);
    }

    /**
     * Get the route zone name.
     *
     * @return the zone name (returns RouteInfo.DEFAULT_DAG_ZONE if null).
     */
    public String getZoneName() {
        // Never returns null; a stored null reads as DEFAULT_DAG_ZONE.
        if (zoneName == null)
            return DEFAULT_DAG_ZONE;
        return zoneName;
    }

    /**
     * Get the route zone type.
     *
     * @return the zone type.
     */
    public short getZoneType() {
        return zoneType;
    }


    /**
     * Get statistics for the inbound routed traffic.
     *
     * @return statistics for the incoming traffic on the route.
     */
    public StatData getInboundStatistics() {
        return instat;
    }

    /**
     * Get statistics for the outbound routed traffic.
     *
     * @return statistics for the outgoing traffic on the route.
     */
    public StatData getOutboundStatistics() {
        return outstat;
    }

    /**
     * Get detailed statistics for the routed traffic.
     *
     * @return detailed statistics for the routed traffic.
     */
    public DetailedDestStat[] getDetailedStatistics() {
        return details;
    }

    // Incoming selectors...

    /**
     * Get incoming selectors for the route.
     *
     * @return an array of topic selector definitions for all incoming
     *         topic selectors.
     */
    public RouteSelector[] getIncomingSelectors() {
        // The order follows Hashtable enumeration, not insertion order, and the array is rebuilt
        // on each call. An empty table gives an empty array, not null.
        RouteSelector[] inSel = new RouteSelector[incomingSelectors.size()];
        Object obj;
        int index = 0;
        for (Enumeration en = incomingSelectors.elements(); en.hasMoreElements(); ) {
            obj = en.nextElement();
            inSel[index++] = (RouteSelector) obj;
        }
        return inSel;
    }

    /**
     * Adds an incoming selector on the route.
     * <p/>
     * If the specified topic already exists in the topic selector table,
     * the new selector will replace the existing one.
     *
     * @param tsel topic selector definition
     * @throws IllegalArgumentException if <i>tsel</i> is null
     */
    public void addIncomingSelector(RouteSelector tsel)
            throws IllegalArgumentException {
        if (tsel == null) {
            throw new IllegalArgumentException("Error adding selector, null selector");
        }
        // The containsKey/remove step only makes the replace explicit, since Hashtable.put
        // overwrites an existing key. A null topic makes put throw NullPointerException.
        if (incomingSelectors.containsKey(tsel.getTopic())) {
            // topic already exists - remove first
            incomingSelectors.remove(tsel.getTopic());
        }
        // put in the new topic
        incomingSelectors.put(tsel.getTopic(), tsel);
    }

    /**
     * Removes an incoming selector from the list of selectors on this route.
     *
     * @param topic the topic of the selector to remove
     * @throws TibjmsAdminInvalidNameException if <i>topic</i> is <code>null</code>
     *                                         or empty
     */
    public void removeIncomingSelector(String topic)
            throws TibjmsAdminInvalidNameException {
        if (topic == null || topic.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error removing selector, invalid topic name");
        }
        // Removing a topic with no selector does nothing. A removed topic is only reported to the
        // server by packRemoves.
        incomingSelectors.remove(topic);
    }

    /**
     * Updates an incoming selector on the route, replacing any existing
     * selector for the same topic.
     *
     * @param tsel     topic selector definition
     * @throws IllegalArgumentException if <i>tsel</i> is null
     */
    public void updateIncomingSelector(RouteSelector tsel)
            throws IllegalArgumentException {
        if (tsel == null) {
            throw new IllegalArgumentException("Error updating selector, null selector");
        }
        // remove existing selector
        incomingSelectors.remove(tsel.getTopic());
        // put in the new selector
        incomingSelectors.put(tsel.getTopic(), tsel);
    }

    // Outgoing selectors...

    /**
     * Get outgoing selectors for the route.
     *
     * @return an array of selector definitions for all outgoing selectors.
     */
    public RouteSelector[] getOutgoingSelectors() {
        // Built the same way as getIncomingSelectors, in Hashtable order, with an empty array for
        // no selectors.
        RouteSelector[] outSel = new RouteSelector[outgoingSelectors.size()];
        Object obj;
        int index = 0;
        for (Enumeration en = outgoingSelectors.elements(); en.hasMoreElements(); ) {
            obj = en.nextElement();
            outSel[index++] = (RouteSelector) obj;
        }
        return outSel;
    }

    /**
     * Adds an outgoing selector on the route.
     * <p/>
     * If the specified topic already exists in the topic selector table,
     * the new selector will replace the existing one.
     *
     * @param tsel topic selector definition
     * @throws IllegalArgumentException if <i>tsel</i> is null
     */
    public void addOutgoingSelector(RouteSelector tsel)
            throws IllegalArgumentException {
        if (tsel == null) {
            throw new IllegalArgumentException("Error adding selector, null selector");
        }
        if (outgoingSelectors.containsKey(tsel.getTopic())) {
            // topic already exists - remove first
            outgoingSelectors.remove(tsel.getTopic());
        }
        // put in the new topic
        outgoingSelectors.put(tsel.getTopic(), tsel);
    }

    /**
     * Removes an outgoing selector from the list of selectors on this route.
     *
     * @param topic the topic of the selector to remove
     * @throws TibjmsAdminInvalidNameException if <i>topic</i> is <code>null</code>
     *                                         or empty
     */
    public void removeOutgoingSelector(String topic)
            throws TibjmsAdminInvalidNameException {
        if (topic == null || topic.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error removing selector, invalid topic name");
        }
        outgoingSelectors.remove(topic);
    }

    /**
     * Updates an outgoing selector on the route, replacing any existing
     * selector for the same topic.
     *
     * @param tsel topic selector definition
     * @throws IllegalArgumentException if <i>tsel</i> is null
     */
    public void updateOutgoingSelector(RouteSelector tsel)
            throws IllegalArgumentException {
        if (tsel == null) {
            throw new IllegalArgumentException("Error updating selector, null selector");
        }
        // remove existing selector
        outgoingSelectors.remove(tsel.getTopic());
        // put in the new selector
        outgoingSelectors.put(tsel.getTopic(), tsel);
    }

    /**
     * Get the route OAuth2 server URL.
     * <p/>
     *
     * @return the OAuth2 server URL for this route
     */
    public String getOAuth2ServerURL() {
        return oauth2ServerUrl;
    }

    /**
     * Set the OAuth2 server URL for this route.
     *
     * @param oauth2ServerUrl new OAuth2 server URL for this route
     */
    public void setOAuth2ServerURL(String oauth2ServerUrl) {
        this.oauth2ServerUrl = oauth2ServerUrl;
    }

    /**
     * Get the route OAuth2 grant type.
     * <p/>
     *
     * @return the OAuth2 grant type for this route
     */
    public String getOAuth2GrantType() {
        return oauth2GrantType;
    }

    /**
     * Set the OAuth2 grant type for this route.
     *
     * @param oauth2GrantType new grant type for this route
     */
    public void setOAuth2GrantType(String oauth2GrantType) {
        this.oauth2GrantType = oauth2GrantType;
    }

    /**
     * Get the route OAuth2 client ID.
     *
     * @return the OAuth2 client ID for this route
     */
    public String getOAuth2ClientId() {
        return oauth2ClientId;
    }

    /**
     * Set the OAuth2 client ID for this route.
     *
     * @param oauth2ClientId new client ID for this route
     */
    public void setOAuth2ClientId(String oauth2ClientId) {
        this.oauth2ClientId = oauth2ClientId;
    }

    /**
     * Set the route OAuth2 client secret.
     *
     * @param oauth2ClientSecret new client secret for this route
     */
    public void setOAuth2ClientSecret(String oauth2ClientSecret) {
        this.oauth2ClientSecret = oauth2ClientSecret;
    }

    /**
     * Get the route OAuth2 server trust file.
     *
     * @return the OAuth2 server trust file for this route
     */
    public String getOAuth2ServerTrustFile() {
        return oauth2ServerTrustFile;
    }

    /**
     * Set the OAuth2 server trust file for this route.
     *
     * @param oauth2ServerTrustFile new server trust file for this route
     */
    public void setOAuth2ServerTrustFile(String oauth2ServerTrustFile) {
        this.oauth2ServerTrustFile = oauth2ServerTrustFile;
    }

    /**
     * Get the route OAuth2 disable verify hostname.
     * <p/>
     *
     * @return the OAuth2 disable verify hostname flag for this route
     */
    public Boolean getOAuth2DisableVerifyHostname() {
        // The primitive field is autoboxed, so this never returns null.
        return oauth2DisableVerifyHostname;
    }

    /**
     * Set the OAuth2 disable verify hostname flag for this route.
     *
     * @param oauth2DisableVerifyHostname new disable verify hostname flag for this route
     */
    public void setOAuth2DisableVerifyHostname(Boolean oauth2DisableVerifyHostname) {
        // Unboxed into a primitive; passing null throws NullPointerException.
        this.oauth2DisableVerifyHostname = oauth2DisableVerifyHostname;
    }

    /**
     * Get the route OAuth2 expected hostname.
     * <p/>
     *
     * @return the OAuth2 expected hostname for this route
     */
    public String getOAuth2ExpectedHostname() {
        return oauth2ExpectedHostname;
    }

    /**
     * Set the OAuth2 expected hostname for this route.
     *
     * @param oauth2ExpectedHostname new expected hostname for this route
     */
    public void setOAuth2ExpectedHostname(String oauth2ExpectedHostname) {
        this.oauth2ExpectedHostname = oauth2ExpectedHostname;
    }

    /**
     * Pack the object into a message.
     * <p/>
     *
     * @param msg message used for packing the object
     * @throws javax.jms.JMSException on errors packing the object
     */
    protected void pack(MapMessage msg) throws JMSException {
        // pack the name
        msg.setString("name", getName());

        // pack the url
        msg.setString("url", getURL());

        // pack SSL params
        sslParams.pack(msg);

        // pack the zone info
        if (zoneName != null) {
            // Zone fields are sent only for an explicit zone name, so the server applies its own
            // default for routes without one.
            msg.setString("zoneName", getZoneName());
            // The zone type is only sent along with an explicit zone name.
            msg.setShort("zoneType", getZoneType());
        }

        // put in the topic prefetch
        if (topicPrefetch > 0) {
            // Zero or negative prefetch is left out of the message, so the server uses its global
            // default.
            msg.setInt("toppref", getTopicPrefetch());
        }

        // topic based routing related params:
        Object obj;
        RouteSelector tsel;
        for (Enumeration en = incomingSelectors.elements(); en.hasMoreElements(); ) {
            obj = en.nextElement();
            tsel = (RouteSelector) obj;
            // Each selector becomes its own field keyed by direction prefix and topic, "IMPT:" for
            // incoming and "EXPT:" for outgoing. For example, topic "a.b" with selector "x>1"
            // becomes "IMPT:a.b" = "x>1".
            msg.setString("IMPT:" + tsel.getTopic(),
                    tsel.getSelector());
        }
        for (Enumeration en = outgoingSelectors.elements(); en.hasMoreElements(); ) {
            obj = en.nextElement();
            tsel = (RouteSelector) obj;
            msg.setString("EXPT:" + tsel.getTopic(),
                    tsel.getSelector());
        }

        // pack OAuth2 params
        if (oauth2ServerUrl != null) {
            // pack the server url
            msg.setString("oa2url", getOAuth2ServerURL());

            msg.setString("oa2cltid", getOAuth2ClientId());

            // pack the client secret
            msg.setString("oa2cltscrt", oauth2ClientSecret);

            msg.setString("oa2trstfile", getOAuth2ServerTrustFile());

            msg.setString("oa2granttype", getOAuth2GrantType());

            // Always sent with the other OAuth2 fields, false unless it was set.
            msg.setBoolean("oa2dverhn", getOAuth2DisableVerifyHostname());

            msg.setString("oa2exphn", getOAuth2ExpectedHostname());
        }
    }

    /**
     * Pack the object into a message.
     * <p/>
     * Removed elements of any kind are also sent out.
     * This is used to update the object in the server.
     *
     * @param msg message used for packing the object
     * @throws javax.jms.JMSException on errors packing the object
     */
    protected void packRemoves(MapMessage msg) throws JMSException {
        // pack the name
        msg.setString("name", getName());

        // topic based routing related params: go through original lists
        // and mark any removed params in the new message
        Object obj;
        RouteSelector tsel;
        // A topic in the snapshot but no longer in the working table counts as removed, and is
        // written with its old selector under the usual direction prefix. Changed selectors for
        // topics that still exist are not written here.
        for (Enumeration en = incomingSelectorsOrig.elements(); en.hasMoreElements(); ) {
            obj = en.nextElement();
            tsel = (RouteSelector) obj;
            if (!incomingSelectors.containsKey(tsel.getTopic())) {
                msg.setString("IMPT:" + tsel.getTopic(),
                        tsel.getSelector());
            }
        }
        for (Enumeration en = outgoingSelectorsOrig.elements(); en.hasMoreElements(); ) {
            obj = en.nextElement();
            tsel = (RouteSelector) obj;
            if (!outgoingSelectors.containsKey(tsel.getTopic())) {
                msg.setString("EXPT:" + tsel.getTopic(),
                        tsel.getSelector());
            }
        }

        // set the orig. selectors as a copy of the current ones
        incomingSelectorsOrig = (Hashtable) incomingSelectors.clone();
        outgoingSelectorsOrig = (Hashtable) outgoingSelectors.clone();
    }

    @Override
    public String toString() {
        String str = "Route[" +
                "name=" + getName();
        str += ",url=" + getURL();
        // getZoneName never returns null, so this "<null>" branch is never taken.
        str += ",zone=" + (getZoneName() == null ? "<null>" : getZoneName());
        str += ",zoneType=" + (getZoneType() == ZONE_TYPE_MULTI_HOP ? "multi-hop" :
                (getZoneType() == ZONE_TYPE_ONE_HOP ? "1-hop" : "unknown"));
        str += ",topicPrefetch=" + getTopicPrefetch();
        str += ",configured=" + isConfigured();
        str += ",connected=" + isConnected();
        str += ",backlogCount=" + getBacklogCount();
        str += ",backlogSize=" + getBacklogSize();
        // dump all incoming & outgoing selectors
        if (incomingSelectors.size() > 0) {
            Object obj;
            str += ",incomingSelectors={";
            boolean isFirst = true;
            for (Enumeration en = incomingSelectors.elements(); en.hasMoreElements(); ) {
                obj = en.nextElement();
                if (isFirst)
                    isFirst = false;
                else
                    str += ",";
                str += obj.toString();
            }
            str += "}";
        }
        if (outgoingSelectors.size() > 0) {
            Object obj;
            str += ",outgoingSelectors={";
            boolean isFirst = true;
            for (Enumeration en = outgoingSelectors.elements(); en.hasMoreElements(); ) {
                obj = en.nextElement();
                if (isFirst)
                    isFirst = false;
                else
                    str += ",";
                str += obj.toString();
            }
            str += "}";
        }
        // SSL params...
        String sslStr = sslParams.toString();
        if (sslStr != null && sslStr.length() > 0) {
            str += "," + sslStr;
        }

        // OAuth2 params...
        str += ",oauth2_server_url=" + getOAuth2ServerURL();
        str += ",oauth2_client_id=" + getOAuth2ClientId();
        str += ",oauth2_server_trust_file=" + getOAuth2ServerTrustFile();
        // The client secret and grant type are left out of this string.
        str += ",oauth2_disable_verify_hostname=" + getOAuth2DisableVerifyHostname();
        str += ",oauth2_expected_hostname=" + getOAuth2ExpectedHostname();

        str += "]";
        return str;
    }

    /**
     * Return a string representation of the statistics for this route.
     * <p/>
     *
     * @return a string containing the statistics fields with their current
     *         values.
     */
    public String statString() {
        String str = "";

        // Each statistics group is printed only when present, with a comma only when both are
        // present. If neither is present the result is empty.
        if (instat != null) {
            str += "in_msgs=" + instat.getTotalMessages();
            str += ",in_bytes=" + instat.getTotalBytes();
            // The rate fields are printed only when the message rate is not negative.
            if (instat.getMessageRate() >= 0) {
                str += ",rate_in_msgs=" + instat.getMessageRate();
                str += ",rate_in_bytes=" + instat.getByteRate();
            }
        }
        if (outstat != null) {
            if (instat != null)
                str += ",";
            str += "out_msgs=" + outstat.getTotalMessages();
            str += ",out_bytes=" + outstat.getTotalBytes();
            if (outstat.getMessageRate() >= 0) {
                str += ",rate_out_msgs=" + outstat.getMessageRate();
                str += ",rate_out_bytes=" + outstat.getByteRate();
            }
        }
        return str;
    }

    /**
     * Used only by from(), which fills every field itself.
     */
    RouteInfo() {}

    // Builds the object from a CompositeData object instead of a JMS message
    public static RouteInfo from(javax.management.openmbean.CompositeData cd) throws Exception {
        if (cd == null) {
            throw new IllegalArgumentException("composite data cannot be null");
        }
        // Only composite data typed as RouteInfo is accepted; anything else is rejected before any
        // field is read.
        if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.RouteInfo")) {
            throw new IllegalArgumentException("composite data not of the right type");
        }

        RouteInfo info = new RouteInfo();
        
        // extract the name
        info.name = (String) cd.get("name");

        // extract the url
        info.url = (String) cd.get("URL");

        // extract the zone info
        info.zoneName = (String) cd.get("zoneName");

        // extract OAuth2 params
        info.oauth2ServerUrl = (String) cd.get("oa2url");
        info.oauth2ClientId = (String) cd.get("oa2cltid");
        info.oauth2ClientSecret = (String) cd.get("oa2cltscrt");
        info.oauth2ServerTrustFile = (String) cd.get("oa2trstfile");
        info.oauth2GrantType = (String) cd.get("oa2granttype");
        // Boolean and numeric items are unboxed into primitives, so composite data must carry all
        // of them; a missing one throws NullPointerException.
        info.oauth2DisableVerifyHostname = (Boolean) cd.get("oa2dverhn");
        info.oauth2ExpectedHostname = (String) cd.get("oa2exphn");

        // Unboxed into the primitive zone type, so the "zoneType" item must be present.
        info.zoneType = (Short) cd.get("zoneType");

        // extract the topic prefetch
        info.topicPrefetch = (Integer) cd.get("toppref");

        // extract the static flag
        info.configured = (Boolean) cd.get("configured");

        // add the connection related params
        info.connected = (Boolean) cd.get("connected");

        info.connid = (Long) cd.get("connectionID");

        info.msgCount = (Long) cd.get("backlogCount");

        info.msgSize = (Long) cd.get("backlogSize");

        info.stalled = (Boolean) cd.get("stalled");

        // SSL params
        info.sslParams = new SSLParams(new HashMap<>());

        // statistics
        CompositeData inData = (CompositeData) cd.get("inboundStatistics");
        if (inData != null) {
            info.instat = StatData.from(inData);
        }
        CompositeData outData = (CompositeData) cd.get("outboundStatistics");
        if (outData != null) {
            info.outstat = StatData.from(outData);
        }
        // Detailed statistics are left null when the item is absent, as with the message
        // constructor.
        CompositeData[] detailData = (CompositeData[]) cd.get("detailedStatistics");
        if (detailData != null) {
            info.details = new DetailedDestStat[detailData.length];
            for (int i = 0; i < detailData.length; ++i) {
                info.details[i] = DetailedDestStat.from(detailData[i]);
            }
        }

        // any incoming selectors?
        CompositeData[] compositeData = (CompositeData[]) cd.get("incomingSelectors");
        if (compositeData != null) {
            RouteSelector[] sels = new RouteSelector[compositeData.length];
            for (int i = 0; i < compositeData.length; ++i) {
                sels[i] = RouteSelector.from(compositeData[i]);
                // Loaded into both the working table and the snapshot, as in the message
                // constructor, so nothing is reported as removed at first.
                info.incomingSelectors.put(sels[i].getTopic(), sels[i]);
                info.incomingSelectorsOrig.put(sels[i].getTopic(), sels[i]);
            }
        }

        // any outgoing selectors?
        compositeData = (CompositeData[]) cd.get("outgoingSelectors");
        if (compositeData != null) {
            RouteSelector[] sels = new RouteSelector[compositeData.length];
            for (int i = 0; i < compositeData.length; ++i) {
                sels[i] = RouteSelector.from(compositeData[i]);
                info.outgoingSelectors.put(sels[i].getTopic(), sels[i]);
                info.outgoingSelectorsOrig.put(sels[i].getTopic(), sels[i]);
            }
        }

        return info;
    }
}
