/*
 * Builds and holds an iaik SSLServerContext from an Identity and cipher settings, and creates iaik
 * SSL server sockets that share it. configure must run before any socket creation or cipher query,
 * because those read serverContext. configure installs the encryption and signing credentials that
 * are present and picks enabled suites from the given codes or the supported list. It also strips
 * RSA suites when the signing certificate uses DSA, and attaches a ChainVerifierAdapter when
 * client certificates are required. setDisabledCiphers later narrows the enabled suites in the
 * same context by strength and FIPS mode.
 */
package com.tibco.security.ssl.entrust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.diag.LogStreams;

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
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entrust (iaik) implementation of SSLServer.
 */
public class SSLServerFactory extends SSLServerSocketFactory implements SSLServer {

    /**
     * Replaced by a new context on each configure call, and null before the first one.
     */
    SSLServerContext serverContext;
    Identity identity;

    private final Logger log = LoggerFactory.getLogger("com.tibco.security.ssl");

    /**
     * Strength level from 0 to 4, last passed to setDisabledCiphers. 0 removes nothing by
     * strength.
     */
    private int disabledCiphers = 0;

    public void configure(Identity identity, CertificateVerifier verifier,
                          boolean requireClientCert,
                          int ciphers[],
                          PrintStream debugStream) throws AXSecurityException {
        if (debugStream == null) {
            // Route iaik debug output to a logging stream.
            debugStream = LogStreams.createLoggingStream(SSLServer.class);
        }

        this.identity = identity;
        serverContext = new SSLServerContext();
        Cert[] encCharArray = null;
        Cert[] sigCharArray = null;
        PK encKey = null;
        PK sigKey = null;

        // Either credential may be missing. Its exception is swallowed and that key stays null, so
        // the context may end up with encryption only, signing only, both, or none.
        try {
            encCharArray = this.identity.getEncryptionCertChain();
            encKey = this.identity.getEncryptionKey();
        } catch (AXSecurityException ase) {
            // perhaps we only have a signing key.  continue.
        }

        try {
            sigCharArray = this.identity.getSigningCertChain();
            sigKey = this.identity.getSigningKey();
        } catch (AXSecurityException ase) {
            // perhaps we only have an encryption key.  continue.
        }

        boolean dsaSigning = false;
        if (encKey != null) {
            if (debugStream != null) debugStream.println("setting encryption key");
            KeyAndCert kAndC = new KeyAndCert(CertUtils.convertCertificateList(encCharArray),
                                              encKey.getPrivateKey());
            // The encryption credential is added with the value 257; an RSA signing credential
            // below uses 1.
            serverContext.addServerCredentials(kAndC, 257);
        }

        if (sigKey != null) {
            if (debugStream != null) debugStream.println("setting signing key");
            // Checks, case-insensitively, whether "DSA" appears in the signature algorithm name of
            // the first certificate in the signing chain. SHA1withDSA and SHA256withECDSA both
            // match, while SHA256withRSA does not.
            dsaSigning = (sigCharArray[0].getCertificate().getSigAlgName().toUpperCase().indexOf("DSA") != -1);
            if (dsaSigning) {
                // DSA credentials go through the two-argument overload, without a KeyAndCert.
                serverContext.addServerCredentials(
                    CertUtils.convertCertificateList(sigCharArray),
                    sigKey.getPrivateKey());
            }
            else {
                KeyAndCert kAndC = new KeyAndCert(CertUtils.convertCertificateList(sigCharArray),
                                           sigKey.getPrivateKey());
                serverContext.addServerCredentials(kAndC, 1);
            }
        }

        // This only sets whether a certificate is requested. A chain verifier is attached further
        // down only when it is true.
        serverContext.setRequestClientCertificate(requireClientCert);

        if (ciphers != null) {
            // only set ciphers that are explicitly provided
            serverContext.setEnabledCipherSuites(CipherSuiteUtil.toCipherSuites(ciphers));
        } else {
            // With no explicit list, every supported code is enabled, already filtered to FIPS
            // suites in FIPS mode by toCipherSuites. updateCipherSuites is called only on this
            // path.
            serverContext.setEnabledCipherSuites(CipherSuiteUtil.toCipherSuites(SSLFactory_entrust6.supportedCipherSuites));
            serverContext.updateCipherSuites();
        }

        // a dsaSigning key will cause RSA key exchange cipher suites to be
        // chosen for which there are no private keys, so exclude them.
        if (dsaSigning) {
            CipherSuiteList suites = serverContext.getEnabledCipherSuiteList();
            Vector<CipherSuite> remove = new Vector<CipherSuite>();
            for(Enumeration<CipherSuite> it = suites.elements(); it.hasMoreElements(); ) {
                CipherSuite cipherSuite = it.nextElement();
                String cipherSuiteName = cipherSuite.getName();
                if (cipherSuiteName == null)
                    continue;
                // Any suite whose name contains RSA is dropped, including DHE_RSA ones. For
                // example, TLS_DHE_RSA_WITH_AES_128_CBC_SHA goes while
                // TLS_DHE_DSS_WITH_AES_128_CBC_SHA stays; suites with null names are skipped.
                if (cipherSuiteName.toUpperCase().indexOf("RSA") != -1)
                    remove.add(cipherSuite);
            }
            if (remove.size() > 0) {
                // Removals are collected first and applied after the enumeration finishes, so the
                // list is not changed while it is being enumerated.
                for (CipherSuite s : remove)
                    suites.remove(s);
                serverContext.setEnabledCipherSuiteList(suites);
            }
        }

        if (requireClientCert) {
            // The adapter constructor calls methods on verifier, so verifier must be non-null
            // whenever a client certificate is required. serverSide is false, so that with default
            // authentication off its verifyChain checks the peer through verifyClient.
            serverContext.setChainVerifier(new ChainVerifierAdapter(verifier, debugStream, false));
        }

        if (debugStream != null) {
            serverContext.setDebugStream(debugStream);
        }
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // All three overloads hand the shared serverContext to the new socket, so configure must
        // run before any of them.
        return new SSLServerSocket(port, serverContext);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocket(port, backlog, serverContext);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress adr) throws IOException {
        return new SSLServerSocket(port, backlog, adr, serverContext);
    }

    @Override
    public Socket accept(ServerSocket _serv) throws AXSecurityException, IOException {
        return _serv.accept();
    }

    /**
     * No per-connection work is done after accept in this implementation.
     */
    @Override
    public void postAccept(Socket sock) throws AXSecurityException, IOException {
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the algorithm names of the currently enabled suites, reflecting configure and
        // any later restriction. Names can repeat.
        return CipherSuiteUtil.toNames(serverContext.getEnabledCipherSuiteList());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteUtil.getSupportedNames();
    }

    @Override
    public SSLInfo getSSLInfo(Socket rsock) throws AXSecurityException {
        return CipherSuiteUtil.getConnectionInfo(rsock);
    }

    @Override
    public void setDisabledCiphers(int ciphers) {
        // The level is stored before restrictCiphers runs, so a value outside 0 to 4 is kept even
        // though restrictCiphers then throws IllegalArgumentException.
        disabledCiphers = ciphers;
        restrictCiphers();
    }

    @Override
    public int getDisabledCiphers() {
        return disabledCiphers;
    }

    private void restrictCiphers() {
        // Works from the currently enabled list, so it can only remove suites. Raising the level
        // removes more, but lowering it later does not bring suites back.
        boolean isFips = SecurityContext.getInstance().isFIPSMode();
        if (log.isDebugEnabled()) log.debug(
                "Restricting ciphers to " + disabledCiphers + ", i.e. " +
                RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers) +
                (isFips ? "; intersecting with FIPS ciphers" : ""));
        CipherSuiteList cipherSuites = serverContext.getEnabledCipherSuiteList();
        // Using toArray() here so we can iterate and modify the underlying set at the same time.
        CipherSuite[] current = cipherSuites.toArray();

        for (int ix = 0; ix < current.length; ix++) {
            CipherSuite cipherSuite = current[ix];
            // Level 1 drops exportable suites, 2 drops key lengths below 16, 3 also drops exactly
            // 16, and 4 drops below 32. For example, a suite with key length 16 survives level 2
            // but is removed at level 3.
            switch (disabledCiphers) {
                case 0:
                    break;
                case 1:
                    if (cipherSuite.isExportable())
                        cipherSuites.remove(cipherSuite);
                    break;
                case 2:
                    if (cipherSuite.getKeyLength() < 16)
                        cipherSuites.remove(cipherSuite);
                    break;
                case 3:
                    if (cipherSuite.getKeyLength() <= 16)
                        cipherSuites.remove(cipherSuite);
                    break;
                case 4:
                    if (cipherSuite.getKeyLength() < 32)
                        cipherSuites.remove(cipherSuite);
                    break;
                default:
                    // Thrown at the first suite examined. With an empty enabled list the loop
                    // never runs, so an invalid level passes without error.
                    throw new IllegalArgumentException("Unknown option " + disabledCiphers);
            }

            // The FIPS filter applies at every level, including 0, and can remove a suite the
            // strength rule has just removed; removing it twice is harmless.
            if (isFips && !CipherSuiteUtil.fipsCipherSuites.contains(cipherSuite))
                cipherSuites.remove(cipherSuite);
        }

        // The pruned list is sorted and written back into the context.
        cipherSuites.sort();
        serverContext.setEnabledCipherSuiteList(cipherSuites);

    }
}
