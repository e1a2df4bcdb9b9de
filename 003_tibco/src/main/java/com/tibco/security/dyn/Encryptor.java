package com.tibco.security.dyn;

import com.tibco.security.AXSecurityException;

import java.security.cert.X509Certificate;

/**
 * Encrypts values with a session key; created by {@link EncryptorFactory}.
 */
public interface Encryptor {
    /**
     * Encrypts the text and wipes it.
     * 
     * @return the encrypted text, starting with "#!!"
     */
    public String encrypt(char[] plaintext);

    /**
     * Returns the session key, protected for use on this machine.
     */
    public String getKeyForLocal() throws UnsupportedOperationException;

    /**
     * Returns the session key wrapped for the owner of the certificate.
     */
    public byte[] getKeyForRemote(X509Certificate remotePublicCertificate)
        throws AXSecurityException, UnsupportedOperationException;
}
