/*
 * Shared numeric and string constants for the client: spec version, priority bounds, broker
 * address and user defaults, protocol ids, codes for message bodies and commands, value and field
 * tags, message flag bits and the short string keys used as property names. The interface declares
 * no methods, and its fields are implicitly public, static and final, so classes read them by name
 * or by implementing the interface. Values repeat across groups, for example 1 is _QUEUE_, _BOOL_,
 * _RECONNECT_FAILED and _PROTOCOL_TCP, so a number only has a meaning within its own group.
 */
package com.tibco.tibjms;

public interface TibjmsxConst {

    /**
     * The string and the two int fields state the same version separately: "3.0" corresponds to
     * major 3 and minor 0, and nothing derives one from the other, so all three must be changed
     * together.
     */
    static final String   JMS_SPEC_VERSION               = "3.0";
    static final int      JMS_SPEC_VERSION_MAJOR = 3;
    static final int      JMS_SPEC_VERSION_MINOR = 0;
    
    static final String JMS_PROVIDER_NAME                = "TIBCO Software Inc.";

    /**
     * _PRIORITY_COUNT equals _PRIORITY_MAX - _PRIORITY_MIN + 1, that is 9 - 0 + 1 = 10, so an
     * array sized by it has one slot per priority; the default (4), acknowledge (5) and publish
     * (4) priorities all fall inside 0..9.
     */
    static final int _PRIORITY_COUNT               = 10;  // NULL prop
    static final int _PRIORITY_MIN                 = 0;   // NULL prop
    static final int _PRIORITY_MAX                 = 9;   // NULL prop
    static final int _PRIORITY_DEFAULT             = 4;   // NULL prop
    static final int _ACKNOWLEDGE_PRIORITY         = 5;   // NULL prop
    static final int _PUBLISH_PRIORITY             = 4;   // NULL prop
    static final int _EXCEPTION_RESUBMIT_COUNT     = 2;   // NULL prop

    static final int _MODE_MODEL_                  = 0;
    static final int _MODE_FULL_                   = 1;

    static final int      _DEFAULT_REQUEST_TIMEOUT         = 60000;        // NULL prop
    static final int _DEFAULT_REQUEST_PRIORITY       = 5;            // NULL prop

    /**
     * The six modes are consecutive from 0 to 5, so a range check of 0..5 covers every one of
     * them; a new mode given the value 6 keeps that true.
     */
    static final int      NPSEND_MODE_DEFAULT              = 0;
    static final int      NPSEND_MODE_ALWAYS               = 1;
    static final int      NPSEND_MODE_NEVER                = 2;
    static final int NPSEND_MODE_TEMP               = 3;
    static final int      NPSEND_MODE_AUTH                 = 4;
    static final int      NPSEND_MODE_TEMP_AUTH            = 5;

    /**
     * Only _RECONNECT_OK is 0; both failure results are nonzero, so comparing with _RECONNECT_OK
     * alone separates success from either kind of failure.
     */
    static final int _RECONNECT_OK                 = 0;
    static final int _RECONNECT_FAILED             = 1;
    static final int _RECONNECT_SSL_FAILED         = 2;

    // message status
    //
    static final byte _RSTATUS_WAITING                   = (byte)0;
    /**
     * Apart from _RSTATUS_WAITING (0), each status is a different single bit (1, 2, 4, 8), so
     * statuses can be combined with | and tested with &, and WAITING then means that no bit is
     * set.
     */
    static final byte _RSTATUS_OK                        = (byte)1;
    static final byte _RSTATUS_PUSHED                    = (byte)2;
    static final byte _RSTATUS_RESEND                    = (byte)4;
    static final byte _RSTATUS_FAILED_CONN_REQUESTS      = (byte)8;

    /**
     * -1 in a long has all 64 bits set, which read as unsigned is the largest 64-bit value.
     */
    static final long _U64_NULL                    =      -1;
    static final byte _U64_PACKED_NULL             = (byte)-16;

    /**
     * 0x9955EEAA has its top bit set, so as an int it is negative; widening it to long without
     * masking with 0xFFFFFFFFL gives a negative long, while 0x7799AADD stays positive either way.
     */
    static final int _RV_MAGIC                     = 0x9955EEAA;
    static final int _NEW_RECORD_MAGIC             = 0x7799AADD;

    static final int _TINY_SIZE_                   =         120;
    static final int _SHORT_SIZE_                  =         121;
    static final int _LONG_SIZE_                   =         122;
    /**
     * 30000 is below 32767, the largest value a signed short can hold.
     */
    static final int _SHORT_SIZE_MAX_              =       30000;

    /**
     * These carry the same values 0, 1 and 2 as the _DEST_ constants further down; nothing links
     * the two groups, so changing one without the other makes them disagree.
     */
    static final int _GENERIC_                     =           0;
    static final int _QUEUE_                       =           1;
    static final int _TOPIC_                       =           2;

    /**
     * Protocol ids are not consecutive: after 4 the next are 0x0A (10) and 0x0C (12), so they
     * cannot serve as a dense array index or be range-checked as 1..N.
     */
    static final int _PROTOCOL_TCP                 = 0x00000001;
    static final int _PROTOCOL_SSL                 = 0x00000002;
    static final int _PROTOCOL_HTTP                = 0x00000003;
    static final int _PROTOCOL_HTTPS               = 0x00000004;
    static final int _PROTOCOL_NAMING              = 0x0000000A;
    static final int _PROTOCOL_TCP2                = 0x0000000C;

    static final String _TIBJMSNAMING_PROTOCOL     = "tibjmsnaming";
    /**
     * _DEFAULT_BROKER is written out by hand from the tcp scheme, _DEFAULT_HOST and _DEFAULT_PORT,
     * and the string ports repeat the _NUM int ports; nothing ties these copies together at
     * compile time, so a port change must touch all of them.
     */
    static final String _DEFAULT_BROKER                  = "tcp://localhost:7222";
    static final String _DEFAULT_HOST                    = "localhost";
    static final String _DEFAULT_PORT                    = "7222";
    static final String _DEFAULT_SSL_PORT                = "7243";
    static final int    _DEFAULT_PORT_NUM                = 7222;        // NULL prop
    static final int    _DEFAULT_SSL_PORT_NUM            = 7243;        // NULL prop
    static final String _DEFAULT_USER                    = "anonymous";
    static final String _DEFAULT_CLIENT                  = "client";
    /**
     * All three temporary prefixes hold the same "$TMP$." text, so the prefix alone does not tell
     * a temporary topic from a temporary queue.
     */
    static final String _TEMP_DEST_PREFIX                = "$TMP$.";
    static final String _TEMP_TOPIC_PREFIX               = "$TMP$.";
    static final String _TEMP_QUEUE_PREFIX               = "$TMP$.";
  static final String   _UNDELIVERED_QUEUE               = "$sys.undelivered";
  static final String   _DEFAULT_MDAEMON_URL             = "tcp://localhost:7444,tcp://localhost:7444";

  /**
   * Action codes start at 1, so 0 matches none of them.
   */
  static final int      _JMS_MC_ACTION_CONTINUE          = 1;
  static final int      _JMS_MC_ACTION_EXCEPTION         = 2;
  static final int      _JMS_MC_ACTION_FAILOVER          = 3;

    /**
     * Body types and command codes share one numbering in which no value is used twice, so each
     * code names exactly one entry; 0x07, 0x08 and 0x1a are among the values left unassigned.
     */
    static final int _BYTES_MSG_                   =        0x01;
    static final int _STREAM_MSG_                  =        0x02;
    static final int _TEXT_MSG_                    =        0x03;
    static final int _OBJECT_MSG_                  =        0x04;
    static final int _MAP_MSG_                     =        0x05;
    static final int _DATA_MSG_                    =        0x06;
    static final int _CONFIRM_                     =        0x09;
    static final int _RESPONSE_OK_                 =        0x0a;
    static final int _RESPONSE_ERR_                =        0x0b;
    static final int _INIT_CONNECTION_             =        0x0c;
    static final int _DESTROY_CONNECTION_          =        0x0d;
    static final int _START_CONNECTION_            =        0x0e;
    static final int _STOP_CONNECTION_             =        0x0f;
    static final int _INIT_SESSION_                =        0x10;
    static final int _DESTROY_SESSION_             =        0x11;
    static final int _RECOVER_SESSION_             =        0x12;
    static final int _COMMIT_SESSION_              =        0x13;
    static final int _ROLLBACK_SESSION_            =        0x14;
    static final int _INIT_CONSUMER_               =        0x15;
    static final int _DESTROY_CONSUMER_            =        0x16;
    static final int _INIT_PRODUCER_               =        0x17;
    static final int _DESTROY_PRODUCER_            =        0x18;
  static final int _UNSUBSCRIBE_CONSUMER_        =        0x19;
  static final int _START_CONSUMER_              =        0x1b;
  static final int _STOP_CONSUMER_               =        0x1c;
  static final int _RID_FLOW_REQUEST_            =        0x1d;     // NULL type
  static final int _FLOW_REQUEST_                =        0x1e;     // NULL type
  static final int _FLOW_RESPONSE_               =        0x1f;     // NULL type
  static final int _INIT_BROWSER_                =        0x20;
  static final int _DESTROY_BROWSER_             =        0x21;
  static final int _BROWSER_RETRIEVE_            =        0x22;
  static final int _TMP_DEST_DESTROY_            =        0x23;
  static final int _PURGE_RECORD_                =        0x24;
    static final int _SET_CLIENTID_                =        0x25;
    /**
     * _TMP_DEST_CREATE_ jumps to 0x2D, leaving 0x26 to 0x2C unassigned; gaps are not marked, so a
     * new code must be checked against every value in this list, not just its neighbours.
     */
    static final int _TMP_DEST_CREATE_             =        0x2D;

    static final int _SSL_RENEGOTIATE_PREREQUEST_  =        0x37;
    static final int _SSL_RENEGOTIATE_REQUEST_     =        0x38;
    static final int _SSL_RENEGOTIATE_PROCEED_     =        0x39;
    static final int _SSL_RESET_TO_TCP_            =        0x3A;

    static final int _FT_INFO_                     =        0x46;
    static final int _XA_RECOVER_                  =        0x50;
    static final int _XA_START_                    =        0x51;
    static final int _XA_END_                      =        0x52;
    static final int _XA_PREPARE_                  =        0x53;
    static final int _XA_COMMIT_                   =        0x54;
    static final int _XA_ROLLBACK_                 =        0x55;
  static final int _ASYNC_CLIENT_CMD_                =     0x58;


    static final int _RECOVER_MSG_                 =      0x69;
    static final int _RECOVER_CONSUMER_MSG_        =      0x6a;

    //mdaemon/multicast related types
    static final int _MDAEMON_INIT_CONNECTION_         =     0x6e;
    static final int _MDAEMON_CONNECTION_DESTROY_      =     0x6f;
    static final int _MDAEMON_CONNECTION_START_        =     0x70;
    static final int _MDAEMON_CONNECTION_STOP_         =     0x71;
    static final int _MDAEMON_CONSUMER_START_          =     0x72;
    static final int _MDAEMON_CONSUMER_STOP_           =     0x73;
    static final int _MDAEMON_CONSUMER_INIT_           =     0x74;
    static final int _MDAEMON_CONSUMER_DESTROY_        =     0x75;
    static final int _MDAEMON_STATS_                   =     0x76;
  static final int _ASYNC_MDAEMON_CMD_                =     0x77;

  /**
   * The multicast codes carry on directly from the mdaemon block, which ends at 0x77, so the two
   * blocks together fill 0x6e to 0x7C without a gap.
   */
  static final int _MULTICAST_CLIENT_NOTIFY_          =    0x78;
  static final int _MULTICAST_CONFIG_                 =    0x79;
  static final int _MULTICAST_CONFIG_REQUEST_         =    0x7A;
  static final int _MULTICAST_CLIENT_STATUS_          =    0x7B;
  static final int _MULTICAST_DAEMON_STATUS_          =    0x7C;

    /**
     * The OAuth2 pair takes 0x7e and 0x7f, the highest codes listed, leaving 0x7d unassigned after
     * the multicast block.
     */
    static final int _OAUTH2_TOKEN_REFRESH_REQUEST     =     0x7e;
    static final int _OAUTH2_TOKEN_REFRESH_REPLY       =     0x7f;

  /**
   * _LAST_TYPE_ (0x80) is one above the highest code listed (0x7f), so a check of code <
   * _LAST_TYPE_ accepts every type here; a code added at 0x80 or above would need this bound
   * raised.
   */
  static final int _LAST_TYPE_                   =       0x80;

    static final int _DEST_GENERIC_                =           0;
    static final int _DEST_QUEUE_                  =           1;
    static final int _DEST_TOPIC_                  =           2;

    /**
     * 0xff is the largest value a byte holds when read as unsigned, and none of the value tags,
     * field ids or message codes here reaches it.
     */
    static final int _NONE_                        =        0xff;

    /**
     * Value tags 0 to 18 are consecutive; 19 to 21 are not assigned, and the section tags begin
     * again at 22.
     */
    static final int _NULL_                        =           0;
    static final int _BOOL_                        =           1;
    static final int _BYTE_                        =           2;
    static final int _WCHAR_                       =           3;
    static final int _SHORT_                       =           4;
    static final int _INT_                         =           5;
    static final int _LONG_                        =           6;
    static final int _FLOAT_                       =           7;
    static final int _DOUBLE_                      =           8;
    static final int _UTF8_                        =           9;
    static final int _BYTES_                       =          10;
    static final int _SUBMAP_                      =          11;
    static final int _SHORT_ARRAY_                 =          12;
    static final int _INT_ARRAY_                   =          13;
    static final int _LONG_ARRAY_                  =          14;
    static final int _FLOAT_ARRAY_                 =          15;
    static final int _DOUBLE_ARRAY_                =          16;
    static final int _VARLONG_                     =          17;
    static final int _SUBSTREAM_                   =          18;

    static final int _HEADER_                      =          22;
    static final int _PROPERTIES_                  =          23;
    static final int _BODY_                        =          24;
    static final int _DESTIDS_                     =          25;
    static final int _SEQ_                         =          26;
    /**
     * Field ids after the section tags leave gaps (27 to 49, 56 to 59, 66 to 72), so they cannot
     * be used as a dense index.
     */
    static final int _TIMESTAMP_                   =          50; // NULL prop
    static final int _REDELIVERED_                 =          51;
    static final int _REPLY_                       =          52;
  static final int _MSGTYPE_                    =          53; // NULL prop
  static final int _MSGID_                      =          54; // NULL prop
  static final int _CORID_                      =          55; // NULL prop
    static final int _TXID_                        =          60;
    static final int _COMPRESSED_                  =          61;
    static final int _PRODUCER_ID_                 =          62;
    static final int _CLIENT_MSG_FLAGS_            =          63;
    static final int _DELIVERY_COUNT_              =          64;
  static final int _ENCODING_                   =          65; // NULL prop
    static final int _DELIVERY_TIME_               =          73;

    /**
     * Each flag is a distinct single bit from 0x1 to 0x100, so one int can carry any mix of them,
     * set with | and tested with &; the next free bit is 0x200.
     */
    static final int _MSGFLAG_PRESERVE_UNDELIVERED             = 0x00000001;
  static final int _MSGFLAG_DISABLE_SENDER                   = 0x00000002;
    static final int _MSGFLAG_TRACE                            = 0x00000004;
    static final int _MSGFLAG_TRACE_BODY                       = 0x00000008; 

    /**
     * The client-only flags use 0x10 and higher, above the four lowest bits, so masking with 0x0F
     * keeps only the flags not marked client-only.
     */
    static final int _MSGFLAG_IN_XA                            = 0x00000010;     // client-only flag
    static final int _MSGFLAG_DELIVERY_TIME                    = 0x00000020;     // client-only flag
    static final int _MSGFLAG_INTEGER_DELIVERY_COUNT           = 0x00000040;     // client-only flag
    static final int _MSGFLAG_ON_DEAD_QUEUE                    = 0x00000080;     // client-only flag
  static final int _MSGFLAG_NB_ASYNC_SEND_REQ                = 0x00000100;     // client-only flag

  // special properties
    //
    static final String JMS_ADMIN_PREFIX         = "<$admin>:";
    /**
     * Keys are short lowercase strings, and several differ only by a prefix, such as "cxa" and
     * "cxanp", "nopre" and "newnopre", or "xanp" and "cxanp", so lookups must match the whole key.
     */
    static final String JMS_SESS_ID              = "sessid";
    static final String JMS_USER                 = "user";
    static final String JMS_PASS                 = "pass";
    static final String JMS_CLIENTID             = "clid";
    static final String JMS_CONN_TYPE            = "ctype";
    static final String JMS_CONN_STATE           = "cstate";
    static final String JMS_CONN_STARTED         = "cstarted";
    static final String JMS_CONN_HAS_FT          = "conft";
    static final String JMS_CONN_ID              = "conid";
    static final String JMS_CONN_ADMIN           = "admin";
    static final String JMS_CONN_LICENSE         = "lic";
    static final String JMS_CONN_XA              = "cxa";
  static final String JMS_CONN_XA_NEW_PROTOCOL = "cxanp";
    static final String JMS_CONN_SSL             = "cssl";
    static final String JMS_REQUEST_TIMEOUT      = "reqttl";
    static final String JMS_CLIENT_HOST          = "host";
    static final String JMS_CLIENT_IPADDR        = "ipaddr";
    static final String JMS_SECURE               = "secure";
    static final String JMS_PRODUCER_FLOW_CONTROL = "pfc";
    static final String JMS_COMPLIANT_TEMP_DESTS = "ctd";
    static final String JMS_NEW_TEMP_DESTS       = "newtmp";
    static final String JMS_PING_INTERVAL        = "pit";
    static final String JMS_SERVER_HEARTBEAT_CLIENT = "shbc";
    static final String JMS_CLIENT_TIMEOUT_SERVER = "ctms";
    /**
     * The "major" and "minor" keys name values of the provider version and are separate from the
     * JMS_SPEC_VERSION_MAJOR and JMS_SPEC_VERSION_MINOR ints at the top.
     */
    static final String JMS_PROVIDER_VERSION     = "version";
    static final String JMS_PROVIDER_VERSION_MAJOR = "major";
    static final String JMS_PROVIDER_VERSION_MINOR = "minor";
    static final String JMS_PROVIDER_VERSION_UPDATE= "update";
    static final String JMS_PROVIDER_VERSION_BUILD= "vbuild";
    static final String JMS_CLIENT_TYPE          = "cltype";
    static final String JMS_SERVER_LISTEN_GROUP  = "lgroup";
    static final String JMS_CLIENT_TRACE_TARGET  = "ctrc";
    static final String JMS_CLIENT_TRACE_MILLIS  = "ctrmillis";
    static final String JMS_CLIENT_METRIC_CONNECTIONS = "conns";
    static final String JMS_CLIENT_METRIC_BYTE_RATE   = "bytes";
    static final String JMS_COMPLIANT_CONSUMERS  = "compc";
    static final String JMS_SSL_AUTH_ONLY        = "sau";
    static final String JMS_CLIENT_SSL_AUTH_ONLY = "cau";
    static final String JMS_NPSEND_MODE          = "npsmd";
    static final String JMS_SERVER_UTC           = "svrutc";
    static final String JMS_CLIENT_UTC           = "cltutc";
  static final String JMS_MAX_CLTMSG_SIZE      = "maxcmsg";



    static final String JMS_SESS_TRANSACTED      = "tx";
    static final String JMS_SESS_XA              = "xa";
    static final String JMS_SESS_ACKNOWLEDGE     = "ac";
    static final String JMS_SESS_TYPE            = "stype";
    static final String JMS_TXSESS_OK            = "txok";
    static final String JMS_CONSUMERS_STATE      = "qcstate";

    static final String JMS_MSG_ID_PREFIX        = "msgid";
    static final String JMS_MSG_SEQ              = "msgseq";
    static final String JMS_MSG                  = "msg";
    static final String JMS_LAST_SEQ             = "last";
    static final String JMS_SEQNO                = "seqno"; 
    static final String JMS_SEQ                  = "seqs";  
    static final String JMS_SEQ_CONNECTION_CONSUMER = "ccseqs";  

    static final String JMS_DEST                 = "dest";
    static final String JMS_DEST_TYPE            = "dtype";
    static final String JMS_NOLOCAL              = "nolocal";
    static final String JMS_DURABLE              = "dname";
    static final String JMS_SHARED_SUB_NAME      = "shsubname";
    static final String JMS_SHARED_SUB_IS_DURABLE = "shsubisdur";
    static final String JMS_SELECTOR             = "selector";
  static final String JMS_SELECTOR_BYTES       = "selbytes";
    static final String JMS_DELAY_RECEIVE        = "delay";
    static final String JMS_CONNECTION_CONSUMER  = "cc";
    static final String JMS_DEST_ID              = "destid";
    static final String JMS_CONSUMER_ID          = "consid";
    static final String JMS_PRODUCER_ID          = "prodid";
    static final String JMS_PRODUCER_NEW         = "prodnew";
    static final String JMS_DEST_ROUTED          = "isrouted";
    static final String JMS_ROUTED_CONSUMER_ID   = "rconsid";
    static final String JMS_CONSUMER_ACTIVE_ID   = "cactid";
    static final String JMS_NO_PREFETCH          = "nopre";
  static final String JMS_NEW_NO_PREFETCH      = "newnopre";

  static final String JMS_CONSUMER_STOP        = "consstop";

    static final String JMS_DELIVERED_LIST       = "dlist";

    static final String JMS_ERROR_CODE           = "err";
    static final String JMS_ERROR_DESCRIPTION    = "desc";
  static final String JMS_CAUSE                = "cause";
  static final String JMS_RID                  = "rid";

    /**
     * The XA keys are distinct strings; "xatmout" and "xadtmout" differ by one letter, so a typo
     * can send a value under the wrong key without any error.
     */
    static final String JMS_FC_COUNT             = "fcc";
    static final String JMS_XA_FLAGS             = "xaflgs";
    static final String JMS_XA_TIMEOUT           = "xatmout";
    static final String JMS_XA_XID               = "xid";
  static final String JMS_UNKNOWN              = "unknown";
  static final String JMS_XA_NO_FLUSH          = "no_flush";
  static final String JMS_XA_DEFAULT_TIMEOUT   = "xadtmout";
  static final String JMS_XA_USE_NEW_PROTOCOL  = "xanp";
  static final String JMS_CONSUMERS            = "cons";
  static final String JMS20_COMPLIANT_DELIVERY_COUNT = "j20dc";
  static final String JMS_DELIVERED_SET        = "ds";
  static final String JMS_REQUEUE_LIST         = "rql";

  // mdconnection related
  static final String JMS_MDCONN_ID            = "mdconid";

  // multicast related
  static final String JMS_MC_CLTRCLVL          = "trclvl";
  /**
   * Multicast keys include plain words such as "name", "props" and "action"; every property key
   * string in this interface is distinct, so keys from different groups can share one map without
   * collision.
   */
  static final String JMS_MCAST_ENABLED        = "mc_enabled";
  static final String JMS_MC_CONFIG            = "mc";
  static final String JMS_MC_MD_URL            = "mdurl";
  static final String JMS_MC_NUMCFG            = "nmc";
  static final String JMS_MC_GSI               = "gsi";
  static final String JMS_MC_SSM               = "ssm";
  static final String JMS_MC_GROUP             = "grp";
  static final String JMS_MC_SPORT             = "sprt";
  static final String JMS_MC_DPORT             = "dprt";
  static final String JMS_MC_PROPS             = "props";
  static final String JMS_MC_NAME              = "name";

  static final String JMS_OVERFLOW_POLICY      = "op";
  static final String JMS_MAXMSGS              = "mm";
  static final String JMS_MAXBYTES             = "mb";
  static final String JMS_PREFETCH             = "pf";
  static final String JMS_MC_ACTION            = "action";
  static final String JMS_MC_CLIENT_EXCEPTION  = "clex";

  static final String JMS_QUEUE_BROWSER_CLOSE  = "close";

  // oauth2 token related
  static final String JMS_OAUTH2_ACCESS_TOKEN  = "oauth2_token";
}
