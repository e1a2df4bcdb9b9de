/*
 * Server socket factory that forwards to a delegate SSLServerSocketFactory and wraps each server
 * socket the delegate creates in FilteringSSLServerSocket, after casting it to SSLServerSocket.
 * The public no-argument constructor takes its delegate from a freshly built TIBCOCtxWrapper, so
 * the javax.net.ssl system properties are read at that moment.
 */
package com.tibco.security.providers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * This is a SSLServerSocketFactory wrapper for TIBCOCtxWrapper.
 * It wraps the {@link java.net.ServerSocket} objects created by the delegate factory.
 */
public class TIBCOSSLServerSocketFactory extends SSLServerSocketFactory {

  private final SSLServerSocketFactory delegate;

  /**
   * Package-private; TIBCOCtxWrapper uses it to wrap the factory of its delegate context.
   */
  TIBCOSSLServerSocketFactory(SSLServerSocketFactory pDelegate) {
    delegate = pDelegate;
  }

  /**
   * Each call builds a new TIBCOCtxWrapper, loading the key and trust stores again. The delegate
   * is either a TIBCOSSLServerSocketFactory around the IAIK context or an identity-based factory
   * from SSLFactory.
   */
  public TIBCOSSLServerSocketFactory() {
    this(new TIBCOCtxWrapper().engineGetServerSocketFactory());
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public ServerSocket createServerSocket() throws IOException {
    return new FilteringSSLServerSocket((SSLServerSocket) delegate.createServerSocket());
  }

  @Override
  public ServerSocket createServerSocket(final int pPort) throws IOException {
    return new FilteringSSLServerSocket((SSLServerSocket) delegate.createServerSocket(pPort));
  }

  @Override
  public ServerSocket createServerSocket(int pPort, int backlog) throws IOException {
    return new FilteringSSLServerSocket((SSLServerSocket) delegate.createServerSocket(pPort,
        backlog));
  }

  @Override
  public ServerSocket createServerSocket(int pPort, int backlog, final InetAddress pIfAddress)
      throws IOException {
    final ServerSocket rawServerSocket =
        delegate.createServerSocket(pPort, backlog, pIfAddress);
    return new FilteringSSLServerSocket((SSLServerSocket) rawServerSocket);
  }

}
