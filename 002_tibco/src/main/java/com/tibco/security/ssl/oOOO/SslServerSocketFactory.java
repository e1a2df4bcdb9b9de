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
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server socket factory whose server sockets all share one SSLServerContext. configure must run
 * first.
 */
public class SslServerSocketFactory extends SSLServerSocketFactory implements SSLServer
{
    /**
     * The initialized server context, containing our identity, chain verifier and enabled ciphers
     */
    SSLServerContext serverContext;

    Identity identity;

    private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");

    private int disabledCiphers = 0;

    /**
     * Configure this server socket.
     *
     * @param identity           this object contains identity certificates and
     *                           existing keys that correspond to SSL encryption and signing keys
     *                           used during SSL handshake
     * @param trustedCerts       verifier used during client chain validation
     * @param requestCertificate whether to send a CERTIFICATE_REQUEST to the client so that it
     *                           can optionally authenticate itself to the server
     * @param ciphers            list of ciphers to advertise in SERVER_HELLO (subset of
     *                           client-advertised ciphers); specify null to use default cipher list
     */
    public void configure(Identity identity, CertificateVerifier trustedCerts, boolean requestCertificate, int[] ciphers,
            PrintStream obsoleteDebugStream) throws AXSecurityException
    {
        // identity cannot be null
        // ciphers can be null - means use defaults

        PrintStream ds = obsoleteDebugStream;
        if ( ds == null ) {
            ds = com.tibco.security.ssl.diag.Object.o00000(SSLServer.class);
        }

        this.identity = identity;

        serverContext = new SSLServerContext();
        Cert[] encCertChain = null;
        Cert[] sigCertChain = null;
        PK encryptionKey = null;
        PK signingKey = null;
        try {
            // Each key pair is read independently, so a failure reading one still lets the other
            // be installed. If both fail, the context has no credentials.
            encCertChain = this.identity.getEncryptionCertChain();
            encryptionKey = this.identity.getEncryptionKey();
        } catch ( AXSecurityException e ) {} // no encryption keys

        try {
            sigCertChain = this.identity.getSigningCertChain();
            signingKey = this.identity.getSigningKey();
        } catch ( AXSecurityException e ) {} // no signing keys

        boolean isDSA = false;

        if ( encryptionKey != null ) {
            if ( ds != null ) {
                ds.println("setting encryption key");
            }

            serverContext.addServerCredentials(
                new KeyAndCert(CertUtils.convertCertificateList(encCertChain), encryptionKey.getPrivateKey()),
                257);
        }

        if ( signingKey != null ) {
            if ( ds != null ) {
                ds.println("setting signing key");
            }

            // a DSA signing certificate is added without an explicit key exchange type
            isDSA = sigCertChain[0].getCertificate().getSigAlgName().toUpperCase().indexOf("DSA") != -1;

            if ( isDSA ) {
                serverContext.addServerCredentials(
                    CertUtils.convertCertificateList(sigCertChain),
                    signingKey.getPrivateKey());
            } else {
                serverContext.addServerCredentials(
                    new KeyAndCert(CertUtils.convertCertificateList(sigCertChain), signingKey.getPrivateKey()),
                    1);
            }
        }

        // tell client we'll verify its certificate
        serverContext.setRequestClientCertificate(requestCertificate);

        // Only the default cipher list is followed by updateCipherSuites. An explicit list is
        // applied as given.
        if ( ciphers != null ) {
            serverContext.setEnabledCipherSuites(o0OO.super__2(ciphers));
        } else {
            serverContext.setEnabledCipherSuites(o0OO.super__2(SSLFactory_entrust6.supportedCipherSuites));
            serverContext.updateCipherSuites();
        }

        // remove RSA-based cipher suites if signing certificate type is DSA
        if ( isDSA ) {
            CipherSuiteList supCS = serverContext.getEnabledCipherSuiteList();
            Vector removeSupCS = new Vector();
            for ( Enumeration e = supCS.elements(); e.hasMoreElements(); ) {
                iaik.security.ssl.CipherSuite cipherSuite = (iaik.security.ssl.CipherSuite) e.nextElement();

                String cipherSuiteName = cipherSuite.getName();
                if ( cipherSuiteName != null && cipherSuiteName.toUpperCase().indexOf("RSA") != -1 ) {
                    removeSupCS.add(cipherSuite);
                }
            }

            if ( removeSupCS.size() > 0 ) {
                for ( Iterator i = removeSupCS.iterator(); i.hasNext(); ) {
                    iaik.security.ssl.CipherSuite cipherSuite = (iaik.security.ssl.CipherSuite) i.next();
                    supCS.remove(cipherSuite);
                }
                serverContext.setEnabledCipherSuiteList(supCS);
            }
        }

        // tell server what to use in chain validation
        if ( requestCertificate ) {
            serverContext.setChainVerifier(new super_(trustedCerts, ds, false));
        }

        // SSLServerContext represents data common for all server sockets.
        // It can be used to create multiple server sockets.

        if ( ds != null ) {
            serverContext.setDebugStream(ds);
        }

    } // configure

    /**
     * Creates an SSL server socket.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new SSLServerSocket(port, serverContext);
    }

    /**
     * Creates an SSL server socket.
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocket(port, backlog, serverContext);
    }

    /**
     * Create an SSL server socket with specified parameters.
     *
     * @param port      port number on which to listen on self
     * @param backlog   length of incoming connections buffer
     * @param ifAddress interface on which to listen on self
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        return new SSLServerSocket(port, backlog, ifAddress, serverContext);
    }

    /**
     * Do accept connection from the given server socket.
     *
     * @param serverSocket server socket to be accepted connection from could be created with this object.
     * @returns a socket corresponding to the newly accepted connection
     * @throws IOException         general socket error
     */
    public Socket accept(ServerSocket serverSocket) throws AXSecurityException, IOException
    {
        // serverSocket was generated by this class, don't bother checking

        return serverSocket.accept();
    }

    /**
     * Perform extra processing on an accepted socket. Nothing needs to be done here.
     */
    public void postAccept(Socket acceptedSock) throws AXSecurityException, IOException {
    }

    /**
     * Retrieve list of ciphers supported by this factory.
     */
    public String[] getDefaultCipherSuites() {
        return o0OO.super__5(serverContext.getEnabledCipherSuiteList());
    }

    /**
     * Retrieve list of all ciphers supported by this factory.
     */
    public String[] getSupportedCipherSuites() {
        return o0OO.super__6();
    }

    /**
     * Returns the session information for the given socket.
     */
    public SSLInfo getSSLInfo(Socket sock) throws AXSecurityException
    {
        return o0OO.super__4(sock);
    }

    /**
     * Same rules as the client factory: options 1 to 4 are valid, and anything else throws. The
     * value is applied to the already configured server context.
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

        final CipherSuiteList ciphers = serverContext.getEnabledCipherSuiteList();
        // Iteration runs over a snapshot array, so removals from the live list are safe inside the
        // loop.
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
                    // Byte lengths: 16 is the 128-bit limit and 32 the 256-bit limit. Option 3
                    // removes exactly-16-byte keys, while option 2 keeps them.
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

            // In FIPS mode, suites outside the FIPS set are removed whatever strength option was
            // chosen.
            if (fipsMode && !o0OO.Ò00000.contains(cs)) {
                ciphers.remove(cs);
            }
        }

        ciphers.sort();

        serverContext.setEnabledCipherSuiteList(ciphers);
    }
}
