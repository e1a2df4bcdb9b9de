/*
 * Adapts an IAIK SSL client context to both the JSSE SSLSocketFactory API and the SSLClient
 * interface. initialize must run first: it builds a fresh SSLClientContext holding the client
 * credentials, the enabled cipher suites, a chain verifier wrapping the given CertificateVerifier,
 * and a debug stream. All socket factories and URL connections then share that one context. The
 * protocol, session-life and cipher-restriction setters change it in place, so their effect
 * reaches connections created afterwards.
 */
package com.tibco.security.ssl.entrust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.diag.LogStreams;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.jsse.net.IAIKSSLSocketWrapper;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.SessionManager;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivateKey;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Entrust SSL client to establish SSL-enabled client connections.
 *
 */
public class EntrustSSLClient extends SSLSocketFactory implements SSLClient
{
    /**
     * Null until initialize runs; only setMaxSessionCachedLife checks for that, and the other
     * members use it directly.
     */
    SSLClientContext clientContext;
    Identity identity = null;
    /**
     * Stays -1 until setMaxSessionCachedLife succeeds against a DefaultSessionManager;
     * getMaxSessionCachedLife returns it unchanged.
     */
    int maxSessionCachedLife = -1;
    
    private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
    /**
     * Ordinal of RestrictedCiphers.CipherStrength; applyDisabledCiphers accepts 0 to 4 and treats
     * 0 as no strength filtering.
     */
    private int disabledCiphers = 0;

    /**
     * Opens an HTTPS connection to the specified URL.
     * 
     * @param url
     * @return HttpURLConnection connection
     * @throws IOException
     */
    protected HttpURLConnection openHttpsConnection(URL url) throws IOException
    {
        // The cast holds only when the URL's handler yields an IAIK HttpsURLConnection, which is
        // why the createURLConnection methods build their URLs with the IAIK https handler; any
        // other connection type fails here with ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) url
                .openConnection();
        // Attaching the shared context gives HTTPS connections the same credentials, cipher suites
        // and chain verifier as the sockets.
        connection.setSSLContext(this.clientContext);
        return connection;
    }

    /**
     * Initializes this client factory using the specified information.
     * @see SSLFactory#createSSLClient(Identity, CertificateVerifier, int[], PrintStream)
     */
    public void initialize(
            Identity identity, 
            CertificateVerifier certVerifier,
            int[] enabledCipherSuites, 
            PrintStream printStream) 
            throws AXSecurityException
    {
        this.identity = identity;

        // Replacing null here means the chain verifier adapter and the debug stream below always
        // receive a usable stream.
        if (printStream == null)
        {
            printStream = LogStreams.createLoggingStream(SSLClient.class);
        }

        // Each call starts a new context, so protocol versions, resume periods or cipher
        // restrictions applied to an earlier context are not carried over.
        this.clientContext = new SSLClientContext();
        // Identities judged keyless by isKeyless add no client credentials, so the client cannot
        // present a certificate.
        if (identity != null && !this.isKeyless(identity))
        {
            Cert[] clientCertChain = identity.getSigningCertChain();
            if (identity.getSSLSigningIdentity() != null)
            {
                // The SSL signing identity is cast to PrivateKey, so an identity returning any
                // other type fails here with ClassCastException.
                this.clientContext.addClientCredentials(
                        CertUtils.convertCertificateList(clientCertChain),
                        (PrivateKey)identity.getSSLSigningIdentity()); 
            }
        }

        if (enabledCipherSuites == null)
        {
            // Null means every suite the entrust6 factory lists as supported.
            enabledCipherSuites = SSLFactory_entrust6.supportedCipherSuites;
        }
        this.clientContext.setEnabledCipherSuites(
                CipherSuiteUtil.toCipherSuites(enabledCipherSuites));

        if (certVerifier != null)
        {
            // Without a verifier no chain verifier is installed and the context keeps its own
            // default handling of peer chains.
            this.clientContext.setChainVerifier(
                    new ChainVerifierAdapter(certVerifier, printStream, true));
        }

        if (printStream != null)
        {
            this.clientContext.setDebugStream(printStream);
        }
    }
    
    /**
     * Returns true only when the signing key is missing or unreadable and reading the encryption
     * key then throws. Example: getSigningKey throws and getEncryptionKey returns a key, giving
     * false. If getEncryptionKey returns null without throwing, the result is still false.
     */
    protected boolean isKeyless(Identity identity)
    {
        PK pk = null;
        try
        {
            pk = identity.getSigningKey();
        }
        catch (AXSecurityException e)
        {
            // discard
        }
        if (pk == null)
        {
            try
            {
                pk = identity.getEncryptionKey();
            }
            catch (AXSecurityException e)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * @see SSLSocketFactory#createSocket()
     */
    @Override
    public Socket createSocket() throws IOException
    {
        try
        {
            // The wrapper's constructor taking an SSLContext is reached reflectively and made
            // accessible. Any failure, such as a missing constructor, refused access or an
            // exception inside the constructor, surfaces as an IOException carrying the cause.
            Constructor<IAIKSSLSocketWrapper> ctor = 
                IAIKSSLSocketWrapper.class.getDeclaredConstructor(SSLContext.class);
            ctor.setAccessible(true);
            return ctor.newInstance(this.clientContext);
        }
        catch (Exception e)
        {
            throw new IOException(e.toString(), e);
        }
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#createSocket(String, int)
     */
    @Override
    public Socket createSocket(String host, int port) 
            throws IOException, UnknownHostException
    {
        // Each of these factory methods builds an IAIK SSLSocket bound to the shared context, so
        // all of them use the same ciphers, credentials and verifier.
        return new SSLSocket(host, port, this.clientContext);
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#createSocket(InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return new SSLSocket(host, port, this.clientContext);
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#createSocket(String, int, InetAddress, int)
     */
    @Override
    public Socket createSocket(
            String host, 
            int port,
            InetAddress localHost, 
            int localPort) 
                    throws IOException, UnknownHostException
    {
        return new SSLSocket(
                host, 
                port, 
                localHost,
                localPort,
                this.clientContext);
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#createSocket(InetAddress, int, InetAddress, int)
     */
    @Override
    public Socket createSocket(
            InetAddress host, 
            int port,
            InetAddress localHost, 
            int localPort)
            throws IOException
    {
        return new SSLSocket(host, port, localHost, localPort, this.clientContext);
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#createSocket(Socket, String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException
    {
        return new SSLSocket(socket, this.clientContext, host, port);
    }

    /**
     * @see SSLClient#createSocket(Socket)
     */
    @Override
    public Socket createSocket(Socket socket)
    throws AXSecurityException, IOException        
    {
        return new SSLSocket(socket, this.clientContext);
    }

    /**
     * @see SSLClient#createSocket(Socket, String, int)
     */
    @Override
    public Socket createSocket(Socket socket, String hostname, int port)
            throws AXSecurityException, IOException
    {
        // Passing hostname and port lets the IAIK socket associate the session with that peer
        // rather than only with the raw socket.
        return new SSLSocket(socket, this.clientContext, hostname, port);
    }

    /**
     * @see SSLClient#createURLConnection(String, HostNameVerifier)
     */
    @Override
    public HttpURLConnection createURLConnection(String host, HostNameVerifier nameVerifier)
    throws AXSecurityException, IOException
    {
        URL url = new URL(null, "https://" + host, new iaik.protocol.https.Handler());
        return openHttpsConnection(url);
    }

    /**
     * @see SSLClient#createURLConnection(InetAddress, HostNameVerifier)
     */
    @Override
    public HttpURLConnection createURLConnection(InetAddress host, HostNameVerifier nameVerifier)
    throws AXSecurityException, IOException
    {
        URL url = new URL(null, "https://" + host.getHostAddress(), new iaik.protocol.https.Handler());
        return openHttpsConnection(url);
    }

    /**
     * @see SSLClient#createURLConnection(String, int, HostNameVerifier)
     */
    @Override
    public HttpURLConnection createURLConnection(String host, int port,
            HostNameVerifier nameVerifier) throws AXSecurityException,
            IOException
    {
        URL url = new URL(null, "https://" + host + ":" + port, new iaik.protocol.https.Handler());
        return openHttpsConnection(url);
    }

    /**
     * @see SSLClient#createURLConnection(InetAddress, int, HostNameVerifier)
     */
    @Override
    public HttpURLConnection createURLConnection(InetAddress host, int port,
            HostNameVerifier nameVerifier) throws AXSecurityException,
            IOException
    {
        URL url = new URL(null, "https://" + host.getHostAddress() + ":" + port, new iaik.protocol.https.Handler());
        return openHttpsConnection(url);
    }

    /**
     * @see SSLClient#createURLConnection(String, int, String, HostNameVerifier)
     */
    @Override
    public HttpURLConnection createURLConnection(String host, int port,
            String fileName, HostNameVerifier nameVerifier)
            throws AXSecurityException, IOException
    {
        URL url = new URL(null, "https://" + host + ":" + port + "/" + fileName, new iaik.protocol.https.Handler());
        return openHttpsConnection(url);
    }

    /**
     * @see SSLClient#doHandshake(Socket, boolean)
     */
    @Override
    public void doHandshake(Socket socket, boolean flushSession)
            throws AXSecurityException, IOException
    {
        // A plain IAIK SSLSocket is used directly. Otherwise the socket is treated as a wrapper,
        // such as the one made by createSocket(), and its first field declared with type SSLSocket
        // is read reflectively. Only fields declared by the socket's own class are searched, not
        // those of its superclasses.
        SSLSocket sslSocket = null;
        if (!(socket instanceof SSLSocket))
        {
            Field[] fields = socket.getClass().getDeclaredFields();
            for (Field field : fields)
            {
                if (field.getType().equals(SSLSocket.class))
                {
                    field.setAccessible(true);
                    try
                    {
                        sslSocket = (SSLSocket) field.get(socket);
                    }
                    catch (Exception e)
                    {
                        throw new AXSecurityException(e.toString(), e);
                    }
                    break;
                }
            }
            if (sslSocket == null)
            {
                // Reached when no such field exists or the field holds null.
                throw new AXSecurityException("socket must be an Entrust SSL socket!");
            }
        }
        else
        {
            sslSocket = (SSLSocket) socket;
        }

        // Invalidating the current session stops the renegotiation below from resuming it, which
        // forces a full handshake.
        if (flushSession)
        {
            socket.getOutputStream();
            if (sslSocket.getSession() != null)
            {
                sslSocket.getSession().invalidate();
            }
        }
        // Renegotiation runs whether or not the session was flushed.
        sslSocket.renegotiate();
    }

    /**
     * @see SSLClient#getSSLInfo(Socket)
     */
    @Override
    public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException
    {
        return CipherSuiteUtil.getConnectionInfo(socket);
    }

    /**
     * @see com.tibco.security.ssl.SSLClient#setAllowedProtocolVersions(int, int)
     */
    @Override
    public void setAllowedProtocolVersions(int versionFrom, int versionTo)
            throws AXSecurityException
    {
        // Protocol versions are given as the two-byte SSL/TLS codes. A request starting at 2 is
        // raised to 768, which is SSL 3.0. Example: (2, 771) becomes (768, 771), that is SSL 3.0
        // through TLS 1.2. Every other lower bound passes through unchanged.
        if (versionFrom == 2)
        {
            versionFrom = 768; // SSL 3.0
        }

        this.clientContext.setAllowedProtocolVersions(versionFrom, versionTo);
    }

    /**
     * @see com.tibco.security.ssl.SSLClient#getAllowedProtocolVersions()
     */
    @Override
    public int[] getAllowedProtocolVersions()
            throws AXSecurityException
    {
        return this.clientContext.getAllowedProtocolVersions();
    }

    /**
     * @see com.tibco.security.ssl.SSLClient#setMaxSessionCachedLife(int)
     */
    @Override
    public void setMaxSessionCachedLife(int seconds) throws AXSecurityException
    {
        // Negative values are rejected before the context is checked; 0 is accepted.
        if (seconds < 0)
        {
            throw new AXSecurityException(
                    "Session life must be 0 or positive.");
        }
        if (this.clientContext == null)
        {
            throw new AXSecurityException(
                    "SSL Context has not yet been initialized.");
        }
        SessionManager sessionManager = this.clientContext.getSessionManager();
        // Only a DefaultSessionManager can take a resume period. With any other manager the call
        // does nothing and the recorded value keeps its previous setting.
        if (sessionManager instanceof DefaultSessionManager)
        {
            ((DefaultSessionManager) sessionManager)
                    .setResumePeriod(seconds);
            maxSessionCachedLife = seconds;
        }
    }

    /**
     * @see com.tibco.security.ssl.SSLClient#getMaxSessionCachedLife()
     */
    @Override
    public int getMaxSessionCachedLife()
    {
        return maxSessionCachedLife;
    }
    
    /**
     * The value is stored before it is applied, so the getter reports it even if
     * applyDisabledCiphers then throws for an unknown option.
     */
    @Override
    public void setDisabledCiphers(int disabled) {
        this.disabledCiphers = disabled;
        this.applyDisabledCiphers();
    }
    
    @Override
    public int getDisabledCiphers() {
        return this.disabledCiphers;
    }
    
    /**
     * Filters the context's currently enabled list rather than the full supported set. Repeated
     * calls can only narrow the list, so lowering the setting later does not restore suites
     * already removed.
     */
    private void applyDisabledCiphers() 
    {
        // FIPS mode is read on every application, so a mode change takes effect the next time
        // ciphers are applied.
        final boolean fips = 
            SecurityContext.getInstance().isFIPSMode();
        if (this.logger.isDebugEnabled())
        {
            this.logger.debug("Restricting ciphers to " + this.disabledCiphers + ", i.e. " +
                    RestrictedCiphers.CipherStrength.fromOrdinal(this.disabledCiphers) + (fips ? "; intersecting with FIPS ciphers" : ""));
        }

        final CipherSuiteList enabledCiphers = 
            this.clientContext.getEnabledCipherSuiteList();

        // Iterating over an array snapshot lets suites be removed from the live list without
        // disturbing the loop.
        final CipherSuite[] allCiphers = 
            enabledCiphers.toArray();

        for (int i = 0; i < allCiphers.length; i++) 
        {
            final CipherSuite candidate = 
                allCiphers[i];
            
            // cipher strength ordinal decides which suites are dropped
            switch (this.disabledCiphers) 
            {
            // Example: a suite with key length 16 is dropped under option 3 (<= 16) but kept under
            // option 2 (< 16).
            case 4:
                if (candidate.getKeyLength() < 32)
                    enabledCiphers.remove (candidate);
                break;
            
            case 3:
                if (candidate.getKeyLength() <= 16)
                    enabledCiphers.remove (candidate);
                break;
            
            case 2:
                if (candidate.getKeyLength() < 16)
                    enabledCiphers.remove (candidate);
                break;
            
            case 1:
                if (candidate.isExportable())
                    enabledCiphers.remove (candidate);
                break;

            case 0:
                break;
                
            // The check runs only inside the loop, so with an empty enabled list any option value
            // is accepted without error.
            default:
                throw new IllegalArgumentException("Unknown option " + this.disabledCiphers);
            }

            // In FIPS mode any suite outside the FIPS set is removed, whatever the strength option
            // kept.
            if (fips && !CipherSuiteUtil.fipsCipherSuites.contains(candidate))
            {
                enabledCiphers.remove(candidate);
            }
        }
        enabledCiphers.sort();

        // The edited list is written back so that later sockets and connections use it.
        this.clientContext.setEnabledCipherSuiteList(enabledCiphers);
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        // Because this reads the context's enabled list, the default suites reflect any cipher
        // restriction applied so far.
        return CipherSuiteUtil.toNames(this.clientContext.getEnabledCipherSuiteList());
    }

    /**
     * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        // Depends only on CipherSuiteUtil and not on this instance's context, so the result is the
        // same before and after restrictions.
        return CipherSuiteUtil.getSupportedNames();
    }

}
