package com.tibco.tibjms.admin;

import static com.tibco.tibjms.admin.AdminUtils.getBoolean;
import static com.tibco.tibjms.admin.AdminUtils.getInt;
import static com.tibco.tibjms.admin.AdminUtils.getLong;
import static com.tibco.tibjms.admin.AdminUtils.getMapMsg;
import static com.tibco.tibjms.admin.AdminUtils.getShort;
import static com.tibco.tibjms.admin.AdminUtils.getString;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * ServerInfo contains comprehensive information about the server
 */

public class ServerInfo {

    /**
     * The server is standing-by in a fault tolerant pair.
     * <P>
     * Note: the standby state is no longer used in fault
     * tolerant servers.  It is kept in the list of server states for
     * compatibility.
     */
    @Deprecated
    public static final int SERVER_STANDBY     = 2;

    /**
     * The server is in fault tolerant standby mode, waiting for the active's
     * death.
     */
    public static final int SERVER_FT_STANDBY  = 3;

    /**
     * The server is active.
     */
    public static final int SERVER_ACTIVE    = 4;


    /**
     * Flag for {@link #setDetailedStatistics(int)};
     * indicates that statistics about producers should be collected.
     */
    public static final int DETAIL_PRODUCERS     = 0x0002;

    /**
     * Flag for {@link #setDetailedStatistics(int)};
     * indicates that statistics about consumers should be collected.
     */
    public static final int DETAIL_CONSUMERS     = 0x0004;

    /**
     * Flag for {@link #setDetailedStatistics(int)};
     * indicates that statistics about routes should be collected.
     */
    public static final int DETAIL_ROUTES        = 0x0008;

    /**
     * @deprecated Client trace channels are no longer supported.
     */
    @Deprecated
    public static final int DETAIL_CHANNELS      = 0x0010;

    /* internal for use in the implementation, do not call */
    static final int DETAIL_ALL = DETAIL_PRODUCERS |
                                  DETAIL_CONSUMERS |
                                  DETAIL_ROUTES |
                                  DETAIL_CHANNELS;

    /**
     * Parameter value to <code>enableClientTracing()</code>;
     * indicates that no tracing target is set (client tracing disabled).
     */
    public static final short CLIENT_TRACE_TARGET_NONE = 0;

    /**
     * Parameter value to <code>enableClientTracing()</code>;
     * indicates that tracing information should be written to stdout
     */
    public static final short CLIENT_TRACE_TARGET_STDOUT = 1;

    /**
     * Parameter value to <code>enableClientTracing()</code>;
     * indicates that tracing information should be written to stderr
     */
    public static final short CLIENT_TRACE_TARGET_STDERR = 2;

    /**
     * Parameter value to <code>enableClientTracing()</code>;
     * indicates that no filter is used
     */
    public static final short CLIENT_TRACE_FILTER_NONE = 0;

    /**
     * Parameter value to <code>enableClientTracing()</code>;
     * indicates that the filter is based on user name
     */
    public static final short CLIENT_TRACE_FILTER_USER = 1;

    /**
     * Parameter value to <code>enableClientTracing()</code>;
     * indicates that the filter is based on client id
     */
    public static final short CLIENT_TRACE_FILTER_CLIENTID = 2;

    /**
     * Parameter value to <code>enableClientTracing()</code>;
     * indicates that the filter is based on connection id
     */
    public static final short CLIENT_TRACE_FILTER_CONNID = 3;

    /**
     * Value returned by <code>getUserAuthLocations()</code>;
     * indicates that user authorization is performed using LDAP.
     */
    public static final int USER_AUTH_LOCATION_LDAP    = 1;

    /**
     * Value returned by <code>getUserAuthLocations()</code>;
     * indicates that user authorization is performed using the OS's
     * authorization service.
     */
    public static final int USER_AUTH_LOCATION_SYSTEM = 2;

    /**
     * Value returned by <code>getUserAuthLocations()</code>;
     * indicates that user authorization is performed using a local "users" file.
     */
    public static final int USER_AUTH_LOCATION_LOCAL = 3;

    /**
     * Value returned by <code>getUserAuthLocations()</code>;
     * indicates that user authorization is performed using JAAS.
     */
    public static final int USER_AUTH_LOCATION_JAAS = 4;

    /**
     * Indicates the server configuration is entirely performed using
     * a conf file.  See field, {@link #getServerConfigurationMode()},
     * to determine the current configuration method of the EMS server.
     */
    public static final int CONFIGURATION_MODE_CONF = 0;

    /**
     * Constant describing the role of a FTL (Disaster Recovery) server as
     * "Unknown".
     */
    public static final int FTLDR_ROLE_UNKNOWN = 0;

    /**
     * Constant describing the role of a FTL (Disaster Recovery) server as
     * "PrimarySite".
     */
    public static final int FTLDR_ROLE_PRIMARY_SITE = 1;

    /**
     * Constant describing the role of a FTL (Disaster Recovery) server as
     * "DRSite".
     */
    public static final int FTLDR_ROLE_DR_SITE = 2;

    /**
     * Constant describing the role of a FTL (Disaster Recovery) server as
     * "Standalone".
     */
    public static final int FTLDR_ROLE_STANDALONE = 3;

    /**
     * Constant describing the state of a FTL (Disaster Recovery) server as
     * "Unknown".
     */
    public static final int FTLDR_STATE_UNKNOWN = 0;

    /**
     * Constant describing the state of a FTL (Disaster Recovery) server as
     * "OutOfSync".
     */
    public static final int FTLDR_STATE_OUTOFSYNC = 1;

    /**
     * Constant describing the state of a FTL (Disaster Recovery) server as
     * "InSync".
     */
    public static final int FTLDR_STATE_INSYNC = 2;

    /**
     * @deprecated Used for if the server's config is XML based.
     * No longer supported.  Please use
     * {@link #CONFIGURATION_MODE_JSON CONFIGURATION_MODE_JSON}.
     */
    @Deprecated
    public static final int CONFIGURATION_MODE_XML = 1;

    /**
     * Indicates the server configuration is entirely performed using
     * a JSON configuration file.  See field, {@link #getServerConfigurationMode()},
     * to determine the current configuration method of the EMS server.
     */
    public static final int CONFIGURATION_MODE_JSON = 1;

    /* limits for the trace buffer size */
    private static final long TRACE_BUFFER_MINSIZE = 512L;
    private static final long TRACE_BUFFER_MAXSIZE = 64L * 1024L * 1024L;

    String serverName;
    boolean appliance;
    String configFile;
    String usersFile;
    String groupsFile;
    String topicsFile;
    String queuesFile;
    String aclsFile;
    String factoriesFile;
    String routesFile;
    String bridgesFile;
    String transportsFile;
    String tibrvcmFile;
    String durablesFile;
    String channelsFile;
    String storesFile;
    String store;
    long   store_minimum;
    long   store_minimum_sync;
    long   store_minimum_async;
    boolean store_truncate;
    boolean store_crc;
    boolean store_in_mem_rep;
    int    max_connections;
    long maxMsgMemory;
    long reserveMemory;
    long maxCltMsgSize;
    int destBacklogSwapout;
    long messagePoolBlockSize;
    long messagePoolSize;
    boolean msgswap;
    boolean use_fsync;
    long largeDestMemory;
    long largeDestCount;
    Vector listenPorts = new Vector();
    boolean authorization;
    Vector userAuth = new Vector();
    boolean routing;
    boolean flow_control;
    boolean multicast;
    int npsend_mode;
    int clockSyncInterval;
    int serverHeartbeatServer;
    int serverTimeoutServer;
    int clientHeartbeatServer;
    int serverTimeoutClient;
    int serverHeartbeatClient;
    int clientTimeoutServer;
    boolean trackMsgIds;
    boolean trackCorIds;
    boolean exitDiskErr;
    String healthCheckListen;
    String secondaryHealthCheckListen;
    String logFile;
    String secondaryLogFile;
    long   logFileMaxSize;
    int logFileMaxCount;
    TraceInfo logTraceInfo;
    TraceInfo conTraceInfo;
    TraceInfo bufTraceInfo;
    long bufTraceSize;
    // versions of trace info objects used to track if they need updating on server
    private TraceInfo _src_log = null;
    private TraceInfo _src_con = null;
    private TraceInfo _src_buf = null;
    boolean clitrc_supported;
    short   clitrc_target;
    short   clitrc_filterType;
    Object  clitrc_filterValue;
    long routeRecoverInterval;
    int routeRecoverCount;
    int server_rate_interval;
    boolean statistics;
    int detailedStat;
    int rate_interval;
    int cleanup_interval;
    long max_stat_memory;
    int multicast_stats;
    int xaDefaultTimeout;
    String  ft_active;
    int ft_heartbeat;
    int ft_activation;
    int ft_reconnect_timeout;
    boolean ft_failover_reread;
    boolean tibrv_transports;
    String hostname;
    String backupName;
    int pid;
    State state;
    String modulePath;
    VersionInfo versionInfo;
    boolean eval;
    int syncPercent;
    long startTime;
    long currentTime;
    String URL;
    String password;
    String sslPassword;
    String ftSSLPassword;
    int queueCount;
    int topicCount;
    int durableCount;
    int connectionCount;
    int clientConnectionCount;
    int adminConnectionCount;
    int consumerCount;
    int producerCount;
    int sessionCount;
    long pendingMsgCount;
    long pendingMsgSize;
    long logSize;
    long syncDBSize;
    long asyncDBSize;
    long inMsgCount;
    long outMsgCount;
    long inMsgSize;
    long outMsgSize;
    long inMsgRate;
    long outMsgRate;
    long inBytesRate;
    long outBytesRate;
    long msgMem;
    long msgMemPooled;
    long diskReadRate;
    long diskWriteRate;
    long diskReadOpsRate;
    long diskWriteOpsRate;
    SSLParams ftSSLParams;
    SSLParams sslParams;
    LDAPParams ldapParams = null; /* keep default null */
    FTLParams ftlParams = null; /* keep default null */
    boolean ssl_require_client_cert;
    boolean ssl_require_route_cert_only;
    boolean ssl_use_cert_username;
    String  ssl_cert_user_specname;

    private MessengerUtil messenger;

    boolean passwordChanged = false;
    boolean sslPasswordChanged = false;
    boolean ftSSLPasswordChanged = false;
    boolean maxMsgMemoryChanged = false;
    boolean msgswapChanged = false;
    boolean largeDestMemoryChanged = false;
    boolean largeDestCountChanged = false;
    boolean trackMsgIdsChanged = false;
    boolean trackCorIdsChanged = false;
    boolean exitDiskErrChanged = false;
    boolean authorizationChanged = false;
    boolean statisticsChanged = false;
    boolean server_rate_intervalChanged = false;
    boolean rate_intervalChanged = false;
    boolean cleanup_intervalChanged = false;
    boolean detailedStatChanged = false;
    boolean max_stat_memoryChanged = false;
    boolean multicast_statsChanged = false;
    boolean clitrc_changed = false;
    boolean bufTraceSizeChanged = false;

    int configurationMode = CONFIGURATION_MODE_CONF;

    String dbstore_classpath = null; /* keep default null */
    String dbstore_JDBC_driver_name = null; /* keep default null */
    String dbstore_JDBC_dialect = null; /* keep default null */
    String jre_library = null;
    String[] jre_options = null;

    int FTLDRSiteRole;
    int FTLDRState;
    long FTLDRPrimaryLastContact;

    /**
     * Clears every pending-change flag, so the next pack() sends nothing for these fields until a
     * setter changes a value again. The password values themselves are kept.
     */
    void resetChanges()
    {
        passwordChanged = false;
        sslPasswordChanged = false;
        ftSSLPasswordChanged = false;
        maxMsgMemoryChanged = false;
        msgswapChanged = false;
        largeDestMemoryChanged = false;
        largeDestCountChanged = false;
        trackMsgIdsChanged = false;
        trackCorIdsChanged = false;
        exitDiskErrChanged = false;
        authorizationChanged = false;
        statisticsChanged = false;
        server_rate_intervalChanged = false;
        rate_intervalChanged = false;
        cleanup_intervalChanged = false;
        detailedStatChanged = false;
        max_stat_memoryChanged = false;
        multicast_statsChanged = false;
        clitrc_changed = false;
        bufTraceSizeChanged = false;
    }

    /**
     * Builds a snapshot from an admin reply. Nothing here touches the server. Every setter only
     * changes this object and raises a change flag, and pack() later writes just the flagged
     * fields.
     */
    protected ServerInfo(MapMessage msg, String url, MessengerUtil messenger) throws JMSException
    {
        int i;
        String s;
        int autype;
        Vector jvmOpts;
        String s2;
        Map sslMap;

        URL = url;
        this.messenger = messenger;

        this.serverName = getString(msg,"server");
        appliance = getBoolean(msg,"appliance");
        this.configFile = getString(msg,"config");
        this.usersFile = getString(msg,"users");
        this.groupsFile = getString(msg,"groups");
        this.topicsFile = getString(msg,"topics");
        this.queuesFile = getString(msg,"queues");
        this.aclsFile = getString(msg,"acl_list");
        this.factoriesFile = getString(msg,"factories");
        this.routesFile = getString(msg,"routes");
        this.bridgesFile = getString(msg,"bridges");
        this.transportsFile = getString(msg,"transports");
        this.tibrvcmFile = getString(msg, "tibrvcm");
        this.durablesFile = getString(msg,"durables");
        this.channelsFile = getString(msg,"channels");
        this.storesFile = getString(msg,"stores");
        this.store = getString(msg,"store");
        this.store_minimum = getLong(msg,"storemin");
        this.store_minimum_sync = getLong(msg,"storemins");
        this.store_minimum_async = getLong(msg,"storemina");
        this.store_truncate = getBoolean(msg,"storetr");
        this.store_crc = getBoolean(msg,"storecrc");
        this.store_in_mem_rep = getBoolean(msg,"storeimr");
        this.max_connections = getInt(msg,"maxconns");
        this.maxMsgMemory = getLong(msg, "maxmsgmem");
        this.reserveMemory = getLong(msg, "reservemem");
        this.maxCltMsgSize = getLong(msg, "maxcltmsgsize");
        this.destBacklogSwapout = getInt(msg, "destblogswap");
        this.messagePoolBlockSize = getLong(msg, "msgpoolblocksize");
        this.messagePoolSize = getLong(msg, "msgpoolsize");
        this.msgswap = getBoolean(msg,"msgswap");
        this.use_fsync = getBoolean(msg,"enabfsync");
        this.largeDestMemory = getLong(msg,"largedestmem");
        this.largeDestCount = getLong(msg,"largedestct");
        // Listen entries are read as "listen0", "listen1", and so on, stopping at the first
        // missing index. An entry after a gap is never read.
        i = 0;
        while (true) {
            s = getString(msg,"listen" + i);
            if (s == null) break;
            this.listenPorts.addElement(s);
            i++;
        }
        this.authorization = getBoolean(msg,"authorization");
        // Authorization locations are read as "userauth0", "userauth1", and so on, stopping at the
        // first index that reads as 0. Valid locations start at 1, so 0 can serve as the end
        // marker.
        i = 0;
        while (true) {
            autype = getInt(msg,"userauth" + i);
            if (autype == 0) break;
            this.userAuth.addElement(new Integer(autype));
            i++;
        }
        this.routing = getBoolean(msg,"routing");
        this.flow_control = getBoolean(msg,"flow_control");
        this.multicast = getBoolean(msg,"multicast");
        this.npsend_mode = getInt(msg, "npsend_mode");
        this.clockSyncInterval = getInt(msg, "csi");
        this.serverHeartbeatServer = getInt(msg,"shbs");
        this.serverTimeoutServer = getInt(msg,"stms");
        this.clientHeartbeatServer = getInt(msg,"chbs");
        this.serverTimeoutClient = getInt(msg,"stmc");
        this.serverHeartbeatClient = getInt(msg,"shbc");
        this.clientTimeoutServer = getInt(msg,"ctms");
        this.trackMsgIds = getBoolean(msg, "trackmsgids");
        this.trackCorIds = getBoolean(msg, "trackcorids");
        this.exitDiskErr = getBoolean(msg, "exitdiskerr");
        this.healthCheckListen = getString(msg, "healthchecklisten");
        this.secondaryHealthCheckListen = getString(msg, "sechealthchecklisten");
        this.logFile = getString(msg,"logfile");
        this.secondaryLogFile = getString(msg,"secondary_logfile");
        this.logFileMaxSize = getLong(msg,"logmaxsize");
        this.logFileMaxCount = getInt(msg,"logmaxcount");

        this.logTraceInfo = 
            new TraceInfo(getMapMsg(msg,"logtrace"));
        this.conTraceInfo = 
            new TraceInfo(getMapMsg(msg,"contrace"));
        this.bufTraceInfo = 
            new TraceInfo(getMapMsg(msg,"buftrace"));

        this.bufTraceSize = getLong(msg, "buftracesize");

        // The three snapshots are separate TraceInfo objects built from the set, add and remove
        // values received from the server. pack() compares each live trace setting against its
        // snapshot and sends it only when they differ, so an unchanged trace setting is never
        // written back.
        _src_log = new TraceInfo(logTraceInfo.set, logTraceInfo.add, logTraceInfo.remove);
        _src_con = new TraceInfo(conTraceInfo.set, conTraceInfo.add, conTraceInfo.remove);
        _src_buf = new TraceInfo(bufTraceInfo.set, bufTraceInfo.add, bufTraceInfo.remove);

        // Client tracing counts as supported only when the server sent a "clitrc" item. When it is
        // absent, the client trace fields keep their defaults and pack() never sends a client
        // trace map, even after enableClientTracing() or disableClientTracing() is called.
        clitrc_supported = msg.itemExists("clitrc");
        if (clitrc_supported) {
            clitrc_target     = getShort(msg, "clitrc");
            if (clitrc_target == CLIENT_TRACE_TARGET_NONE) {
                clitrc_filterType  = CLIENT_TRACE_FILTER_NONE;
                clitrc_filterValue = null;
            }
            else {
                // The filter is chosen in a fixed order: user name first, then client id, then
                // connection id. If several were present, only the first one found is kept.
                clitrc_filterValue = getString(msg, "clitrcuser");
                if (clitrc_filterValue != null) {
                    clitrc_filterType  = CLIENT_TRACE_FILTER_USER;
                }
                else if ((clitrc_filterValue = getString(msg, "clitrcclientid")) != null) {
                    clitrc_filterType  = CLIENT_TRACE_FILTER_CLIENTID;
                }
                else {
                    // A connection id of 0 means no connection filter, so the target stays enabled
                    // with filter type NONE and a null value.
                    long cid = getLong(msg, "clitrcconnid");
                    if (cid == 0) {
                        clitrc_filterType = CLIENT_TRACE_FILTER_NONE;
                    }
                    else {
                        clitrc_filterType = CLIENT_TRACE_FILTER_CONNID;
                        clitrc_filterValue = new Long(cid);
                    }
                }
            }
        }

        this.routeRecoverInterval = getLong(msg, "rrrate");
        this.routeRecoverCount = getInt(msg, "rrcount");
        this.server_rate_interval = getInt(msg, "srvrate");
        this.statistics = getBoolean(msg, "statistics");
        this.detailedStat = getInt(msg, "detstat");

        this.rate_interval = getInt(msg, "statrate");
        this.cleanup_interval = getInt(msg, "statclean");
        this.max_stat_memory = getLong(msg, "maxstat");
        this.multicast_stats = getInt(msg,"multicast_stats");

        this.xaDefaultTimeout = getInt(msg, "xa_default_timeout");
        this.ft_active = getString(msg,"ft_active");
        this.ft_heartbeat = getInt(msg,"ft_heartbeat");
        this.ft_activation = getInt(msg,"ft_activation");
        this.ft_reconnect_timeout = getInt(msg,"ftrecontime");
        this.ft_failover_reread = getBoolean(msg,"ft_failover_reread");
        this.tibrv_transports = getBoolean(msg,"rvtport");

        this.hostname = getString(msg,"hostname");
        this.backupName = getString(msg,"ftbackup");
        this.pid = getInt(msg,"pid");

        this.state = new State(msg);
        this.modulePath = getString(msg,"mpath");
        this.versionInfo = new VersionInfo(msg);
        this.eval = getBoolean(msg,"eval");
        // -1 marks a server that sent no sync percentage. toString() leaves the field out in that
        // case.
        this.syncPercent = getInt(msg,"syncpercent", -1);
        this.startTime = getLong(msg,"stime");
        this.currentTime = getLong(msg,"ctime");


        this.queueCount = getInt(msg,"queuenum");
        this.topicCount = getInt(msg,"topicnum");
        this.connectionCount = getInt(msg,"connnum");
        // -1 marks counts the server did not send. toString() prints the client and admin counts
        // only when the client count is 0 or more.
        this.clientConnectionCount = getInt(msg,"cconnnum",-1);
        this.adminConnectionCount = getInt(msg,"aconnnum",-1);
        this.sessionCount = getInt(msg,"sessnum");
        this.producerCount = getInt(msg,"prodnum");
        this.consumerCount = getInt(msg,"consnum");
        this.durableCount = getInt(msg,"durablenum");
        this.pendingMsgCount = getLong(msg,"pendcount");
        this.pendingMsgSize = getLong(msg,"pendsize");
        this.logSize = getLong(msg,"logsize");
        this.syncDBSize = getLong(msg,"syncsize");
        this.asyncDBSize = getLong(msg,"asyncsize");
        this.inMsgCount = getLong(msg,"inmct");
        this.outMsgCount = getLong(msg,"outmct");
        this.inMsgSize = getLong(msg,"inmsz");
        this.outMsgSize = getLong(msg,"outmsz");
        this.inMsgRate = getLong(msg,"inrm");
        this.outMsgRate = getLong(msg,"outrm");
        this.inBytesRate = getLong(msg,"inrb");
        this.outBytesRate = getLong(msg,"outrb");
        this.msgMem = getLong(msg, "msgmem");
        this.msgMemPooled = getLong(msg, "msgmempooled");
        this.diskReadRate = getLong(msg, "dbrb");
        this.diskWriteRate = getLong(msg, "dbwb");
        this.diskReadOpsRate = getLong(msg, "dbrc");
        this.diskWriteOpsRate = getLong(msg, "dbwc");

        // An ftSSL map that is missing or empty leaves ftSSLParams null.
        MapMessage mm = getMapMsg(msg,"ftSSL");
        if (mm != null) {
            sslMap = new HashMap();
            MessengerUtil.messageToMap(mm, sslMap);
            if (!sslMap.isEmpty()) {
                this.ftSSLParams = new SSLParams(sslMap);
                this.ftSSLParams.fixParams();
            }
        }

        mm = getMapMsg(msg, "SSL");
        if (mm != null)
        {
            sslMap = new HashMap();
            MessengerUtil.messageToMap(mm, sslMap);
            Object o;
            // These four server-level SSL flags are taken out of the map before SSLParams is
            // built, so they are never passed on as SSL parameters. A value of the wrong type is
            // still removed but ignored, and the field keeps its default.
            if ((o = sslMap.remove("sslclientcert")) != null &&
                o instanceof Boolean)
            {
                ssl_require_client_cert = ((Boolean)o).booleanValue();
            }
            if ((o = sslMap.remove("sslrtcertonly")) != null &&
                o instanceof Boolean)
            {
                ssl_require_route_cert_only = ((Boolean)o).booleanValue();
            }
            if ((o = sslMap.remove("sslusecertname")) != null &&
                o instanceof Boolean)
            {
                ssl_use_cert_username = ((Boolean)o).booleanValue();
            }
            if ((o = sslMap.remove("sslcertspecname")) != null &&
                o instanceof String)
            {
                ssl_cert_user_specname = (String) o;
            }
            // If the map held only the flags above, sslParams stays null.
            if (!sslMap.isEmpty()) {
                this.sslParams = new SSLParams(sslMap);
                this.sslParams.fixParams();
            }
        }

        mm = getMapMsg(msg, "LDAP");
        if (mm != null) {
            sslMap = new HashMap();
            MessengerUtil.messageToMap(mm, sslMap);
            // An empty LDAP map leaves ldapParams null, like the other nested parameter maps.
            if (!sslMap.isEmpty()) {
                this.ldapParams = new LDAPParams(sslMap);
            }
        }

        mm = getMapMsg(msg, "FTL");
        if (mm != null) {
            sslMap = new HashMap();
            MessengerUtil.messageToMap(mm, sslMap);
            if (!sslMap.isEmpty()) {
                this.ftlParams = new FTLParams(sslMap);
            }
        }

        // A server that omits "cfgmode" is treated as conf-file configured.
        this.configurationMode = getInt(msg, "cfgmode", CONFIGURATION_MODE_CONF);

        this.dbstore_classpath = getString(msg, "dbstorecp");
        this.dbstore_JDBC_driver_name = getString(msg, "dbsdrvrname");
        this.dbstore_JDBC_dialect = getString(msg, "dbsdialect");

        this.jre_library = getString(msg,"jvmlib");
        jvmOpts = new Vector();
        // JVM options are read from "jvmopt0" up to the first missing index. jre_options stays
        // null, not an empty array, when there are none.
        s2 = getString(msg,"jvmopt0");
        i = 1;
        while (s2 != null) {
            jvmOpts.add(s2);
            s2 = getString(msg,"jvmopt"+i);
            ++i;
        }
        if (jvmOpts.size() > 0) {
            this.jre_options = new String[jvmOpts.size()];
            for (i=0; i < jvmOpts.size(); ++i) {
                this.jre_options[i] = (String)jvmOpts.get(i);
            }
        }

        // Missing disaster recovery fields fall back to the Unknown role and state, and to a last
        // contact time of 0.
        FTLDRSiteRole = getInt(msg, "drsiterole", FTLDR_ROLE_UNKNOWN);
        FTLDRState = getInt(msg, "drstate", FTLDR_STATE_UNKNOWN);
        FTLDRPrimaryLastContact = getLong(msg, "drlast", 0L);
    }

    /**
     * Returns the config file name of the server.
     * 
     * @see #getServerConfigurationMode()
     */
    public String getConfigFile()          { return configFile; }
    /**
     * Returns the users file name of the server.
     */ 
    public String getUsersFile()           { return usersFile; }
    /**
     * Returns the groups file name of the server.
     */ 
    public String getGroupsFile()          { return groupsFile; }
    /**
     * Returns the topics file name of the server.
     * 
     * @see #getServerConfigurationMode()
     */ 
    public String getTopicsFile()          { return topicsFile; }
    /**
     * Returns the queues file name of the server.
     * 
     * @see #getServerConfigurationMode()
     */ 
    public String getQueuesFile()          { return queuesFile; }
    /**
     * Returns the acls file name of the server.
     */
    public String getACLsFile()            { return aclsFile; }
    /**
     * Returns the factories file name of the server.
     * 
     * @see #getServerConfigurationMode()
     */ 
    public String getFactoriesFile()       { return factoriesFile; }
    /**
     * Returns the routes file name of the server.
     * 
     * @see #getServerConfigurationMode()
     */ 
    public String getRoutesFile()          { return routesFile; }
    /**
     * Returns the bridges file name of the server.
     */
    public String getBridgesFile()         { return bridgesFile; }
    /**
     * Returns the transports file name of the server.
     */ 
    public String getTransportsFile()      { return transportsFile; }
    /**
     * Returns the tibrvcm file name of the server.
     */ 
    public String getTibrvcmFile()         { return tibrvcmFile; }
    /**
     * Returns the durables file name of the server.
     * 
     * @see #getServerConfigurationMode()
     */ 
    public String getDurablesFile()        { return durablesFile; }
    /**
     * @deprecated Client trace channels are no longer supported.
     */
    @Deprecated
    public String getChannelsFile()        { return channelsFile; }
    /**
     * Returns the stores file name of the server.
     */ 
    public String getStoresFile()          { return storesFile; }

    /**
     * Returns the number of milli seconds between route connection
     * recovery attempts.
     *
     * @return the number of milli seconds between route connection
     * recovery attempts
     */ 
    public long    getRouteRecoverInterval()  { return (routeRecoverInterval * 1000); }

    /**
     * Returns the maximum route connection recover attempts.
     *
     * @return the maximum route connection recover attemts
     */ 
    public int     getRouteRecoverCount()  { return routeRecoverCount; }

    /**
     * Returns the server rate interval, in millisecond units.
     *
     * @return server rate interval
     */ 
    public long    getServerRateInterval()
    {
        // Multiplying by 1000L widens the value to long before the multiply, so large second
        // counts do not overflow int. For example, 3,000,000 s becomes 3,000,000,000 ms.
        return (server_rate_interval * 1000L);
    }

    /**
     * Returns the rate interval, in millisecond units.
     *
     * @return rate interval
     */ 
    public long    getRateInterval()
    {
        return (rate_interval * 1000L);
    }


    /**
     * Returns the interval in which the server deletes old statistics,
     * in millisecond units.
     *
     * @return cleanup interval
     */ 
    public long    getStatisticsCleanupInterval()
    {
        return (cleanup_interval * 1000L);
    }
   
    /**
     * Return an indication of whether the server is collecting statistics
     * on its destinations.
     *
     * @return true if the server is collecting statistics on its
     * destinations, false otherwise
     */ 
    public boolean isStatisticsEnabled()  { return statistics; }

    /**
     *  Returns the flags for detailed producer, consumer or route
     *  statistics the server is registering.
     */
    public int     getDetailedStatistics()  { return detailedStat; }

    /**
     * Returns the maximum amount of memory, in bytes, that the server
     * uses when registering statistics on its destinations.
     *
     * @return the maximum amount of memory used for statistics
     */
    public long    getMaxStatisticsMemory()     { return max_stat_memory; }

    /**
     * @deprecated
     */
    @Deprecated
    public long    getMulticastStatisticsInterval() { return (multicast_stats * 1000L); }

    /**
     * Returns the default XA transaction timeout.
     */
    public int     getXADefaultTimeout()	{ return xaDefaultTimeout; }

    /**
     * Sets the server rate interval.
     * The server rate interval is set to the provided milli seconds,
     * rounded to the nearest second; the value must be a minimum of 1 second.
     *
     * @param milliSeconds the server rate interval
     *
     * @exception IllegalArgumentException if interval is invalid
     */ 
    public void setServerRateInterval(long milliSeconds)
        throws IllegalArgumentException
    {
        // round milliseconds to the nearest second:
        int secs = (int) ((milliSeconds + 500) / 1000);

        // Rounding happens before the check, so 499 ms rounds to 0 and is rejected, while 500 ms
        // rounds to 1 s and is accepted.
        if (secs < 1)
        {
            throw new IllegalArgumentException(
                    "value below minimum of 1 second");
        }

        // Setting the value it already holds leaves the change flag alone, so pack() does not
        // resend it. The other setters follow the same pattern.
        if (server_rate_interval == secs)
            return;

        server_rate_interval = secs;
        server_rate_intervalChanged = true;
    }

    /**
     * Sets the rate interval.
     * The rate interval is set to the provided milli seconds,
     * rounded to the nearest second; the value must be greater than or equal to 0.
     *
     * @param milliSeconds the rate interval
     *
     * @exception IllegalArgumentException if interval is invalid
     */ 
    public void setRateInterval(long milliSeconds)
        throws IllegalArgumentException
    {
        // round milliseconds to the nearest second:
        int secs = (int) ((milliSeconds + 500) / 1000);

        // Integer division truncates toward zero, so inputs down to -1499 ms round to 0 and are
        // accepted. Only -1500 ms or less gives -1 and is rejected.
        if (secs < 0)
        {
            throw new IllegalArgumentException(
                    "negative value");
        }

        if (rate_interval == secs)
            return;

        rate_interval = secs;
        rate_intervalChanged = true;
    }

    /**
     * Sets the statistics cleanup interval.
     * The statistics cleanup interval is set to the provided milli seconds,
     * rounded to the nearest second; the value must be greater than or equal to 0.
     *
     * @param milliSeconds the statistics cleanup interval
     *
     * @exception IllegalArgumentException if interval is invalid
     */
    public void setStatisticsCleanupInterval(long milliSeconds)
        throws IllegalArgumentException
    {
        // round milliseconds to the nearest second:
        int secs = (int) ((milliSeconds + 500) / 1000);

        if (secs < 0)
        {
            throw new IllegalArgumentException(
                    "negative value");
        }

        if (cleanup_interval == secs)
            return;

        cleanup_interval = secs;
        cleanup_intervalChanged = true;
    }

    /**
     * Enables or disables statistics
     *
     * @param enabled Indicates whether statistics will be enabled
     */ 
    public void  setStatisticsEnabled(boolean enabled)
    {
        if (statistics == enabled)
            return;

        statistics = enabled;
        statisticsChanged = true;
    }

    /**
     * Specifies which detailed statistics will be collected.
     *
     * @param detailedStat The detailed statistics type
     *
     * @exception IllegalArgumentException if flags outside DETAIL_ALL are set
     */
    public void  setDetailedStatistics(int detailedStat)
        throws IllegalArgumentException
    {
        // no bits outside ServerInfo.DETAIL_ALL may be set:
        if ((detailedStat & (~ServerInfo.DETAIL_ALL)) != 0)
        {
            throw new IllegalArgumentException(
                "Invalid parameter, extra flags detected");
        }

        // Any mix of the DETAIL_* bits, including 0, passes the mask check. For example, 0x0006
        // asks for both producers and consumers.
        if (this.detailedStat == detailedStat)
            return;

        this.detailedStat = detailedStat;
        detailedStatChanged = true;
    }


    /**
     * Sets the the max statistics memory.
     * The max statistics memory must be greater than or
     * equal to 65536 bytes (64KB)
     * or must be 0
     *
     * @param maxStatisticsMemory statistics memory, 0 or at least 64 KB
     *
     * @exception IllegalArgumentException if value is invalid
     */ 
    public void  setMaxStatisticsMemory(long maxStatisticsMemory)
        throws IllegalArgumentException
    {
        // Zero is allowed on its own, and any other value must be at least 65536. For example,
        // 65535 throws and 65536 is accepted.
        if (maxStatisticsMemory != 0 &&
            (maxStatisticsMemory < (64 * 1024)))
        {
            throw new IllegalArgumentException(
                "value below minimum of 64KB");
        }

        if (this.max_stat_memory == maxStatisticsMemory)
            return;

        max_stat_memory = maxStatisticsMemory;
        max_stat_memoryChanged = true;
    }

    /**
     * @deprecated Statistics are no longer collected for 
     *             multicast destinations.
     */
    @Deprecated
    public void  setMulticastStatisticsInterval(long milliSeconds)
        throws IllegalArgumentException
    {
        // round milliseconds to the nearest second:
        int secs = (int) ((milliSeconds + 500) / 1000);

        if (secs < 0)
        {
            throw new IllegalArgumentException(
                    "negative value");
        }

        if (multicast_stats == secs)
            return;

        multicast_stats = secs;
        multicast_statsChanged = true;
    }

    /**
     * Returns the name of the server.
     */ 
    public String  getServerName()         { return serverName; }

    /**
     * Returns the server hostname 
     */
    public String  getServerHostname()         { return hostname; }

    /**
     * Returns true if the server is running on
     * the EMS Appliance.
     */ 
    public boolean  isAppliance()         { return appliance; }

    /**
     * Returns the name and path of the server's log file.
     */ 
    public String  getLogFileName()          { return logFile; }

    /**
     * Returns the name and path of the secondary server's log file.
     */
    public String  getSecondaryLogFileName() { return secondaryLogFile; }

    public long  getLogFileMaxSize()   { return logFileMaxSize; }
    public int   getLogFileMaxCount()  { return logFileMaxCount; }

    /**
     * Returns a new array on every call, so changing it does not touch listenPorts.
     */
    public String[] getListenPorts()
    {
        String[] ports = new String[listenPorts.size()];
        for (int i = 0; i < listenPorts.size(); i++)
            ports[i] = (String)listenPorts.elementAt(i);
        return ports;
    }

    public String  getBackupName()  { return backupName; }

    public int     getProcessId()   { return pid; }
    /**
     * @deprecated Use the newer method {@link #getStateObj()}
     */
    @Deprecated
    public int     getState()       { return state.classicGet(); }
    public State   getStateObj()    { return state; }

    public String  getRuntimeModulePath() { return modulePath; }
    public VersionInfo getVersionInfo() { return versionInfo; }
    public boolean isEvaluation() { return eval; }
    public int     getOverallSyncProgress() { return syncPercent; }
    public String  getURL()         {
        // When no URL was given, a fixed local URL is reported instead of null.
        if (URL == null) {
            return "tcp://localhost:7222";
        }
        return URL;
    }
    public String  getFaultTolerantURL() { return ft_active; }
    public int     getFaultTolerantHeartbeat() { return ft_heartbeat; }
    public int     getFaultTolerantActivation() { return ft_activation; }
    public int     getFaultTolerantReconnectTimeout() { return ft_reconnect_timeout; }

    /**
     * @deprecated No longer supported.
     */
    @Deprecated
    public boolean getFaultTolerantFailoverReread() { return ft_failover_reread; }
    public long    getStartTime()   { return startTime; }
    /**
     * Both times come from the same reply, so this is the uptime when the reply was built, not
     * now.
     */
    public long    getUpTime()   { return (currentTime - startTime); }
    public boolean isTibrvTransportsEnabled() { return tibrv_transports; }

    /**
     * @deprecated Always returns false.
     */
    @Deprecated
    public boolean isTibssTransportsEnabled() { return false; }
    public boolean isAuthorizationEnabled() { return authorization; }
    public int[] getUserAuthLocations()
    {
        // Returns null rather than an empty array when no locations were sent.
        if (userAuth.isEmpty())
            return null;

        int[] is = new int[userAuth.size()];

        for (int i = 0; i < userAuth.size(); i++) {
            is[i] = ((Integer)userAuth.get(i)).intValue();
        }
        return is;
    }
    /**
     * Builds a comma-separated list such as "ldap,local" for toString(). Codes outside the known
     * constants print as "<unknown>".
     */
    private String _userAuthString()
    {
        if (userAuth == null || userAuth.size() == 0)
            return null;

        String ret = "";
        for (int i = 0; i < userAuth.size(); i++)
        {
            if (i != 0)
                ret += ",";
            switch (((Integer)userAuth.get(i)).intValue())
            {
            case USER_AUTH_LOCATION_LDAP:   ret += "ldap";   break;
            case USER_AUTH_LOCATION_SYSTEM: ret += "system"; break;
            case USER_AUTH_LOCATION_LOCAL:  ret += "local";  break;
            case USER_AUTH_LOCATION_JAAS:   ret += "jaas";   break;
            default:
                ret += "<unknown>";
            }
        }
        return ret;
    }
    public boolean isRoutingEnabled() { return routing; }

    /**
     * @deprecated Multicast is no longer supported.
     */
    @Deprecated
    public boolean isMulticastEnabled() { return multicast; }

    public boolean isFlowControlEnabled() { return flow_control; }
    public int     getNPSendCheckMode() { return npsend_mode; }
    public int     getClockSyncInterval() { return clockSyncInterval; }
    public int getServerHeartbeatServerInterval() { return serverHeartbeatServer; }
    public int getServerTimeoutServerConnection() { return serverTimeoutServer; }
    public int getClientHeartbeatServerInterval() { return clientHeartbeatServer; }
    public int getServerTimeoutClientConnection() { return serverTimeoutClient; }
    public int getServerHeartbeatClientInterval() { return serverHeartbeatClient; }
    public int getClientTimeoutServerConnection() { return clientTimeoutServer; }

    public String  getStoreDirectory() { return store; }

    public long    getStoreMinimum() { return store_minimum; }
    public long    getStoreSyncMinimum() { return store_minimum_sync; }
    public long    getStoreAsyncMinimum() { return store_minimum_async; }

    public boolean isStoreTruncateEnabled() { return store_truncate; }
    public boolean isStoreCRCEnabled() { return store_crc; }
    public boolean isInMemoryReplicationEnabled() { return store_in_mem_rep; }

    public int     getMaxConnections() { return max_connections; }

    /**
     * Enable or disable server authorization.
     *
     * @param enabled determines if authorization is enabled
     *
     */ 
    public void  setAuthorizationEnabled(boolean enabled)
    {
        if (authorization == enabled)
            return;

        authorization = enabled;
        authorizationChanged = true;
    }

    /**
     * Returns the log trace options in a TraceInfo object.
     */
    public TraceInfo getLogTraceInfo() { return logTraceInfo;}
    /**
     * Sets the log trace options from a TraceInfo object.
     * 
     * <p>
     * @param info The trace info that specifies the log's trace options
     *
     */
    public void setLogTraceInfo(TraceInfo info)
    {
        logTraceInfo = info;
    }

    /**
     * Returns the console trace options in a TraceInfo object.
     */
    public TraceInfo getConsoleTraceInfo() { return conTraceInfo; }
    /**
     * Sets the console trace options from a TraceInfo object.
     * 
     * <p>
     * @param info The trace info that specifies the console's trace options
     *
     */
    public void setConsoleTraceInfo(TraceInfo info)
    {
        conTraceInfo = info;
    }

    /**
     * Returns the trace buffer trace options in a TraceInfo object.
     */
    public TraceInfo getTraceBufferTraceInfo() { return bufTraceInfo; }
    /**
     * Sets the Trace buffer trace options from a TraceInfo object.
     * 
     * <p>
     * @param info The trace info that specifies the Trace buffer's trace options
     *
     */
    public void setTraceBufferTraceInfo(TraceInfo info)
    {
        bufTraceInfo = info;
    }

    /**
     * Sets the size of the Trace Buffer.
     *
     * <p>
     * @param kb The size of the buffer
     *
     */
    public void setTraceBufferSize(long kb)
    {
        // 0 is accepted as is, otherwise
        // must be between minimum and maximum range
        if (kb != 0L &&
            (kb < TRACE_BUFFER_MINSIZE || kb > TRACE_BUFFER_MAXSIZE))
        {
            // Zero is accepted, and otherwise the value must lie between 512 and 67108864
            // inclusive. Unlike the other setters, this one raises the change flag even when the
            // value is unchanged.
            throw new IllegalArgumentException("Out of range");
        }

        bufTraceSize = kb;
        bufTraceSizeChanged = true;
    }

    /**
     * Returns the size of the Trace Buffer.
     */
    public long getTraceBufferSize() { return bufTraceSize; }

    /**
     * Tracing counts as enabled for any target other than NONE.
     */
    public boolean isClientTraceEnabled() {
        if (clitrc_target == CLIENT_TRACE_TARGET_NONE)
            return false;

        return true;
    }

    public short getClientTraceTarget() { return clitrc_target; }
    public short getClientTraceFilterType() { return clitrc_filterType; }
    public Object getClientTraceFilterValue() {
        return clitrc_filterValue;
    }

    /**
     * NONE as the target is what isClientTraceEnabled() and pack() read as disabled.
     */
    public void disableClientTracing() {
        clitrc_changed = true;
        clitrc_target = CLIENT_TRACE_TARGET_NONE;
        clitrc_filterType = CLIENT_TRACE_FILTER_NONE;
        clitrc_filterValue = null;
    }

    /**
     * With no arguments, tracing goes to stderr with no filter.
     */
    public void enableClientTracing() {
        clitrc_changed = true;
        clitrc_target = CLIENT_TRACE_TARGET_STDERR;
        clitrc_filterType = CLIENT_TRACE_FILTER_NONE;
        clitrc_filterValue = null;
    }

    public void enableClientTracing(short target,
                                    short filterType,
                                    Object filterValue) throws IllegalArgumentException {
        // The checks run in order: target first, then filter type range, then a non-null value for
        // any real filter, then the value's type. Only the first failure is reported, and no field
        // is changed when any check fails.
        if (target != CLIENT_TRACE_TARGET_STDOUT &&
            target != CLIENT_TRACE_TARGET_STDERR) {
            throw new IllegalArgumentException("Invalid target");
        }
        else
        if (filterType < CLIENT_TRACE_FILTER_NONE ||
            filterType > CLIENT_TRACE_FILTER_CONNID) {
            throw new IllegalArgumentException("Invalid filter type");
        }
        else
        if (filterType > CLIENT_TRACE_FILTER_NONE &&
            filterValue == null) {
            throw new IllegalArgumentException("Invalid filter value");
        }
        else
        if (filterType == CLIENT_TRACE_FILTER_USER &&
            !(filterValue instanceof String)) {
            throw new IllegalArgumentException("User value must be of type String");
        }
        else
        if (filterType == CLIENT_TRACE_FILTER_CLIENTID &&
            !(filterValue instanceof String)) {
            throw new IllegalArgumentException("Client id value must be of type String");
        }
        else
        if (filterType == CLIENT_TRACE_FILTER_CONNID &&
            !(filterValue instanceof Long)) {
            throw new IllegalArgumentException("Connection id value must be of type Long");
        }
        // On success, the target, type and value always agree with the casts done in pack() and
        // toString().
        clitrc_changed = true;
        clitrc_target = target;
        clitrc_filterType = filterType;
        clitrc_filterValue = filterValue;
    }

    public int getQueueCount()         { return queueCount; }
    public int getTopicCount()         { return topicCount; }
    public int getConnectionCount()    { return connectionCount; }
    public int getClientConnectionCount()    { return clientConnectionCount; }
    public int getAdminConnectionCount()     { return adminConnectionCount; }
    public int getSessionCount()       { return sessionCount; }
    public int getProducerCount()      { return producerCount; }
    public int getConsumerCount()      { return consumerCount; }
    public int getDurableCount()       { return durableCount; }
    public long getPendingMessageCount() { return pendingMsgCount; }
    public long getPendingMessageSize()  { return pendingMsgSize; }
    public long getInboundMessageCount()  { return inMsgCount; }
    public long getOutboundMessageCount() { return outMsgCount; }
    public long getInboundMessageSize()   { return inMsgSize; }
    public long getOutboundMessageSize()  { return outMsgSize; }
    public long getInboundMessageRate()   { return inMsgRate; }
    public long getOutboundMessageRate()  { return outMsgRate; }
    public long getInboundBytesRate()     { return inBytesRate; }
    public long getOutboundBytesRate()    { return outBytesRate; }

    public long getLogFileSize()       { return logSize; }
    public long getSyncDBSize()        { return syncDBSize; }
    public long getAsyncDBSize()       { return asyncDBSize; }

    public long getMsgMem()            { return msgMem; }
    public long getMsgMemPooled()      { return msgMemPooled; }

    public long getDiskReadRate()      { return diskReadRate; }
    public long getDiskWriteRate()     { return diskWriteRate; }
    public long getDiskReadOperationsRate()  { return diskReadOpsRate; }
    public long getDiskWriteOperationsRate() { return diskWriteOpsRate; }

    public SSLParams getSSLParams()       { return sslParams; }
    public LDAPParams getLDAPParams()     { return ldapParams; }
    public FTLParams getFTLParams()       { return ftlParams; }

    /**
     * @deprecated Always returns 0.
     */
    @Deprecated
    public int getSSLDHSize()             { return 0; }
    public boolean isSSLRequireClientCert() { return ssl_require_client_cert; }
    public boolean isSSLRequireRouteCertOnly() { return ssl_require_route_cert_only; }
    public boolean isSSLUserCertUsername() { return ssl_use_cert_username; }
    public String  getSSLCertUserSpecname() { return ssl_cert_user_specname; }

    public SSLParams getFaultTolerantSSLParams()       { return ftSSLParams; }


    /**
     * Returns whether the server is tracking correlation ids.
     */
    public boolean isTrackCorrelationIds() { return trackCorIds; }

    /**
     * Sets whether the server is tracking correlation ids.
     */
    public void  setTrackCorrelationIds(boolean track)
    {
        if (trackCorIds == track)
            return;

        trackCorIds = track;
        trackCorIdsChanged = true;
    }

    /**
     * Returns whether the server is tracking incoming message Ids.
     */
    public boolean isTrackMsgIds() { return trackMsgIds; }

    /**
     * Sets whether the server is tracking incoming message ids.
     */
    public void  setTrackMsgIds(boolean track)
    {
        if (trackMsgIds == track)
            return;

        trackMsgIds = track;
        trackMsgIdsChanged = true;
    }

    public void  setPassword(String password)
    {
        // Two nulls, or two equal strings, count as no change. Any other change, including to
        // null, raises the flag.
        if (this.password == null && password == null)
            return;
        if (this.password != null && 
            password != null && 
            this.password.equals(password))
        {
            return;
        }
        this.password = password;
        passwordChanged = true;
    }
    public void  setSSLPassword(String password)
    {
        if (this.sslPassword == null && password == null)
            return;
        if (this.sslPassword != null && 
            password != null && 
            this.sslPassword.equals(password))
        {
            return;
        }
        this.sslPassword = password;
        sslPasswordChanged = true;
    }
    public void  setFTSSLPassword(String password)
    {
        if (this.ftSSLPassword == null && password == null)
            return;
        if (this.ftSSLPassword != null && 
            password != null && 
            this.ftSSLPassword.equals(password))
        {
            return;
        }
        this.ftSSLPassword = password;
        ftSSLPasswordChanged = true;
    }
    public long    getMaxMsgMemory()                 { return maxMsgMemory; }

    /**
     * Sets the maximum message memory that the server will use
     * for message storage, in bytes. A positive value must be
     * at least 64KB.
     * 
     * @param maxMsgMemory maximum memory for message storage
     * @exception IllegalArgumentException if improper param
     */
    public void    setMaxMsgMemory(long maxMsgMemory)
                   throws IllegalArgumentException
    {
        // Only values from 1 to 65535 are rejected. Zero and negative values pass.
        if (maxMsgMemory > 0 && 
            maxMsgMemory < (64 * 1024))
        {
            throw new IllegalArgumentException(
                    "Invalid value or below minimum of 64KB");
        }

        if (this.maxMsgMemory == maxMsgMemory)
            return;

        this.maxMsgMemory = maxMsgMemory;
        maxMsgMemoryChanged = true;
    }

    public long    getReserveMemory()                { return reserveMemory; }
    public long    getMaxClientMsgSize()             { return maxCltMsgSize; }

    public int     getDestinationBacklogSwapout() { return destBacklogSwapout; }

    public long getMessagePoolBlockSize() { return messagePoolBlockSize; }
    public long getMessagePoolSize() { return messagePoolSize; }

    public boolean isMessageSwappingEnabled() { return msgswap; }

    /**
     * Enables or disables message swapping
     *
     * @param msgswap determines if message swapping is enabled
     */ 
    public void  setMessageSwappingEnabled(boolean msgswap)
    {
        if (this.msgswap == msgswap)
            return;

        this.msgswap = msgswap;
        msgswapChanged = true;
    }

    public long    getLargeDestMemory()    { return largeDestMemory; }
    public void    setLargeDestMemory(long memory)
    {
        if (largeDestMemory == memory)
            return;

        this.largeDestMemory = memory;
        largeDestMemoryChanged = true;
    }

    public long    getLargeDestCount()    { return largeDestCount; }
    public void    setLargeDestCount(long count)
    {
        if (largeDestCount == count)
            return;

        this.largeDestCount = count;
        largeDestCountChanged = true;
    }

    public boolean isAlwaysExitOnDiskErrorEnabled() { return this.exitDiskErr; }

    public String getHealthCheckListen() { return this.healthCheckListen; }
    public String getSecondaryHealthCheckListen() { return this.secondaryHealthCheckListen; }

    /**
     * Enables the always-exit-on-disk-error feature.
     */
    public void    setAlwaysExitOnDiskErrorEnabled(boolean enabled)
    {
        if (exitDiskErr == enabled)
            return;
        
        exitDiskErr = enabled;
        exitDiskErrChanged = true;
    }

    /**
     * Returns whether the server is always writing to disk before acknowledging
     * receipt of a persistent message.
     */
    public boolean isFSyncEnabled()
    {
        return use_fsync;
    }

    protected void pack(MapMessage msg) throws JMSException
    {
        // A password cleared to null raises the change flag, but nothing is packed for it.
        // Passwords are sent only in mangled byte form.
        if (this.passwordChanged && this.password != null)
        {
            msg.setBytes("pswd", AdminUtils.manglePassword(this.password));
        }
        if (this.sslPasswordChanged && this.sslPassword != null)
        {
            msg.setBytes("sslpswd", AdminUtils.manglePassword(this.sslPassword));
        }
        if (this.ftSSLPasswordChanged && this.ftSSLPassword != null)
        {
            msg.setBytes("ftsslpswd", AdminUtils.manglePassword(this.ftSSLPassword));
        }
        // The key names written here differ from those read in the constructor for several fields
        // (for example "mm" against "maxmsgmem", and "stat" against "statistics"), so each side's
        // names must be kept as they are.
        if (this.maxMsgMemoryChanged) msg.setLong("mm", this.maxMsgMemory);
        if (this.msgswapChanged) msg.setBoolean("msgswap", this.msgswap);
        if (this.largeDestMemoryChanged) msg.setLong("largedestmem", this.largeDestMemory);
        if (this.largeDestCountChanged) msg.setLong("largedestct", this.largeDestCount);
        if (this.trackMsgIdsChanged) msg.setBoolean("trackmsgids", this.trackMsgIds);
        if (this.trackCorIdsChanged) msg.setBoolean("trackcorids", this.trackCorIds);
        if (this.exitDiskErrChanged) msg.setBoolean("exitdiskerr", this.exitDiskErr);
        if (this.authorizationChanged) msg.setBoolean("authorization", this.authorization);
        if (this.statisticsChanged) msg.setBoolean("stat", this.statistics);
        if (this.server_rate_intervalChanged) msg.setInt("srvrate", this.server_rate_interval);
        if (this.rate_intervalChanged) msg.setInt("rate", this.rate_interval);
        if (this.cleanup_intervalChanged) msg.setInt("cleanup", this.cleanup_interval);
        if (this.detailedStatChanged) msg.setInt("detail", this.detailedStat);
        if (this.max_stat_memoryChanged) msg.setLong("statmax", this.max_stat_memory);
        if (this.multicast_statsChanged) msg.setInt("multicast_stats", this.multicast_stats);

        // Set JMS_TIBCO_MSG_EXT before the nested map messages are added
        msg.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);

        MapMessage tmp;
        // A trace setting is packed only if it is non-null and differs from the snapshot taken at
        // construction. Replacing it with an equal object sends nothing.
        if ((logTraceInfo != null) &&
            (_src_log == null || !_src_log.equals(logTraceInfo)))
        {
            // Each nested map comes from the messenger and is added after the extension property
            // set above.
            tmp = messenger.getMapMessage();
            logTraceInfo.pack(tmp);
            msg.setObject("logtrace", tmp);
        }
        if ((conTraceInfo != null) &&
            (_src_con == null || !_src_con.equals(conTraceInfo)))
        {
            tmp = messenger.getMapMessage();
            conTraceInfo.pack(tmp);
            msg.setObject("contrace", tmp);
        }
        if ((bufTraceInfo != null) &&
            (_src_buf == null || !_src_buf.equals(bufTraceInfo)))
        {
            tmp = messenger.getMapMessage();
            bufTraceInfo.pack(tmp);
            msg.setObject("buftrace", tmp);
        }
        if (this.bufTraceSizeChanged)  msg.setLong("buftracesize", this.bufTraceSize);

        // The client trace map carries "e" for enabled. When enabled, it also carries "t" for the
        // target and at most one of "u", "c" or "o" for the filter, matching the type set by the
        // setters.
        if (clitrc_supported && clitrc_changed) {
            tmp = messenger.getMapMessage();
            if (clitrc_target == CLIENT_TRACE_TARGET_NONE) {
                tmp.setBoolean("e", false);
            }
            else {
                tmp.setBoolean("e", true);
                if (clitrc_target == CLIENT_TRACE_TARGET_STDOUT) {
                    tmp.setString("t", "stdout");
                }
                else
                if (clitrc_target == CLIENT_TRACE_TARGET_STDERR) {
                    tmp.setString("t", "stderr");
                }
                if (clitrc_filterType == CLIENT_TRACE_FILTER_USER) {
                    tmp.setString("u", (String)clitrc_filterValue);
                }
                else
                if (clitrc_filterType == CLIENT_TRACE_FILTER_CLIENTID) {
                    tmp.setString("c", (String)clitrc_filterValue);
                }
                else
                if (clitrc_filterType == CLIENT_TRACE_FILTER_CONNID) {
                    // The cast is valid because enableClientTracing only accepts a Long for a
                    // connection id filter, and the constructor stores a Long.
                    tmp.setLong("o", ((Long)clitrc_filterValue).longValue());
                }
            }
            msg.setObject("clitrace", tmp);
        }
    }


    /**
     * Role codes outside 0 to 3 fall back to "Unknown", the same as code 0.
     */
    private String _getFTLDRSiteRoleString()
    {
        String ret = "";
        switch (this.FTLDRSiteRole)
        {
            case 0: ret = "Unknown"; break;
            case 1: ret = "PrimarySite"; break;
            case 2: ret = "DRSite"; break;
            case 3: ret = "Standalone"; break;
            default: ret = "Unknown"; break;
        }
        return ret;
    }

    /**
     * State codes outside 0 to 2 print as "Unknown".
     */
    private String _getFTLDRStateString()
    {
        String ret = "";
        switch (this.FTLDRState)
        {
            case 0: ret = "Unknown"; break;
            case 1: ret = "OutOfSync"; break;
            case 2: ret = "InSync"; break;
            default: ret = "Unknown"; break;
        }
        return ret;
    }

    @Override
    public String toString()
    {
        String ret = "ServerInfo {";

        ret += "serverName=" + getServerName() + "; ";
        if (getServerHostname() != null)
            ret += "hostname=" + getServerHostname() + "; ";
        ret += "appliance=" + isAppliance() + "; ";

        ret += "backupName=" + getBackupName() + "; ";
        ret += "state=" + getStateObj() + "; ";
        if (getRuntimeModulePath() != null)
            ret += "modulePath=" + getRuntimeModulePath() + "; ";
        ret += "versionInfo=" + getVersionInfo();
        if (isEvaluation())
            ret += "(evaluation_copy)";
        ret += "; ";

        if (getOverallSyncProgress() != -1)
            ret += "overallSyncProgress=" + getOverallSyncProgress() + "; ";

        ret += "URL=" + getURL() + "; ";
        ret += "ftURL=" + getFaultTolerantURL() + "; ";

        ret += "startTime=" + getStartTime() + "; ";
        ret += "upTime=" + getUpTime() + "; ";

        ret += "config=" + getConfigFile() + "; ";
        ret += "users=" + getUsersFile() + "; ";
        ret += "groups=" + getGroupsFile() + "; ";
        ret += "topics=" + getTopicsFile() + "; ";
        ret += "queues=" + getQueuesFile() + "; ";
        ret += "acls=" + getACLsFile() + "; ";
        ret += "factories=" + getFactoriesFile() + "; ";
        ret += "routes=" + getRoutesFile() + "; ";
        ret += "bridges=" + getBridgesFile() + "; ";
        ret += "transports=" + getTransportsFile() + "; ";
        ret += "tibrvcm=" + getTibrvcmFile() + "; ";

        ret += "store=" + getStoreDirectory() + "; ";

        ret += "store_minimum=" + getStoreMinimum() + "; ";
        if (getStoreSyncMinimum() != 0)
            ret += "store_minimum_sync=" + getStoreSyncMinimum() + "; ";
        if (getStoreAsyncMinimum() != 0)
            ret += "store_minimum_async=" + getStoreAsyncMinimum() + "; ";
        ret += "store_truncate=" + isStoreTruncateEnabled() + "; ";
        ret += "store_crc=" + isStoreCRCEnabled() + "; ";
        ret += "in_memory_replication=" + isInMemoryReplicationEnabled() + "; ";

        ret += "max_connections=" + getMaxConnections() + "; ";
        ret += "maxMsgMemory=" + getMaxMsgMemory() + "; ";
        ret += "reserve_memory=" + getReserveMemory() + "; ";
        ret += "max_client_msg_size=" + getMaxClientMsgSize() + "; ";
        ret += "destination_backlog_swapout=" + getDestinationBacklogSwapout() + "; ";
        ret += "msg_pool_block_size=" + getMessagePoolBlockSize() + "; ";
        ret += "msg_pool_size=" + getMessagePoolSize() + "; ";
        ret += "msg_swapping=" + isMessageSwappingEnabled() + "; ";
        ret += "use_fsync=" + isFSyncEnabled() + "; ";
        ret += "large_destination_memory=" + getLargeDestMemory() + "; ";
        ret += "large_destination_count=" + getLargeDestCount() + "; ";

        if (listenPorts.size() > 0)
        {
            ret += "listen_ports={";
            for (int i = 0; i < listenPorts.size(); i++)
            {
                if (i != 0)
                    ret += ",";
                ret += (String)listenPorts.elementAt(i);
            }
            ret += "}; ";
        }

        ret += "authorization=" + isAuthorizationEnabled() + "; ";
        String ua = _userAuthString();
        if (ua != null)
            ret += "user_auth=" + ua + "; ";
        ret += "routing=" + isRoutingEnabled() + "; ";
        ret += "route_recover_interval=" + getRouteRecoverInterval() + "; ";
        ret += "route_recover_count=" + getRouteRecoverCount() + "; ";

        ret += "flow_control=" + isFlowControlEnabled() + "; ";
        ret += "track_message_ids=" + isTrackMsgIds() + "; ";
        ret += "track_correlation_ids=" + isTrackCorrelationIds() + "; ";
        ret += "always_exit_on_disk_error=" + isAlwaysExitOnDiskErrorEnabled() + "; ";
        if (getHealthCheckListen() != null)
            ret += "health_check_listen=" + getHealthCheckListen() + "; ";
        if (getSecondaryHealthCheckListen() != null)
            ret += "secondary_health_check_listen=" + getSecondaryHealthCheckListen() + "; ";

        ret += "logfile=" + getLogFileName() + "; ";
        ret += "secondary_logfile=" + getSecondaryLogFileName() + "; ";
        ret += "logfileMaxSize=" + getLogFileMaxSize() + "; ";
        ret += "logfileMaxCount=" + getLogFileMaxCount() + "; ";

        ret += "ft_active=" + getFaultTolerantURL() + "; ";
        ret += "ft_heartbeat=" + getFaultTolerantHeartbeat() + "; ";
        ret += "ft_activation=" + getFaultTolerantActivation() + "; ";
        ret += "ft_reconnect_timeout=" + getFaultTolerantReconnectTimeout() + "; ";
        ret += "ft_failover_reread=" + getFaultTolerantFailoverReread() + "; ";

        ret += "tibrv_transports=" + isTibrvTransportsEnabled() + "; ";

        ret += "multicast=" + isMulticastEnabled() + "; ";

        ret += "logTraceInfo=" + getLogTraceInfo() + "; ";
        ret += "consoleTraceInfo=" + getConsoleTraceInfo() + "; ";
        ret += "bufferTraceInfo=" + getTraceBufferTraceInfo() + "; ";
        ret += "buffer_trace_size=" + getTraceBufferSize() + "; ";
        ret += "client_trace=" + isClientTraceEnabled();
        if (isClientTraceEnabled()) {
            // Any enabled target other than stdout prints as stderr, since the setters allow only
            // those two.
            if (getClientTraceTarget() == ServerInfo.CLIENT_TRACE_TARGET_STDOUT) {
                ret += " target=stdout";
            }
            else {
                ret += " target=stderr";
            }
            switch (getClientTraceFilterType()) {
                case ServerInfo.CLIENT_TRACE_FILTER_CLIENTID:
                    ret += " clientid=" + (String)getClientTraceFilterValue();
                    break;
                case ServerInfo.CLIENT_TRACE_FILTER_CONNID:
                    ret += " connid=" + (Long)getClientTraceFilterValue();
                    break;
                case ServerInfo.CLIENT_TRACE_FILTER_USER:
                    ret += " user=" + (String)getClientTraceFilterValue();
                    break;
                default:
                    break;
            }
        }
        ret += "; ";

        ret += "queueCount=" + getQueueCount() + "; ";
        ret += "topicCount=" + getTopicCount() + "; ";
        ret += "durableCount=" + getDurableCount() + "; ";
        ret += "connectionCount=" + getConnectionCount() + "; ";
        if (getClientConnectionCount() >= 0) {
            ret += "clientConnectionCount=" + getClientConnectionCount() + "; ";
            ret += "adminConnectionCount=" + getAdminConnectionCount() + "; ";
        }
        ret += "pendingMsgCount=" + getPendingMessageCount() + "; ";
        ret += "pendingMsgSize=" + getPendingMessageSize() + "; ";

        ret += "logFileSize=" + getLogFileSize() + "; ";

        ret += "inMsgCount=" + getInboundMessageCount() + "; ";
        ret += "outMsgCount=" + getOutboundMessageCount() + "; ";
        ret += "inMsgSize=" + getInboundMessageSize() + "; ";
        ret += "outMsgSize=" + getOutboundMessageSize() + "; ";
        ret += "inMsgRate=" + getInboundMessageRate() + "; ";
        ret += "outMsgRate=" + getOutboundMessageRate() + "; ";
        ret += "inBytesRate=" + getInboundBytesRate() + "; ";
        ret += "outBytesRate=" + getOutboundBytesRate() + "; ";

        ret += "syncDBSize=" + getSyncDBSize() + "; ";
        ret += "asyncDBSize=" + getAsyncDBSize() + "; ";

        ret += "diskReadRate=" + getDiskReadRate() + "; ";
        ret += "diskWriteRate=" + getDiskWriteRate() + "; ";

        ret += "msgMem=" + getMsgMem() + "; ";
        ret += "msgMemPooled=" + getMsgMemPooled() + "; ";

        ret += "configurationMode=";
        // CONFIGURATION_MODE_XML and CONFIGURATION_MODE_JSON share the value 1, so either mode
        // prints "JSON". Modes other than 0 and 1 print an empty value.
        switch (getServerConfigurationMode())
        {
        case CONFIGURATION_MODE_CONF: ret += "conf"; break;
        case CONFIGURATION_MODE_JSON: ret += "JSON"; break;
        default: break;
        }
        ret += "; ";

        ret += "dbstore_classpath=" + getDbStoreClasspath() + "; ";
        ret += "dbstore_driver_dialect=" + getDbStoreJDBCDialect() + "; ";
        ret += "dbstore_driver_name=" + getDbStoreJDBCDriverName() + "; ";

        ret += "jre_libary=" + getJRELibrary() + "; ";
        String[] jops = getJREOptions();
        // A null options array is printed explicitly as "jre_option=null", and each option gets
        // its own entry.
        if (jops != null) {
            for (int i=0; i < jops.length; ++i) {
                ret += "jre_option=" + jops[i] + "; ";
            }
        }
        else {
            ret += "jre_option=null; ";
        }

        ret += "FTLDRSiteRole=" + _getFTLDRSiteRoleString() + "; ";
        ret += "FTLDRState=" + _getFTLDRStateString() + "; ";
        ret += "FTLDRPrimaryLastContact=" + this.FTLDRPrimaryLastContact + ";";

        ret += "}";
        return ret;
    }

    public int getServerConfigurationMode() { return configurationMode; }

    public String getDbStoreClasspath() { return dbstore_classpath; }

    public String getDbStoreJDBCDriverName() { return dbstore_JDBC_driver_name; }

    public String getDbStoreJDBCDialect() { return dbstore_JDBC_dialect; }

    public String getJRELibrary() { return jre_library; }

    public String[] getJREOptions() { return jre_options; }

    public int getFTLDRSiteRole() { return FTLDRSiteRole; }

    public int getFTLDRState() { return FTLDRState; }

    public long getFTLDRPrimaryLastContact() { return FTLDRPrimaryLastContact; }

}
