/*
 * Stand-in for the message server: its answers to the admin requests that TibjmsAdmin (through
 * admin.MessengerUtil) and the monitoring microagent send to $sys.admin. A request is a MapMessage
 * with the properties "code", "save" and "arseq"; the reply carries "status" (0 ok, else the codes
 * TibjmsAdminException.getException maps: 30 invalid name, 91 name exists, 35 not found, 20 not
 * served), "err" and the echoed "arseq", and its body holds what the admin classes read back
 * (QueueInfo, TopicInfo, ServerInfo, ConnectionInfo, ConsumerInfo, ProducerInfo, DurableInfo,
 * UserInfo, GroupInfo, ConnectionFactoryInfo constructors). Everything comes from the server's own
 * state: the Broker's queues, subscriptions, durables, consumers and sessions, the links, the
 * server's users and its JNDI bindings (which $sys.lookup answers from, so a name bound here is
 * found by a later lookup). What the admin adds that the Broker has no place for is kept here:
 * destination settings, which destinations the admin created (static ones), groups, user
 * descriptions, producers and what a connection said at login. Kinds of objects this server does
 * not have (routes, bridges, stores, channels, transports, transactions, ACLs, RVCM listeners) are
 * answered as the empty lists they are; requests it cannot carry out get status 20.
 * The Broker calls it under its own lock, so the state it reads holds still.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import com.tibco.tibjms.StubServerBridge;
import com.tibco.tibjms.TibjmsMapMessage;
import com.tibco.tibjms.TibjmsMessage;

final class AdminHandler
{
    // request codes (admin.TibjmsAdmin._ADMIN_*)
    private static final int GET_DESTINATION = 10, GET_DESTINATIONS_OLD = 12, UPDATE_DESTINATION = 13,
        PURGE_DESTINATION = 14, PURGE_DESTINATIONS = 15, DELETE_DESTINATION = 16, DELETE_DESTINATIONS = 17,
        CREATE_DESTINATION = 18, GET_DESTINATIONS = 19,
        GET_DURABLES = 30, GET_DURABLE = 31, PURGE_DURABLE = 32, DELETE_DURABLE = 33, CREATE_DURABLE = 211,
        CREATE_USER = 40, GET_USER = 41, UPDATE_USER = 42, GET_USERS = 43, DELETE_USER = 45,
        CREATE_GROUP = 47, GET_GROUP = 48, UPDATE_GROUP = 49, GET_GROUPS = 50, DELETE_GROUP = 52,
        ADD_USERS_TO_GROUP = 54, REMOVE_USERS_FROM_GROUP = 55, GET_ACLS = 74,
        GET_ROUTE = 90, GET_ROUTES = 91, GET_CONNECTIONS = 100, DELETE_CONNECTION = 101,
        GET_MESSAGE = 110, DESTROY_MESSAGE = 111, GET_MESSAGES = 112,
        GET_SERVER_INFO = 120, COMPACT = 125, GET_DB = 126, GET_STATE_INFO = 127,
        CREATE_JNDI_NAME = 140, DELETE_JNDI_NAME = 141, GET_JNDI_NAME = 142,
        CREATE_FACTORY = 150, DELETE_FACTORY = 151, GET_FACTORIES = 153, UPDATE_FACTORY = 154,
        STAT_PRODUCERS = 160, STAT_CONSUMERS = 161, STAT_DEST_OLD = 162, STAT_ROUTE = 163,
        STAT_CHANNEL = 165, STAT_DEST = 166, ROTATE_LOG = 170, SHUTDOWN = 198, SAVE = 199,
        SHOW_TXNS = 200, SHOW_TXN = 244, GET_RVCMLEDGER = 205, SHOW_RVCMLISTENERS = 206,
        SHOW_TRANSPORTS = 207, SHOW_TRANSPORT = 208, SHOW_BRIDGES = 209, SHOW_BRIDGE = 210,
        SHOW_STORE = 222, SHOW_STORES = 223, GET_CONSUMER = 225, GET_CONSUMERS = 226,
        GET_CHANNEL = 230, GET_CHANNELS = 231, GET_SUBSCRIPTIONS = 246;

    // reply status codes
    static final int OK = 0, NOT_SERVED = 20, INVALID_NAME = 30, NOT_FOUND = 35, NAME_EXISTS = 91;

    // "at" of a JNDI name (TibjmsAdmin._JNDITYPE_*)
    private static final int AT_TOPIC = 1, AT_QUEUE = 2, AT_DESTINATION = 3, AT_FACTORY = 4, AT_NAME = 5;

    // DestinationInfo "props" bits
    private static final int P_QUEUE = 1, P_TEMPORARY = 1 << 1, P_STATIC = 1 << 2, P_EXCLUSIVE = 1 << 7,
        P_FAILSAFE = 1 << 9, P_GLOBAL = 1 << 11, P_SECURE = 1 << 13, P_SNAME = 1 << 24, P_SNAMEENFORCED = 1 << 26;

    StubServer server;                      // the backup, after a takeover
    private final Broker broker;
    private final long startTime = System.currentTimeMillis();

    /** Settings of the destinations the admin created or updated, by name. */
    private final Map<String, Settings> queueSettings = new HashMap<String, Settings>();
    private final Map<String, Settings> topicSettings = new HashMap<String, Settings>();
    /** Users the admin created on a server that checks no passwords (else they join the server's users). */
    private final Map<String, String> openUsers = new HashMap<String, String>();
    private final Map<String, String> descriptions = new HashMap<String, String>();
    /** Groups by name: description and member names. */
    private final Map<String, Group> groups = new TreeMap<String, Group>();
    private final Map<Long, Producer> producers = new LinkedHashMap<Long, Producer>();
    private final Map<ClientLink, Login> logins = new WeakHashMap<ClientLink, Login>();

    private static final class Settings
    {
        boolean isStatic, failsafe, secure, global, senderName, senderNameEnforced, exclusive;
        long maxBytes, maxMsgs, expiry, redeliveryDelay, flowControl;
        int overflow, prefetch, maxRedelivery;
        byte trace;
        String store, channel;
    }

    private static final class Group
    {
        String description = "";
        final TreeSet<String> members = new TreeSet<String>();
    }

    private static final class Producer
    {
        final long id, sessid, created = System.currentTimeMillis();
        ClientLink link;
        final String dest;
        final int dtype;

        Producer(long id, ClientLink link, long sessid, String dest, int dtype)
        {
            this.id = id;
            this.link = link;
            this.sessid = sessid;
            this.dest = dest;
            this.dtype = dtype;
        }
    }

    /** What a connection said of itself at login. */
    private static final class Login
    {
        final long time = System.currentTimeMillis();
        boolean admin, xa, ssl;
        String host, clientType;
        int ctype;
    }

    /** A request refused with a status. */
    static final class Refused extends Exception
    {
        final int status;

        Refused(int status, String text)
        {
            super(text);
            this.status = status;
        }
    }

    AdminHandler(StubServer server, Broker broker)
    {
        this.server = server;
        this.broker = broker;
    }

    // ---- what the Broker tells it ----

    void loggedIn(ClientLink c, TibjmsMessage login) throws JMSException
    {
        Login l = new Login();
        l.admin = Boolean.TRUE.equals(login.getObjectProperty("admin"));
        l.xa = Boolean.TRUE.equals(login.getObjectProperty("cxa"));
        l.ssl = Boolean.TRUE.equals(login.getObjectProperty("cssl"));
        Object host = login.getObjectProperty("host");
        l.host = host == null ? null : host.toString();
        Object cltype = login.getObjectProperty("cltype");
        l.clientType = cltype == null ? null : cltype.toString();
        Object ctype = login.getObjectProperty("ctype");
        l.ctype = ctype instanceof Number ? ((Number) ctype).intValue() : 0;
        logins.put(c, l);
    }

    /** A connection taken over by a new link keeps its login and its producers. */
    void takenOver(ClientLink old, ClientLink c)
    {
        Login l = logins.remove(old);
        if (l != null)
            logins.put(c, l);
        for (Producer p : producers.values())
            if (p.link == old)
                p.link = c;
    }

    void producerCreated(ClientLink c, TibjmsMessage req, long id) throws JMSException
    {
        Object dest = req.getObjectProperty("dest");
        producers.put(id, new Producer(id, c, num(req.getObjectProperty("sessid")),
            dest == null ? null : dest.toString(), (int) num(req.getObjectProperty("dtype"))));
    }

    void producerClosed(long id)
    {
        producers.remove(id);
    }

    // ---- requests ----

    /** The reply to one request that reached $sys.admin. */
    TibjmsMapMessage handle(ClientLink c, TibjmsMessage req) throws JMSException
    {
        TibjmsMapMessage reply = reply();
        Object code = req.getObjectProperty("code");
        try {
            if (!(req instanceof MapMessage) || !(code instanceof Integer))
                throw new Refused(NOT_SERVED, "Not an admin request");
            answer(c, (Integer) code, (MapMessage) req, reply);
            reply.setIntProperty("status", OK);
        } catch (Refused r) {
            reply = reply();
            reply.setIntProperty("status", r.status);
            reply.setStringProperty("err", r.getMessage());
        }
        if (req.propertyExists("arseq"))
            reply.setObjectProperty("arseq", req.getObjectProperty("arseq"));
        return reply;
    }

    private void answer(ClientLink c, int code, MapMessage req, TibjmsMapMessage reply) throws JMSException, Refused
    {
        switch (code) {
        case GET_SERVER_INFO:
            serverInfo(c, reply);
            break;
        case GET_STATE_INFO:
            stateInfo(reply);
            break;
        case SHUTDOWN:
            shutdown();
            break;
        case ROTATE_LOG:            // the server logs to standard error: no file to rotate
        case SAVE:                  // the state lives in memory: nothing to save
            break;

        case GET_DESTINATION: {
            String name = str(req, "dn");
            boolean queue = int_(req, "dt") == 1;
            if (destinationExists(name, queue)) {
                reply.setBooleanProperty("found", true);
                putDestination(reply, name, queue);
            } else
                reply.setBooleanProperty("found", false);
            break;
        }
        case GET_DESTINATIONS_OLD:
        case STAT_DEST_OLD:
        case GET_DESTINATIONS:
        case STAT_DEST:
            listDestinations(req, reply);
            break;
        case CREATE_DESTINATION:
            createDestination(req);
            break;
        case UPDATE_DESTINATION: {
            String name = str(req, "dn");
            boolean queue = int_(req, "dt") == 1;
            existing(name, queue);
            readSettings(req, settings(name, queue), queue);
            break;
        }
        case PURGE_DESTINATION: {
            String name = str(req, "dn");
            boolean queue = int_(req, "dt") == 1;
            existing(name, queue);
            purge(name, queue);
            break;
        }
        case PURGE_DESTINATIONS: {
            boolean queue = int_(req, "dt") == 1;
            for (String name : destinations(str(req, "pattern"), queue, 0))
                purge(name, queue);
            break;
        }
        case DELETE_DESTINATION: {
            String name = str(req, "dn");
            boolean queue = int_(req, "dt") == 1;
            existing(name, queue);
            delete(name, queue);
            break;
        }
        case DELETE_DESTINATIONS: {
            boolean queue = int_(req, "dt") == 1;
            for (String name : destinations(str(req, "pattern"), queue, 0))
                delete(name, queue);
            break;
        }

        case GET_CONNECTIONS:
            connections(req, reply);
            break;
        case DELETE_CONNECTION: {
            ClientLink l = link(long_(req, "connID"));
            if (l == null)
                throw new Refused(NOT_FOUND, "Connection " + long_(req, "connID") + " not found");
            if (l == c)
                throw new Refused(NOT_SERVED, "The connection that asks cannot be destroyed: its reply would be lost");
            l.close();
            break;
        }
        case STAT_CONSUMERS:
            consumerStatistics(req, reply);
            break;
        case GET_CONSUMERS:
            consumers(req, reply);
            break;
        case GET_CONSUMER: {
            Broker.Consumer k = broker.consumers.get(long_(req, "consID"));
            reply.setBooleanProperty("found", k != null);
            if (k != null)
                reply.setObject("cons", consumer(k));
            break;
        }
        case STAT_PRODUCERS:
            producerStatistics(req, reply);
            break;
        case GET_SUBSCRIPTIONS:
            subscriptions(req, reply);
            break;

        case GET_DURABLES: {
            String topic = str(req, "tn");
            int n = 0;
            for (Broker.Sub sub : broker.durables.values())
                if (topic == null || topic.length() == 0 || Broker.topicMatches(topic, sub.topic))
                    reply.setObject("d" + n++, durable(sub));
            reply.setInt("n", n);
            break;
        }
        case GET_DURABLE: {
            Broker.Sub sub = broker.durables.get(durableKey(req));
            reply.setBooleanProperty("found", sub != null);
            if (sub != null)
                putDurable(reply, sub);
            break;
        }
        case PURGE_DURABLE:
            existingDurable(req).store.pending.clear();
            break;
        case DELETE_DURABLE: {
            Broker.Sub sub = existingDurable(req);
            if (sub.active != null)
                throw new Refused(NOT_SERVED, "Durable '" + str(req, "name") + "' is in use");
            broker.removeSub(sub);
            break;
        }
        case CREATE_DURABLE:
            createDurable(req);
            break;

        case GET_USERS: {
            int n = 0;
            for (String user : users().keySet())
                reply.setObject("u" + n++, user(user));
            reply.setInt("n", n);
            break;
        }
        case GET_USER: {
            String name = str(req, "name");
            boolean found = name != null && users().containsKey(name);
            reply.setBooleanProperty("found", found);
            if (found)
                putUser(reply, name);
            break;
        }
        case CREATE_USER:
        case UPDATE_USER:
            saveUser(req, code == CREATE_USER);
            break;
        case DELETE_USER: {
            String name = str(req, "name");
            if (!users().containsKey(name))
                throw new Refused(NOT_FOUND, "User '" + name + "' not found");
            server.users.remove(name);
            openUsers.remove(name);
            descriptions.remove(name);
            for (Group g : groups.values())
                g.members.remove(name);
            break;
        }
        case GET_GROUPS: {
            int n = 0;
            for (String name : groups.keySet())
                reply.setObject("g" + n++, group(name));
            reply.setInt("n", n);
            break;
        }
        case GET_GROUP: {
            String name = str(req, "name");
            boolean found = name != null && groups.containsKey(name);
            reply.setBooleanProperty("found", found);
            if (found)
                putGroup(reply, name);
            break;
        }
        case CREATE_GROUP: {
            String name = validName(str(req, "name"), "group");
            if (groups.containsKey(name))
                throw new Refused(NAME_EXISTS, "Group '" + name + "' already exists");
            Group g = new Group();
            g.description = str(req, "desc");
            groups.put(name, g);
            break;
        }
        case UPDATE_GROUP:
            existingGroup(str(req, "name")).description = str(req, "desc");
            break;
        case DELETE_GROUP:
            existingGroup(str(req, "name"));
            groups.remove(str(req, "name"));
            break;
        case ADD_USERS_TO_GROUP:
        case REMOVE_USERS_FROM_GROUP: {
            Group g = existingGroup(str(req, "name"));
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < int_(req, "n"); i++) {
                String user = str(req, "u" + i);
                if (code == ADD_USERS_TO_GROUP && !users().containsKey(user))
                    throw new Refused(NOT_FOUND, "User '" + user + "' not found");
                names.add(user);
            }
            if (code == ADD_USERS_TO_GROUP)
                g.members.addAll(names);
            else
                g.members.removeAll(names);
            break;
        }

        case CREATE_JNDI_NAME:
            bind(req);
            break;
        case DELETE_JNDI_NAME: {
            String alias = str(req, "alias");
            if (server.bindings.remove(alias) == null)
                throw new Refused(NOT_FOUND, "JNDI name '" + alias + "' not found");
            break;
        }
        case GET_JNDI_NAME: {
            String alias = str(req, "alias");
            String bound = alias == null ? null : server.bindings.getProperty(alias);
            reply.setBooleanProperty("found", bound != null);
            if (bound != null) {
                TibjmsMapMessage obj = map();
                if (bound.startsWith("factory:")) {
                    reply.setInt("at", AT_FACTORY);
                    putFactory(obj, alias, bound);
                } else {
                    boolean queue = bound.startsWith("queue:");
                    reply.setInt("at", queue ? AT_QUEUE : AT_TOPIC);
                    putDestination(obj, bound.substring(bound.indexOf(':') + 1), queue);
                }
                reply.setObject("obj", obj);
            }
            break;
        }
        case GET_FACTORIES: {
            int n = 0;
            for (String alias : new TreeSet<String>(server.bindings.stringPropertyNames())) {
                String bound = server.bindings.getProperty(alias);
                if (bound.startsWith("factory:")) {
                    TibjmsMapMessage f = map();
                    putFactory(f, alias, bound);
                    reply.setObject("f" + n++, f);
                }
            }
            reply.setInt("n", n);
            break;
        }
        case CREATE_FACTORY:
        case UPDATE_FACTORY: {
            String alias = validName(str(req, "name"), "JNDI name");
            String bound = server.bindings.getProperty(alias);
            if (code == CREATE_FACTORY && bound != null)
                throw new Refused(NAME_EXISTS, "JNDI name '" + alias + "' already exists");
            if (code == UPDATE_FACTORY && (bound == null || !bound.startsWith("factory:")))
                throw new Refused(NOT_FOUND, "Factory '" + alias + "' not found");
            int ft = int_(req, "ft");
            String url = str(req, "url");
            server.bindings.setProperty(alias, "factory:" + (ft == 1 ? "queue" : ft == 2 ? "topic" : "generic")
                + (Boolean.TRUE.equals(req.getObject("xa")) ? ":xa" : "")
                + (url == null || url.length() == 0 ? "" : " " + url));
            break;
        }
        case DELETE_FACTORY: {
            String alias = str(req, "name");
            String bound = alias == null ? null : server.bindings.getProperty(alias);
            if (bound == null || !bound.startsWith("factory:"))
                throw new Refused(NOT_FOUND, "Factory '" + alias + "' not found");
            server.bindings.remove(alias);
            break;
        }

        case GET_MESSAGE: {
            Broker.Msg m = findMessage(str(req, "mid"), null);
            reply.setBooleanProperty("found", m != null);
            if (m != null)
                reply.setBytes("mbytes", m.frame);
            break;
        }
        case GET_MESSAGES: {
            int n = 0;
            for (Broker.Msg m : findMessages(null, str(req, "cor")))
                reply.setBytes("m" + n++, m.frame);
            reply.setInt("n", n);
            break;
        }
        case DESTROY_MESSAGE: {
            String id = str(req, "mid");
            if (findMessage(id, null) == null)
                throw new Refused(NOT_FOUND, "Message '" + id + "' not found");
            for (Broker.Store st : stores())
                for (java.util.Iterator<Broker.Msg> it = st.pending.iterator(); it.hasNext(); )
                    if (id.equals(it.next().parsed.getJMSMessageID()))
                        it.remove();
            break;
        }

        // kinds of objects this server does not have: the empty lists, "not found" for one of them
        case GET_ACLS:
        case GET_ROUTES:
            reply.setInt("n", 0);
            break;
        case SHOW_STORES:
            reply.setObject("stores", map());
            break;
        case GET_ROUTE:
        case STAT_ROUTE:
        case SHOW_TRANSPORT:
        case SHOW_BRIDGE:
            reply.setBooleanProperty("found", false);
            break;
        case SHOW_TXNS:
        case SHOW_TRANSPORTS:
        case SHOW_BRIDGES:
        case SHOW_RVCMLISTENERS:
        case GET_RVCMLEDGER:
        case GET_CHANNELS:
            break;
        case SHOW_STORE:
        case GET_DB:
        case COMPACT:
            throw new Refused(NOT_FOUND, "Store " + (req.itemExists("name") ? "'" + str(req, "name") + "' " : "")
                + "not found: the server keeps its messages in memory");
        case SHOW_TXN:
            throw new Refused(NOT_FOUND, "Transaction not found");
        case GET_CHANNEL:
        case STAT_CHANNEL:
            throw new Refused(NOT_FOUND, "Channel '" + str(req, "name") + "' not found");

        default:
            throw new Refused(NOT_SERVED, "Admin request " + code + " is not served by the stand-in server");
        }
    }

    // ---- server ----

    private void serverInfo(ClientLink asking, TibjmsMapMessage r) throws JMSException
    {
        putIdentity(r);
        // Only this server's one port is listed, with the scheme taken from how the asking
        // connection logged in; a real server lists each listen address it is configured with.
        r.setString("listen0", url(asking));
        // Authorization is reported as on whenever the server holds any passwords, whereas a real
        // server reports its configured authorization setting.
        r.setBoolean("authorization", !server.users.isEmpty());
        r.setString("hostname", hostName());
        r.setLong("stime", startTime);
        r.setLong("ctime", System.currentTimeMillis());

        int conns = 0, admins = 0, sessions = 0, consumers = 0;
        for (ClientLink l : server.links()) {
            if (!l.loggedIn)
                continue;
            conns++;
            Login login = logins.get(l);
            if (login != null && login.admin)
                admins++;
            sessions += l.sessions.size();
            for (Broker.Session s : l.sessions.values())
                consumers += s.consumers.size();
        }
        r.setInt("connnum", conns);
        r.setInt("cconnnum", conns - admins);
        r.setInt("aconnnum", admins);
        r.setInt("sessnum", sessions);
        r.setInt("consnum", consumers);
        r.setInt("prodnum", liveProducers().size());
        r.setInt("queuenum", destinations(null, true, 0).size());
        r.setInt("topicnum", destinations(null, false, 0).size());
        r.setInt("durablenum", broker.durables.size());
        long count = 0, size = 0;
        for (Broker.Store st : stores()) {
            count += st.pending.size();
            size += bytes(st.pending);
        }
        r.setLong("pendcount", count);
        r.setLong("pendsize", size);
    }

    private void stateInfo(TibjmsMapMessage r) throws JMSException
    {
        putIdentity(r);
    }

    /** Name, process, state (active) and version: the fields ServerInfo and StateInfo share. */
    private void putIdentity(TibjmsMapMessage r) throws JMSException
    {
        // The server name and the version fields are fixed values here; a real server reports the
        // name it is configured with and the version it actually runs.
        r.setString("server", "STUB-SERVER");
        r.setInt("pid", (int) ProcessHandle.current().pid());
        r.setInt("state", 4);
        r.setInt("vmajor", 8);
        r.setInt("vminor", 6);
        r.setInt("vupdate", 0);
        r.setInt("vbuild", 0);
    }

    /** The server's one listener, as a link came in through it: tcp:// or, for TLS links, ssl://. */
    private String url(ClientLink l)
    {
        Login login = logins.get(l);
        return (login != null && login.ssl ? "ssl" : "tcp") + "://localhost:" + server.getPort();
    }

    private static String hostName()
    {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.io.IOException e) {
            return "localhost";
        }
    }

    /** The reply goes out first; the server then goes away as a shut-down server does. */
    private void shutdown()
    {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            server.stop();
        }, "stub-server-shutdown");
        t.setDaemon(true);
        t.start();
    }

    // ---- destinations ----

    /** The names of the queues (or topics) the server has that match pattern, of a permanence. */
    private List<String> destinations(String pattern, boolean queue, int permType)
    {
        TreeSet<String> all = new TreeSet<String>();
        if (queue)
            all.addAll(broker.queues.keySet());
        else {
            for (Map.Entry<String, Settings> e : topicSettings.entrySet())
                if (e.getValue().isStatic)
                    all.add(e.getKey());
            for (Broker.Sub sub : broker.subs)
                all.add(sub.topic);
        }
        List<String> names = new ArrayList<String>();
        for (String name : all) {
            if (pattern != null && pattern.length() > 0 && !Broker.topicMatches(pattern, name))
                continue;
            if (permType != 0) {
                if (temporaryOwner(name, queue) != null)
                    continue;
                boolean isStatic = isStatic(name, queue);
                if (!((isStatic && (permType & 2) != 0) || (!isStatic && (permType & 4) != 0)))
                    continue;
            }
            names.add(name);
        }
        return names;
    }

    private boolean destinationExists(String name, boolean queue)
    {
        if (name == null)
            return false;
        if (queue)
            return broker.queues.containsKey(name);
        Settings s = topicSettings.get(name);
        if (s != null && s.isStatic)
            return true;
        for (Broker.Sub sub : broker.subs)
            if (sub.topic.equals(name))
                return true;
        return false;
    }

    private void existing(String name, boolean queue) throws Refused
    {
        if (!destinationExists(name, queue))
            throw new Refused(NOT_FOUND, (queue ? "Queue '" : "Topic '") + name + "' not found");
    }

    private boolean isStatic(String name, boolean queue)
    {
        Settings s = (queue ? queueSettings : topicSettings).get(name);
        return s != null && s.isStatic;
    }

    private Settings settings(String name, boolean queue)
    {
        Map<String, Settings> map = queue ? queueSettings : topicSettings;
        Settings s = map.get(name);
        if (s == null) {
            s = new Settings();
            map.put(name, s);
        }
        return s;
    }

    /** The link that owns a temporary destination, or null. */
    private ClientLink temporaryOwner(String name, boolean queue)
    {
        String key = (queue ? "Q:" : "T:") + name;
        for (ClientLink l : server.links())
            if (l.tempDests.contains(key))
                return l;
        return null;
    }

    private void createDestination(MapMessage req) throws JMSException, Refused
    {
        boolean queue = int_(req, "dt") == 1;
        String name = validName(str(req, "dn"), queue ? "queue" : "topic");
        if (name.startsWith("$sys.") || name.startsWith("$TMP$."))
            throw new Refused(INVALID_NAME, "Invalid destination name '" + name + "': the prefix is reserved");
        if (destinationExists(name, queue))
            throw new Refused(NAME_EXISTS, (queue ? "Queue '" : "Topic '") + name + "' already exists");
        Settings s = settings(name, queue);
        readSettings(req, s, queue);
        s.isStatic = true;
        if (queue)
            broker.queue(name);
    }

    /**
     * Each setting is only kept here and reported back by putDestination: the Broker never reads
     * these Settings, so limits such as maxbytes, maxmsgs, the overflow policy, prefetch, expiry
     * and redelivery are stored but not applied, while the real server enforces them on its
     * destinations.
     */
    private static void readSettings(MapMessage req, Settings s, boolean queue) throws JMSException
    {
        s.maxBytes = long_(req, "mb");
        s.maxMsgs = long_(req, "mm");
        s.overflow = int_(req, "op");
        s.failsafe = bool(req, "failsafe");
        s.secure = bool(req, "secure");
        s.global = bool(req, "global");
        s.senderName = bool(req, "sname");
        s.senderNameEnforced = bool(req, "snameenf");
        s.flowControl = long_(req, "fcs");
        s.trace = (byte) int_(req, "mtr");
        s.prefetch = int_(req, "pf");
        s.expiry = long_(req, "expy");
        s.redeliveryDelay = long_(req, "rdd");
        s.store = str(req, "str");
        if (queue) {
            s.exclusive = bool(req, "exclusive");
            s.maxRedelivery = int_(req, "mrd");
        } else
            s.channel = str(req, "chan");
    }

    /** The fields QueueInfo / TopicInfo read, from the destination as the server has it now. */
    private void putDestination(MapMessage r, String name, boolean queue) throws JMSException
    {
        Settings s = (queue ? queueSettings : topicSettings).get(name);
        if (s == null)
            s = new Settings();
        ClientLink owner = temporaryOwner(name, queue);
        int props = (queue ? P_QUEUE : 0) | (owner != null ? P_TEMPORARY : 0) | (s.isStatic ? P_STATIC : 0)
            | (s.exclusive ? P_EXCLUSIVE : 0) | (s.failsafe ? P_FAILSAFE : 0) | (s.global ? P_GLOBAL : 0)
            | (s.secure ? P_SECURE : 0) | (s.senderName ? P_SNAME : 0) | (s.senderNameEnforced ? P_SNAMEENFORCED : 0);
        r.setString("dn", name);
        r.setInt("props", props);
        r.setInt("propsex", 0);
        r.setLong("mb", s.maxBytes);
        r.setLong("mm", s.maxMsgs);
        r.setInt("op", s.overflow);
        r.setLong("expy", s.expiry);
        r.setLong("rdd", s.redeliveryDelay);
        r.setInt("pf", s.prefetch);
        if (s.store != null)
            r.setString("str", s.store);
        r.setLong("fcs", s.flowControl);
        r.setByte("mtr", s.trace);
        r.setBoolean("mc", false);
        if (owner != null)
            r.setLong("crid", owner.id);

        List<Broker.Msg> pending = new ArrayList<Broker.Msg>();
        int consumers = 0;
        if (queue) {
            Broker.Store q = broker.queues.get(name);
            if (q != null) {
                pending.addAll(q.pending);
                consumers = q.consumers.size();
                int unacked = 0;
                for (ClientLink l : server.links())
                    for (Broker.Session ss : l.sessions.values())
                        for (Broker.Delivery d : ss.unacked.values())
                            if (d.consumer.store == q) {
                                pending.add(d.msg);
                                unacked++;
                            }
                r.setLong("npm", unacked);
            }
            r.setInt("mrd", s.maxRedelivery);
        } else {
            int subscriptions = 0, durables = 0, activeDurables = 0;
            for (Broker.Sub sub : broker.subs) {
                if (!sub.topic.equals(name))
                    continue;
                subscriptions++;
                pending.addAll(sub.store.pending);
                if (sub.active != null)
                    consumers++;
                if (sub.key != null) {
                    durables++;
                    if (sub.active != null)
                        activeDurables++;
                }
            }
            r.setInt("sc", subscriptions);
            r.setInt("cd", durables);
            r.setInt("cad", activeDurables);
            if (s.channel != null)
                r.setString("chan", s.channel);
        }
        r.setInt("cc", consumers);
        r.setLong("nm", pending.size());
        r.setLong("ps", bytes(pending));
        long persistent = 0, persistentSize = 0;
        for (Broker.Msg m : pending)
            if (m.parsed.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT) {
                persistent++;
                persistentSize += m.frame.length;
            }
        r.setLong("pnm", persistent);
        r.setLong("pps", persistentSize);
        r.setObject("aset", names(aliases((queue ? "queue:" : "topic:") + name)));
    }

    private void listDestinations(MapMessage req, TibjmsMapMessage reply) throws JMSException
    {
        boolean queue = int_(req, "dt") == 1;
        List<String> names = destinations(str(req, "pattern"), queue, int_(req, "permType"));
        int from = 0, count = names.size();
        boolean cursor = false;
        for (String key : new String[] { "first", "next", "last" })
            if (req.itemExists(key)) {
                cursor = true;
                count = int_(req, key);
                if (!key.equals("first"))
                    from = (int) long_(req, "nextid");
            }
        int to = Math.min(names.size(), from + count);
        for (int i = from; i < to; i++) {
            TibjmsMapMessage d = map();
            putDestination(d, names.get(i), queue);
            reply.setObject("d" + i, d);
        }
        if (cursor)
            reply.setLongProperty("nextid", to >= names.size() || req.itemExists("last") ? -1 : to);
    }

    private void purge(String name, boolean queue)
    {
        if (queue) {
            Broker.Store q = broker.queues.get(name);
            if (q != null)
                q.pending.clear();
        } else
            for (Broker.Sub sub : broker.subs)
                if (sub.topic.equals(name))
                    sub.store.pending.clear();
    }

    private void delete(String name, boolean queue)
    {
        (queue ? queueSettings : topicSettings).remove(name);
        if (queue) {
            Broker.Store q = broker.queues.remove(name);
            if (q != null)
                q.alive = false;
        }
    }

    // ---- connections, consumers, producers, subscriptions ----

    private ClientLink link(long id)
    {
        for (ClientLink l : server.links())
            if (l.loggedIn && l.id == id)
                return l;
        return null;
    }

    private void connections(MapMessage req, TibjmsMapMessage reply) throws JMSException
    {
        String host = str(req, "host"), user = str(req, "username");
        int n = 0;
        if (int_(req, "dt") != 999) {               // 999 asks for system connections: there are none
            List<Producer> live = liveProducers();
            for (ClientLink l : server.links()) {
                Login login = logins.get(l);
                if (!l.loggedIn || (user != null && !user.equals(l.user))
                        || (host != null && (login == null || !host.equals(login.host))))
                    continue;
                TibjmsMapMessage m = map();
                m.setLong("connID", l.id);
                m.setString("connType", login == null || login.ctype == 0 ? "CONNECTION"
                    : login.ctype == 1 ? "QUEUE" : "TOPIC");
                if (login != null && login.host != null)
                    m.setString("host", login.host);
                if (l.clientID != null)
                    m.setString("clientID", l.clientID);
                if (l.user != null)
                    m.setString("userName", l.user);
                m.setString("URL", url(l));
                m.setByte("ssl", (byte) (login != null && login.ssl ? 1 : 0));
                m.setInt("cs", l.sessions.size());
                int consumers = 0, producers = 0;
                for (Broker.Session s : l.sessions.values())
                    consumers += s.consumers.size();
                for (Producer p : live)
                    if (p.link == l)
                        producers++;
                m.setInt("cc", consumers);
                m.setInt("cp", producers);
                m.setLong("stime", login == null ? startTime : login.time);
                m.setLong("ctime", System.currentTimeMillis());
                if (login != null && login.clientType != null)
                    m.setString("cltype", login.clientType);
                m.setBoolean("admin", login != null && login.admin);
                m.setBoolean("xa", login != null && login.xa);
                m.setBoolean("started", l.started);
                reply.setObject("c" + n++, m);
            }
        }
        reply.setInt("n", n);
    }

    /** Whether a consumer passes the filters "connid", "user", "dt"/"dn" and "durb". */
    private static boolean selected(MapMessage req, Broker.Consumer k) throws JMSException
    {
        if (req.itemExists("connid") && k.session.link.id != long_(req, "connid"))
            return false;
        if (req.itemExists("user") && !str(req, "user").equals(k.session.link.user))
            return false;
        if (req.itemExists("dn") && !(str(req, "dn").equals(k.store.name) && (int_(req, "dt") == 1) == (k.sub == null)))
            return false;
        return !bool(req, "durb") || (k.sub != null && k.sub.key != null);
    }

    private TibjmsMapMessage consumer(Broker.Consumer k) throws JMSException
    {
        TibjmsMapMessage m = map();
        m.setLong("cid", k.id);
        m.setInt("dt", k.sub == null ? 1 : 2);
        m.setString("dn", k.store.name);
        m.setLong("sid", k.session.id);
        m.setLong("connID", k.session.link.id);
        if (k.session.link.user != null)
            m.setString("un", k.session.link.user);
        if (k.sub != null && k.sub.key != null)
            m.setString("durn", k.sub.key.substring(k.sub.key.indexOf(':') + 1));
        String selector = k.sub != null ? k.sub.selectorText : k.selector == null ? null : k.selector.text();
        m.setBoolean("hsel", selector != null);
        if (selector != null)
            m.setString("sel", selector);
        m.setBoolean("nl", k.sub != null && k.sub.noLocal);
        int unacked = 0;
        long unackedSize = 0;
        for (Broker.Delivery d : k.session.unacked.values())
            if (d.consumer == k) {
                unacked++;
                unackedSize += d.msg.frame.length;
            }
        m.setLong("pcn", unacked);
        m.setLong("psz", unackedSize);
        m.setInt("akm", k.session.transacted ? -1 : k.session.ackMode);
        m.setBoolean("act", k.ready && k.session.link.started);
        return m;
    }

    private void consumerStatistics(MapMessage req, TibjmsMapMessage reply) throws JMSException
    {
        int n = 0;
        for (Broker.Consumer k : sortedConsumers())
            if (selected(req, k))
                reply.setObject("c" + n++, consumer(k));
        reply.setInt("n", n);
    }

    private void consumers(MapMessage req, TibjmsMapMessage reply) throws JMSException
    {
        int tn = 0, qn = 0;
        for (Broker.Consumer k : sortedConsumers())
            if (selected(req, k)) {
                if (k.sub == null)
                    reply.setObject("qc" + qn++, consumer(k));
                else
                    reply.setObject("tc" + tn++, consumer(k));
            }
        reply.setInt("tn", tn);
        reply.setInt("qn", qn);
    }

    private List<Broker.Consumer> sortedConsumers()
    {
        return new ArrayList<Broker.Consumer>(new TreeMap<Long, Broker.Consumer>(broker.consumers).values());
    }

    /** The producers whose session is still open. */
    private List<Producer> liveProducers()
    {
        List<Producer> live = new ArrayList<Producer>();
        for (java.util.Iterator<Producer> it = producers.values().iterator(); it.hasNext(); ) {
            Producer p = it.next();
            if (p.link.loggedIn && p.link.sessions.containsKey(p.sessid))
                live.add(p);
            else
                it.remove();
        }
        return live;
    }

    private void producerStatistics(MapMessage req, TibjmsMapMessage reply) throws JMSException
    {
        int n = 0;
        for (Producer p : liveProducers()) {
            if ((req.itemExists("connid") && p.link.id != long_(req, "connid"))
                    || (req.itemExists("user") && !str(req, "user").equals(p.link.user))
                    || (req.itemExists("dn") && !(str(req, "dn").equals(p.dest) && int_(req, "dt") == p.dtype)))
                continue;
            TibjmsMapMessage m = map();
            m.setLong("pid", p.id);
            m.setLong("crtm", p.created);
            m.setInt("dt", p.dtype);
            if (p.dest != null)
                m.setString("dn", p.dest);
            m.setLong("sid", p.sessid);
            m.setLong("connID", p.link.id);
            if (p.link.user != null)
                m.setString("un", p.link.user);
            reply.setObject("c" + n++, m);
        }
        reply.setInt("n", n);
    }

    private void subscriptions(MapMessage req, TibjmsMapMessage reply) throws JMSException
    {
        String part = str(req, "name"), topic = str(req, "dn");
        int filter = int_(req, "filter");
        int n = 0;
        for (Broker.Sub sub : broker.subs) {
            String name = sub.key == null ? null : sub.key.substring(sub.key.indexOf(':') + 1);
            boolean durable = sub.key != null;
            if ((topic != null && !topic.equals(sub.topic)) || (part != null && (name == null || !name.contains(part)))
                    || ((filter & 1) != 0 && !durable) || ((filter & 2) != 0 && durable) || (filter & 4) != 0)
                continue;
            TibjmsMapMessage m = map();
            m.setLong("cid", sub.active == null ? 0 : sub.active.id);
            if (name != null)
                m.setString("sn", name);
            m.setString("dn", sub.topic);
            m.setLong("pcn", sub.store.pending.size());
            m.setLong("psz", bytes(sub.store.pending));
            if (sub.selectorText != null)
                m.setString("sel", sub.selectorText);
            m.setBoolean("td", durable);
            m.setInt("consc", sub.active == null ? 0 : 1);
            reply.setObject("sub" + n++, m);
        }
        reply.setInt("subc", n);
    }

    // ---- durables ----

    private static String durableKey(MapMessage req) throws JMSException
    {
        String clientID = str(req, "clientID");
        return (clientID == null ? "" : clientID) + ":" + str(req, "name");
    }

    private Broker.Sub existingDurable(MapMessage req) throws JMSException, Refused
    {
        Broker.Sub sub = broker.durables.get(durableKey(req));
        if (sub == null)
            throw new Refused(NOT_FOUND, "Durable '" + str(req, "name") + "' not found");
        return sub;
    }

    private void putDurable(MapMessage m, Broker.Sub sub) throws JMSException
    {
        int colon = sub.key.indexOf(':');
        m.setString("name", sub.key.substring(colon + 1));
        m.setString("tn", sub.topic);
        if (colon > 0)
            m.setString("clientID", sub.key.substring(0, colon));
        if (sub.link != null && sub.link.user != null)
            m.setString("username", sub.link.user);
        m.setBoolean("online", sub.active != null);
        if (sub.active != null)
            m.setLong("ci", sub.active.id);
        m.setLong("nm", sub.store.pending.size());
        m.setLong("ps", bytes(sub.store.pending));
        m.setBoolean("nolocal", sub.noLocal);
        if (sub.selectorText != null)
            m.setString("selector", sub.selectorText);
        // Every durable is reported as dynamic, since this server reads no configured static
        // durables, unlike a real server, which also has durables defined in its configuration.
        m.setBoolean("dyn", true);
    }

    private TibjmsMapMessage durable(Broker.Sub sub) throws JMSException
    {
        TibjmsMapMessage m = map();
        putDurable(m, sub);
        return m;
    }

    private void createDurable(MapMessage req) throws JMSException, Refused
    {
        String topic = validName(str(req, "topic"), "topic");
        if (bool(req, "route"))
            throw new Refused(NOT_SERVED, "The server has no routes");
        String key = durableKey(req);
        if (broker.durables.containsKey(key))
            throw new Refused(NAME_EXISTS, "Durable '" + str(req, "name") + "' already exists");
        SelectorFilter selector;
        try {
            selector = SelectorFilter.parse(str(req, "selector"));
        } catch (JMSException e) {
            throw new Refused(INVALID_NAME, "Invalid selector: " + e.getMessage());
        }
        Broker.Sub sub = new Broker.Sub(topic, key, selector, bool(req, "nolocal"), null);
        broker.durables.put(key, sub);
        broker.subs.add(sub);
    }

    // ---- users and groups ----

    /** The users the server knows, with their passwords. */
    private Map<String, String> users()
    {
        Map<String, String> all = new TreeMap<String, String>(openUsers);
        all.putAll(server.users);
        return all;
    }

    private TibjmsMapMessage user(String name) throws JMSException
    {
        TibjmsMapMessage m = map();
        putUser(m, name);
        return m;
    }

    private void putUser(MapMessage m, String name) throws JMSException
    {
        m.setString("name", name);
        String d = descriptions.get(name);
        m.setString("desc", d == null ? "" : d);
        // Always false: users here come only from the server's own table and this handler, while a
        // real server flags users taken from an external directory as external.
        m.setBoolean("ext", false);
    }

    private void saveUser(MapMessage req, boolean create) throws JMSException, Refused
    {
        String name = validName(str(req, "name"), "user");
        boolean exists = users().containsKey(name);
        if (create && exists)
            throw new Refused(NAME_EXISTS, "User '" + name + "' already exists");
        if (!create && !exists)
            throw new Refused(NOT_FOUND, "User '" + name + "' not found");
        String password = users().get(name);
        if (req.itemExists("password"))
            password = unmangle(req.getBytes("password"));
        if (password == null)
            password = "";
        // a server that checks passwords takes the user in; an open one lets everyone in anyway
        if (server.users.isEmpty())
            openUsers.put(name, password);
        else
            server.users.put(name, password);
        descriptions.put(name, str(req, "desc"));
    }

    /** The password admin.AdminUtils.manglePassword hid: the seeds run over it as they did there. */
    static String unmangle(byte[] b) throws Refused
    {
        if (b == null || b.length < 4)
            throw new Refused(INVALID_NAME, "Invalid password");
        int len = (((b[2] ^ b[1]) & 0xFF) | (((b[3] ^ b[0]) << 8) & 0xFF00)) - 7777;
        if (len < 0 || b.length < len + 4)
            throw new Refused(INVALID_NAME, "Invalid password");
        byte[] out = new byte[len];
        byte k1 = b[0], k2 = b[1];
        for (int i = 0; i < len; i++) {
            byte k = (i % 2) != 0 ? k2 : k1;
            out[i] = (byte) (b[i + 4] ^ k);
            byte next = (byte) ((k & 1) != 0 ? ((k >> 1) | 0x80) : ((k >> 1) & 0x7F));
            if ((i % 2) != 0)
                k2 = next;
            else
                k1 = next;
        }
        return new String(out, java.nio.charset.StandardCharsets.UTF_8);
    }

    private Group existingGroup(String name) throws Refused
    {
        Group g = name == null ? null : groups.get(name);
        if (g == null)
            throw new Refused(NOT_FOUND, "Group '" + name + "' not found");
        return g;
    }

    private TibjmsMapMessage group(String name) throws JMSException
    {
        TibjmsMapMessage m = map();
        putGroup(m, name);
        return m;
    }

    private void putGroup(MapMessage m, String name) throws JMSException
    {
        Group g = groups.get(name);
        m.setString("name", name);
        m.setString("desc", g.description == null ? "" : g.description);
        int n = 0;
        for (String user : g.members)
            m.setObject("u" + n++, user(user));
        m.setInt("n", n);
    }

    // ---- JNDI names ----

    private void bind(MapMessage req) throws JMSException, Refused
    {
        String alias = validName(str(req, "alias"), "JNDI name");
        if (server.bindings.getProperty(alias) != null)
            throw new Refused(NAME_EXISTS, "JNDI name '" + alias + "' already exists");
        int at = int_(req, "at");
        if (at == AT_DESTINATION) {
            String dest = validName(str(req, "dn"), "destination");
            server.bindings.setProperty(alias, (int_(req, "dt") == 2 ? "topic:" : "queue:") + dest);
        } else if (at == AT_NAME) {
            String existing = str(req, "name");
            String bound = existing == null ? null : server.bindings.getProperty(existing);
            if (bound == null)
                throw new Refused(NOT_FOUND, "JNDI name '" + existing + "' not found");
            server.bindings.setProperty(alias, bound);
        } else
            throw new Refused(NOT_SERVED, "JNDI object type " + at + " is not served");
    }

    /** The JNDI names bound to a binding value such as "queue:NAME". */
    private List<String> aliases(String value)
    {
        List<String> names = new ArrayList<String>();
        for (String alias : new TreeSet<String>(server.bindings.stringPropertyNames()))
            if (value.equals(server.bindings.getProperty(alias)))
                names.add(alias);
        return names;
    }

    /** The fields ConnectionFactoryInfo reads, from a binding "factory:KIND[:xa] [URL]". */
    private void putFactory(MapMessage m, String alias, String bound) throws JMSException
    {
        String[] parts = bound.substring("factory:".length()).trim().split("\\s+", 2);
        String kind = parts[0].replace(":xa", "");
        m.setString("url", parts.length > 1 ? parts[1] : "tcp://localhost:" + server.getPort());
        m.setInt("ft", kind.equals("queue") ? 1 : kind.equals("topic") ? 2 : 0);
        m.setBoolean("xa", parts[0].endsWith(":xa"));
        m.setBoolean("mc", false);
        m.setObject("aset", names(Collections.singletonList(alias)));
    }

    /** A list as the admin classes read it: "n" and "a0".."a(n-1)". */
    private static TibjmsMapMessage names(List<String> names) throws JMSException
    {
        TibjmsMapMessage m = map();
        m.setInt("n", names.size());
        for (int i = 0; i < names.size(); i++)
            m.setString("a" + i, names.get(i));
        return m;
    }

    // ---- messages ----

    /** Every store that holds messages: the queues and the topic subscriptions. */
    private List<Broker.Store> stores()
    {
        List<Broker.Store> all = new ArrayList<Broker.Store>(broker.queues.values());
        for (Broker.Sub sub : broker.subs)
            all.add(sub.store);
        return all;
    }

    private Broker.Msg findMessage(String id, String correlation) throws JMSException
    {
        List<Broker.Msg> found = findMessages(id, correlation);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Broker.Msg> findMessages(String id, String correlation) throws JMSException
    {
        List<Broker.Msg> found = new ArrayList<Broker.Msg>();
        for (Broker.Store st : stores())
            for (Broker.Msg m : st.pending)
                if ((id != null && id.equals(m.parsed.getJMSMessageID()))
                        || (correlation != null && correlation.equals(m.parsed.getJMSCorrelationID())))
                    found.add(m);
        return found;
    }

    private static long bytes(List<Broker.Msg> msgs)
    {
        long size = 0;
        for (Broker.Msg m : msgs)
            size += m.frame.length;
        return size;
    }

    // ---- helpers ----

    /** A name the server takes: not empty, no white space; a destination's has no empty element. */
    static String validName(String name, String what) throws Refused
    {
        boolean destination = what.equals("queue") || what.equals("topic") || what.equals("destination");
        if (name == null || name.length() == 0 || name.matches(".*\\s.*")
                || (destination && (name.startsWith(".") || name.endsWith(".") || name.contains(".."))))
            throw new Refused(INVALID_NAME, "Invalid " + what + " name '" + name + "'");
        return name;
    }

    private static TibjmsMapMessage map() throws JMSException
    {
        TibjmsMapMessage m = StubServerBridge.mapMessage();
        m.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);    // nested maps as values
        return m;
    }

    private static TibjmsMapMessage reply() throws JMSException
    {
        return map();
    }

    private static String str(MapMessage m, String name) throws JMSException
    {
        Object o = m.getObject(name);
        return o == null ? null : o.toString();
    }

    private static long num(Object o)
    {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static long long_(MapMessage m, String name) throws JMSException
    {
        return num(m.getObject(name));
    }

    private static int int_(MapMessage m, String name) throws JMSException
    {
        return (int) num(m.getObject(name));
    }

    private static boolean bool(MapMessage m, String name) throws JMSException
    {
        return Boolean.TRUE.equals(m.getObject(name));
    }
}
