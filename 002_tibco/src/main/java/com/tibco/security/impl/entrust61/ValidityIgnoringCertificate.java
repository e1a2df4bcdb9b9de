package com.tibco.security.impl.entrust61;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

class ValidityIgnoringCertificate extends X509Certificate {
  private static final long serialVersionUID = -7320891770756167766L;

  ValidityIgnoringCertificate(X509Certificate delegate) throws CertificateException { 
    // Re-parses the delegate's encoding. checkValidity below then skips the date checks, so
    // expired or not-yet-valid certificates pass.
    super(delegate.getEncoded());
  }
  
  public void checkValidity(){
        // do not throw CertificateException
        // do not go through NotBefore and NotAfter fields
        // do nothing
  }
  
}
