package com.tibco.security.xml;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

/**
 * Decides whether the certificate chain of an XML signature is trusted.
 */
public interface XMLTrustManager
{
    /**
     * Verifies the chain; throws if it is not trusted.
     */
    public void checkCertChain(Cert[] chain) throws AXSecurityException;

    /**
     * Returns the trusted certificate list this manager holds.
     */
    public TrustedCerts getTrustedCerts();
}
