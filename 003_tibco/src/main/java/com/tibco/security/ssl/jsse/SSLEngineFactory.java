package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers.CipherStrength;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.impl.j2se.KeyStoreIdentityImpl;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.diag.LogStreams;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.PrintStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

/**
 * Builds configured SSLEngines. An engine with an identity acts as server, and one without acts as
 * client.
 */
public class SSLEngineFactory {

    public SSLEngineFactory() {
        super();
    }

    /**
     *
     * @param id identity for the client. may be null for nonauthenticating clients
     * @param trustMgr certificate verifier. If both {@code id} and {@code trustMgr} are null, an NullPointerException is raised.
     * @param allowedCiphers the enum such as AllCiphers/NoEnportableCiphers etc.
     * @param logger If null, a default logger is used.
     * @return the configured SSLEngine. The client is in client mode if {@code identity} is null; otherwise, server mode.
     * @throws AXSecurityException for any error and no SSLEngine is returned.
     */
    public static SSLEngine createEngine(Identity id, CertificateVerifier trustMgr, CipherStrength allowedCiphers, PrintStream logger)
            throws AXSecurityException {
        // At least one of the identity and the verifier is required.
        if (id == null && trustMgr == null)
            throw new NullPointerException("Both identity and certificate verifier can't be null");
        if (logger == null)
            logger = LogStreams.createLoggingStream(SSLClient.class);
        try {
            SSLContext sctx = SSLContext.getInstance("TLS");
            TrustManager[] trust_managers = new TrustManager[]{ new CertChainTrustManager(trustMgr, logger) };
            KeyManagerFactory kmfact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The identity must be a KeyStoreIdentityImpl. Any other type fails the cast, and the
            // error is wrapped in AXSecurityException below.
            if (id != null) {
                KeyStore key_store =
                        ((KeyStoreIdentityImpl)id).getKeyStore();
                kmfact.init(key_store, id.getPassword());
            } else {
                kmfact.init(null, null);
            }
            sctx.init(kmfact.getKeyManagers(), trust_managers,
                      SecurityContext.getInstance().getSecureRandom());
            SSLEngine se = sctx.createSSLEngine();
            // In server mode, client certificates are required only when a verifier is given to
            // check them.
            if (id != null) {
                se.setUseClientMode(false);
                // Only need client authentication if there is certificate verifier.
                if (trustMgr != null)
                    se.setNeedClientAuth(true);
            }
            else
                se.setUseClientMode(true);
            // A null strength defaults to NoExportableCiphers. ClientSocketFactory instead
            // defaults to all suites.
            if (allowedCiphers == null)
                allowedCiphers = CipherStrength.NoExportableCiphers;
            se.setEnabledCipherSuites( JSSEUtil.convertCiphers(cipherSuitesFor(allowedCiphers)) );
            return se;
        }
        catch (Exception ex) {
            throw new AXSecurityException(ex);
        }
    }


    /**
     * Maps each strength to a cipher list from SSLFactory_jsse. A null argument throws
     * NullPointerException at the switch, but createEngine never passes null.
     */
    private static int[] cipherSuitesFor(CipherStrength cstrength) {
        switch (cstrength) {
        case AllCiphers:
            return SSLFactory_jsse.supportedCipherSuites;

        case NoExportableCiphers:
            return SSLFactory_jsse.cipherSuitesWithoutExportAndWeaker;

        case AtLeast128Bit:
            return SSLFactory_jsse.cipherSuitesWithoutBelow128Bit;

        case MoreThan128Bit:
            return SSLFactory_jsse.cipherSuitesWithout128BitAndBelow;

        case AtLeast256Bit:
            return SSLFactory_jsse.cipherSuitesWithoutBelow256Bit;

        default:
            throw new IllegalArgumentException(cstrength.toString());
        }
    }
}
