package com.tibco.tibjms;

/******************************************************************************
 * interface TibjmsxStatus
 * 
 * Status codes
 *****************************************************************************/
public interface TibjmsxStatus
{
    /**
     * Codes are fixed integers and the sequence has gaps, so any new code must take a value no
     * existing constant uses. Comparisons go by number, never by name.
     */
    static final int OK                  = 0;
    static final int ILLEGAL_STATE       = 1;
    static final int INVALID_CLIENT_ID   = 2;
    static final int INVALID_DESTINATION = 3;
    static final int INVALID_SELECTOR    = 4;

    /**
     * Codes 5 and 6 name the generic and the security exception kinds, kept apart so a caller can
     * choose which exception type to raise.
     */
    static final int EXCEPTION           = 5; /* JMSException */
    static final int SECURITY_EXCEPTION  = 6; /* JMSSecurityException */


    /* - Not part of JMS specification - */

    static final int MSG_EOF              = 7;  /* End of stream on parsing msg */
    /**
     * Codes 7 to 10 come from message body parsing and access checks and are kept separate from
     * the connection codes that follow.
     */
    static final int MSG_INVALID_FORMAT   = 8;  /* Invalid format while parsing msg */
    static final int MSG_NOT_READABLE     = 9;  /* Operation not permitted */
    static final int MSG_NOT_WRITEABLE    = 10; /* Operation not permitted */
    
    /**
     * Codes 14 to 18 each name one part of a server URL that failed to parse, so the failing part
     * can be reported.
     */
    static final int SERVER_NOT_CONNECTED = 11;
    static final int VERSION_MISMATCH     = 12; /* version mismatch between client and server */
    static final int SUBJECT_COLLISION    = 13; /* exclude subject collision */
    static final int INVALID_SERVER       = 14; /* invalid server URL */
    static final int INVALID_PROTOCOL     = 15; /* invalid protocol in URL */
    static final int PROTOCOL_UNSUPPORTED = 16; /* protocol not supported by API */
    static final int INVALID_HOSTNAME     = 17; /* invalid host name in URL */
    static final int INVALID_PORT         = 18; /* invalid port in URL */
    static final int NO_MEMORY            = 19;
    static final int INVALID_ARG          = 20;
    static final int SERVER_LIMIT         = 21; /* exeeded server limit: maxclients, maxconnections, max... */
    static final int MSG_DUPLICATE        = 22; /* duplicate message delivered in synchronous receive */

    /**
     * Numbers 23 to 26 are skipped; the next code after MSG_DUPLICATE is 27.
     */
    static final int NOT_PERMITTED        = 27;  /* operation not permitted */
    static final int SERVER_RECONNECTED   = 28;  /* server reverting back to original state */


    /**
     * Codes in this block reject bad names, types, sizes, counts and ID clashes in administrative
     * data.
     */
    static final int INVALID_NAME         = 30;  /* invalid name for either user/passwd or others */
    static final int INVALID_TYPE         = 31;  /* invalid type test == (table_t) variance */
    static final int INVALID_SIZE         = 32;  /* invalid sizes - e.g. password length */
    static final int INVALID_COUNT        = 33;  /* invalid count - e.g. count of members in group */
    static final int NOT_FOUND            = 35;  /* operation on item not found */
    static final int ID_IN_USE            = 36;  /* assigning ID to name in use already */
    static final int ID_CONFLICT          = 37;  /* conflicting IDs in update operation */
    static final int CONVERSION_FAILED    = 38;  /* multiple message type converter */


    /**
     * Codes 42 to 45 describe message objects that are bad in themselves, as opposed to parse
     * failures of a byte stream.
     */
    static final int INVALID_MSG          = 42;  /* invalid Message */
    static final int INVALID_FIELD        = 43;  /* invalid Message Field */
    static final int INVALID_INSTANCE     = 44;  /* invalid Instance ( Wrong Message Type ) */
    static final int CORRUPT_MSG          = 45;  /* Corrupted Msg should not have shown up */


    /**
     * TIMEOUT means the wait ended with nothing received, which callers may treat as a normal
     * outcome and not a fault.
     */
    static final int TIMEOUT              = 50;  /* timeout has expired, got nothing */
    static final int INTR                 = 51;  /* interrupted */
    static final int QUEUE_LIMIT_EXCEEDED = 52;
    static final int MEM_LIMIT_EXCEEDED   = 53;

    /**
     * Codes 64 to 80 cover time intervals, I/O sources, buffers and files.
     */
    static final int INVALID_TIME_INTERVAL= 64;  /* invalid or negative time interval */
    static final int INVALID_IO_SOURCE    = 65;  /* Invalid source, NULL source */
    static final int OS_ERROR             = 68;

    static final int INSUFFICIENT_BUFFER  = 70;
    static final int EOF                  = 71;  /* end of file, could be disk file or stream */
    
    static final int INVALID_FILE         = 72;
    static final int FILE_NOT_FOUND       = 73;
    static final int IO_FAILED            = 74;

    static final int NOT_FILE_OWNER       = 80;

    
    static final int ALREADY_EXISTS       = 91;  /* Entity(queue/topic) already exists */


    /**
     * Codes 100 to 103 report that a handle of the named kind is no longer valid.
     */
    static final int INVALID_CONNECTION   = 100; /* connection is invalid */
    static final int INVALID_SESSION      = 101; /* session is invalid */
    static final int INVALID_CONSUMER     = 102; /* consumer is invalid */
    static final int INVALID_PRODUCER     = 103; /* producer is invalid */
    static final int INVALID_USER         = 104;
    static final int INVALID_GROUP        = 105;
    static final int TRANSACTION_FAILED   = 106;
    static final int TRANSACTION_ROLLBACK = 107;
    /**
     * Unlike TRANSACTION_FAILED and TRANSACTION_ROLLBACK, this code asks the caller to run the
     * whole transaction again.
     */
    static final int TRANSACTION_RETRY    = 108; /* retry the whole transaction */


    /**
     * Codes from 150 up cover certificates, keys, SSL and random data.
     */
    static final int INVALID_CERT         = 150; /* certificate is invalid, not specific about why */
    static final int INVALID_CERT_NOT_YET = 151; /* certificate being used before its start date */
    static final int INVALID_CERT_EXPIRED = 152; /* certificate expired */
    static final int INVALID_CERT_DATA    = 153; /* certificate data is invalid (could be encoding or illegal chars) */
    static final int ALGORITHM_ERROR      = 154; /* security algorithm general error */
    static final int SSL_ERROR            = 155; /* SSL error - check other error is the queue */
    static final int INVALID_PRIVATE_KEY  = 156; /* Private key is invalid */
    static final int INVALID_ENCODING     = 157; /* encoding type is invalid/too long */
    static final int NOT_ENOUGH_RANDOM    = 158; /* not enough entropy in system to get random data */

}
