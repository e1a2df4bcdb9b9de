/*
 * Holds details of a database-backed store (driver name, connection URL, user name and dialect)
 * alongside the message and swapped counts inherited from StoreInfo. Instances come either from an
 * admin MapMessage, whose constructor reads four named fields, or from from, which checks a
 * CompositeData and then copies the same four values under different keys.
 */
package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

public class DbStoreInfo extends StoreInfo
{
    private String driverName;
    private String url;
    private String userName;
    private String driverDialect;

    protected DbStoreInfo(MapMessage msg)
        throws JMSException
    {
        // The superclass reads its own fields from the message first.
        super(msg);
        driverName    = AdminUtils.getString(msg, "dbstore_driver_name");
        url           = AdminUtils.getString(msg, "dbstore_driver_url");
        userName      = AdminUtils.getString(msg, "dbstore_driver_username");
        driverDialect = AdminUtils.getString(msg, "dbstore_driver_dialect");
    }

    public String getDriverName()
    {
        return driverName;
    }

    public String getURL()
    {
        return url;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getDriverDialect()
    {
        return driverDialect;
    }

    public String toString()
    {
        // A null field prints as the text null through string concatenation.
        String tmp = "StoreInfo[";
        tmp += "driverName=" + getDriverName() + ",";
        tmp += "driverurl=" + getURL() + ",";
        tmp += "userName=" + getUserName() + ",";
        tmp += "driverDialect=" + getDriverDialect() + ",";
        tmp += "msgCount=" + getMsgCount() + ",";
        tmp += "swappedCount=" + getSwappedCount() + "]";

        return tmp;
    }

    /**
     * Leaves the four driver fields null, so from fills them after this returns.
     */
    DbStoreInfo(CompositeData data) throws Exception {
        super(data);
    }

    static public DbStoreInfo from(CompositeData data) throws Exception {
        // Rejects a null argument, and any composite whose type name is not this class's fully
        // qualified name, before anything is built.
        if (data == null)
            throw new IllegalArgumentException("composite data cannot be null");
        
        else if (!data.getCompositeType().getTypeName().equals(DbStoreInfo.class.getName()))
            throw new IllegalArgumentException("composite data not of the right type");
        
        DbStoreInfo info = new DbStoreInfo(data);
        // These keys differ from the MapMessage ones, so URL here matches dbstore_driver_url
        // there.
        info.driverDialect = (String) data.get("driverDialect");
        info.url = (String) data.get("URL");
        info.userName  = (String) data.get("userName");
        info.driverName = (String) data.get("driverName");
        return info;
    }
}
