/*
 * Builds TLS server sockets from an SSLContext. init sets that context up with a trust manager
 * wrapping the given CertificateVerifier, a class_ key manager for the identity and the library's
 * SecureRandom. Each createServerSocket overload delegates to the context's server socket factory.
 * It then applies the current cipher list, the client-authentication flag and the protocol list
 * from SSLClientFactory. init must run first, because the socket methods read the factory it
 * creates; accept only delegates and postAccept does nothing.
 */
package com.tibco.security.ssl.ooOO;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.SSLFactory_ibm;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.jsse.class_;
import com.tibco.security.ssl.jsse.super_;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSSE Server
 */
public class SSLServerFactory extends SSLServerSocketFactory implements
        SSLServer {

    private final Logger log = LoggerFactory.getLogger(SSLServer.class);

    TrustManager[] trustManagers;

    SSLContext sslContext;

    Identity identity;

    SSLServerSocketFactory serverSocketFactory;

    /**
     * Set by init and replaced by setDisabledCiphers. It is applied to every server socket without
     * a null check, so it must hold a list when a socket is made.
     */
    String[] enabledCipherSuites;

    /**
     * When true, each server socket from this factory requires clients to present a certificate
     * during the handshake.
     */
    boolean needClientAuth;

    public void init(Identity i, CertificateVerifier v,
            boolean needClientAuth, int[] cipherSuites, PrintStream out)
            throws AXSecurityException {

        if (out == null)
            out = com.tibco.security.ssl.diag.Object.o00000(SSLServer.class);

        trustManagers = new TrustManager[] { new super_(v, out) };
        this.identity = i;

        if (null == cipherSuites)
            cipherSuites = SSLFactory_ibm.supportedCipherSuites;
        // Suites are converted before the try block, so a bad cipher code fails init without being
        // logged.
        this.enabledCipherSuites = JSSEUtil.convertCiphers(cipherSuites);

        this.needClientAuth = needClientAuth;

        try {
            this.sslContext = SSLContext.getInstance("TLS");
            // A class_ key manager is built even when the identity is null.
            KeyManager[] keyManagers = new KeyManager[] { new class_(identity) };
            sslContext.init(keyManagers, trustManagers, ooOO.getInstance().getSecureRandom());
            this.serverSocketFactory = sslContext.getServerSocketFactory();
        } catch (java.lang.Exception e) {
            // Context failures are logged before being wrapped in AXSecurityException.
            log.error(e.toString(), e);
            throw new AXSecurityException(e);
        }

    }

    @Override
	public ServerSocket createServerSocket(int port) throws IOException {
        // Uses BACKLOG, 50 pending connections, as the queue length.
        SSLServerSocket sock = (SSLServerSocket) serverSocketFactory
                .createServerSocket(port, BACKLOG);
        configureSocket(sock);

        return sock;
    }

    /**
     * Settings go on the listening socket, and sockets it accepts inherit the enabled suites,
     * protocols and client-auth flag.
     */
    private void configureSocket(SSLServerSocket sock) {
        sock.setEnabledCipherSuites(enabledCipherSuites);
        sock.setNeedClientAuth(needClientAuth);
        sock.setEnabledProtocols(enabledProtocols(sock.getSupportedProtocols()));
    }

    private static String[] enabledProtocols(String[] supported) {
        List<String> available = Arrays.asList(supported);
        List<String> result = new ArrayList<String>();
        for (String p : SSLClientFactory.PROTOCOLS) {
            if (available.contains(p)) {
                result.add(p);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    static final int BACKLOG = 50;

    @Override
	public ServerSocket createServerSocket(int port, int backlog)
            throws IOException {
        SSLServerSocket sock = (SSLServerSocket) serverSocketFactory
                .createServerSocket(port, backlog);
        configureSocket(sock);

        return sock;
    }

    @Override
	public ServerSocket createServerSocket(int port, int backlog,
            InetAddress bindHost) throws IOException {
        SSLServerSocket sock = (SSLServerSocket) serverSocketFactory
                .createServerSocket(port, backlog, bindHost);
        configureSocket(sock);

        return sock;
    }

    public Socket accept(ServerSocket ss) throws AXSecurityException,
            IOException {
        // No handshake is forced here; JSSE starts it on the first read or write of the accepted
        // socket.
        return ss.accept();
    }

    /**
     * Does nothing; the accepted socket stays as accept returned it.
     */
    public void postAccept(Socket s) throws AXSecurityException, IOException {
    }

    @Override
	public String[] getDefaultCipherSuites() {
        // Returns the list applied to new sockets, reflecting either init's choice or the latest
        // setDisabledCiphers level.
        return enabledCipherSuites;
    }

    @Override
	public String[] getSupportedCipherSuites() {
        return serverSocketFactory.getSupportedCipherSuites();
    }

    public SSLInfo getSSLInfo(Socket sock) throws AXSecurityException {
        return JSSEUtil.getSSLInfo(sock);
    }

    /**
     * Replaces the list given to init for sockets created afterward. A conversion failure is
     * logged and rethrown as an unchecked IllegalArgumentException.
     */
    public void setDisabledCiphers(int which) {
        this.disabledCiphers = which;
        try {
            restrictCiphers();
        } catch (AXSecurityException e) {
            log.error(e.toString(), e);
            throw new IllegalArgumentException("internal error", e);
        }
    }

    public int getDisabledCiphers() {
        return this.disabledCiphers;
    }

    int disabledCiphers;

    /**
     * Same mapping as the client: 0 selects supportedCipherSuites, 4 selects
     * cipherSuitesWithoutBelow256Bit, and any other value throws IllegalArgumentException.
     */
    private void restrictCiphers() throws AXSecurityException {
        if (log.isDebugEnabled()) {
            log.debug("Restricting ciphers to " + disabledCiphers
                    + ", i.e. "
                    + RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));
        }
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
            throw new IllegalArgumentException("Unknown " + disabledCiphers);
        }
    }

}
