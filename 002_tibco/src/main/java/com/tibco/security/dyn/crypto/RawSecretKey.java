/*
 * Wraps caller-supplied bytes as a SecretKey that reports algorithm "LS" and format "RAW".
 */
package com.tibco.security.dyn.crypto;

import javax.crypto.SecretKey;

/**
 * A secret key holding the given raw bytes.
 */
public final class RawSecretKey implements SecretKey {
    private final byte[] keyBytes;
    private static final long serialVersionUID = 1;

    /**
     * Keeps the caller's array itself, so later changes by the caller, and the zeroing in
     * finalize, affect both.
     */
    public RawSecretKey(final byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAlgorithm() {
        return "LS";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getEncoded() {
        // Returns a copy so callers cannot alter the held bytes.
        return this.keyBytes.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormat() {
        return "RAW";
    }

    /*
     * Wipes the key bytes.
     */
    @Override
    protected void finalize() throws Throwable {
        for (int i = 0; i < this.keyBytes.length; i++) {
            this.keyBytes[i] = 0;
        }
    }

}
