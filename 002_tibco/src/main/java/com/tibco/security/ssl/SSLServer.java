package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.RestrictedCiphers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <code>SSLServer</code> is an interface which provides an implementation
 * independent interface of SSL server-side sessions.
 */
public interface SSLServer extends RestrictedCiphers {
    /**
     * Create a server socket that listens on the given port.
     */
    public ServerSocket createServerSocket(int port) throws AXSecurityException,
            IOException;

    /**
     * Create a server socket that listens on the given port.
     */
    public ServerSocket createServerSocket(int port, int backlog)
            throws AXSecurityException, IOException;

    /**
     * Create a server socket that listens on the specified port.
     */
    public ServerSocket createServerSocket(int port, int backlog,
            InetAddress address) throws AXSecurityException, IOException;

    /**
     * Accepts a connection on the given server socket.
     */
    public Socket accept(ServerSocket ssocket) throws AXSecurityException,
            IOException;

    /**
     * Perform post socket connection processing on an accepted socket.
     */
    public void postAccept(Socket socket) throws AXSecurityException,
            IOException;

    /**
     * Get SSL information for the given socket.
     */
    public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException;
}
