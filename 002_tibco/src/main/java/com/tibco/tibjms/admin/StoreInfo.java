package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Holds counters shared by both store kinds. Subclass constructors are responsible for the space
 * fields whenever the base constructor they call does not set them.
 */
abstract public class StoreInfo {
	private long msgCount;
	private long msgBytes;
	private long swappedCount;
	private long swappedBytes;
	
	/**
	 * Protected so that subclass constructors and their static from() methods can assign these
	 * after the base constructor has run.
	 */
	protected long freeSpace;
	protected long usedSpace;
	protected long fileSize;
	/**
	 * -1 marks "not reported". Only the type-suffixed constructor and the file store's MapMessage
	 * constructor overwrite it.
	 */
	protected int fragmentation = -1;

    /** 
     * creates an object from an open monitoring composite data */
    protected StoreInfo(CompositeData data) 
    	throws Exception
    {
    	// Casts unbox, so a missing key throws NullPointerException instead of yielding 0.
    	msgCount = (Long) data.get("msgCount");
    	msgBytes = (Long) data.get("msgBytes");
    	swappedCount = (Long) data.get("swappedCount");
    	swappedBytes = (Long) data.get("swappedBytes");
    }

    /** 
     * creates an object from an admin mapmessage */
    protected StoreInfo(MapMessage resp) throws JMSException
    {    	
	    // Leaves freeSpace, usedSpace and fileSize at 0; the calling subclass must read them
	    // itself.
	    msgCount = AdminUtils.getLong(resp, "msg_count");
        msgBytes = AdminUtils.getLong(resp, "msg_bytes");
        swappedCount = AdminUtils.getLong(resp, "swapped_count");
        swappedBytes = AdminUtils.getLong(resp, "swapped_bytes");
    }

    /** 
     * creates an object from an admin mapmessage; field names end in "A" for type 2, "S" otherwise */
    protected StoreInfo(MapMessage resp, int type) throws JMSException
    {    	
 	    // Type 2 reads "msgcountA"; any other value, for example 1 or 0, reads "msgcountS". This
 	    // one constructor sets all eight values.
 	    msgCount = AdminUtils.getLong(resp, "msgcount"+(type==2? "A":"S"));
        msgBytes = AdminUtils.getLong(resp, "msgbytes"+(type==2? "A":"S"));
        fragmentation = AdminUtils.getInt(resp, "frag"+(type==2? "A":"S"));
        swappedCount = AdminUtils.getLong(resp, "swappedcount"+(type==2? "A":"S"));
        swappedBytes = AdminUtils.getLong(resp, "swappedbytes"+(type==2? "A":"S"));
        freeSpace = AdminUtils.getLong(resp, "freespace"+(type==2? "A":"S"));
        usedSpace = AdminUtils.getLong(resp, "usedspace"+(type==2? "A":"S"));
        fileSize = AdminUtils.getLong(resp, "filesize"+(type==2? "A":"S"));
    }

    /** 
     * Get the total number of messages in the store.
     * If store compaction is disabled and 
     * the first file scan has just started, the count can be higher than the actual count.
     *
     * @return Total number of messages in store.
     */
    public long getMsgCount() { 
    	return msgCount;
    }

    /** 
     * Get the total number of bytes in all messages in the store.
     * 
     * If store compaction is disabled,
     * the count can be higher than the actual count if the first file scan has just started.
     *
     * This size does not include internal overhead within the store for each record.
     *
     * @return Total number of bytes in all messages in store.
     */
    public long getMsgBytes() { 
    	return msgBytes;
    }

    /** 
     * Get the number of messages that are stored outside the file store.
     * The count is always zero for non fault-tolerant servers.
     *
     * @return Number of messages swapped to back-up store.
     */
    public long getSwappedCount() {
    	return swappedCount;
    }

    /** 
     * Get the total number of bytes in all messages that are
     * stored outside the file store.
     * A server that is not fault-tolerant always returns zero.
     *
     * @return Total number of bytes in all messages that are swapped to back-up store.
     */
    public long getSwappedBytes() {
    	return swappedBytes;
    }
    
    /**
     * Get the amount of disk space currently in use.
     *
     * Space is used for newly sent messages and messages that have
     * not yet been discarded.
     *
     * @return Amount of used space.
     */
    public long getUsedSpace() {
    	return usedSpace;
    }

    /**
     * Get the amount of disk space that can be reused.
     *
     * <p>Space is reused when old messages are discarded or are
     * transferred to a back-up store.
     *
     * @return Amount of reusable space.
     */
    public long getFreeSpace() {
    	return freeSpace;
    }

    /** 
     * Get the total file size of the store, in bytes.
     * 
     * @return Total file size of store.
     */
    public long getFileSize() {
    	return fileSize;
    }
}
