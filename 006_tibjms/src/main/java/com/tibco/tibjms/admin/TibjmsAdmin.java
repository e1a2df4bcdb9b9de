/*
 * Gives a client an administrative session on a messaging server. Most public methods check their
 * arguments locally, fill a fresh MapMessage from the shared messenger with request fields, and
 * send it through messenger.sendRequest with one of the numeric request codes below. The reply
 * MapMessage is then turned into Info objects or arrays. A JMSException is wrapped in a
 * TibjmsAdminException with a context message, while a TibjmsAdminException from the messenger
 * carries a server status and passes through; a few methods turn chosen statuses into null, empty
 * results or silent success. Apart from the messenger, the only mutable state is the
 * destination-cursor pair used by paged listings. Queue and topic calls share generic destination
 * methods that take type 1 for queues and 2 for topics.
 */
package com.tibco.tibjms.admin;

import com.tibco.tibjms.TibjmsMessage;
import com.tibco.tibjms.Tibjmsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * <P>Administrative operations on the server.
 */
public class TibjmsAdmin
{
    /**
     * Store identifier accepted by compact(int, long) and getStoreInfo(int).
     */
    public static final int STORE_SYNC = 0x01;
    
    /**
     * Store identifier accepted by compact(int, long) and getStoreInfo(int).
     */
    public static final int STORE_ASYNC = 0x02;

    /**
     * Timeout value used to indicate that the store should be compacted
     * no matter how long it takes
     */
    public static final int STORE_COMPACT_NOLIMIT = -1;
    
    
    /**
     * value for getPermissions to return only explicit permissions.
     */
    public static final int PERMISSIONS_DIRECT_DEST = 0x01;
    
    /**
     * value for getPermissions to return only admin permissions.
     */
    public static final int PERMISSIONS_DIRECT_ADMIN = 0x02;

    /**
     * value for getPermissions to return only inherited destination permissions.
     */
    private static final int PERMISSIONS_INHERITED_DEST = 0x04;
    
    /**
     * value for getPermissions to return only inherited admin permissions.
     */
    private static final int PERMISSIONS_INHERITED_ADMIN = 0x08;
    
    /**
     * value for getPermissions to return direct and inherited admin permissions.
     */
    public static final int PERMISSIONS_ALL_ADMIN = 0x0a;
    
    /**
     * value for getPermissions to return direct and inherited destination permissions.
     */
    public static final int PERMISSIONS_ALL_DEST = 0x05;

    /**
     * value for getPermissions to return only direct permissions
     * (destination and admin).
     */
    public static final int PERMISSIONS_DIRECT = 0x03;
    
    /**
     * value for getPermissions to return all permissions (direct and inherited, destination and admin).
     */
    public static final int PERMISSIONS_ALL = 0x0f;
    
    /**
     * for consumer info, indicates that the acknowledge mode 
     * of the session was unknown
     */
    public static final int SESSION_UNKNOWN_ACKNOWLEDGE= 0x0;
    /**
     * for consumer info, indicates that the acknowledge mode 
     * of the session was NO_ACKNOWLEDGE
     */
    public static final int SESSION_NO_ACKNOWLEDGE = 0x1;
    /**
     * for consumer info, indicates that the acknowledge mode 
     * of the session was AUTO_ACKNOWLEDGE
     */
    public static final int SESSION_AUTO_ACKNOWLEDGE = 0x2;
    /**
     * for consumer info, indicates that the acknowledge mode 
     * of the session was DUPS_OK_ACKNOWLEDGE
     */
    public static final int SESSION_DUPS_OK_ACKNOWLEDGE = 0x3;
    /**
     * for consumer info, indicates that the acknowledge mode 
     * of the session was CLIENT_ACKNOWLEDGE
     */
    public static final int SESSION_CLIENT_ACKNOWLEDGE = 0x4;
    /**
     * for consumer info, indicates that the acknowledge mode 
     * of the session was TRANSACTED.
     */
    public static final int SESSION_TRANSACTED = 0x5;
    /**
     * for consumer info, indicates that the acknowledge mode 
     * of the session was XA.
     */
    public static final int SESSION_XA = 0x6;

    /**
     * Bit flag for the dataFlags argument of getConsumers. It is combined by OR with
     * GET_DETAILED_STAT and GET_SELECTOR, and any bit outside those three makes getConsumers throw
     * IllegalArgumentException. When both statistics flags are set, only the detailed one is
     * requested.
     */
    public static final int GET_STAT = 1;

    /**
     * Bit flag for getConsumers. It takes precedence over GET_STAT, so 1|2 sends only the
     * "getdstat" property. getConsumer always uses it, together with GET_SELECTOR.
     */
    public static final int GET_DETAILED_STAT = 2;

    /**
     * Bit flag for getConsumers that adds the "getsel" property, independently of the statistics
     * flags. A value of 1|4 = 5 asks for plain statistics plus selectors.
     */
    public static final int GET_SELECTOR = 4;

    /**
     * Cursor position for the paged getQueues, getTopics and statistics calls. It opens a new
     * cursor and is refused with a TibjmsAdminException while a previous cursor (nextDestCursorId
     * non-zero) is still open.
     */
    public static final int DEST_CURSOR_FIRST = 1;

    /**
     * Cursor position that fetches the following page. It needs an open cursor, or returns null
     * once the server has reported the end of the list.
     */
    public static final int DEST_CURSOR_NEXT = 2;

    /**
     * Cursor position that fetches a page and closes the client-side cursor. nextDestCursorId is
     * cleared before the request is sent, so the cursor counts as closed even if that request
     * fails.
     */
    public static final int DEST_CURSOR_LAST = 3;

    /**
     * Subscription filter bits for getSubscriptions. The four flags together form the mask 0xF,
     * and any other bit causes IllegalArgumentException. A value of 0 sends no "filter" field at
     * all.
     */
    public static final int SUBSCRIPTIONS_FILTER_DURABLE_ONLY = 0x1;

    /**
     * Filter bit that excludes durable subscriptions. It can be ORed with the shared-subscription
     * bits, for example 0x2|0x8 = 0xA.
     */
    public static final int SUBSCRIPTIONS_FILTER_NO_DURABLE = 0x2;

    /**
     * Filter bit that keeps only shared subscriptions.
     */
    public static final int SUBSCRIPTIONS_FILTER_SHARED_ONLY = 0x4;

    /**
     * Filter bit that excludes shared subscriptions.
     */
    public static final int SUBSCRIPTIONS_FILTER_NO_SHARED = 0x8;

    /**
     * Evaluates to 0x04|0x08 = 0x0c, the inherited part of both permission classes.
     * PERMISSIONS_ALL (0x0f) is PERMISSIONS_DIRECT (0x03) plus this value, and
     * PERMISSIONS_ALL_DEST (0x05) and PERMISSIONS_ALL_ADMIN (0x0a) each take one bit from the
     * direct part and one from the inherited part.
     */
    private static final int PERMISSIONS_INHERITED = PERMISSIONS_INHERITED_DEST | PERMISSIONS_INHERITED_ADMIN;

    //admin messages--------------------------------------
    private static final int _ADMIN_GET_JNDI_OBJECT      = 1;
    
    /**
     * Request codes passed as the first argument of sendRequest; each server operation has its own
     * value. This block, 10 to 19, covers destinations.
     */
    private static final int _ADMIN_GET_DESTINATION      = 10;
    private static final int _ADMIN_GET_DESTINATION_PROPS= 11;
    /**
     * Used by getDestinations when no cursor position is given. The cursor form switches to
     * _ADMIN_GET_DESTINATIONS (19) instead.
     */
    private static final int _ADMIN_GET_DESTINATIONS_OLD = 12;
    private static final int _ADMIN_UPDATE_DESTINATION   = 13;
    private static final int _ADMIN_PURGE_DESTINATION    = 14;
    private static final int _ADMIN_PURGE_DESTINATIONS   = 15;
    private static final int _ADMIN_DELETE_DESTINATION   = 16;
    private static final int _ADMIN_DELETE_DESTINATIONS  = 17;
    private static final int _ADMIN_CREATE_DESTINATION   = 18;
    private static final int _ADMIN_GET_DESTINATIONS     = 19;

    /**
     * Durable subscription requests. Creation uses the separate code _ADMIN_CREATE_DURABLE.
     */
    private static final int _ADMIN_GET_DURABLES         = 30;
    private static final int _ADMIN_GET_DURABLE          = 31;
    private static final int _ADMIN_PURGE_DURABLE        = 32;
    private static final int _ADMIN_DELETE_DURABLE       = 33;
    private static final int _ADMIN_DELETE_DURABLES      = 34;
    
    /**
     * User requests. The group requests follow directly after, from 47 to 55.
     */
    private static final int _ADMIN_CREATE_USER          = 40;
    private static final int _ADMIN_GET_USER             = 41;
    private static final int _ADMIN_UPDATE_USER          = 42;
    private static final int _ADMIN_GET_USERS            = 43;
    private static final int _ADMIN_GET_USERS_IN_GROUP   = 44;
    private static final int _ADMIN_DELETE_USER          = 45;
    private static final int _ADMIN_DELETE_USERS         = 46;

    /**
     * Group requests, including the batch add and remove of members.
     */
    private static final int _ADMIN_CREATE_GROUP         = 47;
    private static final int _ADMIN_GET_GROUP            = 48;
    private static final int _ADMIN_UPDATE_GROUP         = 49;
    private static final int _ADMIN_GET_GROUPS           = 50;
    private static final int _ADMIN_GET_GROUPS_FOR_USER  = 51;
    private static final int _ADMIN_DELETE_GROUP         = 52;
    private static final int _ADMIN_DELETE_GROUPS        = 53;
    private static final int _ADMIN_ADD_USERS_TO_GROUP     = 54;
    private static final int _ADMIN_REMOVE_USERS_FROM_GROUP = 55;

    /**
     * One code each for grant and revoke, shared by destination ACLs and admin ACLs. The "acltar"
     * field in the request tells the two apart.
     */
    private static final int _ADMIN_GRANT = 70;
    private static final int _ADMIN_REVOKE = 71;
    private static final int _ADMIN_REVOKE_ALL = 72;  

    /**
     * Single query code for every ACL lookup. The "aclsrc" field chooses between all entries, one
     * user, one group or one destination.
     */
    private static final int _ADMIN_GET_ACLS = 74;
    
    /**
     * Route requests. updateRoute sends REMOVEPROP first and then UPDATE.
     */
    private static final int _ADMIN_GET_ROUTE            = 90;
    private static final int _ADMIN_GET_ROUTES           = 91;
    private static final int _ADMIN_CREATE_ROUTE         = 92;
    private static final int _ADMIN_DELETE_ROUTE         = 93;
    private static final int _ADMIN_UPDATE_ROUTE         = 94;
    private static final int _ADMIN_ADDPROP_ROUTE        = 95;
    private static final int _ADMIN_REMOVEPROP_ROUTE     = 96;
    private static final int _ADMIN_SETPROP_ROUTE        = 97;
    
    /**
     * Connection listing and forced disconnection.
     */
    private static final int _ADMIN_GET_CONNECTIONS      = 100;
    private static final int _ADMIN_DELETE_CONNECTION    = 101;
    
    /**
     * Message inspection by message ID (GET and DESTROY) or by correlation ID (GET_MESSAGES).
     */
    private static final int _ADMIN_GET_MESSAGE          = 110;
    private static final int _ADMIN_DESTROY_MESSAGE      = 111;
    private static final int _ADMIN_GET_MESSAGES         = 112;
    private static final int _ADMIN_GET_MESSAGE_TRACE    = 113;
    
    /**
     * Server-wide requests for info, settings, the CRL, compaction, store data and state.
     */
    private static final int _ADMIN_GET_SERVER_INFO             = 120;
    private static final int _ADMIN_SET_AUTHORIZATION             = 121;
    private static final int _ADMIN_SET_TIBRV_BRIDGE            = 122;
    private static final int _ADMIN_SET_SERVER                  = 123;
    private static final int _ADMIN_LOAD_CRL                    = 124;
    private static final int _ADMIN_COMPACT                     = 125;
    private static final int _ADMIN_GET_DB                      = 126;
    private static final int _ADMIN_GET_STATE_INFO              = 127;

    /**
     * JNDI name binding requests. bindDest and bind both send _ADMIN_CREATE_JNDI_NAME, and lookup
     * sends _ADMIN_GET_JNDI_NAME.
     */
    private static final int _ADMIN_CREATE_JNDI_NAME            = 140;
    private static final int _ADMIN_DELETE_JNDI_NAME            = 141;
    private static final int _ADMIN_GET_JNDI_NAME               = 142;
    private static final int _ADMIN_GET_JNDI_NAMES              = 143;
    private static final int _ADMIN_GET_DEST_JNDI_NAMES         = 144;

    /**
     * Connection factory requests.
     */
    private static final int _ADMIN_CREATE_FACTORY       = 150;
    private static final int _ADMIN_DELETE_FACTORY       = 151;
    private static final int _ADMIN_GET_FACTORY          = 152;
    private static final int _ADMIN_GET_FACTORIES        = 153;
    private static final int _ADMIN_UPDATE_FACTORY       = 154;
    private static final int _ADMIN_ADDPROP_FACTORY      = 155;
    private static final int _ADMIN_REMOVEPROP_FACTORY   = 156;
    private static final int _ADMIN_SETPROP_FACTORY      = 157;
    
    /**
     * Statistics requests. _ADMIN_GET_STAT_DEST_OLD serves non-cursor destination statistics.
     */
    private static final int _ADMIN_GET_STAT_PRODUCERS          = 160;
    private static final int _ADMIN_GET_STAT_CONSUMERS          = 161;
    private static final int _ADMIN_GET_STAT_DEST_OLD          = 162;
    private static final int _ADMIN_GET_STAT_ROUTE              = 163;

    /**
     * Statistics request for bridges.
     */
    private static final int _ADMIN_GET_STAT_BRIDGE             = 164;

    /**
     * Statistics request for channels.
     */
    private static final int _ADMIN_GET_STAT_CHANNEL    = 165;

    /**
     * Destination statistics request used when getDestinations has both details and a cursor
     * position.
     */
    private static final int _ADMIN_GET_STAT_DEST        = 166;

    /**
     * Log rotation request.
     */
    private static final int _ADMIN_ROTATE_LOG           = 170;

    /**
     * Buffer request code.
     */
    private static final int _ADMIN_GET_BUFFERS          = 197;

    /**
     * Both codes go through the messenger: shutdown uses sendShutdownRequest, while save uses the
     * ordinary sendRequest.
     */
    private static final int _ADMIN_SHUTDOWN             = 198;
    private static final int _ADMIN_SAVE                 = 199;

    /**
     * Transaction requests. Note that _ADMIN_SHOW_TXN has the value 244, which lies among the
     * configuration codes rather than beside the other transaction codes.
     */
    private static final int _ADMIN_SHOW_TXNS            = 200;
    private static final int _ADMIN_SHOW_TXN             = 244;
    private static final int _ADMIN_TXN_COMMIT           = 201;
    private static final int _ADMIN_TXN_ROLLBACK         = 202;

    /**
     * RVCM listener and ledger requests.
     */
    private static final int _ADMIN_CREATE_RVCMLISTENER  = 203;
    private static final int _ADMIN_DELETE_RVCMLISTENER  = 204;
    private static final int _ADMIN_GET_RVCMLEDGER       = 205;
    private static final int _ADMIN_SHOW_RVCMLISTENERS   = 206;

    /**
     * Transport listing and lookup.
     */
    private static final int _ADMIN_SHOW_TRANSPORTS      = 207;
    private static final int _ADMIN_SHOW_TRANSPORT       = 208;

    /**
     * Bridge queries. getBridge and getDestinationBridge both send _ADMIN_SHOW_BRIDGE, and the
     * list methods send _ADMIN_SHOW_BRIDGES.
     */
    private static final int _ADMIN_SHOW_BRIDGES         = 209;
    private static final int _ADMIN_SHOW_BRIDGE          = 210;

    /**
     * Durable creation request used by createDurable.
     */
    private static final int _ADMIN_CREATE_DURABLE       = 211;

    /**
     * Destination bridge creation and deletion.
     */
    private static final int _ADMIN_CREATE_BRIDGE        = 220;
    private static final int _ADMIN_DELETE_BRIDGE        = 221;

    /**
     * Store lookups by name and the list of store names.
     */
    private static final int _ADMIN_SHOW_STORE           = 222;
    private static final int _ADMIN_SHOW_STORES          = 223;

    /**
     * Consumer requests, for one consumer by ID or for a filtered list.
     */
    private static final int _ADMIN_GET_CONSUMER         = 225;
    private static final int _ADMIN_GET_CONSUMERS        = 226;

    /**
     * Channel requests, used only by the deprecated channel methods.
     */
    private static final int _ADMIN_GET_CHANNEL          = 230;
    private static final int _ADMIN_GET_CHANNELS         = 231;

    /**
     * Requests that clear the JACI cache, read JACI statistics and clear them.
     */
    private static final int _ADMIN_CLEAR_JACI_CACHE     = 232;
    private static final int _ADMIN_GET_JACI_STATS       = 233;
    private static final int _ADMIN_CLEAR_JACI_STATS     = 234;

    /**
     * Configuration protocol requests. Each of them carries the "vsn" version field.
     */
    private static final int _ADMIN_GET_CONFIG           = 240;
    /**
     * Asks whether a restart is needed; read by isRestartRequired.
     */
    private static final int _ADMIN_GET_RESTART_REQUIRED = 242;
    /**
     * Fetches the trace buffer lines; read by getTraceBuffer.
     */
    private static final int _ADMIN_GET_TRACE_BUFFER     = 243;
    /**
     * Sends a whole configuration; used by every _updateConfiguration call.
     */
    private static final int _ADMIN_SET_CONFIG           = 245;
    /**
     * Subscription listing used by both getSubscriptions overloads.
     */
    private static final int _ADMIN_GET_SUBSCRIPTIONS    = 246;

    /**
     * Disaster-recovery site requests.
     */
    private static final int _ADMIN_ACTIVATE_DR          = 248;
    private static final int _ADMIN_SETUP_DR             = 249;

    /**
     * Sent with sendShutdownRequest and followed by a disconnect, as in shutdown.
     */
    private static final int _ADMIN_SAVE_AND_EXIT        = 250;


    //JNDI object types----------------------------------
    private static final int _JNDITYPE_UNKNOWN           = 0;
    /**
     * Object-type codes carried in the "at" field. lookup recognises 4, 1 and 2 in replies;
     * bindDest sends 3 and bind sends 5.
     */
    private static final int _JNDITYPE_TOPIC             = 1;
    private static final int _JNDITYPE_QUEUE             = 2;
    private static final int _JNDITYPE_DESTINATION       = 3;
    private static final int _JNDITYPE_FACTORY           = 4;
    private static final int _JNDITYPE_JNDI_NAME         = 5;
    private static final int _JNDITYPE_TOPIC_FACTORY     = 6;
    private static final int _JNDITYPE_QUEUE_FACTORY     = 7;

    //principal source types-------------------------------------
    private static final int _ACLSRC_ALL     = 0;  
    /**
     * Values of the "aclsrc" request field, which names what an ACL query or grant is about.
     */
    private static final int _ACLSRC_USER    = 1;      
    /**
     * Group source; also chosen by grant and revoke for any principal that is not a UserInfo.
     */
    private static final int _ACLSRC_GROUP   = 2;        
    private static final int _ACLSRC_GROUPUSER= 3; 
    /**
     * With this source the request also carries "dt" and "dn" to name the destination.
     */
    private static final int _ACLSRC_DEST    = 4; // specifying the dest type  
    private static final int _ACLSRC_ADMIN   = 5;          

    //ACL target types-------------------------------------------
    private static final int _TARGET_UNKNOWN     = 0;    
    /**
     * Values of the "acltar" field. In replies, _TARGET_ADMIN decides between AdminACLEntry and
     * ACLEntry.
     */
    private static final int _TARGET_TOPIC       = 1;      
    private static final int _TARGET_QUEUE       = 2;      
    /**
     * Marks admin ACL entries, which getACLEntries and the per-user, per-group and per-destination
     * lookups leave out.
     */
    private static final int _TARGET_ADMIN       = 3;
    
    //principal types-------------------------------------------
    private static final int _PRINCIPAL_UNKNOWN     = 0;
    private static final int _PRINCIPAL_USER        = 1;
    private static final int _PRINCIPAL_GROUP       = 2;

    /**
     * Store type values read from the "type" field of a show-store reply. compact(String, long)
     * also sends this file-store value as "store".
     */
    private static final int EMSD_FILE_STORE_TYPE   = 0;

    /**
     * Database store type; getStoreInfo(String) builds a DbStoreInfo for it.
     */
    private static final int EMSD_DB_STORE_TYPE    = 1;
    /**
     * Multi-store type; its "mstore_mode" field further picks the concrete StoreInfo class.
     */
    private static final int EMSD_MSTORE_STORE_TYPE = 2;

    /**
     * "mstore_mode" values for the multi-store type. Any other mode there raises an error.
     */
    private static final int EMSD_MSTOREDB_SQLITE   = 1;
    private static final int EMSD_MSTOREDB_AS = 2;

    /**
     * Protocol version sent as "vsn" with configuration requests.
     */
    private static final int EMSD_CONFIG_PROTO_VERSION_1 = 1;

    // Private Variables------------------------------------------------
   
    private MessengerUtil   messenger       = null;
    /**
     * Server URL as given to the constructor. It is kept only so getInfo can pass it on to
     * ServerInfo.
     */
    private String          URL             = null;

    /**
     * Server-issued ID of the open destination cursor, or 0 when none is open. A reply of -1 is
     * stored as 0, so a finished cursor counts as closed and a new FIRST is allowed.
     */
    private long nextDestCursorId = 0;
    /**
     * Set when the server reports the end of the list (nextid -1) for a FIRST or NEXT page. Later
     * NEXT or LAST calls then return null until a new FIRST clears it.
     */
    private boolean lastDestCursorFinished = false;

    //----------------------------------------------------------------------
    // constructors
    //----------------------------------------------------------------------

    /**
     * Constructs a TibjmsAdmin object and opens a connection to the server
     * listed in serverurl argument.
     * @param serverUrl URL of the server
     * @param username name of the user, or null if the user is not required
     * @param password password of the user, or null if the password is not required
     * @throws TibjmsAdminException if an error occurs
     */
    public TibjmsAdmin(String serverUrl, String username, String password) 
                                                throws TibjmsAdminException
    {
        // Delegates with no SSL properties.
        this(serverUrl, username, password, null);
    }

    /**
     * Constructs a TibjmsAdmin object and opens a connection to the server
     * listed in serverurl argument, using the given SSL properties.
     * @param serverUrl URL of the server
     * @param username name of the user, or null if the user is not required
     * @param password password of the user, or null if the password is not required
     * @param sslProps SSL properties, or null
     * @throws TibjmsAdminException if an error occurs
     */
    public TibjmsAdmin(String serverUrl, String username, String password, Map sslProps)
                                                throws TibjmsAdminException
    {
        // The messenger is built before any other field is set. If it throws, construction fails
        // and no instance exists.
        messenger = new MessengerUtil(serverUrl, username, 
                                                 password, sslProps);
        // Every new instance starts with autosave on, so each change is saved unless
        // setAutoSave(false) is called.
        messenger.setAutoSave(true);
        // Stored only after the messenger was created successfully.
        URL = serverUrl;
    }

    //----------------------------------------------------------------------
    // close
    //----------------------------------------------------------------------
    
    /**
     * Close the admin connection.
     * @throws TibjmsAdminException if an error occurs
     */
    public void close() throws TibjmsAdminException
    {
        try {
            // Only a JMSException from disconnect is wrapped, and only its message text is kept,
            // not the exception itself as a cause.
            messenger.disconnect();
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error occured while closing " +
                                 "administrative connection: " + jmse.getMessage());
        }
    }

    /**
     * returns the current command timeout value, in milliseconds
     */
    public long getCommandTimeout()
    {
        // Reads the messenger's TIMEOUT field directly and falls back to 60000 ms when there is no
        // messenger.
        if (messenger != null)
            return messenger.TIMEOUT;
        else
            return 60000;
    }

    /**
     * sets command timeout for administrative commands messages in
     * milliseconds.
     * Note that the timeout value must be at least 5000 (5 seconds)
     * otherwise an IllegalArgumentException is thrown.
     * @throws IllegalArgumentException if timeout value is less
     *     than 5000.
     */
    public void setCommandTimeout(long timeout)
        throws IllegalArgumentException
    {
        // The minimum is inclusive: 4999 throws, while 5000 is accepted.
        if (timeout < 5000)
            throw new IllegalArgumentException(
                "Error setting command timeout, minimum value is 5000ms");

        // Writes the same TIMEOUT field that getCommandTimeout reads. With no messenger the value
        // is dropped silently.
        if (messenger != null)
            messenger.TIMEOUT = timeout;
    }


    //----------------------------------------------------------------------
    // saveConfiguration
    //----------------------------------------------------------------------

    /**
     * Saves the server configuration
     * @throws TibjmsAdminException if an error occurs
     */
    public void saveConfiguration() throws TibjmsAdminException
    {
        try {
            // The request code alone identifies the operation, so the message carries no fields.
            MapMessage message = messenger.getMapMessage();
            messenger.sendRequest(_ADMIN_SAVE, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error saving configuration", jmse);
        }
    }
    
    //----------------------------------------------------------------------
    // setAutoSave
    //----------------------------------------------------------------------
    
    /**
     * Autosaves the server configuration
     * @param enabled boolean indicating if autosave is enabled. If true,
     * the server will save its configuration to persistent file on disk after each modification, 
     * for example, creation of a destination.
     */
    public void setAutoSave(boolean enabled)
    {
        // Forwards to the messenger. The constructor has already enabled autosave.
        messenger.setAutoSave(enabled);
    }

    /**
     * Indicates whether the the auto save feature is enabled.
     */
    public boolean isAutoSave()
    {
        return messenger.isAutoSave();
    }

    //----------------------------------------------------------------------
    // getInfo
    //----------------------------------------------------------------------
    
    /**
     * Retrieves the server information
     * @return ServerInfo object containing server information
     * @throws TibjmsAdminException if an error occurs
     */
    public ServerInfo getInfo() throws TibjmsAdminException 
    {
        ServerInfo result    = null;

        try {
            // An empty request; the reply holds all the server info fields.
            MapMessage message = messenger.getMapMessage();
            MapMessage infoMessage = messenger.sendRequest(_ADMIN_GET_SERVER_INFO, 
                                                      message);
            // ServerInfo gets the messenger and the URL as well as the reply.
            result = new ServerInfo(infoMessage, URL, messenger);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving server info.", jmse);
        }
        return result;
    }

    /**
     * Returns null, not an exception, when the server answers with status 20. Any other
     * TibjmsAdminException is wrapped again with a state-specific message, and a JMSException is
     * wrapped the same way.
     */
    public StateInfo getStateInfo() throws TibjmsAdminException
    {
        StateInfo result    = null;

        try {
            MapMessage message = messenger.getMapMessage();
            MapMessage infoMessage = messenger.sendRequest(_ADMIN_GET_STATE_INFO, 
                                                      message);
            result = new StateInfo(infoMessage);
        }
        catch (TibjmsAdminException jmse){
            // status 20 yields null instead of an error
            if (jmse.status == 20)
                return null;
            // The original TibjmsAdminException becomes the cause of the new one, so its status
            // stays reachable through the cause chain.
            throw new TibjmsAdminException("Error retrieving server state.", jmse);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving server state.", jmse);       
        }
        return result;
    }


   //----------------------------------------------------------------------
    // updateServer
    //----------------------------------------------------------------------
    
    /**
     * Updates server configuration with changes made to the respective
     * ServerInfo object.
     * @param info ServerInfo object containing server information
     * @throws TibjmsAdminException if an error occurs
     * @throws IllegalArgumentException if ServerInfo object is null
     */
    public void updateServer(ServerInfo info) 
                             throws TibjmsAdminException, IllegalArgumentException
    {
        // Checked before any message is built, so a null info never reaches the messenger.
        if(info == null)
        {
            throw new IllegalArgumentException("Error updating server, info is null");
        }

        try {
            MapMessage message = messenger.getMapMessage();
            // info writes its own fields into the request before it is sent.
            info.pack(message);
            messenger.sendRequest(_ADMIN_SET_SERVER, message);
            // Runs only after sendRequest returns. If the request fails, the changes stay recorded
            // on the info object.
            info.resetChanges();
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error updating server info.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // restart
    //----------------------------------------------------------------------
    
    /**
     * This feature is no longer supported.
     * @throws TibjmsAdminException
     */
    @Deprecated
    public void restart() throws TibjmsAdminException
    {
        // Always throws, whatever the state of the connection.
        throw new TibjmsAdminException("restart is not supported.");
    }

    //----------------------------------------------------------------------
    // shutdown
    //----------------------------------------------------------------------
    
    /**
     * Shutdown the server.
     * @throws TibjmsAdminException if an error occurs
     */
    public void shutdown() throws TibjmsAdminException
    {
        try{
            MapMessage request = messenger.getMapMessage();
            // Shutdown goes through sendShutdownRequest rather than the usual sendRequest.
            messenger.sendShutdownRequest(_ADMIN_SHUTDOWN, request);

            // disconnect this client right away,
            // as this message is the last one
            // sent by this admin connection
            try{
                // Any failure while disconnecting is ignored. A failure of the shutdown request
                // itself is still reported by the outer catch.
                messenger.disconnect();
            }catch(JMSException jmse){}

        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error shutting down server.", jmse);
        }
    }   

    //----------------------------------------------------------------------
    // rotateLog
    //----------------------------------------------------------------------
    
    /**
     * Rotates the server log
     * @throws TibjmsAdminException if an error occurs
     */
    public void rotateLog() throws TibjmsAdminException
    {
        try{
            MapMessage message = messenger.getMapMessage();
            // Empty request; the code alone asks for log rotation.
            messenger.sendRequest(_ADMIN_ROTATE_LOG, message);
        }
        catch (JMSException jmse){          
            throw new TibjmsAdminException("Error rotating the log", jmse);
        }
    }

    //----------------------------------------------------------------------
    // updateCRL
    //----------------------------------------------------------------------
    
    /**
     * Updates Certificate Revocation List (CRL)
     * @throws TibjmsAdminException if an error occurs
     */
    public void updateCRL() throws TibjmsAdminException
    {
        try{
            MapMessage message = messenger.getMapMessage();
            // Empty request; the code alone asks the server to reload the CRL.
            messenger.sendRequest(_ADMIN_LOAD_CRL, message);
        }
        catch (JMSException jmse){
            
            throw new TibjmsAdminException("Error updating CRL", jmse);
        }
    }
    //----------------------------------------------------------------------
    // createCMListener
    //----------------------------------------------------------------------

    public void createCMListener(CMListenerInfo info) 
                                         throws TibjmsAdminException,
                            IllegalArgumentException
    {
        // A null info gives IllegalArgumentException. A missing name or subject instead gives
        // TibjmsAdminException, so callers must handle two exception kinds.
        if(info == null)
        {
            throw new IllegalArgumentException("Error creating Tibrvcm " +
                                                                "listener, null CMListenerInfo object");
        }
        // Name and subject are each checked for null and for length 0. For example, subject "" is
        // rejected before anything is sent.
        if ((info.name == null) || (info.subject == null) ||
            (info.name.length() == 0) || (info.subject.length() == 0)){
            throw new TibjmsAdminException("Error creating Tibrvcm listener, " +
                                                                "CMListenerInfo object name or " +
                                                                "subject not set");
        }


        try {
            MapMessage message  = messenger.getMapMessage();
            // The listener data is sent as packed by CMListenerInfo. Nothing from the reply is
            // returned.
            info.pack(message);
            message = messenger.sendRequest(_ADMIN_CREATE_RVCMLISTENER, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error creating Tibrvcm listener", jmse);
        }
    }

    //----------------------------------------------------------------------
    // deleteCMListener
    //----------------------------------------------------------------------

    public void deleteCMListener(CMListenerInfo info) 
                                         throws TibjmsAdminException,
                            IllegalArgumentException
    {
        // Same validation as createCMListener: IllegalArgumentException for null info,
        // TibjmsAdminException for an empty name or subject.
        if(info == null)
        {
            throw new IllegalArgumentException("Error deleting Tibrvcm " +
                                                                "listener, null CMListenerInfo object");
        }
        
        // Both fields are required for deletion too, so an entry obtained from getCMListeners can
        // be passed back directly.
        if ((info.name == null) || (info.subject == null) ||
            (info.name.length() == 0) || (info.subject.length() == 0)){
            throw new TibjmsAdminException("Error deleting Tibrvcm listener, " +
                                                                "CMListenerInfo object name or " +
                                                                "subject not set");
        }

        try {
            MapMessage message  = messenger.getMapMessage();
            // The packed info identifies the listener to delete.
            info.pack(message);
            message = messenger.sendRequest(_ADMIN_DELETE_RVCMLISTENER, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error deleting Tibrvcm listener", jmse);
        }
    }
    //----------------------------------------------------------------------
    // getCMListeners
    //----------------------------------------------------------------------

    public CMListenerInfo[] getCMListeners() throws TibjmsAdminException
    {
        try {
            MapMessage message  = messenger.getMapMessage();
            // The reply holds the listeners by index. CMListenerInfo.fromMsg reads entry i and
            // returns null when there is none.
            message = messenger.sendRequest(_ADMIN_SHOW_RVCMLISTENERS, message);

            Vector cmListeners = new Vector();

            int i = 0;
            // Reading stops at the first missing index. If entries 0 and 1 exist, fromMsg(message,
            // 2) returns null and two listeners come back.
            CMListenerInfo info = CMListenerInfo.fromMsg(message, i);
            while (info != null)
            {
                cmListeners.addElement(info);
                i++;
                info = CMListenerInfo.fromMsg(message, i);
            }

            // Copies the Vector into a typed array. An empty reply gives an array of length 0, not
            // null.
            CMListenerInfo[] listenerArray = new CMListenerInfo[cmListeners.size()];
            for (i=0; i < cmListeners.size(); i++)
            {
                listenerArray[i] = (CMListenerInfo) cmListeners.elementAt(i);
            }

            return listenerArray;
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving Tibrvcm listener info", jmse);
        }
    }

    //----------------------------------------------------------------------
    // getCMLedger
    //----------------------------------------------------------------------

    public CMLedgerSubjectInfo[] getCMLedger(String patternSubject) 
                                        throws TibjmsAdminException
    {
        // The one-argument form sends no "tport" property, so no transport filter is applied.
        return getCMLedgerInt(null, patternSubject);
    }

    public CMLedgerSubjectInfo[] getCMLedger(String trsport, 
                                        String patternSubject) 
                                        throws TibjmsAdminException
    {
        // An explicit transport must be non-empty. Only the one-argument form leaves it out.
        if ((trsport == null) || (trsport.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving Tibrvcm " +
                                                                "ledger, invalid name");
        return getCMLedgerInt(trsport, patternSubject);
    }

    private CMLedgerSubjectInfo[] getCMLedgerInt(String transport, 
                                        String patternSubject) 
                                        throws TibjmsAdminException
    {
        try {
            MapMessage message  = messenger.getMapMessage();
            // Transport and pattern go out as message properties, not map fields as in most other
            // requests.
            if (transport != null)
                message.setStringProperty("tport", transport);
            // A null or empty pattern is replaced by ">".
            if ((patternSubject == null) || (patternSubject.length() == 0))
                message.setStringProperty("pattern", ">");
            else
                message.setStringProperty("pattern", patternSubject);
            
            message = messenger.sendRequest(_ADMIN_GET_RVCMLEDGER, message);

            Vector ledgerVec = new Vector();
            CMLedgerSubjectInfo info = null;
            // Each map entry of the reply is one subject's ledger data. The entry names are used
            // only to fetch the values.
            Enumeration names = message.getMapNames();
            
            while (names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                Object obj = message.getObject(name);
                // A single entry that is not a MapMessage aborts the whole call. That
                // TibjmsAdminException is not a JMSException, so it escapes the catch below
                // unchanged.
                if (!(obj instanceof MapMessage))
                    throw new TibjmsAdminException("Invalid reply");
                MapMessage msg = (MapMessage) obj;
                info = new CMLedgerSubjectInfo(msg);
                ledgerVec.addElement(info);
            }

            // Copies the entries in the order getMapNames returned them; no sorting is done.
            CMLedgerSubjectInfo[] ledger = new CMLedgerSubjectInfo[ledgerVec.size()];
            for (int i = 0; i < ledgerVec.size(); i++)
                ledger[i] = (CMLedgerSubjectInfo) ledgerVec.elementAt(i);
            return ledger;
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving Tibrvcm ledger info", jmse);
        }
    }

    //----------------------------------------------------------------------
    // routes
    //----------------------------------------------------------------------

    public RouteInfo getRoute(String name) throws TibjmsAdminException,
                                                                  TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((name == null) || (name.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving route, " +
                                                                    "invalid name");
        RouteInfo result = null;

        try{
            MapMessage getRouteMessage = messenger.getMapMessage();
            getRouteMessage.setString("name", name);
            MapMessage responseMessage = messenger.sendRequest(_ADMIN_GET_ROUTE,
                                                             getRouteMessage);

            // When the "found" property is false the method returns null rather than throwing.
            boolean found = responseMessage.getBooleanProperty("found");
            if(found){
                result = new RouteInfo(responseMessage);
            }
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving route.", jmse);
        }

        return result;
    }
    public RouteInfo[] getRoutes() throws TibjmsAdminException
    {
        RouteInfo[] result = null;

        try{
            MapMessage getRoutesMessage = messenger.getMapMessage();
            // The "details" property is set on every route listing request.
            getRoutesMessage.setBooleanProperty("details", true);
            MapMessage responseMessage = messenger.sendRequest(_ADMIN_GET_ROUTES,
                                                             getRoutesMessage);
            //unpack message
            int n;
            // "n" gives the route count, and the routes are stored under r0 to r(n-1). With n = 0
            // the result is an empty array.
            n = AdminUtils.getInt(responseMessage, "n");
            result = new RouteInfo[n];
            for(int i = 0; i < n; i++){
                result[i] = new RouteInfo((MapMessage)responseMessage.
                                                                    getObject("r" + i));
            }
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving routes.", jmse);
        }
        return result;
    }
    public RouteInfo createRoute(RouteInfo route) 
                                                throws TibjmsAdminException,
                                                                IllegalArgumentException
    {
        // Validation order: null object, name, URL, zone name, then zone type. All but the first
        // throw TibjmsAdminInvalidNameException.
        if(route == null)
            throw new IllegalArgumentException("Error creating route, " +
                                                             "null RouteInfo object");
        if ((route.getName() == null) || (route.getName().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating route, " +
                                                     "invalid name");
        if ((route.getURL() == null) || (route.getURL().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating route, " +
                                                     "invalid url");
        if ((route.getZoneName() == null) || 
            (route.getZoneName().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating route, " +
                                                     "invalid zone name");
        // Only zone types 0 and 1 are accepted, so 2 or -1 is rejected locally.
        if ((route.getZoneType() < 0) || (route.getZoneType() > 1))
            throw new TibjmsAdminInvalidNameException("Error creating route, " +
                                                     "invalid zone type");
        try{   
            MapMessage createRouteMessage = messenger.getMapMessage();
            // The route fills the request itself, and the reply to creation is not read.
            route.pack(createRouteMessage);
            messenger.sendRequest(_ADMIN_CREATE_ROUTE, createRouteMessage);
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error creating route.", jmse);
        }
        // The result is fetched again by name, so it shows what the server stored. It is null if
        // the server cannot find the route.
        return getRoute(route.getName());
    }
    public void updateRoute(RouteInfo route) 
                                                throws TibjmsAdminException,
                                                                IllegalArgumentException
    {
        // There is no name check here; the server is the one to reject an unknown route.
        if(route == null)
            throw new IllegalArgumentException("Error updating route, " +
                                                                     "routeInfo is null");

        try {
            MapMessage  message = messenger.getMapMessage();
            // Property removals go out in their own request first. If that request fails, the
            // update request is never sent.
            route.packRemoves(message);
            message = messenger.sendRequest(_ADMIN_REMOVEPROP_ROUTE, message);

            // A new message is needed because the first one has already been sent.
            message = messenger.getMapMessage();
            route.pack(message);
            message = messenger.sendRequest(_ADMIN_UPDATE_ROUTE, message);
            route = new RouteInfo(message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error updating route.", jmse);
        }
    }
    public void destroyRoute(String name) 
                                                throws TibjmsAdminException,
                                                                TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((name == null) || (name.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying route, " +
                                                                    "invalid name");
        try{                                           
            MapMessage destroyRouteMessage = messenger.getMapMessage();
            destroyRouteMessage.setString("name", name);
            messenger.sendRequest(_ADMIN_DELETE_ROUTE,
                                                 destroyRouteMessage);
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error destroying route.", jmse);
        }
    }

    //----------------------------------------------------------------------
    //  getConnections
    //----------------------------------------------------------------------
    /**
     * returns an array of all connections to the server
     * @return an array of ConnectionInfo objects
     * @throws TibjmsAdminException
     */
    public ConnectionInfo[] getConnections() throws TibjmsAdminException
    {
        // No host or user filter, and type 0.
        return getConnections(null, null, 0);
    }

    /**
     * returns an array of connections to the server for the given user / host
     * @return an array of ConnectionInfo objects
     * @throws TibjmsAdminException
     */
    public ConnectionInfo[] getConnections(String user, String host) throws TibjmsAdminException
    {
        // The public order is (user, host), but the internal method takes (host, user); the call
        // swaps them to match.
        return getConnections(host, user, 0);
    }

    /**
     * returns an array of all system connections to the server
     * @return an array of ConnectionInfo objects
     * @throws TibjmsAdminException
     */
    public ConnectionInfo[] getSystemConnections() throws TibjmsAdminException
    {
        // Differs from getConnections() only in passing 999 instead of 0 as "dt".
        return getConnections(null, null, 999);
    }

    // method to communicate with server
    ConnectionInfo[] getConnections(String host, String user, int destType) 
            throws TibjmsAdminException {
        ConnectionInfo[] result = null;


        try{
            MapMessage getConnectionsMessage = messenger.getMapMessage();
            // Host and username are sent only when non-null, while "dt" is always sent.
            if (host != null)
                getConnectionsMessage.setString("host", host);
            if (user != null)
                getConnectionsMessage.setString("username", user);
            getConnectionsMessage.setInt("dt", destType);
            MapMessage responseMessage = messenger.sendRequest(_ADMIN_GET_CONNECTIONS, 
                                                          getConnectionsMessage);
            
            // "n" sizes the array and the connections sit under c0 to c(n-1). With n = 0 the
            // result is an empty array.
            result = new ConnectionInfo[AdminUtils.getInt(responseMessage,
                                                                        "n")];
            for(int i = 0; i < result.length; i++){
                MapMessage connectionMessage = 
                    (MapMessage)responseMessage.getObject("c" + i);
                result[i] = new ConnectionInfo(connectionMessage);           
            }
            
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving Connection " +
                                 "info.", jmse);
        }
        return result;
    }

    
    //----------------------------------------------------------------------
    // destroyConnection
    //----------------------------------------------------------------------
    
    /**
     * Destroys a connection with the given unique ID
     * @param id unique identifier of the connection
     * @throws TibjmsAdminException if an error occurs
     * 
     */
    public void destroyConnection(long id) throws TibjmsAdminException
    {
        try{
            MapMessage message  = messenger.getMapMessage();
            // The connection ID goes out as a long field, as returned by ConnectionInfo or
            // getConnectionId.
            message.setLong("connID", id);
            messenger.sendRequest(_ADMIN_DELETE_CONNECTION, message);
        }
        catch (JMSException jmse){
            // Java allows this second catch only because TibjmsAdminException is not a subtype of
            // JMSException. Server errors therefore come here: status 35 makes the method return
            // normally, and any other status is rethrown unchanged.
            throw new TibjmsAdminException("Error destroying connection.", jmse);
        }
        catch (TibjmsAdminException e)
        {
            // status 35 is ignored
            if (e.getStatus() == 35)
                return;
            else
                throw e;
        }

    }

    //----------------------------------------------------------------------
    // createDestination
    //----------------------------------------------------------------------
    
    DestinationInfo createDestination(DestinationInfo info) throws TibjmsAdminException
    {
        // Shared by createQueue and createTopic. A null argument gives IllegalArgumentException
        // and an empty name gives TibjmsAdminInvalidNameException.
        if(info == null)
        {
            throw new IllegalArgumentException("Error creating destination, " +
                                                                "null destination");
        }
        if((info.getName() == null) || (info.getName().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating destination, " +
                                                                    "invalid name");
        try {
            MapMessage message  = messenger.getMapMessage();
            // The destination packs itself with the messenger's help before the request is sent.
            info.pack(messenger, message);
            message = messenger.sendRequest(_ADMIN_CREATE_DESTINATION, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error creating destination.", jmse);
        }   

        // Fetches the destination again by name and type, so the caller gets the server's view. It
        // may be null if the server cannot find it.
        return getDestination(info.getName(), info.getType());
    }

    //----------------------------------------------------------------------
    // getDestination
    //----------------------------------------------------------------------
    
    protected DestinationInfo getDestination(String destinationName, int destinationType) 
                        throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((destinationName == null) || (destinationName.length() == 0)){
            throw new TibjmsAdminInvalidNameException("Error retrieving destination, " +
                                                                  "invalid name");
        }
        DestinationInfo result = null;
        try {

            MapMessage message  = messenger.getMapMessage();
            message.setString("dn", destinationName);
            message.setInt("dt", destinationType);
            MapMessage infoMessage  = messenger.sendRequest(_ADMIN_GET_DESTINATION,
                                                            message);
            // A false "found" gives null, and so does any type other than 1 or 2, because neither
            // branch runs.
            boolean found = infoMessage.getBooleanProperty("found"); 
            if(found){
                if(destinationType == 1){
                    result = new QueueInfo(infoMessage);
                } else if(destinationType == 2){
                    result = new TopicInfo(infoMessage);
                }
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving destination.", jmse);
        }   

        return result;
    }

    /**
     * Orders destinations by String.compareTo on their names. This is case-sensitive, so "Z" sorts
     * before "a".
     */
    private class DestinationComparator implements Comparator
    {
        public int compare(Object x, Object y)
        {
            DestinationInfo dx = (DestinationInfo)x;
            DestinationInfo dy = (DestinationInfo)y;

            return dx.getName().compareTo(dy.getName());
        }
    }

    //----------------------------------------------------------------------
    // getDestinations - three forms
    //----------------------------------------------------------------------

    DestinationInfo[] getDestinations(String filter, int type) throws TibjmsAdminException
    {
        // Uses scope 4, which sends no "permType", and no details.
        return getDestinations(filter, type, 4, false);
    }
    DestinationInfo[] getDestinations(String filter, int type, int scope, boolean details)
                                                       throws TibjmsAdminException 
    {
        // No cursor position or page size, so the non-cursor request codes are used.
        return getDestinations(filter, type, scope, details, 0, 0);
    }
    
    /**
     * Sends one listing request and turns its reply into a QueueInfo[] or TopicInfo[]. Without a
     * cursor the whole match set comes back sorted by name. With a cursor position each call
     * returns one page in server order and updates nextDestCursorId and lastDestCursorFinished, so
     * the calls must follow the order FIRST, then NEXT repeatedly, then optionally LAST.
     */
    DestinationInfo[] getDestinations(String filter, int type, int scope, boolean details,
                                      int position, int pageSize)
                                                 throws TibjmsAdminException 
    {
        DestinationInfo[] result    = null;

        // Stays 0 unless the reply carries "nextid". Sorting later depends on this value.
        long newNextId = 0;
        // Default for a plain, non-cursor listing. Details or a cursor position change it below.
        int request = _ADMIN_GET_DESTINATIONS_OLD;
        ArrayList dests = new ArrayList();
        try {

            MapMessage message  = messenger.getMapMessage();
            // The pattern is sent as given; getQueues() and getTopics() pass "".
            message.setString("pattern", filter);
            message.setInt("dt", type);
            // "ia" is true on every listing request.
            message.setBoolean("ia", true);
            // Maps scope to "permType": 1 gives 2, 2 gives 4 and 3 gives 6 (= 2|4), while 4 sends
            // nothing. Any other scope throws IllegalArgumentException before a request is sent.
            if (scope != 4)
            {
                int pvalue;
                if (scope == 3)
                    pvalue = 6;
                else if (scope == 1)
                    pvalue = 2;
                else if (scope == 2)
                    pvalue = 4;
                else
                    throw new IllegalArgumentException("Invalid permanence type");
                message.setInt("permType", pvalue);
            }
            // Statistics replace the plain listing unless a cursor changes the code again.
            if (details)
                request = _ADMIN_GET_STAT_DEST_OLD;
            // Position 0 or below skips all cursor handling, so the cursor fields are left
            // untouched.
            if (position > 0){
                Object key = null;

                // The position decides the field name that carries the page size. For example,
                // NEXT with pageSize 50 sets "next" = 50.
                if (position == DEST_CURSOR_FIRST)
                    key = "first";
                else if (position == DEST_CURSOR_NEXT)
                    key = "next";
                else if (position == DEST_CURSOR_LAST)
                    key = "last";
                else
                    throw new TibjmsAdminException("Invalid cursorPosition");

                // Any cursor request needs a positive page size; 0 or below throws.
                if (pageSize > 0)
                    message.setInt((String)key, pageSize);
                else
                    throw new TibjmsAdminException("Invalid cursorSize");

                // A second FIRST while a cursor is open is refused. A successful FIRST clears the
                // end-of-list flag left by an earlier cursor.
                if (position == DEST_CURSOR_FIRST) {
                    if (nextDestCursorId != 0)
                        throw new TibjmsAdminException("Illegal State - current cursor still open");
                    lastDestCursorFinished = false;
                }

                // already reached end of list, just return null
                if (lastDestCursorFinished)
                    return null;

                // error if next or last were requested and there 
                // isn't a valid cursor
                if (((position == DEST_CURSOR_NEXT) || 
                    (position == DEST_CURSOR_LAST)) &&
                    (nextDestCursorId == 0))
                    throw new TibjmsAdminException("No active cursor");

                // The stored cursor ID is sent back so the server continues the same listing.
                // After FIRST it is 0 and nothing is sent.
                if (nextDestCursorId > 0)
                    message.setLong("nextid", nextDestCursorId);
                // LAST closes the client cursor before the request. Even if the request fails, a
                // new FIRST is allowed afterwards.
                if (position == DEST_CURSOR_LAST)
                    nextDestCursorId = 0;
                // Cursor requests use the newer codes, including the statistics one when details
                // are wanted.
                request = _ADMIN_GET_DESTINATIONS;
                if (details)
                    request = _ADMIN_GET_STAT_DEST;
            }
            // Each map entry of the reply is one destination's MapMessage, whatever its key.
            MapMessage infoMessage  = messenger.sendRequest(request, message);
            Enumeration names = infoMessage.getMapNames();
            while (names.hasMoreElements()){
                String name = (String)names.nextElement();
                MapMessage msg = (MapMessage)infoMessage.getObject(name);
                DestinationInfo info = null;    
                // Type 1 builds QueueInfo and type 2 builds TopicInfo. Any other type adds null
                // here and ends in "Bad destination type" after the reply has been read.
                if(type == 1)
                {
                    info = new QueueInfo(msg);
                } else if (type == 2) {
                    info = new TopicInfo(msg);
                }
                dests.add(info);
            }
            // Example: FIRST with page size 100 gets nextid 57, so the cursor becomes 57. A later
            // NEXT sends nextid 57 and gets -1, so the cursor returns to 0 and the finished flag
            // is set. The next NEXT then returns null.
            if (infoMessage.propertyExists("nextid"))
            {
                newNextId = infoMessage.getLongProperty("nextid");
                nextDestCursorId = newNextId == -1 ? 0 : newNextId;
                // Only FIRST and NEXT set the finished flag. LAST has already cleared the cursor.
                if ((position == DEST_CURSOR_NEXT) ||
                    (position == DEST_CURSOR_FIRST))
                {
                    // at end when server returns -1.
                    if (newNextId == -1){
                        lastDestCursorFinished = true;
                    }
                }
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving Destinaion info.", jmse);
        }   
        
        // The array is built with the concrete element type so that the callers' casts to
        // QueueInfo[] or TopicInfo[] succeed at run time.
        if(type == 1)
        {
            result = new QueueInfo[dests.size()];
            dests.toArray(result);
            // Sorted only when no non-zero "nextid" came back, in practice the non-cursor
            // listings. Cursor pages keep the server's order so they join up across calls.
            if (newNextId == 0)
                Arrays.sort(result, new DestinationComparator());
            return result;
        } else if (type == 2) {
            result = new TopicInfo[dests.size()];
            dests.toArray(result);
            if (newNextId == 0)
                Arrays.sort(result, new DestinationComparator());
            return result;
        }
        else 
            throw new TibjmsAdminException("Bad destination type."); 
    }

    //----------------------------------------------------------------------
    // destroyDestination
    //----------------------------------------------------------------------

    void destroyDestination(String destinationName, int destinationType)
                                                       throws TibjmsAdminException, 
                                                              TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((destinationName == null) || (destinationName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying destination, " +
                                                                    "invalid name");
        try {
                                                 
            MapMessage message  = messenger.getMapMessage();
            // Name and type together pick the destination, since a queue and a topic can share a
            // name.
            message.setString("dn", destinationName);
            message.setInt("dt", destinationType);
            messenger.sendRequest(_ADMIN_DELETE_DESTINATION, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error destroying destination.", jmse);
        }   
    }

    //----------------------------------------------------------------------
    // destroyDestinations
    //----------------------------------------------------------------------
    
    void destroyDestinations(String destFilter, int destType) throws TibjmsAdminException, 
                                                                        TibjmsAdminInvalidNameException
    {
        // The pattern must be non-empty, so a call with "" cannot be sent here.
        if((destFilter == null) || (destFilter.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying destinations, " +
                                                                    "invalid pattern");
        try {
                                                 
            MapMessage message  = messenger.getMapMessage();
            message.setString("pattern", destFilter);
            message.setInt("dt", destType);
            messenger.sendRequest(_ADMIN_DELETE_DESTINATIONS, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error destroying destinations.", jmse);
        }   
    }

    //----------------------------------------------------------------------
    // purgeDestinations
    //----------------------------------------------------------------------

    void purgeDestinations(String destFilter, int destType)
        throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        // The pattern must be non-empty, as for destroyDestinations.
        if((destFilter == null) || (destFilter.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error purging destinations, " +
                                                                    "invalid pattern");
        
        try {                                        
            MapMessage message  = messenger.getMapMessage();
            message.setString("pattern", destFilter);
            message.setInt("dt", destType);
            messenger.sendRequest(_ADMIN_PURGE_DESTINATIONS, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error purging destinations.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // purgeDestination
    //----------------------------------------------------------------------

    void purgeDestination(String destinationName, int destinationType)
                                                    throws TibjmsAdminException,
                                                                  TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((destinationName == null) || (destinationName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error purging destination, " +
                                                                    "invalid name");

        try {
                                                 
            MapMessage message  = messenger.getMapMessage();
            message.setString("dn", destinationName);
            message.setInt("dt", destinationType);
            messenger.sendRequest(_ADMIN_PURGE_DESTINATION, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error purging destination.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // updateDestination
    //----------------------------------------------------------------------
    
    void updateDestination(DestinationInfo destination)
                                               throws TibjmsAdminException,
                                                      IllegalArgumentException
    {
        // Only null is checked here, unlike createDestination, which also checks the name.
        if(destination == null)
        {
            throw new IllegalArgumentException("Error updating destination, " +
                                                               "null destination");
        }

        try {
            MapMessage message  = messenger.getMapMessage();
            // The same pack call as creation, sent with the update code.
            destination.pack(messenger, message);
            messenger.sendRequest(_ADMIN_UPDATE_DESTINATION, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error updating destination.", jmse);
        }
    }

    //public queue methods

    public QueueInfo createQueue(QueueInfo destination) throws TibjmsAdminException
    {
        // The cast holds because createDestination fetches type 1 for a QueueInfo argument. It
        // returns null if the fetch finds nothing.
        return (QueueInfo) createDestination(destination);
    }
    public void updateQueue(QueueInfo destination) 
                              throws TibjmsAdminException, IllegalArgumentException
    {
        updateDestination(destination);
    }

    
    public void destroyQueue(String queueName) throws TibjmsAdminException, 
                                                                  TibjmsAdminInvalidNameException
    {
        // Type 1 selects queues in every generic destination method.
        destroyDestination(queueName, 1);
    }

    public void destroyQueues(String queueName) throws TibjmsAdminException, 
                                                              TibjmsAdminInvalidNameException
    {
        destroyDestinations(queueName, 1);
    }

    public QueueInfo getQueue(String queueName) throws TibjmsAdminException, 
                                                                  TibjmsAdminInvalidNameException
    {
        return (QueueInfo) getDestination(queueName, 1);
    }

    public QueueInfo[] getQueues(String pattern, int scope, int position, int pageSize) 
                                                   throws TibjmsAdminException
    {
        // Paged form; see the cursor rules of the six-argument getDestinations.
        return (QueueInfo[]) getDestinations(pattern, 1, scope, 
                                                false, position, pageSize);
    }

    public QueueInfo[] getQueues(String pattern, int scope) 
                                                   throws TibjmsAdminException
    {
        // Scope form without paging; the result is sorted by name.
        return (QueueInfo[]) getDestinations(pattern, 1, scope, false);
    }

    public QueueInfo[] getQueues(String pattern) throws TibjmsAdminException
    {
        // Scope 4, so no permanence filter is sent.
        return (QueueInfo[]) getDestinations(pattern, 1);
    }

    public QueueInfo[] getQueues() throws TibjmsAdminException
    {
        // Sends an empty pattern, as getQueuesStatistics() does.
        return (QueueInfo[]) getDestinations("", 1);
    }

    public void purgeQueue(String queueName) throws TibjmsAdminException, 
                                                                TibjmsAdminInvalidNameException
    {
        // Empties the named queue through the generic method with type 1.
        purgeDestination(queueName, 1);
    }

    public void purgeQueues(String pattern) throws TibjmsAdminException, 
                                                         TibjmsAdminInvalidNameException
    {
        // Purges every queue matching the pattern; an empty pattern is rejected.
        purgeDestinations(pattern, 1);
    }

    //public topic methods

    public TopicInfo createTopic(TopicInfo destination) throws TibjmsAdminException
    {
        // Type 2 is taken from the TopicInfo, so the re-fetch builds a TopicInfo.
        return (TopicInfo) createDestination(destination);
    }
    public void updateTopic(TopicInfo destination) 
                                throws TibjmsAdminException, IllegalArgumentException
    {
        updateDestination(destination);
    }

    public void destroyTopic(String topicName) throws TibjmsAdminException, 
                                                               TibjmsAdminInvalidNameException
    {
        // Type 2 selects topics in every generic destination method.
        destroyDestination(topicName, 2);
    }

    public void destroyTopics(String topicName) throws TibjmsAdminException, 
                                                               TibjmsAdminInvalidNameException
    {
        destroyDestinations(topicName, 2);
    }

    public TopicInfo getTopic(String topicName) throws TibjmsAdminException, 
                                                                    TibjmsAdminInvalidNameException
    {
        return (TopicInfo) getDestination(topicName, 2);
    }

    public TopicInfo[] getTopics(String pattern, int scope, int position, int pageSize) 
                                                  throws TibjmsAdminException
    {
        // Paged form for topics; it shares the cursor fields with the queue listings, so only one
        // listing can be paged at a time.
        return (TopicInfo[]) getDestinations(pattern, 2, scope, false,
                                                position, pageSize);
    }

    public TopicInfo[] getTopics(String pattern, int scope) 
                                                  throws TibjmsAdminException
    {
        return (TopicInfo[]) getDestinations(pattern, 2, scope, false);
    }

    public TopicInfo[] getTopics(String pattern) throws TibjmsAdminException
    {
       // Scope 4 with no details; the result is sorted by name.
       return (TopicInfo[]) getDestinations(pattern, 2);
    }

    public TopicInfo[] getTopics() throws TibjmsAdminException
    {
        // Sends an empty pattern, as getTopicsStatistics() does.
        return (TopicInfo[]) getDestinations("", 2);
    }

    public void purgeTopic(String topicName) throws TibjmsAdminException, 
                                                               TibjmsAdminInvalidNameException
    {
        // Empties the named topic through the generic method with type 2.
        purgeDestination(topicName, 2);
    }

    public void purgeTopics(String pattern) throws TibjmsAdminException, 
                                                        TibjmsAdminInvalidNameException
    {
        // Purges every topic matching the pattern; an empty pattern is rejected.
        purgeDestinations(pattern, 2);
    }

    //----------------------------------------------------------------------
    // createUser
    //----------------------------------------------------------------------
    
    public UserInfo createUser(UserInfo user) throws TibjmsAdminException, 
                                                   TibjmsAdminInvalidNameException,
                                                   TibjmsAdminNameExistsException
    {
        // A null user gives IllegalArgumentException, while an empty name gives
        // TibjmsAdminInvalidNameException.
        if(user == null)
        {
            throw new IllegalArgumentException("Error creating user, " +
                                                               "user null");
        }
        if((user.getName() == null) || (user.getName().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating user, " +
                                                                    "invalid user name");
        try {
            MapMessage message  = messenger.getMapMessage();
            // The user writes its own fields into the request before it is sent.
            user.pack(message);
            messenger.sendRequest(_ADMIN_CREATE_USER, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error creating user.", jmse);
        }   

        // The result is fetched again by name; null if the server does not find the user.
        return getUser(user.getName());
    }

    //----------------------------------------------------------------------
    // destroyUser
    //----------------------------------------------------------------------
    
    public void destroyUser(String userName) throws TibjmsAdminException, 
                                                     TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((userName == null) || (userName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying user, " +
                                                                    "invalid user name");
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", userName);
            messenger.sendRequest(_ADMIN_DELETE_USER, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error destroying user.", jmse);
        }
    }


    //----------------------------------------------------------------------
    // updateUser
    //----------------------------------------------------------------------
    
    public void updateUser(UserInfo userInfo) 
                             throws TibjmsAdminException, IllegalArgumentException
    {
        // Only null is checked; the name is left for the server to judge.
        if(userInfo == null)
        {
            throw new IllegalArgumentException("Error updating user, " +
                                                                  "userInfo is null");
        }
        try {
            MapMessage message = messenger.getMapMessage();
            userInfo.pack(message);
            messenger.sendRequest(_ADMIN_UPDATE_USER, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error updating user.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // getUser
    //----------------------------------------------------------------------
    
    public UserInfo getUser(String userName) throws TibjmsAdminException, 
                                                    TibjmsAdminInvalidNameException
    {
        if((userName == null) || (userName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving user, " +
                                                                    "invalid name");
        UserInfo result = null;                                                    
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", userName);
            MapMessage infoMessage  = messenger.sendRequest(_ADMIN_GET_USER, message);
            // A false "found" gives null.
            boolean found = infoMessage.getBooleanProperty("found");
            if(found){
                result = new UserInfo(infoMessage);
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving user.", jmse);
        }
        return result;
    }

    //----------------------------------------------------------------------
    // unpackUsers
    //----------------------------------------------------------------------
    
    protected static UserInfo[] unpackUsers(MapMessage resultMessage) throws JMSException
    {
        // Static helper that reads "n" and the users stored under u0 to u(n-1). With n = 0 it
        // returns an empty array.
        UserInfo[] result = new UserInfo[AdminUtils.getInt(resultMessage, "n")];
        for(int i = 0; i < result.length; i++){
            MapMessage userMessage = 
                (MapMessage)resultMessage.getObject("u" + i);
            result[i] = new UserInfo(userMessage);
        }
        return result;
    }
    
    //----------------------------------------------------------------------
    // getUsers
    //----------------------------------------------------------------------
    
    public UserInfo[] getUsers() throws TibjmsAdminException
    {
        UserInfo[] result = null;                                                    
        try {
            MapMessage message  = messenger.getMapMessage();
            MapMessage resultMessage = messenger.sendRequest(_ADMIN_GET_USERS, message);
            // The JMSException thrown by unpackUsers is wrapped by the catch below.
            result = unpackUsers(resultMessage);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving users.", jmse);
        }
        return result;
    }

    //----------------------------------------------------------------------
    // createGroup
    //----------------------------------------------------------------------
    
    public GroupInfo createGroup(GroupInfo group) 
                                    throws TibjmsAdminException, TibjmsAdminInvalidNameException,
                                         TibjmsAdminNameExistsException
    {
        // A null group gives IllegalArgumentException, while an empty name gives
        // TibjmsAdminInvalidNameException.
        if(group == null)
        {
            throw new IllegalArgumentException("Error creating group, " +
                                                               "null group");
        }
        if((group.getName() == null) || (group.getName().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating group, " +
                                                     "invalid group name");
        try {
            MapMessage message  = messenger.getMapMessage();
            group.pack(message);
            messenger.sendRequest(_ADMIN_CREATE_GROUP, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error creating group.", jmse);
        }   

        // The result is fetched again by name; null if the server does not find the group.
        return getGroup(group.getName());
    }

    //----------------------------------------------------------------------
    // destroyGroup
    //----------------------------------------------------------------------
    
    public void destroyGroup(String groupName) throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((groupName == null) || (groupName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying group, " +
                                                                    "invalid name");
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", groupName);
            messenger.sendRequest(_ADMIN_DELETE_GROUP, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error destroying group.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // updateGroup
    //----------------------------------------------------------------------
    
    public void updateGroup(GroupInfo groupInfo) 
                             throws TibjmsAdminException, IllegalArgumentException
    {
        // Only null is checked; the name is left for the server to judge.
        if(groupInfo == null)
        {
            throw new IllegalArgumentException("Error updating group, " +
                                                                  "groupInfo is null");
        }
        try {
            MapMessage message = messenger.getMapMessage();
            groupInfo.pack(message);
            messenger.sendRequest(_ADMIN_UPDATE_GROUP, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error updating group.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // getGroup
    //----------------------------------------------------------------------
    
    public GroupInfo getGroup(String groupName) throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        if((groupName == null) || (groupName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving group, " +
                                                                    "invalid name");
        GroupInfo result = null;
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", groupName);
            MapMessage infoMessage  = messenger.sendRequest(_ADMIN_GET_GROUP, message);
            // A false "found" gives null.
            boolean found = infoMessage.getBooleanProperty("found");
            if(found){
                result = new GroupInfo(infoMessage);
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving group.", jmse);
        }
        return result;
    }

    //----------------------------------------------------------------------
    // unpackGroups
    //----------------------------------------------------------------------
    
    private GroupInfo[] unpackGroups(MapMessage resultMessage) throws JMSException
    {
        // Like unpackUsers, but reads entries under the "g" prefix.
        GroupInfo[] result = new GroupInfo[AdminUtils.getInt(resultMessage, "n")];
        for(int i = 0; i < result.length; i++){
            MapMessage userMessage = 
                (MapMessage)resultMessage.getObject("g" + i);
            result[i] = new GroupInfo(userMessage);
        }
        return result;
    }
    
    //----------------------------------------------------------------------
    // getGroups
    //----------------------------------------------------------------------
    
    public GroupInfo[] getGroups() throws TibjmsAdminException
    {
        GroupInfo[] result = null;                                                    
        try {
            MapMessage message  = messenger.getMapMessage();
            MapMessage resultMessage = messenger.sendRequest(_ADMIN_GET_GROUPS, message);
            // The JMSException thrown by unpackGroups is wrapped by the catch below.
            result = unpackGroups(resultMessage);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving groups.", jmse);
        }
        return result;
    }


    //----------------------------------------------------------------------
    // addUserToGroup
    //----------------------------------------------------------------------
    
    public void addUserToGroup(String groupName, String userName) 
                                     throws TibjmsAdminException
    {
        // Checks both names, including an empty user name, then sends a one-element batch.
        if((groupName == null) || (groupName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error adding user to group, " +
                                                                "invalid group name");
        if((userName == null) || (userName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error adding user to group, " +
                                                                "invalid user name");
        addUsersToGroup(groupName, new String[]{userName});
    }

    //----------------------------------------------------------------------
    // addUsersToGroup
    //----------------------------------------------------------------------
    
    public void addUsersToGroup(String groupName, String[] userNames) 
                    throws TibjmsAdminException, TibjmsAdminInvalidNameException, 
                    IllegalArgumentException
    {
        if((groupName == null) || (groupName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error adding users to group, " +
                                                                "invalid group name");
        // A null or empty array is rejected; at least one user name is required.
        if((userNames == null ) || (userNames.length == 0))
            throw new IllegalArgumentException("Error adding users to group, " +
                                                                "invalid user name array");
                                                                    
        try {
            MapMessage message  = messenger.getMapMessage();
            int n = userNames.length;
            // Only null elements are rejected here; an empty string is passed on. The whole
            // message is built before sending, so {"a", null} fails at index 1 and nothing is
            // sent.
            for(int i = 0; i < n; i++)
            {
                if(userNames[i] == null)
                    throw new TibjmsAdminInvalidNameException("Error adding users to " +
                                            "group, user name [" + i + "] is invalid");
                message.setString("u" + i, 
                                                              userNames[i]);
            }
            // The count and group name are written after the u0..u(n-1) fields. All are map
            // fields, so their order does not matter to the receiver.
            message.setInt("n", n);
            message.setString("name", groupName);
            messenger.sendRequest(_ADMIN_ADD_USERS_TO_GROUP, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error adding users to group.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // removeUserFromGroup
    //----------------------------------------------------------------------
    
    public void removeUserFromGroup(String groupName, String userName) 
                     throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        if((groupName == null) || (groupName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error removing user from group, " +
                                                                "invalid group name");
        if((userName == null) || (userName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error removing user from group, " +
                                                                "invalid user name");
        // Checks both names, then sends a one-element batch.
        removeUsersFromGroup(groupName, new String[]{userName});
    }

    //----------------------------------------------------------------------
    // removeUsersFromGroup
    //----------------------------------------------------------------------
    
    public void removeUsersFromGroup(String groupName, String[] userNames) 
                    throws TibjmsAdminException, TibjmsAdminInvalidNameException, 
                    IllegalArgumentException
    {
        if((groupName == null) || (groupName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error removing users from group, " +
                                                                "invalid group name");
        // Only a null array is rejected. An empty array is allowed and sends n = 0.
        if(userNames == null)
            throw new IllegalArgumentException("Error removing users from group, " +
                                                                "null user name array");
         try {
            MapMessage message  = messenger.getMapMessage();
            int n = userNames.length;
            for(int i = 0; i < n; i++)
            {
                // Unlike the add method, empty strings are rejected as well as nulls, and nothing
                // is sent if any element fails.
                if((userNames[i] == null) || (userNames[i].length() == 0))
                    throw new TibjmsAdminInvalidNameException("Error removing users from " +
                                            "group, user name [" + i + "] is invalid");
                message.setString("u" + i, 
                                                              userNames[i]);
            }
            message.setInt("n", n);
            message.setString("name", groupName);
            messenger.sendRequest(_ADMIN_REMOVE_USERS_FROM_GROUP, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error removing users from group.", jmse);
        }
   }

   //----------------------------------------------------------------------
   // getPermissions
   //----------------------------------------------------------------------
   
   public Object[] getPermissions() throws TibjmsAdminException
   {
        // A null principal asks for every ACL entry on the server.
        return getPermissions(null);
   }
   
   public Object[] getPermissions(Object principal) throws TibjmsAdminException
   {
        MapMessage resultMessage = null;    
        Vector result = new Vector();
        try {
            MapMessage message  = messenger.getMapMessage();
            // Chooses the query by the principal's runtime type: null gives all entries, UserInfo
            // and GroupInfo go by name, TopicInfo gives dt 2 and QueueInfo gives dt 1. Any other
            // object sends no selector fields.
            if(principal == null)
                message.setInt("aclsrc", _ACLSRC_ALL);
            else if(principal instanceof UserInfo)
            {    
                message.setInt("aclsrc", _ACLSRC_USER);      
                message.setString("name", ((UserInfo)principal).getName());
            } else if(principal instanceof GroupInfo)
            {
                message.setInt("aclsrc", _ACLSRC_GROUP);
                message.setString("name", ((GroupInfo)principal).getName());
            } else if(principal instanceof TopicInfo)
            {    
                message.setInt("aclsrc", _ACLSRC_DEST);   
                message.setInt("dt", 2);   
                message.setString("dn", ((TopicInfo)principal).getName()); 
            } else if(principal instanceof QueueInfo)
            {    
                message.setInt("aclsrc", _ACLSRC_DEST);    
                message.setInt("dt", 1);   
                message.setString("dn", ((QueueInfo)principal).getName()); 
            }
            
            resultMessage = messenger.sendRequest(_ADMIN_GET_ACLS, message);
            int n;
            // "n" counts the entries, stored under a0 to a(n-1).
            n = AdminUtils.getInt(resultMessage, "n");
            for(int i = 0; i < n; i++){
                MapMessage aclMessage = (MapMessage)resultMessage.
                                                    getObject("a" + i);
                try {
                    //check if this is an admin ACLEntry
                    int type;
                    // "acltar" decides the class of each entry, so the Object[] can hold both
                    // AdminACLEntry and ACLEntry items. Callers have to check each one with
                    // instanceof.
                    type = AdminUtils.getInt(aclMessage, "acltar");
                    if(type == _TARGET_ADMIN){
                        result.addElement(new AdminACLEntry(aclMessage));
                    } else {
                        result.addElement(new ACLEntry(aclMessage));
                    }
                }
                catch (JMSException e)
                {
                    // Only the text of the inner JMSException is kept. The new
                    // TibjmsAdminException is not a JMSException, so the outer catch does not wrap
                    // it a second time.
                    throw new TibjmsAdminException(e.getMessage());
                }
            }
            
            // Copies the Vector into the result in reply order. No entries gives an empty array.
            Object[] resultArray = new Object[result.size()];
            for (int i = 0; i < result.size(); i++)
                resultArray[i] = result.elementAt(i);
            return resultArray;      
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving ACL entries", jmse);
        }
   }
  
   /**
    * permissionClass 0 means PERMISSIONS_ALL (0x0f). Otherwise the value is sent unchanged as
    * "queryflags", for example PERMISSIONS_ALL_DEST sends 5. The user must be non-null, because
    * its name is read before sending.
    */
   public Object[] getPermissions(UserInfo user, int permissionClass) 
                    throws TibjmsAdminException
   {
        MapMessage resultMessage = null;    
        Vector result = new Vector();
        if (permissionClass == 0)
           permissionClass = PERMISSIONS_ALL;
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setInt("aclsrc", _ACLSRC_USER);      
            message.setString("name", user.getName());
            message.setInt("queryflags", permissionClass);
            // Reply handling matches getPermissions(Object), producing a mixed list of admin and
            // destination entries.
            resultMessage = messenger.sendRequest(_ADMIN_GET_ACLS, message);
            int n;
            n = AdminUtils.getInt(resultMessage, "n");
            for(int i = 0; i < n; i++){
                MapMessage aclMessage = (MapMessage)resultMessage.
                                                    getObject("a" + i);
                try {
                    //check if this is an admin ACLEntry
                    int type;
                    type = AdminUtils.getInt(aclMessage, "acltar");
                    if(type == _TARGET_ADMIN){
                        result.addElement(new AdminACLEntry(aclMessage));
                    } else {
                        result.addElement(new ACLEntry(aclMessage));
                    }
                } 
                catch (JMSException e)
                {
                    throw new TibjmsAdminException(e.getMessage());
                }
            }
            
            Object[] resultArray = new Object[result.size()];
            for (int i = 0; i < result.size(); i++)
                resultArray[i] = result.elementAt(i);
            return resultArray;      
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving ACL entries", jmse);
        }
   }


    //----------------------------------------------------------------------
    // getACLEntries
    //----------------------------------------------------------------------
    
    public ACLEntry[] getACLEntries() throws TibjmsAdminException
    {
        MapMessage resultMessage = null;    
        Vector result = new Vector();
        try {
            MapMessage message  = messenger.getMapMessage();
            // Asks for every entry, then keeps only the non-admin ones.
            message.setInt("aclsrc", _ACLSRC_ALL);
            resultMessage = messenger.sendRequest(_ADMIN_GET_ACLS, message);
            int n;
            n = AdminUtils.getInt(resultMessage, "n");
            for(int i = 0; i < n; i++){
                MapMessage aclMessage = (MapMessage)resultMessage.
                                                    getObject("a" + i);
                // An entry is dropped when it is an admin entry or when its "acltar" cannot be
                // read. Neither case fails the whole call.
                try {
                    //check if this is an admin ACLEntry
                    if(AdminUtils.getInt(aclMessage, "acltar") == _TARGET_ADMIN){
                        aclMessage = null;
                    }
                }
                catch (JMSException e)
                {
                    aclMessage = null;
                }
                if(aclMessage != null)
                    result.addElement(new ACLEntry(aclMessage));
            }
            // Copies the kept entries into an ACLEntry array, which is empty when all were
            // dropped.
            ACLEntry[] resultArray = new ACLEntry[result.size()];
            for (int i = 0; i < result.size(); i++)
                resultArray[i] = (ACLEntry) result.elementAt(i);
            return resultArray;      
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving ACL entries", jmse);
        }
    }

    //----------------------------------------------------------------------
    // getDestinationACLEntries
    //----------------------------------------------------------------------
    
    protected ACLEntry[] getDestinationACLEntries(String destinationName, int destinationType)
                                    throws  TibjmsAdminException,
                                                        TibjmsAdminInvalidNameException
    {
        MapMessage resultMessage = null;    
        Vector result = new Vector();
        
        // A null or empty destination name is rejected before any request is sent.
        if((destinationName == null) || (destinationName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving ACL for " +
                                                                    "destination, invalid name");
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("dn", destinationName);
            message.setInt("dt", destinationType);
            // The destination source, together with "dn" and "dt", limits the reply to that
            // destination's entries.
            message.setInt("aclsrc", _ACLSRC_DEST);
            resultMessage = messenger.sendRequest(_ADMIN_GET_ACLS, message);
            int n;
            n = AdminUtils.getInt(resultMessage, "n");
            for(int i = 0; i < n; i++){
                MapMessage aclMessage = (MapMessage)resultMessage.
                                                    getObject("a" + i);
                // Admin entries and unreadable entries are skipped, as in getACLEntries.
                try {
                    //check if this is an admin ACLEntry
                    if(AdminUtils.getInt(aclMessage, "acltar") == _TARGET_ADMIN){
                        aclMessage = null;
                    }
                }
                catch (JMSException e)
                {
                    aclMessage = null;
                }
                if(aclMessage != null)
                    result.addElement(new ACLEntry(aclMessage));
            }
            ACLEntry[] resultArray = new ACLEntry[result.size()];
            for (int i = 0; i < result.size(); i++)
                resultArray[i] = (ACLEntry) result.elementAt(i);
            return resultArray;      
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving ACL for destination.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // getQueueACLEntries
    //----------------------------------------------------------------------
    
    public ACLEntry[] getQueueACLEntries(String queueName)
        throws  TibjmsAdminException,
                TibjmsAdminInvalidNameException
    {
        // Type 1 selects the queue namespace.
        return getDestinationACLEntries(queueName, 1);
    }

    //----------------------------------------------------------------------
    // getTopicACLEntries
    //----------------------------------------------------------------------
    
    public ACLEntry[] getTopicACLEntries(String queueName)
        throws  TibjmsAdminException,
                TibjmsAdminInvalidNameException
    {
        // Type 2 selects the topic namespace; the parameter holds a topic name despite its name.
        return getDestinationACLEntries(queueName, 2);
    }

    //----------------------------------------------------------------------
    // getUserACLEntries
    //----------------------------------------------------------------------
    
    public ACLEntry[] getUserACLEntries(String userName)
             throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        MapMessage resultMessage = null;    
        Vector result = new Vector();
        ACLEntry[] resultArray = null;
        // A null or empty name is rejected before any request is sent.
        if((userName == null) || (userName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving ACL for " +
                                                                    "user, invalid name");
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", userName);
            message.setInt("aclsrc", _ACLSRC_USER);
            resultMessage = messenger.sendRequest(_ADMIN_GET_ACLS, message);
            // An unknown user gives null, while a known user with no entries gives an empty array.
            if(resultMessage.getBooleanProperty("found")){
                int n;
                n = AdminUtils.getInt(resultMessage, "n");
                for(int i = 0; i < n; i++){
                    MapMessage aclMessage = (MapMessage)resultMessage.
                                                        getObject("a" + i);
                    // Admin entries and unreadable entries are skipped, as in getACLEntries.
                    try {
                        //check if this is an admin ACLEntry
                        if(AdminUtils.getInt(aclMessage, "acltar") == _TARGET_ADMIN){
                            aclMessage = null;
                        }
                    }
                    catch (JMSException e)
                    {
                        aclMessage = null;
                    }
                    if(aclMessage != null)
                        result.addElement(new ACLEntry(aclMessage));
                }
                resultArray = new ACLEntry[result.size()];
                for (int i = 0; i < result.size(); i++)
                    resultArray[i] = (ACLEntry) result.elementAt(i);
            }
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving ACL for user.", jmse);
        }
        return resultArray;
    }


    //----------------------------------------------------------------------
    // getGroupACLEntries
    //----------------------------------------------------------------------
    
    public ACLEntry[] getGroupACLEntries(String groupName)
            throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        MapMessage resultMessage = null;    
        Vector result = new Vector();
        ACLEntry[] resultArray = null;
        // A null or empty name is rejected before any request is sent.
        if((groupName == null) || (groupName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving ACL for " +
                                                                    "group, invalid name");
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", groupName);
            message.setInt("aclsrc", _ACLSRC_GROUP);
            resultMessage = messenger.sendRequest(_ADMIN_GET_ACLS, message);
            // An unknown group gives null, while a known group with no entries gives an empty
            // array.
            if(resultMessage.getBooleanProperty("found")){
                int n;
                n = AdminUtils.getInt(resultMessage, "n");
                for(int i = 0; i < n; i++){
                    MapMessage aclMessage = (MapMessage)resultMessage.
                                                        getObject("a" + i);
                    // Admin entries and unreadable entries are skipped, as in getACLEntries.
                    try {
                        //check if this is an admin ACLEntry
                        if(AdminUtils.getInt(aclMessage, "acltar") == _TARGET_ADMIN){
                            aclMessage = null;
                        }
                    }
                    catch (JMSException e)
                    {
                        aclMessage = null;
                    }
                    if(aclMessage != null)
                        result.addElement(new ACLEntry(aclMessage));
                }
                resultArray = new ACLEntry[result.size()];
                for (int i = 0; i < result.size(); i++)
                    resultArray[i] = (ACLEntry) result.elementAt(i);
            }
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving ACL for group.", jmse);
        }
        return resultArray;
    }

    //----------------------------------------------------------------------
    // grant
    //----------------------------------------------------------------------
    
    public void grant(ACLEntry acl) throws TibjmsAdminException, IllegalArgumentException
    {
        // A null entry gives IllegalArgumentException. A missing destination, principal or
        // permission set gives TibjmsAdminException.
        if(acl == null)
            throw new IllegalArgumentException("Error granting permissions, " +
                                                               "null ACLEntry object");
        DestinationInfo destination = acl.getDestination();
        PrincipalInfo principal = acl.getPrincipal();
        Permissions permissions = acl.getPermissions();

        if(destination == null)
            throw new TibjmsAdminException("Error granting permissions, " +
                                                                    "ACLEntry destination not specified");
        if(principal == null)
            throw new TibjmsAdminException("Error granting permissions, " +
                                                                    "ACLEntry principal not specified");
        if(permissions == null)
            throw new TibjmsAdminException("Error granting permissions, " +
                                                                    "ACLEntry permissions not specified");
        try {
            MapMessage message = messenger.getMapMessage();
            // Any destination that is not a TopicInfo is sent as a queue target with dt 1.
            if(destination instanceof TopicInfo)
            {
                message.setInt("acltar", _TARGET_TOPIC);
                message.setInt("dt", 2);
            }
            else
            {
                message.setInt("acltar", _TARGET_QUEUE);
                message.setInt("dt", 1);
            }
            message.setString("dn", destination.getName());
            message.setString("name", principal.getName());
            // Any principal that is not a UserInfo is sent as a group.
            if(principal instanceof UserInfo)
                message.setInt("aclsrc", _ACLSRC_USER);
            else
                message.setInt("aclsrc", _ACLSRC_GROUP);
            // The permission bits go out as one long; revoke sends the same layout.
            message.setLong("perms",((Permissions)permissions).perms);
            messenger.sendRequest(_ADMIN_GRANT, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error granting permissions.", jmse);
        }
    }
    
   //----------------------------------------------------------------------
   // grant
   //----------------------------------------------------------------------
   
   public void grant(ACLEntry[] acls) throws TibjmsAdminException, IllegalArgumentException
   {
               // Entries are granted one request at a time in array order. The first failure stops
               // the loop and earlier grants stay in place; a null element throws
               // IllegalArgumentException from the single-entry form.
               if(acls == null)
                       throw new IllegalArgumentException("Error granting permissions, " +
                                                                          "acls array is null");
               for (int i=0; i<acls.length; i++)
                       grant(acls[i]);
   }

    //----------------------------------------------------------------------
    // grant
    //----------------------------------------------------------------------
    
    public void grant(AdminACLEntry acl) throws TibjmsAdminException, IllegalArgumentException
    {
        // Admin entries have no destination, so only the principal and permissions are checked.
        if(acl == null)
            throw new IllegalArgumentException("Error granting ACL, " +
                                                               "entry is null");
        PrincipalInfo principal = acl.getPrincipal();
        AdminPermissions permissions = acl.getPermissions();

        if(principal == null)
            throw new TibjmsAdminException("Error granting ACL, " +
                                                                    "AdminACLEntry principal not specified");
        if(permissions == null)
            throw new TibjmsAdminException("Error granting ACL, " +
                                                                    "AdminACLEntry ermissions not specified");
        try {
            MapMessage message = messenger.getMapMessage();
            // Admin grants send _TARGET_ADMIN with no "dt" or "dn".
            message.setInt("acltar", _TARGET_ADMIN);
            message.setString("name", principal.getName());
            if(principal instanceof UserInfo)
                message.setInt("aclsrc", _ACLSRC_USER);
            else
                message.setInt("aclsrc", _ACLSRC_GROUP);
            // Admin permission bits go out as one long, in the same field used for destination
            // permissions.
            message.setLong("perms",((AdminPermissions)permissions).perms);
            messenger.sendRequest(_ADMIN_GRANT, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error granting ACL", jmse);
        }
    }

    //----------------------------------------------------------------------
    // revoke
    //----------------------------------------------------------------------
    
    public void revoke(ACLEntry acl) throws TibjmsAdminException, IllegalArgumentException
    {
        // Mirrors grant(ACLEntry) in checks and fields, but sends the revoke code.
        if(acl == null)
            throw new IllegalArgumentException("Error revoking ACL, " +
                                                               "null ACLEntry object");
        DestinationInfo destination = acl.getDestination();
        PrincipalInfo principal = acl.getPrincipal();
        Permissions permissions = acl.getPermissions();

        if(destination == null)
            throw new TibjmsAdminException("Error revoking ACL, " +
                                                                    "ACLEntry destination not specified");
        if(principal == null)
            throw new TibjmsAdminException("Error revoking ACL, " +
                                                                    "ACLEntry principal not specified");
        if(permissions == null)
            throw new TibjmsAdminException("Error revoking ACL, " +
                                                                    "ACLEntry permissions not specified");
        try {
            MapMessage message = messenger.getMapMessage();
            // As in grant, any destination that is not a TopicInfo is sent as a queue target.
            if(destination instanceof TopicInfo)
            {
                message.setInt("acltar", _TARGET_TOPIC);
                message.setInt("dt", 2);
            }
            else
            {
                message.setInt("acltar", _TARGET_QUEUE);
                message.setInt("dt", 1);
            }
            message.setString("dn", destination.getName());
            message.setString("name", principal.getName());
            if(principal instanceof UserInfo)
                message.setInt("aclsrc", _ACLSRC_USER);
            else
                message.setInt("aclsrc", _ACLSRC_GROUP);
            message.setLong("perms",((Permissions)permissions).perms);
            // The revoke code with the same field layout as a grant.
            messenger.sendRequest(_ADMIN_REVOKE, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error revoking ACL", jmse);
        }
    }
    
   //----------------------------------------------------------------------
   // revoke
   //----------------------------------------------------------------------
   
   public void revoke(ACLEntry[] acls) throws TibjmsAdminException, IllegalArgumentException
   {
               // Entries are revoked in array order, stopping at the first failure; the earlier
               // revocations stay in effect.
               if(acls == null)
                       throw new IllegalArgumentException("Error revoking ACLs, " +
                                                                          "ACLEntry array is null");
               for (int i=0; i<acls.length; i++)
                       revoke(acls[i]);
   }
    
    //----------------------------------------------------------------------
    // revoke
    //----------------------------------------------------------------------
    
    public void revoke(AdminACLEntry acl) throws TibjmsAdminException, IllegalArgumentException
    {
        // Mirrors grant(AdminACLEntry) but sends the revoke code.
        if(acl == null)
            throw new IllegalArgumentException("Error revoking admin ACL, " +
                                                               "null AdminACLEntry object");
        PrincipalInfo principal = acl.getPrincipal();
        AdminPermissions permissions = acl.getPermissions();


        if(principal == null)
            throw new TibjmsAdminException("Error revoking admin ACL, " +
                                                                    "AdminACLEntry principal not specified");
        if(permissions == null)
            throw new TibjmsAdminException("Error revoking admin ACL, " +
                                                                    "AdminACLEntry permissions not specified");
        try {
            MapMessage message = messenger.getMapMessage();
            message.setInt("acltar", _TARGET_ADMIN);
            message.setString("name", principal.getName());
            if(principal instanceof UserInfo)
                message.setInt("aclsrc", _ACLSRC_USER);
            else
                message.setInt("aclsrc", _ACLSRC_GROUP);
            message.setLong("perms",((AdminPermissions)permissions).perms);
            // Admin revoke sends _TARGET_ADMIN without "dt" or "dn".
            messenger.sendRequest(_ADMIN_REVOKE, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error revoking admin ACL", jmse);
        }
    }

    //----------------------------------------------------------------------
    // getDurable
    //----------------------------------------------------------------------
    
    public DurableInfo getDurable(String durableName, String clientID) 
           throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        // Only the durable name is checked. clientID is sent as given, including null.
        if((durableName == null) || (durableName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving durable, " +
                                                             "invalid name");
        DurableInfo result = null;
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", durableName);
            message.setString("clientID", clientID);
            MapMessage infoMessage  = 
                         messenger.sendRequest(_ADMIN_GET_DURABLE, message);
            // A false "found" gives null.
            boolean found = infoMessage.getBooleanProperty("found");
            if(found){
                result = new DurableInfo(infoMessage);
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving durable.", jmse);
        }
        return result;
    }

    //----------------------------------------------------------------------
    // getDurables
    //----------------------------------------------------------------------
    
    @Deprecated()
    public DurableInfo[] getDurables(String topicName) 
                            throws TibjmsAdminException
    {
        // Sends the topic name as "tn" and reads durables under d0 to d(n-1). getDurables() passes
        // "".
        MapMessage resultMessage    = null;
        DurableInfo[] result = null;
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("tn", topicName);
            resultMessage = messenger.sendRequest(_ADMIN_GET_DURABLES, message);
                                                 
            int n = AdminUtils.getInt(resultMessage, "n");
            result = new DurableInfo[n];
            for(int i = 0; i < n; i++){
                MapMessage infoMessage = (MapMessage)resultMessage.
                                                       getObject("d" + i);
                result[i] = new DurableInfo(infoMessage);                          
            }
        }
        catch (JMSException jmse){        
            throw new TibjmsAdminException("Error retrieving durable.", jmse);
        }
        return result;
    }

    public DurableInfo[] getDurables() 
            throws TibjmsAdminException
    {
        // An empty topic name, sent through the deprecated form.
        return getDurables("");
    }

    //----------------------------------------------------------------------
    // purgeDurable
    //----------------------------------------------------------------------
    
    public void purgeDurable(String durableName, String clientID) 
            throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        // Only the durable name is checked; clientID is sent as given.
        if((durableName == null) || (durableName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error purging durable, " +
                                                             "invalid name");

        try{
            MapMessage message = messenger.getMapMessage();
            message.setString("name", durableName);
            message.setString("clientID", clientID);

            messenger.sendRequest(_ADMIN_PURGE_DURABLE, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error purging durable.", jmse);
        }
    }


    /**
     * Creates a durable subscription on a topic. The topic name is not checked locally.
     */
    public void createDurable(String topicName, String durableName, String clientID, 
                            String selector, boolean noLocal, boolean route)
                                throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        if((durableName == null) || (durableName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating durable, " +
                                                                  "invalid name");

        // A route durable must not have a clientID, a selector or noLocal. For example, route =
        // true with a selector throws IllegalArgumentException before any request.
        if ((route) && ((clientID != null) || (selector != null) || noLocal))
            throw new IllegalArgumentException("Error creating durable, " +
                                                                   "invalid clientID, " +
                                                                   "selector or nolocal" + 
                                                                   " arguments on " + 
                                                                   "durable route");
        try
        {
            MapMessage message = messenger.getMapMessage();
            message.setString("topic", topicName);
            message.setString("name", durableName);
            // "clientID" is always set; the other options are added only when they are set.
            message.setString("clientID", clientID);
            // Optional fields are written only when present, so false flags and null selectors are
            // absent from the request.
            if (selector != null)
                message.setString("selector", selector);
            if (noLocal)
                message.setBoolean("nolocal", noLocal);
            if (route)
                message.setBoolean("route", route);
            messenger.sendRequest(_ADMIN_CREATE_DURABLE, message);
        }
        catch(JMSException jmse)
        {
            throw new TibjmsAdminException("Error creating durable.", jmse);
        }
    }

    //----------------------------------------------------------------------
    // destroyDurable
    //----------------------------------------------------------------------
    
    public void destroyDurable(String durableName, String clientID) 
            throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        // Only the durable name is checked; clientID is sent as given.
        if((durableName == null) || (durableName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying durable, " +
                                                                  "invalid name");

        try{
            MapMessage message = messenger.getMapMessage();
            message.setString("name", durableName);
            message.setString("clientID", clientID);

            messenger.sendRequest(_ADMIN_DELETE_DURABLE, message);
        }
        catch(JMSException jmse)
        {
            throw new TibjmsAdminException("Error destroying durable.", jmse);
        }
    }
    //----------------------------------------------------------------------
    // getMessage
    //----------------------------------------------------------------------
    
    public Message getMessage(String id) 
                 throws TibjmsAdminException, IllegalArgumentException
    {
        // A null or empty ID gives IllegalArgumentException, not an invalid-name exception.
        if((id == null) || (id.length() == 0))
            throw new IllegalArgumentException("Error retrieving message, invalid ID");
        TibjmsMessage result = null;
        
        try {

            MapMessage message  = messenger.getMapMessage();
            message.setString("mid", id);
            MapMessage resultMessage    = messenger.sendRequest(_ADMIN_GET_MESSAGE, message);
                                                      
            // The payload is read before "found" but checked only when "found" is true. When
            // nothing is found the result is null.
            Object obj = resultMessage.getObject("mbytes");
            boolean found = resultMessage.getBooleanProperty("found");
            if(found){
                // A found message without a byte[] payload throws a TibjmsAdminException, which
                // passes the JMSException catch unchanged.
                if((obj == null) || !(obj instanceof byte[]))
                    throw new TibjmsAdminException("Error retrieving message.");
                // The message is rebuilt from its serialized bytes.
                result = TibjmsMessage.createFromBytes((byte[])obj);
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving message.", jmse);
        }   
        return result;
    }

    //----------------------------------------------------------------------
    // destroyMessage
    //----------------------------------------------------------------------
    
    public void destroyMessage(String id) throws TibjmsAdminException
    {
        // A null or empty ID gives IllegalArgumentException.
        if((id == null) || (id.length() == 0))
            throw new IllegalArgumentException("Error destroying message, invalid ID");
        try {                                                         
            MapMessage message  = messenger.getMapMessage();
            // The message ID is sent as "mid"; there is no reply to read.
            message.setString("mid", id);
            messenger.sendRequest(_ADMIN_DESTROY_MESSAGE, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error destroying message.", jmse);
        }   
    }

    //----------------------------------------------------------------------
    // getMessages
    //----------------------------------------------------------------------
    
    public Message[] getMessages(String id) throws TibjmsAdminException,
                                                   IllegalArgumentException
    {
        // Looks up messages by correlation ID, which is sent as "cor".
        if((id == null) || (id.length() == 0))
            throw new IllegalArgumentException("Error retrieving messages, " +
                                                                "invalid correlation ID");
        Message[] result = null;
        
        try {

            MapMessage message  = messenger.getMapMessage();
            message.setString("cor", id);
            MapMessage resultMessage    = messenger.sendRequest(_ADMIN_GET_MESSAGES, message);
            // "n" counts the payloads stored under m0 to m(n-1). Any payload that is not a byte[]
            // aborts the whole call.
            int n = AdminUtils.getInt(resultMessage, "n");
            result = new Message[n];
            for(int i = 0; i < n; i++){
                Object obj = resultMessage.getObject("m" + i);
                if((obj != null) && (obj instanceof byte[])){
                    result[i] = TibjmsMessage.createFromBytes((byte[])obj);
                }
                else
                    throw new TibjmsAdminException("Error retrieving messages.");
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving messages.", jmse);
        }   
        return result;
    }

   
    //----------------------------------------------------------------------
    // factories
    //----------------------------------------------------------------------
    
   //factory methods
   public ConnectionFactoryInfo[] getConnectionFactories() throws TibjmsAdminException
   {
      // Reads "n" factories under f0 to f(n-1), gathering them in a Vector before copying them
      // into a typed array.
      try {
         MapMessage message = messenger.getMapMessage();
         MapMessage resultMessage = messenger.sendRequest(_ADMIN_GET_FACTORIES, message);
         Vector factories = new Vector();
         int n = AdminUtils.getInt(resultMessage, "n");
         for(int i = 0; i < n; i++){
            MapMessage factoryMessage = (MapMessage)resultMessage.getObject("f" + i);
            factories.addElement(new ConnectionFactoryInfo(factoryMessage));
         }
         ConnectionFactoryInfo[] resultArray = new ConnectionFactoryInfo[factories.size()];
         for (int i = 0; i < factories.size(); i++)
            resultArray[i] = (ConnectionFactoryInfo) factories.elementAt(i);
         return resultArray;
      }catch(JMSException jmse){
         throw new TibjmsAdminException("Error creating factory.", jmse);
      }
   }

   public void createConnectionFactory(String name, ConnectionFactoryInfo factory)
                    throws TibjmsAdminException, TibjmsAdminInvalidNameException,
                                         IllegalArgumentException, TibjmsAdminNameExistsException
   {
      // The JNDI name is checked before the factory object, so a call with an empty name and a
      // null factory reports the name.
      if((name == null) || (name.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating factory, JNDI" +
                                                                    " name not valid");
      if(factory == null)
      {
         throw new IllegalArgumentException("Error creating factory, null " +
                                                            "ConnectionFactoryInfo object");
      }                                                   
      try {
         MapMessage message = messenger.getMapMessage();
         // "name" is set after pack, so the name argument is the value sent under that key
         // whatever pack wrote.
         factory.pack(message);   
         message.setString("name", name);
         messenger.sendRequest(_ADMIN_CREATE_FACTORY, message);
      }catch(JMSException jmse){
         throw new TibjmsAdminException("Error creating factory.", jmse);
      }
   }
   
   public void updateConnectionFactory(String name, ConnectionFactoryInfo factory)
                    throws TibjmsAdminException, TibjmsAdminInvalidNameException,
                                         IllegalArgumentException
   {
      // Same order of checks as createConnectionFactory: name first, then the factory.
      if((name == null) || (name.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error updating factory, " +
                                                                    "invalid name");
      if(factory == null)
      {
         throw new IllegalArgumentException("Error updating factory, " +
                                                            "ConnectionFactoryInfo object is null");
      }
      try {
         MapMessage message = messenger.getMapMessage();
         // As in creation, the name argument overrides any "name" value written by pack.
         factory.pack(message);   
         message.setString("name", name);
         messenger.sendRequest(_ADMIN_UPDATE_FACTORY, message);
      }catch(JMSException jmse){
         throw new TibjmsAdminException("Error updating factory.", jmse);
      }
   }

   public void destroyConnectionFactory(String name) throws TibjmsAdminException,
                                                                   TibjmsAdminInvalidNameException
    {
        // A null or empty name is rejected before any request is sent.
        if((name == null) || (name.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying factory, " +
                                                                    "invalid name");

        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", name);
            messenger.sendRequest(_ADMIN_DELETE_FACTORY, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error destroying factory.", jmse);
        }   
    }

    /**
     * Binds a JNDI name to a destination, sent with type code 3 in "at". Both names must be
     * non-empty.
     */
    protected void bindDest(String JNDIname, String destName, int destType)
                                                 throws TibjmsAdminException,
                                TibjmsAdminNameExistsException,
                                TibjmsAdminInvalidNameException
    {
        if((JNDIname == null) || (JNDIname.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error binding JNDI name, " +
                                                                    "JNDI name is invalid");
        if((destName == null) || (destName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error binding JNDI name, " +
                                                                    "destination name is invalid");

        try{
            MapMessage msg = messenger.getMapMessage();
            msg.setString("alias", JNDIname);
            msg.setInt("at", _JNDITYPE_DESTINATION);
            msg.setString("dn", destName);
            msg.setInt("dt", destType);
            messenger.sendRequest(_ADMIN_CREATE_JNDI_NAME, msg);
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error binding JNDI name.", jmse);
        }
    }

   public void bindQueue(String JNDIname, String queue)  
                                                 throws TibjmsAdminException,
                                TibjmsAdminNameExistsException,
                                TibjmsAdminInvalidNameException
   {
       // Type 1 selects the queue namespace.
       bindDest(JNDIname, queue, 1);
   }

   public void bindTopic(String JNDIname, String topic)  
                                                 throws TibjmsAdminException,
                                TibjmsAdminNameExistsException,
                                TibjmsAdminInvalidNameException   
   {
       // Type 2 selects the topic namespace.
       bindDest(JNDIname, topic, 2);
   }

   public void bind(String JNDIname, String existingName)  
                                                 throws TibjmsAdminException,
                                TibjmsAdminNameExistsException,
                                TibjmsAdminInvalidNameException
   {
      // Binds a new JNDI name to an existing JNDI name (type code 5), not to a destination.
      if((JNDIname == null) || (JNDIname.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error binding object, " +
                                                                        "new name is invalid");
      if((existingName == null) || (existingName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error binding object, " +
                                                                        "existing name is invalid");                                                                  
      try{
         MapMessage msg = messenger.getMapMessage();
         msg.setString("alias", JNDIname);
         msg.setInt("at", _JNDITYPE_JNDI_NAME);
         msg.setString("name", existingName);
         messenger.sendRequest(_ADMIN_CREATE_JNDI_NAME, msg);
      }catch(JMSException jmse){
         throw new TibjmsAdminException("Error binding JNDI name.", jmse);
      }   
   }
   public void unbind(String JNDIname)
                                      throws TibjmsAdminException,
                        TibjmsAdminInvalidNameException
   {
       // Only the alias is needed, whatever kind of object it is bound to.
       if((JNDIname == null) || (JNDIname.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error unbinding JNDI name, " +
                                                                    "invalid name");
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("alias", JNDIname);
            messenger.sendRequest(_ADMIN_DELETE_JNDI_NAME, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error unbinding JNDI name.", jmse);
        }   
   }
      
    //----------------------------------------------------------------------
    // lookup
    //----------------------------------------------------------------------
    
   public Object lookup(String JNDIname) throws TibjmsAdminException,
                                             TibjmsAdminInvalidNameException
   {
       // A null or empty name is rejected before any request is sent.
       if((JNDIname == null) || (JNDIname.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error looking up JNDI name, " +
                                                                    "name invalid");
        Object result = null;                                                            
        try{
            MapMessage msg = messenger.getMapMessage();
            msg.setString("alias", JNDIname);
            // Always asks for the admin view of the bound object.
            msg.setBoolean("admin", true);
            MapMessage infoMessage = messenger.sendRequest(_ADMIN_GET_JNDI_NAME, msg);
            boolean found = infoMessage.getBooleanProperty("found");
            if(found)
            {
                // "at" picks the class: 4 gives ConnectionFactoryInfo, 1 gives TopicInfo and 2
                // gives QueueInfo. Any other type throws a TibjmsAdminException that passes the
                // JMSException catch unchanged; an unknown name gives null.
                int type = AdminUtils.getInt(infoMessage, "at");
                MapMessage objectMessage = (MapMessage)infoMessage.getObject("obj");
                if(type == _JNDITYPE_FACTORY)
                    result = new ConnectionFactoryInfo(objectMessage);
                else if(type == _JNDITYPE_TOPIC)
                    result = new TopicInfo(objectMessage);
                else if(type == _JNDITYPE_QUEUE)
                    result = new QueueInfo(objectMessage);
                else 
                    throw new TibjmsAdminException("Error looking up JNDI name.");
            }
        }catch(JMSException jmse){
             throw new TibjmsAdminException("Error looking up JNDI name.", jmse);
        }
        return result;
   }

   /**
    * Prefix that marks a string as already mangled.
    */
   static private String MANGLED_PREFIX = "$man$";
   /**
    * Computed once from the prefix and used to strip it when unmangling.
    */
   static private int MANGLED_PREFIX_LEN = MANGLED_PREFIX.length();

    /**
    * returns password representation that can be
    * passed into methods like ConnectionFactoryInfoinfo.setProperty
    */
   static public String manglePassword(String cleartext)
                        throws TibjmsAdminException
   {
      // Null passes through as null.
      if (cleartext == null)
         return null;

      // check if already mangled, just return string
      if (cleartext.startsWith(MANGLED_PREFIX))
         return cleartext;

      // Strings that already carry the prefix were returned above, so mangling twice gives the
      // same result. Plain text is mangled by AdminUtils and base64-encoded after the prefix.
      byte[] encodedPsw = AdminUtils.manglePassword(cleartext);
      return MANGLED_PREFIX + Tibjmsx.base64Encode(encodedPsw);
   }

   /**
    * The reverse of manglePassword. Null stays null, and a string without the prefix is returned
    * as is, so plain passwords pass through unchanged.
    */
   public static String unmanglePassword(String passwd)
                        throws TibjmsAdminException
   {
      if (passwd == null)
         return null;

      if  (! passwd.startsWith(MANGLED_PREFIX))
         return passwd;

      // Strips the prefix, base64-decodes the rest and lets AdminUtils restore the text.
      byte[] data = Tibjmsx.base64Decode(passwd.substring(MANGLED_PREFIX_LEN));
      return AdminUtils.unmanglePassword(data);
   }

   //----------------------------------------------------------------------
   // stats
   //----------------------------------------------------------------------

   public ConsumerInfo[] getConsumersStatistics() throws TibjmsAdminException
   {
      // All three filters are null, so every consumer is asked for.
      return getConsumersStatistics(null, null, null);
   }

   public ConsumerInfo[] getConsumersStatistics(Long conId, String username, 
                                                DestinationInfo destInfo) 
                                 throws TibjmsAdminException
   {
      ConsumerInfo[] result = null;
      try{
         MapMessage message = messenger.getMapMessage();
         // Each filter is sent only when it is given. A destination adds both its type and its
         // name.
         if (conId != null)
            message.setLong("connid", conId.longValue());
         if (username != null)
            message.setString("user", username);
         if (destInfo != null)
         {
            message.setInt("dt", destInfo.getType());
            message.setString("dn", destInfo.getName());
         }
         MapMessage retMessage = null;

         try
         {
            // Status 1 gives null here, not an empty array as in getConsumers. Any other status is
            // rethrown.
            retMessage = messenger.sendRequest(_ADMIN_GET_STAT_CONSUMERS, message);
         }
         catch (TibjmsAdminException t)
         {
            // status 1: nothing matched
            if (t.status == 1)
               return null;
            throw t;   
         }
         //unpack message
         AdminUtils.getLong(retMessage, "rate");

         int n;
         // "n" counts the consumers, stored under c0 to c(n-1).
         n = AdminUtils.getInt(retMessage, "n");

         result = new ConsumerInfo[n];
         for(int i = 0; i < result.length; i++){
            MapMessage consumerMessage = 
               (MapMessage)retMessage.getObject("c" + i);
            // Built with false and flags 0, unlike getConsumers, which passes true and the
            // caller's flags.
            result[i] = new ConsumerInfo(consumerMessage, false, 0);
         }
      }catch(JMSException jmse){
         throw new TibjmsAdminException("Error retrieving Consumers", jmse);
      }
      return result;
   }

   public ProducerInfo[] getProducersStatistics() throws TibjmsAdminException
   {
      // All filters are null, so every producer is asked for.
      return getProducersStatistics(null, null, null);
   }

   public ProducerInfo[] getProducersStatistics(Long conId, String username, 
                                                DestinationInfo destInfo) 
                                 throws TibjmsAdminException
   {
      ProducerInfo[] result = null;
      try{
         MapMessage message = messenger.getMapMessage();
         // Each filter is sent only when it is given, in the same layout as the consumer request.
         if (conId != null)
            message.setLong("connid", conId.longValue());
         if (username != null)
            message.setString("user", username);
         if (destInfo != null)
         {
            message.setInt("dt", destInfo.getType());
            message.setString("dn", destInfo.getName());
         }
         MapMessage retMessage = null;

         try
         {
            // Status 1 gives null; any other status is rethrown.
            retMessage = messenger.sendRequest(_ADMIN_GET_STAT_PRODUCERS, message);
         }
         catch (TibjmsAdminException t)
         {
            // status 1: nothing matched
            if (t.status == 1)
               return null;
            throw t;   
         }
         //unpack message
         AdminUtils.getLong(retMessage, "rate");

         int n;
         n = AdminUtils.getInt(retMessage, "n");

         result = new ProducerInfo[n];
         for(int i = 0; i < result.length; i++){
            MapMessage producerMessage = 
               (MapMessage)retMessage.getObject("c" + i);
            // Producer entries are also stored under the "c" prefix.
            result[i] = new ProducerInfo(producerMessage);
         }
      }catch(JMSException jmse){
         throw new TibjmsAdminException("Error retrieving Producers", jmse);
      }
      return result;
   }

   public TopicInfo[] getTopicsStatistics() throws TibjmsAdminException
   {
        // Scope 4 with details, so the non-cursor statistics code is used and the result is sorted
        // by name.
        return (TopicInfo[]) getDestinations("", 2, 4, true);
   }
   public TopicInfo[] getTopicsStatistics(String topicName) throws TibjmsAdminException
   {
        return (TopicInfo[]) getDestinations(topicName, 2, 4, true);
   }
   public TopicInfo[] getTopicsStatistics(String topicName, int position, int pageSize) 
                                                 throws TibjmsAdminException
   {
        // Paged statistics use _ADMIN_GET_STAT_DEST and share the single destination cursor.
        return (TopicInfo[]) getDestinations(topicName, 2, 4, true, position, pageSize);
   }
   public QueueInfo[] getQueuesStatistics() throws TibjmsAdminException
   {
        return (QueueInfo[]) getDestinations("", 1, 4, true);
   }
   public QueueInfo[] getQueuesStatistics(String queueName) throws TibjmsAdminException
   {
        // Queue statistics for names matching the pattern, sorted by name.
        return (QueueInfo[]) getDestinations(queueName, 1, 4, true);
   }

   public QueueInfo[] getQueuesStatistics(String queueName, int position, int pageSize) 
                                                 throws TibjmsAdminException
   {
        // Paged queue statistics; the cursor rules of getDestinations apply.
        return (QueueInfo[]) getDestinations(queueName, 1, 4, true, position, pageSize);
   }
   public RouteInfo getRouteStatistics(String routeName) 
                           throws TibjmsAdminException, TibjmsAdminInvalidNameException
   {
        // A null or empty name is rejected before any request is sent.
        if((routeName == null) || (routeName.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving route " +
                                                        "statistics, invalid name");
        RouteInfo result = null;

        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", routeName);
            MapMessage retMessage = null;

            try
            {
                // Status 1 gives null; any other status is rethrown.
                retMessage = messenger.sendRequest(_ADMIN_GET_STAT_ROUTE, message);
            }
            catch (TibjmsAdminException t)
            {
                // status 1: nothing matched
                if (t.status == 1)
                    return null;
                throw t;
            }

            // A reply without a "found" property counts as found; only an explicit false gives
            // null.
            boolean bProp = true;
            if (retMessage.propertyExists("found"))
            {
                bProp = retMessage.getBooleanProperty("found");
            }

            if(bProp)
            {
                // Only the first entry, r0, is read.
                MapMessage routeMessage = 
                    (MapMessage)retMessage.getObject("r" + 0);
                result = new RouteInfo(routeMessage);
            }
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving route", jmse);
        }

        return result;
    }

    /**
     * Builds one TransactionInfo per "xidN" property of the reply.
     */
    private TransactionInfo[] unpackTransactions(MapMessage message)
        throws TibjmsAdminException
    {
        int n = 0;

        try {
            // Counts consecutive properties xid0, xid1 and so on. A gap ends the count: with xid0,
            // xid1 and xid3, n is 2.
            while (message.propertyExists("xid" + n))
            n++;
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error getting transaction count.", e);
        }

        TransactionInfo[] transactions = new TransactionInfo[n];

        try {
            for (int i = 0; i < n; i++)
            {
                Object o;
                o = message.getObjectProperty("xid" + i);
                // A slot whose property is not a byte[] stays null in the array.
                if ((o != null) && (o instanceof byte[]))
                    transactions[i] = new TransactionInfo((byte[]) o);
            }
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error retrieving transaction.", e);
        }

        return transactions;
    }

    /**
     * The static pack writes the transaction key into the request, and the detailed reply is
     * decoded by createFromMessage.
     */
    public DetailedTransactionInfo getTransaction(TransactionInfo info)
                       throws TibjmsAdminException
    {
        MapMessage mesg = null;

        try {
            MapMessage message = messenger.getMapMessage();

            DetailedTransactionInfo.pack(message, info);
            mesg = messenger.sendRequest(_ADMIN_SHOW_TXN, message);
            return DetailedTransactionInfo.createFromMessage(mesg);
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error retrieving transaction.", e);
        }
    }

    public TransactionInfo[] getTransactions() 
                       throws TibjmsAdminException
    {
        TransactionInfo[] result = null;
        try {
             MapMessage message  = messenger.getMapMessage();
             MapMessage responseMessage  = 
                             messenger.sendRequest(_ADMIN_SHOW_TXNS, message);
            // unpackTransactions wraps its own failures; the catch below handles failures of the
            // send.
            result = unpackTransactions(responseMessage);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving transactions.", jmse);
        }
        return result;
    }

    public void commitTransaction(TransactionInfo info) 
                         throws TibjmsAdminException, 
                                         IllegalArgumentException
    {
        // A null info gives IllegalArgumentException before any request.
        if(info == null)
        {
            throw new IllegalArgumentException("Error committing transaction, " +
                                                               "null transaction");
        }

        try {
            MapMessage message = messenger.getMapMessage();
            info.pack(message);
            // A server status 35 falls into the second catch, which returns normally; other
            // statuses are rethrown.
            messenger.sendRequest(_ADMIN_TXN_COMMIT, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error committing transaction.", jmse);
        }
        catch (TibjmsAdminException e)
        {
            // status 35 is ignored
            if (e.getStatus() == 35)
                return;
            else
                throw e;
        }
    }

    public void rollbackTransaction(TransactionInfo info) 
                            throws TibjmsAdminException, 
                                         IllegalArgumentException
    {
        // A null info gives IllegalArgumentException before any request.
        if(info == null)
        {
            throw new IllegalArgumentException("Error rolling transaction back, " +
                                                               "null TransactionInfo object");
        }

        try {
            MapMessage message = messenger.getMapMessage();
            info.pack(message);
            // As in commitTransaction, status 35 ends the call normally.
            messenger.sendRequest(_ADMIN_TXN_ROLLBACK, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error rolling transaction back.", jmse);
        }
        catch (TibjmsAdminException e)
        {
            // status 35 is ignored
            if (e.getStatus() == 35)
                return;
            else
                throw e;
        }
    }

    private TransportInfo[] unpackTransports(MapMessage message)
        throws TibjmsAdminException
    {
        int n = 0;
        String tportname = null;
        MapMessage subMessage = null;

        try {
            // Counts consecutive string fields tport_0, tport_1 and so on until one is missing.
            while ((tportname = AdminUtils.getString(message, "tport_" + n)) != null)
            n++;
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error getting transport count.", e);
        }

        TransportInfo[] transports = new TransportInfo[n];

        try {
            for (int i = 0; i < n; i++)
            {
                tportname = AdminUtils.getString(message, "tport_" + i);
                // The details of each transport sit under a key built from its name; for example
                // tport_0 = "t1" is read from tport_submsg_t1. A missing submessage leaves a null
                // slot.
                subMessage = AdminUtils.getMapMsg(message, "tport_submsg_" + tportname);
                if ((tportname != null) && (subMessage != null))
                    transports[i] = TransportInfo.unpack(subMessage);
            }
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error retrieving transport.", e);
        }

        return transports;
    }

    public TransportInfo[] getTransports() 
                       throws TibjmsAdminException
    {
        TransportInfo[] result = null;
        try {
             MapMessage message  = messenger.getMapMessage();
             // Details are requested so the reply holds each transport's submessage.
             message.setBooleanProperty("details", true);
             MapMessage responseMessage  = 
                             messenger.sendRequest(_ADMIN_SHOW_TRANSPORTS, message);
            result = unpackTransports(responseMessage);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving transports.", jmse);
        }
        return result;
    }

    public TransportInfo getTransport(String tportname) 
                       throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        TransportInfo result = null;

        // A null or empty name is rejected before any request is sent.
        if((tportname == null) || (tportname.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving transport, " +
                                                                    "invalid name");
        try {
            MapMessage message  = messenger.getMapMessage();
            message.setString("tport", tportname);
            MapMessage infoMessage  = 
                         messenger.sendRequest(_ADMIN_SHOW_TRANSPORT, message);
            // A false "found" gives null.
            boolean found = infoMessage.getBooleanProperty("found");
            if(found){
                result = TransportInfo.unpack(infoMessage);
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving transport.", jmse);
        }
        return result;
    }
    
    /**
     * sets JMS listener to track any errors thrown asynchronously by the Connection server
     *
     * @param listener the exception listener, or null if the current listener should be removed
     */
    public void setExceptionListener(ExceptionListener listener)
        throws TibjmsAdminException
    {
        try{
            // Passed straight to the messenger; null removes the current listener.
            messenger.setExceptionListener(listener);
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error setting exception listener.", 
                                                             jmse);
        }
    }

    private BridgeInfo[] unpackBridges(MapMessage message)
        throws TibjmsAdminException
    {
        int n = 0;
        MapMessage subMessage = null;

        try {
            // Counts consecutive submessages bridge0, bridge1 and so on until one is missing.
            while ((subMessage = AdminUtils.getMapMsg(message, "bridge" + n)) != null)
            n++;
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error getting bridge count.", e);
        }

        BridgeInfo[] bridges = new BridgeInfo[n];

        try {
            for (int i = 0; i < n; i++)
            {
                // Each counted submessage becomes one BridgeInfo, in index order.
                subMessage = AdminUtils.getMapMsg(message, "bridge" + i);
                if (subMessage != null)
                    bridges[i] = new BridgeInfo(subMessage);
            }
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error retrieving bridge.", e);
        }

        return bridges;
    }

    /**
     * Flattens a two-level reply into one entry per source and target pair.
     */
    private DestinationBridgeInfo[] unpackDestinationBridges(MapMessage message)
        throws TibjmsAdminException
    {
        Vector bridges = new Vector();
        int n = 0;

        try {
            MapMessage subMessage;
            // Each top-level bridgeN names one source by its "dn" and "dt".
            while((subMessage = AdminUtils.getMapMsg(message, "bridge" + n)) != null) {
                n++;
                String bsname = AdminUtils.getString(subMessage, "dn");
                int bstype = AdminUtils.getInt(subMessage, "dt");
                int j = 0;

                MapMessage dMessage;
                // The nested bridgeJ entries are that source's targets, with optional selectors. A
                // source with two targets therefore adds two DestinationBridgeInfo items.
                while ((dMessage = AdminUtils.getMapMsg(subMessage, "bridge" + j)) != null) {
                    j++;
                    String dname = AdminUtils.getString(dMessage, "dn");
                    int dtype = AdminUtils.getInt(dMessage, "dt");
                    String selector = AdminUtils.getString(dMessage, "sel");
                    bridges.add(new DestinationBridgeInfo(bstype, bsname, dtype, dname, selector));
                }
            }
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException("Error retrieving destination bridges.", e);
        }

        // Returns a typed array, which is empty when the reply has no bridges.
        return (DestinationBridgeInfo[]) bridges.toArray(new DestinationBridgeInfo[bridges.size()]);
    }

    public DestinationBridgeInfo getDestinationBridge(int stype, String sname,
                                 int dtype, String dname) 
                      throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        DestinationBridgeInfo result = null;

        // The source and target must each have a non-empty name and a type of 1 or 2.
        if ((sname == null) || (sname.length() == 0))
           throw new TibjmsAdminInvalidNameException("Error retrieving " +
                                 "destination bridge, invalid source name");

        if ((stype != 1) && (stype != 2))
            throw new TibjmsAdminInvalidNameException("Error retrieving " +
                                 "destination bridge, invalid source type");


        if ((dname == null) || (dname.length() == 0))
           throw new TibjmsAdminInvalidNameException("Error retrieving " +
                                 "destination bridge, invalid target name");
        if ((dtype != 1) && (dtype != 2))
            throw new TibjmsAdminInvalidNameException("Error retrieving " +
                                 "destination bridge, invalid target type");
        // A bridge to itself is refused. Queue "a" to queue "a" is rejected, while queue "a" to
        // topic "a" is allowed.
        if ((stype == dtype) && (sname.equals(dname)))
            throw new TibjmsAdminInvalidNameException("Error retrieving destination " +
                                 "bridge, source and target are the same destination");

        MapMessage responseMessage = null;

        try
        {
            MapMessage message  = messenger.getMapMessage();
            // The lookup goes out in properties: "pattern" and "type" for the source, "tn" and
            // "tt" for the target.
            message.setStringProperty("pattern", sname);
            message.setIntProperty("type",
                                        stype);
            message.setStringProperty("tn", dname);
            message.setIntProperty("tt",
                                        dtype);
            responseMessage  = messenger.sendRequest(_ADMIN_SHOW_BRIDGE, message);
            // The whole reply is the bridge description when "found" is true; otherwise the result
            // is null.
            if (AdminUtils.getBooleanProp(responseMessage, "found")) {
                result = new DestinationBridgeInfo(responseMessage);
            }
        }
        catch(JMSException jmse)
        {
            throw new TibjmsAdminException("Error retrieving destination bridge.", jmse);
        }

        return result;
    }

    public DestinationBridgeInfo[] getDestinationBridges(int type,
                                  String pattern) 
                      throws TibjmsAdminException, TibjmsAdminInvalidNameException
    {
        DestinationBridgeInfo[] result = null;

        // Type 0 means any source type, so no "type" property is sent.
        if ((type != 1) && (type != 2) &&
            (type != 0))
        {
            throw new TibjmsAdminInvalidNameException("Error retrieving " +
                                 "destination bridge, invalid source type");
        }

        try {
            MapMessage message  = messenger.getMapMessage();
            message.setBooleanProperty("details", true);
            if (pattern != null)
                message.setStringProperty("pattern", pattern);
            if (type != 0)
                message.setIntProperty("type", type);
            MapMessage responseMessage  = 
                             messenger.sendRequest(_ADMIN_SHOW_BRIDGES, message);
            // The two-level reply is flattened into one array.
            result = unpackDestinationBridges(responseMessage);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving destination bridges.", jmse);
        }

        return result;
    }

    public BridgeInfo[] getBridges() throws TibjmsAdminException
    {
        // Type 0 and no pattern, so no filter is sent.
        return getBridges(0, null);
    }

    public BridgeInfo[] getBridges(int type, String pattern) 
                      throws TibjmsAdminException, IllegalArgumentException
    {
        BridgeInfo[] result = null;

        // An invalid type gives IllegalArgumentException here, whereas the destination-bridge
        // methods throw TibjmsAdminInvalidNameException.
        if ((type != 1) && (type != 2) &&
            (type != 0))
        {
            throw new IllegalArgumentException("Invalid type");
        }

        try {
            MapMessage message  = messenger.getMapMessage();
            message.setBooleanProperty("details", true);
            if (type != 0)
                message.setIntProperty("type", type);
            if (pattern != null)
                message.setStringProperty("pattern", pattern);
            MapMessage responseMessage  = 
                             messenger.sendRequest(_ADMIN_SHOW_BRIDGES, message);
            // Each bridgeN submessage becomes one BridgeInfo.
            result = unpackBridges(responseMessage);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving bridges.", jmse);
        }

        return result;
    }

    public BridgeInfo getBridge(int stype, String sname) 
                      throws TibjmsAdminException, IllegalArgumentException
    {
        BridgeInfo result = null;

        // Type 0 is accepted here as well as 1 and 2; it is sent as the "type" property.
        if ((stype != 1) && (stype != 2) &&
            (stype != 0))
        {
            throw new IllegalArgumentException("Invalid type");
        }

        if((sname == null) || (sname.length() == 0))
            throw new IllegalArgumentException("Invalid name");

        try
        {
            MapMessage message  = messenger.getMapMessage();
            message.setIntProperty("type", stype);
            message.setStringProperty("pattern", sname);

            MapMessage responseMessage  = 
                             messenger.sendRequest(_ADMIN_SHOW_BRIDGE, message);
            // The whole reply describes the bridge when "found" is true; otherwise the result is
            // null.
            if (AdminUtils.getBooleanProp(responseMessage, "found"))
            {
                result = new BridgeInfo(responseMessage);
            }
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error retrieving bridge.", jmse);
        }

        return result;
    }

    public JACIInfo getJACIInfo() throws TibjmsAdminException
    {
        JACIInfo result = null;
        try {
            MapMessage message  = messenger.getMapMessage();
            MapMessage responseMessage = 
                     messenger.sendRequest(_ADMIN_GET_JACI_STATS, message);
            // The reply is passed whole to JACIInfo.
            result = new JACIInfo(responseMessage);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving JACI stats.", jmse);
        }
        return result;
    }

    public void resetJACIStats() throws TibjmsAdminException
    {
        try {
            MapMessage message  = messenger.getMapMessage();
            // Clears the server's JACI statistics; there is no reply to read.
            messenger.sendRequest(_ADMIN_CLEAR_JACI_STATS, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error reseting JACI stats.", jmse);
        }
    }

    public void clearJACICache() throws TibjmsAdminException
    {
        try {
            MapMessage message  = messenger.getMapMessage();
            // Clears the server's JACI cache; there is no reply to read.
            messenger.sendRequest(_ADMIN_CLEAR_JACI_CACHE, message);
        }catch(JMSException jmse){
            throw new TibjmsAdminException("Error clearing JACI cache.", jmse);
        }
    }



	public DestinationBridgeInfo createDestinationBridge(
				DestinationBridgeInfo dbi)
							throws TibjmsAdminException,
									IllegalArgumentException,
									TibjmsAdminInvalidNameException,
									TibjmsAdminNameExistsException
	{
        // Same checks as getDestinationBridge: non-empty names, types 1 or 2, and source differing
        // from target.
        if(dbi == null)
        {
            throw new IllegalArgumentException("Error creating destination bridge, " +
                                                               "null DestinationBridgeInfo object");
        }

        if((dbi.getSourceName() == null) || (dbi.getSourceName().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating destination bridge, " +
                                                     "invalid source name");
        if ((dbi.getSourceType() != 1) &&
            (dbi.getSourceType() != 2))
            throw new TibjmsAdminInvalidNameException("Error creating destination bridge, " +
                                                     "invalid source type");

        if((dbi.getTargetName() == null) || (dbi.getTargetName().length() == 0))
            throw new TibjmsAdminInvalidNameException("Error creating destination bridge, " +
                                                     "invalid target name");
        if ((dbi.getTargetType() != 1) &&
            (dbi.getTargetType() != 2))
            throw new TibjmsAdminInvalidNameException("Error creating destination bridge, " +
                                                     "invalid target type");

        if ((dbi.getTargetType() == dbi.getSourceType()) &&
            (dbi.getTargetName().equals(dbi.getSourceName())))
            throw new TibjmsAdminInvalidNameException("Error creating destination bridge, " +
                                                     "source and target are the same destination");

        try {
            MapMessage message  = messenger.getMapMessage();
            // The bridge info fills the request itself.
            dbi.pack(message);
            MapMessage responseMessage  = 
                             messenger.sendRequest(_ADMIN_CREATE_BRIDGE, message);

            // The returned object is rebuilt from the reply, replacing the argument.
            dbi = new DestinationBridgeInfo(responseMessage);

        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error creating destination bridge.", jmse);
        }

        return dbi;
	}

	public void destroyDestinationBridge(int stype, String sname, int dtype, String dname)
                       throws TibjmsAdminException, TibjmsAdminInvalidNameException
	{
        // Same checks as getDestinationBridge before deleting.
        if((sname == null) || (sname.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying destination bridge, " +
                                                                    "invalid source name");
        if ((stype != 1) && (stype != 2))
            throw new TibjmsAdminInvalidNameException("Error destroying destination bridge, " +
                                                                    "invalid source type");

        if((dname == null) || (dname.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error destroying destination bridge, " +
                                                                    "invalid target name");
        if ((dtype != 1) && (dtype != 2))
            throw new TibjmsAdminInvalidNameException("Error destroying destination bridge, " +
                                                                    "invalid target type");

        if ((stype == dtype) && (sname.equals(dname)))
            throw new TibjmsAdminInvalidNameException("Error destroying destination bridge, " +
                                                                    "source and target are the same destination");

        try {
            MapMessage message  = messenger.getMapMessage();
            // Deletion uses map fields sn, st, tn and tt, while the lookups use message
            // properties.
            message.setString("sn", sname);
            message.setInt("st", stype);
            message.setString("tn", dname);
            message.setInt("tt", dtype);
            messenger.sendRequest(_ADMIN_DELETE_BRIDGE, message);
        }
        catch (JMSException jmse){
            throw new TibjmsAdminException("Error destroying destination bridge.", jmse);
        }
	}

    /**
     * gets the clientID assigned to this connection
     */
    public long getConnectionId()
    {
        // Forwarded to the messenger; this value can be used as the connId filter of getConsumers.
        return messenger.getConnectionId();
    }


    /**
     * compacts an internal server store to get rid of deleted records
     * @param store either STORE_SYNC or STORE_ASYNC
     * @param timeout number in ms to wait for the compaction to complete
     * @return true if the store was completely compacted, false if the timeout happened first
     * @throws TibjmsAdminException if a store error occurs
     * @throws IllegalArgumentException if the store or timeout is invalid
     */
    public boolean compact(int store, long timeout) throws TibjmsAdminException, IllegalArgumentException
    {
        // Overwritten by the reply; it stays true only if "timedOut" is 0.
        boolean complete = true;

        // Only STORE_SYNC (1) and STORE_ASYNC (2) are accepted.
        if ((store != STORE_SYNC) && (store != STORE_ASYNC))
            throw new IllegalArgumentException("Invalid store");
        // -1 (STORE_COMPACT_NOLIMIT) or a positive value is accepted, while 0 and -5 are rejected.
        if (timeout <= 0 && timeout != -1)
            throw new IllegalArgumentException("timeout must be greater than 0");

        try
        {
            MapMessage message  = messenger.getMapMessage();
            message.setInt("store", store);
            message.setLong("time", timeout);

            MapMessage responseMessage = messenger.sendRequest(_ADMIN_COMPACT, message);

            // A "timedOut" of 0 means the compaction finished, so the method returns true.
            complete = AdminUtils.getInt(responseMessage, "timedOut")
                       == 0;
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error compacting store file.", jmse);
        }

        return complete;
    }


    /**
     * compacts a named store to get rid of deleted records.
     *
     * @param storeName name of the store
     * @param timeout number in ms to wait for the compaction to complete
     * @return true if the store was completely compacted, false if the timeout happened first
     * @throws TibjmsAdminException if a store error occurs
     * @throws IllegalArgumentException if the store name or timeout is invalid
     */
    public boolean compact(String storeName, long timeout) throws TibjmsAdminException, IllegalArgumentException
    {
        boolean complete = true;

        // A null or empty name is rejected before the timeout is checked.
        if ((storeName == null) || (storeName.length() == 0))
            throw new IllegalArgumentException("Invalid store name");
        if (timeout <= 0 && timeout != -1)
            throw new IllegalArgumentException("timeout must be greater than 0");

        try
        {
            MapMessage message  = messenger.getMapMessage();
            // A named store is sent with the file-store type code plus its name.
            message.setInt("store", EMSD_FILE_STORE_TYPE);
            message.setString("name", storeName);
            message.setLong("time", timeout);
            MapMessage responseMessage = messenger.sendRequest(_ADMIN_COMPACT, message);

            complete = AdminUtils.getInt(responseMessage, "timedOut")
                       == 0;
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error compacting store file.", jmse);
        }

        return complete;
    }

    @Deprecated
    public StoreInfo getStoreInfo(int store) 
        throws TibjmsAdminException, IllegalArgumentException
    {
        StoreInfo result = null;

        // Only the two fixed store IDs are accepted by this deprecated form.
        if ((store != STORE_SYNC) && (store != STORE_ASYNC))
            throw new IllegalArgumentException("Invalid store");


        try
        {
            MapMessage message  = messenger.getMapMessage();
            message.setInt("store", store);

            MapMessage response = messenger.sendRequest(_ADMIN_GET_DB, message);

            // Always read as a file store, with the store ID passed along.
            result = new FileStoreInfo(response, store);
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error getting store info.", jmse);
        }

        return result;
    }


    /**
     * gets storage information associated with a store name.
     *
     * @return a StoreInfo object describing the store
     * @throws TibjmsAdminException if an error occurs
     */
    public StoreInfo getStoreInfo(String name) throws TibjmsAdminException
    {
        StoreInfo result = null;


        try
        {
            MapMessage message  = messenger.getMapMessage();
            message.setString("name", name);

            MapMessage response = messenger.sendRequest(_ADMIN_SHOW_STORE, message);
            // The reply holds the store's data under the store's own name.
            MapMessage subMessage = AdminUtils.getMapMsg(response, name);

            // Worked case: type 2 with mstore_mode 2 gives GridStoreInfo. A type that is neither
            // 0, 1 nor 2 leaves the result null, and type 2 with another mode throws.
            int type = AdminUtils.getInt(subMessage, "type");
            int mstoreType = AdminUtils.getInt(subMessage, "mstore_mode"); 
            String ftl_url = AdminUtils.getString(subMessage, "ftl_url"); 
 
            if (type == EMSD_FILE_STORE_TYPE) {
                // Within file stores, the presence of "ftl_url" picks FTLStoreInfo instead of
                // FileStoreInfo.
                if (ftl_url != null){
                    result = new FTLStoreInfo(subMessage);
                } else {
                    result = new FileStoreInfo(subMessage);
                }
            } else if (type == EMSD_DB_STORE_TYPE) {
                result = new DbStoreInfo(subMessage);
            } else if (type == EMSD_MSTORE_STORE_TYPE) {
                if (mstoreType == EMSD_MSTOREDB_SQLITE) {
                    result = new MStoreInfo(subMessage);
                } else if (mstoreType == EMSD_MSTOREDB_AS) {
                    result = new GridStoreInfo(subMessage);
                } else {
                    // This JMSException is raised inside the try, so the catch below wraps it like
                    // any other.
                    throw new JMSException("Unknown store type");
                }
            }

        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error getting store info.", jmse);
        }

        return result;
    }


    /**
     * gets all the store names on the server
     *
     * @return an array of store names
     * @throws TibjmsAdminException if an error occurs
     */
    public String[] getStores() throws TibjmsAdminException
    {
        try
        {
            MapMessage message  = messenger.getMapMessage();

            MapMessage response = messenger.sendRequest(_ADMIN_SHOW_STORES, message);
            // Store names are the keys of the "stores" submessage.
            MapMessage subMessage = AdminUtils.getMapMsg(response, "stores");

            Vector strings = new Vector();
            // Names come in the order the MapMessage enumerates its keys, so the list is not
            // sorted.
            Enumeration keys = subMessage.getMapNames();

            while (keys.hasMoreElements())
            {
                strings.addElement((String) (keys.nextElement()));
            }

            String[] names = new String[strings.size()];

            strings.toArray(names);

            return names;
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error getting store list.", jmse);
        }
    }

    /**
     * retrieves information about all connection consumers on a server
     * @return an array of ConsumerInfo objects
     */
    public ConsumerInfo[] getConsumers() throws TibjmsAdminException
    {
        // No filters and no extra data flags.
        return getConsumers(null, null, null, false, 0);
    }

    /**
     * retrieves information about connection subscribers which match a particular
     * user, destination, or connection. NOTE that if any of the fields are set 
     * to null, they not contribute to any match
     * @param connId the connection Id (as returned by getConnectionId()
     * @param username the username
     * @param destInfo the DestinationInfo of the destination
     * @param durable to only retrieve durable subscriber info
     * @param dataFlags a bitwise logical OR of all information you wish to retrieve.
     * See the static variables to determine their functions  
     * @return an array of ConsumerInfo objects, describing each matching consumer
     */
    public ConsumerInfo[] getConsumers(Long connId, String username, 
                                                   DestinationInfo destInfo,
                                                   boolean durable,
                                                   int dataFlags) throws TibjmsAdminException
    {
        ConsumerInfo[] result = null;
        MapMessage retMessage = null;

        // The allowed mask is 1|2|4 = 7. A dataFlags value of 8 is rejected before any request.
        int flags = GET_STAT | GET_DETAILED_STAT | GET_SELECTOR;
        if ((dataFlags & ~flags) != 0)
           throw new IllegalArgumentException("invalid data flags");

        try{
            MapMessage message = messenger.getMapMessage();
            // "getcons" is always set, marking this as a consumer listing.
            message.setBooleanProperty("getcons", true);
            // Detailed statistics win over plain ones, and the selector flag is handled
            // separately.
            if ((dataFlags & GET_DETAILED_STAT) != 0)
               message.setBooleanProperty("getdstat", true);
            else if ((dataFlags & GET_STAT) != 0)
               message.setBooleanProperty("getstat", true);
            if ((dataFlags & GET_SELECTOR) != 0)
               message.setBooleanProperty("getsel", true);
            if (connId != null)
               message.setLong("connid", connId.longValue());
            if (username != null)
               message.setString("user", username);
            if (destInfo != null){
               message.setInt("dt", destInfo.getType());
               message.setString("dn", destInfo.getName());
            }
            // "durb" is sent only when durable consumers alone are wanted.
            if (durable)
            {
               message.setBoolean("durb",true);
            }
            try
            {
               // Status 1 gives the shared empty array from ConsumerInfo; any other status is
               // rethrown.
               retMessage = messenger.sendRequest(_ADMIN_GET_CONSUMERS, message);
            }catch(TibjmsAdminException t){
                // status 1: nothing matched
                if(t.status == 1){
                    return ConsumerInfo._empty;
                }else
                    throw t;
            }

            // Missing counts default to 0. If both are 0 the shared empty array is returned.
            int ntopic = AdminUtils.getInt(retMessage, "tn", 0);
            int nqueue = AdminUtils.getInt(retMessage, "qn", 0);
            int alen = ntopic+nqueue;

            if (alen == 0)
                return ConsumerInfo._empty;

            // Topic consumers come first, then queue consumers. With tn = 2 and qn = 1, slots 0
            // and 1 come from tc0 and tc1 and slot 2 from qc0.
            result = new ConsumerInfo[alen];
            int k = 0;
            for(int i = 0; i < ntopic; i++, k++){
                MapMessage consumerMessage = 
                    (MapMessage)retMessage.getObject("tc" + i);
                // The caller's dataFlags go to each ConsumerInfo along with the reply.
                result[k] = new ConsumerInfo(consumerMessage, true, dataFlags);
            }
            for(int i = 0; i < nqueue; i++, k++){
                MapMessage consumerMessage = 
                    (MapMessage)retMessage.getObject("qc" + i);
                result[k] = new ConsumerInfo(consumerMessage, true, dataFlags);
            }
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving Consumers", jmse);
        }
       
        return result;
    }

    /**
     * retrieves info about a particular consumer connection subscriber
     * @return the ConsumerInfo for that subscriber
     */

    public ConsumerInfo getConsumer(long consumerId) throws TibjmsAdminException
    {
       ConsumerInfo result = null;
       MapMessage retMessage = null;

       try
       {
          MapMessage message = messenger.getMapMessage();
          // The consumer is chosen by its ID alone.
          message.setLong("consID", consumerId);
          try
          {
            // Status 1 gives null; any other status is rethrown.
            retMessage = messenger.sendRequest(_ADMIN_GET_CONSUMER, message);
          }catch(TibjmsAdminException t)
          {
              // status 1: nothing matched
              if(t.status == 1){
                  return null;
              }else
                  throw t;
          }

          // A missing "found" property counts as found; only an explicit false gives null.
          boolean found = true;
          if (retMessage.propertyExists("found"))
              found = retMessage.getBooleanProperty("found");

          if (!found)
              return null;

          MapMessage consumerMessage = (MapMessage)retMessage.getObject("cons");
          // Always decoded with detailed statistics and selector (2|4 = 6).
          result = new ConsumerInfo(consumerMessage, true, GET_DETAILED_STAT | GET_SELECTOR);

        }
        catch(JMSException jmse)
        {
            throw new TibjmsAdminException("Error retrieving Consumer", jmse);
        }
       
        return result;
    }


    /**
     * retrieves information about all message subscriptions 
     * @return an array of SubscriptionInfo objects
     */
    public SubscriptionInfo[] getSubscriptions() throws TibjmsAdminException
    {
        // Flags 0, so no filter, name or destination is sent.
        return getSubscriptions(0, null, null);
    }

    @Deprecated()
    public SubscriptionInfo[] getSubscriptions(String name, TopicInfo filterInfo, 
                                               int flags) throws TibjmsAdminException
    {
        SubscriptionInfo[] result = null;
        MapMessage retMessage = null;

        // Uses the same flag check as the newer overload; only the destination comes from a
        // TopicInfo's name.
        if ((flags & ~(SUBSCRIPTIONS_FILTER_DURABLE_ONLY |
                       SUBSCRIPTIONS_FILTER_NO_DURABLE | 
                       SUBSCRIPTIONS_FILTER_SHARED_ONLY | 
                       SUBSCRIPTIONS_FILTER_NO_SHARED)) != 0)
           throw new IllegalArgumentException("Invalid filter flags");

        try{
            MapMessage message = messenger.getMapMessage();
            if (name != null)
               message.setString("name", name);
            if (filterInfo != null)
               message.setString("dn", filterInfo.getName());

            // "filter" is sent only for positive flags, so 0 means no filtering.
            if (flags > 0)
               message.setInt("filter", flags);

            try
            {
               // Status 1 gives the shared empty array from SubscriptionInfo.
               retMessage = messenger.sendRequest(_ADMIN_GET_SUBSCRIPTIONS, message);
             }catch(TibjmsAdminException t)
             {
               // status 1: nothing matched
               if(t.status == 1){
                    return SubscriptionInfo._empty;
                }else
                    throw t;
             }

            // "subc" counts the subscriptions stored under sub0 to sub(n-1). A missing or zero
            // count gives the shared empty array.
            int alen = AdminUtils.getInt(retMessage, "subc", 0);

            if (alen == 0)
                return SubscriptionInfo._empty;

            result = new SubscriptionInfo[alen];
            for(int i = 0; i < alen; i++){
                MapMessage subMessage = 
                    (MapMessage)retMessage.getObject("sub" + i);
                result[i] = new SubscriptionInfo(subMessage);
            }
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving Subscriptions", jmse);
        }
       
        return result;
    }

    /**
     * retrieves information about message subscriptions that match specified filter flags
     * @param filterFlags one or more of 0 or SUBSCRIPTIONS_FILTER_* flags
     * @param substr substring within name to match, or null to not filter based on name.
     * @return an array of SubscriptionInfo objects
     */
    public SubscriptionInfo[] getSubscriptions(int filterFlags, String substr, String destName) throws TibjmsAdminException
    {
        SubscriptionInfo[] result = null;
        MapMessage retMessage = null;

        // Flags outside the four filter bits are rejected before any request.
        if ((filterFlags & ~(SUBSCRIPTIONS_FILTER_DURABLE_ONLY |
                       SUBSCRIPTIONS_FILTER_NO_DURABLE | 
                       SUBSCRIPTIONS_FILTER_SHARED_ONLY | 
                       SUBSCRIPTIONS_FILTER_NO_SHARED)) != 0)
           throw new IllegalArgumentException("Invalid filter flags");
           
        try{
            MapMessage message = messenger.getMapMessage();
            if (substr != null)
               message.setString("name", substr);
            if (destName != null)
               message.setString("dn", destName);

            // "filter" is sent only for positive flags, so 0 means no filtering.
            if (filterFlags > 0)
               message.setInt("filter", filterFlags);

            try
            {
               // Status 1 gives the shared empty array; any other status is rethrown.
               retMessage = messenger.sendRequest(_ADMIN_GET_SUBSCRIPTIONS, message);
             }catch(TibjmsAdminException t)
             {
               // status 1: nothing matched
               if(t.status == 1){
                    return SubscriptionInfo._empty;
                }else
                    throw t;
             }

            // Same "subc" and sub0..sub(n-1) layout as the deprecated overload.
            int alen = AdminUtils.getInt(retMessage, "subc", 0);

            if (alen == 0)
                return SubscriptionInfo._empty;

            result = new SubscriptionInfo[alen];
            for(int i = 0; i < alen; i++){
                MapMessage subMessage = 
                    (MapMessage)retMessage.getObject("sub" + i);
                result[i] = new SubscriptionInfo(subMessage);
            }
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving Subscriptions", jmse);
        }
       
        return result;
    }


    @Deprecated()
    public ChannelInfo[] getChannels() throws TibjmsAdminException
    {
        MapMessage response = null;
        try
        {
            MapMessage message  = messenger.getMapMessage();

            // Each map entry of the reply describes one channel.
            response = messenger.sendRequest(_ADMIN_GET_CHANNELS, message);

            // unpack the msg
            Vector chans = new Vector();
            Enumeration keys = response.getMapNames();

            while (keys.hasMoreElements())
            {
                String key = (String) (keys.nextElement());
                MapMessage msg = (MapMessage) response.getObject(key);
                ChannelInfo chan;
                chan = new ChannelInfo(msg);
                chans.addElement(chan);
            }

            ChannelInfo[] chanarray;
            chanarray = new ChannelInfo[chans.size()];
            chans.toArray(chanarray);
            return chanarray;
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error retrieving channels.", jmse);
        }

    }

    @Deprecated()
    public ChannelInfo getChannel(String name) throws TibjmsAdminException
    {
        ChannelInfo chan = null;

        // A null or empty name is rejected before any request is sent.
        if ((name == null) || (name.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving channel, " +
                                                                    "invalid name");
        try
        {
            MapMessage message  = messenger.getMapMessage();

            message.setString("name", name);

            // The whole reply describes the single channel.
            MapMessage response = messenger.sendRequest(_ADMIN_GET_CHANNEL, message);

            // unpack the msg
            chan = new ChannelInfo(response);
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error retrieving channel.", jmse);
        }

        return chan;
    }

    @Deprecated()
    public ChannelInfo getChannelStatistics(String name) throws TibjmsAdminException
    {
        // A null or empty name is rejected before any request is sent.
        if ((name == null) || (name.length() == 0))
            throw new TibjmsAdminInvalidNameException("Error retrieving channel, " +
                                                                    "invalid name");
        ChannelInfo result = null;

        MapMessage retMessage = null;
        try
        {
            MapMessage message = messenger.getMapMessage();

            message.setString("name", name);

            try
            {
               // Status 1 gives null; any other status is rethrown.
               retMessage = messenger.sendRequest(_ADMIN_GET_STAT_CHANNEL, message);
            }catch(TibjmsAdminException t){
                // status 1: nothing matched
                if(t.status == 1){
                    return null;
                }else
                    throw t;
            }

            // The statistics are stored under the channel's own name.
            MapMessage chanstat = 
                    (MapMessage)retMessage.getObject(name);

            result = new ChannelInfo(chanstat);
        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error retrieving channel.", jmse);
        }
       
        return result;
    }
    
    @Deprecated()
    public Configuration getConfiguration() throws TibjmsAdminException
    {
        // Deprecated form that always asks for reset = true.
        return getConfiguration(null, true);
    }

    public Configuration getConfiguration(boolean reset) throws TibjmsAdminException
    {
        // Passes the caller's reset flag, with no xpath.
        return getConfiguration(null, reset);
    }

    /**
     * Use this method to get an empty configuration object.
     */
    public Configuration createConfiguration() throws TibjmsAdminException
    {
        // Returns a new, empty configuration tied to this messenger, without contacting the
        // server.
        return new Configuration(messenger);
    }

    /**
     * xpath is sent only when non-null; every caller shown passes null.
     */
    private Configuration getConfiguration(String xpath, boolean reset) throws TibjmsAdminException
    {


        try
        {
            MapMessage message  = messenger.getMapMessage();

            if (xpath != null)
                message.setString("xpath", xpath);
            // Every configuration request carries the protocol version.
            message.setInt("vsn", EMSD_CONFIG_PROTO_VERSION_1);
            // The reset flag is sent exactly as the caller gave it.
            message.setBoolean("reset", reset);

            MapMessage response = messenger.sendRequest(_ADMIN_GET_CONFIG, message);

            // unpack the msg
            return new Configuration(response, messenger);
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error retrieving configuration info.", jmse);
        }
    }

    private void _updateConfiguration(Configuration c, int action, boolean force, boolean test) throws TibjmsAdminException
    {


        // Both checks happen before a message is built, so an empty configuration never reaches
        // the server.
        if (c == null)
            throw new IllegalArgumentException("Configuration is null");

        byte[] bytes = c.getAsBytes();

        if (bytes == null)
            throw new TibjmsAdminException("Proposed configuration is empty");

        try
        {
            MapMessage message  = messenger.getMapMessage();

            message.setInt("vsn", EMSD_CONFIG_PROTO_VERSION_1);

            // The whole configuration goes out as one byte field.
            message.setBytes("content", bytes, 0, bytes.length);

            // Action 4 is used by synchronize, force and test, which differ only in their flags;
            // add, remove and update use 1, 2 and 3.
            message.setInt("action", action); 
            message.setBoolean("force", force);            
            message.setBoolean("test", test);
            // turn on compression for this big message
            message.setBooleanProperty("JMS_TIBCO_COMPRESS",true);

            // The reply is not read; failures come back only as exceptions.
            messenger.sendRequest(_ADMIN_SET_CONFIG, message);
        }
        catch (JMSException jmse)
        {
            throw new TibjmsAdminException("Error synchronizing the server configuration.", jmse);
        }
    }

    /*
     * This updates the configuration on the server to the bytes held by configuration c.
     */
    public void synchronizeConfiguration(Configuration c) throws TibjmsAdminException
    {
        // Action 4 with neither force nor test set.
        _updateConfiguration(c, 4, false, false);
    }

   /**
    * This updates the configuration on the server, with the force flag set.
    * @param c the configuration
    * @throws TibjmsAdminException
    */
    public void forceConfiguration(Configuration c) throws TibjmsAdminException
    {
        // Action 4 with the force flag set.
        _updateConfiguration(c, 4, true, false);
    }
   /**
    * This sends a configuration to the server with the test flag set.
    * @param c the configuration
    */
    public void testConfiguration(Configuration c) throws TibjmsAdminException
    {
        // Action 4 with the test flag set.
        _updateConfiguration(c, 4, false, true);
    }


    void addConfigurationSet(Configuration c) throws TibjmsAdminException
    {
        // Action 1.
        _updateConfiguration(c, 1, false, false);
    }

    void removeConfigurationSet(Configuration c) throws TibjmsAdminException
    {
        // Action 2.
        _updateConfiguration(c, 2, false, false);
    }

    void updateConfigurationSet(Configuration c) throws TibjmsAdminException
    {
        // Action 3.
        _updateConfiguration(c, 3, false, false);
    }


    /*
     * Returns true if the server reports that a restart is required
     * for configuration changes to be applied.
     * @return true if restart is required
     * @throws TibjmsAdminException
     */
    public boolean isRestartRequired() throws TibjmsAdminException
    {
        try
        {
            MapMessage message  = messenger.getMapMessage();
            
            message.setInt("vsn", EMSD_CONFIG_PROTO_VERSION_1);
            MapMessage response = messenger.sendRequest(_ADMIN_GET_RESTART_REQUIRED, message);
            
            // The answer comes back as the "restartreqd" property.
            return response.getBooleanProperty("restartreqd");
        }
        catch(JMSException jmse)
        {
            throw new TibjmsAdminException("Error checking server restart.", jmse);
        }

    }
    
        
    public String[] getTraceBuffer(boolean clear) throws TibjmsAdminException
    {

       String[] lines = null;

     try
     {
        MapMessage message  = messenger.getMapMessage();
        // Asks the server to clear the buffer when clear is true.
        message.setBoolean("clear", clear);

        MapMessage response = messenger.sendRequest(_ADMIN_GET_TRACE_BUFFER, message);
        // A count of 0 gives null, not an empty array.
        int n = response.getInt("count");

        if (n == 0)
           return null;

        lines = new String[n];
        for (int i = 0; i < n; i++)
        {

         // The lines are stored under ln0 to ln(count-1).
         lines[i] = response.getString("ln" + i);
        } 
       }
       catch (JMSException jmse)
       {
          throw new TibjmsAdminException("Error retrieving trace buffer", jmse);  
       }
       return lines;
    }

    /**
     * Activate previously secondary DR site to primary.
     * 
     * @throws TibjmsAdminException
     */
    public void activateDRSite() throws TibjmsAdminException
    {
        try
        {       
            MapMessage message  = messenger.getMapMessage();
            // Empty request; the code alone triggers the promotion.
            messenger.sendRequest(_ADMIN_ACTIVATE_DR, message);
        }
        catch(JMSException jmse)
        {
            throw new TibjmsAdminException("Error promoting DR site to primary.", jmse);
        }
    }
    
    /**
     * Setup a new DR site with a new primary URL list.
     * 
     * @param url URL list of the new primary
     * @throws TibjmsAdminException
     */
    public void setupDRSite(String url) throws TibjmsAdminException
    {
        try
        {       
            MapMessage message  = messenger.getMapMessage();
            // The URL list is sent as given, without any local check.
            message.setString("url", url);
            messenger.sendRequest(_ADMIN_SETUP_DR, message);
        }
        catch(JMSException jmse)
        {
            throw new TibjmsAdminException("Error setting up new DR site with new primary URL list.", jmse);
        }
    }

    /**
     * Sends a save-and-exit shutdown request to the server and disconnects.
     *
     * @throws TibjmsAdminException
     */
    public void saveAndExit() throws TibjmsAdminException
    {
        try{
             MapMessage message = messenger.getMapMessage();
             // Sent like shutdown: sendShutdownRequest first, then a disconnect whose errors are
             // ignored.
             messenger.sendShutdownRequest(_ADMIN_SAVE_AND_EXIT, message);

            // disconnect this client right away,
            // as this message is the last one
            // sent by this admin connection
            try{
                // Disconnect failures are ignored, so only a failure of the request itself is
                // reported.
                messenger.disconnect();
            }catch(JMSException jmse){}

        }
        catch(JMSException jmse){
            throw new TibjmsAdminException("Error saving the state of in-memory " +
                    "replication FTL store servers.", jmse);
        }
     }
}
