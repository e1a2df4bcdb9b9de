/*
 * Wraps an SSLServerSocket, narrows its enabled cipher suites with CipherSuiteFilter once at
 * construction, and forwards the other overridden calls to it. Binding, accepting, socket options
 * and TLS settings all live in the delegate, so a value read through the wrapper is the delegate's
 * value. setEnabledProtocols is the one override that does not forward: it only logs, so the
 * delegate keeps its own protocols. setEnabledCipherSuites forwards without filtering, so a list
 * set later replaces the filtered one.
 */
package com.tibco.security.providers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FilteringSSLServerSocket extends SSLServerSocket {

    /**
     * Every overridden method acts on this object rather than on the wrapper's inherited socket
     * state, which the superclass constructor creates but the overrides do not touch.
     */
    private final SSLServerSocket delegate;
    private static final Logger logger = LoggerFactory.getLogger(FilteringSSLServerSocket.class);

    /**
     * Filtering runs here, before the caller can bind or accept, so connections accepted
     * afterwards start from the narrowed list. The throws clause comes from the protected
     * SSLServerSocket constructor called implicitly first.
     */
    public FilteringSSLServerSocket(SSLServerSocket ssss) throws IOException {
        this.delegate = ssss;
        delegate.setEnabledCipherSuites(CipherSuiteFilter.filterCipherSuites(delegate.getEnabledCipherSuites()));
    }

    /**
     * Returns true for the wrapper itself or for any object the delegate considers equal to
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hash code come from the delegate; a wrapper is always equal to itself.
        return this == obj || delegate.equals(obj);
    }

    @Override
    public Socket accept() throws IOException {
        // The accepted socket is returned exactly as the delegate produced it, not wrapped.
        return delegate.accept();
    }

    @Override
    public void bind(SocketAddress endpoint, int backlog) throws IOException {
        delegate.bind(endpoint, backlog);
    }

    @Override
    public void bind(SocketAddress endpoint) throws IOException {
        delegate.bind(endpoint);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public ServerSocketChannel getChannel() {
        return delegate.getChannel();
    }

    @Override
    public InetAddress getInetAddress() {
        return delegate.getInetAddress();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return delegate.getLocalSocketAddress();
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return delegate.getReceiveBufferSize();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return delegate.getReuseAddress();
    }

    @Override
    public int getSoTimeout() throws IOException {
        return delegate.getSoTimeout();
    }

    @Override
    public int hashCode() {
        // Uses the delegate's hash, so two wrappers around one delegate hash alike, matching the
        // delegate-based equals.
        return delegate.hashCode();
    }

    @Override
    public boolean isBound() {
        return delegate.isBound();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        delegate.setReceiveBufferSize(size);
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        delegate.setReuseAddress(on);
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean getEnableSessionCreation() {
        return delegate.getEnableSessionCreation();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return delegate.getEnabledCipherSuites();
    }

    @Override
    public String[] getEnabledProtocols() {
        return delegate.getEnabledProtocols();
    }

    @Override
    public boolean getNeedClientAuth() {
        return delegate.getNeedClientAuth();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedProtocols() {
        return delegate.getSupportedProtocols();
    }

    @Override
    public boolean getUseClientMode() {
        return delegate.getUseClientMode();
    }

    @Override
    public boolean getWantClientAuth() {
        return delegate.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        delegate.setEnableSessionCreation(flag);
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // Passes suites through without CipherSuiteFilter, so a caller can re-enable suites the
        // constructor removed.
        delegate.setEnabledCipherSuites(suites);
    }

    // protocol changes are deliberately ignored
    @Override
    public void setEnabledProtocols(String[] protocols) {
        // The guard avoids formatting the array into a string unless debug output is enabled.
        if (logger.isDebugEnabled()) {
            logger.debug("Ignoring request for " + Arrays.toString(protocols));
        }
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        delegate.setNeedClientAuth(need);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        delegate.setUseClientMode(mode);
    }

    @Override
    public void setWantClientAuth(boolean want) {
        delegate.setWantClientAuth(want);
    }
}
