/*
 * Builds per-destination statistics records for queues and topics, either from admin map messages
 * or from JMX CompositeData. fromParentMsg walks a parent message's numbered topic children ("t0",
 * "t1", …) and then its queue children ("q0", …), passing each to fromMsg. fromMsg fills either a
 * single combined StatData or an inbound/outbound pair, depending on the table flag.
 * from(CompositeData) checks the composite type name before copying all three stat slots. toString
 * prints whichever stat blocks are non-null.
 */
package com.tibco.tibjms.admin;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/*
 * Queue/Topic stat info
 */
public class DetailedDestStat {

	/**
	 * toString treats 2 as a topic and any other value, including the default 0, as a queue.
	 */
	int destType = 0;
	String destName = null;
	/**
	 * From a message, only stat is set when table is false, and only instat/outstat when table is
	 * true; from(CompositeData) assigns all three.
	 */
	StatData stat = null;
	StatData instat = null;
	StatData outstat = null;

	DetailedDestStat() {
	}

    static DetailedDestStat[] fromParentMsg(MapMessage m, boolean table) throws JMSException {
        Vector vec = new Vector();
        // A null parent yields null rather than an empty array.
        if ( m == null ) return null;

	int i;
	int tn = AdminUtils.getInt(m, "tn");
	for (i=0; i<tn; i++ ) {
		MapMessage child = (MapMessage)m.getObject("t"+i);
		// The loop stops at the first missing child even if the count promises more. With tn=3 and
		// no "t1", only t0 is kept and t2 is never read.
		if ( child == null )
			break;
		DetailedDestStat dest = DetailedDestStat.fromMsg(child, table);
		if ( dest != null )
			vec.addElement(dest);
	}

	// Queue entries are appended after topic entries, so the returned array always lists topics
	// first.
	int qn = AdminUtils.getInt(m, "qn");
	for (i=0; i<qn; i++ ) {
		MapMessage child = (MapMessage)m.getObject("q"+i);
		if ( child == null )
			break;
		DetailedDestStat dest = DetailedDestStat.fromMsg(child, table);
		if ( dest != null )
			vec.addElement(dest);
	}

	// An empty result also returns null, so callers see null for both "no message" and "no
	// destinations".
	if ( vec.size() == 0 )
		return null;

	DetailedDestStat ds[] = new DetailedDestStat[vec.size()];
        for (i=0; i<vec.size(); i++ ) {
		ds[i] = (DetailedDestStat)vec.elementAt(i);
	}
	return ds;
    }

    static DetailedDestStat fromMsg(MapMessage m, boolean table) throws JMSException {

	if ( m == null ) return null;

        DetailedDestStat stat = new DetailedDestStat();
	stat.destType = AdminUtils.getInt(m, "dt");
	stat.destName = m.getString("dn");
	// StatData.fromMsg is called with 0 for the combined view, and with -1 and 1 to fill instat
	// and outstat.
	if ( table == false )
		stat.stat = StatData.fromMsg(m, 0);
	else {
		stat.instat = StatData.fromMsg(m, -1);
		stat.outstat = StatData.fromMsg(m, 1);
	}
	return stat;
    }

    /**
     * Getter method for destination type.
     *
     */

    public int getDestinationType () {
	return destType;
    }

    

    /**
     * Getter method for destination name.
     *
     */

    public String getDestinationName () {
	    return destName;
    }


    /**
     * Getter method for stat data.
     *
     */

    public StatData getStatData() { return stat; }

    /**
     * Getter method for inbound stat data.
     *
     */

    public StatData getInboundStatData() { return instat; }

    /**
     * Getter method for outbound stat data.
     *
     */

    public StatData getOutboundStatData() { return outstat; }

    /**
     * Converts into string.
     *
     */

    public String toString() {
	String text = "[";
	// type 2 is a topic
	if ( destType == 2 )
		text += "Topic:'";
	else text += "Queue:'";
	text += destName+"'";

	if ( stat != null ) {
		text += ",msgs="+stat.getTotalMessages();
		text += ",bytes="+stat.getTotalBytes();
		// Rate fields are printed only when the message rate is non-negative. A rate of -1 leaves
		// just the msgs and bytes totals.
		if ( stat.getMessageRate() >= 0 ) {
			text += ",rate_msgs="+stat.getMessageRate();
			text += ",rate_bytes="+stat.getByteRate();
		}
	}
	if ( instat != null ) {
		text += ",in_msgs="+instat.getTotalMessages();
		text += ",in_bytes="+instat.getTotalBytes();
		if ( instat.getMessageRate() >= 0 ) {
			text += ",rate_in_msgs="+instat.getMessageRate();
			text += ",rate_in_bytes="+instat.getByteRate();
		}
	}
	if ( outstat != null ) {
		text += ",out_msgs="+outstat.getTotalMessages();
		text += ",out_bytes="+outstat.getTotalBytes();
		if ( outstat.getMessageRate() >= 0 ) {
			text += ",rate_out_msgs="+outstat.getMessageRate();
			text += ",rate_out_bytes="+outstat.getByteRate();
		}
	}
	text += "]";
        return text;
    }
    public static DetailedDestStat from(CompositeData cd) throws Exception {
        if ( cd == null ) {
            throw new IllegalArgumentException("composite data cannot be null");
        }
        String tstr = cd.getCompositeType().getTypeName();
        // The type name must match exactly, so a subclass or renamed composite type is rejected.
        if ( ! tstr.equals("com.tibco.tibjms.admin.DetailedDestStat") ) {
            throw new IllegalArgumentException("composite data not of the right type");
        }
        DetailedDestStat info = new DetailedDestStat();
        info.destName = (String)cd.get("destinationName");
        // The Integer is unboxed, so a missing "destinationType" item throws NullPointerException.
        info.destType = ((Integer)cd.get("destinationType")).intValue();
        info.stat = StatData.from((CompositeData)cd.get("statData"));
        info.instat = StatData.from((CompositeData)cd.get("inboundStatData"));
        info.outstat = StatData.from((CompositeData)cd.get("outboundStatData"));
        return info;
    }

}
