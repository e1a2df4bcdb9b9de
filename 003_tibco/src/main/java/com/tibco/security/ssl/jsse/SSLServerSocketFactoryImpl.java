/*
 * Server-side TLS socket factory. init must run first. It builds a CertChainTrustManager from the
 * verifier and an IdentityKeyManager for the server identity, and with these initialises a TLS
 * SSLContext. It also stores the allowed cipher suite names and the client-auth flag. Each
 * createServerSocket variant gets a listening socket from the context's factory, limits it to
 * cipherSuites and sets whether client certificates are required. setDisabledCiphers can later
 * swap the suite list for one of five fixed strength sets. accept and postAccept add no TLS work
 * of their own.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.diag.LogStreams;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLServerSocketFactoryImpl extends SSLServerSocketFactory implements SSLServer {
    /**
     * Backlog used when the caller gives none, that is by createServerSocket(int).
     */
    static final int BACKLOG = 50;
    private final Logger logger = LoggerFactory.getLogger(SSLServer.class);

    TrustManager[] trustManagers;
    SSLContext sslContext;
    Identity identity;
    SSLServerSocketFactory socketFactory;
    String[] cipherSuites;
    boolean needClientAuth;
    int disabledCiphers;

    /** Creates a new instance of SSLServerSocketFactoryImpl */
    public SSLServerSocketFactoryImpl() {
    }

    public void init(
            Identity identity,
            CertificateVerifier verifier,
            boolean needClientAuth,
            int[] allowedCipherSuites,
            PrintStream logStream) throws AXSecurityException {
        if (logStream == null)
            logStream = LogStreams.createLoggingStream(SSLServer.class);

        TrustManager certChainTrustManager = new CertChainTrustManager(verifier, logStream);
        trustManagers = new TrustManager[] {
            certChainTrustManager
        };

        this.identity = identity;
        if (allowedCipherSuites == null) {
            // With no allowed list given, every suite in SSLFactory_jsse.supportedCipherSuites is
            // allowed.
            allowedCipherSuites = SSLFactory_jsse.supportedCipherSuites;
        }
        // Cipher conversion happens before the try, so its AXSecurityException reaches the caller
        // directly, before any SSLContext exists.
        cipherSuites = JSSEUtil.convertCiphers(allowedCipherSuites);
        this.needClientAuth = needClientAuth;

        try {
            sslContext = SSLContext.getInstance("TLS");

            // A key manager is always built from the identity, since a server must present a
            // certificate.
            KeyManager[] keyManagers = new KeyManager[] {
                new IdentityKeyManager(identity) };
            sslContext.init(keyManagers, trustManagers, SecurityContext.getInstance().getSecureRandom());

            socketFactory = sslContext.getServerSocketFactory();
        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        }
    }

    /**
     * Creates a server socket with support for the specified cipher suites.
     *
     * @param port the port number to bind for this server socket
     * @return the newly created server socket on success
     * @throws java.io.IOException on I/O failures
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocket sslSocket = (SSLServerSocket) socketFactory.createServerSocket(port, BACKLOG);
        sslSocket.setEnabledCipherSuites(cipherSuites);
        // Client-auth is set on each listening socket, so every connection it accepts gets the
        // same requirement.
        sslSocket.setNeedClientAuth(needClientAuth);
        return sslSocket;
    }

    @Override
    public ServerSocket createServerSocket(
            int port, int backlog) throws IOException {
        SSLServerSocket sslSocket = (SSLServerSocket) socketFactory.createServerSocket(port, backlog);
        if (cipherSuites != null) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        sslSocket.setNeedClientAuth(needClientAuth);
        return sslSocket;
    }

    @Override
    public ServerSocket createServerSocket(
            int port, int backlog, InetAddress localAddress) throws IOException {
        SSLServerSocket sslSocket = (SSLServerSocket) socketFactory.createServerSocket(port, backlog, localAddress);
        if (cipherSuites != null) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        sslSocket.setNeedClientAuth(needClientAuth);
        return sslSocket;
    }

    @Override
    public Socket accept(ServerSocket server)
            throws AXSecurityException, IOException {
        // Returns the accepted socket without starting a handshake. JSSE performs the handshake on
        // first I/O or on an explicit startHandshake.
        return (Socket) server.accept();
    }

    @Override
    public void postAccept(Socket socket)
            throws AXSecurityException, IOException {
    }

    /**
     * Reports the configured suite list rather than the JSSE factory's defaults.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    @Override
    public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
        return JSSEUtil.getSSLInfo(socket);
    }

    @Override
    public void setDisabledCiphers(int cipherStrengthCode) {
        disabledCiphers = cipherStrengthCode;
        // Only AXSecurityException from conversion is wrapped here. An unknown code throws
        // IllegalArgumentException straight from the switch, and disabledCiphers has already been
        // overwritten by then.
        try {
            applyCipherRestrictions();
        } catch (AXSecurityException ex) {
            logger.error(ex.toString(), ex);
            throw new IllegalArgumentException("internal error: " + ex);
        }
    }

    @Override
    public int getDisabledCiphers() {
        return disabledCiphers;
    }

    private void applyCipherRestrictions() throws AXSecurityException {
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "Restricting ciphers to " + disabledCiphers + ", i.e. " +
                            RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));
        }
        // Codes 0 to 4 select the same strength lists as the client factory. Code 0 means all
        // supported suites and code 4 means only 256-bit suites. Sockets created before the call
        // keep their old suites.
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
    }

}
