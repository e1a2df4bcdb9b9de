/*
 * Holds MessageFormat patterns and fixed text pieces from which trace lines are built; each is a
 * package-visible compile-time constant, and the class has no behavior of its own. Patterns number
 * their arguments from {0}. A slot written {n,number,###0.##} must receive a Number, which prints
 * with no grouping separators and at most two decimals, so 1234567 prints as 1234567 and 3.14159
 * as 3.14. The plain constants near the end can fill the untyped slots, so one pattern yields
 * Queue, Topic, XA or generic variants of the same line.
 */
package com.tibco.tibjms;

/*
 * Statically defined strings for tracing.
 */
class TibjmsxTrcStrings
{
    /* connection factory trace strings */

    final static String CLI_TRC_CF_CREATE_CONNECTION =
            "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}";
    /**
     * Port is a number slot but username {4} is plain text. Plain slots print the argument's
     * string form, and a null argument prints as null rather than failing.
     */
    final static String CLI_TRC_CF_SSL_PROXY_CONNECT =
            "{0} Connection conn={1,number,###0.##} is using TLS proxy host={2} port={3,number,###0.##} username={4}";

    /* connection trace strings */

    final static String CLI_TRC_JMSCONTEXT_ACKNOWLEDGE =
            "Acknowledge JMSContext conn={0,number,###0.##} sess={1,number,###0.##}";

    /**
     * The before and after variants take conn then status in the same order, so one argument array
     * formats both; 42 and Reconnected give before exception callback conn=42 status=Reconnected.
     */
    final static String CLI_TRC_CONNECTION_ON_EXCEPTION_BEFORE =
            "before exception callback conn={0,number,###0.##} status={1}";
    final static String CLI_TRC_CONNECTION_ON_EXCEPTION_AFTER =
            "after exception callback conn={0,number,###0.##} status={1}";

    /**
     * The count slot {1} is numeric, so the consumer-id count must be passed as a Number such as
     * an Integer; a String there makes MessageFormat throw IllegalArgumentException.
     */
    final static String CLI_TRC_CONN_RECEIVED_CORRUPTED_MSG =
            "received corrupted message from daemon conn={0,number,###0.##} number of consumer ids={1,number,###0.##} seqid={2,number,###0.##} msgid={3}";

    final static String CLI_TRC_CONN_RECEIVED_MSG_FROM_DAEMON =
            "received msg from daemon conn={0,number,###0.##} seqid={1,number,###0.##} msgid={2}";

    /**
     * {0} sits directly before Connection with no space, so a prefix joins the word: Queue and 7
     * give QueueConnection Close conn=7.
     */
    final static String CLI_TRC_CONNECTION_CLOSE =
            "{0}Connection Close conn={1,number,###0.##}";
    /**
     * There are two prefix slots, {0} before Connection and {1} before Session; XA, Queue, 3, 12,
     * true, 1 give XAConnection Create QueueSession conn=3 sess=12 transacted=true ackmode=1.
     */
    final static String CLI_TRC_CONNECTION_CREATE_SESSION =
            "{0}Connection Create {1}Session conn={2,number,###0.##} sess={3,number,###0.##} transacted={4} ackmode={5,number,###0.##}";
    final static String CLI_TRC_CONNECTION_SET_EXCEPTION_LISTENER =
            "Connection SetExceptionListener conn={0,number,###0.##} Listener={1}";
    final static String CLI_TRC_CONNECTION_START =
            "{0}Connection Start conn={1,number,###0.##}";
    final static String CLI_TRC_CONNECTION_STOP =
            "{0}Connection Stop conn={1,number,###0.##}";

    /**
     * The selector is wrapped in square brackets so its exact start and end, including any spaces,
     * show in the trace; maxmsg is numeric.
     */
    final static String CLI_TRC_CONNECTION_CREATE_CONN_CONS =
            "{0}Connection Create ConnectionConsumer conn={1,number,###0.##} dest={2} msgsel=[{3}] maxmsg={4,number,###0.##}";

    final static String CLI_TRC_CONNECTION_CREATE_DUR_CONN_CONS =
            "{0}Connection Create DurableConnectionConsumer conn={1,number,###0.##} dest={2} durname={3} msgsel=[{4}] maxmsg={5,number,###0.##}";
    /**
     * {1} comes right after Shared, so Durable gives SharedDurableConnectionConsumer; every later
     * slot is one index higher than in the durable pattern above.
     */
    final static String CLI_TRC_CONNECTION_CREATE_SHARED_CONN_CONS =
            "{0}Connection Create Shared{1}ConnectionConsumer conn={2,number,###0.##} dest={3} name={4} msgsel=[{5}] maxmsg={6,number,###0.##}";

    final static String CLI_TRC_CONNECTION_CONN_CONS_DISPATCH =
            "Server Session Start conn={0,number,###0.##} sess={1,number,###0.##} msgcnt={2,number,###0.##}";

    /**
     * Here clientID is {1} and conn is {2}, the reverse of the usual conn-first layout, so
     * argument arrays must be built to match.
     */
    final static String CLI_TRC_CONNECTION_SET_CLIENT_ID =
            "{0}Connection Set clientID={1} conn={2,number,###0.##}";

    final static String CLI_TRC_CONNECTION_LINKED_EXCEPTION_MESSAGE =
            "The underlying linked exception msg for conn={0,number,###0.##} is: {1}";

    /* multicast-related connection trace strings */

    final static String CLI_TRC_CONNECTION_MC_ON_EXCEPTION_BEFORE =
            "before multicast exception callback conn={0,number,###0.##} status={1}";
    final static String CLI_TRC_CONNECTION_MC_ON_EXCEPTION_AFTER =
            "after multicast exception callback conn={0,number,###0.##} status={1}";

    /**
     * The error code is numeric like the ids, so 5 prints error=5 and 12345 prints error=12345
     * with no thousands separator.
     */
    final static String CLI_TRC_CONNECTION_MC_CHANNEL_STATUS =
            "Multicast channel status name={0} error={1,number,###0.##} desc={2}";

    final static String CLI_TRC_CONNECTION_MC_STATUS =
            "Multicast status consid={0,number,###0.##} sessid={1,number,###0.##} error={2,number,###0.##} desc={3}";

    /* session trace strings */

    final static String CLI_TRC_SESSION_ACK =
            "{0} acknowledge conn={1,number,###0.##} sess={2,number,###0.##} seqid={3,number,###0.##} msgid={4} exception={5}";

    final static String CLI_TRC_SESSION_CLOSE =
            "{0}Session Close conn={1,number,###0.##} sess={2,number,###0.##}";

    final static String CLI_TRC_SESSION_COMMIT =
            "{0}Session Commit conn={1,number,###0.##} sess={2,number,###0.##}";

    final static String CLI_TRC_SESSION_CREATE_BROWSER =
            "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} dest={2} msgsel=[{3}]";
    final static String CLI_TRC_SESSION_CREATE_BROWSER_WITH_ID =
            "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} browser={2,number,###0.##} dest={3} msgsel=[{4}]";

    /**
     * Nine slots: {1} names the consumer kind directly after Create, for example QueueReceiver,
     * and nolocal {8} is plain text, so a Boolean prints as true or false.
     */
    final static String CLI_TRC_SESSION_CREATE_CONSUMER =
            "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} msgsel=[{7}] nolocal={8}";

    final static String CLI_TRC_SESSION_CREATE_DURABLE_SUBSCRIBER =
            "{0}Session Create DurableSubscriber conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} dest={4} type={5} durname={6} msgsel=[{7}] nolocal={8}";

    final static String CLI_TRC_SESSION_CREATE_SHARED_CONSUMER =
            "{0}Session Create Shared {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} name={7} msgsel=[{8}]";

    /**
     * {1} takes the producer kind, so TopicPublisher gives Session Create TopicPublisher, followed
     * by conn, sess and prod as numbers.
     */
    final static String CLI_TRC_SESSION_CREATE_PRODUCER =
            "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} prod={4,number,###0.##} dest={5} type={6}";

    final static String CLI_TRC_SESSION_RECOVER =
            "{0}Session Recover conn={1,number,###0.##} sess={2,number,###0.##}";
    final static String CLI_TRC_SESSION_ROLLBACK =
            "{0}Session Rollback conn={1,number,###0.##} sess={2,number,###0.##}";

    final static String CLI_TRC_SESSION_SET_MSG_LISTENER =
            "{0}Session SetMessageListener conn={1,number,###0.##} sess={2,number,###0.##} lsnr={3}";

    final static String CLI_TRC_SESSION_UNSUBSCRIBE =
            "{0}Session Unsubscribe conn={1,number,###0.##} sess={2,number,###0.##} durname={3}";

    /**
     * The before, after and post variants use the same five slots in the same order, so one
     * argument array formats each of them.
     */
    final static String CLI_TRC_SESSION_BEFORE_ON_MESSAGE =
            "before onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}";

    final static String CLI_TRC_SESSION_AFTER_ON_MESSAGE =
            "after onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}";

    final static String CLI_TRC_SESSION_POST_MESSAGE =
            "post msg conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}";

    final static String CLI_TRC_SESSION_CREATE_DEST =
            "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}";

    /* multicast-related session trace strings */

    final static String CLI_TRC_SESSION_REINIT_MULTICAST =
            "Re-initializing consumer with Server.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}";

    /**
     * Joined from pieces at compile time; each piece ends with a space, which keeps the fields
     * apart, and port {3} is a plain text slot, not a numeric one.
     */
    final static String CLI_TRC_SESSION_MDAEMON_CONNECT =
            "Connected to Multicast Daemon.  "
            + "connid={0,number,###0.##} " + "sessid={1,number,###0.##} "
            + "consid={2,number,###0.##} " + "port={3}";

    final static String CLI_TRC_SESSION_MC_INIT_FAIL =
            "Consumer multicast initializiation failure.  "
            + "connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}";

    final static String CLI_TRC_SESSION_MC_INIT_FAIL_TCP =
            "Consumer multicast initilization failed but continuing with TCP.  "
            + "connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}";

    final static String CLI_TRC_SESSION_MC_INIT_FAIL_CONT =
            "Consumer multicast initialization success.  "
            + "connid={0,number,###0.##} "
            + "sessid={1,number,###0.##} " + "consid={2,number,###0.##}";

    final static String CLI_TRC_SESSION_MC_REINIT_FAIL =
            "Consumer multicast failure occurred during failover. "
            + "connid={0,number,###0.##} " + "sessid={1,number,###0.##} "
            + "consid={2,number,###0.##} " + "reason={3}";

    /**
     * The order is reversed from most patterns, with consumer {0}, session {1} and connection {2};
     * 4, 2, 1 give consID=4 on session sessID=2 and connection connID=1.
     */
    final static String CLI_TRC_SESSION_CLOSE_CONSUMER_REQUEST_LOST = "Close call for consumer consID={0,number,###0.##} "
            + "on session sessID={1,number,###0.##} "
            + "and connection connID={2,number,###0.##} "
            + "may not have reached the server. Call consumer close again "
            + "or close the session to close the consumer";

    /* message trace strings */

    final static String CLI_TRC_MESSAGE_ACKNOWLEDGE =
            "Acknowledge Msg conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}";

    final static String CLI_TRC_MESSAGE_RECOVER =
            "Recover Msg conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}";
    final static String CLI_TRC_MESSAGE_EXPIRED =
            "Msg Expired conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}";

    /**
     * Each send pattern has an _EX partner that appends dlvmode, pri and ttl; the leading slots
     * match, so the same argument prefix serves both forms.
     */
    final static String CLI_TRC_MESSAGE_PRODUCER_SEND =
            "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4}";
    final static String CLI_TRC_MESSAGE_PRODUCER_SEND_EX =
            "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4} dlvmode={5,number,###0.##} pri={6,number,###0.##} ttl={7,number,###0.##}";

    final static String CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST =
            "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5}";
    /**
     * Adding dest at {4} moves msgid and the three delivery slots one index later than in the form
     * without a destination; a ttl of 60000 prints ttl=60000.
     */
    final static String CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST_EX =
            "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5} dlvmode={6,number,###0.##} pri={7,number,###0.##} ttl={8,number,###0.##}";

    final static String CLI_TRC_MESSAGE_PRODUCER_CLOSE =
            "Producer Close conn={0,number,###0.##} sess={1,number,###0.##} prod={2,number,###0.##}";

    /**
     * The property value comes first at {0}, then conn, sess and prod, and the other Set patterns
     * below keep this layout; 2, 1, 3, 9 give Producer Set DeliveryMode=2 conn=1 sess=3 prod=9.
     */
    final static String CLI_TRC_MESSAGE_PRODUCER_SET_DELIVERY_MODE =
            "Producer Set DeliveryMode={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";

    final static String CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_MSGID =
            "Producer Set DisableMessageId={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";

    final static String CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_TIMESTAMP =
            "Producer Set DisableTimeStamp={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";

    final static String CLI_TRC_MESSAGE_PRODUCER_SET_PRIORITY =
            "Producer Set Priority={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";

    /**
     * TimeToLive and DeliveryDelay are numeric slots; a long such as 3600000 prints as 3600000,
     * and a fractional value would be rounded to two decimals.
     */
    final static String CLI_TRC_MESSAGE_PRODUCER_SET_TTL =
            "Producer Set TimeToLive={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";

    final static String CLI_TRC_MESSAGE_PRODUCER_SET_DELIVERY_DELAY =
            "Producer Set DeliveryDelay={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";

    final static String CLI_TRC_MESSAGE_CONSUMER_CLOSE =
            "Consumer Close conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##}";

    /**
     * {0} follows Receive with no space, so the NoWait or Body pieces below give before
     * ReceiveNoWait or before ReceiveBody.
     */
    final static String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_BEFORE =
            "before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}";
    final static String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_MSG =
            "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}";
    final static String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_NO_MSG =
            "after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received";

    /**
     * The timeout is numeric, so a wait of 1500 prints timeout=1500.
     */
    final static String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_BEFORE =
            "before ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##}";
    final static String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_MSG =
            "after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} seqid={4,number,###0.##} msgid={5}";
    final static String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_NO_MSG =
            "after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} no msg received";

    final static String CLI_TRC_MESSAGE_CONSUMER_SET_MSG_LISTENER =
            "MsgConsumer SetMessageListener conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} lsnr={3}";

    /**
     * {2} is plain text placed after the ids with no label.
     */
    final static String CLI_TRC_MESSAGE_CONSUMER_STOP_CB_ERROR =
            "Consumer Stop CB error conn={0,number,###0.##} sess={1,number,###0.##} {2}";

    /* queue browser trace strings */

    final static String CLI_TRC_QUEUE_BROWSER_CLOSE =
            "QueueBrowser Close conn={0,number,###0.##} sess={1,number,###0.##} browser={2,number,###0.##}";

    /* xa resource trace strings */

    final static String CLI_TRC_XARESOURCE_COMMIT =
            "xa commit conn={0,number,###0.##} xid={1} onephase={2}";
    /**
     * Flags are numeric, so a value of 123456 prints flags=123456 with no grouping.
     */
    final static String CLI_TRC_XARESOURCE_END =
            "xa end conn={0,number,###0.##} sess={1,number,###0.##} xid={2} flags={3,number,###0.##}";
    final static String CLI_TRC_XARESOURCE_FORGET =
            "xa forget conn={0,number,###0.##} xid={1}";
    final static String CLI_TRC_XARESOURCE_PREPARE =
            "xa prepare conn={0,number,###0.##} xid={1}";
    final static String CLI_TRC_XARESOURCE_RECOVER =
            "xa recover conn={0,number,###0.##} flags={1,number,###0.##}";
    final static String CLI_TRC_XARESOURCE_ROLLBACK =
            "xa rollback conn={0,number,###0.##} xid={1}";
    final static String CLI_TRC_XARESOURCE_START =
            "xa start conn={0,number,###0.##} sess={1,number,###0.##} xid={2} flags={3,number,###0.##}";

    /* temporary destination trace strings */

    final static String CLI_TRC_TEMP_DEST_DESTROY =
            "Delete Temporary{0} conn={1,number,###0.##} dest={2}";
    /**
     * {0} follows Temporary directly, so Queue gives Create TemporaryQueue.
     */
    final static String CLI_TRC_TEMP_DEST_CREATE =
            "Create Temporary{0} conn={1,number,###0.##} dest={2}";

    /* OAuth 2.0 trace strings */

    final static String CLI_TRC_OAUTH2_TOKEN_REFRESH_REQUEST =
            "Processing OAuth 2.0 token refresh request {0} conn={1,number,###0.##}";
    /**
     * The token detail {0} is plain text, and conn comes second, after it.
     */
    final static String CLI_TRC_OAUTH2_TOKEN_REFRESH_REPLY =
            "Sending OAuth 2.0 token refresh reply {0} conn={1,number,###0.##}";

    /* -----------------------------------------------------------------------
     * Fixed strings commonly added to traces
     * ----------------------------------------------------------------------- */

    final static String CLI_TRC_CONNECTION_FACTORY  = "ConnectionFactory";
    final static String CLI_TRC_GENERIC             = "";
    /**
     * These prefixes join straight onto class words in the patterns above; XATopic in the {0} slot
     * of CLI_TRC_CONNECTION_CLOSE gives XATopicConnection Close conn=1.
     */
    final static String CLI_TRC_XA                  = "XA";
    final static String CLI_TRC_QUEUE               = "Queue";
    final static String CLI_TRC_XAQUEUE             = "XAQueue";
    final static String CLI_TRC_TOPIC               = "Topic";
    final static String CLI_TRC_XATOPIC             = "XATopic";
    /**
     * A label, not a slot: CLI_TRC_CF_CREATE_CONNECTION places {3}{4} with no gap, so user=
     * followed by admin prints user=admin.
     */
    final static String CLI_TRC_USER                = "user=";
    final static String CLI_TRC_TRUE                = "true";
    final static String CLI_TRC_FALSE               = "false";

    /**
     * These contain braces, so they work only as argument values, which MessageFormat inserts as
     * they are; used as a pattern, {set} would be parsed as a format element and rejected.
     */
    final static String CLI_TRC_SET                 = "{set}";
    final static String CLI_TRC_NOT_SET             = "{not set}";

    /**
     * Producer kinds that fit the {1} slot of CLI_TRC_SESSION_CREATE_PRODUCER.
     */
    final static String CLI_TRC_PRODUCER            = "Producer";
    final static String CLI_TRC_QUEUE_SENDER        = "QueueSender";
    final static String CLI_TRC_TOPIC_PUBLISHER     = "TopicPublisher";

    /**
     * Consumer kinds that fit the {1} slot after Create in the consumer patterns.
     */
    final static String CLI_TRC_CONSUMER            = "Consumer";
    final static String CLI_TRC_DURABLE             = "Durable";
    final static String CLI_TRC_QUEUE_RECEIVER      = "QueueReceiver";
    final static String CLI_TRC_TOPIC_SUBSCRIBER    = "TopicSubscriber";

    final static String CLI_TRC_SESSION_AUTO_ACK        = "auto";
    final static String CLI_TRC_SESSION_DUPSOK_ACK      = "dupsok";

    /**
     * Suffixes that fit the Receive{0} slot of the receive patterns.
     */
    final static String CLI_TRC_MESSAGE_CONSUMER_NOWAIT     = "NoWait";
    final static String CLI_TRC_MESSAGE_CONSUMER_BODY       = "Body";

    /**
     * Status words that fit the status={1} slot of the exception callback patterns.
     */
    final static String CLI_TRC_CONNECTION_RECONNECTED    = "Reconnected";
    final static String CLI_TRC_CONNECTION_DISCONNECTED   = "Disconnected";
    final static String CLI_TRC_CONNECTION_RECONNECTING   = "Reconnecting";

    /**
     * The newline puts the formatted stack trace {0} on its own lines below the StackTrace::
     * label.
     */
    final static String CLI_TRC_STACKTRACE = "StackTrace::\n{0}";
    final static String CLI_TRC_LINK_EXCEPTION_MSG = "Link Exception: underlying exception msg={0}";
}
