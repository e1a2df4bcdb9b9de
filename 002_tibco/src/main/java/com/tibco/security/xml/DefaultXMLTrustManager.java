package com.tibco.security.xml;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ocsp.OCSPProvider;

import java.io.PrintStream;

/**
* This is a base implomentation of XMLTrustManager, to be used when
* a specific implomentation is not supplied to the verifier.
* It performs a straight forward verification using the trusted certs database.
*/
public class DefaultXMLTrustManager
	implements XMLTrustManager
{
	TrustedCerts trustedCerts;
	PrintStream log;
	OCSPProvider ocspProvider;
	
	public DefaultXMLTrustManager(PrintStream log,TrustedCerts trustedCerts,OCSPProvider ocspProvider)
	{
		this.trustedCerts = trustedCerts;
		this.log = log;
		this.ocspProvider = ocspProvider;
	}
	/**
	 * Completes the chain from the trusted certs and verifies it, using ocspProvider when set. A
	 * failure throws out of completeAndVerifyChain, so the success line below is written only
	 * after verification passes.
	 */
	public void checkCertChain(Cert[] chain)
		throws AXSecurityException
	{
		CertChainVerifier.completeAndVerifyChain(log,chain,trustedCerts,null,false,ocspProvider);
		// The log is optional and may be null.
		if (log != null) log.println(" certificate verified ok");
	}
	public TrustedCerts getTrustedCerts()
	{
		return trustedCerts;
	}

}
