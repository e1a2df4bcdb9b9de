/*
 * Client-side SSLSocketFactory and SSLClient built on a JSSE TLS SSLContext. init must run first:
 * it builds the trust manager from the certificate verifier, an optional key manager from the
 * identity and the list of cipher suite names, then keeps the context's socket factory as the
 * delegate. Every createSocket overload gets its socket from the delegate and narrows the enabled
 * suites to cipherSuites. HTTPS connections are opened with this factory and a
 * HostnameVerifierAdapter. setDisabledCiphers replaces cipherSuites with a preset list, which
 * affects only sockets created afterwards.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.diag.LoggerStreams;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.www.protocol.https.Handler;

public class JSSEClientSocketFactory extends SSLSocketFactory
  implements SSLClient
{
  private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");

  TrustManager[] trustManagers;
  SSLContext sslContext;
  Identity identity;
  /**
   * Cipher suite names enabled on each new socket; null leaves the delegate's choice. Both init
   * and setDisabledCiphers overwrite it.
   */
  String[] cipherSuites = null;
  SSLSocketFactory delegate;
  /**
   * Last level passed to setDisabledCiphers; only 0 to 4 are accepted by applyCipherRestriction.
   */
  int disabledCiphers;
  /**
   * Stays -1 until setMaxSessionCachedLife runs; afterwards it holds the timeout that the session
   * context reports back.
   */
  int maxSessionCachedLife = -1;

  /**
   * The cast needs a URL whose handler opens an HttpsURLConnection, as the https handler in
   * createURLConnection does. Setting this factory makes the connection use the configured key
   * manager, trust manager and cipher suites.
   */
  protected HttpURLConnection createHttpsConnection(URL paramURL, HostNameVerifier paramHostNameVerifier) throws IOException {
    HttpsURLConnection localHttpsURLConnection = (HttpsURLConnection)paramURL.openConnection();
    localHttpsURLConnection.setSSLSocketFactory(this);
    localHttpsURLConnection.setHostnameVerifier(new HostnameVerifierAdapter(paramHostNameVerifier, localHttpsURLConnection));
    return localHttpsURLConnection;
  }

  /**
   * A null stream is replaced by a debug logger stream, which is itself null when debug is off.
   * identity and trustManagers are assigned before the try, so they stay set even when building
   * the context fails and the failure is wrapped in AXSecurityException.
   */
  public void init(Identity paramIdentity, CertificateVerifier paramCertificateVerifier, int[] paramArrayOfInt, PrintStream paramPrintStream) throws AXSecurityException {
    if (paramPrintStream == null)
      paramPrintStream = LoggerStreams.debugStream(SSLClient.class);
    this.identity = paramIdentity;

    this.trustManagers = new TrustManager[] { new super_(paramCertificateVerifier, paramPrintStream) };

    try
    {
      // A null identity passes null key managers, so SSLContext.init falls back to its default key
      // manager lookup.
      class_[] arrayOfKeyManager = paramIdentity == null ? null : new class_[] { new class_(paramIdentity) };

      this.sslContext = SSLContext.getInstance("TLS");
      this.sslContext.init(arrayOfKeyManager, this.trustManagers, ooOO.getInstance().getSecureRandom());

      // A null list means the full supported list, which convertCiphers turns from int codes into
      // suite names.
      if (paramArrayOfInt == null) {
        paramArrayOfInt = SSLFactory_jsse.supportedCipherSuites;
      }
      this.cipherSuites = JSSEUtil.convertCiphers(paramArrayOfInt);

      // The delegate exists only after init succeeds, and every createSocket and cipher-listing
      // method depends on it.
      this.delegate = this.sslContext.getSocketFactory();
    } catch (Exception localException) {
      throw new AXSecurityException(localException);
    }
  }

  /**
   * This overload and the InetAddress one go through JSSEUtil.setEnabledCipherSuites and rethrow
   * its AXSecurityException as an IOException; only the InetAddress overload keeps it as the
   * cause. The other overloads set the suites directly on the socket.
   */
  public Socket createSocket(String paramString, int paramInt) throws IOException, UnknownHostException {
    SSLSocket localSSLSocket = (SSLSocket)this.delegate.createSocket(paramString, paramInt);
    if (this.cipherSuites != null) {
      try {
        JSSEUtil.setEnabledCipherSuites(localSSLSocket, this.cipherSuites);
      } catch (AXSecurityException localAXSecurityException) {
        throw new IOException(localAXSecurityException.toString());
      }
    }
    return localSSLSocket;
  }

  public Socket createSocket(InetAddress paramInetAddress, int paramInt) throws IOException {
    SSLSocket localSSLSocket = (SSLSocket)this.delegate.createSocket(paramInetAddress, paramInt);
    if (this.cipherSuites != null) {
      try {
        JSSEUtil.setEnabledCipherSuites(localSSLSocket, this.cipherSuites);
      } catch (AXSecurityException localAXSecurityException) {
        IOException localIOException = new IOException(localAXSecurityException.toString());
        localIOException.initCause(localAXSecurityException);
        throw localIOException;
      }
    }
    return localSSLSocket;
  }

  public Socket createSocket(String paramString, int paramInt1, InetAddress paramInetAddress, int paramInt2) throws IOException, UnknownHostException {
    SSLSocket localSSLSocket = 
      (SSLSocket)this.delegate.createSocket(paramString, paramInt1, paramInetAddress, paramInt2);
    if (this.cipherSuites != null) {
      localSSLSocket.setEnabledCipherSuites(this.cipherSuites);
    }
    return localSSLSocket;
  }

  public Socket createSocket(InetAddress paramInetAddress1, int paramInt1, InetAddress paramInetAddress2, int paramInt2) throws IOException
  {
    SSLSocket localSSLSocket = 
      (SSLSocket)this.delegate.createSocket(paramInetAddress1, paramInt1, paramInetAddress2, paramInt2);
    if (this.cipherSuites != null) {
      localSSLSocket.setEnabledCipherSuites(this.cipherSuites);
    }
    return localSSLSocket;
  }

  /**
   * Layers TLS over an already connected socket and closes that socket when this one closes. The
   * session uses the peer's host name, and getHostName may do a reverse lookup to obtain it.
   */
  public Socket createSocket(Socket paramSocket) throws AXSecurityException, IOException {
    SSLSocket localSSLSocket = (SSLSocket)this.delegate.createSocket(paramSocket, paramSocket.getInetAddress().getHostName(), paramSocket
      .getPort(), true);
    if (this.cipherSuites != null) {
      localSSLSocket.setEnabledCipherSuites(this.cipherSuites);
    }
    return localSSLSocket;
  }

  /**
   * Like the overload above, but the caller names the host and port used for the session.
   */
  public Socket createSocket(Socket paramSocket, String paramString, int paramInt) throws AXSecurityException, IOException
  {
    SSLSocket localSSLSocket = (SSLSocket)this.delegate.createSocket(paramSocket, paramString, 
      paramInt, true);
    if (this.cipherSuites != null) {
      localSSLSocket.setEnabledCipherSuites(this.cipherSuites);
    }
    return localSSLSocket;
  }

  public Socket createSocket(Socket paramSocket, String paramString, int paramInt, boolean paramBoolean) throws IOException
  {
    SSLSocket localSSLSocket = 
      (SSLSocket)this.delegate.createSocket(paramSocket, paramString, paramInt, paramBoolean);
    if (this.cipherSuites != null) {
      localSSLSocket.setEnabledCipherSuites(this.cipherSuites);
    }
    return localSSLSocket;
  }

  /**
   * Reports the delegate's defaults, not cipherSuites, so the result can differ from what the
   * created sockets enable.
   */
  public String[] getDefaultCipherSuites()
  {
    return this.delegate.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return this.delegate.getSupportedCipherSuites();
  }

  /**
   * The overloads without a path use "/" and port -1, which URL treats as the handler's default
   * port, 443 for https.
   */
  public HttpURLConnection createURLConnection(String paramString, HostNameVerifier paramHostNameVerifier) throws AXSecurityException, IOException
  {
    return createURLConnection(paramString, -1, "/", paramHostNameVerifier);
  }

  /**
   * getHostAddress gives a literal IP string, so the host name verifier sees that literal rather
   * than a name.
   */
  public HttpURLConnection createURLConnection(InetAddress paramInetAddress, HostNameVerifier paramHostNameVerifier)
    throws AXSecurityException, IOException
  {
    return createURLConnection(paramInetAddress.getHostAddress(), -1, "/", paramHostNameVerifier);
  }

  public HttpURLConnection createURLConnection(String paramString, int paramInt, HostNameVerifier paramHostNameVerifier)
    throws AXSecurityException, IOException
  {
    return createURLConnection(paramString, paramInt, "/", paramHostNameVerifier);
  }

  public HttpURLConnection createURLConnection(InetAddress paramInetAddress, int paramInt, HostNameVerifier paramHostNameVerifier)
    throws AXSecurityException, IOException
  {
    return createURLConnection(paramInetAddress.getHostAddress(), paramInt, "/", paramHostNameVerifier);
  }

  public HttpURLConnection createURLConnection(String paramString1, int paramInt, String paramString2, HostNameVerifier paramHostNameVerifier)
    throws AXSecurityException, IOException
  {
    // A null path becomes "/", and a path without a leading slash gets one: "api/x" becomes
    // "/api/x", and "" becomes "/".
    if (paramString2 == null)
      paramString2 = "/";
    else if (paramString2.isEmpty() || paramString2.charAt(0) != '/') {
      paramString2 = '/' + paramString2;
    }
    // Passing the JDK https Handler explicitly binds the URL to it instead of looking up a handler
    // through java.protocol.handler.pkgs. openConnection therefore yields the HttpsURLConnection
    // that createHttpsConnection casts to.
    URL localURL = new URL("https", paramString1, paramInt, paramString2, new Handler());

    return createHttpsConnection(localURL, paramHostNameVerifier);
  }

  /**
   * Only JSSE sockets are accepted. getSession runs the initial handshake if needed. When the flag
   * is set, that session is invalidated, so startHandshake negotiates a fresh session instead of
   * resuming it.
   */
  public void doHandshake(Socket paramSocket, boolean paramBoolean) throws AXSecurityException, IOException
  {
    if (!(paramSocket instanceof SSLSocket)) {
      throw new AXSecurityException("socket must be a JSSE SSL socket!");
    }
    SSLSocket localSSLSocket = (SSLSocket)paramSocket;

    if (paramBoolean) {
      localSSLSocket.getSession().invalidate();
    }
    localSSLSocket.startHandshake();
  }

  public SSLInfo getSSLInfo(Socket paramSocket) throws AXSecurityException
  {
    return JSSEUtil.getSSLInfo(paramSocket);
  }

  /**
   * Protocol version limits are not available here; both this method and its getter always throw.
   */
  public void setAllowedProtocolVersions(int paramInt1, int paramInt2) throws AXSecurityException
  {
    throw new AXSecurityException("not supported.");
  }

  public int[] getAllowedProtocolVersions() throws AXSecurityException
  {
    throw new AXSecurityException("not supported.");
  }

  /**
   * Must be called after init, because it reads the client session context of sslContext. The
   * value is read back from the context. In JSSE, 0 means no limit, and a negative value throws
   * IllegalArgumentException before the field changes.
   */
  public void setMaxSessionCachedLife(int paramInt) throws AXSecurityException {
    SSLSessionContext localSSLSessionContext = this.sslContext.getClientSessionContext();

    localSSLSessionContext.setSessionTimeout(paramInt);
    this.maxSessionCachedLife = localSSLSessionContext.getSessionTimeout();
  }

  public int getMaxSessionCachedLife() {
    return this.maxSessionCachedLife;
  }

  /**
   * Affects only sockets created after the call. An unknown level throws IllegalArgumentException
   * after disabledCiphers has already been stored.
   */
  public void setDisabledCiphers(int paramInt) {
    this.disabledCiphers = paramInt;
    applyCipherRestriction();
  }

  public int getDisabledCiphers() {
    return this.disabledCiphers;
  }

  /**
   * Levels 0 to 4 select the same preset lists, in the same order, as the cases in
   * SSLEngines.cipherSuitesFor; any other level throws IllegalArgumentException. A conversion
   * failure is logged and rethrown as IllegalArgumentException with the cause attached.
   */
  private void applyCipherRestriction() {
    try {
      // The guard skips building the message, including the fromOrdinal lookup, when debug is off.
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
    catch (AXSecurityException localAXSecurityException) {
      this.logger.error("while restricting ciphers: ", localAXSecurityException);
      throw new IllegalArgumentException("internal error: ", localAXSecurityException);
    }
  }
}
