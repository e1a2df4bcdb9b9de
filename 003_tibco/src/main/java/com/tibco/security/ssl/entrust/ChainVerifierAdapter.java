/*
 * Connects iaik's SSL chain checking to the program's CertificateVerifier. The constructor loads
 * the verifier's trusted certificates into the inherited iaik verifier. verifyChain then passes
 * each peer chain either to iaik's own verifyChain or, by the serverSide flag, to verifyServer or
 * verifyClient. When CertChainVerifier.IMPLICIT_CA_CHAIN is set, each verify method validates
 * through the JDK path. Otherwise it converts the chain to Cert objects, traces it, optionally
 * runs the inherited iaik check, and then has the CertificateVerifier authenticate the peer.
 * Failures come back as false rather than as exceptions, with details written to debugStream when
 * one is set.
 */
package com.tibco.security.ssl.entrust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.CertificateVerifier;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class ChainVerifierAdapter extends ChainVerifier {
    CertificateVerifier verifier;
    /**
     * Read once from the verifier in the constructor. When true, verifyChain hands the whole
     * decision to the inherited logic, and the verify methods also run the inherited check before
     * the CertificateVerifier.
     */
    boolean performDefaultAuth;
    /**
     * Chooses which verify method verifyChain calls when default authentication is off: true
     * checks the peer as a server, false as a client.
     */
    boolean serverSide;
    PrintStream debugStream;
    /**
     * Kept so the IMPLICIT_CA_CHAIN path can pass the same trust store to
     * CertChainVerifier.chain_validate_jdk.
     */
    private final TrustedCerts trustedCerts;

    public ChainVerifierAdapter(CertificateVerifier cv, PrintStream debugStream,
                                boolean _server) throws AXSecurityException {
        this.verifier = cv;
        this.serverSide = _server;
        this.performDefaultAuth = cv.performDefaultAuthentication();
        this.debugStream = debugStream;
        this.trustedCerts = cv.getTrustedCerts();
        // With no trusted-certificate store, this constructor adds no certificates to the
        // inherited verifier.
        if (cv != null && trustedCerts != null) {
            Cert[] charArray = trustedCerts.getCertificateList();
            for (int i = 0; i < charArray.length; i++) {
                // Each Cert's contents are cast to X509Certificate, so a Cert holding any other
                // type makes the constructor throw ClassCastException.
                this.addTrustedCertificate((X509Certificate) charArray[i].getContents());
            }
        }
    }

    /**
     * Always reports an empty set, even when trusted certificates were added in the constructor.
     */
    public Enumeration<Principal> getTrustedPrincipals() {
        return EmptyEnumeration.getEmpty();
    }

    public Principal[] getTrustedPrincipalsArray() {
        return new Principal[0];
    }

    /**
     * This function is called when a client certificate chain should be
     * verified.
     *
     * @param  _chain  The client certificate chain.
     * @param  _transport  The SSLTransport object that can be used to get additional
     *                     information about the SSL connection.
     * @return  The function should return true if the client should be trusted, false
     *          if the connection should be aborted.
     */
    @Override
    protected boolean verifyClient(X509Certificate[] _chain,
                                   SSLTransport _transport) {
        try {
            // A client that sends no certificate is rejected before any verifier is consulted.
            if (_chain == null) {
                if (debugStream != null) {
                    debugStream.println("Error: expected a client certificate, no certificate received");
                }
                return false;
            }
            // In implicit-CA mode the chain is validated by the JDK path against trustedCerts, and
            // the verifier then authenticates it. Any AXSecurityException from either call is
            // caught below and becomes false.
            if (CertChainVerifier.IMPLICIT_CA_CHAIN) {
                CertChainVerifier.chain_validate_jdk(_chain, trustedCerts, false);
                if (verifier != null) verifier.authenticateClient(CertUtils.convertCertificateList(_chain));

                return true;
            }
            Cert[] newChain = CertUtils.convertCertificateList(_chain);

            // trace receives the converted chain before any check runs, so it also sees chains
            // that are rejected later.
            if (verifier != null) verifier.trace(newChain);

            if (performDefaultAuth) {
                boolean ok = super.verifyClient(_chain, _transport);
                if (!ok) {
                    if (debugStream != null) {
                        debugStream.println("Entrust chain verification failed for client");
                    }
                    return false;
                }
                if (debugStream != null) {
                    debugStream.println("Entrust chain verification ok");
                }
            }
            // Without a CertificateVerifier, passing the default check, or skipping it, is enough
            // to accept the client.
            if (verifier == null) {
                return true;
            }
            // authenticateClient signals rejection by throwing AXSecurityException, which the
            // catch below turns into false.
            verifier.authenticateClient(newChain);
            if (debugStream != null) {
                debugStream.println("client verification ok");
            }
            return true;
        } catch (AXSecurityException ce) {
            if (debugStream != null) {
                debugStream.println("client verification failed:");
                ce.printStackTrace(debugStream);
            }
            return false;
        }
    }

    /**
     * This function is called when a server certificate chain should be
     * verified.
     *
     * @param  _chain  The server certificate chain.
     * @param  _transport  The SSLTransport object that can be used to get additional
     *                     information about the SSL connection.
     * @return  The function should return true if the server should be trusted, false
     *          if the connection should be aborted.
     */
    @Override
    protected boolean verifyServer(X509Certificate[] _chain,
                                   SSLTransport _transport) {
        try {
            // Same implicit-CA path as for clients, except that each certificate is first
            // re-parsed from its DER encoding by the JDK X.509 CertificateFactory. A parse failure
            // is caught as CertificateException.
            if (CertChainVerifier.IMPLICIT_CA_CHAIN) {
                final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

                System.out.println(certFactory.getProvider());
                X509Certificate[] chain2 = new X509Certificate[_chain.length];
                for (int i = 0; i < _chain.length; i++) {
                    InputStream bs = new ByteArrayInputStream(_chain[i].getEncoded());

                    chain2[i] = (X509Certificate) certFactory.generateCertificate(bs);
                }
                CertChainVerifier.chain_validate_jdk(chain2, trustedCerts, false);
                // The verifier authenticates the original iaik chain, not the re-parsed chain2.
                if (verifier != null) verifier.authenticateServer(CertUtils.convertCertificateList(_chain));

                return true;
            }

            Cert[] newChain = CertUtils.convertCertificateList(_chain);

            if (verifier != null) verifier.trace(newChain);

            if (performDefaultAuth) {
                boolean ok = super.verifyServer(_chain, _transport);
                if (!ok) {
                    if (debugStream != null) {
                        debugStream.println(
                            "Entrust chain verification failed for server");
                    }
                    return false;
                }
                if (debugStream != null) {
                    debugStream.println("Entrust chain verification ok");
                }
            }

            // Without a CertificateVerifier, passing the default check, or skipping it, is enough
            // to accept the server.
            if (verifier == null) {
                return true;
            }

            // Rejection arrives as AXSecurityException and is caught below.
            verifier.authenticateServer(newChain);
            if (debugStream != null) {
                debugStream.println("server verification ok");
            }
            return true;
        } catch (CertificateException cce) {
            if (debugStream != null) {
                debugStream.println("server verification failed:");
                cce.printStackTrace(debugStream);
            }
            return false;
        } catch (AXSecurityException se) {
            if (debugStream != null) {
                debugStream.println("server verification failed:");
                se.printStackTrace(debugStream);
            }
            return false;
        }
    }

    @Override
    public boolean verifyChain(X509Certificate[] _chain, SSLTransport _transport) {
        if (performDefaultAuth) {
            return super.verifyChain(_chain, _transport);
        }

        // SSLServerFactory builds this adapter with serverSide false, so when default
        // authentication is off its peers go through verifyClient.
        if (serverSide) {
            return verifyServer(_chain, _transport);
        }
        return verifyClient(_chain, _transport);
    }
}
