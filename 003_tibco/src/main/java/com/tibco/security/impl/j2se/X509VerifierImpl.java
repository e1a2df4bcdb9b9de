/*
 * Verifies a certificate chain ordered from the end certificate at index 0 up to a self-signed
 * root at the last index. Each certificate must name the next as issuer and be signed by its key,
 * and the next must allow certificate signing. It must also be a CA within its path length, unless
 * it is the final root. Validity dates are checked only when ignoreValidity is false, which is the
 * default.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.X509Verifier;

import java.security.cert.X509Certificate;

/**
 * X.509 certificate chain verifier.
 * @see com.tibco.security.X509Verifier
 */
public class X509VerifierImpl extends X509Verifier
{
	
	private boolean ignoreValidity = false;
	

	
	public void verifyChain(Cert[] chain) throws AXSecurityException
	{
		try
		{
			
			// Checks each adjacent pair; a one-element chain skips the loop, and an empty chain
			// fails on the last-index access and comes back wrapped.
			for(int i = 0 ; i < chain.length - 1 ; i++)
			{
				X509Certificate xcert = chain[i].getCertificate();
				if (! this.ignoreValidity) {
					xcert.checkValidity();
				}
				
				// A self-signed certificate is allowed only in the last position.
				if (xcert.getIssuerDN().equals(xcert.getSubjectDN()))
					throw new AXSecurityException("self-signed certificate in wrong position in chain");
				
				boolean key_usage[] = chain[i + 1].getCertificate().getKeyUsage();
				
				// index 5 is keyCertSign
				if (key_usage != null && ! key_usage[5])
					throw new AXSecurityException("CA or intermediate certificate lacks keyCertSign KeyUsage");
				
				

				
				if (! xcert.getIssuerDN().equals(chain[i+1].getSubjectDN()))
					throw new AXSecurityException("invalid chain: issuer DN of certificate at position " + i +
										" does not match subject DN of following certificate");
				
				xcert.verify(chain[i+1].getCertificate().getPublicKey());
				
                // Returns -1 for a non-CA, otherwise the path length limit; i counts the CAs below
                // chain[i+1], so a limit of 0 at index 2 fails with i = 1.
                int xbc = chain[i+1].getCertificate().getBasicConstraints();
                if (xbc >= 0)
                {
                    if (i > xbc)
                        throw new AXSecurityException("chain violates basic constraints limit");
                }
                else if (i + 1 < chain.length - 1)
                {
                    throw new AXSecurityException("invalid chain: certificate at position " + (i + 1) +
                                        " is not a CA certificate");
                }

				
		    }
			
			
			X509Certificate xcert = chain[chain.length - 1].getCertificate();
			if (! xcert.getIssuerDN().equals(xcert.getSubjectDN()))
				throw new AXSecurityException("chain does not terminate in a self-signed certificate");
			
			if (! this.ignoreValidity) {
				xcert.checkValidity();	
			}
			
		} 
		catch(Exception e)
		{
			// Errors already raised as AXSecurityException keep their message; all others are
			// wrapped.
			if (e instanceof AXSecurityException)
				throw (AXSecurityException) e;
			throw new AXSecurityException(e);
		}
	}

	public void setIgnoreValidity(boolean ignoreValidity) {
		this.ignoreValidity = ignoreValidity;
	}


	public boolean isIgnoreValidity() {
		return ignoreValidity;
	}
	
}
