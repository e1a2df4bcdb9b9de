package com.tibco.tibjms.admin;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Routing statistics.
 */
public class RouteInfo
{

    /**
     * Zone type for multi-hop zones.
     */
    public static final short ZONE_TYPE_MULTI_HOP = 0;
    /**
     * Zone type for one-hop zones.
     */
    public static final short ZONE_TYPE_ONE_HOP = 1;
    /**
     * Zone type that is unknown.
     */
    public static final short ZONE_TYPE_UNKNOWN = 2;
    /**
     * The default DAG zone name, "default_mhop_zone".
     * Returned as the zone name when no zone name is set.
     */
    public static final String DEFAULT_DAG_ZONE = "default_mhop_zone";

    private String name = null;
    private String url = null;
    private String zoneName = null;
    private short zoneType = ZONE_TYPE_MULTI_HOP;
    private int topicPrefetch = 0;
    private boolean configured = false;
    private boolean connected = false;
    private long connid = 0;
    private long msgCount = 0;
    private long msgSize = 0;
    private boolean stalled = false;
    private SSLParams sslParams = null;
    private StatData instat = null;
    private StatData outstat = null;

    /**
     * Stays null when the message carries no "stats" entry.
     */
    private DetailedDestStat[] details = null;

    /**
     * Keyed by topic name, so each topic has at most one selector per direction. The "Orig" tables
     * hold the last state known to the server; packRemoves compares against them to find deleted
     * selectors.
     */
    private Hashtable incomingSelectors = new Hashtable();
    private Hashtable outgoingSelectors = new Hashtable();
    private Hashtable incomingSelectorsOrig = new Hashtable();
    private Hashtable outgoingSelectorsOrig = new Hashtable();

    /**
     * Create a route.
     * @param name Route name
     * @param url URL to use to create the route
     * @param parms SSL parameters
     */
    public RouteInfo(String name,String url,Map parms)
    {
        this.name = name;
        this.url = url;
        sslParams = new SSLParams(parms);
        zoneName = null;
        zoneType = ZONE_TYPE_MULTI_HOP;
    }

    /**
     * Create a route with zones.
     * @param name Route name
     * @param url URL to use to create the route
     * @param parms SSL parameters
     * @param zname zone name
     * @param ztype zone type
     */
    public RouteInfo(String name,String url,Map parms,String zname,short ztype)
    {
        this.name = name;
        this.url = url;
        sslParams = new SSLParams(parms);
        this.zoneName = zname;
        this.zoneType = ztype;
    }

    /**
     * Create a route with zones.
     * @param name Route name
     * @param url URL to use to create the route
     * @param parms SSL parameters
     * @param zname zone name
     * @param ztype zone type
     * @param topicPrefetch size of routing pipe on topics
     */
    public RouteInfo(String name, String url, Map parms, String zname, short ztype, int topicPrefetch)
    {
        this.name = name;
        this.url = url;
        sslParams = new SSLParams(parms);
        this.zoneName = zname;
        this.zoneType = ztype;
        this.topicPrefetch = topicPrefetch;
    }

    protected RouteInfo(MapMessage msg)
        throws JMSException
    {
        Object propob;
        HashMap map = new HashMap();
        MapMessage msel;
        RouteSelector sel;
        String sname;
        String selstr;
        boolean isout;
        int i = 0;
        // Each known key is removed as it is read, so only the leftover entries reach SSLParams
        // below.
        MessengerUtil.messageToMap(msg,map);

        this.name = (String)map.remove("name");
        this.url = (String)map.remove("url");
        this.zoneName = (String)map.remove("zoneName");
        propob = map.remove("zoneType");
        // Each optional value is applied only when present with the expected wrapper type;
        // otherwise the field keeps its default.
        if (propob!=null&&(propob instanceof Short))
            this.zoneType = ((Short)propob).shortValue();
        if(map.containsKey("toppref")){
            // Unlike the other fields this one is cast without a type check, so a non-Integer
            // value throws ClassCastException.
            this.topicPrefetch =
                ((Integer)map.remove("toppref")).intValue();
        }
        propob = map.remove("static");
        if (propob!=null&&(propob instanceof Boolean))
            this.configured = ((Boolean)propob).booleanValue();
        propob = map.remove("connid");
        if (propob!=null&&(propob instanceof Long))
        {
            this.connid = ((Long)propob).longValue();
            // A route counts as connected exactly when its connection id is nonzero.
            this.connected = this.connid != 0;
        }
        propob = map.remove("stalled");
        if (propob!=null&&(propob instanceof Boolean))
            this.stalled = ((Boolean)propob).booleanValue();
        propob = map.remove("mct");
        if (propob!=null&&(propob instanceof Long))
            this.msgCount = ((Long)propob).longValue();
        propob = map.remove("msz");
        if (propob!=null&&(propob instanceof Long))
            this.msgSize = ((Long)propob).longValue();

        // Must run after all non-SSL keys are removed, or they would be taken as SSL parameters.
        this.sslParams = new SSLParams(map);
        this.sslParams.fixParams();

        // -1 selects inbound and 1 outbound statistics within the same message.
        this.instat = StatData.fromMsg(msg,-1);
        this.outstat = StatData.fromMsg(msg,1);
        propob = msg.getObject("stats");
        if (propob!=null)
        {
            this.details = DetailedDestStat.fromParentMsg((MapMessage)propob,true);
        }

        propob = null;
        // Selectors come as "sel0", "sel1", and so on; reading stops at the first missing index,
        // so a gap hides all later entries.
        while ( (msel=AdminUtils.getMapMsg(msg,"sel" + i++)) != null)
        {
            sname = AdminUtils.getString(msel,"topic");
            selstr = AdminUtils.getString(msel,"sel");
            isout = AdminUtils.getBoolean(msel,"out");
            sel = new RouteSelector(sname,selstr);
            // Each selector goes into both the live and the "Orig" table, so a fresh object has no
            // pending removals.
            if (isout)
            {
                this.outgoingSelectors.put(sname,sel);
                this.outgoingSelectorsOrig.put(sname,sel);
            }
            else
            {
                this.incomingSelectors.put(sname,sel);
                this.incomingSelectorsOrig.put(sname,sel);
            }
        }
    }

    /**
     * Check config state of route.
     * @return true if this route is statically configured
     */
    public boolean isConfigured()
    {
        return this.configured;
    }

    /**
     * Check connected state of route.
     * @return true if route connection is connected
     */
    public boolean isConnected()
    {
        return this.connected;
    }

    /**
     * Check stalled state of route
     * @return true if route is stalled
     */
    public boolean isStalled()
    {
        return this.stalled;
    }

    /**
     * Get connection ID of route.
     * @return the connection ID of the route or 0 if the route is not connected
     */
    public long getConnectionID()
    {
        return this.connid;
    }

    /**
     * Get message count on route backlog.
     * @return number of messages on the route backlog
     */
    public long getBacklogCount()
    {
        return this.msgCount;
    }

    /**
     * Get size of route backlog in bytes.
     * @return size of messages on the route backlog
     */
    public long getBacklogSize()
    {
        return this.msgSize;
    }

    /**
     * Get url of route.
     * @return URL of the route.
     */
    public String getURL()
    {
        return this.url;
    }

    /**
     * Set URL of route.
     * @param url URL to use
     */
    public void setURL(String url)
    {
        this.url = url;
    }

    /**
     * Get name of route.
     * @return Name of route
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Set name of route
     * @param name Name of route
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * get max number of messages to prefetch per subscriber
     * @return topic prefetch count
     */
    public int getTopicPrefetch()
    {
        return this.topicPrefetch;
    }

    /**
     * set max number of messages to prefech per topic subscription
     * @param topicPrefetch topic prefetch count
     */
    public void setTopicPrefetch(int topicPrefetch)
    {
        this.topicPrefetch = topicPrefetch;
    }

    /**
     * Get SSL parameters of route
     * @return Map containing SSL parameters
     */
    public Map getParams()
    {
        return this.sslParams.getParams();
    }

    /**
     * Set SSL parameters of route
     * @param m Map containing SSL parameters
     */
    public void setSSLParams(Map m)
    {
        this.sslParams.setParams(m);
    }

    /**
     * Get zone name of route, or the default zone name if none is set.
     */
    public String getZoneName()
    {
        // A null zone reports as DEFAULT_DAG_ZONE, so this never returns null, and the "<null>"
        // branch in toString is never taken.
        if (this.zoneName==null)
            return DEFAULT_DAG_ZONE;
        else
            return this.zoneName;
    }

    /**
     * Get type of zone that route belongs to
     */
    public short getZoneType()
    {
        return this.zoneType;
    }

    /**
     * Get incoming statistics on route.
     * @return Statistics or null if no statistics configured
     */
    public StatData getInboundStatistics()
    {
        return this.instat;
    }

    /**
     * Get outgoing statistics on route.
     * @return Statistics or null if no statistics configured
     */
    public StatData getOutboundStatistics()
    {
        return this.outstat;
    }

    /**
     * Get detailed destination statistics.
     * @return Detailed destination statistics or null if no statistics
     */
    public DetailedDestStat[] getDetailedStatistics()
    {
        return this.details;
    }

    /**
     * Get incoming selectors for route
     * @return incoming selectors, or an empty array if none
     */
    public RouteSelector[] getIncomingSelectors()
    {
        // Order follows Hashtable enumeration, not insertion order.
        RouteSelector[] retarray = new RouteSelector[this.incomingSelectors.size()];
        int i = 0;
        Enumeration enumelem = this.incomingSelectors.elements();
        while (enumelem.hasMoreElements())
        {
            retarray[i++] = (RouteSelector)enumelem.nextElement();
        }
        return retarray;
    }

    /**
     * Add an incoming selector to route.
     * @param selector RouteSelector to add.
     * @throws IllegalArgumentException on invalid param
     */
    public void addIncomingSelector(RouteSelector selector)
        throws IllegalArgumentException
    {
        if (selector==null)
            throw new IllegalArgumentException("Error adding selector, null selector");
        // The remove before put has the same effect as put alone; a second selector for a topic
        // replaces the first.
        if (this.incomingSelectors.containsKey(selector.getTopic()))
        {
            this.incomingSelectors.remove(selector.getTopic());
        }
        this.incomingSelectors.put(selector.getTopic(),selector);
    }

    /**
     * Remove an incoming selector to route.
     * @param topicname Name of topic to remove selector for
     * @throws TibjmsAdminInvalidNameException on invalid param
     */
    public void removeIncomingSelector(String topicname)
        throws TibjmsAdminInvalidNameException
    {
        // Removes only from the live table; the server learns of the removal when packRemoves is
        // called.
        if (topicname==null || topicname.length()==0)
            throw new TibjmsAdminInvalidNameException("Error removing selector, invalid topic name");
        this.incomingSelectors.remove(topicname);
    }

    /**
     * Update an incoming selector to route.
     * @param selector RouteSelector to update
     * @throws IllegalArgumentException on invalid param
     */
    public void updateIncomingSelector(RouteSelector selector)
        throws IllegalArgumentException
    {
        if (selector==null)
            throw new IllegalArgumentException("Error updating selector, null selector");
        this.incomingSelectors.remove(selector.getTopic());
        this.incomingSelectors.put(selector.getTopic(),selector);
    }

    /**
     * Get outgoing selectors for route
     * @return outgoing selectors, or an empty array if none
     */
    public RouteSelector[] getOutgoingSelectors()
    {
        RouteSelector[] retarray = new RouteSelector[this.outgoingSelectors.size()];
        int i = 0;
        Enumeration enumelem = this.outgoingSelectors.elements();
        while (enumelem.hasMoreElements())
        {
            retarray[i++] = (RouteSelector)enumelem.nextElement();
        }
        return retarray;
    }

    /**
     * Add an outgoing selector to route.
     * @param selector RouteSelector to add.
     * @throws IllegalArgumentException on invalid param
     */
    public void addOutgoingSelector(RouteSelector selector)
        throws IllegalArgumentException
    {
        if (selector==null)
            throw new IllegalArgumentException("Error adding selector, null selector");
        if (this.outgoingSelectors.containsKey(selector.getTopic()))
        {
            this.outgoingSelectors.remove(selector.getTopic());
        }
        this.outgoingSelectors.put(selector.getTopic(),selector);
    }

    /**
     * Remove an outgoing selector to route.
     * @param topicname Name of topic to remove selector for
     * @throws TibjmsAdminInvalidNameException on invalid param
     */
    public void removeOutgoingSelector(String topicname)
        throws TibjmsAdminInvalidNameException
    {
        if (topicname==null || topicname.length()==0)
            throw new TibjmsAdminInvalidNameException("Error removing selector, invalid topic name");
        this.outgoingSelectors.remove(topicname);
    }

    /**
     * Update an outgoing selector to route.
     * @param selector RouteSelector to update
     * @throws IllegalArgumentException on invalid param
     */
    public void updateOutgoingSelector(RouteSelector selector)
        throws IllegalArgumentException
    {
        if (selector==null)
            throw new IllegalArgumentException("Error updating selector, null selector");
        this.outgoingSelectors.remove(selector.getTopic());
        this.outgoingSelectors.put(selector.getTopic(),selector);
    }

    /**
     * Sends the full live selector set; removed selectors must be sent separately through
     * packRemoves.
     */
    protected void pack(MapMessage msg)
        throws JMSException
    {
        Enumeration enumelem;
        RouteSelector sel;

        msg.setString("name",this.getName());
        msg.setString("url",this.getURL());

        this.sslParams.pack(msg);

        // Zone name and type are sent only when a zone name was set explicitly, so the default
        // zone is never written.
        if (this.zoneName!=null)
        {
            msg.setString("zoneName",
                          this.getZoneName());
            msg.setShort("zoneType",
                         this.getZoneType());
        }
        // A prefetch of zero or less is left out, leaving the server to choose.
        if(this.topicPrefetch > 0){
            msg.setInt("toppref",this.getTopicPrefetch());
        }
        enumelem = this.incomingSelectors.elements();
        while (enumelem.hasMoreElements())
        {
            sel = (RouteSelector)enumelem.nextElement();
            // Selector keys carry an "IMPT:" prefix for incoming and "EXPT:" for outgoing,
            // followed by the topic name.
            msg.setString("IMPT:" + sel.getTopic(),
                          sel.getSelector());
        }
        enumelem = this.outgoingSelectors.elements();
        while (enumelem.hasMoreElements())
        {
            sel = (RouteSelector)enumelem.nextElement();
            msg.setString("EXPT:" + sel.getTopic(),
                          sel.getSelector());
        }
    }

    /**
     * Writes only the selectors present in the "Orig" tables but missing from the live ones, that
     * is, those removed since the last call.
     */
    protected void packRemoves(MapMessage msg)
        throws JMSException
    {
        Enumeration enumelem;
        RouteSelector sel;

        msg.setString("name",this.getName());

        enumelem = this.incomingSelectorsOrig.elements();
        while (enumelem.hasMoreElements())
        {
            sel = (RouteSelector)enumelem.nextElement();
            // Matching is by topic name only, so a selector whose text was changed is not reported
            // as a removal.
            if (!this.incomingSelectors.containsKey(sel.getTopic()))
            {
                msg.setString("IMPT:" + sel.getTopic(),
                              sel.getSelector());
            }
        }
        enumelem = this.outgoingSelectorsOrig.elements();
        while (enumelem.hasMoreElements())
        {
            sel = (RouteSelector)enumelem.nextElement();
            if (!this.outgoingSelectors.containsKey(sel.getTopic()))
            {
                msg.setString("EXPT:" + sel.getTopic(),
                              sel.getSelector());
            }
        }
        // After this call the live tables become the new baseline, so calling again without
        // changes writes no selectors. Cloning keeps later edits from touching the baseline.
        this.incomingSelectorsOrig = (Hashtable) this.incomingSelectors.clone();
        this.outgoingSelectorsOrig = (Hashtable) this.outgoingSelectors.clone();
    }

    public String toString()
    {
        String retstr = "Route[";
        retstr += "name=" + this.getName();
        retstr += ",url=" + this.getURL();
        retstr += ",zone=" + (this.getZoneName()==null ? "<null>" : this.getZoneName());
        retstr += ",zoneType=" + (this.getZoneType()==ZONE_TYPE_MULTI_HOP ? "multi-hop" : (this.getZoneType()==ZONE_TYPE_ONE_HOP ? "1-hop" : "unknown"));
        retstr += ",topicPrefetch=" + this.getTopicPrefetch();
        retstr += ",configured=" + this.isConfigured();
        retstr += ",connected=" + this.isConnected();
        retstr += ",backlogCount=" + this.getBacklogCount();
        retstr += ",backlogSize=" + this.getBacklogSize();
        if (this.incomingSelectors.size()>0)
        {
            retstr += ",incomingSelectors={";
            boolean first = true;
            Enumeration enumelem = this.incomingSelectors.elements();
            while (enumelem.hasMoreElements())
            {
                if (first)
                    first = false;
                else
                    retstr += ",";
                retstr += enumelem.nextElement().toString();
            }
            retstr += "}";
        }
        if (this.outgoingSelectors.size()>0)
        {
            retstr += ",outgoingSelectors={";
            boolean first = true;
            Enumeration enumelem = this.outgoingSelectors.elements();
            while (enumelem.hasMoreElements())
            {
                if (first)
                    first = false;
                else
                    retstr += ",";
                retstr += enumelem.nextElement().toString();
            }
            retstr += "}";
        }
        String sslstr = this.sslParams.toString();
        if (sslstr!=null && sslstr.length()>0)
            retstr += "," + sslstr;
        retstr += "]";
        return retstr;
    }

    /**
     * Each direction appears only when its statistics exist; rates are left out when the message
     * rate is negative.
     */
    public String statString()
    {
        String retstr = "";
        if (this.instat!=null)
        {
            retstr += "in_msgs=" + this.instat.getTotalMessages();
            retstr += ",in_bytes=" + this.instat.getTotalBytes();
            if (this.instat.getMessageRate()>=0)
            {
                retstr += ",rate_in_msgs=" + this.instat.getMessageRate();
                retstr += ",rate_in_bytes=" + this.instat.getByteRate();
            }
        }
        if (this.outstat!=null)
        {
            if (this.instat!=null)
                retstr += ",";
            retstr += "out_msgs=" + this.outstat.getTotalMessages();
            retstr += ",out_bytes=" + this.outstat.getTotalBytes();
            if (this.outstat.getMessageRate()>=0)
            {
                retstr += ",rate_out_msgs=" + this.outstat.getMessageRate();
                retstr += ",rate_out_bytes=" + this.outstat.getByteRate();
            }
        }
        return retstr;
    }

    /**
     * Used only by from(), which fills every field itself.
     */
    RouteInfo()
    {
    }

    /**
     * Construct a RouteInfo from a CompositeData.
     * @param cd CompositeData to create from
     * @exception Exception Thrown on errors
     */
    public static RouteInfo from(CompositeData cd)
      throws Exception
    {
      RouteInfo ri = null;
      CompositeData ctd;
      CompositeData[] ctarray;

      if (cd==null) {
        throw new IllegalArgumentException("composite data cannot be null");
      }

      // The composite type name must match exactly, or the data is rejected before any field is
      // read.
      if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.RouteInfo")) {
        throw new IllegalArgumentException("composite data not of the right type");
      }

      ri = new RouteInfo();

      ri.name = (String)cd.get("name");
      ri.url = (String)cd.get("URL");
      ri.zoneName = (String)cd.get("zoneName");
      // These unboxing casts throw NullPointerException if the item is missing or null, so every
      // scalar must be present.
      ri.zoneType = (Short)cd.get("zoneType");
      ri.topicPrefetch = (Integer)cd.get("toppref");
      ri.configured = (Boolean)cd.get("configured");
      ri.connected = (Boolean)cd.get("connected");
      ri.connid = (Long)cd.get("connectionID");
      ri.msgCount = (Long)cd.get("backlogCount");
      ri.msgSize = (Long)cd.get("backlogSize");
      ri.stalled = (Boolean)cd.get("stalled");
      // Composite data carries no SSL parameters, so an empty set is used and toString and pack
      // work without a null check.
      ri.sslParams = new SSLParams(new HashMap());

      ctd = (CompositeData)cd.get("inboundStatistics");
      if (ctd!=null) {
        ri.instat = StatData.from(ctd);
      }
      ctd = (CompositeData)cd.get("outboundStatistics");
      if (ctd!=null) {
        ri.outstat = StatData.from(ctd);
      }
      ctarray = (CompositeData[])cd.get("detailedStatistics");
      if (ctarray!=null) {
        ri.details = new DetailedDestStat[ctarray.length];
        for (int i=0; i<ctarray.length; i++) {
          ri.details[i] = DetailedDestStat.from(ctarray[i]);
        }
      }

      ctarray = (CompositeData[])cd.get("incomingSelectors");
      if (ctarray!=null) {
        RouteSelector[] arrayIn = new RouteSelector[ctarray.length];
        for (int i=0; i<ctarray.length; i++) {
          arrayIn[i] = RouteSelector.from(ctarray[i]);
          // As in the message constructor, each selector is put in both the live and "Orig" tables
          // so no removals are pending.
          ri.incomingSelectors.put(arrayIn[i].getTopic(),arrayIn[i]);
          ri.incomingSelectorsOrig.put(arrayIn[i].getTopic(),arrayIn[i]);
        }
      }

      ctarray = (CompositeData[])cd.get("outgoingSelectors");
      if (ctarray!=null) {
        RouteSelector[] arrayOut = new RouteSelector[ctarray.length];
        for (int i=0; i<ctarray.length; i++) {
          arrayOut[i] = RouteSelector.from(ctarray[i]);
          ri.outgoingSelectors.put(arrayOut[i].getTopic(),arrayOut[i]);
          ri.outgoingSelectorsOrig.put(arrayOut[i].getTopic(),arrayOut[i]);
        }
      }

      return ri;
    }
}
