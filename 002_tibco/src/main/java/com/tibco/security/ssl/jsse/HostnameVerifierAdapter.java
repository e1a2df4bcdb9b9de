/*
 * Bridges the JSSE HostnameVerifier callback to the library's HostNameVerifier. The session's peer
 * certificates are converted with CertFactory and passed with the host name to the wrapped
 * verifier. Without a wrapped verifier, the check falls back to the platform default, and a null
 * connection rejects every host.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.ssl.HostNameVerifier;

import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostnameVerifierAdapter
  implements HostnameVerifier
{
  HostNameVerifier hostNameVerifier = null;
  HttpsURLConnection connection = null;

  public HostnameVerifierAdapter(HostNameVerifier paramHostNameVerifier, HttpsURLConnection paramHttpsURLConnection) {
    this.hostNameVerifier = paramHostNameVerifier;
    this.connection = paramHttpsURLConnection;
  }

  /**
   * With a wrapped verifier, the result is true whenever reading the peer certificates, converting
   * them and calling verify all complete without throwing. Any exception along the way yields
   * false.
   */
  public boolean verify(String paramString, SSLSession paramSSLSession) {
    if (this.connection == null) {
      return false;
    }
    // without a verifier the platform's default host name check applies
    if (this.hostNameVerifier == null) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(paramString, paramSSLSession);
    }
    if (this.hostNameVerifier != null) {
      try {
        Certificate[] arrayOfCertificate = paramSSLSession.getPeerCertificates();
        Cert[] arrayOfCert = new Cert[arrayOfCertificate.length];
        for (int i = 0; i < arrayOfCertificate.length; i++) {
          arrayOfCert[i] = CertFactory.createCert(arrayOfCertificate[i]);
        }
        this.hostNameVerifier.verify(arrayOfCert, null, paramString);
      } catch (Exception localException) {
        return false;
      }
    }

    return true;
  }
}
