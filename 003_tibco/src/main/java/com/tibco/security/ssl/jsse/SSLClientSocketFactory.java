/*
 * Client-side TLS socket factory that also opens HTTPS connections. Callers must call init first.
 * It builds a CertChainTrustManager from the verifier and an IdentityKeyManager when the identity
 * has a signing key. With these it initialises a TLS SSLContext, keeps that context's socket
 * factory, and turns the allowed cipher codes into suite names. Every createSocket variant
 * delegates to the kept factory and then restricts the new socket to cipherSuites.
 * setDisabledCiphers can later replace that list with one of five fixed strength sets. The
 * createURLConnection overloads build an https URL, open it with this factory, and attach a
 * CertHostnameVerifier.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.diag.LogStreams;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLClientSocketFactory extends SSLSocketFactory implements SSLClient {
    private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");

    TrustManager[] trustManagers;
    SSLContext sslContext;
    Identity identity;

    /**
     * Cipher suite names applied to every socket this factory creates. init sets the list, and
     * setDisabledCiphers replaces it wholesale.
     */
    String[] cipherSuites = null;
    SSLSocketFactory socketFactory;
    int disabledCiphers;
    /**
     * Stays -1 until setMaxSessionCachedLife has run, after which it holds the timeout the session
     * context reports back.
     */
    int maxSessionCachedLife = -1;

    protected HttpURLConnection openVerifiedConnection(URL url, HostNameVerifier verifier)
            throws IOException {
        // The cast assumes an https URL, which is what createURLConnection always builds.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(this);
        // The hostname verifier is given the connection itself, and CertHostnameVerifier rejects
        // every host when that connection is null.
        conn.setHostnameVerifier(new CertHostnameVerifier(verifier, conn));
        return conn;
    }

    public void init(
            Identity identity,
            CertificateVerifier verifier,
            int[] allowedCipherSuites,
            PrintStream logStream) throws AXSecurityException {
        if (logStream == null)
            logStream = LogStreams.createLoggingStream(SSLClient.class);
        this.identity = identity;
        TrustManager certChainTrustManager = new CertChainTrustManager(verifier, logStream);
        trustManagers = new TrustManager[] {certChainTrustManager};
        try {
            // A key manager is supplied only when the identity has a signing key. Otherwise null
            // is passed, so this identity offers no client certificate.
            KeyManager[] keyManagers =
                    (identity != null && identity.getSigningKey() != null
                            ? new KeyManager[] {new IdentityKeyManager(identity)}
                            : null);

            sslContext = SSLContext.getInstance("TLS");

            sslContext.init(
                    keyManagers,
                    trustManagers,
                    SecurityContext.getInstance().getSecureRandom());
            if (allowedCipherSuites == null) {
                // With no allowed list given, every suite in SSLFactory_jsse.supportedCipherSuites
                // is allowed.
                allowedCipherSuites = SSLFactory_jsse.supportedCipherSuites;
            }
            cipherSuites = JSSEUtil.convertCiphers(allowedCipherSuites);
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure here, including cipher conversion, is wrapped. If it occurs, some fields
            // may already have been set while socketFactory is still unset.
            throw new AXSecurityException(e);
        }
    }

    // -- Methods derived from javax.net.SocketFactory
    @Override
    public Socket createSocket() throws IOException {
        SSLSocket socket = (SSLSocket) socketFactory.createSocket();
        if (cipherSuites != null) {
            try {
                // JSSEUtil applies the names and reports failure as AXSecurityException, which is
                // rethrown as an IOException keeping only its text.
                JSSEUtil.setEnabledCipherSuites(socket, cipherSuites);
            } catch (AXSecurityException e) {
                throw new IOException(e.toString());
            }
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port);
        if (cipherSuites != null) {
            try {
                JSSEUtil.setEnabledCipherSuites(socket, cipherSuites);
            } catch (AXSecurityException e) {
                throw new IOException(e.toString());
            }
        }
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        SSLSocket socket = (SSLSocket) socketFactory.createSocket(address, port);
        if (cipherSuites != null) {
            try {
                JSSEUtil.setEnabledCipherSuites(socket, cipherSuites);
            } catch (AXSecurityException e) {
                // Unlike the two overloads above, this one keeps the AXSecurityException as the
                // IOException's cause.
                IOException ioex = new IOException(e.toString());
                ioex.initCause(e);
                throw ioex;
            }
        }
        return socket;
    }

    @Override
    public Socket createSocket(
            String host, int port, InetAddress clientAddress, int clientPort)
            throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) socketFactory.createSocket(
                host, port, clientAddress, clientPort);
        if (cipherSuites != null) {
            // These overloads set the suites directly on the socket, so any rejection comes
            // straight from JSSE.
            socket.setEnabledCipherSuites(cipherSuites);
        }
        return socket;
    }

    @Override
    public Socket createSocket(
            InetAddress address, int port, InetAddress clientAddress, int clientPort)
            throws IOException {
        SSLSocket socket = (SSLSocket) socketFactory.createSocket(
                address, port, clientAddress, clientPort);
        if (cipherSuites != null) {
            socket.setEnabledCipherSuites(cipherSuites);
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket) throws AXSecurityException, IOException {
        // Layers TLS over an already connected socket, using that socket's peer host name and
        // port. Passing true means closing the TLS socket also closes the underlying one.
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(
                socket, socket.getInetAddress().getHostName(), socket.getPort(), true);
        if (cipherSuites != null) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        return sslSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String serverName, int serverPort)
            throws AXSecurityException, IOException {
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(
                socket, serverName, serverPort, true);
        if (cipherSuites != null) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        return sslSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String serverName, int serverPort, boolean when)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(
                socket, serverName, serverPort, when);
        if (cipherSuites != null) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Both queries report the JSSE factory's own lists, not the restricted cipherSuites.
        return socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    @Override
    public HttpURLConnection createURLConnection(String host, HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        return createURLConnection(host, -1, "/", verifier);
    }

    @Override
    public HttpURLConnection createURLConnection(InetAddress address, HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        // The address is turned into its literal text form, so the URL holds the IP rather than a
        // name.
        return createURLConnection(address.getHostAddress(), -1, "/", verifier);
    }

    @Override
    public HttpURLConnection createURLConnection(
            String host, int port, HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        return createURLConnection(host, port, "/", verifier);
    }

    @Override
    public HttpURLConnection createURLConnection(
            InetAddress address, int port, HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        return createURLConnection(address.getHostAddress(), port, "/", verifier);
    }

    @Override
    public HttpURLConnection createURLConnection(
            String host, int port, String url, HostNameVerifier hostVerifier)
            throws AXSecurityException, IOException {
        // Normalises the path so it always starts with a slash. Null or "" becomes "/", and
        // "index.html" becomes "/index.html".
        if (url == null) {
            url = "/";
        } else if (url.isEmpty() || url.charAt(0) != '/') {
            url = '/' + url;
        }
        // A port of -1 selects the default https port.
        return openVerifiedConnection(
                new URL("https", host, port, url),
                hostVerifier);
    }

    @Override
    public void doHandshake(Socket socket, boolean validateSession)
            throws AXSecurityException, IOException {
        // Only JSSE SSL sockets can be handshaken here. Any other socket is rejected before a cast
        // is tried.
        if (!(socket instanceof SSLSocket)) {
            throw new AXSecurityException("socket must be a JSSE SSL socket!");
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        if (validateSession) {
            // getSession completes a handshake first if none has taken place. Invalidating that
            // session stops it from being resumed, so startHandshake negotiates a fresh one.
            javax.net.ssl.SSLSession session = sslSocket.getSession();
            session.invalidate();
        }
        sslSocket.startHandshake();
    }

    @Override
    public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
        return JSSEUtil.getSSLInfo(socket);
    }

    @Override
    public void setAllowedProtocolVersions(int sslMajor, int sslMinor)
            throws AXSecurityException {
        throw new AXSecurityException("not supported.");
    }

    @Override
    public int[] getAllowedProtocolVersions() throws AXSecurityException {
        throw new AXSecurityException("not supported.");
    }

    @Override
    public void setMaxSessionCachedLife(int sec) throws AXSecurityException {
        // init must have run first, since sslContext is only created there.
        SSLSessionContext context = sslContext.getClientSessionContext();
        context.setSessionTimeout(sec);
        // Stores the value read back from the context rather than the requested one, so the getter
        // reports what the context actually holds.
        maxSessionCachedLife = context.getSessionTimeout();
    }

    @Override
    public int getMaxSessionCachedLife() {
        return maxSessionCachedLife;
    }

    @Override
    public void setDisabledCiphers(int cipherStrengthCode) {
        disabledCiphers = cipherStrengthCode;
        // The new code replaces whatever list init derived from allowedCipherSuites, and it also
        // affects sockets created after this call.
        applyCipherRestrictions();
    }

    @Override
    public int getDisabledCiphers() {
        return disabledCiphers;
    }

    private void applyCipherRestrictions() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Restricting ciphers to " + disabledCiphers + ", i.e. " +
                                RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));
            }
            // Codes 0 to 4 each pick one fixed list from SSLFactory_jsse. Code 0 restores all
            // supported suites and code 4 keeps only suites of 256 bits or more. Any other code
            // throws, which leaves cipherSuites unchanged even though disabledCiphers was already
            // stored.
            switch (disabledCiphers) {
                case 0:
                    cipherSuites = JSSEUtil.convertCiphers(
                            SSLFactory_jsse.supportedCipherSuites);
                    break;
                case 1:
                    cipherSuites = JSSEUtil.convertCiphers(
                            SSLFactory_jsse.cipherSuitesWithoutExportAndWeaker);
                    break;
                case 2:
                    cipherSuites = JSSEUtil.convertCiphers(
                            SSLFactory_jsse.cipherSuitesWithoutBelow128Bit);
                    break;
                case 3:
                    cipherSuites = JSSEUtil.convertCiphers(
                            SSLFactory_jsse.cipherSuitesWithout128BitAndBelow);
                    break;
                case 4:
                    cipherSuites = JSSEUtil.convertCiphers(
                            SSLFactory_jsse.cipherSuitesWithoutBelow256Bit);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown " + disabledCiphers);
            }
        } catch (AXSecurityException e) {
            // Conversion failures are logged and surface as IllegalArgumentException, because
            // setDisabledCiphers declares no checked exception.
            logger.error("while restricting ciphers: ", e);
            throw new IllegalArgumentException("internal error: ", e);
        }
    }
}
