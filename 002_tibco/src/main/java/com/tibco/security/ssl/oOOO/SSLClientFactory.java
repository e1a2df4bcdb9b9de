/*
 * Builds TLS client sockets and HTTPS connections from one SSLContext. init sets that context up
 * with a trust manager wrapping the given CertificateVerifier, an optional key manager for the
 * identity and the library's SecureRandom. Every createSocket overload delegates to the context's
 * socket factory, then passes the socket through configureSocket. configureSocket applies the
 * current cipher suite list and keeps only those PROTOCOLS entries the socket supports. HTTPS
 * connections use this object as their socket factory, so they get the same settings. init must
 * run before any socket, connection or session-timeout call, because those read fields it fills.
 */
package com.tibco.security.ssl.ooOO;

import com.ibm.net.ssl.www2.protocol.https.Handler;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.SSLFactory_ibm;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.jsse.C;
import com.tibco.security.ssl.jsse.class_;
import com.tibco.security.ssl.jsse.super_;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSSE Client
 */
public class SSLClientFactory extends SSLSocketFactory implements SSLClient {

    private final Logger log = LoggerFactory.getLogger("com.tibco.security.ssl");

    /**
     * Assumes the URL's handler returns an HttpsURLConnection, since the cast fails otherwise.
     * Installing this object as the socket factory routes the connection's sockets through
     * configureSocket. Hostname checks go through a C built from the given verifier and the
     * connection.
     */
    protected HttpURLConnection openConnection(URL u, HostNameVerifier verifier) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setSSLSocketFactory(this);
        c.setHostnameVerifier(new C(verifier, c));
        return c;
    }

    TrustManager[] trustManagers;

    SSLContext sslContext;

    Identity identity;

    /**
     * Null until init or setDisabledCiphers fills it; while it is null, configureSocket leaves the
     * socket's own suites in place.
     */
    String enabledCipherSuites[] = null;

    /**
     * Factory from sslContext that every createSocket overload delegates to; it stays null before
     * init.
     */
    SSLSocketFactory socketFactory;

    public void init(Identity identity, CertificateVerifier verifier, int[] cipherSuites, PrintStream loggingout)
            throws AXSecurityException {

        // A null stream is replaced by one from the diag helper keyed on SSLClient, so the trust
        // manager is always given a stream.
        if (loggingout == null)
            loggingout = com.tibco.security.ssl.diag.Object.o00000(SSLClient.class);

        this.identity = identity;

        trustManagers = new TrustManager[] { new super_(verifier, loggingout) };
        try {
            // With a null identity, null key managers go to SSLContext.init, which then falls back
            // to its default key handling instead of a class_.
            KeyManager[] keyManagers = (identity == null) ? null : new KeyManager[] { new class_(identity) };

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, ooOO.getInstance().getSecureRandom());

            // A null list means all of SSLFactory_ibm.supportedCipherSuites. JSSEUtil turns the
            // int codes into the suite names that setEnabledCipherSuites takes.
            if (null == cipherSuites)
                cipherSuites = SSLFactory_ibm.supportedCipherSuites;
            enabledCipherSuites = JSSEUtil.convertCiphers(cipherSuites);
            socketFactory = sslContext.getSocketFactory();

        } catch (java.lang.Exception e) {
            // Any failure, including a bad cipher code from convertCiphers, surfaces as
            // AXSecurityException. identity and trustManagers keep the values already assigned.
            throw new AXSecurityException(e);
        }
    }

    @Override
	public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        SSLSocket ret = (SSLSocket) socketFactory.createSocket(host, port);
        configureSocket(ret);
        return ret;
    }

    /**
     * Runs on every new socket before it is returned, so a change to enabledCipherSuites affects
     * only sockets made afterward.
     */
    private void configureSocket(SSLSocket ret) {
        if (enabledCipherSuites != null) {
            ret.setEnabledCipherSuites(enabledCipherSuites);
        }
        ret.setEnabledProtocols(enabledProtocols(ret.getSupportedProtocols()));
    }

    /**
     * Keeps the PROTOCOLS entries, in PROTOCOLS order, that appear in the supported list. For
     * supported {TLSv1, TLSv1.1, TLSv1.2, TLSv1.3} the result is {TLSv1.2}; if TLSv1.2 is absent
     * the result is an empty array.
     */
    private static String[] enabledProtocols(String[] supported) {
        List<String> available = Arrays.asList(supported);
        List<String> result = new ArrayList<String>();
        for (String p : PROTOCOLS) {
            if (available.contains(p)) {
                result.add(p);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Also read by SSLServerFactory, so both sides enable the same protocol list.
     */
    static final String[] PROTOCOLS = new String[] { "TLSv1.2" };

    @Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket ret = (SSLSocket) socketFactory.createSocket(host, port);
        configureSocket(ret);
        return ret;
    }

    @Override
	public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException {
        SSLSocket ret = (SSLSocket) socketFactory.createSocket(host, port,localHost,localPort);
        configureSocket(ret);
        return ret;
    }

    @Override
	public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        SSLSocket ret = (SSLSocket) socketFactory.createSocket(address, port,localAddress,localPort);
        configureSocket(ret);
        return ret;
    }

    public Socket createSocket(Socket s) throws AXSecurityException,
            IOException {
        // The peer host name comes from the wrapped socket's address, and getHostName may do a
        // reverse lookup. autoClose is true, so closing the TLS socket also closes s.
        SSLSocket ret = (SSLSocket) socketFactory.createSocket(s, s
                .getInetAddress().getHostName(), s.getPort(), true);
        configureSocket(ret);
        return ret;
    }

    public Socket createSocket(Socket s, String host, int port)
            throws AXSecurityException, IOException {
        // autoClose is true here as well, so closing the returned socket closes s.
        SSLSocket ret = (SSLSocket) socketFactory.createSocket(s, host, port, true);
        configureSocket(ret);
        return ret;
    }

    @Override
	public Socket createSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException {
        SSLSocket ret = (SSLSocket) socketFactory.createSocket(s, host, port, autoClose);
        configureSocket(ret);
        return ret;
    }

    @Override
	public String[] getDefaultCipherSuites() {
        // Answers from the context's socket factory rather than from enabledCipherSuites.
        return socketFactory.getDefaultCipherSuites();
    }

    @Override
	public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    public HttpURLConnection createURLConnection(String host,
            HostNameVerifier verifier) throws AXSecurityException, IOException {
        // Port -1 makes the URL use the https default port, 443.
        return createURLConnection(host, -1, "/", verifier);
    }

    public HttpURLConnection createURLConnection(InetAddress host,
            HostNameVerifier verifier) throws AXSecurityException, IOException {
        // The address is passed as its literal text form, so building the URL needs no name
        // lookup.
        return createURLConnection(host.getHostAddress(), -1, "/", verifier);
    }

    public HttpURLConnection createURLConnection(String host, int port,
            HostNameVerifier verifier) throws AXSecurityException, IOException {
        return createURLConnection(host, port, "/", verifier);
    }

    public HttpURLConnection createURLConnection(InetAddress host, int port,
            HostNameVerifier verifier) throws AXSecurityException, IOException {
        return createURLConnection(host.getHostAddress(), port, "/", verifier);
    }

    public HttpURLConnection createURLConnection(String hostname, int port,
            String uri, HostNameVerifier verifier) throws AXSecurityException,
            IOException {
        // Normalizes the path so it starts with '/': null becomes "/", "" becomes "/", and
        // "status" becomes "/status".
        if (uri == null) {
            uri = "/";
        } else if (uri.length() == 0 || uri.charAt(0) != '/') {
            uri = new StringBuilder().append('/').append(uri).toString();
        }
        // The explicit Handler decides which connection class is built; openConnection then casts
        // that connection to HttpsURLConnection.
        URL u = new URL("https", hostname, port, uri, new Handler());
        return openConnection(u, verifier);
    }

    public void doHandshake(Socket sock, boolean forceRenegotiation)
            throws AXSecurityException, IOException {

        // Only JSSE sockets, such as those from createSocket, are accepted; any other socket type
        // is rejected before use.
        if (!(sock instanceof SSLSocket)) {
            throw new AXSecurityException("socket must be a JSSE SSL socket!");
        }
        SSLSocket jsseSock = (SSLSocket) sock;

        // Invalidating the session stops it from being resumed, so the next handshake negotiates a
        // fresh session.
        if (forceRenegotiation)
            jsseSock.getSession().invalidate();

        jsseSock.startHandshake();
    }

    public SSLInfo getSSLInfo(Socket s) throws AXSecurityException {
        return JSSEUtil.getSSLInfo(s);
    }

    /**
     * Not supported; always throws.
     *
     * @param fromVersion
     *            minimum protocol version
     * @param toVersion
     *            maximum protocol version
     */
    public void setAllowedProtocolVersions(int fromVersion, int toVersion)
            throws AXSecurityException {
        throw new AXSecurityException("not supported.");
    }

    /**
     * Not supported; always throws.
     */
    public int[] getAllowedProtocolVersions() throws AXSecurityException {
        throw new AXSecurityException("not supported.");
    }

    /**
     * Requires init to have set sslContext. The timeout is in seconds, applies to the context's
     * client session cache, and 0 means no limit. Reading it back stores the value the context
     * actually holds.
     */
    public void setMaxSessionCachedLife(int value) {
        SSLSessionContext clientSessCtx = sslContext
                .getClientSessionContext();
        clientSessCtx.setSessionTimeout(value);
        this.maxSessionCachedLife = clientSessCtx.getSessionTimeout();
    }

    /**
     * Stays -1 until setMaxSessionCachedLife is called.
     */
    private int maxSessionCachedLife = -1;

    /**
     * @return max session cached life time in seconds.
     */
    public int getMaxSessionCachedLife() {
        return maxSessionCachedLife;
    }

    /**
     * Replaces any cipher list given to init, and only sockets made after this call use the new
     * list.
     */
    public void setDisabledCiphers(int which) {
        this.disabledCiphers = which;
        restrictCiphers();
    }

    public int getDisabledCiphers() {
        return disabledCiphers;
    }

    /**
     * Cipher-strength level chosen by setDisabledCiphers; it is 0 until set.
     */
    int disabledCiphers;

    /**
     * Maps the level to one of SSLFactory_ibm's lists, from supportedCipherSuites at 0 to
     * cipherSuitesWithoutBelow256Bit at 4. For example, 2 picks cipherSuitesWithoutBelow128Bit,
     * and any value outside 0 to 4 throws.
     */
    private void restrictCiphers() {
        if (log.isDebugEnabled()) {
            log.debug("Restricting ciphers to " + disabledCiphers
                    + ", i.e. "
                    + RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));
        }
        try {

            switch (disabledCiphers) {
            case 0:
                enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.supportedCipherSuites);
                break;
            case 1:
                enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutExportAndWeaker);
                break;
            case 2:
                enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow128Bit);
                break;
            case 3:
                enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithout128BitAndBelow);
                break;
            case 4:
                enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow256Bit);
                break;
            default:
                throw new IllegalArgumentException("Unknown option "
                        + disabledCiphers);
            }
        } catch (AXSecurityException e) {
            // Conversion failures become an unchecked IllegalArgumentException because
            // setDisabledCiphers declares no checked exception.
            throw new IllegalArgumentException(e);
        }
    }

}
