/*
 * Reads an FTL transport's settings from an admin map message. The superclass constructor reads
 * the common transport fields first. Four FTL string settings and a map of named constants follow,
 * the constants coming from numbered child messages "fconst0", "fconst1", …. toString appends
 * these after the superclass's common-parameter text.
 */
package com.tibco.tibjms.admin;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Represents an instance of an FTL transport.
 */
public class FTLTransportInfo extends TransportInfo {
    private String endpointName = null;
    private String subscriberName = null;
    private String matchString = null;
    private String exportFormat = null;
    private Map <String,String> constants = null;

    /**
     * Reads children in order until the first absent index, so a gap ends the scan. Duplicate
     * names keep the last value: fconst0 {n=a,v=1} and fconst1 {n=a,v=2}, with no fconst2, give
     * {a=2}.
     */
    private void _buildConstants (MapMessage message) throws JMSException {
        int holder = 0;
        MapMessage nextChild;

        // The post-increment looks up "fconst0" first and leaves holder at 1 for the next lookup.
        nextChild = AdminUtils.getMapMsg (message, "fconst" + holder++);
        while (nextChild != null) {
            String constName = nextChild.getString("n");
            String constVal = nextChild.getString ("v");
            // The map is created only when at least one constant exists, so constants stays null
            // if there are none.
            if (this.constants == null) {
                constants = new HashMap<String,String>();
            }
            constants.put (constName, constVal);

            nextChild = AdminUtils.getMapMsg (message, "fconst" + holder++);
        }
    }

    protected FTLTransportInfo(MapMessage m) throws JMSException {
        super(m, 4);
        endpointName = AdminUtils.getString (m, "ftl_en");
        subscriberName = AdminUtils.getString (m, "ftl_sn");
        matchString = AdminUtils.getString (m, "ftl_ms");
        exportFormat = AdminUtils.getString (m, "ftl_ef");
        _buildConstants (m);
    }
    
    /**
     * Getter method for this FTL client's Endpoint name.
     *
     */
    public String getEndpointName() {
        return this.endpointName;
    }
    
    /**
     * Getter method for this FTL client's Subscriber name.
     *
     */

    public String getSubscriberName() {
        return this.subscriberName;
    }
    
    /**
     * Getter method for this FTL client's match string.
     *
     */
    public String getMatchString() {
        return this.matchString;
    }
    
    /**
     * Getter method for this FTL client's export format.
     *
     */
    public String getExportFormat() {
        return this.exportFormat;
    }
    /**
     * Getter method for the fields/constants for this FTL client
     */
    public Map <String,String> getConstants() {
        // Returns the field itself, which is null when no constants were sent; changes a caller
        // makes to it alter this object.
        return this.constants;
    }

    /**
     * Converts into string.
     *
     */
    public String toString() {
        String text = "FTLTransport[" + commonParmsString();

        text += "Endpoint='" + getEndpointName() + "', ";
        text += "Subscriber='" + getSubscriberName() + "', ";
        text += "MatchString='" + getMatchString() + "', ";
        // HashMap iteration order is unspecified, so the order of constants in the output can
        // vary.
        if (constants != null) {
            for (Map.Entry entry : constants.entrySet()) {
                text += "Constant='" + (String)entry.getKey() + ":" + (String)entry.getValue() + "', ";
            }
        }
        text += "ExportFormat='" + getExportFormat() + "']";

        return text;
    }
    
}
