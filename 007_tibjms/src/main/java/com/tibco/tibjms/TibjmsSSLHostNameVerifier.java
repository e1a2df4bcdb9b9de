package com.tibco.tibjms;

import java.security.cert.X509Certificate;

import javax.jms.JMSSecurityException;

/**
 * Callback interface to allow applications to verify host names in SSL
 * connections.
 */

public interface TibjmsSSLHostNameVerifier
{
    /**
     * Verifies expected host name against actual host name and,
     * optionally, certificate of the host
     * @param expectedHostName expected host name
     * @param actualHostName actual host name
     * @param subjectDN subject DN from host certificate
     * @param serverCert host certificate
     * @throws JMSSecurityException if the host name is not accepted
     */
    void verifyHostName(String expectedHostName,
			String actualHostName,
			String subjectDN,
			X509Certificate serverCert)
    throws JMSSecurityException;
}
