package com.tibco.tibjms.admin;

import com.tibco.tibjms.TibjmsMessage;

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
 * 
 * Represents an administrative connection
 * to EMS server.
 *
 * <p>
 * <B>Description:</B>
 * <p>
 * Represents an administrative session with a single
 * EMS server. Use this to administratively manage
 * an EMS server. In general,
 * all EMS meta-data objects are represented by an "Info"
 * object, for example, queues are represented by QueueInfo.
 *
 */
public class TibjmsAdmin {

    // Store identifiers
    public static final int STORE_SYNC = 0x1;

    public static final int STORE_ASYNC = 0x2;

    // Permission query flags, split into destination and administration
    // permissions
    public static final int PERMISSIONS_DIRECT_DEST = 0x1;

    public static final int PERMISSIONS_DIRECT_ADMIN = 0x2;

    private static final int PERMISSIONS_INHERITED_DEST = 0x04;

    private static final int PERMISSIONS_INHERITED_ADMIN = 0x08;

    public static final int PERMISSIONS_ALL_ADMIN = 0x0A;

    public static final int PERMISSIONS_ALL_DEST = 0x05;

    public static final int PERMISSIONS_DIRECT = 0x03;

    private static final int PERMISSIONS_INHERITED = 0x0C;

    public static final int PERMISSIONS_ALL = 0x0F;

    // Consumer acknowledge types
    public static final int SESSION_UNKNOWN_ACKNOWLEDGE = 0x00;

    public static final int SESSION_NO_ACKNOWLEDGE = 0x01;

    public static final int SESSION_AUTO_ACKNOWLEDGE = 0x02;

    public static final int SESSION_DUPS_OK_ACKNOWLEDGE = 0x03;

    public static final int SESSION_CLIENT_ACKNOWLEDGE = 0x04;

    public static final int SESSION_TRANSACTED = 0x05;

    public static final int SESSION_XA = 0x06;

    public static final int GET_STAT = 0x01;

    public static final int GET_DETAILED_STAT = 0x02;

    public static final int GET_SELECTOR = 0x04;

    public static final int DEST_CURSOR_FIRST = 0x01;
    
    public static final int DEST_CURSOR_NEXT = 0x02;
    
    public static final int DEST_CURSOR_LAST = 0x03;
    
    private final static int _ADMIN_GET_JNDI_OBJECT = 0x01;

    private final static int _ADMIN_GET_DESTINATION = 0x0A;

    private final static int _ADMIN_GET_DESTINATION_PROPS = 0x0B;

    private final static int _ADMIN_GET_DESTINATIONS_OLD = 0x0C;

    private final static int _ADMIN_UPDATE_DESTINATION = 0x0D;

    private final static int _ADMIN_PURGE_DESTINATION = 0x0E;

    private final static int _ADMIN_PURGE_DESTINATIONS = 0x0F;

    private final static int _ADMIN_DELETE_DESTINATION = 0x10;

    private final static int _ADMIN_DELETE_DESTINATIONS = 0x11;

    private final static int _ADMIN_CREATE_DESTINATION = 0x12;

    private final static int _ADMIN_GET_DESTINATIONS = 0x13;

    private final static int _ADMIN_GET_DURABLES = 0x1E;

    private final static int _ADMIN_GET_DURABLE = 0x1F;

    private final static int _ADMIN_PURGE_DURABLE = 0x20;

    private final static int _ADMIN_DELETE_DURABLE = 0x21;

    private final static int _ADMIN_DELETE_DURABLES = 0x22;

    private final static int _ADMIN_CREATE_USER = 0x28;

    private final static int _ADMIN_GET_USER = 0x29;

    private final static int _ADMIN_UPDATE_USER = 0x2A;

    private final static int _ADMIN_GET_USERS = 0x2B;

    private final static int _ADMIN_GET_USERS_IN_GROUP = 0x2C;

    private final static int _ADMIN_DELETE_USER = 0x2D;

    private final static int _ADMIN_DELETE_USERS = 0x2E;

    private final static int _ADMIN_CREATE_GROUP = 0x2F;

    private final static int _ADMIN_GET_GROUP = 0x30;

    private final static int _ADMIN_UPDATE_GROUP = 0x31;

    private final static int _ADMIN_GET_GROUPS = 0x32;

    private final static int _ADMIN_GET_GROUPS_FOR_USER = 0x33;

    private final static int _ADMIN_DELETE_GROUP = 0x34;

    private final static int _ADMIN_DELETE_GROUPS = 0x35;

    private final static int _ADMIN_ADD_USERS_TO_GROUP = 0x36;

    private final static int _ADMIN_REMOVE_USERS_FROM_GROUP = 0x37;

    private final static int _ADMIN_GRANT = 0x46;

    private final static int _ADMIN_REVOKE = 0x47;

    private final static int _ADMIN_REVOKE_ALL = 0x48;

    private final static int _ADMIN_GET_ACLS = 0x4A;

    private final static int _ADMIN_GET_ROUTE = 0x5A;

    private final static int _ADMIN_GET_ROUTES = 0x5B;

    private final static int _ADMIN_CREATE_ROUTE = 0x5C;

    private final static int _ADMIN_DELETE_ROUTE = 0x5D;

    private final static int _ADMIN_UPDATE_ROUTE = 0x5E;

    private final static int _ADMIN_ADDPROP_ROUTE = 0x5F;

    private final static int _ADMIN_REMOVEPROP_ROUTE = 0x60;

    private final static int _ADMIN_SETPROP_ROUTE = 0x61;

    private final static int _ADMIN_GET_CONNECTIONS = 0x64;

    private final static int _ADMIN_DELETE_CONNECTION = 0x65;

    private final static int _ADMIN_GET_MESSAGE = 0x6E;

    private final static int _ADMIN_DESTROY_MESSAGE = 0x6F;

    private final static int _ADMIN_GET_MESSAGES = 0x70;

    private final static int _ADMIN_GET_MESSAGE_TRACE = 0x71;

    private final static int _ADMIN_GET_SERVER_INFO = 0x78;

    private final static int _ADMIN_SET_AUTHORIZATION = 0x79;

    private final static int _ADMIN_SET_TIBRV_BRIDGE = 0x7A;

    private final static int _ADMIN_SET_SERVER = 0x7B;

    private final static int _ADMIN_LOAD_CRL = 0x7C;

    private final static int _ADMIN_COMPACT = 0x7D;

    private final static int _ADMIN_GET_DB = 0x7E;

    private final static int _ADMIN_CREATE_JNDI_NAME = 0x8C;

    private final static int _ADMIN_DELETE_JNDI_NAME = 0x8D;

    private final static int _ADMIN_GET_JNDI_NAME = 0x8E;

    private final static int _ADMIN_GET_JNDI_NAMES = 0x8F;

    private final static int _ADMIN_GET_DEST_JNDI_NAMES = 0x90;

    private final static int _ADMIN_CREATE_FACTORY = 0x96;

    private final static int _ADMIN_DELETE_FACTORY = 0x97;

    private final static int _ADMIN_GET_FACTORY = 0x98;

    private final static int _ADMIN_GET_FACTORIES = 0x99;

    private final static int _ADMIN_UPDATE_FACTORY = 0x9A;

    private final static int _ADMIN_ADDPROP_FACTORY = 0x9B;

    private final static int _ADMIN_REMOVEPROP_FACTORY = 0x9C;

    private final static int _ADMIN_SETPROP_FACTORY = 0x9D;

    private final static int _ADMIN_GET_STAT_PRODUCERS = 0xA0;

    private final static int _ADMIN_GET_STAT_CONSUMERS = 0xA1;

    private final static int _ADMIN_GET_STAT_DEST_OLD = 0xA2;

    private final static int _ADMIN_GET_STAT_ROUTE = 0xA3;

    private final static int _ADMIN_GET_STAT_BRIDGE = 0xA4;

    private final static int _ADMIN_GET_STAT_CHANNEL = 0xA5;

    private final static int _ADMIN_GET_STAT_DEST = 0xA6;

    private final static int _ADMIN_ROTATE_LOG = 0xAA;

    private final static int _ADMIN_RESTART = 0xC4;

    private final static int _ADMIN_GET_BUFFERS = 0xC5;

    private final static int _ADMIN_SHUTDOWN = 0xC6;

    private final static int _ADMIN_SAVE = 0xC7;

    private final static int _ADMIN_SHOW_TXNS = 0xC8;

    private final static int _ADMIN_TXN_COMMIT = 0xC9;

    private final static int _ADMIN_TXN_ROLLBACK = 0xCA;

    private final static int _ADMIN_CREATE_RVCMLISTENER = 0xCB;

    private final static int _ADMIN_DELETE_RVCMLISTENER = 0xCC;

    private final static int _ADMIN_GET_RVCMLEDGER = 0xCD;

    private final static int _ADMIN_SHOW_RVCMLISTENERS = 0xCE;

    private final static int _ADMIN_SHOW_TRANSPORTS = 0xCF;

    private final static int _ADMIN_SHOW_TRANSPORT = 0xD0;

    private final static int _ADMIN_SHOW_BRIDGES = 0xD1;

    private final static int _ADMIN_SHOW_BRIDGE = 0xD2;

    private final static int _ADMIN_CREATE_DURABLE = 0xD3;

    private final static int _ADMIN_CREATE_BRIDGE = 0xDC;

    private final static int _ADMIN_DELETE_BRIDGE = 0xDD;

    private final static int _ADMIN_SHOW_STORE = 0xDE;

    private final static int _ADMIN_SHOW_STORES = 0xDF;

    private final static int _ADMIN_GET_CONSUMER = 0xE1;

    private final static int _ADMIN_GET_CONSUMERS = 0xE2;

    private final static int _ADMIN_GET_CHANNEL = 0xE6;

    private final static int _ADMIN_GET_CHANNELS = 0xE7;

    private final static int _ADMIN_CLEAR_JACI_CACHE = 0xE8;

    private final static int _ADMIN_GET_JACI_STATS = 0xE9;

    private final static int _ADMIN_CLEAR_JACI_STATS = 0xEA;

    private final static int _ADMIN_GET_CONFIG = 0xF0;

    private final static int _ADMIN_SET_CONFIG = 0xF1;

    private final static int _ADMIN_GET_RESTART_REQUIRED = 0xF2;

    private final static int _ADMIN_GET_TRACE_BUFFER = 0xF3;

    private final static int _JNDITYPE_UNKNOWN = 0x00;

    private final static int _JNDITYPE_TOPIC = 0x01;

    private final static int _JNDITYPE_QUEUE = 0x02;

    private final static int _JNDITYPE_DESTINATION = 0x03;

    private final static int _JNDITYPE_FACTORY = 0x04;

    private final static int _JNDITYPE_JNDI_NAME = 0x05;

    private final static int _JNDITYPE_TOPIC_FACTORY = 0x06;

    private final static int _JNDITYPE_QUEUE_FACTORY = 0x07;
    
    private final static int _ACLSRC_ALL = 0x00;

    private final static int _ACLSRC_USER = 0x01;

    private final static int _ACLSRC_GROUP = 0x02;

    private final static int _ACLSRC_GROUPUSER = 0x03;

    private final static int _ACLSRC_DEST = 0x04;

    private final static int _ACLSRC_ADMIN = 0x05;

    private final static int _TARGET_UNKNOWN = 0x00;

    private final static int _TARGET_TOPIC = 0x01;

    private final static int _TARGET_QUEUE = 0x02;

    private final static int _TARGET_ADMIN = 0x03;

    private final static int _PRINCIPAL_UNKNOWN = 0x00;

    private final static int _PRINCIPAL_USER = 0x01;

    private final static int _PRINCIPAL_GROUP = 0x02;

    private final static int EMSD_FILE_STORE_TYPE = 0;

    private final static int EMSD_DB_STORE_TYPE = 1;

    private final static int EMSD_MSTORE_STORE_TYPE = 2;
    
    private final static int EMSD_CONFIG_PROTO_VERSION_1 = 1;

    /*
     * the messenger carrying the administrative connection.
     */

    private MessengerUtil messenger = null;

    private String URL = null;

    private long nextDestCursorId = 0;
    
    private boolean lastDestCursorFinished = false;
    

    /** Creates the administative session for the EMS server. 
     * 
     *  @param url the URL of the server
     *  
     *  @param username the name of the user
     *  
     *  @param password the user's password
     * 
     *  @throws TibjmsAdminException if the administrative
     *      session cannot be created.
     * 
     */
    public TibjmsAdmin(String url, String username, String password)
            throws TibjmsAdminException {
        this(url, username, password, null);
    }

    /** Creates an administative session
     * for the EMS server with SSL properties. 
     * 
     *  @param url the URL of the server
     *  
     *  @param username the name of the user
     *  
     *  @param password the user's password
     *  
     *  @param properties the SSL properties if not null
     * 
     *  @throws TibjmsAdminException if the administrative
     *      session cannot be created.
     * 
     */
    public TibjmsAdmin(String url, String username, String password, Map properties)
            throws TibjmsAdminException {
        messenger = new MessengerUtil(url, username, password,properties);
        // Every new session saves configuration after each change until setAutoSave(false) is
        // called.
        messenger.setAutoSave(true);
        URL = url;
    }

    /**
     * Closes the administrative connection.
     * 
     * @throws TibjmsAdminException if there is a problem closing connection.
     */
    public void close() throws TibjmsAdminException {
        try {
            messenger.disconnect();
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error occured while "
                    + "closing administrative connection: " + e.getMessage());
        }
    }

    /**
     * Gets the connection timeout for server commands, in milliseconds. 
     * 
     * @return the connection timeout, in milliseconds.
     *
     * @see #setCommandTimeout
     */
    public long getCommandTimeout() {
        // The 60000 ms default is reported only when no messenger exists. The constructor always
        // sets one.
        if (messenger != null)
            return messenger.TIMEOUT;
        return 60000;
    }

    /**
     * Sets the connection timeout for server commands, in milliseconds. 
     *
     * @param timeout the connection timeout, in milliseconds; minimum 5000 millisec.
     * 
     * @throws IllegalArgumentException if the timeout is less than 5000 millisec
     * 
     * @see #getCommandTimeout
     */
    public void setCommandTimeout(long timeout) throws IllegalArgumentException {
        // The 5000 ms minimum is checked before the messenger, so too small a value throws even
        // without a messenger.
        if (timeout < 5000L)
            throw new IllegalArgumentException("Error setting "
                    + "command timeout, minimum value is 5000ms");

        if (messenger != null) {
            messenger.TIMEOUT = timeout;
        }
    }

    /**
     * Saves all modified configurations to disk.
     * <p> 
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #isAutoSave
     * @see #setAutoSave
     * 
     * @throws TibjmsAdminException if there is a problem saving the configuration.
     */
    public void saveConfiguration() throws TibjmsAdminException {
        try {
            MapMessage map = messenger.getMapMessage();
            messenger.sendRequest(_ADMIN_SAVE, map);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error saving configuration", e);
        }
    }

    /**
     * Specifies whether the everything should be saved
     * after every change.
     * 
     * <p> 
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * A newly created session has auto save switched on.
     * 
     * @see #saveConfiguration
     * @see #isAutoSave
     * 
     * @param autoSave specify true if all changes should be saved after each operation.
     */
    public void setAutoSave(boolean autoSave) {
        messenger.setAutoSave(autoSave);
    }

    /**
     * Returns whether the server configuration is flushed to disk
     * after each configuration change.
     * 
     * @see #saveConfiguration
     * @see #setAutoSave
     * 
     * @return true if config changes are written to disk immediately.
     */
    public boolean isAutoSave() {
        return messenger.isAutoSave();
    }

    /**
     * Retrieves the server information.
     * 
     * @return information regarding the server.  
     * 
     * @throws TibjmsAdminException if the info cannot be retrieved.
     */
    public ServerInfo getInfo() throws TibjmsAdminException {
        MapMessage request = null;

        try {
            request = messenger.getMapMessage();
            Message response = messenger.sendRequest(_ADMIN_GET_SERVER_INFO,
                    request);
            return new ServerInfo((MapMessage) response, URL, messenger);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving server info.", e);
        }
    }

    /**
     * Updates the server.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param info  information regarding the server.
     * 
     * @throws TibjmsAdminException if the server could not be updated.
     * @throws IllegalArgumentException if info is null
     */
    public void updateServer(ServerInfo info) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage req = null;

        if (info == null) {
            throw new IllegalArgumentException("Error updating server, "
                    + "info is null");
        }

        try {
            req = messenger.getMapMessage();
            info.pack(req);
            messenger.sendRequest(_ADMIN_SET_SERVER, req);

            // Pending change marks are cleared only after the server accepted the update, so a
            // failed send leaves them for a retry.
            info.resetChanges();

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error updating server info.", e);
        }

        return;
    }

    /**
     * Restarts the server.
     * If changes made through {@link #updateServer(ServerInfo) updateServer()}
     * are not flushed to disk, a restart will remove all changes.
     * 
     * @throws TibjmsAdminException if the restart request cannot be sent.
     */
    public void restart() throws TibjmsAdminException {
        try {
            MapMessage request = messenger.getMapMessage();
            messenger.sendShutdownRequest(_ADMIN_RESTART, request);
            
            // The server is going down, so a failure while disconnecting is expected and ignored.
            // Only failure to send the request is reported.
            try {messenger.disconnect();} catch (JMSException whatever) {}//ignore for restart cmd
            
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error restarting server.", e);
        }
    }

    /**
     * Shuts down the EMS server.
     * 
     * @throws TibjmsAdminException if the EMS server cannot be shut down.
     */
    public void shutdown() throws TibjmsAdminException {
        try {
            MapMessage request = messenger.getMapMessage();
            messenger.sendShutdownRequest(_ADMIN_SHUTDOWN, request);
            
            // Disconnect errors are ignored because the server closes the connection during
            // shutdown.
            try {messenger.disconnect();} catch (JMSException whatever) {} //ignore for shutdown
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error shutting down server.", e);
        }
    }
    
    /**
     * Rotate the log.
     * 
     * @throws TibjmsAdminException if the log cannot be rotated.
     */
    public void rotateLog() throws TibjmsAdminException {
        try {
            MapMessage request = messenger.getMapMessage();
            messenger.sendRequest(_ADMIN_ROTATE_LOG, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error rotating the log", e);
        }
    }

    /**
     * Updates the Certificate Revocation List
     * 
     * @throws TibjmsAdminException if the CRL cannot be updated.
     */
    public void updateCRL() throws TibjmsAdminException {
        try {
            MapMessage request = messenger.getMapMessage();
            messenger.sendRequest(_ADMIN_LOAD_CRL, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error updating CRL", e);
        }
    }

    /**
     * CMListener Commands
     */

    /**
     * Creates a Tibrvcm listener.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param cmli  
     * 
     * @throws TibjmsAdminException if the listener cannot be created.
     * @throws IllegalArgumentException if cmli is null
     */
    public void createCMListener(CMListenerInfo cmli)
            throws TibjmsAdminException, IllegalArgumentException {
        MapMessage req = null;

        if (cmli == null) {
            throw new IllegalArgumentException("Error creating Tibrvcm "
                    + "listener, null CMListenerInfo object");
        }

        // Name and subject are checked locally because the listener is identified by both.
        if (cmli.name == null || cmli.subject == null || cmli.name.length() == 0
                || cmli.subject.length() == 0) {
            throw new TibjmsAdminException("Error creating Tibrvcm listener, "
                    + "CMListenerInfo object name or subject not set");
        }

        try {
            req = messenger.getMapMessage();
            cmli.pack(req);
            messenger.sendRequest(_ADMIN_CREATE_RVCMLISTENER, req);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating Tibrvcm listener",
                    e);
        }

        return;
    }

    /**
     * Deletes a Tibrvcm listener.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param cmli 
     * 
     * @throws TibjmsAdminException if the listener cannot be deleted.
     * @throws IllegalArgumentException if cmli is null
     */
    public void deleteCMListener(CMListenerInfo cmli)
            throws TibjmsAdminException, IllegalArgumentException {
        MapMessage req = null;

        if (cmli == null) {
            throw new IllegalArgumentException("Error deleting Tibrvcm "
                    + "listener, null CMListenerInfo object");
        }

        if (cmli.name == null || cmli.subject == null || cmli.name.length() == 0
                || cmli.subject.length() == 0) {
            throw new TibjmsAdminException("Error deleting Tibrvcm listener, "
                    + "CMListenerInfo object name or subject not set");
        }

        try {
            req = messenger.getMapMessage();
            cmli.pack(req);
            messenger.sendRequest(_ADMIN_DELETE_RVCMLISTENER, req);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error deleting Tibrvcm listener",
                    e);
        }
    }

    /**
     * Retrieves all Tibrvcm listeners.
     * 
     * @return the list of all Tibrcvm listeners, empty if there are none
     * 
     * @throws TibjmsAdminException if the Tibrvcm listeners cannot be retrieved.
     */
    public CMListenerInfo[] getCMListeners() throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        CMListenerInfo[] ret = null;
        Vector listeners = null;
        CMListenerInfo li = null;
        int index = 0;

        try {
            request = messenger.getMapMessage();
            response = messenger.sendRequest(_ADMIN_SHOW_RVCMLISTENERS, request);

            listeners = new Vector();
            index = 0;
            // Listeners are read by index until fromMsg returns null, so the first gap ends the
            // list.
            while ((li = CMListenerInfo.fromMsg(response, index)) != null) {
                listeners.addElement(li);
                ++index;
            }

            ret = new CMListenerInfo[listeners.size()];
            for (int i = 0; i < listeners.size(); ++i) {
                ret[i] = (CMListenerInfo) listeners.elementAt(i);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Tibrvcm listener "
                    + "info", e);
        }

        return ret;
    }

    /**
     * Retrieves Tibrvcm ledger.
     * 
     * @param pattern 
     * @return the Tibrvcm ledger
     * @throws TibjmsAdminException if the ledger cannot be retrieved.
     */
    public CMLedgerSubjectInfo[] getCMLedger(String pattern)
            throws TibjmsAdminException {
        return getCMLedgerInt(null, pattern);
    }

    /**
     * Retrieves Tibrvcm ledger for thes specified transport.
     * 
     * @param transport 
     * @param pattern 
     * @return Tibrvcm ledger
     * @throws TibjmsAdminException if the ledger cannot be retrieved.
     */
    public CMLedgerSubjectInfo[] getCMLedger(String transport, String pattern)
            throws TibjmsAdminException {
        if (transport == null || transport.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving Tibrvcm ledger, invalid name");
        }

        return getCMLedgerInt(transport, pattern);
    }

    private CMLedgerSubjectInfo[] getCMLedgerInt(String transport, String pattern)
            throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        CMLedgerSubjectInfo[] ret = null;
        Vector subjects = null;
        MapMessage msg;

        try {
            request = messenger.getMapMessage();
            if (transport != null) {
                request.setStringProperty("tport", transport);
            }
            // An empty or null pattern becomes ">", the wildcard that matches every subject.
            if (pattern == null || pattern.length() == 0) {
                request.setStringProperty("pattern", ">");
            } else {
                request.setStringProperty("pattern", pattern);
            }
            response = messenger.sendRequest(_ADMIN_GET_RVCMLEDGER, request);

            subjects = new Vector();

            // Each top-level map entry must itself be a map describing one subject. Any other
            // value fails the whole call.
            Enumeration names = response.getMapNames();
            while (names.hasMoreElements()) {
                Object o = response.getObject((String) names.nextElement());
                if (!(o instanceof MapMessage))
                    throw new TibjmsAdminException("Invalid " + "reply");
                msg = (MapMessage) o;
                subjects.addElement(new CMLedgerSubjectInfo(msg));
            }

            ret = new CMLedgerSubjectInfo[subjects.size()];
            for (int i = 0; i < subjects.size(); ++i) {
                ret[i] = (CMLedgerSubjectInfo) subjects.elementAt(i);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Tibrvcm ledger "
                    + "info", e);
        }

        return ret;
    }

    // Routes

    /**
     * Retrieves the specified route.
     * 
     * @param name  name of the route
     *            
     * @return the route or null if it doesn't exist
     * 
     * @throws TibjmsAdminException if the route cannot be retreived.
     * @throws TibjmsAdminInvalidNameException if the route name is not valid.
     */
    public RouteInfo getRoute(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request = null;
        MapMessage response = null;
        RouteInfo route = null;

        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving route, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", name);
            response = messenger.sendRequest(_ADMIN_GET_ROUTE, request);
            if (response.getBooleanProperty("found")) {
                route = new RouteInfo(response);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving route.", e);
        }

        return route;
    }

    /**
     * Retrieves the list of routes.
     * 
     * @return the list of routes, empty if there are none
     * 
     * @throws TibjmsAdminException if the routes cannot be retrieved.
     */
    public RouteInfo[] getRoutes() throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        RouteInfo[] routes = null;

        try {
            request = messenger.getMapMessage();
            // "details" asks for full route descriptions rather than names only.
            request.setBooleanProperty("details", true);
            response = messenger.sendRequest(_ADMIN_GET_ROUTES, request);

            // Routes come back as a count "n" with entries "r0".."r{n-1}".
            int count = AdminUtils.getInt(response, "n");

            routes = new RouteInfo[count];
            for (int i = 0; i < count; ++i) {
                routes[i] = new RouteInfo((MapMessage) response.getObject("r" + i));
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving routes.", e);
        }

        return routes;
    }

    /**
     * Creates the route.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param route metaData about the Route to be created
     *            
     * @return the route
     * 
     * @throws TibjmsAdminException if the route cannot be created.
     * @throws IllegalArgumentException if route is null
     */
    public RouteInfo createRoute(RouteInfo route) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request = null;

        if (route == null) {
            throw new IllegalArgumentException("Error creating route, "
                    + "null RouteInfo object");
        }

        if (route.getName() == null || route.getName().length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error creating route, "
                    + "invalid name");
        }

        if (route.getURL() == null || route.getURL().length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error creating route, "
                    + "invalid url");
        }

        if (route.getZoneName() == null || route.getZoneName().length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error creating route, "
                    + "invalid zone name");
        }

        // only zone types 0 and 1 are accepted
        if (route.getZoneType() < 0
                || route.getZoneType() > 1) {
            throw new TibjmsAdminInvalidNameException("Error creating route, "
                    + "invalid zone type");
        }

        try {
            request = messenger.getMapMessage();
            route.pack(request);
            messenger.sendRequest(_ADMIN_CREATE_ROUTE, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating route.", e);
        }

        // The route is re-read after creation so the caller gets the server's view. This can be
        // null if the route vanished in between.
        return getRoute(route.getName());
    }

    /**
     * Updates a route.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param routeInfo  route information
     *            
     * @throws TibjmsAdminException if the route cannot be updated.
     * @throws IllegalArgumentException  if routeInfo is null
     */
    public void updateRoute(RouteInfo routeInfo) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request = null;

        if (routeInfo == null) {
            throw new IllegalArgumentException("Error updating route, "
                    + "routeInfo is null");
        }

        try {
            request = messenger.getMapMessage();
            routeInfo.packRemoves(request);
            // Removed properties go in a separate request first, so the update that follows does
            // not restore them. If the first request fails, nothing is updated.
            request = (MapMessage) messenger.sendRequest(_ADMIN_REMOVEPROP_ROUTE,
                    request);

            request = messenger.getMapMessage();
            routeInfo.pack(request);
            request = (MapMessage) messenger.sendRequest(_ADMIN_UPDATE_ROUTE,
                    request);
            // The reply is parsed only so that a malformed response raises an error. The result is
            // discarded.
            new RouteInfo(request);

            return;

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error updating route.", e);
        }
    }

    /**
     * Destroys a route.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param routeName the name of the route to be destroyed
     *            
     * @throws TibjmsAdminException if the route cannot be deleted.
     * @throws TibjmsAdminInvalidNameException if the route name is not valid.
     */
    public void destroyRoute(String routeName) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request = null;

        if (routeName == null || routeName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error destroying "
                    + "route, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", routeName);
            messenger.sendRequest(_ADMIN_DELETE_ROUTE, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying route.", e);
        }
    }

    /**
     * Connection commands
     */

    /**
     * Retrieves all connections.
     * 
     * @return the connections, empty if there are none
     *            
     * @throws TibjmsAdminException if the connections cannot be retrieved.
     */
    public ConnectionInfo[] getConnections() throws TibjmsAdminException {
        return getConnections(null, null, 0);
    }

    /**
     * Retrieves the connections specified by user and host.
     * 
     * @param user the user name
     * @param host the host name as it appears in a client connection URL.
     *            
     * @return the connections matching user and host, empty if there are none
     *            
     * @throws TibjmsAdminException if the connections cannot be retrieved.
     */
    public ConnectionInfo[] getConnections(String user, String host)
    throws TibjmsAdminException {
        // The package-private overload takes host first, so the arguments are deliberately swapped
        // to match it.
        return getConnections(host, user, 0);
    }

    /**
     * Retrieves all connections with embedded session on destination source.
     * 
     * @return the connections, empty if there are none
     *            
     * @throws TibjmsAdminException if the connections cannot be retrieved.
     */
    public ConnectionInfo[] getSystemConnections() throws TibjmsAdminException {
        // 999 asks the server for system connections only. 0, used by the other overloads, applies
        // no destination-source filter.
        return getConnections(null, null, 999);
    }

    /**
     * Retrieves the connections matching host, user and destination source type.
     * 
     * @param host 
     * @param user
     * @param dstSrcType
     * @return the matching connections, empty if there are none
     *            
     * @throws TibjmsAdminException if the connections cannot be retrieved.
     */
    ConnectionInfo[] getConnections(String host, String user, int dstSrcType)
    throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        ConnectionInfo[] cons = null;

        try {
            request = messenger.getMapMessage();
            if (host != null)
                request.setString("host", host);
            if (user != null)
                request.setString("username", user);
            // "dt" is always sent, even when 0, so the server always receives an explicit filter
            // value.
            request.setInt("dt", dstSrcType);
            response = messenger.sendRequest(_ADMIN_GET_CONNECTIONS, request);

            // The server returns a count "n" plus entries keyed "c0".."c{n-1}". A missing entry
            // reaches ConnectionInfo as null.
            cons = new ConnectionInfo[AdminUtils.getInt(response, "n")];
            for (int i = 0; i < cons.length; ++i) {
                cons[i] = new ConnectionInfo((MapMessage) response.getObject("c" + i));
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Connection info.",
                    e);
        }

        return cons;
    }

    /**
     * Destroys a connection.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param connID 
     *            the id of the connection to be destroyed
     * @throws TibjmsAdminException if the connection cannot be destroyed.
     */
    public void destroyConnection(long connID) throws TibjmsAdminException {
        MapMessage request = null;

        try {
            request = messenger.getMapMessage();
            request.setLong("connID", connID);
            messenger.sendRequest(_ADMIN_DELETE_CONNECTION, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying connection.", e);
        } catch (TibjmsAdminException e) {
            // Status 35 from the server is swallowed, so destroying this connection is treated as
            // success for that status. Every other admin error is rethrown unchanged.
            if (e.getStatus() == 35) {
                ;
            } else {
                throw e;
            }
        }

        return;
    }

    /**
     * Destination Commands
     */
    /**
     * Creates a destination.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param dest 
     *            information regarding the queue or topic.
     */
    DestinationInfo createDestination(DestinationInfo dest)
    throws TibjmsAdminException {
        MapMessage request;

        if (dest == null) {
            throw new IllegalArgumentException("Error creating destination, "
                    + "null destination");
        }

        if (dest.getName() == null || dest.getName().length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error creating destination, "
                    + "invalid name");
        }

        try {
            request = messenger.getMapMessage();
            dest.pack(messenger, request);
            messenger.sendRequest(_ADMIN_CREATE_DESTINATION, request);

            // The destination is re-read after creation. The cast in createQueue/createTopic
            // relies on the type matching the Info subclass.
            return getDestination(dest.getName(), dest.getType());

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating destination.", e);
        }
    }

    /**
     * Gets a topic or a queue.
     * 
     * @param destName  name of the queue or topic.
     * @param destType  type of destination: 1 for queue, 2 for topic
     * @return the topic or queue
     *            
     * @throws TibjmsAdminException if the topic or queue cannot be retrieved.
     * @throws TibjmsAdminInvalidNameException if the namse is not valid.
     */
    protected DestinationInfo getDestination(String destName, int destType)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request = null;
        MapMessage response = null;
        DestinationInfo dest = null;

        if (destName == null || destName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving destination, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("dn", destName);
            request.setInt("dt", destType);
            response = messenger.sendRequest(_ADMIN_GET_DESTINATION, request);

            if (response.getBooleanProperty("found")) {

                // Type 1 builds a QueueInfo and 2 a TopicInfo. A found reply of any other type
                // still returns null.
                if (destType == 1)
                    dest = new QueueInfo(response);
                else if (destType == 2)
                    dest = new TopicInfo(response);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving destination.", e);
        }

        return dest;
    }

    /**
     * Retrieves an array of all queues or topics which match the specified pattern.
     * 
     * @param pattern
     * @param destType
     * @return the queues or topics which match the specified pattern
     *            
     * @throws TibjmsAdminException
     */
    DestinationInfo[] getDestinations(String pattern, int destType)
    throws TibjmsAdminException {
        // Defaults to permanence 4 (all destinations) and no statistics.
        return getDestinations(pattern, destType, 
        		4, false);
    }

    /**
     * Retrieves an array of all queues or topics which match the specified pattern.
     * 
     * @param pattern
     * @param destType
     * @param permanence 
     * @param withStats 
     * @return the queues or topics which match the specified pattern
     *            
     * @throws TibjmsAdminException
     */
    DestinationInfo[] getDestinations(String pattern, int destType, 
    		int permanence, boolean withStats)
    throws TibjmsAdminException {
        // Cursor position 0 selects the non-paged path, so this overload never touches the cursor
        // fields.
        return getDestinations(pattern, destType, permanence, withStats, 0, 0);
    }

    /**
     * Retrieves an array of all queues or topics which match the specified pattern.
     * 
     * @param pattern
     * @param destType
     * @param permanence 
     * @param withStats 
     * @param cursorPosition
     * @param cursorSize 
     * @return the queues or topics which match the specified pattern, or null
     *          once a cursor has been read to its end
     *            
     * @throws TibjmsAdminException
     */
    @SuppressWarnings("unchecked")
	DestinationInfo[] getDestinations(String pattern, int destType, 
    		int permanence, boolean withStats, int cursorPosition, int cursorSize)
    throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        DestinationInfo[] dests = null;
        MapMessage destMsg;
        // This stays 0 when the reply has no "nextid" property, and that 0 is what lets the result
        // be sorted below.
        long nextid = 0;

        ArrayList destList = new ArrayList();

        try {
            request = messenger.getMapMessage();
            request.setString("pattern", pattern);
            request.setInt("dt", destType);
            request.setBoolean("ia", true);
            // permanence 4 requests destinations of any permanence
            if (permanence != 4) {
            	int p;
            	if (permanence == 3) {
			    	p = 6;
            	}
			    else if (permanence == 1) {
			    	p = 2;
            	}
			    else if (permanence == 2) {
			    	p = 4;
            	}
            	else {
			    	throw new IllegalArgumentException(
			    			"Invalid permanence type");
			    }
                request.setInt("permType", p);
            }
            int adminCommand = (withStats) 
				? _ADMIN_GET_STAT_DEST_OLD : _ADMIN_GET_DESTINATIONS_OLD;
			
            // A positive cursorPosition switches to paged retrieval: DEST_CURSOR_FIRST (1) opens a
            // cursor, DEST_CURSOR_NEXT (2) continues it, and DEST_CURSOR_LAST (3) reads one more
            // page and then closes it. Zero keeps the one-shot request, and negative values fall
            // through unchecked to the non-cursor path.
            if (cursorPosition > 0) {
            	Object cPos = null;
            	// The chosen word becomes the map key that carries the page size, so the server
            	// reads both the position and the size from one field, e.g. "next" = 50.
            	if (cursorPosition == DEST_CURSOR_FIRST)
            		cPos = "first";
            	else if (cursorPosition == DEST_CURSOR_NEXT)
            		cPos = "next";
            	else if (cursorPosition == DEST_CURSOR_LAST)
            		cPos = "last";
            	else throw new TibjmsAdminException(
            			"Invalid cursorPosition");
            	
            	// A page size of zero or less is rejected before any cursor state is touched, so a
            	// bad size cannot disturb an open cursor.
            	if (cursorSize <= 0)
            		throw new TibjmsAdminException(
            				"Invalid cursorSize");
            	
            	// Only one destination cursor may be open per TibjmsAdmin instance. A nonzero
            	// nextDestCursorId means the previous cursor has not been read to its end or
            	// closed with DEST_CURSOR_LAST.
            	if (cursorPosition == DEST_CURSOR_FIRST) {
            		if (nextDestCursorId != 0)
            			throw new TibjmsAdminException(
            					"Illegal State - current cursor still open");
            		// Opening a new cursor clears the end-of-data flag left by the previous
            		// cursor, so the check just below does not return null for a fresh cursor.
            		lastDestCursorFinished = false;
            	}

            	// After a NEXT call has seen the server's end marker, every later call returns
            	// null without contacting the server, until a FIRST call resets the flag. Callers
            	// use the null to stop paging.
            	if (lastDestCursorFinished)
            		return null;
            		
            	// NEXT and LAST need the server-issued id from an earlier page, and an id of 0
            	// means no cursor is open.
            	if ((cursorPosition == DEST_CURSOR_NEXT ||
            			cursorPosition == DEST_CURSOR_LAST) &&
            			nextDestCursorId == 0) 
            		throw new TibjmsAdminException(
            				"No active cursor");
            		
            	// The cast is safe because every branch that reaches here assigned a String.
            	request.setInt((String)cPos, cursorSize); 
            	// The first page of a cursor sends no "nextid", so the server starts a new cursor.
            	// Later pages send the id returned with the previous page.
            	if (nextDestCursorId > 0)
            		request.setLong("nextid", nextDestCursorId);
            	// LAST drops the id locally before the request is sent, so the cursor counts as
            	// closed even if the server reply fails. A new FIRST is then allowed straight
            	// away.
            	if (cursorPosition == DEST_CURSOR_LAST) {
            		nextDestCursorId = 0;
            	}
            	
            	// Paged requests use the newer command codes. The *_OLD codes are kept only for
            	// one-shot listing.
            	adminCommand = (withStats)
                		? _ADMIN_GET_STAT_DEST : _ADMIN_GET_DESTINATIONS;
            }

            response = messenger.sendRequest(adminCommand, request);

            Enumeration names = response.getMapNames();
            while (names.hasMoreElements()) {
                String key = (String)names.nextElement();
                destMsg = (MapMessage) response.getObject(key);

                DestinationInfo dest = null;

                // Any destType other than 1 or 2 leaves dest null and adds a null entry. The
                // method then throws "Bad destination type." after the loop.
                if (destType == 1)
                    dest = new QueueInfo(destMsg);
                else if (destType == 2)
                    dest = new TopicInfo(destMsg);

                destList.add(dest);
            }
            
            // The server reports -1 when the cursor has no further pages. That value is stored as
            // 0 so the "cursor still open" and "no active cursor" checks treat it as closed.
            if (response.propertyExists("nextid")) {
            	nextid = response.getLongProperty("nextid");
            	nextDestCursorId = (nextid == -1) ? 0 : nextid;
            	// Only NEXT marks the cursor finished. A FIRST page that already holds everything
            	// also gets nextid -1, which sets nextDestCursorId to 0 and leaves later NEXT
            	// calls failing with "No active cursor" rather than returning null.
            	if (cursorPosition == DEST_CURSOR_NEXT && nextid == -1) {
            		lastDestCursorFinished = true;
            	}
            }
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Destinaion info.",
                    e);
        }

        // destType 1 builds a QueueInfo[] and 2 builds a TopicInfo[], so the callers' array casts
        // succeed. Any other type is rejected only after the server round trip.
        if (destType == 1) {
        	dests = new QueueInfo[destList.size()];
            destList.toArray(dests);
            // Sorting happens only when the reply carried no "nextid". Cursor pages (nextid
            // positive or -1) keep the server's order so page boundaries stay consistent; for
            // example, a reply with nextid 17 is returned unsorted.
            if (nextid == 0)
            	Arrays.sort(dests, new DestinationComparator());
            return (dests);
        }

        else if (destType == 2) {
        	dests = new TopicInfo[destList.size()];
            destList.toArray(dests);
            if (nextid == 0)
            	Arrays.sort(dests, new DestinationComparator());
            return (dests);
        }

        else
            throw new TibjmsAdminException("Bad destination type.");
    }
    /**
     * Orders destinations by name with String.compareTo, which is case-sensitive ("B" sorts before
     * "a"). A null name would throw NullPointerException here.
     */
    private class DestinationComparator
    implements Comparator {
 	public int compare(Object o1, Object o2) {
 		DestinationInfo d1 = (DestinationInfo)o1;
 		DestinationInfo d2 = (DestinationInfo)o2;
 		return d1.getName().compareTo(d2.getName());
  	}
    }
    
    /**
     * Destroys the destination specified destName and destType.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     *  @see #saveConfiguration
     * 
     * @param destName  name of the topic or queue to be destroyed.
     * @param destType 
     */
    void destroyDestination(String destName, int destType)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request = null;

        if (destName == null || destName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "destroying destination, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("dn", destName);
            request.setInt("dt", destType);

            messenger.sendRequest(_ADMIN_DELETE_DESTINATION, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying destination.", e);
        }
        return;
    }

    /**
     * Destroys multiple destinations matching the pattern and destType.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param pattern 
     *            the name pattern
     * @param destType 
     */
    void destroyDestinations(String pattern, int destType)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request;

        if (pattern == null || pattern.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error destroying "
                    + "destinations, invalid pattern");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("pattern", pattern);
            request.setInt("dt", destType);

            messenger.sendRequest(_ADMIN_DELETE_DESTINATIONS, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying destinations.", e);
        }

        return;
    }

    /**
     * Purges multiple destinations matching the pattern and destination type.
     * 
     * @param pattern 
     *            the destinations to be purged
     * @param destType
     */
    void purgeDestinations(String pattern, int destType)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request;

        if (pattern == null || pattern.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error purging "
                    + "destinations, invalid pattern");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("pattern", pattern);
            request.setInt("dt", destType);

            messenger.sendRequest(_ADMIN_PURGE_DESTINATIONS, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error purging destinations.", e);
        }

        return;
    }

    /**
     * Purges the destination specified by destName and destType.
     * 
     * @param destName 
     *            the topic or queue to be purged
     * @param destType 
     */
    void purgeDestination(String destName, int destType)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request;

        if (destName == null || destName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error purging "
                    + "destination, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("dn", destName);
            request.setInt("dt", destType);

            messenger.sendRequest(_ADMIN_PURGE_DESTINATION, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error purging destination.", e);
        }

        return;
    }

    /**
     * Updates the properties of the destination.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param dest 
     *            information regarding the topic or queue to be updated.
     */
    void updateDestination(DestinationInfo dest) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request = null;

        if (dest == null) {
            throw new IllegalArgumentException("Error updating destination, "
                    + "null destination");
        }

        try {
            request = messenger.getMapMessage();
            dest.pack(messenger, request);
            messenger.sendRequest(_ADMIN_UPDATE_DESTINATION, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error updating destination.", e);
        }

        return;
    }

    /**
     * Queue commands
     */

    /**
     * Creates a queue.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param queue
     *            information regarding the queue to be created.
     * @return information regarding the queue
     */
    public QueueInfo createQueue(QueueInfo queue) throws TibjmsAdminException {
        return (QueueInfo) createDestination(queue);
    }

    /**
     * Updates the properties of a queue.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param info  information regarding the queue to be updated.
     */
    public void updateQueue(QueueInfo info) throws TibjmsAdminException,
            IllegalArgumentException {
        updateDestination(info);
    }

    /**
     * Destroys a queue.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param queueName  name of the queue to be destroyed.
     */
    public void destroyQueue(String queueName) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        destroyDestination(queueName, 1);
    }

    /**
     * Destroys multiple queues by pattern.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param pattern 
     *            the queue names to be destroyed.
     */
    public void destroyQueues(String pattern) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        destroyDestinations(pattern, 1);
        return;
    }

    /**
     * Retrieves a queue.
     * 
     * @param queueName  name of the queue to be retrieved.
     * @return the queue or null
     */
    public QueueInfo getQueue(String queueName) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        return (QueueInfo) getDestination(queueName, 1);
    }

    /**
     * Retrieves queues by pattern and permanence, a cursor page at a time.
     * @param pattern 
     * @param permanence 
     * @param cursorPosition DEST_CURSOR_FIRST or DEST_CURSOR_NEXT or DEST_CURSOR_LAST
     * @param cursorSize max number of returned queues
     * @return the array of QueueInfo objects which match pattern
     */
    public QueueInfo[] getQueues(String pattern, int permanence,
            int cursorPosition, int cursorSize) throws TibjmsAdminException {
        return (QueueInfo[]) getDestinations(pattern, 1, permanence, false,
                cursorPosition, cursorSize);
    }

    /**
     * Retrieves multiple queues by pattern and permanence.
     * @param pattern 
     * @param permanence 
     * @return the array of QueueInfo objects which match pattern
     */
    public QueueInfo[] getQueues(String pattern, int permanence)
    throws TibjmsAdminException {
        return (QueueInfo[]) getDestinations(pattern, 1, permanence, false);
    }

    /**
     * Retrieves multiple queues by pattern.
     * @param pattern 
     * @return the array of QueueInfo objects which match pattern, empty if there are none.
     */
    public QueueInfo[] getQueues(String pattern) throws TibjmsAdminException {
        return (QueueInfo[]) getDestinations(pattern, 1);
    }

    /**
     * Retrieves all queues
     * @return an array of QueueInfo objects, empty if there are none
     */
    public QueueInfo[] getQueues() throws TibjmsAdminException {
        // An empty pattern lists every queue.
        return (QueueInfo[]) getDestinations("", 1);
    }

    /**
     * Purges a queue.
     * @param name  name of the queue to be purged.
     */
    public void purgeQueue(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        purgeDestination(name, 1);
    }

    /**
     * Purges multiple queues by pattern.
     * @param pattern 
     */
    public void purgeQueues(String pattern) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        purgeDestinations(pattern, 1);
    }

    /**
     * Creates a topic.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param info  the topic to be created.
     */
    public TopicInfo createTopic(TopicInfo info) throws TibjmsAdminException {
        return (TopicInfo) createDestination(info);
    }

    /**
     * Updates a topic.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param info  the topic to be upated.
     */
    public void updateTopic(TopicInfo info) throws TibjmsAdminException,
            IllegalArgumentException {
        updateDestination(info);
    }

    /**
     * Destroys a topic.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * * 
     * @see #saveConfiguration
     * 
     * @param topicName  name of the topic to be destroyed.
     */
    public void destroyTopic(String topicName) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        destroyDestination(topicName, 2);
    }

    /**
     * Destroys a topics by pattern.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param pattern  pattern of the topic to be destroyed.
     */
    public void destroyTopics(String pattern) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        destroyDestinations(pattern, 2);
        return;
    }

    /**
     * Retrieves a topic using the topic name.
     * 
     * @param topicName  the name of the topic ro be retrieved.
     *            
     * @return the specified topic or null if it does not exist.
     */
    public TopicInfo getTopic(String topicName) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        return (TopicInfo) getDestination(topicName, 2);
    }

    /**
     * Retrieves topics by pattern and permanence, a cursor page at a time.
     * @param pattern 
     * @param permanence 
     * @param cursorPosition DEST_CURSOR_FIRST or DEST_CURSOR_NEXT or DEST_CURSOR_LAST
     * @param cursorSize max number of returned topics
     * @return the array of TopicInfo objects which match pattern
     */
    public TopicInfo[] getTopics(String pattern, int permanence,
            int cursorPosition, int cursorSize) throws TibjmsAdminException {
        return (TopicInfo[]) getDestinations(pattern, 2, permanence, false,
                cursorPosition, cursorSize);
    }

    /**
     * Retrieves topics by pattern and permanence.
     * @param pattern 
     * @param permanence 
     * @return the array of TopicInfo objects which match pattern
     */
    public TopicInfo[] getTopics(String pattern, int permanence)
    throws TibjmsAdminException {
        return (TopicInfo[]) getDestinations(pattern, 2, permanence, false);
    }

    /**
     * Retrieves topics by pattern.
     * @param pattern 
     * @return the array of TopicInfo objects, empty if there are none
     */
    public TopicInfo[] getTopics(String pattern) throws TibjmsAdminException {
        return (TopicInfo[]) getDestinations(pattern, 2);
    }

    /**
     * Retrieves all topics.
     * @return the array of TopicInfo objects, empty if there are none
     */
    public TopicInfo[] getTopics() throws TibjmsAdminException {
        // An empty pattern lists every topic.
        return (TopicInfo[]) getDestinations("", 2);
    }

    /**
     * Purges the topic specified by name.
     * @param name  the topic to be purged.
     */
    public void purgeTopic(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        purgeDestination(name, 2);
    }

    /**
     * Purges the topics matching the pattern.
     * @param pattern 
     */
    public void purgeTopics(String pattern) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        purgeDestinations(pattern, 2);
    }

    /**
     * User Commands
     */

    /**
     * Creates a user.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param info  information regarding the user to be created.
     */
    public UserInfo createUser(UserInfo info) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException, TibjmsAdminNameExistsException {
        MapMessage request;

        if (info == null) {
            throw new IllegalArgumentException("Error creating user, "
                    + "user null");
        }

        if (info.getName() == null || info.getName().length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error creating user, "
                    + "invalid user name");
        }

        try {
            request = messenger.getMapMessage();
            info.pack(request);
            messenger.sendRequest(_ADMIN_CREATE_USER, request);

            // The user is re-read so the result reflects what the server stored, or is null if it
            // is not there.
            return getUser(info.getName());

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating user.", e);
        }
    }

    /**
     * Destroys a user.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param name the name of the user to be destroyed.
     *            
     * @see #createUser(UserInfo)
     */
    public void destroyUser(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request;

        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error destroying "
                    + "user, invalid user name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", name);
            messenger.sendRequest(_ADMIN_DELETE_USER, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying user.", e);
        }
    }

    /**
     * Updates a user specified in the userInfo parameter.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param userInfo  information regarding the user, including
     *            <code>UserInfo</code> for the new password.
     *            
     * @see #createUser(UserInfo)
     * @see #destroyUser(String)
     */
    public void updateUser(UserInfo userInfo) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request;

        if (userInfo == null) {
            throw new IllegalArgumentException("Error updating user, "
                    + "userInfo is null");
        }

        try {
            request = messenger.getMapMessage();
            userInfo.pack(request);
            messenger.sendRequest(_ADMIN_UPDATE_USER, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error updating user.", e);
        }

        return;
    }

    /**
     * Retrieves a user using the user name.
     * 
     * @param name  name of the user to return
     * 
     * @return the desired user or null
     */
    public UserInfo getUser(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request;
        MapMessage response = null;
        UserInfo user = null;

        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving user, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", name);
            response = messenger.sendRequest(_ADMIN_GET_USER, request);

            if (response.getBooleanProperty("found"))
                user = new UserInfo(response);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving user.", e);
        }
        return user;
    }

    protected static UserInfo[] unpackUsers(MapMessage response)
    throws JMSException {
        // The count "n" sizes the array, and entries are read from "u0".."u{n-1}".
        UserInfo[] users = new UserInfo[AdminUtils.getInt(response, "n")];
        for (int i = 0; i < users.length; ++i) {
            users[i] = new UserInfo((MapMessage) response.getObject("u" + i));
        }

        return users;
    }

    /**
     * Retrieves an array of all users.
     * 
     * @return an array of UserInfo objects, empty if there are none.
     */
    public UserInfo[] getUsers() throws TibjmsAdminException {
        MapMessage request;
        MapMessage response = null;
        UserInfo[] users = null;

        try {
            request = messenger.getMapMessage();
            response = messenger.sendRequest(_ADMIN_GET_USERS, request);

            users = unpackUsers(response);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving users.", e);
        }

        return users;
    }

    /**
     * Group Commands
     */

    /**
     * Creates a group.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param info  information regarding the group to be created.
     */
    public GroupInfo createGroup(GroupInfo info) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException, TibjmsAdminNameExistsException {
        MapMessage request;

        if (info == null) {
            throw new IllegalArgumentException("Error creating group, "
                    + "null group");
        }

        if (info.getName() == null || info.getName().length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error creating group, "
                    + "invalid group name");
        }

        try {
            request = messenger.getMapMessage();
            info.pack(request);
            messenger.sendRequest(_ADMIN_CREATE_GROUP, request);

            // The group is re-read after creation in the same way as users.
            return getGroup(info.getName());

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating group.", e);
        }
    }

    /**
     * Destroys a group.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param name  the name of the group to be destroyed.
     */
    public void destroyGroup(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request;

        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error destroying "
                    + "group, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", name);
            messenger.sendRequest(_ADMIN_DELETE_GROUP, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying group.", e);
        }
    }

    /**
     * Updates a group specified in the groupInfo parameter.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param groupInfo information regarding the group to be updated
     *            
     */
    public void updateGroup(GroupInfo groupInfo) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request;

        if (groupInfo == null) {
            throw new IllegalArgumentException("Error updating group, "
                    + "groupInfo is null");
        }

        try {
            request = messenger.getMapMessage();
            groupInfo.pack(request);
            messenger.sendRequest(_ADMIN_UPDATE_GROUP, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error updating group.", e);
        }
    }

    /**
     * Retrieves a group by name.
     * @param name  name of the group to return.
     * 
     * @return the specified group or null
     */
    public GroupInfo getGroup(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request;
        MapMessage response;
        GroupInfo group = null;

        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving group, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", name);
            response = messenger.sendRequest(_ADMIN_GET_GROUP, request);
            if (response.getBooleanProperty("found"))
                group = new GroupInfo(response);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving group.", e);
        }

        return group;
    }

    private GroupInfo[] unpackGroups(MapMessage response) throws JMSException {
        // Groups use the same count layout with the "g" key prefix.
        GroupInfo[] groups = new GroupInfo[AdminUtils.getInt(response, "n")];
        for (int i = 0; i < groups.length; ++i) {
            groups[i] = new GroupInfo((MapMessage) response.getObject("g" + i));
        }

        return groups;
    }

    /**
     * Retrieves an array of all groups.
     * 
     * @return the array of GroupInfo objects, empty if there are none
     */
    public GroupInfo[] getGroups() throws TibjmsAdminException {
        MapMessage request;
        MapMessage response;
        GroupInfo[] groups = null;

        try {
            request = messenger.getMapMessage();
            response = messenger.sendRequest(_ADMIN_GET_GROUPS, request);
            groups = unpackGroups(response);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving groups.", e);
        }

        return groups;
    }

    /**
     * Adds a user to a group.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param groupname 
     * @param username 
     */
    public void addUserToGroup(String groupname, String username)
    throws TibjmsAdminException {

        if (groupname == null || groupname.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error adding user "
                    + "to group, invalid group name");
        }

        if (username == null || username.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error adding user "
                    + "to group, invalid user name");
        }

        // The single-user form checks for an empty name, then delegates to the batch request.
        addUsersToGroup(groupname, new String[] {username});
    }

    /**
     * Adds the array of users to a group.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * @param groupname 
     * @param userNames 
     */
    public void addUsersToGroup(String groupname, String[] userNames)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException,
            IllegalArgumentException {

        MapMessage request;
        int num;

        if (groupname == null || groupname.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error adding users to "
                    + "group, invalid group name");
        }

        // An empty array is rejected here, while removeUsersFromGroup accepts one.
        if (userNames == null || userNames.length == 0) {
            throw new IllegalArgumentException("Error adding users to group, "
                    + "invalid user name array");
        }

        try {
            request = messenger.getMapMessage();

            num = userNames.length;
            for (int i = 0; i < num; ++i) {
                // An empty but non-null name passes this check, unlike in removeUsersFromGroup.
                if (userNames[i] != null) {
                    // Names are keyed "u0".."u{n-1}" with the count in "n", the same layout the
                    // server uses for user lists.
                    request.setString("u" + i, userNames[i]);
                } else {
                    // Validation runs while building the message, so one null name aborts before
                    // anything is sent.
                    throw new TibjmsAdminInvalidNameException("Error "
                            + "adding users to group, user name [" + i
                            + "] is invalid");
                }
            }
            request.setInt("n", num);
            request.setString("name", groupname);

            messenger.sendRequest(_ADMIN_ADD_USERS_TO_GROUP, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error adding users to group.", e);
        }
    }

    /**
     * Removes a user from a group.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * @param groupname 
     * @param userName 
     */
    public void removeUserFromGroup(String groupname, String userName)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        if (groupname == null || groupname.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error removing user "
                    + "from group, invalid group name");
        }

        if (userName == null || userName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error removing user "
                    + "from group, invalid user name");
        }

        // Validated here for emptiness, then sent as a one-element batch.
        removeUsersFromGroup(groupname, new String[] {userName});
        return;
    }

    /**
     * Removes the array of users from a group.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param groupname 
     *            the group from which to remove the arary of users
     * @param userNames 
     *            the array of user names to remove
     *            
     */
    public void removeUsersFromGroup(String groupname, String[] userNames)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException,
            IllegalArgumentException {

        MapMessage request;
        int num;

        if (groupname == null || groupname.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error removing users"
                    + " from group, invalid group name");
        }

        if (userNames == null) {
            throw new IllegalArgumentException("Error removing users from"
                    + " group, null user name array");
        }

        try {
            request = messenger.getMapMessage();

            num = userNames.length;
            // Both null and empty names are rejected here.
            for (int i = 0; i < num; ++i) {
                if (userNames[i] != null && userNames[i].length() != 0) {
                    request.setString("u" + i, userNames[i]);
                } else {
                    throw new TibjmsAdminInvalidNameException("Error "
                            + "removing users from group, user name [" + i
                            + "] is invalid");
                }
            }
            request.setInt("n", num);
            request.setString("name", groupname);

            messenger.sendRequest(_ADMIN_REMOVE_USERS_FROM_GROUP,
                    request);

        } catch (JMSException e) {
            throw new TibjmsAdminException(
                    "Error removing users from group.", e);
        }

        return;
    }

    /**
     * ACL Commands
     */

    /**
     * Returns an array of all Permissions objects.
     * 
     * @return all permissions
     * 
     * @throws TibjmsAdminException there is a problem retrieving permissions.
     */
    public Object[] getPermissions() throws TibjmsAdminException {
        return getPermissions(null);
    }

    /**
     * Returns an array of Permissions objects for the give object.
     * 
     * <p>
     * If source is  
     * <code>null</code> all permissions are returned.
     * 
     * <p>
     * For example, if source is 
     * <code>TopicInfo</code> the destination permissions assigned to 
     * to that topic are returned.
     * 
     * @param source 
     * 
     * @return Permissions for the source object
     * 
     * @throws TibjmsAdminException if the permissions cannot be retrieved.
     */
    public Object[] getPermissions(Object source) throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        int count;
        Vector acls = new Vector();

        try {
            request = messenger.getMapMessage();
            // A null source asks for every ACL. A source of an unlisted type sends no "aclsrc" and
            // is left to the server's default.
            if (source == null) {
                request.setInt("aclsrc", _ACLSRC_ALL);
            } else {
                if (source instanceof UserInfo) {
                    request.setInt("aclsrc", _ACLSRC_USER);
                    request.setString("name", ((UserInfo) source).getName());
                } else if (source instanceof GroupInfo) {
                    request.setInt("aclsrc", _ACLSRC_GROUP);
                    request.setString("name", ((GroupInfo) source).getName());
                } else if (source instanceof TopicInfo) {
                    request.setInt("aclsrc", _ACLSRC_DEST);
                    request.setInt("dt", 2);
                    request.setString("dn", ((TopicInfo) source).getName());
                } else if (source instanceof QueueInfo) {
                    request.setInt("aclsrc", _ACLSRC_DEST);
                    request.setInt("dt", 1);
                    request.setString("dn", ((QueueInfo) source).getName());
                }
            }
            response = messenger.sendRequest(_ADMIN_GET_ACLS, request);

            count = AdminUtils.getInt(response, "n");

            AdminACLEntry aclEntry = null;
            for (int i = 0; i < count; ++i) {
                MapMessage acl_msg = (MapMessage) response.getObject("a" + i);
                try {
                    // Entries targeting administration become AdminACLEntry and the rest become
                    // ACLEntry, so the returned Object[] mixes both types.
                    if (AdminUtils.getInt(acl_msg, "acltar") == _TARGET_ADMIN) { // Tibjms
                                                                                    // Admin
                                                                                    // ACL
                        aclEntry = new AdminACLEntry(acl_msg);
                        acls.addElement(aclEntry);
                        aclEntry = null;
                    } else {
                        acls.addElement(new ACLEntry(acl_msg)); // Standard ACL
                    }
                } catch (JMSException jmse) {
                    // A malformed entry aborts the whole listing and keeps only the message text
                    // of the cause.
                    throw new TibjmsAdminException(jmse.getMessage());
                }
            }

            Object[] ret_acls = new Object[acls.size()];
            for (int i = 0; i < acls.size(); ++i) {
                ret_acls[i] = acls.elementAt(i);
            }

            return ret_acls;

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error retrieving ACL entries", jmse);
        }

    }

    /**
     * Returns an array of Permissions objects for the given user.
     * 
     * @param user  information regarding the user for which
     *            permissions are fetched
     *            
     * @param fetchFlags use PERMISSIONS_ALL_ADMIN 
     * to fetch administrative only ACL entries, use PERMISSIONS_ALL_DEST
     * for destination only ACLs, use PERMISSIONS_ALL for both. Using 0 is the same as using PERMISSIONS_ALL.
     *            
     * @return Permissions for the user
     * 
     * @throws TibjmsAdminException if the permissions cannot be retrieved.
     * 
     * @see #PERMISSIONS_ALL_ADMIN
     * @see #PERMISSIONS_ALL_DEST
     * @see #PERMISSIONS_ALL
     */
    public Object[] getPermissions(UserInfo user, int fetchFlags) throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        int count;
        Vector acls = new Vector();

        // 0 is promoted to PERMISSIONS_ALL (0x0F, direct plus inherited for both destination and
        // admin) before sending.
        if (fetchFlags == 0) fetchFlags = PERMISSIONS_ALL;
        try {
            request = messenger.getMapMessage();
            request.setInt("aclsrc", _ACLSRC_USER);
            // The user must be non-null, because its name is read here without a check.
            request.setString("name", user.getName());
            request.setInt("queryflags", fetchFlags);
            response = messenger.sendRequest(_ADMIN_GET_ACLS, request);

            count = AdminUtils.getInt(response, "n");

            AdminACLEntry aclEntry = null;
            for (int i = 0; i < count; ++i) {
                MapMessage acl_msg = (MapMessage) response.getObject("a" + i);
                try {
                    if (AdminUtils.getInt(acl_msg, "acltar") == _TARGET_ADMIN) { // Tibjms
                                                                                    // Admin
                                                                                    // ACL
                        aclEntry = new AdminACLEntry(acl_msg);
                        acls.addElement(aclEntry);
                        aclEntry = null;
                    } else {
                        acls.addElement(new ACLEntry(acl_msg)); // Standard ACL
                    }
                } catch (JMSException jmse) {
                    throw new TibjmsAdminException(jmse.getMessage());
                }
            }

            Object[] ret_acls = new Object[acls.size()];
            for (int i = 0; i < acls.size(); ++i) {
                ret_acls[i] = acls.elementAt(i);
            }

            return ret_acls;

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error retrieving ACL entries", jmse);
        }

    }

    /* Gets all ACLs currently in the system. */
    public ACLEntry[] getACLEntries() throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        ACLEntry[] acl_ret = null;
        int count;
        Vector acls = new Vector();

        try {
            request = messenger.getMapMessage();
            request.setInt("aclsrc", _ACLSRC_ALL);
            response = messenger.sendRequest(_ADMIN_GET_ACLS, request);

            count = AdminUtils.getInt(response, "n");
            MapMessage acl_msg;
            for (int i = 0; i < count; ++i) {
                acl_msg = (MapMessage) response.getObject("a" + i);
                try {
                    // Admin ACL entries and entries whose target cannot be read are skipped
                    // silently, so this result holds only destination ACLs.
                    if (AdminUtils.getInt(acl_msg, "acltar") == _TARGET_ADMIN) {
                        acl_msg = null;
                    }
                } catch (JMSException jmse) {
                    acl_msg = null;
                }
                if (acl_msg != null) {
                    acls.addElement(new ACLEntry(acl_msg));
                }
            }

            /* List ready, move it to an array for easy use. */
            acl_ret = new ACLEntry[acls.size()];
            for (int i = 0; i < acls.size(); ++i) {
                acl_ret[i] = (ACLEntry) acls.elementAt(i);
            }

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error retrieving ACL entries", jmse);
        }

        return acl_ret;
    }

    protected ACLEntry[] getDestinationACLEntries(String dest_name, int dt)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request = null;
        MapMessage response = null;
        ACLEntry[] acl_ret = null;
        int count;
        Vector acls = new Vector();

        if (dest_name == null || dest_name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving ACL for destination, invalid name");
        }

        try {
            request = messenger.getMapMessage();

            request.setString("dn", dest_name);
            request.setInt("dt", dt);
            request.setInt("aclsrc", _ACLSRC_DEST);

            response = messenger.sendRequest(_ADMIN_GET_ACLS, request);

            count = AdminUtils.getInt(response, "n");

            MapMessage acl_msg;
            for (int i = 0; i < count; ++i) {
                acl_msg = (MapMessage) response.getObject("a" + i);
                try {
                    if (AdminUtils.getInt(acl_msg, "acltar") == _TARGET_ADMIN) {
                        acl_msg = null;
                    }
                } catch (JMSException jmse) {
                    acl_msg = null;
                }
                if (acl_msg != null) {
                    acls.addElement(new ACLEntry(acl_msg));
                }
            }

            acl_ret = new ACLEntry[acls.size()];
            for (int i = 0; i < acls.size(); ++i) {
                acl_ret[i] = (ACLEntry) acls.elementAt(i);
            }

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error retrieving ACL for "
                    + "destination.", jmse);
        }

        return acl_ret;
    }

    /**
     * Retrieves all defined ACL entries for the specified queue.
     * @param queueName  the name of the queue
     *            
     * 
     * @return the array of ACLEntry objects
     */
    public ACLEntry[] getQueueACLEntries(String queueName)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        return getDestinationACLEntries(queueName, 1);
    }

    /**
     * Retrieves all defined ACL entries for the specified topic.
     * 
     * @param topicName the name of the topic.
     * @return the array of ACLEntry objects
     *            
     */
    public ACLEntry[] getTopicACLEntries(String topicName)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        return getDestinationACLEntries(topicName, 2);
    }

    /**
     * Retrieves all defined ACL entries for the specified user.
     * 
     * @param userName 
     *            the user name
     *            
     * @return the array of ACLEntry objects for the user or null
     *            
     */
    public ACLEntry[] getUserACLEntries(String userName)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request = null;
        MapMessage response = null;
        ACLEntry[] acl_ret = null;
        int count;
        Vector acls = new Vector();

        if (userName == null || userName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving ACL for user, invalid name");
        }

        try {
            request = messenger.getMapMessage();

            request.setString("name", userName);
            request.setInt("aclsrc", _ACLSRC_USER);
            response = messenger.sendRequest(_ADMIN_GET_ACLS, request);

            // When the server reports the user as not found, null is returned rather than an empty
            // array.
            if (response.getBooleanProperty("found")) {
                count = AdminUtils.getInt(response, "n");

                MapMessage acl_msg;
                for (int i = 0; i < count; ++i) {
                    acl_msg = (MapMessage) response.getObject("a" + i);
                    try {
                        if (AdminUtils.getInt(acl_msg, "acltar") == _TARGET_ADMIN) {
                            acl_msg = null;
                        }
                    } catch (JMSException jmse) {
                        acl_msg = null;
                    }
                    if (acl_msg != null) {
                        acls.addElement(new ACLEntry(acl_msg));
                    }
                }

                acl_ret = new ACLEntry[acls.size()];
                for (int i = 0; i < acls.size(); ++i) {
                    acl_ret[i] = (ACLEntry) acls.elementAt(i);
                }
            }
        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error retrieving ACL for user.",
                    jmse);
        }

        return acl_ret;
    }

    /**
     * Retrieves all defined ACL entries for the specified group.
     * 
     * @param groupname the group name
     *            
     * @return the array of ACLEntry objects for the group or null
     *            
     */
    public ACLEntry[] getGroupACLEntries(String groupname)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {

        MapMessage request = null;
        MapMessage response = null;
        ACLEntry[] acl_ret = null;
        int count;
        Vector acls = new Vector();

        if (groupname == null || groupname.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error retrieving "
                    + "ACL for group, invalid name");
        }

        try {
            request = messenger.getMapMessage();

            request.setString("name", groupname);
            request.setInt("aclsrc", _ACLSRC_GROUP);
            response = messenger.sendRequest(_ADMIN_GET_ACLS, request);

            // Same as for users: an unknown group yields null.
            if (response.getBooleanProperty("found")) {
                count = AdminUtils.getInt(response, "n");

                MapMessage acl_msg;
                for (int i = 0; i < count; ++i) {
                    acl_msg = (MapMessage) response.getObject("a" + i);
                    try {
                        if (AdminUtils.getInt(acl_msg, "acltar") == _TARGET_ADMIN) {
                            acl_msg = null;
                        }
                    } catch (JMSException jmse) {
                        acl_msg = null;
                    }
                    if (acl_msg != null) {
                        acls.addElement(new ACLEntry(acl_msg));
                    }
                }

                acl_ret = new ACLEntry[acls.size()];
                for (int i = 0; i < acls.size(); ++i) {
                    acl_ret[i] = (ACLEntry) acls.elementAt(i);
                }
            }
        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error retrieving ACL for group.",
                    jmse);
        }

        return acl_ret;
    }

    /**
     * Grants the specified permissions i.e. access to queues and topics.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on
     * server restart or shutdown if this method is not called.
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param acl
     *            the information about the user, destination and kind of permission
     *            to grant
     */
    public void grant(ACLEntry acl) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request;

        if (acl == null) {
            throw new IllegalArgumentException("Error granting permissions, "
                    + "null ACLEntry object");
        }

        DestinationInfo dest = acl.getDestination();
        PrincipalInfo principal = acl.getPrincipal();
        Permissions perms = acl.getPermissions();

        if (dest == null) {
            throw new TibjmsAdminException("Error granting permissions, "
                    + "ACLEntry destination not specified");
        } else if (principal == null) {
            throw new TibjmsAdminException("Error granting permissions, "
                    + "ACLEntry principal not specified");
        } else if (perms == null) {
            throw new TibjmsAdminException("Error granting permissions, "
                    + "ACLEntry permissions not specified");
        }

        try {
            request = messenger.getMapMessage();
            // Any destination that is not a TopicInfo is sent as a queue.
            if (dest instanceof TopicInfo) {
                request.setInt("acltar", _TARGET_TOPIC);
                request.setInt("dt", 2);
            } else {
                request.setInt("acltar", _TARGET_QUEUE);
                request.setInt("dt", 1);
            }
            request.setString("dn", dest.getName());
            request.setString("name", principal.getName());
            // Any principal that is not a UserInfo is sent as a group.
            if (principal instanceof UserInfo) {
                request.setInt("aclsrc", _ACLSRC_USER);
            } else {
                request.setInt("aclsrc", _ACLSRC_GROUP);
            }
            // The permission bit set is sent as-is in "perms".
            request.setLong("perms", perms.perms);

            messenger.sendRequest(_ADMIN_GRANT, request);

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error granting permissions.", jmse);
        }

    }

    /**
     * Grants the array of ACLs.
     * <p>
     * All modifications to the EMS runtime configuration are lost on
     * server restart or shutdown if this method is not called.
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every
     * configuration change.
     * 
     * @see #saveConfiguration  
     * 
     * @param acls 
     *            the acl to be granted.
     * 
     */
    public void grant(ACLEntry[] acls) throws TibjmsAdminException,
            IllegalArgumentException {

        if (acls == null) {
            throw new IllegalArgumentException("Error granting permissions, "
                    + "acls array is null");
        }

        // The entries are granted one request at a time. If one fails, the earlier grants stay
        // applied and the rest are not attempted.
        for (int i = 0; i < acls.length; ++i) {
            grant(acls[i]);
        }
    }

    /**
     * Grants the specified administration permissions.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on
     * server restart or shutdown if this method is not called.
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param aclEntry
     *            the tibjms administration acl.
     * 
     * @throws TibjmsAdminException if the permissions cannot be granted.
     * @throws IllegalArgumentException if aclEntry is null
     *            
     * @see AdminACLEntry
     */
    public void grant(AdminACLEntry aclEntry) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request;

        if (aclEntry == null) {
            throw new IllegalArgumentException("Error granting ACL, "
                    + "entry is null");
        }

        PrincipalInfo principal = aclEntry.getPrincipal();
        AdminPermissions perms = aclEntry.getPermissions();

        if (principal == null) {
            throw new TibjmsAdminException("Error granting ACL, "
                    + "AdminACLEntry principal not specified");
        } else if (perms == null) {
            throw new TibjmsAdminException("Error granting ACL, "
                    + "AdminACLEntry ermissions not specified");
        }

        try {
            request = messenger.getMapMessage();

            // Admin entries carry no destination. The target alone marks them as administrative
            // permissions.
            request.setInt("acltar", _TARGET_ADMIN);
            request.setString("name", principal.getName());
            if (principal instanceof UserInfo) {
                request.setInt("aclsrc", _ACLSRC_USER);
            } else {
                request.setInt("aclsrc", _ACLSRC_GROUP);
            }
            request.setLong("perms", perms.perms);

            messenger.sendRequest(_ADMIN_GRANT, request);

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error granting ACL", jmse);
        }
    }

    /**
     * Revokes the specified permissions i.e. access to queues and topics.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on
     * server restart or shutdown if this method is not called.
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param acl
     *            the information about the user, queue or topic and kind of permission
     *            to revoke
     */
    public void revoke(ACLEntry acl) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request;

        if (acl == null) {
            throw new IllegalArgumentException("Error revoking ACL, "
                    + "null ACLEntry object");
        }

        DestinationInfo dest = acl.getDestination();
        PrincipalInfo principal = acl.getPrincipal();
        Permissions perms = acl.getPermissions();

        if (dest == null) {
            throw new TibjmsAdminException("Error revoking ACL, "
                    + "ACLEntry destination not specified");
        } else if (principal == null) {
            throw new TibjmsAdminException("Error revoking ACL, "
                    + "ACLEntry principal not specified");
        } else if (perms == null) {
            throw new TibjmsAdminException("Error revoking ACL, "
                    + "ACLEntry permissions not specified");
        }

        try {
            request = messenger.getMapMessage();
            if (dest instanceof TopicInfo) {
                request.setInt("acltar", _TARGET_TOPIC);
                request.setInt("dt", 2);
            } else {
                request.setInt("acltar", _TARGET_QUEUE);
                request.setInt("dt", 1);
            }
            request.setString("dn", dest.getName());
            request.setString("name", principal.getName());
            if (principal instanceof UserInfo) {
                request.setInt("aclsrc", _ACLSRC_USER);
            } else {
                request.setInt("aclsrc", _ACLSRC_GROUP);
            }
            request.setLong("perms", perms.perms);

            messenger.sendRequest(_ADMIN_REVOKE, request);

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error revoking ACL", jmse);
        }
    }

    /**
     * Revokes the array of ACLs.
     <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param acls  the ACLs to be revoked.
     */
    public void revoke(ACLEntry[] acls) throws TibjmsAdminException,
            IllegalArgumentException {
        int i;

        if (acls == null) {
            throw new IllegalArgumentException("Error revoking ACLs, "
                    + "ACLEntry array is null");
        }

        // As with grant, earlier revokes remain in effect if a later one fails.
        for (i = 0; i < acls.length; ++i) {
            revoke(acls[i]);
        }
    }

    /**
     * Revokes the specified administration permissions.
     * 
     * <p>
     * All modifications to the EMS runtime configuration are lost on
     * server restart or shutdown if this method is not called.
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param aclEntry
     *            the administrative acl entry.
     * 
     * @see AdminACLEntry
     */
    public void revoke(AdminACLEntry aclEntry) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request;

        if (aclEntry == null) {
            throw new IllegalArgumentException("Error revoking admin ACL, "
                    + "null AdminACLEntry object");
        }

        PrincipalInfo principal = aclEntry.getPrincipal();
        AdminPermissions perms = aclEntry.getPermissions();

        if (principal == null) {
            throw new TibjmsAdminException("Error revoking admin ACL, "
                    + "AdminACLEntry principal not specified");
        } else if (perms == null) {
            throw new TibjmsAdminException("Error revoking admin ACL, "
                    + "AdminACLEntry permissions not specified");
        }

        try {
            request = messenger.getMapMessage();

            request.setInt("acltar", _TARGET_ADMIN);
            request.setString("name", principal.getName());
            if (principal instanceof UserInfo) {
                request.setInt("aclsrc", _ACLSRC_USER);
            } else {
                request.setInt("aclsrc", _ACLSRC_GROUP);
            }
            request.setLong("perms", perms.perms);

            messenger.sendRequest(_ADMIN_REVOKE, request);

        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error revoking admin ACL", jmse);
        }

        return;
    }

    /** 
     * Durable Commands
     */
    /**
     * Retrieves a durable using the durable name and the client name.
     * @param name   the name of the durable
     * @param clientID 
     */
    public DurableInfo getDurable(String name, String clientID)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        MapMessage request;
        MapMessage response;
        DurableInfo durable = null;

        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving durable, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", name);
            // A null client ID is sent as-is and matched by the server.
            request.setString("clientID", clientID);
            response = messenger.sendRequest(_ADMIN_GET_DURABLE, request);

            if (response.getBooleanProperty("found")) {
                durable = new DurableInfo(response);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving durable.", e);
        }

        return durable;
    }

    /**
     * Retrieves an array of all durables which match the topic name by pattern
     * @param topicName  name or pattern of the topic.
     */
    public DurableInfo[] getDurables(String topicName)
    throws TibjmsAdminException {
        MapMessage request;
        MapMessage response = null;
        DurableInfo[] durables = null;

        try {
            request = messenger.getMapMessage();
            // An empty topic name, as used by getDurables(), asks for all durables.
            request.setString("tn", topicName);
            response = messenger.sendRequest(_ADMIN_GET_DURABLES, request);

            int num = AdminUtils.getInt(response, "n");
            durables = new DurableInfo[num];
            for (int i = 0; i < num; ++i) {
                durables[i] = new DurableInfo(
                		(MapMessage) response.getObject("d" + i));
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving durable.", e);
        }

        return durables;
    }

    /**
     * Retrieves an array of all durables.
     */
    public DurableInfo[] getDurables() throws TibjmsAdminException {
        return getDurables("");
    }

    /**
     * Purges the content of a durable subscription.
     * 
     * @param durableName name of the durable subscription.
     * @param clientID  the Client ID
     */
    public void purgeDurable(String durableName, String clientID)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        MapMessage request;

        if (durableName == null || durableName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "purging durable, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", durableName);
            request.setString("clientID", clientID);
            messenger.sendRequest(_ADMIN_PURGE_DURABLE, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error purging durable.", e);
        }

        return;
    }

    /**
     * Creates durable subscription
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param topicName 
     *            the topic name
     * @param durableName 
     *            the durable name
     * @param clientID 
     *            the client ID
     * @param selector 
     *            the selector. For no selector, specify null
     *            
     * @param noLocal 
     *            specify true or false
     * @param route  
     *            when specified creates a durable route
     */
    public void createDurable(String topicName, String durableName,
            String clientID, String selector, boolean noLocal, boolean route)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        MapMessage request;

        if (durableName == null || durableName.length() == 0) {
            throw new TibjmsAdminInvalidNameException(
                    "Error creating durable, invalid name");
        }
        // A durable route takes only a topic and a name. Client ID, selector and noLocal must all
        // be unset.
        if (route && (clientID != null || selector != null || noLocal)) {
			throw new IllegalArgumentException(
					"Error creating durable, invalid clientID, selector or nolocal arguments on durable route");
        }
        try {
            request = messenger.getMapMessage();
            request.setString("topic", topicName);
            request.setString("name", durableName);
            // The client ID is sent even when null.
            request.setString("clientID", clientID);
            if (selector != null) {
                request.setString("selector", selector);
            }
            // noLocal and route are sent only when true, so a false value is expressed by the
            // field being absent.
            if (noLocal)
                request.setBoolean("nolocal", noLocal);
            if (route)
                request.setBoolean("route", route);
            messenger.sendRequest(_ADMIN_CREATE_DURABLE, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating durable.", e);
        }

        return;
    }

    /**
     * Destroys a durable subscription
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param durableName 
     *            the name of the durable subscription to be destroyed.
     * @param clientID 
     *            the clientID for the durable subscription
     */
    public void destroyDurable(String durableName, String clientID)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        MapMessage request;

        if (durableName == null || durableName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "destroying durable, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", durableName);
            request.setString("clientID", clientID);
            messenger.sendRequest(_ADMIN_DELETE_DURABLE, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying durable.", e);
        }

        return;
    }

    /**
     * Message Commands
     */

    /**
     * Retrieves a message using the message ID.
     * @param messageID 
     * @return the message or null
     */
    public Message getMessage(String messageID) throws TibjmsAdminException,
            IllegalArgumentException {
        MapMessage request;
        MapMessage response;
        TibjmsMessage msg = null;

        if (messageID == null || messageID.length() == 0) {
            throw new IllegalArgumentException("Error retrieving "
                    + "message, invalid ID");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("mid", messageID);
            response = messenger.sendRequest(_ADMIN_GET_MESSAGE, request);

            // The payload is read before checking "found", but it is only used when the message
            // exists.
            Object objectBytes = response.getObject("mbytes");

            if (response.getBooleanProperty("found")) {
                // A found message without a byte[] payload is reported as an error rather than
                // returned as null.
                if (objectBytes == null || !(objectBytes instanceof byte[]))
                    throw new TibjmsAdminException("Error retrieving message.");
                else
                    msg = TibjmsMessage.createFromBytes((byte[]) objectBytes);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving message.", e);
        }

        return msg;
    }

    /**
     * Destroys a message using the message ID.
     * 
     * @param messageID 
     *            the message ID
     *            
     * @throws TibjmsAdminException if the message cannot be destroyed.
     */
    public void destroyMessage(String messageID) throws TibjmsAdminException {
        MapMessage request;

        if (messageID == null || messageID.length() == 0) {
            throw new IllegalArgumentException("Error destroying "
                    + "message, invalid ID");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("mid", messageID);
            messenger.sendRequest(_ADMIN_DESTROY_MESSAGE, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying message.", e);
        }

        return;
    }

    /**
     * Retrieves messages with the specified correlation ID.
     * @param correlationID 
     * @return an array of tibjms messages with the correlation ID specified
     *            
     */
    public Message[] getMessages(String correlationID)
    throws TibjmsAdminException, IllegalArgumentException {
        MapMessage request;
        MapMessage response = null;
        Message[] msgs = null;

        if (correlationID == null || correlationID.length() == 0) {
            throw new IllegalArgumentException("Error retrieving "
                    + "messages, invalid correlation ID");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("cor", correlationID);
            response = messenger.sendRequest(_ADMIN_GET_MESSAGES, request);

            int size = AdminUtils.getInt(response, "n");
            msgs = new Message[size];

            Object tmp;
            for (int i = 0; i < size; ++i) {
                tmp = response.getObject("m" + i);

                // A single missing or non-byte[] entry fails the whole retrieval.
                if (tmp == null || !(tmp instanceof byte[]))
                    throw new TibjmsAdminException("Error "
                            + "retrieving messages.");
                else
                    msgs[i] = TibjmsMessage.createFromBytes((byte[]) tmp);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving messages.", e);
        }

        return msgs;
    }

    /**
     * Connection Factory Commands
     * 
     */
    /**
     * Retrieves all connection factories.
     * 
     * @return the array of ConnectionFactoryInfo objects, empty if there are none
     */
    public ConnectionFactoryInfo[] getConnectionFactories()
    throws TibjmsAdminException {
        MapMessage request;
        MapMessage response;
        Vector factories = new Vector();

        try {
            request = messenger.getMapMessage();
            response = messenger.sendRequest(_ADMIN_GET_FACTORIES, request);

            int count = AdminUtils.getInt(response, "n");
            for (int i = 0; i < count; ++i) {
                MapMessage factoryMsg = (MapMessage) response.getObject("f" + i);
                factories.addElement(new ConnectionFactoryInfo(factoryMsg));
            }

            ConnectionFactoryInfo[] ret = new ConnectionFactoryInfo[factories.size()];
            for (int i = 0; i < factories.size(); ++i) {
                ret[i] = (ConnectionFactoryInfo) factories.elementAt(i);
            }
            return ret;

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating factory.", e);
        }
    }

    /**
     * Creates a factory.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param jndiName 
     *            the name of the factory
     * @param info 
     *            the factory to be created.
     */
    public void createConnectionFactory(String jndiName,
            ConnectionFactoryInfo info) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException, IllegalArgumentException,
            TibjmsAdminNameExistsException {
        MapMessage request;

        if (jndiName == null || jndiName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error creating "
                    + "factory, JNDI name not valid");

        if (info == null)
            throw new IllegalArgumentException("Error creating factory, "
                    + "null ConnectionFactoryInfo object");

        try {
            request = messenger.getMapMessage();
            info.pack(request);
            // The name is set after pack, so it overrides any "name" that pack may have written.
            request.setString("name", jndiName);
            messenger.sendRequest(_ADMIN_CREATE_FACTORY, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error creating factory.", e);
        }
    }

    /**
     * Updates a factory.
     * <p>
     *  All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called.
     * <p> 
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param jndiName  the name of factory
     * @param info the new factory on top of the old one
     * 
     */
    public void updateConnectionFactory(String jndiName,
            ConnectionFactoryInfo info) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException, IllegalArgumentException {
        MapMessage request;

        if (jndiName == null || jndiName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error updating "
                    + "factory, invalid name");

        if (info == null) {
            throw new IllegalArgumentException("Error updating factory, "
                    + "ConnectionFactoryInfo object is null");
        }
        try {
            request = messenger.getMapMessage();
            info.pack(request);
            // As in create, the JNDI name supplied here takes precedence over anything packed from
            // info.
            request.setString("name", jndiName);

            messenger.sendRequest(_ADMIN_UPDATE_FACTORY, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error updating factory.", e);
        }
    }

    /**
     * Destroys a factory using the jndiName.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param jndiName  the jndi name of the factory to be destroyed.
     */
    public void destroyConnectionFactory(String jndiName)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        MapMessage request;

        if (jndiName == null || jndiName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error destroying "
                    + "factory, invalid name");

        try {
            request = messenger.getMapMessage();
            request.setString("name", jndiName);

            messenger.sendRequest(_ADMIN_DELETE_FACTORY, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error destroying factory.", e);
        }
    }

    /**
     * binds a destination (a queue or topic) with a JNDI name.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param jndiName 
     *            the name of the queue or topic
     * @param destName 
     *            the destination name
     * @param destType 
     */
    protected void bindDest(String jndiName, String destName, int destType)
    throws TibjmsAdminException, TibjmsAdminNameExistsException,
            TibjmsAdminInvalidNameException {
        MapMessage request;

        if (jndiName == null || jndiName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error binding JNDI "
                    + "name, JNDI name is invalid");

        if (destName == null || destName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error binding JNDI "
                    + "name, destination name is invalid");

        try {
            request = messenger.getMapMessage();
            request.setString("alias", jndiName);
            // Type 3 binds the alias to a destination identified by name and type.
            request.setInt("at", _JNDITYPE_DESTINATION);
            request.setString("dn", destName);
            request.setInt("dt", destType);
            messenger.sendRequest(_ADMIN_CREATE_JNDI_NAME, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error binding JNDI name.", e);
        }
    }

    /**
     * binds a queue object with a JNDI name.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param jndiName 
     *            the JNDI name of the queue.
     * @param destName 
     *            the queue name.
     */
    public void bindQueue(String jndiName, String destName)
    throws TibjmsAdminException, TibjmsAdminNameExistsException,
            TibjmsAdminInvalidNameException {
        bindDest(jndiName, destName, 1);
    }

    /**
     * binds a topic with a JNDI name.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param jndiNameName 
     *            the JNDI name of the topic.
     * @param topicName 
     *            the name of the topic
     */
    public void bindTopic(String jndiNameName, String topicName)
    throws TibjmsAdminException, TibjmsAdminNameExistsException,
            TibjmsAdminInvalidNameException {
        bindDest(jndiNameName, topicName, 2);
    }

    /**
     * binds an existing name with a JNDI name.
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param newName 
     *            the new JNDI name.
     * @param existingName 
     *            the existing name to bind to
     */
    public void bind(String newName, String existingName)
    throws TibjmsAdminException, TibjmsAdminNameExistsException,
            TibjmsAdminInvalidNameException {
        MapMessage request = null;

        if (newName == null || newName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error binding "
                    + "object, new name is invalid");

        if (existingName == null || existingName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error binding "
                    + "object, existing name is invalid");

        try {
            request = messenger.getMapMessage();
            request.setString("alias", newName);
            // Type 5 binds the alias to an existing JNDI name rather than to an object.
            request.setInt("at", _JNDITYPE_JNDI_NAME);
            request.setString("name", existingName);
            messenger.sendRequest(_ADMIN_CREATE_JNDI_NAME, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error binding JNDI name.", e);
        }
    }

    /**
     * removes a JNDI name (binding).
     * <p>
     * All modifications to the EMS runtime configuration are lost on 
     * server restart or shutdown if this method is not called. 
     * 
     * <p>
     * When setAutoSave(true) is set, this method is called after every 
     * configuration change.
     * 
     * @see #saveConfiguration
     * 
     * @param jndiName 
     *            the name of the binding to be removed.
     *            
     */
    public void unbind(String jndiName) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request = null;

        if (jndiName == null || jndiName.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error unbinding "
                    + "JNDI name, invalid name");

        try {
            request = messenger.getMapMessage();
            request.setString("alias", jndiName);
            messenger.sendRequest(_ADMIN_DELETE_JNDI_NAME, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error unbinding JNDI name.", e);
        }
    }

    /**
     * Looks up a JNDI name.
     * @param name 
     * @return the object associated with the specified name, or null
     */
    public Object lookup(String name) throws TibjmsAdminException,
            TibjmsAdminInvalidNameException {
        MapMessage request = null;
        MapMessage response = null;
        Object ret = null;
        int obj_type;
        MapMessage obj = null;

        if (name == null || name.length() == 0)
            throw new TibjmsAdminInvalidNameException("Error looking up "
                    + "JNDI name, name invalid");

        try {
            request = messenger.getMapMessage();
            request.setString("alias", name);
            // Admin lookup lets the server return the bound object's full description.
            request.setBoolean("admin", true);
            response = messenger.sendRequest(_ADMIN_GET_JNDI_NAME, request);

            if (response.getBooleanProperty("found")) {
                obj_type = AdminUtils.getInt(response, "at");
                obj = (MapMessage) response.getObject("obj");

                // Factories (4), topics (1) and queues (2) are unpacked. Any other bound type
                // raises an error rather than returning null.
                if (obj_type == _JNDITYPE_FACTORY)
                    ret = new ConnectionFactoryInfo(obj);
                else if (obj_type == _JNDITYPE_TOPIC)
                    ret = new TopicInfo(obj);
                else if (obj_type == _JNDITYPE_QUEUE)
                    ret = new QueueInfo(obj);
                else
                    throw new TibjmsAdminException("Error " + "looking up JNDI name.");
            }
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error looking up JNDI name.", e);
        }

        return ret;
    }

    /**
     * Consumer Commands
     */
    /**
     * Retrieves Consumers in the order returned by the server
     * 
     * @see #getConsumersStatistics(Long, String, DestinationInfo)
     */
    public ConsumerInfo[] getConsumersStatistics() throws TibjmsAdminException {
        return getConsumersStatistics(null, null, null);
    }

    /**
     * Retrieves Consumers in the order returned by the server.
     * 
     * @param connID 
     *          the connection id, if null all Consumers are retrieved
     * @param user
     * @param dest 
     * @return Consumers in the order returned by the server, or null if the
     *          server has no statistics.
     * 
     * @throws TibjmsAdminException if the Consumers cannot be retreived.
     */
    public ConsumerInfo[] getConsumersStatistics(Long connID,
            String user, DestinationInfo dest) throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        ConsumerInfo[] ret = null;

        try {
            request = messenger.getMapMessage();
            if (connID != null)
                request.setLong("connid", connID.longValue());
            if (user != null)
                request.setString("user", user);
            if (dest != null) {
                request.setInt("dt", dest.getType());
                request.setString("dn", dest.getName());
            }
            response = null;
            try {
                response = messenger.sendRequest(_ADMIN_GET_STAT_CONSUMERS,
                        request);
            } catch (TibjmsAdminException e) {
                // Status 1 from the statistics command is mapped to a null result, matching the
                // documented "no statistics" case. Callers must null-check instead of expecting an
                // empty array.
                if (e.status == 1)
                    return null;
                throw e;
            }

            // The "rate" value is read and discarded. The call still fails with a JMSException if
            // the field is malformed.
            AdminUtils.getLong(response, "rate");
            int n = AdminUtils.getInt(response, "n");

            ret = new ConsumerInfo[n];
            for (int i = 0; i < ret.length; ++i) {
                // false and 0 select the limited ConsumerInfo form used for statistics.
                // getConsumers passes true and the caller's data flags instead.
                ret[i] = new ConsumerInfo((MapMessage) response.getObject("c"
                        + i), false, 0);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Consumers", e);
        }

        return ret;
    }

    /**
     * 
     * Producer Commands
     */
    /**
     * Retrieves Producers in the order returned by the server. 
     * 
     * @see #getProducersStatistics(Long, String, DestinationInfo)
     * 
     */
    public ProducerInfo[] getProducersStatistics() throws TibjmsAdminException {
        return getProducersStatistics(null, null, null);
    }

    /**
     * Retrieves Producers in the order returned by the server.
     * 
     * @param connID 
     *          the connection id, if null all Producers are retrieved
     * @param user 
     * @param dest 
     *             
     * @return Producers in the order returned by the server, or null if the
     *          server has no statistics.
     * 
     */
    public ProducerInfo[] getProducersStatistics(Long connID,
            String user, DestinationInfo dest) throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        ProducerInfo[] ret = null;

        try {
            request = messenger.getMapMessage();
            if (connID != null)
                request.setLong("connid", connID.longValue());
            if (user != null)
                request.setString("user", user);
            if (dest != null) {
                request.setInt("dt", dest.getType());
                request.setString("dn", dest.getName());
            }
            response = null;
            try {
                response = messenger.sendRequest(_ADMIN_GET_STAT_PRODUCERS,
                        request);
            } catch (TibjmsAdminException e) {
                // Status 1 means the server has no producer statistics, and null is returned
                // rather than an empty array.
                if (e.status == 1)
                    return null;
                throw e;
            }

            AdminUtils.getLong(response, "rate");
            int n = AdminUtils.getInt(response, "n");

            ret = new ProducerInfo[n];
            for (int i = 0; i < ret.length; ++i) {
                // Producer entries use the same "c" key prefix as consumer entries in their own
                // reply.
                ret[i] = new ProducerInfo((MapMessage) response.getObject("c"
                        + i));
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Producers", e);
        }

        return ret;
    }

    /**
     * Topic Statistic Commands
     */
    /**
     * Retrieves all topics statistics.
     * 
     * @return the statistics for all topics
     */
    public TopicInfo[] getTopicsStatistics() throws TibjmsAdminException {
        // Permanence 4 with statistics lists all topics using the older one-shot statistics
        // command.
        return (TopicInfo[]) getDestinations("", 2, 4, true);
    }

    /**
     * Retrieves topics.
     * 
     * @param topicPattern Name and/or wildcard patters of topics delimited by a space
     * @return the topics statistics.
     */
    public TopicInfo[] getTopicsStatistics(String topicPattern)
    throws TibjmsAdminException {
        return (TopicInfo[]) getDestinations(topicPattern, 2, 4, true);
    }

    /**
     * Retrieves a specific number of topics.
     * 
     * @param topicPattern pattern of the topics delimited by a space
     * @param cursorPosition DEST_CURSOR_FIRST or DEST_CURSOR_NEXT or DEST_CURSOR_LAST
     * @param cursorSize max number of returned topics
     * @return the topics statistics.
     */
    public TopicInfo[] getTopicsStatistics(String topicPattern, 
    		int cursorPosition, int cursorSize)
    		throws TibjmsAdminException {
    	return (TopicInfo[]) getDestinations(topicPattern, 2, 
    			4, true, cursorPosition, 
    			cursorSize);
    }
    
    /**
     * Queues Statistics Commands
     */
    /**
     * Retrieves all queue statistics.
     * 
     * @return the queue statistics.
     */
    public QueueInfo[] getQueuesStatistics() throws TibjmsAdminException {
        // All queues are returned with statistics through the one-shot path.
        return (QueueInfo[]) getDestinations("", 1, 4, true);
    }

    /**
     * Retriesves queues.
     * 
     * @param queuePattern pattern of the queues delimited by a space
     * @return the queue statistics.
     */
    public QueueInfo[] getQueuesStatistics(String queuePattern)
    throws TibjmsAdminException {
        return (QueueInfo[]) getDestinations(queuePattern, 1, 4, true);
    }

    /**
     * Retrieves a specific number of queues.
     * 
     * @param queuePattern pattern of the queues delimited by a space
     * @return the queues statistics specified.
     */
    public QueueInfo[] getQueuesStatistics(String queuePattern, 
    		int cursorPosition, int cursorSize)
    		throws TibjmsAdminException {
        return (QueueInfo[]) getDestinations(queuePattern, 1, 4, true, cursorPosition, cursorSize);
    }
    
    /**
     * Retrieves the route statistics for the specified route.
     */
    public RouteInfo getRouteStatistics(String name)
            throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        MapMessage request = null;
        MapMessage response;
        RouteInfo route = null;

        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving route statistics, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("name", name);
            response = null;
            try {
                response = messenger.sendRequest(_ADMIN_GET_STAT_ROUTE, request);
            } catch (TibjmsAdminException e) {
                // With no statistics, null is returned, which is the same result as a route that
                // is not found.
                if (e.status == 1)
                    return null;
                throw e;
            }

            // A reply without a "found" property is treated as found, so the route is read from
            // "r0".
            boolean found = response.propertyExists("found") ? response.getBooleanProperty("found") : true;
            if (found) {
                MapMessage m = (MapMessage) response.getObject("r0");
                route = new RouteInfo(m);
            }

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving route", e);
        }

        return route;
    }

    /**
     * 
     *  Transaction Commands
     */
    private TransactionInfo[] unpackTransactions(MapMessage response)
    throws TibjmsAdminException {
        /* Find out how many transactions there are. */
        int num;
        // The count is the first missing index: properties xid0, xid1 and xid2 present with xid3
        // absent gives 3. A gap stops the count early.
        for (num = 0; true; ++num) {
            try {
                if (!response.propertyExists("xid" + num)) break;
            } catch (JMSException jmse) {
                throw new TibjmsAdminException(
                        "Error getting transaction count.",
                        jmse);
            }
        }

        TransactionInfo[] ret = new TransactionInfo[num];

        Object tmp;
        for (int i = 0; i < num; ++i) {
            try {
                tmp = response.getObjectProperty("xid" + i);
            } catch (JMSException jmse) {
                throw new TibjmsAdminException("Error retrieving transaction.",
                        jmse);
            }

            // A non-byte[] property leaves that slot null, so the returned array may contain null
            // entries.
            if (tmp != null && tmp instanceof byte[]) {
                ret[i] = new TransactionInfo((byte[]) tmp);
            }
        }
        return ret;
    }

    /**
     * Retrieves a list of all transactions.
     * 
     * @return an unsorted array of TransactionInfo objects for the transactions
     *            
     * @throws TibjmsAdminException if the transactions cannot be retrieved.
     */
    public TransactionInfo[] getTransactions() throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;

        try {
            request = messenger.getMapMessage();
            response = messenger.sendRequest(_ADMIN_SHOW_TXNS, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving transactions.", e);
        }

        return unpackTransactions(response);
    }

    /**
     * Commits a transaction.
     * 
     * @param transaction 
     *          the transction to be committed.
     *            
     * @throws TibjmsAdminException thrown if the transaction does not exist.
     * @throws IllegalArgumentException if the transaction is null
     */
    public void commitTransaction(TransactionInfo transaction)
    throws TibjmsAdminException, IllegalArgumentException {
        MapMessage request;

        if (transaction == null) {
            throw new IllegalArgumentException("Error committing "
                    + "transaction, null transaction");
        }

        try {
            request = messenger.getMapMessage();
            transaction.pack(request);
            messenger.sendRequest(_ADMIN_TXN_COMMIT, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error committing transaction.", e);
        } catch (TibjmsAdminException e) {
            // As in destroyConnection, server status 35 is treated as success rather than an
            // error.
            if (e.getStatus() == 35) {
                ;
            } else {
                throw e;
            }
        }
    }

    /**
     * Rolls a transaction back.
     * 
     * @param transaction 
     * 
     * @throws TibjmsAdminException if the transaction does not exist.
     */
    public void rollbackTransaction(TransactionInfo transaction)
    throws TibjmsAdminException, IllegalArgumentException {
        MapMessage request;

        if (transaction == null) {
            throw new IllegalArgumentException("Error rolling "
                    + "transaction back, null TransactionInfo object");
        }

        try {
            request = messenger.getMapMessage();
            transaction.pack(request);
            messenger.sendRequest(_ADMIN_TXN_ROLLBACK, request);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error rolling transaction back.", e);
        } catch (TibjmsAdminException e) {
            // Status 35 is tolerated here in the same way as on commit.
            if (e.getStatus() == 35) {
                ;
            } else {
                throw e;
            }
        }
    }

    /**
     * Transport Commands
     */
    private TransportInfo[] unpackTransports(MapMessage response)
    throws TibjmsAdminException {
        /* Find out how many transports there are. */
        int num = 0;

        MapMessage msg = null;
        String transport = null;

        try {
            // Transports are counted by the first missing "tport_N" name, in the same way as
            // transactions.
            for (num = 0; (transport = AdminUtils.getString(response, "tport_"
                    + num)) != null; ++num)
                ;
        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error getting transport count.",
                    jmse);
        }

        TransportInfo[] ret = new TransportInfo[num];

        for (int i = 0; i < num; ++i) {
            try {
                transport = AdminUtils.getString(response, "tport_" + i);
                // Each transport's details sit in a sub-map keyed by its name, e.g.
                // "tport_submsg_rv1" for the name "rv1".
                msg = AdminUtils.getMapMsg(response, "tport_submsg_"
                        + transport);
            } catch (JMSException jmse) {
                throw new TibjmsAdminException("Error retrieving transport.",
                        jmse);
            }

            // Missing details leave a null slot rather than failing the whole list.
            if (transport != null && msg != null) {
                ret[i] = TransportInfo.unpack(msg);
            }
        }
        return ret;
    }

    /**
     * Retrieves a list of all transports.
     * 
     * @return the transports defined for the server
     *            
     * @throws TibjmsAdminException if the transports cannot be retrieved.
     */
    public TransportInfo[] getTransports() throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;

        try {
            request = messenger.getMapMessage();
            // "details" asks for full transport data, which unpackTransports expects under
            // "tport_submsg_" keys.
            request.setBooleanProperty("details", true);

            response = messenger.sendRequest(_ADMIN_SHOW_TRANSPORTS, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving transports.", e);
        }

        return unpackTransports(response);
    }

    /**
     * Retrieves the named transport.
     * 
     * @param transportName 
     *            the transport detail to retrieve.
     * @return the TransportInfo for the specified transport
     *            
     * @throws TibjmsAdminException if the transport cannot be retrieved.
     */
    public TransportInfo getTransport(String transportName)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
        MapMessage request = null;
        MapMessage response = null;
        TransportInfo ret = null;

        if (transportName == null || transportName.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving transport, invalid name");
        }

        try {
            request = messenger.getMapMessage();
            request.setString("tport", transportName);
            response = messenger.sendRequest(_ADMIN_SHOW_TRANSPORT, request);
            if (response.getBooleanProperty("found")) {
                ret = TransportInfo.unpack(response);
            }
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving transport.", e);
        }

        return ret;
    }

    /**
     * Sets an ExceptionListener for this administration 
     * connection.
     *
     * @param l   the exception listener
     * 
     * @throws TibjmsAdminException
     */
    public void setExceptionListener(ExceptionListener l)
    throws TibjmsAdminException {
        try {
            messenger.setExceptionListener(l);
        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error setting exception listener.",
                    jmse);
        }

    }

    private BridgeInfo[] unpackBridges(MapMessage response)
    throws TibjmsAdminException {
        /* Find out how many bridges there are. */
        int num = 0;

        MapMessage msg = null;

        try {
            // Bridges are counted by the first missing "bridgeN" sub-map.
            for (num = 0; (msg = AdminUtils.getMapMsg(response, "bridge"
                    + num)) != null; ++num)
                ;
        } catch (JMSException jmse) {
            throw new TibjmsAdminException("Error getting bridge count.", jmse);
        }

        BridgeInfo[] ret = new BridgeInfo[num];
        for (int i = 0; i < num; ++i) {
            try {
                msg = AdminUtils.getMapMsg(response, "bridge" + i);
            } catch (JMSException jmse) {
                throw new TibjmsAdminException("Error retrieving bridge.",
                        jmse);
            }

            if (msg != null) {
                ret[i] = new BridgeInfo(msg);
            }
        }
        return ret;
    }

    private DestinationBridgeInfo[] unpackDestinationBridges(MapMessage response)
    throws TibjmsAdminException {

        Vector v = new Vector();
        MapMessage srcMsg = null;
        MapMessage trgMsg = null;
        try {
            int numsrc = 0;
            // The counter is post-incremented in the condition, so each pass reads "bridge0",
            // "bridge1" and so on until one is missing. Each source map nests its own "bridgeN"
            // targets the same way.
            while ((srcMsg = AdminUtils.getMapMsg(response, "bridge"
                    + numsrc++)) != null) {

                String srcName = AdminUtils.getString(srcMsg, "dn");
                int srcType = AdminUtils.getInt(srcMsg, "dt");

                int numtrg = 0;
                String selector = null;
                while ((trgMsg = AdminUtils.getMapMsg(srcMsg, "bridge"
                        + numtrg++)) != null) {
                    String trgName = AdminUtils.getString(trgMsg, "dn");
                    int trgType = AdminUtils.getInt(trgMsg, "dt");
                    selector = AdminUtils.getString(trgMsg, "sel");
                    // Each source/target pair becomes its own entry, so a source with three
                    // targets contributes three DestinationBridgeInfo objects.
                    v.add(new DestinationBridgeInfo(
							srcType, srcName, trgType, trgName, selector));
                }
            }
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving destination bridges.",
                    e);
        }
        return (DestinationBridgeInfo[]) v
        .toArray(new DestinationBridgeInfo[v.size()]);
    }

    /**
     * Retrieves a list of all bridges.
     * 
     * @return the bridges defined for the server
     *            
     * @throws TibjmsAdminException if the bridges cannot be retrieved.
     */
    public BridgeInfo[] getBridges() throws TibjmsAdminException {
        return getBridges(0, null);
    }

    /**
     * Retrieves selected bridges.
     * 
     * @param destType type of destination to search: 0 any, 1 queue, 2 topic
     * @param destinationName destination name to match
     * @return the bridges defined for the server
     *            
     * @throws TibjmsAdminException if the bridges cannot be retrieved.
     */
   public BridgeInfo[] getBridges(int destType, String destinationName)
   throws TibjmsAdminException, IllegalArgumentException {
        // 0 means any destination type. Only nonzero types are sent as a filter, and a null name
        // sends no pattern.
        if (destType != 0 && destType != 1
        		&& destType != 2)
        			throw new IllegalArgumentException("Invalid type");

        MapMessage request = null;
        MapMessage response = null;

        try {
            request = messenger.getMapMessage();
            request.setBooleanProperty("details", true);
        	if (destType != 0)
	            request.setIntProperty("type", destType);
        	if (destinationName != null)
	            request.setStringProperty("pattern", destinationName);

            response = messenger.sendRequest(_ADMIN_SHOW_BRIDGES, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving bridges.", e);
        }

        return unpackBridges(response);
    }

    /**
     * Returns the first bridge found for the specified source destination type
     * and name.
     * 
     * @param sourceType
     * @param sourceName
     * @return the bridge corresponding to arguments or null if not found
     *            
     * @throws TibjmsAdminException if there is a problem getting bridge
     * @throws IllegalArgumentException if the sourceName or sourceType is not valid
     * 
     * @see #getBridges(int, String)
     */
    public BridgeInfo getBridge(int sourceType, String sourceName)
    throws TibjmsAdminException, IllegalArgumentException {
        MapMessage request = null;
        MapMessage msg = null;
        BridgeInfo ret = null;

        if (sourceType != 0 && sourceType != 1
        && sourceType != 2) {
        	throw new IllegalArgumentException("Invalid type");
        }

        if (sourceName == null || sourceName.length() == 0) {
        	throw new IllegalArgumentException("Invalid name");
        }

        try {
            request = messenger.getMapMessage();
            // Unlike getBridges, the type is sent even when 0.
            request.setIntProperty("type", sourceType);
            request.setStringProperty("pattern", sourceName);
            msg = messenger.sendRequest(_ADMIN_SHOW_BRIDGE, request);
            if (AdminUtils.getBooleanProp(msg, "found"))
            	ret = new BridgeInfo(msg);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving bridge.", e);
        }

        return ret;
    }

	/**
	 * 
	 * Retrieves JACI statistics information from the server.
	 *    
	 *    @return  JACIInfo object with JACI statistics.
	 *    
	 * @throws TibjmsAdminException if statics cannot be retrieved.
	 * 
	 */
	public JACIInfo getJACIInfo() 
      throws TibjmsAdminException {
		MapMessage request = null;
		MapMessage response = null;
		JACIInfo hitStats = null;

		try {
			request = messenger.getMapMessage();
            response = messenger.sendRequest(_ADMIN_GET_JACI_STATS, request);
            hitStats = new JACIInfo(response);
		} catch (JMSException e) {
			throw new TibjmsAdminException("Error retrieving JACI stats.", e);
		}
	
		return hitStats;
	}

	/**
	 * 
	 * Returns JACI statistics to ZERO on the server.
	 *    
	 * @throws TibjmsAdminException if statistics cannot be reset.
	 * 
	 */
	public void resetJACIStats() 
      throws TibjmsAdminException {
		MapMessage request = null;

		try {
			request = messenger.getMapMessage();
            messenger.sendRequest(_ADMIN_CLEAR_JACI_STATS, request);
		} catch (JMSException e) {
			throw new TibjmsAdminException("Error reseting JACI stats.", e);
		}
	}

	/**
	 * 
	 * Clear the cache of the server for all current JACI clients.
	 *    
	 * @throws TibjmsAdminException if cache cannot be cleared.
	 * 
	 */
	public void clearJACICache() 
      throws TibjmsAdminException {
		MapMessage request = null;

		try {
			request = messenger.getMapMessage();
            messenger.sendRequest(_ADMIN_CLEAR_JACI_CACHE, request);
		} catch (JMSException e) {
			throw new TibjmsAdminException("Error clearing JACI cache.", e);
		}
	}

    /**
     * DestinationBridge Commands
     */
    /**
     * Creates a Destination Bridge.
       <p>
       All modifications to the EMS runtime configuration are lost on 
       server restart or shutdown if this method is not called. 
       
       <p>
       When setAutoSave(true) is set, this method is called after every 
       configuration change.
       
       @see #saveConfiguration
       @param bridgeInfo the bridge to be created..
     */
	public DestinationBridgeInfo createDestinationBridge(
		DestinationBridgeInfo bridgeInfo) 
        throws TibjmsAdminException,
            IllegalArgumentException, TibjmsAdminInvalidNameException,
            TibjmsAdminNameExistsException {
		if (null == bridgeInfo) {
			throw new IllegalArgumentException("Error creating "
				+ "destination bridge, null DestinationBridgeInfo object");
		}
		if (bridgeInfo.getSourceName() == null 
				|| bridgeInfo.getSourceName().length() == 0) {
			throw new TibjmsAdminInvalidNameException("Error creating "
				+ "destination bridge, invalid source name");
		}
		// Bridges only join queues (1) and topics (2). The "any" value 0 is not accepted here.
		if (bridgeInfo.getSourceType() != 1 
				&& bridgeInfo.getSourceType() != 2) {
			throw new TibjmsAdminInvalidNameException("Error creating "
				+ "destination bridge, invalid source type");
		}
		if (bridgeInfo.getTargetName() == null 
				|| bridgeInfo.getTargetName().length() == 0) {
			throw new TibjmsAdminInvalidNameException("Error creating "
				+ "destination bridge, invalid target name");
		}
		if (bridgeInfo.getTargetType() != 1 
				&& bridgeInfo.getTargetType() != 2) {
			throw new TibjmsAdminInvalidNameException("Error creating "
				+ "destination bridge, invalid target type");
		}
		// A bridge from a destination to itself is rejected on the client. The same rule applies
		// to destroy and lookup below.
		if (bridgeInfo.getTargetType() == bridgeInfo.getSourceType() 
				&& bridgeInfo.getTargetName().equals(bridgeInfo.getSourceName())) {
			throw new TibjmsAdminInvalidNameException("Error creating "
				+ "destination bridge, source and target are the same destination");
		}

		MapMessage request = null;
		MapMessage response = null;

		try {
			request = messenger.getMapMessage();
			bridgeInfo.pack(request);
            response = messenger.sendRequest(_ADMIN_CREATE_BRIDGE, request);
        	// The created bridge is built from the server reply, not from the caller's object.
        	return (new DestinationBridgeInfo(response));
		} catch (JMSException e) {
			throw new TibjmsAdminException("Error creating destination bridge.", e);
		}
	}

     /**
       * Destroys a Destination Bridge with the specified  source and target
       *
       * @param sourceType 
       * @param sourceName 
       * @param targetType 
       * @param targetName 
       * 
       * @see #saveConfiguration
      */
	public void destroyDestinationBridge(int sourceType, String sourceName, 
			int targetType, String targetName) 
        throws TibjmsAdminException, 
            TibjmsAdminInvalidNameException {
		if (sourceName == null  || sourceName.length() == 0) {
			throw new TibjmsAdminInvalidNameException("Error destroying "
				+ "destination bridge, invalid source name");
		}
		if (sourceType != 1 && sourceType != 2) {
			throw new TibjmsAdminInvalidNameException("Error destroying "
				+ "destination bridge, invalid source type");
		}
		if (targetName == null  || targetName.length() == 0) {
			throw new TibjmsAdminInvalidNameException("Error destroying "
				+ "destination bridge, invalid target name");
		}
		if (targetType != 1 && targetType != 2) {
			throw new TibjmsAdminInvalidNameException("Error destroying "
				+ "destination bridge, invalid target type");
		}
		if (sourceType == targetType && sourceName.equals(targetName)) {
			throw new TibjmsAdminInvalidNameException("Error destroying "
				+ "destination bridge, source and target are the same destination");
		}

		MapMessage request = null;
		
		try {
			request = messenger.getMapMessage();
			request.setString("sn", sourceName);
			request.setInt("st", sourceType);
			request.setString("tn", targetName);
			request.setInt("tt", targetType);
            messenger.sendRequest(_ADMIN_DELETE_BRIDGE, request);
		} catch (JMSException e) {
			throw new TibjmsAdminException("Error destroying destination bridge.", e);
		}
	}

     /**
       * Returns a particular Destination Bridge with the specified source and target
       *
       * @param sourceType
       * @param sourceName
       * @param targetType
       * @param targetName
       * @return the bridge or null if not found
     */
	public DestinationBridgeInfo getDestinationBridge(int sourceType, String sourceName, 
			int targetType, String targetName) 
        throws TibjmsAdminException, TibjmsAdminInvalidNameException {
		if (sourceName == null  || sourceName.length() == 0) {
			throw new TibjmsAdminInvalidNameException("Error retrieving "
				+ "destination bridge, invalid source name");
		}
		if (sourceType != 1 && sourceType != 2) {
			throw new TibjmsAdminInvalidNameException("Error retrieving "
				+ "destination bridge, invalid source type");
		}
		if (targetName == null  || targetName.length() == 0) {
			throw new TibjmsAdminInvalidNameException("Error retrieving "
				+ "destination bridge, invalid target name");
		}
		if (targetType != 1 && targetType != 2) {
			throw new TibjmsAdminInvalidNameException("Error retrieving "
				+ "destination bridge, invalid target type");
		}
		if (sourceType == targetType && sourceName.equals(targetName)) {
			throw new TibjmsAdminInvalidNameException("Error retrieving "
				+ "destination bridge, source and target are the same destination");
		}

		MapMessage request = null;
		MapMessage response = null;

		DestinationBridgeInfo ret = null;
		try {
			request = messenger.getMapMessage();
			// The single-bridge lookup reuses the show-bridge command: the source goes in
			// "pattern"/"type" and the target in "tn"/"tt" as message properties.
			request.setStringProperty("pattern", sourceName);
			request.setIntProperty("type", sourceType);
			request.setStringProperty("tn", targetName);
			request.setIntProperty("tt", targetType);
            response = messenger.sendRequest(_ADMIN_SHOW_BRIDGE, request);
            if (AdminUtils.getBooleanProp(response, "found"))
            	ret = new DestinationBridgeInfo(response);
		} catch (JMSException e) {
			throw new TibjmsAdminException("Error retrieving destination bridge.", e);
		}
		
		return ret;
	}

     /**
       * Retrieves a group of Destination Bridges according to the specified arguments
       * <br>destinationType determines the type of destination bridges to match: 0 - any, 1 - queue, 2 - topic
       * <br>destinationName determines the destination bridges with the same destination name 
       * 
       * @param destinationType
       * @param destinationName
     */
    public DestinationBridgeInfo[] getDestinationBridges(int destinationType, String destinationName)
    throws TibjmsAdminException, TibjmsAdminInvalidNameException {
		if (destinationType != 1 
			&& destinationType != 2 
			&& destinationType != 0) {
			throw new TibjmsAdminInvalidNameException("Error retrieving destination bridge, "
				+ "invalid source type");
		}
		
        MapMessage request = null;
        MapMessage response = null;

        try {
            request = messenger.getMapMessage();
            request.setBooleanProperty("details", true);
	        if (destinationName != null)
	            request.setStringProperty("pattern", destinationName);
        	if (destinationType != 0)
	            request.setIntProperty("type", destinationType);

            response = messenger.sendRequest(_ADMIN_SHOW_BRIDGES, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving destination bridges.", e);
        }

        return unpackDestinationBridges(response);
    }

	/**
	 * Get the connection id associated with this connnection.
	 * 
	 * <p>
	 * You can use the returned id with other admin APIs.
	 * 
	 * @return the connection id for this connection. 
	 */
	public long getConnectionId() {
		// This id can be passed to connection-filtered calls such as getConsumers.
		return messenger.getConnectionId();
	}
	/**
	 * Compact a store.
	 * 
	 * @param store STORE_SYNC or STORE_ASYNC
	 * @param timeout timeout in millis
	 * @return true if compacting finished within the timeout, false if it did not.
	 */
	public boolean compact(int store, long timeout) throws TibjmsAdminException, IllegalArgumentException {
		// The server returns 0 in "timedOut" when compaction finished within the timeout, and any
		// other value when it did not.
		int timedOut = 0;
		if ((store != STORE_SYNC) && (store != STORE_ASYNC)) 
			throw new IllegalArgumentException("Invalid store");
		if (timeout <= 0)
			throw new IllegalArgumentException("timeout must be greater than 0");
		
		MapMessage request = null;
		MapMessage response = null;
		
		try {
			request = messenger.getMapMessage();
			request.setInt("store", store);
			// The timeout is passed through in milliseconds and must be positive, since it is
			// checked above.
			request.setLong("time", timeout);
			response = messenger.sendRequest(_ADMIN_COMPACT, request);
			timedOut = AdminUtils.getInt(response, "timedOut");
			return timedOut == 0;
		} 
		catch (JMSException e) {
			throw new TibjmsAdminException("Error compacting store file.", e);
		}
	}

	/**
	 * Compact file store
	 * <p>
	 * file store properties are configured using EMS config files.
	 * <p>
	 * 
	 * @param storeName "store name" 
	 * @param timeout timeout in millis
	 * @return true if compacting finished within the timeout, false if it did not.
	 */
	public boolean compact(String storeName, long timeout) throws TibjmsAdminException, IllegalArgumentException {
		int timedOut = 0;
		if (storeName == null || storeName.length() == 0)  
			throw new IllegalArgumentException("Invalid store name");
		if (timeout <= 0)
			throw new IllegalArgumentException("timeout must be greater than 0");
		
		MapMessage request = null;
		MapMessage response = null;
		
		try {
			request = messenger.getMapMessage();
			// A named store is always sent as the file store type (0). The name picks the store.
			request.setInt("store", EMSD_FILE_STORE_TYPE);
			request.setString("name", storeName);
			request.setLong("time", timeout);
			response = messenger.sendRequest(_ADMIN_COMPACT, request);
			timedOut = AdminUtils.getInt(response, "timedOut");
			return timedOut == 0;
		} 
		catch (JMSException e) {
			throw new TibjmsAdminException("Error compacting store file.", e);
		}
	}

	/**
	 * Retrieves info for a store.
	 * 
	 * @param store STORE_SYNC or STORE_ASYNC
	 * @return StoreInfo are infor about the store
	 * @throws TibjmsAdminException if the server cannot retrieve the store info
	 * @throws IllegalArgumentException if store is invalid
	 */
    public StoreInfo getStoreInfo(int store) throws TibjmsAdminException, IllegalArgumentException {
        MapMessage req = null;
        MapMessage resp = null;
        
        if ((store != STORE_SYNC) && (store != STORE_ASYNC)) {
        	throw new IllegalArgumentException("Invalid store");
        }
        try {
            req = messenger.getMapMessage();
            req.setInt("store", store);
            
            resp = messenger.sendRequest(_ADMIN_GET_DB, req);
            // Numeric stores are always unpacked as file stores.
            return new FileStoreInfo(resp, store);

        } catch (JMSException e) {
            throw new TibjmsAdminException("Error getting store info.", e);
        }
    }
    
    /**
	 * Retrieves store info for a store
	 * 
	 * @param name store name
	 * @return StoreInfo are infor about the store
	 * @throws TibjmsAdminException if the server cannot retrieve the store info
	 */
    public StoreInfo getStoreInfo(String name) throws TibjmsAdminException {
        MapMessage req = null;
        MapMessage resp = null;
        StoreInfo si = null;
      
        try {
            req = messenger.getMapMessage();
            req.setString("name", name);
            resp = messenger.sendRequest(_ADMIN_SHOW_STORE, req);
            
        	// The store's details are under a sub-map keyed by the requested name.
        	MapMessage storeMsg = AdminUtils.getMapMsg(resp, name);
            
            int store = AdminUtils.getInt(storeMsg, "type");
            // Types 0, 1 and 2 map to file, database and mstore. Any other type returns null.
            if (store == EMSD_FILE_STORE_TYPE) {
            	si = new FileStoreInfo(storeMsg);
            }
            else if (store == EMSD_DB_STORE_TYPE) {
            	si = new DbStoreInfo(storeMsg);
            }
            else if (store == EMSD_MSTORE_STORE_TYPE) {
            	si = new MStoreInfo(storeMsg);
            }
            
            return si;
            
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error getting store info.", e);
        }
    }

    /**
	 * Retrieves the names of the configured stores.
	 * 
	 * @return String array, store names
	 * @throws TibjmsAdminException if the server cannot retrieve the store list
	 */
    public String[] getStores() throws TibjmsAdminException {
        MapMessage req = null;
        MapMessage resp = null;
      
        try {
            req = messenger.getMapMessage();
        
            resp = messenger.sendRequest(_ADMIN_SHOW_STORES, req);
        	// Only the keys of the "stores" sub-map are used as store names, in map enumeration
        	// order.
        	MapMessage storesMsg = AdminUtils.getMapMsg(resp, "stores");
            
            Vector info = new Vector();
        	Enumeration enm = storesMsg.getMapNames();
        
        	while (enm.hasMoreElements())
        		info.addElement((String) enm.nextElement());
        	String[] a = new String[info.size()];
        	info.toArray(a);
        	return a;
        	
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error getting store list.", e);
        }
    }

    /**
     * Retrieves all Consumers without statistics or selector data.
     * 
     * @see #getConsumers(java.lang.Long, String, DestinationInfo, boolean, int)
     */
    public ConsumerInfo[] getConsumers() throws TibjmsAdminException {
        return getConsumers(null, null, null, false, 0);
    }

    /**
     * Retrieves Consumers in the order returned by the server.
     * 
     * @param connID 
     *          the connection id, if null all Consumers are retrieved
     * @param user 
     * @param dest 
     * @param durblesOnly  retrieve durable consumers only
     * @param dataFlags  use GET_STAT, GET_DETAILED_STAT and/or GET_SELECTOR
     *            
     * @return Consumers in the order returned by the server.
     * 
     * @throws TibjmsAdminException if the consumers cannot be retrieved.
     * 
     * @see #GET_STAT
     * @see #GET_DETAILED_STAT
     * @see #GET_SELECTOR
     */
    public ConsumerInfo[] 
    	getConsumers(Long connID, String user, DestinationInfo dest, 
    			boolean durblesOnly, int dataFlags) 
        throws TibjmsAdminException {
    	
    	// Any bit outside GET_STAT (1), GET_DETAILED_STAT (2) and GET_SELECTOR (4) is rejected.
    	// For example, 8 fails, while 7 is accepted.
    	if ((dataFlags & ~(GET_STAT | GET_DETAILED_STAT | GET_SELECTOR)) != 0) {
    		throw new IllegalArgumentException("invalid data flags");
    	}
    	
        MapMessage request = null;
        MapMessage response = null;

        try {
            request = messenger.getMapMessage();
            request.setBooleanProperty("getcons", true);
            // Detailed statistics take precedence: when both GET_DETAILED_STAT and GET_STAT are
            // set, only "getdstat" is sent.
            if ((dataFlags & GET_DETAILED_STAT) != 0)
                request.setBooleanProperty("getdstat", true);
            else if ((dataFlags & GET_STAT) != 0) 
            	request.setBooleanProperty("getstat", true);
            if ((dataFlags & GET_SELECTOR) != 0)
                request.setBooleanProperty("getsel", true);
            
            if (connID != null) 
            	request.setLong("connid", connID.longValue());
            
            if (user != null)
            	request.setString("user", user);
             
            if (dest != null) {
            	request.setInt("dt", dest.getType());
            	request.setString("dn", dest.getName());
            }
            if (durblesOnly) {
            	request.setBoolean("durb", true);
            }
            
            response = null;
            try {
                response = messenger.sendRequest(_ADMIN_GET_CONSUMERS, request);
            } catch (TibjmsAdminException e) {
                // Unlike the statistics calls, status 1 here yields the shared empty array, not
                // null.
                if (e.status == 1)
                    return ConsumerInfo._empty;
                throw e;
            }

            // A missing "tn" or "qn" count defaults to 0, so a reply with neither field yields the
            // empty array.
            int topicCnt = AdminUtils.getInt(response, "tn", 0);
            int queueCnt = AdminUtils.getInt(response, "qn", 0);
            		
            if (topicCnt + queueCnt == 0)
            	return ConsumerInfo._empty;
            
            // Topic consumers fill the first slots and queue consumers follow. With tn=2 and qn=3,
            // indexes 0-1 hold topic consumers and 2-4 hold queue consumers.
            ConsumerInfo[] ret = new ConsumerInfo[topicCnt + queueCnt];
            for (int i = 0; i < topicCnt; i++) {
                ret[i] = new ConsumerInfo((MapMessage) response.getObject("tc"
                        + i), true, dataFlags);
            }
            for (int i = 0; i < queueCnt; i++) {
                ret[i + topicCnt] = new ConsumerInfo((MapMessage) response.getObject("qc"
                        + i), true, dataFlags);
            }
            return ret;
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Consumers", e);
        }
    }

    public ConsumerInfo getConsumer(long consID) throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;

        try {
            request = messenger.getMapMessage();
            request.setLong("consID", consID);

            response = null;
            try {
                response = messenger.sendRequest(_ADMIN_GET_CONSUMER, request);
            } catch (TibjmsAdminException e) {
                // Status 1 and a reply with "found" false both yield null. A reply lacking "found"
                // counts as found.
                if (e.status == 1)
                    return null;
                throw e;
            }

            boolean found = true;
            if (response.propertyExists("found"))
            	found = response.getBooleanProperty("found");
            if (!found)
            	return null;
            
            MapMessage cons = (MapMessage)response.getObject("cons");
            
            // A single consumer is always unpacked with full detail and selector data, whatever
            // flags other calls use.
            return new ConsumerInfo(cons, true, GET_DETAILED_STAT | GET_SELECTOR);
                
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving Consumer", e);
        }
    }

    /**
     * Retrieves the list of channels.
     * 
     */
    public ChannelInfo[] getChannels() throws TibjmsAdminException {
        MapMessage req = null;
        MapMessage resp = null;
      
        try {
            req = messenger.getMapMessage();        
            resp = messenger.sendRequest(_ADMIN_GET_CHANNELS, req);
        	Vector chv = new Vector();
        	// Each map entry is one channel's sub-map, in map enumeration order.
        	for (Enumeration e = resp.getMapNames(); e.hasMoreElements();) {
        		String name = (String)e.nextElement();
        		ChannelInfo ci = new ChannelInfo((MapMessage)resp.getObject(name));
        		chv.addElement(ci);
        	}
        	ChannelInfo[] info = new ChannelInfo[chv.size()];
        	chv.toArray(info);
        	return info;
        		
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving channels.", e);
        }
    }

    /**
     * Get the configuration info about a channel.
     * 
     * @param name
     *            the name of the channel to be fetched.
     * @return the channel detailed information.
     * 
     * @exception TibjmsAdminException if there is communication or internal error
     */
    public ChannelInfo getChannel(String name) throws TibjmsAdminException {
        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving channel, invalid name");
        }
        MapMessage req = null;
        MapMessage resp = null;
      
        try {
            req = messenger.getMapMessage();
            req.setString("name", name);

            resp = messenger.sendRequest(_ADMIN_GET_CHANNEL, req);
        	return new ChannelInfo(resp);
        		
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving channel.", e);
        }
    }

    /**
     * Get the fetched statistics data for a channel.
     * 
     * @param name
     *            the name of the channel to be fetched.
     * @return the channel runtime information, or null if the server has no
     *            statistics.
     * 
     * @exception TibjmsAdminException if there is communication or internal error
     */
    public ChannelInfo getChannelStatistics(String name) throws TibjmsAdminException {
        
        if (name == null || name.length() == 0) {
            throw new TibjmsAdminInvalidNameException("Error "
                    + "retrieving channel, invalid name");
        }
        MapMessage req = null;
        MapMessage resp = null;
      
        try {
            req = messenger.getMapMessage();
            req.setString("name", name);

            resp = null;
            try {
                resp = messenger.sendRequest(_ADMIN_GET_STAT_CHANNEL, req);    
            } catch (TibjmsAdminException e) {
                // Status 1 (no statistics) gives null. Otherwise the channel is read from the
                // sub-map keyed by its own name.
                if (e.status == 1)
                    return null;
                throw e;
            }
            // If the reply has no sub-map under this name, null reaches the ChannelInfo
            // constructor.
            return new ChannelInfo((MapMessage)resp.getObject(name));
        		
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving channel.", e);
        }
    }

    /**
     * Get the entire Configuration info.
     * 
     * @return the server configuration.
     */
    public Configuration getConfiguration() throws TibjmsAdminException {
        return getConfiguration(null);
    }
    
    /**
     * Create a configuration set.
     * <p>
     * The configuration set consists of multiple configuration items (such as
     * queues) and the changes to those items. The variants of the
     * <code>TibjmsAdmin.*ConfigurationSet()</code> will only alter the server
     * configurations of the sets provided as the input arguments.
     * 
     * @return the empty configuration set instance.
     * 
     * @see TibjmsAdmin#addConfigurationSet(Configuration)
     * @see TibjmsAdmin#removeConfigurationSet(Configuration)
     * @see TibjmsAdmin#updateConfigurationSet(Configuration)
     */
    public Configuration createConfiguration() throws TibjmsAdminException {
        // This builds a local, empty configuration bound to this connection without contacting the
        // server.
        return new Configuration(messenger);
    }

    private Configuration getConfiguration(String xpath)
    throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;
        Configuration conf = null;
        
        try {
            request = messenger.getMapMessage();
            if (xpath != null) {
                request.setString("xpath", xpath);
            }
            // Only version 1 of the configuration protocol is requested. A null xpath requests the
            // entire configuration.
            request.setInt("vsn", EMSD_CONFIG_PROTO_VERSION_1);
            response = messenger.sendRequest(_ADMIN_GET_CONFIG, request);
            conf = new Configuration(response, messenger);

        } catch (JMSException e) {
            throw new TibjmsAdminException(
                    "Error retrieving configuration info.", e);
        }

        return conf;
    }
    
    private void _updateConfiguration(Configuration conf, int action) 
    throws TibjmsAdminException {
    	
        if (conf == null) {
			throw new IllegalArgumentException(
					"Configuration is null");
        }
        
        // A null byte form means there is nothing to send and is reported as an empty proposal. An
        // empty non-null array is still sent.
        byte[] bytes = conf.getAsBytes();
        
        if (bytes == null) {
			throw new TibjmsAdminException(
					"Proposed configuration is empty");            	
        }
        
        MapMessage request = null;
        try {
            request = messenger.getMapMessage();
            // Every configuration request carries protocol version 1 so the server can parse the
            // XML payload.
            request.setInt("vsn", EMSD_CONFIG_PROTO_VERSION_1);
            request.setBytes("xml", bytes, 0, bytes.length);
            // Action codes are 1 add, 2 remove, 3 update and 4 synchronize, as set by the wrappers
            // below.
            request.setInt("action", action);
            // The XML may be large, so this property requests compression of the request.
            request.setBooleanProperty(
					"JMS_TIBCO_COMPRESS", true);
            messenger.sendRequest(_ADMIN_SET_CONFIG, request);
        } catch (JMSException e) {
            throw new TibjmsAdminException(
                    "Error synchronizing the server configuration.", e);
        }
    }

    /** 
     * Synchronize the complete configuration.
     * <p>
	 * The proposed configuration can be either partial or complete and must be
	 * synchronized with the entire current server configuration.
     * 
     * @see #getConfiguration() getConfiguration
     * @see #createConfiguration() createConfiguration
     */
    public void synchronizeConfiguration(Configuration conf)
    throws TibjmsAdminException {
    	// action 4: synchronize
    	_updateConfiguration(conf, 4);
    }	
    
    /** 
     * Add configuration sets.
     * <p>
     * The current server configuration will be modified with the configurations
     * provided by the input argument.
     * <p>
     * The new data must be fully compliant with the server schema.
     *    
     * @see #getConfiguration() getConfiguration
     * @see #createConfiguration() createConfiguration
     * 
     * @param conf the configuration set that needs to be added.
     * 
     * @throws TibjmsAdminException if there is a communication failure etc.
     */
    void addConfigurationSet(Configuration conf)
    throws TibjmsAdminException {
    	// action 1: add
    	_updateConfiguration(conf, 1);
    }	

    /** 
     * Remove configuration sets.
     * <p>
     * The current server configuration will be modified by removing the the 
     * configurations provided by the input argument.
     * 
     * @see #getConfiguration() getConfiguration
     * @see #createConfiguration() createConfiguration
     * 
     * @param conf the configuration set that needs to be removed.
     * 
     * @throws TibjmsAdminException if there is a communication failure etc.
     */
    void removeConfigurationSet(Configuration conf)
    throws TibjmsAdminException {
    	// action 2: remove
    	_updateConfiguration(conf, 2);
    }	

    /** 
     * Update configuration sets.
     * <p>
     * The current server configuration will be modified by updating the 
     * configurations provided by the input argument.
     * <p>
     * The new data must be fully compliant with the server schema.
     *    
     * @see #getConfiguration() getConfiguration
     * @see #createConfiguration() createConfiguration
     * 
     * @param conf the configuration set that needs to be updated.
     * 
     * @throws TibjmsAdminException if there is a communication failure etc.
     */
    void updateConfigurationSet(Configuration conf)
    throws TibjmsAdminException {
    	// action 3: update
    	_updateConfiguration(conf, 3);
    }	

    /**
     * Checks if not flushed server configuration change requires the server
     * restart.
     */
    public boolean isRestartRequired()
    throws TibjmsAdminException {
        MapMessage request = null;
        MapMessage response = null;

        try {
            request = messenger.getMapMessage();
            request.setInt("vsn", EMSD_CONFIG_PROTO_VERSION_1);
            response = messenger.sendRequest(_ADMIN_GET_RESTART_REQUIRED, 
                    request);
            // A missing "restartreqd" property reads as false under the JMS property conversion
            // rules.
            return response.getBooleanProperty("restartreqd");
        } catch (JMSException e) {
            throw new TibjmsAdminException(
                    "Error checking server restart.", e);
        }
    }

    public String[] getTraceBuffer(boolean clear)
    throws TibjmsAdminException {
        MapMessage req = null;
        MapMessage resp = null;

        try {
        	String[] lines = null;
        	
            req = messenger.getMapMessage();
            // When clear is true, the server is asked to empty the buffer as it returns it.
            req.setBoolean("clear", clear);
            resp = messenger.sendRequest(_ADMIN_GET_TRACE_BUFFER, req);
    		// A count of zero gives null, not an empty array. Lines are read from
    		// "ln0".."ln{count-1}".
    		int cnt = resp.getInt("count");
    		if (cnt == 0) 
    			return null;
    		lines = new String[cnt];    			
    		for (int i = 0; i < cnt; i++) {
    			lines[i] = resp.getString("ln" + i);
    		}
    		return lines;
        } catch (JMSException e) {
            throw new TibjmsAdminException("Error retrieving trace buffer", e);
        } 
    }
    
}
