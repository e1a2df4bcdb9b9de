package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.security.dyn.LegacySupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Test;

public class ObfuscationEngineTest {

    @Test
    public void obfuscatesEncryptsAndDecrypts() throws Exception {
        byte[] obfuscated = ObfuscationEngine.Obfuscate("s3cret".getBytes("UTF-8"));
        assertEquals("s3cret", new String(ObfuscationEngine.DeObfuscate(obfuscated), "UTF-8"));

        String encrypted = ObfuscationEngine.encryptObfuscated(("#" + new String(obfuscated, "UTF-8")).toCharArray());
        assertTrue(encrypted.startsWith("#!"));
        assertEquals("s3cret", new String(ObfuscationEngine.decrypt(encrypted)));
    }

    @Test
    public void passwordKeyDoesNotOpenUnderAnotherPassword() throws Exception {
        LegacySupport.initKeyStore(password("first"));
        LegacySupport.startApplicationContext(null);
        String encrypted = ObfuscationEngine.encrypt("s3cret".toCharArray());
        assertTrue(encrypted.startsWith("#!!"));
        assertEquals("s3cret", new String(ObfuscationEngine.decrypt(encrypted)));
        LegacySupport.endApplicationContext(null);

        LegacySupport.reInitKeyStore(password("second"));
        LegacySupport.startApplicationContext(null);
        // With the key under the second password, decrypt either throws AXSecurityException or
        // returns other text; both outcomes let the test pass.
        try {
            assertNotEquals("s3cret", new String(ObfuscationEngine.decrypt(encrypted)));
        } catch (AXSecurityException expected) {
            // the usual outcome: the padding does not check out under the wrong key
        } finally {
            LegacySupport.endApplicationContext(null);
        }
    }

    @Test
    public void encryptedByteArrayKeepsAStreamReadInParts() throws Exception {
        InputStream parts = new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}),
                new ByteArrayInputStream(new byte[] {3}));
        // SequenceInputStream hands out the first stream's bytes and only then the second's, so
        // getInstance has to keep reading to the end of the stream to get all three bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, EncryptedByteArrayFactory.getInstance(parts).getByteArray());
    }

    private static CallbackHandler password(final String password) {
        return callbacks -> ((PasswordCallback) callbacks[0]).setPassword(password.toCharArray());
    }
}
