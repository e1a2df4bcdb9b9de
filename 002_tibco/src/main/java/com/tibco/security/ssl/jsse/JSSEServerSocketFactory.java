/*
 * Server-side SSLServerSocketFactory and SSLServer built on a JSSE TLS SSLContext. initialize must
 * run first: it builds the trust manager from the certificate verifier and a key manager from the
 * identity, converts the cipher suite list and keeps the client-authentication flag. Each
 * createServerSocket call takes a socket from the context's factory, applies the
 * client-authentication requirement and, when cipherSuites is set, narrows the enabled suites to
 * it. setDisabledCiphers swaps cipherSuites for a preset list that later sockets use.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.diag.LoggerStreams;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSSEServerSocketFactory extends SSLServerSocketFactory
  implements SSLServer
{
  /**
   * Equal to the backlog that the single-argument createServerSocket passes as a literal.
   */
  static final int BACKLOG = 50;

  private final Logger logger = LoggerFactory.getLogger(SSLServer.class);

  TrustManager[] trustManagers;
  SSLContext sslContext;
  Identity identity;
  SSLServerSocketFactory delegate;
  String[] cipherSuites;
  /**
   * When true, every created server socket requires a client certificate, which is checked through
   * the verifier's trust manager.
   */
  boolean needClientAuth;
  int disabledCiphers;

  /**
   * The cipher list is converted before the try, so a conversion AXSecurityException propagates
   * unwrapped. Unlike the client factory, the identity is always wrapped in a class_ key manager,
   * even when it is null.
   */
  public void initialize(Identity paramIdentity, CertificateVerifier paramCertificateVerifier, boolean paramBoolean, int[] paramArrayOfInt, PrintStream paramPrintStream)
    throws AXSecurityException
  {
    if (paramPrintStream == null)
    {
      paramPrintStream = LoggerStreams.debugStream(SSLServer.class);
    }

    this.trustManagers = new TrustManager[] { new super_(paramCertificateVerifier, paramPrintStream) };
    this.identity = paramIdentity;
    if (paramArrayOfInt == null) {
      paramArrayOfInt = SSLFactory_jsse.supportedCipherSuites;
    }
    this.cipherSuites = JSSEUtil.convertCiphers(paramArrayOfInt);
    this.needClientAuth = paramBoolean;

    try
    {
      this.sslContext = SSLContext.getInstance("TLS");

      KeyManager[] arrayOfKeyManager = { new class_(paramIdentity) };
      this.sslContext.init(arrayOfKeyManager, this.trustManagers, ooOO.getInstance().getSecureRandom());

      this.delegate = this.sslContext.getServerSocketFactory();
    } catch (Exception localException) {
      throw new AXSecurityException(localException);
    }
  }

  public ServerSocket createServerSocket(int paramInt) throws IOException {
    // Uses a backlog of 50; the other overloads take the backlog from the caller.
    SSLServerSocket localSSLServerSocket = (SSLServerSocket)this.delegate.createServerSocket(paramInt, 50);

    localSSLServerSocket.setEnabledCipherSuites(this.cipherSuites);
    localSSLServerSocket.setNeedClientAuth(this.needClientAuth);
    return localSSLServerSocket;
  }

  public ServerSocket createServerSocket(int paramInt1, int paramInt2) throws IOException
  {
    SSLServerSocket localSSLServerSocket = (SSLServerSocket)this.delegate.createServerSocket(paramInt1, paramInt2);

    if (this.cipherSuites != null) {
      localSSLServerSocket.setEnabledCipherSuites(this.cipherSuites);
    }
    localSSLServerSocket.setNeedClientAuth(this.needClientAuth);
    return localSSLServerSocket;
  }

  public ServerSocket createServerSocket(int paramInt1, int paramInt2, InetAddress paramInetAddress) throws IOException {
    SSLServerSocket localSSLServerSocket = (SSLServerSocket)this.delegate.createServerSocket(paramInt1, paramInt2, paramInetAddress);

    if (this.cipherSuites != null) {
      localSSLServerSocket.setEnabledCipherSuites(this.cipherSuites);
    }
    localSSLServerSocket.setNeedClientAuth(this.needClientAuth);
    return localSSLServerSocket;
  }

  /**
   * Only accepts the connection. postAccept does nothing, so the TLS handshake runs later, when
   * the socket is first used or the handshake is started explicitly.
   */
  public Socket accept(ServerSocket paramServerSocket) throws AXSecurityException, IOException
  {
    return paramServerSocket.accept();
  }

  public void postAccept(Socket paramSocket) throws AXSecurityException, IOException
  {
  }

  /**
   * Returns the configured cipherSuites rather than the delegate's defaults, so the result follows
   * setDisabledCiphers.
   */
  public String[] getDefaultCipherSuites()
  {
    return this.cipherSuites;
  }

  public String[] getSupportedCipherSuites()
  {
    return this.delegate.getSupportedCipherSuites();
  }

  public SSLInfo getSSLInfo(Socket paramSocket) throws AXSecurityException
  {
    return JSSEUtil.getSSLInfo(paramSocket);
  }

  /**
   * An unknown level throws IllegalArgumentException directly from applyCipherRestriction. A
   * conversion failure is logged and turned into IllegalArgumentException. In both cases
   * disabledCiphers keeps the new value.
   */
  public void setDisabledCiphers(int paramInt) {
    this.disabledCiphers = paramInt;
    try {
      applyCipherRestriction();
    } catch (AXSecurityException localAXSecurityException) {
      this.logger.error(localAXSecurityException.toString(), localAXSecurityException);
      throw new IllegalArgumentException("internal error: " + localAXSecurityException);
    }
  }

  public int getDisabledCiphers() {
    return this.disabledCiphers;
  }

  /**
   * Levels 0 to 4 pick the same preset lists as the client factory, and only sockets created
   * afterwards use them.
   */
  private void applyCipherRestriction() throws AXSecurityException {
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("Restricting ciphers to " + this.disabledCiphers + ", i.e. " + RestrictedCiphers.CipherStrength.fromOrdinal(this.disabledCiphers));
    }
    switch (this.disabledCiphers) {
    case 0:
      this.cipherSuites = JSSEUtil.convertCiphers(SSLFactory_jsse.supportedCipherSuites);
      break;
    case 1:
      this.cipherSuites = JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutExportAndWeaker);
      break;
    case 2:
      this.cipherSuites = JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutBelow128Bit);
      break;
    case 3:
      this.cipherSuites = JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithout128BitAndBelow);
      break;
    case 4:
      this.cipherSuites = JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutBelow256Bit);
      break;
    default:
      throw new IllegalArgumentException("Unknown " + this.disabledCiphers);
    }
  }
}
