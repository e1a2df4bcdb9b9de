package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * FTLStoreInfo contains the configuration and status of the 
 * FTL multicast collaboration component.
 *
 */

public class FTLStoreInfo extends StoreInfo {

	protected FTLStoreInfo (MapMessage m) throws JMSException {
		super(m);
	}

	/**
	 * Gets the FTL group's URL.
	 *
	 * @deprecated
	 */

	@Deprecated
	public String getFTLURL() {
	    // Always null; this class keeps no URL.
	    return null;
	}

	/**
	 * Gets the FTL application name.
	 *
	 * @deprecated
	 */

	@Deprecated
	public String getFTLAppName() {
	    // Always null; this class keeps no application name.
	    return null;
	}

	/**
	 * Converts to string.
	 * 
	 */

	public String toString() {
            // The result is always "FTLStoreInfo[]"; no fields are printed.
            String text = "FTLStoreInfo[";

	    text += "]";
            return text;
	}
	/**
	 * Creates a {@link #FTLStoreInfo} from the composite data
	 */
	FTLStoreInfo (CompositeData cd) throws Exception {
		super(cd);
	}
}
