/*
 * Carries a message's consumer id, sequence number, cmid, ack flag and optional xid. Equality and
 * hashing use only sequenceID and cmid, so ids that differ only in consumer or flags count as
 * equal.
 */
package com.tibco.tibjms;

class TibjmsxMsgId
{
    long	consumerID = 0;
    long	sequenceID = 0;
    int		cmid = 0;
    boolean	needAck = true;
    Object	xid = null;
    
    TibjmsxMsgId(long cid, long seqID, int cmID, boolean needack)
    {
	sequenceID = seqID;
	consumerID = cid;
	cmid = cmID;
	needAck = needack;
    }

    // adds the id once, however many durables hold it
    static void addDurableMidToList(java.util.List mids, TibjmsxMsgId mid)
    {
	// contains uses that equals, so an id with the same sequence and cmid is skipped; the scan is
	// linear in the list size.
	if (!mids.contains(mid))
	    mids.add(mid);
    }

    public int hashCode()
    {
	return ((int)sequenceID)*0x27*0x27 + ((int)(sequenceID>>32))*0x27 + cmid;
    }
    
    public boolean equals(Object o)
    {
	if (!(o instanceof TibjmsxMsgId))
	    return false;
	
	if (sequenceID ==  ((TibjmsxMsgId)o).sequenceID && cmid == ((TibjmsxMsgId)o).cmid)
	    return true;
	else
	    return false;
    }
}
