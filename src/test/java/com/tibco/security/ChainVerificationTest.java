/*
 * Checks CertChainVerifier.validateAndCompleteChain against three trust stores. A server
 * certificate alone is completed with its CA from the trusted store. A store holding only another
 * certificate rejects it. A lone self-signed certificate passes only when that same certificate is
 * trusted.
 */
package com.tibco.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ChainVerificationTest {

    @Test
    public void completesTrustedChainAndRefusesUntrusted() throws Exception {
        Cert[] server = CertUtils.streamToCerts(TestPki.open("server.pem"));
        TrustedCerts ca = TrustedCertsFactory.createTrustedCerts(TestPki.open("ca.pem"), null);
        // Only the server certificate is passed in; the returned chain has the trusted CA
        // appended, giving a length of 2.
        Cert[] chain = CertChainVerifier.validateAndCompleteChain(null, server, ca, null, false, null);
        assertEquals(2, chain.length);
        assertEquals("Test CA", chain[1].getRDNFromSubject("CN"));

        TrustedCerts rogue = TrustedCertsFactory.createTrustedCerts(TestPki.open("rogue.pem"), null);
        assertThrows(AXSecurityException.class,
                () -> CertChainVerifier.validateAndCompleteChain(null, server, rogue, null, false, null));
        // a lone self-signed certificate is accepted only when the store trusts it
        Cert[] selfSigned = CertUtils.streamToCerts(TestPki.open("rogue.pem"));
        assertThrows(AXSecurityException.class,
                () -> CertChainVerifier.validateAndCompleteChain(null, selfSigned, ca, null, false, null));
        assertEquals(1, CertChainVerifier.validateAndCompleteChain(null, selfSigned, rogue, null, false, null).length);
    }
}
