/*
 * Holds the MessageFormat patterns and word fragments for client trace lines. Each pattern is
 * filled by index through TibjmsxTrace.write, so the order of the arguments array must match the
 * {n} indexes. Numeric slots use ###0.##, which prints without grouping separators and with at
 * most two decimals, so a connection id 10234 prints as 10234, not 10,234. A numeric slot given a
 * non-number makes MessageFormat throw, and write then falls back to printing the raw pattern and
 * arguments. Fragments such as "{not set}" are passed as arguments, as TibjmsxTrace does; used as
 * patterns, their braces would be parsed as placeholders.
 */
package com.tibco.tibjms;

/**
 * <p>
 * <b>TibjmsxTrcStrings</b> contains the trace format strings 
 * used by the underlying classes.
 * </p>
 */
class TibjmsxTrcStrings
{
	/**
	 * Six arguments: {3} and {4} are free text printed back to back, and the UTC offset in {5}
	 * must be a number.
	 */
	static final String CLI_TRC_CF_CREATE_CONNECTION = "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}";
	/**
	 * Port is a numeric slot, so 7243 prints as 7243 without a separator.
	 */
	static final String CLI_TRC_CF_SSL_PROXY_CONNECT = "{0} Connection conn={1,number,###0.##} is using SSL proxy host={2} port={3,number,###0.##} username={4}";

    /**
     * The BEFORE and AFTER patterns take the same two arguments, connection id and status, so one
     * array can fill both.
     */
    static final String CLI_TRC_CONNECTION_ON_EXCEPTION_BEFORE = 
		"before exception callback conn={0,number,###0.##} status={1}";
    static final String CLI_TRC_CONNECTION_ON_EXCEPTION_AFTER = 
			"after exception callback conn={0,number,###0.##} status={1}";
    /**
     * The consumer id count in {1} and the seqid in {2} must be numbers, and the message id in {3}
     * is free text.
     */
    static final String CLI_TRC_CONN_RECEIVED_CORRUPTED_MSG = 
		"received corrupted message from daemon conn={0,number,###0.##} number of consumer ids={1,number,###0.##} seqid={2,number,###0.##} msgid={3}";
    static final String CLI_TRC_CONN_RECEIVED_MSG_FROM_DAEMON = 
		"received msg from daemon conn={0,number,###0.##} seqid={1,number,###0.##} msgid={2}";
    /**
     * {0} sits directly before "Connection" with no space, so a prefix of "Queue" with id 7 gives
     * "QueueConnection Close conn=7".
     */
    static final String CLI_TRC_CONNECTION_CLOSE = 
		"{0}Connection Close conn={1,number,###0.##}";
	/**
	 * transacted={4} has no format type, so a Boolean prints as true or false, while ackmode in
	 * {5} must be numeric.
	 */
	static final String CLI_TRC_CONNECTION_CREATE_SESSION = 
		"{0}Connection Create {1}Session conn={2,number,###0.##} sess={3,number,###0.##} transacted={4} ackmode={5,number,###0.##}";
	static final String CLI_TRC_CONNECTION_SET_EXCEPTION_LISTENER = 
		"Connection SetExceptionListener conn={0,number,###0.##} Listener={1}";
	static final String CLI_TRC_CONNECTION_START = 
		"{0}Connection Start conn={1,number,###0.##}";
	static final String CLI_TRC_CONNECTION_STOP = 
		"{0}Connection Stop conn={1,number,###0.##}";

	/**
	 * The selector is wrapped in brackets, so a null selector prints as [null] and the field
	 * boundary stays visible.
	 */
	static final String CLI_TRC_CONNECTION_CREATE_CONN_CONS = 
		"{0}Connection Create ConnectionConsumer conn={1,number,###0.##} dest={2} msgsel=[{3}] maxmsg={4,number,###0.##}";
	static final String CLI_TRC_CONNECTION_CREATE_DUR_CONN_CONS = 
		"{0}Connection Create DurableConnectionConsumer conn={1,number,###0.##} dest={2} durname={3} msgsel=[{4}] maxmsg={5,number,###0.##}";
	/**
	 * Unlike the Create patterns above, this one has no leading prefix slot, so the connection id
	 * is {0}.
	 */
	static final String CLI_TRC_CONNECTION_CONN_CONS_DISPATCH = 
		"Server Session Start conn={0,number,###0.##} sess={1,number,###0.##} msgcnt={2,number,###0.##}";
	
	static final String CLI_TRC_CONNECTION_SET_CLIENT_ID = 
		"{0}Connection Set clientID={1} conn={2,number,###0.##}";
	/**
	 * {1} receives the linked exception's message text, printed as is.
	 */
	static final String CLI_TRC_CONNECTION_LINKED_EXCEPTION_MESSAGE =
        "The underlying linked exception msg for conn={0,number,###0.##} is: {1}";

	/**
	 * Here {0} is followed by a space, so the prefix stands as a separate word before
	 * "acknowledge".
	 */
	static final String CLI_TRC_SESSION_ACK	= 
		"{0} acknowledge conn={1,number,###0.##} sess={2,number,###0.##} seqid={3,number,###0.##} msgid={4}";
	static final String CLI_TRC_SESSION_CLOSE = 
		"{0}Session Close conn={1,number,###0.##} sess={2,number,###0.##}";
	static final String CLI_TRC_SESSION_COMMIT = 
		"{0}Session Commit conn={1,number,###0.##} sess={2,number,###0.##}";
	static final String CLI_TRC_SESSION_CREATE_BROWSER =
		"QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} dest={2} msgsel=[{3}]";	
	/**
	 * {1} names the consumer kind, e.g. "QueueReceiver" from the fragments below, giving
	 * "QueueSession Create QueueReceiver conn=...".
	 */
	static final String CLI_TRC_SESSION_CREATE_CONSUMER =
		"{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} msgsel=[{7}] nolocal={8}";
	/**
	 * Nine arguments, {0} to {8}; the durable name in {6} comes before the selector.
	 */
	static final String CLI_TRC_SESSION_CREATE_DURABLE_SUBSCRIBER =
		"{0}Session Create DurableSubscriber conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} dest={4} type={5} durname={6} msgsel=[{7}] nolocal={8}";	
	static final String CLI_TRC_SESSION_CREATE_PRODUCER =
		"{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} prod={4,number,###0.##} dest={5} type={6}";
	static final String CLI_TRC_SESSION_RECOVER =
		"{0}Session Recover conn={1,number,###0.##} sess={2,number,###0.##}";		
	static final String CLI_TRC_SESSION_ROLLBACK =
		"{0}Session Rollback conn={1,number,###0.##} sess={2,number,###0.##}";		
	static final String CLI_TRC_SESSION_SET_MSG_LISTENER = 
		"{0}Session SetMessageListener conn={1,number,###0.##} sess={2,number,###0.##} lsnr={3}";		
	static final String CLI_TRC_SESSION_UNSUBSCRIBE =
		"{0}Session Unsubscribe conn={1,number,###0.##} sess={2,number,###0.##} durname={3}";
	
	/**
	 * Before and after onMessage take the same five arguments, so the same array can fill both
	 * lines.
	 */
	static final String CLI_TRC_SESSION_BEFORE_ON_MESSAGE =
		"before onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}";
	static final String CLI_TRC_SESSION_AFTER_ON_MESSAGE =
		"after onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}";
	static final String CLI_TRC_SESSION_POST_MESSAGE =
		"post msg conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}";

	static final String CLI_TRC_SESSION_CREATE_DEST = 
		"{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}";
		
	/**
	 * TibjmsxTrace.trace_CLI_TRC_MESSAGE_ACKNOWLEDGE fills this one with three Longs (conn, sess,
	 * seqid) and then the message id or "{not set}".
	 */
	static final String CLI_TRC_MESSAGE_ACKNOWLEDGE = 
		"Acknowledge Msg conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}";

	static final String CLI_TRC_MESSAGE_PRODUCER_SEND = 
		"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4}";
	/**
	 * Adds delivery mode, priority and time to live as numeric slots {5} to {7}; a ttl of 60000
	 * prints as 60000.
	 */
	static final String CLI_TRC_MESSAGE_PRODUCER_SEND_EX = 
		"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4} dlvmode={5,number,###0.##} pri={6,number,###0.##} ttl={7,number,###0.##}";
	/**
	 * Inserting dest at {4} moves msgid to {5}, so callers of the _TO_DEST variants use a longer
	 * argument array.
	 */
	static final String CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST = 
		"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5}";
	static final String CLI_TRC_MESSAGE_PRODUCER_SEND_TO_DEST_EX = 
		"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5} dlvmode={6,number,###0.##} pri={7,number,###0.##} ttl={8,number,###0.##}";
	static final String CLI_TRC_MESSAGE_PRODUCER_CLOSE = 
		"Producer Close conn={0,number,###0.##} sess={1,number,###0.##} prod={2,number,###0.##}";
	static final String CLI_TRC_MESSAGE_PRODUCER_SET_DELIVERY_MODE = 
		"Producer Set DeliveryMode={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";
	/**
	 * The flag in {0} has no format type, so a Boolean prints as true or false, unlike the numeric
	 * DeliveryMode and Priority slots.
	 */
	static final String CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_MSGID = 
		"Producer Set DisableMessageId={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";
	static final String CLI_TRC_MESSAGE_PRODUCER_SET_DISABLE_TIMESTAMP = 
		"Producer Set DisableTimeStamp={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";
	static final String CLI_TRC_MESSAGE_PRODUCER_SET_PRIORITY = 
		"Producer Set Priority={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";
	static final String CLI_TRC_MESSAGE_PRODUCER_SET_TTL = 
		"Producer Set TimeToLive={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}";
	
	static final String CLI_TRC_MESSAGE_CONSUMER_CLOSE = 
		"Consumer Close conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##}";
	/**
	 * {0} is a suffix glued to "Receive", e.g. "NoWait" gives "before ReceiveNoWait".
	 */
	static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_BEFORE = 
		"before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}";
	static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_MSG	= 
		"after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}";
	/**
	 * Drops seqid and msgid from the AFTER_MSG form, so it takes four arguments, not six.
	 */
	static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_AFTER_NO_MSG =
		"after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received";
	/**
	 * Timeout patterns have no suffix slot, so the connection id is {0} and the timeout is numeric
	 * at {3}.
	 */
	static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_BEFORE = 
		"before ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##}";
	static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_MSG =
		"after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} seqid={4,number,###0.##} msgid={5}";
	static final String CLI_TRC_MESSAGE_CONSUMER_RECEIVE_TIMEOUT_AFTER_NO_MSG =
		"after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} no msg received";
	static final String CLI_TRC_MESSAGE_CONSUMER_SET_MSG_LISTENER =
		"MsgConsumer SetMessageListener conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} lsnr={3}";
	
	/**
	 * The xid in {1} prints through its toString, and onephase has no format type, so a Boolean
	 * prints as true or false.
	 */
	static final String CLI_TRC_XARESOURCE_COMMIT = 
		"xa commit conn={0,number,###0.##} xid={1} onephase={2}";
	/**
	 * The flags slot prints in plain decimal through ###0.##, not in hex.
	 */
	static final String CLI_TRC_XARESOURCE_END = 
		"xa end conn={0,number,###0.##} xid={1} flags={2,number,###0.##}";
	static final String CLI_TRC_XARESOURCE_FORGET = 
		"xa forget conn={0,number,###0.##} xid={1}";
	static final String CLI_TRC_XARESOURCE_PREPARE = 
		"xa prepare conn={0,number,###0.##} xid={1}";
	static final String CLI_TRC_XARESOURCE_RECOVER = 
		"xa recover conn={0,number,###0.##} flags={1,number,###0.##}";
	static final String CLI_TRC_XARESOURCE_ROLLBACK = 
		"xa rollback conn={0,number,###0.##} xid={1}";
	static final String CLI_TRC_XARESOURCE_START= 
		"xa start conn={0,number,###0.##} xid={1} flags={2,number,###0.##}";
	
	/**
	 * {0} is glued to "Temporary", so "Queue" gives "Delete TemporaryQueue".
	 */
	static final String CLI_TRC_TEMP_DEST_DESTROY =
		"Delete Temporary{0} conn={1,number,###0.##} dest={2}";
	static final String CLI_TRC_TEMP_DEST_CREATE =
		"Create Temporary{0} conn={1,number,###0.##} dest={2}";
	
	/**
	 * From here on the constants are word fragments that go into the slots of the patterns above.
	 */
	static final String CLI_TRC_CONNECTION_FACTORY =
		"ConnectionFactory";
	static final String CLI_TRC_GENERIC =
		"";
	static final String CLI_TRC_XA =
		"XA";
	static final String CLI_TRC_QUEUE =
		"Queue";
	static final String CLI_TRC_XAQUEUE =
		"XAQueue";
	static final String CLI_TRC_TOPIC =
		"Topic";
	static final String CLI_TRC_XATOPIC =
		"XATopic";
	static final String CLI_TRC_USER =
		"user=";
	static final String CLI_TRC_TRUE =
		"true";
	static final String CLI_TRC_FALSE =
		"false";
	/**
	 * The braces are only literal when this is passed as an argument; as a pattern MessageFormat
	 * would try to read "set" as an index.
	 */
	static final String CLI_TRC_SET =
		"{set}";
	static final String CLI_TRC_NOT_SET =
		"{not set}";
	static final String CLI_TRC_PRODUCER =
		"Producer";
	static final String CLI_TRC_QUEUE_SENDER =
		"QueueSender";
	static final String CLI_TRC_TOPIC_PUBLISHER =
		"TopicPublisher";
	static final String CLI_TRC_CONSUMER =
		"Consumer";
	static final String CLI_TRC_DURABLE =
		"Durable";
	static final String CLI_TRC_QUEUE_RECEIVER =
		"QueueReceiver";
	static final String CLI_TRC_TOPIC_SUBSCRIBER =
		"TopicSubscriber";
	static final String CLI_TRC_SESSION_AUTO_ACK =
		"auto";
	static final String CLI_TRC_SESSION_DUPSOK_ACK =
		"dupsok";
	/**
	 * Fits the Receive{0} slot of the consumer receive patterns.
	 */
	static final String CLI_TRC_MESSAGE_CONSUMER_NOWAIT =
		"NoWait";
	static final String CLI_TRC_CONNECTION_RECONNECTED =
		"Reconnected";
	static final String CLI_TRC_CONNECTION_DISCONNECTED =
		"Disconnected";

    /**
     * The embedded newline puts the stack trace on lines after the header, and only the first line
     * gets write's prefix.
     */
    static final String CLI_TRC_STACKTRACE =
		"StackTrace::\n{0}";
    static final String CLI_TRC_LINK_EXCEPTION_MSG =
		"Link Exception: underlying exception msg={0}";
}
