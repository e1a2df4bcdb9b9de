/*
 * Checks Hasher in two ways. Digests from getHashDigest, both default and MD5, must verify the
 * right password and reject a one-character change. generateHash must equal what the JDK's own
 * SecretKeyFactory and MessageDigest give.
 */
package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class HasherTest {

    @Test
    public void hashesAndVerifies() throws Exception {
        String sha1 = Hasher.getHashDigest("s3cret");
        assertTrue(Hasher.isValidHashString(sha1));
        assertTrue(Hasher.compareHash("s3cret", sha1));
        assertFalse(Hasher.compareHash("s3cre7", sha1));

        String md5 = Hasher.getHashDigest("s3cret", Hasher.MD5_ALGORITHM);
        assertTrue(Hasher.compareHash("s3cret", md5));
        assertFalse(Hasher.compareHash("s3cre7", md5));

        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        // The expected bytes come from the JDK's PBKDF2 with the same salt, 1000 iterations and a
        // 256-bit key.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("s3cret".toCharArray(), salt, 1000, 256)).getEncoded();
        assertArrayEquals(expected, Hasher.generateHash(1000, salt, Hasher.PBKDF2WithHmacSHA256, "s3cret".toCharArray()));

        // a non-ASCII password is hashed as its UTF-8 bytes
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update("Gr\u00fc\u00dfe aus K\u00f6ln".getBytes(StandardCharsets.UTF_8));
        // One iteration is expected to be a single SHA-256 over the password's UTF-8 bytes
        // followed by the salt, since digest(salt) adds the salt last.
        assertArrayEquals(sha256.digest(salt), Hasher.generateHash(1, salt, Hasher.SHA256, "Gr\u00fc\u00dfe aus K\u00f6ln".toCharArray()));
    }
}
