package com.tibco.security.ssl;

import com.tibco.security.Cert;

/**
 * 
 * <code>SSLInfo</code> provides methods to get SSL information of an SSL
 * connection. An instance of SSLInfo can be obtained by calling <code>getSSLInfo</code>.
 */
public interface SSLInfo {
	/**
	 * Return cipher suite used in this SSL session.
	 * @return cipher suite used in this SSL session
	 */
	public int getCipherSuite();
	
	/**
	 * Return peer certificate chain for this SSL session.
	 * @return peer certificate chain for this SSL session
	 */
	public Cert[] getPeerCertificateChain();
	
}
