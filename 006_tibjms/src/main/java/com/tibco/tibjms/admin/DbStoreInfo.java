package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * DbStoreInfo is a structure that provides information about
 * a database file persistence store.
 * <p>
 * This class cannot be created directly by the API user.
 * A reference to an instance of this class comes from admin call.
 * @see StoreInfo
 */
public class DbStoreInfo extends StoreInfo
{
    /**
     * JDBC settings added on top of the common store fields kept by StoreInfo.
     */
    private String driverName;
    private String url;
    private String userName;
    private String driverDialect;

    protected DbStoreInfo(MapMessage msg) throws JMSException
    {
        // The common store fields are read from the same message by StoreInfo before the driver
        // fields.
        super(msg);

        driverName    = AdminUtils.getString(msg, "dbstore_driver_name");
        url           = AdminUtils.getString(msg, "dbstore_driver_url");
        userName      = AdminUtils.getString(msg, "dbstore_driver_username");
        driverDialect = AdminUtils.getString(msg, "dbstore_driver_dialect");
    }

    /**
     * Returns the driver name for the JDBC driver used by the database server.
     * @return the JDBC driver name
     */
    public String getDriverName()
    {
        return driverName;
    }

    /**
     * Returns the location of the database.
     * @return the database file location on the server
     */
    public String getURL()
    {
        return url;
    }

    /**
     * Returns the username assigned to the JDBC connection.
     * This value can be null if the JDBC database used
     * does not require a login.
     * @return the user name for the JDBC connection
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Returns the driver dialect of the JDBC driver.
     * @return the name of the dialect of the JDBC driver
     */
    public String getDriverDialect()
    {
        return driverDialect;
    }

    /**
     * Creates a formatted string representation of the database file store.
     * @return a formatted representation of the file store
     */
    public String toString()
    {
        // Driver fields are printed first, then the counters inherited from StoreInfo.
        String s = "DbStoreInfo[";

        s += "driverName=" + getDriverName() + ",";
        s += "driverurl=" + getURL() + ",";
        s += "userName=" + getUserName() + ",";
        s += "driverDialect=" + getDriverDialect() + ",";
        s += "msgCount=" + getMsgCount() + ",";
        s += "swappedCount=" + getSwappedCount() + ",";
        s += "avgWriteTime=" + getAverageWriteTime() + ",";
        s += "writeUsage=" + getWriteUsage() + "]";
        return s;
    }

    /**
     * Delegates to StoreInfo only. The four driver fields are assigned by from() afterwards.
     */
    DbStoreInfo(CompositeData cd) throws Exception
    {
        super(cd);
    }

    /**
     * The type name must be exactly DbStoreInfo, so composite data for another store type is
     * rejected. The "URL" item fills the url field.
     */
    public static DbStoreInfo from(CompositeData cd) throws Exception
    {
        if (cd == null)
            throw new IllegalArgumentException("composite data cannot be null");
        if (cd.getCompositeType().getTypeName().equals(
                "com.tibco.tibjms.admin.DbStoreInfo") == false)
            throw new IllegalArgumentException("composite data not of the right type");

        DbStoreInfo dbsi = new DbStoreInfo(cd);
        dbsi.driverDialect = (String) cd.get("driverDialect");
        dbsi.url = (String) cd.get("URL");
        dbsi.userName = (String) cd.get("userName");
        dbsi.driverName = (String) cd.get("driverName");
        return dbsi;
    }
}
