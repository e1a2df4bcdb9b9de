/*
 * Checks that IdentityFactory builds an Identity whose private key and first chain certificate
 * belong together. The first case loads the server PKCS12 file; the second uses a KeyStore that
 * also holds a key entry copied in from rogue.p12. The shared helper proves the pairing by signing
 * one byte and verifying the signature with that certificate.
 */
package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.Signature;

import org.junit.Test;

public class IdentityTest {

    @Test
    public void loadsIdentityFromPkcs12KeyStore() throws Exception {
        Identity id = IdentityFactory.createIdentity(TestPki.open("server.p12"), IdentityFactory.PKCS12, TestPki.PASSWORD);
        Cert[] chain = id.getSigningCertChain();
        assertEquals(2, chain.length);
        assertEquals("localhost", chain[0].getRDNFromSubject("CN"));
        assertSignsForItsCertificate(id);
    }

    @Test
    public void keyStoreWithTwoKeyEntriesGivesAMatchingKeyAndCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(TestPki.open("server.p12"), TestPki.PASSWORD);
        KeyStore rogue = KeyStore.getInstance("PKCS12");
        rogue.load(TestPki.open("rogue.p12"), TestPki.PASSWORD);
        // Both entries are protected by TestPki.PASSWORD, so either key opens with the password
        // the Identity is created with. The helper then checks that the key chosen still matches
        // the certificate chosen.
        store.setKeyEntry("rogue", rogue.getKey("rogue", TestPki.PASSWORD), TestPki.PASSWORD,
                rogue.getCertificateChain("rogue"));

        Identity id = IdentityFactory.createIdentity(store, TestPki.PASSWORD);
        assertArrayEquals(TestPki.PASSWORD, id.getPassword());
        assertSignsForItsCertificate(id);
    }

    /** The signing key is the one the first certificate of the signing chain was issued for. */
    private static void assertSignsForItsCertificate(Identity id) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(id.getSigningKey().getPrivateKey());
        signer.update(new byte[] {42});
        byte[] signature = signer.sign();
        signer.initVerify(id.getSigningCertChain()[0].getCertificate());
        signer.update(new byte[] {42});
        assertTrue(signer.verify(signature));
    }
}
