/*
 * Verifies certificate chains for XML signature checks by delegating to CertChainVerifier, using
 * the trusted certificates and OCSP provider given at construction. It echoes progress to an
 * optional PrintStream, which may be null to stay silent.
 */
package com.tibco.security.xml;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ocsp.OCSPProvider;

import java.io.PrintStream;

/**
 * XMLTrustManager that manages certificate chain verification. uses
 * supplied TrustedCerts object to verify chains against.
 * 
 */
public class DefaultXMLTrustManager implements XMLTrustManager {
	TrustedCerts trustedCerts;
	PrintStream printStream;
	OCSPProvider ocspProvider;

	public DefaultXMLTrustManager(PrintStream PrintStream, TrustedCerts trustedCerts, OCSPProvider ocspProvider) {
		this.trustedCerts = trustedCerts;
		printStream = PrintStream;
		this.ocspProvider = ocspProvider;
	}

	@Override
	public void checkCertChain(Cert[] chain) throws AXSecurityException {
		// Passes null and false for the verifier's two further options; the success line is
		// printed only when this call returns without throwing.
		CertChainVerifier.completeAndVerifyChain(printStream, chain, trustedCerts, null, false, ocspProvider);
		if (printStream != null) {
			printStream.println(" certificate verified ok");
		}
	}

	@Override
	public TrustedCerts getTrustedCerts() {
		return trustedCerts;
	}

}
