package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * A <code>FileStoreInfo</code> object holds information about a store
 * that uses file to save messages.
 */

public class FileStoreInfo extends StoreInfo {
    
    private String fileName;
    private long fileMin;
    private boolean crcEnabled;
    private boolean truncEnabled;
    private boolean syncEnabled;
    private long rateWrite;
    private boolean dropCache;
    private long autoCompact;
    
    
    /**
     * The last three fields are given defaults first, then overwritten from the message below.
     */
    protected FileStoreInfo(MapMessage msg) throws JMSException{
	super(msg);
	rateWrite = 0;  // default value for the last 3 attributes 
	dropCache = false;
	autoCompact = 0;
	this.freeSpace = AdminUtils.getLong(msg, "free_space");
	this.usedSpace = AdminUtils.getLong(msg, "used_space");
	this.fileSize = AdminUtils.getLong(msg, "file_size");
	this.fragmentation = AdminUtils.getInt(msg, "frag");
	this.fileName = AdminUtils.getString(msg, "file");
	this.fileMin = AdminUtils.getLong(msg, "file_minimum");
	this.crcEnabled = AdminUtils.getBoolean(msg, "file_crc");
	this.truncEnabled = AdminUtils.getBoolean(msg, "file_truncate");
	this.syncEnabled = AdminUtils.getBoolean(msg, "file_sync");
	this.rateWrite = AdminUtils.getLong(msg, "rate_write");
	this.dropCache = AdminUtils.getBoolean(msg, "drop_cache");
	this.autoCompact  = AdminUtils.getLong(msg, "auto_compact");
    }
	
    /**
     * This form reads only what the base class reads for the given flags; file-specific fields
     * keep Java defaults (null, 0, false).
     */
    protected FileStoreInfo(MapMessage msg, int flags) throws JMSException{
	super(msg, flags);}


    /**
     * Get the destination defrag (auto compact) value of the file store.
     */
    public long getDestinationDefrag(){ return autoCompact; }

    /**
     * Get the amount of space in bytes that is not currently used but can be used to
     * store more messages.
     */
    public long getNotInUseSpace() { return freeSpace; }

    /**
     * Get the amount of space, in bytes, that is currently used to store messages.
     */
    public long getInUseSpace() { return usedSpace; }

    /**
     * Get the file size of the store in bytes.
     */
    public long getSize() { return fileSize; }

    /**
     * Get the fragmentation of the file.
     */
    public int getFragmentation() { return fragmentation; }

    /**
     * Get the current name of the file that this filestore is writing to.
     */
    public String getFileName() { return fileName; }

    /**
     * Get current file minimum size of the filestore.
     */
    public long getFileMinimum() { return fileMin; }

    /**
     * Get the write rate of the filestore.
     */
    public long getWriteRate() {
        return rateWrite;
    }

    /**
     * Get whether CRC flag is currently enabled on the filestore.
     */
    public boolean isCRCEnabled() { return crcEnabled; }

    /**
     * Get whether truncation is currently enabled on the filestore.
     */
    public boolean isTruncationEnabled() { return truncEnabled; }

    /**
     * Get whether synchronous write is currently enabled on the filestore.
     */
    public boolean isSynchronousWriteEnabled() { return syncEnabled; }

    /**
     * Get a description of this object.
     */
    public String toString(){
	String print = "FileStoreInfo[";
	print += "fileName=" + this.getFileName() + ",";
	print += "fileMinimum=" + this.getFileMinimum() + ",";
	print += "crcEnabled=" + this.isCRCEnabled() + ",";
	print += "truncactionEnabled=" + this.isTruncationEnabled() + ",";
	print += "syncWriteEnabled=" + this.isSynchronousWriteEnabled() + ",";
	print += "msgCount=" + this.getMsgCount() + ",";
	print += "msgBytes=" + this.getMsgBytes() + ",";
	print += "swappedCount=" + this.getSwappedCount() + ",";
	print += "swappedBytes=" + this.getSwappedBytes() + ",";
	print += "freeSpace=" + this.getNotInUseSpace() + ",";
	print += "usedSpace=" + this.getInUseSpace() + ",";
	print += "fileSize=" + this.getSize() + ",";
	print += "writeRate=" + this.getWriteRate() + ",";
	print += "avgWriteTime=" + this.getAverageWriteTime() + ",";
	print += "writeUsage=" + this.getWriteUsage() + ",";
	// dropCache is printed only when set; a false value is omitted from the output.
	if (dropCache)
	    print += "dropCache=" + dropCache + ",";
	print += "destinationDefrag=" + this.getDestinationDefrag() + "]";
	
	return print;
    }

    /**
     * Create a file store info object from the given composite data.
     */
    FileStoreInfo(CompositeData cd) throws Exception {
	super(cd);
    }

    
    /**
     * Create certain fields of this class from the given composite data.  This
     * is a static method.
     * 
     * @return The FileStoreInfo object that is constructed
     * @throws Exception - error encountered
     * @throws IllegalArgumentException - composite data of the wrong type or for the wrong class
     */
    public static FileStoreInfo from(CompositeData cd) throws Exception {
	if (cd == null)
	    throw new IllegalArgumentException("composite data cannot be null");
	if (!cd.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.FileStoreInfo"))
	    throw new IllegalArgumentException("composite data not of the right type");
	
	// Base fields come from super(cd). rateWrite is never set from composite data, so
	// getWriteRate() returns 0 for objects built here.
	FileStoreInfo fsi = new FileStoreInfo(cd);
	fsi.fileName = (String)cd.get("fileName");  
	fsi.fileMin = ((Long)cd.get("fileMinimum")).longValue();
	fsi.crcEnabled = ((Boolean)cd.get("CRCEnabled")).booleanValue(); 
	fsi.truncEnabled = ((Boolean)cd.get("truncationEnabled")).booleanValue();
	fsi.syncEnabled = ((Boolean)cd.get("synchronousWriteEnabled")).booleanValue();
	fsi.freeSpace = ((Long)cd.get("freeSpace")).longValue();
	fsi.usedSpace = ((Long)cd.get("usedSpace")).longValue();
	fsi.fileSize = ((Long)cd.get("fileSize")).longValue();
	fsi.dropCache = ((Boolean)cd.get("dropCache")).booleanValue();
	fsi.autoCompact = ((Long)cd.get("autoCompact")).longValue();
	
	return fsi;
    }
	
    
}
