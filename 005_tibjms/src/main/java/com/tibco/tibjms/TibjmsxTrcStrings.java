/*
 * Holds the client trace texts as java.text.MessageFormat patterns, grouped by the JMS object they
 * describe. Short word fragments at the end are sized to fill the patterns' leading name slots.
 * Each pattern numbers its arguments from {0}. Ids, counts, modes and sizes use the number
 * subformat ###0.##, while names, message ids, selectors and booleans take plain slots. Every
 * member is a static final String, so the class holds no state and has no call order.
 */
package com.tibco.tibjms;

/**
 * Package-private and made only of compile-time constant Strings, which javac copies into each
 * class that reads them. After changing a text, recompile those readers too, or they keep printing
 * the old one.
 */
class TibjmsxTrcStrings {
    // ConnectionFactory CAPTIONS
    static final String CLI_TRC_CF_CREATE_CONNECTION      = "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}";
    /**
     * Here port is number-formatted, so 8080 prints as 8080 with no thousands separator; username
     * is a plain slot and prints as given.
     */
    static final String CLI_TRC_CF_SSL_PROXY_CONNECT      = "{0} Connection conn={1,number,###0.##} is using SSL proxy host={2} port={3,number,###0.##} username={4}";

    // JMSContext CAPTIONS
    static final String CLI_TRC_JMSCONTEXT_ACKNOWLEDGE = "Acknowledge JMSContext conn={0,number,###0.##} sess={1,number,###0.##}";

    // Connection CAPTIONS
    static final String CLI_TRC_CONNECTION_ON_EXCEPTION_BEFORE             = "before exception callback conn={0,number,###0.##} status={1}";
    static final String CLI_TRC_CONNECTION_ON_EXCEPTION_AFTER              = "after exception callback conn={0,number,###0.##} status={1}";
    /**
     * The count of consumer ids is number-formatted like the ids; msgid stays a plain slot, so a
     * string id prints unchanged.
     */
    static final String CLI_TRC_CONN_RECEIVED_CORRUPTED_MSG                = "received corrupted message from daemon conn={0,number,###0.##} number of consumer ids={1,number,###0.##} seqid={2,number,###0.##} msgid={3}";
    static final String CLI_TRC_CONN_RECEIVED_MSG_FROM_DAEMON              = "received msg from daemon conn={0,number,###0.##} seqid={1,number,###0.##} msgid={2}";
    /**
     * {0} is a prefix glued to "Connection", so "XA" gives "XAConnection Close conn=3".
     */
    static final String CLI_TRC_CONNECTION_CLOSE                           = "{0}Connection Close conn={1,number,###0.##}";
    /**
     * {0} and {1} are both glued prefixes, so passing "Queue" for each reads "QueueConnection
     * Create QueueSession". transacted prints as given, while ackmode must be a Number.
     */
    static final String CLI_TRC_CONNECTION_CREATE_SESSION                  = "{0}Connection Create {1}Session conn={2,number,###0.##} " +
                                                                            "sess={3,number,###0.##} transacted={4} ackmode={5,number,###0.##}";
    static final String CLI_TRC_CONNECTION_SET_EXCEPTION_LISTENER          = "Connection SetExceptionListener conn={0,number,###0.##} Listener={1}";
    static final String CLI_TRC_CONNECTION_START                           = "{0}Connection Start conn={1,number,###0.##}";
    static final String CLI_TRC_CONNECTION_STOP                            = "{0}Connection Stop conn={1,number,###0.##}";
    /**
     * The brackets around {3} keep an empty selector visible as [] in the log.
     */
    static final String CLI_TRC_CONNECTION_CREATE_CONN_CONS                = "{0}Connection Create ConnectionConsumer conn={1,number,###0.##} " +
                                                                            "dest={2} msgsel=[{3}] maxmsg={4,number,###0.##}";
    /**
     * Inserting durname at {3} moves the selector to {4} and maxmsg to {5}, so the arguments are
     * laid out differently from the non-durable pattern.
     */
    static final String CLI_TRC_CONNECTION_CREATE_DUR_CONN_CONS            = "{0}Connection Create DurableConnectionConsumer conn={1,number,###0.##} " +
                                                                            "dest={2} durname={3} msgsel=[{4}] maxmsg={5,number,###0.##}";
    /**
     * The extra word at {1} shifts every later index up once more than in the durable pattern;
     * conn is {2} here.
     */
    static final String CLI_TRC_CONNECTION_CREATE_SHARED_CONN_CONS         = "{0}Connection Create Shared{1}ConnectionConsumer conn={2,number,###0.##} " +
                                                                            "dest={3} name={4} msgsel=[{5}] maxmsg={6,number,###0.##}";
    static final String CLI_TRC_CONNECTION_CONN_CONS_DISPATCH              = "Server Session Start conn={0,number,###0.##} sess={1,number,###0.##} msgcnt={2,number,###0.##}";
    static final String CLI_TRC_CONNECTION_SET_CLIENT_ID                   = "{0}Connection Set clientID={1} conn={2,number,###0.##}";
    static final String CLI_TRC_CONNECTION_LINKED_EXCEPTION_MESSAGE        = "The underlying linked exception msg for conn={0,number,###0.##} is: {1}";

    /* Multicast */
    static final String CLI_TRC_CONNECTION_MC_ON_EXCEPTION_BEFORE          = "before multicast exception callback conn={0,number,###0.##} status={1}";
    static final String CLI_TRC_CONNECTION_MC_ON_EXCEPTION_AFTER           = "after multicast exception callback conn={0,number,###0.##} status={1}";
    /**
     * error must be a Number; name and desc are plain text.
     */
    static final String CLI_TRC_CONNECTION_MC_CHANNEL_STATUS               = "Multicast channel status name={0} error={1,number,###0.##} desc={2}";
    /**
     * Uses the labels consid and sessid, so a search for "sess=" does not match these lines.
     */
    static final String CLI_TRC_CONNECTION_MC_STATUS                       = "Multicast status consid={0,number,###0.##} sessid={1,number,###0.##} error={2,number,###0.##} desc={3}";

    // Session CAPTIONS
    static final String CLI_TRC_SESSION_ACK                                = "{0} acknowledge conn={1,number,###0.##} sess={2,number,###0.##} " +
                                                                            "seqid={3,number,###0.##} msgid={4} exception={5}";
    static final String CLI_TRC_SESSION_CLOSE                              = "{0}Session Close conn={1,number,###0.##} sess={2,number,###0.##}";
    static final String CLI_TRC_SESSION_COMMIT                             = "{0}Session Commit conn={1,number,###0.##} sess={2,number,###0.##}";
    static final String CLI_TRC_SESSION_CREATE_BROWSER                     = "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} " +
                                                                            "dest={2} msgsel=[{3}]";
    /**
     * Identical to the pattern above except that the browser id at {2} pushes dest and the
     * selector to {3} and {4}. The caller must pick the variant that matches its argument count.
     */
    static final String CLI_TRC_SESSION_CREATE_BROWSER_WITH_ID             = "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} " +
                                                                            "browser={2,number,###0.##} dest={3} msgsel=[{4}]";
    /**
     * With {0} "Queue" and {1} "QueueReceiver" this reads "QueueSession Create QueueReceiver".
     * nolocal is a plain slot.
     */
    static final String CLI_TRC_SESSION_CREATE_CONSUMER                    = "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} " +
                                                                            "cons={4,number,###0.##} dest={5} type={6} msgsel=[{7}] nolocal={8}";
    static final String CLI_TRC_SESSION_CREATE_DURABLE_SUBSCRIBER          = "{0}Session Create DurableSubscriber conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} cons={3,number,###0.##} dest={4} type={5} " +
                                                                            "durname={6} msgsel=[{7}] nolocal={8}";
    /**
     * Unlike the durable subscriber pattern, this one has no nolocal slot; the shared name sits at
     * {7} and the selector at {8}.
     */
    static final String CLI_TRC_SESSION_CREATE_SHARED_CONSUMER             = "{0}Session Create Shared {1} conn={2,number,###0.##} " +
                                                                            "sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} " +
                                                                            "name={7} msgsel=[{8}]";
    /**
     * {1} names the producer kind, e.g. "TopicPublisher", after the glued session prefix at {0}.
     */
    static final String CLI_TRC_SESSION_CREATE_PRODUCER                           = "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} prod={4,number,###0.##} dest={5} type={6}";
    static final String CLI_TRC_SESSION_RECOVER                            = "{0}Session Recover conn={1,number,###0.##} sess={2,number,###0.##}";
    static final String CLI_TRC_SESSION_ROLLBACK                           = "{0}Session Rollback conn={1,number,###0.##} sess={2,number,###0.##}";
    static final String CLI_TRC_SESSION_SET_MSG_LISTENER                   = "{0}Session SetMessageListener conn={1,number,###0.##} sess={2,number,###0.##} " +
                                                                            "lsnr={3}";
    static final String CLI_TRC_SESSION_UNSUBSCRIBE                        = "{0}Session Unsubscribe conn={1,number,###0.##} sess={2,number,###0.##} durname={3}";
    /**
     * This pattern and the two below share one five-argument layout, so one argument array can
     * format all three.
     */
    static final String CLI_TRC_SESSION_BEFORE_ON_MESSAGE                  = "before onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} " +
                                                                            "seqid={3,number,###0.##} msgid={4}";
    static final String CLI_TRC_SESSION_AFTER_ON_MESSAGE                   = "after onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} " +
                                                                            "seqid={3,number,###0.##} msgid={4}";
    static final String CLI_TRC_SESSION_POST_MESSAGE                       = "post msg conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} " +
                                                                            "seqid={3,number,###0.##} msgid={4}";
    static final String CLI_TRC_SESSION_CREATE_DEST                        = "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}";

    /* Multicast */
    static final String CLI_TRC_SESSION_REINIT_MULTICAST                   = "Re-initializing consumer with Server.  " +
                                                                             "connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}";
    /**
     * port={3} has no number subformat, so a numeric argument gets the locale's default number
     * format, with grouping: 10000 prints as "10,000" in an English locale.
     */
    static final String CLI_TRC_SESSION_MDAEMON_CONNECT                    = "Connected to Multicast Daemon.  " +
                                                                            "connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##} port={3}";
    static final String CLI_TRC_SESSION_MC_INIT_FAIL                       = "Consumer multicast initializiation failure.  " +
                                                                            "connid={0,number,###0.##} sessid={1,number,###0.##} " +
                                                                            "consid={2,number,###0.##}";
    static final String CLI_TRC_SESSION_MC_INIT_FAIL_TCP                   = "Consumer multicast initilization failed but continuing with TCP.  " +
                                                                            "connid={0,number,###0.##} sessid={1,number,###0.##} " +
                                                                            "consid={2,number,###0.##}";
    static final String CLI_TRC_SESSION_MC_INIT_FAIL_CONT                  = "Consumer multicast initialization success.  " +
                                                                            "connid={0,number,###0.##} sessid={1,number,###0.##} " +
                                                                            "consid={2,number,###0.##}";
    /**
     * reason={3} is a plain slot after the three numeric ids.
     */
    static final String CLI_TRC_SESSION_MC_REINIT_FAIL                     = "Consumer multicast failure occurred during failover. " +
                                                                            "connid={0,number,###0.##} sessid={1,number,###0.##} " +
                                                                            "consid={2,number,###0.##} reason={3}";
    /**
     * Puts the ids in the order consumer, session, connection, the reverse of most patterns.
     * MessageFormat treats a single quote as a quoting character, so any apostrophe added to text
     * like this must be doubled, or the text after it is not formatted.
     */
    static final String CLI_TRC_SESSION_CLOSE_CONSUMER_REQUEST_LOST        = "Close call for consumer " +
                                                                            "consID={0,number,###0.##} on session sessID={1,number,###0.##} and connection connID={2,number,###0.##} may not have reached the server. Call consumer close again or close the session to close the consumer";
    
    // Message CAPTIONS
    static final String CLI_TRC_MESSAGE_ACKNOWLEDGE                        = "Acknowledge Msg conn={0,number,###0.##} sess={1,number,###0.##} " +
                                                                            "seqid={2,number,###0.##} msgid={3}";
    static final String CLI_TRC_MESSAGE_RECOVER                            = "Recover Msg conn={0,number,###0.##} sess={1,number,###0.##} " +
                                                                            "seqid={2,number,###0.##} msgid={3}";
    static final String CLI_TRC_MESSAGE_EXPIRED                            = "Msg Expired conn={0,number,###0.##} sess={1,number,###0.##} " +
                                                                            "seqid={2,number,###0.##} msgid={3}";
    
    // Producer CAPTIONS
    static final String CLI_TRC_MESSAGE_PRODUCER_SEND                    = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} " +
                                                                            "msgid={4}";
    /**
     * The _EX form adds dlvmode, pri and ttl at {5} to {7}. A ttl of 60000 prints as 60000.
     */
    static final String CLI_TRC_MESSAGE_PRODUCER_SEND_EX                 = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} " +
                                                                            "msgid={4} dlvmode={5,number,###0.##} pri={6,number,###0.##} ttl={7,number,###0.##}";
    /**
     * The dest slot at {4} moves msgid to {5}. The _EX form below then starts its extra fields at
     * {6}.
     */
    static final String CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST            = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} " +
                                                                            "dest={4} msgid={5}";
    static final String CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST_EX         = "{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} " +
                                                                            "dest={4} msgid={5} dlvmode={6,number,###0.##} pri={7,number,###0.##} " +
                                                                            "ttl={8,number,###0.##}";
    static final String CLI_TRC_MESSAGE_PRODUCER_CLOSE                = "Producer Close conn={0,number,###0.##} sess={1,number,###0.##} prod={2,number,###0.##}";
    /**
     * The value being set comes first at {0}, with the ids at {1} to {3}, unlike the close pattern
     * above where conn is {0}.
     */
    static final String CLI_TRC_MESSAGE_PRODUCER_SET_DELIVERY_MODE = "Producer Set DeliveryMode={0,number,###0.##} conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} prod={3,number,###0.##}";
    /**
     * A plain slot, so a Boolean argument prints as true or false.
     */
    static final String CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_MSGID    = "Producer Set DisableMessageId={0} conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} prod={3,number,###0.##}";
    static final String CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_TIMESTAMP= "Producer Set DisableTimeStamp={0} conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} prod={3,number,###0.##}";
    static final String CLI_TRC_MESSAGE_PRODUCER_SET_PRIORITY         = "Producer Set Priority={0,number,###0.##} conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} prod={3,number,###0.##}";
    static final String CLI_TRC_MESSAGE_PRODUCER_SET_TTL              = "Producer Set TimeToLive={0,number,###0.##} conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} prod={3,number,###0.##}";
    static final String CLI_TRC_MESSAGE_PRODUCER_SET_DELIVERY_DELAY   = "Producer Set DeliveryDelay={0,number,###0.##} conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} prod={3,number,###0.##}";
    
    // Consumer CAPTIONS
    static final String CLI_TRC_MESSAGE_CONSUMER_CLOSE           = "Consumer Close conn={0,number,###0.##} " +
                                                                            "sess={1,number,###0.##} cons={2,number,###0.##}";
    /**
     * {0} is glued to "Receive", so "NoWait" gives "before ReceiveNoWait".
     */
    static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_BEFORE  = "before Receive{0} conn={1,number,###0.##} " +
                                                                            "sess={2,number,###0.##} cons={3,number,###0.##}";
    static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_MSG  = "after Receive{0} conn={1,number,###0.##} " +
                                                                      "sess={2,number,###0.##} cons={3,number,###0.##} " +
                                                                      "seqid={4,number,###0.##} msgid={5}";
    /**
     * Same first four arguments as the message form above, with a fixed ending in place of seqid
     * and msgid.
     */
    static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_NO_MSG  = "after Receive{0} conn={1,number,###0.##} " +
                                                                      "sess={2,number,###0.##} cons={3,number,###0.##} no msg received";
    /**
     * timeout is number-formatted, so a long of 30000 prints as 30000.
     */
    static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_BEFORE  = "before ReceiveTimeout conn={0,number,###0.##} " +
                                                                            "sess={1,number,###0.##} cons={2,number,###0.##} " +
                                                                            "timeout={3,number,###0.##}";
    static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_MSG = "after ReceiveTimeout conn={0,number,###0.##} " +
                                                                            "sess={1,number,###0.##} cons={2,number,###0.##} " +
                                                                            "timeout={3,number,###0.##} seqid={4,number,###0.##} " +
                                                                            "msgid={5}";
    static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_NO_MSG = "after ReceiveTimeout conn={0,number,###0.##} " +
                                                                            "sess={1,number,###0.##} cons={2,number,###0.##} " +
                                                                            "timeout={3,number,###0.##} no msg received";
    static final String CLI_TRC_MESSAGE_CONSUMER_SET_MSG_LISTENER= "MsgConsumer SetMessageListener conn={0,number,###0.##} " +
                                                                            "sess={1,number,###0.##} cons={2,number,###0.##} lsnr={3}";

    // Browser CAPTIONS
    static final String CLI_TRC_QUEUE_BROWSER_CLOSE              = "QueueBrowser Close conn={0,number,###0.##} " +
                                                                            "sess={1,number,###0.##} browser={2,number,###0.##}";

    // XAResource CAPTIONS
    static final String CLI_TRC_XARESOURCE_COMMIT                = "xa commit conn={0,number,###0.##} xid={1} onephase={2}";
    /**
     * flags is number-formatted in decimal, so a flag word of 0x04000000 prints as 67108864.
     */
    static final String CLI_TRC_XARESOURCE_END                   = "xa end conn={0,number,###0.##} " +
                                                                            "sess={1,number,###0.##} xid={2} flags={3,number,###0.##}";
    static final String CLI_TRC_XARESOURCE_FORGET                = "xa forget conn={0,number,###0.##} xid={1}";
    static final String CLI_TRC_XARESOURCE_PREPARE               = "xa prepare conn={0,number,###0.##} xid={1}";
    static final String CLI_TRC_XARESOURCE_RECOVER               = "xa recover conn={0,number,###0.##} flags={1,number,###0.##}";
    static final String CLI_TRC_XARESOURCE_ROLLBACK              = "xa rollback conn={0,number,###0.##} xid={1}";
    static final String CLI_TRC_XARESOURCE_START                 = "xa start conn={0,number,###0.##} sess={1,number,###0.##} " +
                                                                            "xid={2} flags={3,number,###0.##}";
    
    // Temporary Destination CAPTIONS
    static final String CLI_TRC_TEMP_DEST_DESTROY                = "Delete Temporary{0} conn={1,number,###0.##} dest={2}";
    static final String CLI_TRC_TEMP_DEST_CREATE                 = "Create Temporary{0} conn={1,number,###0.##} dest={2}";
    
    // GENRIC Individual CAPTIONS
    
    static final String CLI_TRC_CONNECTION_FACTORY               = "ConnectionFactory";
    static final String CLI_TRC_GENERIC                          = "";
    static final String CLI_TRC_XA                               = "XA";
    static final String CLI_TRC_QUEUE                            = "Queue";
    static final String CLI_TRC_XAQUEUE                          = "XAQueue";
    static final String CLI_TRC_TOPIC                            = "Topic";
    static final String CLI_TRC_XATOPIC                          = "XATopic";
    static final String CLI_TRC_USER                             = "user=";
    static final String CLI_TRC_TRUE                             = "true";
    static final String CLI_TRC_FALSE                            = "false";
    /**
     * These contain braces. As an argument value they print literally. Used as a pattern,
     * MessageFormat would reject them, because "set" is not an argument index.
     */
    static final String CLI_TRC_SET                              = "{set}";
    static final String CLI_TRC_NOT_SET                          = "{not set}";
    static final String CLI_TRC_PRODUCER                         = "Producer";
    static final String CLI_TRC_QUEUE_SENDER                     = "QueueSender";
    static final String CLI_TRC_TOPIC_PUBLISHER                  = "TopicPublisher";
    static final String CLI_TRC_CONSUMER                         = "Consumer";
    static final String CLI_TRC_DURABLE                          = "Durable";
    static final String CLI_TRC_QUEUE_RECEIVER                   = "QueueReceiver";
    static final String CLI_TRC_TOPIC_SUBSCRIBER                 = "TopicSubscriber";
    /**
     * Words for acknowledge modes, next to the numeric ackmode slot in the session-creation
     * pattern.
     */
    static final String CLI_TRC_SESSION_AUTO_ACK                 = "auto";
    static final String CLI_TRC_SESSION_DUPSOK_ACK               = "dupsok";
    static final String CLI_TRC_MESSAGE_CONSUMER_NOWAIT          = "NoWait";
    static final String CLI_TRC_MESSAGE_CONSUMER_BODY            = "Body";
    static final String CLI_TRC_CONNECTION_RECONNECTED           = "Reconnected";
    static final String CLI_TRC_CONNECTION_DISCONNECTED          = "Disconnected";
    static final String CLI_TRC_CONNECTION_RECONNECTING          = "Reconnecting";

    /**
     * The newline puts the trace text from {0} on its own lines after the label.
     */
    static final String CLI_TRC_STACKTRACE                       = "StackTrace::\n{0}";

    static final String CLI_TRC_LINK_EXCEPTION_MSG                = "Link Exception: underlying exception msg={0}";

}
