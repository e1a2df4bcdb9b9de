package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * DestinationBridgeInfo class provides information about a
 * destination bridge exists between a source destination
 * and a target destination.
 */
public class DestinationBridgeInfo
{
    private int sourceType;
    private String sourceName;
    private int targetType;
    private String targetName;
    private String selector;

    /**
     * Stores the values as given without any checks. selector may be null, and pack then omits it.
     */
    public DestinationBridgeInfo(int sourceType, String sourceName,
                          int targetType, String targetName, String selector)
    {
        this.sourceType = sourceType;
        this.sourceName = sourceName;
        this.targetType = targetType;
        this.targetName = targetName;
        this.selector   = selector;
    }

    /**
     * The source comes from the top-level "dn" and "dt" fields, and the target from the nested
     * "bridge0" map. Only that one nested entry is read. If it is absent, TibjmsAdminException is
     * thrown and no target fields are set.
     */
    protected DestinationBridgeInfo(MapMessage msg) throws JMSException, TibjmsAdminException
    {
        sourceName = AdminUtils.getString(msg, "dn");
        sourceType = AdminUtils.getInt(msg,    "dt");

        MapMessage bridge0;

        if ((bridge0 = AdminUtils.getMapMsg(msg, "bridge0")) != null) {
            targetName = bridge0.getString("dn");
            targetType = bridge0.getInt("dt");
            selector   = bridge0.getString("sel");
        }
        else
            throw new TibjmsAdminException("Invalid destination bridge");
    }

    /**
     * Returns the parent destination type of the bridge.
     * @return the destination type (1 for a queue)
     */
    public int getSourceType()
    {
        return sourceType;
    }

    /**
     * Returns the parent destination name in the registered bridge.
     * @return the name of the parent destination in the bridge
     */
    public String getSourceName()
    {
        return sourceName;
    }

    /**
     * Returns the target destination type of the bridge.
     * @return the destination type (1 for a queue)
     */
    public int getTargetType()
    {
        return targetType;
    }

    /**
     * Returns the target destination name in the registered bridge.
     * @return the name of the target destination in the bridge
     */
    public String getTargetName()
    {
        return targetName;
    }

    /**
     * Returns the message selector for the bridge.
     * @return the message selector for the registered bridge
     */
    public String getSelector()
    {
        return selector;
    }

    /**
     * Writes the keys "st", "sn", "tt" and "tn", which differ from the "dn" and "dt" keys the
     * message constructor reads. A null selector writes no "sel" key at all, rather than a null
     * value.
     */
    protected void pack(MapMessage msg) throws JMSException
    {
        msg.setInt("st", sourceType);
        msg.setString("sn", sourceName);
        msg.setInt("tt", targetType);
        msg.setString("tn", targetName);
        if (selector != null)
            msg.setString("sel", selector);
    }

    /**
     * Creates a formatted representation of the bridge information.
     * @return formatted representation of the bridge information
     */
    public String toString()
    {
        String s = "DestinationBridgeInfo[source=";

        s += "'" + getSourceName() + "'";
        // destination type 1 is a queue
        s += ((getSourceType() == 1) ?
                ",queue" : ",topic");
        s += ",target='" + getTargetName() + "'";
        // Any target type other than 1, including 0, is printed as a topic. The same rule applies
        // to the source type above.
        s += ((getTargetType() == 1) ?
                ",queue" : ",topic");
        if (selector != null)
            s += ",selector='" + getSelector() + "'";
        s += "]";
        return s;
    }
}
