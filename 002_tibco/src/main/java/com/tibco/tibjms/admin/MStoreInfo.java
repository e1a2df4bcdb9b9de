package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
	 * Information about a memory store.
	 */
public class MStoreInfo extends StoreInfo {
    /**
     * Left at null, 0 and false by the type-suffixed constructor.
     */
    private String fileName;
    private long scanIterInterval;
    private long scanIterBytes;
    private boolean scanDone;
    
	/** 
     * creates an object from an admin mapmessage */
    protected MStoreInfo(MapMessage resp) throws JMSException {
    	// The base constructor sets only the counters. This store reads no fragmentation value, so
    	// that field stays -1 on this path.
    	super(resp);
    	
	    freeSpace = AdminUtils.getLong(resp, "free_space");
        usedSpace = AdminUtils.getLong(resp, "used_space");
        fileSize = AdminUtils.getLong(resp, "file_size");
        fileName = AdminUtils.getString(resp, "file");
        scanIterInterval = AdminUtils.getLong(resp, "scan_iter_interval");
        scanIterBytes = AdminUtils.getLong(resp, "scan_iter_bytes");
        scanDone = AdminUtils.getBoolean(resp, "scan_done");
    }

    /** 
     * creates an object from an admin mapmessage */
    protected MStoreInfo(MapMessage resp, int type) throws JMSException
    {
    	// Base fields only, read from the "A" or "S" suffixed keys. File name and scan settings
    	// keep their defaults.
    	super(resp, type);
    }
    
    /**
     * Get the amount of disk space that can be reused in the store.
     *
     * <p>Space is reused when old messages are discarded in the
     * discard scan (see {@link #getDiscardScanInterval}) and 
     * {@link #getDiscardScanBytes}).
     *
     * @return Amount of reusable space.
     */
    public long getNotInUseSpace()
    {
        // Same value as the inherited getFreeSpace().
        return freeSpace;
    }

    /**
     * Get the amount of disk space currently in use in the store.
     *
     * Space is used for newly sent messages and messages that have
     * not yet been discarded.
     *
     * @return Amount of used space.
     */
    public long getInUseSpace()
    {
        return usedSpace;
    }

    /**
     * Get the total disk space currently allocated in the store.
     *
     * @return Total disk space allocated in the store.
     */
    public long getSize()
    {
        return fileSize;
    }

    /**
     * Get the file name.
     *
     * @return File name.
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Get the discard scan interval.
     *
     * The EMS server periodically scans store files and compacts them
     * by discarding old messages. The interval is the number of seconds
     * between scans.
     *
     * An interval of zero seconds means that scans are disabled. Note
     * that as a result the store will grow continuously and never shrink.
     *
     * The scan is resource intensive, so the interval should be adjusted
     * for the level of message throughput.
     *
     * @return Discard scan interval.
     */
    public long getDiscardScanInterval()
    {
        return scanIterInterval;
    }

    /**
     * Get the discard scan iteration size in bytes.
     *
     * When the EMS server periodically scans store files to discard old
     * messages, each scan covers this number of bytes. If the total store
     * size is less than this number, then the scan covers the entire store.
     *
     * A higher setting increases the time interval between each scan,
     * but also increases the overhead in each iteration.
     *
     * A lower setting decreases the time interval between each scan,
     * but also decreases the overhead in each iteration.
     *
     * For maximum performance in your environment, try various
     * combinations of {@link #getDiscardScanInterval()} and
     * {@link #getDiscardScanBytes()}.
     *
     * @return Discard scan iteration size.
     */
    public long getDiscardScanBytes() {
    	return scanIterBytes;
    }

    /**
     * Get the first file scan status.
     *
     * If the store contains multiple files,
     * messages that must be discarded might be located deep inside the
     * oldest file in the store. When a file is first opened,
     * the server scans the entire file,
     * calculates deletions.
     *
     * The scan statistics are needed to perform discard scans properly.
     * During startup, the discard scan daemon
     * is disabled until the first file completes its statistics scan.
     *
     * The statistics scan can take a long time,
     * if the first file is very large,
     * and if the disk throughput is very low.
     *
     * @return First file scan complete.
     */
    public boolean isFirstScanFinished() {
    	return scanDone;
    }

    /**
     * Has the same "StoreInfo[" prefix as the file store, so the prefix alone does not tell the
     * two kinds apart.
     */
    public String toString() {
        String str = "StoreInfo[";
        str += "fileName=" + getFileName() + ",";
        str += "discardScanInterval=" + getDiscardScanInterval() + ",";
        str += "discardScanBytes=" + getDiscardScanBytes() + ",";
        str += "firstScanFinished=" + isFirstScanFinished() + ",";
        str += "freeSpace=" + getNotInUseSpace() + ",";
        str += "usedSpace=" + getInUseSpace() + ",";
        str += "fileSize=" + getSize() + "]";
        return str;
    }

    /** 
     * creates an object from an open monitoring composite data */
    MStoreInfo(CompositeData data) 
    	throws Exception
    {
    	// Reached only through from(), after the type name check.
    	super(data);
    }

    public static MStoreInfo from(CompositeData data) 
    	throws Exception 
    {
        if (data == null)
            throw new IllegalArgumentException("composite data cannot be null");

        // Exact type name match. Data for a file store fails here rather than in the casts below.
        if (!data.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.MStoreInfo"))
            throw new IllegalArgumentException("composite data not of the right type");

    	// Counters come from the base constructor. Every cast below unboxes, so a missing key
    	// throws NullPointerException.
    	MStoreInfo rc = new MStoreInfo(data);
    	rc.fileName						= (String) data.get("fileName");
    	rc.scanIterInterval				= (Long) data.get("discardScanInterval");
    	rc.scanIterBytes				= (Long) data.get("discardScanBytes");
    	rc.scanDone						= (Boolean) data.get("firstScanFinished");
    	rc.freeSpace					= (Long) data.get("freeSpace");
    	rc.usedSpace					= (Long) data.get("usedSpace");
    	rc.fileSize						= (Long) data.get("fileSize");
        return rc;
    }
}
