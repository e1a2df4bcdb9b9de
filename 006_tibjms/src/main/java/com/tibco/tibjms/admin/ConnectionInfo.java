package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * ConnectionInfo class provides information about a
 * current connection to the server.
 * <p>
 * This class cannot be created directly by the API user. All
 * references to instances of this class come from administration
 * calls.
 */
public class ConnectionInfo
{
    /**
     * Connection type for a connection from a JMS Queue connection.
     */
    public static final String CONNECTION_TYPE_QUEUE   = "QUEUE";

    /**
     * Connection type for a connection from a JMS Topic connection.
     */
    public static final String CONNECTION_TYPE_TOPIC   = "TOPIC";

    /**
     * Connection type for a connection from a server route.
     */
    public static final String CONNECTION_TYPE_ROUTE   = "ROUTE";

    /**
     * Connection type for a connection from a FT server.
     */
    public static final String CONNECTION_TYPE_FT      = "FT";

    /**
     * Connection type when using Unified Messaging connection.
     */
    public static final String CONNECTION_TYPE_GENERIC = "CONNECTION";

    /**
     * Client type for a C (or C++) client connection.
     */
    public static final String CLIENT_TYPE_C           = "C";

    /**
     * Client type for a Java client connection.
     */
    public static final String CLIENT_TYPE_JAVA        = "J";

    /**
     * Client type for a C# (or .NET) client connection.
     */
    public static final String CLIENT_TYPE_CSHARP      = "#";

    /**
     * Client type for an unknown client connection (should not occur normally).
     */
    public static final String CLIENT_TYPE_UNKNOWN     = "<unknown>";

    /**
     * SSL Type -- no SSL connection.
     */
    public static final byte SSL_TYPE_NONE = 0;

    /**
     * SSL Type -- SSL connection.
     */
    public static final byte SSL_TYPE_SSL = 1;
    
    /**
     * SSL Type -- TCP connection.
     */
    @Deprecated
    public static final byte SSL_TYPE_TCP = 2;

    /**
     * Fields are set only by the message constructor or by from(). There are no setters, so an
     * instance does not change once it is built.
     */
    private long   ID;
    private String type;
    private String host;
    private String ipaddr;
    private int    clientSrcPort;
    private String clientID;
    private String userName;
    private String URL;
    private int    sessionCount;
    private int    consumerCount;
    private int    producerCount;
    private long   startTime;
    private long   currentTime;
    private VersionInfo     version;
    private int    uncommittedCount;
    private long   uncommittedSize;
    private String clientType;
    private boolean xa;
    private boolean ft;
    private boolean admin;
    private byte    ssl;
    private boolean started;

    /**
     * Reads one connection record from an admin reply. The AdminUtils getters here take no
     * default, so what a missing field yields is decided there. Only the version and the client
     * type get a fallback below.
     */
    protected ConnectionInfo(MapMessage msg) throws JMSException
    {
        ID              = AdminUtils.getLong(msg,   "connID");
        type            = AdminUtils.getString(msg, "connType");
        host            = AdminUtils.getString(msg, "host");
        ipaddr          = AdminUtils.getString(msg, "ipaddr");
        clientSrcPort   = AdminUtils.getInt(msg,    "port");
        clientID        = AdminUtils.getString(msg, "clientID");
        userName        = AdminUtils.getString(msg, "userName");
        URL             = AdminUtils.getString(msg, "URL");
        sessionCount    = AdminUtils.getInt(msg,    "cs");
        consumerCount   = AdminUtils.getInt(msg,    "cc");
        producerCount   = AdminUtils.getInt(msg,    "cp");
        startTime       = AdminUtils.getLong(msg,   "stime");
        currentTime     = AdminUtils.getLong(msg,   "ctime");
        // A major version of 0 is taken as "no version in the record". getVersionInfo can
        // therefore return null, and toString skips the field.
        version         = new VersionInfo(msg);
        if (version.getVersionMajor() == 0)
            version = null;
        uncommittedCount= AdminUtils.getInt(msg,    "uncomm");
        uncommittedSize = AdminUtils.getLong(msg,   "uncommSize");
        clientType      = AdminUtils.getString(msg, "cltype");
        // A missing client type becomes CLIENT_TYPE_UNKNOWN, so instances built from a message
        // never return null from getClientType.
        if (clientType == null)
            clientType = CLIENT_TYPE_UNKNOWN;
        
        xa              = AdminUtils.getBoolean(msg, "xa");
        ft              = AdminUtils.getBoolean(msg, "ft");
        admin           = AdminUtils.getBoolean(msg, "admin");
        // The value is kept as sent and is not checked against the SSL_TYPE constants.
        ssl             = AdminUtils.getByte(msg,    "ssl");
	started        = AdminUtils.getBoolean(msg, "started");
    }

    /**
     * Returns the robust connection ID.
     * @return the connection ID
     */
    public long getID()
    {
        return ID;
    }

    /**
     * Returns the connection type.
     * @return the connection type
     * @see #CONNECTION_TYPE_QUEUE
     * @see #CONNECTION_TYPE_TOPIC
     * @see #CONNECTION_TYPE_ROUTE
     * @see #CONNECTION_TYPE_FT
     * @see #CONNECTION_TYPE_GENERIC
     */
    public String getType()
    {
        return type;
    }

    /**
     * Returns the client host machine of the connection.
     * @return the client host
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Returns the client host machine address of the connection
     * in numeric form.
     * @return the client host address
     */
    public String getAddress()
    {
        return ipaddr;
    }

    /**
     * Returns the client's originating port number.
     * @return the port
     */
    public int getPort()
    {
        return clientSrcPort;
    }

    /**
     * Returns the client ID for the connection.
     * @return the client ID
     */
    public String getClientID()
    {
        return clientID;
    }

    /**
     * Returns the user name for the JMS connection.
     * @return the user name of the connection or null
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Returns the current number of sessions linked to this connection.
     * @return the number of sessions
     */
    public int getSessionCount()
    {
        return sessionCount;
    }

    /**
     * Returns the current number of consumers linked to this connection.
     * @return the number of consumers
     */
    public int getConsumerCount()
    {
        return consumerCount;
    }

    /**
     * Returns the current number of producers linked to this connection.
     * @return the number of producers
     */
    public int getProducerCount()
    {
        return producerCount;
    }

    /**
     * Returns the URL or ID of the client machine that connected.
     * For routes, this is the server name and URL of the target
     * for the route. For clients, this is typically the IP address
     * and port number of the client machine.
     * @return the URL of the server
     */
    public String getURL()
    {
        return URL;
    }

    /**
     * Returns the time when the connection was established.
     * The value is measured as the number of milliseonds since
     * January 1, 1970.
     * @return the Time of Creation
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Returns how long since the connection was established.
     * The value is measured as the number of milliseconds
     * since the connection was established.
     * @return the time since the connection was established
     */
    public long getUpTime()
    {
        // Derived from two server timestamps in the same record. For example, stime 1000 and ctime
        // 4500 give an up time of 3500 ms. The result depends only on those two values, not on the
        // local clock.
        return currentTime - startTime;
    }

    /**
     * Returns the version information for this server.
     * @return the server version information
     * @see VersionInfo
     */
    public VersionInfo getVersionInfo()
    {
        return version;
    }

    /**
     * Returns the number of currently uncommitted or unrolledback
     * messages for this connection. If such messages exist, this
     * indicates that one of more transactions are pending.
     * @return the current number of uncommitted messages
     */
    public int getUncommittedCount()
    {
        return uncommittedCount;
    }

    /**
     * Returns the size of the currently uncommitted or unrolledback
     * messages for this connection. If such messages exist, this
     * indicates that one of more transactions are pending.
     * @return the size of uncommitted messages
     */
    public long getUncommittedSize()
    {
        return uncommittedSize;
    }

    /**
     * Returns the client library era type.
     * @return the era type of the client
     * @see #CLIENT_TYPE_C
     * @see #CLIENT_TYPE_JAVA
     * @see #CLIENT_TYPE_CSHARP
     */
    public String getClientType()
    {
        return clientType;
    }

    /**
     * Returns true if the connection is an XA-type connection.
     * @return true if the connection is an XA connection
     */
    public boolean isXA()
    {
        return xa;
    }

    /**
     * Returns true if the connection originates from a FT server.
     * @return true if the connection is from a FT server
     */
    public boolean isFT()
    {
        return ft;
    }

    /**
     * Returns true if the connection is from the admin API.
     * @return true if the connection is from the admin API
     */
    public boolean isAdmin()
    {
        return admin;
    }

    /**
     * Returns the SSL type for this connection.
     * The following values are supported:
     * <ul>
     * <li>SSL_TYPE_NONE -- non SSL connection</li>
     * <li>SSL_TYPE_SSL -- SSL-type connection</li>
     * <li>SSL_TYPE_TCP -- TCP-type connection</li>
     * </ul>
     * @return the connection SSL type
     * @see #SSL_TYPE_NONE
     * @see #SSL_TYPE_SSL
     * @see #SSL_TYPE_TCP
     */
    public byte getSSLType()
    {
        return ssl;
    }

	 /**
     * Returns true if the connection has been started.
     * @return true if the connection has been started
     */
	public boolean isStarted() {
		return started;
	}
	
    /**
     * Creates a formatted representation of the connection information.
     * @return a formatted representation of the connection information
     */
    public String toString()
    {
        // Zero or absent values are left out. Port is omitted when 0, version when null, and the
        // SSL type unless it is above zero, so SSL_TYPE_NONE prints nothing. The xa, ft, admin and
        // started flags appear only when true.
        String s = "ConnectionInfo {";

        s += "ID=" + getID() + "; ";
        s += "type=" + getType() + "; ";
        s += "host=" + getHost() + "; ";
        s += "ipaddr=" + getAddress() + "; ";
        if (getPort() != 0)
            s += "port=" + getPort() + "; ";
        s += "clientID=" + getClientID() + "; ";
        s += "userName=" + getUserName() + "; ";
        s += "URL=" + getURL() + "; ";
        s += "sessionCount=" + getSessionCount() + "; ";
        s += "consumerCount=" + getConsumerCount() + "; ";
        s += "producerCount=" + getProducerCount() + "; ";
        s += "startTime=" + getStartTime() + "; ";
        s += "upTime=" + getUpTime() + "; ";
        if (version != null)
            s += "version=" + getVersionInfo() + "; ";
        s += "uncommittedCount=" + getUncommittedCount() + "; ";
        s += "uncommittedSize=" + getUncommittedSize() + "; ";
        s += "clientType=" + getClientType() + "; ";
        if (isXA())
            s += "xa; ";
        if (isFT())
            s += "ft; ";
        if (isAdmin())
            s += "admin; ";
        // The byte is compared as signed, so negative values are omitted as well as 0.
        if (getSSLType() > 0)
            s += "sslType=" + getSSLType() + "; ";
        
	if (isStarted())
		s += "started; ";
        s += " }";
        return s;
    }

    /**
     * Leaves every field at its Java default. from() assigns the fields afterwards.
     */
    ConnectionInfo()
    {
    }

    /**
     * Rebuilds an instance from JMX open data. The composite type name must equal this class name
     * exactly, or IllegalArgumentException is thrown. Each item is cast to its boxed type and
     * unboxed into a primitive field. A null item therefore throws NullPointerException, and an
     * item of another type throws ClassCastException.
     */
    public static ConnectionInfo from (CompositeData cd) throws Exception
    {
        if (cd == null)
            throw new IllegalArgumentException("composite data cannot be null");
        if (cd.getCompositeType().getTypeName().equals(
                "com.tibco.tibjms.admin.ConnectionInfo") == false)
            throw new IllegalArgumentException("composite data not of the right type");

        ConnectionInfo ci = new ConnectionInfo();
        ci.ID = (Long) cd.get("ID");
        ci.type = (String) cd.get("type");
        ci.host = (String) cd.get("host");
        ci.ipaddr = (String) cd.get("address");
        ci.clientSrcPort = (Integer) cd.get("port");
        ci.clientID = (String) cd.get("clientID");
        ci.userName = (String) cd.get("userName");
        ci.URL = (String) cd.get("URL");
        ci.sessionCount = (Integer) cd.get("sessionCount");
        ci.consumerCount = (Integer) cd.get("consumerCount");
        ci.producerCount = (Integer) cd.get("producerCount");
        ci.startTime = (Long) cd.get("startTime");
        // This is the inverse of getUpTime. For example, startTime 1000 and upTime 3500 store
        // currentTime 4500, so getUpTime returns 3500 again.
        ci.currentTime = ((Long) cd.get("upTime")).longValue() + ci.startTime;
        ci.version = VersionInfo.from((CompositeData) cd.get("versionInfo"));
        ci.uncommittedCount = (Integer) cd.get("uncommittedCount");
        ci.uncommittedSize = (Long) cd.get("uncommittedSize");
        // Unlike the message constructor, this path applies no CLIENT_TYPE_UNKNOWN fallback, so
        // the field holds whatever the item holds.
        ci.clientType = (String) cd.get("clientType");
        ci.xa = (Boolean) cd.get("XA");
        ci.ft = (Boolean) cd.get("FT");
        ci.admin = (Boolean) cd.get("admin");
        ci.started = (Boolean) cd.get("started");
        ci.ssl = (Byte) cd.get("SSLType");
        return ci;
    }
}
