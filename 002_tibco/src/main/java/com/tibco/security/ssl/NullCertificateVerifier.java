/*
 * Accepts any peer certificate array without checks, returning it as given, and exposes a
 * trusted-certificate store built empty at construction.
 */
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

public class NullCertificateVerifier implements CertificateVerifier {
    public NullCertificateVerifier() {
        try {
            // If building the empty store throws, the exception is ignored and trustedCerts stays
            // null.
            trustedCerts = TrustedCertsFactory.createTrustedCerts(new Cert[0]);
        } catch (AXSecurityException axsecurityexception) {
            // ignore because shouldn't be possible
        }
    }

    public void trace(Cert[] certs) {

    }

    @Override
    public Cert[] authenticateServer(Cert[] cl) throws AXSecurityException {
        // No validation happens here, and a null array is returned unchanged.
        return cl;
    }

    @Override
    public Cert[] authenticateClient(Cert[] cl) throws AXSecurityException {
        return cl;
    }

    public TrustedCerts getTrustedCerts() {
        return trustedCerts;
    }

    @Override
    public boolean performDefaultAuthentication() {
        return false;
    }

    TrustedCerts trustedCerts;
}
