/*
 * Adapts a CertificateVerifier to the JSSE X509TrustManager interface. The constructor settles on
 * a verifier and its trusted certificates, falling back to a NullCertificateVerifier and an empty
 * certificate list. It exposes those certificates as the accepted issuers. It also loads them into
 * an in-memory keystore to obtain a default JSSE trust manager, which becomes the delegate. Each
 * check converts the peer chain and traces it. If the verifier asks for default authentication,
 * the delegate runs standard path validation. The verifier's own client or server authentication
 * then runs, and its AXSecurityException is turned into a CertificateException.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.impl.j2se.CertImpl;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.NullCertificateVerifier;

import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertChainTrustManager implements X509TrustManager {
  CertificateVerifier verifier;
  X509Certificate[] acceptedIssuers;
  /**
   * Default JSSE trust manager built over the verifier's trusted certificates; set only by
   * initTrustManagers, which the constructor always calls.
   */
  X509TrustManager delegate;
  /**
   * May be null, in which case validation failures are not logged here.
   */
  PrintStream logStream;

  /** Creates a new instance of CertChainTrustManager */
  public CertChainTrustManager(CertificateVerifier verifier, PrintStream logStream)
      throws AXSecurityException {
    if (verifier == null)
      verifier = new NullCertificateVerifier();
    this.verifier = verifier;
    this.logStream = logStream;
    TrustedCerts trustedCerts = verifier.getTrustedCerts();
    if (trustedCerts == null)
      trustedCerts = TrustedCertsFactory.createTrustedCerts(new CertImpl[0]);

    // The same trusted list backs both the accepted issuers and the delegate's keystore, so both
    // describe the same certificates.
    acceptedIssuers = CertUtils.convertCertificateList(trustedCerts.getCertificateList());

    initTrustManagers(trustedCerts);
  }

  public void initTrustManagers(TrustedCerts trustedCerts) throws AXSecurityException {
    try {
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream creates an empty in-memory keystore, which must happen before
      // any entry can be set.
      keyStore.load(null, null);
      Cert[] certs = trustedCerts.getCertificateList();

      for (int i = 0; i < certs.length; i++) {
        // alias is the index followed by the digit 1
        keyStore.setCertificateEntry("" + i + 1, certs[i].getCertificate());
      }
      factory.init(keyStore);
      TrustManager[] trustManagers = factory.getTrustManagers();

      // The first X509TrustManager the factory returns becomes the delegate, and any others are
      // ignored.
      for (int i = 0; i < trustManagers.length; i++) {
        if (trustManagers[i] instanceof X509TrustManager) {
          delegate = (X509TrustManager) trustManagers[i];
          return;
        }
      }
      // This exception is thrown inside the try, so the catch below wraps it in another
      // AXSecurityException.
      throw new AXSecurityException("no suitable trust manager is available");
    } catch (Exception ex) {
      throw new AXSecurityException(ex);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    try {
      Cert[] certs = CertUtils.convertCertificateList(chain);
      verifier.trace(certs);
      if (verifier.performDefaultAuthentication()) {
        try {
          // A CertificateException from the delegate is logged and rethrown unchanged, so the
          // verifier's own authenticateClient is not reached.
          delegate.checkClientTrusted(chain, authType);
        } catch (CertificateException ex) {
          if (logStream != null)
            logStream.println("JSSE client chain validation failed");
          throw ex;
        }
      }
      verifier.authenticateClient(certs);
    } catch (AXSecurityException ex) {
      if (logStream != null) {
        logStream.print("client chain validation failed: ");
        ex.printStackTrace(logStream);
      }
      // Only AXSecurityException is converted here, and only its text is carried into the
      // CertificateException.
      throw new CertificateException(ex.toString());
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    try {
      Cert[] certs = CertUtils.convertCertificateList(chain);
      verifier.trace(certs);
      if (verifier.performDefaultAuthentication()) {
        try {
          // As in the client check, a JSSE failure ends the check before authenticateServer is
          // called.
          delegate.checkServerTrusted(chain, authType);
        } catch (CertificateException ex) {
          if (logStream != null)
            logStream.println("JSSE server chain validation failed");
          throw ex;
        }
      }
      verifier.authenticateServer(certs);
    } catch (AXSecurityException ex) {
      if (logStream != null) {
        logStream.print("server chain validation failed: ");
        ex.printStackTrace(logStream);
      }
      throw new CertificateException(ex.toString());
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return acceptedIssuers;
  }
}
