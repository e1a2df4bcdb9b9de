package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * FileStoreInfo contains the configuration and status of the store configured as a file.
 * This class contains different information from the store info which
 * depends on the type of server storage used.
 *
 */

public class FileStoreInfo extends StoreInfo {

	private String fileName;
	private long fileMin;
	private boolean crcEnabled;
	private boolean truncEnabled;
	private boolean syncEnabled;
	private long rateWrite = 0;
	private int syncPercent;
	private boolean dropCache = false;
	private long autoCompact = 0;

	protected FileStoreInfo (MapMessage m) throws JMSException {
		super(m);

		// freeSpace, usedSpace, fileSize and fragmentation are inherited from StoreInfo.
		freeSpace = AdminUtils.getLong(m, "free_space");
		usedSpace = AdminUtils.getLong(m, "used_space");
		fileSize = AdminUtils.getLong(m, "file_size");
		fragmentation = AdminUtils.getInt(m, "frag");
		fileName = AdminUtils.getString(m, "file");
		fileMin = AdminUtils.getLong(m, "file_minimum");
		crcEnabled = AdminUtils.getBoolean(m, "file_crc");
		truncEnabled = AdminUtils.getBoolean(m, "file_truncate");
		syncEnabled = AdminUtils.getBoolean(m, "file_sync");
		rateWrite = AdminUtils.getLong(m, "rate_write");
		// -1 marks sync progress as not reported, and toString then leaves it out.
		syncPercent = AdminUtils.getInt(m, "sync_percent", -1);
	    dropCache = AdminUtils.getBoolean(m, "drop_cache");
        autoCompact = AdminUtils.getLong(m, "auto_compact");
	}
    /**
	 * @deprecated use {@link #FileStoreInfo(MapMessage)} instead
	 */

    @Deprecated
    protected FileStoreInfo (MapMessage m, int type) throws JMSException {
	// This deprecated form sets none of the file fields, so they keep their Java defaults;
	// rateWrite, dropCache and autoCompact are 0 or false.
	super(m, type);
    }

    /**
     * Get the number of seconds that must elapse with no consumer
     * existing for a destination before the destination is
     * defragmented. Note that the minimum granularity is seconds.
     */
    public long getDestinationDefrag() {
        return this.autoCompact;
    }
    /**
     * Returns the free space of the store (bytes).
     * Returns the unused portion of the store file size.
     *
     */

    public long getNotInUseSpace() {
	    return freeSpace;
    }


    /**
     * Returns the used space of the store (bytes).
     * Returns the total storage used by all persistent data.
     *
     */

    public long getInUseSpace() {
	    return usedSpace;
    }

    /**
     * Retrieves the total file size
     *
     * @return File size
     *
     */

    public long getSize() {
	    return fileSize;
    }

    /**
     * Returns the defragmentation percentage progress of the store file.
     *
     */

    public int getFragmentation() {
	    return fragmentation;
    }


    /**
     * Returns the file's name
     *
     * @return File name
     *
     */

    public String getFileName() {
	    return fileName;
    }

    /**
     * Returns the minimum file size. A new file cannot be configured
     * with size smaller than this.
     *
     */

    public long getFileMinimum() {
	    return fileMin;
    }

    /**
     * Returns the current disk writing rate (bytes per second).
     *
     */

    public long getWriteRate() {
        return rateWrite;
    }

    /**
     * Returns the synchronized writing progress.
     *
     */

    public int getSyncProgress() {
        return syncPercent;
    }

    /**
     * Returns CRC setting in the store configuration.
     *
     */

    public boolean isCRCEnabled() {
	    return crcEnabled;
    }


    /**
     * Returns truncation setting in the store configuration.
     *
     */

    public boolean isTruncationEnabled() {
	    return truncEnabled;
    }

    /**
     * Returns synchronized writing setting in the store configuration.
     *
     */

    public boolean isSynchronousWriteEnabled() {
	    return syncEnabled;
    }

    /**
     * Converts to string.
     *
     */

    public String toString() {
	String text = "FileStoreInfo[";

        text += "fileName=" + getFileName() + ",";
        text += "fileMinimum=" + getFileMinimum() + ",";
        text += "crcEnabled=" + isCRCEnabled() + ",";
        text += "truncactionEnabled=" + isTruncationEnabled() + ",";
        text += "syncWriteEnabled=" + isSynchronousWriteEnabled() + ",";
        text += "msgCount=" + getMsgCount() + ",";
        text += "msgBytes=" + getMsgBytes() + ",";
        text += "swappedCount=" + getSwappedCount() + ",";
        text += "swappedBytes=" + getSwappedBytes() + ",";
        text += "freeSpace=" + getNotInUseSpace() + ",";
        text += "usedSpace=" + getInUseSpace() + ",";
        text += "fileSize=" + getSize() + ",";
        text += "writeRate=" + getWriteRate() + ",";
		text += "avgWriteTime=" + getAverageWriteTime() + ",";
		text += "writeUsage=" + getWriteUsage() + ",";
        // dropCache is printed only when true.
        if (dropCache) {
            text += "dropCache=" + dropCache + ",";
        }
        text += "destinationDefrag=" + getDestinationDefrag();
        if (getSyncProgress() != -1) {
            text += ",syncProgress=" + getSyncProgress();
        }
	text += "]";
        return text;
    }
	/**
	 * Creates a {@link #FileStoreInfo} from the composite data
	 */
	FileStoreInfo (CompositeData cd) throws Exception {
		super(cd);
	}

	/**
	 * Only the fields listed here are read from the composite data. rateWrite, syncPercent and
	 * fragmentation are not set by it, so syncPercent stays 0 rather than -1. A missing item among
	 * the primitive fields throws when it is unboxed.
	 */
	public static FileStoreInfo from(CompositeData cd) throws Exception {
		if ( cd == null ) {
			throw new IllegalArgumentException("composite data cannot be null");
		}
		String tstr = cd.getCompositeType().getTypeName();
		if ( ! tstr.equals("com.tibco.tibjms.admin.FileStoreInfo") ) {
			throw new IllegalArgumentException("composite data not of the right type");
		}
        FileStoreInfo info = new FileStoreInfo(cd);
        info.fileName = (String) cd.get("fileName");
        info.fileMin = (Long) cd.get("fileMinimum");
        info.crcEnabled = (Boolean) cd.get("CRCEnabled");
        info.truncEnabled = (Boolean) cd.get("truncationEnabled");
        info.syncEnabled = (Boolean) cd.get("synchronousWriteEnabled");
        info.freeSpace = (Long) cd.get("freeSpace");
        info.usedSpace = (Long) cd.get("usedSpace");
        info.fileSize = (Long) cd.get("fileSize");
        info.dropCache = (Boolean) cd.get("dropCache");
        info.autoCompact = (Long) cd.get("autoCompact");
        return info;
	}

}
