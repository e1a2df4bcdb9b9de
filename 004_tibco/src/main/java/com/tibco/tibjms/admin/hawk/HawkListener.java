/*
 * Exposes a Hawk microagent that monitors an EMS server through the TibjmsAdmin API.
 * initializeMicroAgent parses the module arguments into the url, user, password, naming flag and
 * timeout fields. describeMicroAgent then builds a descriptor from the MethodDescriptor table in
 * getMethods, and a static HawkParser is built from that descriptor. Each query method except
 * isRunning runs an ErrState loop: it connects the shared _admin connection, makes one admin call,
 * and retries once after a forced reconnect. It then copies the result into a return builder that
 * the parser supplies under the method's name. The connection opens lazily on the first query and
 * is closed in thisMicroAgentRemoved.
 */
package com.tibco.tibjms.admin.hawk;

import COM.TIBCO.hawk.agent.nest.MicroAgent;
import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.TabularData;
import COM.TIBCO.hawk.talon.TabularDataDescriptor;

import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.TIBCOSecurity;
import com.tibco.tibjms.admin.CMLedgerSubjectInfo;
import com.tibco.tibjms.admin.ChannelInfo;
import com.tibco.tibjms.admin.ConnectionInfo;
import com.tibco.tibjms.admin.ConsumerInfo;
import com.tibco.tibjms.admin.DbStoreInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.FileStoreInfo;
import com.tibco.tibjms.admin.ProducerInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StoreInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TopicInfo;
import com.tibco.tibjms.admin.TransportInfo;
import com.tibco.tibjms.admin.UserInfo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contains the HAWK MicroAgent for monitoring a TIBCO Enterprise
 * Message Service.
 */
public class HawkListener
   implements MicroAgent
{
   /**
    * Built once by buildDescriptor on the first describeMicroAgent call and reused afterwards, so
    * it captures url, server_in_agent_name and the method table as they stood at that moment.
    */
   private MicroAgentDescriptor _descriptor = null;
   /**
    * Cached method table from getMethods. It is built on the first call, so the timeout baked into
    * every MethodDescriptor is whatever timeout held then; later changes to timeout don't reach
    * it.
    */
   private MethodDescriptor [] methods = null;
   /**
    * Static, so one parser is shared by every HawkListener in the JVM and is built from the
    * descriptor of whichever instance calls getParser first. All query methods fetch their return
    * builders from it by method name.
    */
   private static HawkParser parser = null;

   /**
    * Shared admin connection used by all query methods except isRunning. It is null until connect
    * runs. disconnect and a failed connect set it back to null, and a forced reconnect replaces it
    * with a new TibjmsAdmin.
    */
   protected TibjmsAdmin _admin = null;

   // parameters
   protected String url = null;
   /**
    * Set from -user and passed unchanged to TibjmsAdmin, so it is null when the option is absent.
    */
   protected String user = null;
   /**
    * Set from -password, or from the decrypted -encryptedPassword value; whichever of the two
    * appears later in the argument list wins.
    */
   protected String passwd = null;
   /**
    * Set by -server_in_agent_name. It makes buildDescriptor append the server URL to the agent
    * name, giving each monitored server a distinct agent name.
    */
   protected boolean server_in_agent_name = false;
   /**
    * Command timeout in seconds. It is passed as the last argument of each MethodDescriptor and,
    * times 1000, to TibjmsAdmin.setCommandTimeout, so the default 60 becomes 60000 ms. -timeout
    * can only change it to a value between 5 and 3600.
    */
   protected int timeout = 60;

   /**
    * Return the MicroAgent data
    */
   MethodDescriptor [] getMethods()
   {
      // Lazy initialisation: the array is created on the first call and returned as-is afterwards.
      if (methods == null)
      {
         // Each entry declares one exposed method: its name, a description, the return shape, the
         // parameters (null when none), then false, 0 and the timeout. A CompositeDataDescriptor
         // describes a single record. A TabularDataDescriptor describes rows, with its trailing
         // String array naming the index columns. The method names must match both the public
         // methods below and the names passed to getReturn, getTabularReturn and returnOneValue.
         // The column names must match the names used in addValue and the addStats prefixes, so
         // rename both sides together.
         methods = new MethodDescriptor [] {

            // utility method to check if server is running
            new MethodDescriptor("isRunning", "is server running",
               new CompositeDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("running", Boolean.class, "running"),
                  }
               ),
               null, false, 0, timeout),

            // utility method to check connection count
            new MethodDescriptor("getNumConnections", "get number of current connections",
               new CompositeDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("numConnects", Integer.class, "number of connections"),
                  }
               ),
               null, false, 0, timeout),

            // getServerInfo
            new MethodDescriptor("getServerInfo",
               "get configuration parameters",
               new CompositeDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("asyncDBSize", Long.class, "total size of the asynchronous message store"),
                     new DataDescriptor("authorizationEnabled", Boolean.class, "authorization is turned on for this server"),
                     new DataDescriptor("backupName", String.class, "name of the fault tolerant backup for this store"),
                     new DataDescriptor("connectionCount", Integer.class, "number of connections to the server"),
                     new DataDescriptor("connectionCountUsage", Double.class, "number of connections to the server as a fraction of maxConnections"),
                     new DataDescriptor("diskReadRate", Long.class, "rate at which messages are being read from the disk"),
                     new DataDescriptor("diskWriteRate", Long.class, "rate at which messages are being written to the disk"),
                     new DataDescriptor("durableCount", Integer.class, "number of durable subscribers on the server"),
                     new DataDescriptor("faultTolerantActivation", Integer.class, "length of time a backup server will wait for a heartbeat message before concluding that the active server has failed"),
                     new DataDescriptor("faultTolerantHeartbeat", Integer.class, "period in seconds of the heartbeat messages sent by the server"),
                     new DataDescriptor("faultTolerantReconnectTimeout", Integer.class, "length of time a server which has just become the active server following a failover will wait for clients to reconnect before their state is removed from the shared state"),
                     new DataDescriptor("faultTolerantURL", String.class, "fault tolerant URL for this server"),
                     new DataDescriptor("flowControlEnabled", Boolean.class, "flow control is enabled"),
                     new DataDescriptor("fsyncEnabled", Boolean.class, "fsync is enabled"),
                     new DataDescriptor("inboundBytesRate", Long.class, "overall inbound bytes per second on this server"),
                     new DataDescriptor("inboundMessageCount", Long.class, "number of inbound messages for the server"),
                     new DataDescriptor("inboundMessageRate", Long.class, "rate at which messages are coming into the server"),
                     new DataDescriptor("logFileMaxSize", Long.class, "maximum allowed size of the log file"),
                     new DataDescriptor("logFileName", String.class, "log file name, or null if not set"),
                     new DataDescriptor("logFileSize", Long.class, "total size of log file"),
                     new DataDescriptor("maxConnections", Integer.class, "maximum number of connections this server will allow"),
                     new DataDescriptor("maxMsgMemory", Long.class, "maximum memory, in bytes, which server is allowed to use for storing messages in memory."),
                     new DataDescriptor("maxStatisticsMemory", Long.class, "maximum statistics memory, in bytes"),
                     new DataDescriptor("messagePoolBlockSize", Long.class, "value of msg_pool_block_size setting"),
                     new DataDescriptor("messagePoolSize", Long.class, "value of msg_pool_size setting"),
                     new DataDescriptor("messageSwappingEnabled", Boolean.class, "message swapping is enabled"),
                     new DataDescriptor("messageMemory", Long.class, "amount of memory in use to store messages"),
                     new DataDescriptor("messageMemoryUsage", Double.class, "amount of memory in use to store messages as a fraction of maxMsgMemory"),
                     new DataDescriptor("messageMemoryPooled", Long.class, "amount of memory in use by the message pools"),
                     new DataDescriptor("multicastEnabled", Boolean.class, "multicast is turned on for this server"),
                     new DataDescriptor("outboundBytesRate", Long.class, "overall outbound bytes per second on this server"),
                     new DataDescriptor("outboundMessageCount", Long.class, "number of outbound messages for the server"),
                     new DataDescriptor("outboundMessageRate", Long.class, "rate at which messages are flowing out of the server"),
                     new DataDescriptor("pendingMessageCount", Long.class, "total number of pending messages for this server"),
                     new DataDescriptor("pendingMessageSize", Long.class, "total size for all pending messages for this server"),
                     new DataDescriptor("pid", Integer.class, "current process id of server"),
                     new DataDescriptor("queueCount", Integer.class, "number of queues on the server"),
                     new DataDescriptor("rateInterval", Long.class, "statistics rate interval in milliseconds"),
                     new DataDescriptor("reserveMemory", Long.class, "amount of reserve memory in bytes"),
                     new DataDescriptor("routingEnabled", Boolean.class, "routing is turned on for this server"),
                     new DataDescriptor("routeRecoverInterval", Long.class, "route recover interval in milliseconds"),
                     new DataDescriptor("serverName", String.class, "name of this server"),
                     new DataDescriptor("serverRateInterval", Long.class, "server statistics rate interval in milliseconds"),
                     new DataDescriptor("startTime", Long.class, "time in millis that the server was started"),
                     new DataDescriptor("state", String.class, "current state of the server"),
                     new DataDescriptor("statisticsCleanupInterval", Long.class, "statistics cleanup interval in milliseconds"),
                     new DataDescriptor("statisticsEnabled", Boolean.class, "statstics are enabled"),
                     new DataDescriptor("storeAsyncMinimum", Long.class, "minimum size of the server's asynchronous store file"),
                     new DataDescriptor("storeCRCEnabled", Boolean.class, "server uses CRC verification when reading store files"),
                     new DataDescriptor("storeDirectory", String.class, "server store files directory"),
                     new DataDescriptor("storeMinimum", Long.class, "minimum size in bytes of sever store files"),
                     new DataDescriptor("storeSyncMinimum", Long.class, "minimum size of the server's synchronous store file"),
                     new DataDescriptor("storeTruncateEnabled", Boolean.class, "server attempts to truncate store files when possible"),
                     new DataDescriptor("syncDBSize", Long.class, "total size of the synchronous message store"),
                     new DataDescriptor("topicCount", Integer.class, "number of topics on the server"),
                     new DataDescriptor("trackCorrelationIds", Boolean.class, "server tracks messages by correlation ID"),
                     new DataDescriptor("trackMsgIds", Boolean.class, "server tracks messages by message ID"),
                     new DataDescriptor("upTime", Long.class, "time in millis since this server was started"),
                     new DataDescriptor("URL", String.class, "URL for this server"),
                     new DataDescriptor("userAuth", String.class, "locations this server uses for authenticating users"),
                     new DataDescriptor("versionInfo", String.class, "verson info for this server"),
                  }
               ),
               null, false, 0, timeout),

            // getConnections
            new MethodDescriptor("getConnections", "get information on all current connections",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("clientID", String.class, "clientID for this connection"),
                     new DataDescriptor("consumerCount", Integer.class, "number of consumers for this connection"),
                     new DataDescriptor("host", String.class, "host for this connection"),
                     new DataDescriptor("ID", Long.class, "connection ID"),
                     new DataDescriptor("producerCount", Integer.class, "number of producers for this connection"),
                     new DataDescriptor("sessionCount", Integer.class, "number of sessions for this connection"),
                     new DataDescriptor("startTime", Long.class, "creation time, in millis, for this connection"),
                     new DataDescriptor("type", String.class, "destination type for this connection"),
                     new DataDescriptor("upTime", Long.class, "time, in millis, that this connection has been connected"),
                     new DataDescriptor("URL", String.class, "URL for this connection"),
                     new DataDescriptor("userName", String.class, "username for this connection"),
                  },
                  new String[] { "ID" }
               ),
               null, false, 0, timeout),

            // getUsers
            new MethodDescriptor("getUsers", "get information on users for this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "user name"),
                     new DataDescriptor("description", String.class, "description of this user"),
                  },
                  new String[] { "name" }
               ),
               null, false, 0, timeout),

            // getQueues - all
            new MethodDescriptor("getQueues",
               "get information on queues on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this queue"),
                     new DataDescriptor("description", String.class, "description of this queue"),
                     new DataDescriptor("pendingMessageSize", Long.class, "total size for all pending messages for this queue"),
                     new DataDescriptor("pendingMessageSizeUsage", Double.class, "total size as a fraction of maxBytes for this queue"),
                     new DataDescriptor("pendingMessageCount", Long.class, "total number of pending messages for this queue"),
                     new DataDescriptor("pendingMessageCountUsage", Double.class, "total number of pending messages as a fraction of maxMsgs for this queue"),
                     new DataDescriptor("inTransitCount", Long.class, "number of messages in transit to client"),
                     new DataDescriptor("deliveredMessageCount", Long.class, "number of messages delivered to client"),
                     new DataDescriptor("consumerCount", Integer.class, "number of consumers for this queue"),
                     new DataDescriptor("receiverCount", Integer.class, "number of active receivers on this queue"),
                     new DataDescriptor("exclusive", Boolean.class, "queue is exclusive"),
                     new DataDescriptor("expiryOverride", Long.class, "value of expiry override property"),
                     new DataDescriptor("failsafe", Boolean.class, "queue is failsafe"),
                     new DataDescriptor("flowControl", Long.class, "target max size of pending messages in bytes before flow control starts"),
                     new DataDescriptor("global", Boolean.class, "queue is global"),
                     new DataDescriptor("hasSenderName", Boolean.class, "sender_name property is set"),
                     new DataDescriptor("maxBytes", Long.class, "maximum number of message bytes that the server will store for pending messages bound for this queue"),
                     new DataDescriptor("maxMsgs", Long.class, "maximum number of messages that the server will store for pending messages bound for this queue"),
                     new DataDescriptor("maxRedelivery", Integer.class, "max number of redelivery attempts"),
                     new DataDescriptor("overflowPolicy", String.class, "overflow policy for this queue"),
                     new DataDescriptor("prefetch", Integer.class, "number of messages prefetched by the client"),
                     new DataDescriptor("routeConnected", Boolean.class, "route for this queue is connected"),
                     new DataDescriptor("routed", Boolean.class, "this is a routed queue"),
                     new DataDescriptor("routeName", String.class, "the name of the route for this routed queue"),
                     new DataDescriptor("secure", Boolean.class, "queue is secure"),
                     new DataDescriptor("senderNameEnforced", Boolean.class, "sender_name_enforced property is set"),
                     new DataDescriptor("static", Boolean.class, "queue is static"),
                     new DataDescriptor("temporary", Boolean.class, "queue is temporary"),
                     // from stats
                     new DataDescriptor("outboundByteRate", Long.class, "outbound bytes per second"),
                     new DataDescriptor("outboundMessageRate", Long.class, "outbound messages per second"),
                     new DataDescriptor("outboundTotalBytes", Long.class, "outbound total bytes"),
                     new DataDescriptor("outboundTotalMessages", Long.class, "outbound total messages"),
                     new DataDescriptor("inboundByteRate", Long.class, "inbound bytes per second"),
                     new DataDescriptor("inboundMessageRate", Long.class, "inbound messages per second"),
                     new DataDescriptor("inboundTotalBytes", Long.class, "inbound total bytes"),
                     new DataDescriptor("inboundTotalMessages", Long.class, "inbound total messages"),
                  },
                  new String[] { "name" }
               ),
               // DataDescriptor [] parameters
               new DataDescriptor[] {
                  new DataDescriptor("queueRegExp", String.class,
                     "get queues that match this regular expression"),
               },
               false, 0, timeout),

            // getRoutes
            new MethodDescriptor("getRoutes", "get information on routes for this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of the remote server"),
                     new DataDescriptor("URL", String.class, "URL of the remote server on this route"),
                     new DataDescriptor("connected", Boolean.class, "state of this route"),
                     new DataDescriptor("stalled", Boolean.class, "is route stalled"),
                     new DataDescriptor("connectionID", Long.class, "connection ID of route"),
                     new DataDescriptor("configured", Boolean.class, "is route configured"),
                     new DataDescriptor("zoneName", String.class, "zone that route is in"),
                     new DataDescriptor("zoneType", String.class, "type of zone the route is in"),
                     // from stats
                     new DataDescriptor("outboundByteRate", Long.class, "outbound bytes per second"),
                     new DataDescriptor("outboundMessageRate", Long.class, "outbound messages per second"),
                     new DataDescriptor("outboundTotalBytes", Long.class, "outbound total bytes"),
                     new DataDescriptor("outboundTotalMessages", Long.class, "outbound total messages"),
                     new DataDescriptor("inboundByteRate", Long.class, "inbound bytes per second"),
                     new DataDescriptor("inboundMessageRate", Long.class, "inbound messages per second"),
                     new DataDescriptor("inboundTotalBytes", Long.class, "inbound total bytes"),
                     new DataDescriptor("inboundTotalMessages", Long.class, "inbound total messages"),
                  },
                  new String[] { "name" }
               ),
               null, false, 0, timeout),

            // getTopics - all
            new MethodDescriptor("getTopics",
               "get information on topics on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this topic"),
                     new DataDescriptor("description", String.class, "description of this topic"),
                     new DataDescriptor("pendingMessageSize", Long.class, "total size for all pending messages for this topic"),
                     new DataDescriptor("pendingMessageSizeUsage", Double.class, "total size as a fraction of maxBytes for this topic"),
                     new DataDescriptor("pendingMessageCount", Long.class, "total number of pending messages for this topic"),
                     new DataDescriptor("pendingMessageCountUsage", Double.class, "total number of pending messages as a fraction of maxMsgs for this topic"),
                     new DataDescriptor("consumerCount", Integer.class, "number of consumers for this topic"),
                     new DataDescriptor("subscriberCount", Integer.class, "number of subscribers for this topic"),
                     new DataDescriptor("durableCount", Integer.class, "number of durable subscribers for this topic"),
                     new DataDescriptor("activeDurableCount", Integer.class, "number of active durable subscribers for this topic"),
                     new DataDescriptor("expiryOverride", Long.class, "value of expiry override property"),
                     new DataDescriptor("failsafe", Boolean.class, "topic is failsafe"), // failsafe
                     new DataDescriptor("flowControl", Long.class, "target max size of pending messages in bytes before flow control starts"),
                     new DataDescriptor("global", Boolean.class, "topic is global"),
                     new DataDescriptor("hasSenderName", Boolean.class, "sender_name property is set"),
                     new DataDescriptor("maxBytes", Long.class, "maximum number of message bytes that the server will store for pending messages bound for this topic"),
                     new DataDescriptor("maxMsgs", Long.class, "maximum number of messages that the server will store for pending messages bound for this topic"),
                     new DataDescriptor("overflowPolicy", String.class, "overflow policy for this topic"),
                     new DataDescriptor("secure", Boolean.class, "topic is secure"),
                     new DataDescriptor("senderNameEnforced", Boolean.class, "sender_name_enforced property is set"),
                     new DataDescriptor("static", Boolean.class, "topic is static"),
                     new DataDescriptor("temporary", Boolean.class, "topic is temporary"),
                     // from TopicInfo
                     new DataDescriptor("channel", String.class, "multicast channel for this topic"),
                     // from stats
                     new DataDescriptor("outboundByteRate", Long.class, "outbound bytes per second"),
                     new DataDescriptor("outboundMessageRate", Long.class, "outbound messages per second"),
                     new DataDescriptor("outboundTotalBytes", Long.class, "outbound total bytes"),
                     new DataDescriptor("outboundTotalMessages", Long.class, "outbound total messages"),
                     new DataDescriptor("inboundByteRate", Long.class, "inbound bytes per second"),
                     new DataDescriptor("inboundMessageRate", Long.class, "inbound messages per second"),
                     new DataDescriptor("inboundTotalBytes", Long.class, "inbound total bytes"),
                     new DataDescriptor("inboundTotalMessages", Long.class, "inbound total messages"),
                  },
                  new String[] { "name" }
               ),
               // DataDescriptor [] parameters
               new DataDescriptor[] {
                  new DataDescriptor("topicRegExp", String.class,
                     "get topics that match this regular expression"),
               },
                false, 0, timeout),

            // getDurables
            new MethodDescriptor("getDurables",
               "deprecated-- get information on durables on this server-- deprecated use getConsumers instead",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this durable"),
                     new DataDescriptor("topicName", String.class, "topic name that this durable subscribes to"),
                     new DataDescriptor("active", Boolean.class, "durable is connected"),
                     new DataDescriptor("clientID", String.class, "client ID associated with this durable"),
                     new DataDescriptor("consumerID", Long.class, "ID of consumer"),
                     new DataDescriptor("userName", String.class, "name of the user, if active and connected and authenticated"),
                     new DataDescriptor("pendingMessageSize", Long.class, "total size, in bytes, of messages waiting to be delivered to this durable"),
                     new DataDescriptor("pendingMessageCount", Long.class, "number of messages waiting to be delivered to this durable"),
                     new DataDescriptor("deliveredMessageCount", Long.class, "number of delivered messages"),
                     new DataDescriptor("noLocalEnabled", Boolean.class, "durable will not receive messages published on its own connection"),
                     new DataDescriptor("static", Boolean.class, "durable is statically defined"),
                  },
                  new String[] { "clientID", "name" }
               ),
               // DataDescriptor [] parameters
               new DataDescriptor[] {
                  new DataDescriptor("durableRegExp", String.class,
                     "get durables that match this regular expression"),
               },
                false, 0, timeout),

            // getConsumers
            new MethodDescriptor("getConsumers",
               "get information on consumers on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("connectionID", Long.class, "connection ID"),
                     new DataDescriptor("createTime", Long.class, "creation time in milliseconds"),
                     new DataDescriptor("destinationName", String.class, "destination name"),
                     new DataDescriptor("destinationType", String.class, "destination type"),
                     new DataDescriptor("ID", Long.class, "unique ID"),
                     new DataDescriptor("sessionID", Long.class, "session ID"),
                     new DataDescriptor("userName", String.class, "user name"),
                     new DataDescriptor("multicast", Boolean.class, "multicast consumer"),
                     // from stats
                     new DataDescriptor("consumerByteRate", Long.class, "consumer bytes per second"),
                     new DataDescriptor("consumerMessageRate", Long.class, "consumer messages per second"),
                     new DataDescriptor("consumerTotalBytes", Long.class, "consumer total bytes"),
                     new DataDescriptor("consumerTotalMessages", Long.class, "consumer total messages"),
                  },
                  new String[] { "ID" }
               ),
               // DataDescriptor [] parameters
               null,
               false, 0, timeout),

            // getProducers
            new MethodDescriptor("getProducers",
               "get information on producers on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("connectionID", Long.class, "connection ID"),
                     new DataDescriptor("createTime", Long.class, "creation time in milliseconds"),
                     new DataDescriptor("destinationName", String.class, "destination name"),
                     new DataDescriptor("destinationType", String.class, "destination type"),
                     new DataDescriptor("ID", Long.class, "unique ID"),
                     new DataDescriptor("sessionID", Long.class, "session ID"),
                     new DataDescriptor("userName", String.class, "user name"),
                     // from stats
                     new DataDescriptor("producerByteRate", Long.class, "producer bytes per second"),
                     new DataDescriptor("producerMessageRate", Long.class, "producer messages per second"),
                     new DataDescriptor("producerTotalBytes", Long.class, "producer total bytes"),
                     new DataDescriptor("producerTotalMessages", Long.class, "producer total messages"),
                  },
                  new String[] { "ID" }
               ),
               // DataDescriptor [] parameters
               null,
               false, 0, timeout),

            // getListenPorts
            new MethodDescriptor("getListenPorts",
               "get information on server listen ports",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("port", String.class, "serer listen port"),
                  },
                  new String[] { "port" }
               ),
               // DataDescriptor [] parameters
               null,
               false, 0, timeout),

            // getCMLedgerInfo
            new MethodDescriptor("getCMLedgerInfo",
               "get statistics on RV CM ledgers on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("subject", String.class, "subject that this row summarizes"),
                     new DataDescriptor("lastSent", Long.class, "sequence number of the most recent message sent on this subject"),
                     new DataDescriptor("totalMsgs", Integer.class, "total number of messages stored on this subject"),
                     new DataDescriptor("totalSize", Integer.class, "total storage size in bytes for this subject"),
                  },
                  new String[] { "subject" }
               ),
               // DataDescriptor [] parameters
               new DataDescriptor[] {
                  new DataDescriptor("transport", String.class,
                     "transport name"),
                  new DataDescriptor("subjPattern", String.class,
                     "subject match pattern"),
               },
               false, 0, timeout),

            // getTransports
            new MethodDescriptor("getTransports",
               "get statistics on all transports on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this transport"),
                     new DataDescriptor("type", String.class, "transport type"),
                     new DataDescriptor("topicImportDeliveryMode", String.class, "delivery mode for messages imported from this transport to a topic"),
                     new DataDescriptor("queueImportDeliveryMode", String.class, "delivery mode for messages imported from this transport to a queue"),
                     new DataDescriptor("exportHeaders", Boolean.class, "is JMS header information included in message exported from this transport"),
                     new DataDescriptor("exportProperties", Boolean.class, "is JMS property information included in message exported from this transport"),
                  },
                  new String[] { "name" }
               ),
               // DataDescriptor [] parameters
               null,
               false, 0, timeout),

            // getTransport
            new MethodDescriptor("getTransport",
               "get statistics on all transports on this server",
               new CompositeDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this transport"),
                     new DataDescriptor("type", String.class, "transport type"),
                     new DataDescriptor("topicImportDeliveryMode", String.class, "delivery mode for messages imported from this transport to a topic"),
                     new DataDescriptor("queueImportDeliveryMode", String.class, "delivery mode for messages imported from this transport to a queue"),
                     new DataDescriptor("exportHeaders", Boolean.class, "is JMS header information included in message exported from this transport"),
                     new DataDescriptor("exportProperties", Boolean.class, "is JMS property information included in message exported from this transport"),
                  }
               ),
               // DataDescriptor [] parameters
               new DataDescriptor[] {
                  new DataDescriptor("name", String.class,
                     "name of the transport"),
               },
               false, 0, timeout),

            // getDbStores
            new MethodDescriptor("getDbStores",
               "get database stores on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this store"),
                     new DataDescriptor("msgCount", Long.class, "number of stored data messages"),
                     new DataDescriptor("swappedCount", Long.class, "number of swapped non-persistent data messages"),
                     // DbStoreInfo
                     new DataDescriptor("driverName", String.class, "JDBC driver class name"),
                     new DataDescriptor("url", String.class, "JDBC driver URL"),
                     new DataDescriptor("userName", String.class, "username used to access database"),
                     new DataDescriptor("driverDialect", String.class, "SQL dialect"),
                  },
                  new String[] { "name" }
               ),
               // DataDescriptor [] parameters
               null,
               false, 0, timeout),

            // getFileStores
            new MethodDescriptor("getFileStores",
               "get file stores on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this store"),
                     new DataDescriptor("msgCount", Long.class, "number of stored data messages"),
                     new DataDescriptor("msgBytes", Long.class, "number of bytes of stored data messages"),
                     new DataDescriptor("swappedCount", Long.class, "number of swapped non-persistent data messages"),
                     new DataDescriptor("swappedBytes", Long.class, "number of bytes of swapped non-persitent data messages"),
                     new DataDescriptor("freeSpace", Long.class, "amount of free space in bytes"),
                     new DataDescriptor("usedSpace", Long.class, "amount of used space in bytes"),
                     // FileStoreInfo
                     new DataDescriptor("fileSize", Long.class, "total size of the file in bytes"),
                     new DataDescriptor("fileName", String.class, "name of the store file"),
                     new DataDescriptor("fileMinimum", Long.class, "minimum size in bytes"),
                     new DataDescriptor("fileCRCEnabled", Boolean.class, "uses CRC verification"),
                     new DataDescriptor("fileTruncateEnabled", Boolean.class, "truncate when possible"),
                     new DataDescriptor("fileSyncEnabled", Boolean.class, "synchronous write mode"),
                  },
                  new String[] { "name" }
               ),
               // DataDescriptor [] parameters
               null,
               false, 0, timeout),

                  // getStores
               new MethodDescriptor("getStores",
                     "get stores on this server",
                     new TabularDataDescriptor("return", "",
                        new DataDescriptor[] {
                           new DataDescriptor("name", String.class, "name of this store"),
                           new DataDescriptor("msgCount", Long.class, "number of stored data messages"),
                           new DataDescriptor("msgBytes", Long.class, "number of bytes of stored data messages"),
                           new DataDescriptor("swappedCount", Long.class, "number of swapped non-persistent data messages"),
                           new DataDescriptor("swappedBytes", Long.class, "number of bytes of swapped non-persitent data messages"),
                           new DataDescriptor("freeSpace", Long.class, "amount of free space in bytes"),
                           new DataDescriptor("usedSpace", Long.class, "amount of used space in bytes"),
                           new DataDescriptor("fileSize", Long.class, "total size of the file in bytes"),
                        },
                        new String[] { "name" }
                     ),
                     // DataDescriptor [] parameters
                     null,
                     false, 0, timeout),

            // getChannels
            new MethodDescriptor("getChannels",
               "get multicast channels on this server",
               new TabularDataDescriptor("return", "",
                  new DataDescriptor[] {
                     new DataDescriptor("name", String.class, "name of this channel"),
                     new DataDescriptor("address", String.class, "channel address"),
                     new DataDescriptor("interface", String.class, "channel interface"),
                     new DataDescriptor("ttl", Integer.class, "channel ttl"),
                     new DataDescriptor("priority", Integer.class, "channel priority"),
                     new DataDescriptor("maxrate", Long.class, "channel maxrate"),
                     new DataDescriptor("maxtime", Long.class, "channel maxtime"),
                     new DataDescriptor("active", Boolean.class, "channel is active"),
                     new DataDescriptor("backlogCount", Long.class, "number of messages waiting to be transmitted"),
                     new DataDescriptor("backlogSize", Long.class, "number of bytes waiting to be transmitted"),
                     new DataDescriptor("transmittedBytes", Long.class, "number of bytes transmitted"),
                     new DataDescriptor("retransmittedBytes", Long.class, "number of bytes retransmitted"),
                     new DataDescriptor("bufferedBytes", Long.class, "number of bytes buffered for retransmission"),
                     // from stats
                     new DataDescriptor("channelByteRate", Long.class, "channel bytes per second"),
                     new DataDescriptor("channelMessageRate", Long.class, "channel messages per second"),
                     new DataDescriptor("channelTotalBytes", Long.class, "channel total message bytes"),
                     new DataDescriptor("channelTotalMessages", Long.class, "channel total messages"),
                  },
                  new String[] { "name" }
               ),
               // DataDescriptor [] parameters
               null,
               false, 0, timeout),

         };
      }

      // Every call after the first returns this same array instance.
      return methods;
   }

   /**
    * Build the agent's MicroAgent descriptor
    */
   private void buildDescriptor()
   {
      // build the string used for the agent name and the description
      String server_str;
      String agent_name;
      String agent_desc;

      if (url == null)
         server_str = "tcp://localhost:7222";
      else
         server_str = url;

      if (server_in_agent_name)
      {
         agent_name = "com.tibco.tibjms.admin.hawk.HawkListener." +
            server_str;
      }
      else
         agent_name = "com.tibco.tibjms.admin.hawk.HawkListener";

      agent_desc = "JMS_monitor (" + server_str + ")";

      // create the descriptor based on the agent name
      _descriptor = new MicroAgentDescriptor(
         agent_name,
         agent_desc,
         "JMS monitoring microagent",
         getMethods()
      );
   }

   /**
    * Builds the shared parser from this instance's descriptor on first use. That
    * describeMicroAgent call may itself run buildDescriptor and getMethods, so the first query
    * fixes the parser's view of the method table.
    */
   HawkParser getParser()
      throws MicroAgentException
   {
      if (parser == null)
         parser = new HawkParser(describeMicroAgent());

      return parser;
   }

   /**
    * Describe thie MicroAgent, used by HAWK's introspection model
    */
   public MicroAgentDescriptor describeMicroAgent()
      throws MicroAgentException
   {
      // The descriptor reflects the fields at the first call. initializeMicroAgent therefore has
      // to run before this for -server, -server_in_agent_name and -timeout to appear in it.
      if (_descriptor == null)
         buildDescriptor();

      return _descriptor;
   }

   /**
    * Opens the shared admin connection when none exists or when forceReconnect is set. ErrState
    * passes false on the first attempt, so an already open connection is reused. After a failure
    * it passes true, so the old connection is closed and a new one made.
    */
   void connect(boolean forceReconnect)
      throws MicroAgentException
   {
      if (_admin == null || forceReconnect)
      {
         // Closes any earlier connection first, so a forced reconnect doesn't leave the previous
         // session open.
         disconnect();

         // connect
         try
         {
            // Uses the parsed url, user and passwd. Any of them may be null when the option was
            // not given.
            _admin = new TibjmsAdmin(url, user, passwd);
         }
         catch (TibjmsAdminException e)
         {
            // Leaves _admin null so the next connect tries again rather than using a half-built
            // object. The MicroAgentException is thrown from checkConnect, outside the query
            // loop's try block, so ErrState does not retry a failed connect.
            _admin = null;
            throw new MicroAgentException(e.toString());
         }

         // These settings are applied only after a successful open. The timeout field is in
         // seconds, while setCommandTimeout takes milliseconds.
         _admin.setAutoSave(true);
         _admin.setCommandTimeout(timeout * 1000);
      }
   }

   /**
    * Hawk callback on removal; drops the shared connection.
    */
   public void thisMicroAgentRemoved()
   {
      // disconnect the monitor
      disconnect();
   }

   void disconnect()
   {
      // Close errors are ignored and _admin is cleared either way, so a later connect always
      // starts with a new TibjmsAdmin.
      if (_admin != null)
      {
         try { _admin.close(); } catch (TibjmsAdminException e) {}
         _admin = null;
      }
   }

   /**
    * Nothing to do on being added; the connection opens lazily on the first query.
    */
   public void thisMicroAgentAdded(MicroAgentID ma)
   {
   }

   //
   // MicroAgents
   //

   public void initializeMicroAgent(String [] parameters)
      throws MicroAgentException
   {
      // Initialisation only records settings. No connection is made until a query runs.
      parseModuleArgs(parameters);
   }

   /**
    * Walks the arguments in order. Each recognised flag consumes itself and, for options with a
    * value, the next argument, then continues the loop. A value option that is the last argument
    * moves i past the end. Every later check is then skipped by its i < args.length guard, and the
    * tail clamps i back and throws. Example: {"-server"} gives i=1, then i=0, and the error
    * Unrecognized option: -server. Any unknown argument reaches the same throw, so it stops
    * initialisation.
    */
   void parseModuleArgs(String [] args)
      throws MicroAgentException
   {
      for (int i = 0; i < args.length; i++)
      {
         // The loop condition guarantees that i is in range here. The later checks need their own
         // guard because a value option above may have pushed i past the end.
         if (args[i].equals("-server"))
         {
            i++;

            // A missing value doesn't throw here; it falls through to the clamp-and-throw at the
            // bottom of the loop.
            if (i < args.length)
            {
               url = args[i];
               continue;
            }
         }

         if (i < args.length && args[i].equals("-user"))
         {
            i++;

            if (i < args.length)
            {
               user = args[i];
               continue;
            }
         }

         if (i < args.length && args[i].equals("-password"))
         {
            i++;

            if (i < args.length)
            {
               passwd = args[i];
               continue;
            }
         }

         // A flag without a value, so i is not advanced past it.
         if (i < args.length && args[i].equals("-server_in_agent_name"))
         {
            server_in_agent_name = true;
            continue;
         }

         // Decrypts the value and stores the plain text in passwd, replacing any earlier -password
         // value.
         if (i < args.length && args[i].equals("-encryptedPassword"))
         {
            i++;

            if (i < args.length)
            {
               /* initialize security library */
               try
               {
                  // The security library is initialised every time this option is seen, before
                  // decrypting. Any failure aborts initialisation with a MicroAgentException.
                  TIBCOSecurity.init("j2se-default",
                     false, true, false);
               }
               catch (AXSecurityException e)
               {
                  throw new MicroAgentException("Error initializing TIBCOSecurity: " +
                     e.getMessage());
               }

               try
               {
                  // The decrypted char array becomes the password String. A decrypt error aborts
                  // initialisation instead of leaving passwd unset.
                  char [] pw = ObfuscationEngine.decrypt(args[i]);
                  passwd = String.copyValueOf(pw);
               }
               catch (AXSecurityException e)
               {
                  throw new MicroAgentException("Error decrypting password: " +
                     e.getMessage());
               }

               continue;
            }
         }

         // Accepts only 5 to 3600 seconds. For example, -timeout 2 or -timeout abc leaves the
         // current value (60 by default) unchanged without reporting an error, but it still
         // consumes the value argument.
         if (i < args.length && args[i].equals("-timeout"))
         {
            i++;

            if (i < args.length)
            {
               try
               {
                  int t = Integer.parseInt(args[i]);

                  // Both ends are inclusive: 5 and 3600 are taken, 4 and 3601 are not.
                  if (t >= 5 && t <= 3600)
                     timeout = t;
               }
               catch (NumberFormatException ignore)
               {
                  // keep the current timeout, ignore the error
               }

               continue;
            }
         }

         // Reached for an unknown argument, or when a value option came last and pushed i past the
         // end. Clamping keeps args[i] in range, so the message names the last argument.
         if (i >= args.length)
            i = args.length - 1;

         throw new MicroAgentException("Unrecognized option: " + args[i]);
      }
   }

   /**
    * Probes liveness with a throwaway connection instead of the shared _admin, so it neither
    * depends on nor disturbs the cached session. running becomes true only if the TibjmsAdmin
    * constructor returns. Any TibjmsAdminException simply means false and is not reported further.
    */
   public CompositeData isRunning()
      throws MicroAgentException
   {
      Boolean running = Boolean.FALSE;
      TibjmsAdmin admin = null;

      try
      {
         admin = new TibjmsAdmin(url, user, passwd);

         running = Boolean.TRUE;
      }
      catch (TibjmsAdminException e)
      {
      }

      // Closes the probe at once; close errors are ignored because the answer is already known.
      if (admin != null)
      {
         try { admin.close(); } catch (TibjmsAdminException ignore) {}
         admin = null;
      }

      // Returned as the single field running declared for this method.
      return getParser().returnOneValue("isRunning", running);
   }

   /**
    * Reads the connection count from a fresh ServerInfo. This is the first use of the retry
    * pattern shared by the query methods. The first pass connects only if needed. If the admin
    * call throws, fail records it, the next pass forces a reconnect and tries again, and a second
    * failure rethrows. So there are at most two attempts, and the loop ends only through succeed
    * or an exception.
    */
   public CompositeData getNumConnections()
      throws MicroAgentException
   {
      int connectionCount = -1;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            // Only the count is kept; the rest of ServerInfo is discarded.
            connectionCount = _admin.getInfo().getConnectionCount();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      // Returned as the single numConnects field declared for this method.
      return getParser().returnOneValue("getNumConnections", connectionCount);
   }

   /**
    * Fetches one ServerInfo with the same retry loop. It then fills every column declared for
    * getServerInfo, adding two derived usage ratios, a readable state string and a joined list of
    * authentication locations.
    */
   public CompositeData getServerInfo()
      throws MicroAgentException
   {
      ServerInfo info = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            info = _admin.getInfo();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      // The builder is fetched by method name once the data is in hand. Values are passed by
      // column name below, so the order of addValue calls need not follow the descriptor.
      HawkReturn hr = getParser().getReturn("getServerInfo");
      // If the admin call handed back null, an empty record is returned instead of an error.
      if (info == null)
         return hr.returnValue();

      // get the state string

      String state;

      // Only states 3 and 4 get names. Any other value is reported as its digits; for example, 2
      // becomes "2".
      switch (info.getState())
      {
      case 3:
         state = "FT_Standby";
         break;
      case 4:
         state = "Active";
         break;
      default:
         state = new Integer(info.getState()).toString();
         break;
      }

      hr.addValue("asyncDBSize", info.getAsyncDBSize());
      hr.addValue("authorizationEnabled", info.isAuthorizationEnabled());
      hr.addValue("backupName", info.getBackupName());
      hr.addValue("connectionCount", info.getConnectionCount());
      // The ratio is guarded against a zero maximum. 50 connections with maxConnections 200 gives
      // 0.25, and maxConnections 0 gives 0.0 instead of NaN or Infinity from a double division.
      hr.addValue("connectionCountUsage",
         info.getMaxConnections() == 0 ? 0.0 :
            ((double) info.getConnectionCount()) / info.getMaxConnections());
      hr.addValue("diskReadRate", info.getDiskReadRate());
      hr.addValue("diskWriteRate", info.getDiskWriteRate());
      hr.addValue("durableCount", info.getDurableCount());
      hr.addValue("faultTolerantActivation", info.getFaultTolerantActivation());
      hr.addValue("faultTolerantHeartbeat", info.getFaultTolerantHeartbeat());
      hr.addValue("faultTolerantReconnectTimeout", info.getFaultTolerantReconnectTimeout());
      hr.addValue("faultTolerantURL", info.getFaultTolerantURL());
      hr.addValue("flowControlEnabled", info.isFlowControlEnabled());
      hr.addValue("fsyncEnabled", info.isFSyncEnabled());
      hr.addValue("inboundBytesRate", info.getInboundBytesRate());
      hr.addValue("inboundMessageCount", info.getInboundMessageCount());
      hr.addValue("inboundMessageRate", info.getInboundMessageRate());
      hr.addValue("logFileMaxSize", info.getLogFileMaxSize());
      hr.addValue("logFileName", info.getLogFileName());
      hr.addValue("logFileSize", info.getLogFileSize());
      hr.addValue("maxConnections", info.getMaxConnections());
      hr.addValue("maxMsgMemory", info.getMaxMsgMemory());
      hr.addValue("reserveMemory", info.getReserveMemory());
      hr.addValue("messagePoolBlockSize", info.getMessagePoolBlockSize());
      hr.addValue("messagePoolSize", info.getMessagePoolSize());
      hr.addValue("maxStatisticsMemory", info.getMaxStatisticsMemory());
      hr.addValue("messageSwappingEnabled", info.isMessageSwappingEnabled());
      hr.addValue("messageMemory", info.getMsgMem());
      // Uses the same zero guard: 64 MB of message memory in use against a 256 MB maximum gives
      // 0.25, and a maximum of 0 gives 0.0.
      hr.addValue("messageMemoryUsage",
         info.getMaxMsgMemory() == 0 ? 0.0 :
            ((double) info.getMsgMem()) / info.getMaxMsgMemory());
      hr.addValue("messageMemoryPooled", info.getMsgMemPooled());
      hr.addValue("multicastEnabled", info.isMulticastEnabled());
      hr.addValue("outboundBytesRate", info.getOutboundBytesRate());
      hr.addValue("outboundMessageCount", info.getOutboundMessageCount());
      hr.addValue("outboundMessageRate", info.getOutboundMessageRate());
      hr.addValue("pendingMessageCount", info.getPendingMessageCount());
      hr.addValue("pendingMessageSize", info.getPendingMessageSize());
      hr.addValue("pid", info.getProcessId());
      hr.addValue("queueCount", info.getQueueCount());
      hr.addValue("rateInterval", info.getRateInterval());
      hr.addValue("routingEnabled", info.isRoutingEnabled());
      hr.addValue("routeRecoverInterval", info.getRouteRecoverInterval());
      hr.addValue("serverName", info.getServerName());
      hr.addValue("serverRateInterval", info.getServerRateInterval());
      hr.addValue("startTime", info.getStartTime());
      hr.addValue("state", state);
      hr.addValue("statisticsCleanupInterval", info.getStatisticsCleanupInterval());
      hr.addValue("statisticsEnabled", info.isStatisticsEnabled());
      hr.addValue("storeAsyncMinimum", info.getStoreAsyncMinimum());
      hr.addValue("storeCRCEnabled", info.isStoreCRCEnabled());
      hr.addValue("storeDirectory", info.getStoreDirectory());
      hr.addValue("storeMinimum", info.getStoreMinimum());
      hr.addValue("storeSyncMinimum", info.getStoreSyncMinimum());
      hr.addValue("storeTruncateEnabled", info.isStoreTruncateEnabled());
      hr.addValue("syncDBSize", info.getSyncDBSize());
      hr.addValue("topicCount", info.getTopicCount());
      hr.addValue("trackCorrelationIds", info.isTrackCorrelationIds());
      hr.addValue("trackMsgIds", info.isTrackMsgIds());
      hr.addValue("upTime", info.getUpTime());
      hr.addValue("URL", info.getURL());
      // The integer location codes are turned into one comma-separated string by _createAuthStr.
      hr.addValue("userAuth", _createAuthStr(info.getUserAuthLocations()));
      // The version object is reported through its toString form to fit the String column.
      hr.addValue("versionInfo", info.getVersionInfo().toString());

      return hr.returnValue();
   }

   /**
    * Maps each authentication location code to a word, in array order, joined by commas: 3 to
    * local, 1 to ldap, 2 to system, and anything else to <unknown>. For example, {3, 1, 9} gives
    * local,ldap,<unknown>. A null or empty array gives the empty string.
    */
   private String _createAuthStr(int [] authLocations)
   {
      if (authLocations == null || authLocations.length == 0)
         return "";

      String result = "";

      for (int i = 0; i < authLocations.length; i++)
      {
         // The comma goes before every entry except the first, so the result has no leading or
         // trailing separator.
         if (i != 0)
            result += ",";

         switch (authLocations[i])
         {
         case 3:
            result += "local";
            break;
         case 1:
            result += "ldap";
            break;
         case 2:
            result += "system";
            break;
         default:
            result += "<unknown>";
            break;
         }
      }

      return result;
   }

   /**
    * Lists current connections, one row each, indexed by ID as declared in getMethods.
    */
   public TabularData getConnections()
      throws MicroAgentException
   {
      ConnectionInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getConnections();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      // The tabular builder is looked up by method name; the string must equal the name in the
      // method table.
      HawkTabReturn tabularReturn = getParser().getTabularReturn("getConnections");

      // Fills all eleven declared columns for one connection, then addRow closes that row before
      // the next connection starts.
      for (int i = 0; i < infos.length; i++)
      {
         tabularReturn.addValue("clientID", infos[i].getClientID());
         tabularReturn.addValue("consumerCount", infos[i].getConsumerCount());
         tabularReturn.addValue("host", infos[i].getHost());
         tabularReturn.addValue("ID", infos[i].getID());
         tabularReturn.addValue("producerCount", infos[i].getProducerCount());
         tabularReturn.addValue("sessionCount", infos[i].getSessionCount());
         tabularReturn.addValue("startTime", infos[i].getStartTime());
         tabularReturn.addValue("type", infos[i].getType());
         tabularReturn.addValue("upTime", infos[i].getUpTime());
         tabularReturn.addValue("URL", infos[i].getURL());
         tabularReturn.addValue("userName", infos[i].getUserName());
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Lists users as two-column rows indexed by name.
    */
   public TabularData getUsers()
      throws MicroAgentException
   {
      UserInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            // The whole user list is fetched in one call inside the retry loop.
            infos = _admin.getUsers();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      // Looked up under getUsers, the same name as in the method table.
      HawkTabReturn tabularReturn = getParser().getTabularReturn("getUsers");

      for (int i = 0; i < infos.length; i++)
      {
         tabularReturn.addValue("name", infos[i].getName());
         tabularReturn.addValue("description", infos[i].getDescription());
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * regExp comes from the queueRegExp parameter and is passed straight to the admin call to
    * choose queues. Each returned QueueInfo becomes one row, with usage ratios and the overflow
    * policy derived here.
    */
   public TabularData getQueues(String regExp)
      throws MicroAgentException
   {
      QueueInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getQueues(regExp);
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getQueues");

      for (int i = 0; i < infos.length; i++)
      {
         tabularReturn.addValue("consumerCount", infos[i].getConsumerCount());
         // description is always sent as null; QueueInfo is not read for it.
         tabularReturn.addValue("description", null);
         tabularReturn.addValue("maxBytes", infos[i].getMaxBytes());
         tabularReturn.addValue("maxMsgs", infos[i].getMaxMsgs());
         // Policy code 1 becomes discardOld, 2 becomes rejectIncoming, and anything else becomes
         // default.
         int overflowPolicy = infos[i].getOverflowPolicy();
         tabularReturn.addValue("overflowPolicy", overflowPolicy == 1 ? "discardOld" :
            overflowPolicy == 2 ? "rejectIncoming" : "default");
         tabularReturn.addValue("name", infos[i].getName());
         tabularReturn.addValue("pendingMessageCount", infos[i].getPendingMessageCount());
         // Zero-guarded ratio. 30 pending messages with maxMsgs 120 gives 0.25; maxMsgs 0 reports
         // 0.0.
         tabularReturn.addValue("pendingMessageCountUsage", infos[i].getMaxMsgs() == 0 ? 0.0 :
            ((double) infos[i].getPendingMessageCount() / infos[i].getMaxMsgs()));
         tabularReturn.addValue("pendingMessageSize", infos[i].getPendingMessageSize());
         // The same guard for bytes: 512 pending bytes against maxBytes 2048 gives 0.25.
         tabularReturn.addValue("pendingMessageSizeUsage", infos[i].getMaxBytes() == 0 ? 0.0 :
            ((double) infos[i].getPendingMessageSize() / infos[i].getMaxBytes()));
         tabularReturn.addValue("failsafe", infos[i].isFailsafe());
         tabularReturn.addValue("global", infos[i].isGlobal());
         tabularReturn.addValue("secure", infos[i].isSecure());
         tabularReturn.addValue("static", infos[i].isStatic());
         tabularReturn.addValue("temporary", infos[i].isTemporary());
         tabularReturn.addValue("prefetch", infos[i].getPrefetch());
         tabularReturn.addValue("receiverCount", infos[i].getReceiverCount());
         tabularReturn.addValue("exclusive", infos[i].isExclusive());
         tabularReturn.addValue("routeConnected", infos[i].isRouteConnected());
         tabularReturn.addValue("routed", infos[i].isRouted());
         tabularReturn.addValue("routeName", infos[i].getRouteName());
         // addStats takes a prefix. "outbound" and "inbound" line up with the outbound* and
         // inbound* rate and total columns declared for getQueues.
         tabularReturn.addStats("outbound", infos[i].getOutboundStatistics());
         tabularReturn.addStats("inbound", infos[i].getInboundStatistics());
         tabularReturn.addValue("hasSenderName", infos[i].isSenderName());
         tabularReturn.addValue("senderNameEnforced", infos[i].isSenderNameEnforced());
         tabularReturn.addValue("expiryOverride", infos[i].getExpiryOverride());
         tabularReturn.addValue("inTransitCount", infos[i].getInTransitMessageCount());
         tabularReturn.addValue("deliveredMessageCount", infos[i].getDeliveredMessageCount());
         tabularReturn.addValue("flowControl", infos[i].getFlowControlMaxBytes());
         tabularReturn.addValue("maxRedelivery", infos[i].getMaxRedelivery());

         // Ends the row; the values for the next queue start a new one.
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Lists routes, one row each, keyed by name. Each row carries the zone type as text and the
    * inbound and outbound statistics.
    */
   public TabularData getRoutes()
      throws MicroAgentException
   {
      RouteInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getRoutes();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getRoutes");

      for (int i = 0; i < infos.length; i++)
      {
         tabularReturn.addValue("name", infos[i].getName());
         tabularReturn.addValue("URL", infos[i].getURL());
         tabularReturn.addValue("connected", infos[i].isConnected());
         tabularReturn.addValue("connectionID", infos[i].getConnectionID());
         tabularReturn.addValue("zoneName", infos[i].getZoneName());
         // Zone type 0 becomes MultiHop, 1 becomes OneHop, and any other value becomes Unknown.
         tabularReturn.addValue("zoneType", infos[i].getZoneType() == 0 ? "MultiHop" :
            (infos[i].getZoneType() == 1 ? "OneHop" : "Unknown"));
         tabularReturn.addValue("configured", infos[i].isConfigured());
         tabularReturn.addValue("stalled", infos[i].isStalled());
         tabularReturn.addStats("outbound", infos[i].getOutboundStatistics());
         tabularReturn.addStats("inbound", infos[i].getInboundStatistics());

         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Follows getQueues for topics, filtered by the topicRegExp parameter. It uses the same
    * overflow-policy mapping and zero-guarded ratios. Durable and subscriber counts and the
    * multicast channel replace the queue-only fields.
    */
   public TabularData getTopics(String regExp)
      throws MicroAgentException
   {
      TopicInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getTopics(regExp);
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getTopics");

      for (int i = 0; i < infos.length; i++)
      {
         tabularReturn.addValue("consumerCount", infos[i].getConsumerCount());
         // As with queues, description is always null.
         tabularReturn.addValue("description", null);
         tabularReturn.addValue("maxBytes", infos[i].getMaxBytes());
         tabularReturn.addValue("maxMsgs", infos[i].getMaxMsgs());
         int overflowPolicy = infos[i].getOverflowPolicy();
         tabularReturn.addValue("overflowPolicy", overflowPolicy == 1 ? "discardOld" :
            overflowPolicy == 2 ? "rejectIncoming" : "default");
         tabularReturn.addValue("name", infos[i].getName());
         tabularReturn.addValue("pendingMessageCount", infos[i].getPendingMessageCount());
         // For example, 10 pending messages with maxMsgs 40 gives 0.25; maxMsgs 0 gives 0.0.
         tabularReturn.addValue("pendingMessageCountUsage", (infos[i].getMaxMsgs() == 0) ? 0.0 :
            ((double) infos[i].getPendingMessageCount() / infos[i].getMaxMsgs()));
         tabularReturn.addValue("pendingMessageSize", infos[i].getPendingMessageSize());
         tabularReturn.addValue("pendingMessageSizeUsage", (infos[i].getMaxBytes() == 0) ? 0.0 :
            ((double) infos[i].getPendingMessageSize() / infos[i].getMaxBytes()));
         tabularReturn.addValue("failsafe", infos[i].isFailsafe());
         tabularReturn.addValue("global", infos[i].isGlobal());
         tabularReturn.addValue("secure", infos[i].isSecure());
         tabularReturn.addValue("static", infos[i].isStatic());
         tabularReturn.addValue("temporary", infos[i].isTemporary());
         tabularReturn.addValue("activeDurableCount", infos[i].getActiveDurableCount());
         tabularReturn.addValue("durableCount", infos[i].getDurableCount());
         tabularReturn.addValue("subscriberCount", infos[i].getSubscriberCount());
         // The prefixes match the outbound* and inbound* statistics columns declared for
         // getTopics.
         tabularReturn.addStats("outbound", infos[i].getOutboundStatistics());
         tabularReturn.addStats("inbound", infos[i].getInboundStatistics());
         tabularReturn.addValue("hasSenderName", infos[i].isSenderName());
         tabularReturn.addValue("senderNameEnforced", infos[i].isSenderNameEnforced());
         tabularReturn.addValue("expiryOverride", infos[i].getExpiryOverride());
         tabularReturn.addValue("flowControl", infos[i].getFlowControlMaxBytes());
         // Filled from TopicInfo.getChannel for the channel column declared under getTopics.
         tabularReturn.addValue("channel", infos[i].getChannel());

         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Rows are indexed by clientID and name together, as the descriptor declares both as keys.
    * durableRegExp is passed straight to the admin call.
    */
   public TabularData getDurables(String regExp)
      throws MicroAgentException
   {
      DurableInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getDurables(regExp);
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getDurables");

      for (int i = 0; i < infos.length; i++)
      {
         tabularReturn.addValue("clientID", infos[i].getClientID());
         // The name column comes from getDurableName.
         tabularReturn.addValue("name", infos[i].getDurableName());
         tabularReturn.addValue("pendingMessageCount", infos[i].getPendingMessageCount());
         tabularReturn.addValue("pendingMessageSize", infos[i].getPendingMessageSize());
         tabularReturn.addValue("topicName", infos[i].getTopicName());
         tabularReturn.addValue("userName", infos[i].getUserName());
         // The active column reports isConnected.
         tabularReturn.addValue("active", infos[i].isConnected());
         tabularReturn.addValue("consumerID", infos[i].getConsumerID());
         tabularReturn.addValue("deliveredMessageCount", infos[i].getDeliveredMessageCount());
         tabularReturn.addValue("noLocalEnabled", infos[i].isNoLocalEnabled());
         tabularReturn.addValue("static", infos[i].isStatic());

         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Uses getConsumersStatistics so that each ConsumerInfo carries the statistics for the
    * consumer* columns. A null result yields an empty table because of the infos != null guard in
    * the loop.
    */
   public TabularData getConsumers()
      throws MicroAgentException
   {
      ConsumerInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getConsumersStatistics();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getConsumers");

      for (int i = 0; infos != null && i < infos.length; i++)
      {
         tabularReturn.addValue("connectionID", infos[i].getConnectionID());
         tabularReturn.addValue("createTime", infos[i].getCreateTime());
         tabularReturn.addValue("destinationName", infos[i].getDestinationName());
         String dest_type;
         // Destination type 1 becomes Queue, 2 becomes Topic, and any other value becomes Unknown.
         switch (infos[i].getDestinationType())
         {
         case 1:
            dest_type = "Queue";
            break;
         case 2:
            dest_type = "Topic";
            break;
         default:
            dest_type = "Unknown";
            break;
         }
         tabularReturn.addValue("destinationType", dest_type);
         tabularReturn.addValue("ID", infos[i].getID());
         tabularReturn.addValue("sessionID", infos[i].getSessionID());
         tabularReturn.addValue("userName", infos[i].getUsername());
         tabularReturn.addValue("multicast", infos[i].isMulticast());
         // The prefix consumer matches consumerByteRate, consumerMessageRate, consumerTotalBytes
         // and consumerTotalMessages in the method table.
         tabularReturn.addStats("consumer", infos[i].getStatistics());

         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Mirrors getConsumers for producers, using getProducersStatistics and the producer* statistics
    * columns. There is no multicast column.
    */
   public TabularData getProducers()
      throws MicroAgentException
   {
      ProducerInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getProducersStatistics();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getProducers");

      for (int i = 0; infos != null && i < infos.length; i++)
      {
         tabularReturn.addValue("connectionID", infos[i].getConnectionID());
         tabularReturn.addValue("createTime", infos[i].getCreateTime());
         tabularReturn.addValue("destinationName", infos[i].getDestinationName());
         String dest_type;
         // The same destination-type mapping as in getConsumers: 1 becomes Queue, 2 becomes Topic,
         // and anything else becomes Unknown.
         switch (infos[i].getDestinationType())
         {
         case 1:
            dest_type = "Queue";
            break;
         case 2:
            dest_type = "Topic";
            break;
         default:
            dest_type = "Unknown";
            break;
         }
         tabularReturn.addValue("destinationType", dest_type);
         tabularReturn.addValue("ID", infos[i].getID());
         tabularReturn.addValue("sessionID", infos[i].getSessionID());
         tabularReturn.addValue("userName", infos[i].getUsername());
         // The prefix producer matches the four producer* statistics columns.
         tabularReturn.addStats("producer", infos[i].getStatistics());

         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Takes the port list from ServerInfo and emits one single-column row per entry. A null list
    * gives an empty table.
    */
   public TabularData getListenPorts()
      throws MicroAgentException
   {
      String [] ports = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            ports = _admin.getInfo().getListenPorts();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getListenPorts");

      // Each port string is its own row and its own index value.
      for (int i = 0; ports != null && i < ports.length; i++)
      {
         tabularReturn.addValue("port", ports[i]);
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Both parameters go straight to getCMLedger, as declared for this method: a transport name and
    * a subject match pattern. Each returned subject becomes one row keyed by subject.
    */
   public TabularData getCMLedgerInfo(String transport, String subjPattern)
      throws MicroAgentException
   {
      CMLedgerSubjectInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getCMLedger(transport, subjPattern);
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getCMLedgerInfo");

      for (int i = 0; infos != null && i < infos.length; i++)
      {
         tabularReturn.addValue("subject", infos[i].getSubject());
         tabularReturn.addValue("lastSent", infos[i].getLastSent());
         tabularReturn.addValue("totalMsgs", infos[i].getTotalMsgs());
         tabularReturn.addValue("totalSize", infos[i].getTotalSize());
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Lists transports, one row each. The type and the two import delivery modes are codes turned
    * into text, and codes without a mapping are shown as their number.
    */
   public TabularData getTransports()
      throws MicroAgentException
   {
      TransportInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getTransports();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getTransports");

      for (int i = 0; infos != null && i < infos.length; i++)
      {
         tabularReturn.addValue("name", infos[i].getName());
         tabularReturn.addValue("exportHeaders", infos[i].getExportHeaders());
         tabularReturn.addValue("exportProperties", infos[i].getExportProperties());
         // Type 0 becomes All, 1 becomes RV, 2 becomes RVCM and 3 becomes SS; any other code
         // appears as digits, for example 7 becomes "7".
         switch (infos[i].getType())
         {
         case 0:
         {
            tabularReturn.addValue("type", "All");
            break;
         }
         case 1:
         {
            tabularReturn.addValue("type", "RV");
            break;
         }
         case 2:
         {
            tabularReturn.addValue("type", "RVCM");
            break;
         }
         case 3:
         {
            tabularReturn.addValue("type", "SS");
            break;
         }
         default:
         {
            tabularReturn.addValue("type", String.valueOf(infos[i].getType()));
            break;
         }
         }
         // Delivery mode 1 becomes Non-persistent, 2 becomes Persistent and 22 becomes Reliable;
         // any other mode appears as digits, for example 5 becomes "5".
         switch (infos[i].getTopicImportDeliveryMode())
         {
         case 1:
         {
            tabularReturn.addValue("topicImportDeliveryMode", "Non-persistent");
            break;
         }
         case 2:
         {
            tabularReturn.addValue("topicImportDeliveryMode", "Persistent");
            break;
         }
         case 22:
         {
            tabularReturn.addValue("topicImportDeliveryMode", "Reliable");
            break;
         }
         default:
         {
            tabularReturn.addValue("topicImportDeliveryMode", String.valueOf(infos[i].getTopicImportDeliveryMode()));
            break;
         }
         }
         // Same mapping for the queue import mode. These switches are repeated in getTransport, so
         // a new code has to be added in all of them.
         switch (infos[i].getQueueImportDeliveryMode())
         {
         case 1:
         {
            tabularReturn.addValue("queueImportDeliveryMode", "Non-persistent");
            break;
         }
         case 2:
         {
            tabularReturn.addValue("queueImportDeliveryMode", "Persistent");
            break;
         }
         case 22:
         {
            tabularReturn.addValue("queueImportDeliveryMode", "Reliable");
            break;
         }
         default:
         {
            tabularReturn.addValue("queueImportDeliveryMode", String.valueOf(infos[i].getQueueImportDeliveryMode()));
            break;
         }
         }

         // A row is added even when a code fell to the default branch, so each transport always
         // yields exactly one row.
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Single-record form of getTransports for the transport named by the argument. The mappings
    * below repeat those in getTransports exactly.
    */
   public CompositeData getTransport(String name)
      throws MicroAgentException
   {
      TransportInfo info = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            info = _admin.getTransport(name);
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkReturn hr = getParser().getReturn("getTransport");
      // A null TransportInfo gives an empty record rather than an error.
      if (info == null)
         return hr.returnValue();

      hr.addValue("name", info.getName());
      hr.addValue("exportHeaders", info.getExportHeaders());
      hr.addValue("exportProperties", info.getExportProperties());
      switch (info.getType())
      {
      case 0:
      {
         hr.addValue("type", "All");
         break;
      }
      case 1:
      {
         hr.addValue("type", "RV");
         break;
      }
      case 2:
      {
         hr.addValue("type", "RVCM");
         break;
      }
      case 3:
      {
         hr.addValue("type", "SS");
         break;
      }
      default:
      {
         hr.addValue("type", String.valueOf(info.getType()));
         break;
      }
      }
      switch (info.getTopicImportDeliveryMode())
      {
      case 1:
      {
         hr.addValue("topicImportDeliveryMode", "Non-persistent");
         break;
      }
      case 2:
      {
         hr.addValue("topicImportDeliveryMode", "Persistent");
         break;
      }
      case 22:
      {
         hr.addValue("topicImportDeliveryMode", "Reliable");
         break;
      }
      default:
      {
         hr.addValue("topicImportDeliveryMode", String.valueOf(info.getTopicImportDeliveryMode()));
         break;
      }
      }
      switch (info.getQueueImportDeliveryMode())
      {
      case 1:
      {
         hr.addValue("queueImportDeliveryMode", "Non-persistent");
         break;
      }
      case 2:
      {
         hr.addValue("queueImportDeliveryMode", "Persistent");
         break;
      }
      case 22:
      {
         hr.addValue("queueImportDeliveryMode", "Reliable");
         break;
      }
      default:
      {
         hr.addValue("queueImportDeliveryMode", String.valueOf(info.getQueueImportDeliveryMode()));
         break;
      }
      }

      return hr.returnValue();
   }

   /**
    * Gathers the info for every named store, then keeps only the DbStoreInfo entries. The listing
    * and the per-store calls share one retry attempt, so a failure on any store restarts the whole
    * listing. Entries put before the failure stay in the table, and the retry overwrites them by
    * name.
    */
   public TabularData getDbStores()
      throws MicroAgentException
   {
      // Keyed by store name. Duplicate names keep the last info fetched, and rows come out in
      // Hashtable enumeration order rather than server order.
      Hashtable table = new Hashtable<String,StoreInfo>();
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            // A null list leaves the table empty, which gives an empty result table rather than an
            // error.
            String [] store_names = _admin.getStores();

            if (store_names != null)
            {
               for (int i = 0; i < store_names.length; i++)
               {
                  table.put(store_names[i], _admin.getStoreInfo(store_names[i]));
               }
            }

            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getDbStores");

      for (Enumeration e = table.keys(); e.hasMoreElements(); )
      {
         String name = (String)e.nextElement();
         StoreInfo info = (StoreInfo)table.get(name);
         // Other store kinds are skipped here; getFileStores reports the FileStoreInfo ones.
         if ((info instanceof DbStoreInfo) == false)
            continue;
         DbStoreInfo dbStoreInfo = (DbStoreInfo) info;

         tabularReturn.addValue("name", name);
         tabularReturn.addValue("msgCount", dbStoreInfo.getMsgCount());
         tabularReturn.addValue("swappedCount", dbStoreInfo.getSwappedCount());
         tabularReturn.addValue("driverName", dbStoreInfo.getDriverName());
         tabularReturn.addValue("url", dbStoreInfo.getURL());
         tabularReturn.addValue("userName", dbStoreInfo.getUserName());
         tabularReturn.addValue("driverDialect", dbStoreInfo.getDriverDialect());

         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Uses the same gathering and retry as getDbStores but keeps FileStoreInfo entries. It reports
    * the common counts together with the file settings.
    */
   public TabularData getFileStores()
      throws MicroAgentException
   {
      Hashtable table = new Hashtable<String,StoreInfo>();
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            // Store names and infos are fetched again on each call; nothing is shared with
            // getDbStores.
            String [] store_names = _admin.getStores();

            if (store_names != null)
            {
               for (int i = 0; i < store_names.length; i++)
               {
                  table.put(store_names[i], _admin.getStoreInfo(store_names[i]));
               }
            }

            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getFileStores");

      for (Enumeration e = table.keys(); e.hasMoreElements(); )
      {
         String name = (String)e.nextElement();
         StoreInfo info = (StoreInfo)table.get(name);
         if ((info instanceof FileStoreInfo) == false)
            continue;
         FileStoreInfo fileStoreInfo = (FileStoreInfo) info;

         tabularReturn.addValue("name", name);
         tabularReturn.addValue("msgCount", fileStoreInfo.getMsgCount());
         tabularReturn.addValue("msgBytes", fileStoreInfo.getMsgBytes());
         tabularReturn.addValue("swappedCount", fileStoreInfo.getSwappedCount());
         tabularReturn.addValue("swappedBytes", fileStoreInfo.getSwappedBytes());
         // freeSpace and usedSpace are read from getNotInUseSpace and getInUseSpace.
         tabularReturn.addValue("freeSpace", fileStoreInfo.getNotInUseSpace());
         tabularReturn.addValue("usedSpace", fileStoreInfo.getInUseSpace());
         tabularReturn.addValue("fileSize", fileStoreInfo.getSize());
         tabularReturn.addValue("fileName", fileStoreInfo.getFileName());
         tabularReturn.addValue("fileMinimum", fileStoreInfo.getFileMinimum());
         tabularReturn.addValue("fileCRCEnabled", fileStoreInfo.isCRCEnabled());
         tabularReturn.addValue("fileTruncateEnabled", fileStoreInfo.isTruncationEnabled());
         tabularReturn.addValue("fileSyncEnabled", fileStoreInfo.isSynchronousWriteEnabled());

         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Reports every store, of any kind, with the common StoreInfo fields. If listing store names
    * fails, the fallback records store ids 1 and 2 under the keys sync and async. If that fallback
    * throws too, the outer catch runs the usual retry.
    */
   public TabularData getStores()
         throws MicroAgentException
   {
      Hashtable table = new Hashtable<String,StoreInfo>();
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();
         // Reset on each pass, so a name list from a failed attempt is never reused.
         String [] store_names = null;

         try
         {
            try
            {
               // The inner catch handles only this call's failure. store_names then stays null, so
               // the loop below is skipped and only the two fallback entries are reported.
               store_names = _admin.getStores();
            }
            catch (TibjmsAdminException e)
            {
               // fall back to the sync and async stores
               table.put("sync", _admin.getStoreInfo(1));
               table.put("async", _admin.getStoreInfo(2));
            }

            if (store_names != null)
            {
               for (int i = 0; i < store_names.length; i++)
               {
                  // A failure on any single store here goes to the outer catch and restarts the
                  // whole attempt.
                  table.put(store_names[i], _admin.getStoreInfo(store_names[i]));
               }
            }

            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getStores");

      // Unlike getDbStores and getFileStores there is no type filter, so every entry becomes a row
      // using only StoreInfo's own getters.
      for (Enumeration e = table.keys(); e.hasMoreElements(); )
      {
         String name = (String)e.nextElement();
         StoreInfo info = (StoreInfo)table.get(name);
         tabularReturn.addValue("name", name);
         tabularReturn.addValue("msgCount", info.getMsgCount());
         tabularReturn.addValue("msgBytes", info.getMsgBytes());
         tabularReturn.addValue("swappedCount", info.getSwappedCount());
         tabularReturn.addValue("swappedBytes", info.getSwappedBytes());
         tabularReturn.addValue("freeSpace", info.getFreeSpace());
         tabularReturn.addValue("usedSpace", info.getUsedSpace());
         tabularReturn.addValue("fileSize", info.getFileSize());
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Lists multicast channels, one row each, keyed by name. The channel* statistics columns are
    * filled by addStats.
    */
   public TabularData getChannels()
      throws MicroAgentException
   {
      ChannelInfo [] infos = null;
      ErrState err_state = new ErrState();

      while (err_state.keepGoing())
      {
         err_state.checkConnect();

         try
         {
            infos = _admin.getChannels();
            err_state.succeed();
         }
         catch (TibjmsAdminException e)
         {
            err_state.fail(new MicroAgentException(e.toString()));
         }
      }

      HawkTabReturn tabularReturn = getParser().getTabularReturn("getChannels");

      for (int i = 0; infos != null && i < infos.length; i++)
      {
         tabularReturn.addValue("name", infos[i].getName());
         tabularReturn.addValue("address", infos[i].getAddress());
         tabularReturn.addValue("interface", infos[i].getInterface());
         tabularReturn.addValue("ttl", infos[i].getTtl());
         tabularReturn.addValue("priority", infos[i].getPriority());
         tabularReturn.addValue("maxrate", infos[i].getMaxRate());
         tabularReturn.addValue("maxtime", infos[i].getMaxTime());
         tabularReturn.addValue("active", infos[i].isActive());
         tabularReturn.addValue("backlogCount", infos[i].getBacklogCount());
         tabularReturn.addValue("backlogSize", infos[i].getBacklogSize());
         tabularReturn.addValue("transmittedBytes", infos[i].getTransmittedBytes());
         tabularReturn.addValue("retransmittedBytes", infos[i].getRetransmittedBytes());
         tabularReturn.addValue("bufferedBytes", infos[i].getBufferedBytes());
         // The prefix channel matches channelByteRate, channelMessageRate, channelTotalBytes and
         // channelTotalMessages.
         tabularReturn.addStats("channel", infos[i].getStatistics());
         tabularReturn.addRow();
      }

      return tabularReturn.returnValue();
   }

   /**
    * Per-call retry state for the query loops. Each query method creates a new one, so failures
    * never carry over between calls. err marks that one attempt has already failed and makes the
    * next checkConnect force a reconnect; success ends the loop.
    */
   class ErrState
   {
      /**
       * Set after the first failure, and passed on as the forceReconnect flag.
       */
      boolean err = false;
      /**
       * Once true, keepGoing returns false and the caller's loop exits.
       */
      boolean success = false;

      boolean keepGoing()
      {
         return !success;
      }

      void checkConnect()
         throws MicroAgentException
      {
         // On the first pass connect(false) reuses an open connection; after a failure
         // connect(true) closes it and opens a new one.
         connect(err);
      }

      void succeed()
      {
         success = true;
      }

      void fail(MicroAgentException e)
         throws MicroAgentException
      {
         // On the second failure the caller's exception is thrown out of the loop, so a query gets
         // at most two attempts.
         if (err)
         {
            // already tried and failed-- give up and re-throw exception
            throw e;
         }

         // fail first time, force a reconnect
         err = true;
      }
   }
}
