/*
 * Holds one reply from a messaging server, decoded from a MapMessage: configuration, runtime
 * counters and rates. It also lets an admin client change a small set of settings and send back
 * only those changes. The constructor reads every field by key, and the getters return the stored
 * values, converting interval settings from stored seconds to milliseconds. Most setters store a
 * new value and raise a matching ...Changed flag only when it differs. pack writes flagged values,
 * plus trace settings that differ from copies taken at construction, into an outgoing MapMessage;
 * resetChanges lowers the flags, and toString renders a one-line summary.
 */
package com.tibco.tibjms.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class ServerInfo {

    // server state
    private static final int SERVER_STARTUP          = 0;
    private static final int SERVER_RESTORING        = 1;
    public static final int  SERVER_STANDBY          = 2;
    public static final int  SERVER_FT_STANDBY       = 3;
    public static final int  SERVER_ACTIVE           = 4;
    private static final int SERVER_SHUTDOWN         = 5;

    // detailed stat bits
    public static final int DETAIL_PRODUCERS = 0x02;
    public static final int DETAIL_CONSUMERS = 0x04;
    public static final int DETAIL_ROUTES    = 0x08;
    public static final int DETAIL_CHANNELS  = 0x10;
    static final int DETAIL_ALL = (DETAIL_PRODUCERS|DETAIL_CONSUMERS|DETAIL_ROUTES|DETAIL_CHANNELS);

    // client trace targets
    public static final short CLIENT_TRACE_TARGET_NONE   = 0;
    public static final short CLIENT_TRACE_TARGET_STDOUT = 1;
    public static final short CLIENT_TRACE_TARGET_STDERR = 2;

    // client trace filter types
    public static final short CLIENT_TRACE_FILTER_NONE     = 0;
    public static final short CLIENT_TRACE_FILTER_USER     = 1;
    public static final short CLIENT_TRACE_FILTER_CLIENTID = 2;
    public static final short CLIENT_TRACE_FILTER_CONNID   = 3;

    // user authentication
    public static final int USER_AUTH_LOCATION_LDAP   = 1;
    public static final int USER_AUTH_LOCATION_SYSTEM = 2;
    public static final int USER_AUTH_LOCATION_LOCAL  = 3;
    public static final int USER_AUTH_LOCATION_JAAS   = 4;

    // configuration mode
    public static final int CONFIGURATION_MODE_CONF = 0;
    public static final int CONFIGURATION_MODE_XML  = 1;

    // buffered tracing
    private static final long TRACE_BUFFER_MINSIZE       = 512;
    private static final long TRACE_BUFFER_MAXSIZE       = 64 * 1024 * 1024;

    /**
     * The fields from here on are filled once by the constructor from the server's reply. Only
     * those with a setter and a ...Changed flag, plus the trace settings, can be sent back by
     * pack.
     */
    String         serverName;
    String         configFile;
    String         usersFile;
    String         groupsFile;
    String         topicsFile;
    String         queuesFile;
    String         aclsFile;
    String         factoriesFile;
    String         routesFile;
    String         bridgesFile;
    String         transportsFile;
    String         tibrvcmFile;
    String         durablesFile;
    String         channelsFile;
    String         storesFile;
    String         store;
    long           store_minimum;
    long           store_minimum_sync;
    long           store_minimum_async;
    boolean        store_truncate;
    boolean        store_crc;
    int            max_connections;
    long           maxMsgMemory;
    long           reserveMemory;
    long           maxCltMsgSize;
    int            destBacklogSwapout;
    long           messagePoolBlockSize;
    long           messagePoolSize;
    boolean        msgswap;
    boolean        use_fsync;
    /**
     * Listen entries as Strings, in the order of the keys listen0, listen1, and so on.
     */
    Vector         listenPorts = new Vector();
    boolean        authorization;
    /**
     * Authentication location codes boxed as Integer, in the order the server listed them. An
     * empty Vector means no codes were read.
     */
    Vector         userAuth = new Vector();
    boolean        routing;
    boolean        flow_control;
    boolean        multicast;
    int            npsend_mode;
    int            serverHeartbeatServer;
    int            serverTimeoutServer;
    int            clientHeartbeatServer;
    int            serverTimeoutClient;
    int            serverHeartbeatClient;
    int            clientTimeoutServer;
    boolean        trackMsgIds;
    boolean        trackCorIds;
    String         logFile;
    long           logFileMaxSize;
    
    /**
     * Current trace settings. Their setters replace them without raising a flag, because pack
     * detects a change by comparing each one with its _src_ copy.
     */
    TraceInfo      logTraceInfo;
    TraceInfo      conTraceInfo;
    TraceInfo      bufTraceInfo;
    long           bufTraceSize;

    /**
     * Copies taken at construction. pack sends a trace setting only when it no longer equals its
     * copy. Nothing reassigns these after the constructor, and resetChanges leaves them alone, so
     * an edited setting is sent again on every pack.
     */
    private TraceInfo _src_log = null;
    private TraceInfo _src_con = null;
    private TraceInfo _src_buf = null;
    
    /**
     * True only if the reply held a clitrc item. When false, client-trace changes are never
     * written by pack.
     */
    boolean        clitrc_supported;
    short          clitrc_target;
    short          clitrc_filterType;
    /**
     * Holds a String for USER and CLIENTID filters, a Long for CONNID, and null when there is no
     * filter.
     */
    Object         clitrc_filterValue;
    
    long           routeRecoverInterval;
    int            routeRecoverCount;

    /**
     * The interval settings here hold whole seconds. Their getters return milliseconds, and their
     * setters take milliseconds and round to the nearest second.
     */
    int            server_rate_interval;
    boolean        statistics;
    int            detailedStat;
    int            rate_interval;
    int            cleanup_interval;
    long           max_stat_memory;
    int            multicast_stats;
    
    String         ft_active;
    int            ft_heartbeat;
    int            ft_activation;
    int            ft_reconnect_timeout;
    boolean        ft_failover_reread;
   
    boolean        tibrv_transports;
    boolean        tibss_transports;
    String         backupName;
    int            pid;
    int            state;
    VersionInfo    versionInfo;
    boolean        eval;
    long           startTime;
    long           currentTime;
    /**
     * May be null. getURL then substitutes a fixed default.
     */
    String         URL;
    /**
     * The constructor never sets these passwords from the reply. They start null and hold only
     * what the setters stored, for pack to send.
     */
    String         password;
    String         sslPassword;
    String         ftSSLPassword;

    // "readonly" statistics for the server:
    int            queueCount;
    int            topicCount;
    int            durableCount; 
    int            connectionCount;
    int            consumerCount;
    int            producerCount;
    int            sessionCount;
    long           pendingMsgCount;
    long           pendingMsgSize;
    long           logSize;
    long           syncDBSize;
    long           asyncDBSize;
    long           inMsgCount;
    long           outMsgCount;
    long           inMsgRate;
    long           outMsgRate;
    long           inBytesRate;
    long           outBytesRate;
    long           msgMem;
    long           msgMemPooled;
    long           diskReadRate;
    long           diskWriteRate;
    long           diskReadOpsRate;
    long           diskWriteOpsRate;

    SSLParams      ftSSLParams;

    // ssl parameters
    SSLParams      sslParams;

    // LDAP parameters:
    LDAPParams     ldapParams = null;

    /**
     * Four SSL values that the constructor pulls out of the SSL sub-map before the rest of that
     * map goes to SSLParams.
     */
    int            ssl_dh_size;
    boolean        ssl_require_client_cert;
    boolean        ssl_use_cert_username;
    String         ssl_cert_user_specname;

    /**
     * Supplies the nested MapMessages that pack creates for trace and client-trace settings.
     */
    private MessengerUtil  messenger;

    /**
     * Dirty flags. Each is raised by its setter and read by pack to decide which keys to write;
     * resetChanges lowers them all.
     */
    boolean        passwordChanged = false;
    boolean        sslPasswordChanged = false;
    boolean        ftSSLPasswordChanged = false;
    boolean        maxMsgMemoryChanged = false;
    boolean        msgswapChanged = false;
    boolean        trackMsgIdsChanged = false;
    boolean        trackCorIdsChanged = false;
    boolean        authorizationChanged = false;
    boolean        statisticsChanged = false;
    boolean        server_rate_intervalChanged = false;
    boolean        rate_intervalChanged = false;
    boolean        cleanup_intervalChanged = false;
    boolean        detailedStatChanged = false;
    boolean        max_stat_memoryChanged = false;
    boolean        multicast_statsChanged = false;
    boolean        clitrc_changed = false;
    boolean        bufTraceSizeChanged = false;

    int            configurationMode = CONFIGURATION_MODE_CONF;

    /**
     * Lowers every dirty flag, so a following pack writes no plain setting again. The trace
     * snapshots are untouched, so trace settings that differ from them are still sent.
     */
    void resetChanges()
    {
        passwordChanged = false;
        sslPasswordChanged = false;
        ftSSLPasswordChanged = false;
        maxMsgMemoryChanged = false;
        msgswapChanged = false;
        trackMsgIdsChanged = false;
        trackCorIdsChanged = false;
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
     * Decodes one reply message. Top-level keys are read through AdminUtils, and the trace, SSL
     * and LDAP sub-messages through getMapMsg; URL and messenger come from the caller, not from
     * the message.
     */
    protected ServerInfo(MapMessage msg, String URL, MessengerUtil messenger)
	throws JMSException
    {
	this.URL = URL;
	this.messenger = messenger;

	serverName           = AdminUtils.getString(msg, "server");
	configFile           = AdminUtils.getString(msg, "config");
	usersFile            = AdminUtils.getString(msg, "users");
	groupsFile           = AdminUtils.getString(msg, "groups");
	topicsFile           = AdminUtils.getString(msg, "topics");
	queuesFile           = AdminUtils.getString(msg, "queues");
	aclsFile             = AdminUtils.getString(msg, "acl_list");
	factoriesFile        = AdminUtils.getString(msg, "factories");
	routesFile           = AdminUtils.getString(msg, "routes");
	bridgesFile          = AdminUtils.getString(msg, "bridges");
	transportsFile       = AdminUtils.getString(msg, "transports");
	tibrvcmFile          = AdminUtils.getString(msg, "tibrvcm");
	durablesFile         = AdminUtils.getString(msg, "durables");
	channelsFile         = AdminUtils.getString(msg, "channels");
	storesFile           = AdminUtils.getString(msg, "stores");
	store                = AdminUtils.getString(msg, "store");
	store_minimum        = AdminUtils.getLong(msg, "storemin");
 	store_minimum_sync   = AdminUtils.getLong(msg, "storemins");
 	store_minimum_async  = AdminUtils.getLong(msg, "storemina");
	store_truncate       = AdminUtils.getBoolean(msg, "storetr");
	store_crc            = AdminUtils.getBoolean(msg, "storecrc");
	max_connections      = AdminUtils.getInt(msg, "maxconns");
	maxMsgMemory         = AdminUtils.getLong(msg, "maxmsgmem");
	reserveMemory        = AdminUtils.getLong(msg, "reservemem");
	maxCltMsgSize        = AdminUtils.getLong(msg, "maxcltmsgsize");
	destBacklogSwapout   = AdminUtils.getInt(msg, "destblogswap");
	messagePoolBlockSize = AdminUtils.getLong(msg, "msgpoolblocksize");
	messagePoolSize      = AdminUtils.getLong(msg, "msgpoolsize");
	msgswap              = AdminUtils.getBoolean(msg, "msgswap");
	use_fsync            = AdminUtils.getBoolean(msg, "enabfsync");

	// Reads listen0, listen1, and so on up to the first index for which getString gives null. With
	// listen0 and listen1 present, two entries are added and the loop stops at listen2; with
	// listen0 and listen2 only, it stops at listen1 and listen2 is never read.
	for (int i = 0;; i++) {
	    String v = AdminUtils.getString(msg, "listen" + i);
	    if (v == null)
		break;
	    listenPorts.addElement(v);
	}
	authorization             = AdminUtils.getBoolean(msg, "authorization");
    // Same scheme for authentication codes, except that the end marker is a value of 0 from
    // getInt. The known codes 1 to 4 are the USER_AUTH_LOCATION constants.
    for (int i = 0;; i++) {
        int loc = AdminUtils.getInt(msg, "userauth"+i);
        if (loc == 0)
            break;
        else
            userAuth.addElement(new Integer(loc));
    }
	routing                   = AdminUtils.getBoolean(msg, "routing");
	flow_control              = AdminUtils.getBoolean(msg, "flow_control");
	multicast                 = AdminUtils.getBoolean(msg, "multicast");
	npsend_mode               = AdminUtils.getInt(msg, "npsend_mode");
	serverHeartbeatServer     = AdminUtils.getInt(msg, "shbs");
	serverTimeoutServer       = AdminUtils.getInt(msg, "stms");
	clientHeartbeatServer     = AdminUtils.getInt(msg, "chbs");
	serverTimeoutClient       = AdminUtils.getInt(msg, "stmc");
	serverHeartbeatClient     = AdminUtils.getInt(msg, "shbc");
	clientTimeoutServer       = AdminUtils.getInt(msg, "ctms");
	trackMsgIds               = AdminUtils.getBoolean(msg, "trackmsgids");
	trackCorIds               = AdminUtils.getBoolean(msg, "trackcorids");
	logFile                   = AdminUtils.getString(msg, "logfile");
	logFileMaxSize            = AdminUtils.getLong(msg, "logmaxsize");
	// Each trace sub-message becomes a TraceInfo. The snapshot copies that follow are built from
	// these objects, so these three lines must run first.
	logTraceInfo              = new TraceInfo(AdminUtils.getMapMsg(msg, "logtrace"));
	conTraceInfo              = new TraceInfo(AdminUtils.getMapMsg(msg, "contrace"));
	bufTraceInfo              = new TraceInfo(AdminUtils.getMapMsg(msg, "buftrace"));
	bufTraceSize              = AdminUtils.getLong(msg, "buftracesize");

	// store a copy in case it changes, and we have to write it back
	// to the server:
	_src_log = new TraceInfo(logTraceInfo.set, logTraceInfo.add, logTraceInfo.remove);
	_src_con = new TraceInfo(conTraceInfo.set, conTraceInfo.add, conTraceInfo.remove);
	_src_buf = new TraceInfo(bufTraceInfo.set, bufTraceInfo.add, bufTraceInfo.remove);

	// The presence of clitrc, not its value, decides whether client tracing is supported at all.
	clitrc_supported = msg.itemExists("clitrc");
	if (clitrc_supported) {
	    clitrc_target = AdminUtils.getShort(msg, "clitrc");
	    // Target NONE clears the filter. Otherwise the filter is chosen in a fixed order: user
	    // name first, then client id, then connection id. A reply with both clitrcuser and
	    // clitrcclientid yields a USER filter, and the client id is ignored.
	    if (clitrc_target == CLIENT_TRACE_TARGET_NONE) {
		clitrc_filterType = CLIENT_TRACE_FILTER_NONE;
		clitrc_filterValue = null;
	    } else {
		clitrc_filterValue = AdminUtils.getString(msg, "clitrcuser");
		if (clitrc_filterValue != null)
		    clitrc_filterType = CLIENT_TRACE_FILTER_USER;
		else {
		    if ((clitrc_filterValue = AdminUtils.getString(msg, "clitrcclientid")) != null)
			clitrc_filterType = CLIENT_TRACE_FILTER_CLIENTID;
		    else {
			// A connection id of 0 counts as no filter, so CONNID is chosen only for a nonzero id.
			// That id is boxed as a Long, the type enableClientTracing also demands.
			long connId = AdminUtils.getLong(msg, "clitrcconnid");
			if (connId == 0)
			    clitrc_filterType = CLIENT_TRACE_FILTER_NONE;
			else {
			    clitrc_filterType = CLIENT_TRACE_FILTER_CONNID;
			    clitrc_filterValue = new Long(connId);
			}
		    }
		}
	    }
	}
		

	routeRecoverInterval      = AdminUtils.getLong(msg, "rrrate");
	routeRecoverCount         = AdminUtils.getInt(msg, "rrcount");
	server_rate_interval      = AdminUtils.getInt(msg, "srvrate");
	statistics                = AdminUtils.getBoolean(msg, "statistics");
	detailedStat              = AdminUtils.getInt(msg, "detstat");
	rate_interval             = AdminUtils.getInt(msg, "statrate");
	cleanup_interval          = AdminUtils.getInt(msg, "statclean");
	max_stat_memory           = AdminUtils.getLong(msg, "maxstat");
	multicast_stats           = AdminUtils.getInt(msg, "multicast_stats");
	ft_active                 = AdminUtils.getString(msg, "ft_active");
	ft_heartbeat              = AdminUtils.getInt(msg, "ft_heartbeat");
	ft_activation             = AdminUtils.getInt(msg, "ft_activation");
	ft_reconnect_timeout      = AdminUtils.getInt(msg, "ftrecontime");
	ft_failover_reread        = AdminUtils.getBoolean(msg, "ft_failover_reread");
	tibrv_transports          = AdminUtils.getBoolean(msg, "rvtport");
	tibss_transports          = AdminUtils.getBoolean(msg, "sstport");
	backupName                = AdminUtils.getString(msg, "ftbackup");
	pid                       = AdminUtils.getInt(msg, "pid");
	state                     = AdminUtils.getInt(msg, "state");
	// VersionInfo reads its own keys from the same top-level message.
	versionInfo               = new VersionInfo(msg);
	eval                      = AdminUtils.getBoolean(msg, "eval");
	// Both times are the server's values at reply time. getUpTime subtracts them, so the uptime
	// does not advance while this object is held.
	startTime                 = AdminUtils.getLong(msg, "stime");
	currentTime               = AdminUtils.getLong(msg, "ctime");
	queueCount                = AdminUtils.getInt(msg, "queuenum");
	topicCount                = AdminUtils.getInt(msg, "topicnum");
	connectionCount           = AdminUtils.getInt(msg, "connnum");
	sessionCount              = AdminUtils.getInt(msg, "sessnum");
	producerCount             = AdminUtils.getInt(msg, "prodnum");
	consumerCount             = AdminUtils.getInt(msg, "consnum");
	durableCount              = AdminUtils.getInt(msg, "durablenum");
	pendingMsgCount           = AdminUtils.getLong(msg, "pendcount");
	pendingMsgSize            = AdminUtils.getLong(msg, "pendsize");
	logSize                   = AdminUtils.getLong(msg, "logsize");
	syncDBSize                = AdminUtils.getLong(msg, "syncsize");
	asyncDBSize               = AdminUtils.getLong(msg, "asyncsize");
	inMsgCount                = AdminUtils.getLong(msg, "inmct");
	outMsgCount               = AdminUtils.getLong(msg, "outmct");
	inMsgRate                 = AdminUtils.getLong(msg, "inrm");
	outMsgRate                = AdminUtils.getLong(msg, "outrm");
	inBytesRate               = AdminUtils.getLong(msg, "inrb");
	outBytesRate              = AdminUtils.getLong(msg, "outrb");
	msgMem                    = AdminUtils.getLong(msg, "msgmem");
	msgMemPooled              = AdminUtils.getLong(msg, "msgmempooled");
	diskReadRate              = AdminUtils.getLong(msg, "dbrb");
	diskWriteRate             = AdminUtils.getLong(msg, "dbwb");
	diskReadOpsRate           = AdminUtils.getLong(msg, "dbrc");
	diskWriteOpsRate          = AdminUtils.getLong(msg, "dbwc");

	// ftSSL:
	MapMessage ftSSLMsg = AdminUtils.getMapMsg(msg, "ftSSL");
	// An absent or empty ftSSL sub-message leaves ftSSLParams null. Otherwise the sub-message is
	// copied into a map, wrapped, and passed through fixParams.
	if (ftSSLMsg != null) {
	    Map map = new HashMap();
	    MessengerUtil.messageToMap(ftSSLMsg, map);
	    if (!map.isEmpty()) {
		ftSSLParams = new SSLParams(map);
		ftSSLParams.fixParams();
	    }
	}

	// SSL:
	MapMessage sslMsg = AdminUtils.getMapMsg(msg, "SSL");
	// The SSL sub-message is copied to a map first, so the four scalar SSL values can be removed
	// from it before the remainder is wrapped.
	if (sslMsg != null) {
	    Map map = new HashMap();
	    MessengerUtil.messageToMap(sslMsg, map);

	    // Each of these four keys is removed whether or not its type matches, so SSLParams never
	    // sees them. A value of the wrong type is dropped and its field keeps its default.
	    Object DH       = map.remove("ssldhsize");
	    if (DH != null && DH instanceof Integer) {
		ssl_dh_size = ((Integer) DH).intValue();
	    }

	    Object requireClientCert = map.remove("sslclientcert");
	    if (requireClientCert != null && requireClientCert instanceof Boolean) {
		ssl_require_client_cert =
		    ((Boolean) requireClientCert).booleanValue();
	    }

	    Object useCertUsername = map.remove("sslusecertname");
	    if (useCertUsername != null && useCertUsername instanceof Boolean) {
		ssl_use_cert_username =
		    ((Boolean) useCertUsername).booleanValue();
	    }

	    Object certSpecname = map.remove("sslcertspecname");
	    if (certSpecname != null && certSpecname instanceof String) {
		ssl_cert_user_specname = (String) certSpecname;
	    }

	    // sslParams stays null when only those four keys were present. A sub-map holding just
	    // ssldhsize sets ssl_dh_size and builds no SSLParams.
	    if (!map.isEmpty()) {
		sslParams = new SSLParams(map);
		sslParams.fixParams();
	    }
	}

	// LDAP:
	MapMessage ldapMsg = AdminUtils.getMapMsg(msg, "LDAP");
	// Built only from a non-empty sub-map, so getLDAPParams returns null when the reply carries no
	// LDAP settings.
	if (ldapMsg != null) {
	    Map map = new HashMap();
	    MessengerUtil.messageToMap(ldapMsg, map);
	    if (!map.isEmpty()) {
		ldapParams = new LDAPParams(map);
	    }
	}

	// Read last, passing CONFIGURATION_MODE_CONF as the extra argument; that is the same value the
	// field starts with.
	configurationMode = AdminUtils.getInt(msg, "cfgmode", CONFIGURATION_MODE_CONF);
    }

    // getters:

    public String getConfigFile()
    {
	return configFile;
    }

    public String getUsersFile()
    {
	return usersFile;
    }

    public String getGroupsFile()
    {
	return groupsFile;
    }

    public String getTopicsFile()
    {
	return topicsFile;
    }

    public String getQueuesFile()
    {
	return queuesFile;
    }

    public String getACLsFile()
    {
	return aclsFile;
    }

    public String getFactoriesFile()
    {
	return factoriesFile;
    }

    public String getRoutesFile()
    {
	return routesFile;
    }

    public String getBridgesFile()
    {
	return bridgesFile;
    }

    public String getTransportsFile()
    {
	return transportsFile;
    }

    public String getTibrvcmFile()
    {
	return tibrvcmFile;
    }

    public String getDurablesFile()
    {
	return durablesFile;
    }

    public String getChannelsFile()
    {
	return channelsFile;
    }

    public String getStoresFile()
    {
	return storesFile;
    }

    public long getRouteRecoverInterval()
    {
	// Returns milliseconds from the stored seconds, for example 30 becomes 30000. The field is a
	// long, so the product is computed in long arithmetic.
	return routeRecoverInterval * 1000;
    }

    public int getRouteRecoverCount()
    {
	return routeRecoverCount;
    }

    public long getServerRateInterval()
    {
	// The 1000L literal widens the int to long before multiplying, so a large seconds value cannot
	// overflow int.
	return server_rate_interval * 1000L;
    }

    public long getRateInterval()
    {
	return rate_interval * 1000L;
    }

    public long getStatisticsCleanupInterval()
    {
	return cleanup_interval * 1000L;
    }

    public boolean isStatisticsEnabled()
    {
	return statistics;
    }

    public int getDetailedStatistics()
    {
	return detailedStat;
    }

    public long getMaxStatisticsMemory()
    {
	return max_stat_memory;
    }

    public long getMulticastStatisticsInterval()
    {
	return multicast_stats * 1000L;
    }

    // setters:

    public void setServerRateInterval(long msecs) throws IllegalArgumentException
    {
	// Rounds milliseconds to the nearest second, with halves going up: 1499 gives 1 and 1500 gives
	// 2. 499 gives 0, which is rejected because this interval must be at least one second.
	int secs = (int) ((msecs + 500)/1000);
	if (secs < 1)
	    throw new IllegalArgumentException("value below minimum of 1 second");
	// An unchanged value returns early, so the flag stays down and pack does not resend the
	// setting.
	if (server_rate_interval == secs)
	    return;
	server_rate_interval = secs;
	server_rate_intervalChanged = true;
    }

    public void setRateInterval(long msecs) throws IllegalArgumentException
    {
	// Same rounding as setServerRateInterval, but 0 is allowed. Integer division truncates toward
	// zero, so -600 gives -100/1000 = 0 and passes, while -1500 gives -1 and throws.
	int secs = (int) ((msecs + 500)/1000);
	if (secs < 0)
	    throw new IllegalArgumentException("negative value");
	if (rate_interval == secs)
	    return;
	rate_interval = secs;
	rate_intervalChanged = true;
    }

    public void setStatisticsCleanupInterval(long msecs) throws IllegalArgumentException
    {
	// Same rounding and range as setRateInterval; 0 is accepted.
	int secs = (int) ((msecs + 500)/1000);
	if (secs < 0)
	    throw new IllegalArgumentException("negative value");
	if (cleanup_interval == secs)
	    return;
	cleanup_interval = secs;
	cleanup_intervalChanged = true;
    }

    public void setStatisticsEnabled(boolean enable)
    {
	if (statistics == enable)
	    return;
	statistics = enable;
	statisticsChanged = true;
    }

    public void setDetailedStatistics(int bits) throws IllegalArgumentException
    {
	// Rejects any bit outside DETAIL_ALL: 0x06 (producers and consumers) passes, while 0x01 or
	// 0x20 throws. 0 turns off all detail and is allowed.
	if ((bits & ~DETAIL_ALL) != 0)
	    throw new IllegalArgumentException("Invalid parameter, extra flags detected");
	if (detailedStat == bits)
	    return;
	detailedStat = bits;
	detailedStatChanged = true;
    }

    public void setMaxStatisticsMemory(long maxMem) throws IllegalArgumentException
    {
	// 0 is allowed as a separate case. Any other value must be at least 65536 bytes, so 65535
	// throws and 65536 passes; negative values also fall below the minimum and throw.
	if (maxMem != 0 && maxMem < 64*1024)
	    throw new IllegalArgumentException("value below minimum of 64KB");
	if (max_stat_memory == maxMem)
	    return;
	max_stat_memory = maxMem;
	max_stat_memoryChanged = true;
    }

    public void setMulticastStatisticsInterval(long msecs) throws IllegalArgumentException
    {
	// Same rounding and range as setRateInterval.
	int secs = (int) ((msecs + 500)/1000);
	if (secs < 0)
	    throw new IllegalArgumentException("negative value");
	if (multicast_stats == secs)
	    return;
	multicast_stats = secs;
	multicast_statsChanged = true;
    }

    // end of setters.


    public String getServerName()
    {
	return serverName;
    }

    public String getLogFileName()
    {
	return logFile;
    }

    public long getLogFileMaxSize()
    {
	return logFileMaxSize;
    }

    public String[] getListenPorts()
    {
	// Builds a new array on each call, so changes to it do not reach listenPorts. With no ports it
	// returns an empty array, not null.
	String[] array = new String[listenPorts.size()];
	for (int i = 0; i < listenPorts.size(); i++)
	    array[i] = (String) listenPorts.elementAt(i);
	return array;
    }

    public String getBackupName()
    {
	return backupName;
    }

    public int getProcessId()
    {
	return pid;
    }

    public int getState()
    {
	return state;
    }

    public VersionInfo getVersionInfo()
    {
	return versionInfo;
    }

    public boolean isEvaluation()
    {
	return eval;
    }

    public String getURL()
    {
	// Falls back to a fixed default URL when the constructor received none.
	return (URL == null ? "tcp://localhost:7222" : URL);
    }

    public String getFaultTolerantURL()
    {
	return ft_active;
    }

    public int getFaultTolerantHeartbeat()
    {
	return ft_heartbeat;
    }

    public int getFaultTolerantActivation()
    {
	return ft_activation;
    }

    public int getFaultTolerantReconnectTimeout()
    {
	return ft_reconnect_timeout;
    }

    public boolean getFaultTolerantFailoverReread()
    {
	return ft_failover_reread;
    }

    public long getStartTime()
    {
	return startTime;
    }

    public long getUpTime()
    {
	// Both values come from the reply, so this is the uptime at the moment the server answered.
	return currentTime - startTime;
    }

    public boolean isTibrvTransportsEnabled()
    {
	return tibrv_transports;
    }

    public boolean isTibssTransportsEnabled()
    {
	return tibss_transports;
    }

    public boolean isAuthorizationEnabled()
    {
	return authorization;
    }

    public int[] getUserAuthLocations()
    {
        // Returns null rather than an empty array when no location codes were read.
        if (userAuth.isEmpty())
            return null;
        int array[] = new int[userAuth.size()];
        for (int i = 0; i < userAuth.size(); i++) {
            array[i] = ((Integer) userAuth.get(i)).intValue();
        }
        return array;
    }

    /**
     * Joins location names with commas for toString, so codes 3 and 1 give "local,ldap". A code
     * outside 1 to 4 shows as <unknown>, and an empty list gives null so toString can leave the
     * entry out.
     */
    private String _userAuthString()
    {
        if (userAuth == null || userAuth.size() == 0)
            return null;
        String res = "";
        for (int i = 0; i < userAuth.size(); i++) {
            if (i != 0)
                res += ",";
            switch (((Integer) userAuth.get(i)).intValue()) {
              case USER_AUTH_LOCATION_LDAP:
                res += "ldap";
                break;
              case USER_AUTH_LOCATION_SYSTEM:
                res += "system";
                break;
              case USER_AUTH_LOCATION_LOCAL:
                res += "local";
                break;
              case USER_AUTH_LOCATION_JAAS:
              	res += "jaas";
                break;
              default:
                res += "<unknown>";
                break;
            }
        }
        return res;
    }

    public boolean isRoutingEnabled()
    {
	return routing;
    }

    public boolean isMulticastEnabled()
    {
	return multicast;
    }

    public boolean isFlowControlEnabled()
    {
	return flow_control;
    }

    public int getNPSendCheckMode()
    {
	return npsend_mode;
    }
    
    public int getServerHeartbeatServerInterval()
    {
	return serverHeartbeatServer;
    }

    public int getServerTimeoutServerConnection()
    {
	return serverTimeoutServer;
    }

    public int getClientHeartbeatServerInterval()
    {
	return clientHeartbeatServer;
    }

    public int getServerTimeoutClientConnection()
    {
	return serverTimeoutClient;
    }

    public int getServerHeartbeatClientInterval()
    {
	return serverHeartbeatClient;
    }

    public int getClientTimeoutServerConnection()
    {
	return clientTimeoutServer;
    }

    public String getStoreDirectory()
    {
	return store;
    }

    public long getStoreMinimum()
    {
	return store_minimum;
    }


    public long getStoreSyncMinimum()
    {
	return store_minimum_sync;
    }

    public long getStoreAsyncMinimum()
    {
	return store_minimum_async;
    }

    public boolean isStoreTruncateEnabled()
    {
	return store_truncate;
    }

    public boolean isStoreCRCEnabled()
    {
	return store_crc;
    }

    public int getMaxConnections()
    {
	return max_connections;
    }

    public void setAuthorizationEnabled(boolean enable)
    {
	if (authorization == enable)
	    return;
	authorization = enable;
	authorizationChanged = true;
    }

    public TraceInfo getLogTraceInfo()
    {
        return logTraceInfo;
    }

    /**
     * Replaces the whole TraceInfo without raising a flag; pack notices the change by comparing
     * with the copy made at construction. Passing null means pack writes no logtrace entry at all.
     */
    public void setLogTraceInfo(TraceInfo traceInfo)
    {
        logTraceInfo = traceInfo;
    }

    public TraceInfo getConsoleTraceInfo()
    {
        return conTraceInfo;
    }

    public void setConsoleTraceInfo(TraceInfo traceInfo)
    {
        conTraceInfo = traceInfo;
    }

    public TraceInfo getTraceBufferTraceInfo()
    {
        return bufTraceInfo;
    }

    public void setTraceBufferTraceInfo(TraceInfo traceInfo)
    {
        bufTraceInfo = traceInfo;
    }

    public void setTraceBufferSize(long size)
    {
	// 0 passes as a separate case; any other size must lie within 512 to 67,108,864 inclusive, so
	// 511 throws. Unlike most setters, this one marks the value changed even when it equals the
	// current size.
	if (size != 0 && (size < TRACE_BUFFER_MINSIZE || size > TRACE_BUFFER_MAXSIZE))
	    throw new IllegalArgumentException("Out of range");
        bufTraceSize = size;
        bufTraceSizeChanged = true;
    }
    
    public long getTraceBufferSize()
    {
        return bufTraceSize;
    }

    public boolean isClientTraceEnabled()
    {
        // Any target other than NONE counts as enabled; the filter plays no part.
        if (clitrc_target == CLIENT_TRACE_TARGET_NONE)
            return false;
        return true;
    }

    public short getClientTraceTarget()
    {
        return clitrc_target;
    }

    public short getClientTraceFilterType()
    {
        return clitrc_filterType;
    }

    public Object getClientTraceFilterValue()
    {
        return clitrc_filterValue;
    }

    public void disableClientTracing()
    {
        // Marks a change even if tracing was already off, so pack sends e=false whenever client
        // tracing is supported.
        clitrc_changed = true;
        clitrc_target = CLIENT_TRACE_TARGET_NONE;
        clitrc_filterType = CLIENT_TRACE_FILTER_NONE;
        clitrc_filterValue = null;
    }

    public void enableClientTracing()
    {
        clitrc_changed = true;
        // Turns tracing on to stderr with no filter, discarding any filter set before.
        clitrc_target = CLIENT_TRACE_TARGET_STDERR;
        clitrc_filterType = CLIENT_TRACE_FILTER_NONE;
        clitrc_filterValue = null;
    }

    public void enableClientTracing(short target, short filterType, Object filterValue)
    throws IllegalArgumentException
    {
        // NONE is rejected as a target here; turning tracing off goes through disableClientTracing
        // instead.
        switch (target) {
          case CLIENT_TRACE_TARGET_STDOUT:
          case CLIENT_TRACE_TARGET_STDERR:
            break;
          default:
            throw new IllegalArgumentException("Invalid target");
        }
        switch (filterType) {
          case CLIENT_TRACE_FILTER_NONE:
          case CLIENT_TRACE_FILTER_USER:
          case CLIENT_TRACE_FILTER_CLIENTID:
          case CLIENT_TRACE_FILTER_CONNID:
            break;
          default:
            throw new IllegalArgumentException("Invalid filter type");
        }
        // A NONE filter may carry a non-null value. It is stored, but pack and toString ignore it
        // because both switch on the filter type.
        if (filterType > CLIENT_TRACE_FILTER_NONE && filterValue == null)
            throw new IllegalArgumentException("Invalid filter value");
        if (filterType == CLIENT_TRACE_FILTER_USER && !(filterValue instanceof String))
            throw new IllegalArgumentException("User value must be of type String");
        if (filterType == CLIENT_TRACE_FILTER_CLIENTID && !(filterValue instanceof String))
            throw new IllegalArgumentException("Client id value must be of type String");
        // CONNID needs a Long, not any Number: new Long(42) passes, while new Integer(42) throws.
        if (filterType == CLIENT_TRACE_FILTER_CONNID && !(filterValue instanceof Long))
            throw new IllegalArgumentException("Connection id value must be of type Long");
        // State is assigned only after every check has passed, so a rejected call leaves the
        // previous client-trace settings intact.
        clitrc_changed = true;
        clitrc_target = target;
        clitrc_filterType = filterType;
        clitrc_filterValue = filterValue;
    }


    public int getQueueCount()
    {
	return queueCount;
    }

    public int getTopicCount()
    {
	return topicCount;
    }

    public int getConnectionCount()
    {
	return connectionCount;
    }

    public int getSessionCount()
    {
	return sessionCount;
    }

    public int getProducerCount()
    {
	return producerCount;
    }

    public int getConsumerCount()
    {
	return consumerCount;
    }

    public int getDurableCount()
    {
	return durableCount;
    }

    public long getPendingMessageCount()
    {
	return pendingMsgCount;
    }

    public long getPendingMessageSize()
    {
	return pendingMsgSize;
    }

    public long getInboundMessageCount()
    {
	return inMsgCount;
    }

    public long getOutboundMessageCount()
    {
	return outMsgCount;
    }

    public long getInboundMessageRate()
    {
	return inMsgRate;
    }

    public long getOutboundMessageRate()
    {
	return outMsgRate;
    }

    public long getInboundBytesRate()
    {
	return inBytesRate;
    }

    public long getOutboundBytesRate()
    {
	return outBytesRate;
    }

    public long getLogFileSize()
    {
	return logSize;
    }

    public long getSyncDBSize()
    {
	return syncDBSize;
    }

    public long getAsyncDBSize()
    {
	return asyncDBSize;
    }

    public long getMsgMem()
    {
	return msgMem;
    }

    public long getMsgMemPooled()
    {
	return msgMemPooled;
    }

    public long getDiskReadRate()
    {
	return diskReadRate;
    }

    public long getDiskWriteRate()
    {
	return diskWriteRate;
    }

    public long getDiskReadOperationsRate()
    {
	return diskReadOpsRate;
    }

    public long getDiskWriteOperationsRate()
    {
	return diskWriteOpsRate;
    }

    public SSLParams getSSLParams()
    {
	return sslParams;
    }

    public LDAPParams getLDAPParams()
    {
	return ldapParams;
    }

    public int getSSLDHSize()
    {
	return ssl_dh_size;
    }

    public boolean isSSLRequireClientCert()
    {
	return ssl_require_client_cert;
    }

    public boolean isSSLUserCertUsername()
    {
	return ssl_use_cert_username;
    }

    public String getSSLCertUserSpecname()
    {
	return ssl_cert_user_specname;
    }

    public SSLParams getFaultTolerantSSLParams()
    {
	return ftSSLParams;
    }

    public boolean isTrackCorrelationIds()
    {
	return trackCorIds;
    }

    public void setTrackCorrelationIds(boolean enable)
    {
	if (trackCorIds == enable)
	    return;
	trackCorIds = enable;
	trackCorIdsChanged = true;
    }

    public boolean isTrackMsgIds()
    {
	return trackMsgIds;
    }

    public void setTrackMsgIds(boolean enable)
    {
	if (trackMsgIds == enable)
	    return;
	trackMsgIds = enable;
	trackMsgIdsChanged = true;
    }

    public void setPassword(String pswd)
    {
	// Compares in a null-safe way: setting null when already null, or setting an equal string,
	// changes nothing. Setting null after a non-null value raises the flag, but pack writes a
	// password only when it is non-null, so clearing one is never sent.
	if (password == null && pswd == null)
	    return;
	if (password != null && pswd != null
	    && password.equals(pswd))
	    return;
	password = pswd;
	passwordChanged = true;
    }

    public void setSSLPassword(String pswd)
    {
	// Same comparison and null handling as setPassword.
	if (sslPassword == null && pswd == null)
	    return;
	if (sslPassword != null && pswd != null
	    && sslPassword.equals(pswd))
	    return;
	sslPassword = pswd;
	sslPasswordChanged = true;
    }

    public void setFTSSLPassword(String pswd)
    {
	if (ftSSLPassword == null && pswd == null)
	    return;
	if (ftSSLPassword != null && pswd != null
	    && ftSSLPassword.equals(pswd))
	    return;
	ftSSLPassword = pswd;
	ftSSLPasswordChanged = true;
    }

    public long getMaxMsgMemory()
    {
	return maxMsgMemory;
    }

    public void setMaxMsgMemory(long maxMsgMemory) throws IllegalArgumentException
    {
	// Only positive values under 65536 are rejected, so 0 and negative values pass this check. For
	// example, 1024 throws, while 0 and 65536 are stored.
	if (maxMsgMemory > 0 && maxMsgMemory < 64*1024)
	    throw new IllegalArgumentException("Invalid value or below minimum of 64KB");
	if (this.maxMsgMemory == maxMsgMemory)
	    return;
	this.maxMsgMemory = maxMsgMemory;
	maxMsgMemoryChanged = true;
    }

    public long getReserveMemory()
    {
	return reserveMemory;
    }

    public long getMaxClientMsgSize()
    {
	return maxCltMsgSize;
    }

    public int getDestinationBacklogSwapout()
    {
	return destBacklogSwapout;
    }

    public long getMessagePoolBlockSize()
    {
	return messagePoolBlockSize;
    }

    public long getMessagePoolSize()
    {
	return messagePoolSize;
    }

    public boolean isMessageSwappingEnabled()
    {
	return msgswap;
    }

    public void setMessageSwappingEnabled(boolean enable)
    {
	if (msgswap == enable)
	    return;
	msgswap = enable;
	msgswapChanged = true;
    }

    public boolean isFSyncEnabled()
    {
	return use_fsync;
    }

    /**
     * Writes pending changes into a request message. Each plain setting goes out only if its flag
     * is up, and passwords pass through AdminUtils.manglePassword and are written as bytes. Trace
     * and client-trace settings go as nested MapMessages obtained from messenger. No flag is
     * lowered here; that is left to resetChanges.
     */
    protected void pack(MapMessage msg)
	throws JMSException
    {
	if (passwordChanged && password != null)
	    msg.setBytes("pswd", AdminUtils.manglePassword(password));
	if (sslPasswordChanged && sslPassword != null)
	    msg.setBytes("sslpswd", AdminUtils.manglePassword(sslPassword));
	if (ftSSLPasswordChanged && ftSSLPassword != null)
	    msg.setBytes("ftsslpswd", AdminUtils.manglePassword(ftSSLPassword));
	// For several settings the outgoing key differs from the one the constructor reads: mm rather
	// than maxmsgmem, stat rather than statistics, rate rather than statrate, cleanup rather than
	// statclean, detail rather than detstat, statmax rather than maxstat.
	if (maxMsgMemoryChanged)
	    msg.setLong("mm", maxMsgMemory);
	if (msgswapChanged)
	    msg.setBoolean("msgswap", msgswap);
	if (trackMsgIdsChanged)
	    msg.setBoolean("trackmsgids", trackMsgIds);
	if (trackCorIdsChanged)
	    msg.setBoolean("trackcorids", trackCorIds);
	if (authorizationChanged)
	    msg.setBoolean("authorization", authorization);
	if (statisticsChanged)
	    msg.setBoolean("stat", statistics);
	// Intervals are sent as the stored whole seconds, not as the milliseconds the getters return.
	if (server_rate_intervalChanged)
	    msg.setInt("srvrate", server_rate_interval);
	if (rate_intervalChanged)
	    msg.setInt("rate", rate_interval);
	if (cleanup_intervalChanged)
	    msg.setInt("cleanup", cleanup_interval);
	if (detailedStatChanged)
	    msg.setInt("detail", detailedStat);
	if (max_stat_memoryChanged)
	    msg.setLong("statmax", max_stat_memory);
	if (multicast_statsChanged)
	    msg.setInt("multicast_stats", multicast_stats);
        // This boolean property is set on every call, whether or not any change is present.
        msg.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);

        // Sent only when a TraceInfo is present and differs by equals from its construction-time
        // copy. A null current setting is never sent, and a null copy would force sending.
        if (logTraceInfo != null && (_src_log == null || !_src_log.equals(logTraceInfo))) {
            MapMessage xmsg = messenger.getMapMessage();
            logTraceInfo.pack(xmsg);
            msg.setObject("logtrace", xmsg);
        }

        if (conTraceInfo != null && (_src_con == null || !_src_con.equals(conTraceInfo))) {
            MapMessage xmsg = messenger.getMapMessage();
            conTraceInfo.pack(xmsg);
            msg.setObject("contrace", xmsg);
        }

        if (bufTraceInfo != null && (_src_buf == null || !_src_buf.equals(bufTraceInfo))) {
            MapMessage xmsg = messenger.getMapMessage();
            bufTraceInfo.pack(xmsg);
            msg.setObject("buftrace", xmsg);
        }

        if (bufTraceSizeChanged)
            msg.setLong("buftracesize", bufTraceSize);
        
	// Needs both server support and a recorded change. The nested message holds e for enabled, t
	// for the target name, and at most one of u, c or o for the filter; a CONNID filter of 42 to
	// stdout gives e=true, t=stdout, o=42.
	if (clitrc_supported && clitrc_changed) {
	    MapMessage xmsg = messenger.getMapMessage();
	    if (clitrc_target == CLIENT_TRACE_TARGET_NONE)
		xmsg.setBoolean("e", false);
	    else {
		xmsg.setBoolean("e", true);
		if (clitrc_target == CLIENT_TRACE_TARGET_STDOUT)
		    xmsg.setString("t", "stdout");
		else if (clitrc_target == CLIENT_TRACE_TARGET_STDERR)
		    xmsg.setString("t", "stderr");
		if (clitrc_filterType == CLIENT_TRACE_FILTER_USER)
		    xmsg.setString("u", (String) clitrc_filterValue);
		else if (clitrc_filterType == CLIENT_TRACE_FILTER_CLIENTID)
		    xmsg.setString("c", (String) clitrc_filterValue);
		else if (clitrc_filterType == CLIENT_TRACE_FILTER_CONNID)
		    xmsg.setLong("o", ((Long) clitrc_filterValue).longValue());
	    }
	    msg.setObject("clitrace", xmsg);
	}
    }

    /**
     * Builds a one-line summary from the getters, with entries separated by semicolons. Intervals
     * therefore appear in milliseconds, and uptime as currentTime minus startTime.
     */
    public String toString()
    {
	String s = "ServerInfo {"
	    + "serverName=" + getServerName() + "; ";
	s += "backupName=" + getBackupName() + "; ";
	s += "state=";
	// A state value outside the six constants leaves the name blank instead of printing the
	// number.
	switch (getState()) {
	case SERVER_STARTUP:
	    s += "startup";
	    break;
	case SERVER_RESTORING:
	    s += "restoring";
	    break;
	case SERVER_STANDBY:
	    s += "standby";
	    break;
	case SERVER_FT_STANDBY:
	    s += "ft_standby";
	    break;
	case SERVER_ACTIVE:
	    s += "active";
	    break;
	case SERVER_SHUTDOWN:
	    s += "shutdown";
	    break;
	default:
	    break;
	}
	s += "; ";
	s += "versionInfo=" + getVersionInfo();
	if (isEvaluation())
	    s += "(evaluation_copy)";
	s += "; ";
	s += "URL=" + getURL() + "; ";
	s += "ftURL=" + getFaultTolerantURL() + "; ";
	s += "startTime=" + getStartTime() + "; ";
	s += "upTime=" + getUpTime() + "; ";
	s += "config=" + getConfigFile() + "; ";
	s += "users=" + getUsersFile() + "; ";
	s += "groups=" + getGroupsFile() + "; ";
	s += "topics=" + getTopicsFile() + "; ";
	s += "queues=" + getQueuesFile() + "; ";
	s += "acls=" + getACLsFile() + "; ";
	s += "factories=" + getFactoriesFile() + "; ";
	s += "routes=" + getRoutesFile() + "; ";
	s += "bridges=" + getBridgesFile() + "; ";
	s += "transports=" + getTransportsFile() + "; ";
	s += "tibrvcm=" + getTibrvcmFile() + "; ";
	s += "store=" + getStoreDirectory() + "; ";
	s += "store_minimum=" + getStoreMinimum() + "; ";
	// Sync and async store minimums appear only when they are nonzero.
	if (getStoreSyncMinimum() != 0)
	    s += "store_minimum_sync=" + getStoreSyncMinimum() + "; ";
	if (getStoreAsyncMinimum() != 0)
	    s += "store_minimum_async=" + getStoreAsyncMinimum() + "; ";
	s += "store_truncate=" + isStoreTruncateEnabled() + "; ";
	s += "store_crc=" + isStoreCRCEnabled() + "; ";
	s += "max_connections=" + getMaxConnections() + "; ";
	s += "maxMsgMemory=" + getMaxMsgMemory() + "; ";
	s += "reserve_memory=" + getReserveMemory() + "; ";
	s += "max_client_msg_size=" + getMaxClientMsgSize() + "; ";
	s += "destination_backlog_swapout=" + getDestinationBacklogSwapout() + "; ";
	s += "msg_pool_block_size=" + getMessagePoolBlockSize() + "; ";
	s += "msg_pool_size=" + getMessagePoolSize() + "; ";
	s += "msg_swapping=" + isMessageSwappingEnabled() + "; ";
	s += "use_fsync=" + isFSyncEnabled() + "; ";
        // Listen ports appear only when present, joined with commas inside braces.
        if (listenPorts.size() > 0) {
            s += "listen_ports={";
            for (int i = 0; i < listenPorts.size(); i++) {
                if (i != 0)
                    s += ",";
                s += (String) listenPorts.elementAt(i);
            }
            s += "}; ";
        }
	s += "authorization=" + isAuthorizationEnabled() + "; ";
        String userAuth = _userAuthString();
        if (userAuth != null)
            s += "user_auth=" + userAuth + "; ";
	s += "routing=" + isRoutingEnabled() + "; ";
	s += "route_recover_interval=" + getRouteRecoverInterval() + "; ";
	s += "route_recover_count=" + getRouteRecoverCount() + "; ";
	s += "flow_control=" + isFlowControlEnabled() + "; ";
	s += "track_message_ids=" + isTrackMsgIds() + "; ";
	s += "track_correlation_ids=" + isTrackCorrelationIds() + "; ";
	s += "logfile=" + getLogFileName() + "; ";
	s += "logfileMaxSize=" + getLogFileMaxSize() + "; ";
	s += "ft_active=" + getFaultTolerantURL() + "; ";
	s += "ft_heartbeat=" + getFaultTolerantHeartbeat() + "; ";
	s += "ft_activation=" + getFaultTolerantActivation() + "; ";
	s += "ft_reconnect_timeout=" + getFaultTolerantReconnectTimeout() + "; ";
	s += "ft_failover_reread=" + getFaultTolerantFailoverReread() + "; ";
	s += "tibrv_transports=" + isTibrvTransportsEnabled() + "; ";
	s += "tibss_transports=" + isTibssTransportsEnabled() + "; ";
	s += "multicast=" + isMulticastEnabled() + "; ";
	s += "logTraceInfo=" + getLogTraceInfo() + "; ";
	s += "consoleTraceInfo=" + getConsoleTraceInfo() + "; ";
	s += "bufferTraceInfo=" + getTraceBufferTraceInfo() + "; ";
	s += "buffer_trace_size=" + getTraceBufferSize() + "; ";
	s += "client_trace=" + isClientTraceEnabled();
	// Client-trace details follow only when tracing is enabled, and any target other than STDOUT
	// prints as stderr.
	if (isClientTraceEnabled()) {
	    if (getClientTraceTarget() == CLIENT_TRACE_TARGET_STDOUT)
		s += " target=stdout";
	    else
		s += " target=stderr";
	    switch(getClientTraceFilterType()) {
	      case CLIENT_TRACE_FILTER_USER:
	        s += " user="+(String) getClientTraceFilterValue();
		break;
	      case CLIENT_TRACE_FILTER_CLIENTID:
	        s += " clientid="+(String) getClientTraceFilterValue();
		break;
	      case CLIENT_TRACE_FILTER_CONNID:
	        s += " connid="+(Long) getClientTraceFilterValue();
		break;
	      default:
	        break;
	    }
	}
	s += "; ";
	// This list leaves out sessions, producers, consumers and the disk operation rates; those are
	// available only through their getters.
	s += "queueCount=" + getQueueCount() + "; ";
	s += "topicCount=" + getTopicCount() + "; ";
	s += "durableCount=" + getDurableCount() + "; ";
	s += "connectionCount=" + getConnectionCount() + "; ";
	s += "pendingMsgCount=" + getPendingMessageCount() + "; ";
	s += "pendingMsgSize=" + getPendingMessageSize() + "; ";
	s += "logFileSize=" + getLogFileSize() + "; ";
	s += "inMsgCount=" + getInboundMessageCount() + "; ";
	s += "outMsgCount=" + getOutboundMessageCount() + "; ";
	s += "inMsgRate=" + getInboundMessageRate() + "; ";
	s += "outMsgRate=" + getOutboundMessageRate() + "; ";
	s += "inBytesRate=" + getInboundBytesRate() + "; ";
	s += "outBytesRate=" + getOutboundBytesRate() + "; ";
	s += "syncDBSize=" + getSyncDBSize() + "; ";
	s += "asyncDBSize=" + getAsyncDBSize() + "; ";
	s += "diskReadRate=" + getDiskReadRate() + "; ";
	s += "diskWriteRate=" + getDiskWriteRate() + "; ";
	s += "msgMem=" + getMsgMem() + "; ";
	s += "msgMemPooled=" + getMsgMemPooled() + "; ";
        s += "configurationMode=";
        // A configuration mode other than CONF or XML leaves the value empty.
        switch (getServerConfigurationMode()) {
          case CONFIGURATION_MODE_CONF:
            s += "conf";
            break;
          case CONFIGURATION_MODE_XML:
            s += "XML";
            break;
          default:
            break;
        }
        s += "; ";
	s += " }";

	return s;
    }

    public int getServerConfigurationMode()
    {
        return configurationMode;
    }
}
