package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.RestrictedCiphers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;

/**
 * An SSL client, created by {@link SSLFactory#createSSLClient}.
 */
public interface SSLClient extends RestrictedCiphers
{
    /**
     * Layers SSL over a connected socket.
     */
    public Socket createSocket(Socket socket) throws AXSecurityException, IOException;

    /**
     * Layers SSL over a connected socket, naming the server.
     */
    public Socket createSocket(Socket socket, String serverName, int serverPort)
            throws AXSecurityException, IOException;

    /**
     * The overloads differ only in how the server is addressed: by name or address, with an
     * optional port and an optional URL. Each one takes the verifier that checks the peer.
     */
    public HttpURLConnection createURLConnection(String host, HostNameVerifier verifier)
            throws AXSecurityException, IOException;

    public HttpURLConnection createURLConnection(InetAddress address, HostNameVerifier verifier)
            throws AXSecurityException, IOException;

    public HttpURLConnection createURLConnection(String host, int port, HostNameVerifier verifier)
            throws AXSecurityException, IOException;

    public HttpURLConnection createURLConnection(InetAddress address, int port,
            HostNameVerifier verifier) throws AXSecurityException, IOException;

    public HttpURLConnection createURLConnection(String host, int port, String url,
            HostNameVerifier verifier) throws AXSecurityException, IOException;

    /**
     * Runs the SSL handshake; a new session is negotiated if validateSession is true.
     */
    public void doHandshake(Socket socket, boolean validateSession)
            throws AXSecurityException, IOException;

    public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException;

    /**
     * The version is set as a major and minor number pair; getAllowedProtocolVersions reads the
     * setting back as an int array.
     */
    public void setAllowedProtocolVersions(int sslMajor, int sslMinor) throws AXSecurityException;

    public int[] getAllowedProtocolVersions() throws AXSecurityException;

    /**
     * The value is given in seconds, as is the value getMaxSessionCachedLife returns.
     */
    public void setMaxSessionCachedLife(int seconds) throws AXSecurityException;

    public int getMaxSessionCachedLife();
}
