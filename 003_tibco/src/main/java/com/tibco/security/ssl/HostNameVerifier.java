package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

/**
 * Checks that the peer certificate chain belongs to the expected host.
 */
public interface HostNameVerifier
{
    /**
     * @param certChain the chain the peer presented
     * @param cert the certificate expected for the peer, or null
     * @param hostName the expected host name, or null
     * @throws AXSecurityException if the chain does not match
     */
    public void verify(Cert[] certChain, Cert cert, String hostName) throws AXSecurityException;
}
