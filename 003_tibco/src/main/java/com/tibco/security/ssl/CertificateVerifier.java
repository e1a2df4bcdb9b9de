package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

/**
 * Verifies the certificate chain that the peer of an SSL connection presents.
 */
public interface CertificateVerifier
{
    /**
     * Whether the SSL implementation validates the chain against the trusted certificates
     * before this verifier is called.
     */
    public boolean performDefaultAuthentication();

    /**
     * Verifies the chain a client presented.
     * 
     * @return the verified chain
     */
    public Cert[] authenticateClient(Cert[] certChain) throws AXSecurityException;

    /**
     * Verifies the chain a server presented.
     * 
     * @return the verified chain
     */
    public Cert[] authenticateServer(Cert[] certChain) throws AXSecurityException;

    /**
     * Called with every chain before it is verified.
     */
    public void trace(Cert[] certChain);

    /**
     * These are the certificates this verifier holds. performDefaultAuthentication decides whether
     * the SSL implementation validates chains against a trusted list before calling this verifier.
     */
    public TrustedCerts getTrustedCerts();
}
