package com.tibco.tibjms.admin;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Contains information about a channel
 * 
 * @deprecated This class is obsoleted.
 */
@Deprecated
public class ChannelInfo {

    private String name;
    private String address;
    private String ifc;
    private int port;
    private int ttl;
    private int priority;
    private long maxRate;
    private long maxTime;
    private boolean active;
    private long msgCount;
    private long msgSize;
    private long txBytes;
    private long rtxBytes;
    private long bufBytes;
    private StatData stat;
    private DetailedDestStat[] details;
    
    /*
     * For internal use only.
     */
    protected ChannelInfo(MapMessage msg)
    		throws JMSException
    {
	// Copies the message into a map and removes each known key from it. Keys that are absent or
	// have an unexpected type leave the field at its Java default (0, false or null).
	HashMap pmap = new HashMap();
	MessengerUtil.messageToMap(msg, pmap);

	name = (String) pmap.remove("name");
	address = (String) pmap.remove("address");
	ifc = (String) pmap.remove("interface");

	// port
	Object num = pmap.remove("port");
	if (num != null) {
	    // Port, ttl and priority are taken only when the value is exactly an Integer. A Long value
	    // for these keys is ignored.
	    if (num instanceof Integer) port = ((Integer) num).intValue();
	}

	// ttl
	num = pmap.remove("ttl");
	if (num != null) {
	    if (num instanceof Integer) ttl = ((Integer) num).intValue();
	}

	// priority
	num = pmap.remove("priority");
	if (num != null) {
	    if (num instanceof Integer) priority = ((Integer) num).intValue();
	}

	// maxRate
	num = pmap.remove("maxrate");
	if (num != null) {
	    // The limits are taken only when the value is exactly a Long. The counters below accept
	    // any Number and widen it to long.
	    if (num instanceof Long) maxRate = ((Long) num).longValue();
	}

	// maxTime
	num = pmap.remove("maxtime");
	if (num != null) {
	    if (num instanceof Long) maxTime = ((Long) num).longValue();
	}

	// active
	Object bool = pmap.remove("active");
	if (bool != null) {
	    if (bool instanceof Boolean) active = ((Boolean) bool).booleanValue();
	}

	// msgCount
	num = pmap.remove("blct");
	if (num != null) {
	    if (num instanceof Number) msgCount = ((Number) num).longValue();
	}

	// msgSize
	num = pmap.remove("blsz");
	if (num != null) {
	    if (num instanceof Number) msgSize = ((Number) num).longValue();
	}
	
	// txBytes
	num = pmap.remove("tx");
	if (num != null) {
	    if (num instanceof Number) txBytes = ((Number) num).longValue();
	}

	// rtxBytes
	num = pmap.remove("rtx");
	if (num != null) {
	    if (num instanceof Number) rtxBytes = ((Number) num).longValue();
	}

	// bufBytes
	num = pmap.remove("buf");
	if (num != null) {
	    if (num instanceof Number) bufBytes = ((Number) num).longValue();
	}

	// Statistics
	stat = StatData.fromMsg(msg, 0);

	// Per-destination details exist only when a nested "stats" map message is present. Otherwise
	// details stays null.
	MapMessage destMsg = (MapMessage) msg.getObject("stats");
	if (destMsg != null) {
	    details = DetailedDestStat.fromParentMsg(destMsg, false);
	}
    }

    /**
     * Returns the name of the channel
     * @return the name of the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public String getName() {
	return name;
    }
    
    /**
     * Returns the address of the channel, composed of an address and a port
     * @return the address of the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public String getAddress() {
	return address + ":" + port;
    }
    
    /**
     * Returns the interface name of the channel
     * @return the interface name of the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public String getInterface() {
	return ifc;
    }
    
    /**
     * Returns the time to live (TTL) of the channel
     * @return the time to live (TTL) of the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public int getTtl() {
	return ttl;
    }
    
    /**
     * Returns the priority of this channel
     * @return the priority of this channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public int getPriority() {
	return priority;
    }
    
    /**
     * Returns the maximum rate of this channel
     * @return the maximum rate of this channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public long getMaxRate() {
	return maxRate;
    }
    
    /**
     * Returns the maximum time of this channel
     * @return the maximum time of this channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public long getMaxTime() {
	return maxTime;
    }
    
    /**
     * Returns a boolean indicating whether this channel is active
     * @return whether this channel is active
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public boolean isActive() {
	return active;
    }
    
    /**
     * Returns the backlog message count of the channel
     * @return the backlog message count of the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public long getBacklogCount() {
	return msgCount;
    }
    
    /**
     * Returns the backlog size of the channel
     * @return the backlog size of the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public long getBacklogSize() {
	return msgSize;
    }

    /**
     * Returns the number of transmitted bytes on the channel
     * @return the number of transmitted bytes on the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public long getTransmittedBytes() {
	return txBytes;
    }
    
    /**
     * Returns the number of retransmitted bytes on the channel
     * @return the number of retransmitted bytes on the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public long getRetransmittedBytes() {
	return rtxBytes;
    }
    
    /**
     * Returns the number of buffered bytes on the channel
     * @return the number of buffered bytes on the channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public long getBufferedBytes() {
	return bufBytes;
    }
    
    /**
     * Returns the aggregated statistics for this channel
     * @return the aggregated statistics for this channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public StatData getStatistics() {
	return stat;
    }

    /**
     * Returns the detailed statistics for this channel
     * @return the detailed statistics for this channel
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public DetailedDestStat[] getDetailedStatistics() {
	return details;
    }

    /**
     * Returns a string version of this object.
     */
    @Override
    public String toString() {
	String str = "Channel[";
	str += "name="+getName();
	str += ",address="+getAddress();
	str += ",ttl="+getTtl();
	str += ",priority="+getPriority();
	str += ",maxRate="+getMaxRate();
	str += ",maxTime="+getMaxTime();
	str += ",interface=" + getInterface();
	str += ",active="+isActive();
	// Backlog and byte counters are printed only for an active channel.
	if (isActive()) {
	    str += ",backlogCount="+getBacklogCount();
	    str += ",backlogSize="+getBacklogSize();
	    str += ",transmittedBytes=" + getTransmittedBytes();
	    str += ",retransmittedBytes=" + getRetransmittedBytes();
	    str += ",bufferedBytes=" + getBufferedBytes();
	}
	str += "]";
	return str;
    }
    
    //////////////////////////////////////////////////
    // JMX MBean implementation below
    //////////////////////////////////////////////////
    
    ChannelInfo() {
    }

    /**
     * This method can be used to convert a JMX CompositeData
     * to a native Java class instance.
     * 
     * @param cd the JMX composite data
     * 
     * @deprecated This method is obsoleted.
     */
    @Deprecated
    public static ChannelInfo from(CompositeData cd) throws Exception {
	// Requires a composite of the named type. All scalar items must be present, because each is
	// unboxed directly and a missing one throws NullPointerException.
	if (cd == null) throw new IllegalArgumentException("composite data cannot be null");
	if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.ChannelInfo"))
		throw new IllegalArgumentException("composite data not of the right type");
	
	ChannelInfo ci = new ChannelInfo();
	ci.name = (String) cd.get("name");
	// The address and port are stored separately; getAddress joins them.
	ci.address = (String) cd.get("address");
	ci.port = ((Integer) cd.get("port")).intValue();
	ci.ifc = (String) cd.get("interface");
	ci.ttl = ((Integer) cd.get("ttl")).intValue();
	ci.priority = ((Integer) cd.get("priority")).intValue();
	ci.maxRate = ((Long) cd.get("maxRate")).longValue();
	ci.maxTime = ((Long) cd.get("maxTime")).longValue();
	ci.active = ((Boolean) cd.get("active")).booleanValue();
	ci.msgCount = ((Long) cd.get("backlogCount")).longValue();
	ci.msgSize = ((Long) cd.get("backlogSize")).longValue();
	ci.txBytes = ((Long) cd.get("transmittedBytes")).longValue();
	ci.rtxBytes = ((Long) cd.get("retransmittedBytes")).longValue();
	ci.bufBytes = ((Long) cd.get("bufferedBytes")).longValue();
	CompositeData statdata = (CompositeData) cd.get("statistics");
	// Statistics and details may be absent from the composite. In that case they stay null.
	if (statdata != null) {
	    ci.stat = StatData.from(statdata);
	}
	CompositeData[] statarr = (CompositeData[]) cd.get("detailedStatistics");
	if (statarr != null) {
		ci.details = new DetailedDestStat[statarr.length];
		for (int i = 0; i < statarr.length; i++) {
		    ci.details[i] = DetailedDestStat.from(statarr[i]);
		}
	}
	return ci;
    }
}
