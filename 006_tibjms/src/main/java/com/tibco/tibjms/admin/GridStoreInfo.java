package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * GridStoreInfo contains the configuration and status of the
 * Gemfire GRID storage component.
 *
 */

public class GridStoreInfo extends StoreInfo {

        private String gridURL;
        private String gridName;
	private long scanIterInterval;
	private long scanIterRows;
	private boolean scanDone;

	protected GridStoreInfo (MapMessage m) throws JMSException {
		super(m);
                gridURL = AdminUtils.getString(m, "grid_url");
                gridName = AdminUtils.getString(m, "grid_name");
		scanIterInterval = AdminUtils.getLong(m, "scan_iter_interval");
		// The scan row count is read from the key "scan_iter_bytes".
		scanIterRows = AdminUtils.getLong(m, "scan_iter_bytes");
		scanDone = AdminUtils.getBoolean(m, "scan_done");
	}

    /**
     * Gets the GemFire REST URL.
     * For example "http://localhost:8080"
     *
     */

    public String getGridURL() {
	return gridURL;
    }

    /**
     * Gets the GemFire REST name.
     */

    public String getGridName() {
	return gridName;
    }

	/**
	 * Gets the interval between scans.
	 *
	 */

	public long getScanInterval() {
	    return scanIterInterval;
	}

	/**
	 * Gets number of rows queried per retrieve request during a scan
	 *
	 */

	public long getScanRows() {
	    return scanIterRows;
	}

	/**
	 * determines if the first scan has completed since server startup
	 *
	 */
	public boolean isFirstScanFinished() {
		return scanDone;
	}


	/**
	 * Converts to string.
	 *
	 */

	public String toString() {
		String text = "GridStoreInfo[";

		text += "gridURL=" + getGridURL() + ",";
		text += "gridName=" + getGridName() + ",";
		text += "scanInterval=" + getScanInterval() + ",";
		text += "scanRows=" + getScanRows() + ",";
		text += "firstScanFinished=" + isFirstScanFinished();
			text += "]";
		return text;
	}

	/**
	 * Creates a {@link #GridStoreInfo} from the composite data
	 * @exception java.lang.Exception
	 */
	GridStoreInfo (CompositeData cd) throws Exception {
		super(cd);
	}

}
