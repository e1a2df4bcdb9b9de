/*
 * Gathers the constants shared by the JMS client: message priorities, response statuses, request
 * codes, wire type tags, destination and message kinds, transport protocols, default connection
 * settings and the short field keys used in protocol messages. Every field of an interface is
 * implicitly public, static and final, so a class that implements it, such as the link class, uses
 * these names unqualified. Several groups reuse the same numbers with different meanings: 0 is a
 * generic destination, a null value tag and a waiting status. A value therefore only makes sense
 * together with the field that carries it.
 */
package com.tibco.tibjms;

public interface TibjmsxConst
{
    /*
     * constants
     */
    static final String JMS_SPEC_VERSION= "1.1";
    /**
     * Major and minor here match the version string above; if one of the three changes, the others
     * must change with it.
     */
    static final int JMS_SPEC_VERSION_MAJOR = 1;
    static final int JMS_SPEC_VERSION_MINOR = 1;

    static final String JMS_PROVIDER_NAME= "TIBCO Software Inc.";
    
    /**
     * Priorities run from _PRIORITY_MIN to _PRIORITY_MAX, which is derived as 10 - 1 = 9, giving
     * ten levels 0..9. The default of 4 is the top of the lower five.
     */
    static final int _PRIORITY_COUNT            = 10;
    static final int _PRIORITY_MIN              = 0;
    static final int _PRIORITY_MAX              = _PRIORITY_COUNT - 1;
    static final int _PRIORITY_DEFAULT          = 4;
    
    /**
     * Acknowledgements use 5, one level above the publish priority and the default priority, both
     * 4; _DEFAULT_REQUEST_PRIORITY below also uses 5.
     */
    static final int _ACKNOWLEDGE_PRIORITY      = 5;
    static final int _PUBLISH_PRIORITY          = 4;

    static final int _EXCEPTION_RESUBMIT_COUNT  = 2;
    
    static final int _MODE_MODEL_               = 0;
    static final int _MODE_FULL_                = 1;

    /**
     * sendRequest in the link class bounds its wait only for a timeout below -1, using its
     * negation. To get this 60000 ms limit from that method, the value must be passed as -60000.
     */
    static final int _DEFAULT_REQUEST_TIMEOUT   = 60000;  // 60 secs   
    
    static final int _DEFAULT_REQUEST_PRIORITY       = 5;
    
    /**
     * Outcomes of a reconnect attempt; 2 keeps an SSL failure apart from a general failure.
     */
    static final int _RECONNECT_OK                   = 0;
    static final int _RECONNECT_FAILED               = 1;
    static final int _RECONNECT_SSL_FAILED           = 2;

    /* response status */
    static final byte _RSTATUS_WAITING        = 0;
    /**
     * The link class waits only while a pending response holds 0 and sets 1 when a reply arrives.
     * It resubmits a synchronous request that was given 4. pushRequests can apply any of these,
     * and any status other than 4 ends the wait by returning the stored reply.
     */
    static final byte _RSTATUS_OK               = 1;
    static final byte _RSTATUS_PUSHED          = 2; 
    static final byte _RSTATUS_RESEND          = 4;
    /*
     * internals
     */
    
    static final long _U64_NULL                 = (long)-1;             // normally a bad handle
    static final byte _U64_PACKED_NULL           = (byte) 0xF0;
    static final int _RV_MAGIC                  = 0x9955eeaa;
    static final int _NEW_RECORD_MAGIC           = 0x7799aadd;

    static final int _TINY_SIZE_                = 120;   // if tiny, 1 byte follows
    static final int _SHORT_SIZE_               = 121;   // 2-byte size follows
    static final int _LONG_SIZE_                = 122;   // 4-byte size follows
    /**
     * 30000 also fits in a signed 16-bit field, whose limit is 32767.
     */
    static final int _SHORT_SIZE_MAX_           = 30000; // 30k max before use long

    /**
     * These equal _DEST_GENERIC_, _DEST_QUEUE_ and _DEST_TOPIC_ below.
     */
    static final int _GENERIC_                  = 0;
    static final int _QUEUE_                    = 1;
    static final int _TOPIC_                    = 2;

    // transport protocol
    static final int _PROTOCOL_TCP              = 1;  // transport=tcp
    static final int _PROTOCOL_SSL              = 2;  // transport=ssl
    /**
     * getProtocolName has names for HTTP and HTTPS, but TibjmsxLink.create throws a JMSException
     * for both.
     */
    static final int _PROTOCOL_HTTP             = 3;  // transport=http
    static final int _PROTOCOL_HTTPS            = 4;  // transport=https
    static final int _PROTOCOL_NAMING           = 10; 
	/**
	 * TibjmsxLink.create builds the same TCP link for 12 as for 1. getProtocolName has no case for
	 * 12 or for 10 and returns Invalid for them.
	 */
	static final int _PROTOCOL_TCP2             = 12;	

    static final String _TIBJMSNAMING_PROTOCOL  = "tibjmsnaming";   // transport=tibjmsnaming

    /**
     * TibjmsxLink.create parses this URL when it is given a null URL. The host and port below
     * repeat its parts, and the port is kept both as a string and as an int.
     */
    static final String _DEFAULT_BROKER         = "tcp://localhost:7222";
    static final String _DEFAULT_HOST           = "localhost";
    static final String _DEFAULT_PORT           = "7222";
    /**
     * The SSL default port 7243 differs from the plain 7222, and its string and int forms must
     * stay equal.
     */
    static final String _DEFAULT_SSL_PORT       = "7243";
    static final int _DEFAULT_PORT_NUM          = 7222;
    static final int _DEFAULT_SSL_PORT_NUM      = 7243;

    static final String _DEFAULT_USER           = "anonymous";
    static final String _DEFAULT_CLIENT         = "client";

    /**
     * Both temporary prefixes are the same string, so the prefix alone does not tell a temporary
     * topic from a temporary queue.
     */
    static final String _TEMP_TOPIC_PREFIX      = "$TMP$.";
    static final String _TEMP_QUEUE_PREFIX      = "$TMP$.";
    static final String _UNDELIVERED_QUEUE      = "$sys.undelivered";
    
    /**
     * Message kinds are numbered 1 to 6; 0 is not assigned to any kind.
     */
    static final int _BYTES_MSG_                = 1;
    static final int _STREAM_MSG_               = 2;
    static final int _TEXT_MSG_                 = 3;
    static final int _OBJECT_MSG_               = 4;
    static final int _MAP_MSG_                  = 5;
    static final int _DATA_MSG_                 = 6; // opaque data generic data
    
    /* request codes */
    static final int _CONFIRM_                  = 9;
    /**
     * Request codes start at 9 here and leave 26, 28 and 38 to 44 unassigned. Every code stays
     * below _LAST_TYPE_ (127), which is the largest value a signed byte can hold.
     */
    static final int _RESPONSE_OK_              = 10;
    static final int _RESPONSE_ERR_             = 11;
    static final int _INIT_CONNECTION_          = 12;
    static final int _DESTROY_CONNECTION_       = 13;
    static final int _START_CONNECTION_         = 14;
    static final int _STOP_CONNECTION_          = 15;
    static final int _INIT_SESSION_             = 16;
    static final int _DESTROY_SESSION_          = 17;
    static final int _RECOVER_SESSION_          = 18;
    static final int _COMMIT_SESSION_           = 19;
    static final int _ROLLBACK_SESSION_         = 20;
    static final int _INIT_CONSUMER_            = 21;
    static final int _DESTROY_CONSUMER_         = 22;
    static final int _INIT_PRODUCER_            = 23;
    static final int _DESTROY_PRODUCER_         = 24;
    static final int _UNSUBSCRIBE_CONSUMER_     = 25;
    static final int _START_CONSUMER_           = 27;
    static final int _RID_FLOW_REQUEST_         = 29;
    static final int _FLOW_REQUEST_             = 30;
    static final int _FLOW_RESPONSE_            = 31;
    static final int _INIT_BROWSER_             = 32;
    static final int _DESTROY_BROWSER_          = 33;
    static final int _BROWSER_RETRIEVE_         = 34;
    static final int _TMP_DEST_DESTROY_         = 35;
    static final int _PURGE_RECORD_             = 36;
    static final int _SET_CLIENTID_             = 37;
    static final int _TMP_DEST_CREATE_          = 45;

    /* renegotiate ssl request messages */
    static final int _SSL_RENEGOTIATE_PREREQUEST_  = 55;
    /**
     * Renegotiation uses the three consecutive codes 55, 56 and 57.
     */
    static final int _SSL_RENEGOTIATE_REQUEST_     = 56;
    static final int _SSL_RENEGOTIATE_PROCEED_     = 57;

    //Fault Tolerance incremental update 
    static final int _FT_INFO_                  = 70;

    /* xa methods */
    static final int _XA_RECOVER_               = 80;
    static final int _XA_START_                 = 81;
    static final int _XA_END_                   = 82;
    static final int _XA_PREPARE_               = 83;
    static final int _XA_COMMIT_                = 84;
    static final int _XA_ROLLBACK_              = 85;
    static final int _ASYNC_CLIENT_CMD_         = 88;
    /**
     * Upper bound for the request codes above; the largest one assigned is 88.
     */
    static final int _LAST_TYPE_                = 127;
    
    /* dest types */
    static final int _DEST_GENERIC_             = 0;
    /**
     * These repeat _GENERIC_, _QUEUE_ and _TOPIC_. _NONE_ is 255, a byte with all bits set, and
     * lies clear of 0..2.
     */
    static final int _DEST_QUEUE_               = 1;
    static final int _DEST_TOPIC_               = 2;
    static final int _NONE_                     = 0x000000ff;

    /* value types */
    static final int _NULL_                     = 0;
    /**
     * Value type tags run 0 to 18 without gaps. Scalars come first, then UTF-8 strings and raw
     * bytes, nested maps, typed arrays, and 17 and 18 last.
     */
    static final int _BOOL_                     = 1;
    static final int _BYTE_                     = 2;
    static final int _WCHAR_                    = 3;
    static final int _SHORT_                    = 4;
    static final int _INT_                      = 5;
    static final int _LONG_                     = 6;
    static final int _FLOAT_                    = 7;
    static final int _DOUBLE_                   = 8;
    static final int _UTF8_                     = 9;
    static final int _BYTES_                    = 10;
    static final int _SUBMAP_                   = 11;
    static final int _SHORT_ARRAY_              = 12;
    static final int _INT_ARRAY_                = 13;
    static final int _LONG_ARRAY_               = 14;
    static final int _FLOAT_ARRAY_              = 15;
    static final int _DOUBLE_ARRAY_             = 16;
    static final int _VARLONG_                  = 17;
    static final int _SUBSTREAM_                = 18;

    /* body string names */
    static final int _HEADER_                   = 22;
    /**
     * Body section names use 22 to 26, header names start at 50 and property names at 60, so none
     * of them collides with the value tags 0 to 18.
     */
    static final int _PROPERTIES_               = 23;
    static final int _BODY_                     = 24;
    static final int _DESTIDS_                  = 25;
    static final int _SEQ_                      = 26;

    /* header string names */
    static final int _TIMESTAMP_                = 50;
    static final int _REDELIVERED_              = 51;
    static final int _REPLY_                    = 52;
    static final int _MSGTYPE_                  = 53;
    static final int _MSGID_                    = 54;
    static final int _CORID_                    = 55;

    /* property string names */
    static final int _TXID_                     = 60;
    static final int _COMPRESSED_               = 61;
    static final int _PRODUCER_ID_              = 62;
    static final int _CLIENT_MSG_FLAGS_         = 63;
    static final int _DELIVERY_COUNT_           = 64;
    static final int _ENCODING_                 = 65;
    
    /* client message flags */
    static final int _MSGFLAG_PRESERVE_UNDELIVERED = 0x00000001;
    /**
     * Each flag is a single distinct bit, so flags combine with OR. For example,
     * PRESERVE_UNDELIVERED | TRACE = 0x1 | 0x4 = 5, and a single flag is tested with AND.
     */
    static final int _MSGFLAG_DISABLE_SENDER       = 0x00000002;
    static final int _MSGFLAG_TRACE                = 0x00000004;
    static final int _MSGFLAG_TRACE_BODY           = 0x00000008;

    /* protocol field names */

    public static final String JMS_ADMIN_PREFIX                  = "<$admin>:";
    /**
     * Each constant is the literal key text written into a protocol message. Changing one changes
     * what is written and what is looked up under that key.
     */
    public static final String JMS_SESS_ID                       = "sessid";
    public static final String JMS_USER                          = "user";
    public static final String JMS_PASS                          = "pass";
    public static final String JMS_CLIENTID                      = "clid";
    public static final String JMS_CONN_TYPE                     = "ctype";
    public static final String JMS_CONN_STATE                    = "cstate";
    public static final String JMS_CONN_STARTED                  = "cstarted";
    public static final String JMS_CONN_HAS_FT                   = "conft";
    public static final String JMS_CONN_ID                       = "conid";
    public static final String JMS_CONN_ADMIN                    = "admin";
    public static final String JMS_CONN_LICENSE                  = "lic";
    public static final String JMS_CONN_XA                       = "cxa";
    public static final String JMS_CONN_SSL                      = "cssl";
    /**
     * The key under which a request timeout is carried, next to the connection fields above.
     */
    public static final String JMS_REQUEST_TIMEOUT               = "reqttl";

    /**
     * Client host, address, secure-connection and producer flow control keys.
     */
    public static final String JMS_CLIENT_HOST                   = "host";
    public static final String JMS_CLIENT_IPADDR                 = "ipaddr";
    public static final String JMS_SECURE                        = "secure";
    public static final String JMS_PRODUCER_FLOW_CONTROL         = "pfc";
    
    public static final String JMS_COMPLIANT_TEMP_DESTS          = "ctd";
    public static final String JMS_PING_INTERVAL                 = "pit";
    
    /**
     * Provider version keys: the whole version, then its major, minor, update and build parts.
     */
    public static final String JMS_PROVIDER_VERSION              = "version";
    public static final String JMS_PROVIDER_VERSION_MAJOR        = "major";
    public static final String JMS_PROVIDER_VERSION_MINOR        = "minor";
    public static final String JMS_PROVIDER_VERSION_UPDATE       = "update";
    public static final String JMS_PROVIDER_VERSION_BUILD        = "vbuild";
    public static final String JMS_CLIENT_TYPE                   = "cltype";
    public static final String JMS_SERVER_LISTEN_GROUP           = "lgroup";

    public static final String JMS_CLIENT_TRACE_TARGET           = "ctrc";
    public static final String JMS_CLIENT_METRIC_CONNECTIONS     = "conns";
    public static final String JMS_CLIENT_METRIC_BYTE_RATE       = "bytes";

    /**
     * Session setup keys for transacted, XA, acknowledge mode and session type.
     */
    public static final String JMS_SESS_TRANSACTED               = "tx";
    public static final String JMS_SESS_XA                       = "xa";
    public static final String JMS_SESS_ACKNOWLEDGE              = "ac";
    public static final String JMS_SESS_TYPE                     = "stype";
    public static final String JMS_TXSESS_OK                     = "txok";

    /**
     * Message identity and sequence keys.
     */
    public static final String JMS_MSG_ID_PREFIX                 = "msgid";
    public static final String JMS_MSG_SEQ                       = "msgseq";
    public static final String JMS_MSG                           = "msg";
    public static final String JMS_LAST_SEQ                      = "last";
    public static final String JMS_SEQ                           = "seqs";

    /**
     * Destination and consumer setup keys, including the selector in both string and byte forms.
     */
    public static final String JMS_DEST                          = "dest";
    public static final String JMS_DEST_TYPE                     = "dtype";
    public static final String JMS_NOLOCAL                       = "nolocal";
    public static final String JMS_DURABLE                       = "dname";
    public static final String JMS_SELECTOR                      = "selector";
    public static final String JMS_SELECTOR_BYTES                = "selbytes";
    public static final String JMS_DELAY_RECEIVE                 = "delay";

    public static final String JMS_CONNECTION_CONSUMER           = "cc";
    /**
     * Identifier keys for destinations, consumers, producers and routed consumers.
     */
    public static final String JMS_DEST_ID                       = "destid";
    public static final String JMS_CONSUMER_ID                   = "consid";
    public static final String JMS_PRODUCER_ID                   = "prodid";
    public static final String JMS_PRODUCER_NEW                  = "prodnew";
    public static final String JMS_DEST_ROUTED                   = "isrouted";
    public static final String JMS_ROUTED_CONSUMER_ID            = "rconsid";

    /**
     * Error replies carry a code and a description under these two keys.
     */
    public static final String JMS_ERROR_CODE                    = "err";
    public static final String JMS_ERROR_DESCRIPTION             = "desc";

    public static final String JMS_RID                           = "rid";
    
    public static final String JMS_FC_COUNT                      = "fcc";

    /**
     * XA request keys for flags, timeout and transaction id.
     */
    public static final String JMS_XA_FLAGS                      = "xaflgs";
    public static final String JMS_XA_TIMEOUT                    = "xatmout";
    public static final String JMS_XA_XID                        = "xid";

    public static final String JMS_UNKNOWN                       = "unknown";
    public static final String JMS_XA_NO_FLUSH                   = "no_flush";

}
