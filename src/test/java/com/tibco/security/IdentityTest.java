package com.tibco.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Signature;

import org.junit.Test;

public class IdentityTest {

    @Test
    public void loadsIdentityFromPkcs12KeyStore() throws Exception {
        Identity id = IdentityFactory.createIdentity(TestPki.open("server.p12"), IdentityFactory.PKCS12, TestPki.PASSWORD);
        Cert[] chain = id.getSigningCertChain();
        assertEquals(2, chain.length);
        assertEquals("localhost", chain[0].getRDNFromSubject("CN"));

        // the key is the one the certificate was issued for
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(id.getSigningKey().getPrivateKey());
        signer.update(new byte[] {42});
        byte[] signature = signer.sign();
        signer.initVerify(chain[0].getCertificate());
        signer.update(new byte[] {42});
        assertTrue(signer.verify(signature));
    }
}
