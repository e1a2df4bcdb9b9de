package com.tibco.security.ssl.oOOO;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLInfo;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.SessionManager;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivateKey;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client socket factory whose sockets and https connections all share one SSLClientContext.
 * configure must run before any socket is created.
 */
public class SslClientSocketFactory extends SSLSocketFactory implements SSLClient
{
    // private/protected data

    /** The initialized client context, containing our identity, chain verifier and enabled ciphers */
    SSLClientContext clientContext;

    Identity identity = null;

    int maxSessionCachedLife = -1;

    private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");

    private int disabledCiphers = 0;

    /**
     * Creates an https connection for the given URL using the connection factory
     * of this object.
     * @param url a <code>URL</code> object.
     * @return protocol.https.HttpsURLConnection
     */
    protected HttpURLConnection openHttps(URL url) throws IOException
    {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLContext(clientContext);
        return conn;
    }

    /**
     * Configure this client socket.
     * @param identity identity to use in handshakes
     * @param verifier object to perform chain validation and additional user-specified checks
     * @param ciphers ciphers to negotiate
     */
    public void configure(Identity identity, CertificateVerifier verifier, int[] ciphers,
            PrintStream debugStream)
        throws AXSecurityException
    {
        this.identity = identity;
        if ( debugStream == null ) {
            // When no debug stream is given, a fallback stream is used. That stream may itself be
            // null, which is checked before setDebugStream.
            debugStream = com.tibco.security.ssl.diag.Object.o00000(SSLClient.class);
        }

        clientContext = new SSLClientContext();

        // Credentials are added only when keys exist and an SSL signing identity is present.
        // Otherwise the client can still connect, but cannot authenticate itself.
        if ( identity != null && !isMissingKeys(identity) ) {
            Cert[] sigCert = identity.getSigningCertChain();

            if ( identity.getSSLSigningIdentity() != null ) {
                clientContext.addClientCredentials(CertUtils.convertCertificateList(sigCert), (PrivateKey) identity
                    .getSSLSigningIdentity());
            }
        }

        // A null cipher list means the provider's full supported list is used.
        if ( ciphers == null ) {
            ciphers = SSLFactory_entrust6.supportedCipherSuites;
        }

        clientContext.setEnabledCipherSuites(o0OO.super__2(ciphers));

        // Without a verifier, no chain verifier is installed on the context.
        if ( verifier != null ) {
            clientContext.setChainVerifier(new super_(verifier, debugStream, true));
        }

        if ( debugStream != null ) {
            clientContext.setDebugStream(debugStream);
        }
    }

    /**
     * Returns true only when there is no signing key and reading the encryption key throws. An
     * encryption-key getter that returns null without throwing still counts as not missing.
     */
    protected boolean isMissingKeys(Identity id)
    {
        PK key = null;
        try {
            key = id.getSigningKey();
        } catch ( AXSecurityException ignored ) {
        };

        if ( key == null ) { // no signing key: keys count as missing only if the encryption key can't be read either
            try {
                key = id.getEncryptionKey();
            } catch ( AXSecurityException ignored ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a socket with the given host address and port. The supplied string should be either a host name or an IP address.
     *
     * @param host the server's IP address or name.
     * @param port the server port number.
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return new SSLSocket(host, port, clientContext);
    }

    /**
     * Creates a socket connected to the given host address and port. The
     * supplied IP address specifies the server's location.
     *
     * @param address the server's IP address.
     * @param port    the server port number.
     */
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return new SSLSocket(address, port, clientContext);
    }

    /**
     * Creates a socket with the given host address and port. The supplied string should be either a host name or an IP address.
     * The socket will be bound in the context of the specified local address and port.
     *
     * @param host    the server's IP address or name.
     * @param port    the server port number.
     * @param localAddr the address to bind to in the local context.
     * @param localPort the local port number to bind in the local context.
     */
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException,
            UnknownHostException
    {
        return new SSLSocket(host, port, localAddr, localPort, clientContext);
    }

    /**
     * Creates a socket from the host address and port. The supplied IP address specifies the server's location.
     * The socket will be bound in the context of the specified local address and port.
     *
     * @param address    the server's IP address.
     * @param port       the server port number.
     * @param localAddr  the address to bind to in the local context.
     * @param localPort  the local port number to bind in the local context.
     */
    public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException
    {
        return new SSLSocket(address, port, localAddr, localPort, clientContext);
    }

    /**
     * Creates a socket with an existing socket. The existing socket's input and output are used to tunnel the SSL connection to
     * the remote host.
     *
     * @param tunneledSocket the socket used to tunnel an SSL connection.
     * @param host     the server's IP address or name.
     * @param port     the server port number.
     * @param autoClose socket auto closes (not implemented).
     */
    public Socket createSocket(Socket tunneledSocket, String host, int port, boolean autoClose) throws IOException
    {
        // autoClose is not passed on.
        return new SSLSocket(tunneledSocket, clientContext, host, port);
    }

    /**
     * Creates an SSL socket tunneled on an existing socket.
     *
     * @param socket an existing socket created with the {@link java.net.Socket} constructor
     */
    public Socket createSocket(Socket socket) throws AXSecurityException, IOException
    {
        return new SSLSocket(socket, clientContext);
    }

    /**
     * Creates an SSL socket tunneled on an existing socket, for the given host name and port.
     *
     * @param socket      an existing socket created with the {@link java.net.Socket} constructor
     * @param hostname    host to create https connection to
     * @param port        port on which to create https connection
     */
    public Socket createSocket(Socket socket, String hostname, int port) throws AXSecurityException, IOException
    {
        return new SSLSocket(socket, clientContext, hostname, port);
    }

    /**
     * Opens a URL connection to an SSL web server, sending the request to the specified host name.
     *
     * @param host     The name or IP address of an SSL capable server.
     * @param verifier Not used.
     */
    public HttpURLConnection createURLConnection(String host, HostNameVerifier verifier) throws AXSecurityException,
            IOException
    {
        // The HostNameVerifier is ignored in all createURLConnection overloads. All of them route
        // through openHttps, so they use this factory's context.
        return openHttps(new URL(null, "https://" + host, new iaik.protocol.https.Handler()));
    }

    /**
     * Opens a URL connection to an SSL web server, sending the request to the specified host address.
     *
     * @param host     The IP address of an SSL capable server.
     * @param verifier Not used.
     */
    public HttpURLConnection createURLConnection(InetAddress host, HostNameVerifier verifier) throws AXSecurityException,
            IOException
    {
        return openHttps(new URL(null, "https://" + host.getHostAddress(), new iaik.protocol.https.Handler()));
    }

    /**
     * Opens a URL connection to an SSL web server, sending the request to the specified host name.
     *
     * @param host     The name or IP address of an SSL capable server.
     * @param port     The server port number.
     * @param verifier Not used.
     */
    public HttpURLConnection createURLConnection(String host, int port, HostNameVerifier verifier)
            throws AXSecurityException, IOException
    {
        return openHttps(new URL(null, "https://" + host + ":" + port, new iaik.protocol.https.Handler()));
    }

    /**
     * Opens a URL connection to an SSL web server, sending the request to the specified host address.
     *
     * @param host     The IP address of an SSL capable server.
     * @param port     The server port number.
     * @param verifier Not used.
     */
    public HttpURLConnection createURLConnection(InetAddress host, int port, HostNameVerifier verifier)
            throws AXSecurityException, IOException
    {

        return openHttps(new URL(null, "https://" + host.getHostAddress() + ":" + port, new iaik.protocol.https.Handler()));
    }

    /**
     * Opens a URL connection to an SSL web server, sending the request to the specified host name.
     *
     * @param host     The name or IP address of an SSL capable server.
     * @param port     The server port number.
     * @param file     The file location on the host reqeusted by the connection.
     * @param verifier Not used.
     */
    public HttpURLConnection createURLConnection(String host, int port, String file, HostNameVerifier verifier)
            throws AXSecurityException, IOException
    {
        // file is joined after a "/", so a file that already starts with "/" produces "//".
        return openHttps(new URL(null, "https://" + host + ":" + port + "/" + file, new iaik.protocol.https.Handler()));
    }

    /**
     * Perform an SSL handshake once the socket connection has been established. If <var>reneg</var> is true, the
     * current session is invalidated first so that it cannot be resumed.
     *
     * @see Socket
     */
    public void doHandshake(Socket sock, boolean reneg) throws AXSecurityException, IOException
    {
        // Only sockets from this provider can be renegotiated here.
        if ( !(sock instanceof SSLSocket) ) {
            throw new AXSecurityException("socket must be an Entrust SSL socket!");
        }

        SSLSocket essl = (SSLSocket) sock;
        // Invalidating the current session forces a full handshake instead of a resumption.
        if ( reneg ) {
            sock.getOutputStream();
            essl = (SSLSocket) sock;
            if ( essl.getSession() != null ) {
                essl.getSession().invalidate(); // no session resumption
            }
        }
        essl.renegotiate();
    }

    /**
     * Return the session information for the given socket.
     *
     * @return sslInfo an object containing various session parameters
     */
    public SSLInfo getSSLInfo(Socket sock) throws AXSecurityException
    {
        return o0OO.super__4(sock);
    }

    /**
     * Set a min. and max. SSL protocol versions allowed. A minimum of 2 is raised to 0x0300.
     */
    public void setAllowedProtocolVersions(int minVersion, int maxVersion) throws AXSecurityException
    {
        // convert minVersion 2 to 0x0300
        if ( minVersion == 2 ) {
            minVersion = 0x0300;
        }

        clientContext.setAllowedProtocolVersions(minVersion, maxVersion);
    }

    /**
     * Get allowed protocol versions
     */
    public int[] getAllowedProtocolVersions() throws AXSecurityException
    {
        return clientContext.getAllowedProtocolVersions();
    }

    /**
     * Set the maximum time the SSL session can be cached. After this time, the session can no longer be resumed.
     */
    public void setMaxSessionCachedLife(int sessionLifetime) throws AXSecurityException
    {
        // Both checks run before anything changes. The stored lifetime is updated only when the
        // session manager is a DefaultSessionManager, so otherwise the getter keeps its old value
        // (initially -1).
        if ( sessionLifetime < 0 ) {
            throw new AXSecurityException("Session life must be 0 or positive.");
        }

        if ( clientContext == null ) {
            throw new AXSecurityException("SSL Context has not yet been initialized.");
        }

        SessionManager sm = clientContext.getSessionManager();

        if ( sm instanceof DefaultSessionManager ) {
            ((DefaultSessionManager) sm).setResumePeriod(sessionLifetime);
            maxSessionCachedLife = sessionLifetime;
        }
    }

    public int getMaxSessionCachedLife()
    {
        return maxSessionCachedLife;
    }

    /**
     * Valid values are 1 to 4. The default of 0 and any other value make applyDisabledCiphers
     * throw IllegalArgumentException.
     */
    public void setDisabledCiphers(int disabledCiphers) {
        this.disabledCiphers = disabledCiphers;
        applyDisabledCiphers();
    }

    public int getDisabledCiphers() {
        return disabledCiphers;
    }

    private void applyDisabledCiphers() {
        final boolean fipsMode = ooOO.getInstance().isFIPSMode();

        if (logger.isDebugEnabled()) {
            logger.debug("Restricting ciphers to " + disabledCiphers + ", i.e. "
                    + RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers)
                    + (fipsMode ? "; intersecting with FIPS ciphers" : ""));
        }

        final CipherSuiteList ciphers = clientContext.getEnabledCipherSuiteList();
        // Iteration runs over a snapshot array, so removing suites from the live list does not
        // disturb the loop.
        final CipherSuite[] allSuites = ciphers.toArray();
        for (int i = 0; i < allSuites.length; ++i) {
            CipherSuite cs = allSuites[i];

            switch (disabledCiphers) {
                case 0:
                    break;
                case 1:
                    if (cs.isExportable()) {
                        ciphers.remove(cs);
                    }
                    break;

                case 2:
                    // Key lengths are in bytes: 128/8 = 16 and 256/8 = 32. Option 2 keeps 16-byte
                    // keys, option 3 removes them, and option 4 keeps only keys of 32 bytes or
                    // more.
                    if (cs.getKeyLength() < 128/8) {
                        ciphers.remove(cs);
                    }
                    break;

                case 3:
                    if (cs.getKeyLength() <= 128/8) {
                        ciphers.remove(cs);
                    }
                    break;

                case 4:
                    if (cs.getKeyLength() < 256/8) {
                        ciphers.remove(cs);
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Unknown option " + disabledCiphers);
            }

            // In FIPS mode the strength filter is further intersected with the FIPS set,
            // independent of the chosen option.
            if (fipsMode && !o0OO.Ò00000.contains(cs)) {
                ciphers.remove(cs);
            }
        }

        ciphers.sort();

        clientContext.setEnabledCipherSuiteList(ciphers);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return o0OO.super__5(clientContext.getEnabledCipherSuiteList());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return o0OO.super__6();
    }
}
