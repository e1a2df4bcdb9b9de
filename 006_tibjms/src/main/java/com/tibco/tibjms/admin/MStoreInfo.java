package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Store information class.
 * <p>Contains file state information for a messages store.
 * <p>File stores are disk based message storages.
 * A store has information about how much space was used and not used.
 * 
 * @see com.tibco.tibjms.admin.StoreInfo
 * @deprecated
 */
@Deprecated
public class MStoreInfo extends StoreInfo
{
    /**
     * timeBoundCompact and truncEnabled start false, and the other fields take Java defaults. The
     * flags-only constructor and the composite constructor keep these values until from() assigns
     * them.
     */
    private String fileName;
    private boolean timeBoundCompact = false;
    private boolean truncEnabled = false;

    private boolean syncEnabled;
    private long scanIterInterval;
    private long scanIterBytes;
    private boolean scanDone;
    private long rate_write;


    /* unpack */
    protected MStoreInfo(MapMessage msg) throws JMSException
    {
        // The space fields are assigned after super(msg) returns. These three keys therefore win
        // over anything the superclass constructor stored.
        super(msg);

        /* reload the space values from the message */
        freeSpace = AdminUtils.getLong(msg, "free_space");
        usedSpace = AdminUtils.getLong(msg, "used_space");
        fileSize = AdminUtils.getLong(msg, "file_size");

        fileName = AdminUtils.getString(msg, "file");
        timeBoundCompact = AdminUtils.getBoolean(msg, "time_bound_compact");
        truncEnabled = AdminUtils.getBoolean(msg, "mstore_truncate");
        syncEnabled = AdminUtils.getBoolean(msg, "file_sync");
        scanIterInterval = AdminUtils.getLong(msg, "scan_iter_interval");
        scanIterBytes = AdminUtils.getLong(msg, "scan_iter_bytes");
        scanDone = AdminUtils.getBoolean(msg, "scan_done");
        rate_write = AdminUtils.getLong(msg, "rate_write");
    }

    /**
     * This constructor only delegates, so none of this class's fields are read. fileName stays
     * null, the numbers stay zero and the flags stay false.
     */
    @Deprecated
    protected MStoreInfo(MapMessage msg, int flags) throws JMSException
    {
        super(msg, flags);
    }

    /**
     * Get state of time bound compaction.
     * 
     * @return <code>true</code> if a store will try to compact a file 
     *         even if it is not mostly empty but instead if it was open longer
     *         than the compaction will be performed. If the file is mostly 
     *         empty and the compaction timeout did not expire the file is not 
     *         compacted.
     *         Return <code>false</code> if file will be compacted only if it 
     *         is mostly empty.
     */
    public boolean isTimeBoundCompactAvailable()                  { return timeBoundCompact; }
    /**
     * Get amount of space in store files not in use.
     * 
     * @return store not in use space
     */
    public long getNotInUseSpace()       { return freeSpace; }
    /**
     * Get the amount of space in store files in use.
     * 
     * @return store in use space
     */
    public long getInUseSpace()          { return usedSpace; }
    /**
     * Get store file sizes.
     * 
     * @return amount of space used by the store
     */
    public long getSize()             { return fileSize; }
    /**
     * Get store file name
     * 
     * @return file name
     */
    public String getFileName()                     { return fileName; }
    /**
     * Get store truncation state
     * 
     * @return <code>true</code> if truncation is allowed.
     * if truncation is allowed a set if files allocated during store initialization
     * are truncated to the original sizes. This reduces disk block allocation during I/O
     * and improves I/O performance.
     */
    public boolean isTruncationEnabled()                 { return truncEnabled; }
    /**
     * Return state of synchronous writes into store files.
     * 
     * @return <code>true</code> if synchronous writes are enabled.
     * synchronous writes force store to flush buffers and wait for physical write to be
     * completed at every write operation.
     */
    public boolean isSynchronousWriteEnabled()           { return syncEnabled; }
    /**
     * Return store discard scan interval.
     * 
     * @return minutes
     */
    public long getDiscardScanInterval()   { return scanIterInterval; }
    /**
     * Return amount of bytes processed at every discard scan attempt
     * 
     * @return discard scan bytes iteration interval
     */
    public long getDiscardScanBytes()           { return scanIterBytes; }
    /**
     * Get store write rate
     * @return write rate
     */
    public long getWriteRate()                          { return rate_write; }

    /**
     * Get state of the first discard scan.
     * <p>
     * If it is known that a very large store has been downsized and
     * the application just started
     * or a user changed store scan parameters
     * administrator may want to force re-compaction of a store before proceeding
     * forward. This procedure will take care of unused space quicker than
     * the regular compaction.
     * 
     * @return <code>false</code> if discard scan is pending, <code>true</code> if user
     * or a system already initiated discard load cycle forcefully
     */
    public boolean isFirstScanFinished()                        { return scanDone; }

    public String toString()
    {
        String str = "";

        str = "MStoreInfo[";
        str += "fileName=" + getFileName() + ",";
        str += "timeBoundCompactAvailable=" + isTimeBoundCompactAvailable() + ",";
        str += "truncactionEnabled=" + isTruncationEnabled() + ",";
        str += "syncWriteEnabled=" + isSynchronousWriteEnabled() + ",";
        str += "discardScanInterval=" + getDiscardScanInterval() + ",";
        str += "discardScanBytes=" + getDiscardScanBytes() + ",";
        str += "firstScanFinished=" + isFirstScanFinished() + ",";
        str += "freeSpace=" + getNotInUseSpace() + ",";
        str += "usedSpace=" + getInUseSpace() + ",";
        str += "fileSize=" + getSize() + ",";
        str += "writeRate=" + getWriteRate() + ",";
        // getAverageWriteTime and getWriteUsage are inherited from StoreInfo. They are not fields
        // of this class.
        str += "avgWriteTime=" + getAverageWriteTime() + ",";
        str += "writeUsage=" + getWriteUsage() + "]";

        return str;
    }

    /* unpack from composite data */
    MStoreInfo(CompositeData cd) throws Exception
    {
        super(cd);
    }
    
    /**
     * This builds the base part through super(cd) and then overwrites this class's fields. Boolean
     * and Long items are unboxed, so a missing item throws NullPointerException. rate_write is
     * never read here, so getWriteRate returns 0 on an instance built this way.
     */
    static public MStoreInfo from(CompositeData cd) throws Exception
    {
        if (cd == null)
            throw new IllegalArgumentException("composite data cannot be null");
        if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.MStoreInfo"))
            throw new IllegalArgumentException("composite data not of the right type");

        MStoreInfo data = new MStoreInfo(cd);
        data.fileName = (String) cd.get("fileName");
        data.timeBoundCompact = (Boolean) cd.get("timeBoundCompactAvailable");
        data.truncEnabled = (Boolean) cd.get("truncationEnabled");
        data.syncEnabled = (Boolean) cd.get("synchronousWriteEnabled");
        data.scanIterInterval =  (Long) cd.get("discardScanInterval");
        data.scanIterBytes =  (Long) cd.get("discardScanBytes");
        data.scanDone = (Boolean) cd.get("firstScanFinished");
        // The space fields are set again after super(cd), so these items take precedence over
        // whatever the superclass read.
        data.freeSpace = (Long) cd.get("freeSpace");
        data.usedSpace = (Long) cd.get("usedSpace");
        data.fileSize = (Long) cd.get("fileSize");
        return data;
    }
}
