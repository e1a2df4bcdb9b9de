package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

/**
 * X509 certificate verification interface.
 */
public abstract class X509Verifier {

	/**
	 * Checks the validity of the argument certificate chain.
	 *
	 * @throws AXSecurityException thrown in case the chain does not verify
	 */
	public abstract void verifyChain(Cert[] chain) throws AXSecurityException;

	/**
	 * This method returns the instance of the cert Verifier class.
	 *
	 * @return the X509Verifier instance
	 * @exception AXSecurityException thrown in case of error
	 */
	public static X509Verifier getInstance()
		throws AXSecurityException
	{
	    // This delegates to the current SecurityContext, and this class keeps no instance of its
	    // own.
	    return SecurityContext.getInstance().getX509Verifier();
	}

	/**
	 * Sets whether certificate validity is ignored.
	 *
	 * @param b the certificate validity flag
	 */
	public abstract void setIgnoreValidity(boolean b);

	/**
	 * Indicates whether certificate validity is ignored.
	 *
	 * @return the certificate validity flag
	 */
	public abstract boolean isIgnoreValidity();

}
