package com.tibco.security.dyn.crypto;

import static org.junit.Assert.assertEquals;

import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.dyn.EncryptorFactory;

import org.junit.Test;

public class SeededEncryptionTest {

    /** Text from the locally derived encryptor carries the seed flag; the decryptor on the same key reads past it. */
    @Test
    public void locallyDerivedTextDecrypts() throws Exception {
        String encrypted = EncryptorFactory.newLocallyDerived().newEncryptor().encrypt("s3cret".toCharArray());
        byte[] key = new byte[16];
        byte version = EncryptionKeys.fillSeedHash(key);
        assertEquals("s3cret", new String(new VersionedDecryptor(EncryptedByteArrayFactory.getInstace(key), version).decrypt(encrypted)));
    }
}
