package com.tibco.security;

import com.tibco.security.impl.ooOO;

/** 
 * An abstract class representing a verifier of X.509 certificate chains
 * 
 */
public abstract class X509Verifier
{    
    /**
     * Verify a single connected chain of certificates.
     * 
     *  @throws AXSecurityException if the chain cannot be verified
     */
    public abstract void verifyChain(Cert[] chain) throws AXSecurityException;
    
    /** 
     * Enable/disable validity checks by the verifier.  Default state is 
     * implementation dependent.
     * 
     * @param ignore true if the X509 verifier should ignore the validity 
     * 				 constraints of the certificate.
     */
    public abstract void setIgnoreValidity(boolean ignore);
        
    /**
     * Get the current state of validity checks.
     * 
     * @return true if the X509 verifier is currently ignoring validity
     *         constraints of contained certificates.
     */
    public abstract boolean isIgnoreValidity();
    
    /**
     * Gets the X509Verifier of the current implementation.
     * 
     * @return the X509Verifier implementation
     */
    public static X509Verifier getInstance() throws AXSecurityException {
		
		// Nothing here caches the result. Every call asks the current implementation again, so
		// whether instances are shared is up to that implementation.
		return ooOO.getInstance().getX509Verifier();
	}	    
}
