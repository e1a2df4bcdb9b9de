package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.X509Verifier;

import java.security.cert.X509Certificate;

/**
 * Checks a chain ordered from the end entity at index 0 to a self-signed anchor at the last index.
 */
public class ChainVerifierImpl extends X509Verifier {

    /* (non-Javadoc)
     * @see com.tibco.security.X509Verifier#verifyChain(com.tibco.security.Cert[])
     */
    public void verifyChain(Cert[] certChain) throws AXSecurityException {
        try {
            // Each certificate is verified with the public key of the one after it. An empty or
            // null array ends as an AXSecurityException wrapping the runtime error.
            for (int i=0;i<certChain.length-1;i++) {
                X509Certificate cert = certChain[i].getCertificate();
                if (!ignoreValidity) {
                    cert.checkValidity();
                }
                //
                // a self-signed cert may only appear at the end of the chain.
                //
                if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
                     throw new AXSecurityException("self-signed certificate in wrong position in chain");
                }
                cert.verify(certChain[i+1].getCertificate().getPublicKey());
                int pathLen = certChain[i+1].getCertificate().getBasicConstraints();
                // A non-negative path length on the issuer limits how deep it may sit. For
                // example, a path length of 0 on certChain[1] accepts it only as the issuer of
                // certChain[0]. A negative value is accepted only when the issuer is the anchor at
                // the end.
                if ((pathLen >= 0) ? (i > pathLen) : (i + 1 < certChain.length - 1))
                    throw new AXSecurityException("chain violates basic constraints limit");
            }
            //
            // verify the self-signed cert and this is the trust anchor for the chain.
            //
            X509Certificate cert = certChain[certChain.length - 1].getCertificate();
            //
            // the last cert must be self-signed.
            //
            if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                throw new AXSecurityException("chain does not terminate in a self-signed certificate");
            }
            // The anchor's signature is not verified here. Only its names and, unless ignored, its
            // dates are checked.
            if (!ignoreValidity) {
                cert.checkValidity();
            }
        } catch (Exception e) {
            // This class's own exceptions are rethrown as they are, so their messages are kept.
            if (e instanceof AXSecurityException) {
                throw (AXSecurityException)e;
            }
            throw new AXSecurityException(e);
        }    
    }
        
    /** Set the internal flag for checking cert date validity. */
    public void setIgnoreValidity(boolean ignore){
         ignoreValidity = ignore;
    }
    
    /** Returns the internal flag for checking cert date validity. */
    public boolean isIgnoreValidity(){
        return ignoreValidity;
    }
    
    private boolean ignoreValidity = false;

}
