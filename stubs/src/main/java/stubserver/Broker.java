/*
 * Stand-in for the message server: the server's state and its answers to the client's requests.
 * Frames are read with the library's own TibjmsMessage (through StubServerBridge); replies are type
 * 10 (ok) or 11 (err, desc). Queues hold messages until a consumer takes them; each topic
 * subscription (durable ones outliving their consumer) holds its own copies. Deliveries carry the
 * consumer list (section 25) and a sequence number (26); they stay unacknowledged in their session
 * until an ack or commit names them, and recover, rollback or a close puts them back (the delivery
 * count, header byte 3, grows for those the client had delivered). Transacted sends wait for commit.
 * The consumers of a shared subscription take turns on its one store. An XA branch holds what its
 * sessions sent and the deliveries they took between start and end until commit; rollback drops
 * the one and puts the other back; recover lists the prepared branches. A backup that shares this
 * state takes over a stopped server's connections for the clients that reconnect (takeOver).
 */
package stubserver;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import com.tibco.tibjms.StubServerBridge;
import com.tibco.tibjms.TibjmsMapMessage;
import com.tibco.tibjms.TibjmsMessage;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTopic;
import com.tibco.tibjms.TibjmsxStream;

final class Broker
{
    // request codes (TibjmsxConst)
    private static final int ACK = 9, OK = 10, ERR = 11, INIT_CONNECTION = 12, DESTROY_CONNECTION = 13,
        START = 14, STOP = 15, INIT_SESSION = 16, DESTROY_SESSION = 17, RECOVER = 18, COMMIT = 19,
        ROLLBACK = 20, INIT_CONSUMER = 21, DESTROY_CONSUMER = 22, INIT_PRODUCER = 23, DESTROY_PRODUCER = 24,
        UNSUBSCRIBE = 25, START_CONSUMER = 27, RID_FLOW = 29, INIT_BROWSER = 32, BROWSER_RETRIEVE = 34,
        TMP_DEST_DESTROY = 35, SET_CLIENTID = 37, TMP_DEST_CREATE = 45,
        XA_RECOVER = 0x50, XA_START = 0x51, XA_END = 0x52, XA_PREPARE = 0x53, XA_COMMIT = 0x54, XA_ROLLBACK = 0x55;
    // error codes the client maps to exceptions (Tibjmsx.buildException)
    private static final int E_ILLEGAL_STATE = 1, E_CLIENT_ID = 2, E_DESTINATION = 3, E_SECURITY = 27,
        E_ROLLED_BACK = 107;
    // and those TibjmsXAResource maps to XAException codes: XAER_PROTO, XAER_NOTA, XAER_DUPID
    private static final int E_XA_PROTO = 15, E_XA_NOTA = 35, E_XA_DUPID = 91;
    // XAResource flags
    private static final int TMJOIN = 0x200000, TMRESUME = 0x8000000, TMONEPHASE = 0x40000000;
    // lookup status codes (naming.TibjmsContext)
    private static final int LOOKUP_FOUND = 0, LOOKUP_NOT_FOUND = 35;

    static final String LOOKUP_QUEUE = "$sys.lookup", ADMIN_QUEUE = "$sys.admin";
    private static final int NO_ACKNOWLEDGE = 22;

    private StubServer server;
    private final AdminHandler adminHandler;
    private long lastId, lastSeq;

    /**
     * All of this state lives only in memory, so persistent messages, durable subscriptions and
     * prepared XA branches are gone when the process ends. A real server keeps them in its stores
     * and has them again after a restart.
     */
    final Map<String, Store> queues = new HashMap<String, Store>();
    final List<Sub> subs = new ArrayList<Sub>();
    final Map<String, Sub> durables = new LinkedHashMap<String, Sub>();
    private final Map<String, Sub> sharedSubs = new HashMap<String, Sub>();
    final Map<Long, Consumer> consumers = new HashMap<Long, Consumer>();
    private final Map<Long, Browser> browsers = new HashMap<Long, Browser>();
    private final Map<ByteBuffer, Branch> branches = new LinkedHashMap<ByteBuffer, Branch>();
    /** The connections of a stopped server, by id, kept for their clients to reconnect to its backup. */
    private final Map<Long, ClientLink> orphans = new HashMap<Long, ClientLink>();

    /** A message the server holds; each copy (queue, subscription) keeps its own delivery count. */
    static final class Msg
    {
        final byte[] frame;
        final TibjmsMessage parsed;
        final ClientLink producer;
        int deliveries;

        Msg(byte[] frame, TibjmsMessage parsed, ClientLink producer)
        {
            this.frame = frame;
            this.parsed = parsed;
            this.producer = producer;
        }

        Msg copy() throws JMSException
        {
            return new Msg(frame, TibjmsMessage.createFromBytes(frame), producer);
        }

        boolean expired() throws JMSException
        {
            long exp = parsed.getJMSExpiration();
            return exp != 0 && exp <= System.currentTimeMillis();
        }
    }

    /** Messages waiting for a consumer: a queue, or one topic subscription. */
    static final class Store
    {
        final String name;
        final LinkedList<Msg> pending = new LinkedList<Msg>();
        final List<Consumer> consumers = new ArrayList<Consumer>();
        boolean alive = true;
        int next;

        Store(String name) { this.name = name; }
    }

    /** A topic subscription; durable when key is set; shared ones take several consumers. */
    static final class Sub
    {
        final String topic, key, selectorText;
        final SelectorFilter selector;
        final boolean noLocal;
        final Store store;
        ClientLink link;
        Consumer active;
        String shared;                      // the shared subscription's name

        Sub(String topic, String key, SelectorFilter selector, boolean noLocal, ClientLink link)
        {
            this.topic = topic;
            this.key = key;
            this.selector = selector;
            this.selectorText = selector == null ? null : selector.text();
            this.noLocal = noLocal;
            this.link = link;
            this.store = new Store(topic);
        }
    }

    static final class Consumer
    {
        final long id;
        final Session session;
        final Store store;
        final SelectorFilter selector;      // queues only; subscriptions filter on publish
        final Sub sub;
        boolean ready;

        Consumer(long id, Session session, Store store, SelectorFilter selector, Sub sub, boolean ready)
        {
            this.id = id;
            this.session = session;
            this.store = store;
            this.selector = selector;
            this.sub = sub;
            this.ready = ready;
        }
    }

    static final class Delivery
    {
        final long seq;
        final Msg msg;
        final Consumer consumer;

        Delivery(long seq, Msg msg, Consumer consumer)
        {
            this.seq = seq;
            this.msg = msg;
            this.consumer = consumer;
        }
    }

    static final class Session
    {
        final long id;
        ClientLink link;
        final boolean transacted;
        final int ackMode;
        final List<Msg> held = new ArrayList<Msg>();
        final LinkedHashMap<Long, Delivery> unacked = new LinkedHashMap<Long, Delivery>();
        final Map<Long, Consumer> consumers = new LinkedHashMap<Long, Consumer>();
        boolean xa;
        boolean rolledBack;                 // its transaction was lost in a takeover: commit fails
        Branch branch;                      // the XA branch the session works in, between start and end

        Session(long id, ClientLink link, boolean transacted, int ackMode)
        {
            this.id = id;
            this.link = link;
            this.transacted = transacted;
            this.ackMode = ackMode;
        }
    }

    /** An XA branch: what it sent and the deliveries it took, held until commit or rollback. */
    static final class Branch
    {
        final byte[] xid;
        final List<Msg> held = new ArrayList<Msg>();
        final List<Delivery> taken = new ArrayList<Delivery>();
        Session session;
        boolean prepared;

        Branch(byte[] xid) { this.xid = xid; }
    }

    static final class Browser
    {
        final List<Msg> snapshot;
        final SelectorFilter selector;
        int pos;

        Browser(List<Msg> snapshot, SelectorFilter selector)
        {
            this.snapshot = snapshot;
            this.selector = selector;
        }
    }

    Broker(StubServer server)
    {
        this.server = server;
        this.adminHandler = new AdminHandler(server, this);
    }

    // ---- requests ----

    synchronized void handle(ClientLink c, byte[] frame) throws JMSException
    {
        TibjmsMessage m = TibjmsMessage.createFromBytes(frame);
        int type = StubServerBridge.type(m);
        int rid = StubServerBridge.responseID(m);
        if (!c.loggedIn) {
            if (type == INIT_CONNECTION)
                login(c, m, rid);
            return;
        }
        try {
            if (type >= 1 && type <= 6) {
                publish(c, m, frame, rid);
                return;
            }
            switch (type) {
            case DESTROY_CONNECTION:
                disconnected(c);
                break;
            case START:
                c.started = true;
                ok(c, rid);
                dispatchAll();
                break;
            case STOP:
                c.started = false;
                ok(c, rid);
                break;
            case SET_CLIENTID:
                setClientID(c, m, rid);
                break;
            case INIT_SESSION: {
                Session s = new Session(++lastId, c, bool(m, "tx"), (int) num(m, "ac"));
                s.xa = bool(m, "xa");
                c.sessions.put(s.id, s);
                TibjmsMessage r = StubServerBridge.control(OK, rid);
                r.setLongProperty("sessid", s.id);
                r.setStringProperty("msgid", "STUB." + c.id + "." + s.id);
                c.send(StubServerBridge.frame(r));
                break;
            }
            case DESTROY_SESSION:
                closeSession(session(c, m), deliveredSet(m));
                ok(c, rid);
                dispatchAll();
                break;
            case INIT_PRODUCER: {
                TibjmsMessage r = StubServerBridge.control(OK, rid);
                r.setLongProperty("prodid", ++lastId);
                adminHandler.producerCreated(c, m, lastId);
                c.send(StubServerBridge.frame(r));
                break;
            }
            case DESTROY_PRODUCER:
            case RID_FLOW:
                if (type == DESTROY_PRODUCER)
                    adminHandler.producerClosed(num(m, "prodid"));
                ok(c, rid);
                break;
            case INIT_CONSUMER:
                createConsumer(c, m, rid);
                break;
            case START_CONSUMER: {
                Consumer k = consumers.get(num(m, "consid"));
                if (k != null) {
                    k.ready = true;
                    dispatch(k.store);
                }
                ok(c, rid);
                break;
            }
            case DESTROY_CONSUMER: {
                Consumer k = consumers.get(num(m, "consid"));
                if (k != null)
                    closeConsumer(k, true);
                ok(c, rid);
                if (k != null)
                    dispatch(k.store);
                break;
            }
            case UNSUBSCRIBE:
                unsubscribe(c, m, rid);
                break;
            case ACK:
                acknowledge(c, m);
                ok(c, rid);
                break;
            case COMMIT: {
                Session s = session(c, m);
                if (s.rolledBack) {
                    failCommit(s, m, rid);
                    break;
                }
                acknowledge(c, m);
                List<Msg> held = new ArrayList<Msg>(s.held);
                s.held.clear();
                for (Msg msg : held)
                    route(msg);
                ok(c, rid);
                break;
            }
            case ROLLBACK:
            case RECOVER: {
                // the reply goes first: the client drops what it holds for the session when it
                // reads the reply, and takes the redelivered messages only after it
                Session s = session(c, m);
                if (type == ROLLBACK)
                    s.held.clear();
                s.rolledBack = false;
                ok(c, rid);
                List<Delivery> back = new ArrayList<Delivery>(s.unacked.values());
                s.unacked.clear();
                requeue(back, deliveredSet(m));
                break;
            }
            case INIT_BROWSER:
                browser(c, m, rid);
                break;
            case BROWSER_RETRIEVE:
                browse(c, m, rid);
                break;
            case TMP_DEST_CREATE: {
                String name = tempKey(m);
                c.tempDests.add(name);
                if (name.startsWith("Q:"))
                    queue(name.substring(2));
                ok(c, rid);
                break;
            }
            case TMP_DEST_DESTROY:
                deleteTemp(c, tempKey(m));
                ok(c, rid);
                break;
            case XA_START:
            case XA_END:
            case XA_PREPARE:
            case XA_COMMIT:
            case XA_ROLLBACK:
            case XA_RECOVER:
                xa(c, m, type, rid);
                break;
            default:
                error(c, rid, E_ILLEGAL_STATE, "Request " + type + " is not supported by the stand-in server");
            }
        } catch (RequestError e) {
            error(c, rid, e.code, e.getMessage());
        }
    }

    private static final class RequestError extends Exception
    {
        final int code;

        RequestError(int code, String text)
        {
            super(text);
            this.code = code;
        }
    }

    private void login(ClientLink c, TibjmsMessage m, int rid) throws JMSException
    {
        String user = str(m, "user");
        byte[] pass = StubServerBridge.bytesProperty(m, "pass");
        // the client mangles with the sign bit kept below protocol version 3
        if (!server.authenticate(user, pass, ClientLink.PROTOCOL_VERSION < 3)) {
            error(c, rid, E_SECURITY, "authentication failed for user '" + user + "'");
            return;
        }
        String clid = str(m, "clid");
        if (clid != null && clientIDTaken(clid, c)) {
            error(c, rid, E_CLIENT_ID, "Client ID '" + clid + "' is in use");
            return;
        }
        ClientLink old = orphans.remove(num(m, "conid"));
        c.id = old == null ? ++lastId : old.id;
        c.user = user;
        c.clientID = clid;
        c.loggedIn = true;
        if (old == null)
            adminHandler.loggedIn(c, m);
        else
            adminHandler.takenOver(old, c);
        TibjmsMessage r = StubServerBridge.control(OK, rid);
        r.setLongProperty("conid", c.id);
        // The version is fixed here, whatever the client asks for, while a real server reports the
        // version it runs.
        r.setStringProperty("version", "8.6.0");
        r.setShortProperty("major", (short) 8);
        r.setShortProperty("minor", (short) 6);
        r.setShortProperty("update", (short) 0);
        r.setShortProperty("vbuild", (short) 0);
        r.setBooleanProperty("ctd", true);          // temporary destinations are announced
        r.setBooleanProperty("newtmp", true);       // and checked against their connection
        c.send(StubServerBridge.frame(r));
        if (old != null)
            takeOver(old, c, m);
    }

    /**
     * A client reconnects to the backup with its connection id: its sessions, consumers, temporary
     * destinations and subscriptions move to the new link. "cstarted" tells whether the connection
     * delivers; "txok" names the transacted sessions the client has never seen a transaction in. A
     * transacted session outside it that holds sends or deliveries not yet committed lost its
     * transaction: its next commit is refused and rolls back; "qcstate" gives each open queue consumer
     * (id, activated, receiving, receive id): an activated one takes messages (the other two serve
     * no-prefetch queues, which the stand-in does not have). The client dropped what it had not
     * handed out, so each unacknowledged delivery goes again under its sequence number; the client
     * skips those it had handed out.
     */
    private void takeOver(ClientLink old, ClientLink c, TibjmsMessage m) throws JMSException
    {
        c.started = bool(m, "cstarted");
        c.tempDests.addAll(old.tempDests);
        for (Sub sub : subs)
            if (sub.link == old)
                sub.link = c;
        Set<Long> txok = new HashSet<Long>();
        byte[] tx = StubServerBridge.bytesProperty(m, "txok");
        byte[] qc = StubServerBridge.bytesProperty(m, "qcstate");
        try {
            for (TibjmsxStream in = new TibjmsxStream(tx == null ? new byte[0] : tx); in.available() > 0; )
                txok.add(in.readVarLong());
            for (TibjmsxStream in = new TibjmsxStream(qc == null ? new byte[0] : qc); in.available() > 0; ) {
                Consumer k = consumers.get(in.readVarLong());
                boolean activated = in.readBoolean();
                in.readBoolean();
                in.readInt();
                if (k != null && activated)
                    k.ready = true;
            }
        } catch (EOFException e) {
            // a short list: take what was there
        }
        for (Session s : old.sessions.values()) {
            s.link = c;
            c.sessions.put(s.id, s);
            s.rolledBack = s.transacted && !s.xa && !txok.contains(s.id)
                    && !(s.held.isEmpty() && s.unacked.isEmpty());
            for (Delivery d : s.unacked.values())
                c.send(deliveryFrame(d.msg, d.consumer.id, d.seq));
        }
        dispatchAll();
    }

    /**
     * The commit of a session whose transaction a takeover lost: the refusal goes first (the
     * client then drops what it holds for the session), then what it sent goes and what it took
     * comes back, counted as delivered where the commit named it.
     */
    private void failCommit(Session s, TibjmsMessage m, int rid) throws JMSException
    {
        s.rolledBack = false;
        s.held.clear();
        error(s.link, rid, E_ROLLED_BACK, "Transaction rolled back after the fault-tolerant switch");
        Set<Long> named = new HashSet<Long>();
        for (long[] pair : pairs(StubServerBridge.bytesProperty(m, "seqs")))
            named.add(pair[1]);
        List<Delivery> back = new ArrayList<Delivery>(s.unacked.values());
        s.unacked.clear();
        requeue(back, named);
    }

    /** The server stopped with its backup standing by: the connection stays for its client. */
    synchronized void orphaned(ClientLink c)
    {
        if (!c.loggedIn)
            return;
        c.started = false;                  // its consumers take nothing until the client is back
        orphans.put(c.id, c);
    }

    /** The backup of a stopped server serves this state from now on. */
    synchronized void serveFrom(StubServer backup)
    {
        server = backup;
        adminHandler.server = backup;
    }

    private boolean clientIDTaken(String clid, ClientLink self)
    {
        for (ClientLink l : server.links())
            if (l != self && l.loggedIn && clid.equals(l.clientID))
                return true;
        return false;
    }

    private void setClientID(ClientLink c, TibjmsMessage m, int rid) throws JMSException, RequestError
    {
        String clid = str(m, "clid");
        if (clid == null || clientIDTaken(clid, c))
            throw new RequestError(E_CLIENT_ID, "Client ID '" + clid + "' is in use");
        c.clientID = clid;
        ok(c, rid);
    }

    /** The link went away or said goodbye: its sessions end, its temporary destinations go. */
    synchronized void disconnected(ClientLink c)
    {
        if (!c.loggedIn)
            return;
        c.loggedIn = false;
        try {
            for (Session s : new ArrayList<Session>(c.sessions.values()))
                closeSession(s, null);
            for (String t : new ArrayList<String>(c.tempDests))
                deleteTemp(c, t);
            dispatchAll();
        } catch (JMSException e) {
            // nothing more to do for a link that is gone
        }
    }

    // ---- sending ----

    private void publish(ClientLink c, TibjmsMessage m, byte[] frame, int rid) throws JMSException, RequestError
    {
        Destination d = m.getJMSDestination();
        if (d == null)
            throw new RequestError(E_DESTINATION, "Message has no destination");
        String name = name(d);
        try {
            AdminHandler.validName(name, "destination");    // the rule the admin's creates follow
        } catch (AdminHandler.Refused e) {
            throw new RequestError(E_DESTINATION, e.getMessage());
        }
        Session s = c.sessions.get(StubServerBridge.headerSessionID(m));
        if (d instanceof Queue && name.equals(LOOKUP_QUEUE) && m instanceof TibjmsMapMessage)
            lookup((TibjmsMapMessage) m);
        else if (d instanceof Queue && name.equals(ADMIN_QUEUE))
            admin(c, m);
        else if (s != null && s.branch != null)
            s.branch.held.add(new Msg(frame, m, c));
        else if (s != null && s.transacted && !s.xa)
            s.held.add(new Msg(frame, m, c));
        else
            route(new Msg(frame, m, c));
        ok(c, rid);
    }

    private void route(Msg msg) throws JMSException
    {
        Destination d = msg.parsed.getJMSDestination();
        String name = name(d);
        if (d instanceof Queue) {
            Store q = queue(name);
            q.pending.add(msg);
            dispatch(q);
            return;
        }
        for (Sub sub : new ArrayList<Sub>(subs)) {
            if (!topicMatches(sub.topic, name))
                continue;
            if (sub.noLocal && msg.producer != null && (msg.producer == sub.link
                    || (sub.key != null && msg.producer.clientID != null && sub.key.startsWith(msg.producer.clientID + ":"))))
                continue;
            if (sub.selector != null && !sub.selector.matches(msg.parsed))
                continue;
            sub.store.pending.add(msg.copy());
            dispatch(sub.store);
        }
    }

    /** Wildcards in subscriptions: '*' stands for one element, a last '>' for one or more. */
    static boolean topicMatches(String pattern, String topic)
    {
        if (pattern.equals(topic))
            return true;
        String[] p = pattern.split("\\."), t = topic.split("\\.");
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">") && i == p.length - 1)
                return t.length > i;
            if (i >= t.length || !(p[i].equals("*") || p[i].equals(t[i])))
                return false;
        }
        return p.length == t.length;
    }

    Store queue(String name)
    {
        Store q = queues.get(name);
        if (q == null) {
            q = new Store(name);
            queues.put(name, q);
        }
        return q;
    }

    // ---- delivering ----

    private void dispatchAll() throws JMSException
    {
        for (Store q : new ArrayList<Store>(queues.values()))
            dispatch(q);
        for (Sub sub : new ArrayList<Sub>(subs))
            dispatch(sub.store);
    }

    private void dispatch(Store st) throws JMSException
    {
        if (st.consumers.isEmpty() || !st.alive)
            return;
        for (Iterator<Msg> it = st.pending.iterator(); it.hasNext(); ) {
            Msg msg = it.next();
            if (msg.expired()) {
                it.remove();
                continue;
            }
            Consumer k = pick(st, msg);
            if (k == null)
                continue;
            it.remove();
            long seq = ++lastSeq;
            if (k.session.ackMode != NO_ACKNOWLEDGE || k.session.transacted)
                k.session.unacked.put(seq, new Delivery(seq, msg, k));
            k.session.link.send(deliveryFrame(msg, k.id, seq));
        }
    }

    private static Consumer pick(Store st, Msg msg)
    {
        int n = st.consumers.size();
        for (int i = 0; i < n; i++) {
            Consumer k = st.consumers.get((st.next + i) % n);
            if (k.ready && k.session.link.started && (k.selector == null || k.selector.matches(msg.parsed))) {
                st.next = (st.next + i + 1) % n;
                return k;
            }
        }
        return null;
    }

    /**
     * The producer's frame with response id 0, the delivery count in header byte 3, and the
     * consumer list and sequence sections added.
     */
    private static byte[] deliveryFrame(Msg msg, long consid, long seq)
    {
        TibjmsxStream ids = new TibjmsxStream(24);
        ids.writeVarLong(1);
        ids.writeVarLong(consid);
        TibjmsxStream tail = new TibjmsxStream(48);
        tail.writeByte(25);
        tail.writeShort(ids.getPosition());
        tail.write(ids.getBuffer(), 0, ids.getPosition());
        tail.writeByte(26);
        tail.writeVarLong(seq);

        int len = ClientLink.getInt(msg.frame, 0);
        byte[] f = new byte[len + tail.getPosition()];
        System.arraycopy(msg.frame, 0, f, 0, len);
        System.arraycopy(tail.getBuffer(), 0, f, len, tail.getPosition());
        ClientLink.putInt(f, 0, f.length);
        ClientLink.putInt(f, 9, 0);
        if (f[13] == 22)                            // header section: priority, mode, count
            f[18] = (byte) Math.min(msg.deliveries, 255);
        return f;
    }

    /** Puts deliveries back in front of their stores; those the client had delivered count up. */
    private void requeue(List<Delivery> back, Set<Long> delivered) throws JMSException
    {
        Set<Store> touched = new HashSet<Store>();
        for (int i = back.size() - 1; i >= 0; i--) {
            Delivery d = back.get(i);
            Store st = d.consumer.store;
            if (!st.alive)
                continue;
            if (delivered == null || delivered.contains(d.seq))
                d.msg.deliveries++;
            st.pending.addFirst(d.msg);
            touched.add(st);
        }
        for (Store st : touched)
            dispatch(st);
    }

    private void acknowledge(ClientLink c, TibjmsMessage m) throws JMSException
    {
        byte[] seqs = StubServerBridge.bytesProperty(m, "seqs");
        if (seqs == null)
            return;
        Session s = c.sessions.get(num(m, "sessid"));
        TibjmsxStream in = new TibjmsxStream(seqs);
        try {
            while (in.available() > 0) {
                in.readVarLong();                   // consumer id
                long seq = in.readVarLong();
                if (s != null && s.unacked.remove(seq) != null)
                    continue;
                for (Session o : c.sessions.values())
                    o.unacked.remove(seq);
            }
        } catch (EOFException e) {
            // a short list: take what was there
        }
    }

    /** The "ds" property: sequence numbers the client had handed to the application. */
    private static Set<Long> deliveredSet(TibjmsMessage m) throws JMSException
    {
        byte[] ds = StubServerBridge.bytesProperty(m, "ds");
        if (ds == null)
            return null;
        Set<Long> set = new HashSet<Long>();
        TibjmsxStream in = new TibjmsxStream(ds);
        try {
            while (in.available() >= 8)
                set.add(in.readLong());
        } catch (EOFException e) {
        }
        return set;
    }

    // ---- sessions and consumers ----

    private Session session(ClientLink c, TibjmsMessage m) throws JMSException, RequestError
    {
        Session s = c.sessions.get(num(m, "sessid"));
        if (s == null)
            throw new RequestError(E_ILLEGAL_STATE, "Session not found");
        return s;
    }

    private void closeSession(Session s, Set<Long> delivered) throws JMSException
    {
        for (Consumer k : new ArrayList<Consumer>(s.consumers.values()))
            closeConsumer(k, false);
        s.held.clear();
        s.link.sessions.remove(s.id);
        List<Delivery> back = new ArrayList<Delivery>(s.unacked.values());
        s.unacked.clear();
        requeue(back, delivered);
    }

    private void createConsumer(ClientLink c, TibjmsMessage m, int rid) throws JMSException, RequestError
    {
        Session s = session(c, m);
        String dest = str(m, "dest");
        String dname = str(m, "dname");
        String shname = str(m, "shsubname");               // a shared durable comes as dname + shsubisdur
        boolean shared = shname != null || bool(m, "shsubisdur");
        boolean noLocal = bool(m, "nolocal");
        boolean ready = !bool(m, "delay");
        SelectorFilter sel;
        try {
            sel = SelectorFilter.parse(str(m, "selector"));
        } catch (JMSException e) {
            throw new RequestError(E_ILLEGAL_STATE, "Invalid selector: " + e.getMessage());
        }
        long id = ++lastId;
        Consumer k;
        if (num(m, "dtype") == 1) {
            Store q = queue(dest);
            k = new Consumer(id, s, q, sel, null, ready);
        } else {
            Sub sub;
            if (dname != null) {
                String key = (c.clientID == null ? "" : c.clientID) + ":" + dname;
                sub = durables.get(key);
                if (sub != null && sub.active != null && !(shared && sub.shared != null))
                    throw new RequestError(E_ILLEGAL_STATE, "Durable subscription '" + dname + "' is in use");
                if (sub != null && !(sub.topic.equals(dest) && sub.noLocal == noLocal
                        && String.valueOf(sub.selectorText).equals(String.valueOf(sel == null ? null : sel.text())))) {
                    removeSub(sub);                 // a changed durable starts afresh
                    sub = null;
                }
                if (sub == null) {
                    sub = new Sub(dest, key, sel, noLocal, c);
                    sub.shared = shared ? dname : null;
                    durables.put(key, sub);
                    subs.add(sub);
                }
                sub.link = c;
            } else if (shname != null) {
                String key = (c.clientID == null ? "" : c.clientID) + ":" + shname;
                sub = sharedSubs.get(key);
                if (sub == null) {
                    sub = new Sub(dest, null, sel, noLocal, c);
                    sub.shared = shname;
                    sharedSubs.put(key, sub);
                    subs.add(sub);
                }
            } else {
                sub = new Sub(dest, null, sel, noLocal, c);
                subs.add(sub);
            }
            k = new Consumer(id, s, sub.store, null, sub, ready);
            sub.active = k;
        }
        k.store.consumers.add(k);
        consumers.put(id, k);
        s.consumers.put(id, k);
        // the client registers the consumer on this reply, so deliveries follow it
        TibjmsMessage r = StubServerBridge.control(OK, rid);
        r.setLongProperty("consid", id);
        // Always false because this stub has no no-prefetch queues. A real server answers true for
        // a queue whose prefetch is set to none.
        r.setBooleanProperty("nopre", false);
        c.send(StubServerBridge.frame(r));
        dispatch(k.store);
    }

    /**
     * Detaches a consumer. With requeue (a close of the consumer alone), what it holds
     * unacknowledged in an auto or dups-ok session goes back; in client-ack and transacted
     * sessions it stays with the session, whose ack, commit, rollback or recover settles it.
     */
    private void closeConsumer(Consumer k, boolean requeue) throws JMSException
    {
        consumers.remove(k.id);
        k.session.consumers.remove(k.id);
        k.store.consumers.remove(k);
        if (k.sub != null) {
            k.sub.active = k.store.consumers.isEmpty() ? null : k.store.consumers.get(0);
            if (k.sub.key == null && k.sub.active == null)
                removeSub(k.sub);
        }
        if (requeue && !k.session.transacted && (k.session.ackMode == 1 || k.session.ackMode == 3)) {
            List<Delivery> back = new ArrayList<Delivery>();
            for (Iterator<Delivery> it = k.session.unacked.values().iterator(); it.hasNext(); ) {
                Delivery d = it.next();
                if (d.consumer == k) {
                    back.add(d);
                    it.remove();
                }
            }
            requeue(back, new HashSet<Long>());
        }
    }

    void removeSub(Sub sub)
    {
        subs.remove(sub);
        if (sub.key != null)
            durables.remove(sub.key);
        sharedSubs.values().remove(sub);
        sub.store.alive = false;
    }

    private void unsubscribe(ClientLink c, TibjmsMessage m, int rid) throws JMSException, RequestError
    {
        String dname = str(m, "dname");
        Sub sub = durables.get((c.clientID == null ? "" : c.clientID) + ":" + dname);
        if (sub == null)
            throw new RequestError(E_DESTINATION, "Durable subscription '" + dname + "' not found");
        if (sub.active != null)
            throw new RequestError(E_ILLEGAL_STATE, "Durable subscription '" + dname + "' is in use");
        removeSub(sub);
        ok(c, rid);
    }

    // ---- XA branches ----

    /**
     * The XA requests of TibjmsXAResource: the branch is named by "xid0" (format id, the two
     * lengths, the two ids), start and end carry "sessid" and "xaflgs", end the deliveries the
     * branch took in "seqs" (consumer id, sequence pairs), rollback those the client had delivered
     * in "ds" and its consumers' in "cons"; recover answers the prepared branches as xid0, xid1...
     */
    private void xa(ClientLink c, TibjmsMessage m, int type, int rid) throws JMSException, RequestError
    {
        byte[] xid = StubServerBridge.bytesProperty(m, "xid0");
        Branch b = xid == null ? null : branches.get(ByteBuffer.wrap(xid));
        int flags = (int) num(m, "xaflgs");
        if (type == XA_RECOVER) {
            TibjmsMessage r = StubServerBridge.control(OK, rid);
            int n = 0;
            for (Branch p : branches.values())
                if (p.prepared)
                    StubServerBridge.setBytesProperty(r, "xid" + n++, p.xid);
            c.send(StubServerBridge.frame(r));
            return;
        }
        if (type == XA_START && flags != TMJOIN && flags != TMRESUME) {
            if (b != null)
                throw new RequestError(E_XA_DUPID, "Transaction already exists");
            b = new Branch(xid);
            branches.put(ByteBuffer.wrap(xid), b);
        }
        if (b == null)
            throw new RequestError(E_XA_NOTA, "Transaction not found");
        switch (type) {
        case XA_START:
            session(c, m).branch = b;
            ok(c, rid);
            break;
        case XA_END: {
            Session s = session(c, m);
            s.branch = null;
            b.session = s;
            for (long[] pair : pairs(StubServerBridge.bytesProperty(m, "seqs"))) {
                Delivery d = s.unacked.remove(pair[1]);
                if (d != null)
                    b.taken.add(d);
            }
            ok(c, rid);
            break;
        }
        case XA_PREPARE:
            b.prepared = true;
            ok(c, rid);
            break;
        case XA_COMMIT:
            if (!b.prepared && (flags & TMONEPHASE) == 0)
                throw new RequestError(E_XA_PROTO, "Transaction not prepared");
            branches.remove(ByteBuffer.wrap(xid));
            for (Msg msg : b.held)
                route(msg);
            ok(c, rid);
            break;
        case XA_ROLLBACK: {                 // the reply goes first, as for ROLLBACK
            branches.remove(ByteBuffer.wrap(xid));
            ok(c, rid);
            List<Delivery> back = new ArrayList<Delivery>(b.taken);
            Set<Long> cons = new HashSet<Long>();
            for (long[] pair : pairs(StubServerBridge.bytesProperty(m, "cons")))
                cons.add(pair[0]);
            // the client drops what it holds for those consumers, so the session's deliveries to
            // them go back too
            if (b.session != null)
                for (Iterator<Delivery> it = b.session.unacked.values().iterator(); it.hasNext(); ) {
                    Delivery d = it.next();
                    if (cons.contains(d.consumer.id)) {
                        back.add(d);
                        it.remove();
                    }
                }
            requeue(back, deliveredSet(m));
            break;
        }
        }
    }

    /** A list of varlong (consumer id, sequence) pairs. */
    private static List<long[]> pairs(byte[] bytes)
    {
        List<long[]> list = new ArrayList<long[]>();
        if (bytes == null)
            return list;
        TibjmsxStream in = new TibjmsxStream(bytes);
        try {
            while (in.available() > 0)
                list.add(new long[] { in.readVarLong(), in.readVarLong() });
        } catch (EOFException e) {
            // a short list: take what was there
        }
        return list;
    }

    // ---- browsers ----

    private void browser(ClientLink c, TibjmsMessage m, int rid) throws JMSException, RequestError
    {
        if (bool(m, "close")) {
            browsers.remove(num(m, "consid"));
            ok(c, rid);
            return;
        }
        SelectorFilter sel;
        try {
            sel = SelectorFilter.parse(str(m, "selector"));
        } catch (JMSException e) {
            throw new RequestError(E_ILLEGAL_STATE, "Invalid selector: " + e.getMessage());
        }
        Store q = queue(str(m, "dest"));
        // what the queue holds: messages handed out but not yet acknowledged, then those waiting
        List<Msg> snapshot = new ArrayList<Msg>();
        for (ClientLink l : server.links())
            for (Session s : l.sessions.values())
                for (Delivery d : s.unacked.values())
                    if (d.consumer.store == q)
                        snapshot.add(d.msg);
        snapshot.addAll(q.pending);
        long id = ++lastId;
        browsers.put(id, new Browser(snapshot, sel));
        TibjmsMessage r = StubServerBridge.control(OK, rid);
        r.setLongProperty("consid", id);
        c.send(StubServerBridge.frame(r));
    }

    private void browse(ClientLink c, TibjmsMessage m, int rid) throws JMSException, RequestError
    {
        Browser b = browsers.get(num(m, "consid"));
        if (b == null)
            throw new RequestError(E_ILLEGAL_STATE, "Browser not found");
        TibjmsMessage r = StubServerBridge.control(OK, rid);
        while (b.pos < b.snapshot.size()) {
            Msg msg = b.snapshot.get(b.pos++);
            if (!msg.expired() && (b.selector == null || b.selector.matches(msg.parsed))) {
                r.setBytesProperty("msg", msg.frame);
                break;
            }
        }
        c.send(StubServerBridge.frame(r));
    }

    // ---- temporary destinations ----

    private static String tempKey(TibjmsMessage m) throws JMSException
    {
        return (num(m, "dtype") == 2 ? "T:" : "Q:") + str(m, "dest");
    }

    private void deleteTemp(ClientLink c, String key) throws JMSException
    {
        c.tempDests.remove(key);
        if (key.startsWith("Q:")) {
            Store q = queues.remove(key.substring(2));
            if (q != null)
                q.alive = false;
        }
    }

    // ---- names ($sys.lookup) and admin requests ($sys.admin) ----

    /** Answers a lookup from the bindings file: status, "at" (1 topic, 2 queue, 4 factory), "obj". */
    private void lookup(TibjmsMapMessage req) throws JMSException
    {
        int type = req.itemExists("type") ? req.getInt("type") : 0;
        String name = req.getString("name");
        TibjmsMapMessage reply = StubServerBridge.mapMessage();
        reply.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);     // allows the nested "obj" map
        TibjmsMapMessage obj = StubServerBridge.mapMessage();
        int at = 0;

        String bound = server.binding(name);
        String kind = bound == null ? null : bound.substring(0, Math.max(bound.indexOf(':'), 0));
        String target = bound == null ? null : bound.substring(bound.indexOf(':') + 1).trim();
        if (bound != null && (type == 0 || (type == 1 && kind.equals("topic")) || (type == 2 && kind.equals("queue"))
                || (type == 4 && kind.equals("factory")))) {
            if (kind.equals("queue") || kind.equals("topic")) {
                at = kind.equals("topic") ? 1 : 2;
                obj.setInt("dt", kind.equals("topic") ? 2 : 1);
                obj.setString("dn", target);
            } else if (kind.equals("factory")) {
                at = 4;
                String[] parts = target.split("\\s+", 2);
                String ft = parts[0].replace(":xa", "");
                obj.setInt("ft", ft.equals("queue") ? 1 : ft.equals("topic") ? 2 : 0);
                obj.setBoolean("xa", parts[0].endsWith(":xa"));
                obj.setString("url", parts.length > 1 ? parts[1] : "tcp://localhost:" + server.getPort());
            }
        } else if (bound == null && type == 2 && queues.containsKey(name)) {
            at = 2;
            obj.setInt("dt", 1);
            obj.setString("dn", name);
        } else if (bound == null && type == 1 && hasTopic(name)) {
            at = 1;
            obj.setInt("dt", 2);
            obj.setString("dn", name);
        }
        if (at == 0) {
            reply.setIntProperty("status", LOOKUP_NOT_FOUND);
        } else {
            reply.setIntProperty("status", LOOKUP_FOUND);
            reply.setInt("at", at);
            reply.setObject("obj", obj);
        }
        answer(req, reply);
    }

    private boolean hasTopic(String name)
    {
        for (Sub sub : subs)
            if (sub.topic.equals(name))
                return true;
        return false;
    }

    /**
     * The dispatch point for the admin requests (property "code", reply-to a temporary queue):
     * AdminHandler answers them from this state.
     */
    private void admin(ClientLink c, TibjmsMessage req) throws JMSException
    {
        answer(req, adminHandler.handle(c, req));
    }

    /** Sends a server-made reply to the request's reply-to destination. */
    private void answer(TibjmsMessage req, TibjmsMessage reply) throws JMSException
    {
        Destination to = req.getJMSReplyTo();
        if (to == null)
            return;
        reply.setJMSDestination(to instanceof Topic ? new TibjmsTopic(name(to)) : new TibjmsQueue(name(to)));
        reply.setJMSMessageID("ID:STUB.SERVER:" + (++lastId));
        reply.setJMSCorrelationID(req.getJMSMessageID());
        reply.setJMSTimestamp(System.currentTimeMillis());
        reply.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        byte[] frame = StubServerBridge.frame(reply);
        route(new Msg(frame, TibjmsMessage.createFromBytes(frame), null));
    }

    // ---- helpers ----

    private static void ok(ClientLink c, int rid)
    {
        if (rid == 0)
            return;
        byte[] f = new byte[13];
        ClientLink.putInt(f, 0, 13);
        ClientLink.putInt(f, 4, ClientLink.FRAME_MAGIC);
        f[8] = OK;
        ClientLink.putInt(f, 9, rid);
        c.send(f);
    }

    private static void error(ClientLink c, int rid, int code, String desc) throws JMSException
    {
        if (rid == 0)
            return;                                 // nobody waits for an answer
        TibjmsMessage r = StubServerBridge.control(ERR, rid);
        r.setIntProperty("err", code);
        r.setStringProperty("desc", desc);
        c.send(StubServerBridge.frame(r));
    }

    private static String name(Destination d) throws JMSException
    {
        return d instanceof Queue ? ((Queue) d).getQueueName() : ((Topic) d).getTopicName();
    }

    private static String str(TibjmsMessage m, String name) throws JMSException
    {
        Object o = m.getObjectProperty(name);
        return o == null ? null : o.toString();
    }

    private static long num(TibjmsMessage m, String name) throws JMSException
    {
        Object o = m.getObjectProperty(name);
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static boolean bool(TibjmsMessage m, String name) throws JMSException
    {
        return Boolean.TRUE.equals(m.getObjectProperty(name));
    }
}
