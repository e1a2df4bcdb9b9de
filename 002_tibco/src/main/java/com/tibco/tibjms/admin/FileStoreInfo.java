package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Class FileStoreInfo
 * 
 * This class represents file-based message store information.
 *
 */
public class FileStoreInfo extends StoreInfo {
	
	/**
	 * Filled only by the MapMessage(resp) constructor and by from(); the type-suffixed constructor
	 * leaves them at null, 0 and false.
	 */
	private String fileName;
	private long fileMin;
	private boolean crcEnabled;
	private boolean truncEnabled;
	private boolean syncEnabled;
	
	/** 
     * creates an object from an admin mapmessage */
    protected FileStoreInfo(MapMessage resp) throws JMSException
    {
    	// The base constructor reads only message and swap counts. The space fields and
    	// fragmentation must be set here, or they stay at 0 and -1.
    	super(resp);
	    freeSpace = AdminUtils.getLong(resp, "free_space");
        usedSpace = AdminUtils.getLong(resp, "used_space");
        fileSize = AdminUtils.getLong(resp, "file_size");
        fragmentation = AdminUtils.getInt(resp, "frag");
        fileName = AdminUtils.getString(resp, "file");
        fileMin = AdminUtils.getLong(resp, "file_minimum");
        crcEnabled = AdminUtils.getBoolean(resp, "file_crc");
        truncEnabled = AdminUtils.getBoolean(resp, "file_truncate");
        syncEnabled = AdminUtils.getBoolean(resp, "file_sync");
    }

    /** 
     * creates an object from an admin mapmessage */
    protected FileStoreInfo(MapMessage resp, int type) throws JMSException
    {
    	// Only base fields are filled from the suffixed keys. File name, minimum and the three
    	// flags keep their defaults: null, 0 and false.
    	super(resp, type);
    }

    /**
     * Get the amount of disk space that can be reused in the store.
     *
     * <p>Space is reused when old messages are discarded or when
     * messages are transferred to a back-up store. The reusable
     * space will not be reclaimed if its amount is less than
     * <code>fileMin</code> (see {@link #getFileMinimum()}),
     * and <strong>compaction is disabled</strong> (see
     * {@link #isTruncationEnabled()}).
     *
     * @return Amount of reusable space.
     */
    public long getNotInUseSpace() { 
    	// Same field as the inherited getFreeSpace(), under the file-store name.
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
    public long getInUseSpace() {
    	return usedSpace;
    }

    /**
     * Get the total disk space currently allocated in the store.
     *
     * @return Total disk space allocated in the store.
     */
    public long getSize() {
    	return fileSize;
    }

    /**
     * Stays -1 for objects built by from(), because that path never reads a fragmentation value.
     */
    public int getFragmentation() {
    	return fragmentation;
    }
    
    /**
     * Get the file name.
     *
     * @return File name.
     */
    public String getFileName() { 
    	return fileName;
    }

    /**
     * Get the minimum file size.
     *
     * Space is not reclaimed unless the amount not in use
     * exceeds <code>fileMin</code> bytes.
     *
     * @return Minimum file size.
     */
    public long getFileMinimum() {
    	return fileMin;
    }

    /**
     * Get the CRC checksums option.
     *
     * If the option is enabled, a CRC (cyclic redundancy check)
     * checksum is computed for each record in the store.
     * When this option is set, the EMS server can detect a corrupted
     * record in the store and skip over it to an intact record.
     *
     * Enabling the option requires additional processing for
     * creating and verifying checksums.
     *
     * @return true if CRC checksums are enabled.
     */
    public boolean isCRCEnabled() {
    	return crcEnabled;
    }

    /**
     * Get the compaction setting.
     *
     * By default, space is reclaimed whenever it exceeds the
     * specified file minimum size (i.e., <code>fileMin</code>).
     * On certain operating systems, this will not by itself
     * free the space.
     *
     * If compaction is set to true,
     * the space will actually be freed,
     * in order to conserve disk space.
     * Turning compaction on can slow down store performance.
     *
     * @return true if compaction is enabled
     */
    public boolean isTruncationEnabled() {
    	return truncEnabled;
    }

    /**
     * Get the setting of synchronous writes.
     *
     * If the setting is true, writes are done synchronously to a
     * file store. This ensures that messages persisted
     * to the disk are not lost, even in the case of a server crash.
     *
     * @return true if synchronous writes are enabled.
     */
    public boolean isSynchronousWriteEnabled() {
    	return syncEnabled;
    }

    /**
     * Prints "StoreInfo[" like the memory store, and leaves out fragmentation.
     */
    public String toString() {
        String str = "StoreInfo[";
        str += "fileName=" + getFileName() + ",";
        str += "fileMinimum=" + getFileMinimum() + ",";
        str += "crcEnabled=" + isCRCEnabled() + ",";
        str += "truncactionEnabled=" + isTruncationEnabled() + ",";
        str += "syncWriteEnabled=" + isSynchronousWriteEnabled() + ",";
        str += "msgCount=" + getMsgCount() + ",";
        str += "msgBytes=" + getMsgBytes() + ",";
        str += "swappedCount=" + getSwappedCount() + ",";
        str += "swappedBytes=" + getSwappedBytes() + ",";
        str += "freeSpace=" + getNotInUseSpace() + ",";
        str += "usedSpace=" + getInUseSpace() + ",";
        str += "fileSize=" + getSize() + "]";
        return str;
    }

    /** 
     * creates an object from an open monitoring composite data */
    FileStoreInfo(CompositeData data) 
    	throws Exception
    {
    	// Package-private so that the only way in from outside is from(), which checks null and
    	// the type name first.
    	super(data);
    }

    public static FileStoreInfo from(CompositeData data) 
    	throws Exception 
    {
        if (data == null)
            throw new IllegalArgumentException("composite data cannot be null");

        // The type name must match exactly. Composite data for a memory store or a renamed type is
        // rejected here, before any field is read.
        if (!data.getCompositeType().getTypeName().equals("com.tibco.tibjms.admin.FileStoreInfo"))
            throw new IllegalArgumentException("composite data not of the right type");

    	// The base constructor reads the four counters first. Each cast below unboxes, so a
    	// missing key (null) throws NullPointerException and a value of another type throws
    	// ClassCastException.
    	FileStoreInfo rc = new FileStoreInfo(data);
    	rc.fileName						= (String) data.get("fileName");
    	rc.fileMin						= (Long) data.get("fileMinimum");
    	rc.crcEnabled					= (Boolean) data.get("CRCEnabled");
    	rc.truncEnabled					= (Boolean) data.get("truncationEnabled");
    	rc.syncEnabled					= (Boolean) data.get("synchronousWriteEnabled");
    	rc.freeSpace					= (Long) data.get("freeSpace");
    	rc.usedSpace					= (Long) data.get("usedSpace");
    	rc.fileSize						= (Long) data.get("fileSize");
        return rc;
    }
}
