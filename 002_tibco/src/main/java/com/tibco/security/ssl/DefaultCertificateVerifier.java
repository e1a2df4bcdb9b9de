/*
 * Checks peer certificate chains against a configured trusted-certificate store, handing chain
 * completion and validation, with optional OCSP checking, to CertChainVerifier. Both
 * authentication paths reject up front when the store is null or empty. Server authentication also
 * runs a host name verifier, but only after setHostNameVerifier has stored one together with a
 * client certificate and expected host.
 */
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ocsp.OCSPProvider;

import java.io.PrintStream;

/**
 * @deprecated This class may not be supported in future releases.
 */
@Deprecated
public class DefaultCertificateVerifier implements CertificateVerifier {

    public DefaultCertificateVerifier(TrustedCerts tc, OCSPProvider ocspp)
            throws AXSecurityException {
        this(null, tc, ocspp);
    }

    public DefaultCertificateVerifier(PrintStream out, TrustedCerts tc,
            OCSPProvider ocspp) throws AXSecurityException {
        // A null stream falls back to the log stream registered for CertificateVerifier, so
        // diagnostics always have somewhere to go.
        printStream = out == null ? Log.getPrintStream(CertificateVerifier.class)
                : out;
        trustedCerts = tc;
        ocspProvider = ocspp;
    }

    public void trace(Cert[] certs) {

    }

    public void setHostNameVerifier(HostNameVerifier verifier, Cert cert,
            String s) {
        hostNameVerifier = verifier;
        clientCert = cert;
        expectedHost = s;
    }

    public Cert[] authenticateServer(Cert[] certs) throws AXSecurityException {
        // An empty trust list leaves nothing to anchor a chain to, so it fails here before any
        // validation work.
        if (trustedCerts == null || trustedCerts.getCertificateList().length == 0)
            throw new AXSecurityException(
                    "server authentication failed: no trusted certificates");

        // The host name check only runs if chain validation did not throw, and it sees the
        // certificates as received rather than the completed chain that is returned.
        Cert[] cl = CertChainVerifier.validateAndCompleteChain(printStream, certs, trustedCerts, null, false, ocspProvider);
        if (hostNameVerifier != null) {
            hostNameVerifier.verify(certs, clientCert, expectedHost);
        }
        return cl;
    }

    public Cert[] authenticateClient(Cert[] certs) throws AXSecurityException {
        if (trustedCerts == null || trustedCerts.getCertificateList().length == 0)
            throw new AXSecurityException(
                    "client authentication failed: no trusted certificates");
        return CertChainVerifier.validateAndCompleteChain(printStream, certs, trustedCerts, null, false, ocspProvider);
    }

    public TrustedCerts getTrustedCerts() {
        return trustedCerts;
    }

    public boolean performDefaultAuthentication() {
        return false;
    }

    final PrintStream printStream;
    final TrustedCerts trustedCerts;
    Cert cert;
    /**
     * These stay null until setHostNameVerifier is called, so by default server authentication
     * skips the host check.
     */
    Cert clientCert = null;

    String expectedHost = null;
    final OCSPProvider ocspProvider;
    HostNameVerifier hostNameVerifier = null;
}
