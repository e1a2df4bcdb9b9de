/*
 * Verifies an X509 certificate chain. It rejects a chain whose last certificate has differing
 * subject and issuer DNs, converts each Cert to an IAIK certificate (wrapped when ignoreValidity
 * is set), checks each one's validity, then passes the array to the held chain verifier.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.X509Verifier;

import iaik.x509.SimpleChainVerifier;
import iaik.x509.X509Certificate;

/**
 * X509 certificate chain verifier backed by an IAIK SimpleChainVerifier.
 *
 */
public class EntrustCertVerifier extends X509Verifier {

    SimpleChainVerifier chainVerifier;
    /**
     * Set through setIgnoreValidity. It only affects conversions done by later verifyChain calls.
     */
    boolean ignoreValidity = false;

    /**
     * No argument constructor 
     */
    public EntrustCertVerifier() {
        super();
        this.chainVerifier = new EntrustChainVerifier();
	}
    
    /**
	 * Verifies a certificate chain that must end with a self-signed certificate
	 * @param aChain certificate chain to verify
	 * @throws AXSecurityException
	 */
	public void verifyChain(Cert[] aChain) 
	throws AXSecurityException {

        X509Certificate[] chain = new X509Certificate[aChain.length];

        if (aChain.length > 0) {
            // An empty chain skips this check and reaches the verifier as an empty array.
            if (!aChain[aChain.length-1].getSubjectDN().equals(aChain[aChain.length-1].getIssuerDN())) {
                throw new AXSecurityException("certificate chain is incomplete. It does not end with a self-signed certificate.");
            }
        }
        try {
	        for (int i = 0; i < aChain.length; i++) {
                chain[i] = ignoreValidity ? (X509Certificate)new ValidityIgnoringCertificate((X509Certificate)aChain[i].getCertificate()) 
                		: (X509Certificate) aChain[i].getCertificate();
                // Runs on each element before the whole chain is verified, so one certificate
                // failing its check stops the loop early.
                chain[i].checkValidity();
	        }
	        chainVerifier.verifyChain(chain);
        } catch (Exception e) {
            // Casting, validity and verifier failures are all rethrown this way, with the original
            // kept as the cause.
            throw new AXSecurityException(e);
        }
	}
    public void setIgnoreValidity(boolean ignoreValidity) {
        this.ignoreValidity = ignoreValidity;
    }
    public boolean isIgnoreValidity() {
        return this.ignoreValidity;
    }

}
