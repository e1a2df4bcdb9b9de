/*
 * Holds the text of client trace lines: most constants are java.text.MessageFormat patterns whose
 * {n} slots are filled by index from the Object array passed to TibjmsxTrace.write, and the short
 * words are values passed as those arguments. TibjmsxTrace puts a timestamp and thread tag in
 * front of each formatted line and prints it to the trace file if one is set, else to the given
 * stream, else to stdout or stderr. When write gets a null argument array, no substitution is done
 * and the pattern is printed with its braces as they are.
 */
package com.tibco.tibjms;

/**
 * Package-private, so only code in this package can use these patterns. Each pattern and the
 * argument array built for it must agree in order and count. A slot with no argument prints as its
 * literal {n}. A number slot given a non-numeric value makes MessageFormat throw
 * IllegalArgumentException. TibjmsxTrace.write catches that and prints the raw pattern and each
 * argument to stderr.
 */
class TibjmsxTrcStrings
{
    /**
     * In a slot written {n,number,###0.##}, the number is printed with no grouping separators and
     * at most two decimals. For example, CLI_TRC_MESSAGE_ACKNOWLEDGE with {7L, 3L, 12345L, "{not
     * set}"} gives "Acknowledge Msg conn=7 sess=3 seqid=12345 msgid={not set}", not seqid=12,345.
     * Braces inside an argument such as CLI_TRC_NOT_SET are printed as they are and are not parsed
     * again. A single quote added to a pattern starts a quoted section in MessageFormat and has to
     * be written as two quotes. A leading {0} before a word takes one of the fragments below, so
     * {0}Connection Close with "Queue" prints "QueueConnection Close conn=...". With
     * CLI_TRC_GENERIC it prints "Connection Close conn=...". CLI_TRC_STACKTRACE contains a
     * newline, so that record spans several output lines.
     */
    static final String
      CLI_TRC_CF_CREATE_CONNECTION = "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",

      CLI_TRC_CF_SSL_PROXY_CONNECT = "{0} Connection conn={1,number,###0.##} is using TLS proxy host={2} port={3,number,###0.##} username={4}",

      CLI_TRC_JMSCONTEXT_ACKNOWLEDGE = "Acknowledge JMSContext conn={0,number,###0.##} sess={1,number,###0.##}",

      CLI_TRC_CONNECTION_ON_EXCEPTION_BEFORE  = "before exception callback conn={0,number,###0.##} status={1}",
      CLI_TRC_CONNECTION_ON_EXCEPTION_AFTER   = "after exception callback conn={0,number,###0.##} status={1}",

      CLI_TRC_CONN_RECEIVED_CORRUPTED_MSG = "received corrupted message from daemon conn={0,number,###0.##} number of consumer ids={1,number,###0.##} seqid={2,number,###0.##} msgid={3}",
      CLI_TRC_CONN_RECEIVED_MSG_FROM_DAEMON = "received msg from daemon conn={0,number,###0.##} seqid={1,number,###0.##} msgid={2}",
      CLI_TRC_CONNECTION_CLOSE = "{0}Connection Close conn={1,number,###0.##}",
      CLI_TRC_CONNECTION_CREATE_SESSION = "{0}Connection Create {1}Session conn={2,number,###0.##} sess={3,number,###0.##} transacted={4} ackmode={5,number,###0.##}",
      CLI_TRC_CONNECTION_SET_EXCEPTION_LISTENER = "Connection SetExceptionListener conn={0,number,###0.##} Listener={1}",

      CLI_TRC_CONNECTION_START = "{0}Connection Start conn={1,number,###0.##}",
      CLI_TRC_CONNECTION_STOP = "{0}Connection Stop conn={1,number,###0.##}",
      CLI_TRC_CONNECTION_CREATE_CONN_CONS = "{0}Connection Create ConnectionConsumer conn={1,number,###0.##} dest={2} msgsel=[{3}] maxmsg={4,number,###0.##}",
      CLI_TRC_CONNECTION_CREATE_DUR_CONN_CONS = "{0}Connection Create DurableConnectionConsumer conn={1,number,###0.##} dest={2} durname={3} msgsel=[{4}] maxmsg={5,number,###0.##}",
      CLI_TRC_CONNECTION_CREATE_SHARED_CONN_CONS = "{0}Connection Create Shared{1}ConnectionConsumer conn={2,number,###0.##} dest={3} name={4} msgsel=[{5}] maxmsg={6,number,###0.##}",
      CLI_TRC_CONNECTION_CONN_CONS_DISPATCH = "Server Session Start conn={0,number,###0.##} sess={1,number,###0.##} msgcnt={2,number,###0.##}",
      CLI_TRC_CONNECTION_SET_CLIENT_ID = "{0}Connection Set clientID={1} conn={2,number,###0.##}",
      CLI_TRC_CONNECTION_LINKED_EXCEPTION_MESSAGE = "The underlying linked exception msg for conn={0,number,###0.##} is: {1}",

      CLI_TRC_CONNECTION_MC_ON_EXCEPTION_BEFORE  = "before multicast exception callback conn={0,number,###0.##} status={1}",
      CLI_TRC_CONNECTION_MC_ON_EXCEPTION_AFTER   = "after multicast exception callback conn={0,number,###0.##} status={1}",

      CLI_TRC_CONNECTION_MC_CHANNEL_STATUS = "Multicast channel status name={0} error={1,number,###0.##} desc={2}",
      CLI_TRC_CONNECTION_MC_STATUS = "Multicast status consid={0,number,###0.##} sessid={1,number,###0.##} error={2,number,###0.##} desc={3}",

      CLI_TRC_SESSION_ACK = "{0} acknowledge conn={1,number,###0.##} sess={2,number,###0.##} seqid={3,number,###0.##} msgid={4} exception={5}",
      CLI_TRC_SESSION_CLOSE = "{0}Session Close conn={1,number,###0.##} sess={2,number,###0.##}",
      CLI_TRC_SESSION_COMMIT = "{0}Session Commit conn={1,number,###0.##} sess={2,number,###0.##}",
      CLI_TRC_SESSION_CREATE_BROWSER = "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} dest={2} msgsel=[{3}]",
      CLI_TRC_SESSION_CREATE_BROWSER_WITH_ID = "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} browser={2,number,###0.##} dest={3} msgsel=[{4}]", 
      CLI_TRC_SESSION_CREATE_CONSUMER = "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} msgsel=[{7}] nolocal={8}",
      CLI_TRC_SESSION_CREATE_DURABLE_SUBSCRIBER = "{0}Session Create DurableSubscriber conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} dest={4} type={5} durname={6} msgsel=[{7}] nolocal={8}",
      CLI_TRC_SESSION_CREATE_SHARED_CONSUMER = "{0}Session Create Shared {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} name={7} msgsel=[{8}]",
      CLI_TRC_SESSION_CREATE_PRODUCER = "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} prod={4,number,###0.##} dest={5} type={6}",
      CLI_TRC_SESSION_RECOVER = "{0}Session Recover conn={1,number,###0.##} sess={2,number,###0.##}",
      CLI_TRC_SESSION_ROLLBACK = "{0}Session Rollback conn={1,number,###0.##} sess={2,number,###0.##}",
      CLI_TRC_SESSION_SET_MSG_LISTENER = "{0}Session SetMessageListener conn={1,number,###0.##} sess={2,number,###0.##} lsnr={3}",
      CLI_TRC_SESSION_UNSUBSCRIBE = "{0}Session Unsubscribe conn={1,number,###0.##} sess={2,number,###0.##} durname={3}",
      CLI_TRC_SESSION_BEFORE_ON_MESSAGE = "before onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
      CLI_TRC_SESSION_AFTER_ON_MESSAGE = "after onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
      CLI_TRC_SESSION_POST_MESSAGE = "post msg conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",

      CLI_TRC_SESSION_CREATE_DEST = "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}",
      CLI_TRC_SESSION_REINIT_MULTICAST = "Re-initializing consumer with Server.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
      CLI_TRC_SESSION_MDAEMON_CONNECT = "Connected to Multicast Daemon.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##} port={3}",
      CLI_TRC_SESSION_MC_INIT_FAIL = "Consumer multicast initializiation failure.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
      CLI_TRC_SESSION_MC_INIT_FAIL_TCP = "Consumer multicast initilization failed but continuing with TCP.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
      CLI_TRC_SESSION_MC_INIT_FAIL_CONT = "Consumer multicast initialization success.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
      CLI_TRC_SESSION_MC_REINIT_FAIL = "Consumer multicast failure occurred during failover. connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##} reason={3}",

      CLI_TRC_SESSION_CLOSE_CONSUMER_REQUEST_LOST = "Close call for consumer consID={0,number,###0.##} on session sessID={1,number,###0.##} and connection connID={2,number,###0.##} may not have reached the server. Call consumer close again or close the session to close the consumer",

      CLI_TRC_MESSAGE_ACKNOWLEDGE = "Acknowledge Msg conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}",
      CLI_TRC_MESSAGE_RECOVER = "Recover Msg conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}",
      CLI_TRC_MESSAGE_EXPIRED = "Msg Expired conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}",
      CLI_TRC_MESSAGE_PRODUCER_SEND = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4}",
      CLI_TRC_MESSAGE_PRODUCER_SEND_EX = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4} dlvmode={5,number,###0.##} pri={6,number,###0.##} ttl={7,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5}",
      CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST_EX = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5} dlvmode={6,number,###0.##} pri={7,number,###0.##} ttl={8,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_CLOSE = "Producer Close conn={0,number,###0.##} sess={1,number,###0.##} prod={2,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_SET_DELIVERY_MODE = "Producer Set DeliveryMode={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_MSGID = "Producer Set DisableMessageId={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_TIMESTAMP = "Producer Set DisableTimeStamp={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_SET_PRIORITY = "Producer Set Priority={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_SET_TTL = "Producer Set TimeToLive={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
      CLI_TRC_MESSAGE_PRODUCER_SET_DELIVERY_DELAY = "Producer Set DeliveryDelay={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
      CLI_TRC_MESSAGE_CONSUMER_CLOSE = "Consumer Close conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##}",
      CLI_TRC_MESSAGE_CONSUMER_RECEIVE_BEFORE = "before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}",
      CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_MSG = "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
      CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_NO_MSG = "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received",
      CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_BEFORE = "before ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##}",
      CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_MSG = "after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
      CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_NO_MSG = "after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} no msg received",
      CLI_TRC_MESSAGE_CONSUMER_SET_MSG_LISTENER = "MsgConsumer SetMessageListener conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} lsnr={3}",

      CLI_TRC_QUEUE_BROWSER_CLOSE = "QueueBrowser Close conn={0,number,###0.##} sess={1,number,###0.##} browser={2,number,###0.##}",

      CLI_TRC_XARESOURCE_COMMIT = "xa commit conn={0,number,###0.##} xid={1} onephase={2}",
      CLI_TRC_XARESOURCE_END = "xa end conn={0,number,###0.##} sess={1,number,###0.##} xid={2} flags={3,number,###0.##}",
      CLI_TRC_XARESOURCE_FORGET = "xa forget conn={0,number,###0.##} xid={1}",
      CLI_TRC_XARESOURCE_PREPARE = "xa prepare conn={0,number,###0.##} xid={1}",
      CLI_TRC_XARESOURCE_RECOVER = "xa recover conn={0,number,###0.##} flags={1,number,###0.##}",
      CLI_TRC_XARESOURCE_ROLLBACK = "xa rollback conn={0,number,###0.##} xid={1}",
      CLI_TRC_XARESOURCE_START = "xa start conn={0,number,###0.##} sess={1,number,###0.##} xid={2} flags={3,number,###0.##}",

      CLI_TRC_TEMP_DEST_DESTROY = "Delete Temporary{0} conn={1,number,###0.##} dest={2}",
      CLI_TRC_TEMP_DEST_CREATE = "Create Temporary{0} conn={1,number,###0.##} dest={2}",

      CLI_TRC_CONNECTION_FACTORY = "ConnectionFactory",
      CLI_TRC_GENERIC = "",
      CLI_TRC_XA = "XA",
      CLI_TRC_QUEUE = "Queue",
      CLI_TRC_XAQUEUE = "XAQueue",
      CLI_TRC_TOPIC = "Topic",
      CLI_TRC_XATOPIC = "XATopic",
      CLI_TRC_USER = "user=",
      CLI_TRC_TRUE = "true",
      CLI_TRC_FALSE = "false",
      CLI_TRC_SET = "{set}",
      CLI_TRC_NOT_SET = "{not set}",
      CLI_TRC_PRODUCER = "Producer",
      CLI_TRC_QUEUE_SENDER = "QueueSender",
      CLI_TRC_TOPIC_PUBLISHER = "TopicPublisher",
      CLI_TRC_CONSUMER = "Consumer",
      CLI_TRC_DURABLE = "Durable",
      CLI_TRC_QUEUE_RECEIVER = "QueueReceiver",
      CLI_TRC_TOPIC_SUBSCRIBER = "TopicSubscriber",
      CLI_TRC_SESSION_AUTO_ACK = "auto",
      CLI_TRC_SESSION_DUPSOK_ACK = "dupsok",
      CLI_TRC_MESSAGE_CONSUMER_NOWAIT = "NoWait",
      CLI_TRC_MESSAGE_CONSUMER_BODY = "Body",
      CLI_TRC_CONNECTION_RECONNECTED = "Reconnected",
      CLI_TRC_CONNECTION_DISCONNECTED = "Disconnected",
      CLI_TRC_CONNECTION_RECONNECTING = "Reconnecting",

      /* stack trace:
         0 - stack trace printed into a string
         */
      CLI_TRC_STACKTRACE = "StackTrace::\n{0}",

      /* underlying exception message line
         0 - exception message
         */
      CLI_TRC_LINK_EXCEPTION_MSG = "Link Exception: underlying exception msg={0}";
}
