/*
 * Extends the default verifier so that a peer presenting one self-signed certificate is accepted
 * by direct lookup in the trusted store instead of chain validation. Such a certificate must first
 * pass checkValid (validity dates, its own signature, optional OCSP) and then match a stored entry
 * in isTrusted. Chains of any other length, and single certificates whose issuer differs from
 * their subject, go to the superclass unchanged.
 */
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ocsp.OCSPProvider;

import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class ExtendedCertificateVerifier extends DefaultCertificateVerifier {

    public ExtendedCertificateVerifier(TrustedCerts tc, OCSPProvider ocspp)
            throws AXSecurityException {
        this(null, tc, ocspp);
    }

    public ExtendedCertificateVerifier(PrintStream out, TrustedCerts tc,
            OCSPProvider ocspp) throws AXSecurityException {
        super(out, tc, ocspp);
    }

    @Override
    public Cert[] authenticateServer(Cert[] certs) throws AXSecurityException {

        // Only a lone certificate can take the self-signed shortcut; longer chains skip straight
        // to the superclass call below.
        if (certs.length == 1) {
            if (trustedCerts == null || trustedCerts.getCertificateList().length == 0)
                throw new AXSecurityException(
                        "server authentication failed: no trusted certificates");

            Cert cert = certs[0];
            // A certificate counts as self-signed here when its issuer DN equals its subject DN.
            if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
                // checkValid throws on failure rather than returning false, so an expired or badly
                // signed certificate never reaches the trust lookup.
                checkValid(cert);
                if (isTrusted(cert)) {
                    if (hostNameVerifier != null) {
                        hostNameVerifier.verify(certs, this.cert, hostName);
                    }
                    // The input array is returned as is; no chain completion happens on this path.
                    return certs;
                } else
                    throw new AXSecurityException(
                            "server authentication failed: self-signed certificate not in trusted store");
            }
        }
        return super.authenticateServer(certs);
    }

    @Override
    public Cert[] authenticateClient(Cert[] certs) throws AXSecurityException {

        if (certs.length == 1) {
            if (trustedCerts == null || trustedCerts.getCertificateList().length == 0)
                throw new AXSecurityException(
                        "client authentication failed: no trusted certificates");

            Cert cert = certs[0];
            if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
                checkValid(cert);
                if (isTrusted(cert)) {
                    return certs;
                } else {
                    // The rejected certificate is printed before failing, but only when a stream
                    // is available.
                    if (printStream != null) {
                        printStream.print("Not-trusted certificate: ");
                        printStream.print(cert);
                    }
                    throw new AXSecurityException(
                            "client authentication failed: self-signed certificate not in trusted store");
                }
            }
        }
        return super.authenticateClient(certs);
    }

    protected boolean checkValid(Cert cert) throws AXSecurityException {

        try {
            // checkValidity tests the dates against the current time, and verifying with the
            // certificate's own public key confirms that it really signed itself.
            cert.getCertificate().checkValidity();
            cert.getCertificate().verify(cert.getCertificate().getPublicKey());
            if (ocspProvider != null) {
                Cert[] cl = { cert };
                // OCSP validation receives a one-element list holding just this certificate.
                ocspProvider.doOCSPValidation(null, cl);
            }
        } catch (Exception ex) {
            // Every failure, including an OCSP error, is wrapped, so the true below is only
            // returned on success.
            throw new AXSecurityException(ex);
        }
        return true;
    }

    protected boolean isTrusted(Cert clientCert) throws AXSecurityException {

        boolean found = false;
        X509Certificate cert = clientCert.getCertificate();

        Cert[] tcl = trustedCerts.getCertificateList();
        for (Cert trustedCert : tcl) {
            X509Certificate trustedx509 = trustedCert.getCertificate();
            // All four must match: serial number, subject DN, issuer DN and fingerprint bytes. For
            // example, a reissued certificate with the same subject but a new serial number is not
            // trusted.
            if (cert.getSerialNumber().equals(trustedx509.getSerialNumber())
                    && cert.getSubjectDN().equals(trustedCert.getSubjectDN())
                    && cert.getIssuerDN().equals(trustedCert.getIssuerDN())
                    && Arrays.equals(clientCert.getFingerprint(),
                            trustedCert.getFingerprint())) {
                found = true;
                break;
            }
        }
        // Stays false when no entry matches; callers have already rejected an empty store.
        return found;

    }
}
