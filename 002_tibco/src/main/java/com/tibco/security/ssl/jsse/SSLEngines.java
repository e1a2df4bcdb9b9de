/*
 * Builds a standalone TLS SSLEngine. The identity decides the role: with an identity the engine
 * acts as a server, and it requires client certificates when a verifier is also given; without one
 * it acts as a client. The cipher strength, NoExportableCiphers when null, selects one of
 * SSLFactory_jsse's preset suite lists, which the engine then enables.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.j2se.O0OO;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.diag.LoggerStreams;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.PrintStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

public class SSLEngines
{
  public static SSLEngine createEngine(Identity paramIdentity, CertificateVerifier paramCertificateVerifier, RestrictedCiphers.CipherStrength paramCipherStrength, PrintStream paramPrintStream)
    throws AXSecurityException
  {
    // A client engine, one with no identity, needs a verifier; a server engine may omit the
    // verifier.
    if ((paramIdentity == null) && (paramCertificateVerifier == null))
    {
      throw new NullPointerException("Both identity and certificate verifier can't be null");
    }

    if (paramPrintStream == null) {
      paramPrintStream = LoggerStreams.debugStream(SSLClient.class);
    }
    try
    {
      SSLContext localSSLContext = SSLContext.getInstance("TLS");

      TrustManager[] arrayOfTrustManager = { new super_(paramCertificateVerifier, paramPrintStream) };

      KeyManagerFactory localKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The KeyStore comes from casting the identity to O0OO, so any other Identity implementation
      // fails with a ClassCastException, which the catch wraps into AXSecurityException.
      if (paramIdentity != null)
        localKeyManagerFactory.init(((O0OO)paramIdentity)
          .o00000(), paramIdentity.getPassword());
      else {
        // Without an identity, the factory is initialised with a null key store and a null
        // password.
        localKeyManagerFactory.init(null, null);
      }

      localSSLContext.init(localKeyManagerFactory.getKeyManagers(), arrayOfTrustManager, ooOO.getInstance()
        .getSecureRandom());

      SSLEngine localSSLEngine = localSSLContext.createSSLEngine();
      if (paramIdentity != null) {
        localSSLEngine.setUseClientMode(false);
        if (paramCertificateVerifier != null)
          localSSLEngine.setNeedClientAuth(true);
      } else {
        localSSLEngine.setUseClientMode(true);
      }

      if (paramCipherStrength == null) {
        paramCipherStrength = RestrictedCiphers.CipherStrength.NoExportableCiphers;
      }

      localSSLEngine.setEnabledCipherSuites(
        JSSEUtil.convertCiphers(cipherSuitesFor(paramCipherStrength)));

      return localSSLEngine;
    } catch (Exception localException) {
      throw new AXSecurityException(localException);
    }
  }

  /**
   * Maps each strength to its preset int list; the caller converts that list into suite names.
   */
  private static int[] cipherSuitesFor(RestrictedCiphers.CipherStrength paramCipherStrength) {
    int[] arrayOfInt = null;
    switch (paramCipherStrength)
    {
    case AllCiphers:
      arrayOfInt = SSLFactory_jsse.supportedCipherSuites;
      break;
    case NoExportableCiphers:
      arrayOfInt = SSLFactory_jsse.cipherSuitesWithoutExportAndWeaker;
      break;
    case AtLeast128Bit:
      arrayOfInt = SSLFactory_jsse.cipherSuitesWithoutBelow128Bit;
      break;
    case MoreThan128Bit:
      arrayOfInt = SSLFactory_jsse.cipherSuitesWithout128BitAndBelow;
      break;
    case AtLeast256Bit:
      arrayOfInt = SSLFactory_jsse.cipherSuitesWithoutBelow256Bit;
      break;
    default:
      throw new IllegalArgumentException(paramCipherStrength.toString());
    }

    return arrayOfInt;
  }
}
