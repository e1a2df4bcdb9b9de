package com.tibco.security;

import java.security.PrivateKey;

/**
 * A private key. Instances are created by {@link PKFactory}.
 */
public interface PK
{
    /**
     * Initializes from a standard JCA private key; the Object overload takes vendor specific key
     * objects.
     */
    public void init(PrivateKey privateKey) throws AXSecurityException;

    /**
     * Initializes the key from a vendor specific key object.
     */
    public void init(Object privateKey) throws AXSecurityException;

    public PrivateKey getPrivateKey() throws AXSecurityException;
}
