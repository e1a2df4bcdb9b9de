package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;

/**
 * A password protected private key. Instances are created by {@link PKFactory}.
 */
public interface ShroudedPK
{
    /**
     * Protects the given key with the password.
     */
    public void init(PK privateKey, char[] password, int cipher) throws AXSecurityException;

    /**
     * Reads a protected key from a stream.
     */
    public void init(InputStream source) throws IOException, AXSecurityException;

    /**
     * Initializes from a vendor specific key store object.
     */
    public void init(Object privateKeyStore) throws AXSecurityException;

    /**
     * Recovers the private key with the password.
     */
    public PK getPrivateKey(char[] password) throws AXSecurityException;
}
