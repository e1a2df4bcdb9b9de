/*
 * Holds a cipher suite number and a peer certificate chain for SSLInfo. Both are set once in the
 * constructor, and the getter returns the stored array itself.
 */
package com.tibco.security.ssl.diag;

import com.tibco.security.Cert;
import com.tibco.security.ssl.SSLInfo;

public class SSLInfoImpl
  implements SSLInfo
{
  private final int cipherSuite;
  private final Cert[] peerCertificateChain;

  public SSLInfoImpl(int paramInt, Cert[] paramArrayOfCert)
  {
    this.cipherSuite = paramInt;
    this.peerCertificateChain = paramArrayOfCert;
  }

  public int getCipherSuite()
  {
    return this.cipherSuite;
  }

  public Cert[] getPeerCertificateChain() {
    return this.peerCertificateChain;
  }
}
