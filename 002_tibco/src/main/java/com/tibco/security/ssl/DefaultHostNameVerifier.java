/*
 * Matches a server's leaf certificate (certs[0]) against an expected host name and, optionally,
 * against a given certificate. The host check compares the subject CN; the certificate check
 * compares subject DN and then issuer DN, and any mismatch throws.
 */
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.security.Principal;

public class DefaultHostNameVerifier implements HostNameVerifier {
    public void verify(Cert[] certs, Cert cert, String s)
            throws AXSecurityException {
        if (s != null) {
            // The CN must equal the expected host exactly, using case-sensitive String.equals.
            if (!certs[0].getRDNFromSubject("CN").equals(s)) {
                throw new AXSecurityException(
                        "server certificate did not match expected hostname " + s);
            }
            // When a host was given and matched, a null certificate ends the check successfully.
            if (cert == null) {
                return;
            }
        }
        // This point is reached with a null host whatever the certificate is, so the DN
        // comparisons run in that case too.
        if (!cert.getSubjectDN().equals(certs[0].getSubjectDN())) {
            throw new AXSecurityException("Client certificate DN ("
                    + cert.getSubjectDN() + "\" does not match server SSL DN \""
                    + certs[0].getSubjectDN() + ")");
        }
        Principal principal = cert.getIssuerDN();
        Principal principal1 = certs[0].getIssuerDN();
        if (!principal.equals(principal1)) {
            throw new AXSecurityException("SSL client certificate CA DN \""
                    + principal1 + "\" does not match trading partner SSL CA DN \""
                    + principal + "\"");
        }
    }
}
