/*
 * SSL socket that forwards most calls to a wrapped SSLSocket while pinning some of its settings.
 * The constructor narrows the wrapped socket's enabled cipher suites through CipherSuiteFilter.
 * Afterwards the wrapper ignores requests to change enabled protocols, client mode or client-auth
 * flags, and it reports client auth as neither needed nor wanted. Cipher suites can still be
 * changed through setEnabledCipherSuites and setSSLParameters, and setSSLParameters also passes
 * protocols straight to the wrapped socket. Inherited methods that are not overridden act on the
 * wrapper's own unconnected socket state.
 */
package com.tibco.security.providers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TIBCOSSLSocketWrapper extends SSLSocket {

  private static final Logger logger = LoggerFactory.getLogger(TIBCOSSLSocketWrapper.class);

  /**
   * The real connection; the wrapper's inherited socket state stays unconnected, so every I/O,
   * address and option call must reach this object.
   */
  private final SSLSocket socket;

  /**
   * Filtering happens once, here; a later setEnabledCipherSuites or setSSLParameters call can
   * re-enable suites that the filter removed.
   */
  public TIBCOSSLSocketWrapper(SSLSocket pSocket) {
    socket = pSocket;

    String[] filteredCipherSuites =
        CipherSuiteFilter.filterCipherSuites(socket.getEnabledCipherSuites());
    socket.setEnabledCipherSuites(filteredCipherSuites);
  }

  @Override
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    socket.addHandshakeCompletedListener(listener);
  }

  @Override
  public void bind(SocketAddress sockAddr) throws IOException {
    socket.bind(sockAddr);
  }

  /**
   * Closes the wrapped socket, and isClosed reports that socket's state as well.
   */
  @Override
  public void close() throws IOException {
    socket.close();
  }

  @Override
  public void connect(SocketAddress endpoint, int timeout) throws IOException {
    socket.connect(endpoint, timeout);
  }

  @Override
  public void connect(SocketAddress endpoint) throws IOException {
    socket.connect(endpoint);
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash code come from the wrapped socket; a wrapper is always equal to itself.
    return this == obj || socket.equals(obj);
  }

  @Override
  public SocketChannel getChannel() {
    return socket.getChannel();
  }

  /**
   * Returns the wrapped socket's current list, which is the filtered one unless it has been
   * changed since construction.
   */
  @Override
  public String[] getEnabledCipherSuites() {
    return socket.getEnabledCipherSuites();
  }

  @Override
  public String[] getEnabledProtocols() {
    return socket.getEnabledProtocols();
  }

  @Override
  public boolean getEnableSessionCreation() {
    return socket.getEnableSessionCreation();
  }

  @Override
  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Both streams come straight from the wrapped socket, so application data never passes through
    // the wrapper.
    return socket.getInputStream();
  }

  @Override
  public boolean getKeepAlive() throws SocketException {
    return socket.getKeepAlive();
  }

  @Override
  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  @Override
  public int getLocalPort() {
    return socket.getLocalPort();
  }

  @Override
  public SocketAddress getLocalSocketAddress() {
    return socket.getLocalSocketAddress();
  }

  @Override
  public boolean getNeedClientAuth() {
    // Don't require client auth
    logger.debug("Returning false on client socket getNeedClientAuth");
    return false;
  }

  @Override
  public boolean getOOBInline() throws SocketException {
    return socket.getOOBInline();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  @Override
  public int getPort() {
    return socket.getPort();
  }

  @Override
  public int getReceiveBufferSize() throws SocketException {
    return socket.getReceiveBufferSize();
  }

  @Override
  public SocketAddress getRemoteSocketAddress() {
    return socket.getRemoteSocketAddress();
  }

  @Override
  public boolean getReuseAddress() throws SocketException {
    return socket.getReuseAddress();
  }

  @Override
  public int getSendBufferSize() throws SocketException {
    return socket.getSendBufferSize();
  }

  @Override
  public SSLSession getSession() {
    return socket.getSession();
  }

  @Override
  public int getSoLinger() throws SocketException {
    return socket.getSoLinger();
  }

  @Override
  public int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }

  @Override
  public SSLParameters getSSLParameters() {
    // Built from the enabled protocols, so it lists only protocols the socket has enabled.
    SSLParameters params = new SSLParameters(this.getEnabledCipherSuites(), this.getEnabledProtocols());

    // getNeedClientAuth and getWantClientAuth here both return false, so neither branch runs and
    // the parameters never request client auth.
    try {
      if (getNeedClientAuth()) {
        params.setNeedClientAuth(true);
      }
      // Client need is checked before client want
      else if (getWantClientAuth()) {
        params.setWantClientAuth(true);
      }
    }
    catch (IllegalArgumentException ex) {
      // The parameters are returned without client auth settings
    }

    return params;
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return socket.getSupportedCipherSuites();
  }

  @Override
  public String[] getSupportedProtocols() {
    return socket.getSupportedProtocols();
  }

  @Override
  public boolean getTcpNoDelay() throws SocketException {
    return socket.getTcpNoDelay();
  }

  @Override
  public int getTrafficClass() throws SocketException {
    return socket.getTrafficClass();
  }

  @Override
  public boolean getUseClientMode() {
    return socket.getUseClientMode();
  }

  @Override
  public boolean getWantClientAuth() {
    // Don't require client auth
    logger.debug("Returning false on client socket getWantClientAuth");
    return false;
  }

  /**
   * Matches the wrapped socket's hash, in step with equals delegating to it.
   */
  @Override
  public int hashCode() {
    return socket.hashCode();
  }

  @Override
  public boolean isBound() {
    return socket.isBound();
  }

  @Override
  public boolean isClosed() {
    return socket.isClosed();
  }

  @Override
  public boolean isConnected() {
    return socket.isConnected();
  }

  @Override
  public boolean isInputShutdown() {
    return socket.isInputShutdown();
  }

  @Override
  public boolean isOutputShutdown() {
    return socket.isOutputShutdown();
  }

  @Override
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    socket.removeHandshakeCompletedListener(listener);
  }

  @Override
  public void sendUrgentData(int value) throws IOException {
    socket.sendUrgentData(value);
  }

  @Override
  public void setEnabledCipherSuites(String[] suites) {
    socket.setEnabledCipherSuites(suites);
  }

  /**
   * The wrapped socket keeps its enabled protocols; only setSSLParameters reaches that list.
   */
  @Override
  public void setEnabledProtocols(String[] pProtocols) {
    if (logger.isDebugEnabled()) {
      logger.debug("Ignoring request for " + Arrays.toString(pProtocols));
    }
    // Protocol changes are ignored
  }

  @Override
  public void setEnableSessionCreation(boolean flag) {
    socket.setEnableSessionCreation(flag);
  }

  @Override
  public void setKeepAlive(boolean keepAlive) throws SocketException {
    socket.setKeepAlive(keepAlive);
  }

  /**
   * Only logs; the wrapped socket's setting is left as it was, and getNeedClientAuth here still
   * returns false.
   */
  @Override
  public void setNeedClientAuth(boolean need) {
    if (logger.isDebugEnabled()) {
      logger.debug("Ignoring request for setNeedClientAuth " + need);
    }
  }

  @Override
  public void setOOBInline(boolean oobinline) throws SocketException {
    socket.setOOBInline(oobinline);

  }

  @Override
  public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
    socket.setPerformancePreferences(connectionTime, latency, bandwidth);
  }

  @Override
  public void setReceiveBufferSize(int size) throws SocketException {
    socket.setReceiveBufferSize(size);
  }

  @Override
  public void setReuseAddress(boolean reuse) throws SocketException {
    socket.setReuseAddress(reuse);
  }

  @Override
  public void setSendBufferSize(int size) throws SocketException {
    socket.setSendBufferSize(size);
  }

  @Override
  public void setSoLinger(boolean on, int timeout) throws SocketException {
    socket.setSoLinger(on, timeout);
  }

  @Override
  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  /**
   * Applies only cipher suites and protocols, each only when non-null; any other field of params,
   * such as client-auth flags, is not applied.
   */
  @Override
  public void setSSLParameters(SSLParameters params) {
    String[] protos = params.getCipherSuites();
    if (protos != null) {
      socket.setEnabledCipherSuites(protos);
    }
    protos = params.getProtocols();
    if (protos != null) {
      socket.setEnabledProtocols(protos);
    }
  }

  @Override
  public void setTcpNoDelay(boolean on) throws SocketException {
    socket.setTcpNoDelay(on);
  }

  @Override
  public void setTrafficClass(int tc) throws SocketException {
    socket.setTrafficClass(tc);
  }

  /**
   * Only logs; getUseClientMode keeps reporting the wrapped socket's mode, which callers cannot
   * change through the wrapper.
   */
  @Override
  public void setUseClientMode(boolean mode) {
    if (logger.isDebugEnabled()) {
      logger.debug("Ignoring request for setUseClientMode " + mode);
    }
  }

  /**
   * Only logs; getWantClientAuth here keeps returning false whatever is requested.
   */
  @Override
  public void setWantClientAuth(boolean want) {
    if (logger.isDebugEnabled()) {
      logger.debug("Ignoring request for setWantClientAuth " + want);
    }
  }

  @Override
  public void shutdownInput() throws IOException {
    socket.shutdownInput();
  }

  @Override
  public void shutdownOutput() throws IOException {
    socket.shutdownOutput();
  }

  @Override
  public void startHandshake() throws IOException {
    socket.startHandshake();
  }

  @Override
  public String toString() {
    return socket.toString();
  }

  /**
   * Refuses cloning with an unchecked exception rather than CloneNotSupportedException.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    throw new UnsupportedOperationException();
  }

}
