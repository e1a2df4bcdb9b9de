/*
 * Checks certificate parsing and naming on the keys TestPki generates: subject RDN lookup on the
 * server and CA certificates, a DN built from a map and its string form, and a trusted-certificate
 * set written as PKCS7 and read back.
 */
package com.tibco.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class CertificatesTest {

    @Test
    public void readsCertificatesDnAndTrustedCerts() throws Exception {
        Cert server = CertUtils.streamToCerts(TestPki.open("server.pem"))[0];
        assertEquals("localhost", server.getRDNFromSubject("CN"));
        Cert ca = CertFactory.createCert(TestPki.open("ca.pem"));
        assertEquals("Test CA", ca.getRDNFromSubject("CN"));
        // The CA's dname escaped this comma, so the lookup must return the value unescaped.
        assertEquals("Test, Inc", ca.getRDNFromSubject("O"));

        Map<String, String> parts = new HashMap<String, String>();
        parts.put(DN.CN, "Test, Inc");
        parts.put("EMAIL", "a@b.example");
        DN dn = new DN(parts);
        assertEquals("a@b.example", dn.getAttributeValue(DN.EMAIL));
        // The comma inside the CN value is expected backslash-escaped and the whole value quoted.
        assertTrue(dn.toString().contains("CN=\"Test\\, Inc\""));

        TrustedCerts trusted = TrustedCertsFactory.createTrustedCerts(TestPki.open("ca.pem"), null);
        ByteArrayOutputStream pkcs7 = new ByteArrayOutputStream();
        trusted.write(pkcs7, TrustedCertsFactory.PKCS7);
        TrustedCerts reread = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(pkcs7.toByteArray()), TrustedCertsFactory.PKCS7);
        // Looks up by the original certificate's subject name, so a match shows the PKCS7 round
        // trip kept it.
        Iterator<Cert> found = reread.getCertificates(trusted.getCertificateList()[0].getSubjectDN().getName());
        assertEquals(trusted.getCertificateList()[0], found.next());
        assertEquals(1, reread.getTrustAnchors().size());
    }
}
