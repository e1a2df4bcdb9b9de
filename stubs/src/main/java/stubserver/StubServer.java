/*
 * Stand-in for the message server. A small working server for the client library's wire protocol:
 * it accepts TCP links, answers the handshake and the login (checking passwords when users are
 * configured), and keeps real state for sessions, producers, consumers, queues, topics, temporary
 * destinations, acknowledgements, local transactions, XA branches, browsers, selectors, durable
 * and shared subscriptions (see Broker). Names are looked up on $sys.lookup from a bindings file.
 * A backup (-backup N, startBackup) makes a fault-tolerant pair: it shares the server's state, as
 * two servers on one store do, turns clients away while the server runs, and when the server stops
 * takes over its connections for the clients that reconnect to it.
 *
 * Start:  java stubserver.StubServer [-port N] [-backup N] [-bindings FILE] [-users user:password,...]
 *                                     [-keystore FILE.p12|FILE.jks -password PW]   (TLS: ssl:// links)
 *                                     [-trusted CA.pem]   (TLS: clients must show a certificate it issued)
 * Tests:  StubServer s = StubServer.start(0); ... s.getPort() ... s.stop();
 *         StubServer b = StubServer.startBackup(0, s);   (a client's URL list names s, then b)
 */
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class StubServer
{
    public static final int DEFAULT_PORT = 7222;

    /** The bindings file shipped with the server, on the class path or, failing that, in the tree. */
    static final String BINDINGS_RESOURCE = "stubserver/bindings.properties";
    static final String BINDINGS_FILE = "stubs/src/main/resources/" + BINDINGS_RESOURCE;

    final Properties bindings;
    final Map<String, String> users;
    final Broker broker;
    private final List<ClientLink> links = new ArrayList<ClientLink>();
    private ServerSocket listener;
    private Thread acceptor;
    volatile boolean stopped;
    private volatile boolean standby;       // a backup whose server still runs
    StubServer backup;
    private javax.net.ssl.SSLContext ssl;
    private boolean needClientAuth;

    private StubServer(Properties bindings, Map<String, String> users, Broker broker)
    {
        this.bindings = bindings;
        this.users = users;
        this.broker = broker == null ? new Broker(this) : broker;
    }

    /** Starts a server on port (0 picks a free one) with the shipped bindings and no users. */
    public static StubServer start(int port) throws IOException
    {
        return start(port, null, null);
    }

    /**
     * Starts a server. bindingsFile null loads the shipped bindings; users null or empty lets
     * every user in, else only the named users with their passwords.
     */
    public static StubServer start(int port, String bindingsFile, Map<String, String> users) throws IOException
    {
        return start(port, bindingsFile, users, null);
    }

    /** Starts a server for ssl:// links with the key (and chain) in a PKCS12 or JKS key store. */
    public static StubServer startSsl(int port, String keyStoreFile, String password) throws IOException
    {
        return startSsl(port, keyStoreFile, password, null);
    }

    /** As above; trustedFile not null makes clients show a certificate that its certificates verify. */
    public static StubServer startSsl(int port, String keyStoreFile, String password, String trustedFile) throws IOException
    {
        return start(port, null, null, sslContext(keyStoreFile, password, trustedFile), trustedFile != null);
    }

    static javax.net.ssl.SSLContext sslContext(String keyStoreFile, String password, String trustedFile) throws IOException
    {
        try {
            char[] pw = password.toCharArray();
            java.security.KeyStore ks = java.security.KeyStore.getInstance(new java.io.File(keyStoreFile), pw);
            javax.net.ssl.KeyManagerFactory kmf =
                javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            javax.net.ssl.TrustManagerFactory tmf = null;
            if (trustedFile != null) {
                java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                try (InputStream in = new FileInputStream(trustedFile)) {
                    int n = 0;
                    for (java.security.cert.Certificate c
                        : java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(in))
                        trusted.setCertificateEntry("trusted" + n++, c);
                }
                tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
            }
            ctx.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts a server; ssl null listens for tcp:// links, else for ssl:// links. */
    public static StubServer start(int port, String bindingsFile, Map<String, String> users,
        javax.net.ssl.SSLContext ssl) throws IOException
    {
        return start(port, bindingsFile, users, ssl, false);
    }

    private static StubServer start(int port, String bindingsFile, Map<String, String> users,
        javax.net.ssl.SSLContext ssl, boolean needClientAuth) throws IOException
    {
        StubServer server = new StubServer(loadBindings(bindingsFile),
            users == null ? new HashMap<String, String>() : new HashMap<String, String>(users), null);
        server.ssl = ssl;
        server.needClientAuth = needClientAuth;
        server.listen(port);
        return server;
    }

    /**
     * Starts the backup of primary on port: it shares primary's state (names, users, destinations,
     * messages, connections) and takes over when primary stops.
     */
    public static StubServer startBackup(int port, StubServer primary) throws IOException
    {
        StubServer backup = new StubServer(primary.bindings, primary.users, primary.broker);
        backup.ssl = primary.ssl;
        backup.needClientAuth = primary.needClientAuth;
        backup.standby = true;
        primary.backup = backup;
        backup.listen(port);
        return backup;
    }

    private void listen(int port) throws IOException
    {
        listener = openListener(port);
        acceptor = new Thread(this::acceptLoop, "stub-server-accept-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The listening socket: plain for tcp:// links or, with an SSL context, an SSLServerSocket
     * (JSSE) for ssl:// links; either way its sockets go to ClientLink alike.
     */
    private ServerSocket openListener(int port) throws IOException
    {
        ServerSocket ss = ssl == null ? new ServerSocket() : ssl.getServerSocketFactory().createServerSocket();
        if (needClientAuth)
            ((javax.net.ssl.SSLServerSocket) ss).setNeedClientAuth(true);
        ss.setReuseAddress(true);
        ss.bind(new java.net.InetSocketAddress(port));
        return ss;
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    /**
     * Closes the listener and every client link, as a server going away does; a backup then
     * becomes the server and keeps the connections for their clients to reconnect.
     */
    public void stop()
    {
        stopped = true;
        try {
            listener.close();
        } catch (IOException e) {
        }
        List<ClientLink> all;
        synchronized (links) {
            all = new ArrayList<ClientLink>(links);
        }
        for (ClientLink l : all)
            l.close();
        if (backup != null) {
            broker.serveFrom(backup);
            backup.standby = false;
        }
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop()
    {
        while (!stopped) {
            Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                break;
            }
            if (standby) {                  // as a backup does while its server runs
                try {
                    s.close();
                } catch (IOException e) {
                }
                continue;
            }
            ClientLink link = new ClientLink(this, s);
            synchronized (links) {
                if (stopped) {
                    link.close();
                    break;
                }
                links.add(link);
            }
            link.start();
        }
    }

    void linkClosed(ClientLink l)
    {
        synchronized (links) {
            links.remove(l);
        }
    }

    List<ClientLink> links()
    {
        synchronized (links) {
            return new ArrayList<ClientLink>(links);
        }
    }

    // ---- configuration ----

    /** The binding of a JNDI name ("queue:NAME", "topic:NAME", "factory:KIND[:xa][ URL]"), or null. */
    String binding(String name)
    {
        return name == null ? null : bindings.getProperty(name);
    }

    /**
     * Whether a login may go on: always when no users are configured; else the user must be
     * configured and the mangled password must be the configured one.
     */
    boolean authenticate(String user, byte[] mangled, boolean keepSignBit)
    {
        if (users.isEmpty())
            return true;
        String pw = users.get(user);
        if (pw == null)
            return false;
        if (mangled == null)
            return pw.length() == 0;
        return PasswordCheck.matches(mangled, pw, keepSignBit);
    }

    private static Properties loadBindings(String file) throws IOException
    {
        Properties p = new Properties();
        InputStream in = null;
        if (file != null)
            in = new FileInputStream(file);
        else {
            in = StubServer.class.getClassLoader().getResourceAsStream(BINDINGS_RESOURCE);
            if (in == null && new java.io.File(BINDINGS_FILE).exists())
                in = new FileInputStream(BINDINGS_FILE);
        }
        if (in != null) {
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    public static void main(String[] args) throws Exception
    {
        int port = DEFAULT_PORT, backupPort = -1;
        String bindingsFile = null;
        Map<String, String> users = new HashMap<String, String>();
        String keyStore = null, password = "", trusted = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port") && i + 1 < args.length)
                port = Integer.parseInt(args[++i]);
            else if (args[i].equals("-backup") && i + 1 < args.length)
                backupPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("-bindings") && i + 1 < args.length)
                bindingsFile = args[++i];
            else if (args[i].equals("-keystore") && i + 1 < args.length)
                keyStore = args[++i];
            else if (args[i].equals("-password") && i + 1 < args.length)
                password = args[++i];
            else if (args[i].equals("-trusted") && i + 1 < args.length)
                trusted = args[++i];
            else if (args[i].equals("-users") && i + 1 < args.length) {
                for (String u : args[++i].split(",")) {
                    int c = u.indexOf(':');
                    users.put(c < 0 ? u : u.substring(0, c), c < 0 ? "" : u.substring(c + 1));
                }
            } else {
                System.err.println("usage: StubServer [-port N] [-backup N] [-bindings FILE] [-users user:password,...]"
                    + " [-keystore FILE.p12|FILE.jks -password PW [-trusted CA.pem]]");
                System.exit(2);
            }
        }
        StubServer server = start(port, bindingsFile, users,
            keyStore == null ? null : sslContext(keyStore, password, trusted), keyStore != null && trusted != null);
        System.out.println("Stand-in message server listening on " + (keyStore == null ? "tcp" : "ssl")
            + "://localhost:" + server.getPort());
        StubServer backup = backupPort < 0 ? null : startBackup(backupPort, server);
        if (backup != null)
            System.out.println("Its backup listens on port " + backup.getPort() + " and takes over when it stops");
        server.acceptor.join();
        if (backup != null)
            backup.acceptor.join();
    }
}
