/*
 * Holds a symmetric key as an EncryptedByteArray and uses it in three ways: to encrypt secret char
 * arrays into strings prefixed "#!!", to export the key as a "#!#" string for local use, or to
 * wrap it under a certificate's public key for a remote party. Each of these operations first
 * calls checkNotDestroyed. destroy wipes the stored key and sets the flag, so any later operation
 * throws IllegalStateException.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.dyn.Encryptor;
import com.tibco.security.impl.E;
import com.tibco.security.impl.F;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * An encryptor holding a symmetric key until it is destroyed.
 * 
 */
class EncryptorImpl implements Encryptor {

    private final EncryptedByteArray encryptedKey;

    /**
     * Zero selects the F rename mode 2 path; any other value is passed as a one-byte array to
     * HashCodeUtil.concatenate64, together with the mode 0 output.
     */
    private final byte seedFlag;

    private boolean destroyed = false;

    /**
     * 
     * @param encryptedKey the key
     * @param seedFlag the seed flag used in building the key
     */
    public EncryptorImpl(final EncryptedByteArray encryptedKey, final byte seedFlag) {
        this.encryptedKey = encryptedKey;
        this.seedFlag = seedFlag;
    }

    /**
     * {@inheritDoc}
     */
    public String encrypt(final char[] secrets) {
        this.checkNotDestroyed();

        byte[] key = null;

        try {
            key = this.encryptedKey.getByteArray();
            if (this.seedFlag == 0) {
                return "#!!" + E.o00000(F.getInstance().rename(secrets, 2, key));
            } else {
                return "#!!" + HashCodeUtil.concatenate64(new byte[]{this.seedFlag}, F.getInstance().rename(secrets, 0, key));
            }
        } catch (final AXSecurityException ex) {
            // The checked exception is rethrown unchecked because encrypt declares none.
            throw new RuntimeException(ex);
        } finally {
            // This runs on success and on failure alike, so the caller's secrets array is always
            // cleared and cannot be reused after the call.
            TibcryptUtil.wipe(secrets);
            TibcryptUtil.wipe(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getKeyForLocal() throws UnsupportedOperationException {
        this.checkNotDestroyed();

        try {
            return "#!#" + E.o00000(KeyUtil.encodeKey(this.encryptedKey.getByteArray()));
        } catch (final AXSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getKeyForRemote(final X509Certificate wrappingKey) throws AXSecurityException, UnsupportedOperationException {
        this.checkNotDestroyed();

        final String algorithm = wrappingKey.getPublicKey().getAlgorithm();
        try {
            final Cipher cipher;
            // RSA gets an explicit ECB/PKCS1 transformation. Other algorithm names go to
            // Cipher.getInstance unchanged, and any failure there surfaces as AXSecurityException.
            if ("RSA".equals(algorithm)) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            } else {
                cipher = Cipher.getInstance(algorithm);
            }
            cipher.init(Cipher.WRAP_MODE, wrappingKey);
            return cipher.wrap(new RawSecretKey(this.encryptedKey.getByteArray()));
        } catch (final Exception ex) {
            throw new AXSecurityException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void destroy() {
        // destroy does not check the flag, so calling it again simply wipes the key again.
        this.encryptedKey.wipe();
        this.destroyed = true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDestroyed() {
        return this.destroyed;
    }

    private void checkNotDestroyed() {
        if (this.destroyed) {
            throw new IllegalStateException("Key has been destroyed");
        }
    }

}
