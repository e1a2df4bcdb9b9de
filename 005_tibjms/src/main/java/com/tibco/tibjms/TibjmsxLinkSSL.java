/*
 * Opens a client link over SSL on top of the plain TCP link it extends. connect first runs
 * _initSSL, which builds the SSL settings (tracers, trust managers, client identity, protocol
 * list, cipher suites) and calls _getSSLContext to make an SSLContext and socket factory for the
 * next protocol to try. connect then wraps a fresh TCP socket. It retries with the next protocol
 * when no cipher suite is left or the handshake fails, checks the server certificate's common name
 * through the inner HV verifier, and swaps the link's socket and streams for the SSL ones. The
 * plain socket and streams are kept so cancelSSL can fall back to them, and disconnect clears the
 * init flag so the next connect runs _initSSL again.
 */
package com.tibco.tibjms;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//----------------------------------------------------
// this class is used by clients
//----------------------------------------------------
class TibjmsxLinkSSL extends TibjmsxLinkTcp
{
    /**
     * Custom verifier obtained from TibjmsSSL.getHostNameVerifier; when non-null, HV hands the
     * common-name check to it instead of comparing strings. It is only assigned when server
     * verification is not disabled.
     */
    TibjmsSSLHostNameVerifier _verifier = null;
    /**
     * When false, HV accepts any session and connect skips verification entirely; _initSSL derives
     * it from disable_verify_host or disable_verify_hostname.
     */
    boolean _verifyHostName = true;
    /**
     * Plain TCP socket and streams saved when connect installs the SSL socket, so cancelSSL can
     * put them back.
     */
    Socket _originalSocket = null;
    DataInputStream _originalInput = null;
    DataOutputStream _originalOutput = null;
    /**
     * SSL socket and streams set aside by cancelSSL. The SSL socket is created with autoClose
     * true, so closing it in closeSocket also closes the plain socket beneath it.
     */
    Socket _sslSocket = null;
    DataInputStream _sslInput = null;
    DataOutputStream _sslOutput = null;
    /**
     * Copied from params.auth_only by _initSSL.
     */
    boolean _auth_only = false;
    /**
     * When set, traceAfterSent switches the link back to plain TCP through cancelSSL; connect and
     * cancelSSL both clear it.
     */
    boolean _request_cancel_ssl = false;
    boolean _cancelled = false;
    /**
     * Guards _initSSL so it runs once per connection cycle; set only at the end of a successful
     * init and cleared by disconnect.
     */
    boolean _sslInitDone = false;
    /**
     * Common name HV expects in the server certificate; _initSSL sets it from
     * params.expected_hostname, or the URL host when that is null.
     */
    String _expected_hostname = null;
    
    // All SSL states
    List<String>        _tryProtocols = null;
    /**
     * Protocol of the current SSLContext; _getSSLContext sets it to null once no protocols remain,
     * which ends the retry loop in connect.
     */
    String              _sslProtocol = null;
    /**
     * Trust store built from params; when null, TrustManagerFactory.init falls back to the
     * platform's default trusted certificates.
     */
    KeyStore            _trustedCerts = null;
    /**
     * Client identity, trust manager factory, trust managers and cipher suites are built only
     * while null, so they are reused by later connects on this link.
     */
    TibjmsSSLClientIdentity _clientIdentity = null;
    TrustManagerFactory _tmf = null;
    TrustManager[]      _serverVerifier = null;
    SSLContext          _sslContext = null;
    SSLSocketFactory    _sslSocketFactory = null;
    String[]            _cipherSuites = null;
    
    /**
     * Per-link tracers; a null field makes the getters fall back to the default parameters'
     * tracers.
     */
    PrintStream         _ssl_tracer = null;
    PrintStream         _ssl_debug_tracer = null;
    
    
    /**
     * The result may still be null when neither the link nor the defaults have a tracer, so every
     * caller checks for null before tracing.
     */
    PrintStream _getTracer()
    {
        if (_ssl_tracer != null)
            return _ssl_tracer;
        else
            return TibjmsSSL.getDefaultParameters().tracer;
    }


    PrintStream _getDebugTracer()
    {
        if (_ssl_debug_tracer != null)
            return _ssl_debug_tracer;
        else
            return TibjmsSSL.getDefaultParameters().debug_tracer;
    }
    
    
    /**
     * Fills only null fields, so a tracer taken from the connection's own parameters is never
     * replaced by the default one.
     */
    void _setTracers()
    {
        if (_ssl_tracer == null)
            _ssl_tracer = _getTracer();
            
        if (_ssl_debug_tracer == null)
            _ssl_debug_tracer = _getDebugTracer();
    }
    
    
    //----------------------------------------------------
    // This is a host-name verifier.
    // If the user set an explicit verifier, call that.
    // Otherwise, it will verify the host name.
    //----------------------------------------------------
    class HV implements HostnameVerifier
    {
        /**
         * Returns true when verification is disabled or the check passes, and false when there is
         * no session, the peer certificates cannot be read, or the common name is rejected. The
         * first certificate in the peer chain is the one checked.
         */
        @Override
        public boolean verify(String expected_hostname, SSLSession session)
        {
            String certificate_CN = null;
            Certificate xcertificates[] = null;
            Certificate certificate = null;
            PrintStream tracer = _getTracer();
            
            // if user doesn't want host verification, accept and leave.
            if (!_verifyHostName)
            {
                if (tracer!=null)
                    TibjmsSSL._sslTrace(tracer, "Host Name Verification is disabled, accepting without verification", null);
                
                return true;
            }
            
            // Checked after the disabled case, so a null session is still accepted when
            // verification is off.
            if (session == null)
            {
                if (tracer!=null)
                    TibjmsSSL._sslTrace(tracer, "Host Name Verification cannot be performed without a valid session", null);
                
                return false;
            }
            
            // get the server certificates.
            try
            {
                // getPeerCertificates throws SSLPeerUnverifiedException when the peer's identity
                // was not established; that is reported as a failed verification rather than
                // propagated.
                xcertificates = session.getPeerCertificates();
            }
            catch (SSLPeerUnverifiedException e)
            {
                if (tracer!=null)
                    TibjmsSSL._sslTrace(tracer, "Unable to get server certificates, reason: "+e.getMessage(), null);
                
                return false;
            }
            if (xcertificates != null && xcertificates.length != 0)
                certificate = xcertificates[0];
            
            // getCertCN extracts the common name from the X.509 subject; it may yield null, which
            // the string comparisons below treat as a mismatch.
            if (certificate != null)
                certificate_CN = TibjmsSSL.getCertCN( (X509Certificate) certificate);
                
            if (tracer!=null)
                TibjmsSSL._sslTrace(tracer, "VerifyHostName: expected CN: ["+expected_hostname+"], certificate CN: ["+certificate_CN+"]", null);
            
            if (certificate != null)
            {
                // a custom host name verifier was set, use it for verification
                if (_verifier != null)
                {
                    try
                    {
                        // The custom verifier signals rejection only by throwing
                        // JMSSecurityException; returning normally counts as acceptance.
                        _verifier.verifyHostName(_linkURL.host, expected_hostname,
                                                 certificate_CN, (X509Certificate)certificate);
                    }
                    catch(JMSSecurityException e)
                    {
                        if (tracer!=null)
                            TibjmsSSL._sslTrace(tracer, "host name verification by custom verifier has failed "+
                                                        " with exception message: "+e.getMessage(), null);

                        return false;
                    }
                }
                else // else use expected hostname verification
                {
                    // connect only calls verify with a non-null expected name, so the
                    // connected-host branch below is reached only by other callers passing null.
                    if (expected_hostname != null)  // use the one that was set by the user
                    {
                        // compareTo gives an exact, case-sensitive match: expected
                        // "broker.example" against a certificate CN of "Broker.example" is
                        // rejected.
                        if (certificate_CN == null || expected_hostname.compareTo(certificate_CN) != 0)
                        {
                            String message;
                            message = "Common name in the certificate [" +
                                                certificate_CN + "] does not match expected" +
                                                " host name [" + expected_hostname + "]";

                            if (tracer!=null)
                                TibjmsSSL._sslTrace(tracer, message, null);

                            return false;
                        }
                    }
                    else // verify that connected host name is same as certificate common name
                    {
                        if (certificate_CN ==null || _linkURL.host.compareTo(certificate_CN) != 0)
                        {
                            String message;
                            message = "Common name in the certificate [" +
                                                certificate_CN + "] does not match connected" +
                                                " host name [" + _linkURL.host + "]";

                            if (tracer!=null)
                                TibjmsSSL._sslTrace(tracer, message, null);

                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    
    /**
     * All socket and stream state comes from the TCP link; SSL state is built later by _initSSL on
     * connect.
     */
    TibjmsxLinkSSL(com.tibco.tibjms.TibjmsxLink.LinkEventHandler ev_handler) throws JMSException
    {
        super(ev_handler);
    }


    /**
     * Chooses between parameters from this link's properties and the shared defaults, then
     * prepares trust, identity and the first SSLContext. Each cached piece is built only if still
     * null, and the method returns at once while _sslInitDone is set. It throws
     * JMSSecurityException when the trust factory cannot be built or no protocol is available.
     */
    void _initSSL() throws JMSException, JMSSecurityException
    {
        TibjmsSSLParams params = null;
        Map properties = _properties;
        
        if (_sslInitDone)
            return;
        
        // Properties holding no SSL entries are treated as absent, so the default parameters are
        // used instead.
        if (properties!=null && !TibjmsSSL._hasSSLParams(properties))
            properties = null;

        if (properties != null)
        {
            params = new TibjmsSSLParams();
            // A fresh TibjmsSSLParams is filled here, so the password written into it is a private
            // copy that can be erased at the end.
            TibjmsSSL.initFromEnvironment(properties, params);
            
            // if password is not set in environment, check default SSL properties.
            if (params.password==null || params.password.length==0 || params.password[0]=='\0')
            {
                TibjmsSSLParams sslProperties = TibjmsSSL.getDefaultParameters();
            
                if (sslProperties.password!=null && sslProperties.password.length>0 && sslProperties.password[0]!='\0')
                {
                    params.password = new char[sslProperties.password.length];
                    System.arraycopy(sslProperties.password, 0, params.password, 0, sslProperties.password.length);
                }
                else if (_password!=null)
                    params.password = _password.toCharArray();
            }
        }
        else
        {
            // no SSL properties in the environment, use the default parameters.
            params = TibjmsSSL.getDefaultParameters();
        }

        // A null tracer here is replaced by the default tracer in _setTracers below.
        _ssl_tracer = params.tracer;
        _auth_only = params.auth_only;

        // Debug tracing is on if either this connection's parameters or the defaults ask for it.
        boolean debugTrace = params.debug_trace;
        if (!debugTrace)
            debugTrace = TibjmsSSL.getDefaultParameters().debug_trace;
        
        TibjmsSSL._enableVendorTrace(debugTrace);

        TibjmsSSL.initialize(params, params.vendor);
        
        _setTracers();

        // disable_verify_host turns off both certificate trust checks and the host name check;
        // disable_verify_hostname turns off only the latter.
        if (params.disable_verify_host)
            _verifyHostName = false;
        else
            _verifyHostName = !params.disable_verify_hostname;
        
        // This overwrites any name given earlier through setHostNameVerifier, since it runs on
        // every connect after a disconnect.
        _expected_hostname = params.expected_hostname;
        if (_expected_hostname==null)
            _expected_hostname = _linkURL.host;
        
        if (_serverVerifier == null)
        {
            if (params.disable_verify_host)
            {
                if (_ssl_tracer!=null)
                    TibjmsSSL._sslTrace(_ssl_tracer, "WARNING: server verification is disabled, will trust any server.", null);

                // Trust manager whose check methods do nothing, so any certificate chain the
                // server sends is accepted.
                _serverVerifier = new TrustManager[] { new X509TrustManager()
                {
                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType)
                    {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType)
                    {
                    }
                } };
            }
            else
            {
                if (_ssl_debug_tracer != null)
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "Get our trusted certs for server verification", null);
                
                // Its result becomes the key store for _tmf below; null there means the platform's
                // default trust store.
                _trustedCerts = TibjmsSSL._createTrustedCerts(params);
                
                if (_ssl_debug_tracer != null)
                {
                    if (_trustedCerts != null)
                    {
                        try
                        {
                            TibjmsSSL._sslTrace(_ssl_debug_tracer, "Have '"+_trustedCerts.size()+"' trusted certs", null);
                        }
                        catch(KeyStoreException e){ }
                    }
                    else
                        TibjmsSSL._sslTrace(_ssl_debug_tracer, "Have '0' trusted certs", null);
                }
                
                // Taken only on this branch, so with server verification disabled HV does the
                // plain name comparison (when host name checks are still enabled).
                _verifier = TibjmsSSL.getHostNameVerifier();
            }
        }
        
        if (_clientIdentity == null)
        {
            if (_ssl_debug_tracer != null)
                TibjmsSSL._sslTrace(_ssl_debug_tracer, "Create client identity from parameters", null);
            
            // May return null, in which case _getSSLContext builds a key manager factory with no
            // key store.
            _clientIdentity = TibjmsSSL.createIdentity(params);
        }
        
        if (_tmf == null)
        {
            try
            {
                if (_ssl_debug_tracer != null)
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "Get a default TrustManagerFactory instance", null);
                
                _tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                if (_tmf != null)
                {
                    try
                    {
                        if (_ssl_debug_tracer != null)
                        {
                            if (_trustedCerts==null)
                                TibjmsSSL._sslTrace(_ssl_debug_tracer, "Initialize the default TrustManagerFactory with default system trusted certs", null);
                            else
                                TibjmsSSL._sslTrace(_ssl_debug_tracer, "Initialize the default TrustManagerFactory with our trusted certs", null);
                        }
                        
                        // Passing a null KeyStore makes the factory use the platform's default
                        // trusted certificates.
                        _tmf.init(_trustedCerts);
                        
                        if (_ssl_debug_tracer != null)
                            TibjmsSSL._sslTrace(_ssl_debug_tracer, "SSL provider is: "+_tmf.getProvider().toString(), null);
                    }
                    catch (KeyStoreException e)
                    {
                        JMSSecurityException jmsse = new JMSSecurityException("Unable to create TrustManagerFactory: " + e.getMessage());
                        jmsse.setLinkedException(e);
                        throw jmsse;
                    }
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                JMSSecurityException jmsse = new JMSSecurityException("Unable to create TrustManagerFactory: " + e.getMessage());
                jmsse.setLinkedException(e);
                throw jmsse;
            }                    
        }

        // The protocols array is ordered by preference,
        // we get the SSLContext with the most preferable
        _tryProtocols = new ArrayList<String>();
        
        // The list is rebuilt on every init, so a reconnect starts again from the full protocol
        // set even after earlier fallbacks used some up.
        Collections.addAll(_tryProtocols, TibjmsSSL._protocols);
        
        // Builds the context and socket factory for the first protocol and removes it from
        // _tryProtocols.
        _getSSLContext();
        
        if (_sslProtocol == null)
            throw new JMSSecurityException("Can not initialize SSL client: no SSL protocol to use.");
        
        // Cipher suites are derived from the parameters only once; when none are configured the
        // field may stay null and connect uses the socket's enabled suites.
        if (_cipherSuites == null)
        {
            _cipherSuites = TibjmsSSL._getCipherSuites(params, _sslSocketFactory);
        }
            
        if (_ssl_debug_tracer != null)
        {
            if (_cipherSuites != null && _cipherSuites.length > 0)
            {
                TibjmsSSL._sslTrace(_ssl_debug_tracer, "User specified cipher(s):", null);
                
                for (int i = 0; i < _cipherSuites.length; i++)
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "        "+_cipherSuites[i], null);
            }
        }
        
        // Erased only when params is the private copy made above; with the shared defaults in use,
        // their password is left untouched.
        if (properties!=null)
            TibjmsSSL._erasePass(params.password);
        
        // Set last, so an exception thrown above leaves the flag false and the next connect
        // retries the whole init.
        _sslInitDone = true;
    }
    
    /**
     * Pops the next protocol from _tryProtocols and builds an SSLContext and socket factory for
     * it, using the client identity's key managers and _serverVerifier as trust managers. With the
     * list empty it sets _sslProtocol to null and returns without touching the context, which
     * callers use as the stop signal.
     */
    void _getSSLContext() throws JMSException
    {
        KeyManager[] km = null;
        
        int nproto = _tryProtocols.size();
        if (nproto <= 0)
        {
            if (_ssl_debug_tracer != null)
                TibjmsSSL._sslTrace(_ssl_debug_tracer, "No SSL protocols left to try", null);
            
            _sslProtocol = null;
            return;
        }
        
        // we take the last element from the list (more preferable)
        // and removes it.
        _sslProtocol = _tryProtocols.get(nproto-1);
        // remove(Object) drops the first equal entry, so the list shrinks by one on each call and
        // repeated calls always reach the empty case.
        _tryProtocols.remove(_sslProtocol);
        
        try
        {
            if (_ssl_debug_tracer != null)
                TibjmsSSL._sslTrace(_ssl_debug_tracer, "Get SSLContext for protocol: "+_sslProtocol, null);
                
            // An unknown protocol name is not skipped; it aborts with JMSException rather than
            // moving on to the next protocol.
            _sslContext = SSLContext.getInstance(_sslProtocol);
        }
        catch (NoSuchAlgorithmException e)
        {
            JMSException jmsE = new JMSException("Failed to create SSLContext: "+e.getMessage());
            jmsE.setLinkedException(e);
            throw jmsE;
        }
        
        try
        {
            // An identity that already has a factory is reused as is; otherwise a factory made
            // from its identity is stored back on it, so later protocols and reconnects reuse it.
            if (_clientIdentity != null && _clientIdentity.kmf != null)
            {
                km = _clientIdentity.kmf.getKeyManagers();
                if (_ssl_debug_tracer != null)
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "Have "+km.length+" key managers from client's KeyManagerFactory", null);
            }
            else
            {
                try
                {
                    KeyManagerFactory kmf = null;
                    
                    if (_clientIdentity != null)
                    {
                        if (_ssl_debug_tracer != null)
                            TibjmsSSL._sslTrace(_ssl_debug_tracer, "Create a default KeyManagerFactory using the client identity", null);

                        kmf = TibjmsSSL.createKMF(null, _clientIdentity.identity);
                        _clientIdentity.kmf = kmf;
                    }
                    else
                    {
                        if (_ssl_debug_tracer != null)
                            TibjmsSSL._sslTrace(_ssl_debug_tracer, "Create a default KeyManagerFactory using no client identity", null);

                        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        // A factory initialized with no key store gives key managers with no keys,
                        // so the client presents no certificate.
                        kmf.init(null, null);
                    }
                    
                    km = kmf.getKeyManagers();

                    if (_ssl_debug_tracer != null)
                        TibjmsSSL._sslTrace(_ssl_debug_tracer, "Default KeyManagerFactory has "+km.length+" KeyManagers", null);
                }
                catch (NullPointerException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | IllegalStateException e)
                {
                    JMSException jmsE = new JMSException("Failed to initialize empty KeyManagerFactory: "+e.getMessage());
                    jmsE.setLinkedException(e);
                    throw jmsE;
                }
            }
            
            // Trust managers come from _tmf only when the trust-all manager was not installed in
            // _initSSL; once set they are kept for later contexts.
            if (_serverVerifier == null)
            {
                if (_tmf != null)
                    _serverVerifier = _tmf.getTrustManagers();
            }
            
            if (km == null && _serverVerifier == null)
                throw new JMSException("Failed to initialize SSLContext, missing key manager or server verifier");
            
            if (_ssl_debug_tracer != null)
                TibjmsSSL._sslTrace(_ssl_debug_tracer, "Initialize the SSLcontext", null);
            
            // With a PKCS#11 provider configured, the context draws randomness from that
            // provider's "PKCS11" SecureRandom; otherwise a default SecureRandom is used.
            if (TibjmsSSL._pkcs11Provider != null)
            {
                try
                {
                    _sslContext.init(km, _serverVerifier, SecureRandom.getInstance("PKCS11", TibjmsSSL._pkcs11Provider));
                }
                catch (NoSuchAlgorithmException | IllegalArgumentException e)
                {
                    JMSException jmsE = new JMSException("Failed to initialize SSLContext: "+e.getMessage());
                    jmsE.setLinkedException(e);
                    throw jmsE;
                }
            }
            else
                _sslContext.init(km, _serverVerifier, new SecureRandom());

            if (_ssl_debug_tracer != null)
                TibjmsSSL._sslTrace(_ssl_debug_tracer, "SSLcontext initialized", null);
        }
        catch (KeyManagementException e)
        {
            JMSException jmsE = new JMSException("Failed to initialize SSLContext: "+e.getMessage());
            jmsE.setLinkedException(e);
            throw jmsE;
        }
        
        if (_sslContext != null)
        {
            // With debug tracing on, the supported and default suites are listed for each protocol
            // tried.
            _sslSocketFactory = _sslContext.getSocketFactory();
            
            if (_sslSocketFactory != null)
            {
                if (_ssl_debug_tracer != null)
                {
                    String[] supported_ciphers = _sslSocketFactory.getSupportedCipherSuites();
                    String[] enabled_ciphers = _sslSocketFactory.getDefaultCipherSuites();
                    
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "Socket supported ciphers:", null);
                    
                    for (int i=0; i<supported_ciphers.length; i++)
                        TibjmsSSL._sslTrace(_ssl_debug_tracer, "        "+supported_ciphers[i], null);
                    
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "Socket default ciphers:", null);
                    
                    for (int i=0; i<enabled_ciphers.length; i++)
                        TibjmsSSL._sslTrace(_ssl_debug_tracer, "        "+enabled_ciphers[i], null);
                }
            }
            else
                throw new JMSException("Failed to get SSL SocketFactory");
        }
        else
            throw new JMSException("Failed to create SSLContext");
    }
    
    //----------------------------------------------------
    // public: API
    //----------------------------------------------------
    public void setHostNameVerifier(String hostname)
    {
        // A later _initSSL run replaces this value with params.expected_hostname or the URL host.
        _expected_hostname = hostname;
    }
    
    
    @Override
    void connect(TibjmsxURL url)
        throws JMSException, JMSSecurityException
    {
        SSLSocket sslsocket = null;
        
        // The URL is recorded before _initSSL because that method falls back to _linkURL.host as
        // the expected name.
        _linkURL = url;
        _ssl_failed = false;
        _request_cancel_ssl = false;
        
        // _sslInitDone is false again after a disconnect, so each new connection rebuilds the
        // protocol list and first SSLContext.
        _initSSL();
        
        if (_sslSocketFactory == null)
            throw new JMSException("Failed to create SSL SocketFactory");
        
        try
        {
            // Each pass uses the current _sslProtocol; a pass ends with break on a successful
            // handshake, or with continue after _getSSLContext has moved to the next protocol.
            // Once the protocols run out an exception leaves the loop.
            while (_sslProtocol != null)
            {
                // Each attempt opens a new TCP connection, since a socket whose handshake has
                // failed cannot be retried.
                _createSocket();
                
                if (_ssl_debug_tracer != null)
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "initial normal socket: "+_socket.toString(), null);

                // autoClose true ties the plain socket's lifetime to the SSL socket: closing the
                // SSL socket closes the TCP connection too.
                sslsocket = (SSLSocket) _sslSocketFactory.createSocket(_socket, _socket.getInetAddress().getHostName(), _socket.getPort(), true);
                
                if (sslsocket==null)
                    throw new JMSException("Failed to create SSL socket");
                
                String[] suites = null;
                
                if (_cipherSuites != null)
                    suites = _cipherSuites;
                else
                    suites = sslsocket.getEnabledCipherSuites();

                // If filtering against the current factory leaves nothing, the protocol is
                // skipped; for example, configured suites that only one protocol supports make the
                // other protocols fail here.
                suites = TibjmsSSL._filterCipherSuites(suites, _sslSocketFactory, _ssl_debug_tracer); 

                if (suites==null || suites.length==0)
                {
                    _getSSLContext();
                    
                    if (_sslProtocol==null)
                        throw new JMSException("No cipher suites available");
                    
                    // else try the next most preferable protocol
                    continue;
                }

                sslsocket.setEnabledCipherSuites(suites);

                // Enabling only the one protocol makes the handshake use exactly it, so a failure
                // below is attributable to that protocol and fallback is meaningful.
                sslsocket.setEnabledProtocols(new String[] { _sslProtocol });

                sslsocket.setUseClientMode(true);
                
                if (_ssl_debug_tracer != null)
                    TibjmsSSL._sslTrace(_ssl_debug_tracer, "Start SSL socket handshake", null);

                try
                {
                    // Any exception from the handshake, not just SSL ones, triggers fallback to
                    // the next protocol.
                    sslsocket.startHandshake();
                }
                catch (Exception e)
                {
                    if (_ssl_debug_tracer != null)
                        TibjmsSSL._sslTrace(_ssl_debug_tracer, "Failed to connect with protocol: "+_sslProtocol, null);

                    _getSSLContext();
                    
                    // The rethrown exception is caught by the outer handler below, which
                    // disconnects and wraps it.
                    if (_sslProtocol==null)
                        throw e;    // if that was the last protocol, throw the error
                    
                    // else try the next most preferable protocol
                    if (_ssl_debug_tracer != null)
                        TibjmsSSL._sslTrace(_ssl_debug_tracer, "Try next protocol", null);
                    
                    continue;
                }
                
                // Reached only after a successful handshake, so sslsocket and _sslProtocol
                // describe the live connection.
                break;  // break out of while()
            }
            
            if (_ssl_debug_tracer != null)
                TibjmsSSL._sslTrace(_ssl_debug_tracer, "SSL socket handshake completed", null);
            
            // _initSSL sets _expected_hostname to the URL host when no name is configured, so the
            // check is normally skipped only when it has been turned off.
            if (_expected_hostname != null && _verifyHostName)
            {
                HostnameVerifier verifier = new HV();
                
                boolean result = verifier.verify(_expected_hostname, sslsocket.getSession());

                if (result == false)
                {
                    // On rejection the link is torn down before the exception, and the exception
                    // thrown here is also caught below and rewrapped with the same URL text.
                    disconnect();
                    _ssl_failed = true;
                    
                    throw new JMSException("Failed to connect via SSL to ["+_linkURL.url+"]");
                }
            }
            
            // did the hostname verification, reset socket
            _originalSocket = _socket;
            _originalInput = _input;
            _originalOutput = _output;

            // Plain socket and streams are saved above before the swap, so cancelSSL can return to
            // them.
            _socket = sslsocket;
            
            _socket.setTcpNoDelay(true);
            _socket.setSoLinger(false, 0);
            // Input is buffered with 32 KiB; output is written straight to the SSL stream.
            _input = new DataInputStream(new BufferedInputStream(_socket.getInputStream(), 32*1024));
            _output = new DataOutputStream(_socket.getOutputStream());

            _state = 1;
            _doHandshake(true);
        }
        catch(Exception e)
        {
            // Every failure path disconnects and sets _ssl_failed before the exception is wrapped
            // with the URL and linked to its cause.
            disconnect();
            _ssl_failed = true;
            
            // The choice is made on the class name, so any exception whose class name contains
            // "JMSSecurityException" is rethrown as JMSSecurityException and everything else as
            // JMSException.
            if (e.getClass().getName().contains("JMSSecurityException"))
            {
                JMSSecurityException jmse = null;
                
                jmse = new JMSSecurityException("Failed to connect via SSL to ["+_linkURL.url+"]"+ ((e.getMessage()!=null) ? (": "+e.getMessage()) : ""));

                jmse.setLinkedException(e);

                throw jmse;
            }
            else
            {
                JMSException jmse = null;
                
                jmse = new JMSException("Failed to connect via SSL to ["+_linkURL.url+"]"+ ((e.getMessage()!=null) ? (": "+e.getMessage()) : ""));

                jmse.setLinkedException(e);

                throw jmse;
            }
        }
    }
    
    
    /**
     * After cancelSSL the active socket is the plain one, so the saved SSL socket is put back
     * first; closing it also closes the plain socket through autoClose.
     */
    @Override
    void closeSocket()
    {
        if (_sslSocket != null)
            _socket = _sslSocket;
        
        super.closeSocket();
    }
    
    
    /**
     * Swaps the link back to the plain TCP socket and streams saved by connect, keeping the SSL
     * ones in the _ssl fields so closeSocket can still close them.
     */
    void cancelSSL()
    {
        _sslSocket = _socket;
        _sslInput  = _input;
        _sslOutput = _output;
        
        _socket = _originalSocket;
        _input = _originalInput;
        _output = _originalOutput;
        
        _cancelled = true;
        _request_cancel_ssl = false;
    }

    
    /**
     * Traces the negotiated cipher after a send and carries out a pending switch back to plain
     * TCP.
     */
    @Override
    void traceAfterSent()
    {
        PrintStream tracer = _getTracer();
        
        if (tracer != null && _socket != null)
        {
            try
            {
                // After cancelSSL, _socket is a plain socket and the cast throws; the catch below
                // silently skips the trace in that case.
                String cipher = ((SSLSocket)_socket).getSession().getCipherSuite();
                TibjmsSSL._sslTrace(tracer, "selected cipher: "+cipher, null);
            }
            catch (Exception e) {}
        }
        
        // The switch happens after the send, so the outgoing data went over SSL and everything
        // after it uses the plain streams.
        if (_request_cancel_ssl)
        {
            cancelSSL();
            
            if (tracer != null)
            {
                TibjmsSSL._sslTrace(tracer, "SSL reset to TCP for connID="+_linkId+
                                          ", user='"+((_userName!=null)? _userName : "???")+"'", null);
            }

            return; // no point in going on as the streams have changed.
        }
    }


    @Override
    void disconnect()
    {
        super.disconnect();
        
        // Cleared so the next connect reruns _initSSL; objects cached while null, such as the
        // trust managers and client identity, are still reused.
        _sslInitDone = false;
    }
    
}
