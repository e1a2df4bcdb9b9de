package com.tibco.security.ocsp;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.PrintStream;

/**
 * Checks the revocation status of the certificates of a verified chain.
 */
public interface OCSPProvider
{
    /**
     * @param subject if non-null, informational messages are printed to this stream
     * @param certChain the chain to check
     * @throws AXSecurityException if a certificate is revoked or the status is unknown
     */
    public void doOCSPValidation(PrintStream subject, Cert[] certChain) throws AXSecurityException;
}
