/*
 * Verifies a certificate chain: a non-empty chain must end with a certificate whose subject DN
 * equals its issuer DN, each certificate's dates are checked unless validity is ignored, then the
 * tolerant chain verifier runs; every failure surfaces as AXSecurityException.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.X509Verifier;

import iaik.x509.SimpleChainVerifier;
import iaik.x509.X509Certificate;

public class X509VerifierImpl extends X509Verifier {
  
  SimpleChainVerifier chainVerifier;
  boolean ignoreValidity = false;

  public X509VerifierImpl() {
    chainVerifier = new CriticalExtensionTolerantVerifier();
  }

  public void verifyChain(Cert[] s) throws AXSecurityException {
    X509Certificate[] x509s = new X509Certificate[s.length];
    // An empty array skips this check and goes straight to the verifier.
    if ((s.length>0) && (!s[s.length-1].getSubjectDN().equals(s[s.length-1].getIssuerDN())))
      throw new AXSecurityException("certificate chain is incomplete. It does not end with a self-signed certificate.");

     
    try {
      for(int i=0;i<s.length;i++){
        // The wrapper's checkValidity does nothing, so the next line then skips date checks.
        x509s[i] = ignoreValidity?
            new ValidityIgnoringCertificate((X509Certificate) s[i].getCertificate()):
              (X509Certificate) s[i].getCertificate();
          
          
        x509s[i].checkValidity();
      }     
      chainVerifier.verifyChain(x509s);
    } catch (Exception e) {
       throw new AXSecurityException(e);
    }     
  }

  public void setIgnoreValidity(boolean b) {
    ignoreValidity = b;
  }
  
  public boolean isIgnoreValidity() {
    return ignoreValidity;
  }

}
