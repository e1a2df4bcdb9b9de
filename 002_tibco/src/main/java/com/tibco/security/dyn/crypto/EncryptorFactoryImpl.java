package com.tibco.security.dyn.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.dyn.Encryptor;
import com.tibco.security.dyn.EncryptorFactory;

import java.security.SecureRandom;

import javax.security.auth.callback.CallbackHandler;

/**
 * Implementation of {@link EncryptorFactory}.
 * 
 * <p>The key is derived from one of the following.
 * <ul>
 * <li>The password of a {@link CallbackHandler} and any number of other parameters
 * <li>A random session key
 * <li>A key derived from the seed file and the local host name
 * </ul>
 */
public class EncryptorFactoryImpl extends EncryptorFactory {
    private final CallbackHandler handler;
    private final Object[] arguments;
    private final boolean useSeedFile;

    /**
     * Derives the key from the handler's password and the given arguments.
     * At least one of them must be given.
     */
    public EncryptorFactoryImpl(final CallbackHandler handler, final Object... arguments) {
        this.handler = handler;
        // The array is cloned so that later changes to it by the caller cannot change the derived
        // key. The elements themselves are shared.
        this.arguments = arguments == null ? null : arguments.clone();
        useSeedFile = false;
        // An empty argument array together with a null handler is rejected.
        if ((this.arguments != null && this.arguments.length == 0) && handler == null) {
            throw new IllegalArgumentException("null-s!");
        }
    }

    /**
     * @param useSeedFile true to derive the key from the seed, false for a random key
     */
    public EncryptorFactoryImpl(final boolean useSeedFile) {
        this.handler = null;
        this.arguments = null;
        this.useSeedFile = useSeedFile;
    }

    @Override
    public Encryptor newEncryptor() {
        try {
            final EncryptedByteArray eba;
            // Stays 0 for random and password-derived keys. EncryptorImpl reads 0 as "no seed
            // flag" and uses the unprefixed output format.
            byte sflag = 0;
            // A null handler with null arguments selects a seed-derived or random 16-byte key
            // instead of a password-derived one.
            if (this.handler == null && this.arguments == null) {
                if (this.useSeedFile) {
                    final byte[] tkey = new byte[16];
                    sflag = KeyUtil.deriveSeed(tkey);
                    eba = EncryptedByteArrayFactory.getInstace(tkey);
                } else {
                    final SecureRandom rng = TIBCOSecurity.getSecureRandom();
                    final byte[] tkey = new byte[16];
                    rng.nextBytes(tkey);
                    eba = EncryptedByteArrayFactory.getInstace(tkey);
                }
            } else {
                // full is true here, so the key is the encoded hash text rather than the first 16
                // bytes of the hash.
                eba = KeyUtil.buildKey(this.handler, this.arguments, true);
            }
            return new EncryptorImpl(eba, sflag);
        } catch (final AXSecurityException ex) {
            // newEncryptor declares no checked exception, so the failure is wrapped.
            throw new RuntimeException(ex);
        }
    }
}
